// Stand-in for com.evernote.edam.notestore.NoteFilter of the Evernote client SDK (not served in the
// form the app calls): the search words of a note search.
package com.evernote.edam.notestore;

public class NoteFilter {

    private String words;

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }
}

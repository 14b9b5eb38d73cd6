// Stand-in for com.evernote.edam.notestore.NoteMetadata of the Evernote client SDK (not served in the
// form the app calls): one note found by a search.
package com.evernote.edam.notestore;

public class NoteMetadata {

    private final String guid;

    public NoteMetadata(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }
}

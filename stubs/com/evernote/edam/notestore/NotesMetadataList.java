// Stand-in for com.evernote.edam.notestore.NotesMetadataList of the Evernote client SDK (not served
// in the form the app calls): one page of a note search and the number of all matches.
package com.evernote.edam.notestore;

import java.util.List;

public class NotesMetadataList {

    private final int totalNotes;
    private final List<NoteMetadata> notes;

    public NotesMetadataList(int totalNotes, List<NoteMetadata> notes) {
        this.totalNotes = totalNotes;
        this.notes = notes;
    }

    public int getTotalNotes() {
        return totalNotes;
    }

    public List<NoteMetadata> getNotes() {
        return notes;
    }
}

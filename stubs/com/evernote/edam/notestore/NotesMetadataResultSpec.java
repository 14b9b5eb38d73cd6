// Stand-in for com.evernote.edam.notestore.NotesMetadataResultSpec of the Evernote client SDK (not
// served in the form the app calls): the app asks for no fields beyond each note's GUID.
package com.evernote.edam.notestore;

public class NotesMetadataResultSpec {
}

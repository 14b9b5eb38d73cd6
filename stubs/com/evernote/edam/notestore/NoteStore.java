// Stand-in for com.evernote.edam.notestore.NoteStore of the Evernote client SDK (not served in the
// form the app calls): the client does the note store's work on the local replacement service
// (LocalStore) instead of calling it over its transport. Notebooks are kept in one file per user,
// each note with its resources in a file of its own.
package com.evernote.edam.notestore;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.local.LocalStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.util.EDAMUtil;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NoteStore {

    public static class Client extends TServiceClient {

        /**
         * The protocol only goes to the superclass, and no method here sends a request through it.
         * The SDK client calls the service over this transport; this one reads and writes local
         * files through LocalStore instead.
         */
        public Client(TProtocol prot) {
            super(prot);
        }

        @SuppressWarnings("unchecked")
        public List<Notebook> listNotebooks(String authenticationToken) throws EDAMUserException, EDAMSystemException, TException {
            File file = notebooksFile(authenticationToken);
            return file.exists() ? (List<Notebook>) LocalStore.read(file) : new ArrayList<Notebook>();
        }

        public Notebook createNotebook(String authenticationToken, Notebook notebook) throws EDAMUserException, EDAMSystemException, TException {
            if (notebook.getName() == null || notebook.getName().trim().length() == 0) {
                throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED, "Notebook.name");
            }
            synchronized (LocalStore.class) {
                List<Notebook> notebooks = listNotebooks(authenticationToken);
                for (Notebook existing : notebooks) {
                    if (existing.getName().equalsIgnoreCase(notebook.getName())) {
                        throw new EDAMUserException(EDAMErrorCode.DATA_CONFLICT, "Notebook.name");
                    }
                }
                notebook.setGuid(UUID.randomUUID().toString());
                notebooks.add(notebook);
                LocalStore.write(notebooksFile(authenticationToken), notebooks);
            }
            return notebook;
        }

        /** The note's resources arrive with their bodies; each body must match its MD5 hash. */
        public Note createNote(String authenticationToken, Note note) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            if (note.getTitle() == null || note.getTitle().trim().length() == 0) {
                throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED, "Note.title");
            }
            boolean notebookFound = false;
            for (Notebook notebook : listNotebooks(authenticationToken)) {
                notebookFound |= notebook.getGuid().equals(note.getNotebookGuid());
            }
            if (!notebookFound) {
                throw new EDAMNotFoundException("Note.notebookGuid", note.getNotebookGuid());
            }
            Note stored = new Note();
            stored.setGuid(UUID.randomUUID().toString());
            stored.setTitle(note.getTitle());
            stored.setContent(note.getContent());
            stored.setNotebookGuid(note.getNotebookGuid());
            stored.setCreated(System.currentTimeMillis());
            stored.setActive(true);
            for (Resource resource : note.getResources() == null ? new ArrayList<Resource>() : note.getResources()) {
                Data data = new Data();
                data.setBody(resource.getData().getBody());
                data.setSize(data.getBody().length);
                try {
                    data.setBodyHash(EDAMUtil.hash(new ByteArrayInputStream(data.getBody())));
                } catch (Exception e) {
                    throw new TException(e);
                }
                if (!Arrays.equals(data.getBodyHash(), resource.getData().getBodyHash())) {
                    throw new EDAMUserException(EDAMErrorCode.BAD_DATA_FORMAT, "Resource.data.bodyHash");
                }
                Resource storedResource = new Resource();
                storedResource.setData(data);
                storedResource.setMime(resource.getMime());
                stored.addToResources(storedResource);
            }
            LocalStore.write(noteFile(authenticationToken, stored.getGuid()), stored);
            return stored;
        }

        /**
         * withResourcesRecognition and withResourcesAlternateData are ignored here. The SDK's
         * service returns recognition and alternate data when they are asked for.
         */
        public Note getNote(String authenticationToken, String guid, boolean withContent, boolean withResourcesData,
                boolean withResourcesRecognition, boolean withResourcesAlternateData) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            File file = noteFile(authenticationToken, guid);
            if (!file.exists()) {
                throw new EDAMNotFoundException("Note.guid", guid);
            }
            Note note = (Note) LocalStore.read(file);
            if (!withContent) {
                note.setContent(null);
            }
            for (Resource resource : note.getResources() == null || withResourcesData ? new ArrayList<Resource>() : note.getResources()) {
                resource.getData().setBody(null);
            }
            return note;
        }

        /** Moves the note to the trash: it is kept, but searches no longer find it. */
        public void deleteNote(String authenticationToken, String guid) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            synchronized (LocalStore.class) {
                Note note = getNote(authenticationToken, guid, true, true, false, false);
                note.setActive(false);
                LocalStore.write(noteFile(authenticationToken, guid), note);
            }
        }

        /**
         * Finds the notes (newest first) whose title or text holds every one of the filter's words,
         * ignoring case, and returns maxNotes of them from offset with the number of all matches.
         */
        public NotesMetadataList findNotesMetadata(String authenticationToken, NoteFilter filter, int offset, int maxNotes,
                NotesMetadataResultSpec resultSpec) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
            // resultSpec is ignored and each result carries only the note's GUID, while the SDK's
            // service fills in the metadata fields the spec asks for. The filter's words are
            // matched as plain case-insensitive substrings, not through the service's search
            // grammar.
            List<Note> found = new ArrayList<Note>();
            File[] files = new File(LocalStore.userDir(authenticationToken), "notes").listFiles();
            for (File file : files == null ? new File[0] : files) {
                Note note = (Note) LocalStore.read(file);
                String text = (note.getTitle() + " " + note.getContent().replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
                boolean matches = note.isActive();
                for (String word : filter.getWords() == null ? new String[0] : filter.getWords().trim().split("\\s+")) {
                    matches &= text.contains(word.toLowerCase(Locale.ROOT));
                }
                if (matches) {
                    found.add(note);
                }
            }
            found.sort(Comparator.comparingLong(Note::getCreated).reversed());
            List<NoteMetadata> page = new ArrayList<NoteMetadata>();
            for (Note note : found.subList(Math.min(offset, found.size()), Math.min(offset + maxNotes, found.size()))) {
                page.add(new NoteMetadata(note.getGuid()));
            }
            return new NotesMetadataList(found.size(), page);
        }

        private static File notebooksFile(String authenticationToken) throws EDAMUserException {
            return new File(LocalStore.userDir(authenticationToken), "notebooks");
        }

        private static File noteFile(String authenticationToken, String guid) throws EDAMUserException {
            return new File(new File(LocalStore.userDir(authenticationToken), "notes"), guid);
        }
    }
}

// Stand-in for com.evernote.client.oauth.android.EvernoteSession of the Evernote client SDK (not
// served in the form the app calls): holds the sign-in result and makes note store clients for it.
package com.evernote.client.oauth.android;

import com.evernote.client.conn.ApplicationInfo;
import com.evernote.edam.notestore.NoteStore;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;

import java.io.File;

public class EvernoteSession {

    private final ApplicationInfo applicationInfo;
    private AuthenticationResult authenticationResult;
    private final File tempDir;

    public EvernoteSession(ApplicationInfo applicationInfo, AuthenticationResult authenticationResult, File tempDir) {
        this.applicationInfo = applicationInfo;
        this.authenticationResult = authenticationResult;
        this.tempDir = tempDir;
    }

    public boolean isLoggedIn() {
        return authenticationResult != null;
    }

    public void logOut() {
        authenticationResult = null;
    }

    public String getAuthToken() {
        return authenticationResult.getAuthToken();
    }

    public NoteStore.Client createNoteStore() throws TTransportException {
        return new NoteStore.Client(new TBinaryProtocol(new THttpClient(authenticationResult.getNoteStoreUrl())));
    }
}

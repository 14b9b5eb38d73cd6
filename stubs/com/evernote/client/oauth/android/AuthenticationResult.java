// Stand-in for com.evernote.client.oauth.android.AuthenticationResult of the Evernote client SDK
// (not served in the form the app calls): the values a completed sign-in gives.
package com.evernote.client.oauth.android;

public class AuthenticationResult {

    private final String authToken;
    private final String noteStoreUrl;
    private final String webApiUrlPrefix;
    private final int userId;

    public AuthenticationResult(String authToken, String noteStoreUrl, String webApiUrlPrefix, int userId) {
        this.authToken = authToken;
        this.noteStoreUrl = noteStoreUrl;
        this.webApiUrlPrefix = webApiUrlPrefix;
        this.userId = userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getNoteStoreUrl() {
        return noteStoreUrl;
    }
}

// Stand-in for com.evernote.client.conn.ApplicationInfo of the Evernote client SDK (not served in
// the form the app calls): the app's consumer key and secret, service host, name and version.
package com.evernote.client.conn;

public class ApplicationInfo {

    private final String consumerKey;
    private final String consumerSecret;
    private final String evernoteHost;
    private final String appName;
    private final String appVersion;

    public ApplicationInfo(String consumerKey, String consumerSecret, String evernoteHost, String appName,
            String appVersion) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.evernoteHost = evernoteHost;
        this.appName = appName;
        this.appVersion = appVersion;
    }
}

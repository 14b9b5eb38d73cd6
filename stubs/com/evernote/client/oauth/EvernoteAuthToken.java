// Stand-in for com.evernote.client.oauth.EvernoteAuthToken of the Evernote client SDK (not served in
// the form the app calls): the access token with the values the service adds to its form-encoded
// access token response (edam_noteStoreUrl, edam_webApiUrlPrefix, edam_userId).
package com.evernote.client.oauth;

import org.scribe.model.Token;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class EvernoteAuthToken extends Token {

    private final Map<String, String> values = new HashMap<String, String>();

    public EvernoteAuthToken(Token token) {
        super(token.getToken(), token.getSecret(), token.getRawResponse());
        for (String pair : token.getRawResponse().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    public String getNoteStoreUrl() {
        return values.get("edam_noteStoreUrl");
    }

    public String getWebApiUrlPrefix() {
        return values.get("edam_webApiUrlPrefix");
    }

    public int getUserId() {
        return Integer.parseInt(values.get("edam_userId"));
    }
}

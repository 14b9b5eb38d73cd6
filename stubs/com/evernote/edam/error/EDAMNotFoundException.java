// Stand-in for com.evernote.edam.error.EDAMNotFoundException of the Evernote client SDK (not served
// in the form the app calls): the object a call names does not exist.
package com.evernote.edam.error;

public class EDAMNotFoundException extends Exception {

    public EDAMNotFoundException(String identifier, String key) {
        super("EDAMNotFoundException(identifier:" + identifier + ", key:" + key + ")");
    }
}

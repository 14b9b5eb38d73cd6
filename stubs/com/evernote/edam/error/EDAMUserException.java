// Stand-in for com.evernote.edam.error.EDAMUserException of the Evernote client SDK (not served in
// the form the app calls): the service rejects a call because of the caller's input or token.
package com.evernote.edam.error;

public class EDAMUserException extends Exception {

    public EDAMUserException(EDAMErrorCode errorCode, String parameter) {
        super("EDAMUserException(errorCode:" + errorCode + ", parameter:" + parameter + ")");
    }
}

// Stand-in for com.evernote.edam.error.EDAMSystemException of the Evernote client SDK (not served in
// the form the app calls): a failure on the service's side.
package com.evernote.edam.error;

public class EDAMSystemException extends Exception {
}

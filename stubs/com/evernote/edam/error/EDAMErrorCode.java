// Stand-in for com.evernote.edam.error.EDAMErrorCode of the Evernote client SDK (not served in the
// form the app calls): the error codes the local replacement service raises.
package com.evernote.edam.error;

public enum EDAMErrorCode {
    BAD_DATA_FORMAT, DATA_REQUIRED, INVALID_AUTH, DATA_CONFLICT
}

// Stand-in for com.evernote.edam.type.Data of the Evernote client SDK (not served in the form the
// app calls): a resource's body with its MD5 hash and size.
package com.evernote.edam.type;

import java.io.Serializable;

public class Data implements Serializable {

    private byte[] bodyHash;
    private int size;
    private byte[] body;

    public byte[] getBodyHash() {
        return bodyHash;
    }

    public void setBodyHash(byte[] bodyHash) {
        this.bodyHash = bodyHash;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}

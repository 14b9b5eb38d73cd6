// Stand-in for com.evernote.edam.type.Resource of the Evernote client SDK (not served in the form
// the app calls): a file attached to a note.
package com.evernote.edam.type;

import java.io.Serializable;

public class Resource implements Serializable {

    private Data data;
    private String mime;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }
}

// Stand-in for com.evernote.edam.type.Notebook of the Evernote client SDK (not served in the form
// the app calls).
package com.evernote.edam.type;

import java.io.Serializable;

public class Notebook implements Serializable {

    private String guid;
    private String name;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

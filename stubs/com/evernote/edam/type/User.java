// Stand-in for com.evernote.edam.type.User of the Evernote client SDK (not served in the form the
// app calls).
package com.evernote.edam.type;

public class User {

    private int id;
    private String username;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

// Stand-in for com.evernote.edam.type.Note of the Evernote client SDK (not served in the form the
// app calls): title, ENML content, notebook and resources of a note.
package com.evernote.edam.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only these seven fields. The SDK's Thrift-generated Note has more, such as tag GUIDs,
 * attributes and an update time.
 */
public class Note implements Serializable {

    private String guid;
    private String title;
    private String content;
    private long created;
    private boolean active;
    private String notebookGuid;
    private List<Resource> resources;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getNotebookGuid() {
        return notebookGuid;
    }

    public void setNotebookGuid(String notebookGuid) {
        this.notebookGuid = notebookGuid;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void addToResources(Resource resource) {
        if (resources == null) {
            resources = new ArrayList<Resource>();
        }
        resources.add(resource);
    }
}

// Stand-in for com.evernote.client.conn.mobile.FileData of the Evernote client SDK (not served in
// the form the app calls): resource data whose body is read from a file when it is sent.
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileData extends Data {

    private final File file;

    public FileData(byte[] bodyHash, File file) {
        this.file = file;
        setBodyHash(bodyHash);
        setSize((int) file.length());
    }

    @Override
    public byte[] getBody() {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

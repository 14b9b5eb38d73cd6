// Stand-in for the Evernote service's accounts and storage (the service can't be reached here):
// users, their authentication tokens, notebooks and notes live under the folder that the system
// property "evernote.store.dir" names. NoteStore.Client and UserStore.Client work on it, and the
// local OAuth endpoint signs users in through issueToken.
package com.evernote.edam.local;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.UUID;

public class LocalStore {

    public static final String DIR_PROPERTY = "evernote.store.dir";

    public static File root() {
        return new File(System.getProperty(DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "evernote-store").getPath()));
    }

    /** Signs in the user of this name (an account is made for a new name) and returns a new token. */
    public static synchronized String issueToken(String username) {
        Properties users = load("users.properties");
        if (users.getProperty(username) == null) {
            users.setProperty(username, String.valueOf(users.size() + 1));
            save(users, "users.properties");
        }
        String id = users.getProperty(username);
        String token = "S=s1:U=" + Integer.toHexString(Integer.parseInt(id)) + ":H=" + UUID.randomUUID().toString().replace("-", "");
        Properties tokens = load("tokens.properties");
        tokens.setProperty(token, id);
        save(tokens, "tokens.properties");
        return token;
    }

    /** The user the token belongs to; a token the service did not issue is rejected. */
    public static synchronized User user(String token) throws EDAMUserException {
        String id = token == null ? null : load("tokens.properties").getProperty(token);
        if (id == null) {
            throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH, "authenticationToken");
        }
        User user = new User();
        user.setId(Integer.parseInt(id));
        Properties users = load("users.properties");
        for (String name : users.stringPropertyNames()) {
            if (users.getProperty(name).equals(id)) {
                user.setUsername(name);
            }
        }
        return user;
    }

    /** The folder that holds the data of the token's user. */
    public static File userDir(String token) throws EDAMUserException {
        return new File(root(), String.valueOf(user(token).getId()));
    }

    public static synchronized Object read(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void write(File file, Object value) {
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties load(String name) {
        Properties properties = new Properties();
        File file = new File(root(), name);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    private static void save(Properties properties, String name) {
        root().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root(), name))) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

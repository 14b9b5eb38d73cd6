// Stand-in for com.evernote.edam.userstore.UserStore of the Evernote client SDK (not served in the
// form the app calls): the client answers from the local replacement service (LocalStore) instead of
// calling the user store over its transport.
package com.evernote.edam.userstore;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.local.LocalStore;
import com.evernote.edam.type.User;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TProtocol;

public class UserStore {

    public static class Client extends TServiceClient {

        public Client(TProtocol prot) {
            super(prot);
        }

        public User getUser(String authenticationToken) throws EDAMUserException, EDAMSystemException, TException {
            return LocalStore.user(authenticationToken);
        }
    }
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play Services
// (not served): the signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}

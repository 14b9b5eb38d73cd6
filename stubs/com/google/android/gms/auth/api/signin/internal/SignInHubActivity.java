// Stand-in for the sign-in screen of Google Play Services (not served). There is no account picker:
// the account is the e-mail in the system property gms.signin.email, set by a run or a test. With
// the property set the screen returns RESULT_OK and the e-mail, without it RESULT_CANCELED, as when
// the user backs out. Needs <activity android:name="com.google.android.gms.auth.api.signin.internal.SignInHubActivity"/>
// in the manifest (the real library's manifest brings its own).
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    public static final String EMAIL_PROPERTY = "gms.signin.email";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty(EMAIL_PROPERTY);
        if (email != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

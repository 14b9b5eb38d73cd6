// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi of Google Play Services (not
// served): the sign-in intent opens SignInHubActivity, which signs in the account that the system
// property gms.signin.email names; sign-out needs a connected client.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    /** A result without an account (cancelled, or no account set) is not a success. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_EMAIL);
        return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email));
    }

    public PendingResult<Status> signOut(final GoogleApiClient client) {
        return new PendingResult<Status>() {
            @Override
            public Status await() {
                return client.isConnected() ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
            }
        };
    }
}

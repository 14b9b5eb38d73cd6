// Stand-in for com.google.android.gms.drive.Drive of Google Play Services (not served): the Drive
// API token, its file scope and the entry point of the local Drive replacement (see DriveApi).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api<Void> API = new Api<Void>();

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}

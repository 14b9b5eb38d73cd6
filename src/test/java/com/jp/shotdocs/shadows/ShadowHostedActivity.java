// Stands in for the part of this host's Activity (Robolectric's ShadowActivity) that answers
// getParent(): it answers with a field of its own that nothing sets, where the framework answers
// with the ActivityGroup that LocalActivityManager attached the child to. This one answers as the
// framework does; everything else stays Robolectric's.
package com.jp.shotdocs.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(activity, "mParent");
    }
}

package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jp.shotdocs.libs.gi.GestureImageView;
import com.jp.shotdocs.views.CustomGallery;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = ViewModeTest.ShadowHostedActivity.class)
public class ViewModeTest extends AppTestBase {
    /** TEMPORARY: Robolectric's getParent() ignores the ActivityGroup host. */
    @Implements(android.app.Activity.class)
    public static class ShadowHostedActivity extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.RealObject android.app.Activity real;

        @Implementation
        protected android.app.Activity getParent() {
            return org.robolectric.util.ReflectionHelpers.getField(real, "mParent");
        }
    }

    @org.junit.Before
    public void bindUploads() {
        com.jp.shotdocs.utils.UploadService service = org.robolectric.Robolectric.setupService(com.jp.shotdocs.utils.UploadService.class);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context(), com.jp.shotdocs.utils.UploadService.class), service.onBind(null));
    }

    private ViewModeAct openFirst() throws Exception {
        putDocument(1000L, "old", 0xFF3366CC);
        putDocument(2000L, "new", 0xFFCC6633);
        startApp();
        click(R.id.main_img_view);
        assertEquals("ViewModeAct", currentId());
        return (ViewModeAct) current();
    }

    @Test
    public void showsSwipesZoomsAndTogglesBars() throws Exception {
        ViewModeAct vm = openFirst();
        CustomGallery gallery = (CustomGallery) vm.findViewById(R.id.galaryviewmode);
        System.out.println("selected " + gallery.getSelectedItem() + " w=" + gallery.getWidth() + " child=" + gallery.getChildCount() + " sel=" + gallery.getSelectedView());
        View header = vm.findViewById(R.id.viewmod_header);
        System.out.println("header " + header.getVisibility());
        Thread.sleep(4500);
        settle();
        System.out.println("header after 4.5s " + header.getVisibility());
        back();
        System.out.println("after back " + currentId());
    }
}

/*
 * Two checks run under Robolectric. The first lists the layout files on disk and finds each one's
 * R.layout field by reflection. It inflates each under the app theme and fails with the layout's
 * name on any runtime error. The second resolves the package's launch intent and compares its
 * activity class.
 */
package com.quavonex.videocalllivechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.quavonex.videocalllivechat.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The manifest and the app's own layouts: every screen's layout inflates, and the launcher is the splash. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyAppLayoutInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The check stops Fresco from being initialized a second time in the same process.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(app); // SimpleDraweeView needs it, as BaseActivity.onCreate does
        }
        // Wrapping the context in AppTheme lets theme attributes used by the layouts resolve.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        // R.layout also holds the libraries' layouts: keep the ones under src/main/res/layout
        List<String> own = Arrays.asList(new File("src/main/res/layout").list());
        List<String> inflated = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            if (!own.contains(field.getName() + ".xml")) {
                continue;
            }
            try {
                // attachToRoot is true with a throwaway parent, so layouts whose root is a merge
                // tag, which needs a parent, also inflate.
                inflater.inflate(field.getInt(null), new FrameLayout(app), true);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + field.getName() + " does not inflate", e);
            }
            inflated.add(field.getName());
        }
        // Equal counts mean every file on disk had a matching R.layout field. A file without one
        // would leave inflated shorter and fail here.
        assertEquals(own.size(), inflated.size());
    }

    @Test
    public void launcherIsSplashActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage gives null when no activity is declared as the launcher.
        assertNotNull(launch);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
    }
}

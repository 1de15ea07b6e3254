/*
 * Each launcher screen gets its own ServiceHost that can bind AudioService, and that host is
 * destroyed once the picture is saved, so services of one screen do not carry into the next.
 * Native graphics mode and the fixed 411 by 731 dp xhdpi qualifier give real pixels at a known
 * size.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: under Robolectric, the app's host here, it does the launcher's part. It
 * resolves the app's launcher activities through the package manager, starts each with its launcher
 * intent, lets the services it starts run, and saves a picture of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchScreens {

    @Test
    public void launchEachScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The test fails if the manifest declares no launcher activity.
        assertFalse(screens.isEmpty());
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            ServiceHost host = new ServiceHost().bindable(AudioService.class);
            Intent intent = new Intent(launcher).setClassName(app, screen.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // A set adapter on R.id.recycler marks the screen's list as loaded; every launcher
            // activity must have that view.
            host.runUntil(() -> ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null);
            View root = activity.getWindow().getDecorView();
            // setup() has already laid out the window, so the decor view's size is its real size
            // and the bitmap matches it.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The file takes the simple class name, so an activity named "...Audio303779" gives
            // "Audio303779.png".
            File file = new File(folder, screen.activityInfo.name.substring(screen.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + screen.loadLabel(app.getPackageManager()) + ": " + file.getAbsolutePath());
            host.destroyAll();
        }
    }
}

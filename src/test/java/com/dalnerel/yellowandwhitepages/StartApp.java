/*
 * Runs the app end to end under Robolectric with native graphics, so that views really draw. It
 * starts the local server, finds the launcher activity through the package manager and builds that
 * activity through its whole lifecycle. It then lets the main looper and started services run for
 * three seconds, prints the shown texts that TestSupport.visibleTexts gathers, and saves the
 * window as a PNG. The server is started first so that it is already up when the activity's setup
 * runs.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric against the server stand-in. It launches the manifest's
 * launcher activity, lets it settle, prints the visible texts and writes target/start.png.
 * Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity in this package that answers MAIN with LAUNCHER; if none
        // does, it throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The resolved class is loaded by name so that buildActivity creates the same activity the
        // launcher would.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // settle idles the main looper and runs started services about every 20 ms until 3000 ms
        // have passed.
        TestSupport.settle(3000);

        System.out.println("Started " + launcher.activityInfo.name + "; visible texts:");
        for (String text : TestSupport.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup having laid out the
        // decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect; the target directory must
            // already exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}

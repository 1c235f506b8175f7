/*
 * Launches each launcher activity of the app's own package in turn under Robolectric with native
 * graphics, prints the visible text of its view tree and saves a PNG of its decor view. Each
 * activity is set up, pumped through the host, printed and drawn, then paused, stopped and
 * destroyed before the next one starts.
 */
package com.bradator.rayvannynyimbompya;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): launches every launcher screen of the manifest through its
 * lifecycle, prints the text it shows and writes a picture of it to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        File folder = new File("target/screens");
        folder.mkdirs();
        // setPackage limits the query to this app, so with no launcher entries the loop never runs
        // and nothing is written.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
            // setup drives the activity to resumed and visible, and the view tree is read only
            // after this and the host pump.
            controller.setup();
            host.pump();
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + info.activityInfo.name);
            print(root);
            // createBitmap rejects a width or height of 0, so this needs the decor view to have
            // been laid out by setup.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The file takes the simple class name, so two launcher activities with the same
            // simple name in different packages write the same file, and the later one wins.
            File file = new File(folder, activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file);
            controller.pause().stop().destroy();
        }
    }

    /**
     * Walks the tree depth first in child order and prints only non-empty text.
     */
    private static void print(View view) {
        // A view that is INVISIBLE or GONE stops the walk for its whole subtree, so text inside a
        // hidden container is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

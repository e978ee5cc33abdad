/*
 * Launches the app the way a launcher tap does and records its first screen. The launcher intent
 * comes from the package manager, its component class is loaded by name, and that activity is
 * built with the same intent. Once it is running, the decor view is walked to print every visible
 * text, then drawn into a bitmap that is saved as a PNG under target.
 */
package net.syvovia.medical.wz;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in backend, then the manifest's Application and LAUNCHER activity, as a
 * phone starts them. Prints the texts of the first screen and writes target/start-medical.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        System.out.println("Backend: " + Medical.server().baseUrlString());
        Context app = RuntimeEnvironment.getApplication();
        // A null intent means the manifest declares no MAIN/LAUNCHER activity, and the assertion
        // turns that into a readable failure rather than a NullPointerException on getComponent().
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher: " + launcher.getName());

        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and has a size before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // createBitmap throws for a width or height of zero, so this line depends on setup()
        // having laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-medical.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect on lossless PNG. The relative path resolves against
            // the working directory, and the stream fails if target does not exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " written to " + png.getAbsolutePath());
    }

    /**
     * Depth-first, in child order. A view that is not VISIBLE is skipped together with its whole
     * subtree, so texts inside a GONE container never print.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : "  (hint: " + text.getHint() + ")";
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

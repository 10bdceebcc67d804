/*
 * Runs the nested Run case through JUnit from a plain main, so the app can be launched outside a
 * test task. Run starts the radar, builds MainActivity, follows at most one started activity, lets
 * queued UI work run, then draws and saves the screen and prints its texts.
 */
package com.torledor.misa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.standin.TorledorDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric as Android does: the manifest's Application, then its launcher
 * activity, then the screen that one opens. It prints the texts on that screen and saves it as
 * screen.png.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Each failure's trace is printed first, and the exit code is 0 only when the run
        // succeeded, otherwise 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // The radar is started before MainActivity is built, the same order AppTest.openMain
            // uses.
            new TorledorDevice("C0:FF:EE:00:00:01").start();
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Null means the first screen started nothing, and that screen is kept. Otherwise the
            // next activity is built with the very intent it was started with, so its extras reach
            // it.
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            // Runs main-looper tasks due within the next two seconds, so delayed UI work is done
            // before the screen is drawn.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's size, and with native graphics mode drawing gives
            // real pixels, not a blank image.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(root);
        }

        private static void printTexts(View view) {
            // Walks the tree depth first, parent before children, and prints only shown TextViews
            // with text, which also covers buttons and edit fields since they extend TextView.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}

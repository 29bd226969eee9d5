package com.pririlia.myquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): launches the app as a user does on a fresh install, skips the wizard, then
 * launches it again, printing each screen reached and writing its PNG under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        show(splash, "1-splash");
        Activity intro = show(Host.after(splash), "2-intro");

        intro.findViewById(R.id.skip).performClick();
        Activity list = show(Host.open(shadowOf(intro).getNextStartedActivity()), "3-surah-list");

        // The user leaves and the system ends the app's process; later the user launches it again.
        list.finish();
        Host.reset();
        show(Host.launch(), "4-later-launch");
    }

    private static Activity show(Activity activity, String name) throws Exception {
        System.out.println("Start: " + name + " shows " + activity.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }
}

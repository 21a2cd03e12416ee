package com.prinorix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from the command line: the content server stand-in, then SplashActivity as the
 * launcher would, under Robolectric on a TV. Prints the main screen's texts; with
 * -Drobolectric.graphicsMode=NATIVE it also saves a PNG (the path in exec.args, default target/app.png).
 */
public final class AppLauncher {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("launcher.png", args[0]);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.out.println("launcher: " + (result.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Run only through main(). */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "xlarge-land-television")
    public static class Session {
        @Test
        public void run() throws Exception {
            Activity main = AppHost.launch(null);
            // The footer names the selected item once the rows have loaded.
            AppHost.waitUntil(() -> main.findViewById(R.id.startText) != null
                    && ((TextView) main.findViewById(R.id.startText)).length() > 0);
            View decor = main.getWindow().getDecorView();
            for (String text : AppHost.texts(decor)) System.out.println(text);
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File out = new File(System.getProperty("launcher.png", "target/app.png"));
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                System.out.println("saved " + out.getAbsolutePath());
            }
        }
    }
}

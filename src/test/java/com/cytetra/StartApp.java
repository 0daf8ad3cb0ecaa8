/*
 * Drives MainActivity under Robolectric from a script on standard input, using the Screen helpers
 * for every lookup, typing, click and answer. Each line is handled in full, including the file
 * requests it raised and the status print, before the next line is read, so lines must come in the
 * order a user would act.
 */
package com.cytetra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app in its host, Robolectric, as Android would (start.sh runs it; it is not part of
 * the test run). It prints the screen, then takes a user's actions from standard input, a line
 * each: "hint=text" fills a field, any other line clicks what bears that text; a pick or save
 * that the screen asks for is answered with a file path on the next line. At the end of the input
 * it prints the screen again and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The user has allowed the app's notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        print(app.get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            MainActivity a = app.get();
            int eq = line.indexOf('=');
            // A line counts as typing only when its hint names an EditText. With '=' first, no
            // '=', or a prefix that is no field, the whole line, '=' included, is clicked.
            // "Password=a=b" splits at the first '=' and types "a=b".
            if (eq > 0 && Screen.find(a, line.substring(0, eq)) instanceof EditText) {
                Screen.type(a, line.substring(0, eq), line.substring(eq + 1));
                continue;
            }
            Screen.click(a, line);
            Screen.settle(app.get());
            // peek leaves the request queued, so the loop moves on only after Screen.answer has
            // taken it. A request raised by an answer is handled in the same loop.
            for (ShadowActivity.IntentForResult asked; (asked = shadowOf(app.get()).peekNextStartedActivityForResult()) != null; ) {
                // A title extra marks a save and holds its suggested name; without one the request
                // is read as an open.
                String name = asked.intent.getStringExtra(Intent.EXTRA_TITLE);
                System.out.println("? " + (name == null ? "file to open" : "save " + name + " as") + ":");
                String path = in.readLine();
                // Input that ends here returns at once, skipping the final print and the
                // screenshot.
                if (path == null) return;
                Screen.answer(app.get(), new File(path.trim()));
            }
            System.out.println("> " + Screen.status(app.get()));
        }
        print(app.get());
        View screen = app.get().getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout. A full-screen view on the
        // configured 360x640 dp screen at xhdpi (2 px per dp) is 720x1280 px.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(MainActivity a) {
        System.out.println("----- " + a.getTitle() + " -----");
        for (TextView v : Screen.views(a)) System.out.println(Screen.describe(v));
    }
}

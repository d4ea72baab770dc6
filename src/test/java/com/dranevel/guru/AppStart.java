/*
 * Starts the real MainActivity under Robolectric with AppTestBase's API server running, waits
 * until a fragment other than the splash has built its view, then prints that fragment's class
 * name and its visible texts and draws the whole window into target/start-screen.png. printTexts
 * walks the view tree depth-first in child order, so texts print in layout order.
 */
package com.dranevel.guru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevel.guru.main.MainActivity;
import com.dranevel.guru.splash.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): starts the stand-in API server, then the app as Android would,
 * waits for the first screen after the splash, prints its texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws IOException {
        MainActivity activity = startApp();
        // getView() stays null until the fragment has built its view, so this check keeps
        // printTexts and the drawing from running against a fragment that is only attached.
        waitUntil("the first screen", () -> !(shown(activity) instanceof SplashFragment) && shown(activity).getView() != null);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + shown(activity).getClass().getSimpleName());
        printTexts(root);
        // The window size comes from the w360dp-h640dp qualifier, and NATIVE graphics mode makes
        // draw put real pixels into the bitmap. FileOutputStream throws if the target directory
        // does not exist.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all its children, so texts
        // inside hidden groups never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty EditText prints its hint instead, since that is what the screen shows. Text
            // with alpha 0 is left out.
            CharSequence text = textView.getText().length() == 0 && view instanceof EditText ? textView.getHint() : textView.getText();
            if (text != null && text.length() > 0 && view.getAlpha() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

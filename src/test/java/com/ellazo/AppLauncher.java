/*
 * Renders the launcher screen to a PNG and prints its view tree, one line per view indented by
 * depth. Each line gives the class, the id's resource name, any text and hint, and whether the
 * view is gone or invisible.
 */
package com.ellazo;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellazo.ui.PortActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric as Android would (application, then the launcher activity),
 * prints the screen's view tree and writes target/screenshots/app.png. Run with
 * `mvn -q test -Dtest=AppLauncher`; its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // setup() carries the activity through to resumed and visible, so the decor view has a
        // size to build the bitmap from.
        Activity activity = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // ARGB_8888 keeps full colour; with the native graphics mode set on the class, draw()
        // paints real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/app.png");
        // Creates the screenshots folder when missing, so opening the stream does not fail on a
        // fresh build tree.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }

    static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id without a resource entry throws NotFoundException, and the name is then simply
            // left off the line.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" text=\"").append(text.getText()).append('"');
            if (text.getHint() != null) {
                line.append(" hint=\"").append(text.getHint()).append('"');
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            // A view that is neither visible nor gone is invisible.
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children go two spaces deeper, so the indent shows nesting.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Starts the activity against a fixed data version, prints the loaded URL and the visible view
 * tree, then lays the decor view out at 1080x1920 and draws it into a PNG. print walks the tree
 * depth first, two more spaces of indent per level.
 */
package com.example.record;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs MyApplication and MainActivity as Android does, against the loopback servers of
 * stubs/server, prints what the screen shows and saves target/screen.png. Run by name only
 * (see README); the normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

    @Test
    public void start() throws Exception {
        server.setDataVersion("20170722");
        startMain();
        View root = activity.getWindow().getDecorView();
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Visible views:");
        print(root, "  ");
        // EXACTLY specs fix the layout to the bitmap's size, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private void print(View view, String indent) {
        // A GONE or INVISIBLE view is left out together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up; views without one (NO_ID is -1) print no name.
        String id = view.getId() > 0 ? " #" + activity.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and other TextView subclasses print their text as well.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

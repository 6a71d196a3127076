/*
 * Renders an activity's window as an indented text outline and as a PNG. text walks the decor view
 * depth first, writing one line per view with its class, resource name, visibility and shown text.
 * write saves that text and a drawn bitmap side by side, and AppTour and the failing test
 * assertions both use the text form.
 */
package com.bravara;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/** What a screen shows: its view tree as text (with the texts shown) and, where it draws, a PNG. */
public final class ScreenDump {

    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        walk(activity.getWindow().getDecorView(), 1, out);
        return out.toString();
    }

    /**
     * Gone views and their whole subtrees are skipped, while invisible ones are still listed and
     * marked. Each level adds two spaces, so the decor view at depth 1 gets two spaces and its
     * children get four.
     */
    private static void walk(View view, int depth, StringBuilder out) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        // Only positive ids are looked up. When an id has no resource entry the lookup throws, and
        // the raw number is printed instead, as in " #12345".
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                out.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() == View.INVISIBLE) {
            out.append(" (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append(" [image]");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Writes name.txt and name.png into dir. */
    public static void write(Activity activity, File dir, String name) throws IOException {
        dir.mkdirs();
        FileWriter text = new FileWriter(new File(dir, name + ".txt"));
        try {
            text.write(text(activity));
        } finally {
            text.close();
        }
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out has zero size, and createBitmap rejects a zero width or height,
        // so only the .txt file is written for it.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"));
            try {
                shot.compress(Bitmap.CompressFormat.PNG, 100, png);
            } finally {
                png.close();
            }
        }
    }

    private ScreenDump() {
    }
}

package com.talronix.pepoandroid.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What a screen shows: its visible texts, a PNG of it, and its views by id name. */
public final class Screen {
    private Screen() {}

    /** Texts of the visible TextViews (buttons and fields too; an empty field gives its hint), in tree order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        walk(root, out, root.getWidth() > 0);
        return out;
    }

    private static void walk(View v, List<String> out, boolean laidOut) {
        if (!v.isShown()) return;
        if (laidOut && v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect())) return; // scrolled or paged off screen
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v.getClass().getSimpleName();
            CharSequence s = t.getText();
            if (s != null && s.toString().trim().length() > 0) out.add(s.toString().trim() + label(kind));
            else if (v instanceof EditText && t.getHint() != null && t.getHint().length() > 0) out.add("[" + t.getHint() + "]" + label(kind));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out, laidOut);
        }
    }

    private static String label(String kind) {
        return kind.equals("TextView") || kind.equals("AppCompatTextView") ? "" : "  (" + kind + ")";
    }

    /** Draws the activity's window (and a showing dialog's, on top) into a PNG. */
    public static File png(Activity a, Dialog dialog, File file) throws IOException {
        View decor = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        }
        decor.getViewTreeObserver().dispatchOnPreDraw(); // as a device's frame: views that follow another (a list below an app bar) move first
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View d = dialog.getWindow().getDecorView();
            if (d.getWidth() > 0) {
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
            }
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The view with id name (e.g. "phone_edit", as in R.id.phone_edit), or with this exact text (not a field); null if none shown. */
    public static View find(View root, String idOrText) {
        int id = root.getResources().getIdentifier(idOrText, "id", root.getContext().getPackageName());
        if (id != 0) {
            View v = root.findViewById(id);
            if (v != null) return v;
        }
        return findText(root, idOrText);
    }

    /** Every view with id name idOrText (shown or not), then every shown view with this exact text (not a field), in tree order. */
    public static List<View> findAll(View root, String idOrText) {
        List<View> out = new ArrayList<>();
        int id = root.getResources().getIdentifier(idOrText, "id", root.getContext().getPackageName());
        collect(root, id, idOrText, out, true);
        collect(root, 0, idOrText, out, false);
        return out;
    }

    private static void collect(View v, int id, String text, List<View> out, boolean byId) {
        if (!byId && !v.isShown()) return;
        if (byId ? id != 0 && v.getId() == id : v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, text, out, byId);
        }
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) return v; // a label, not a field's content
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}

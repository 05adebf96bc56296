/*
 * The backend must be running and the host property set before the activity class is resolved and
 * built, so every start-up request reaches that server. After a settle period, the decor view is
 * dumped as an indented text tree, then drawn into a bitmap and written out. The server is stopped
 * last.
 */
package com.cylalix.sc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start command (see README): starts the backend replacement, opens an activity of the app
 * under Robolectric through the real manifest and Application, prints what the screen shows and
 * writes a PNG of it. Not a test: its name keeps it out of the normal test run.
 * Properties: activity (class name, default MainActivity), extras (k=v,k=v), png (output file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(Integer.getInteger("port", 8780));
        // This is set before the activity is built, so the app's first requests already use this
        // port.
        System.setProperty("sc.host", "http://127.0.0.1:" + server.getPort());
        String name = System.getProperty("activity", "MainActivity");
        // A name without a dot is taken as a simple class name in the app's activity package.
        // asSubclass throws ClassCastException at once if the class is not an Activity.
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name
                : "com.cylalix.sc.activity." + name).asSubclass(Activity.class);
        Intent intent = new Intent(TestSupport.app(), cls);
        // Each pair is split at its first '=', so "k=a=b" gives key "k" and value "a=b". Pairs
        // without '=', including the empty default, are skipped, and every value is passed as a
        // string.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Robolectric's main looper is paused, so it is drained repeatedly for the settle time
        // (default 4000 ms). This lets worker threads post their results and the screen update
        // before it is captured.
        long end = System.currentTimeMillis() + Long.getLong("settle", 4000);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
        server.stop();
    }

    /**
     * Skips invisible views together with their whole subtree. Each visible view prints one line,
     * indented two spaces per depth level, with its resource entry name, or the numeric id when
     * the name cannot be resolved. TextViews and their subclasses also print their text in quotes.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // Ids of zero or below, such as NO_ID, have no name, so nothing is printed for them.
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

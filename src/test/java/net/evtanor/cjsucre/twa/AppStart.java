/*
 * The start: opens MainActivity from the launcher intent under Robolectric, the host here, with
 * the real classes, layout and Robolectric's native graphics. It plays only the host's part: the
 * page's load callbacks as the WebView would call them, and a load error. It prints the URL the
 * WebView loaded and saves what the screen shows under target/screens: the splash, the screen
 * after the page finished, and the offline screen. Run it with the README's start command.
 */
package net.evtanor.cjsucre.twa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private MainActivity activity;

    @Test
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        save("splash");

        MainActivityTest.finishPage(webView);
        shadowOf(Looper.getMainLooper()).idle();
        save("page-finished");

        MainActivityTest.receiveError(webView, true);
        shadowOf(Looper.getMainLooper()).idle();
        save("offline");
    }

    /** Draws the whole window into target/screens/NAME.png. */
    private void save(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}

package com.callelio.nativstore;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.services.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

import stubs.play.PlayServer;
import stubs.store.StoreServer;

/**
 * START RUNNER (not a test of the app): Robolectric is the host that starts the program here.
 * It starts the store and Play stand-in servers on 127.0.0.1, points the base-URL and play_url
 * settings at them, builds the
 * launcher activity as the launcher would (Robolectric.buildActivity(MainActivity).setup(), with
 * the application class Main from the manifest) and leaves the rest to the program. Then it writes
 * what the screen shows: target/start/screen.txt (the visible texts) and target/start/screen.png
 * (the window, 720 x 1280). Run: mvn -B -o test -Dtest=StartMain [-Dstart.locale=iw]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        // A common phone screen: 360 x 640 dp at xhdpi (720 x 1280 px).
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        String locale = System.getProperty("start.locale", "");
        if (!locale.isEmpty()) {
            Locale.setDefault(new Locale(locale));
            RuntimeEnvironment.setQualifiers("+" + locale);
        }
        StoreServer server = new StoreServer(new File("stubs/data/catalog.json"), 0).start();
        PlayServer play = new PlayServer(new File("stubs/data/catalog.json"), 0).start();
        try {
            HashMap<String, String> props = new HashMap<>();
            props.put("base_url", server.getBaseUrl());
            props.put("play_url", play.getBaseUrl());
            new StoreDatabase(Main.getDatabase()).saveProps(props);

            // The host's part: Android creates StoreService and hands its binder to bindService.
            StoreService service = Robolectric.setupService(StoreService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), StoreService.class), service.onBind(null));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            File out = new File("target/start");
            out.mkdirs();
            View window = activity.getWindow().getDecorView();
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, width, height);
            try (PrintWriter texts = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
                writeTexts(window, texts);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("START: wrote " + new File(out, "screen.txt") + " and " + new File(out, "screen.png"));
        } finally {
            server.stop();
            play.stop();
        }
    }

    private static void writeTexts(View view, PrintWriter texts) throws IOException {
        // Only what lies in the window: pager pages beside the shown one are left out.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                writeTexts(group.getChildAt(i), texts);
            }
        }
    }
}

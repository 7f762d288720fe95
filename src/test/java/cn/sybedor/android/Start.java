package cn.sybedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sybedor.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in server (data kept in target/start-server), then the app under
 * Robolectric as Android would: SybedorApplication from the manifest, then the launcher activity,
 * following every activity the app starts. Each screen reached is printed (activity, visible
 * texts) and saved as target/start/NN-Activity.png. Nothing here logs in or clicks, so the run
 * ends at the first screen that waits for the user.
 *
 *     mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The job tests use launch and next the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static StandInServer server;

    /** Starts the stand-in server on a free loopback port and points the app at it. */
    public static StandInServer startServer(File dir) throws IOException {
        server = StandInServer.start(dir, 0);
        System.setProperty("sybedor.server", server.address());
        return server;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("sybedor.server");
    }

    @BeforeClass
    public static void serve() throws IOException {
        startServer(new File("target/start-server"));
        System.out.println("stand-in server on " + server.address());
    }

    @Test
    public void start() throws IOException {
        int n = 0;
        for (Activity a = launch(); a != null; a = next()) {
            show(a, ++n);
        }
    }

    /** Starts the activity the launcher starts for this package. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Lets the app run for up to 5 s of its time and opens the next activity of this package that it
     * started; null when it starts none.
     */
    public static Activity next() {
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return open(intent);
            }
            idle(100);
        }
        return null;
    }

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main thread has due after millis of app time, giving other threads a moment. */
    public static void idle(long millis) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the text views shown in the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    static void show(Activity activity, int n) throws IOException {
        System.out.println("screen " + n + ": " + activity.getClass().getName() + " " + texts(activity));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start", String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png);
    }
}

/*
 * Runs the app end to end in Robolectric and holds the helpers the job tests share: startServer
 * and stopServer manage one static server; launch, next and open create activities from the
 * intents the app starts; idle and waitFor move the main looper's clock while letting background
 * threads run; register, logIn and client create accounts through the app's own services or
 * through a second client. The start test chains launch and next, printing and saving each screen
 * with show.
 */
package cn.sybedor.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.KssAccountService;
import cn.sybedor.android.kss.KssFileInfoService;
import cn.sybedor.android.kss.KssService;
import cn.sybedor.android.kss.Result;
import cn.sybedor.standin.StandInServer;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.session.AccessType;
import com.sybedor.client.session.AppSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: runs the stand-in server (data kept in target/start-server), then the app under
 * Robolectric as Android would: SybedorApplication from the manifest, then the launcher activity,
 * following every activity the app starts. Each screen reached is printed (activity, visible
 * texts) and saved as target/start/NN-Activity.png. Nothing here logs in or clicks, so the run
 * ends at the first screen that waits for the user.
 *
 *     mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The job tests use launch and next the same way, and log in with the helpers below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Set by startServer and shared by every test class that calls it; stopServer expects it set.
     */
    static StandInServer server;
    /**
     * Keeps newAccount names distinct even if nanoTime repeats.
     */
    private static int accounts;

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
        // Screens are numbered from 1, so the files are named 01-, 02- and so on.
        int n = 0;
        // Stops when next finds no further activity within its 5 s of app time.
        for (Activity a = launch(); a != null; a = next()) {
            show(a, ++n);
        }
    }

    /** Starts the activity the launcher starts for this package. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Needs a launcher activity in the manifest; without one the intent is null and open
        // fails.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Lets the app run for up to 5 s of its time and opens the next activity of this package that it
     * started; null when it starts none.
     */
    public static Activity next() {
        // 50 rounds of idle(100) give 5 s of main-looper time, plus 10 ms of real sleep per round.
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Started intents with no component are popped and dropped, so implicit ones the app
            // starts don't end the search.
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
            // setup() creates, starts, resumes and shows the activity; idle(0) then runs what
            // became due meanwhile, such as tasks posted from onResume.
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
            // The real sleep gives background threads time to post their work before the main
            // looper runs.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // idleFor advances the looper clock by millis and runs everything due up to then; with 0
        // it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the app's clock and threads run until the condition holds (20 s at most). The clock
     * moves so that delayed messages on background loopers come due.
     */
    public static void waitFor(Callable<Boolean> condition) {
        // A wall-clock limit: each round costs 100 ms of app time but only about 10 ms of real
        // sleep plus the condition's own work, so many app seconds can pass before it.
        long end = System.currentTimeMillis() + 20000;
        try {
            // Checked first, so a condition that already holds returns without idling.
            while (!condition.call()) {
                // An AssertionError is not an Exception, so the timeout passes the catch
                // unchanged; only exceptions from the condition get wrapped.
                assertTrue("timed out", System.currentTimeMillis() < end);
                idle(100);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A callback that keeps what it was handed; done() may come on any thread. */
    public static class Done extends ICallback.Stub {
        public volatile int calls;
        public volatile Result result;

        @Override
        public void done(Result r) {
            // result is written before calls, so a reader that sees calls > 0 also sees that
            // result.
            result = r;
            calls++;
        }

        /**
         * Returns the latest result; throws AssertionError if none comes within 20 s.
         */
        public Result await() {
            waitFor(() -> calls > 0);
            return result;
        }
    }

    /** A new account name, unique in the run. */
    public static String newAccount() {
        // E.g. the third call gives "user", then the current nanoTime, then 3, then the domain.
        return "user" + System.nanoTime() + (++accounts) + "@example.com";
    }

    /** A sub-service of KssService as the host runs it for the app. */
    private static <T> T sub(Class<T> type) {
        // Goes through ServiceHost.service, so this is the same KssService instance the app's own
        // start and bind calls reach, created on first use.
        Object kss = ServiceHost.service(new ComponentName(RuntimeEnvironment.getApplication(), KssService.class));
        // getSubService is called by reflection with the class as its only argument.
        return ReflectionHelpers.callInstanceMethod(kss, "getSubService", ClassParameter.from(Class.class, type));
    }

    /** Registers the account on the server through the app's account service, as the login screen does. */
    public static void register(String account) throws Exception {
        // Runs what the main looper already has due, so work the app posted at its start goes
        // first.
        idle(0);
        Done registered = new Done();
        sub(KssAccountService.class).register(account, "secret1", registered);
        // Fails the test if the callback reports an error or never comes.
        assertNull(registered.await().getError());
    }

    /**
     * Logs the account in through the app's account service, as the login screen does, and waits
     * until the sync that the login starts has settled, so that it races none of a job's changes.
     */
    public static void logIn(String account) throws Exception {
        idle(0);
        Done loggedIn = new Done();
        sub(KssAccountService.class).login(account, "secret1", true, loggedIn);
        assertNull(loggedIn.await().getError());
        KssFileInfoService sync = sub(KssFileInfoService.class);
        // The same test ServiceHost.busy applies, limited to the file-info sub-service.
        waitFor(() -> sync.needKeepService() == 0);
    }

    /** Another client of the account, as a second device logs in; it first registers the account if asked. */
    public static SybedorApi client(String account, boolean register) throws SybedorException {
        // A session separate from the app's, against the same server; the password matches the one
        // register and logIn use.
        SybedorApi api = new SybedorApi(new AppSession("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", AccessType.SYBEDOR));
        if (register) {
            api.registerWithoutVerification(account, "secret1");
        }
        api.loginWithXAuth(account, "secret1");
        return api;
    }

    /** The texts of the text views shown in the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too; empty texts are left out.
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
        // Needs a laid-out decor, as a zero width or height makes createBitmap throw; the class's
        // NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // E.g. n = 3 gives a name starting 03- followed by the activity's simple name.
        File png = new File("target/start", String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
        // Creates target/start on first use; an existing file of the same name is overwritten.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png);
    }
}

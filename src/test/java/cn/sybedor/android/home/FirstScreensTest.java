/*
 * Walks the app's first screens under Robolectric, namely the splash, the login choice, the login
 * or register form and home, against a server started once for the class, with a fresh account
 * name in each test. submit fills in and sends the form; returnTo then hands the form's result
 * code and data to the choice screen by hand through receiveResult and returns the activity
 * started next. Tests that need a logged-in app call logIn before Start.launch, so the splash sees
 * the account at once.
 */
package cn.sybedor.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.sybedor.android.Start;
import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.collect.FeedbackActivity;
import cn.sybedor.android.setting.SettingActivity;
import cn.sybedor.android.transport.TransportActivity;
import cn.sybedor.skyworth.R;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first screens as the app starts them against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

    @BeforeClass
    public static void serve() throws IOException {
        Start.startServer(Files.createTempDirectory("standin").toFile());
    }

    @AfterClass
    public static void stop() {
        Start.stopServer();
    }

    /** Registers a new account and logs it in through the application's account service. */
    private static void logIn() throws Exception {
        // Registering creates the account on the server; the separate log-in puts it into the
        // app's account service.
        String account = Start.newAccount();
        Start.register(account);
        Start.logIn(account);
    }

    /** The login choice screen the splash leads to without an account. */
    private static LoginSelectActivity loginChoice() {
        // Start.launch returns the first screen, which must be the splash.
        assertTrue(Start.launch() instanceof LogoActivity);
        Activity next = Start.next();
        // The activity itself is the failure message, naming what opened instead.
        assertTrue(String.valueOf(next), next instanceof LoginSelectActivity);
        return (LoginSelectActivity) next;
    }

    /** Taps a choice and fills in the LoginActivity it opens, then taps its button. */
    private static LoginActivity submit(LoginSelectActivity select, int choice, String user, String password) {
        // The choice id decides whether the form logs in or registers.
        select.findViewById(choice).performClick();
        LoginActivity login = (LoginActivity) Start.next();
        ((EditText) login.findViewById(R.id.edittext_username)).setText(user);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        Start.idle(0);
        return login;
    }

    /** Hands the finished screen's result back to the choice screen and returns what opens next. */
    private static Activity returnTo(LoginSelectActivity select, LoginActivity login) {
        // The result is read only once the form has finished; before that, its result code means
        // nothing.
        assertTrue(login.isFinishing());
        // The form's own starting intent is passed back as the request, along with its result code
        // and data.
        shadowOf(select).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        return Start.next();
    }

    @Test
    public void withoutAccountTheSplashLeadsToTheLoginChoice() {
        loginChoice();
    }

    @Test
    public void aRegisteredAccountLogsInAndHomeShowsSixTiles() throws Exception {
        String account = Start.newAccount();
        Start.register(account);
        LoginSelectActivity select = loginChoice();
        LoginActivity login = submit(select, R.id.activity_select_login_login, account, "secret1");
        // The form opened from the login choice carries isLogin as true.
        assertTrue(login.getIntent().getBooleanExtra("isLogin", false));
        Activity home = returnTo(select, login);
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        // All six home tiles must be visible, not just present in the layout.
        for (int id : new int[] {R.id.show_net_files_layout, R.id.show_net_gallery_layout, R.id.sharein_layout,
                R.id.cloud_camera_layout, R.id.cloud_audio_layout, R.id.backup_contact_layout}) {
            assertTrue(home.findViewById(id).isShown());
        }
    }

    @Test
    public void anEmptyPasswordShowsTheMessageAndStays() {
        // The account is never registered; the empty password must be rejected before that
        // matters.
        LoginActivity login = submit(loginChoice(), R.id.activity_select_login_login, Start.newAccount(), "");
        assertEquals(login.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aWrongPasswordAndATakenEmailShowTheirMessagesAndStay() throws Exception {
        String account = Start.newAccount();
        Start.register(account);
        LoginSelectActivity select = loginChoice();
        // wrong1 differs from secret1, the password the login test signs in with after
        // registering.
        LoginActivity login = submit(select, R.id.activity_select_login_login, account, "wrong1");
        assertEquals(login.getString(R.string.login_failed_description), ShadowToast.getTextOfLatestToast());
        // A failed login clears the password field.
        assertEquals("", ((EditText) login.findViewById(R.id.edittext_password)).getText().toString());
        assertFalse(login.isFinishing());
        // The same choice screen is reused, this time to register an account that already exists.
        login = submit(select, R.id.activity_select_login_register, account, "secret1");
        assertEquals(login.getString(R.string.register_failed_email_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        String account = Start.newAccount();
        LoginSelectActivity select = loginChoice();
        LoginActivity login = submit(select, R.id.activity_select_login_register, account, "secret1");
        assertTrue(returnTo(select, login) instanceof HomeActivity);
        // Registering from the form also leaves the account logged in, as the application's
        // account service reports.
        assertTrue(SybedorApplication.getInstance().getAccountService().isLogined(account));
    }

    @Test
    public void theOptionsMenuOpensTasksSettingsAndHelp() throws Exception {
        logIn();
        Start.launch();
        Activity home = Start.next();
        // screens[i] is the screen expected for menu item items[i].
        Class<?>[] screens = {TransportActivity.class, SettingActivity.class, FeedbackActivity.class};
        int[] items = {R.id.ui_main_menu_option_task_manage, R.id.ui_main_menu_option_setting,
                R.id.ui_main_menu_option_help};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            // Started intents are taken in turn, so each check sees only the intent its own click
            // produced.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void withALoggedInAccountTheSplashGoesStraightHome() throws Exception {
        // Already logged in before launch, so the splash skips the login choice.
        logIn();
        Start.launch();
        assertTrue(Start.next() instanceof HomeActivity);
    }
}

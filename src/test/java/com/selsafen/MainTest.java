/*
 * Tests the main screen through the broadcasts and preferences it reacts to. status sends
 * AppConfig.statusAction with a sender tag, a code, a call status and a text. subtitle reads the
 * toolbar subtitle, where the status text lands. The tests cover registering on a later launch, a
 * refused auto-login, the server-change and session-end codes, routing of call status to the call
 * screen, exiting with the back key, and the options menu.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bitcompro.app.R;
import com.selsafen.ui2.CallLandingActivity;
import com.selsafen.ui2.ColorChooserActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SignInActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.generic.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class MainTest extends AppCase {

    static void status(String from, int code, String data) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppConfig.statusAction)
                .putExtra("from", from).putExtra("statusCode", code).putExtra("callStatus", 1).putExtra("data", data));
    }

    static CharSequence subtitle(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.tool_bar)).getSubtitle();
    }

    @Test
    public void provisionedUserIsRegisteredOnTheNextLaunch() throws Exception {
        provision("5550301");
        // Without this, SessionManager.start would skip registering, because the flag kept its
        // value from provisioning.
        AppConfig.registered = false; // a new process
        // Built without an intent: a provisioned user goes from the launcher straight to the main
        // screen.
        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        // displayNameKey and phoneNumberKey are one key, so the title shows the full number, 91
        // included.
        assertEquals("915550301", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals("Account", tabs.getTabAt(0).getText().toString());
        // Registration finishes on other threads, so the subtitle is polled rather than checked
        // once.
        waitFor(() -> "Registered".equals(subtitle(main)));
        // The page's text starts with the header that provisioning saved, which AccountFragment
        // reads.
        assertTrue(((TextView) MainActivity.viewPager.getChildAt(0)).getText().toString().startsWith("Welcome to OP101"));
    }

    @Test
    public void autoLoginRegistersAndAnUnknownUserIsRefused() throws Exception {
        // Sets up auto-login with a user name the back end does not know; commit writes
        // synchronously, so the launcher sees the values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConfig.autoLoginKey, true).putString(AppConfig.userNameKey, "nobody")
                .putString(AppConfig.userIpKey, "127.0.0.1").putString(AppConfig.sipPortKey, "5060").commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        // A 403 refusal shows its getErrorMessage text both as a toast and, below, as the toolbar
        // subtitle.
        waitForToast(AppConfig.getErrorMessage(403));
        assertEquals(AppConfig.getErrorMessage(403), subtitle(main));
    }

    @Test
    public void timeoutReopensStartForServerChange() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A 408 from registration sends the app back to the launcher with change_In_Server set.
        status("REG", 408, "Request Timeout");
        assertTrue(nextStarted(StartActivity.class).getBooleanExtra("change_In_Server", false));
    }

    @Test
    public void sessionEndLeadsToSignIn() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        status("REG", 520, "");
        nextStarted(SignInActivity.class);
        // With a default of true, the test passes only if the flag was actually written as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(AppConfig.signedInKey, true));
    }

    @Test
    public void callStatusReachesTheCallScreenOnlyWhileItShows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<CallLandingActivity> call = Robolectric.buildActivity(CallLandingActivity.class).setup();
        // CallLandingActivity's content view is its one TextView, so it is the content frame's
        // first child.
        TextView callText = (TextView) ((ViewGroup) call.get().findViewById(android.R.id.content)).getChildAt(0);
        status("CALL", 180, "Ringing");
        waitFor(() -> "Ringing".contentEquals(callText.getText()));
        // Pausing clears AppConfig.callScreenActive.
        call.pause();
        status("CALL", 200, "Connected");
        // With the call screen paused, the status goes to the main screen, which shows "call
        // cleared", and the call text keeps "Ringing".
        waitFor(() -> "call cleared".equals(subtitle(main)));
        assertEquals("Ringing", callText.getText().toString());
    }

    @Test
    public void backAsksBeforeExitAndShutsDown() {
        // Set first so the test can see shutdown clear it.
        AppConfig.registered = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Exit ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posts before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.registered);
        assertTrue(main.isFinishing());
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void menuOpensSettingsAndColours() throws Exception {
        // The launcher is set up first, then the main screen whose menu is checked.
        Robolectric.buildActivity(StartActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 1 must be visible, and clicking item 2 must open ColorChooserActivity.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(1).isVisible());
        shadowOf(main).clickMenuItem(2);
        nextStarted(ColorChooserActivity.class);
    }
}

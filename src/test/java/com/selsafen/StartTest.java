/*
 * Robolectric tests of the app's OTP sign-in and brand provisioning. They drive StartActivity and
 * ValidationActivity, then check the results where the app leaves them: the default shared
 * preferences, the opcode table read through DatabaseHelper, status broadcasts, toasts and the
 * next activity started. Helper calls such as signIn, provision, receiveSms, otpSent and
 * waitForToast, and the backEnd field, come from AppCase. Each test uses its own phone number, and
 * the stored user name is expected to be that number with 91 in front. Some tests set static
 * fields of AppConfig directly.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bitcompro.app.R;
import com.selsafen.database.DatabaseHelper;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SignInActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.ValidationActivity;
import com.selsafen.ui2.generic.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppCase {
    /**
     * These are the default preferences of the Robolectric application, where the assertions
     * expect the app to keep the account, the brand flags and the server settings.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void otpVerifiesStoresTheAccountAndProvisionsTheBrand() throws Exception {
        List<Integer> registration = new ArrayList<>();
        // The receiver is registered before provisioning starts, so a status broadcast cannot go
        // out before anyone listens. Every statusCode received is collected, with -1 for an intent
        // that carries none.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registration.add(intent.getIntExtra("statusCode", -1));
            }
        }, new IntentFilter(AppConfig.statusAction));
        provision("5550201");
        // SipEngineService.register broadcasts 200 only when the registrar answers with status
        // 200. Otherwise it sends the refusal code, or 408 when no answer comes, so this waits for
        // a successful REGISTER rather than for any status.
        waitFor(() -> registration.contains(200));
        assertEquals("915550201", prefs.getString(AppConfig.userNameKey, null));
        // The password is random for each verification, so only its presence can be checked.
        assertFalse(prefs.getString(AppConfig.passwordKey, "").isEmpty());
        assertEquals("127.0.0.1", prefs.getString(AppConfig.userIpKey, null));
        assertEquals("5060", prefs.getString(AppConfig.sipPortKey, null));
        assertEquals("Welcome to OP101", prefs.getString(AppConfig.headerKey, null));
        assertEquals("0.00", prefs.getString(AppConfig.balanceKey, null));
        assertTrue(prefs.getBoolean(AppConfig.autoLoginKey, false));
        assertTrue(AppConfig.registered);
        // The opcode table must also link OP101 to the verified user, not only the preferences.
        Cursor row = new DatabaseHelper(RuntimeEnvironment.getApplication()).rawQuery("select userName from opcode where opcode='OP101'");
        assertTrue(row.moveToFirst());
        assertEquals("915550201", row.getString(0));
        row.close();
    }

    @Test
    public void smsWithTheOtpFillsAndSubmitsIt() throws Exception {
        StartActivity start = signIn("5550202");
        String sms = backEnd.sms("915550202");
        // Words are added after the message to check that the app takes only the OTP from it, not
        // the whole text.
        receiveSms("HP-MSGIND", sms + " valid 10 min");
        nextStarted(MainActivity.class);
        // The field is compared with otpSent rather than with the SMS, so it must hold the OTP
        // alone.
        assertEquals(otpSent("915550202"), ((EditText) start.findViewById(R.id.otpNo)).getText().toString());
        assertEquals("915550202", prefs.getString(AppConfig.userNameKey, null));
    }

    @Test
    public void blankOrWrongOtpIsRefused() throws Exception {
        StartActivity start = signIn("5550203");
        // This calls the click handler directly, with no view, while the OTP field is still empty.
        start.otpsubmit(null);
        waitForToast("Please Enter OTP !");
        ((EditText) start.findViewById(R.id.otpNo)).setText("x");
        // A single letter cannot equal any issued six-digit OTP, so this checks the server's
        // rejection rather than the empty-field check.
        start.otpsubmit(null);
        waitForToast("Invalid OTP");
        // Neither refusal may store a user.
        assertEquals("", prefs.getString(AppConfig.userNameKey, ""));
    }

    @Test
    public void unknownOpcodeClearsTheOtpAndOffersResend() throws Exception {
        StartActivity start = signIn("5550204");
        ((EditText) start.findViewById(R.id.otpNo)).setText("42");
        // OP999 is expected to be unknown to the opcode server, so the answer carries a non-200
        // status.
        start.registerOpcode("OP999");
        waitForToast("Invalid opcode!");
        // A failed opcode clears the OTP already typed and shows the resend control.
        assertEquals("", ((EditText) start.findViewById(R.id.otpNo)).getText().toString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.resend).getVisibility());
    }

    @Test
    public void noAnswerRetriesOnceThenServiceUnavailable() throws Exception {
        // The first opcode request goes to an address expected to stay silent.
        // threevaysUA.fetchOpcode then gives up after its 3000 ms timeout and broadcasts 408, and
        // the app must fall back to the retry server, which still answers.
        AppConfig.opcodeServer = "127.0.0.1:9";
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.get().registerOpcode(StartActivity.opcode);
        nextStarted(MainActivity.class);
        start.pause().stop().destroy();
        // With the retry address silenced too, both attempts time out, and the user must see the
        // unavailability toast.
        AppConfig.opcodeRetryServer = "127.0.0.1:9";
        Robolectric.buildActivity(StartActivity.class).setup().get().registerOpcode(StartActivity.opcode);
        waitForToast("Service Unavailable");
    }

    @Test
    public void noNetworkIsReported() throws Exception {
        StartActivity start = signIn("5550206");
        ConnectivityManager connectivity = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity check must fail even though a valid OTP is
        // entered.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) start.findViewById(R.id.otpNo)).setText(otpSent("915550206"));
        start.otpsubmit(null);
        waitForToast("Please Check your Internet Connection");
    }

    @Test
    public void brandSettingsAndAutoLogin() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The brand opcode is a static value fixed at OP101, and the brand's platinum and settings
        // flags must be set on first start without any sign-in.
        assertEquals("OP101", StartActivity.opcode);
        assertTrue(prefs.getBoolean(AppConfig.platinumKey, false));
        assertTrue(prefs.getBoolean(AppConfig.settingsKey, false));
        assertFalse(start.isFinishing());
        ((CheckBox) start.findViewById(R.id.autologin)).setChecked(true);
        assertTrue(prefs.getBoolean(AppConfig.autoLoginKey, false));
        // commit writes synchronously, so the activity built next already sees a stored user.
        prefs.edit().putString(AppConfig.userNameKey, "915550207").commit();
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With a stored user, the start screen finishes straight away and opens MainActivity.
        assertTrue(start.isFinishing());
        nextStarted(MainActivity.class);
    }

    @Test
    public void serverChangeFetchesTheOpcodeAgain() throws Exception {
        prefs.edit().putString(AppConfig.userNameKey, "915550208").commit();
        // The change_In_Server extra makes a signed-in start fetch the opcode again, and the
        // stored host must come from that fresh answer.
        Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("change_In_Server", true)).setup();
        nextStarted(MainActivity.class);
        assertEquals("127.0.0.1", prefs.getString(AppConfig.userIpKey, null));
    }

    @Test
    public void resendAndBackLeadToSignIn() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Both resend and back must lead to SignInActivity. The controller is destroyed afterwards
        // so the activity's lifecycle runs to its end.
        start.get().resend(null);
        nextStarted(SignInActivity.class);
        start.get().onBackPressed();
        nextStarted(SignInActivity.class);
        start.pause().stop().destroy();
    }

    @Test
    public void otpScreenTakesTheSmsAndValidates() throws Exception {
        ActivityController<ValidationActivity> screen = Robolectric.buildActivity(ValidationActivity.class).setup();
        ValidationActivity validation = screen.get();
        // The code is taken from the SMS text and written into the OTP field asynchronously, hence
        // the wait before validating.
        receiveSms("MM-MSGIND", "Your OTP is 731902 valid 10 min");
        waitFor(() -> ((EditText) validation.findViewById(R.id.otpNo)).getText().toString().equals("731902"));
        validation.Validate(null);
        nextStarted(MainActivity.class);
        screen.pause().stop().destroy();
        // Destroying the screen must unregister its SMS receiver, leaving the application with no
        // registered receivers.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}

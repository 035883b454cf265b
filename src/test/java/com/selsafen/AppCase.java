/*
 * Base class for the Robolectric tests. Before each test it starts the back end once, puts the
 * shared AppConfig state back as a fresh process would have it, and binds SipEngineService again.
 * The static helpers drive the screens as a user would, from sign-in through the OTP screen to the
 * main screen. waitFor lets the main looper and the app's background threads run until a condition
 * holds. receiveSms builds a GSM SMS-DELIVER PDU and broadcasts it as the telephony stack would.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.BackEnd;
import com.bitcompro.app.R;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SignInActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.generic.AppConfig;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The host's part for every test: the stand-in back end on loopback, SipEngineService bound as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Created by the first test and reused by the later ones.
     */
    static BackEnd backEnd;
    /** The addresses the back end listens on; a test may point AppConfig elsewhere. */
    static String baseUrl, opcodeServer, opcodeRetryServer;

    @Before
    public void host() throws Exception {
        if (backEnd == null) {
            // Copied before any test can change them, so the restore below always brings back the
            // addresses the back end was started with.
            baseUrl = AppConfig.baseUrl;
            opcodeServer = AppConfig.opcodeServer;
            opcodeRetryServer = AppConfig.opcodeRetryServer;
            // Built with the opcode from the manifest's meta-data.
            backEnd = new BackEnd(Start.manifestOpcode());
        }
        // Statics outlive a test inside Robolectric's sandbox; a new process starts with these.
        AppConfig.libInitialized = false;
        AppConfig.registered = false;
        AppConfig.sipService = null;
        AppConfig.baseUrl = baseUrl;
        AppConfig.opcodeServer = opcodeServer;
        AppConfig.opcodeRetryServer = opcodeRetryServer;
        // The application object is new for each test, so both the static context and the service
        // binding on it are set up again here.
        StartActivity.appContext = RuntimeEnvironment.getApplication();
        Start.bindSipService();
    }

    /** Runs the main looper, its clock in step, until the condition holds while the app's threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms of looper time plus 50 ms of real sleep, so a condition gets
        // about 15 seconds of wall time before the test fails.
        for (int i = 0; i < 300; i++) {
            // Advances the main looper's clock by 50 ms and runs every task due by then, including
            // delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep lets threads off the main looper make progress between checks.
            Thread.sleep(50);
        }
        fail("condition not met");
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent nextStarted(Class<? extends Activity> type) throws InterruptedException {
        // Waits for any activity start, then takes it off the queue; if the first start is of
        // another class, the assertion fails instead of looking further.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Signs in with the number from the launcher's sign-in screen; the OTP screen comes next. */
    static StartActivity signIn(String number) throws InterruptedException {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.phNumber)).setText(number);
        signIn.signIn(null);
        // The launcher is built from the started intent, so it gets the extras the sign-in screen
        // put in it.
        return Robolectric.buildActivity(StartActivity.class, nextStarted(StartActivity.class)).setup().get();
    }

    /** The OTP in the last SMS the back end sent to the number. */
    static String otpSent(String number) {
        String sms = backEnd.sms(number);
        // Everything after the first "R-" in the message.
        return sms.substring(sms.indexOf("R-") + 2);
    }

    /** Signs in, enters the OTP the SMS brought, and follows provisioning to the main screen. */
    static MainActivity provision(String number) throws InterruptedException {
        StartActivity start = signIn(number);
        ((EditText) start.findViewById(R.id.otpNo)).setText(otpSent("91" + number));
        start.otpsubmit(null);
        return Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
    }

    /** The phone's part: an SMS arrives as the telephony stack broadcasts it. */
    static void receiveSms(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // Address length counts the semi-octets of the packed sender: 7 bits per character,
        // rounded up to whole 4-bit digits, so a 5-character sender gives (35 + 3) / 4 = 9.
        pdu.write((sender.length() * 7 + 3) / 4);
        pdu.write(0xD0); // alphanumeric originator
        pdu.writeBytes(pack(sender));
        pdu.writeBytes(new byte[] {0, 0, 0x62, 0x21, 0x51, 0x32, 0x44, 0x05, 0x00}); // PID, DCS, time
        // User data length counts characters (septets), not packed bytes.
        pdu.write(body.length());
        pdu.writeBytes(pack(body));
        // The PDU goes in the "pdus" array with format "3gpp", the extras that SMS_RECEIVED
        // receivers pass to SmsMessage.createFromPdu.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"),
                "android.permission.BROADCAST_SMS");
    }

    /** GSM 7-bit packing; letters, digits, space and '-' keep their ASCII codes. */
    private static byte[] pack(String text) {
        // Bytes needed for 7 bits per character, rounded up: 4 characters take 28 bits, so (28 +
        // 7) / 8 = 4 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // The low bits of character i go into the byte where its bit offset starts; the (byte)
            // cast drops whatever was shifted past bit 7.
            packed[bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            // A 7-bit character fits in one byte only at offsets 0 and 1. From offset 2 its high
            // bits spill into the next byte: character 2 starts at bit 14 (byte 1, offset 6), so
            // its top 5 bits go to byte 2, shifted right by 2.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        return packed;
    }
}

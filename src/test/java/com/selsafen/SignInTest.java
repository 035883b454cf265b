/*
 * Tests the sign-in screen: the country picker, a number that gets an OTP by SMS, a number too
 * short to send, and a back end that cannot be reached.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bitcompro.app.R;
import com.selsafen.ui2.SignInActivity;
import com.selsafen.ui2.generic.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppCase {

    @Test
    public void countryPickerListsTheFileAndSetsFlagAndCode() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ImageView flag = signIn.findViewById(R.id.btnCountryCode);
        flag.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists five countries, with the United States second.
        assertEquals(5, picker.getListView().getAdapter().getCount());
        assertEquals("United States", picker.getListView().getAdapter().getItem(1));
        // Picking a country sets both the shown code and the flag image.
        shadowOf(picker).clickOnItem(1);
        assertEquals("(+1)", ((TextView) signIn.findViewById(R.id.countryCodeText)).getText().toString());
        assertEquals(R.drawable.flag_us, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void numberGetsAnOtpBySmsAndOpensTheOtpScreen() throws Exception {
        signIn("5550101");
        assertEquals("OTP sent to 915550101", ShadowToast.getTextOfLatestToast());
        // The SMS is looked up under the number with 91 in front, the same form the toast shows.
        assertTrue(backEnd.sms("915550101").contains("R-"));
    }

    @Test
    public void shortNumberIsRejectedWithoutRequest() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.phNumber)).setText("123");
        signIn.signIn(null);
        assertEquals("Enter valid number", ShadowToast.getTextOfLatestToast());
        // No SMS for the short number shows that no request reached the back end.
        assertNull(backEnd.sms("91123"));
    }

    @Test
    public void noServerShowsServiceUnavailable() throws Exception {
        // An address where no server answers; AppCase restores baseUrl before the next test.
        AppConfig.baseUrl = "http://127.0.0.1:9/";
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.phNumber)).setText("5550102");
        signIn.signIn(null);
        // The failure arrives from a background request, so the toast is polled.
        waitForToast("Service Unavailable");
    }
}

/*
 * Shows an OTP entry screen and listens for incoming SMS while it is alive. When a message comes
 * from smsSenderId, the first number in it is copied into the OTP field. Validate then moves on to
 * MainActivity without checking the field.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.bitcompro.app.R;
import com.selsafen.ui2.generic.AppConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationActivity extends Activity
{

  public static String phoneNumberKey="phonenumber";
  public static String otpKey="otp";

  public static String userHostKey="user_host";
  public static String userNamePreferenceKey="userName_preference";

  public static String passwordKey = "userName_password";
  public static String portKey = "userName_port";


  public static String realmKey = "realm";

		EditText otpEditText;
		String smsSenderId="MM-MSGIND";


  SharedPreferences preferences=null;

  /**
   * Acts only when the sender address equals smsSenderId exactly; parts of a multi-part message
   * are joined first.
   */
  private final BroadcastReceiver smsReceiver = new BroadcastReceiver()
  {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Bundle bundle = intent.getExtras();
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[0]);
				StringBuilder body = new StringBuilder();
				for (Object pdu : pdus) body.append(SmsMessage.createFromPdu((byte[])pdu).getDisplayMessageBody());

				Log.e("Sender address", "sender++++++++++++++++++++++++: "+sms.getOriginatingAddress());
				if(AppConfig.debug)Log.e("Message text", "text+++++++++++++++++++++++++:"+body);

				if(sms.getOriginatingAddress().equals(smsSenderId)){
					Log.e("Sender address", "sender=====================>  3: ");
					StringBuffer otpNumber=new StringBuffer();

				     // The first digit run in the message body
				     String NUMBER_PATTERN = "[0-9]+";
				     //Create a pattern object
				     Pattern pattern = Pattern.compile(NUMBER_PATTERN);
				     //Create a matcher object
				     Matcher matcher = pattern.matcher(body);
				     // find with no start index scans from the start of the body. For example,
				     // "Code 4821 valid 10 min" gives 4821; with no digits the field is set empty.
				     if(matcher.find())
				     {
				    	otpNumber.append(matcher.group());
				     }
				     if(AppConfig.debug)Log.e("Your received OTP is",  otpNumber.toString().trim());

					otpEditText.setText(otpNumber.toString().trim());
				}
			}
		};

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
            // Registered here and unregistered in onDestroy, so listening lasts for the whole life
            // of the screen; only senders with BROADCAST_SMS are accepted.
            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), "android.permission.BROADCAST_SMS", null);
            setContentView(R.layout.activity_otpscreen);
            otpEditText = findViewById(R.id.otpNo);

  }



    /**
     * The field is not read or checked; the screen closes and MainActivity opens.
     */
    public void Validate(View v)
    {
    	finish();

    	Intent i = new Intent(ValidationActivity.this, MainActivity.class);
		startActivity(i);
    }

	@Override
	protected void onDestroy()
	{
	    finish();
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

}

/*
 * Android sign-in screen that takes a phone number with a country dialing prefix and asks the
 * server for a one-time password. onCreate reads country rows from a raw resource into
 * countryCodes, and goes straight to StartActivity when stored preferences show a signed-in state
 * with a nonblank token. loadCountry shows a picker that sets the prefix label and the flag image.
 * signIn joins that label with the typed digits, saves the result, posts it on a worker thread and
 * reports the outcome back on the UI thread. The static authToken and userId are filled from
 * default preferences in onCreate.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bitcompro.app.R;
import com.selsafen.ui2.generic.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity {
	// ---- Member variables
	SharedPreferences preferences = null;
	private CheckBox rememberBox = null;
	public static String userName = null;
	public static String authToken = null;
	public static String userId = null;
	boolean loggedIn = false;
	public static String userKey = null;
	String senderId = "MM-MSGIND";

	EditText phoneInput;
	TextView countryCodeLabel;
	ImageView countryFlag;

	/**
	 * Maps each row's first column to "column2,column4", kept in file order for the picker; a
	 * repeated first column replaces the value but keeps its first position.
	 */
	LinkedHashMap<String, String> countryCodes = new LinkedHashMap<String, String>();

	String phoneNumber;

	// ---- Activity events
	public void loadCountry(final View v) {
		// Keys are copied in the map's insertion order, so the dialog's `which` index finds the
		// matching key again.
		final String countryNames[] = new String[countryCodes.size()];
		int i = 0;
		for (Map.Entry<String, String> m : countryCodes.entrySet()) {
			String countryName = m.getKey();
			countryNames[i++] = countryName;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Country");

		builder.setItems(countryNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String countryData = countryCodes.get(countryNames[which]);
				// The first part names the flag drawable in lowercase and the second is the
				// dialing code; for example, a stored "IN,91" shows "(+91)" and looks up drawable
				// "in".
				String fields[] = countryData.split(",");
				countryCodeLabel.setText("(+" + fields[1] + ")");
				countryFlag
						.setImageResource(getResources().getIdentifier(
								fields[0].toLowerCase(), "drawable",
								getPackageName()));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phscreen);
		phoneInput = findViewById(R.id.phNumber);
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		countryCodeLabel = findViewById(R.id.countryCodeText);
		loggedIn = defaultPreferences.getBoolean(AppConfig.signedInKey, false);
		authToken = defaultPreferences.getString(AppConfig.authTokenKey, "");
		userId = defaultPreferences.getString(AppConfig.userIdKey, "");
		countryFlag = findViewById(R.id.btnCountryCode);

		// Each resource line needs at least four comma-separated fields, or the parse loop below
		// throws and onCreate fails.
		InputStream inputStream = getResources().openRawResource(
				R.raw.country_codes);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));

		List<String> lines = new ArrayList<String>();
		try {
			String line;

			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// After a read error, the lines read so far are still parsed.
			Log.d("LOG", e.getMessage());
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.d("LOG", e.getMessage());
			}
		}

		for (int i = 0; i < lines.size(); i++) {
			String fields[] = lines.get(i).split(",");
			countryCodes.put(fields[0], fields[1] + "," + fields[3]);
		}

		// The screen is skipped only when the signed-in flag is true and the token is not blank;
		// finish() only schedules closing, so the following startActivity still runs.
		if (loggedIn) {
			if (authToken != null && !authToken.trim().equals("")) {
				finish();
				Intent startActivity = new Intent(SignInActivity.this,
						StartActivity.class);
				startActivity(startActivity);
			}
		}

	}

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}

	public void signIn(final View view) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		int flag = 0;
		// The length check uses the untrimmed text, so spaces count; "12345 " is length 6 and
		// passes, while "12345" is rejected.
		if (phoneInput.getText().toString().trim().equals("")
				|| phoneInput.getText().toString().length() < 6) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"Enter valid number", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			flag = 1;
		} else {
			// Strips "(+" and ")" from the label, so "(+91)" plus "9876543210" becomes
			// "919876543210".
			this.phoneNumber = countryCodeLabel.getText().toString()
					.replace("(+", "").replace(")", "")
					+ phoneInput.getText().toString().trim();
			if(AppConfig.debug){
				Log.e("PHnumber ------> ", phoneNumber);
			}
			// The number is saved before the request is sent, so it stays stored even if the
			// request fails.
			editor.putString(AppConfig.phoneNumberKey, phoneNumber.trim());
			editor.commit();
			editor.apply();
			flag = 0;
		}

		if (flag == 0) {
			// The number is copied to a final local so the anonymous Runnable can capture it.
			final String number = this.phoneNumber;
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle("Loading");
			dialog.setMessage("Please wait loading...");
			dialog.show();
			// The request runs off the main thread because Android rejects network calls there;
			// every outcome dismisses the dialog through runOnUiThread.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					String resultString = "";
					List<NameValuePair> paramList = new ArrayList<NameValuePair>(
							2);
					try {

						String url = AppConfig.baseUrl
								+ "subscriber/otprequest?";

						HttpClient httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(url);
						paramList.add(new BasicNameValuePair("mobileNo", number));
						httpPost.setEntity(new UrlEncodedFormEntity(paramList));
						HttpResponse response = httpClient.execute(httpPost);
						resultString = EntityUtils.toString(response
								.getEntity());
						httpClient.getConnectionManager().shutdown();
						if (AppConfig.debug) {
							Log.e("Result for login page",
									resultString);
						}
						// The body must be a JSON object with "code" and "message"; the code is
						// compared as the string "200", not as a number.
						final JSONObject json = new JSONObject(resultString);
						try {
							String code = json.getString("code");
							final String message = json.getString("message");
							// On success the server's message is shown, this screen closes and
							// StartActivity opens; no token or signed-in flag is stored on this
							// path.
							if (code.equals("200")) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dialog.dismiss();
										Toast.makeText(SignInActivity.this,
												message, Toast.LENGTH_SHORT)
												.show();
										finish();
										Intent startActivity = new Intent(
												SignInActivity.this,
												StartActivity.class);
										startActivity(startActivity);
									}
								});
							} else {
								// Any code other than "200" shows the server's own message for a
								// longer time.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											dialog.dismiss();
											Toast.makeText(SignInActivity.this,
													json.getString("message"),
													Toast.LENGTH_LONG).show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						} catch (Exception e) {
							// Reached when "code" or "message" is missing from an otherwise valid
							// JSON body.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialog.dismiss();
									Toast.makeText(SignInActivity.this,
											"Service Unavailable",
											Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (Exception e) {
						// Reached on connection or HTTP failures, and when the body is not valid
						// JSON, giving the same generic message.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialog.dismiss();
								Toast.makeText(SignInActivity.this,
										"Service Unavailable",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});thread.start();
		}
	}
}

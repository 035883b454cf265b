/*
 * Runs the OTP sign-in step and the fetch of SIP settings that follows it. On creation it binds to
 * SipEngineService so the SIP library is set up once, and reads manifest metadata into
 * preferences. It takes an OTP typed by the user or pulled from an incoming SMS, posts it to
 * subscriber/otpverify on a worker thread, and on success stores the returned credentials and
 * calls registerOpcode. registerOpcode records the opcode in the local database and asks
 * threevaysUA to fetch it. The answer comes back as a broadcast that udpReceiver turns into saved
 * SIP host, port, outbound proxy, header, footer and balance before registering and opening
 * MainActivity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.bitcompro.app.R;
import com.threevays.service.SipEngineService;
import com.threevays.stack.threevaysUA;
import com.selsafen.database.DatabaseHelper;
import com.selsafen.ui2.generic.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class StartActivity extends Activity
{
    /**
     * Set to the newest screen in onCreate so other classes can reach it; nothing in this class
     * clears it.
     */
    public static StartActivity instance;
    /**
     * Application context captured in onCreate for code outside this activity.
     */
    public static Context appContext;
    /**
     * Loaded from preferences in onCreate and read again after a successful fetch; being non-null
     * there is what allows SIP registration and the move to MainActivity.
     */
    String userIp = null;
    String footer = null;
    String sessionId = null;
    String header = null;
    /**
     * Stays at its previous value, null on a fresh screen, when the fetched sip address has no
     * colon, and that value is what gets saved.
     */
    String sipPort = null;
    String sipHost = null;
    /**
     * Set only when the fetched outBound value contains a colon; otherwise both outbound fields
     * keep their earlier values.
     */
    String outboundHost = null;
    String outboundPort = null;
    /**
     * Read once in onCreate; ticking the checkbox later changes the preference but not this field.
     */
    boolean autoLoginEnabled = false;
    private CheckBox autoLoginCheckBox = null;
    /**
     * Filled from the op metadata only for platinum builds; when non-null it replaces opcode and
     * hides the OTP field after an invalid-opcode reply.
     */
    String operatorCode = null;
    String brand = null;
    private CheckBox optionCheckBox = null;

    /**
     * Starts as the saved preference and is replaced by AppConfig.opcodePrefix plus operatorCode
     * on platinum builds; registerOpcode, the retry fetch and the saved settings all use this
     * value.
     */
    public static String opcode = null;
    /**
     * userName and password hold the saved credentials read in onCreate; verifyOtp writes new ones
     * to preferences but does not update these statics.
     */
    public static String userName = null;
    public static String password = null;
    public static String authToken = null;
    public static String phoneNumberKey = "phonenumber";
    public static String otpKey = "otp";
    /**
     * Guarded by AppConfig.libInitialized so init_lib runs at most once per process, even though
     * each new StartActivity binds again. It needs AppConfig.sipService, which is only set in
     * onServiceConnected.
     */
    public static void initLib() {
        Log.e("json response", "---udp-----------initLib() -->");
        if (!AppConfig.libInitialized){
            AppConfig.sipService.init_lib();
            AppConfig.libInitialized = true;
        }
    }

    /**
     * Receives the service asynchronously, some time after bindService in onCreate returns.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cast holds only for the local binder handed out by SipEngineService in the same
            // process.
            SipEngineService.LocalBinder b = (SipEngineService.LocalBinder) iBinder;
            AppConfig.sipService = b.getService();
            if(AppConfig.debug)Log.e("onservice connected","onservice connected");
                try
                {
                    // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own
                    // catch. If init_lib throws, libInitialized stays false and a later connection
                    // tries again.
                    initLib();

                } catch (UnsatisfiedLinkError e)
                {
                    if(AppConfig.debug)Log.e("UnsatisfiedLinkError", e.getMessage());

                } catch (Exception e)
                {

                }

        }

        // Leaves AppConfig.sipService pointing at the last service received.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {

        }
    };




    ApplicationInfo appInfo;
    private final int requestCode = 123;
    /**
     * Switches the fallback branch of udpReceiver between retrying once and giving up. The first
     * unknown status sets it true and retries; the second resets it to false and reports failure.
     */
    boolean udpBusy = false;
    /**
     * Created by verifyOtp or the change_In_Server path; later steps in the flow dismiss whichever
     * dialog is current.
     */
    public ProgressDialog progressDialog = null;
    String smsSenderId = "HP-MSGIND";

    SharedPreferences preferences = null;
    EditText otpEditText;
    /**
     * handler and delayedRunnable exist only on the change_In_Server path; onPause and onDestroy
     * cancel the pending call.
     */
    Handler handler;
    Runnable delayedRunnable;
    Button resendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);

        // BIND_AUTO_CREATE starts the service if it is not running; initLib then runs from
        // onServiceConnected.
        Intent iService = new Intent(StartActivity.this, SipEngineService.class);
        bindService(iService, serviceConnection, Context.BIND_AUTO_CREATE);

        // permitAll lifts StrictMode checks for this thread. Main-thread work such as the database
        // access in registerOpcode is therefore not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // udpReceiver only accepts senders holding AppConfig.broadcastPermission, and smsReceiver
        // only senders holding BROADCAST_SMS. Both stay registered until onDestroy.
        registerReceiver(udpReceiver, new IntentFilter(AppConfig.udpAction), AppConfig.broadcastPermission, null);
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), "android.permission.BROADCAST_SMS", null);

        appContext = getApplicationContext();
        instance = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        userIp = preferences.getString(AppConfig.userIpKey, null);
        otpEditText = findViewById(R.id.otpNo);
        resendButton = findViewById(R.id.resend);
        autoLoginCheckBox = findViewById(R.id.autologin);

        autoLoginEnabled = preferences.getBoolean(AppConfig.autoLoginKey, false);
        userName = preferences.getString(AppConfig.userNameKey, "");
        password = preferences.getString(AppConfig.passwordKey, "");
        opcode = preferences.getString(AppConfig.opcodeKey, null);
        // When true, the opcode must be fetched again before MainActivity may open, so auto-login
        // is skipped below.
        boolean change_In_Server = getIntent().getBooleanExtra("change_In_Server", false);
        // Must exist before any registerOpcode call, including the delayed one posted below.
        dbHelper = new DatabaseHelper(this);
        // Only the stored preference changes here, which takes effect on the next launch's
        // onCreate.
        autoLoginCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor  editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                if (isChecked)
                {
                    editor.putBoolean(AppConfig.autoLoginKey, true);
                    editor.commit();
                    editor.apply();
                } else
                {
                    editor.putBoolean(AppConfig.autoLoginKey, false);
                    editor.commit();
                    editor.apply();
                }
            }
        });
        try
        {
            // Needs bgColor, platinum, brand and settings in the manifest metadata; get returns
            // null for an absent key and toString then throws.
            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            String bgColor = appInfo.metaData.get("bgColor").toString();
            String isPlatinum = appInfo.metaData.get("platinum").toString().trim();
            brand = appInfo.metaData.getString("brand").toString();
            String settingsOn = appInfo.metaData.get("settings").toString().trim();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Compared exactly after trim, so a value such as TRUE counts as non-platinum and
            // leaves operatorCode null.
            if (isPlatinum.equals("true"))
            {
                operatorCode = appInfo.metaData.get("op").toString();
                editor.putBoolean(AppConfig.platinumKey, true);
                editor.commit();
                editor.apply();
            } else
            {
                editor.putBoolean(AppConfig.platinumKey, false);
                editor.commit();
                editor.apply();
            }
            // The text null in metadata is treated like no colour and stored as a null preference.
            if (bgColor == null || bgColor.equals("null"))
            {
                editor.putString(AppConfig.bgColorKey, null);
                editor.commit();
                editor.apply();
            } else
            {
                editor.putString(AppConfig.bgColorKey, bgColor);
                editor.commit();
                editor.apply();
            }
            // Same exact match as platinum: only the text true turns settings on.
            if (settingsOn.equals("true"))
            {
                editor.putBoolean(AppConfig.settingsKey, true);
                editor.commit();
                editor.apply();
            } else
            {
                editor.putBoolean(AppConfig.settingsKey, false);
                editor.commit();
                editor.apply();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // registerOpcode runs 900 ms later, after onCreate has returned. It therefore sees opcode
        // after the platinum prefixing further down.
        if(change_In_Server){
            Log.e("json response", "---udp-----------change_In_Server() -->");
            progressDialog = new ProgressDialog(StartActivity.this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Please wait loading...");
            progressDialog.show();
            handler = new Handler();
            delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    registerOpcode(opcode);
                }
            };
            handler.postDelayed(delayedRunnable, 900);
        }

        if (!change_In_Server) // if change in server then do not open main activity until opcode fetched from server
        {
            Log.e("json response", "---udp-----------autologin -->");
            // Skipping needs stored auto-login plus a non-blank saved user name. finish only marks
            // the screen to close, so the rest of onCreate still runs.
            if (autoLoginEnabled && (userName != null) && !userName.trim().equals("")) {
                finish();
                Intent i = new Intent(StartActivity.this, MainActivity.class);
                startActivity(i);
            }
        }

        // Overrides the saved opcode on every platinum start. For example, a prefix P and op value
        // 42 give opcode P42.
        if(operatorCode!=null){
            opcode = operatorCode;
            opcode = AppConfig.opcodePrefix + opcode;
            if(AppConfig.debug)Log.e("opcode value","---------------------------->" + opcode);
        }

    }

    /**
     * Replaces any open dialog and posts mobile number and OTP on a background thread. Every
     * outcome is handed back to the UI thread, where the dialog is dismissed.
     */
    private void verifyOtp(final String otpValue )
    {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(StartActivity.this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait loading...");
        progressDialog.show();

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<NameValuePair> params = new ArrayList<NameValuePair>(2);

                HttpClient client;
                String url = AppConfig.baseUrl + "subscriber/otpverify?";
                try
                {
                    client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(url);
                    // The mobile number comes from preferences under AppConfig.phoneNumberKey,
                    // with the literal 9 used if none was stored.
                    params.add(new BasicNameValuePair("mobileNo", preferences.getString(AppConfig.phoneNumberKey, "9")));
                    params.add(new BasicNameValuePair("otpValue", otpValue));
                    // The body is form-encoded; the trailing question mark in the URL only adds an
                    // empty query.
                    post.setEntity(new UrlEncodedFormEntity(params));

                    HttpResponse response = client.execute(post);

                    if(AppConfig.debug)Log.e("validate ", params.toString());

                    String jsonString = EntityUtils.toString(response.getEntity());
                    // The connection manager is shut down only after the body has been read into
                    // jsonString.
                    client.getConnectionManager().shutdown();
                    final JSONObject obj = new JSONObject(jsonString);
                    // A reply without code or message throws JSONException, which ends in the
                    // Service Unavailable branch.
                    String rCode = obj.getString("code");
                    final String message = obj.getString("message");

                    // getString coerces a numeric code to text, so both 200 and "200" in the JSON
                    // reach the success path.
                    if (rCode.equals("200"))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                try
                                {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                                    // data is read as text and parsed again. The new credentials
                                    // are committed before registerOpcode, so its query and insert
                                    // use the new user name.
                                    JSONObject dataObj = new JSONObject(obj.getString("data"));
                                    editor.putString(AppConfig.userNameKey, dataObj.getString("username"));
                                    editor.putString(AppConfig.passwordKey, dataObj.getString("password"));
                                    editor.commit();
                                    editor.apply();
                                    progressDialog.dismiss();
                                    Toast.makeText(StartActivity.this, message,Toast.LENGTH_SHORT).show();
                                    registerOpcode(opcode);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                try
                                {
                                    progressDialog.dismiss();
                                    Toast.makeText(StartActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Network errors, non-JSON bodies and missing keys all end here with one
                    // generic message.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(StartActivity.this, "Service Unavailable", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });
        t.start();
    }

    /**
     * Makes sure a local opcode row exists for this opcode and user name, marked pending, then
     * starts the fetch. The reply arrives later through udpReceiver.
     */
    public final void registerOpcode(String code)
    {
        Log.e("opcode value","get string"+ code);
        // sqlEscapeString wraps each value in quotes and doubles any embedded quote before it is
        // joined into the query.
        dbHelper.sql = "select * from opcode where opcode="+ DatabaseUtils.sqlEscapeString(code)+ " and userName="+DatabaseUtils.sqlEscapeString(preferences.getString(AppConfig.userNameKey, ""));
        dbHelper.open();
        Cursor cursor = dbHelper.rawQuery(dbHelper.sql);
        int count = cursor.getCount();
        cursor.close();
        // A row is inserted only when none matches, so repeat calls for the same opcode and user
        // add nothing. New rows start as pending with the current time in milliseconds.
        if (count == 0)
        {
            ContentValues values = new ContentValues();
            values.put("opcode", code);
            values.put("userName", preferences.getString(AppConfig.userNameKey, ""));
            values.put("serverSent", "pending");
            values.put("time", System.currentTimeMillis());
            dbHelper.open();
            dbHelper.insert("opcode", values);
            // The connection is closed only after an insert; when a row already exists it stays
            // open until onDestroy closes it.
            dbHelper.db.close();
        }

        NetworkInfo activeNetwork = ((ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The fetch is sent only when a network is active, connected and available; otherwise the
        // dialog is dismissed and no broadcast will follow.
        if(activeNetwork!=null && activeNetwork.isConnected() && activeNetwork.isAvailable()){
        threevaysUA.fetchOpcode(AppConfig.opcodeServer, code);
        }else{
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),"Please Check your Internet Connection",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Results from other activities are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * Leaves this screen for SignInActivity so the number can be entered again.
     */
    public void resend(View v)
    {
        finish();
        startActivity(new Intent(StartActivity.this,SignInActivity.class));
    }
    @Override
    public void onBackPressed()
    {
        finish();
        startActivity(new Intent(StartActivity.this,SignInActivity.class));

        if (AppConfig.registered)
        {
            super.onBackPressed();
        }
    }

    /**
     * Created in onCreate; registerOpcode and onDestroy both depend on it.
     */
    DatabaseHelper dbHelper;


    @Override
    public void onDestroy()
    {
        if(handler!=null){
            handler.removeCallbacks(delayedRunnable);
        }
        try
        {
            unregisterReceiver(udpReceiver);
            unregisterReceiver(smsReceiver);
        }catch (Exception e){}
        dbHelper.db.close();
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        unbindService(serviceConnection);
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        if(handler!=null){
            handler.removeCallbacks(delayedRunnable);
        }

        super.onPause();
    }

    /**
     * The trimmed OTP is saved before it is verified; a blank field only shows a prompt.
     */
    public void otpsubmit(View v)
    {
        if (!otpEditText.getText().toString().trim().isEmpty())
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
            editor.putString(AppConfig.otpKey, otpEditText.getText().toString().trim());
            editor.commit();
            editor.apply();
            verifyOtp(otpEditText.getText().toString().trim());
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Please Enter OTP !",Toast.LENGTH_SHORT).show();
        }

    }


    /*BROADCAST RECEIVER FOR RECEIVING UDP */
    private final BroadcastReceiver udpReceiver = new BroadcastReceiver()
    {
        // Ignores intents without an int udpstatus extra; -1 marks that case. Status 200 parses
        // the JSON reply, 500 disables auto-login, and anything else retries once.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getIntExtra("udpstatus", -1) != -1) {
                int status = intent.getIntExtra("udpstatus", -1);
                final String udpResponse = intent.getStringExtra("udpresponse");
                Log.e("json response", "---udp------------->" + udpResponse.toString());
                // The JSON is parsed on a worker thread, and the results are applied on the UI
                // thread.
                if (status == 200)
                {
                    final StartActivity activity = StartActivity.this;
                    Log.e("----- udp resp ---- ", "----------------> " + udpResponse);
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                JSONObject json = new JSONObject(udpResponse);
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                // The JSON carries its own status; only the text 200 counts as a
                                // valid opcode.
                                if (json.getString("status").equals("200"))
                                {
                                            String sipip = json.getString("sip").trim();
                                            // A value like host:5062 splits into host and 5062;
                                            // any further colon-separated parts are dropped.
                                            if(sipip.indexOf(":")!=-1){//this is ip with port
                                                try{
                                                    sipHost = sipip.split(":")[0];
                                                    sipPort = sipip.split(":")[1];
                                                }catch (Exception e){}
                                            }else{//ip only
                                                sipHost = sipip;
                                            }
                                            // The text null means no footer, and the earlier value
                                            // is kept.
                                            if(!json.getString("footer").trim().equals("null"))
                                            {

                                                footer = json.getString("footer").trim();
                                            }
                                            String outboundip = json.getString("outBound").trim();

                                            if(outboundip.indexOf(":")!=-1){
                                                {
                                                    try{
                                                        outboundHost = outboundip.split(":")[0];
                                                        outboundPort = outboundip.split(":")[1];
                                                    }catch (Exception e){}
                                                }
                                            }
                                            if(!json.getString("header").trim().equals("null")){
                                                header = json.getString("header").trim();
                                            }
                                            // balance is required; a missing key throws and leads
                                            // to the Cannot obtain Brand Pin message.
                                            final String balance = json.getString("balance").trim();
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    try
                                                    {
                                                        // Putting a null string removes that key in
                                                        // SharedPreferences, so unset fields clear old
                                                        // stored values.
                                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                                        editor.putString(AppConfig.sipPortKey, sipPort);
                                                        editor.putString(AppConfig.opcodeKey, opcode);
                                                        editor.putString(AppConfig.userIpKey, sipHost);
                                                        editor.putString(AppConfig.outboundHostKey,outboundHost);
                                                        editor.putString(AppConfig.outboundPortKey,outboundPort);
                                                        editor.putString(AppConfig.footerKey, footer);
                                                        editor.putString(AppConfig.headerKey, header);
                                                        editor.putString(AppConfig.balanceKey, balance);
                                                        // Auto-login is turned on so the next launch goes
                                                        // straight to MainActivity.
                                                        editor.putBoolean(AppConfig.autoLoginKey, true);
                                                        editor.commit();
                                                        editor.apply();

                                                        Log.e("User port is: udp ", preferences.getString(AppConfig.sipPortKey, ""));
                                                        Log.e("User ip is:", preferences.getString(AppConfig.userIpKey, ""));
                                                        Log.e("OUTbound port is: udp ", preferences.getString(AppConfig.outboundPortKey, ""));
                                                        Log.e("Outbound ip is: udp ", preferences.getString(AppConfig.outboundHostKey, ""));
                                                        // commit is synchronous, so this read sees the host
                                                        // just written.
                                                        userIp = preferences.getString(AppConfig.userIpKey, null);
                                                        if (userIp != null)
                                                        {
                                                            Log.e("json response", "---udp-----------onRegister -->");
                                                            // Uses AppConfig.sipService set by
                                                            // onServiceConnected; any exception here falls to
                                                            // the catch below, which only dismisses the dialog
                                                            // and logs.
                                                            AppConfig.sipService.register(getApplicationContext());
                                                            AppConfig.registered = true;
                                                            activity.finish();
                                                            activity.startActivity(new Intent(activity,MainActivity.class));
                                                       }

                                                        if (progressDialog != null) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressDialog.dismiss();
                                                                }
                                                            });
                                                        }
                                                        // The screen closes even when no host was stored.
                                                        activity.finish();
                                                    }
                                                    catch (Exception e) {
                                                        if (progressDialog != null) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressDialog.dismiss();
                                                                }
                                                            });
                                                        }
                                                        Log.e("ERROR", e.toString());
                                                        e.printStackTrace();

                                                    }
                                                }
                                            });

                                }//200

                                else
                                {
                                    // The user sees a cleared OTP field and the resend button. The
                                    // OTP field stays hidden when operatorCode came from metadata.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                            }
                                            Toast.makeText(activity.getApplicationContext(), "Invalid opcode!", Toast.LENGTH_LONG).show();
                                            otpEditText.setText("");
                                            resendButton.setVisibility(View.VISIBLE);

                                            if(operatorCode!=null){
                                                otpEditText.setVisibility(View.GONE);
                                            }else{
                                                otpEditText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                }//Wrong code

                            } catch (Exception e) {
                                // Reached when the reply is not valid JSON or a required key is
                                // missing.
                                Log.e("Error", e.toString());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }

                                        Toast.makeText(activity.getApplicationContext(), "Sorry, Cannot obtain Brand Pin", Toast.LENGTH_LONG).show();
                                    }

                                });
                            }
                        }

                    });
                    t.start();

                } //200

                else if (status == 500)
                {
                    {
                        // Status 500 switches auto-login off at once, and again on the UI thread
                        // when a dialog exists.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                        editor.putBoolean(AppConfig.autoLoginKey, false);
                        editor.commit();
                        editor.apply();
                    }
                    runOnUiThread(new Runnable() {
                        @Override

                        public void run()
                        {
                            if (progressDialog != null)
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                                        editor.putBoolean(AppConfig.autoLoginKey, false);
                                        editor.commit();
                                        editor.apply();
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                            Toast.makeText(getApplicationContext(), "Invalid opcode!", Toast.LENGTH_LONG).show();
                        }
                    });

                } //500

                else
                {
                    // Example: two replies with an unknown status. The first retries against
                    // opcodeRetryServer with the current opcode; the second resets udpBusy and
                    // shows Service Unavailable.
                    if (!udpBusy){
                        udpBusy=true;
                        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        if(activeNetwork!=null && activeNetwork.isConnected() && activeNetwork.isAvailable()){
                            threevaysUA.fetchOpcode(AppConfig.opcodeRetryServer, opcode);
                        }else{
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),"Please Check your Internet Connection",Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        udpBusy=false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                                            editor.putBoolean(AppConfig.autoLoginKey, false);
                                            editor.commit();
                                            editor.apply();
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                                Toast.makeText(getApplicationContext(), "Service Unavailable", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } //any other
            } //only if any mesg has come from udp
        }//OnReceive
    };

    /*BROADCAST RECEIVER FOR RECEIVING UDP */

    /*BROADCAST RECEIVER FOR RECEIVING SMS*/

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        // Joins the bodies of all PDUs, because a long SMS arrives in parts; the first part is
        // used only to log the sender.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
            StringBuilder body = new StringBuilder();
            for (Object pdu : pdus) body.append(SmsMessage.createFromPdu((byte[]) pdu).getDisplayMessageBody());
            Log.e("Sender address", "sender: " + sms.getOriginatingAddress());
            if(AppConfig.debug)Log.e("Message text", "text:" + body);

            // Only messages containing R- are handled. For example, "code R-4821 valid" gives
            // 4821, because the search starts at the marker's index.
            if (body.indexOf("R-") >= 0) {
                StringBuffer otpNumber = new StringBuffer();

                // The first digit run after the marker
                String NUMBER_PATTERN = "[0-9]+";
                //Create a pattern object
                Pattern pattern = Pattern.compile(NUMBER_PATTERN);
                //Create a matcher object
                Matcher matcher = pattern.matcher(body);
                if (matcher.find(body.indexOf("R-"))) {
                    otpNumber.append(matcher.group());
                }
                // If no digits follow the marker, the OTP is empty and is still stored and sent
                // for verification.
                String otp = otpNumber.toString();
                otp = otp.trim();
                otp = otp.replace("-", "");
                if(AppConfig.debug)Log.e("Your received OTP is", otp);
                // The OTP is put in the field and verified at once, with no tap on submit needed.
                otpEditText.setText(otp);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                editor.putString(AppConfig.otpKey, otp);
                editor.commit();
                editor.apply();
                verifyOtp(otp);
            }
        }
    };

}

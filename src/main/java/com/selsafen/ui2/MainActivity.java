/*
 * Hosts the main tabbed screen and reacts to status broadcasts from the call stack. onCreate
 * registers statusReceiver, publishes this instance and its views in static fields, reads the
 * signed-in user's preferences, starts SessionManager and links a CustomViewPager to a TabLayout.
 * statusReceiver maps each broadcast's source ("REG" or "CALL") and status code to status text
 * through statusReporter, to call-screen updates through callLanding, or to handleStatusError.
 * handleStatusError records the error in AppConfig and, for some codes, restarts the stack after a
 * three-second progress dialog, then relaunches StartActivity or SignInActivity. The menu opens
 * settings or the colour chooser, and back offers to end the whole process.
 */
package com.selsafen.ui2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bitcompro.app.R;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.threevays.stack.threevaysUA;
import com.selsafen.core.session.SessionManager;
import com.selsafen.helper.AppHelper;
import com.selsafen.ui2.adapter.MainPagerAdapter;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.ui2.generic.BaseActivity;
import com.selsafen.ui2.generic.CustomViewPager;
import com.selsafen.ui2.listeners.CallStatusListener;
import com.selsafen.ui2.listeners.StatusListener;
import com.selsafen.ui2.status.StatusHandler;

public class MainActivity extends BaseActivity {
    /**
     * Set in onCreate. handleStatusError and the delayed restart runnables reach the activity
     * through it, so they assume onCreate has run.
     */
    public static MainActivity instance;
    public static CustomViewPager viewPager;
    public static TabLayout tabLayout;
    /**
     * Application context used for toasts from the static handleStatusError.
     */
    public static Context appContext;
    public static ImageView profileImage;
    public static boolean debugFlag = false;
    public static String serverUrl = "http://203.0.113.10:8080";
    MainPagerAdapter pagerAdapter;
    SharedPreferences prefs = null;
    String userId = null;
    String userEmail = null;
    boolean rememberMe = false;
    boolean notificationsEnabled = false;
    boolean registrationPending = false;

    ProgressDialog progressDialog;
    private Toolbar toolbar;
    private CharSequence initialTitle;
    private CharSequence currentTitle;

    AppHelper helper;

    /**
     * callLanding receives call status updates only while AppConfig.callScreenActive is true;
     * statusReporter receives every status text the receiver shows.
     */
    CallStatusListener callLanding = new CallLandingActivity();
    StatusListener statusReporter = new StatusHandler();

    /**
     * Receives broadcasts for AppConfig.statusAction. The "from" extra names the source and is
     * required. callStatus and statusCode default to -1, and data may be null. Codes handled only
     * for "REG" or "CALL" are ignored when they come from another source, and any code not listed
     * passes data straight to statusReporter.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.debug) Log.e("main BroadcastReceiver", "----------->" + intent.getStringExtra("from"));
            if (intent.getStringExtra("from") != null) {

                int callStatus = intent.getIntExtra("callStatus", -1);
                int statusCode = intent.getIntExtra("statusCode", -1);
                String data = intent.getStringExtra("data");
                String from = intent.getStringExtra("from");
                Log.e("main BroadcastReceiver", from + "------->" + statusCode + "--------->" + callStatus + "------>" + data);

                // Example: "REG" with 200 does nothing in this switch, because case 200 acts only
                // for "CALL"; the check after the switch then reports "Registered" if no call is
                // active. "CALL" with 200 shows "call cleared" and is also forwarded to
                // callLanding below.
                switch (statusCode) {
                    case 2006:
                        if (from != null && from.equals("REG"))
                            handleStatusError(MainActivity.this, 2006);
                        break;
                    case 200:
                        if (from != null && from.equals("CALL"))
                            statusReporter.showStatus("call cleared");
                        break;
                    case 480:
                        if (from != null && from.equals("CALL"))
                            statusReporter.showStatus("Unavailable");
                        break;
                    case 2004:
                        statusReporter.showStatus("Disconnected");
                        break;
                    case 487:
                        statusReporter.showStatus("Disconnected");
                        break;
                    case 403:
                        if (from != null && from.equals("REG"))
                            handleStatusError(MainActivity.this, 403);
                        break;
                    case 520:
                        handleStatusError(MainActivity.this, 520);
                        break;
                    case 522:
                        if (from != null && from.equals("REG"))
                            handleStatusError(MainActivity.this, 522);
                        break;
                    case 521:
                        handleStatusError(MainActivity.this, 521);
                        break;
                    case 500:
                        if (from != null && from.equals("REG"))
                            handleStatusError(MainActivity.this, 500);
                        break;
                    case 408:
                        handleStatusError(MainActivity.this, 408);
                        break;
                    default:
                        statusReporter.showStatus(data);
                        break;
                }

                // Clears the error flag that handleStatusError sets, but only on a "REG" 200 while
                // isActiveCall() returns 0.
                if (AppConfig.sipStack.isActiveCall() == 0 && from != null && from.equals("REG") && statusCode == 200) {
                    AppConfig.registrationError = false;
                    statusReporter.showStatus("Registered");
                }

                // Call updates reach callLanding only while the call screen is marked active;
                // otherwise they are dropped.
                if (from != null && from.equals("CALL"))
                    if (AppConfig.callScreenActive) callLanding.onCallStatus(callStatus, data);


            }
        }
    };
    private GoogleApiClient apiClient;

    /**
     * Static, so it takes the activity as a parameter. It always records the error and its message
     * in AppConfig, but the toast, the status text and any recovery run only when isActiveCall()
     * is not 1, so errors during a call are stored without interrupting the call. Codes 521 and
     * 408 restart through restartForServerChange only when a network is connected, and otherwise
     * just prompt; code 520 signs the user out.
     */
    private static void handleStatusError(MainActivity activity, int statusCode) {
        AppConfig.registrationError = true;
        AppConfig.registrationErrorMessage = AppConfig.getErrorMessage(statusCode);
        if (AppConfig.sipStack.isActiveCall() != 1) {
            Toast.makeText(appContext, AppConfig.registrationErrorMessage, Toast.LENGTH_LONG).show();
            activity.statusReporter.showStatus(AppConfig.registrationErrorMessage);

            if (statusCode == 521) {
                ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no default network, hence the
                // null check before isConnected.
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) { //Checking Internet Connection

                    activity.restartForServerChange();
                } else
                    Toast.makeText(activity.getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                }
            if (statusCode == 408) {
                ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) { //Checking Internet Connection

                    activity.restartForServerChange();
                } else
                    Toast.makeText(activity.getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                }
            if (statusCode == 520) {

                // The dialog covers the three-second delay before the restart; onPause dismisses
                // it if the activity pauses first.
                activity.progressDialog = new ProgressDialog(instance);
                activity.progressDialog.setTitle("Loading");
                activity.progressDialog.setMessage("Please wait loading...");
                activity.progressDialog.show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // After 3000 ms this restarts the stack with AppConfig.stackConfig and
                        // clears the signed-in flag, the key onCreate reads into
                        // registrationPending. It then finishes this activity and opens
                        // SignInActivity.
                        threevaysUA.stackRestart("sampleapp-android", AppConfig.stackConfig);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(AppConfig.signedInKey, false);
                        editor.commit();
                        editor.apply();
                        instance.finish();
                        activity.startActivity(new Intent(
                                instance, SignInActivity.class));
                    }
                }, 3000);

            }


        }
    }

    /**
     * Shows a progress dialog, then posts a delayed task on a Handler bound to the calling
     * thread's looper (the main thread when reached from the receiver). After 3000 ms the task
     * restarts the stack and replaces this activity with StartActivity, setting the extra
     * change_In_Server to true.
     */
    private void restartForServerChange() {

        progressDialog = new ProgressDialog(instance);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait loading...");
        progressDialog.show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                threevaysUA.stackRestart("sampleapp-android", AppConfig.stackConfig);

                instance.finish();
                startActivity(new Intent(
                        instance, StartActivity.class).putExtra("change_In_Server", true));
            }
        }, 3000);

    }

    @Override
    public void onBackPressed() {

        // Back is ignored while isActiveCall() returns 1. super.onBackPressed is never called, so
        // back never simply closes this screen; otherwise it asks for confirmation.
        if (AppConfig.sipStack.isActiveCall() != 1) {
            new AlertDialog.Builder(this)
                    .setTitle("Exit")
                    .setMessage("Do you want to Exit ?")

                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Teardown order: shutdown, stop the session, finish, then
                                    // kill the process, so no static state or pending work carries
                                    // into the next launch.
                                    MainActivity.shutdown();
                                    SessionManager.stop();
                                    MainActivity.this.finish();


                                    android.os.Process
                                            .killProcess(android.os.Process
                                                    .myPid());

                                }
                            }).create().show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first, before the layout, with AppConfig.broadcastPermission, so only
        // broadcasts from senders holding that permission are delivered; it is unregistered in
        // onDestroy.
        registerReceiver(statusReceiver, new IntentFilter(AppConfig.statusAction), AppConfig.broadcastPermission, null);

        setContentView(R.layout.activity_main);

        // permitAll lifts StrictMode's thread checks, so disk and network calls made on the UI
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        if (AppConfig.debug) Log.e("***********", "mainactivity started");
        // The static references are published here; handleStatusError and the restart runnables
        // depend on them.
        instance = this;
        appContext = getApplicationContext();
        helper = new AppHelper(instance);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        userEmail = prefs.getString(AppConfig.userEmailKey, null);
        // Holds the signed-in flag, the same key that handleStatusError clears on code 520.
        registrationPending = prefs.getBoolean(AppConfig.signedInKey, false);
        rememberMe = prefs.getBoolean(AppConfig.rememberMeKey, false);
        userId = prefs.getString(AppConfig.userIdKey, null);
        notificationsEnabled = prefs.getBoolean(AppConfig.notificationsKey, false);

        // The session starts here and is stopped in the exit confirmation in onBackPressed.
        SessionManager.start();

        AppConfig.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // The toolbar title shows the saved display name, or "-" if none is stored.
        toolbarTitle.setText(prefs.getString(AppConfig.displayNameKey, "-"));

        initialTitle = getTitle();
        currentTitle = initialTitle;

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        profileImage = findViewById(R.id.gmail_ProfileImage);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps AppConfig.offscreenPageLimit pages on each side of the current page alive, so tab
        // fragments are not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(AppConfig.offscreenPageLimit);
        tabLayout.setupWithViewPager(viewPager);


        // Syncs tabs to the pager; the tab listener below syncs the pager to tabs, so either
        // control moves the other.
        TabLayout.TabLayoutOnPageChangeListener tabLayoutPageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(tabLayoutPageListener);


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Client for the App Indexing API
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is Settings, visible only when AppConfig.settingsKey is true in preferences;
        // id 2 is Colours.
        menu.add(0, 1, 0, "Settings").setVisible(prefs.getBoolean(AppConfig.settingsKey, false));
        menu.add(0, 2, 0, "Colours");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id other than 1 opens ColorChooserActivity, so a new menu item must be handled
        // before this line.
        startActivity(new Intent(this, item.getItemId() == 1 ? SettingsPreferenceActivity.class : ColorChooserActivity.class));
        return true;
    }

    @Override
    protected void onDestroy() {

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the exception is swallowed so that super.onDestroy still runs.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the dialog's window from outliving the activity when a restart
        // task calls finish; the pending delayed task itself is not cancelled.
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();

        progressDialog = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects before reporting the page view; onStop ends the report before disconnecting, so
        // both halves of the start and end pair run on a connected client.
        apiClient.connect();

        // Report the page view to App Indexing
        AppIndex.AppIndexApi.start(apiClient, Action.newAction("http://schema.org/ViewAction",
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://sampleapp.example/http/host/path")));
    }

    @Override
    public void onStop() {
        super.onStop();

        // End the page view reported to App Indexing
        AppIndex.AppIndexApi.end(apiClient, Action.newAction("http://schema.org/ViewAction",
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://sampleapp.example/http/host/path")));
        apiClient.disconnect();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only records the title; super.setTitle is not called, so the title shown on screen does
        // not change.
        currentTitle = title;
    }

}

/*
 * Runs the launcher under Robolectric, with the back end running and SipEngineService bound, and
 * prints the text of every visible TextView on the launcher screen. bindSipService and
 * manifestOpcode are shared with AppCase, which calls them before each test.
 */
package com.selsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import backend.BackEnd;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.generic.AppConfig;
import com.threevays.service.SipEngineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: runs the launcher under Robolectric, the Android host, with the stand-in back end
 * on loopback, plays the host's part (binds SipEngineService) and prints what the launcher screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The host's part: Android binds SipEngineService for the activity that asks. */
    public static void bindSipService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Robolectric answers a bindService for this component with the binder of a freshly
        // created service; setupService runs the service's onCreate first.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipEngineService.class),
                Robolectric.setupService(SipEngineService.class).onBind(null));
    }

    /** The opcode that the manifest's meta-data gives the app. */
    public static String manifestOpcode() throws PackageManager.NameNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // AppConfig.opcodePrefix followed by the manifest's "op" meta-data value, turned into text
        // by the concatenation.
        return AppConfig.opcodePrefix + app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.get("op");
    }

    @Test
    public void launch() throws Exception {
        // The back end is kept running for the launcher; the reference itself is not needed.
        new BackEnd(manifestOpcode());
        bindSipService();
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Launcher screen (" + launcher.getClass().getSimpleName() + "):");
        print(launcher.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Check boxes, switches and other compound buttons show [x] or [ ] after their class
            // name.
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + state + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed with the same indent, so the output is a flat list in
                // layout order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

/*
 * Gives the header colour that the colour chooser saved in default shared preferences, falling
 * back to the actionbar_color resource. It reads StartActivity.appContext on every call, so that
 * field must be set first; AppCase sets it before each test.
 */
package com.selsafen.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bitcompro.app.R;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.generic.AppConfig;

public class ThemeColors {
    /** The saved header colour, else the default one; the launcher, StartActivity, sets the context. */
    public static int getActionBarColor() {
        Context context = StartActivity.appContext;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(AppConfig.headerColorKey, context.getResources().getColor(R.color.actionbar_color));
    }
}

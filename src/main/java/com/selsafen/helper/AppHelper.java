/*
 * Keeps the activity it is built with in a package-visible field.
 */
package com.selsafen.helper;

import android.app.Activity;

public class AppHelper {
    Activity activity;

    public AppHelper(Activity activity) {
        this.activity = activity;
    }
}

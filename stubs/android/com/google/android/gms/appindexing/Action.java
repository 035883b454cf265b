/* Stand-in for Google Play services' App Indexing action, which no registry serves. */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        // All arguments are ignored here, unlike the library, which builds the action from them.
        return new Action();
    }
}

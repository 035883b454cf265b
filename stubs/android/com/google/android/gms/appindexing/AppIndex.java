/* Stand-in for Google Play services' App Indexing, which no registry serves: page views go nowhere. */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = new Object();
    public static final Api AppIndexApi = new Api();

    public static final class Api {
        /**
         * start and end return void here, where the library's return a PendingResult.
         */
        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}

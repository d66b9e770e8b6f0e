package com.sensetime.sensearsourcemanager.api;

import android.content.Context;

public final class SdkInitializer {

    private SdkInitializer() {
    }

    /**
     * Hands the application context to the API client, which sends the app's package name with authorize.
     */
    public static void init(Context context) {
        // The application context is kept, so the client holds no activity alive.
        ApiClient.getInstance().setContext(context.getApplicationContext());
    }
}

package com.vellenia.net;

import android.content.Context;

/**
 * Entry of the network library: the application hands it its context once at start.
 */
public class NetInterface {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}

package com.vellenia.followyou;

import android.app.Application;

import com.vellenia.net.NetInterface;

public class FollowyouApp extends Application {

    private static FollowyouApp sInstance;

    /**
     * The running application, set in onCreate.
     */
    public static FollowyouApp getInstans() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The network library reads its settings and the package info through this context.
        NetInterface.init(this);
    }
}

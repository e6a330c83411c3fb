package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cv.tnn.activity.StartActivity;
import com.vellenia.followyou.activity.KeepActivity;
import com.vellenia.followyou.ble.FollowDeviceManager;

import org.junit.Test;

import standin.HolderStandIn;

public class ConnectTest extends AppCase {

    @Test
    public void scanConnectsHolderSendsKeyAndOpensKeep() {
        readyToScan();
        StartActivity start = startApp();
        HolderStandIn holder = connectHolder(start);
        assertNotNull(FollowDeviceManager.getInstance().mFollowDevice);
        assertNotNull(holder.key);
        Intent keep = shadowOf(start).getNextStartedActivity();
        assertEquals(KeepActivity.class.getName(), keep.getComponent().getClassName());
    }
}

/*
 * Launches the start screen and checks the application class, the version label text, and that a
 * dialog with an okBt button is showing on a first start.
 */
package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cv.tnn.R;
import com.cv.tnn.activity.StartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppCase {

    @Test
    public void firstStartShowsVersionAndAgreement() {
        StartActivity activity = startApp();
        assertTrue(app instanceof FollowyouApp);
        assertEquals("v:1.0.10", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.okBt) != null);
    }
}

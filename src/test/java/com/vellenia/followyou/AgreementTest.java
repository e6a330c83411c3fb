/*
 * Runs the start screen in Robolectric against the state AppCase resets before each test:
 * SharedPreferences and StartActivity's static lastAppversion. The agreement tests begin with
 * nothing stored under "pykey", so the agreement dialog is the latest dialog. They check where its
 * links lead, that refusing stores nothing, and that agreeing is stored and stops the dialog from
 * coming back. The version tests first call agreedWithServer, so the start screen asks a local
 * VersionServer and the tests watch its request count and any alert.
 */
package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.cv.tnn.R;
import com.cv.tnn.activity.StartActivity;
import com.vellenia.followyou.activity.HelpActivity;
import com.vellenia.net.api.NetDataAppVersion;
import com.vellenia.net.util.PrivacyPolicyUserAgreementUtil;
import com.vellenia.net.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.VersionServer;

/**
 * The start screen before any holder: agreement, update check and help.
 */
public class AgreementTest extends AppCase {

    @Test
    public void agreementLinksOpenHelpAndRefusingCloses() {
        // agreed() is not called, so the agreement dialog is open when setup returns.
        StartActivity start = startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each link click queues one started intent, and getNextStartedActivity hands them back in
        // that order, so view5's intent is read before view7's.
        dialog.findViewById(R.id.view5).performClick();
        assertEquals("https://www.vendor.example/appxieyi.html", shadowOf(start).getNextStartedActivity().getStringExtra("url"));
        dialog.findViewById(R.id.view7).performClick();
        Intent help = shadowOf(start).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://www.vendor.example/yinsizhengce.html", help.getStringExtra("url"));
        // The help screen is built from the captured intent itself, so the check covers how
        // HelpActivity reads the url extra into its WebView.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(help.getStringExtra("url"), shadowOf(web(page)).getLastLoadedUrl());
        // Refusing finishes the start screen and writes nothing under "pykey", so the agreement
        // would be asked for again.
        dialog.findViewById(R.id.notUseBt).performClick();
        assertTrue(start.isFinishing());
        assertNull(SharedPreferencesUtil.getString("pykey"));
    }

    @Test
    public void agreeingIsRememberedAndNextStartAsksNoMore() {
        startApp();
        Dialog first = ShadowDialog.getLatestDialog();
        // Accepting dismisses the dialog and writes "1" under both "pykey" and KEY_AGREED.
        first.findViewById(R.id.okBt).performClick();
        assertFalse(first.isShowing());
        assertEquals("1", SharedPreferencesUtil.getString("pykey"));
        assertEquals("1", SharedPreferencesUtil.getString(PrivacyPolicyUserAgreementUtil.KEY_AGREED));
        // Had the second start opened a dialog, getLatestDialog would return that new one; getting
        // first back shows no new dialog was opened.
        startApp();
        assertEquals(first, ShadowDialog.getLatestDialog());
    }

    /**
     * Takes the first child of the content frame as the WebView; the cast fails if the help layout
     * puts another view there.
     */
    private static WebView web(HelpActivity page) {
        return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Stores the agreement and points KEY_VERSION_URL at the server, so the start screen's version
     * check goes to it; returns the server for chaining.
     */
    private VersionServer agreedWithServer(VersionServer server) {
        agreed();
        SharedPreferencesUtil.putString(NetDataAppVersion.KEY_VERSION_URL, server.url());
        return server;
    }

    @Test
    public void newerVersionOffersDownload() throws Exception {
        // The server reports (0, 9), which the app treats as newer; (0, 8) in the next test counts
        // as the same version.
        VersionServer server = agreedWithServer(VersionServer.reporting(0, 9));
        try {
            StartActivity start = startApp();
            // The reply is handled off the main thread, so waitFor keeps idling the looper until
            // the alert is posted.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(Uri.parse("http://download.example/app"), shadowOf(start).getNextStartedActivity().getData());
            // Asked at most once in 3 h.
            startApp();
            // Gives a second request time to reach the server before counting; one request means
            // the second start skipped the check.
            Thread.sleep(300);
            assertEquals(1, server.requests);
        } finally {
            server.stop();
        }
    }

    @Test
    public void sameVersionOrBrokenReplyShowsNothing() throws Exception {
        // One server reports the current version; the other answers with an HTML page instead of a
        // version reply.
        for (VersionServer server : new VersionServer[]{VersionServer.reporting(0, 8), new VersionServer(0, "<html>busy</html>")}) {
            agreedWithServer(server);
            // Reset on each turn, because the first turn's check sets lastAppversion and would
            // make the second start skip its request, so the waitFor below would time out.
            setStatic(StartActivity.class, "lastAppversion", 0L);
            try {
                startApp();
                // After the request has arrived, the sleep and idle give the reply time to be
                // handled before checking that no alert appeared.
                waitFor(() -> server.requests == 1);
                Thread.sleep(300);
                idle();
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
            } finally {
                server.stop();
            }
        }
    }

    @Test
    public void directionIconOpensUsageHelp() {
        // Agreeing first keeps the agreement dialog away, so the direction icon can be clicked.
        agreed();
        StartActivity start = startApp();
        start.findViewById(R.id.iv_direction).performClick();
        Intent help = shadowOf(start).getNextStartedActivity();
        // Type 3 makes HelpActivity load inline HTML data rather than a url, which is why
        // getLastLoadData is read below.
        assertEquals(3, help.getIntExtra("type", 0));
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(shadowOf(web(page)).getLastLoadData().data.contains("How to use"));
    }
}

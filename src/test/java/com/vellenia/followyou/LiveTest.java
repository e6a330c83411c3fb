/*
 * Drives the handover from the camera screen to LiveActivity. openLive clicks the live button,
 * checks that the started intent names LiveActivity, and builds that activity from the intent.
 * sheet and platforms reach the dialog fragment tagged "platform" and lay out its list so that
 * view holders exist. The tests cover the platform count per language, clicking an installed or a
 * missing platform, cancelling the sheet, and holder commands sent while live.
 */
package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.activity.LiveActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Handing over to a live-streaming app while the holder keeps following.
 */
public class LiveTest extends AppCase {

    /**
     * Kept so the last test can feed frames to the camera's recorder after the live screen has
     * opened.
     */
    private CameraActivity camera;

    private LiveActivity openLive() {
        camera = openCamera().get();
        camera.findViewById(R.id.ll_to_live).performClick();
        Intent live = shadowOf(camera).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        // Built from the captured intent so it gets what the camera passed; setup runs it to
        // resumed, and idle runs queued main-looper work before the tests look for the sheet.
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        idle();
        return activity;
    }

    private static DialogFragment sheet(LiveActivity live) {
        // Null once no fragment with this tag is attached, a case cancelHidesTheSheet accepts.
        return (DialogFragment) live.getSupportFragmentManager().findFragmentByTag("platform");
    }

    private static RecyclerView platforms(LiveActivity live) {
        RecyclerView list = sheet(live).getDialog().findViewById(R.id.rv_platform);
        // A RecyclerView makes no view holders until it is measured and laid out, and without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        return list;
    }

    @Test
    public void sheetListsPlatformsOfTheLanguage() {
        assertEquals(7, platforms(openLive()).getAdapter().getItemCount());
        // The qualifier applies to activities built after this line, so the second activity sees
        // the Chinese resources and is expected to list 5 platforms instead of 7.
        RuntimeEnvironment.setQualifiers("zh");
        LiveActivity chinese = Robolectric.buildActivity(LiveActivity.class).setup().get();
        idle();
        assertEquals(5, platforms(chinese).getAdapter().getItemCount());
    }

    @Test
    public void pickingInstalledPlatformOpensItOthersToast() {
        // Only this package is installed as a launchable app, so position 1 is expected to open it
        // and position 0 to show the not-installed toast.
        ComponentName youtube = installLauncherApp("com.google.android.youtube");
        LiveActivity live = openLive();
        RecyclerView list = platforms(live);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(youtube, shadowOf(live).getNextStartedActivity().getComponent());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(live.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelHidesTheSheet() {
        LiveActivity live = openLive();
        assertTrue(sheet(live).getDialog().isShowing());
        sheet(live).getDialog().findViewById(R.id.tv_cancel).performClick();
        idle();
        // Passes whether the fragment was removed or only its dialog was hidden.
        assertTrue(sheet(live) == null || !sheet(live).getDialog().isShowing());
    }

    @Test
    public void holderKeepsFollowingFacesWhileLive() throws Exception {
        LiveActivity live = openLive();
        // Counted here, after openLive, so the check below expects exactly one new command.
        int sent = holder.commands.size();
        recorder(camera).selfBodyML(frame(14));
        idle();
        assertEquals(sent + 1, holder.commands.size());
        assertEquals("f2:27", holder.lastCommand().toString());
        assertFalse(live.isFinishing());
    }
}

/*
 * Drives MainActivity under Robolectric through what the page and the user can reach: the two
 * JavaScript bridges, the dialogs, the back key and the lifecycle. launch() registers fake media
 * for tracks 101 to 103, captures each new MediaPlayer into player, builds the activity and idles
 * the main looper so that posted work has run. Tests then call the bridges by reflection and
 * inspect the shadowed player, dialogs, toasts and layout. player always holds the most recently
 * created MediaPlayer, so player checks apply to the latest one.
 */
package com.fensato.bzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The audio index picks a list position, so with this list index 0 gives id 101, index 1 gives
     * 102 and index 2 gives 103.
     */
    private static final String TRACKS = "[{\"id\":101},{\"id\":102},{\"id\":103}]";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MediaPlayer player;

    /**
     * assertStreaming compares the player's data source with this string, so it has to match what
     * the activity builds from an id.
     */
    private static String url(int id) {
        return "https://cdn.audio-host.example/bzy/" + id + ".mp3";
    }

    @Before
    public void launch() {
        for (int id = 101; id <= 103; id++) {
            // Each track is 130000 ms long with no preparation delay; the progress test depends on
            // that length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id)),
                    new ShadowMediaPlayer.MediaInfo(130000, 0));
        }
        // Set before the activity is built so that no player created during or after launch is
        // missed.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The page calls its bridges as the WebView does, by reflection on the registered objects.
    private void callBridge(String name, String method, Object... args) throws Exception {
        // Picks the first public method with the given name and ignores overloads; setAccessible
        // lets the call succeed even when the bridge's class is not public.
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError(name + "." + method + " is not there");
    }

    private void audio(String action, int index) throws Exception {
        callBridge("runAndroid", "audio", action, index);
    }

    private void assertStreaming(int id) {
        assertEquals(DataSource.toDataSource(url(id)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
    }

    @Test
    public void launchLoadsThePageFullScreenWithBothBridges() throws Exception {
        assertEquals("file:///android_asset/web/index.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("web/index.html").close();
        assertNotNull(shadowOf(webView).getJavascriptInterface("runAndroid"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("loadMusicList"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.getSupportActionBar());
        assertEquals("1", activity.adStatus);
        assertEquals(Integer.valueOf(5), activity.ad_probability);
        assertNull(UTools.Config2Str(activity, "no_such_key"));
    }

    @Test
    public void playStreamsTheTrackLoopingAndAgainPausesAndABadListKeepsTheOld() throws Exception {
        // Playing the index that is already playing pauses it. A malformed list is ignored, so
        // index 2 still resolves through the earlier list to 103.
        callBridge("loadMusicList", "loadMusicList", TRACKS);
        audio("play", 1);
        assertStreaming(102);

        audio("play", 1);
        assertFalse(player.isPlaying());

        callBridge("loadMusicList", "loadMusicList", "[{\"id\":");
        audio("play", 2);
        assertStreaming(103);
    }

    @Test
    public void nextStreamsTheTrackAndPushesProgressEverySecond() throws Exception {
        final List<String> pushed = new ArrayList<>();
        // Swapped into the activity's private webView field so that every javascript: URL the
        // activity pushes is recorded here instead of being run.
        WebView recorder = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                pushed.add(url);
            }
        };
        Field field = MainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        field.set(activity, recorder);
        callBridge("loadMusicList", "loadMusicList", TRACKS);

        audio("next", 2);
        assertStreaming(103);
        // 65 s of a 130 s track should push 50.00 percent and the time 1:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // The push can come from another thread, so this waits up to 50 × 100 ms in real time and
        // idles the looper between tries.
        for (int i = 0; i < 50 && !pushed.contains("javascript:returnCurrTime('1:05')"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pauses the track before the checks, the same toggle as in the play test.
        audio("play", 2);

        assertTrue(pushed.toString(), pushed.contains("javascript:getSilderValues(50.00)"));
        assertTrue(pushed.toString(), pushed.contains("javascript:returnCurrTime('1:05')"));
    }

    @Test
    public void ms2HMSShowsMinutesUnderAnHourAndHoursOver() {
        // 65999 ms truncates to 65 s, giving 1:05. 3725000 ms is 1 h 2 min 5 s, giving 1:2:05:
        // minutes are not padded after hours, seconds always are.
        assertEquals("1:05", MainActivity.ms2HMS(65999));
        assertEquals("1:2:05", MainActivity.ms2HMS(3725000));
    }

    // The dialog hands a button's click to its listener through the main looper.
    private void press(AlertDialog dialog, int button) {
        // Idling is needed because the click reaches its listener only through the looper.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sleepTimerSchedulesTheCheckedChoice() throws Exception {
        audio("clock", 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals("定时关闭", shadowOf(dialog).getTitle());
        assertEquals("15分钟 30分钟 45分钟 60分钟", String.join(" ", items));
        // Item 2 is the third choice, the 45-minute one.
        shadowOf(dialog).clickOnItem(2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("程序将在45分钟后关闭，晚安！好梦！", ShadowToast.getTextOfLatestToast());

        audio("clock", 0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog reopens with the last choice still checked, so OK repeats it without a new
        // selection.
        int checked = dialog.getListView().getCheckedItemPosition();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("程序将在" + items[checked] + "后关闭，晚安！好梦！", ShadowToast.getTextOfLatestToast());

        audio("clock", 0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the dialog with no toast, so the count stays at the two OK presses.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private Dialog showInterstitial() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // Calls showAD up to 60 times until a new dialog appears, since one call is not relied on
        // to show one.
        for (int i = 0; i < 60 && ShadowDialog.getLatestDialog() == before; i++) {
            audio("showAD", 0);
        }
        assertNotSame(before, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showADShowsTheLoadedInterstitialAndClosingLoadsTheNext() throws Exception {
        Dialog first = showInterstitial();
        assertTrue(first.isShowing());

        // After dismissing, idling lets the reload posted from the close callback deliver, so
        // another interstitial can be shown.
        first.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showInterstitial().isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void bannerSitsAtTheBottomAndTheWebViewEndsAboveItUntilItCloses() {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        FrameLayout.LayoutParams banner = (FrameLayout.LayoutParams) activity.bv.getLayoutParams();
        assertSame(activity.findViewById(android.R.id.content), activity.bv.getParent());
        assertEquals(Gravity.BOTTOM, banner.gravity);
        assertEquals(screen.x, banner.width);
        // At w360dp and xxhdpi the width is 1080 px, and 1080 / 6.4 = 168.75 rounds to 169.
        assertEquals(Math.round(screen.x / 6.4f), banner.height);

        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // 1080 px wide gives a 169 px banner, kept as 56 dp: 168 px come off.
        assertEquals(frame.height() - 168, webView.getLayoutParams().height);

        // Tapping the banner closes it and removes it from the layout, so the WebView gets the
        // full frame height again.
        activity.bv.performClick();
        assertEquals(frame.height(), webView.getLayoutParams().height);
    }

    @Test
    public void backStepsThroughThePageHistoryThenLeaves() {
        // Two history entries: the first back goes back one page, and the second, with no page
        // left to go back to, finishes the activity.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/web/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/web/index.html#list");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both the down and the up event are sent, so the test passes whichever of the two the
        // activity handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void leavingReleasesTheAdsThePlayerAndTheProgressPush() throws Exception {
        callBridge("loadMusicList", "loadMusicList", TRACKS);
        audio("next", 0);
        Dialog interstitial = showInterstitial();
        // Taking the activity through pause, stop and destroy should detach the banner, dismiss
        // the interstitial, release the player (state END) and end the progress thread within 3 s.
        controller.pause().stop().destroy();
        assertNull(activity.bv.getParent());
        assertFalse(interstitial.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        activity.thread.join(3000);
        assertFalse(activity.thread.isAlive());
    }
}

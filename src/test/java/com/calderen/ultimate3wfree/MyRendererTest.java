/*
 * Checks MyRenderer, which sits between the GL thread and the engine. onSurfaceChanged and
 * onDrawFrame drive the engine, while the calls the engine makes (music, video, dialogs, URLs,
 * purchases, ads, files) act on the activity. The tests idle the main looper before checking what
 * those calls did. A result meant for the engine waits in ActivityPlay's static fields until the
 * next onDrawFrame hands it back through BackFromJava, ahead of AndroidLoop. Every test starts
 * from Host.launch, and most also use Host.drawing, which has already run a surface change and a
 * frame and cleared Engine.calls.
 */
package com.calderen.ultimate3wfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.play.billing.PlayBilling;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MyRendererTest {
    /** Engine.calls with AndroidLoop's elapsed time left out, since it is the clock's. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        // The regex takes in everything inside the parentheses, so expected lists write a bare
        // AndroidLoop.
        for (String call : Engine.calls)
            calls.add(call.replaceAll("AndroidLoop\\(.*\\)", "AndroidLoop"));
        return calls;
    }

    private static void frame(MyRenderer renderer) {
        // Idles first so that results set by main-thread work are in place for the frame to hand
        // back.
        Host.idle();
        renderer.onDrawFrame(NoGL.GL);
    }

    @Test
    public void surfaceInitsTheEngineOnceAndFramesHandBackResults() throws Exception {
        ActivityPlay activity = Host.launch().get();
        // The part of the account name before the @ reaches AndroidInit as the user name, ann.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
        MyRenderer renderer = Host.renderer(activity);
        // Leaves three results pending, as if a URL, a music end and a purchase had just answered.
        ActivityPlay.bBackFromStartURL = true;
        ActivityPlay.ValTrigger = 42;
        ActivityPlay.bBackFromMusicCompletion = true;
        ActivityPlay.ValTriggerMusic = -601;
        ActivityPlay.bBackFromInAppPurchase = true;
        ActivityPlay.ValTriggerInAppPurchase = 1;
        Engine.calls.clear();

        // The second surface change reloads textures but does not init again. Only the first frame
        // hands back the pending results, in URL, music, purchase order, before its AndroidLoop.
        renderer.onSurfaceChanged(NoGL.GL, 640, 360);
        renderer.onDrawFrame(NoGL.GL);
        renderer.onSurfaceChanged(NoGL.GL, 640, 360);
        renderer.onDrawFrame(NoGL.GL);

        // Under the default locale the two chars are the country's letters, U and S.
        assertEquals(Arrays.asList("AndroidOnSurfaceChanged(640, 360)", "AndroidInit(640, 360, U, S, ann)", "AndroidReLoadAllTextures()",
                "BackFromJava(42)", "BackFromJava(-601)", "BackFromJava(1)", "BackFromJava(-100000)", "AndroidLoop",
                "AndroidOnSurfaceChanged(640, 360)", "AndroidReLoadAllTextures()", "AndroidLoop"), calls());

        // a locale with a language and no country
        RuntimeEnvironment.setQualifiers("fr");
        // A fresh launch is needed, since this renderer has already run AndroidInit.
        renderer = Host.renderer(Host.launch().get());
        renderer.onSurfaceChanged(NoGL.GL, 640, 360);
        // Index 2 holds AndroidInit because launch leaves AndroidSetPath first and the surface
        // change records AndroidOnSurfaceChanged before AndroidInit. With no country, both chars
        // are spaces.
        assertEquals("AndroidInit(640, 360,  ,  , ann)", Engine.calls.get(2));
    }

    @Test
    public void touchesReachTheEngineOnTheGlThread() throws Exception {
        ActivityPlay activity = Host.launch().get();
        Host.drawing(activity);
        // Set after Host.drawing so that touches are scaled against 200 by 100 rather than 320 by
        // 240.
        MyRenderer.width = 200;
        MyRenderer.height = 100;
        CountDownLatch held = new CountDownLatch(1);
        // Blocks the GL thread's queue so that all four touches are queued before any of them
        // runs.
        ActivityPlay.mGLView.queueEvent(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
            }
        });
        // A second down at the same point gives no second AndroidLButtonDown.
        for (MotionEvent event : new MotionEvent[] {MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 25, 0),
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 25, 0), MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 50, 0),
                MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 50, 0)}) {
            ActivityPlay.mGLView.onTouchEvent(event);
            // the framework reuses an event once it is handled
            event.setLocation(0, 0);
        }
        // The queue is released only after every event has been reset to 0,0, which shows that
        // each touch's position was taken when it arrived.
        held.countDown();

        // The GL thread runs on its own, so the main thread waits for its three calls.
        Host.waitFor(() -> Engine.calls.size() >= 3);
        // Positions are divided by the size. 50 over 200 and 25 over 100 give 0.25; 100 and 50
        // give 0.5. The pointer id is 0.
        assertEquals(Arrays.asList("AndroidLButtonDown(0.25, 0.25, 0)", "AndroidMove(0.5, 0.5, 0)", "AndroidLButtonUp(0.5, 0.5, 0)"), Engine.calls);
    }

    @Test
    public void playMusicPlaysAndItsEndReachesTheEngine() throws Exception {
        // A one-second track, so idling for two seconds runs it to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/level.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MyRenderer renderer = Host.drawing(Host.launch().get());
        renderer.PlayMusic("/music/level.ogg");
        Host.idle();
        assertTrue(ActivityPlay.mp.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        frame(renderer);
        // The track's end comes back to the engine on the next frame as -601.
        assertEquals("BackFromJava(-601)", Engine.calls.get(0));
    }

    @Test
    public void musicVolumeActsOnlyOnAPreparedTrackAndStopReleasesIt() throws Exception {
        // The second number makes the shadow player take one second to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/slow.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        MyRenderer renderer = Host.drawing(Host.launch().get());
        renderer.PlayMusic("/music/slow.ogg");
        Host.idle();
        MediaPlayer player = ActivityPlay.mp;
        renderer.SetMusicVolume(0.5f);
        Host.idle();
        // Volume set before the track is prepared has no effect.
        assertNotEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);

        // Once the preparation second has passed, the same volume call takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        renderer.SetMusicVolume(0.5f);
        Host.idle();
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
        renderer.StopMusic();
        Host.idle();
        // StopMusic releases the player and clears ActivityPlay.mp.
        assertNull(ActivityPlay.mp);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void exitStopsRenderingAndMovesTheTaskBack() throws Exception {
        ActivityPlay activity = Host.launch().get();
        MyRenderer renderer = Host.drawing(activity);
        renderer.Exit();
        Host.idle();
        // Exit stops rendering and also moves the task back.
        assertFalse(renderer.bReadyToRender);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void videoPlaysOverTheGameUntilStoppedOrEnded() throws Exception {
        ActivityPlay activity = Host.launch().get();
        MyRenderer renderer = Host.drawing(activity);
        RelativeLayout layout = activity.findViewById(R.id.mainLayout);
        renderer.PlayVideo("/video/intro.mp4");
        Host.idle();
        VideoView video = ActivityPlay.videoView;
        // PlayVideo puts a VideoView over the game in mainLayout, with the given path, and starts
        // it playing.
        assertSame(layout, video.getParent());
        assertEquals("/video/intro.mp4", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        renderer.StopVideo();
        Host.idle();
        // StopVideo takes the view out of the layout and stops it.
        assertNull(video.getParent());
        assertFalse(video.isPlaying());

        renderer.PlayVideo("/video/intro.mp4");
        Host.idle();
        // Reads the view that the second PlayVideo left in ActivityPlay.videoView.
        video = ActivityPlay.videoView;
        // A finished video leaves the layout by itself; the shadow's listener is called directly,
        // with null.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertNull(video.getParent());
    }

    @Test
    public void purchaseAnswersUnpaidUntilTheProductIsPaid() throws Exception {
        MyRenderer renderer = Host.drawing(Host.launch().get());
        // Both payment and product data answer 0 while the product is unpaid and 1 once markPaid
        // has run, each on the frame after the request.
        renderer.InAppPurchaseRequestPayment("level_pack");
        frame(renderer);
        renderer.InAppPurchaseRequestProductData("level_pack", 1);
        frame(renderer);
        PlayBilling.markPaid("level_pack");
        renderer.InAppPurchaseRequestPayment("level_pack");
        frame(renderer);
        renderer.InAppPurchaseRequestProductData("level_pack", 1);
        frame(renderer);
        assertEquals(Arrays.asList("BackFromJava(0)", "AndroidLoop", "BackFromJava(0)", "AndroidLoop",
                "BackFromJava(1)", "AndroidLoop", "BackFromJava(1)", "AndroidLoop"), calls());
    }

    private static List<AlertDialog> alerts() {
        // ProgressDialog extends AlertDialog, so the loading dialog has to be left out here.
        List<AlertDialog> alerts = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
                alerts.add((AlertDialog) dialog);
        return alerts;
    }

    @Test
    public void showDialogShowsAnAlertThatOkCloses() throws Exception {
        MyRenderer renderer = Host.drawing(Host.launch().get());
        renderer.ShowDialog("Level 2", "Well done");
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Level 2", shadowOf(dialog).getTitle());
        assertEquals("Well done", shadowOf(dialog).getMessage());
        // The single button reads ok, and clicking it closes the dialog.
        assertEquals("ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogFromUrlShowsTheServedTextAndNothingOnFailure() throws Exception {
        MyRenderer renderer = Host.drawing(Host.launch().get());
        // A latch already at zero makes the server answer at once.
        HttpServer server = Host.serve(new CountDownLatch(0));
        try {
            // requests run one after another, so the served one ends after the unreachable one
            renderer.ShowDialogFromURL("Gone", "http://127.0.0.1:1/");
            renderer.ShowDialogFromURL("News", Host.url(server, "Welcome"));
            Host.waitFor(() -> !alerts().isEmpty());
        } finally {
            server.stop(0);
        }
        // The unreachable URL shows no dialog at all. The served one shows the path's text as its
        // message, under the given title.
        assertEquals(1, alerts().size());
        assertEquals("News", shadowOf(alerts().get(0)).getTitle());
        assertEquals("Welcome", shadowOf(alerts().get(0)).getMessage());
    }

    @Test
    public void openUrlViewsTheUrlOrTheStore() throws Exception {
        ActivityPlay activity = Host.launch().get();
        MyRenderer renderer = Host.drawing(activity);
        renderer.OpenURL("http://example.com/news");
        // A Play store link is not opened as given but turned into a market search.
        renderer.OpenURL("https://play.google.com/store/apps/details?id=x");
        Host.idle();
        // the newest comes first
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=examplegames", store.getDataString());
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/news", web.getDataString());
    }

    @Test
    public void startUrlHandsBackTheServedNumberOrMinus404() throws Exception {
        MyRenderer renderer = Host.drawing(Host.launch().get());
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = Host.serve(answer);
        try {
            // Until the server answers, ValTrigger already holds -404.
            renderer.StartURL(Host.url(server, "42"), 5);
            Host.idle();
            assertEquals(-404, ActivityPlay.ValTrigger);
            answer.countDown();
            // Waits for the answer to arrive; the next frame hands back 42, the served number.
            Host.waitFor(() -> ActivityPlay.bBackFromStartURL);
            renderer.onDrawFrame(NoGL.GL);
            // A body that is not a number hands back -404.
            renderer.StartURL(Host.url(server, "many"), 5);
            Host.waitFor(() -> ActivityPlay.bBackFromStartURL);
            renderer.onDrawFrame(NoGL.GL);
        } finally {
            server.stop(0);
        }
        // A URL that nothing listens on also hands back -404.
        renderer.StartURL("http://127.0.0.1:1/", 5);
        Host.waitFor(() -> ActivityPlay.bBackFromStartURL);
        renderer.onDrawFrame(NoGL.GL);
        assertEquals(Arrays.asList("BackFromJava(42)", "AndroidLoop", "BackFromJava(-404)", "AndroidLoop",
                "BackFromJava(-404)", "AndroidLoop"), calls());
    }

    @Test
    public void adsGoToTheBottomOrTopAndTellTheEngine() throws Exception {
        ActivityPlay activity = Host.launch().get();
        MyRenderer renderer = Host.drawing(activity);
        // 1 places the banner at the bottom of mainLayout; 0, tried at the end, places it at the
        // top.
        renderer.InitAD(1);
        frame(renderer);
        assertSame(activity.findViewById(R.id.mainLayout), ActivityPlay.adView.getParent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ActivityPlay.adView.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        renderer.FreeAD();
        Host.idle();
        // FreeAD before any ad was received leaves the banner visible.
        assertEquals(View.VISIBLE, ActivityPlay.adView.getVisibility());

        activity.onReceiveAd(ActivityPlay.adView);
        frame(renderer);
        renderer.FreeAD();
        Host.idle();
        // Once an ad has been received, FreeAD hides the banner.
        assertEquals(View.GONE, ActivityPlay.adView.getVisibility());
        activity.onFailedToReceiveAd(ActivityPlay.adView, null);
        frame(renderer);
        // Each ad event hands back a value on the following frame: -200000 after InitAD and after
        // a failure, -100000 after an ad arrives.
        assertEquals(Arrays.asList("BackFromJava(-200000)", "AndroidLoop", "BackFromJava(-100000)", "AndroidLoop",
                "BackFromJava(-200000)", "AndroidLoop"), calls());

        Host.drawing(Host.launch().get()).InitAD(0);
        Host.idle();
        params = (RelativeLayout.LayoutParams) ActivityPlay.adView.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
    }

    @Test
    public void endInitDismissesTheLoadingDialog() throws Exception {
        MyRenderer renderer = Host.drawing(Host.launch().get());
        ProgressDialog loading = ActivityPlay.Dialog;
        // The loading dialog is still up after the first frame; only EndInit dismisses it.
        assertTrue(loading.isShowing());
        renderer.EndInit();
        Host.idle();
        assertFalse(loading.isShowing());
        // EndInit also clears ActivityPlay.Dialog.
        assertNull(ActivityPlay.Dialog);
    }

    @Test
    public void deleteFileDeletesOnlyTheNamedFile() throws Exception {
        ActivityPlay activity = Host.launch().get();
        MyRenderer renderer = Host.drawing(activity);
        File save = new File(activity.pathToDatas, "save.dat");
        assertTrue(save.createNewFile());
        renderer.DeleteFile(save.getPath());
        // Deleting a missing file changes nothing else.
        renderer.DeleteFile(new File(activity.pathToDatas, "missing.dat").getPath());
        Host.idle();
        assertFalse(save.exists());
        // The unpacked data beside the deleted file stays.
        assertTrue(new File(activity.pathToDatas, "DATAS/game.cfg").exists());
    }
}

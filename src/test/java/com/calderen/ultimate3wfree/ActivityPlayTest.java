/*
 * Checks ActivityPlay under Robolectric, reading the engine's side from Engine.calls and the
 * activity's static fields. Most tests start it through Host.launch, which runs the main looper
 * until the first-run unpack into files() ends and bWaitOnCreate clears. Tests that prepare the
 * data folder themselves call setup directly. The cases cover where the data is unpacked, what
 * happens when that fails or is already there, key and accelerometer forwarding, and how pause,
 * resume and finishing reach the sound, the sensor listener and AndroidUninit.
 */
package com.calderen.ultimate3wfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayTest {
    private static File files() {
        // The folder that pathToDatas is expected to name; the unpacked data goes under it in
        // DATAS.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calderen.ultimate3wfree/ultimate3wfree/1.0/files");
    }

    @Test
    public void firstLaunchUnpacksTheDataAndStartsTheGame() throws Exception {
        ActivityPlay activity = Host.launch().get();
        String files = files().getAbsolutePath();

        assertEquals(files, activity.pathToDatas);
        assertTrue(new File(files, "DATAS/game.cfg").isFile());
        // The GL view is attached to mainLayout only once the game starts, so its parent shows
        // that the start happened.
        assertSame(activity.findViewById(R.id.mainLayout), ActivityPlay.mGLView.getParent());
        // Both paths end in a slash, and the first points at DATAS inside the folder; the path
        // call comes before any other engine call.
        assertEquals("AndroidSetPath(" + files + "/DATAS/, " + files + "/)", Engine.calls.get(0));
    }

    @Test
    public void unpackThatFailsSaysSoAndStartsNothing() throws Exception {
        // a file where the data folder goes
        files().getParentFile().mkdirs();
        // With a plain file at the data folder's path, nothing can be unpacked into it.
        assertTrue(files().createNewFile());
        // Host.launch is not used because it waits for bWaitOnCreate to clear, which never happens
        // when the unpack fails.
        Robolectric.buildActivity(ActivityPlay.class).setup();

        // The failure is reported in the progress dialog's message.
        Host.waitFor(() -> shadowOf(ActivityPlay.Dialog).getMessage().toString().contains("failed"));
        assertTrue(ActivityPlay.bWaitOnCreate);
        // No parent means the GL view was never attached, so the game did not start.
        assertNull(ActivityPlay.mGLView.getParent());
    }

    @Test
    public void launchWithTheDataInPlaceSkipsTheUnpack() {
        // An existing DATAS folder counts as data in place, so setup alone is enough and nothing
        // has to be waited for.
        new File(files(), "DATAS").mkdirs();
        ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class).setup().get();

        assertFalse(ActivityPlay.bWaitOnCreate);
        assertSame(activity.findViewById(R.id.mainLayout), ActivityPlay.mGLView.getParent());
        // A missing game.cfg shows that the unpack did not run.
        assertFalse(new File(files(), "DATAS/game.cfg").exists());
    }

    @Test
    public void menuKeyReachesTheEngineAndBackMovesTheTaskBack() throws Exception {
        ActivityPlay activity = Host.launch().get();
        // Drops the startup calls so that only the key events are compared.
        Engine.calls.clear();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu key reaches the engine as code 19 on both down and up.
        assertEquals(Arrays.asList("AndroidGameKeyDown(19)", "AndroidGameKeyUp(19)"), Engine.calls);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    private static SensorManager sensors(Context context) {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void accelerometerListensWhileResumed() throws Exception {
        // The accelerometer has to exist before launch for the activity to have something to
        // register with.
        shadowOf(sensors(RuntimeEnvironment.getApplication())).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<ActivityPlay> play = Host.launch();
        SensorManager sensors = sensors(play.get());

        // The activity itself is the registered listener.
        assertTrue(shadowOf(sensors).hasListener(play.get()));
        play.pause();
        // Pausing unregisters it.
        assertFalse(shadowOf(sensors).hasListener(play.get()));
    }

    @Test
    public void accelerometerMapsEachRotationAndOrientation() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // With the data in place, each plain setup in the loop starts the game without an unpack.
        new File(files(), "DATAS").mkdirs();
        // Each case gives a qualifier, a display rotation and the expected engine call, or null
        // for none. Readings are sent in units of g, so the capped x shows as ±1.0 and z's 4.905
        // as ±0.5. Portrait at rotation 1 sends nothing.
        String[][] cases = {
            {"land", "1", "AndroidAccelerometer(1.0, 0.0, -0.5)"},
            {"land", "0", "AndroidAccelerometer(-0.5, 0.0, -1.0)"},
            {"port", "0", "AndroidAccelerometer(-0.5, 0.0, -1.0)"},
            {"port", "3", "AndroidAccelerometer(-1.0, 0.0, 0.5)"},
            {"port", "1", null},
        };
        for (String[] c : cases) {
            // Set before each build so that the new activity starts under them.
            RuntimeEnvironment.setQualifiers(c[0]);
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Integer.parseInt(c[1]));
            ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class).setup().get();
            // Clears the startup calls so that only the sensor's call remains.
            Engine.calls.clear();
            // x above 9.81 is capped to one g; y at 0 falls back to z
            activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {19.62f, 0f, 4.905f}).build());
            assertEquals(c[0] + " " + c[1], c[2] == null ? Arrays.asList() : Arrays.asList(c[2]), Engine.calls);
        }
        ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class).setup().get();
        Engine.calls.clear();
        // A sensor other than the accelerometer gives no engine call.
        activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), new float[] {1f, 2f, 3f}).build());
        assertEquals(Arrays.asList(), Engine.calls);
    }

    @Test
    public void pauseStopsTheSoundAndResumeStartsItAgain() throws Exception {
        // Registers a 60 s track so that the media player shadow can load this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<ActivityPlay> play = Host.launch();
        Host.renderer(play.get()).PlayMusic("/music/theme.ogg");
        // Runs the main looper so that the playback started by PlayMusic is in place before the
        // check.
        Host.idle();
        assertTrue(ActivityPlay.mp.isPlaying());

        Engine.calls.clear();
        play.pause();
        // Pause stops all sound effects through the engine and makes no other engine call.
        assertEquals(Arrays.asList("AndroidStopAllWav()"), Engine.calls);
        assertFalse(ActivityPlay.mp.isPlaying());

        // Set so that resume's clearing of it can be seen.
        ActivityPlay.bAutoAd = true;
        play.resume();
        assertTrue(ActivityPlay.mp.isPlaying());
        assertFalse(ActivityPlay.bAutoAd);
    }

    @Test
    public void finishingReachesUninit() throws Exception {
        ActivityController<ActivityPlay> play = Host.launch();
        // The activity is marked finishing before the lifecycle runs down, and AndroidUninit must
        // then be the last engine call.
        play.get().finish();
        play.pause().stop().destroy();
        assertEquals("AndroidUninit()", Engine.calls.get(Engine.calls.size() - 1));
    }
}

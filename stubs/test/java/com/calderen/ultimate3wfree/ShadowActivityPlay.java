// Stand-in for libDG's side of ActivityPlay: each native method records its call in Engine.calls.
package com.calderen.ultimate3wfree;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityPlay.class)
public class ShadowActivityPlay extends ShadowActivity {
    @Implementation
    public static void AndroidStopAllWav() {
        Engine.record("AndroidStopAllWav");
    }

    @Implementation
    public void AndroidGameKeyDown(int code) {
        Engine.record("AndroidGameKeyDown", code);
    }

    @Implementation
    public void AndroidGameKeyUp(int code) {
        Engine.record("AndroidGameKeyUp", code);
    }

    @Implementation
    public void AndroidSetPath(String assetsPath, String writablePath) {
        Engine.record("AndroidSetPath", assetsPath, writablePath);
    }

    @Implementation
    public void AndroidAccelerometer(float x, float y, float z) {
        Engine.record("AndroidAccelerometer", x, y, z);
    }

    @Implementation
    public void AndroidUninit() {
        Engine.record("AndroidUninit");
    }
}

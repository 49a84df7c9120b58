// Stand-in for libDG's side of MyRenderer: each native method records its call in Engine.calls;
// those that return int return 0.
package com.calderen.ultimate3wfree;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MyRenderer.class)
public class ShadowMyRenderer {
    @Implementation
    public void AndroidInit(int WindowsPixelWidth, int WindowsPixelHeight, char Char1, char Char2, String UserName) {
        Engine.record("AndroidInit", WindowsPixelWidth, WindowsPixelHeight, Char1, Char2, UserName);
    }

    @Implementation
    public void AndroidLButtonDown(float xx, float yy, int id) {
        Engine.record("AndroidLButtonDown", xx, yy, id);
    }

    @Implementation
    public void AndroidLButtonUp(float xx, float yy, int id) {
        Engine.record("AndroidLButtonUp", xx, yy, id);
    }

    @Implementation
    public void AndroidMove(float xx, float yy, int id) {
        Engine.record("AndroidMove", xx, yy, id);
    }

    @Implementation
    public void AndroidOnSurfaceChanged(int WindowsPixelWidth, int WindowsPixelHeight) {
        Engine.record("AndroidOnSurfaceChanged", WindowsPixelWidth, WindowsPixelHeight);
    }

    @Implementation
    public int AndroidLoop(float Gap) {
        Engine.record("AndroidLoop", Gap);
        return 0;
    }

    @Implementation
    public void AndroidReLoadAllTextures() {
        Engine.record("AndroidReLoadAllTextures");
    }

    @Implementation
    public int BackFromJava(int ValTrigger) {
        Engine.record("BackFromJava", ValTrigger);
        return 0;
    }
}

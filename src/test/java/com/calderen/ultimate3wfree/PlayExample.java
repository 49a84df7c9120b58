package com.calderen.ultimate3wfree;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric launches ActivityPlay, and this plays the GL thread's part with the GPU
 * stand-in, then prints the data folder, what was unpacked there and what the engine was told.
 * Not a test: the README runs it with -Dtest=PlayExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws Exception {
        ActivityPlay activity = Host.launch().get();
        MyRenderer renderer = Host.renderer(activity);
        // The GL thread's first call; the config is not needed with NoGL.
        renderer.onSurfaceCreated(NoGL.GL, null);
        renderer.onSurfaceChanged(NoGL.GL, 800, 480);
        // Three frames, so the printout shows the loop after init.
        for (int frame = 0; frame < 3; frame++)
            renderer.onDrawFrame(NoGL.GL);

        System.out.println("data folder: " + activity.pathToDatas);
        print(new File(activity.pathToDatas), "  ");
        System.out.println("engine calls:");
        for (String call : Engine.calls)
            System.out.println("  " + call);
    }

    private static void print(File folder, String indent) {
        for (File file : folder.listFiles()) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
            if (file.isDirectory())
                print(file, indent + "  ");
        }
    }
}

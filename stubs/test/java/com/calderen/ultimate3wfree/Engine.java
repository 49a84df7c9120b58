// Stand-in for libDG, the game's native library, which is not in this repository: the shadows
// ShadowActivityPlay and ShadowMyRenderer record each native call here, and nothing more is done.
package com.calderen.ultimate3wfree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Engine {
    /** Each native call as "Name(arg, arg)", in the order the engine received them. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private Engine() {
    }

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
            call.append(i > 0 ? ", " : "").append(args[i]);
        calls.add(call.append(')').toString());
    }
}

// Stand-in for the GPU, which can't run here: a GL10 whose every call does nothing, for the example
// and the tests to hand to MyRenderer in the GL thread's place.
package com.calderen.ultimate3wfree;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class NoGL {
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return null;
                }
            });

    private NoGL() {
    }
}

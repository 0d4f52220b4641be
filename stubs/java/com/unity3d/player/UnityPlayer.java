/*
 * Stand-in for the Unity engine's UnityPlayer, which only a Unity game build brings: the members
 * that UnityPlayer$10 calls. It runs no engine; it writes down, in order, what the engine is told,
 * so that a run can read it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    final List<String> told = new ArrayList<>();

    /** A task for the engine; the engine runs a() on its own thread. */
    abstract class c {
        c(byte unused) {
        }

        public abstract void a();
    }

    /** The engine's own path for the keyboard's text when it takes no string. */
    static void access$8600(UnityPlayer player) {
        player.told.add("access$8600");
    }

    void nativeSetInputString(String text) {
        told.add("nativeSetInputString:" + text);
    }

    void nativeSoftInputClosed() {
        told.add("nativeSoftInputClosed");
    }
}

/*
 * Queued player task that, when a() runs, either calls a player accessor or passes the stored
 * string to the native input, then may report the soft input closed.
 */
package com.unity3d.player;

final class UnityPlayer$10 extends UnityPlayer.c {
    final UnityPlayer unityPlayer;
    final boolean flag;
    final String inputString;
    final int mode;

    UnityPlayer$10(UnityPlayer player, boolean flag, String inputString, int mode) {
        player.super((byte)0);
        this.unityPlayer = player;
        this.flag = flag;
        this.inputString = inputString;
        this.mode = mode;
    }

    @Override
    public final void a() {
        // The flag wins: when it is true the string is ignored, and when it is false with a null
        // string nothing is sent.
        if (this.flag) {
            UnityPlayer.access$8600(this.unityPlayer);
        } else if (this.inputString != null) {
            this.unityPlayer.nativeSetInputString(this.inputString);
        }
        // Mode 1 also reports the soft input as closed to the native side.
        if (this.mode == 1) {
            this.unityPlayer.nativeSoftInputClosed();
        }
    }
}

/*
 * Runs UnityPlayer$10 once on a fresh UnityPlayer per case and compares the engine calls recorded
 * in told, in order: the text when the flag is false, only access$8600 when it is true, and
 * nativeSoftInputClosed after the text when the last argument is 1.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SoftInputTaskTest {

    @Test
    public void handsTheKeyboardTextOrTheFlagToTheEngineAndReportsCloseInModeOne() {
        UnityPlayer text = new UnityPlayer();
        new UnityPlayer$10(text, false, "hello", 0).a();
        assertEquals(Collections.singletonList("nativeSetInputString:hello"), text.told);

        UnityPlayer flagged = new UnityPlayer();
        new UnityPlayer$10(flagged, true, "ignored", 0).a();
        assertEquals(Collections.singletonList("access$8600"), flagged.told);

        UnityPlayer closed = new UnityPlayer();
        new UnityPlayer$10(closed, false, "bye", 1).a();
        assertEquals(Arrays.asList("nativeSetInputString:bye", "nativeSoftInputClosed"), closed.told);
    }
}

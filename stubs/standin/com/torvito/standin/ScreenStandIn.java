/*
 * Stand-in for the device's screen and the system's screen-capture consent, which Robolectric
 * lacks: nothing draws into a virtual display there. consent() is the result the capture dialog
 * hands back (its token stands in for the system's projection); once a projection's virtual
 * display is made (through Robolectric's own DisplayManager), the screen posts one frame into the
 * display's surface, and the ImageReader image behind that surface holds a known picture: the left
 * half LEFT, the right half RIGHT, each row padded past the width as on a device. The pixels are
 * packed by Bitmap.copyPixelsToBuffer, the inverse of what a reader of an RGBA_8888 plane uses.
 * Register with @Config(shadows = {ScreenStandIn.Projection.class, ScreenStandIn.Frame.class}).
 */
package com.torvito.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class ScreenStandIn {
    public static final int LEFT = 0xFFE02020;
    public static final int RIGHT = 0xFF2040E0;
    private static final int PAD = 8;

    /** The data of a granted capture consent: a projection token the system would issue. */
    public static Intent consent() {
        Binder token = new Binder();
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class},
                (p, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject private MediaProjection mReal;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = reflector(ProjectionReflector.class, mReal)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            // The screen mirrors into the surface from now on; one frame, after the caller returns.
            new Handler(Looper.getMainLooper()).post(() -> surface.unlockCanvasAndPost(surface.lockCanvas(null)));
            return display;
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            final int stride = getWidth() + PAD;
            int[] pixels = new int[stride * getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                int x = i % stride;
                pixels[i] = x >= getWidth() ? 0 : x < getWidth() / 2 ? LEFT : RIGHT;
            }
            final ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);
            Bitmap.createBitmap(pixels, stride, getHeight(), Bitmap.Config.ARGB_8888).copyPixelsToBuffer(buffer);
            buffer.rewind();
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return stride * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}

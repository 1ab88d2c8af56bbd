/*
 * A Robolectric shadow for SurfaceView that gives it a holder backed by two Bitmaps, so a wheel's
 * draw thread can run without a real surface. On the first attach it listens for layout, detach
 * and its activity's start and stop; these call the holder's layout or destroy. Those two tell the
 * app's callbacks of the surface's creation, size and end. The app's draw thread locks a canvas on
 * the back bitmap and posts it, which copies it to the front one; dispatchDraw paints the front
 * bitmap onto the view. The main thread and the draw thread share the bitmaps through the holder's
 * lock.
 */
package com.cyvanex.tinydecisions.host;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a SurfaceView, as a device gives it: while the view is attached and laid out
 * and its activity is started, the holder has a surface backed by a Bitmap and hands out canvases
 * on it. The callbacks hear of its creation, size and end; what is posted shows where the view is
 * drawn.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
    /**
     * One holder per view, the same object the app gets from getHolder and adds its callbacks to.
     */
    private final BitmapHolder holder = new BitmapHolder();
    /**
     * Keeps the listeners from being added again when the view is attached once more; those from
     * the first attach go on working.
     */
    private boolean listening;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        if (listening) {
            return;
        }
        listening = true;
        final View view = realView;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Called on every layout pass; layout ignores an unchanged size, so only a new
                // size reaches the callbacks.
                holder.layout(view.getWidth(), view.getHeight());
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                holder.destroy();
            }
        });
        // The window of a stopped activity is hidden, and its surface goes with it.
        Context context = view.getContext();
        // Unwraps wrappers such as a themed context until the Activity is reached; with no
        // activity found, the surface is not tied to start and stop.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            final Activity owner = (Activity) context;
            owner.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    if (activity == owner) {
                        // After a stop the back bitmap is null, so even the same size makes layout
                        // create the surface again and call surfaceCreated.
                        holder.layout(view.getWidth(), view.getHeight());
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (activity == owner) {
                        holder.destroy();
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        // The view's own drawing shows the last posted frame, so what the app drew on its surface
        // can be read from the view.
        holder.drawPosted(canvas);
    }

    static class BitmapHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private Bitmap back;
        private Bitmap front;

        /** Creates the surface, or gives it the view's new size, and tells the callbacks. */
        void layout(int width, int height) {
            // Nothing happens before layout has given a size, or when the size is unchanged: laid
            // out 1080 by 1080 twice, the second call returns here.
            if (width <= 0 || height <= 0
                    || (back != null && back.getWidth() == width && back.getHeight() == height)) {
                return;
            }
            // Decided before back is replaced: surfaceCreated is due only when there was no
            // surface.
            boolean created = back == null;
            // Under the lock, so the draw thread never locks or posts during the swap; a new front
            // also drops the last frame until the next post.
            synchronized (this) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // The callbacks run on a copy, and outside the lock, so they may add or remove
            // callbacks and lock a canvas themselves.
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (created) {
                    callback.surfaceCreated(this);
                }
                // surfaceChanged always follows surfaceCreated, and comes alone when only the size
                // changes.
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        void destroy() {
            // Without a surface there is nothing to end, so surfaceDestroyed never comes twice in
            // a row.
            if (back == null) {
                return;
            }
            for (Callback callback : new ArrayList<>(callbacks)) {
                // The callbacks hear of the end while back is still there, so a draw loop can
                // still finish a frame while it is stopping.
                callback.surfaceDestroyed(this);
            }
            synchronized (this) {
                // front is kept, so the last frame still shows in dispatchDraw after the surface
                // ends.
                back = null;
            }
        }

        synchronized void drawPosted(Canvas canvas) {
            if (front != null) {
                canvas.drawBitmap(front, 0, 0, null);
            }
        }

        @Override
        public synchronized Canvas lockCanvas() {
            // Null while there is no surface; a draw loop must check for it before drawing.
            return back == null ? null : new Canvas(back);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored; the whole surface is given.
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            if (back != null) {
                // The whole frame is copied to front; a canvas posted after destroy is dropped.
                new Canvas(front).drawBitmap(back, 0, 0, null);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * Type, size, format and screen settings are ignored; the size comes only from the view's
         * layout.
         */
        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            // An empty frame while there is no surface.
            return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}

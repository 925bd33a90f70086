/*
 * Draws concentric circles that grow from the centre of the surface and fade out, repainted over a
 * white background by a private render thread. surfaceCreated starts that thread, and
 * surfaceDestroyed stops and joins it, so at most one thread renders at a time. The thread paints
 * only while the public drawing flag is true and otherwise idles. On each frame, drawFrame adds,
 * advances and removes Ripple objects in a list that only that thread touches.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class WiFiSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Other threads write this flag and the render thread reads it, so it is volatile. The
     * constructor leaves it false, so nothing is painted until something sets it.
     */
    public volatile boolean drawing = false;
    private RenderThread renderThread;
    /**
     * Set in surfaceCreated before the thread starts, so run sees it when it copies the value at
     * startup.
     */
    SurfaceHolder holder;
    /**
     * Holds at most three ripples. It is changed only by drawFrame, which runs only on the render
     * thread.
     */
    ArrayList<Ripple> ripples;
    Paint backgroundPaint;

    public WiFiSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        ripples = new ArrayList<>();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
    }

    private void drawFrame(Canvas canvas) {
        if (ripples.size() == 0)
            ripples.add(new Ripple(canvas));

        // A new ripple is added only once the smallest, youngest ripple has passed a sixth of the
        // height. On a 600×1200 canvas each ripple grows 6 px per frame from radius 1, so it
        // passes 200 after 34 frames, about 1.4 s at 40 ms per frame.
        if (ripples.size() < 3 && ripples.size() > 0) {
            float minRadius = ripples.get(0).radius;
            for (Ripple ripple : ripples)
                minRadius = ripple.radius < minRadius ? ripple.radius : minRadius;
            if (minRadius > canvas.getHeight() / 6.0f)
                ripples.add(new Ripple(canvas));
        }

        // Paints over everything drawn before, so only this frame's circles show.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        // Removals are collected first and applied after the loop, because removing from the list
        // inside the for-each would throw ConcurrentModificationException.
        ArrayList<Ripple> ripplesToDelete = new ArrayList<>();
        for (Ripple ripple : ripples) {
            ripple.draw();
            // A ripple is dropped once its radius exceeds half the height, so its top edge has
            // left the canvas. On a 1200 px tall canvas that means a radius above 600.
            if (ripple.centerY - ripple.radius < 0)
                ripplesToDelete.add(ripple);
        }
        for (Ripple ripple : ripplesToDelete)
            ripples.remove(ripple);

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.holder = surfaceHolder;
        // Both surface callbacks lock the view, so they cannot act on renderThread at the same
        // time. The null check keeps a second thread from starting.
        synchronized (this) {
            if (renderThread == null) {
                renderThread = new RenderThread();
                renderThread.start();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            if (renderThread != null) {
                // Clearing the flag ends the loop after the current pass. join then waits for run
                // to return, retrying if interrupted, so no frame is still being drawn when the
                // field is cleared for the next surfaceCreated.
                renderThread.running = false;
                boolean retry = true;
                while (retry) {
                    try {
                        renderThread.join();
                        retry = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                renderThread = null;
            }
        }
    }

    private class RenderThread extends Thread {
        /**
         * Target frame interval in milliseconds; 40 ms allows at most 25 frames per second.
         */
        private long frameDelay = 40;
        public volatile boolean running = true;
        long nextFrameTime = 0;

        private void throttleFrame() {
            // The deadline advances from the previous deadline, not from the current time, so a
            // slow frame is made up by skipping the sleep. If a frame ends 10 ms past its
            // deadline, toSleep is negative and the next frame starts at once.
            nextFrameTime += frameDelay;
            long toSleep = nextFrameTime - System.currentTimeMillis();
            if (toSleep > 0)
                try {
                    sleep(toSleep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        @Override
        public void run() {
            Canvas canvas = null;
            nextFrameTime = System.currentTimeMillis();
            // The holder is read once per thread. A recreated surface gets a new thread, which
            // reads the holder again.
            SurfaceHolder holder = WiFiSurfaceView.this.holder;
            while (running) {
                if (drawing) {

                    try {
                        // The try logs a failing frame and lets the loop continue. The finally
                        // posts the locked canvas even when drawFrame throws.
                        canvas = holder.lockCanvas();
                        synchronized (holder) {
                            drawFrame(canvas);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }

                    throttleFrame();

                } else {
                    // While drawing is off the deadline follows the clock, so frames start paced.
                    nextFrameTime = System.currentTimeMillis();
                }
            }
        }
    }

    class Ripple {
        Paint paint;
        float radius;
        float centerX;
        float centerY;
        /**
         * Each ripple keeps the canvas it was created with and draws on that object every frame.
         */
        Canvas canvas;
        int width, height;

        public Ripple(Canvas canvas) {
            paint = new Paint();
            paint.setColor(Color.argb(255, 0, 0, 0));
            paint.setStyle(Paint.Style.FILL);
            width = canvas.getWidth();
            paint.setStrokeWidth(width / 100.0f);
            paint.setAntiAlias(true);
            radius = 1;
            this.canvas = canvas;
            height = canvas.getHeight();
            centerX = canvas.getWidth() / 2.0f;
            centerY = canvas.getHeight() / 2.0f;
        }

        private void grow() {
            // Growth is 1% of the width per frame, so 6 px on a 600 px wide canvas.
            radius += width / 100.0f;
        }

        /**
         * Only past a sixth of the height, the alpha drops by 5 per frame from its starting 255,
         * down to 0.
         */
        private void fade() {
            if (radius > height / 6.0f) {
                int opacity = Color.alpha(paint.getColor());
                opacity = Math.max(opacity - 5, 0);
                paint.setColor(Color.argb(opacity, 0, 0, 0));
            }
        }

        public void draw() {
            grow();
            fade();
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}

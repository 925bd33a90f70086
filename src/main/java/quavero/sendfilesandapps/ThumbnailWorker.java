/*
 * Thread that runs queued ThumbnailLoader jobs one at a time, newest first, so recently bound
 * views get thumbnails soonest, and sleeps on the queue while it is empty.
 */
package quavero.sendfilesandapps;

import android.content.Context;

import java.util.LinkedList;

public class ThumbnailWorker extends Thread {
    final LinkedList<ThumbnailLoader> queue;
    volatile boolean running = true;
    Context context;

    public ThumbnailWorker(LinkedList<ThumbnailLoader> queue, Context context) {
        super();
        this.queue = queue;
        this.context = context;
    }

    public void run() {
        while (running) {
            ThumbnailLoader loader = null;
            synchronized (queue) {

                while (queue.size() == 0 && running) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The poll runs even after running is cleared, so a queued job may still run
                // before the loop exits; an empty queue yields null.
                loader = queue.pollLast();
            }

            if (loader != null)
                loader.run();
        }
    }
}

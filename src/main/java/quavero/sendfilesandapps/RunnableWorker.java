/*
 * Thread that runs queued Runnables one at a time, newest first, waiting on the shared queue while
 * it is empty. Each job runs outside the lock, so other threads can keep adding. Clearing running
 * does not wake a waiting thread on its own; a notify or an interrupt is needed.
 */
package quavero.sendfilesandapps;

import android.content.Context;

import java.util.LinkedList;

public class RunnableWorker extends Thread {
    Context context;
    final LinkedList<Runnable> queue;
    volatile boolean running = true;

    public RunnableWorker(LinkedList<Runnable> queue, Context context) {
        super();
        this.queue = queue;
        this.context = context;
    }

    public void run() {
        while (running) {
            Runnable run = null;
            synchronized (queue) {

                while (queue.size() == 0 && running) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (running)
                    run = queue.pollLast();
            }

            if (run != null)
                run.run();
        }
    }
}

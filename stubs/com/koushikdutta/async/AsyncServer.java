// Stand-in for the maker's async library: AsyncServer, one event-loop thread that runs posted work in turn.
package com.koushikdutta.async;

import java.util.PriorityQueue;

public class AsyncServer {
    private static class Task {
        final Runnable runnable;
        final long time;
        final long sequence;

        Task(Runnable runnable, long time, long sequence) {
            this.runnable = runnable;
            this.time = time;
            this.sequence = sequence;
        }
    }

    // Work waiting to run, soonest first; work due at the same time runs in the order it was posted.
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> a.time != b.time
            ? Long.compare(a.time, b.time)
            : Long.compare(a.sequence, b.sequence));
    private long sequence;
    private final Thread thread;

    public AsyncServer() {
        thread = new Thread(this::loop, "AsyncServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delay) {
        add(runnable, now() + delay);
    }

    // Runs at once when called on the loop's own thread, else ahead of everything already waiting.
    public void postImmediate(Runnable runnable) {
        if (Thread.currentThread() == thread) {
            runnable.run();
            return;
        }
        add(runnable, Long.MIN_VALUE);
    }

    private void add(Runnable runnable, long time) {
        synchronized (queue) {
            queue.add(new Task(runnable, time, sequence++));
            queue.notify();
        }
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    private void loop() {
        while (true) {
            Task task;
            synchronized (queue) {
                while (true) {
                    task = queue.peek();
                    long now = now();
                    if (task != null && task.time <= now) {
                        queue.poll();
                        break;
                    }
                    try {
                        queue.wait(task == null ? 0 : task.time - now);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
            // A task that throws is reported like an uncaught exception, and the loop goes on.
            try {
                task.runnable.run();
            }
            catch (Throwable t) {
                thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
            }
        }
    }
}

// Stand-in for Minecraft's BlockableEventLoop: work queued from any thread with execute() and run on the main thread, which the console loop drives.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class BlockableEventLoop implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work, including work queued by that work (the stand-in's main-thread step). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                System.out.println("[main] task failed: " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}

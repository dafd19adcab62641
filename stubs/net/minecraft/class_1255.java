package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for Minecraft's ThreadExecutor: a task queue that the host runs once a tick. */
public abstract class class_1255 {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Queues a task for the next tick. */
    public void execute(Runnable task) {
        // This stub always queues the task, even on the game thread, where Minecraft runs it at
        // once.
        tasks.add(task);
    }

    /** Runs the tasks queued before this call. */
    public void runTasks() {
        List<Runnable> due = new ArrayList<>();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            due.add(task);
        }
        due.forEach(Runnable::run);
    }
}

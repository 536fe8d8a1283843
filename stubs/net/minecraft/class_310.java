package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for Minecraft's client (class_310): the session, the player and the world, the open
 * screen, the options, the crosshair's target and the tasks queued for the client thread. The
 * thread that creates it is the client thread.
 */
public class class_310 {
    /** Scaled window size of the stand-in host. */
    public static final int WINDOW_WIDTH = 960;
    public static final int WINDOW_HEIGHT = 540;

    private static class_310 instance;

    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_239 field_1765;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_320 session;

    public class_310(class_320 session) {
        this.session = session;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return session;
    }

    /** Host side: the account the next tick reads. */
    public void setSession(class_320 session) {
        this.session = session;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(WINDOW_WIDTH, WINDOW_HEIGHT);
        }
    }

    public void method_63588(Runnable task) {
        tasks.add(task);
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Host side: runs the tasks queued for the client thread, at the start of a tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}

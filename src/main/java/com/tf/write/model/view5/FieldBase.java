/*
 * Drives background formatting of one FormatContext on a daemon thread. Each loop waits on this
 * object's monitor until running is set and busy is clear, runs one step on the AWT event thread
 * through invokeAndWait, then sleeps a millisecond. setRunning and the static setBusy change those
 * flags under the monitor and notify; setBusy reaches the thread through a weak map keyed by
 * context. A step clears running once the context reports status 2 or throws, which parks the loop
 * again. interrupt sets dead and drops the map entry, ending run at the next check of dead or
 * through the caught InterruptedException.
 */
package com.tf.write.model.view5;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.tf.common.debug.DebugCategory;
import com.tf.common.debug.DebugLog;
import com.tf.common.util.ThreadUtils;

/**
 * The background formatter: formats one page per step on the event thread while running and not busy.
 */
public class FieldBase extends Thread {
    private static final Map<FormatContext, FieldBase> BY_CONTEXT = Collections.synchronizedMap(new WeakHashMap<>());

    private final FormatContext context;
    private boolean running;
    private boolean busy;
    /**
     * Volatile because step reads it on the event thread without taking the monitor.
     */
    private volatile boolean dead;

    public FieldBase(FormatContext context) {
        super("FormatThread");
        setDaemon(true);
        this.context = context;
        BY_CONTEXT.put(context, this);
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
        notifyAll();
    }

    /** Pauses (busy) or resumes the thread of a context. */
    public static void setBusy(FormatContext context, boolean busy) {
        FieldBase thread = BY_CONTEXT.get(context);
        if (thread != null) {
            synchronized (thread) {
                thread.busy = busy;
                thread.notifyAll();
            }
        }
    }

    @Override
    public void interrupt() {
        dead = true;
        BY_CONTEXT.remove(context);
        super.interrupt();
    }

    @Override
    public void run() {
        setPriority(ThreadUtils.getPriority());
        try {
            while (!dead) {
                synchronized (this) {
                    // Rechecked after each wake, since notifyAll fires for any flag change.
                    while (!dead && (!running || busy)) {
                        wait();
                    }
                }
                EventQueue.invokeAndWait(this::step);
                Thread.sleep(1);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            // disposed
        }
    }

    private void step() {
        if (dead) {
            return;
        }
        try {
            context.runBackground();
            if (context.getFormatStatus() == 2) {
                setRunning(false);
            }
        } catch (RuntimeException e) {
            DebugLog.error(DebugCategory.WRITE, "background format failed", e);
            setRunning(false);
        }
    }
}

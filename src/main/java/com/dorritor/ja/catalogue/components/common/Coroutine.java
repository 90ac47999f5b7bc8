/*
 * Coordinates the body thread and the callback threads through one monitor: resume, suspend,
 * interrupt and join are synchronized, and the wait in suspend releases the monitor so a callback
 * can resume or interrupt. setBody must be called before the first resume.
 */
package com.dorritor.ja.catalogue.components.common;

import androidx.annotation.NonNull;

/**
 * A one-shot body run on its own thread that turns chained asynchronous calls into straight-line
 * code: the body calls {@link #suspend()} after starting a request, and the request's callback
 * calls {@link #resume()} (or {@link #interrupt()} on failure). A resume that arrives before the
 * body suspends is kept, so the next suspend returns at once. After an interrupt, suspend does not
 * return: the body ends there.
 */
public final class Coroutine {

    /** Thrown out of suspend() after an interrupt; caught by the runner. */
    private static final class Aborted extends RuntimeException {
    }

    /**
     * Run by the thread that the first resume starts; a null body throws there.
     */
    private Runnable mBody;
    private Thread mThread;
    /**
     * A single permit, not a count: two resumes before one suspend let only one suspend through.
     */
    private boolean mPermit;
    private boolean mInterrupted;
    private boolean mFinished;

    private Coroutine() {
    }

    @NonNull
    public static Coroutine create() {
        return new Coroutine();
    }

    public void setBody(@NonNull Runnable body) {
        mBody = body;
    }

    /** The first call starts the body; later calls wake the body from suspend(). */
    public synchronized void resume() {
        // The first call only starts the thread and sets no permit.
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBody.run();
                    } catch (Aborted e) {
                        // interrupted: the later steps of the body are skipped
                    } finally {
                        // mFinished is set however the body ends, so join also returns after an
                        // exception.
                        synchronized (Coroutine.this) {
                            mFinished = true;
                            Coroutine.this.notifyAll();
                        }
                    }
                }
            }, "Coroutine");
            mThread.start();
            return;
        }
        mPermit = true;
        notifyAll();
    }

    /** Blocks the body until the next resume(); never returns after an interrupt(). */
    public synchronized void suspend() {
        // Loops so that a wake-up with neither a resume nor an interrupt waits again.
        while (!mPermit && !mInterrupted) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting for resume or interrupt
            }
        }
        if (mInterrupted) {
            throw new Aborted();
        }
        // Uses up the permit, so the next suspend waits for a new resume.
        mPermit = false;
    }

    /** Aborts the body at its current or next suspend(). */
    public synchronized void interrupt() {
        mInterrupted = true;
        notifyAll();
    }

    /** Waits until the body has finished or was interrupted. */
    public synchronized void join() {
        // Returns at once when the body was never started.
        while (mThread != null && !mFinished) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
    }
}

package com.obvora.core.bot;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Where the opponents think for the server: a few threads for slow work, and
 * past the queue you say no.
 */
public final class BotExecutor {

    /** How many searches may wait. Past it a move is not taken for anyone. */
    public static final int QUEUE = 16;

    /** A spare thread goes away once nothing is thinking for this long. */
    public static final int IDLE_SECONDS = 30;

    /** The one executor for the server: at most two threads, leaving a processor free where it can. */
    public static final BotExecutor SHARED = new BotExecutor(Math.max(1,
            Math.min(2, Runtime.getRuntime().availableProcessors() - 1)), QUEUE);

    private final ThreadPoolExecutor pool;

    public BotExecutor(int threads, int queue) {
        AtomicInteger made = new AtomicInteger();
        // Core and maximum are equal, so at most `threads` searches run and at most `queue` wait.
        // Anything beyond that is rejected rather than started.
        this.pool = new ThreadPoolExecutor(threads, threads,
                IDLE_SECONDS, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue),
                work -> {
                    Thread thread = new Thread(work,
                            "ObvoRa bot " + made.incrementAndGet());
                    // Daemon threads do not keep the JVM alive at shutdown.
                    thread.setDaemon(true);
                    // One step below normal priority, so searches give way to the rest of the
                    // server.
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                });
        // Core threads also end after IDLE_SECONDS idle, so a quiet server holds no bot threads at
        // all.
        pool.allowCoreThreadTimeOut(true);
    }

    /**
     * Hands a search to the pool, or hands it back: {@code null} means the queue
     * is full and the caller must move on to saying no.
     */
    public Job submit(Supplier<Bots.Choice> work) {
        Job job = new Job(work, pool);
        try {
            // The Job is returned only after its future is set, so the caller's cancel() has
            // something to act on.
            job.future = pool.submit(job::run);
            return job;
        } catch (RejectedExecutionException full) {
            // Rejected work never runs. The caller gets no Job to poll.
            return null;
        }
    }

    /**
     * One move's worth of thinking, watched from outside: finished or not,
     * broken or not, and given up on if it takes too long — whether it had
     * started or was still waiting its turn.
     */
    public static final class Job {
        private final Supplier<Bots.Choice> work;
        private final ThreadPoolExecutor pool;
        private final long submittedNanos = System.nanoTime();
        private volatile long startedNanos;
        private volatile boolean started;
        private volatile Bots.Choice result;
        private volatile Throwable failure;
        private volatile boolean finished;
        private volatile Future<?> future;

        private Job(Supplier<Bots.Choice> work, ThreadPoolExecutor pool) {
            this.work = work;
            this.pool = pool;
        }

        private void run() {
            // The start time is written before `started`. With both fields volatile, a reader that
            // sees started as true also sees that time.
            startedNanos = System.nanoTime();
            started = true;
            try {
                Bots.Choice answer = work.get();
                if (answer == null) {
                    throw new IllegalStateException("the bot gave no answer");
                }
                result = answer;
            } catch (Throwable fault) {
                // One bot's mistake must not take the whole server down with it.
                failure = fault;
            } finally {
                // `finished` is written last, so once done() is true, result and failure are
                // already visible. Until then both getters return null.
                finished = true;
            }
        }

        public boolean done() {
            return finished;
        }

        /** The answer, or {@code null} while not finished or after a failure. */
        public Bots.Choice result() {
            return finished ? result : null;
        }

        public Throwable failure() {
            return finished ? failure : null;
        }

        /**
         * Too long, from whichever end it has reached. {@code waitMillis} bounds
         * the time queued; {@code thinkMillis + graceMillis} bounds the search.
         */
        public boolean overdue(long thinkMillis, long graceMillis, long waitMillis) {
            if (finished) {
                return false;
            }
            long now = System.nanoTime();
            // A job still queued is judged only against waitMillis, counted from submission.
            if (!started) {
                return now - submittedNanos > TimeUnit.MILLISECONDS.toNanos(waitMillis);
            }
            // Once running, the clock restarts. For example, think 300 and grace 200 make it
            // overdue 500 ms after it started.
            return now - startedNanos > TimeUnit.MILLISECONDS.toNanos(thinkMillis + graceMillis);
        }

        /**
         * Best effort: a running search cannot be stopped, only a queued one.
         */
        public void cancel() {
            Future<?> queued = future;
            if (queued != null) {
                // false: a search already running is never interrupted.
                queued.cancel(false);
                if (queued instanceof Runnable task) {
                    // Removing the task from the queue frees its slot for other work straight
                    // away.
                    pool.remove(task);
                }
            }
        }
    }
}

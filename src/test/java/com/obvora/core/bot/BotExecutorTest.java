/*
 * Tests BotExecutor, which runs bot jobs on worker threads and hands back either a Choice or the
 * exception thrown. With (1, 1), one job runs while one waits, and a further submit returns null.
 * A waiting job can be asked whether it is overdue, and cancelling it frees its place and keeps it
 * from running. await polls done every 5 ms for about 2.5 s and does not fail on timeout; the
 * assertions after it catch a job that never finished.
 */
package com.obvora.core.bot;

import com.obvora.core.game.Move;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BotExecutorTest {

    private static void await(BotExecutor.Job job) throws InterruptedException {
        for (int i = 0; i < 500 && !job.done(); i++) {
            Thread.sleep(5);
        }
    }

    @Test
    void aJobHandsBackItsResultOrItsFault() throws InterruptedException {
        BotExecutor executor = new BotExecutor(1, 4);
        Bots.Choice choice = new Bots.Choice(Move.PASS, null);
        // Each job has exactly one of result or failure set.
        BotExecutor.Job good = executor.submit(() -> choice);
        BotExecutor.Job bad = executor.submit(() -> { throw new IllegalStateException("broken"); });
        await(good);
        await(bad);
        assertSame(choice, good.result());
        assertNull(good.failure());
        assertEquals("broken", bad.failure().getMessage());
        assertNull(bad.result());
    }

    @Test
    void aFullQueueSaysNoAndAQueuedJobIsOverdueAndCancellable() throws InterruptedException {
        BotExecutor executor = new BotExecutor(1, 1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean ran = new AtomicBoolean();
        BotExecutor.Job running = executor.submit(() -> {
            try {
                // The job blocks on the latch, so it keeps the only worker busy until release is
                // counted down.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new Bots.Choice(Move.PASS, null);
        });
        // Spins until overdue reports true for the running job under these arguments, and only
        // then submits the second job.
        while (!running.overdue(0, 0, Long.MAX_VALUE / 2_000_000)) {
            Thread.sleep(1);
        }
        BotExecutor.Job queued = executor.submit(() -> {
            ran.set(true);
            return new Bots.Choice(Move.PASS, null);
        });
        // The worker is busy and the one queue slot is taken, so this submit is refused.
        assertNull(executor.submit(() -> new Bots.Choice(Move.PASS, null)));
        Thread.sleep(2);
        // Only the third argument differs between these two checks: after the 2 ms sleep, 1 gives
        // overdue and 60_000 does not.
        assertTrue(queued.overdue(1_000, 1_000, 1));
        assertFalse(queued.overdue(1_000, 1_000, 60_000));

        queued.cancel();
        // The cancelled job freed its slot.
        BotExecutor.Job after = executor.submit(() -> new Bots.Choice(Move.PASS, null));
        // Releasing the first job lets the worker reach the job submitted after the cancel.
        release.countDown();
        await(after);
        assertTrue(after.done());
        // The cancelled job's body never ran.
        assertFalse(ran.get());
    }
}

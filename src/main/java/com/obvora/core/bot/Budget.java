package com.obvora.core.bot;

/**
 * How much an opponent may think: either a number of positions or a wall-clock
 * deadline.
 *
 * <p>A node budget reproduces exactly across machines; a time budget is a
 * deadline and is not reproducible.</p>
 */
public final class Budget {

    private final long nodes;
    private final long deadlineNanos;

    private Budget(long nodes, long deadlineNanos) {
        this.nodes = nodes;
        this.deadlineNanos = deadlineNanos;
    }

    /** A deterministic budget: exactly this much search, on any machine. */
    public static Budget nodes(long nodes) {
        // A node count of zero or below becomes 1.
        return new Budget(Math.max(1, nodes), Long.MAX_VALUE);
    }

    /** As much as fits in {@code millis} of wall-clock time from now. */
    public static Budget millis(long millis) {
        // Negative millis count as 0. Nodes are unlimited, so only the clock ends a time budget.
        return new Budget(Long.MAX_VALUE, System.nanoTime() + Math.max(0, millis) * 1_000_000L);
    }

    /**
     * Whether a search that has looked at {@code nodesSearched} positions has
     * spent it.
     */
    public boolean spent(long nodesSearched) {
        // Subtracting before comparing stays correct across nanoTime wrap-around. Long.MAX_VALUE
        // marks a budget with no deadline.
        return nodesSearched >= nodes
                || deadlineNanos != Long.MAX_VALUE
                && System.nanoTime() - deadlineNanos >= 0;
    }
}

package com.obvora.core.bot;

import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Iterative-deepening alpha-beta search with quiescence, bounded by a node budget.
 *
 * <p>EASY ranks moves by a small settling search and sometimes slips to a
 * weaker move; NORMAL searches to {@link #NORMAL_DEPTH}; HARD searches until
 * the result is proven, the tree is seen whole or {@link #MAX_DEPTH} is reached.
 *
 * <p>Move ordering and tactical moves come from the supplied {@link Evaluation}.
 */
public final class SearchBot implements Bot {

    /** Score of a win; proven scores are reduced by the ply at which the game ends. */
    public static final int WIN = 1_000_000;
    /**
     * Scores at or beyond this magnitude are proven outcomes. Evaluations are
     * clamped inside it, so only finished games reach it.
     */
    private static final int PROVEN = 990_000;

    /** Depth limit for HARD. */
    private static final int MAX_DEPTH = 64;

    /** Search depth for NORMAL. */
    public static final int NORMAL_DEPTH = 4;

    /** Extra plies allowed for tactical moves after nominal depth is exhausted. */
    private static final int MAX_QUIESCENCE = 8;

    /** Chance in ten that EASY plays the second or third best move instead of the best. */
    private static final int EASY_SLIPS = 4;

    /** Node budget for EASY's settling search. */
    static final int EASY_FORCED_NODES = 200;

    /** Game-specific scoring and move selection for the search. */
    public interface Evaluation {
        /** Score of {@code state} from {@code perspective}'s side. */
        int evaluate(GameState state, Player perspective);

        /**
         * The moves to search, best first. Defaults to all legal moves; an empty
         * list also falls back to them.
         */
        default List<Move> candidates(GameState state) {
            return state.legalMoves();
        }

        /**
         * The moves worth searching past the horizon. Defaults to none, which
         * turns quiescence off.
         */
        default List<Move> noisy(GameState state) {
            return List.of();
        }
    }

    private final Evaluation evaluation;

    public SearchBot(Evaluation evaluation) {
        this.evaluation = evaluation;
    }

    @Override
    public Move choose(GameState state, Player seat, BotLevel level, Rng rng, Budget budget) {
        // The throw comes before any ordering is asked for, so Evaluation.candidates never sees a
        // position with no legal move.
        List<Move> legal = state.legalMoves();
        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + seat);
        }
        List<Move> candidates = evaluation.candidates(state);
        // An empty ordering falls back to every legal move.
        if (candidates.isEmpty()) {
            candidates = legal;
        }
        // A single candidate is played without searching; past this point there are always at
        // least two.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        return level == BotLevel.EASY
                ? easy(state, candidates, rng) : new Search(evaluation, budget).best(state, candidates, rng,
                level == BotLevel.NORMAL ? NORMAL_DEPTH : MAX_DEPTH);
    }

    /**
     * Ranks each move by its outcome or a {@linkplain Search#settle settled}
     * score under a small node budget, plays the best, and {@link #EASY_SLIPS}
     * times in ten slips to the second or third best.
     */
    private Move easy(GameState state, List<Move> candidates, Rng rng) {
        // The shuffle decides the order of equal scores, since the sort below is stable.
        var pool = new ArrayList<>(candidates);
        for (int i = pool.size() - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            Move t = pool.get(i);
            pool.set(i, pool.get(j));
            pool.set(j, t);
        }
        Player p = state.toMove();
        // One Search serves every candidate and its node count is never reset, so the 200 nodes
        // are shared by all of them; once it stops, the remaining moves get the plain evaluation.
        Search quick = new Search(evaluation, Budget.nodes(EASY_FORCED_NODES));
        int[] rank = new int[pool.size()];
        Integer[] order = new Integer[pool.size()];
        for (int i = 0; i < pool.size(); i++) {
            GameState next = state.apply(pool.get(i));
            GameStatus s = next.status();
            // Both branches score from the mover's side; a move that ends the game is scored at
            // ply 1, so an immediate win is 999_999.
            rank[i] = s.isOver() ? outcome(s, p, 1) : quick.settle(next, p);
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Integer.compare(rank[b], rank[a]));
        // No slip when the best move is a proven win.
        int pick = 0;
        // rng.nextInt(10) < 4 gives a slip four times in ten.
        if (rank[order[0]] < PROVEN && rng.nextInt(10) < EASY_SLIPS) {
            // The slip drops one or two places, capped at the last move; with two candidates it is
            // always the second.
            pick = Math.min(pool.size() - 1, 1 + rng.nextInt(2));
            // Never slip into a proven loss.
            if (rank[order[pick]] <= -PROVEN) {
                pick = 0;
            }
        }
        return pool.get(order[pick]);
    }

    /** The evaluation clamped inside the proven band, so only finished games count as proven. */
    private static int evaluate(Evaluation evaluation, GameState state, Player perspective) {
        // Clamps to ±989_999, one inside PROVEN, so a heuristic score never passes for a proven
        // one.
        return Math.max(-(PROVEN - 1), Math.min(PROVEN - 1, evaluation.evaluate(state, perspective)));
    }

    /** The proven score of a finished game, nearer wins and farther losses. */
    static int outcome(GameStatus status, Player perspective, int ply) {
        // A game whose winners include the perspective is a win even when shared; no winners is a
        // draw at 0. A win at ply 3 scores 999_997, above one at ply 5.
        return status.winners().contains(perspective) ? WIN - ply
                : status.winners().isEmpty() ? 0 : -(WIN - ply);
    }

    /** One search: its node count, whether the budget stopped it and whether a line reached the horizon. */
    private static final class Search {

        private final Evaluation evaluation;
        private final Budget budget;
        private long nodes;
        private boolean stopped;
        private boolean horizon;

        Search(Evaluation evaluation, Budget budget) {
            this.evaluation = evaluation;
            this.budget = budget;
        }

        Move best(GameState state, List<Move> candidates, Rng rng, int maxDepth) {
            Player me = state.toMove();
            // A legal fallback so that an already-spent budget cannot return null.
            List<Move> order = new ArrayList<>(candidates);
            // Candidates are never empty here, since choose only searches two or more.
            List<Move> settled = List.of(order.get(0));

            // Iterative deepening; each pass orders the moves by the previous pass's scores.
            for (int depth = 1; depth <= maxDepth; depth++) {
                horizon = false;
                // The bound for the first move; it lies outside every outcome, which stays within
                // ±(WIN - 1).
                int alpha = -WIN - 1;
                List<Move> optimal = new ArrayList<>();
                int[] scores = new int[order.size()];
                Arrays.fill(scores, Integer.MIN_VALUE);
                for (int i = 0; i < order.size(); i++) {
                    // Once a best exists the bound is lowered by one, so equal scores are found exactly.
                    int bar = optimal.isEmpty() ? alpha : alpha - 1;
                    int value = child(state, me, order.get(i), depth - 1, bar, WIN + 1, 1);
                    if (stopped) {
                        break;
                    }
                    scores[i] = value;
                    // Ties with the best are collected; a lower value is only a fail-low bound and
                    // is dropped, though its score still feeds the reorder.
                    if (!optimal.isEmpty() && value <= alpha) {
                        if (value == alpha) {
                            optimal.add(order.get(i));
                        }
                    } else {
                        alpha = value;
                        optimal.clear();
                        optimal.add(order.get(i));
                    }
                }
                if (stopped) {
                    // An unfinished pass is trusted only on the first depth or when its
                    // leader differs from the previous pass's best; otherwise the last
                    // completed pass decides.
                    Move leader = optimal.isEmpty() ? null : optimal.get(0);
                    // Moves run in the previous pass's best-first order, so a leader other than
                    // order.get(0) has already scored above that move at the new depth.
                    if (leader != null && (depth == 1 || leader != order.get(0))) {
                        return leader;
                    }
                    break;
                }
                settled = optimal;
                // Stop on a proven score, or when no line reached the horizon, since a
                // deeper pass would see the same tree.
                if (Math.abs(alpha) >= PROVEN || !horizon) {
                    break;
                }
                // Only completed passes reorder, so the Integer.MIN_VALUE fillers never reach the
                // sort.
                order = reorder(order, scores);
            }
            // Equal bests are chosen between by the rng, so a repeated position need not get the
            // same move.
            return settled.size() == 1 ? settled.get(0) : settled.get(rng.nextInt(settled.size()));
        }

        /** Best first; the sort is stable, so ties keep their order. */
        private static List<Move> reorder(List<Move> order, int[] scores) {
            Integer[] index = new Integer[order.size()];
            for (int i = 0; i < index.length; i++) {
                index[i] = i;
            }
            Arrays.sort(index, (a, b) -> Integer.compare(scores[b], scores[a]));
            List<Move> ordered = new ArrayList<>(order.size());
            for (int i : index) {
                ordered.add(order.get(i));
            }
            return ordered;
        }

        /**
         * Score of {@code next} from {@code mover}'s side. When every legal move
         * there is noisy, the position is resolved by quiescence first; if the
         * budget runs out, the plain evaluation is used.
         */
        int settle(GameState next, Player mover) {
            var noisy = evaluation.noisy(next);
            // A stop left by an earlier call on this Search also skips quiescence here.
            if (!stopped && !noisy.isEmpty() && noisy.size() == next.legalMoves().size()) {
                int q = quiesce(next, -WIN - 1, WIN + 1, 1, 0);
                if (!stopped) {
                    // q is from the side to move in next, which may still be the mover.
                    return next.toMove() == mover ? q : -q;
                }
            }
            return evaluate(evaluation, next, mover);
        }

        /** One move's score. A child that still holds the move is the same player's, not the opponent's. */
        private int child(GameState state, Player me, Move move, int depth, int alpha, int beta, int ply) {
            GameState next = state.apply(move);
            // The node is counted and the budget checked before the status, so reaching a finished
            // game also costs a node.
            nodes += 1L;
            if (budget.spent(nodes)) {
                stopped = true;
                // This 0 is never used as a score; every caller checks stopped first.
                return 0;
            }
            GameStatus status = next.status();
            if (status.isOver()) {
                return outcome(status, me, ply);
            }
            // When the same player moves again the window passes through unchanged; otherwise it
            // is negated and swapped.
            return next.toMove() == me ? search(next, depth, alpha, beta, ply) : -search(next, depth, -beta, -alpha, ply);
        }

        /**
         * Negamax with alpha-beta pruning. The return is from the perspective of
         * the player to move in {@code state}, which {@link GameState#toMove()}
         * already encodes, so there is no seat to thread through.
         */
        private int search(GameState state, int depth, int alpha, int beta, int ply) {
            if (depth <= 0) {
                // Records that this pass hit its depth limit; best uses it to tell whether a
                // deeper pass could change anything.
                horizon = true;
                return quiesce(state, alpha, beta, ply, 0);
            }
            Player me = state.toMove();
            List<Move> moves = evaluation.candidates(state);
            // As in choose, an empty ordering falls back to every legal move.
            if (moves.isEmpty()) {
                moves = state.legalMoves();
            }
            int best = -WIN - 1;
            for (Move move : moves) {
                int value = child(state, me, move, depth - 1, alpha, beta, ply + 1);
                if (stopped) {
                    return 0;
                }
                if (value > best) {
                    best = value;
                    alpha = Math.max(alpha, value);
                    // Fail-soft: the returned best may lie outside the window.
                    if (alpha >= beta) {
                        break; // cutoff
                    }
                }
            }
            return best;
        }

        /**
         * Searches the noisy moves past the horizon, at most {@link #MAX_QUIESCENCE}
         * plies deep, from the perspective of the player to move.
         */
        private int quiesce(GameState state, int alpha, int beta, int ply, int deep) {
            Player me = state.toMove();
            int stand = evaluate(evaluation, state, me);
            if (deep >= MAX_QUIESCENCE) {
                return stand;
            }
            List<Move> noisy = evaluation.noisy(state);
            if (noisy.isEmpty()) {
                return stand;
            }
            // When every legal move is noisy the player cannot stand pat, so the
            // static score is no bound.
            int best;
            if (noisy.size() == state.legalMoves().size()) {
                best = -WIN - 1;
            } else if (stand >= beta) {
                return stand;
            } else {
                best = stand;
                alpha = Math.max(alpha, stand);
            }
            for (Move move : noisy) {
                GameState next = state.apply(move);
                nodes += 1L;
                if (budget.spent(nodes)) {
                    stopped = true;
                    return 0;
                }
                GameStatus status = next.status();
                int value;
                if (status.isOver()) {
                    // Wins found in quiescence are still ply-adjusted, so nearer ones rank higher.
                    value = outcome(status, me, ply + 1);
                } else if (next.toMove() == me) {
                    value = quiesce(next, alpha, beta, ply + 1, deep + 1);
                } else {
                    value = -quiesce(next, -beta, -alpha, ply + 1, deep + 1);
                }
                if (stopped) {
                    return 0;
                }
                if (value > best) {
                    best = value;
                    alpha = Math.max(alpha, value);
                    if (alpha >= beta) {
                        break;
                    }
                }
            }
            return best;
        }
    }
}

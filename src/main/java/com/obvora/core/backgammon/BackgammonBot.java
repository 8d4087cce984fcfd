package com.obvora.core.backgammon;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Backgammon bot. It samples one full state from the view it sees, scores every legal move
 * by a static evaluation and, above the easy level, plays the rest of its own turn out within
 * the budget.
 *
 * <p>Positions are scored by the pip-count race plus, while the sides are still in contact,
 * made points, runs of points, men on the bar and the expected cost of blots being hit. The
 * easy level sometimes picks the second or third best move.</p>
 */
public final class BackgammonBot implements Bot {
    /** The shared stateless instance. */
    public static final BackgammonBot BOT = new BackgammonBot();

    /**
     * Score of a finished game; it outweighs any positional score, so a won ending always ranks
     * first.
     */
    private static final int WIN = 1_000_000;

    /** Score per pip of race advantage. */
    private static final int PIP = 10;

    /** Easy level: how often (out of ten) a lesser candidate is picked over the best. */
    private static final int EASY_SLIPS = 4;

    private BackgammonBot() {}

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = view.legalMoves();
        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + seat);
        }

        // A forced move is returned before sampling, so no random draws are spent on it.
        if (legal.size() == 1) {
            return legal.get(0);
        }

        BackgammonState full = BackgammonDeterminizer.sample(view, seat, rng);

        List<Move> moves = new ArrayList<>(legal);

        // Fisher-Yates shuffle. The stable sort below keeps equal scores in this order, so ties
        // are broken at random.
        for (int i = moves.size() - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            Move swap = moves.get(i);

            moves.set(i, moves.get(j));
            moves.set(j, swap);
        }

        int[] scores = new int[moves.size()];
        BackgammonState[] next = new BackgammonState[moves.size()];

        for (int i = 0; i < moves.size(); i++) {
            next[i] = full.apply(moves.get(i));
            scores[i] = evaluate(next[i], seat);
        }

        // The easy level ranks moves only by the position right after each one.
        if (level != BotLevel.EASY) {
            new Turn(seat, budget).playOut(next, scores);
        }

        Integer[] order = new Integer[moves.size()];

        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }

        Arrays.sort(order, (a, b) -> Integer.compare(scores[b], scores[a]));

        int pick = 0;

        // The easy level never slips away from a winning move. With two candidates the slip is
        // always the second one; with more it is the second or third.
        if (level == BotLevel.EASY && scores[order[0]] < WIN && rng.nextInt(10) < EASY_SLIPS) {
            pick = Math.min(moves.size() - 1, 1 + rng.nextInt(2));
        }

        return moves.get(order[pick]);
    }

    /** Plays the rest of the seat's own turn out; positions where the turn has ended are evaluated. */
    private static final class Turn {
        private final Player seat;
        private final Budget budget;
        /**
         * Scores by encoded position, shared by all candidates of one call. It holds both mid-turn
         * positions and turn endings.
         */
        private final Map<String, Integer> known = new HashMap<>();

        /**
         * Moves expanded so far across the whole turn, checked against the budget.
         */
        private long nodes;
        private boolean stopped;

        Turn(Player seat, Budget budget) {
            this.seat = seat;
            this.budget = budget;
        }

        void playOut(BackgammonState[] next, int[] scores) {
            for (int i = 0; i < next.length && !stopped; i++) {
                // Only candidates after which the seat still has dice to play are deepened; the
                // rest keep their static score.
                if (next[i].toMove() == seat && !next[i].status().isOver()) {
                    int best = best(next[i]);

                    // Integer.MIN_VALUE means nothing was scored before the budget ran out, so the
                    // static score stays.
                    if (best != Integer.MIN_VALUE) {
                        scores[i] = best;
                    }
                }
            }
        }

        /**
         * Best evaluation reachable by finishing the seat's turn; memoised per position.
         * Returns {@link Integer#MIN_VALUE} if the budget runs out before any ending is scored.
         */
        private int best(BackgammonState state) {
            String key = state.encode();
            Integer value = known.get(key);

            if (value != null) {
                return value;
            }

            int best = Integer.MIN_VALUE;

            for (Move move : state.legalMoves()) {
                // Checked before each child. Once the budget is spent, every level unwinds at once
                // with its best so far.
                if (budget.spent(++nodes)) {
                    stopped = true;
                    // The partial maximum is returned but never stored, so the memo holds only
                    // complete results.
                    return best;
                }

                BackgammonState child = state.apply(move);

                // While it is still this seat's turn, recurse. Otherwise the turn or the game has
                // ended and the position is scored statically.
                if (child.toMove() == seat && !child.status().isOver()) {
                    best = Math.max(best, best(child));

                    if (stopped) {
                        return best;
                    }
                } else {
                    String end = child.encode();
                    Integer ended = known.get(end);

                    if (ended == null) {
                        ended = evaluate(child, seat);
                        known.put(end, ended);
                    }

                    best = Math.max(best, ended);
                }
            }

            known.put(key, best);
            return best;
        }
    }

    /**
     * Positive favours {@code seat}: the pip race, and, unless the sides have passed each other,
     * made points and runs of them, a penalty for stacking, men on the bar weighed by the
     * blocking home board, and the expected loss from blots being hit.
     */
    static int evaluate(BackgammonState state, Player seat) {
        Player other = seat.other();

        if (state.status().isOver()) {
            return state.status().winners().contains(seat) ? WIN : -WIN;
        }

        // Indexes are from the seat's side: its men run from 25 (its bar) down to 1, the
        // opponent's from 0 (their bar) up to 24. The seat's home is 1-6, theirs 19-24.
        int[] mine = new int[26];
        int[] theirs = new int[26];

        for (int point = 1; point <= 24; point++) {
            int square = BackgammonState.squareOf(point);
            Piece piece = state.pieceAt(square);

            if (piece != null) {
                int index = seat == Player.ONE ? point : 25 - point;

                (piece.owner() == seat ? mine : theirs)[index] = state.countAt(square);
            }
        }

        mine[25] = state.onBar(seat);
        theirs[0] = state.onBar(other);

        // For example, an opponent on 150 pips against the seat's 140 gives +100.
        int score = PIP * (state.pipCount(other) - state.pipCount(seat));

        int back = 0;

        // back is the seat's rearmost man and front the opponent's; 0 and 25 stand for no men
        // left.
        for (int i = 25; i >= 1; i--) {
            if (mine[i] > 0) {
                back = i;
                break;
            }
        }

        int front = 25;

        for (int i = 0; i <= 24; i++) {
            if (theirs[i] > 0) {
                front = i;
                break;
            }
        }

        // No contact left: a pure race.
        if (back <= front) {
            return score;
        }

        int run = 0;
        int homePoints = 0;

        for (int i = 1; i <= 24; i++) {
            if (mine[i] >= 2) {
                // Made points: the 4 and 5 points 40, other home points 30, point 7 30, points in
                // the opponent's home 20, elsewhere 12.
                score += i <= 6 ? (i == 4 || i == 5 ? 40 : 30)
                        : i == 7 ? 30 : i >= 19 ? 20 : 12;
                homePoints += i <= 6 ? 1 : 0;

                // Runs pay from the second made point on, so three in a row add 16 + 24.
                if (++run >= 2) {
                    score += 8 * run;
                }
            } else {
                run = 0;
            }

            // Stacking above three is penalised: five men on a point cost 8.
            if (mine[i] > 3) {
                score -= 4 * (mine[i] - 3);
            }
        }

        int theirHome = 0;

        for (int i = 19; i <= 24; i++) {
            theirHome += theirs[i] >= 2 ? 1 : 0;
        }

        // Each man on the bar costs 60 plus 15 per home point blocking him; with four points made,
        // that is 120 each.
        score += theirs[0] * (60 + 15 * homePoints);
        score -= mine[25] * (60 + 15 * theirHome);
        score -= expectedLoss(mine, theirs);

        return score;
    }

    /**
     * The expected cost of this seat's blots being hit over the 36 equally likely rolls; each
     * roll counts its most costly hit, weighed by the pips the hit blot would lose.
     */
    private static int expectedLoss(int[] mine, int[] theirs) {
        // Only single men on the board count; the bar is not a blot.
        List<Integer> blots = new ArrayList<>();

        for (int i = 1; i <= 24; i++) {
            if (mine[i] == 1) {
                blots.add(i);
            }
        }

        if (blots.isEmpty()) {
            return 0;
        }

        List<Integer> shooters = new ArrayList<>();

        // Men on the bar must enter first, so then only the bar shoots.
        if (theirs[0] > 0) {
            shooters.add(0);
        } else {
            for (int j = 1; j <= 24; j++) {
                if (theirs[j] > 0) {
                    shooters.add(j);
                }
            }
        }

        // With two or more men on the bar, both dice go to entering.
        boolean entering = theirs[0] >= 2;
        int total = 0;

        // There are 21 distinct rolls; non-doubles count twice, making 36.
        for (int a = 1; a <= 6; a++) {
            for (int b = a; b <= 6; b++) {
                int worst = 0;

                for (int blot : blots) {
                    if (hits(mine, shooters, blot, a, b, entering)) {
                        // A blot at index i sent back to 25 loses 25 - i pips at PIP each, plus
                        // 80; a blot on 6 costs 270.
                        worst = Math.max(worst, 10 * (25 - blot) + 80);
                    }
                }

                total += worst * (a == b ? 1 : 2);
            }
        }

        // Rounded down.
        return total / 36;
    }

    /**
     * Whether an opposing checker can reach {@code blot} with the roll {@code a}, {@code b}: by a
     * single die, by both dice through an open intermediate point, or, on doubles, by stepping
     * over open points. With two or more men on the bar only single-die hits count.
     */
    private static boolean hits(
            int[] mine, List<Integer> shooters, int blot, int a, int b, boolean entering) {
        for (int s : shooters) {
            // Opponent men move upward, so only shooters below the blot can reach it.
            int gap = blot - s;

            if (gap <= 0) {
                continue;
            }

            if (a != b) {
                if (gap == a || gap == b) {
                    return true;
                }

                // The combined move must touch down on an intermediate point the seat has not
                // made.
                if (!entering && gap == a + b
                        && (open(mine, s + a) || open(mine, s + b))) {
                    return true;
                }

                continue;
            }

            // Doubles move up to four times. Each landing must be open, and a blocked point ends
            // the chain.
            int steps = entering ? 1 : 4;

            for (int k = 1; k <= steps; k++) {
                if (!open(mine, s + a * k)) {
                    break;
                }

                if (s + a * k == blot) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean open(int[] mine, int index) {
        // Off-board indexes count as blocked; a single man of the seat leaves a point open.
        return index >= 1 && index <= 24 && mine[index] < 2;
    }
}

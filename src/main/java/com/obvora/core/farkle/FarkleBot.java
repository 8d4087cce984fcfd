/*
 * Chooses between banking and rolling on in Farkle by comparing each legal move against a table of
 * expected turn points built once in the static initializer. The initializer enumerates every
 * distinct throw of one to FarkleState.DICE dice with its probability (via throwsOf and
 * arrangements) and records the best score for each count of dice kept. It then fills ROLL from
 * high risk down, so each entry can read the higher-risk states it leads to through onward. choose
 * values a bank as the points it secures and a roll as rollOn's table value, sorts the moves by
 * that value, and on easy level sometimes slips to a close runner-up.
 */
package com.obvora.core.farkle;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Probability-aware Farkle bot. A precomputed table of expected points over turn risk and active dice decides
 * between banking and rolling on.
 */
public final class FarkleBot implements Bot {

    /** Shared singleton. */
    public static final FarkleBot BOT = new FarkleBot();

    /**
     * On easy level a slip happens when rng.nextInt(10) falls below this, and only to a move whose
     * value is within EASY_MARGIN points of the best.
     */
    private static final int EASY_SLIPS = 4;
    private static final double EASY_MARGIN = 150.0;
    /**
     * Risks above MAX_RISK bypass the table: onward treats them as banked and rollOn values them
     * just under banking; STEP is the risk granularity of the table index.
     */
    private static final int MAX_RISK = 20_000;
    private static final int STEP = 50;

    /** [entered][active dice][risk / STEP] → expected points from rolling in that state. */
    private static final double[][][] ROLL = new double[2][7][MAX_RISK / STEP + 1];

    static {
        // For each distinct throw of n dice, best.get(n) holds the highest score for each count of
        // kept dice, and chance.get(n) holds that throw's probability at the same index; index 0
        // stays empty so the lists line up with dice counts.
        List<List<int[]>> best = new ArrayList<>();
        List<List<Double>> chance = new ArrayList<>();
        for (int n = 0; n <= FarkleState.DICE; n++) {
            List<int[]> values = new ArrayList<>();
            List<Double> odds = new ArrayList<>();
            if (n > 0) {
                // Passing first = 1 keeps faces non-decreasing, so each multiset is visited once
                // and then weighted by its number of orderings.
                throwsOf(n, new int[n], 0, 1, values, odds);
            }
            best.add(values);
            chance.add(odds);
        }
        for (int entered = 0; entered < 2; entered++) {
            // Risk runs downward because onward reads entries at risk plus a positive score, and
            // those must already be filled; a throw that scores nothing leaves after at 0, which
            // is the value of a bust.
            for (int risk = MAX_RISK; risk >= 0; risk -= STEP) {
                for (int n = 1; n <= FarkleState.DICE; n++) {
                    double total = 0.0;
                    List<int[]> all = best.get(n);
                    for (int t = 0; t < all.size(); t++) {
                        int[] byUsed = all.get(t);
                        double after = 0.0;
                        for (int used = 1; used <= n; used++) {
                            if (byUsed[used] <= 0) {
                                continue;
                            }
                            // Keeping every die means all dice scored, so the next roll uses the
                            // full DICE again.
                            int active = used == n ? FarkleState.DICE : n - used;
                            // The kept count is chosen by its onward value, not by its raw score.
                            after = Math.max(after, onward(entered == 1, active, risk + byUsed[used]));
                        }
                        total += chance.get(n).get(t) * after;
                    }
                    ROLL[entered][n][risk / STEP] = total;
                }
            }
        }
    }

    private FarkleBot() {
    }

    @Override
    public Move choose(GameState state, Player player, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = state.legalMoves();
        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + player);
        }
        // A single option needs no evaluation, and states other than FarkleState give no table
        // inputs.
        if (legal.size() == 1 || !(state instanceof FarkleState f)) {
            return legal.get(0);
        }
        int score = f.score(player);
        boolean entered = score >= FarkleState.ENTRY;
        int lead = 0;
        for (int i = 0; i < f.players(); i++) {
            if (i != player.ordinal()) {
                lead = Math.max(lead, f.score(Player.of(i)));
            }
        }
        // When finalStarter is non-negative, a bank is worth 40,000 plus the turn points only if
        // it passes the best opponent score, else -1, so any roll outranks a bank that loses.
        boolean beat = f.finalStarter() >= 0;
        int[] dice = f.dice();
        List<Double> value = new ArrayList<>();
        for (Move move : legal) {
            int kept = move.to();
            // risk is the unbanked turn total including the dice this move keeps; active counts
            // the active dice left unkept.
            int risk = f.turnScore() + FarkleState.scoreDice(dice, kept);
            int active = Integer.bitCount(f.activeDiceMask() & ~kept);
            if ("bank".equals(move.promotion())) {
                value.add(!beat ? risk : score + risk > lead ? 40_000.0 + risk : -1.0);
            } else {
                if (active == 0) {
                    active = FarkleState.DICE;
                }
                value.add(rollOn(entered, active, risk));
            }
        }
        Integer[] order = new Integer[legal.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Best estimate first.
        Arrays.sort(order, (a, b) -> Double.compare(value.get(b), value.get(a)));
        int choice = 0;
        // Example: best 500 and alternative 400 differ by 100, which is at most 150, so a slip
        // picks the alternative; alt is 1 or 2, capped at the last index.
        if (level == BotLevel.EASY && order.length > 1 && rng.nextInt(10) < EASY_SLIPS) {
            int alt = Math.min(order.length - 1, 1 + rng.nextInt(2));
            if (value.get(order[0]) - value.get(order[alt]) <= EASY_MARGIN) {
                choice = alt;
            }
        }
        return legal.get(order[choice]);
    }

    private static double rollOn(boolean entered, int active, int risk) {
        // Past MAX_RISK a roll is valued one point below the risk, so a plain bank of the same
        // risk sorts above it.
        return risk > MAX_RISK ? risk - 1.0 : ROLL[entered ? 1 : 0][active][risk / STEP];
    }

    private static double onward(boolean entered, int active, int risk) {
        if (risk > MAX_RISK) {
            return risk;
        }
        double roll = ROLL[entered ? 1 : 0][active][risk / STEP];
        // Before entry, a risk below ENTRY cannot be banked, so only rolling counts; otherwise the
        // value is the better of stopping and rolling.
        return !entered && risk < FarkleState.ENTRY ? roll : Math.max(risk, roll);
    }

    private static void throwsOf(int n, int[] faces, int at, int first, List<int[]> best, List<Double> odds) {
        // At a full throw every scoring keep mask is tried, but a mask is kept only if dropping
        // any one of its dice lowers the score, which rules out keeping dice that add nothing.
        if (at == n) {
            int[] byUsed = new int[n + 1];
            for (int keep = 1; keep < 1 << n; keep++) {
                int score = FarkleState.scoreDice(faces, keep);
                if (score == 0) {
                    continue;
                }
                boolean minimal = true;
                for (int bit = 0; bit < n && minimal; bit++) {
                    if ((keep & (1 << bit)) != 0 && FarkleState.scoreDice(faces, keep & ~(1 << bit)) == score) {
                        minimal = false;
                    }
                }
                if (!minimal) {
                    continue;
                }
                int used = Integer.bitCount(keep);
                byUsed[used] = Math.max(byUsed[used], score);
            }
            best.add(byUsed);
            // The probability of this multiset is its number of orderings over the 6^n equally
            // likely throws.
            odds.add(arrangements(faces) / Math.pow(6.0, n));
            return;
        }
        for (int face = first; face <= 6; face++) {
            faces[at] = face;
            throwsOf(n, faces, at + 1, face, best, odds);
        }
    }

    /**
     * Computes n! divided by the factorial of each run of equal faces, which relies on faces being
     * sorted; for {1,1,5} this gives 3!/2! = 3, a probability of 3/216.
     */
    private static double arrangements(int[] faces) {
        double out = factorial(faces.length);
        int run = 1;
        for (int i = 1; i <= faces.length; i++) {
            if (i < faces.length && faces[i] == faces[i - 1]) {
                run++;
            } else {
                out /= factorial(run);
                run = 1;
            }
        }
        return out;
    }

    private static double factorial(int n) {
        double out = 1.0;
        for (int i = 2; i <= n; i++) {
            out *= i;
        }
        return out;
    }
}

/*
 * Chooses a Yahtzee seat's next move. On the game's final turn it first looks for a box that
 * finishes ahead of every rival; otherwise it either picks which dice to hold before rolling again
 * or picks a box to score. At class load it lists every multiset of zero to five dice, each keyed
 * by its six face counts in base six. For each multiset it tables the full hands that rolling the
 * missing dice can produce, with their chances, and for each full hand all of its sub-multisets.
 * Each decision builds a Sheet from the seat's scorecard, values every full hand by its best box
 * and backs those values up through the remaining rolls.
 */
package com.obvora.core.yahtzee;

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
import java.util.Locale;

/**
 * A Yahtzee opponent that solves the current turn exactly.
 *
 * Every distinct dice multiset is valued by the expected value of the best box
 * reachable over the remaining rolls. A box is valued as its score against a
 * par score, plus a weighted share of the upper bonus while the bonus can
 * still be reached. Hard plays the best option; Easy sometimes takes the
 * second or third best when it is within a flat margin.
 */
public final class YahtzeeBot implements Bot {

    /**
     * Single shared instance; the constructor is private and the class keeps no per-call state
     * outside locals.
     */
    public static final YahtzeeBot BOT = new YahtzeeBot();

    /**
     * slip draws rng.nextInt(10) and slips on values 0 to 3, so four draws in ten.
     */
    private static final int EASY_SLIPS = 4;           // chance in ten
    private static final double EASY_MARGIN = 10.0;    // points; also caps one slip's cost
    // Par score per box, subtracted from a box's score when valuing it.
    private static final double[] PAR =
            {2.11, 5.28, 8.57, 12.16, 15.69, 19.19, 21.66, 13.10, 22.59, 29.46, 32.71, 16.87, 22.01};
    private static final double BONUS_WEIGHT = 0.6;    // weight of upper points above three of a face

    private static final int[] KEY;                    // index -> multiset key
    /**
     * Number of dice in each multiset, from 0 to DICE.
     */
    private static final int[] SIZE;
    /**
     * A face count never exceeds 5, so six base-six digits cover every key and 6^6 entries
     * suffice.
     */
    private static final int[] INDEX = new int[6 * 6 * 6 * 6 * 6 * 6]; // key -> index, -1 if unused
    private static final int[] FULL;                   // indices of 5-dice multisets
    private static final int[][] OUTCOME;              // kept multiset -> resulting full multisets
    private static final double[][] CHANCE;            // probability of each outcome
    private static final int[][] KEEPS;                // full multiset -> kept subsets

    static {
        // Count vectors with at most five dice over six faces number C(11,6) = 462; the full
        // five-dice hands number C(10,5) = 252.
        List<int[]> sets = new ArrayList<>();
        collect(new int[6], 0, 0, sets);
        KEY = new int[sets.size()];
        SIZE = new int[sets.size()];
        Arrays.fill(INDEX, -1);
        List<Integer> full = new ArrayList<>();
        for (int i = 0; i < sets.size(); i++) {
            KEY[i] = key(sets.get(i));
            SIZE[i] = Arrays.stream(sets.get(i)).sum();
            INDEX[KEY[i]] = i;
            if (SIZE[i] == YahtzeeState.DICE) {
                full.add(i);
            }
        }
        FULL = full.stream().mapToInt(Integer::intValue).toArray();

        // For a kept multiset of size s, every multiset of DICE - s rolled dice is merged into it,
        // giving a full hand. A full hand has only the empty roll, so its single outcome is itself
        // with chance 1.
        OUTCOME = new int[KEY.length][];
        CHANCE = new double[KEY.length][];
        for (int n = 0; n < KEY.length; n++) {
            int free = YahtzeeState.DICE - SIZE[n];
            List<Integer> outcome = new ArrayList<>();
            List<Double> chance = new ArrayList<>();
            for (int m = 0; m < KEY.length; m++) {
                if (SIZE[m] != free) {
                    continue;
                }
                // Decoded afresh for each m because the loop below adds the roll into this array.
                int[] counts = counts(KEY[n]);
                int[] roll = counts(KEY[m]);
                for (int b = 0; b < 6; b++) {
                    counts[b] += roll[b];
                }
                outcome.add(INDEX[key(counts)]);
                chance.add(multinomial(roll, free));
            }
            OUTCOME[n] = outcome.stream().mapToInt(Integer::intValue).toArray();
            CHANCE[n] = chance.stream().mapToDouble(Double::doubleValue).toArray();
        }

        // Only full hands get keep lists; entries for smaller multisets stay null and are never
        // read. Each list holds the product of (count + 1) over the faces, including the empty
        // keep and the whole hand.
        KEEPS = new int[KEY.length][];
        for (int n : FULL) {
            List<Integer> subsets = new ArrayList<>();
            int[] counts = counts(KEY[n]);
            subsets(counts, new int[6], 0, subsets);
            KEEPS[n] = subsets.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    private YahtzeeBot() {}

    @Override
    public Move choose(GameState state, Player player, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = state.legalMoves();
        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + player);
        }
        // With no dice rolled yet there is nothing to evaluate, so the bot rolls if it may.
        if (legal.size() == 1 || !(state instanceof YahtzeeState yahtzee) || yahtzee.rolls() == 0) {
            return legal.contains(Move.ROLL) ? Move.ROLL : legal.get(0);
        }

        Sheet sheet = new Sheet(yahtzee, player);
        int[] counts = new int[6];
        for (int n : yahtzee.dice()) {
            // Faces run 1 to 6, so face f is counted at f - 1.
            counts[n - 1]++;
        }
        int index = INDEX[key(counts)];

        // A winning placement overrides expected value, since only the final result matters on the
        // last turn.
        YahtzeeCategory winning = winningBox(yahtzee, player, sheet, counts);
        if (winning != null) {
            return Move.place(winning.index(), "score:" + winning.name().toLowerCase(Locale.ROOT));
        }

        // Rerolling is considered only while rolls remain; with none left the hand must be scored.
        if (yahtzee.rolls() < YahtzeeState.ROLLS) {
            Move hold = holdOrRoll(yahtzee, sheet, index, level, rng);
            if (hold != null) {
                return hold;
            }
        }
        return scoreBox(yahtzee, sheet, counts, level, rng);
    }

    /**
     * On the game's final turn, the box that leaves this seat strictly ahead
     * of every rival's current total with the highest own total, or null.
     */
    private static YahtzeeCategory winningBox(YahtzeeState state, Player player, Sheet sheet, int[] counts) {
        // Rounds appear to count from zero over every seat's turn, so this matches only the last
        // of 13 turns per seat. With one seat, rival stays at MIN_VALUE and the highest own total
        // wins.
        if (state.round() != 13 * state.players() - 1) {
            return null;
        }
        int rival = Integer.MIN_VALUE;
        for (int n = 0; n < state.players(); n++) {
            if (n != player.ordinal()) {
                rival = Math.max(rival, state.total(Player.of(n)));
            }
        }
        boolean yahtzee = Sheet.yahtzeeFace(counts) >= 0;
        YahtzeeCategory best = null;
        // Starting at the leading rival total means a box is taken only if it finishes strictly
        // ahead; a tie returns null.
        int bestTotal = rival;
        for (YahtzeeCategory box : sheet.allowed(counts)) {
            int gained = state.scoreFor(box);
            int own = state.total(player) + gained;
            int upper = state.upperTotal(player);
            // Adds the 35-point upper bonus only when this box is the one that carries the upper
            // total from below 63 to at least 63.
            if (box.upper() && upper < 63 && upper + gained >= 63) {
                own += 35;
            }
            if (yahtzee && box != YahtzeeCategory.YAHTZEE && state.score(player, YahtzeeCategory.YAHTZEE) > 0) {
                own += 100;
            }
            if (own > bestTotal) {
                best = box;
                bestTotal = own;
            }
        }
        return best;
    }

    /**
     * Expectimax over the remaining rolls, then picks the keep with the best
     * expected value. Returns null to score the current dice now.
     */
    private static Move holdOrRoll(YahtzeeState state, Sheet sheet, int index, BotLevel level, Rng rng) {
        // now[n] is the value of scoring full hand n at once; entries for smaller multisets stay 0
        // and are never read.
        double[] now = new double[KEY.length];
        for (int n : FULL) {
            now[n] = sheet.best(counts(KEY[n]));
        }
        // after[k] is the expected value of keeping k and rolling the other dice once more.
        double[] after = expect(now);
        // Each pass adds one roll of lookahead: a full hand is worth the better of scoring it or
        // its best keep. With r rolls left the loop runs r - 1 times, so after ends up covering
        // all r rolls.
        for (int rolls = YahtzeeState.ROLLS - state.rolls(); rolls > 1; rolls--) {
            double[] best = new double[KEY.length];
            for (int n : FULL) {
                double value = now[n];
                for (int k : KEEPS[n]) {
                    value = Math.max(value, after[k]);
                }
                best[n] = value;
            }
            // expect reads only full-hand entries, because every outcome of a keep is a full hand.
            after = expect(best);
        }

        int[] options = KEEPS[index];
        List<Integer> candidates = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        // Candidate -1 stands for scoring now. Keeping all five dice is left out because it only
        // repeats the current hand.
        candidates.add(-1);
        values.add(now[index]);
        for (int option : options) {
            if (option != index) {
                candidates.add(option);
                values.add(after[option]);
            }
        }

        // Arrays.sort on objects is stable, so on equal values scoring now, listed first, outranks
        // a keep.
        Integer[] ranked = ranked(values);
        int heldNow = INDEX[key(heldCounts(state))];
        int choice = 0;
        if (level == BotLevel.EASY) {
            // Easy just rolls again when keeping the current holds is near the top.
            for (int i = 0; i < Math.min(3, ranked.length); i++) {
                // If the dice already held are among the top three candidates and within
                // EASY_MARGIN of the best, Easy rolls without changing its holds.
                if (candidates.get(ranked[i]) == heldNow
                        && values.get(ranked[0]) - values.get(ranked[i]) <= EASY_MARGIN) {
                    return Move.ROLL;
                }
            }
            choice = slip(ranked, values, rng);
        }

        int chosen = candidates.get(ranked[choice]);
        if (chosen < 0) {
            return null;
        }
        // Placing the same mask again would not advance the turn, so the bot rolls instead.
        if (chosen == heldNow) {
            // The chosen keep is already held: just roll.
            return Move.ROLL;
        }
        int[] counts = counts(KEY[chosen]);
        int mask = maskFor(state, counts);
        return Move.place(mask, "hold:" + mask);
    }

    private static Move scoreBox(YahtzeeState state, Sheet sheet, int[] counts, BotLevel level, Rng rng) {
        List<YahtzeeCategory> boxes = sheet.allowed(counts);
        List<Double> values = new ArrayList<>();
        for (YahtzeeCategory box : boxes) {
            values.add(sheet.value(box, counts));
        }
        Integer[] ranked = ranked(values);
        // Hard always takes the top-ranked box; Easy may slip to a lower one.
        int choice = level == BotLevel.EASY ? slip(ranked, values, rng) : 0;
        YahtzeeCategory box = boxes.get(ranked[choice]);
        return Move.place(box.index(), "score:" + box.name().toLowerCase(Locale.ROOT));
    }

    private static int slip(Integer[] ranked, List<Double> values, Rng rng) {
        if (ranked.length > 1 && rng.nextInt(10) < EASY_SLIPS) {
            // Picks rank 1 or 2 with equal odds, capped at the last rank. With ranked values 20,
            // 12 and 5, rank 1 costs 8 and is taken; rank 2 costs 15, more than EASY_MARGIN, so
            // the best is kept.
            int option = Math.min(ranked.length - 1, 1 + rng.nextInt(2));
            if (values.get(ranked[0]) - values.get(ranked[option]) <= EASY_MARGIN) {
                return option;
            }
        }
        return 0;
    }

    /**
     * Returns candidate indices ordered from highest to lowest value.
     */
    private static Integer[] ranked(List<Double> values) {
        Integer[] order = new Integer[values.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Double.compare(values.get(b), values.get(a)));
        return order;
    }

    /**
     * Weights each multiset's outcomes by their chances, using value only at full-hand indices.
     */
    private static double[] expect(double[] value) {
        double[] out = new double[KEY.length];
        for (int n = 0; n < KEY.length; n++) {
            double e = 0;
            int[] outcome = OUTCOME[n];
            double[] chance = CHANCE[n];
            for (int i = 0; i < outcome.length; i++) {
                e += chance[i] * value[outcome[i]];
            }
            out[n] = e;
        }
        return out;
    }

    private static int[] heldCounts(YahtzeeState state) {
        int[] counts = new int[6];
        for (int die = 0; die < YahtzeeState.DICE; die++) {
            if ((state.heldMask() & (1 << die)) != 0) {
                counts[state.die(die) - 1]++;
            }
        }
        return counts;
    }

    /**
     * Builds a hold mask for the kept multiset, matching dice by face and
     * preferring dice that are already held.
     */
    private static int maskFor(YahtzeeState state, int[] kept) {
        // need counts down the dice of each face still to be claimed.
        int[] need = kept.clone();
        int mask = 0;
        // Pass 0 claims only dice already held and pass 1 only free dice, so existing holds are
        // kept where possible. With dice 3,5,3,3,1, die 3 held and two 3s kept, pass 0 claims die
        // 3 and pass 1 claims die 0, giving mask 9.
        for (int pass = 0; pass < 2; pass++) {
            for (int die = 0; die < YahtzeeState.DICE; die++) {
                boolean held = (state.heldMask() & (1 << die)) != 0;
                int face = state.die(die) - 1;
                if ((mask & (1 << die)) == 0 && held == (pass == 0) && need[face] > 0) {
                    need[face]--;
                    mask |= 1 << die;
                }
            }
        }
        return mask;
    }

    /**
     * The seat's scorecard read once per decision, with the rules for where a hand may be written
     * and how much it is worth.
     */
    private static final class Sheet {

        private final boolean[] open = new boolean[13];
        private final boolean yahtzeeScored;
        private final boolean yahtzeeFifty;
        private final boolean bonusOpen;

        Sheet(YahtzeeState state, Player player) {
            int upperMax = 0;
            for (YahtzeeCategory box : YahtzeeCategory.values()) {
                // A negative score marks a box not yet filled.
                open[box.index()] = state.score(player, box) < 0;
                if (open[box.index()] && box.upper()) {
                    // upperMax is the most the open upper boxes could still add, five dice of
                    // their face each.
                    upperMax += YahtzeeState.DICE * (box.index() + 1);
                }
            }
            int yahtzee = state.score(player, YahtzeeCategory.YAHTZEE);
            // Filled with any score, including 0; this is what enables the joker rule.
            yahtzeeScored = yahtzee >= 0;
            // True only when the Yahtzee box holds a positive score, which is what makes a further
            // Yahtzee earn the 100 bonus.
            yahtzeeFifty = yahtzee > 0;
            int upper = state.upperTotal(player);
            // The bonus stays in play only while the total is below 63 and the open upper boxes
            // could still close the gap.
            bonusOpen = upper < 63 && upper + upperMax >= 63;
        }

        /** The boxes a roll may legally be written into. */
        List<YahtzeeCategory> allowed(int[] counts) {
            List<YahtzeeCategory> boxes = new ArrayList<>();
            for (YahtzeeCategory box : YahtzeeCategory.values()) {
                if (open[box.index()]) {
                    boxes.add(box);
                }
            }
            int yahtzee = yahtzeeFace(counts);
            // Joker rule: a five-of-a-kind after the Yahtzee box is filled must go in its face's
            // upper box if open, else in an open lower box other than Yahtzee, else in any open
            // box.
            if (yahtzee >= 0 && yahtzeeScored) {
                // Upper box indices equal face minus one, so the face index names its upper box.
                if (open[yahtzee]) {
                    return List.of(YahtzeeCategory.values()[yahtzee]); // forced
                }
                List<YahtzeeCategory> lower = boxes.stream()
                        .filter(box -> !box.upper() && box != YahtzeeCategory.YAHTZEE)
                        .toList();
                return lower.isEmpty() ? boxes : lower;
            }
            return boxes;
        }

        /** Best value over the allowed boxes. */
        double best(int[] counts) {
            // Stays negative infinity only if no box is allowed.
            double best = Double.NEGATIVE_INFINITY;
            for (YahtzeeCategory box : allowed(counts)) {
                best = Math.max(best, value(box, counts));
            }
            return best;
        }

        double value(YahtzeeCategory box, int[] counts) {
            int score = score(box, counts);
            // Values are relative to par, so a box filled below its typical score counts against
            // the choice. Three 4s in FOURS give 12 - 12.16 = -0.16.
            double value = score - PAR[box.index()];
            if (box.upper() && bonusOpen) {
                // Counts upper points above three of the face toward the bonus, or against it when
                // below three. Four 4s add 0.6 × (16 - 12) = 2.4, giving 3.84 + 2.4 = 6.24.
                value += BONUS_WEIGHT * (score - 3 * (box.index() + 1));
            }
            if (yahtzeeFace(counts) >= 0 && yahtzeeFifty) {
                // The same 100 is added to every box for a given hand; it matters when weighing a
                // Yahtzee against rerolling, not between boxes.
                value += 100; // Yahtzee bonus
            }
            return value;
        }

        int score(YahtzeeCategory box, int[] counts) {
            int total = 0;
            int most = 0;
            boolean pair = false;
            boolean trip = false;
            for (int b = 0; b < 6; b++) {
                total += counts[b] * (b + 1);
                most = Math.max(most, counts[b]);
                pair |= counts[b] == 2;
                trip |= counts[b] == 3;
            }
            // Under the joker rule a five-of-a-kind scores full house and both straights even
            // without their patterns.
            boolean yahtzee = most == YahtzeeState.DICE && yahtzeeScored; // joker rule
            return switch (box) {
                case ONES, TWOS, THREES, FOURS, FIVES, SIXES -> counts[box.index()] * (box.index() + 1);
                // Three and four of a kind score the sum of all dice, not just the matching ones.
                case THREE_OF_A_KIND -> most >= 3 ? total : 0;
                case FOUR_OF_A_KIND -> most >= 4 ? total : 0;
                case FULL_HOUSE -> yahtzee || (pair && trip) ? 25 : 0;
                // 1,2,3,4,6 gives a run of 4, so it scores a small straight but not a large one.
                case SMALL_STRAIGHT -> yahtzee || run(counts) >= 4 ? 30 : 0;
                case LARGE_STRAIGHT -> yahtzee || run(counts) >= 5 ? 40 : 0;
                case YAHTZEE -> most == YahtzeeState.DICE ? 50 : 0;
                case CHANCE -> total;
            };
        }

        /**
         * Returns the face index of a five-of-a-kind, or -1.
         */
        private static int yahtzeeFace(int[] counts) {
            for (int b = 0; b < 6; b++) {
                if (counts[b] == YahtzeeState.DICE) {
                    return b;
                }
            }
            return -1;
        }

        /**
         * Length of the longest stretch of consecutive faces each showing at least once.
         */
        private static int run(int[] counts) {
            int run = 0;
            int best = 0;
            for (int b = 0; b < 6; b++) {
                run = counts[b] > 0 ? run + 1 : 0;
                best = Math.max(best, run);
            }
            return best;
        }
    }

    /**
     * Enumerates count vectors face by face, giving each later face at most the dice left over
     * from the total of five.
     */
    private static void collect(int[] counts, int face, int used, List<int[]> out) {
        if (face == 6) {
            out.add(counts.clone());
            return;
        }
        for (int n = 0; used + n <= YahtzeeState.DICE; n++) {
            counts[face] = n;
            collect(counts, face + 1, used + n, out);
        }
        counts[face] = 0;
    }

    /**
     * Enumerates every sub-multiset by choosing, per face, from 0 to that face's count.
     */
    private static void subsets(int[] counts, int[] kept, int face, List<Integer> out) {
        if (face == 6) {
            out.add(INDEX[key(kept)]);
            return;
        }
        for (int n = 0; n <= counts[face]; n++) {
            kept[face] = n;
            subsets(counts, kept, face + 1, out);
        }
        kept[face] = 0;
    }

    /**
     * Face 1 is the lowest base-six digit. Two ones and three sixes give 3 × 7776 + 2 = 23330.
     */
    private static int key(int[] counts) {
        int key = 0;
        for (int b = 5; b >= 0; b--) {
            key = key * 6 + counts[b];
        }
        return key;
    }

    /**
     * Reverses key, least significant digit first.
     */
    private static int[] counts(int key) {
        int[] counts = new int[6];
        for (int b = 0; b < 6; b++) {
            counts[b] = key % 6;
            key /= 6;
        }
        return counts;
    }

    /**
     * Chance of rolling exactly this multiset with free dice: free! divided by each count's
     * factorial, over 6^free. One 1 and one 2 on two dice give 2 / 36.
     */
    private static double multinomial(int[] counts, int free) {
        double orderings = factorial(free);
        for (int n : counts) {
            orderings /= factorial(n);
        }
        return orderings / Math.pow(6, free);
    }

    /**
     * Computed in double; inputs here never exceed 5.
     */
    private static double factorial(int n) {
        double out = 1;
        for (int i = 2; i <= n; i++) {
            out *= i;
        }
        return out;
    }
}

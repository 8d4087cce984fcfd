package com.obvora.core.blackjack;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The basic-strategy bot: it ranks every legal action by its expected result against the
 * dealer's upcard, from tables computed once over an infinite deck.
 *
 * <p>The easy level sometimes takes a lesser action when it costs little. Bets chase the chip
 * leader in the last rounds, and in the last round the bot stands when standing already wins
 * the table.</p>
 */
public final class BlackjackBot implements Bot {
    /** The shared stateless instance. */
    public static final BlackjackBot BOT = new BlackjackBot();

    /** Easy level: how often (out of ten) a within-margin alternative is drawn. */
    private static final int EASY_SLIPS = 4;

    /** Easy level: the largest expected loss per hand a slip may cost. */
    private static final double EASY_MARGIN = 0.2;

    /** The usual bet. */
    static final int BASE_BET = 50;

    /** Rounds left from which the bet chases the chip leader. */
    private static final int LATE_ROUNDS = 3;

    /**
     * Table index of the ace; in hard totals it counts as 1.
     */
    private static final int ACE = 11;

    /**
     * Infinite deck: each rank has chance 1/13 and ten-valued cards 4/13. Index 11 is the ace.
     */
    private static final double[] DRAW = new double[ACE + 1];

    // STAND[dealer][total]: expected result of standing on total against the dealer's upcard.
    private static final double[][] STAND = new double[ACE + 1][22];
    // BEST[dealer][hardTotal][hasAce]: the better of standing and hitting; hasAce marks an ace
    // counted as 1 in the hard total.
    private static final double[][][] BEST = new double[ACE + 1][22][2];
    /**
     * HIT is taking a card and then playing on; DOUBLE is one card at double stake, then standing.
     * SPLIT[dealer][card] covers both hands of a split pair together.
     */
    private static final double[][][] HIT = new double[ACE + 1][22][2];
    private static final double[][][] DOUBLE = new double[ACE + 1][22][2];
    private static final double[][] SPLIT = new double[ACE + 1][ACE + 1];

    static {
        for (int rank = 2; rank <= 11; rank++) {
            DRAW[rank] = rank == 10 ? 4.0 / 13.0 : 1.0 / 13.0;
        }

        for (int dealer = 2; dealer <= 11; dealer++) {
            // Distribution of the dealer's final total for this upcard.
            double[] finalTotals = dealerFinal(dealer);

            for (int total = 0; total <= 21; total++) {
                // Every total wins against a dealer bust. A stand on 16 or less loses to every
                // dealer total from 17.
                double value = finalTotals[5]; // bust

                for (int d = 17; d <= 21; d++) {
                    value += total > d ? finalTotals[d - 17] : total < d ? -finalTotals[d - 17] : 0;
                }

                STAND[dealer][total] = value;
            }

            // Descending, so BEST for a higher total is already filled when a hit reaches it; a
            // hit always adds at least 1.
            for (int hard = 21; hard >= 2; hard--) {
                for (int ace = 0; ace < 2; ace++) {
                    double hit = 0;
                    double doubled = 0;

                    for (int rank = 2; rank <= 11; rank++) {
                        int next = hard + (rank == 11 ? 1 : rank);
                        int nextAce = ace == 1 || rank == 11 ? 1 : 0;

                        // Busting loses the stake, or twice the stake when doubled.
                        if (next > 21) {
                            hit -= DRAW[rank];
                            doubled -= 2 * DRAW[rank];
                        } else {
                            hit += DRAW[rank] * BEST[dealer][next][nextAce];
                            // Doubling takes exactly one card, so the hand then stands.
                            doubled += 2 * DRAW[rank] * STAND[dealer][soft(next, nextAce)];
                        }
                    }

                    HIT[dealer][hard][ace] = hit;
                    DOUBLE[dealer][hard][ace] = doubled;
                    // BEST leaves doubling out, since after a hit only hitting or standing remain.
                    BEST[dealer][hard][ace] = Math.max(STAND[dealer][soft(hard, ace)], hit);
                }
            }

            for (int pair = 2; pair <= 11; pair++) {
                double value = 0;

                for (int rank = 2; rank <= 11; rank++) {
                    int hard = (pair == 11 ? 1 : pair) + (rank == 11 ? 1 : rank); // split aces: no draw
                    int ace = pair == 11 || rank == 11 ? 1 : 0;

                    // Split aces stand on their one card; other split hands play on or double.
                    value += DRAW[rank] * (pair == 11
                            ? STAND[dealer][soft(hard, ace)]
                            : Math.max(BEST[dealer][hard][ace], DOUBLE[dealer][hard][ace]));
                }

                // Two hands, so the single-hand value counts twice.
                SPLIT[dealer][pair] = 2 * value;
            }
        }
    }

    private BlackjackBot() {
    }

    @Override
    public Move choose(GameState state, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = state.legalMoves();

        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + seat);
        }

        // Forced moves and states of other games take the first legal move.
        if (legal.size() == 1 || !(state instanceof BlackjackState view)) {
            return legal.get(0);
        }

        if (view.phase() == BlackjackState.Phase.BETTING) {
            return bet(view, seat, legal, level, rng);
        }

        Move stand = BlackjackState.actionMove("stand");

        if (legal.contains(stand) && standingWins(view, seat)) {
            return stand;
        }

        List<Card> cards = view.hands(seat).get(view.handIndex());
        Card upcard = view.dealerUpcard();
        // With no upcard shown, the dealer is treated as showing a ten.
        int dealer = upcard == null ? 10 : value(upcard);

        int hard = 0;
        boolean ace = false;

        for (Card card : cards) {
            hard += card.rank() == 1 ? 1 : Math.min(card.rank(), 10);
            ace |= card.rank() == 1;
        }

        // Capped so that a total past 21 still indexes the 22-entry tables.
        hard = Math.min(hard, 21);

        List<Double> values = new ArrayList<>();

        for (Move move : legal) {
            // A move whose promotion is null reads as "null" and falls to the stand value.
            String action = String.valueOf(move.promotion());

            values.add(switch (action) {
                case "hit" -> HIT[dealer][hard][ace ? 1 : 0];
                case "double" -> DOUBLE[dealer][hard][ace ? 1 : 0];
                // Keyed by the first card's value; all ten-valued cards share index 10.
                case "split" -> SPLIT[dealer][value(cards.get(0))];
                default -> STAND[dealer][soft(hard, ace ? 1 : 0)]; // stand, and the fallback
            });
        }

        Integer[] order = ranked(values);

        int pick = 0;

        if (level == BotLevel.EASY && order.length > 1 && rng.nextInt(10) < EASY_SLIPS) {
            int slip = Math.min(order.length - 1, 1 + rng.nextInt(2));

            // Slips only when cheap: a best of 0.10 against -0.05 is within 0.2, so the slip is
            // taken.
            if (values.get(order[0]) - values.get(order[slip]) <= EASY_MARGIN) {
                pick = slip;
            }
        }

        return legal.get(order[pick]);
    }

    /**
     * The bet: the usual one, or in the last rounds just enough to catch the chip leader (the
     * minimum when already ahead). The easy level sometimes doubles it or bets the minimum.
     * The bet is capped by the table limit and the stack and falls back to the last legal bet.
     */
    private static Move bet(BlackjackState view, Player seat, List<Move> legal, BotLevel level, Rng rng) {
        int stack = view.chipStack(seat);
        int leader = -1;

        for (int i = 0; i < view.players(); i++) {
            if (i != seat.ordinal()) {
                // leader stays -1 when there is no other player, which keeps the usual bet.
                leader = Math.max(leader, view.chipStack(Player.of(i)));
            }
        }

        // Rounds left including this one, over ten rounds: round 8 gives 3.
        int left = BlackjackState.ROUNDS - view.round() + 1;
        int want = BASE_BET;

        if (leader >= 0 && left <= LATE_ROUNDS) {
            // Behind by 300 with 3 rounds left, this bets 110. Level or ahead, it bets the
            // minimum.
            want = stack > leader ? BlackjackState.MIN_BET : (leader - stack) / left + BlackjackState.MIN_BET;
        }

        // Candidates: the planned bet, double that, and the minimum.
        List<Integer> wants = new ArrayList<>(List.of(want, 2 * want, BlackjackState.MIN_BET));
        int pick = 0;

        if (level == BotLevel.EASY && rng.nextInt(10) < EASY_SLIPS) {
            // The easy slip bets double the plan or the minimum.
            pick = 1 + rng.nextInt(2);
        }

        // Capped at 200 chips and the stack, rounded down to tens.
        int chips = Math.min(Math.min(4 * BASE_BET, stack), wants.get(pick));
        chips -= chips % BlackjackState.MIN_BET;

        // Never below the 10-chip minimum. If that bet is not legal, the last legal bet is used.
        Move move = BlackjackState.betMove(Math.max(BlackjackState.MIN_BET, chips));

        return legal.contains(move) ? move : legal.get(legal.size() - 1);
    }

    /**
     * Whether, in the last round, standing already wins: no hand of this seat or a later seat is
     * left to play, and even if all this seat's hands lose except naturals and 21s, no other
     * player can reach this seat's chips with all their hands winning.
     */
    static boolean standingWins(BlackjackState view, Player seat) {
        // Applies only in the tenth round, and only while players act.
        if (view.round() < BlackjackState.ROUNDS || view.phase() != BlackjackState.Phase.PLAYER) {
            return false;
        }

        // Any hand still to be played, of this seat or a later one, could change the result.
        for (int i = view.handIndex() + 1; i < view.handCount(seat); i++) {
            if (toPlay(view, seat, i)) {
                return false;
            }
        }

        for (int s = seat.ordinal() + 1; s < view.players(); s++) {
            for (int i = 0; i < view.handCount(Player.of(s)); i++) {
                if (toPlay(view, Player.of(s), i)) {
                    return false;
                }
            }
        }

        // Worst case for this seat: every hand is lost except naturals, which return 5/2 of the
        // wager, and 21s, which return at least the wager.
        long worst = view.chipStack(seat);

        for (int i = 0; i < view.handCount(seat); i++) {
            int total = view.handTotal(seat, i);
            int wager = view.wager(seat, i);
            worst += total > 21 ? 0
                    : view.handNatural(seat, i) ? wager * 5L / 2 : total == 21 ? wager : 0;
        }

        for (int s = 0; s < view.players(); s++) {
            Player opponent = Player.of(s);

            if (opponent == seat) {
                continue;
            }

            // Best case for an opponent: naturals return 5/2 of the wager and every other live
            // hand returns double.
            long best = view.chipStack(opponent);

            for (int i = 0; i < view.handCount(opponent); i++) {
                int wager = view.wager(opponent, i);
                best += view.handTotal(opponent, i) > 21 ? 0
                        : view.handNatural(opponent, i) ? wager * 5L / 2 : 2L * wager;
            }

            // A tie blocks it; the seat must stay strictly ahead.
            if (best >= worst) {
                return false;
            }
        }

        return true;
    }

    private static boolean toPlay(BlackjackState view, Player seat, int index) {
        List<Card> cards = view.hands(seat).get(index);
        // A split ace hand takes one card only, so it never counts as still to play.
        boolean splitAce = view.handCount(seat) > 1 && cards.get(0).rank() == 1;

        return view.wager(seat, index) > 0 && view.handTotal(seat, index) < 21 && !splitAce;
    }

    private static Integer[] ranked(List<Double> values) {
        Integer[] order = new Integer[values.size()];

        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }

        // Stable sort, so equal values keep legal-move order.
        Arrays.sort(order, (a, b) -> Double.compare(values.get(b), values.get(a)));

        return order;
    }

    private static int value(Card card) {
        return card.rank() == 1 ? ACE : Math.min(card.rank(), 10);
    }

    private static int soft(int hard, int ace) {
        // For example, hard 7 with an ace is 17, while hard 12 with an ace stays 12.
        return ace == 1 && hard + 10 <= 21 ? hard + 10 : hard;
    }

    /** Dealer finishing totals for one upcard: [0] stand 17, ..., [4] stand 21, [5] bust. */
    private static double[] dealerFinal(int dealer) {
        double[] out = new double[6];
        // Hole cards that make blackjack are excluded, so the other hole cards are rescaled: with
        // an ace up, each chance is divided by 9/13.
        double hidden = 1 - (dealer == 11 ? DRAW[10] : dealer == 10 ? DRAW[11] : 0);

        for (int rank = 2; rank <= 11; rank++) {
            if (dealer == 11 && rank == 10 || dealer == 10 && rank == 11) {
                continue; // hole cards giving the dealer blackjack are excluded
            }

            int hard = (dealer == 11 ? 1 : dealer) + (rank == 11 ? 1 : rank);
            int ace = dealer == 11 || rank == 11 ? 1 : 0;

            dealerPlays(hard, ace, DRAW[rank] / hidden, out);
        }

        return out;
    }

    private static void dealerPlays(int hard, int ace, double chance, double[] out) {
        if (hard > 21) {
            out[5] += chance;
            return;
        }

        int total = soft(hard, ace);

        // The dealer stands on every 17, soft ones too.
        if (total >= 17) {
            out[total - 17] += chance;
            return;
        }

        for (int rank = 2; rank <= 11; rank++) {
            // Each draw adds at least 1, so the recursion always ends.
            dealerPlays(hard + (rank == 11 ? 1 : rank), ace == 1 || rank == 11 ? 1 : 0,
                    chance * DRAW[rank], out);
        }
    }
}

package com.obvora.core.cribbage;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.CardGameBots;
import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays cribbage: discards by the expected value of the kept hand plus a rough
 * crib value, and pegs greedily for points.
 */
public final class CribbageBot implements Bot {

    /** The bot instance. */
    public static final CribbageBot BOT = new CribbageBot();

    private CribbageBot() {
    }

    @Override
    public Move choose(GameState position, Player seat, BotLevel level, Rng rng, Budget budget) {
        CribbageState state = (CribbageState) position;
        List<Move> legal = state.legalMoves();
        // A forced move needs no scoring.
        if (legal.size() == 1) {
            return legal.get(0);                  // only one choice
        }
        List<Card> hand = state.hand(seat);
        // In phase 0 each move throws one card into the crib.
        if (state.phase() == 0) {
            boolean ownCrib = state.dealer() == seat.ordinal();
            double[] worth = discardWorth(hand, ownCrib);
            // Each discard move takes the best worth of any full discard that includes its card.
            return CardGameBots.pick(legal, move -> worth[hand.indexOf(Card.of(move.to()))], level, rng);
        }
        List<Card> pegged = state.pegging();
        int total = state.runningTotal();
        int score = state.score(seat);
        // Playing the last card of the round scores a point unless it makes 31;
        // count it so a winning play is recognised.
        boolean lastCard = hand.size() == 1 && state.handSize(seat.other()) == 0;
        // The second test flags a play that reaches 121.
        return CardGameBots.pick(legal, move -> peg(Card.of(move.to()), pegged, total),
                move -> move.isSingle()
                        && score + pegs(Card.of(move.to()), pegged, total, lastCard) >= CribbageState.GAME,
                level, rng);
    }

    /**
     * For each card of {@code hand}, the best value of any discard that includes
     * it: the kept four averaged over every possible cut card, plus the rough crib
     * value of the thrown cards if the crib is one's own, minus it otherwise.
     */
    static double[] discardWorth(List<Card> hand, boolean ownCrib) {
        double[] worth = new double[hand.size()];
        // Starts low so the first real value replaces it.
        Arrays.fill(worth, Double.NEGATIVE_INFINITY);
        List<Card> unseen = new ArrayList<>();
        // Every card not in this hand could be the cut, including cards held by others.
        for (int id = 0; id < 52; id++) {
            Card card = Card.of(id);
            if (!hand.contains(card)) {
                unseen.add(card);
            }
        }
        // A six-card hand throws two and a five-card hand throws one.
        int away = hand.size() - 4;               // cards to discard: two, or one
        for (int i = 0; i < hand.size(); i++) {
            // Two to throw means pairs with j > i. One to throw means only j == i.
            for (int j = away == 2 ? i + 1 : i; j < (away == 2 ? hand.size() : i + 1); j++) {
                List<Card> kept = new ArrayList<>(hand);
                kept.remove(hand.get(i));
                // When j == i the card is already gone, so this removes nothing.
                kept.remove(hand.get(j));
                double crib = cribWorth(hand.get(i)) + (j == i ? 0 : cribWorth(hand.get(j)));
                double value = expected(kept, unseen) + (ownCrib ? crib : -crib);
                // Both thrown cards are credited with the discard's value.
                worth[i] = Math.max(worth[i], value);
                worth[j] = Math.max(worth[j], value);
            }
        }
        return worth;
    }

    /** A rough value of a discarded card in the crib: fives most, jacks a little. */
    private static double cribWorth(Card card) {
        return card.rank() == 5 ? 2.0
                : card.rank() == 11 ? 0.5
                : 0.0;
    }

    /** The average {@link #count} of {@code kept} over every possible cut card. */
    private static double expected(List<Card> kept, List<Card> unseen) {
        // Slot 4 holds the cut.
        int[] ranks = new int[5];
        int[] suits = new int[5];
        for (int i = 0; i < 4; i++) {
            ranks[i] = kept.get(i).rank();
            suits[i] = kept.get(i).suit().ordinal();
        }
        long sum = 0;
        for (Card cut : unseen) {
            ranks[4] = cut.rank();
            suits[4] = cut.suit().ordinal();
            sum += count(ranks, suits);
        }
        // A six-card hand averages over 46 cuts.
        return (double) sum / unseen.size();
    }

    /**
     * The score of a five-card hand whose last card is the cut: fifteens, pairs,
     * runs, flush and nob.
     */
    static int count(int[] ranks, int[] suits) {
        int points = 0;
        // This walks all 31 non-empty subsets of the five cards.
        for (int mask = 1; mask < 32; mask++) {
            int sum = 0;
            for (int i = 0; i < 5; i++) {
                if ((mask & (1 << i)) != 0) {
                    // Face cards count as ten.
                    sum += Math.min(10, ranks[i]);
                }
            }
            if (sum == 15) {
                points += 2;
            }
        }
        // Ranks 1 to 13 index directly.
        int[] counts = new int[15];
        for (int rank : ranks) {
            counts[rank]++;
        }
        for (int c : counts) {
            // A pair scores 2, three of a kind 6 and four of a kind 12.
            points += c * (c - 1);            // each pair of an equal rank scores
        }
        // Ranks 3, 4, 4, 5 give a run of 3 made 2 ways, for 6 points.
        for (int start = 1; start <= 13; start++) {
            if (counts[start] != 0) {
                int end = start;
                int ways = 1;
                while (end <= 13 && counts[end] > 0) {
                    ways *= counts[end++];    // each doubled card multiplies the run
                }
                if (end - start >= 3) {
                    points += (end - start) * ways;
                }
                // This skips past the run, since the loop increments to end.
                start = end - 1;
            }
        }
        // Only the four kept cards can make a flush. The cut can only extend it to five.
        if (suits[0] == suits[1] && suits[1] == suits[2] && suits[2] == suits[3]) {
            points += suits[4] == suits[0] ? 5 : 4;
        }
        for (int i = 0; i < 4; i++) {
            // A kept jack of the cut's suit scores one.
            if (ranks[i] == 11 && suits[i] == suits[4]) {
                points++;
            }
        }
        return points;
    }

    /**
     * The points for playing {@code card} onto the sequence, including the point
     * for the last card unless it makes 31.
     */
    private static int pegs(Card card, List<Card> pegged, int total, boolean lastCard) {
        List<Card> run = new ArrayList<>(pegged);
        run.add(card);
        int after = total + CribbageState.value(card);
        return CribbageState.peggingScore(run)
                + (lastCard && after != 31 ? 1 : 0);
    }

    /** The worth of playing {@code card} onto the sequence. */
    private static double peg(Card card, List<Card> pegged, int total) {
        List<Card> run = new ArrayList<>(pegged);
        run.add(card);
        int after = total + CribbageState.value(card);
        // Scaled by 10 so one point outweighs every adjustment below, which total at most 7.
        double score = 10 * CribbageState.peggingScore(run);   // points scored come first
        if (after == 5 || after == 21) {
            score -= 4;                       // a ten-card would then make 15 or 31
        }
        if (pegged.isEmpty()) {
            score += card.rank() < 5 ? 2 : 0; // lead low
        }
        return score + 0.1 * CribbageState.value(card);   // otherwise shed higher cards
    }
}

/*
 * Picks Gin Rummy moves from deadwood counts found by an exhaustive meld search. Outside phase 1
 * it compares the current deadwood with the best reachable after taking the top of the discard
 * pile and discarding a card, and scores single moves by that saving less TAKE_GAIN. In phase 1 it
 * keeps only moves that are not plain discards when any exist, and ranks discards by the deadwood
 * left and then by the value shed. deadwood lists every possible set and run as a bitmask of hand
 * positions, and bestMelds picks the disjoint combination worth the most.
 */
package com.obvora.core.ginrummy;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.CardGameBots;
import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Heuristic Gin Rummy bot: takes the face-up card when it cuts deadwood enough, and otherwise chooses the
 * discard that leaves the least deadwood, preferring knock and gin moves when offered.
 */
public final class GinRummyBot implements Bot {

    /** Shared instance. */
    public static final GinRummyBot BOT = new GinRummyBot();

    /** Deadwood saving that taking the face-up card must exceed to score above the alternatives. */
    static final int TAKE_GAIN = 3;

    private GinRummyBot() {
    }

    @Override
    public Move choose(GameState state, Player player, BotLevel level, Rng rng, Budget budget) {
        GinRummyState gr = (GinRummyState) state;
        List<Move> legal = gr.legalMoves();
        if (legal.size() == 1) {
            return legal.get(0);
        }
        List<Card> hand = gr.hand(player);
        // Single moves score the deadwood saving minus TAKE_GAIN and every other move scores 0;
        // for example, deadwood falling from 20 to 14 scores 3.
        if (gr.phase() != 1) {
            Card top = Lists.last(gr.discardPile());
            int from = deadwood(hand);
            int after = bestAfterTaking(hand, top);
            double taking = from - after;
            return CardGameBots.pick(legal, m -> m.isSingle() ? taking - TAKE_GAIN : 0, level, rng);
        }
        // Any move other than a plain discard is preferred when one is offered.
        List<Move> choices = new ArrayList<>();
        for (var m : legal) {
            if (!"discard".equals(m.promotion())) {
                choices.add(m);
            }
        }
        // Knock moves score 1000 minus deadwood, so they outrank any discard. Other moves score
        // -10 per deadwood point plus the dropped card's value, so lower deadwood wins and ties go
        // to shedding the higher card.
        return CardGameBots.pick(choices.isEmpty() ? legal : choices, m -> {
            Card dropped = Card.of(m.from());
            List<Card> kept = new ArrayList<>(hand);
            kept.remove(dropped);
            int dead = deadwood(kept);
            return "knock".equals(m.promotion()) ? 1000 - dead : -10.0 * dead + value(dropped);
        }, m -> "gin".equals(m.promotion()), level, rng);
    }

    /** Best deadwood available after taking the face-up top and discarding any card. */
    private static int bestAfterTaking(List<Card> hand, Card top) {
        int best = Integer.MAX_VALUE;
        for (Card discard : hand) {
            // Each card in hand is tried as the discard after the top card is added; with an empty
            // hand, best stays Integer.MAX_VALUE.
            List<Card> eight = new ArrayList<>(hand);
            eight.remove(discard);
            eight.add(top);
            best = Math.min(best, deadwood(eight));
        }
        return best;
    }

    /** Minimal deadwood of a hand over disjoint sets and runs. */
    static int deadwood(List<Card> hand) {
        // Hand positions become bits of an int mask, so the hand can hold at most 32 cards.
        int n = hand.size();
        int total = 0;
        for (Card c : hand) {
            total += value(c);
        }
        // Same-rank melds are every triple of positions, plus each four-card set formed by adding
        // a later match to a triple.
        List<Integer> masks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int rank = hand.get(i).rank();
            for (int j = i + 1; j < n; j++) {
                if (hand.get(j).rank() != rank) {
                    continue;
                }
                for (int k = j + 1; k < n; k++) {
                    if (hand.get(k).rank() != rank) {
                        continue;
                    }
                    int three = (1 << i) | (1 << j) | (1 << k);
                    masks.add(three);
                    for (int l = k + 1; l < n; l++) {
                        if (hand.get(l).rank() == rank) {
                            masks.add(three | (1 << l));
                        }
                    }
                }
            }
            // A run starts at each card and follows rank+1, rank+2 and so on in the same suit.
            // Every prefix of length 3 or more becomes a candidate, so shorter runs inside a long
            // one are also open to bestMelds.
            int run = 1 << i;
            int len = 1;
            for (int next = indexOf(hand, rank + 1, hand.get(i).suit().ordinal());
                 next >= 0; next = indexOf(hand, rank + len, hand.get(i).suit().ordinal())) {
                run |= 1 << next;
                len++;
                if (len >= 3) {
                    masks.add(run);
                }
            }
        }
        int[] sets = new int[masks.size()];
        int[] points = new int[masks.size()];
        for (int m = 0; m < sets.length; m++) {
            sets[m] = masks.get(m);
            for (int i = 0; i < n; i++) {
                if ((sets[m] & (1 << i)) != 0) {
                    points[m] += value(hand.get(i));
                }
            }
        }
        // Example: the 7, 8 and 9 of one suit plus a king total 34; the run's mask is worth 24,
        // leaving deadwood 10.
        return total - bestMelds(sets, points, 0, 0);
    }

    /**
     * Tries every combination of pairwise disjoint masks, taking them in index order so each
     * combination is counted once, and returns 0 when none fits; the cost grows exponentially with
     * the number of masks.
     */
    private static int bestMelds(int[] sets, int[] value, int from, int used) {
        int best = 0;
        for (int s = from; s < sets.length; s++) {
            if ((sets[s] & used) != 0) {
                continue;
            }
            best = Math.max(best, value[s] + bestMelds(sets, value, s + 1, used | sets[s]));
        }
        return best;
    }

    /** Index in the hand of the card with this rank and suit, or -1. */
    private static int indexOf(List<Card> hand, int rank, int suitOrdinal) {
        for (int i = 0; i < hand.size(); i++) {
            if (hand.get(i).rank() == rank && hand.get(i).suit().ordinal() == suitOrdinal) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ranks above 10 count as 10 points.
     */
    private static int value(Card c) {
        return Math.min(10, c.rank());
    }
}

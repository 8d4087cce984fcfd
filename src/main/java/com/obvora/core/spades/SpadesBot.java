/*
 * Chooses moves for a Spades seat in two modes: while the phase is 0 it picks a bid, otherwise a
 * card to play. For bidding, bidFor turns the hand into a target bid, and each legal bid is scored
 * by how close it is to that target. For play, it finds the card currently winning the trick with
 * beats and power, then decides whether to win, duck, or leave the trick to the partner.
 * CardGameBots.pick makes the final choice from the scores, using level and rng. When only one
 * move is legal, it is returned without scoring.
 */
package com.obvora.core.spades;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.CardGameBots;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.List;

/**
 * Spades opponent. Bidding is a hand-strength heuristic; play tracks contract
 * and nil pressure to decide whether to win a trick, duck it, or leave it to
 * the partner.
 */
public final class SpadesBot implements Bot {

    public static final SpadesBot BOT = new SpadesBot();

    private SpadesBot() {}

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        SpadesState state = (SpadesState) view;
        List<Move> legal = state.legalMoves();
        if (legal.size() == 1) return legal.get(0);
        List<Card> myCards = state.hand(seat);

        if (state.phase() == 0) {
            String wanted = bidFor(myCards);
            List<Move> candidates = new ArrayList<>();
            for (Move move : legal) {
                // Nil bids are kept only when the heuristic wanted nil. Otherwise a target such as
                // bid:1 would see nil at distance 1, tied with bid:2.
                if (wanted.equals("bid:nil") || !move.promotion().equals("bid:nil")) {
                    candidates.add(move);
                }
            }
            // The distance is negated, so bids nearer the target get larger scores.
            return CardGameBots.pick(candidates, move -> -bidDistance(move.promotion(), wanted), level, rng);
        }

        // Flipping the lowest ordinal bit pairs seats 0 with 1 and 2 with 3.
        Player partner = Player.of(seat.ordinal() ^ 1);
        // The seat ducks when it bid nil itself or when the team has already made its contract.
        boolean mustDuck = state.bid(seat) == 0 || needed(state, seat) <= 0;
        List<Card> trick = state.trick();
        if (trick.isEmpty()) {
            return CardGameBots.pick(legal, move -> lead(Card.of(move.to()), myCards, mustDuck), level, rng);
        }

        Suit led = trick.get(0).suit();
        Card best = trick.get(0);
        int winningIndex = 0;
        // The comparison is strict, so a card that only ties never takes over. An off-suit card
        // other than a spade can never beat a best card that starts as the led card.
        for (int i = 1; i < trick.size(); i++) {
            if (beats(trick.get(i), best)) {
                best = trick.get(i);
                winningIndex = i;
            }
        }
        Card winning = best;
        // winningIndex is a position within the trick, so it is mapped to a seat by counting on
        // from the trick leader.
        boolean partnerWinning = SpadesState.seatAfter(state.trickLeader(), winningIndex) == partner;
        // A trick of three cards means this seat plays fourth, and its choice settles the trick.
        boolean last = trick.size() == 3;
        // If a partner who bid nil and has no tricks is about to take this one, the seat stops
        // ducking so it can overtake and save the nil.
        boolean saveNil = partnerWinning && state.bid(partner) == 0 && state.tricks(partner) == 0
                && state.bid(seat) != 0;
        boolean duck = mustDuck && !saveNil;
        // The seat sheds a low card onto a partner with a normal bid when that partner surely wins
        // the trick: either it is the last play, or the partner holds a king or ace.
        boolean dumpOnPartner = !duck && partnerWinning && state.bid(partner) != 0
                && (last || power(winning) >= 13);

        return CardGameBots.pick(legal, move -> {
            Card card = Card.of(move.to());
            boolean wins = beats(card, winning);
            // The cost is the card's power, plus 20 for trumping a non-spade lead. For example,
            // the three of spades on a heart lead costs 23.
            int cost = power(card) + (card.suit() == Suit.SPADES && led != Suit.SPADES ? 20 : 0);
            if (dumpOnPartner) return wins ? -1000.0 - cost : -cost;
            if (duck) return wins ? -cost : 1000.0 + cost;
            // In the normal case, winning with the cheapest winner scores highest: a queen scores
            // 988, beating an ace at 986.
            return wins ? 1000.0 - cost : -cost;
        }, level, rng);
    }

    /**
     * Only teammates with a positive bid count, so a nil bidder's tricks never reduce the need.
     * For example, bids of 4 and nil with tricks of 2 and 1 give 4 - 2 = 2.
     */
    private static int needed(SpadesState state, Player seat) {
        int bid = 0;
        int tricks = 0;
        for (Player teammate : new Player[] {seat, Player.of(seat.ordinal() ^ 1)}) {
            if (state.bid(teammate) > 0) {
                bid += state.bid(teammate);
                tricks += state.tricks(teammate);
            }
        }
        return bid - tricks;
    }

    static String bidFor(List<Card> hand) {
        double projected = 0.0;
        int[] perSuit = new int[Suit.values().length];
        boolean protectedWinner = false;
        for (Card card : hand) perSuit[card.suit().ordinal()]++;
        int spades = perSuit[Suit.SPADES.ordinal()];
        for (Card card : hand) {
            int power = power(card);
            int length = perSuit[card.suit().ordinal()];
            // A card of jack or above, or a spade of nine or above, rules out a nil bid.
            protectedWinner |= power >= 11 || (card.suit() == Suit.SPADES && power >= 9);
            if (card.suit() == Suit.SPADES) {
                if (power == 14 || (power == 13 && spades >= 2) || (power == 12 && spades >= 3)) projected += 1.0;
            } else if (power == 14) {
                projected += 1.0;
            } else if (power == 13 && length >= 2 && length <= 5) {
                projected += 0.8;
            } else if (power == 12 && length >= 3 && length <= 4) {
                projected += 0.4;
            }
        }
        // Each spade beyond the third counts as one more trick.
        projected += Math.max(0, spades - 3);
        for (Suit suit : Suit.values()) {
            // With at least two spades, a void adds 1 and a singleton adds 0.5.
            if (suit == Suit.SPADES || spades < 2 || perSuit[suit.ordinal()] > 1) continue;
            projected += perSuit[suit.ordinal()] == 0 ? 1.0 : 0.5;
        }
        if (!protectedWinner && spades <= 3) return "bid:nil";
        // The rounded estimate is clamped to the range 1 to 13.
        int value = Math.max(1, Math.min(13, (int) Math.round(projected)));
        return "bid:" + value;
    }

    private static int bidDistance(String move, String wanted) {
        return Math.abs(bidValue(move) - bidValue(wanted));
    }

    private static int bidValue(String move) {
        // This strips the four-character "bid:" prefix.
        String value = move.substring(4);
        return value.equals("nil") ? 0 : Integer.parseInt(value);
    }

    private static double lead(Card card, List<Card> hand, boolean ducking) {
        int power = power(card);
        int spadePenalty = card.suit() == Suit.SPADES ? 20 : 0;
        if (ducking) return -(power + spadePenalty);
        if (power == 14 && card.suit() != Suit.SPADES) return 100.0;
        int suitLength = 0;
        for (Card other : hand) if (other.suit() == card.suit()) suitLength++;
        // Leads favour long suits and low cards. For example, a five in a four-card suit scores 8
        // - 5 = 3.
        return 2 * suitLength - power - spadePenalty;
    }

    private static boolean beats(Card challenger, Card winner) {
        if (challenger.suit() == Suit.SPADES && winner.suit() != Suit.SPADES) return true;
        return challenger.suit() == winner.suit() && power(challenger) > power(winner);
    }

    private static int power(Card card) {
        // Rank 1 is the ace, so it ranks above the king at 14.
        return card.rank() == 1 ? 14 : card.rank();
    }
}

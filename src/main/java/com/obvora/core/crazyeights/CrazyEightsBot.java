package com.obvora.core.crazyeights;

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
 * Plays Crazy Eights greedily: prefers ordinary cards whose suit it still holds,
 * keeps eights back, and draws or passes only when nothing else suits.
 */
public final class CrazyEightsBot implements Bot {

    /** The bot instance. */
    public static final CrazyEightsBot BOT = new CrazyEightsBot();

    private CrazyEightsBot() {
    }

    @Override
    public Move choose(GameState position, Player actor, BotLevel level, Rng rng, Budget budget) {
        CrazyEightsState state = (CrazyEightsState) position;
        List<Move> legal = state.legalMoves();
        List<Card> hand = state.hand(actor);
        List<Move> plays = new ArrayList<>();
        for (Move move : legal) {
            // Only single moves are treated as card plays.
            if (move.isSingle()) {
                plays.add(move);
            }
        }
        if (plays.isEmpty()) {
            // With nothing to play, the first legal move is taken as it stands.
            return legal.get(0);              // no card to play
        }
        List<Move> candidates = new ArrayList<>(plays);
        // A pass is offered only when legal. It scores -1, below any play.
        if (legal.contains(Move.PASS)) {
            candidates.add(Move.PASS);
        }
        // The second test marks a play that empties the hand.
        return CardGameBots.pick(candidates, move -> score(move, hand),
                move -> move.isSingle() && hand.size() == 1, level, rng);
    }

    private static double score(Move move, List<Card> hand) {
        if (move.isPass()) {
            return -1.0;
        }
        Card played = Card.of(move.to());
        List<Card> kept = new ArrayList<>(hand);
        // This removes one copy of the played card only.
        kept.remove(played);
        if (played.rank() == 8) {
            // Ordinary plays score at least 20. An eight scores two per held card of the named
            // suit, so it trails unless that suit is very long.
            return 2 * count(kept, Suit.fromKey(move.promotion()));   // names a strong suit
        }
        int ofRank = 0;
        for (Card card : kept) {
            if (card.rank() == played.rank()) {
                ofRank++;
            }
        }
        // Prefer a card whose suit and rank are still well held, so later turns
        // can follow it.
        return 20 + 2 * count(kept, played.suit()) + ofRank;
    }

    /** The non-eight cards of a suit left in the hand. */
    private static int count(List<Card> hand, Suit suit) {
        int count = 0;
        for (Card card : hand) {
            // Eights are left out so they do not inflate a suit.
            if (card.suit() == suit && card.rank() != 8) {
                count++;
            }
        }
        return count;
    }
}

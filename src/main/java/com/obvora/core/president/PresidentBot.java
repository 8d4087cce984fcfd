package com.obvora.core.president;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.CardGameBots;
import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.List;

/**
 * Bot for {@link PresidentState}: in the exchange it gives away its lowest cards; in play
 * it prefers to shed low cards without breaking up sets, and holds back its highest cards
 * while the hand is still long.
 */
public final class PresidentBot implements Bot {

    public static final PresidentBot BOT = new PresidentBot();

    private PresidentBot() {}

    @Override
    public Move choose(GameState s, Player me, BotLevel level, Rng rng, Budget budget) {
        PresidentState state = (PresidentState) s;
        List<Move> legal = state.legalMoves();
        // A forced move needs no scoring.
        if (legal.size() == 1) return legal.get(0);
        List<Card> hand = state.hand(me);

        if (state.phase() == 1) {
            // Card exchange: the bottom of the hand goes.
            return CardGameBots.pick(legal, m -> -powerOf(m), level, rng);
        }

        // Cards held per power; powers run 3 to 15, hence 16 slots.
        int[] size = new int[16];
        for (Card c : hand) size[power(c.id())]++;
        // The second function marks a play that empties the hand.
        return CardGameBots.pick(legal, m -> score(m, size, hand.size()),
                m -> m.path().size() == hand.size(), level, rng);
    }

    /**
     * Values a play: lower cards score higher, leaving cards of the same power behind costs,
     * and a high card with more than four cards in hand is heavily penalised. A pass is 0.
     */
    private static double score(Move m, int[] size, int handSize) {
        if (m.isPass()) return 0;
        int power = power(m.to());
        int length = m.path().size();
        // A five played from three fives scores 100 - 25 - 15 * 2 = 45. An ace or two with more
        // than four cards held always falls below a pass.
        double value = 100 - 5 * power;
        value -= 15 * (size[power] - length);
        if (power >= 14 && handSize > 4) value -= 80;   // a high trick with cards to spare
        return value;
    }

    private static int powerOf(Move m) {
        int total = 0;
        for (int id : m.path()) total += power(id);
        return total;
    }

    /** Ranks 3 to king keep their value, an ace is 14 and a two is the highest at 15. */
    private static int power(int id) {
        // The rank is read as id modulo 13 plus one, whatever the suit.
        int rank = id % 13 + 1;
        return rank == 1 ? 14 : rank == 2 ? 15 : rank;
    }
}

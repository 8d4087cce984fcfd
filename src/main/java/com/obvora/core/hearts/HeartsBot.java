package com.obvora.core.hearts;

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
import java.util.Comparator;
import java.util.List;

/** A heuristic Hearts bot: passes its most dangerous cards, ducks tricks with points,
    dumps the queen and hearts when it cannot follow suit, and tries to stop an
    opponent who is shooting the moon. */
public final class HeartsBot implements Bot {

    public static final HeartsBot BOT = new HeartsBot();

    private HeartsBot() {}

    /** Points taken in total before an opponent can be suspected of shooting the moon. */
    static final int MOON_GUARD = 10;

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        HeartsState s = (HeartsState) view;
        List<Move> moves = s.legalMoves();
        if (moves.size() == 1) return moves.get(0);
        List<Card> hand = s.hand(seat);
        if (s.isPassing()) return pass(hand, level, rng);

        Player shooter = shooter(s, seat);
        List<Card> trick = s.trick();
        // A complete trick still on the table means this seat opens the next one.
        boolean leading = trick.isEmpty() || s.trickComplete();
        if (leading) {
            return CardGameBots.pick(moves,
                m -> lead(Card.of(m.to()), shooter != null), level, rng);
        }
        Suit led = s.suitLed();
        // Power runs from 2 to 14, so the first card of the led suit always replaces this zero.
        int win = 0;                 // best power so far (aces high)
        Player winning = s.trickPlayer(0);
        int prize = 0;               // points in the trick so far
        for (int i = 0; i < trick.size(); i++) {
            Card c = trick.get(i);
            prize += HeartsState.pointsOf(c);
            if (c.suit() == led && power(c) > win) {
                win = power(c);
                winning = s.trickPlayer(i);
            }
        }
        // Follow-suit rules make every legal move share one suit, so the first move alone tells
        // whether this hand holds the led suit.
        boolean canFollow = Card.of(moves.get(0).to()).suit() == led;
        boolean last = trick.size() == 3;
        int winPower = win;
        boolean winsPoints = shooter != null && (winning == shooter || prize > 0);
        boolean feedShooter = shooter != null && winning == shooter;
        return CardGameBots.pick(moves, m -> {
            Card c = Card.of(m.to());
            return canFollow ? follow(c, winPower, last, winsPoints)
                             : discard(c, hand, feedShooter);
        }, level, rng);
    }

    /** An opponent shooting the moon, detectable once it has taken every point so far. */
    private static Player shooter(HeartsState s, Player mine) {
        int points = 0;
        for (Player p : Player.values()) points += s.taken(p);
        // The bot's own seat is never returned, and an opponent counts only when its take equals
        // the whole total.
        if (points < MOON_GUARD) return null;
        for (Player p : Player.values())
            if (p != mine && s.taken(p) == points) return p;
        return null;
    }

    // ---- passing: ship the most dangerous cards --------------------------------

    private static Move pass(List<Card> hand, BotLevel level, Rng rng) {
        List<Card> ranked = new ArrayList<>(hand);
        // Sorted by falling danger; List.sort is stable, so equal danger keeps hand order.
        ranked.sort(Comparator.comparingInt(c -> -danger(c, hand)));
        // Every set keeps the most dangerous card; this needs at least four cards in hand.
        List<Move> sets = List.of(
            HeartsState.passMove(ranked.get(0), ranked.get(1), ranked.get(2)),
            HeartsState.passMove(ranked.get(0), ranked.get(1), ranked.get(3)),
            HeartsState.passMove(ranked.get(0), ranked.get(2), ranked.get(3)));
        // The negated index makes the first set preferred; the level decides how often a later one
        // is taken.
        return CardGameBots.pick(sets, m -> -sets.indexOf(m), level, rng);
    }

    /** How dangerous a card is to keep: the queen is poison, high spades and high
        hearts bleed points, and thin suits are worth emptying early. */
    static int danger(Card c, List<Card> hand) {
        if (c.equals(HeartsState.QUEEN_OF_SPADES)) return 100;
        int p = power(c);
        if (c.suit() == Suit.SPADES) return p > 12 ? 60 + p : p;
        if (c.suit() == Suit.HEARTS) return p >= 10 ? 20 + 3 * p : p;
        int len = 0;
        for (Card x : hand) if (x.suit() == c.suit()) len++;
        // A suit of two or fewer, this card included, earns 15 toward voiding it: a doubleton ace
        // of clubs scores 28 + 15 = 43.
        return 2 * p + (len <= 2 ? 15 : 0);
    }

    // ---- leading: dump danger, hunt the shooter when one is exposed ------------

    private static double lead(Card c, boolean hunting) {
        int p = power(c);
        if (hunting) return c.suit() == Suit.HEARTS ? 100 + p : -p;
        if (c.equals(HeartsState.QUEEN_OF_SPADES)) return -100;
        if (c.suit() == Suit.SPADES && p > 12) return -60;
        return -2 * p - (c.suit() == Suit.HEARTS ? 3 : 0);
    }

    // ---- following suit: duck under the winner, or take the trick -------------

    private static double follow(Card c, int win, boolean last, boolean winsPoints) {
        int p = power(c);
        boolean queen = c.equals(HeartsState.QUEEN_OF_SPADES);
        // Ducking outranks taking unless a shooter must be stopped; the queen gets 500 more
        // because shedding it under a higher card costs nothing.
        if (p < win) return (winsPoints ? 100 : 1000) + p + (queen ? 500 : 0);
        // Any winner here scores at least 1886, above the best duck in this branch (612, the
        // queen), so taking the trick always wins out.
        if (winsPoints) return 2000 - p - (queen ? 100 : 0);   // cheapest winner keeps the trick from the shooter
        return 300 + (last ? p : -p) - (queen ? 400 : 0);     // last to play wins high, otherwise low
    }

    // ---- sluffing: keep points from the shooter, else bin dangerous cards ------

    private static double discard(Card c, List<Card> hand, boolean feedShooter) {
        if (feedShooter) {
            // Point cards score at most -86, below any danger value, so the shooter gets them
            // last.
            return HeartsState.pointsOf(c) > 0 ? -100 + power(c) : danger(c, hand);
        }
        if (c.equals(HeartsState.QUEEN_OF_SPADES)) return 1000;
        int p = power(c);
        if (c.suit() == Suit.SPADES && p > 12) return 500 + p;
        // Hearts run from 306 to 370; every other card falls back to danger, at most 43.
        if (c.suit() == Suit.HEARTS)           return 300 + 5 * p;
        return danger(c, hand);
    }

    /**
     * Aces have rank 1 and become 14 so they beat kings.
     */
    private static int power(Card c) { return c.rank() == 1 ? 14 : c.rank(); }
}

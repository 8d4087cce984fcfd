package com.obvora.core.truco;

import com.obvora.core.spanish.SpanishCard;

import java.util.List;

import static com.obvora.core.spanish.SpanishCard.Suit.BASTOS;
import static com.obvora.core.spanish.SpanishCard.Suit.ESPADAS;
import static com.obvora.core.spanish.SpanishCard.Suit.OROS;

/**
 * The rulesets of truco the bot tells apart: how cards rank, how envido and flor count, how far a
 * truco can be raised and how long a game lasts.
 *
 * <p>Without a muestra the cards rank, high to low: 1 of espadas, 1 of bastos, 7 of espadas, 7 of
 * oros, the 3s, the 2s, the 1s of copas and oros, 12s, 11s, 10s, the 7s of copas and bastos, 6s, 5s,
 * 4s. With a muestra the piezas (the 2, 4, 5, 11 and 10 of the muestra's suit, in that order) rank
 * above all of them.
 */
public enum TrucoRuleset {
    /** Argentine truco: no muestra, with flor, a game of 30 points. */
    ARGENTINE(false, true, 30, 1, 3),
    /** Uruguayan truco: a muestra turned up each hand, with flor, a game of 30 points. */
    URUGUAYAN(true, true, 30, 1, 3),
    /**
     * Valencian truc: no muestra and no flor; a cama is 12 points, two camas win, and the top truco
     * level ("jocfora") stakes the whole game.
     */
    VALENCIAN(false, false, 12, 2, 4);

    /** The truco calls, level 1 first. */
    private static final List<String> TRUCO_TOKENS = List.of("truco", "retruco", "vale4", "jocfora");
    /** The pieza ranks of the muestra's suit, highest first. */
    private static final List<Integer> PIEZAS = List.of(2, 4, 5, 11, 10);

    final boolean hasMuestra;
    final boolean hasFlor;
    /** Points that win the game, or a cama in Valencian. */
    final int target;
    final int camasToWin;
    /** The highest truco level that can be called. */
    final int topLevel;

    TrucoRuleset(boolean muestra, boolean flor, int target, int camasToWin, int topLevel) {
        this.hasMuestra = muestra;
        this.hasFlor = flor;
        this.target = target;
        this.camasToWin = camasToWin;
        this.topLevel = topLevel;
    }

    /** The 40 cards every ruleset deals from. */
    public List<SpanishCard> deck() {
        return SpanishCard.DECK;
    }

    /** 0 for a token that is no truco call, else its level 1..4. */
    public static int trucoLevel(String token) {
        return TRUCO_TOKENS.indexOf(token) + 1;
    }

    /** The call that raises the truco to {@code level}. */
    static String trucoToken(int level) {
        return TRUCO_TOKENS.get(level - 1);
    }

    /** Points a hand is worth with the truco accepted at {@code level} (0: none); -1 for the whole game. */
    public int trucoAccepted(int level) {
        // Only Valencian reaches level 4, where the hand decides the game.
        return level >= 4 ? -1 : level + 1;
    }

    /** The card's rank in trick play, higher beats lower; equal strength ties the trick. */
    public int strength(SpanishCard card, SpanishCard muestra) {
        int pieza = PIEZAS.indexOf(piezaRank(card, muestra));
        if (pieza >= 0) return 19 - pieza;
        return switch (card.rank()) {
            case 1 -> card.suit() == ESPADAS ? 14 : card.suit() == BASTOS ? 13 : 8;
            case 7 -> card.suit() == ESPADAS ? 12 : card.suit() == OROS ? 11 : 4;
            case 2 -> 9;
            case 3 -> 10;
            // 4, 5, 6 give 1, 2, 3 and 10, 11, 12 give 5, 6, 7.
            default -> card.rank() >= 10 ? card.rank() - 5 : card.rank() - 3;
        };
    }

    /** Whether {@code card} is a pieza under {@code muestra} (never without a muestra). */
    public boolean isPieza(SpanishCard card, SpanishCard muestra) {
        return piezaRank(card, muestra) != 0;
    }

    /**
     * The best envido {@code cards} can form: two of a suit count 20 plus their values, a lone card its
     * value (figures count 0), a pieza its pieza value plus the best other card's value. Works on any
     * number of cards, so the bot can ask it about a pool of unseen cards.
     */
    public int envido(List<SpanishCard> cards, SpanishCard muestra) {
        int best = 0;
        int[] high = new int[4], second = new int[4], count = new int[4];
        for (SpanishCard card : cards) {
            int s = card.suit().ordinal(), v = value(card);
            count[s]++;
            if (v > high[s]) {
                second[s] = high[s];
                high[s] = v;
            } else if (v > second[s]) {
                second[s] = v;
            }
            best = Math.max(best, v);
        }
        for (int s = 0; s < 4; s++) if (count[s] >= 2) best = Math.max(best, 20 + high[s] + second[s]);
        for (int i = 0; i < cards.size(); i++) {
            int pieza = piezaRank(cards.get(i), muestra);
            if (pieza == 0) continue;
            int rest = 0;
            for (int j = 0; j < cards.size(); j++) if (j != i) rest = Math.max(rest, value(cards.get(j)));
            best = Math.max(best, piezaValue(pieza) + rest);
        }
        return best;
    }

    /**
     * The flor of three cards, or -1 without one (always -1 in a ruleset without flor). Three of a suit
     * count 20 plus their values; with piezas, the other cards need only share a suit among themselves,
     * and the best pieza's value replaces the 20 and its own value.
     */
    public int flor(List<SpanishCard> cards, SpanishCard muestra) {
        if (!hasFlor || cards.size() != 3) return -1;
        int top = -1;
        SpanishCard.Suit suit = null;
        for (int i = 0; i < 3; i++) {
            SpanishCard card = cards.get(i);
            int pieza = piezaRank(card, muestra);
            if (pieza != 0) {
                if (top < 0 || piezaValue(pieza) > piezaValue(piezaRank(cards.get(top), muestra))) top = i;
            } else if (suit == null) {
                suit = card.suit();
            } else if (card.suit() != suit) {
                return -1;
            }
        }
        int points = top < 0 ? 20 : piezaValue(piezaRank(cards.get(top), muestra));
        for (int i = 0; i < 3; i++) if (i != top) points += value(cards.get(i));
        return points;
    }

    /** Envido value of a card: its rank up to 7, figures 0. */
    private static int value(SpanishCard card) {
        return card.rank() <= 7 ? card.rank() : 0;
    }

    /** Envido value of a pieza: 2 counts 30, 4 29, 5 28, 11 and 10 27. */
    private static int piezaValue(int rank) {
        return Math.max(27, 30 - PIEZAS.indexOf(rank));
    }

    /** The pieza rank {@code card} plays as, or 0 when it is no pieza. */
    private static int piezaRank(SpanishCard card, SpanishCard muestra) {
        if (muestra == null || card.suit() != muestra.suit()) return 0;
        // When the muestra is itself a pieza, the 12 of its suit takes the muestra's place.
        int rank = card.rank() == 12 && PIEZAS.contains(muestra.rank()) ? muestra.rank() : card.rank();
        return PIEZAS.contains(rank) ? rank : 0;
    }
}

package com.obvora.core.spanish;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One card of the 40-card Spanish deck: ranks 1 to 7 and 10 to 12 (sota, caballo, rey) in four
 * suits. Ids run 0..39, ten per suit in suit order: {@code id = suit * 10 + place of the rank}.
 */
public record SpanishCard(int rank, Suit suit) {

    /** The four Spanish suits, in the order of card ids. */
    public enum Suit { OROS, COPAS, ESPADAS, BASTOS }

    /** The whole deck in id order. */
    public static final List<SpanishCard> DECK;

    static {
        List<SpanishCard> deck = new ArrayList<>(40);
        for (Suit suit : Suit.values()) {
            for (int rank = 1; rank <= 12; rank++) {
                // The Spanish deck has no 8 and no 9.
                if (rank != 8 && rank != 9) deck.add(new SpanishCard(rank, suit));
            }
        }
        DECK = List.copyOf(deck);
    }

    public SpanishCard {
        if (rank < 1 || rank > 12 || rank == 8 || rank == 9) {
            throw new IllegalArgumentException("Not a Spanish rank: " + rank);
        }
    }

    /** The card with this id; throws {@link IllegalArgumentException} outside 0..39. */
    public static SpanishCard of(int id) {
        if (id < 0 || id >= DECK.size()) throw new IllegalArgumentException("Not a card id: " + id);
        return DECK.get(id);
    }

    public int id() {
        // Ranks 10-12 follow 7 directly, so the 10 of oros is id 7 and the 1 of copas id 10.
        return suit.ordinal() * 10 + (rank <= 7 ? rank - 1 : rank - 3);
    }

    /** Rank and suit initial, for example {@code 1e} for the ace of espadas. */
    @Override
    public String toString() {
        return rank + suit.name().substring(0, 1).toLowerCase(Locale.ROOT);
    }
}

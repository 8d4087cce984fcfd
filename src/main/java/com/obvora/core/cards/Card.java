/*
 * Models a playing card as a rank and suit, with one shared instance per id built once in a static
 * table, so of(id) returns that instance and id() maps back.
 */
package com.obvora.core.cards;

/** One of the 52 cards: rank 1 (ace) to 13 (king), id = suit * 13 + rank - 1. */
public record Card(int rank, Suit suit) {

    private static final Card[] ALL = new Card[52];

    static {
        for (int id = 0; id < ALL.length; id++) {
            // Ids 0 to 12 are the first suit's ace to king; for example, id 25 gives rank 13 of
            // the second suit.
            ALL[id] = new Card(id % 13 + 1, Suit.values()[id / 13]);
        }
    }

    public Card {
        if (rank < 1 || rank > 13) {
            throw new IllegalArgumentException("Not a rank: " + rank);
        }
    }

    public static Card of(int id) {
        return ALL[id];
    }

    public int id() {
        return suit.ordinal() * 13 + rank - 1;
    }
}

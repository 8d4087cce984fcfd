package com.obvora.core.cards;

import java.util.Locale;

/** The four French suits, in the order of card ids. */
public enum Suit {
    CLUBS, DIAMONDS, HEARTS, SPADES;

    /** Stable lowercase key, for example "hearts". */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Suit fromKey(String key) {
        for (Suit suit : values()) {
            if (suit.key().equals(key)) {
                return suit;
            }
        }
        throw new IllegalArgumentException("Not a suit: " + key);
    }
}

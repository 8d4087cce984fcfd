package com.obvora.core.mahjong;

import java.util.List;

/**
 * The tile arithmetic of riichi mahjong, over counts of tile types.
 *
 * <p>Types 0-8, 9-17 and 18-26 are the three suits (rank 1-9), 27-30 the winds east to north and
 * 31-33 the dragons. A count array has {@value MahjongState#TYPES} entries, one per type.
 */
public final class RiichiHand {

    private static final int HONOURS = 27;
    private static final int DRAGONS = 31;
    private static final int TYPES = MahjongState.TYPES;

    private RiichiHand() {}

    /** A called set: a sequence of three ranks or a triplet. */
    public record Meld(boolean sequence, int tile) {

        /** @return the meld's three tile types, lowest first ({@link #tile()} is the lowest) */
        public List<Integer> tiles() {
            return sequence ? List.of(tile, tile + 1, tile + 2) : List.of(tile, tile, tile);
        }
    }

    /** @return the dora a dora indicator points at: the next type in its suit, winds and dragons each cycling */
    public static int dora(int indicator) {
        // A 9 points at the 1 of its suit, north at east, the last dragon at the first.
        if (indicator < HONOURS) return indicator - indicator % 9 + (indicator % 9 + 1) % 9;
        if (indicator < DRAGONS) return HONOURS + (indicator - HONOURS + 1) % 4;
        return DRAGONS + (indicator - DRAGONS + 1) % 3;
    }

    /**
     * @return whether the tiles form a complete hand: sets and one pair (four melds and a pair,
     *         counting called melds), or seven distinct pairs
     */
    public static boolean isComplete(int[] counts) {
        return isSevenPairs(counts) || sets(counts, false);
    }

    /** @return whether the tiles are exactly seven distinct pairs (four of a kind is not two pairs) */
    private static boolean isSevenPairs(int[] counts) {
        int pairs = 0;
        for (int c : counts) {
            if (c == 2) pairs++;
            else if (c != 0) return false;
        }
        return pairs == 7;
    }

    /** @return whether one more tile, of a type not already held four times, completes the hand */
    public static boolean isTenpai(int[] counts) {
        int[] work = counts.clone();
        for (int t = 0; t < TYPES; t++) {
            if (work[t] == 4) continue;
            work[t]++;
            boolean complete = isComplete(work);
            work[t]--;
            if (complete) return true;
        }
        return false;
    }

    /**
     * The han of the yaku a complete hand holds, or 0 when it is not complete or has none.
     *
     * @param concealed the concealed tiles, the winning tile included
     * @param melds the called melds; a hand without them is closed
     * @param tsumo whether the winning tile was drawn by the winner
     */
    public static int yaku(int[] concealed, List<Meld> melds, boolean riichi, boolean tsumo,
                           int seatWind, int roundWind) {
        boolean pairs = isSevenPairs(concealed);
        if (!pairs && !sets(concealed, false)) return 0;
        int[] all = concealed.clone();
        for (Meld m : melds) for (int t : m.tiles()) all[t]++;
        int han = pairs ? 2 : 0;
        if (riichi) han++;
        if (tsumo && melds.isEmpty()) han++;
        boolean simples = true;
        for (int t = 0; t < TYPES; t++) {
            if (all[t] == 0) continue;
            if (t >= HONOURS || t % 9 == 0 || t % 9 == 8) simples = false;
            // Honours make no sequences and a complete hand has one pair, so three of an honour are
            // a triplet. A wind that is both the seat's and the round's counts twice.
            if (t >= HONOURS && all[t] >= 3)
                han += (t >= DRAGONS ? 1 : 0) + (t == seatWind ? 1 : 0) + (t == roundWind ? 1 : 0);
        }
        return simples ? han + 1 : han;
    }

    /** Whether the counts split into sets and exactly one pair; counts are restored on return. */
    private static boolean sets(int[] counts, boolean paired) {
        int t = 0;
        while (t < TYPES && counts[t] == 0) t++;
        if (t == TYPES) return paired;
        // The lowest held type must be part of a pair, a triplet, or a sequence starting at it.
        boolean found = false;
        if (!paired && counts[t] >= 2) {
            counts[t] -= 2;
            found = sets(counts, true);
            counts[t] += 2;
        }
        if (!found && counts[t] >= 3) {
            counts[t] -= 3;
            found = sets(counts, paired);
            counts[t] += 3;
        }
        // t % 9 < 7 keeps a sequence inside its suit, so an 8 or 9 never runs into the next suit.
        if (!found && t < HONOURS && t % 9 < 7 && counts[t + 1] > 0 && counts[t + 2] > 0) {
            counts[t]--; counts[t + 1]--; counts[t + 2]--;
            found = sets(counts, paired);
            counts[t]++; counts[t + 1]++; counts[t + 2]++;
        }
        return found;
    }
}

package com.obvora.core.backgammon;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

/**
 * Completes a Backgammon view into a full state by giving it a freshly drawn seed.
 */
public final class BackgammonDeterminizer {
    /** Index of the seed in the encoded state. */
    private static final int SEED_FIELD = 6;
    /** Index of the view flag in the encoded state; "F" marks a full state. */
    private static final int VIEW_FIELD = 8;

    private BackgammonDeterminizer() {
    }

    public static BackgammonState sample(GameState view, Player seat, Rng rng) {
        // Only Backgammon views can be completed.
        if (!(view instanceof BackgammonState)) {
            throw new IllegalArgumentException("Not a Backgammon view for " + seat + ": " + view);
        }

        // The encoding needs at least nine whitespace-separated fields. Trimming keeps a leading
        // blank from producing an empty first field.
        String[] fields = view.encode().trim().split("\\s+");
        // Two 30-bit draws, high part first, give a seed from 0 to 2^60 - 1. The shifted draw has
        // zero low bits, so the XOR just joins them.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);

        fields[SEED_FIELD] = Long.toString(seed);
        fields[VIEW_FIELD] = "F";

        return BackgammonState.decode(String.join(" ", fields));
    }
}

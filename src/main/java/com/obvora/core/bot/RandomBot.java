package com.obvora.core.bot;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.List;

/**
 * Plays any legal move at random. It is the floor: the opponent for a game that
 * has no bot of its own, and what {@link Bots} falls back on when a bot fails or
 * hands back something that was never legal.
 */
public final class RandomBot implements Bot {

    /**
     * Bots tells this bot apart by identity, so this is the only instance.
     */
    public static final RandomBot INSTANCE = new RandomBot();

    private RandomBot() {}

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> moves = view.legalMoves();
        // Throws when nothing is legal. Bots does not catch this, so it reaches the caller.
        if (moves.isEmpty()) {
            throw new IllegalStateException("No legal move for " + seat);
        }
        // An even pick among the legal moves, drawn from the supplied rng.
        return moves.get(rng.nextInt(moves.size()));
    }
}

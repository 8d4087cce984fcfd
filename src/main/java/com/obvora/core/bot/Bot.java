package com.obvora.core.bot;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

/**
 * An opponent: looks at a game in progress and plays one move for a seat.
 *
 * <p>This is the interface a new game's bot implements, nothing else. Which games
 * have opponents and what happens when a bot fails is handled in {@link Bots}.</p>
 */
@FunctionalInterface
public interface Bot {

    /**
     * Chooses for {@code seat}. {@code state} is that seat's view of the game,
     * and the moves the seat may make are its own {@code legalMoves()}. The
     * implementation picks one of those.
     *
     * @param level how hard to try
     * @param budget how much it may search
     */
    Move choose(GameState state, Player seat, BotLevel level, Rng rng, Budget budget);
}

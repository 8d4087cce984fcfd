/*
 * Checks mancala sowing: a last stone in the store gives another move, a last stone in an empty
 * own pit captures, an empty side ends the game with the stores deciding, and the bot finds the
 * capture.
 */
package com.obvora.core.mancala;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MancalaStateTest {

    private static final String CAPTURE = "1 - 1,1,1,2,0,0 0 1,1,1,1,1,3 0";

    @Test
    void lastStoneInTheStoreMovesAgainAndAnEmptyOwnPitCaptures() {
        MancalaState again = MancalaState.start().apply(Move.place(3));
        assertTrue(again.isAgain());
        assertEquals(Player.ONE, again.toMove());

        // Pit 4's two stones end in the empty pit 6, which takes the three facing it.
        MancalaState captured = MancalaState.decode(CAPTURE).apply(Move.place(4));
        // 4 in ONE's store: the three captured stones plus the one that landed in pit 6.
        assertEquals(4, captured.store(Player.ONE));
        assertEquals(0, captured.countAt(14));
        assertEquals(Player.TWO, captured.toMove());
    }

    @Test
    void anEmptySideEndsTheGameAndStoresDecide() {
        MancalaState end = MancalaState.decode("1 - 0,0,0,0,0,1 20 1,1,1,1,1,1 20").apply(Move.place(6));
        // TWO's six remaining stones go to its store, 20 plus 6 against ONE's 21.
        assertEquals(26, end.store(Player.TWO));
        assertEquals(GameStatus.TWO_WINS, end.status());
    }

    @Test
    void botTakesTheCapture() {
        Move move = MancalaBot.BOT.choose(MancalaState.decode(CAPTURE), Player.ONE, BotLevel.NORMAL,
                new Rng(6), Budget.nodes(3_000));
        assertEquals(Move.place(4), move);
    }
}

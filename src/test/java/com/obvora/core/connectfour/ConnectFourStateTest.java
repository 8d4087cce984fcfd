/*
 * Drives ConnectFourState through a vertical win, a refused floating drop, a full drawn board, and
 * the bot's pick of the winning drop. Cells are numbered row by row from the bottom, seven per
 * row, so row * 7 + column names a cell.
 */
package com.obvora.core.connectfour;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectFourStateTest {

    /** ONE in column 0 and TWO in column 1, three discs each: ONE to move, both threaten four. */
    private static GameState threeEach() {
        GameState state = ConnectFourState.initial();
        for (int row = 0; row < 3; row++) {
            // Each round drops ONE in column 0 and TWO in column 1. After three rounds cells 0, 7
            // and 14 are ONE's, 1, 8 and 15 are TWO's, and ONE moves next.
            state = state.apply(Move.place(row * 7)).apply(Move.place(row * 7 + 1));
        }
        return state;
    }

    @Test
    void fourInAColumnWinsAndAFullBoardWithoutOneDraws() {
        GameState won = threeEach().apply(Move.place(21));
        assertEquals(GameStatus.ONE_WINS, won.status());
        assertTrue(won.legalMoves().isEmpty());
        // Only the lowest free square of a column is playable.
        assertThrows(IllegalArgumentException.class, () -> threeEach().apply(Move.place(28)));

        String rows = "ooxxoox" + "xxooxxo";
        // Three copies of the two-row block fill all 42 cells; with no line of four anywhere, the
        // status must be a draw.
        ConnectFourState full = ConnectFourState.decode(rows + rows + rows + " 1");
        assertEquals(GameStatus.DRAW, full.status());
    }

    @Test
    void botTakesTheImmediateWin() {
        GameState state = threeEach();
        Move move = ConnectFourBot.BOT.choose(state, Player.ONE, BotLevel.NORMAL, new Rng(1), Budget.nodes(2_000));
        assertEquals(Move.place(21), move);
    }
}

/*
 * Builds a position where TWO can close box 10, then checks that the bot takes it and that closing
 * a box keeps the turn. It also checks that playing every remaining line fills all sixteen boxes.
 * Moves place a line by index, and pieceAt reads a box's owner by index.
 */
package com.obvora.core.dotsboxes;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DotsBoxesStateTest {

    /** Top, left and right sides of box 10, drawn by ONE, TWO, ONE: TWO may close it at 19. */
    private static DotsBoxesState offered() {
        return DotsBoxesState.initial().apply(Move.place(1)).apply(Move.place(9)).apply(Move.place(11));
    }

    @Test
    void botTakesTheBoxOffered() {
        DotsBoxesState state = offered();
        assertEquals(Player.TWO, state.toMove());
        Move move = DotsBoxesBot.BOT.choose(state, Player.TWO, BotLevel.NORMAL, new Rng(1), Budget.nodes(300));
        assertEquals(Move.place(19), move);
    }

    @Test
    void claimingKeepsTheTurnAndTheFullGridEnds() {
        DotsBoxesState state = offered().apply(Move.place(19));
        assertEquals(Player.TWO, state.pieceAt(10).owner());
        assertEquals(1, state.score(Player.TWO));
        // Closing the box leaves TWO to move again.
        assertEquals(Player.TWO, state.toMove());
        // apply refuses index 0 in this position.
        assertThrows(IllegalArgumentException.class, () -> offered().apply(Move.place(0)));
        // Playing the first legal line until none remain fills the grid, so the scores total 16
        // and the status follows from them alone.
        while (!state.legalMoves().isEmpty()) {
            state = state.apply(state.legalMoves().get(0));
        }
        int one = state.score(Player.ONE);
        int two = state.score(Player.TWO);
        assertEquals(16, one + two);
        assertEquals(one == two ? GameStatus.DRAW : GameStatus.winFor(one > two ? Player.ONE : Player.TWO),
                state.status());
    }
}

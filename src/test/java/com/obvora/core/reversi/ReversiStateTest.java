/*
 * Exercises the Reversi state through three tests: one opening placement with its flip and piece
 * counts, a forced pass in a decoded position that ends the game, and a bot search on a node
 * budget that must return a legal move.
 */
package com.obvora.core.reversi;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReversiStateTest {

    @Test
    void placingFlipsTheClosedRun() {
        ReversiState after = ReversiState.initial().apply(Move.place(ReversiState.square(2, 3)));
        assertEquals(Player.ONE, after.pieceAt(ReversiState.square(3, 3)).owner());
        // From the 2–2 opening, ONE adds one piece and flips one, giving 4 to ONE and 1 to TWO.
        assertEquals(4, after.count(Player.ONE));
        assertEquals(1, after.count(Player.TWO));
    }

    @Test
    void aSeatWithoutAPlacementPassesAndTheCountDecides() {
        // In this decoded position the only legal move is PASS; after TWO then places on square 2,
        // the game is over and ONE wins.
        ReversiState state = ReversiState.decode("bw" + ".".repeat(62) + " 2");
        assertEquals(List.of(Move.PASS), state.legalMoves());
        ReversiState end = state.apply(Move.PASS).apply(Move.place(2));
        assertEquals(GameStatus.ONE_WINS, end.status());
    }

    @Test
    void botPlaysFromTheOpening() {
        ReversiState state = ReversiState.initial();
        Move move = ReversiBot.BOT.choose(state, Player.ONE, BotLevel.HARD, new Rng(5), Budget.nodes(2_000));
        assertTrue(state.isLegal(move));
    }
}

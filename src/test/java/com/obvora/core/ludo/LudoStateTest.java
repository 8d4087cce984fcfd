/*
 * Checks Ludo turns: each bot move passes the legality check in apply, only a six brings a token
 * out of the yard and rolls again, views hide the dice seed, and landing on a lone rival token
 * sends it home while a pair blocks. Positions come from decode strings, where progress -1 means a
 * token still in the yard.
 */
package com.obvora.core.ludo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class LudoStateTest {

    @Test
    void botPlaysLegalMoves() {
        LudoState state = LudoState.initial(3, 11);
        Rng rng = new Rng(2);
        for (int ply = 0; ply < 60; ply++) {
            // apply refuses any move that is not legal.
            state = state.apply(LudoBot.BOT.choose(state, state.toMove(), BotLevel.NORMAL, rng, Budget.nodes(1)));
        }
        // Counts tokens with progress 0 or more, that is, tokens out of the yard.
        int out = 0;
        for (Player seat : List.of(Player.ONE, Player.TWO, Player.THREE)) {
            for (int token = 0; token < LudoState.TOKENS; token++) {
                out += state.tokenProgress(seat, token) >= 0 ? 1 : 0;
            }
        }
        assertTrue(out > 0);
    }

    @Test
    void onlyASixLeavesTheYardAndRollsAgain() {
        LudoState five = LudoState.decode("2 1 5 7 -1,-1,-1,-1 -1,-1,-1,-1");
        assertEquals(List.of(Move.PASS), five.legalMoves());
        assertEquals(Player.TWO, five.apply(Move.PASS).toMove());
        LudoState six = LudoState.decode("2 1 6 7 -1,-1,-1,-1 -1,-1,-1,-1");
        // The six moves token 2 to progress 0, and ONE keeps the turn with only ROLL to play.
        LudoState out = six.apply(Move.of(2, 0));
        assertEquals(0, out.tokenProgress(Player.ONE, 2));
        assertEquals(List.of(Move.ROLL), out.legalMoves());
        assertEquals(Player.ONE, out.toMove());
        // A view hides the seed that decides the rolls, so it refuses to roll.
        Set<Player> one = Set.of(Player.ONE);
        // Seeds 1 and 2 give the same view encoding, so the seed is not part of it.
        assertEquals(LudoState.initial(2, 1).viewFor(one).encode(), LudoState.initial(2, 2).viewFor(one).encode());
        assertThrows(IllegalStateException.class, () -> out.viewFor(one).apply(Move.ROLL));
    }

    @Test
    void aLoneTokenIsTakenAndAPairIsNot() {
        // ONE's token on 10 reaches square 13, TWO's start; the token on 54 needs an exact 2.
        LudoState lone = LudoState.decode("2 1 3 7 10,54,-1,-1 0,-1,-1,-1");
        assertEquals(List.of(Move.of(0, 13)), lone.legalMoves());
        assertThrows(IllegalArgumentException.class, () -> lone.apply(Move.of(1, 57)));
        LudoState taken = lone.apply(Move.of(0, 13));
        // TWO's token goes back to the yard, and the roll of 3 hands the turn to TWO.
        assertEquals(-1, taken.tokenProgress(Player.TWO, 0));
        assertEquals(13, taken.trackSquare(Player.ONE, 0));
        assertEquals(Player.TWO, taken.toMove());
        LudoState pair = LudoState.decode("2 1 3 7 10,54,-1,-1 0,0,-1,-1");
        assertEquals(List.of(Move.PASS), pair.legalMoves());
        // Two of TWO's tokens share square 13, which blocks ONE's only move, so ONE must pass.
        assertEquals(2, pair.countAt(13));
    }
}

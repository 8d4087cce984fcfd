/*
 * Tests DominoesState dealing, end matching, drawing from the boneyard, blocked games and hidden
 * views. A state is built from hands of tile ids, a boneyard of ids, the laid line as OrientedTile
 * pairs, and the mover. A Move places a tile id at end "L" or "R".
 */
package com.obvora.core.dominoes;

import com.obvora.core.dominoes.DominoesState.OrientedTile;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DominoesStateTest {

    @Test
    void dealsSevenEachBySeed() {
        DominoesState deal = DominoesState.initial(3, 1);
        assertEquals(7, deal.hand(Player.THREE).size());
        // Fourteen moves means both ends are offered for every one of ONE's seven tiles.
        assertEquals(14, deal.legalMoves().size()); // either end for each of ONE's tiles
        assertNotEquals(deal.hand(Player.ONE), DominoesState.initial(3, 2).hand(Player.ONE));
        // initial refuses five seats.
        assertThrows(IllegalArgumentException.class, () -> DominoesState.initial(5, 1));
    }

    @Test
    void aTileJoinsTheEndItMatchesAndASeatThatCannotPlayDraws() {
        // ONE: (3,5) (4,6); TWO: (0,5) (5,6); boneyard (0,4) (6,6); the line is 1-3.
        DominoesState state = new DominoesState(List.of(List.of(20, 24), List.of(5, 26)), List.of(4, 27),
                List.of(new OrientedTile(1, 3)), Player.ONE);
        // The line's open ends are 1 and 3. Only (3,5) matches, at the right end; (4,6) matches
        // neither end.
        assertEquals(List.of(Move.place(20, "R")), state.legalMoves());
        assertThrows(IllegalArgumentException.class, () -> state.apply(Move.place(20, "L")));
        // (3,5) on the right exposes 5, and TWO's (0,5) joins there, leaving ends 1 and 0. ONE's
        // (4,6) still fits neither.
        DominoesState next = state.apply(Move.place(20, "R")).apply(Move.place(5, "R"));
        assertEquals(List.of(DominoesState.DRAW), next.legalMoves());
        // Drawing gives ONE the (0,4), and the turn stays with ONE so the new tile can be played
        // on the 0.
        next = next.apply(DominoesState.DRAW);
        assertEquals(Player.ONE, next.toMove());
        next = next.apply(Move.place(4, "R"));
        // The chain stores each tile turned so touching halves meet: (0,5) is reversed to (5,0),
        // while (0,4) keeps its order.
        assertEquals(List.of(new OrientedTile(1, 3), new OrientedTile(3, 5), new OrientedTile(5, 0),
                new OrientedTile(0, 4)), next.chain());
        assertEquals(List.of(24), next.hand(Player.ONE));
    }

    @Test
    void whenNoSeatCanPlayTheFewestPipsWinAndTiesShare() {
        // ONE: (6,6); TWO: (1,2) (4,6); THREE: (5,5); the boneyard is empty and the line 1-3.
        DominoesState state = new DominoesState(List.of(List.of(27), List.of(8, 24), List.of(25)), List.of(),
                List.of(new OrientedTile(1, 3)), Player.ONE);
        // ONE's (6,6) fits neither 1 nor 3 and the boneyard is empty, so passing is the only move.
        assertEquals(List.of(Move.PASS), state.legalMoves());
        // TWO's (1,2) on the left leaves ends 2 and 3, which no remaining tile matches. Pips left
        // are ONE 12, TWO 10 and THREE 10, so TWO and THREE tie and share the win.
        DominoesState blocked = state.apply(Move.PASS).apply(Move.place(8, "L"));
        assertEquals(GameStatus.winFor(Set.of(Player.TWO, Player.THREE)), blocked.status());
        assertTrue(blocked.legalMoves().isEmpty());
        // Emptying a hand wins outright: ONE's only tile (3,5) goes on the 3.
        DominoesState out = new DominoesState(List.of(List.of(20), List.of(5)), List.of(),
                List.of(new OrientedTile(1, 3)), Player.ONE).apply(Move.place(20, "R"));
        assertEquals(GameStatus.ONE_WINS, out.status());
    }

    @Test
    void aViewHidesTheOtherHandAndTheBoneyardButKeepsTheMovesToMake() {
        DominoesState full = DominoesState.initial(2, 4);
        DominoesState view = full.viewFor(Set.of(Player.ONE));
        assertEquals(full.legalMoves(), view.legalMoves());
        // TWO's seven tiles become HIDDEN. The encoded view holds 21 '?' marks: TWO's seven plus
        // the fourteen boneyard tiles left after two hands of seven.
        assertEquals(Collections.nCopies(7, DominoesState.HIDDEN), view.hand(Player.TWO));
        assertEquals(7 + 14, view.encode().chars().filter(c -> c == '?').count());
        assertNotEquals(view.encode(), full.viewFor(Set.of(Player.TWO)).encode());
        assertEquals(List.of(), full.viewFor(Set.of(Player.TWO)).legalMoves());
        // A view cannot be advanced: apply throws IllegalStateException even for a move it lists
        // as legal.
        assertThrows(IllegalStateException.class, () -> view.apply(view.legalMoves().get(0)));
    }
}

package com.obvora.core.dotsboxes;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A Dots and Boxes position: 16 boxes on a 9x9 grid of cells ({@code cell = row * 9 + column}).
 * Dots sit at even-even cells, the 40 edges at cells with one odd coordinate, the boxes at odd-odd
 * cells. A move draws an edge ({@link Move#place}); drawing the fourth side of a box claims it, and a
 * player who claims a box moves again. Once every edge is drawn the larger score wins, equal scores
 * draw. Immutable.
 */
public final class DotsBoxesState implements GameState {

    /** The piece type of a drawn edge. */
    public static final String LINE = "line";
    /** The piece type of a claimed box. */
    public static final String BOX = "box";

    static final int SIZE = 9;

    /** '\0' for an undrawn edge or unclaimed box (and every dot), else the code of who drew or claimed it. */
    private final char[] grid;
    private final Player toMove;
    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    private DotsBoxesState(char[] grid, Player toMove) {
        this.grid = grid;
        this.toMove = toMove;
    }

    /** The empty grid, ONE to draw. */
    public static DotsBoxesState initial() {
        return new DotsBoxesState(new char[SIZE * SIZE], Player.ONE);
    }

    private static boolean isEdge(int cell) {
        // Exactly one odd coordinate makes the sum odd.
        return (cell / SIZE + cell % SIZE) % 2 == 1;
    }

    private static boolean isBox(int cell) {
        return cell / SIZE % 2 == 1 && cell % SIZE % 2 == 1;
    }

    @Override
    public GameRules rules() {
        return DotsBoxesRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    /** A drawn edge is a {@link #LINE} of whoever drew it, a claimed box a {@link #BOX} of its owner. */
    @Override
    public Piece pieceAt(int cell) {
        char code = grid[cell];
        return code == 0 ? null : new Piece(isBox(cell) ? BOX : LINE, Player.fromCode(code));
    }

    /** The boxes the player has claimed. */
    public int score(Player player) {
        int boxes = 0;
        for (int cell = 0; cell < grid.length; cell++) {
            if (isBox(cell) && grid[cell] == player.code()) {
                boxes++;
            }
        }
        return boxes;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            // With every edge drawn the list is empty, which is also the end of the game.
            List<Move> found = new ArrayList<>();
            for (int cell = 0; cell < grid.length; cell++) {
                if (isEdge(cell) && grid[cell] == 0) {
                    found.add(Move.place(cell));
                }
            }
            moves = List.copyOf(found);
            legalMoves = moves;
        }
        return moves;
    }

    @Override
    public DotsBoxesState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        int edge = move.to();
        char[] next = grid.clone();
        next[edge] = toMove.code();
        boolean claimed = false;
        // An edge in an even row runs across, between the boxes above and below; one in an odd row
        // runs down, between the boxes left and right. A rim edge has one box inside the grid: the
        // cell past the rim is off the grid or, wrapping into the next row, in an even column.
        int step = edge / SIZE % 2 == 0 ? SIZE : 1;
        for (int box : new int[] {edge - step, edge + step}) {
            if (box >= 0 && box < next.length && isBox(box)
                    && next[box - 1] != 0 && next[box + 1] != 0 && next[box - SIZE] != 0 && next[box + SIZE] != 0) {
                next[box] = toMove.code();
                claimed = true;
            }
        }
        return new DotsBoxesState(next, claimed ? toMove : toMove.other());
    }

    @Override
    public GameStatus status() {
        if (!legalMoves().isEmpty()) {
            return GameStatus.IN_PROGRESS;
        }
        int one = score(Player.ONE);
        int two = score(Player.TWO);
        return one == two ? GameStatus.DRAW : one > two ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    /** The 81 cells row by row ('.' or the player code), then the mover. */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(grid.length + 2);
        for (char code : grid) {
            out.append(code == 0 ? '.' : code);
        }
        return out.append(' ').append(toMove.code()).toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DotsBoxesState that && encode().equals(that.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}

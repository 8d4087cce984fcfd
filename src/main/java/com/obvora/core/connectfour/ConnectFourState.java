/*
 * Holds a Connect Four position as a flat char array ('o' for the first player, 'x' for the
 * second, 0 for empty) plus the side to move. apply checks the move with isLegal, clones the
 * array, places the mover's disc and passes the turn, so a state's board never changes after
 * construction. status is worked out on first call, by scanning for a run of four and then for a
 * full board, and is cached; legalMoves is cached too and depends on status. encode and decode
 * give a text form, which equals and hashCode also use.
 */
package com.obvora.core.connectfour;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A position in a standard 7x6 game of Connect Four.
 *
 * <p>Immutable: {@link #apply(Move)} returns a new state. Squares number row by
 * row from the bottom-left ({@code index = row * WIDTH + column}). A move is a
 * single {@link Move#place placement} into the lowest free row of a column.
 */
public final class ConnectFourState implements GameState {

    public static final String DISC = "disc";

    static final int WIDTH = 7;
    static final int HEIGHT = 6;
    private static final int CELLS = WIDTH * HEIGHT;

    /** Square index for a (column, row) position. */
    static int square(int column, int row) {
        // Row 0 is the bottom, so column 3, row 2 gives 2 * 7 + 3 = 17.
        return row * WIDTH + column;
    }

    /** The four line directions a run can go in: right, up and the two diagonals. */
    private static final int[][] LINE_DIRECTIONS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    private final char[] board;
    private final Player toMove;
    /**
     * These two caches stay null until legalMoves or status first fills them; each is then reused
     * for the life of the state.
     */
    private List<Move> legalMoves;
    private GameStatus status;

    private ConnectFourState(char[] board, Player toMove) {
        this.board = board;
        this.toMove = toMove;
    }

    /** The empty board, the first player to drop. */
    public static ConnectFourState initial() {
        return new ConnectFourState(new char[CELLS], Player.ONE);
    }

    private static Player ownerOf(char cell) {
        // Any non-zero char other than 'o' maps to TWO, so callers first skip empty (0) cells, as
        // pieceAt and winner do.
        return cell == 'o' ? Player.ONE : Player.TWO;
    }

    private static char charOf(Player owner) {
        return owner == Player.ONE ? 'o' : 'x';
    }

    @Override
    public GameRules rules() {
        return ConnectFourRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char cell = board[square];
        return cell == 0 ? null : new Piece(DISC, ownerOf(cell));
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            List<Move> found = new ArrayList<>(WIDTH);
            // A won or drawn position yields an empty list, so nothing can be applied after the
            // game ends.
            if (!status().isOver()) {
                for (int column = 0; column < WIDTH; column++) {
                    for (int row = 0; row < HEIGHT; row++) {
                        // Scanning upward, the first empty cell is where a disc would land; a full
                        // column adds no move, so there are at most seven moves.
                        if (board[square(column, row)] == 0) {      // lowest free row of the column
                            found.add(Move.place(square(column, row)));
                            break;
                        }
                    }
                }
            }
            // The list is copied into an unmodifiable one because the same cached instance is
            // handed to every caller.
            moves = List.copyOf(found);
            this.legalMoves = moves;
        }
        return moves;
    }

    @Override
    public ConnectFourState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        // Cloning leaves this state's board untouched, which the caches and equality rely on.
        char[] next = board.clone();
        next[move.to()] = charOf(toMove);
        return new ConnectFourState(next, toMove.other());
    }

    @Override
    public GameStatus status() {
        GameStatus result = status;
        if (result == null) {
            Player winner = winner();
            if (winner != null) {
                result = GameStatus.winFor(winner);
            } else {
                // A win is checked before fullness, so a last disc that completes four counts as a
                // win, not a draw.
                result = isFull() ? GameStatus.DRAW : GameStatus.IN_PROGRESS;
            }
            status = result;
        }
        return result;
    }

    private Player winner() {
        // Each occupied cell is tried as the start of a run going right, up, up-right or
        // down-right; together these cover every line of four from one end.
        for (int row = 0; row < HEIGHT; row++) {
            for (int column = 0; column < WIDTH; column++) {
                char cell = board[square(column, row)];
                if (cell == 0) {
                    continue;
                }
                for (int[] direction : LINE_DIRECTIONS) {
                    if (runOfFour(column, row, direction[0], direction[1], cell)) {
                        return ownerOf(cell);
                    }
                }
            }
        }
        return null;
    }

    private boolean runOfFour(int column, int row, int dx, int dy, char cell) {
        // The start cell already matches, so only three more steps are checked; the bounds test
        // comes first so that, say, column 5 plus three steps does not wrap into the next row's
        // squares.
        for (int steps = 1; steps < 4; steps++) {
            int c = column + steps * dx;
            int r = row + steps * dy;
            if (c < 0 || c >= WIDTH || r < 0 || r >= HEIGHT
                    || board[square(c, r)] != cell) {
                return false;
            }
        }
        return true;
    }

    private boolean isFull() {
        for (char cell : board) {
            if (cell == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(CELLS + 2);
        for (char cell : board) {
            // Empty cells print as '.', giving 42 board characters, a space and the mover's code.
            out.append(cell == 0 ? '.' : cell);
        }
        return out.append(' ').append(toMove.code()).toString();
    }

    /** Parses a position written by {@link #encode()}. */
    public static ConnectFourState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        // Exactly two whitespace-separated fields are required: 42 board characters and a
        // single-character player code.
        if (fields.length != 2 || fields[0].length() != CELLS || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a Connect Four position: " + encoded);
        }
        char[] board = new char[CELLS];
        for (int cell = 0; cell < CELLS; cell++) {
            char c = fields[0].charAt(cell);
            if (c != '.') {
                if (c != 'o' && c != 'x') {
                    throw new IllegalArgumentException("Not a Connect Four position: " + encoded);
                }
                board[cell] = c;
            }
        }
        return new ConnectFourState(board, Player.fromCode(fields[1].charAt(0)));
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares the encoded text, so board and side to move decide it, and the caches
        // play no part.
        return other instanceof ConnectFourState that && encode().equals(that.encode());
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

package com.obvora.core.checkers;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A checkers position: an 8x8 board played on the dark squares, captures mandatory. Moves are
 * square <em>paths</em> (a jump chain is several landings). Immutable.
 */
public final class CheckersState implements GameState {

    /** The two piece types. */
    public static final String MAN = "man";
    public static final String KING = "king";

    /** The draw ruling: plies since the last capture or crowning after which the game is drawn. */
    static final int QUIET_PLY_LIMIT = 80;

    /** The four diagonal steps ({df, dr}). */
    private static final int[][] DIAGONALS = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};

    /**
     * Case gives the owner: lower case is ONE, upper case TWO.
     */
    private final char[] board; // 64 squares; '\0' empty, else m/M (man) or k/K (king)
    private final Player toMove;
    private final int quietPlies;

    /**
     * Filled on the first legalMoves call and then kept. The position never changes, so the list
     * cannot go stale.
     */
    private List<Move> legalMoves;

    private CheckersState(char[] board, Player toMove, int quietPlies) {
        this.board = board;
        this.toMove = toMove;
        this.quietPlies = quietPlies;
    }

    /** The standard opening - ONE at the bottom, moving up. */
    public static CheckersState initial() {
        char[] board = new char[64];
        for (int square = 0; square < 64; square++) {
            if (!isDark(square)) {
                continue;
            }
            int rank = rank(square);
            // Ranks 0-2 get ONE's men and ranks 5-7 get TWO's, twelve each. Ranks 3 and 4 start
            // empty.
            if (rank < 3) {
                board[square] = 'm';
            } else if (rank > 4) {
                board[square] = 'M';
            }
        }
        return new CheckersState(board, Player.ONE, 0);
    }

    // ----------------------------------------------------------------- geometry

    /** The square number of (file, rank). */
    static int square(int file, int rank) {
        // Example: file 3, rank 2 is square 19. file() and rank() undo this only for squares 0-63.
        return rank * 8 + file;
    }

    /** The file (0-7, a-h) of a square. */
    static int file(int square) {
        return square & 7;
    }

    /** The rank (0-7, 1-8) of a square. */
    static int rank(int square) {
        return square >> 3;
    }

    /** Whether (file, rank) is on the board. */
    static boolean onBoard(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8;
    }

    /** Whether a square is on the dark diagonals play happens on. */
    static boolean isDark(int square) {
        // An even file+rank is dark, so square 0 is dark and square 1 is not.
        return (file(square) + rank(square)) % 2 == 0;
    }

    /** The owner a piece char belongs to. */
    private static Player ownerOf(char piece) {
        // Anything not lower case counts as TWO, '\0' included, so callers test for empty first.
        return Character.isLowerCase(piece) ? Player.ONE : Player.TWO;
    }

    /** Whether a piece char is a king. */
    private static boolean isKing(char piece) {
        return Character.toUpperCase(piece) == 'K';
    }

    /** Whether a piece char belongs to the side to move. */
    private boolean isOwn(char piece) {
        return piece != '\0' && ownerOf(piece) == toMove;
    }

    /** Whether a piece char belongs to the foe. */
    private boolean isEnemy(char piece) {
        return piece != '\0' && ownerOf(piece) != toMove;
    }

    /** The rank delta a player's men advance by (up for ONE, down for TWO). */
    private static int forward(Player player) {
        return player == Player.ONE ? 1 : -1;
    }

    /** The crowning rank for a player (the far side). */
    private static int crowningRank(Player player) {
        return player == Player.ONE ? 7 : 0;
    }

    // ----------------------------------------------------------- GameState basics

    @Override
    public GameRules rules() {
        return CheckersRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char piece = board[square];
        return piece == '\0' ? null : new Piece(isKing(piece) ? KING : MAN, ownerOf(piece));
    }

    /** Plies since the last capture or crowning - the draw clock. */
    public int quietPlies() {
        return quietPlies;
    }

    // ------------------------------------------------------------ move generation

    @Override
    public List<Move> legalMoves() {
        List<Move> known = legalMoves;
        if (known == null) {
            // At the limit the list is empty. status() checks the clock first, so this reads as a
            // draw and not a loss.
            if (quietPlies >= QUIET_PLY_LIMIT) {
                known = List.of(); // the draw ruling - no further choice
            } else {
                List<Move> captures = new ArrayList<>();
                for (int from = 0; from < 64; from++) {
                    if (isOwn(board[from])) {
                        captureSequences(from, board[from], new ArrayList<>(List.of(from)), new boolean[64], captures);
                    }
                }
                // Captures are compulsory when any exist; otherwise the quiet moves stand.
                known = List.copyOf(captures.isEmpty() ? simpleMoves() : captures);
            }
            legalMoves = known;
        }
        return known;
    }

    @Override
    public CheckersState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        return applyUnchecked(move);
    }

    @Override
    public GameStatus status() {
        // This must come before the empty-moves test. At the limit legalMoves() is empty too and
        // would be scored as a win for the other side.
        if (quietPlies >= QUIET_PLY_LIMIT) {
            return GameStatus.DRAW;
        }
        // No legal move for the side to play is a loss for them (blocked or no pieces).
        if (legalMoves().isEmpty()) {
            return GameStatus.winFor(toMove.other());
        }
        return GameStatus.IN_PROGRESS;
    }

    /** The non-capture single steps for the side to play. */
    private List<Move> simpleMoves() {
        List<Move> out = new ArrayList<>();
        for (int from = 0; from < 64; from++) {
            char piece = board[from];
            if (!isOwn(piece)) {
                continue;
            }
            for (int[] dir : moveDirections(piece)) {
                int file = file(from) + dir[0];
                int rank = rank(from) + dir[1];
                // Check bounds before calling square(), because off-board coordinates alias a real
                // square. For example, file 8, rank 0 gives 8, which is file 0, rank 1.
                if (onBoard(file, rank) && board[square(file, rank)] == '\0') {
                    out.add(Move.of(from, square(file, rank)));
                }
            }
        }
        return out;
    }

    /** The step deltas a piece moves along (king: all four; man: forward).
     *
     * @param piece the piece
     * @return the deltas
     */
    private int[][] moveDirections(char piece) {
        if (isKing(piece)) {
            return DIAGONALS;
        }
        int dy = forward(ownerOf(piece));
        // Men get a fresh array on each call, while kings share DIAGONALS, which must stay
        // unmodified.
        return new int[][] {{1, dy}, {-1, dy}};
    }

    /**
     * Extends the capture {@code path} from {@code at}, never jumping the same piece twice, and
     * records every maximal chain found. A chain ends when no further jump exists or on a
     * crowning landing, which stops the man.
     */
    private void captureSequences(int at, char piece, List<Integer> path, boolean[] taken, List<Move> out) {
        boolean extended = false;
        for (int[] dir : moveDirections(piece)) {
            int jumpedFile = file(at) + dir[0];
            int jumpedRank = rank(at) + dir[1];
            int landFile = file(at) + 2 * dir[0];
            int landRank = rank(at) + 2 * dir[1];
            // The jumped square lies between at and the landing, so an on-board landing implies an
            // on-board jumped square.
            if (!onBoard(landFile, landRank)) {
                continue;
            }
            int jumped = square(jumpedFile, jumpedRank);
            int land = square(landFile, landRank);
            // The board is not updated during the search, so the moving piece still sits on its
            // start square. Landing there is allowed.
            boolean landEmpty = board[land] == '\0' || land == path.get(0);
            // Jumped pieces stay on the board until the move is applied, so they still block
            // landings. taken only stops a second jump over the same piece.
            if (isEnemy(board[jumped]) && !taken[jumped] && landEmpty) {
                extended = true;
                taken[jumped] = true;
                path.add(land);
                // A man landing on the far rank ends the chain there, even if more jumps were
                // open.
                if (!isKing(piece) && rank(land) == crowningRank(toMove)) {
                    out.add(new Move(path, null)); // crowns and stops
                } else {
                    captureSequences(land, piece, path, taken, out);
                }
                // Undo this leg so the next direction starts from the same path and taken marks.
                path.remove(path.size() - 1);
                taken[jumped] = false;
            }
        }
        // Only a chain with at least one jump is recorded; a piece with no jump adds nothing.
        if (!extended && path.size() > 1) {
            out.add(new Move(path, null));
        }
    }

    // ------------------------------------------------------------- transition

    private CheckersState applyUnchecked(Move move) {
        char[] next = board.clone();
        List<Integer> path = move.path();
        int from = move.from();
        int to = move.to();

        char piece = next[from];
        boolean captured = false;
        // Clear the start before writing the end. A chain that returns to its start square must
        // leave the piece there.
        next[from] = '\0';
        for (int i = 1; i < path.size(); i++) {
            int a = path.get(i - 1);
            int b = path.get(i);
            if (Math.abs(rank(b) - rank(a)) == 2) {
                // With this square numbering the jumped square is the midpoint. For example, 0 to
                // 18 removes 9.
                next[(a + b) / 2] = '\0'; // the jumped piece is removed
                captured = true;
            }
        }
        boolean crowned = false;
        // Kings are never crowned again, and crowning depends only on where the move ends.
        if (!isKing(piece) && rank(to) == crowningRank(toMove)) {
            piece = toMove == Player.ONE ? 'k' : 'K';
            crowned = true;
        }
        next[to] = piece;

        // A capture or crowning resets the draw clock, and every other ply adds one. Reaching 80
        // ends the game.
        int nextQuiet = captured || crowned ? 0 : quietPlies + 1;
        return new CheckersState(next, toMove.other(), nextQuiet);
    }

    // ---------------------------------------------------------------- encoding

    @Override
    public String encode() {
        // Sized for 64 board characters plus the side, the count and two spaces.
        StringBuilder out = new StringBuilder(72);
        for (char piece : board) {
            out.append(piece == '\0' ? '.' : piece);
        }
        return out.append(' ').append(toMove.code()).append(' ').append(quietPlies).toString();
    }

    /**
     * Decodes a state encoding.
     *
     * @param encoded the 64-char board (square order), side to move, and quiet-ply count
     * @return the state
     */
    public static CheckersState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        // A non-numeric count fails in Integer.parseInt with NumberFormatException, which is
        // itself an IllegalArgumentException.
        if (fields.length != 3 || fields[0].length() != 64 || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a checkers position: " + encoded);
        }
        char[] board = new char[64];
        for (int i = 0; i < 64; i++) {
            char c = fields[0].charAt(i);
            if (c == '.') {
                continue;
            }
            // Only '.', m, k, M and K are accepted, and pieces only on dark squares.
            if ("mkMK".indexOf(c) < 0 || !isDark(i)) {
                throw new IllegalArgumentException("Not a checkers position: " + encoded);
            }
            board[i] = c;
        }
        return new CheckersState(board, Player.fromCode(fields[1].charAt(0)), Integer.parseInt(fields[2]));
    }

    @Override
    public boolean equals(Object other) {
        // Equality covers the board, the side to move and the draw clock; the cached move list
        // plays no part.
        return other instanceof CheckersState that && encode().equals(that.encode());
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

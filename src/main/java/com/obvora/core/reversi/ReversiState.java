/*
 * Holds an immutable Reversi position and builds its successors. legalMoves lists empty squares
 * whose placement flips something, falls back to a lone pass when only the opponent can place, and
 * to an empty list when neither can, which status reads as the end and settles by disc count.
 * apply checks legality, copies the board, places the disc and flips every flanked line. encode
 * and decode round-trip board and side to move, and equality and hashing compare encodings.
 */
package com.obvora.core.reversi;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable Reversi (Othello) position on a fixed 8x8 board.
 *
 * <p>The board is a 64-char array: {@code '\0'} empty, {@code 'b'} Player.ONE,
 * {@code 'w'} Player.TWO. Index {@code y * 8 + x}. The legal-move list is computed
 * lazily and cached.
 */
public final class ReversiState implements GameState {

    public static final String DISC = "disc";

    private static final int SIZE = 8;
    private static final int CELLS = SIZE * SIZE;
    private static final int[][] DIRECTIONS = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private final char[] board;
    private final Player toMove;
    /**
     * Null until the first legalMoves call; the board never changes afterwards, so the cached list
     * stays correct.
     */
    private List<Move> legalMoves; // lazily cached

    private ReversiState(char[] board, Player toMove) {
        this.board = board;
        this.toMove = toMove;
    }

    public static ReversiState initial() {
        char[] b = new char[CELLS];
        // Two white discs on one central diagonal and two black on the other, with Player.ONE
        // ('b') moving first.
        b[square(3, 3)] = 'w';
        b[square(4, 4)] = 'w';
        b[square(3, 4)] = 'b';
        b[square(4, 3)] = 'b';
        return new ReversiState(b, Player.ONE);
    }

    static int square(int x, int y) {
        return y * SIZE + x;
    }

    private static char charOf(Player p) {
        return p == Player.ONE ? 'b' : 'w';
    }

    private static Player ownerOf(char c) {
        return c == 'b' ? Player.ONE : Player.TWO;
    }

    @Override
    public GameRules rules() {
        return ReversiRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char c = board[square];
        return c == '\0' ? null : new Piece(DISC, ownerOf(c));
    }

    public int count(Player p) {
        char c = charOf(p);
        int n = 0;
        for (char ch : board) if (ch == c) n++;
        return n;
    }

    @Override
    public List<Info> info() {
        return List.of(new Info("discs.one", count(Player.ONE)),
            new Info("discs.two", count(Player.TWO)));
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> moves = placements(toMove);
            if (!moves.isEmpty()) {
                legalMoves = List.copyOf(moves);
            } else if (!placements(toMove.other()).isEmpty()) {
                // The mover cannot place but the opponent can, so passing is the only move and the
                // game goes on.
                legalMoves = List.of(Move.PASS);
            } else {
                legalMoves = List.of(); // game over
            }
        }
        return legalMoves;
    }

    private List<Move> placements(Player p) {
        List<Move> moves = new ArrayList<>();
        for (int s = 0; s < CELLS; s++) {
            if (board[s] == '\0' && !flips(s, p).isEmpty()) moves.add(Move.place(s));
        }
        return moves;
    }

    /** Squares flipped by {@code p} placing at {@code square}; empty if illegal. */
    private List<Integer> flips(int square, Player p) {
        char mine = charOf(p), theirs = charOf(p.other());
        int x = square % SIZE, y = square / SIZE;
        List<Integer> flipped = new ArrayList<>();
        // Each direction gathers a run of opponent discs and keeps it only when an own disc closes
        // it on the board: from the start, Player.ONE at square(2,3) crosses white at (3,3),
        // reaches black at (4,3) and flips square 27.
        for (int[] d : DIRECTIONS) {
            List<Integer> line = new ArrayList<>();
            int cx = x + d[0], cy = y + d[1];
            while (cx >= 0 && cx < SIZE && cy >= 0 && cy < SIZE && board[square(cx, cy)] == theirs) {
                line.add(square(cx, cy));
                cx += d[0];
                cy += d[1];
            }
            if (!line.isEmpty() && cx >= 0 && cx < SIZE && cy >= 0 && cy < SIZE && board[square(cx, cy)] == mine) {
                flipped.addAll(line);
            }
        }
        return flipped;
    }

    @Override
    public ReversiState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        // A pass reuses the board array; apply writes only into a clone, so the two states never
        // disturb each other.
        if (move.isPass()) return new ReversiState(board, toMove.other());
        char[] b = board.clone();
        b[move.to()] = charOf(toMove);
        // flips reads the old board while writes go to the copy, so the flipped set is the one
        // computed before the move.
        for (int f : flips(move.to(), toMove)) b[f] = charOf(toMove);
        return new ReversiState(b, toMove.other());
    }

    @Override
    public GameStatus status() {
        // A pass counts as legal, so the game ends only when neither side can place.
        if (!legalMoves().isEmpty()) return GameStatus.IN_PROGRESS;
        int one = count(Player.ONE), two = count(Player.TWO);
        if (one == two) return GameStatus.DRAW;
        return one > two ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    /** 64 characters ({@code .}/{@code b}/{@code w}), a space, then the side to move. */
    @Override
    public String encode() {
        var sb = new StringBuilder(CELLS + 2);
        for (char c : board) sb.append(c == '\0' ? '.' : c);
        return sb.append(' ').append(toMove.code()).toString();
    }

    public static ReversiState decode(String encoded) {
        String[] parts = encoded.trim().split("\\s+");
        // Needs a 64-character board and a one-character side split by whitespace; only b, w and .
        // are accepted, and . becomes the empty '\0'.
        if (parts.length != 2 || parts[0].length() != CELLS || parts[1].length() != 1) {
            throw new IllegalArgumentException("Not a Reversi position: " + encoded);
        }
        char[] b = new char[CELLS];
        for (int i = 0; i < CELLS; i++) {
            char c = parts[0].charAt(i);
            if (c == 'b' || c == 'w') b[i] = c;
            else if (c != '.') throw new IllegalArgumentException("Not a Reversi position: " + encoded);
        }
        return new ReversiState(b, Player.fromCode(parts[1].charAt(0)));
    }

    @Override
    public boolean equals(Object o) {
        // Comparing encodings covers every cell and the side to move, so the cached move list has
        // no effect on equality.
        return o instanceof ReversiState that && encode().equals(that.encode());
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

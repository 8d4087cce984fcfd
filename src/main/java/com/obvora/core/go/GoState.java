package com.obvora.core.go;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * A Go position on a square board of 9, 13 or 19 lines, scored by area. Immutable.
 *
 * <p>Points number row by row ({@code point = row * size + column}). ONE is Black and plays first.
 * A move places a stone ({@link Move#place}) or passes ({@link Move#PASS}). A stone removes the
 * enemy chains it leaves without liberties; a stone that would leave its own chain without
 * liberties (suicide) is illegal, and so is retaking a single stone at once (simple ko). Two passes
 * in a row end the game: the larger area wins, with White's area raised by a komi of 6.5.
 */
public final class GoState implements GameState {

    /** The piece type of every stone. */
    public static final String STONE = "stone";

    /** Komi 6.5, doubled so that areas compare in integers; the half point rules out a draw. */
    private static final int KOMI_TIMES_TWO = 13;

    private final GoRules rules;
    private final int size;
    /** '\0' empty, 'b' a Black (ONE) stone, 'w' a White (TWO) stone. Never written after construction. */
    private final char[] board;
    private final Player toMove;
    private final int passes;
    /** The point the mover may not play because it would retake a single stone at once, or -1. */
    private final int ko;
    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    private GoState(GoRules rules, char[] board, Player toMove, int passes, int ko) {
        this.rules = rules;
        this.size = rules.width();
        this.board = board;
        this.toMove = toMove;
        this.passes = passes;
        this.ko = ko;
    }

    /** The empty board of the given size, Black to play. */
    public static GoState initial(GoRules rules) {
        return new GoState(rules, new char[rules.width() * rules.height()], Player.ONE, 0, -1);
    }

    private static char colour(Player player) {
        return player == Player.ONE ? 'b' : 'w';
    }

    @Override
    public GameRules rules() {
        return rules;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int point) {
        char stone = board[point];
        return stone == 0 ? null : new Piece(STONE, stone == 'b' ? Player.ONE : Player.TWO);
    }

    /** The passes played in a row just before this position: 0, 1, or 2 once the game is over. */
    public int passes() {
        return passes;
    }

    /** White's komi of 6.5, doubled. */
    public int komiTimesTwo() {
        return KOMI_TIMES_TWO;
    }

    /** The player's stones plus every empty region that touches that player's stones only. */
    public int area(Player player) {
        char mine = colour(player);
        int area = 0;
        BitSet seen = new BitSet(board.length);
        for (int point = 0; point < board.length; point++) {
            if (board[point] == mine) {
                area++;
            } else if (board[point] == 0 && !seen.get(point)) {
                Group region = group(board, point);
                boolean onlyMine = true;
                for (int p : region.points) {
                    seen.set(p);
                }
                // The border of an empty region is all stones; one enemy stone makes it neutral,
                // and a region touching no stone at all (the empty board) is no one's.
                for (int p = region.border.nextSetBit(0); p >= 0; p = region.border.nextSetBit(p + 1)) {
                    onlyMine &= board[p] == mine;
                }
                if (onlyMine && !region.border.isEmpty()) {
                    area += region.points.size();
                }
            }
        }
        return area;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            List<Move> found = new ArrayList<>();
            if (!status().isOver()) {
                for (int point = 0; point < board.length; point++) {
                    if (playable(point)) {
                        found.add(Move.place(point));
                    }
                }
                found.add(Move.PASS);
            }
            moves = List.copyOf(found);
            legalMoves = moves;
        }
        return moves;
    }

    /** Whether the mover may put a stone on {@code point}: empty, not the ko point, not suicide. */
    private boolean playable(int point) {
        if (board[point] != 0 || point == ko) {
            return false;
        }
        char mine = colour(toMove);
        for (int next : neighbours(point)) {
            if (board[next] == 0) {
                return true;
            }
            int liberties = group(board, next).liberties(board);
            // An own chain with a liberty besides this point keeps the new stone alive; an enemy
            // chain whose last liberty this is gets captured, which frees a point beside it.
            if (board[next] == mine ? liberties > 1 : liberties == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public GoState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        if (move.isPass()) {
            return new GoState(rules, board, toMove.other(), passes + 1, -1);
        }
        int point = move.to();
        char[] next = board.clone();
        next[point] = colour(toMove);
        char enemy = colour(toMove.other());
        List<Integer> captured = new ArrayList<>();
        for (int beside : neighbours(point)) {
            // A chain already removed through another side reads empty here and is skipped.
            if (next[beside] == enemy) {
                Group chain = group(next, beside);
                if (chain.liberties(next) == 0) {
                    for (int stone : chain.points) {
                        next[stone] = 0;
                        captured.add(stone);
                    }
                }
            }
        }
        // A lone stone that took a lone stone and is left with that point as its only liberty could
        // be taken straight back, repeating the position; that retake is barred for one move.
        Group own = group(next, point);
        boolean koShape = captured.size() == 1 && own.points.size() == 1 && own.liberties(next) == 1;
        return new GoState(rules, next, toMove.other(), 0, koShape ? captured.get(0) : -1);
    }

    @Override
    public GameStatus status() {
        if (passes < 2) {
            return GameStatus.IN_PROGRESS;
        }
        // Both sides doubled, as in komiTimesTwo; the half-point komi means one side always wins.
        return 2 * area(Player.ONE) > 2 * area(Player.TWO) + KOMI_TIMES_TWO
                ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    /** A connected set of like points (a chain of stones or an empty region) and the points bordering it. */
    private record Group(List<Integer> points, BitSet border) {
        int liberties(char[] board) {
            int count = 0;
            for (int p = border.nextSetBit(0); p >= 0; p = border.nextSetBit(p + 1)) {
                count += board[p] == 0 ? 1 : 0;
            }
            return count;
        }
    }

    private Group group(char[] board, int start) {
        List<Integer> points = new ArrayList<>();
        BitSet border = new BitSet(board.length);
        BitSet seen = new BitSet(board.length);
        points.add(start);
        seen.set(start);
        // The list doubles as the queue of the flood fill.
        for (int i = 0; i < points.size(); i++) {
            for (int next : neighbours(points.get(i))) {
                if (board[next] != board[start]) {
                    border.set(next);
                } else if (!seen.get(next)) {
                    seen.set(next);
                    points.add(next);
                }
            }
        }
        return new Group(points, border);
    }

    private int[] neighbours(int point) {
        int column = point % size;
        int row = point / size;
        int[] out = new int[4];
        int n = 0;
        if (column > 0) out[n++] = point - 1;
        if (column < size - 1) out[n++] = point + 1;
        if (row > 0) out[n++] = point - size;
        if (row < size - 1) out[n++] = point + size;
        return Arrays.copyOf(out, n);
    }

    /** The board row by row ('.' empty, 'b', 'w'), then the mover, the passes in a row and the ko point. */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(board.length + 12);
        for (char stone : board) {
            out.append(stone == 0 ? '.' : stone);
        }
        return out.append(' ').append(toMove.code()).append(' ').append(passes).append(' ').append(ko).toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GoState that && encode().equals(that.encode());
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

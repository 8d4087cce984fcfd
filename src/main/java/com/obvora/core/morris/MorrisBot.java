package com.obvora.core.morris;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A bot for Nine Men's Morris: the {@link SearchBot} engine plus a Morris evaluation, move ordering and
 * noisy moves.
 *
 * <p>The evaluation counts men on board and in hand, a bonus for the side owing a removal, and lines held
 * by one side alone with two or three men. Once both hands are empty, mobility counts as well.
 *
 * <p>Ordering puts moves that close a mill first; while a removal is owed, men standing in more open
 * two-man lines are removed first. Removals are the noisy moves searched in quiescence.
 */
public final class MorrisBot implements SearchBot.Evaluation {

    /** The ready-made bot. */
    public static final SearchBot BOT = new SearchBot(new MorrisBot());

    /**
     * This must match MorrisState's 49-cell mailbox, because cells() indexes this array by board
     * point.
     */
    private static final int CELLS = 49;

    private MorrisBot() {
    }

    @Override
    public int evaluate(GameState state, Player side) {
        MorrisState morris = (MorrisState) state;
        Player other = side.other();
        int[] cells = cells(state, side);
        // Men on board and in hand count alike; for example, 8 men against 7 adds 120.
        int score = 120 * (men(morris, side) - men(morris, other));
        // A pending removal belongs to the mover: +90 when side is to move, -90 when the opponent
        // is.
        if (morris.isRemoving()) score += state.toMove() == side ? 90 : -90;
        for (int[] line : MorrisRules.LINES) {
            int mine = 0;
            int theirs = 0;
            for (int point : line) {
                if (cells[point] > 0) mine++;
                else if (cells[point] < 0) theirs++;
            }
            // Only lines without an opposing man count: a full line scores 12, two men score 10,
            // and one man scores nothing. Mixed lines score 0.
            if (theirs == 0) score += mine == 3 ? 12 : mine == 2 ? 10 : 0;
            else if (mine == 0) score -= theirs == 3 ? 12 : theirs == 2 ? 10 : 0;
        }
        if (morris.inHand(side) == 0 && morris.inHand(other) == 0) {
            // Mobility counts only once both hands are empty; for example, room 5 against 2 adds
            // 9.
            score += 3 * (room(cells, 1) - room(cells, -1));
        }
        return score;
    }

    /** @return the men of {@code seat} in hand and on board */
    private static int men(MorrisState state, Player seat) {
        return state.onBoard(seat) + state.inHand(seat);
    }

    /** @return the board as {@code side} sees it: 1 for its men, -1 for the opponent's, 0 for empty */
    private static int[] cells(GameState state, Player side) {
        int[] cells = new int[CELLS];
        for (int point : MorrisRules.POINTS) {
            Piece piece = state.pieceAt(point);
            cells[point] = piece == null ? 0 : piece.owner() == side ? 1 : -1;
        }
        return cells;
    }

    /** @return the free neighbours of {@code who}'s men, each fully blocked man counting -2 instead */
    private static int room(int[] cells, int who) {
        int room = 0;
        for (int point : MorrisRules.POINTS) {
            if (cells[point] != who) continue;
            int free = 0;
            for (int next : MorrisRules.ADJACENT.get(point)) {
                if (cells[next] == 0) free++;
            }
            // A man with no free neighbour counts -2, so blocked men lower the score instead of
            // adding nothing.
            room += free == 0 ? -2 : free;
        }
        return room;
    }

    @Override
    public List<Move> candidates(GameState state) {
        // The board is seen from the mover's side: 1 marks the mover's man and -1 the opponent's.
        int[] cells = cells(state, state.toMove());
        List<Move> moves = new ArrayList<>(state.legalMoves());
        boolean removing = ((MorrisState) state).isRemoving();
        // The key is negated so that higher values come first. While removing, an opposing man in
        // more open two-man lines goes first; otherwise mill-closing moves lead. The sort is
        // stable, so ties keep their legal order.
        moves.sort(Comparator.comparingInt((Move move) ->
                -(removing ? threat(cells, move.to(), -1) : closes(cells, move))));
        return moves;
    }

    /** @return 1 if the move completes a mill through its destination, else 0 */
    private static int closes(int[] cells, Move move) {
        int to = move.to();
        // A placement has no origin, and -1 matches no point.
        int from = move.isSingle() ? -1 : move.from();
        for (int[] line : MorrisRules.LINES) {
            if (line[0] != to && line[1] != to && line[2] != to) continue;
            int mine = 0;
            for (int point : line) {
                // Both the destination and the vacated point are skipped, so a man sliding along a
                // line never counts itself toward the mill.
                if (point == to || point == from) continue;
                if (cells[point] > 0) mine++;
            }
            if (mine == 2) return 1;
        }
        return 0;
    }

    /** @return the lines through {@code point} where {@code who} has two men and one empty point */
    private static int threat(int[] cells, int point, int who) {
        int threats = 0;
        for (int[] line : MorrisRules.LINES) {
            if (line[0] != point && line[1] != point && line[2] != point) continue;
            int men = 0;
            int empty = 0;
            for (int p : line) {
                if (cells[p] == who) men++;
                else if (cells[p] == 0) empty++;
            }
            if (men == 2 && empty == 1) threats++;
        }
        return threats;
    }

    /** While a removal is owed, all removals are noisy. */
    @Override
    public List<Move> noisy(GameState state) {
        // Outside a removal there are no noisy moves, so quiescence stops there.
        return ((MorrisState) state).isRemoving() ? candidates(state) : List.of();
    }
}

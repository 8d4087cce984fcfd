package com.obvora.core.chinesecheckers;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Rates every legal move by the position it leaves: own marbles inside the goal camp are
 * rewarded, more the closer they sit to its tip; every other own marble is penalised by its
 * hex distance to the nearest empty goal cell, and the furthest straggler pays its distance
 * once more. Moves that win are taken at once; passes rank below every real move.
 */
public final class ChineseCheckersBot implements Bot {

    /** The ready-made bot for Easy, Medium and Hard. */
    public static final ChineseCheckersBot BOT = new ChineseCheckersBot();

    /** Easy: in how many of ten moves it settles for one of the next two ranked moves. */
    private static final int EASY_SLIPS = 4;

    /** Reward for a marble standing inside the goal. */
    private static final int IN_GOAL = 100;

    /** Per-space penalty for an own marble short of the goal (hex steps). */
    private static final int STEP = 10;

    /** Laggard weight - the worst straggler pays its distance once more. */
    private static final int STRAGGLER = 6;

    private static final int DEPTH = 2;

    private ChineseCheckersBot() {
    }

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = view.legalMoves();
        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + seat);
        }
        // A lone move is returned unscored and without drawing from rng.
        if (legal.size() == 1) {
            return legal.get(0);
        }
        // Any other GameState makes this cast throw ClassCastException.
        ChineseCheckersState state = (ChineseCheckersState) view;

        // The tip is the goal cell furthest from the board centre.
        Set<ChineseCheckersState.Position> goal = state.goalCamp(seat);
        ChineseCheckersState.Position tip = null;
        for (ChineseCheckersState.Position point : goal) {
            // Strict greater-than keeps the first of several equally far cells, in set iteration
            // order.
            if (tip == null || fromCentre(point) > fromCentre(tip)) {
                tip = point;
            }
        }

        // Candidates are deduplicated by endpoints, so a move generated twice is valued once.
        List<Move> moves = new ArrayList<>();
        // One flag per (from, to) pair over 121 cells. Example: from 5 to 7 is key 612.
        boolean[] seen = new boolean[ChineseCheckersState.HOLES * ChineseCheckersState.HOLES];
        for (Move move : legal) {
            // Passes are kept each time they appear, since they have no endpoints to key on.
            if (move.isPass()) {
                moves.add(move);
                continue;
            }
            int key = move.from() * ChineseCheckersState.HOLES + move.to();
            if (!seen[key]) {
                seen[key] = true;
                moves.add(move);
            }
        }

        // Randomise the tie order: equal moves must not always surface in the same direction.
        for (int i = moves.size() - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            Move swap = moves.get(i);
            moves.set(i, moves.get(j));
            moves.set(j, swap);
        }

        // Each move is rated by swapping the two touched cells on a scratch board and back.
        Player[] board = new Player[ChineseCheckersState.HOLES];
        for (int square = 0; square < board.length; square++) {
            Piece piece = state.pieceAt(square);
            board[square] = piece == null ? null : piece.owner();
        }
        int[] scores = new int[moves.size()];
        Integer[] order = new Integer[moves.size()];
        for (int i = 0; i < moves.size(); i++) {
            Move move = moves.get(i);
            if (move.isPass()) {
                scores[i] = Integer.MIN_VALUE;
            } else {
                // These four writes undo each other only because from holds seat and to is empty
                // before the move.
                board[move.from()] = null;
                board[move.to()] = seat;
                scores[i] = value(board, seat, goal, tip);
                board[move.to()] = null;
                board[move.from()] = seat;
                // A landing in the goal that wins outright ranks above everything.
                if (goal.contains(ChineseCheckersState.position(move.to()))
                        && state.apply(move).status().winners().contains(seat)) {
                    scores[i] = Integer.MAX_VALUE;
                }
            }
            order[i] = i;
        }
        // Best first; among equals the random pre-shuffle decides (the sort is stable).
        Arrays.sort(order, (a, b) -> Integer.compare(scores[b], scores[a]));

        int pick = 0;
        // nextInt(10) below 4 slips in four of ten Easy turns, and a winning top move is never
        // passed over. A slip takes the second or third ranked move, capped at the last one.
        if (level == BotLevel.EASY && scores[order[0]] != Integer.MAX_VALUE && rng.nextInt(10) < EASY_SLIPS) {
            pick = Math.min(moves.size() - 1, 1 + rng.nextInt(2));
        }
        return moves.get(order[pick]);
    }

    /** The seat's score: marbles in the goal rewarded, more the nearer the tip; every other
     * marble pulled toward its nearest empty goal cell; and the worst straggler additionally
     * paid so a marble left behind counts against the position.
     *
     * @param board marble owner per square (null = empty)
     * @param seat the bot's color
     * @param goal the camp being filled
     * @param tip the camp's deepest corner
     * @return the position score (higher is better)
     */
    private static int value(Player[] board, Player seat, Set<ChineseCheckersState.Position> goal,
                             ChineseCheckersState.Position tip) {
        List<ChineseCheckersState.Position> empty = new ArrayList<>();
        for (ChineseCheckersState.Position point : goal) {
            if (board[ChineseCheckersState.positionId(point)] == null) {
                empty.add(point);
            }
        }
        int value = 0;
        int furthest = 0;
        for (int square = 0; square < board.length; square++) {
            if (board[square] != seat) {
                continue;
            }
            ChineseCheckersState.Position point = ChineseCheckersState.position(square);
            if (goal.contains(point)) {
                // A marble at the tip earns 100; three steps from it, it earns 94.
                value += IN_GOAL - 2 * distance(point, tip);
            } else {
                int nearest = Integer.MAX_VALUE;
                for (ChineseCheckersState.Position hole : empty) {
                    nearest = Math.min(nearest, distance(point, hole));
                }
                // Reached only when every goal cell is filled.
                if (nearest == Integer.MAX_VALUE) {
                    nearest = distance(point, tip); // no empty goal cell left: aim for the tip
                }
                // Example: a marble 4 steps from the nearest hole costs 40, and if it is the
                // furthest marble it costs 24 more at the end.
                value -= STEP * nearest;
                furthest = Math.max(furthest, nearest);
            }
        }
        // With every marble in the goal, furthest stays 0 and no straggler penalty applies.
        return value - STRAGGLER * furthest;
    }

    /** Distance from the board centre.
     *
     * @param point axial position
     * @return distance from (0,0)
     */
    private static int fromCentre(ChineseCheckersState.Position point) {
        // In axial coordinates the third cube coordinate is -(q+r), so this takes the largest of
        // the three. Example: (2, -1) gives 2.
        return Math.max(Math.max(Math.abs(point.q()), Math.abs(point.r())), Math.abs(point.q() + point.r()));
    }

    /** Hex (axial) distance - the count of single steps between two cells.
     *
     * @param a one cell
     * @param b the other
     * @return the step distance
     */
    private static int distance(ChineseCheckersState.Position a, ChineseCheckersState.Position b) {
        int dq = a.q() - b.q();
        int dr = a.r() - b.r();
        // Example: dq = 3 and dr = -1 give max(3, 1, 2) = 3.
        return Math.max(Math.max(Math.abs(dq), Math.abs(dr)), Math.abs(dq + dr));
    }
}

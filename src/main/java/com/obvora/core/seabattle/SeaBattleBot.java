package com.obvora.core.seabattle;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bot for sea battle.
 *
 * <p>During placement it lays each ship at random, preferring spots that keep
 * a cell away from ships already laid. In play it weights every unshot cell by
 * the ship placements that could still cover it. While a hit with unshot
 * neighbours remains, only placements through such hits count; otherwise it
 * hunts on cells of even {@code row+col} parity while any of them is still
 * possible. {@link BotLevel#EASY} sometimes takes the second or third best
 * shot instead of the best.
 */
public final class SeaBattleBot implements Bot {

    /**
     * Stateless shared instance; the private constructor keeps it the only one.
     */
    public static final SeaBattleBot BOT = new SeaBattleBot();

    private static final int SIZE = 10;
    /** Chance in ten that Easy takes a weaker shot than the best. */
    private static final int EASY_SLIPS = 4;
    /** Cells the whole fleet covers. */
    private static final int FLEET_CELLS =
            Arrays.stream(SeaBattleState.FLEET).sum();
    /**
     * Weight of a placement in target mode, multiplied by the square of the
     * open hits it covers.
     */
    private static final int HIT_WEIGHT = 40;

    private SeaBattleBot() {
    }

    @Override
    public Move choose(GameState view, Player seat, BotLevel level,
                       Rng rng, Budget budget) {
        List<Move> legal = view.legalMoves();
        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + seat);
        }
        SeaBattleState state = (SeaBattleState) view;
        if (state.isSetup()) {
            return place(state, seat, legal, rng);
        }
        BigInteger shots = state.shotMask(seat);
        BigInteger hits = state.hitMask(seat);
        // A hit that still has an unshot neighbour is an open target: the
        // ship it belongs to may continue there.
        boolean[] open = new boolean[SIZE * SIZE];
        boolean target = false;
        for (int cell = 0; cell < SIZE * SIZE; cell++) {
            if (hits.testBit(cell) && hasUnshotNeighbour(shots, cell)) {
                open[cell] = true;
                target = true;
            }
        }
        long[] weight = density(shots, hits, open, target);
        if (!target) {
            // In hunt mode, shoot only even-parity cells while any of them
            // still has weight.
            boolean anyEven = false;
            for (int cell = 0; cell < SIZE * SIZE; cell++) {
                anyEven |= weight[cell] > 0 && parity(cell) == 0;
            }
            // When no even cell has weight left, odd cells keep theirs, so the hunt always has
            // somewhere to shoot.
            if (anyEven) {
                for (int cell = 0; cell < SIZE * SIZE; cell++) {
                    if (parity(cell) != 0) {
                        weight[cell] = 0;
                    }
                }
            }
        }
        List<Move> ranked = new ArrayList<>();
        for (Move move : legal) {
            if (weight[move.to()] > 0) {
                ranked.add(move);
            }
        }
        // No legal shot has weight, so a uniformly random legal shot is returned instead of
        // failing.
        if (ranked.isEmpty()) {
            return legal.get(rng.nextInt(legal.size()));
        }
        // Shuffling before a stable sort makes ties between equal weights fall in random order
        // rather than in move order.
        shuffle(ranked, rng);
        ranked.sort((a, b) -> Long.compare(weight[b.to()], weight[a.to()]));
        // A draw of rng.nextInt(10) below EASY_SLIPS slips 4 times in 10; otherwise the best
        // shot, rank 0, is taken.
        int pick = 0;
        // Easy sometimes takes a weaker shot, but not when a single hit is
        // left to sink the whole fleet.
        if (level == BotLevel.EASY && hits.bitCount() < FLEET_CELLS - 1
                && rng.nextInt(10) < EASY_SLIPS) {
            // Picks rank 1 or 2, clamped to the list: with two ranked moves a draw of 2 still
            // gives index 1, and with one it gives 0.
            pick = Math.min(ranked.size() - 1, 1 + rng.nextInt(2));
        }
        return ranked.get(pick);
    }

    /**
     * Sums, per unshot cell, the ship placements that could still cover it. In
     * target mode only placements through an open hit count, weighted by the
     * square of the open hits they cover.
     */
    private static long[] density(BigInteger shots, BigInteger hits,
                                  boolean[] open, boolean target) {
        long[] weight = new long[SIZE * SIZE];
        for (int length : SeaBattleState.FLEET) {
            for (int start = 0; start < SIZE * SIZE; start++) {
                // across 0 runs along a row (step 1) and across 1 down a column (step SIZE); a
                // span past the edge is skipped, e.g. length 4 from column 7 would end at 11 >
                // SIZE.
                for (int across = 0; across < 2; across++) {
                    int row = start / SIZE;
                    int col = start % SIZE;
                    if ((across == 0 ? col : row) + length > SIZE) {
                        continue;
                    }
                    int step = across == 0 ? 1 : SIZE;
                    boolean blocked = false;
                    int openHits = 0;
                    int unshot = 0;
                    for (int i = 0; i < length && !blocked; i++) {
                        int cell = start + i * step;
                        // Hits are tested before shots, so a hit never blocks a placement; only a
                        // shot that missed does. Hits that are not open neither block nor add
                        // weight.
                        if (hits.testBit(cell)) {
                            if (open[cell]) {
                                openHits++;
                            }
                        } else if (shots.testBit(cell)) {
                            blocked = true;
                        } else {
                            unshot++;
                        }
                    }
                    // A placement made only of hits leaves nothing to shoot; in target mode it
                    // must also pass through at least one open hit.
                    if (blocked || unshot == 0 || (target && openHits == 0)) {
                        continue;
                    }
                    // Two open hits give 40 * 2 * 2 = 160 against 40 for one, so placements lining
                    // up several hits dominate.
                    long w = target ? (long) HIT_WEIGHT * openHits * openHits : 1;
                    for (int i = 0; i < length; i++) {
                        int cell = start + i * step;
                        if (!shots.testBit(cell)) {
                            weight[cell] += w;
                        }
                    }
                }
            }
        }
        return weight;
    }

    /**
     * Orthogonal neighbours only; the column checks stop cell - 1 and cell + 1 from wrapping onto
     * the next row.
     */
    private static boolean hasUnshotNeighbour(BigInteger shots, int cell) {
        int row = cell / SIZE;
        int col = cell % SIZE;
        return (col > 0 && !shots.testBit(cell - 1))
               || (col < SIZE - 1 && !shots.testBit(cell + 1))
               || (row > 0 && !shots.testBit(cell - SIZE))
               || (row < SIZE - 1 && !shots.testBit(cell + SIZE));
    }

    /**
     * 0 for even row + col; e.g. cell 23 is row 2, column 3, and 5 & 1 = 1. Even cells form a
     * checkerboard, so a ship of two or more cells always covers one.
     */
    private static int parity(int cell) {
        return (cell / SIZE + cell % SIZE) & 1;
    }

    /**
     * Places the next ship at random, preferring spots that touch no ship
     * laid before.
     */
    private static Move place(SeaBattleState state, Player seat,
                              List<Move> legal, Rng rng) {
        // Cells of laid ships and their orthogonal neighbours; diagonal contact is not marked.
        boolean[] near = new boolean[SIZE * SIZE];
        for (int ship = 0; ship < state.placedShips(seat); ship++) {
            for (int cell : state.fleetCells(seat, ship)) {
                near[cell] = true;
                int row = cell / SIZE;
                int col = cell % SIZE;
                if (col > 0) {
                    near[cell - 1] = true;
                }
                if (col < SIZE - 1) {
                    near[cell + 1] = true;
                }
                if (row > 0) {
                    near[cell - SIZE] = true;
                }
                if (row < SIZE - 1) {
                    near[cell + SIZE] = true;
                }
            }
        }
        int length = state.nextShipLength();
        List<Move> apart = new ArrayList<>();
        for (Move move : legal) {
            // A promotion of "v" lays the ship down the column from to(); anything else, null
            // included, lays it along the row. Every covered cell is taken to lie on the board.
            int step = "v".equals(move.promotion()) ? SIZE : 1;
            boolean clear = true;
            for (int i = 0; i < length && clear; i++) {
                clear = !near[move.to() + i * step];
            }
            if (clear) {
                apart.add(move);
            }
        }
        // When every legal spot touches a laid ship, any legal spot is taken, so placement always
        // returns a move.
        List<Move> from = apart.isEmpty() ? legal : apart;
        return from.get(rng.nextInt(from.size()));
    }

    private static void shuffle(List<Move> moves, Rng rng) {
        // Fisher-Yates: j ranges over 0..i inclusive, giving every order equal odds when nextInt
        // is uniform.
        for (int i = moves.size() - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            Move swap = moves.get(i);
            moves.set(i, moves.get(j));
            moves.set(j, swap);
        }
    }
}

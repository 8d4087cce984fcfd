package com.obvora.core.morris;

import com.obvora.core.game.GameRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nine Men's Morris on a 7x7 mailbox (cell = row * 7 + column): the 24 points of three nested
 * squares, their lines and their mills.
 */
public final class MorrisRules implements GameRules {

    public static final MorrisRules INSTANCE = new MorrisRules();

    private static final int SIDE = 7;

    /** The 16 mills, each three points in a row along a line of the board. */
    public static final int[][] LINES = {
            // The rows of the three squares and the middle row's two halves.
            {0, 3, 6}, {8, 10, 12}, {16, 17, 18}, {21, 22, 23}, {25, 26, 27},
            {30, 31, 32}, {36, 38, 40}, {42, 45, 48},
            // The same by columns.
            {0, 21, 42}, {8, 22, 36}, {16, 23, 30}, {3, 10, 17}, {31, 38, 45},
            {18, 25, 32}, {12, 26, 40}, {6, 27, 48}};

    /** The 24 points, in cell order. */
    public static final int[] POINTS;

    /** The neighbours of each point along the lines, by cell. */
    public static final Map<Integer, int[]> ADJACENT;

    static {
        boolean[] point = new boolean[SIDE * SIDE];
        Map<Integer, List<Integer>> near = new HashMap<>();
        for (int[] line : LINES) {
            for (int i = 0; i < line.length; i++) {
                point[line[i]] = true;
                near.computeIfAbsent(line[i], k -> new ArrayList<>());
                // Neighbours are the next points along the same line.
                if (i > 0) near.get(line[i]).add(line[i - 1]);
                if (i < line.length - 1) near.get(line[i]).add(line[i + 1]);
            }
        }
        List<Integer> points = new ArrayList<>();
        Map<Integer, int[]> adjacent = new HashMap<>();
        for (int cell = 0; cell < point.length; cell++) {
            if (point[cell]) {
                points.add(cell);
                adjacent.put(cell, near.get(cell).stream().mapToInt(Integer::intValue).toArray());
            }
        }
        POINTS = points.stream().mapToInt(Integer::intValue).toArray();
        ADJACENT = Map.copyOf(adjacent);
    }

    private MorrisRules() {}

    /** Whether a man may stand on {@code cell}. */
    public boolean isPlayable(int cell) {
        return ADJACENT.containsKey(cell);
    }

    @Override
    public String id() {
        return "morris";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return SIDE;
    }

    @Override
    public int height() {
        return SIDE;
    }
}

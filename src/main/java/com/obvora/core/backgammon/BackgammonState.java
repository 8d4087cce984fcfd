package com.obvora.core.backgammon;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Backgammon position: fifteen men a side on the points, the bar and the tray, the dice still to
 * play and the seed the next roll is drawn from. Immutable.
 *
 * <p><b>Board.</b> Points 1 to 24. ONE moves from 24 down to 1 and bears off from its home 1..6;
 * TWO moves the other way and bears off from its home 19..24. On the 14x2 grid the bottom row
 * (squares 0..13) shows points 12..7, the bar column, points 6..1 and the tray column; the top row
 * (squares 14..27) shows 13..18, the bar column, 19..24 and the tray column. Each seat's bar and
 * tray lie in its home row: ONE's are squares 6 and 13, TWO's 20 and 27.
 *
 * <p><b>Rules, as played here.</b> ONE opens. A turn starts with {@link Move#ROLL}: two dice from
 * the state's seed, doubles played four times. Each later move plays one die,
 * {@code Move.of(fromSquare, toSquare)}. Men on the bar must enter before any other man moves; a
 * point held by two or more of the opponent's men is closed; a lone opposing man (a blot) landed on
 * is hit to the bar. Once all fifteen are home a man bears off with the exact die, or with a larger
 * one from the rearmost point. Both dice must be played when possible, and the larger when only one
 * can be. The mover keeps the turn while a die remains that can be played; then the turn passes,
 * unrolled. The first to bear off all fifteen wins (no cube, no gammons).
 */
public final class BackgammonState implements GameState {

    /** The grid: twelve points, the bar and the tray across, two rows. */
    public static final int WIDTH = 14;
    public static final int HEIGHT = 2;

    /** The single piece kind. */
    public static final String CHECKER = "checker";

    /** Men per seat. */
    public static final int MEN = 15;

    /** A seat's bar in its count array; index 0 is its tray, the men borne off. */
    private static final int BAR = 25;
    private static final int BAR_COLUMN = 6;
    private static final int TRAY_COLUMN = 13;

    /**
     * {@code men[seat][r]}: that seat's men {@code r} pips from bearing off, counted from its own
     * side: 1..24 are points (ONE's point r, TWO's point 25 - r), {@link #BAR} the bar and 0 the
     * tray. Both seats then move downwards, and the opponent's men on a seat's r are at the
     * opponent's 25 - r; one set of move rules serves both.
     */
    private final int[][] men;
    private final Player toMove;
    /** The dice left to play this turn, largest first; empty until the roll. */
    private final int[] dice;
    /** The next roll is drawn from this; 0 in a view. */
    private final long seed;
    /** "F" for a full state; for a view, "V" and the codes of the seats it was made for, its seed hidden. */
    private final String mark;

    /**
     * Each legal move with the {r, die} it plays (null for the roll), in move order; filled on
     * first use. The position never changes, so it cannot go stale.
     */
    private Map<Move, int[]> plays;
    private List<Move> legalMoves;

    private BackgammonState(int[][] men, Player toMove, int[] dice, long seed, String mark) {
        this.men = men;
        this.toMove = toMove;
        this.dice = dice;
        this.seed = seed;
        this.mark = mark;
    }

    /** The standard opening, ONE to roll; {@code seed} decides every roll of the game. */
    public static BackgammonState initial(long seed) {
        int[][] men = new int[2][BAR + 1];
        // Counted from each seat's own side, both start the same: 2 on 24, 5 on 13, 3 on 8, 5 on 6.
        for (int[] own : men) {
            own[24] = 2;
            own[13] = 5;
            own[8] = 3;
            own[6] = 5;
        }
        return new BackgammonState(men, Player.ONE, new int[0], seed, "F");
    }

    // ----------------------------------------------------------------- squares

    /** The grid square of {@code point} (1..24). */
    public static int squareOf(int point) {
        // k counts from the left edge of the point's row, 0..11; the bar column sits after six.
        int k = point <= 12 ? 12 - point : point - 13;
        int column = k < BAR_COLUMN ? k : k + 1;
        // Example: point 1 is square 12, point 24 is square 26.
        return (point <= 12 ? 0 : WIDTH) + column;
    }

    /** The point (1..24) shown on {@code square}, or 0 for a bar or tray square. */
    private static int pointOn(int square) {
        int column = square % WIDTH;
        if (column == BAR_COLUMN || column == TRAY_COLUMN) {
            return 0;
        }
        int k = column < BAR_COLUMN ? column : column - 1;
        return square < WIDTH ? 12 - k : 13 + k;
    }

    /** The square of seat {@code s}'s count index {@code r}: its bar, a point or its tray. */
    private static int square(int s, int r) {
        if (r == BAR || r == 0) {
            return s * WIDTH + (r == BAR ? BAR_COLUMN : TRAY_COLUMN);
        }
        return squareOf(s == 0 ? r : 25 - r);
    }

    // ----------------------------------------------------------- GameState basics

    @Override
    public GameRules rules() {
        return BackgammonRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        if (countAt(square) == 0) {
            return null;
        }
        int point = pointOn(square);
        // Bar and tray squares belong to the seat of their row; a point to whoever holds it.
        Player owner = point == 0 ? Player.of(square / WIDTH)
                : men[0][point] > 0 ? Player.ONE : Player.TWO;
        return new Piece(CHECKER, owner);
    }

    @Override
    public int countAt(int square) {
        int point = pointOn(square);
        if (point > 0) {
            // At most one of the two seats holds a point, so the sum is that seat's men.
            return men[0][point] + men[1][25 - point];
        }
        return men[square / WIDTH][square % WIDTH == BAR_COLUMN ? BAR : 0];
    }

    /** Men of {@code seat} on the bar. */
    public int onBar(Player seat) {
        return men[seat.ordinal()][BAR];
    }

    /** Pips {@code seat} still has to move to bear everything off; a man on the bar counts 25. */
    public int pipCount(Player seat) {
        int pips = 0;
        for (int r = 1; r <= BAR; r++) {
            pips += r * men[seat.ordinal()][r];
        }
        return pips;
    }

    /** Whether the mover has rolled: true from the roll until the turn passes. */
    public boolean isRolled() {
        return dice.length > 0;
    }

    @Override
    public GameStatus status() {
        return men[0][0] == MEN ? GameStatus.ONE_WINS
                : men[1][0] == MEN ? GameStatus.TWO_WINS : GameStatus.IN_PROGRESS;
    }

    /** The seed decides the dice to come, so no seat may see it; the view keeps the position. */
    @Override
    public BackgammonState viewFor(Set<Player> seats) {
        return new BackgammonState(men, toMove, dice, 0, GameState.viewMark(seats));
    }

    // ------------------------------------------------------------ move generation

    @Override
    public List<Move> legalMoves() {
        List<Move> known = legalMoves;
        if (known == null) {
            known = List.copyOf(plays().keySet());
            legalMoves = known;
        }
        return known;
    }

    private Map<Move, int[]> plays() {
        Map<Move, int[]> known = plays;
        if (known != null) {
            return known;
        }
        known = new LinkedHashMap<>();
        int s = toMove.ordinal();
        if (dice.length == 0) {
            // A won game ends with the dice cleared, and has no roll either.
            if (!status().isOver()) {
                known.put(Move.ROLL, null);
            }
        } else {
            int most = playable(men, s, dice);
            // Of two different dice only one can be played: the larger, if it can be.
            boolean largerOnly = most == 1 && dice.length == 2 && dice[0] != dice[1]
                    && playable(men, s, new int[] {dice[0]}) == 1;
            for (int i = 0; i < dice.length; i++) {
                if (i > 0 && (dice[i] == dice[i - 1] || largerOnly)) {
                    continue;
                }
                for (int r = BAR; r >= 1; r--) {
                    // A move counts only if the rest of the turn can still use as many dice as any
                    // other way of playing it.
                    if (canMove(men, s, r, dice[i])
                            && 1 + playable(moved(men, s, r, dice[i]), s, without(dice, i)) == most) {
                        // Dice run largest first, so when two dice bear off the same man the
                        // smaller one overwrites the larger and is spent, keeping the larger.
                        known.put(Move.of(square(s, r), square(s, Math.max(0, r - dice[i]))),
                                new int[] {r, dice[i]});
                    }
                }
            }
        }
        // Unmodifiable, so a state shared between threads never shows a half-built map.
        known = Collections.unmodifiableMap(known);
        plays = known;
        return known;
    }

    /** The most of {@code dice} seat {@code s} can play one after another. */
    private static int playable(int[][] men, int s, int[] dice) {
        int best = 0;
        for (int i = 0; i < dice.length; i++) {
            // Equal dice lead to the same positions; each value is tried once.
            if (i > 0 && dice[i] == dice[i - 1]) {
                continue;
            }
            for (int r = BAR; r >= 1; r--) {
                if (canMove(men, s, r, dice[i])) {
                    best = Math.max(best, 1 + playable(moved(men, s, r, dice[i]), s, without(dice, i)));
                    // Every die played: no order can do better, so the search stops here.
                    if (best == dice.length) {
                        return best;
                    }
                }
            }
        }
        return best;
    }

    /** Whether seat {@code s} may move a man from {@code r} by {@code die}. */
    private static boolean canMove(int[][] men, int s, int r, int die) {
        int[] own = men[s];
        // Men on the bar enter before any other man moves.
        if (own[r] == 0 || own[BAR] > 0 && r != BAR) {
            return false;
        }
        int to = r - die;
        if (to >= 1) {
            // Two or more opposing men close the point.
            return men[1 - s][25 - to] < 2;
        }
        // Bearing off: every man home, and a die larger than needed only from the rearmost point.
        for (int q = to == 0 ? 7 : r + 1; q <= BAR; q++) {
            if (own[q] > 0) {
                return false;
            }
        }
        return true;
    }

    /** A copy of {@code men} with seat {@code s}'s man moved from {@code r} by {@code die}. */
    private static int[][] moved(int[][] men, int s, int r, int die) {
        int[][] next = {men[0].clone(), men[1].clone()};
        int to = Math.max(0, r - die);
        next[s][r]--;
        next[s][to]++;
        // A blot on the landing point goes to its owner's bar.
        if (to >= 1 && next[1 - s][25 - to] == 1) {
            next[1 - s][25 - to] = 0;
            next[1 - s][BAR]++;
        }
        return next;
    }

    private static int[] without(int[] dice, int i) {
        int[] rest = new int[dice.length - 1];
        System.arraycopy(dice, 0, rest, 0, i);
        System.arraycopy(dice, i + 1, rest, i, rest.length - i);
        return rest;
    }

    // ------------------------------------------------------------- transition

    @Override
    public BackgammonState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        int s = toMove.ordinal();
        if (dice.length == 0) {
            // The roll draws from the seed and keeps the generator's next draw as the new seed, so
            // the same state always rolls the same way and each roll differs.
            Rng rng = new Rng(seed);
            int a = 1 + rng.nextInt(6);
            int b = 1 + rng.nextInt(6);
            int[] roll = a == b ? new int[] {a, a, a, a} : new int[] {Math.max(a, b), Math.min(a, b)};
            return next(men, roll, rng.nextLong());
        }
        int[] play = plays().get(move);
        int i = 0;
        while (dice[i] != play[1]) {
            i++;
        }
        return next(moved(men, s, play[0], play[1]), without(dice, i), seed);
    }

    /** The mover keeps the turn while it has not won and a die left can be played; else it passes. */
    private BackgammonState next(int[][] after, int[] left, long nextSeed) {
        int s = toMove.ordinal();
        if (after[s][0] == MEN) {
            return new BackgammonState(after, toMove, new int[0], nextSeed, mark);
        }
        for (int die : left) {
            for (int r = BAR; r >= 1; r--) {
                if (canMove(after, s, r, die)) {
                    return new BackgammonState(after, toMove, left, nextSeed, mark);
                }
            }
        }
        return new BackgammonState(after, toMove.other(), new int[0], nextSeed, mark);
    }

    // ---------------------------------------------------------------- encoding

    /**
     * Nine fields: mover, the 24 points from point 1 (men of ONE positive, of TWO negative,
     * comma-separated), ONE's and TWO's bar, ONE's and TWO's tray, the seed (field 6), the dice
     * left ({@code -} for none) and {@code F} for a full state or {@code V} and the viewing seats' codes for a view (field 8).
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(100).append(toMove.code()).append(' ');
        for (int point = 1; point <= 24; point++) {
            out.append(point > 1 ? "," : "").append(men[0][point] - men[1][25 - point]);
        }
        out.append(' ').append(men[0][BAR]).append(' ').append(men[1][BAR])
                .append(' ').append(men[0][0]).append(' ').append(men[1][0])
                .append(' ').append(seed).append(' ');
        if (dice.length == 0) {
            out.append('-');
        }
        for (int die : dice) {
            out.append(die);
        }
        return out.append(' ').append(mark).toString();
    }

    /**
     * Reads an {@link #encode()} string, full state or view.
     *
     * @throws IllegalArgumentException for anything else
     */
    public static BackgammonState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        if (f.length != 9 || f[0].length() != 1 || !f[7].matches("-|[1-6]{1,4}")
                || !f[8].matches("F|V[12]*")) {
            throw new IllegalArgumentException("Not a Backgammon position: " + encoded);
        }
        Player toMove = Player.fromCode(f[0].charAt(0));
        String[] points = f[1].split(",");
        if (toMove.ordinal() > 1 || points.length != 24) {
            throw new IllegalArgumentException("Not a Backgammon position: " + encoded);
        }
        int[][] men = new int[2][BAR + 1];
        for (int point = 1; point <= 24; point++) {
            int n = Integer.parseInt(points[point - 1]);
            men[n > 0 ? 0 : 1][n > 0 ? point : 25 - point] = Math.abs(n);
        }
        men[0][BAR] = Integer.parseInt(f[2]);
        men[1][BAR] = Integer.parseInt(f[3]);
        men[0][0] = Integer.parseInt(f[4]);
        men[1][0] = Integer.parseInt(f[5]);
        for (int[] own : men) {
            int total = 0;
            for (int n : own) {
                total += n < 0 ? MEN + 1 : n;
            }
            if (total != MEN) {
                throw new IllegalArgumentException("Each side has fifteen men: " + encoded);
            }
        }
        // Negated for the sort, so the dice come out largest first as apply keeps them.
        int[] dice = f[7].equals("-") ? new int[0]
                : f[7].chars().map(c -> '0' - c).sorted().map(d -> -d).toArray();
        return new BackgammonState(men, toMove, dice, Long.parseLong(f[6]), f[8]);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BackgammonState that && encode().equals(that.encode());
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

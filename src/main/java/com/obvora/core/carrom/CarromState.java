package com.obvora.core.carrom;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A carrom position between shots: the discs on the board, whose shot it is, the game points and
 * the queen. Immutable; {@link #apply} simulates a shot and returns the position it leaves.
 *
 * <p><b>Board.</b> Coordinates run from -1 to 1 on both axes, with cushions at ±1 and pockets at
 * (±0.94, ±0.94). Each board starts with nine white men (ONE's), nine black men (TWO's) and the
 * queen around the centre. ONE shoots from baseline 0 at (0, -0.78), TWO from baseline 1 at
 * (0, 0.78).
 *
 * <p><b>A shot</b> ({@link Shot}, played as {@code new Move(List.of(), shot.code())}) sends the
 * striker off at {@code power × 3.0} in the direction {@code angle}. Striker and discs have radius
 * 0.049 and equal mass and collide elastically; speed decays by linear drag at rate 1.5 per second,
 * so a disc at speed v glides v / 1.5 further; cushions reflect; a disc (or the striker) whose centre
 * comes within 0.14 of a pocket's centre is pocketed. Fixed steps of 8 ms run until all rest.
 *
 * <p><b>Rules.</b> Pocketing an own man keeps the turn; an opponent's man pocketed counts for the
 * opponent. Pocketing the striker is a foul: the turn passes and one of the shooter's pocketed men
 * returns to the centre. The queen pocketed keeps the turn and must be covered by an own man in the
 * same or the next clean shot, else it returns to the centre. A board ends when a seat has pocketed
 * all nine of its men; a seat's last man going down while the queen is not yet covered comes back,
 * and the shot is a foul. The board's winner scores one point per opposing man left, plus 3 if it
 * covered the queen; seats break the boards in turn. First to 25 points wins.
 */
public final class CarromState implements GameState {

    /** The kinds of disc: ONE's men, TWO's men, the queen; the striker shows only in replays. */
    public static final String WHITE = "white";
    public static final String BLACK = "black";
    public static final String QUEEN = "queen";
    public static final String STRIKER = "striker";

    private static final double RADIUS = 0.049;
    private static final double CONTACT = 2 * RADIUS;
    private static final double EDGE = 1.0 - RADIUS;
    private static final double POCKET = 0.94;
    private static final double REACH = 0.14;
    private static final double BASELINE_Y = 0.78;
    private static final double FULL_SPEED = 3.0;
    private static final double DRAG = 1.5;
    private static final double STEP = 0.008;
    /** Exact over one step of linear drag: speed falls by DECAY while the disc covers speed × GLIDE. */
    private static final double DECAY = Math.exp(-DRAG * STEP);
    private static final double GLIDE = (1 - DECAY) / DRAG;
    /** Below this speed a disc stops; it would have glided under 0.014 further. */
    private static final double REST = 0.02;
    /** 80 ms of simulated time between replay frames. */
    private static final int FRAME_STEPS = 10;
    private static final int MEN = 9;
    private static final int QUEEN_POINTS = 3;
    private static final int GAME_POINTS = 25;
    /** The fan listed by legalMoves: this many angles, each at every power. */
    private static final int FAN = 16;
    private static final double[] FAN_POWERS = {0.5, 1.0};

    /** A disc at rest on the board. */
    public record Disc(double x, double y, String kind) {
    }

    /** A shot from a baseline: direction in radians, power in (0, 1], and the seed that places returned discs. */
    public record Shot(int baseLine, double angle, double power, long seed) {

        /** The move's word for this shot; {@link #parse} reads it back exactly. */
        public String code() {
            return "shot " + baseLine + " " + angle + " " + power + " " + seed;
        }

        static Shot parse(String code) {
            String[] f = code.split(" ");
            if (f.length != 5 || !f[0].equals("shot")) {
                throw new IllegalArgumentException("Not a carrom shot: " + code);
            }
            return new Shot(Integer.parseInt(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                    Long.parseLong(f[4]));
        }
    }

    /** What the shot that made a position did: whether it was a foul and whether it finished a board. */
    public record ShotEvent(boolean foul, boolean boardFinished) {
    }

    /** Where everything stood at one moment of a shot, the striker included while on the board. */
    public record ReplayFrame(List<Disc> discs) {
    }

    private final List<Disc> discs;
    private final Player toMove;
    /** Boards begun before this one; ONE breaks the even ones and TWO the odd ones. */
    private final int board;
    private final int[] score;
    private final Player queenOwner;
    private final boolean queenCovered;
    /** How this position came about; part of no encoding, since the position is the same however reached. */
    private final ShotEvent lastShot;
    private final List<ReplayFrame> replay;
    private List<Move> legalMoves;

    CarromState(List<Disc> discs, Player toMove, int board, int[] score, Player queenOwner,
                boolean queenCovered, ShotEvent lastShot, List<ReplayFrame> replay) {
        this.discs = List.copyOf(discs);
        this.toMove = toMove;
        this.board = board;
        this.score = score.clone();
        this.queenOwner = queenOwner;
        this.queenCovered = queenCovered;
        this.lastShot = lastShot;
        this.replay = List.copyOf(replay);
    }

    /** The first board, ONE to break. */
    public static CarromState initial() {
        return new CarromState(layout(), Player.ONE, 0, new int[2], null, false, null, List.of());
    }

    /** The queen at the centre, a ring of six men round it and a ring of twelve round those, colours alternating. */
    private static List<Disc> layout() {
        List<Disc> out = new ArrayList<>(2 * MEN + 1);
        out.add(new Disc(0, 0, QUEEN));
        for (int i = 0; i < 18; i++) {
            boolean inner = i < 6;
            double angle = Math.PI / 2 + 2 * Math.PI * (inner ? i : i - 6) / (inner ? 6 : 12);
            double r = inner ? 0.1 : 0.2;
            out.add(new Disc(r * Math.cos(angle), r * Math.sin(angle), i % 2 == 0 ? WHITE : BLACK));
        }
        return out;
    }

    private static String kindOf(Player seat) {
        return seat == Player.ONE ? WHITE : BLACK;
    }

    @Override
    public GameRules rules() {
        return CarromRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    /**
     * Carrom has no squares, so square {@code i} is the i-th of {@link #discs()}: its kind, owned by
     * the seat whose men they are (the queen by no one), or null past the last disc.
     */
    @Override
    public Piece pieceAt(int square) {
        if (square < 0 || square >= discs.size()) {
            return null;
        }
        String kind = discs.get(square).kind();
        return new Piece(kind, kind.equals(QUEEN) ? null : kind.equals(WHITE) ? Player.ONE : Player.TWO);
    }

    /** The discs on the board. */
    public List<Disc> discs() {
        return discs;
    }

    /** Whether men of {@code kind} are {@code seat}'s. */
    public boolean ownsKind(Player seat, String kind) {
        return kindOf(seat).equals(kind);
    }

    /** The seat's game points. */
    public int score(Player seat) {
        return score[seat.ordinal()];
    }

    /** The seat's own men pocketed on this board. */
    public int pocketed(Player seat) {
        return MEN - men(discs, seat);
    }

    private static int men(List<Disc> discs, Player seat) {
        int count = 0;
        for (Disc disc : discs) {
            count += disc.kind().equals(kindOf(seat)) ? 1 : 0;
        }
        return count;
    }

    /** The seat that pocketed the queen, or null while it is on the board. */
    public Player queenOwner() {
        return queenOwner;
    }

    /** Whether the queen's owner has covered it. */
    public boolean queenCovered() {
        return queenCovered;
    }

    /** The shot that made this position, or null before the first. */
    public ShotEvent lastShot() {
        return lastShot;
    }

    /** The last shot as frames every 80 ms of simulated time, from the strike to rest; empty before the first. */
    public List<ReplayFrame> replayFrames() {
        return replay;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            List<Move> found = new ArrayList<>();
            if (!status().isOver()) {
                for (int i = 0; i < FAN; i++) {
                    for (double power : FAN_POWERS) {
                        Shot shot = new Shot(baseLine(), 2 * Math.PI * i / FAN, power, 0L);
                        found.add(new Move(List.of(), shot.code()));
                    }
                }
            }
            moves = List.copyOf(found);
            legalMoves = moves;
        }
        return moves;
    }

    private int baseLine() {
        return toMove == Player.ONE ? 0 : 1;
    }

    /** Any shot from the mover's baseline with a finite angle and power in (0, 1], not only the listed fan. */
    @Override
    public boolean isLegal(Move move) {
        if (status().isOver() || !move.path().isEmpty() || move.promotion() == null) {
            return false;
        }
        try {
            Shot shot = Shot.parse(move.promotion());
            return shot.baseLine() == baseLine() && Double.isFinite(shot.angle())
                    && shot.power() > 0 && shot.power() <= 1;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public CarromState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        Shot shot = Shot.parse(move.promotion());
        Player shooter = toMove;
        Player rival = shooter.other();
        List<String> sunk = new ArrayList<>();
        List<ReplayFrame> frames = new ArrayList<>();
        List<Disc> left = simulate(shot, sunk, frames);
        Rng rng = new Rng(shot.seed());

        boolean foul = sunk.contains(STRIKER);
        boolean ownSunk = sunk.contains(kindOf(shooter));
        boolean queenSunk = sunk.contains(QUEEN);
        Player queen = queenSunk ? shooter : queenOwner;
        // Only the queen's owner covers it, with an own man in a clean shot; an owner other than the
        // shooter covered it long ago, since an uncovered queen keeps its owner at the striker.
        boolean covered = queenSunk ? ownSunk && !foul : queenCovered || queen == shooter && ownSunk && !foul;
        if (!covered) {
            // No seat's last man may go down before the queen is covered: a rival's comes back at
            // once, the shooter's through the foul's penalty below, and either way it is a foul.
            if (men(left, rival) == 0) {
                replace(left, kindOf(rival), rng);
                foul = true;
            }
            foul |= men(left, shooter) == 0;
        }
        // An uncovered queen waits one shot for its cover only when it went down in a clean shot.
        if (queen == shooter && !covered && (foul || !queenSunk)) {
            replace(left, QUEEN, rng);
            queen = null;
        }
        if (foul && men(left, shooter) < MEN) {
            replace(left, kindOf(shooter), rng);
        }

        Player winner = men(left, shooter) == 0 ? shooter : men(left, rival) == 0 ? rival : null;
        if (winner == null) {
            boolean again = !foul && (ownSunk || queen == shooter && !covered);
            return new CarromState(left, again ? shooter : rival, board, score, queen, covered,
                    new ShotEvent(foul, false), frames);
        }
        int[] points = score.clone();
        points[winner.ordinal()] += men(left, winner.other()) + (queen == winner ? QUEEN_POINTS : 0);
        ShotEvent event = new ShotEvent(foul, true);
        if (points[winner.ordinal()] >= GAME_POINTS) {
            return new CarromState(left, rival, board, points, queen, covered, event, frames);
        }
        return new CarromState(layout(), Player.of((board + 1) % 2), board + 1, points, null, false, event, frames);
    }

    /**
     * Runs the shot until everything rests. Fills {@code sunk} with the kinds pocketed (the striker
     * as {@link #STRIKER}) and {@code frames} with the replay; returns the discs left, in order.
     */
    private List<Disc> simulate(Shot shot, List<String> sunk, List<ReplayFrame> frames) {
        int n = discs.size() + 1;
        double[] x = new double[n];
        double[] y = new double[n];
        double[] vx = new double[n];
        double[] vy = new double[n];
        String[] kind = new String[n];
        boolean[] on = new boolean[n];
        Arrays.fill(on, true);
        // Body 0 is the striker; the discs follow in their order.
        kind[0] = STRIKER;
        y[0] = shot.baseLine() == 0 ? -BASELINE_Y : BASELINE_Y;
        vx[0] = shot.power() * FULL_SPEED * Math.cos(shot.angle());
        vy[0] = shot.power() * FULL_SPEED * Math.sin(shot.angle());
        for (int i = 1; i < n; i++) {
            Disc disc = discs.get(i - 1);
            x[i] = disc.x();
            y[i] = disc.y();
            kind[i] = disc.kind();
        }
        frames.add(frame(x, y, kind, on));
        int steps = 0;
        // Collisions and cushions keep the total energy and drag shrinks it by DECAY squared each
        // step, so no body is faster than 3.0 × DECAY^steps: all rest within about 420 steps.
        while (moving(vx, vy, on)) {
            for (int i = 0; i < n; i++) {
                if (!on[i]) continue;
                x[i] += vx[i] * GLIDE;
                y[i] += vy[i] * GLIDE;
                vx[i] *= DECAY;
                vy[i] *= DECAY;
                if (vx[i] * vx[i] + vy[i] * vy[i] < REST * REST) {
                    vx[i] = 0;
                    vy[i] = 0;
                }
                // A cushion mirrors the overshoot back onto the board and turns the motion inwards.
                if (Math.abs(x[i]) > EDGE) {
                    x[i] = Math.signum(x[i]) * (2 * EDGE - Math.abs(x[i]));
                    vx[i] = -vx[i];
                }
                if (Math.abs(y[i]) > EDGE) {
                    y[i] = Math.signum(y[i]) * (2 * EDGE - Math.abs(y[i]));
                    vy[i] = -vy[i];
                }
            }
            // Two discs at rest cannot collide, so each pair needs a moving body i; a pair of two
            // moving bodies is tried once, from its lower index.
            for (int i = 0; i < n; i++) {
                if (!on[i] || vx[i] == 0 && vy[i] == 0) continue;
                for (int j = 0; j < n; j++) {
                    if (j != i && on[j] && (j > i || vx[j] == 0 && vy[j] == 0)) collide(x, y, vx, vy, i, j);
                }
            }
            for (int i = 0; i < n; i++) {
                // By symmetry the nearest pocket is the one in the body's own quarter.
                double px = POCKET - Math.abs(x[i]);
                double py = POCKET - Math.abs(y[i]);
                if (on[i] && px * px + py * py < REACH * REACH) {
                    on[i] = false;
                    sunk.add(kind[i]);
                }
            }
            if (++steps % FRAME_STEPS == 0) frames.add(frame(x, y, kind, on));
        }
        if (steps % FRAME_STEPS != 0) frames.add(frame(x, y, kind, on));
        List<Disc> left = new ArrayList<>();
        for (int i = 1; i < n; i++) {
            if (on[i]) left.add(new Disc(x[i], y[i], kind[i]));
        }
        return left;
    }

    private static boolean moving(double[] vx, double[] vy, boolean[] on) {
        for (int i = 0; i < on.length; i++) {
            if (on[i] && (vx[i] != 0 || vy[i] != 0)) return true;
        }
        return false;
    }

    /** An elastic collision of equal masses, if bodies i and j overlap while closing in. */
    private static void collide(double[] x, double[] y, double[] vx, double[] vy, int i, int j) {
        double dx = x[j] - x[i];
        double dy = y[j] - y[i];
        double ux = vx[j] - vx[i];
        double uy = vy[j] - vy[i];
        double closing = dx * ux + dy * uy;
        double gap = dx * dx + dy * dy - CONTACT * CONTACT;
        if (gap >= 0 || closing >= 0) return;
        // Both step back to the moment of contact, where the distance was CONTACT, so the push runs
        // along the true line of centres; a step lets them overlap by up to 0.048.
        double u2 = ux * ux + uy * uy;
        double back = Math.min(STEP, (closing + Math.sqrt(closing * closing - u2 * gap)) / u2);
        x[i] -= vx[i] * back;
        y[i] -= vy[i] * back;
        x[j] -= vx[j] * back;
        y[j] -= vy[j] * back;
        double d = Math.hypot(x[j] - x[i], y[j] - y[i]);
        double nx = (x[j] - x[i]) / d;
        double ny = (y[j] - y[i]) / d;
        // Equal masses: the two swap the parts of their velocities along the line of centres.
        double swap = (vx[j] - vx[i]) * nx + (vy[j] - vy[i]) * ny;
        vx[i] += swap * nx;
        vy[i] += swap * ny;
        vx[j] -= swap * nx;
        vy[j] -= swap * ny;
        x[i] += vx[i] * back;
        y[i] += vy[i] * back;
        x[j] += vx[j] * back;
        y[j] += vy[j] * back;
    }

    private static ReplayFrame frame(double[] x, double[] y, String[] kind, boolean[] on) {
        List<Disc> at = new ArrayList<>();
        for (int i = 0; i < on.length; i++) {
            if (on[i]) at.add(new Disc(x[i], y[i], kind[i]));
        }
        return new ReplayFrame(at);
    }

    /**
     * Puts a returned disc on the centre or, if a disc is in the way, on the nearest free spot of
     * the rings around it, starting from a direction drawn from the shot's seed (whoever would
     * place it by hand could choose any).
     */
    private static void replace(List<Disc> discs, String kind, Rng rng) {
        double turn = 2 * Math.PI * rng.nextInt(360) / 360;
        for (int ring = 0; ; ring++) {
            int spots = Math.max(1, 6 * ring);
            for (int k = 0; k < spots; k++) {
                double angle = turn + 2 * Math.PI * k / spots;
                // The centre itself is written as 0.0, never the -0.0 that 0 times a negative gives.
                double sx = ring == 0 ? 0.0 : ring * 0.1 * Math.cos(angle);
                double sy = ring == 0 ? 0.0 : ring * 0.1 * Math.sin(angle);
                boolean free = true;
                for (Disc disc : discs) {
                    free &= Math.hypot(disc.x() - sx, disc.y() - sy) >= CONTACT;
                }
                if (free) {
                    discs.add(new Disc(sx, sy, kind));
                    return;
                }
            }
        }
    }

    @Override
    public GameStatus status() {
        // Only a board's winner scores, so at most one seat is ever past the mark.
        for (Player seat : new Player[] {Player.ONE, Player.TWO}) {
            if (score(seat) >= GAME_POINTS) return GameStatus.winFor(seat);
        }
        return GameStatus.IN_PROGRESS;
    }

    /**
     * The mover, the board number, both scores, the queen's owner ('-' for none) and 'C' or '-'
     * for covered, then each disc as its kind's initial and {@code x,y}.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder().append(toMove.code()).append(' ').append(board)
                .append(' ').append(score[0]).append(' ').append(score[1])
                .append(' ').append(queenOwner == null ? '-' : queenOwner.code())
                .append(' ').append(queenCovered ? 'C' : '-');
        for (Disc disc : discs) {
            out.append(' ').append(disc.kind().charAt(0)).append(disc.x()).append(',').append(disc.y());
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CarromState that && encode().equals(that.encode());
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

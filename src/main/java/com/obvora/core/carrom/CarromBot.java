package com.obvora.core.carrom;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The carrom bot: a ranker of fixed candidate shots. Each candidate is
 * simulated by applying it to the state, and the result is scored by
 * {@link #value}.
 */
public final class CarromBot implements Bot {

    /** The shared instance. */
    public static final CarromBot BOT = new CarromBot();

    /** Most shots EASY ranks. */
    static final int EASY_SHOTS = 52;

    /** Chance in ten that EASY plays the second or third best shot instead of the best. */
    private static final int EASY_SLIPS = 4;

    /** Power margins over the estimated power, and aim offsets in degrees, tried for each aimed pot. */
    private static final double[] POWER_MARGINS = {1.2, 1.5};
    private static final double[] AIM_OFFSETS = {0.0, 0.3, -0.3, 0.6, -0.6, 1.0, -1.0, 1.5, -1.5, 2.1, -2.1, 3.0, -3.0};

    // Shot model used to estimate the power of an aimed pot.
    private static final double FULL_SPEED = 3.0;
    private static final double FRICTION = 1.5;

    // Powers tried for direct hits and for the fan, and the number of fan angles.
    private static final double[] FAN_POWERS = {0.4, 0.7, 1.0};
    private static final int FAN_STEPS = 48;

    private static final double BASELINE_Y = 0.78;
    private static final int WIN = 1_000_000;
    private static final int BOARD = 10_000;

    private CarromBot() {}

    /**
     * Simulates the candidate shots and plays the best by {@link #value}. EASY
     * ranks at most {@link #EASY_SHOTS} of them and sometimes slips; the other
     * levels stop simulating once the budget is spent.
     */
    @Override
    public Move choose(GameState state, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = state.legalMoves();
        if (legal.isEmpty()) {
            throw new IllegalStateException("No legal move for " + seat);
        }
        CarromState carrom = (CarromState) state;
        List<Move> candidates = shots(carrom, seat);
        // Only EASY is capped; aimed pots come first, easiest first, so EASY loses direct hits and
        // fan shots before it loses pots.
        int tried = level == BotLevel.EASY ? Math.min(EASY_SHOTS, candidates.size()) : candidates.size();
        int[] value = new int[tried];
        for (int i = 0; i < tried; i++) {
            value[i] = value(carrom, carrom.apply(candidates.get(i)), seat);
            // Each simulated shot counts as one node against the budget; EASY never consults the
            // budget.
            if (level != BotLevel.EASY && budget.spent(i + 1)) {
                tried = i + 1; // rank what was simulated, never guess at what was not
                break;
            }
        }
        // Only the first tried entries of value are filled, so the ranking covers just those.
        Integer[] rank = new Integer[tried];
        for (int i = 0; i < tried; i++) {
            rank[i] = i;
        }
        Arrays.sort(rank, (a, b) -> Integer.compare(value[b], value[a]));
        int pick = 0;
        // EASY slips unless the best shot wins, and never onto a shot that loses the board.
        if (level == BotLevel.EASY && value[rank[0]] < WIN && rng.nextInt(10) < EASY_SLIPS) {
            // The slip drops one or two places, capped at the last shot tried; with one shot tried
            // the pick stays 0.
            pick = Math.min(tried - 1, 1 + rng.nextInt(2));
            // -BOARD or below is reached by a lost game and by a finished board that gains nothing
            // while the rival gains at least as much.
            if (value[rank[pick]] <= -BOARD) {
                pick = 0;
            }
        }
        return candidates.get(rank[pick]);
    }

    /**
     * Candidate shots from the seat's baseline: aimed pots with aim and power
     * variations, direct hits on each playable disc, and an even fan of angles.
     * Duplicates are dropped and the order kept.
     */
    static List<Move> shots(CarromState state, Player seat) {
        int baseLine = seat == Player.TWO ? 1 : 0;
        List<double[]> shots = aims(state, seat);
        shots.sort((p, q) -> Double.compare(q[1], p[1])); // easiest first, so EASY's shorter list keeps them
        Set<Move> moves = new LinkedHashSet<>();
        for (double[] shot : shots) {
            for (double offset : AIM_OFFSETS) {
                for (double margin : POWER_MARGINS) {
                    // Each aimed pot gives 13 aim offsets times 2 margins, 26 shots before
                    // duplicates are dropped, so EASY's 52 cover about the two easiest pots. Power
                    // stays within 0.05 to 1.0.
                    moves.add(shot(baseLine, shot[0] + Math.toRadians(offset),
                            Math.max(0.05, Math.min(1.0, shot[3] * margin))));
                }
            }
        }
        // Direct hits on each disc the seat may play: at its centre and at either edge.
        double sy = baseLine == 0 ? -BASELINE_Y : BASELINE_Y;
        for (CarromState.Disc disc : state.discs()) {
            if (!disc.kind().equals("queen") && !state.ownsKind(seat, disc.kind())) {
                continue;
            }
            double angle = Math.atan2(disc.y() - sy, disc.x());
            // The angle subtended by 0.043 at the disc's distance; steps -1, 0 and 1 give one
            // edge, the centre and the other edge.
            double spread = Math.atan2(0.043, Math.hypot(disc.x(), disc.y() - sy));
            for (double step = -1.0; step <= 1.0; step += 1.0) {
                for (double power : FAN_POWERS) {
                    moves.add(shot(baseLine, angle + step * spread, power));
                }
            }
        }
        for (int i = 0; i < FAN_STEPS; i++) {
            // 48 angles, 7.5 degrees apart, each at three powers, add up to 144 shots.
            double angle = 2 * Math.PI * i / FAN_STEPS;
            for (double power : FAN_POWERS) {
                moves.add(shot(baseLine, angle, power));
            }
        }
        return new ArrayList<>(moves);
    }

    /**
     * Every direct pot of a playable disc into a corner pocket as
     * {@code {angle, ease, target, power}}, where target is the disc's index or
     * -1 for the queen. Shared by {@link #shots} and {@link #ease}.
     */
    private static List<double[]> aims(CarromState state, Player seat) {
        double sx = 0.0;
        double sy = seat == Player.TWO ? BASELINE_Y : -BASELINE_Y;
        // The centre distance of striker and disc at contact, 0.098.
        double contact = 0.049 + 0.049;
        List<double[]> shots = new ArrayList<>();
        List<CarromState.Disc> discs = state.discs();
        for (int i = 0; i < discs.size(); i++) {
            CarromState.Disc disc = discs.get(i);
            if (!disc.kind().equals("queen") && !state.ownsKind(seat, disc.kind())) {
                continue;
            }
            for (int px = -1; px <= 1; px += 2) {
                for (int py = -1; py <= 1; py += 2) {
                    // Pockets sit at (±0.94, ±0.94); the four sign pairs try each one.
                    double dx = px * 0.94 - disc.x();
                    double dy = py * 0.94 - disc.y();
                    double pocket = Math.hypot(dx, dy);
                    if (pocket < 1e-9) {
                        continue;
                    }
                    // The ghost: where the striker's centre must be at contact to send the disc to the pocket.
                    double ghostX = disc.x() - dx / pocket * contact;
                    double ghostY = disc.y() - dy / pocket * contact;
                    double fx = ghostX - sx;
                    double fy = ghostY - sy;
                    double toGhost = Math.hypot(fx, fy);
                    if (toGhost < 1e-9) {
                        continue;
                    }
                    // Cosine between the striker's path and the disc's path to the pocket; at 0.05
                    // or below the cut is too thin or points backwards.
                    double cosine = (fx * dx + fy * dy) / (toGhost * pocket);
                    if (cosine <= 0.05) {
                        continue;
                    }
                    // For example, pocket 0.5, toGhost 1.0 and cosine 1.0 give (1.5 × 0.36 + 1.5 ×
                    // 1.0) / 3.0 = 0.68.
                    double power = (FRICTION * Math.max(0.0, pocket - 0.14) / cosine + FRICTION * toGhost) / FULL_SPEED;
                    // Straighter and shorter shots are easier; shots needing more than full power are penalised.
                    double ease = cosine - 0.1 * (toGhost + pocket) - (power > 1.0 ? 0.6 : 0.0);
                    // Penalise a blocked path from disc to pocket or from striker to ghost.
                    if (blocked(discs, i, disc.x(), disc.y(), px * 0.94, py * 0.94, 0.086)
                            || blocked(discs, i, sx, sy, ghostX, ghostY, contact)) {
                        ease -= 0.6;
                    }
                    shots.add(new double[] {Math.atan2(fy, fx), ease,
                            disc.kind().equals("queen") ? -1 : i, power});
                }
            }
        }
        return shots;
    }

    /** Does any other disc sit on the segment {@code (x0,y0) -> (x1,y1)} within {@code clearance}? */
    private static boolean blocked(List<CarromState.Disc> discs, int target, double x0, double y0,
                                   double x1, double y1, double clearance) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double span = dx * dx + dy * dy;
        for (int i = 0; i < discs.size(); i++) {
            if (i == target) {
                continue;
            }
            CarromState.Disc disc = discs.get(i);
            // Projection of the disc onto the segment, clamped to its ends; a zero-length segment
            // tests the start point only.
            double along = span == 0.0 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((disc.x() - x0) * dx + (disc.y() - y0) * dy) / span));
            if (Math.hypot(x0 + along * dx - disc.x(), y0 + along * dy - disc.y()) < clearance) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two easiest pots among the seat's own men, plus the queen's easiest
     * pot, weighted up when at most one man is left and down otherwise.
     */
    private static double ease(CarromState state, Player seat) {
        // Indexed by disc index, so disc indices must stay below 19. Entries start at 0, so a pot
        // with negative ease counts as no pot.
        double[] best = new double[19];
        double queen = 0.0;
        for (double[] shot : aims(state, seat)) {
            if (shot[2] >= 0.0) {
                best[(int) shot[2]] = Math.max(best[(int) shot[2]], shot[1]);
            } else {
                queen = Math.max(queen, shot[1]);
            }
        }
        int own = 0;
        for (CarromState.Disc disc : state.discs()) {
            if (!disc.kind().equals("queen") && state.ownsKind(seat, disc.kind())) {
                own++;
            }
        }
        Arrays.sort(best);
        // After sorting, the last two entries are the two largest.
        return best[18] + best[17] + queen * (own <= 1 ? 2.0 : 0.5);
    }

    /** The move for a shot from the given baseline, with seed zero. */
    private static Move shot(int baseLine, double angle, double power) {
        return new Move(List.of(), new CarromState.Shot(baseLine, angle, power, 0L).code());
    }

    /**
     * What a shot was worth to the seat that fired it. A finished game scores
     * {@link #WIN}; a finished board scores by the points won and lost; otherwise
     * discs pocketed, the queen, fouls, keeping the turn and the ease of the
     * next shots decide.
     */
    static int value(CarromState before, CarromState after, Player seat) {
        Player rival = seat.other();
        GameStatus status = after.status();
        if (status.isOver()) {
            // A shared win counts as a win; a game with no winners scores 0.
            return status.winners().contains(seat) ? WIN : status.winners().isEmpty() ? 0 : -WIN;
        }
        CarromState.ShotEvent shot = after.lastShot();
        if (shot != null && shot.boardFinished()) {
            int gained = after.score(seat) - before.score(seat);
            int given = after.score(rival) - before.score(rival);
            // For example, 3 points gained and none given score 2000 × 3 + 10_000 = 16_000; none
            // gained and 2 given score -4000 - 10_000 = -14_000.
            return 2000 * (gained - given) + (gained > 0 ? BOARD : -BOARD);
        }
        int value = 100 * (after.pocketed(seat) - before.pocketed(seat))
                - 100 * (after.pocketed(rival) - before.pocketed(rival));
        // Bonus for taking the queen.
        if (after.queenOwner() == seat && before.queenOwner() != seat) {
            value += 150;
        }
        // And for covering it.
        if (after.queenCovered() && after.queenOwner() == seat && !(before.queenCovered()
                && before.queenOwner() == seat)) {
            value += 150;
        }
        if (shot != null && shot.foul()) {
            value -= 60;
        }
        if (after.toMove() == seat) {
            value += 40; // keeping the turn
        }
        // The seat's own ease weighs twice the rival's, so leaving easy pots for oneself counts
        // for more than denying them.
        value += (int) Math.round(30 * ease(after, seat) - 15 * ease(after, rival));
        return value;
    }
}

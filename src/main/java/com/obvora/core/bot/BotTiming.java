package com.obvora.core.bot;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.mancala.MancalaState;
import com.obvora.core.ui.CountedWorldMoveAnimation;

import java.util.List;
import java.util.Set;

/**
 * How long the opposite seat holds off moving, and why: long enough for the
 * animation of the previous move to finish before the bot replies.
 */
public final class BotTiming {

    /**
     * Short, but never instant: the move belongs to someone else for a beat, so
     * they can see whose it now is. This is the floor — a transfer still on
     * screen holds the move longer than this.
     */
    public static final int MIN_TICKS = 12;   // 0.6 s

    /** Longer where someone has to read: continue prompts and result screens. */
    public static final int CONTINUE_TICKS = 60;   // 3 s

    /** Phases that show a result and wait for someone to continue. */
    private static final Set<String> RESULT_PHASES = Set.of("next_round", "result");
    /** Time between recorded frames of a Carrom strike replay. */
    private static final long CARROM_FRAME_MS = 80L;

    private BotTiming() {}

    public static int delayTicks(GameState state) {
        // With no previous state, no transfer is measured. Only the floor, result phases and
        // Carrom replays count.
        return delayTicks(null, state, -1, -1);
    }

    /**
     * Measures the transfer that brought {@code state} about, and holds longer
     * for result phases and Carrom replays.
     */
    public static int delayTicks(GameState previous, GameState state, int lastFrom, int lastTo) {
        int ticks = MIN_TICKS;
        if (previous != null) {
            ticks = Math.max(ticks, toTicks(
                    animationMillis(previous, state, lastFrom, lastTo)) + 6);
        }

        Player mover = state.toMove();
        // The mover's own view, so the legal moves tested are that seat's.
        if (mover != null && (isResultPhase(state.viewFor(Set.of(mover)).legalMoves())
                || RESULT_PHASES.contains(String.valueOf(state.phaseKey())))) {
            ticks = Math.max(ticks, CONTINUE_TICKS);
        }
        if (state instanceof CarromState carrom) {
            ticks = Math.max(ticks, replayTicks(carrom.replayFrames()));
        }
        return ticks;
    }

    /** Whether every legal move is a continue prompt. */
    static boolean isResultPhase(List<Move> moves) {
        // No moves at all is not a result phase.
        if (moves.isEmpty()) {
            return false;
        }
        for (Move move : moves) {
            if (!isContinue(move)) {
                return false;
            }
        }
        return true;
    }

    static boolean isContinue(Move move) {
        return move.path().isEmpty()
                && move.promotion() != null
                && move.promotion().startsWith("next_");
    }

    /** How long the transfer the move caused takes to play, in milliseconds. */
    static long animationMillis(GameState previous, GameState state, int lastFrom, int lastTo) {
        long millis = 0L;
        List<CountedWorldMoveAnimation.Transfer> transfers =
                CountedWorldMoveAnimation.between(previous, state, lastFrom, lastTo);
        if (!transfers.isEmpty()) {
            int phases = 0;
            for (CountedWorldMoveAnimation.Transfer transfer : transfers) {
                // Phases are numbered from 0. The highest phase plus one is how many play one
                // after another.
                phases = Math.max(phases, transfer.phase() + 1);
            }
            // Each phase takes 200 ms for Mancala and 380 ms for every other game.
            millis = (long) phases
                    * (state instanceof MancalaState ? 200 : 380);
        }

        // Backgammon's dice have just been rolled: leave time for the throw to play out.
        if (previous instanceof BackgammonState before
                && state instanceof BackgammonState after
                && !before.isRolled()
                && after.isRolled()) {
            // A fresh roll holds the move for at least 1410 ms, even when nothing was transferred.
            millis = Math.max(millis, 1410L);
        }
        return millis;
    }

    private static int toTicks(long millis) {
        // Rounds up to whole 50 ms ticks: 0 gives 0, 1 gives 1, 760 gives 16.
        return (int) ((millis + 49L) / 50L);
    }

    /**
     * The strike replay must be visible to every spectator, with a floor of
     * 900 ms and a little extra after the last frame.
     */
    static int replayTicks(List<CarromState.ReplayFrame> frames) {
        if (frames == null || frames.isEmpty()) {
            return 0;
        }
        // Up to 10 frames the 900 ms floor applies, giving 18 + 12 = 30 ticks. With 20 frames, 19
        // × 80 + 120 = 1640 ms, which is 33 + 12 = 45 ticks.
        long millis = Math.max(900L, (frames.size() - 1L) * CARROM_FRAME_MS + 120L);
        return toTicks(millis) + MIN_TICKS;
    }
}

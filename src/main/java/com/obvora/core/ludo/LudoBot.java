/*
 * Picks a Ludo move by scoring every legal move and taking the best, with occasional slips at
 * Easy. The legal moves are shuffled with the rng, scored with score, and their indices sorted by
 * descending score. score converts each seat's progress onto the shared ring through ring. It
 * weighs progress, leaving the yard, captures and reaching home against danger, which threats and
 * risk measure from enemy tokens within a die roll.
 */
package com.obvora.core.ludo;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Heuristic Ludo policy with mild bounded randomness for Easy. */
public final class LudoBot implements Bot {
    public static final LudoBot BOT = new LudoBot();
    private LudoBot() {}

    /**
     * Progress below TRACK is on the shared ring; progress from TRACK up is off it and never
     * counted as a threat or target.
     */
    private static final int TRACK = 52;
    private static final int EASY_SLIPS = 4;
    /**
     * Ring square where each seat's progress 0 sits; ring adds progress to it modulo TRACK.
     */
    private static final int[] START = {0, 13, 26, 39};

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = view.legalMoves();
        if (legal.isEmpty()) throw new IllegalStateException("No legal move for " + seat);
        if (legal.size() == 1) return legal.get(0);
        LudoState state = (LudoState) view;
        List<Move> ranked = new ArrayList<>(legal);
        // Fisher–Yates shuffle; Arrays.sort on an object array is stable, so moves with equal
        // scores keep this random order and ties break randomly.
        for (int i = ranked.size() - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            Move swap = ranked.get(i);
            ranked.set(i, ranked.get(j));
            ranked.set(j, swap);
        }
        int[] scores = new int[ranked.size()];
        Integer[] order = new Integer[ranked.size()];
        for (int i = 0; i < ranked.size(); i++) {
            scores[i] = score(state, seat, ranked.get(i));
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Integer.compare(scores[b], scores[a]));
        int selected = 0;
        // Easy slips with chance 4 in 10 unless the top move wins outright, then takes rank 1 or
        // 2; with only two moves the cap at size - 1 forces rank 1.
        if (level == BotLevel.EASY && !wins(state, seat, ranked.get(order[0])) && rng.nextInt(10) < EASY_SLIPS)
            selected = Math.min(ranked.size() - 1, 1 + rng.nextInt(2));
        return ranked.get(order[selected]);
    }

    /**
     * True only when the move brings a token to HOME along a path of at least two steps and every
     * other token of the actor is already HOME.
     */
    private static boolean wins(LudoState state, Player actor, Move move) {
        if (move.path().size() < 2 || move.to() != LudoState.HOME) return false;
        // from() holds a seat-wide token index; subtracting ordinal * TOKENS gives the token
        // within the actor's seat.
        int moving = move.from() - actor.ordinal() * LudoState.TOKENS;
        for (int token = 0; token < LudoState.TOKENS; token++) {
            if (token != moving && state.tokenProgress(actor, token) != LudoState.HOME) return false;
        }
        return true;
    }

    /** Deterministic feature score of a move; higher is better. */
    static int score(LudoState state, Player actor, Move move) {
        int moving = move.from() - actor.ordinal() * LudoState.TOKENS;
        int oldProgress = state.tokenProgress(actor, moving);
        // Starting from destination progress makes moves that end further along rank higher when
        // other features tie.
        int score = move.to();
        if (move.to() == LudoState.HOME) return 1_000 + score;
        int ring = move.to() < TRACK ? ring(actor, move.to()) : -1;
        if (oldProgress < 0) score += 400; // leaving the yard
        if (ring >= 0) {
            // Each capturable enemy token alone on the landing square adds 600 plus four times its
            // progress, so a victim at progress 30 adds 720.
            for (Player enemy : Player.values()) {
                if (enemy == actor || enemy.ordinal() >= state.players()) continue;
                for (int token = 0; token < LudoState.TOKENS; token++)
                    if (state.trackSquare(enemy, token) == ring && alone(state, enemy, ring))
                        score += 600 + 4 * state.tokenProgress(enemy, token);
            }
            int hadOnSquare = 0;
            for (int token = 0; token < LudoState.TOKENS; token++)
                if (token != moving && state.trackSquare(actor, token) == ring) hadOnSquare++;
            if (hadOnSquare > 0) {
                score += 150;          // joins an own token
            } else {
                score -= risk(state, actor, ring, move.to());
            }
        } else if (oldProgress < TRACK) score += 300; // safety plus home-lane progress
        // When the token leaves a ring square alone, the danger it escapes counts in its favour.
        // When exactly one own token stays behind, that token is left alone on the square, so a
        // penalty applies instead.
        if (oldProgress >= 0 && oldProgress < TRACK) {
            int origin = ring(actor, oldProgress), occupants = 0;
            for (int token = 0; token < LudoState.TOKENS; token++)
                if (token != moving && state.trackSquare(actor, token) == origin) occupants++;
            if (occupants == 0) score += risk(state, actor, origin, oldProgress);
            else if (occupants == 1)
                score -= 120 + risk(state, actor, origin, oldProgress) / 2; // open blockade penalty
        }
        return score;
    }

    private static boolean alone(LudoState state, Player owner, int square) {
        int n = 0;
        for (int t = 0; t < LudoState.TOKENS; t++) if (state.trackSquare(owner, t) == square) n++;
        return n == 1;
    }

    private static int risk(LudoState state, Player actor, int square, int oldProgress) {
        // Threats weighted by how far the token has come; two threats at progress 20 cost 2 * (100
        // + 60) = 320.
        return threats(state, actor, square) * (100 + 3 * oldProgress);
    }

    private static int threats(LudoState state, Player actor, int square) {
        int count = 0;
        for (Player enemy : Player.values()) {
            if (enemy == actor || enemy.ordinal() >= state.players()) continue;
            for (int token = 0; token < LudoState.TOKENS; token++) {
                int progress = state.tokenProgress(enemy, token);
                // A yard token threatens only its seat's start square; a ring token threatens
                // squares 1 to 6 ahead unless that step would take it past the end of its ring.
                if (progress < 0) { if (square == START[enemy.ordinal()]) count++; continue; }
                if (progress >= TRACK) continue;
                int distance = Math.floorMod(square - ring(enemy, progress), TRACK);
                if (distance >= 1 && distance <= 6 && progress + distance < TRACK) count++;
            }
        }
        return count;
    }

    private static int ring(Player player, int progress) {
        // Seat 2 at progress 30 maps to (26 + 30) % 52 = 4.
        return (START[player.ordinal()] + progress) % TRACK;
    }
}

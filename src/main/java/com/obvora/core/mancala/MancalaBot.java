package com.obvora.core.mancala;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A bot for Mancala: the {@link SearchBot} engine plus a Mancala evaluation.
 *
 * <p>The evaluation weighs stones in a store four times as much as stones still in a side's pits, both
 * counted as a difference between the two players.
 *
 * <p>Moves whose last stone lands in the mover's own store, and so earn another turn, are searched first.
 */
public final class MancalaBot implements SearchBot.Evaluation {

    /** The ready-made bot. */
    public static final SearchBot BOT = new SearchBot(new MancalaBot());

    /** Squares in one trip around the ring, the opponent's store skipped. */
    private static final int LAP = 13;

    /**
     * Only BOT holds an instance; the evaluation keeps no state of its own.
     */
    private MancalaBot() {
    }

    /** Store difference weighted by four, plus the difference in stones on the sides, from {@code side}'s view. */
    @Override
    public int evaluate(GameState state, Player side) {
        MancalaState mancala = (MancalaState) state;
        Player other = side.other();
        // Example: stores 10 to 6 and sides 8 to 12 give 4 * 4 + 8 - 12 = 12.
        return 4 * (mancala.store(side) - mancala.store(other))
                + onSide(mancala, side) - onSide(mancala, other);
    }

    private static int onSide(MancalaState state, Player seat) {
        int first = MancalaState.firstPitOf(seat);
        int count = 0;
        for (int pit = 0; pit < MancalaState.PITS; pit++) {
            count += state.countAt(first + pit);
        }
        return count;
    }

    /** Moves landing in the mover's own store, which is to say in another turn, searched first. */
    @Override
    public List<Move> candidates(GameState state) {
        Player mover = state.toMove();
        List<Move> moves = new ArrayList<>(state.legalMoves());
        // List.sort is stable, so the store-ending moves and the rest each keep their legal order.
        moves.sort(Comparator.comparingInt(move -> endsInStore(state, mover, move.to()) ? 0 : 1));
        return moves;
    }

    /** @return whether a move sown at {@code pit} ends its last stone in {@code mover}'s own store */
    private static boolean endsInStore(GameState state, Player mover, int pit) {
        // Sowing steps from the pit to the mover's store: ONE's pit 3 is 4 from square 7, and
        // TWO's pit 9 is 1 from square 8.
        int fromTheStore = mover == Player.ONE ? MancalaState.ONE_STORE - pit
                : pit - MancalaState.TWO_STORE;
        // A full lap of 13 stones returns to the starting pit, so 4 or 17 stones from ONE's pit 3
        // both end in the store. An empty pit gives 0, which matches no distance.
        return state.countAt(pit) % LAP == fromTheStore;
    }
}

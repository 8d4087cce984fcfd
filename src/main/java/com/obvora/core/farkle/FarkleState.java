package com.obvora.core.farkle;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Farkle position for one to six seats, six dice, played to {@value #TARGET}.
 *
 * <p><b>Turns.</b> A turn starts with a throw of all six dice. After each throw the mover sets
 * aside a scoring keep of the active dice, either throwing the rest ({@code Move.place(mask,
 * "roll")}; all six set aside throws six again) or banking the turn ({@code Move.place(mask,
 * "bank")}). A throw with no scoring keep is a farkle: the single move {@link Move#PASS} ends the
 * turn with nothing. A seat gets on the board only by banking at least {@value #ENTRY} in one turn.
 *
 * <p><b>The end.</b> Once a seat banks to {@value #TARGET} or more, every other seat has one last
 * turn; then the highest score wins, ties share.
 *
 * <p>Immutable. Throws are drawn from the state's own seed, so the same state always throws the
 * same way.
 */
public final class FarkleState implements GameState {

    public static final int DICE = 6;
    public static final int TARGET = 10_000;
    /** The least a seat must bank in one turn to get on the board. */
    public static final int ENTRY = 500;

    private static final int ALL = (1 << DICE) - 1;

    private final int players;
    private final Player toMove;
    private final int[] scores;
    private final int turnScore;
    private final int[] dice;
    private final int activeMask;
    private final int finalStarter;
    /** The next throw is drawn from this; 0 in a view. */
    private final long seed;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for. */
    private final String viewers;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    /** Package-private so tests can set up scores and dice without playing towards them. */
    FarkleState(int players, Player toMove, int[] scores, int turnScore, int[] dice, int activeMask,
                int finalStarter, long seed, String viewers) {
        this.players = players;
        this.toMove = toMove;
        this.scores = scores;
        this.turnScore = turnScore;
        this.dice = dice;
        this.activeMask = activeMask;
        this.finalStarter = finalStarter;
        this.seed = seed;
        this.viewers = viewers;
    }

    /** The opening: nobody on the board, seat ONE's first throw made. Different seeds throw differently. */
    public static FarkleState initial(int players, long seed) {
        if (players < 1 || players > FarkleRules.INSTANCE.maxPlayers()) {
            throw new IllegalArgumentException("Farkle seats one to six, not " + players);
        }
        return turnOf(players, Player.ONE, new int[players], -1, seed);
    }

    /** The start of {@code seat}'s turn: nothing set aside and a fresh throw of all six. */
    private static FarkleState turnOf(int players, Player seat, int[] scores, int finalStarter, long seed) {
        int[] dice = new int[DICE];
        long next = roll(dice, ALL, seed);
        return new FarkleState(players, seat, scores, 0, dice, ALL, finalStarter, next, null);
    }

    /** Throws the dice of {@code mask} in place and returns the seed for the next throw. */
    private static long roll(int[] dice, int mask, long seed) {
        Rng rng = new Rng(seed);
        for (int die = 0; die < DICE; die++) {
            if ((mask & 1 << die) != 0) {
                dice[die] = 1 + rng.nextInt(6);
            }
        }
        return rng.nextLong();
    }

    /**
     * The points of the dice of {@code keepMask} (bit i = {@code dice[i]}), or 0 when any kept die
     * does not score: a single 1 is 100, a single 5 is 50, three of a kind face × 100 (three 1s
     * 1000) and each die beyond three doubles that; 1-2-3-4-5-6 is 1500 and three pairs 750.
     */
    public static int scoreDice(int[] dice, int keepMask) {
        int[] counts = new int[7];
        int kept = 0;
        for (int die = 0; die < dice.length; die++) {
            if ((keepMask & 1 << die) != 0) {
                counts[dice[die]]++;
                kept++;
            }
        }
        if (kept == DICE) {
            int singles = 0;
            int pairs = 0;
            for (int face = 1; face <= 6; face++) {
                singles += counts[face] == 1 ? 1 : 0;
                pairs += counts[face] == 2 ? 1 : 0;
            }
            // Both use all six dice, so no other die can spoil them; other six-dice keeps fall through.
            if (singles == DICE) {
                return 1500;
            }
            if (pairs == 3) {
                return 750;
            }
        }
        int total = 0;
        for (int face = 1; face <= 6; face++) {
            int count = counts[face];
            if (count >= 3) {
                total += (face == 1 ? 1000 : face * 100) << (count - 3);
            } else if (face == 1) {
                total += 100 * count;
            } else if (face == 5) {
                total += 50 * count;
            } else if (count > 0) {
                return 0;
            }
        }
        return total;
    }

    @Override
    public GameRules rules() {
        return FarkleRules.INSTANCE;
    }

    /** Seats in the game, one to six. */
    public int players() {
        return players;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    /** {@code seat}'s banked score. */
    public int score(Player seat) {
        return scores[seat.ordinal()];
    }

    /** The points set aside so far this turn, not yet banked. */
    public int turnScore() {
        return turnScore;
    }

    /** The faces of the six dice (a copy); dice set aside keep the face they scored with. */
    public int[] dice() {
        return dice.clone();
    }

    /** Bit i set means die i belongs to the current throw and may still be kept. */
    public int activeDiceMask() {
        return activeMask;
    }

    /** The ordinal of the seat that first banked to the target, or -1 before. */
    public int finalStarter() {
        return finalStarter;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            List<Move> found = new ArrayList<>();
            if (!status().isOver()) {
                boolean entered = scores[toMove.ordinal()] >= ENTRY;
                for (int mask = 1; mask <= ALL; mask++) {
                    int points = (mask & ~activeMask) == 0 ? scoreDice(dice, mask) : 0;
                    if (points > 0) {
                        found.add(Move.place(mask, "roll"));
                        // Off the board, a turn can stop only once it would get the seat on.
                        if (entered || turnScore + points >= ENTRY) {
                            found.add(Move.place(mask, "bank"));
                        }
                    }
                }
                if (found.isEmpty()) {
                    found.add(Move.PASS);
                }
            }
            moves = List.copyOf(found);
            legalMoves = moves;
        }
        return moves;
    }

    /** The position after {@code move}; every move throws dice, so a view refuses with IllegalStateException. */
    @Override
    public FarkleState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        if (viewers != null) {
            throw new IllegalStateException("A view hides the seed the throw needs; apply it to the full state");
        }
        Player next = Player.of((toMove.ordinal() + 1) % players);
        if (move.isPass()) {
            // A farkle: the turn's points are lost.
            return turnOf(players, next, scores, finalStarter, seed);
        }
        int points = turnScore + scoreDice(dice, move.to());
        if ("bank".equals(move.promotion())) {
            int[] banked = scores.clone();
            banked[toMove.ordinal()] += points;
            int starter = finalStarter < 0 && banked[toMove.ordinal()] >= TARGET ? toMove.ordinal() : finalStarter;
            return turnOf(players, next, banked, starter, seed);
        }
        // Hot dice: with every die set aside, all six are thrown again.
        int active = activeMask & ~move.to();
        if (active == 0) {
            active = ALL;
        }
        int[] thrown = dice.clone();
        long after = roll(thrown, active, seed);
        return new FarkleState(players, toMove, scores, points, thrown, active, finalStarter, after, null);
    }

    @Override
    public GameStatus status() {
        // The last round ends when the turn comes back to the seat that reached the target.
        if (toMove.ordinal() != finalStarter) {
            return GameStatus.IN_PROGRESS;
        }
        int best = Integer.MIN_VALUE;
        Set<Player> winners = new HashSet<>();
        for (int s = 0; s < players; s++) {
            if (scores[s] > best) {
                best = scores[s];
                winners.clear();
            }
            if (scores[s] == best) {
                winners.add(Player.of(s));
            }
        }
        return GameStatus.winFor(winners);
    }

    /** The seed decides the throws to come, so no seat may see it; the view keeps the position. */
    @Override
    public FarkleState viewFor(Set<Player> seats) {
        return new FarkleState(players, toMove, scores, turnScore, dice, activeMask, finalStarter, 0, GameState.viewMark(seats));
    }

    /**
     * Encodes as {@code "<mover> <turnScore> <dice> <active> <scores> <finalStarter> <seed>"}: the
     * dice as six digits, the scores ','-separated; a view ends with its mark, for example {@code V1}.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder().append(toMove.code()).append(' ').append(turnScore).append(' ');
        for (int face : dice) {
            out.append(face);
        }
        out.append(' ').append(activeMask).append(' ');
        for (int s = 0; s < players; s++) {
            out.append(s == 0 ? "" : ",").append(scores[s]);
        }
        out.append(' ').append(finalStarter).append(' ').append(seed);
        return (viewers == null ? out : out.append(' ').append(viewers)).toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FarkleState that && encode().equals(that.encode());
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

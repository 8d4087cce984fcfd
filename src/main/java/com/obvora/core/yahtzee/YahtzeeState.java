package com.obvora.core.yahtzee;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A Yahtzee position for one to four seats.
 *
 * <p><b>Turns.</b> Seats take turns in order, thirteen each. A turn starts unrolled with nothing
 * held. {@link Move#ROLL} throws the dice that are not held, at most three times a turn; after a
 * roll, {@code Move.place(mask, "hold:" + mask)} holds exactly the dice of {@code mask} (bit i =
 * die i) while rolls remain, and {@code Move.place(box.index(), "score:" + name)} writes the dice
 * into an open box and ends the turn.
 *
 * <p><b>Scoring.</b> The upper boxes count their face; 63 or more there earns 35. Once the Yahtzee
 * box is filled, a further Yahtzee is a joker: it must go to its upper box if open, else to an
 * open lower box, else anywhere, and scores full house and the straights at full value. Each
 * further Yahtzee earns 100 when the Yahtzee box holds 50. The highest total wins; ties share.
 *
 * <p>Immutable. The dice are drawn from the state's own seed, so the same state always rolls
 * the same way.
 */
public final class YahtzeeState implements GameState {

    /** Dice in play. */
    public static final int DICE = 5;
    /** Rolls allowed per turn. */
    public static final int ROLLS = 3;

    private static final YahtzeeCategory[] BOXES = YahtzeeCategory.values();
    private static final int UPPER_TARGET = 63;
    private static final int UPPER_BONUS = 35;
    private static final int YAHTZEE_SCORE = 50;
    private static final int YAHTZEE_BONUS = 100;

    private final int players;
    /** Turns finished in the whole game; the seat to move is {@code round % players}. */
    private final int round;
    private final int rolls;
    private final int[] dice;
    private final int heldMask;
    /** Each seat's sheet by box index, -1 while the box is open. */
    private final int[][] scores;
    /** Yahtzee bonuses earned by each seat. */
    private final int[] bonuses;
    /** The next roll is drawn from this; 0 in a view. */
    private final long seed;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for. */
    private final String viewers;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    /** Package-private so tests can set up a sheet without playing thirteen turns towards it. */
    YahtzeeState(int players, int round, int rolls, int[] dice, int heldMask, int[][] scores,
                 int[] bonuses, long seed, String viewers) {
        this.players = players;
        this.round = round;
        this.rolls = rolls;
        this.dice = dice;
        this.heldMask = heldMask;
        this.scores = scores;
        this.bonuses = bonuses;
        this.seed = seed;
        this.viewers = viewers;
    }

    /** The opening: every box open, seat ONE to roll. Different seeds roll differently. */
    public static YahtzeeState initial(int players, long seed) {
        if (players < 1 || players > YahtzeeRules.INSTANCE.maxPlayers()) {
            throw new IllegalArgumentException("Yahtzee seats one to four, not " + players);
        }
        int[][] scores = new int[players][BOXES.length];
        for (int[] sheet : scores) {
            Arrays.fill(sheet, -1);
        }
        // The dice show ones until the first roll; no move reads them before it.
        int[] dice = new int[DICE];
        Arrays.fill(dice, 1);
        return new YahtzeeState(players, 0, 0, dice, 0, scores, new int[players], seed, null);
    }

    @Override
    public GameRules rules() {
        return YahtzeeRules.INSTANCE;
    }

    /** Seats in the game, one to four. */
    public int players() {
        return players;
    }

    /** Turns already finished in the game; the last turn is {@code 13 * players - 1}. */
    public int round() {
        return round;
    }

    /** Rolls made this turn, 0 to 3. */
    public int rolls() {
        return rolls;
    }

    /** The five faces, 1 to 6 (a copy). */
    public int[] dice() {
        return dice.clone();
    }

    /** The face of die {@code index}, 0 to 4. */
    public int die(int index) {
        return dice[index];
    }

    /** Bit i set means die i is held and will not be thrown by the next roll. */
    public int heldMask() {
        return heldMask;
    }

    @Override
    public Player toMove() {
        return Player.of(round % players);
    }

    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    /** The score written in {@code box} of {@code seat}'s sheet, or -1 while it is open. */
    public int score(Player seat, YahtzeeCategory box) {
        return scores[seat.ordinal()][box.index()];
    }

    /** What the mover's dice would score in {@code box} now, joker included. */
    public int scoreFor(YahtzeeCategory box) {
        int[] counts = counts();
        int total = 0;
        int most = 0;
        boolean pair = false;
        boolean trip = false;
        int run = 0;
        int longest = 0;
        for (int face = 0; face < 6; face++) {
            total += counts[face] * (face + 1);
            most = Math.max(most, counts[face]);
            // Exactly two and exactly three: five alike is a full house only as a joker.
            pair |= counts[face] == 2;
            trip |= counts[face] == 3;
            run = counts[face] > 0 ? run + 1 : 0;
            longest = Math.max(longest, run);
        }
        boolean joker = most == DICE && score(toMove(), YahtzeeCategory.YAHTZEE) >= 0;
        return switch (box) {
            case ONES, TWOS, THREES, FOURS, FIVES, SIXES -> counts[box.index()] * (box.index() + 1);
            case THREE_OF_A_KIND -> most >= 3 ? total : 0;
            case FOUR_OF_A_KIND -> most >= 4 ? total : 0;
            case FULL_HOUSE -> joker || pair && trip ? 25 : 0;
            case SMALL_STRAIGHT -> joker || longest >= 4 ? 30 : 0;
            case LARGE_STRAIGHT -> joker || longest >= 5 ? 40 : 0;
            case YAHTZEE -> most == DICE ? YAHTZEE_SCORE : 0;
            case CHANCE -> total;
        };
    }

    /** The written upper boxes of {@code seat}, without the bonus. */
    public int upperTotal(Player seat) {
        int sum = 0;
        for (int box = 0; box < 6; box++) {
            sum += Math.max(0, scores[seat.ordinal()][box]);
        }
        return sum;
    }

    /** Every written box of {@code seat}, plus the upper bonus and its Yahtzee bonuses. */
    public int total(Player seat) {
        int sum = 0;
        for (int written : scores[seat.ordinal()]) {
            sum += Math.max(0, written);
        }
        if (upperTotal(seat) >= UPPER_TARGET) {
            sum += UPPER_BONUS;
        }
        return sum + YAHTZEE_BONUS * bonuses[seat.ordinal()];
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            List<Move> found = new ArrayList<>();
            if (!status().isOver()) {
                if (rolls < ROLLS) {
                    found.add(Move.ROLL);
                }
                // Before the first roll the dice mean nothing, so nothing can be held or written.
                if (rolls > 0) {
                    if (rolls < ROLLS) {
                        // Holding the dice already held would change nothing, so it is left out.
                        for (int mask = 0; mask < 1 << DICE; mask++) {
                            if (mask != heldMask) {
                                found.add(Move.place(mask, "hold:" + mask));
                            }
                        }
                    }
                    for (YahtzeeCategory box : allowedBoxes()) {
                        found.add(Move.place(box.index(), "score:" + box.name().toLowerCase(Locale.ROOT)));
                    }
                }
            }
            moves = List.copyOf(found);
            legalMoves = moves;
        }
        return moves;
    }

    /** The open boxes the mover may write the dice into, narrowed by the joker rule. */
    private List<YahtzeeCategory> allowedBoxes() {
        int[] sheet = scores[round % players];
        List<YahtzeeCategory> open = new ArrayList<>();
        List<YahtzeeCategory> lower = new ArrayList<>();
        for (YahtzeeCategory box : BOXES) {
            if (sheet[box.index()] < 0) {
                open.add(box);
                if (!box.upper()) {
                    lower.add(box);
                }
            }
        }
        int face = yahtzeeFace();
        if (face >= 0 && sheet[YahtzeeCategory.YAHTZEE.index()] >= 0) {
            // The Yahtzee box is filled here, so it is never among the open lower boxes.
            if (sheet[face] < 0) {
                return List.of(BOXES[face]);
            }
            if (!lower.isEmpty()) {
                return lower;
            }
        }
        return open;
    }

    @Override
    public YahtzeeState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        if (move.equals(Move.ROLL)) {
            if (viewers != null) {
                throw new IllegalStateException("A view hides the seed the roll needs; apply it to the full state");
            }
            // The turn starts with nothing held, so the first roll throws all five.
            Rng rng = new Rng(seed);
            int[] next = dice.clone();
            for (int die = 0; die < DICE; die++) {
                if ((heldMask & 1 << die) == 0) {
                    next[die] = 1 + rng.nextInt(6);
                }
            }
            return new YahtzeeState(players, round, rolls + 1, next, heldMask, scores, bonuses, rng.nextLong(), null);
        }
        if (move.promotion().startsWith("hold:")) {
            return new YahtzeeState(players, round, rolls, dice, move.to(), scores, bonuses, seed, viewers);
        }
        YahtzeeCategory box = BOXES[move.to()];
        int seat = round % players;
        int[][] nextScores = new int[players][];
        for (int s = 0; s < players; s++) {
            nextScores[s] = scores[s].clone();
        }
        nextScores[seat][box.index()] = scoreFor(box);
        int[] nextBonuses = bonuses.clone();
        // A Yahtzee written elsewhere is a further Yahtzee, worth 100 once the box holds 50.
        if (yahtzeeFace() >= 0 && box != YahtzeeCategory.YAHTZEE
                && scores[seat][YahtzeeCategory.YAHTZEE.index()] == YAHTZEE_SCORE) {
            nextBonuses[seat]++;
        }
        return new YahtzeeState(players, round + 1, 0, dice, 0, nextScores, nextBonuses, seed, viewers);
    }

    @Override
    public GameStatus status() {
        if (round < BOXES.length * players) {
            return GameStatus.IN_PROGRESS;
        }
        int best = Integer.MIN_VALUE;
        Set<Player> winners = new HashSet<>();
        for (int s = 0; s < players; s++) {
            int total = total(Player.of(s));
            if (total > best) {
                best = total;
                winners.clear();
            }
            if (total == best) {
                winners.add(Player.of(s));
            }
        }
        return GameStatus.winFor(winners);
    }

    private int[] counts() {
        int[] counts = new int[6];
        for (int face : dice) {
            counts[face - 1]++;
        }
        return counts;
    }

    /** The face index (0-5) of five alike, or -1. */
    private int yahtzeeFace() {
        for (int die = 1; die < DICE; die++) {
            if (dice[die] != dice[0]) {
                return -1;
            }
        }
        return dice[0] - 1;
    }

    /** The seed decides the rolls to come, so no seat may see it; the view keeps the position. */
    @Override
    public YahtzeeState viewFor(Set<Player> seats) {
        return new YahtzeeState(players, round, rolls, dice, heldMask, scores, bonuses, 0, GameState.viewMark(seats));
    }

    /**
     * Encodes as {@code "<round> <rolls> <dice> <held> <sheets> <bonuses> <seed>"}: the dice as five
     * digits, the sheets '/'-separated with boxes ','-separated and '-' for an open box; a view ends
     * with its mark, for example {@code V1}.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder().append(round).append(' ').append(rolls).append(' ');
        for (int face : dice) {
            out.append(face);
        }
        out.append(' ').append(heldMask).append(' ');
        for (int s = 0; s < players; s++) {
            for (int box = 0; box < BOXES.length; box++) {
                int written = scores[s][box];
                out.append(box == 0 ? (s == 0 ? "" : "/") : ",").append(written < 0 ? "-" : String.valueOf(written));
            }
        }
        out.append(' ');
        for (int s = 0; s < players; s++) {
            out.append(s == 0 ? "" : ",").append(bonuses[s]);
        }
        out.append(' ').append(seed);
        return (viewers == null ? out : out.append(' ').append(viewers)).toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof YahtzeeState that && encode().equals(that.encode());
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

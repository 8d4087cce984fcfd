package com.obvora.core.ludo;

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
import java.util.Set;

/**
 * A Ludo position for two to four seats, four tokens each. Immutable.
 *
 * <p><b>Track.</b> A token's progress is -1 in the yard, 0..51 on the shared ring of 52 squares
 * counted from its seat's start square (0, 13, 26 and 39 for seats one to four), 52..55 in its
 * home lane and 56 home. The squares of {@link #pieceAt} are the ring squares 0..51.
 *
 * <p><b>Rules, as played here.</b> Seats take turns in order from ONE. A turn begins with
 * {@link Move#ROLL}, one die drawn from the state's seed. Then the seat moves one token by the die,
 * {@code Move.of(seat.ordinal() * 4 + token, newProgress)}, or plays {@link Move#PASS} when no
 * token can move. A token leaves the yard to progress 0 only on a 6, and reaches home only by the
 * exact count. A token landing on a lone enemy token sends it back to its yard; two or more tokens
 * of one seat on a square cannot be taken, so no enemy may land there. A 6 earns another roll.
 * The first seat with all four tokens home wins.
 */
public final class LudoState implements GameState {

    /** The single piece kind. */
    public static final String TOKEN = "token";

    /** Tokens per seat. */
    public static final int TOKENS = 4;

    /** Squares on the shared ring. */
    public static final int TRACK = 52;

    /** The progress of a token that is home. */
    public static final int HOME = 56;

    /** Each seat's start square on the ring. */
    private static final int[] START = {0, 13, 26, 39};

    /** {@code progress[seat][token]}, as {@link #tokenProgress}. */
    private final int[][] progress;
    private final Player toMove;
    /** The die rolled this turn; 0 until the roll. */
    private final int die;
    /** The next roll is drawn from this; 0 in a view. */
    private final long seed;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for. */
    private final String viewers;

    /** Filled on first use; the position never changes, so they cannot go stale. */
    private List<Move> legalMoves;
    private GameStatus status;

    private LudoState(int[][] progress, Player toMove, int die, long seed, String viewers) {
        this.progress = progress;
        this.toMove = toMove;
        this.die = die;
        this.seed = seed;
        this.viewers = viewers;
    }

    /** Every token in its yard, ONE to roll; {@code seed} decides every roll of the game. */
    public static LudoState initial(int players, long seed) {
        if (players < 2 || players > 4) {
            throw new IllegalArgumentException("Ludo seats two to four, not " + players);
        }
        int[][] progress = new int[players][TOKENS];
        for (int[] tokens : progress) {
            Arrays.fill(tokens, -1);
        }
        return new LudoState(progress, Player.ONE, 0, seed, null);
    }

    /** How many seats play. */
    public int players() {
        return progress.length;
    }

    /** The progress of {@code seat}'s {@code token}: -1 yard, 0..51 ring, 52..55 lane, 56 home. */
    public int tokenProgress(Player seat, int token) {
        return progress[seat.ordinal()][token];
    }

    /** The ring square of {@code seat}'s {@code token}, or -1 off the ring. */
    public int trackSquare(Player seat, int token) {
        int at = progress[seat.ordinal()][token];
        return at >= 0 && at < TRACK ? ring(seat.ordinal(), at) : -1;
    }

    private static int ring(int seat, int at) {
        // Seat three at progress 30 is on (26 + 30) % 52 = 4.
        return (START[seat] + at) % TRACK;
    }

    @Override
    public GameRules rules() {
        return LudoRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    /** The seat whose tokens stand on ring {@code square}; tokens of two seats never share one. */
    @Override
    public Piece pieceAt(int square) {
        for (int seat = 0; seat < players(); seat++) {
            if (tokensOn(seat, square) > 0) {
                return new Piece(TOKEN, Player.of(seat));
            }
        }
        return null;
    }

    @Override
    public int countAt(int square) {
        int count = 0;
        for (int seat = 0; seat < players(); seat++) {
            count += tokensOn(seat, square);
        }
        return count;
    }

    private int tokensOn(int seat, int square) {
        int count = 0;
        for (int token = 0; token < TOKENS; token++) {
            if (trackSquare(Player.of(seat), token) == square) {
                count++;
            }
        }
        return count;
    }

    @Override
    public GameStatus status() {
        GameStatus known = status;
        if (known == null) {
            known = GameStatus.IN_PROGRESS;
            for (int seat = 0; seat < players(); seat++) {
                if (Arrays.stream(progress[seat]).allMatch(at -> at == HOME)) {
                    known = GameStatus.winFor(Player.of(seat));
                }
            }
            status = known;
        }
        return known;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> known = legalMoves;
        if (known == null) {
            int s = toMove.ordinal();
            if (status().isOver()) {
                known = List.of();
            } else if (die == 0) {
                known = List.of(Move.ROLL);
            } else {
                List<Move> moves = new ArrayList<>(TOKENS);
                for (int token = 0; token < TOKENS; token++) {
                    int at = progress[s][token];
                    int to = at < 0 ? (die == 6 ? 0 : -1) : at + die;
                    // Home takes the exact count, and an enemy pair closes its square.
                    if (to >= 0 && to <= HOME && (to >= TRACK || !closed(s, ring(s, to)))) {
                        moves.add(Move.of(s * TOKENS + token, to));
                    }
                }
                known = moves.isEmpty() ? List.of(Move.PASS) : List.copyOf(moves);
            }
            legalMoves = known;
        }
        return known;
    }

    /** Whether another seat holds {@code square} with two or more tokens. */
    private boolean closed(int mover, int square) {
        for (int seat = 0; seat < players(); seat++) {
            if (seat != mover && tokensOn(seat, square) >= 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public LudoState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        if (die == 0) {
            if (viewers != null) {
                throw new IllegalStateException("A view hides the seed the roll needs; apply it to the full state");
            }
            // The roll keeps the generator's next draw as the new seed, so the same state always
            // rolls the same way and each roll differs.
            Rng rng = new Rng(seed);
            int rolled = 1 + rng.nextInt(6);
            return new LudoState(progress, toMove, rolled, rng.nextLong(), null);
        }
        int s = toMove.ordinal();
        int[][] next = new int[players()][];
        for (int seat = 0; seat < players(); seat++) {
            next[seat] = progress[seat].clone();
        }
        if (!move.isPass()) {
            next[s][move.from() - s * TOKENS] = move.to();
            if (move.to() < TRACK) {
                // A closed square was refused, so any enemy token here stands alone: it is taken.
                int square = ring(s, move.to());
                for (int seat = 0; seat < players(); seat++) {
                    for (int token = 0; token < TOKENS; token++) {
                        if (seat != s && trackSquare(Player.of(seat), token) == square) {
                            next[seat][token] = -1;
                        }
                    }
                }
            }
        }
        Player after = die == 6 ? toMove : Player.of((s + 1) % players());
        return new LudoState(next, after, 0, seed, viewers);
    }

    /** The seed decides the rolls to come, so no seat may see it; the view keeps the position. */
    @Override
    public LudoState viewFor(Set<Player> seats) {
        return new LudoState(progress, toMove, die, 0, GameState.viewMark(seats));
    }

    /**
     * {@code "<players> <mover> <die> <seed> <progress of ONE> ..."}, each seat's four progresses
     * comma-separated, the die 0 before the roll; a view ends with its mark, for example {@code V1}.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(64).append(players()).append(' ').append(toMove.code())
                .append(' ').append(die).append(' ').append(seed);
        for (int[] tokens : progress) {
            out.append(' ').append(tokens[0]).append(',').append(tokens[1]).append(',')
                    .append(tokens[2]).append(',').append(tokens[3]);
        }
        return (viewers == null ? out : out.append(' ').append(viewers)).toString();
    }

    /**
     * Reads the {@link #encode()} string of a full state.
     *
     * @throws IllegalArgumentException for anything else
     */
    public static LudoState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        int players = Integer.parseInt(f[0]);
        if (players < 2 || players > 4 || f.length != 4 + players || f[1].length() != 1) {
            throw new IllegalArgumentException("Not a Ludo position: " + encoded);
        }
        Player toMove = Player.fromCode(f[1].charAt(0));
        int die = Integer.parseInt(f[2]);
        int[][] progress = new int[players][];
        for (int seat = 0; seat < players; seat++) {
            progress[seat] = Arrays.stream(f[4 + seat].split(",")).mapToInt(Integer::parseInt).toArray();
            if (progress[seat].length != TOKENS
                    || Arrays.stream(progress[seat]).anyMatch(at -> at < -1 || at > HOME)) {
                throw new IllegalArgumentException("Not a Ludo position: " + encoded);
            }
        }
        if (toMove.ordinal() >= players || die < 0 || die > 6) {
            throw new IllegalArgumentException("Not a Ludo position: " + encoded);
        }
        return new LudoState(progress, toMove, die, Long.parseLong(f[3]), null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LudoState that && encode().equals(that.encode());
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

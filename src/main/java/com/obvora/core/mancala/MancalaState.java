package com.obvora.core.mancala;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Mancala (Kalaha): a value that knows the rules of sowing and capture about one position of stones.
 *
 * <p><b>Board.</b> Sixteen squares on an 8×2 grid: squares 1–6 are ONE's pits and square
 * {@value #ONE_STORE} is ONE's store; squares 9–14 are TWO's pits and square {@value #TWO_STORE} is TWO's
 * store. Squares {@value #SPARE_ONE} and {@value #SPARE_TWO} are never used. Pit {@code p} of ONE faces pit
 * {@code p + 8} of TWO.
 *
 * <p><b>Rules, as played here.</b> A turn lifts all stones of one of the mover's pits and sows them one at
 * a time along the ring 1…7, 14…9, 8, skipping the opponent's store.
 * <ul>
 *   <li>If the last stone lands in the mover's own store, the mover moves again, and
 *       {@link MancalaState#isAgain()} marks the turn;</li>
 *   <li>if it lands in a pit on the mover's side that now holds just that stone, and the facing pit holds
 *       stones, both are banked into the mover's store;</li>
 *   <li>otherwise the turn passes.</li>
 * </ul>
 *
 * <p><b>The end.</b> Once either side's pits are all empty, each side's remaining stones go into its own
 * store and the game is over; the larger store wins, equal stores draw.
 *
 * <p>A position is immutable; applying a move builds a new one.
 */
public final class MancalaState implements GameState {

    public static final int WIDTH = 8;
    public static final int HEIGHT = 2;
    /**
     * Squares run 0 to 15, and the stones array, countAt and RING_INDEX are all indexed by square.
     */
    public static final int SQUARES = WIDTH * HEIGHT;

    /** Pits per side. */
    public static final int PITS = 6;

    /** Stones each pit starts with. */
    public static final int SEEDS = 4;

    /** The single piece kind: a stone. */
    public static final String STONE = "stone";

    /** ONE's first pit and store. */
    public static final int ONE_FIRST_PIT = 1;
    public static final int ONE_STORE = 7;

    /** TWO's store and first pit. */
    public static final int TWO_STORE = 8;
    public static final int TWO_FIRST_PIT = 9;

    /** The never-played cells (see RING). */
    public static final int SPARE_ONE = 0;
    public static final int SPARE_TWO = 15;

    /** The ring, in sowing order: ONE's pits and store, then TWO's pits and store. */
    private static final int[] RING = {
            1, 2, 3, 4, 5, 6, 7, 14,
            13, 12, 11, 10, 9, 8};

    /** Ring index by square, or {@code -1} for the two spare cells. */
    private static final int[] RING_INDEX = new int[SQUARES];

    static {
        // Filled first so that the two spare cells, which are absent from RING, stay -1.
        for (int i = 0; i < SQUARES; i++) RING_INDEX[i] = -1;
        for (int i = 0; i < RING.length; i++) RING_INDEX[RING[i]] = i;
    }

    private final Player toMove;
    /** Whether the last move gave the mover another turn. */
    private final boolean again;
    /** Stones on every square; 0 on the two spare cells, score in the stores. */
    private final int[] stones;

    /** Cached legal moves (immutability makes this safe); {@code null} until first asked. */
    private List<Move> legalMoves;

    private MancalaState(Player toMove, boolean again, int[] stones) {
        this.toMove = toMove;
        this.again = again;
        // The array is copied, so a caller may go on changing its own array; apply and swept pass
        // their working arrays here.
        this.stones = stones.clone();
    }

    /** The opening position: every pit with {@value #SEEDS} stones, both stores empty. */
    public static MancalaState start() {
        int[] stones = new int[SQUARES];
        // Squares 1–6 and 9–14 get four stones each: 24 a side, 48 in all.
        for (int pit = 0; pit < PITS; pit++) {
            stones[ONE_FIRST_PIT + pit] = SEEDS;
            stones[TWO_FIRST_PIT + pit] = SEEDS;
        }
        return new MancalaState(Player.ONE, false, stones);
    }

    /** @return the square of {@code seat}'s store */
    public static int storeOf(Player seat) {
        return seat == Player.ONE ? ONE_STORE : TWO_STORE;
    }

    /** @return the square of {@code seat}'s first pit */
    public static int firstPitOf(Player seat) {
        return seat == Player.ONE ? ONE_FIRST_PIT : TWO_FIRST_PIT;
    }

    /** @return whether {@code square} is one of {@code seat}'s own six pits */
    public static boolean isPitOf(Player seat, int square) {
        int first = firstPitOf(seat);
        return square >= first && square < first + PITS;
    }

    /** @return who a pit or store square belongs to, or {@code null} for the spare cells */
    public static Player ownerOf(int square) {
        if (square == SPARE_ONE || square == SPARE_TWO) return null;
        // Squares 1–7 belong to ONE and 8–14 to TWO, so each store falls in its owner's range.
        return square <= ONE_STORE ? Player.ONE : Player.TWO;
    }

    /** @return the pit facing {@code square} on the other side, or {@code -1} for a store or spare cell */
    public static int facing(int square) {
        // Pit p of ONE faces pit p + 8: pit 1 faces 9, and pit 6 faces 14.
        if (isPitOf(Player.ONE, square)) return square + (TWO_FIRST_PIT - ONE_FIRST_PIT);
        if (isPitOf(Player.TWO, square)) return square - (TWO_FIRST_PIT - ONE_FIRST_PIT);
        return -1;
    }

    @Override
    public GameRules rules() {
        return MancalaRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        Player owner = ownerOf(square);
        // There is one piece for each occupied square; how many stones it holds is read through
        // countAt.
        return owner != null && stones[square] != 0 ? new Piece(STONE, owner) : null;
    }

    @Override
    public int countAt(int square) {
        return stones[square];
    }

    /** @return the stones banked in {@code seat}'s store */
    public int store(Player seat) {
        return stones[storeOf(seat)];
    }

    /** @return whether the last move gave its mover another turn */
    public boolean isAgain() {
        return again;
    }

    /** @return whether every pit of {@code seat} is empty (the game's end is measured against this) */
    public boolean isEmptyHanded(Player seat) {
        int first = firstPitOf(seat);
        for (int pit = 0; pit < PITS; pit++) {
            if (stones[first + pit] > 0) return false;
        }
        return true;
    }

    @Override
    public List<Info> info() {
        return List.of(
                new Info("store.1", store(Player.ONE)),
                new Info("store.2", store(Player.TWO)));
    }

    @Override
    public String phaseKey() {
        return again ? "again" : null;
    }

    @Override
    public List<Move> legalMoves() {
        // The field is read once, so concurrent first calls at worst each build and store an equal
        // list.
        List<Move> cached = legalMoves;
        if (cached == null) {
            List<Move> moves = new ArrayList<>(PITS);
            // A finished game has no moves; because of swept, that means both sides' pits are
            // empty.
            if (!status().isOver()) {
                int first = firstPitOf(toMove);
                for (int pit = 0; pit < PITS; pit++) {
                    if (stones[first + pit] > 0) moves.add(Move.place(first + pit));
                }
            }
            cached = List.copyOf(moves);
            legalMoves = cached;
        }
        return cached;
    }

    @Override
    public MancalaState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }

        int from = move.to();
        int[] next = stones.clone();

        // Lift the hand, then sow around the ring one stone per square, skipping the opponent's store
        int hand = next[from];
        next[from] = 0;
        int skip = storeOf(toMove.other());
        // Since isLegal passed, from is one of the mover's pits, so its ring index is never -1.
        int at = RING_INDEX[from];
        int last = from;
        while (hand > 0) {
            // Wraps from index 13 (TWO's store) back to ONE's pit 1.
            at = (at + 1) % RING.length;
            int square = RING[at];
            // The skipped store takes no stone and uses none of the hand, so a lap is 13 squares,
            // not 14.
            if (square == skip) continue;
            next[square]++;
            hand--;
            last = square;
        }

        // The last stone decides the turn and a possible capture
        boolean anotherTurn = last == storeOf(toMove);
        // next[last] == 1 means the pit was empty before the last stone landed. Example: ONE sows
        // pit 4's two stones into pits 5 and 6, where pit 6 was empty and pit 14 holds 3, so 1 + 3
        // = 4 stones go to square 7.
        if (!anotherTurn && isPitOf(toMove, last) && next[last] == 1 && next[facing(last)] > 0) {
            next[storeOf(toMove)] += next[last] + next[facing(last)];
            next[last] = 0;
            next[facing(last)] = 0;
        }

        // The mover keeps the turn only when the last stone ends in its own store, and again
        // records that.
        MancalaState after = new MancalaState(anotherTurn ? toMove : toMove.other(), anotherTurn, next);
        // The end rule runs after every move, so no position built by apply has one side empty and
        // stones on the other.
        return after.swept();
    }

    /** @return this position after the game-end rule: once a side is empty, each side banks its own stones */
    private MancalaState swept() {
        // Both sides still hold stones, so there is nothing to sweep.
        if (!isEmptyHanded(Player.ONE) && !isEmptyHanded(Player.TWO)) return this;
        int[] next = stones.clone();
        for (Player seat : new Player[] {Player.ONE, Player.TWO}) {
            int first = firstPitOf(seat);
            for (int pit = 0; pit < PITS; pit++) {
                next[storeOf(seat)] += next[first + pit];
                next[first + pit] = 0;
            }
        }
        // The mover is kept, but again is cleared, since the game is over.
        return new MancalaState(toMove, false, next);
    }

    @Override
    public GameStatus status() {
        // The game is over only when both sides are empty, which swept brings about as soon as
        // either side empties.
        if (!isEmptyHanded(Player.ONE) || !isEmptyHanded(Player.TWO)) return GameStatus.IN_PROGRESS;
        int one = store(Player.ONE);
        int two = store(Player.TWO);
        return one == two ? GameStatus.DRAW : one > two ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    // --- Encoding ------------------------------------------------------------------------------

    /**
     * Encodes as {@code "<mover> <again> <ones> <oneStore> <twos> <twoStore>"}, the pit lists comma-separated
     * from each side's first pit, {@code again} as {@code A} or {@code -}.
     */
    @Override
    public String encode() {
        return toMove.code() + " " + (again ? 'A' : '-') + " "
                + counts(stones, ONE_FIRST_PIT) + " " + store(Player.ONE) + " "
                + counts(stones, TWO_FIRST_PIT) + " " + store(Player.TWO);
    }

    private static String counts(int[] stones, int first) {
        StringBuilder out = new StringBuilder(PITS * 3);
        for (int pit = 0; pit < PITS; pit++) {
            if (pit > 0) out.append(',');
            out.append(stones[first + pit]);
        }
        return out.toString();
    }

    /**
     * @return the position {@code encoded} describes
     * @throws IllegalArgumentException for anything else
     */
    public static MancalaState decode(String encoded) {
        // A blank string splits into one empty field and fails the length check before charAt is
        // reached.
        String[] f = encoded.trim().split("\\s+");
        try {
            if (f.length != 6) throw new IllegalArgumentException("Not a Mancala position: " + encoded);
            Player toMove = Player.fromCode(f[0].charAt(0));
            if (toMove != Player.ONE && toMove != Player.TWO) {
                throw new IllegalArgumentException("Mancala is a game for two: " + encoded);
            }
            boolean again = switch (f[1]) {
                case "A" -> true;
                case "-" -> false;
                default -> throw new IllegalArgumentException("Not a Mancala turn mark: " + f[1]);
            };
            int[] stones = new int[SQUARES];
            // Fields 2 and 4 are the pit lists and fields 3 and 5 the stores, in the order encode
            // writes them.
            readPits(f[2], stones, ONE_FIRST_PIT);
            readPits(f[4], stones, TWO_FIRST_PIT);
            stones[ONE_STORE] = readCount(f[3]);
            stones[TWO_STORE] = readCount(f[5]);
            return new MancalaState(toMove, again, stones);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Not a Mancala position: " + encoded, e);
        }
    }

    private static void readPits(String text, int[] stones, int first) {
        // split drops trailing empty strings, so "1,2,3,4,5," gives five parts and is refused.
        String[] parts = text.split(",");
        if (parts.length != PITS) {
            throw new IllegalArgumentException("A side has six pits, not " + parts.length);
        }
        for (int pit = 0; pit < PITS; pit++) stones[first + pit] = readCount(parts[pit]);
    }

    private static int readCount(String text) {
        int count = Integer.parseInt(text.trim());
        if (count < 0) throw new IllegalArgumentException("A pit cannot hold " + count + " stones");
        return count;
    }

    @Override
    public boolean equals(Object other) {
        // Equal encodings mean the same mover, turn mark and stone counts. hashCode uses the same
        // string, so the two agree.
        return other instanceof MancalaState that && encode().equals(that.encode());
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

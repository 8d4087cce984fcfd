package com.obvora.core.seabattle;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Sea battle for two seats, each with a 10x10 sea (cell = row * 10 + column). Immutable.
 *
 * <p><b>Setup.</b> ONE lays its whole fleet, then TWO, one ship a move in {@link #FLEET} order:
 * {@code Move.place(cell)} lays the next ship along the row from {@code cell},
 * {@code Move.place(cell, "v")} down the column. Ships stay on the sea and do not overlap.
 *
 * <p><b>Play.</b> ONE shoots first and the seats alternate, each shot {@code Move.place(cell)} at a
 * cell of the other sea not yet shot. A seat that has hit every cell of the other fleet wins.
 *
 * <p><b>Hidden information.</b> {@link #viewFor} hides the fleets of the seats outside the view: a
 * hidden ship still counts as laid but has no cells. Shots and hits stay, since both seats see
 * them. A view cannot tell a shot at a hidden fleet hit from miss, so it refuses to play it.
 *
 * <p><b>Board.</b> For {@link #pieceAt}, squares 0-99 are ONE's sea and 100-199 TWO's; a
 * {@value #SHIP} stands where a ship cell is known: any of a visible fleet, the hit ones of a hidden.
 */
public final class SeaBattleState implements GameState {

    /** The ship lengths, in the order they are laid. */
    public static final int[] FLEET = {5, 4, 3, 3, 2};

    static final int SIZE = 10;
    private static final int CELLS = SIZE * SIZE;
    private static final int FLEET_CELLS = Arrays.stream(FLEET).sum();
    /** The piece type of a ship cell. */
    public static final String SHIP = "ship";
    /** The promotion word that lays a ship down the column. */
    private static final String VERTICAL = "v";
    /** A ship entry whose place this view does not show. */
    private static final int HIDDEN = -1;

    /** Per seat, the ships laid so far as start cell * 2 + 1 if vertical, or {@link #HIDDEN}. */
    private final int[][] ships;
    /** Per seat, the cells it has shot at on the other sea and those that hit. */
    private final BigInteger[] shots;
    private final BigInteger[] hits;
    private final Player toMove;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    private SeaBattleState(int[][] ships, BigInteger[] shots, BigInteger[] hits, Player toMove) {
        this.ships = ships;
        this.shots = shots;
        this.hits = hits;
        this.toMove = toMove;
    }

    /** Two empty seas, ONE to lay its first ship. */
    public static SeaBattleState initial() {
        return new SeaBattleState(new int[2][0], new BigInteger[] {BigInteger.ZERO, BigInteger.ZERO},
                new BigInteger[] {BigInteger.ZERO, BigInteger.ZERO}, Player.ONE);
    }

    /** Whether fleets are still being laid (TWO, which lays last, is not done). */
    public boolean isSetup() {
        return placedShips(Player.TWO) < FLEET.length;
    }

    /** How many ships {@code seat} has laid. */
    public int placedShips(Player seat) {
        return ships[seat.ordinal()].length;
    }

    /** The length of the ship the seat to move lays next; 0 once setup is over. */
    public int nextShipLength() {
        return isSetup() ? FLEET[placedShips(toMove)] : 0;
    }

    /** The cells of {@code seat}'s ship number {@code ship}; empty where this view hides it. */
    public List<Integer> fleetCells(Player seat, int ship) {
        int entry = ships[seat.ordinal()][ship];
        if (entry == HIDDEN) {
            return List.of();
        }
        int step = entry % 2 == 1 ? SIZE : 1;
        List<Integer> cells = new ArrayList<>(FLEET[ship]);
        for (int i = 0; i < FLEET[ship]; i++) {
            cells.add(entry / 2 + i * step);
        }
        return cells;
    }

    /** The cells of the other sea {@code seat} has shot at, as bits. */
    public BigInteger shotMask(Player seat) {
        return shots[seat.ordinal()];
    }

    /** The cells of the other sea where {@code seat}'s shots hit a ship, as bits. */
    public BigInteger hitMask(Player seat) {
        return hits[seat.ordinal()];
    }

    /** Every cell of {@code seat}'s visible ships, as bits. */
    private BigInteger fleetMask(Player seat) {
        BigInteger mask = BigInteger.ZERO;
        for (int ship = 0; ship < placedShips(seat); ship++) {
            for (int cell : fleetCells(seat, ship)) {
                mask = mask.setBit(cell);
            }
        }
        return mask;
    }

    private boolean hidden(Player seat) {
        return Arrays.stream(ships[seat.ordinal()]).anyMatch(entry -> entry == HIDDEN);
    }

    @Override
    public GameRules rules() {
        return SeaBattleRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        Player seat = Player.of(square / CELLS);
        int cell = square % CELLS;
        boolean known = fleetMask(seat).testBit(cell) || hits[seat.other().ordinal()].testBit(cell);
        return known ? new Piece(SHIP, seat) : null;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> known = legalMoves;
        if (known == null) {
            List<Move> out = new ArrayList<>();
            if (isSetup()) {
                int length = nextShipLength();
                BigInteger taken = fleetMask(toMove);
                for (int cell = 0; cell < CELLS; cell++) {
                    // A ship must end inside the sea: along the row by column, down it by row.
                    if (cell % SIZE + length <= SIZE && clear(taken, cell, 1, length)) {
                        out.add(Move.place(cell));
                    }
                    if (cell / SIZE + length <= SIZE && clear(taken, cell, SIZE, length)) {
                        out.add(Move.place(cell, VERTICAL));
                    }
                }
            } else if (!status().isOver()) {
                for (int cell = 0; cell < CELLS; cell++) {
                    if (!shotMask(toMove).testBit(cell)) {
                        out.add(Move.place(cell));
                    }
                }
            }
            known = List.copyOf(out);
            legalMoves = known;
        }
        return known;
    }

    private static boolean clear(BigInteger taken, int start, int step, int length) {
        for (int i = 0; i < length; i++) {
            if (taken.testBit(start + i * step)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The position after {@code move}.
     *
     * @throws IllegalArgumentException for an illegal move
     * @throws IllegalStateException in a view that hides the fleet the move needs
     */
    @Override
    public SeaBattleState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        boolean setup = isSetup();
        if (hidden(setup ? toMove : toMove.other())) {
            throw new IllegalStateException("This view hides the fleet " + move + " needs");
        }
        int[][] nextShips = ships.clone();
        BigInteger[] nextShots = shots.clone();
        BigInteger[] nextHits = hits.clone();
        int me = toMove.ordinal();
        Player next = toMove.other();
        if (setup) {
            int[] laid = Arrays.copyOf(ships[me], ships[me].length + 1);
            laid[laid.length - 1] = move.to() * 2 + (VERTICAL.equals(move.promotion()) ? 1 : 0);
            nextShips[me] = laid;
            // A seat lays its whole fleet before the other; TWO's last ship hands ONE the first shot.
            if (laid.length < FLEET.length) {
                next = toMove;
            }
        } else {
            nextShots[me] = shots[me].setBit(move.to());
            if (fleetMask(toMove.other()).testBit(move.to())) {
                nextHits[me] = hits[me].setBit(move.to());
            }
        }
        return new SeaBattleState(nextShips, nextShots, nextHits, next);
    }

    @Override
    public GameStatus status() {
        for (Player seat : new Player[] {Player.ONE, Player.TWO}) {
            if (hitMask(seat).bitCount() == FLEET_CELLS) {
                return GameStatus.winFor(seat);
            }
        }
        return GameStatus.IN_PROGRESS;
    }

    /**
     * What {@code seats} may see: the fleets of the other seats hidden. The legal moves of a seat
     * in the view stay the same, since they rest only on its own fleet and shots.
     */
    @Override
    public GameState viewFor(Set<Player> seats) {
        int[][] seen = ships.clone();
        for (Player seat : new Player[] {Player.ONE, Player.TWO}) {
            if (!seats.contains(seat)) {
                seen[seat.ordinal()] = new int[ships[seat.ordinal()].length];
                Arrays.fill(seen[seat.ordinal()], HIDDEN);
            }
        }
        return new SeaBattleState(seen, shots, hits, toMove);
    }

    /**
     * Encodes as {@code "<mover> <ONE's fleet> <TWO's fleet> <ONE's shots> <ONE's hits> <TWO's shots>
     * <TWO's hits>"}: a fleet as its ships' start cells with {@code h} or {@code v}, comma-separated,
     * {@code ?} for a hidden ship and {@code -} for none; the masks in hexadecimal.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder().append(toMove.code());
        for (int[] fleet : ships) {
            out.append(' ');
            if (fleet.length == 0) {
                out.append('-');
            }
            for (int i = 0; i < fleet.length; i++) {
                out.append(i > 0 ? "," : "").append(fleet[i] == HIDDEN ? "?"
                        : fleet[i] / 2 + (fleet[i] % 2 == 1 ? "v" : "h"));
            }
        }
        for (int seat = 0; seat < 2; seat++) {
            out.append(' ').append(shots[seat].toString(16)).append(' ').append(hits[seat].toString(16));
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeaBattleState that && encode().equals(that.encode());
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

package com.obvora.core.chinesecheckers;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Chinese checkers position on the 121-hole star, for 2, 3, 4 or 6 seats of ten marbles.
 * Immutable.
 *
 * <p><b>Board.</b> Holes are axial {@link Position}s (q, r), with s = -q - r. The star joins two
 * big triangles: the holes whose three coordinates are all at least -4, and those whose three are
 * all at most 4. They overlap in the central hexagon; the six points beyond are the camps of ten
 * holes. Ids 0..120 number the holes by r, then q, and are the squares of pieces and moves.
 *
 * <p><b>Rules, as played here.</b> Each seat starts with its camp full and aims for the camp
 * opposite. Seats move in turn from ONE: a step to an adjacent empty hole, {@code Move.of(from,
 * to)}, or a chain of hops, each over one adjacent marble (anyone's) to the empty hole just beyond,
 * the path listing every landing. Each hole a chain can reach is offered once, along its shortest
 * chain. {@link Move#PASS} only when the seat has no move. A seat wins once its goal camp is full
 * and holds at least one of its own marbles, so marbles parked in a camp cannot keep its owner out.
 */
public final class ChineseCheckersState implements GameState {

    /** The single piece kind. */
    public static final String MARBLE = "marble";

    /** Holes on the star. */
    public static final int HOLES = 121;

    /** An axial hex coordinate. */
    public record Position(int q, int r) {
    }

    /** The six directions to a neighbour, as (dq, dr). */
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, -1}, {-1, 1}};

    private static final Position[] POSITIONS = new Position[HOLES];
    private static final Map<Position, Integer> IDS = new HashMap<>();

    /** {@code NEIGHBOUR[id][direction]}: the adjacent hole's id, or -1 off the star. */
    private static final int[][] NEIGHBOUR = new int[HOLES][DIRECTIONS.length];

    /** The camps' holes, numbered around the star so that camp k faces camp k + 3. */
    private static final List<Set<Position>> CAMPS = new ArrayList<>();

    /** The camp each seat starts in, by number of seats; opposite pairs where seats allow. */
    private static final int[][] SEAT_CAMPS = {
            null, null, {0, 3}, {0, 2, 4}, {0, 1, 3, 4}, null, {0, 1, 2, 3, 4, 5}};

    static {
        List<Set<Position>> camps = new ArrayList<>();
        for (int k = 0; k < 6; k++) {
            camps.add(new HashSet<>());
        }
        int id = 0;
        for (int r = -8; r <= 8; r++) {
            for (int q = -8; q <= 8; q++) {
                int s = -q - r;
                if (Math.min(q, Math.min(r, s)) >= -4 || Math.max(q, Math.max(r, s)) <= 4) {
                    Position at = new Position(q, r);
                    POSITIONS[id] = at;
                    IDS.put(at, id++);
                    // Around the star from the r > 4 point: r+, q-, s+, r-, q+, s-.
                    int camp = r > 4 ? 0 : q < -4 ? 1 : s > 4 ? 2 : r < -4 ? 3 : q > 4 ? 4 : s < -4 ? 5 : -1;
                    if (camp >= 0) {
                        camps.get(camp).add(at);
                    }
                }
            }
        }
        for (Set<Position> camp : camps) {
            CAMPS.add(Set.copyOf(camp));
        }
        for (int hole = 0; hole < HOLES; hole++) {
            for (int d = 0; d < DIRECTIONS.length; d++) {
                Integer next = IDS.get(new Position(
                        POSITIONS[hole].q() + DIRECTIONS[d][0], POSITIONS[hole].r() + DIRECTIONS[d][1]));
                NEIGHBOUR[hole][d] = next == null ? -1 : next;
            }
        }
    }

    /** Each hole's marble as the owner's ordinal + 1, or 0 when empty. */
    private final byte[] board;
    private final int players;
    private final Player toMove;

    /** Filled on first use; the position never changes, so they cannot go stale. */
    private List<Move> legalMoves;
    private GameStatus status;

    private ChineseCheckersState(byte[] board, int players, Player toMove) {
        this.board = board;
        this.players = players;
        this.toMove = toMove;
    }

    /** Every seat's camp full, ONE to move. */
    public static ChineseCheckersState initial(int players) {
        if (players < 2 || players > 6 || SEAT_CAMPS[players] == null) {
            throw new IllegalArgumentException("Chinese checkers seats 2, 3, 4 or 6, not " + players);
        }
        byte[] board = new byte[HOLES];
        for (int seat = 0; seat < players; seat++) {
            for (Position at : CAMPS.get(SEAT_CAMPS[players][seat])) {
                board[positionId(at)] = (byte) (seat + 1);
            }
        }
        return new ChineseCheckersState(board, players, Player.ONE);
    }

    /** The hole with id {@code id} (0..120). */
    public static Position position(int id) {
        return POSITIONS[id];
    }

    /** The id of the hole at {@code position}. */
    public static int positionId(Position position) {
        Integer id = IDS.get(position);
        if (id == null) {
            throw new IllegalArgumentException("Not a hole of the star: " + position);
        }
        return id;
    }

    /** The ten holes of the camp opposite {@code seat}'s start, which it must fill. */
    public Set<Position> goalCamp(Player seat) {
        return CAMPS.get((SEAT_CAMPS[players][seat.ordinal()] + 3) % 6);
    }

    @Override
    public GameRules rules() {
        return ChineseCheckersRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return board[square] == 0 ? null : new Piece(MARBLE, Player.of(board[square] - 1));
    }

    @Override
    public GameStatus status() {
        GameStatus known = status;
        if (known == null) {
            Set<Player> winners = new HashSet<>();
            for (int seat = 0; seat < players; seat++) {
                boolean full = true;
                boolean own = false;
                for (Position at : goalCamp(Player.of(seat))) {
                    full &= board[positionId(at)] != 0;
                    own |= board[positionId(at)] == seat + 1;
                }
                if (full && own) {
                    winners.add(Player.of(seat));
                }
            }
            known = winners.isEmpty() ? GameStatus.IN_PROGRESS : GameStatus.winFor(winners);
            status = known;
        }
        return known;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> known = legalMoves;
        if (known == null) {
            List<Move> moves = new ArrayList<>();
            if (!status().isOver()) {
                for (int from = 0; from < HOLES; from++) {
                    if (board[from] == toMove.ordinal() + 1) {
                        addMoves(from, moves);
                    }
                }
                if (moves.isEmpty()) {
                    moves.add(Move.PASS);
                }
            }
            known = List.copyOf(moves);
            legalMoves = known;
        }
        return known;
    }

    /** The steps from {@code from}, then a breadth-first search of the holes its hops reach. */
    private void addMoves(int from, List<Move> moves) {
        for (int next : NEIGHBOUR[from]) {
            if (next >= 0 && board[next] == 0) {
                moves.add(Move.of(from, next));
            }
        }
        // reachedFrom[hole]: the landing the chain hopped from; -1 where none reached yet.
        int[] reachedFrom = new int[HOLES];
        Arrays.fill(reachedFrom, -1);
        reachedFrom[from] = from;
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(from));
        while (!queue.isEmpty()) {
            int at = queue.poll();
            for (int d = 0; d < DIRECTIONS.length; d++) {
                int over = NEIGHBOUR[at][d];
                int land = over < 0 ? -1 : NEIGHBOUR[over][d];
                // The moving marble has left its hole, so it cannot be hopped over.
                if (land >= 0 && over != from && board[over] != 0 && board[land] == 0
                        && reachedFrom[land] < 0) {
                    reachedFrom[land] = at;
                    queue.add(land);
                    LinkedList<Integer> path = new LinkedList<>();
                    for (int hole = land; hole != from; hole = reachedFrom[hole]) {
                        path.addFirst(hole);
                    }
                    path.addFirst(from);
                    moves.add(new Move(path, null));
                }
            }
        }
    }

    @Override
    public ChineseCheckersState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        byte[] next = board.clone();
        if (!move.isPass()) {
            next[move.to()] = next[move.from()];
            next[move.from()] = 0;
        }
        return new ChineseCheckersState(next, players, Player.of((toMove.ordinal() + 1) % players));
    }

    /** {@code "<players> <mover> <holes>"}, the holes by id, {@code .} or the owner's code. */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(HOLES + 4).append(players).append(' ')
                .append(toMove.code()).append(' ');
        for (byte hole : board) {
            out.append(hole == 0 ? '.' : (char) ('0' + hole));
        }
        return out.toString();
    }

    /**
     * Reads an {@link #encode()} string.
     *
     * @throws IllegalArgumentException for anything else
     */
    public static ChineseCheckersState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        if (f.length != 3 || f[1].length() != 1 || f[2].length() != HOLES
                || !f[0].matches("[2346]")) {
            throw new IllegalArgumentException("Not a Chinese checkers position: " + encoded);
        }
        int players = f[0].charAt(0) - '0';
        Player toMove = Player.fromCode(f[1].charAt(0));
        byte[] board = new byte[HOLES];
        int highest = toMove.ordinal() + 1;
        for (int hole = 0; hole < HOLES; hole++) {
            char c = f[2].charAt(hole);
            board[hole] = (byte) (c == '.' ? 0 : Player.fromCode(c).ordinal() + 1);
            highest = Math.max(highest, board[hole]);
        }
        if (highest > players) {
            throw new IllegalArgumentException("A seat beyond " + players + " in " + encoded);
        }
        return new ChineseCheckersState(board, players, toMove);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChineseCheckersState that && encode().equals(that.encode());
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

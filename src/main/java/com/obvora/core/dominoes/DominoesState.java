package com.obvora.core.dominoes;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A hand of block-and-draw dominoes with a double-six set: two to four seats, seven tiles each,
 * the rest a boneyard. A play joins a tile to one end of the line ({@code Move.place(id, "L")} or
 * {@code "R"}); a seat that cannot play draws, and passes once the boneyard is empty. The first
 * seat to empty its hand wins; when no seat can play, the fewest pips in hand win. Immutable.
 */
public final class DominoesState implements GameState {

    /** A tile of the set: {@code a <= b}, ids 0..27 in the order (0,0), (0,1) .. (0,6), (1,1) .. (6,6). */
    public record Tile(int id, int a, int b) {
        public int pips() {
            return a + b;
        }
    }

    /** A tile as laid in the line: {@code left} faces the left end, {@code right} the right end. */
    public record OrientedTile(int left, int right) {
    }

    /** Takes the top tile of the boneyard. */
    public static final Move DRAW = new Move(List.of(), "draw");

    /** Stands in a view for a tile it hides: another seat's, or one in the boneyard. */
    public static final int HIDDEN = -1;

    static final int HAND = 7;

    private static final Tile[] TILES = new Tile[28];

    static {
        int id = 0;
        for (int a = 0; a <= 6; a++) {
            for (int b = a; b <= 6; b++) {
                TILES[id] = new Tile(id, a, b);
                id++;
            }
        }
    }

    private final List<List<Integer>> hands;
    /** The undrawn tiles, the next draw first. */
    private final List<Integer> boneyard;
    private final List<OrientedTile> chain;
    private final Player toMove;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for (set by viewFor). */
    private String viewers;

    /** Filled on first use; the position never changes, so they cannot go stale. */
    private List<Move> legalMoves;
    private GameStatus status;

    DominoesState(List<List<Integer>> hands, List<Integer> boneyard, List<OrientedTile> chain, Player toMove) {
        this.hands = hands.stream().map(List::copyOf).toList();
        this.boneyard = List.copyOf(boneyard);
        this.chain = List.copyOf(chain);
        this.toMove = toMove;
    }

    /** A shuffled deal for {@code players} seats (two to four); seat ONE leads. */
    public static DominoesState initial(int players, long seed) {
        if (players < 2 || players > 4) {
            throw new IllegalArgumentException("Dominoes seats two to four, not " + players);
        }
        List<Integer> set = new ArrayList<>();
        for (int id = 0; id < TILES.length; id++) {
            set.add(id);
        }
        // Fisher-Yates from the seed, so a seed always deals the same hands.
        Rng rng = new Rng(seed);
        rng.shuffle(set);
        List<List<Integer>> hands = new ArrayList<>();
        for (int seat = 0; seat < players; seat++) {
            hands.add(set.subList(seat * HAND, (seat + 1) * HAND));
        }
        return new DominoesState(hands, set.subList(players * HAND, set.size()), List.of(), Player.ONE);
    }

    /** The tile with this id. */
    public Tile tile(int id) {
        return TILES[id];
    }

    /** The tile ids {@code seat} holds; in a view, {@link #HIDDEN} for each tile of a seat outside it. */
    public List<Integer> hand(Player seat) {
        return hands.get(seat.ordinal());
    }

    /** The line of play, left to right. */
    public List<OrientedTile> chain() {
        return chain;
    }

    @Override
    public GameRules rules() {
        return DominoesRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    /** Dominoes has no board grid, so no square holds a piece. */
    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            // A view that hides the mover's tiles cannot list its plays.
            legalMoves = status().isOver() || hand(toMove).contains(HIDDEN) ? List.of() : moves(toMove);
        }
        return legalMoves;
    }

    /** The plays open to {@code seat}, else a draw, else a pass. */
    private List<Move> moves(Player seat) {
        List<Move> plays = new ArrayList<>();
        for (int id : hand(seat)) {
            Tile tile = TILES[id];
            // The first tile has no end to match, and either end may be named for it.
            if (chain.isEmpty() || fits(tile, Lists.first(chain).left())) {
                plays.add(Move.place(id, "L"));
            }
            if (chain.isEmpty() || fits(tile, Lists.last(chain).right())) {
                plays.add(Move.place(id, "R"));
            }
        }
        if (!plays.isEmpty()) {
            return List.copyOf(plays);
        }
        return List.of(boneyard.isEmpty() ? Move.PASS : DRAW);
    }

    private static boolean fits(Tile tile, int end) {
        return tile.a() == end || tile.b() == end;
    }

    /**
     * What {@code seats} may see: the other seats' tiles (until the end, when every hand is laid
     * open for the count) and the boneyard's order are hidden, their numbers kept, so the seat to
     * move has the same legal moves. A view cannot be played on: every move leads to a position
     * that rests on hidden tiles (the draw, the next seat's hand), so moves go to the full state.
     */
    @Override
    public DominoesState viewFor(Set<Player> seats) {
        boolean over = status().isOver();
        List<List<Integer>> seen = new ArrayList<>();
        for (int seat = 0; seat < hands.size(); seat++) {
            List<Integer> hand = hands.get(seat);
            seen.add(over || seats.contains(Player.of(seat)) ? hand : Collections.nCopies(hand.size(), HIDDEN));
        }
        DominoesState view = new DominoesState(seen, Collections.nCopies(boneyard.size(), HIDDEN), chain, toMove);
        // Whether the line is blocked rests on every hand, so the view takes the status from here.
        view.status = status();
        view.viewers = GameState.viewMark(seats);
        return view;
    }

    @Override
    public DominoesState apply(Move move) {
        if (viewers != null) {
            throw new IllegalStateException("A view hides what the move needs; apply it to the full state");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        List<List<Integer>> nextHands = new ArrayList<>(hands);
        List<Integer> hand = new ArrayList<>(hand(toMove));
        if (move.equals(DRAW)) {
            // The drawer keeps the turn: it plays the drawn tile or draws again.
            hand.add(boneyard.get(0));
            nextHands.set(toMove.ordinal(), hand);
            return new DominoesState(nextHands, boneyard.subList(1, boneyard.size()), chain, toMove);
        }
        Player next = Player.of((toMove.ordinal() + 1) % hands.size());
        if (move.isPass()) {
            return new DominoesState(hands, boneyard, chain, next);
        }
        Tile tile = TILES[move.from()];
        hand.remove(Integer.valueOf(tile.id()));
        nextHands.set(toMove.ordinal(), hand);
        List<OrientedTile> line = new ArrayList<>(chain);
        if (line.isEmpty()) {
            line.add(new OrientedTile(tile.a(), tile.b()));
        } else if ("L".equals(move.promotion())) {
            // The half matching the left end joins it; the other half becomes the new left end.
            int end = Lists.first(line).left();
            line.add(0, new OrientedTile(tile.a() == end ? tile.b() : tile.a(), end));
        } else {
            int end = Lists.last(line).right();
            line.add(new OrientedTile(end, tile.a() == end ? tile.b() : tile.a()));
        }
        return new DominoesState(nextHands, boneyard, line, next);
    }

    @Override
    public GameStatus status() {
        if (status == null) {
            status = GameStatus.IN_PROGRESS;
            for (int seat = 0; seat < hands.size(); seat++) {
                if (hands.get(seat).isEmpty()) {
                    status = GameStatus.winFor(Player.of(seat));
                }
            }
            if (!status.isOver() && blocked()) {
                status = GameStatus.winFor(lightest());
            }
        }
        return status;
    }

    /** No seat can play and none can draw: the game cannot go on. */
    private boolean blocked() {
        if (!boneyard.isEmpty() || chain.isEmpty()) {
            return false;
        }
        for (int seat = 0; seat < hands.size(); seat++) {
            if (!moves(Player.of(seat)).contains(Move.PASS)) {
                return false;
            }
        }
        return true;
    }

    /** The seats with the fewest pips in hand; several share a tie. */
    private Set<Player> lightest() {
        int[] pips = new int[hands.size()];
        for (int seat = 0; seat < pips.length; seat++) {
            for (int id : hands.get(seat)) {
                pips[seat] += TILES[id].pips();
            }
        }
        int least = Arrays.stream(pips).min().orElseThrow();
        Set<Player> winners = EnumSet.noneOf(Player.class);
        for (int seat = 0; seat < pips.length; seat++) {
            if (pips[seat] == least) {
                winners.add(Player.of(seat));
            }
        }
        return winners;
    }

    /**
     * The seat to move, each hand's tile ids, the line as left-right pairs and the boneyard, for
     * example {@code 2 | 3,9,14 | 5 | 1-4,4-4 | 7,20}; a view shows {@code ?} for a hidden tile and
     * ends with its mark, for example {@code | V2}.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder().append(toMove.code());
        for (List<Integer> hand : hands) {
            out.append(" | ").append(join(hand));
        }
        out.append(" | ").append(chain.stream().map(t -> t.left() + "-" + t.right())
                .collect(Collectors.joining(",")));
        out.append(" | ").append(join(boneyard));
        return (viewers == null ? out : out.append(" | ").append(viewers)).toString();
    }

    private static String join(List<Integer> ids) {
        return ids.stream().map(id -> id == HIDDEN ? "?" : String.valueOf(id)).collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DominoesState that && encode().equals(that.encode());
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

package com.obvora.core.morris;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Nine Men's Morris: a value that knows the rules of one position of men.
 *
 * <p><b>Board.</b> A mailbox of 49 cells; {@link MorrisRules} decides which cells are points, which points
 * are adjacent and which lines of three form mills.
 *
 * <p><b>Rules as played here.</b> Each player first places {@value #MEN} men one by one on empty points.
 * Then a man slides to an adjacent empty point; with only {@value #FLY_STONES} of the mover's men left on
 * board, they fly to any empty point. A move that closes a mill owes a removal of an opposing man, taken
 * from outside mills when possible, before the turn passes.
 *
 * <p><b>End of game:</b> a side with fewer than {@value #FLY_STONES} men on board and in hand has lost; a
 * player to move with no legal move has lost; and after {@value #QUIET_PLY_LIMIT} consecutive quiet plies
 * the game is a draw.
 *
 * <p><b>Encoding.</b> {@code "<49 cells as . o x> <mover> <handOne> <handTwo> <removing> <quiet>"}
 * — six fields.
 */
public final class MorrisState implements GameState {

    /** Men each player starts with. */
    static final int MEN = 9;

    /** Men on board at which a player flies; fewer men in total loses. */
    static final int FLY_STONES = 3;

    /** Consecutive quiet plies after which the game is a draw (≈ fifty moves apiece). */
    static final int QUIET_PLY_LIMIT = 100;

    public static final String MAN = "man";

    private static final int CELLS = 49;

    /** The mailbox: {@code \0} empty, {@code 'o'} player ONE, {@code 'x'} player TWO. */
    private final char[] board;
    private final Player toMove;
    private final int handOne;
    private final int handTwo;
    /** The mover owes a removal (a mill was just completed). */
    private final boolean removing;
    /** Consecutive slides that closed no mill. */
    private final int quietPlies;

    /** Cached legal moves (immutability makes this safe); {@code null} until first asked. */
    private List<Move> legalMoves;

    private MorrisState(char[] board, Player toMove, int handOne, int handTwo,
                        boolean removing, int quietPlies) {
        // The board is stored without a copy; every caller here passes a fresh array and keeps no
        // other reference to it.
        this.board = board;
        this.toMove = toMove;
        this.handOne = handOne;
        this.handTwo = handTwo;
        this.removing = removing;
        this.quietPlies = quietPlies;
    }

    /** The empty board with full hands, player ONE to move. */
    public static MorrisState initial() {
        return new MorrisState(new char[CELLS], Player.ONE, MEN, MEN, false, 0);
    }

    private static char charOf(Player player) {
        return player == Player.ONE ? 'o' : 'x';
    }

    private static Player ownerOf(char c) {
        // This is called only for occupied cells, so any character but 'o' means TWO.
        return c == 'o' ? Player.ONE : Player.TWO;
    }

    @Override
    public GameRules rules() {
        return MorrisRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char c = board[square];
        return c == '\0' ? null : new Piece(MAN, ownerOf(c));
    }

    /** @return the men {@code player} still has to place */
    public int inHand(Player player) {
        return player == Player.ONE ? handOne : handTwo;
    }

    /** @return the men {@code player} keeps on the board */
    public int onBoard(Player player) {
        char mine = charOf(player);
        int count = 0;
        for (char c : board) {
            if (c == mine) count++;
        }
        return count;
    }

    /** @return whether the mover owes a removal (a mill was just completed) */
    public boolean isRemoving() {
        return removing;
    }

    @Override
    public List<Info> info() {
        return List.of(
                new Info("in_hand.one", handOne),
                new Info("in_hand.two", handTwo));
    }

    @Override
    public String phaseKey() {
        if (removing) return "removing";
        if (inHand(toMove) > 0) return "placing";
        // A side flies at exactly three men; with fewer men and an empty hand, the game has
        // already ended.
        return onBoard(toMove) == FLY_STONES ? "flying" : "moving";
    }

    // --- Mills and the draw clock ---------------------------------------------------------------

    /** @return whether {@code square}'s man sits in a mill on {@code b} */
    private boolean inMill(char[] b, int square) {
        char c = b[square];
        for (int[] line : MorrisRules.LINES) {
            // This is called only for occupied squares, so an all-empty line never counts as a
            // mill.
            if ((line[0] == square || line[1] == square || line[2] == square)
                    && b[line[0]] == c && b[line[1]] == c && b[line[2]] == c) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the game is already decided by men counts or the draw clock */
    private boolean endedByCount() {
        // Example: 1 man on board and 1 in hand makes 2, which is below 3 and ends the game.
        return onBoard(Player.ONE) + handOne < FLY_STONES
                || onBoard(Player.TWO) + handTwo < FLY_STONES
                || quietPlies >= QUIET_PLY_LIMIT;
    }

    // --- Moves ----------------------------------------------------------------------------------

    @Override
    public List<Move> legalMoves() {
        List<Move> cached = legalMoves;
        if (cached == null) {
            List<Move> moves = new ArrayList<>();
            // A decided game has no moves; status tests the same conditions before asking for
            // moves.
            if (!endedByCount()) {
                if (removing) {
                    removals(moves);
                } else if (inHand(toMove) > 0) {
                    for (int point : MorrisRules.POINTS) {
                        // 0 is the empty character '\0'.
                        if (board[point] == 0) moves.add(Move.place(point));
                    }
                } else {
                    // Here the hand is empty and the game is not decided, so at least three men
                    // are on board; flying means exactly three.
                    boolean flying = onBoard(toMove) == FLY_STONES;
                    char mine = charOf(toMove);
                    for (int from : MorrisRules.POINTS) {
                        if (board[from] != mine) continue;
                        // When flying, the board[to] test excludes from, since that point is
                        // occupied.
                        for (int to : flying ? MorrisRules.POINTS : MorrisRules.ADJACENT.get(from)) {
                            if (board[to] == 0) moves.add(Move.of(from, to));
                        }
                    }
                }
            }
            cached = List.copyOf(moves);
            legalMoves = cached;
        }
        return cached;
    }

    /** Opposing men outside mills may be removed; only when there are none may men in mills be. */
    private void removals(List<Move> moves) {
        char theirs = charOf(toMove.other());
        List<Move> outsideMills = new ArrayList<>();
        List<Move> all = new ArrayList<>();
        for (int point : MorrisRules.POINTS) {
            if (board[point] != theirs) continue;
            all.add(Move.place(point));
            if (!inMill(board, point)) outsideMills.add(Move.place(point));
        }
        // Men in mills become removable only when every opposing man stands in one.
        moves.addAll(outsideMills.isEmpty() ? all : outsideMills);
    }

    @Override
    public MorrisState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        char[] next = board.clone();

        // Removal: the turn passes immediately, the clock resets
        if (removing) {
            // A removal ends the turn and resets the draw clock.
            next[move.to()] = 0;
            return new MorrisState(next, toMove.other(), handOne, handTwo, false, 0);
        }

        // Forming: a fresh mill owes the removal, within this same turn
        int one = handOne;
        int two = handTwo;
        int quiet;
        if (move.isSingle()) {
            next[move.to()] = charOf(toMove);
            if (toMove == Player.ONE) one--; else two--;
            quiet = 0;          // a placement is progress
        } else {
            next[move.to()] = next[move.from()];
            next[move.from()] = 0;
            // Slides and flies advance the clock; after 100 of them in a row with no placement,
            // mill or removal, the game is drawn.
            quiet = quietPlies + 1;
        }

        // Only mills through the destination count, so a mill that already stood owes nothing.
        boolean mill = inMill(next, move.to());
        // With no opposing man on board, no removal is owed and the turn passes, so removing is
        // never set with nothing to remove.
        boolean canRemove = mill && countOn(next, toMove.other()) > 0;
        if (canRemove) {
            // The mover keeps the turn to make the removal, and the clock resets.
            return new MorrisState(next, toMove, one, two, true, 0);
        }
        return new MorrisState(next, toMove.other(), one, two, false, quiet);
    }

    private static int countOn(char[] b, Player player) {
        char mine = charOf(player);
        int count = 0;
        for (char c : b) {
            if (c == mine) count++;
        }
        return count;
    }

    @Override
    public GameStatus status() {
        // The order matters: the draw clock comes first, then men counts, and only then does a
        // mover with no legal move lose.
        if (quietPlies >= QUIET_PLY_LIMIT) return GameStatus.DRAW;
        if (onBoard(Player.ONE) + handOne < FLY_STONES) return GameStatus.TWO_WINS;
        if (onBoard(Player.TWO) + handTwo < FLY_STONES) return GameStatus.ONE_WINS;
        // This covers a full board during placement: a mover who cannot move loses.
        if (legalMoves().isEmpty()) return GameStatus.winFor(toMove.other());
        return GameStatus.IN_PROGRESS;
    }

    // --- Encoding -------------------------------------------------------------------------------

    /** Encodes as {@code "<board> <mover> <handOne> <handTwo> <removing> <quiet>"} (see class doc). */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(CELLS + 16);
        // Empty cells print as '.', the only character decode accepts for an empty cell.
        for (char c : board) out.append(c == '\0' ? '.' : c);
        return out.append(' ').append(toMove.code())
                .append(' ').append(handOne).append(' ').append(handTwo)
                .append(' ').append(removing ? 1 : 0).append(' ').append(quietPlies).toString();
    }

    /**
     * @return the position {@code encoded} describes
     * @throws IllegalArgumentException for anything else
     */
    public static MorrisState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        // The board field must hold exactly 49 cells, and the mover field exactly one character.
        if (fields.length != 6 || fields[0].length() != CELLS || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a Morris position: " + encoded);
        }
        char[] board = new char[CELLS];
        for (int i = 0; i < CELLS; i++) {
            char c = fields[0].charAt(i);
            if (c == '.') continue;
            // A man may stand only on a cell that MorrisRules accepts as playable.
            if ((c != 'o' && c != 'x') || !MorrisRules.INSTANCE.isPlayable(i)) {
                throw new IllegalArgumentException("Not a Morris position: " + encoded);
            }
            board[i] = c;
        }
        // Integer.parseInt throws NumberFormatException, which is an IllegalArgumentException. Any
        // removing field other than "1" reads as false.
        return new MorrisState(board, Player.fromCode(fields[1].charAt(0)),
                Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                fields[4].equals("1"), Integer.parseInt(fields[5]));
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes by encoding: the same cells, mover, hands, removal flag and clock.
        return other instanceof MorrisState that && encode().equals(that.encode());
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

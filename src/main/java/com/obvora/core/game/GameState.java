package com.obvora.core.game;

import java.util.List;
import java.util.Set;

/** An immutable position of a game, with the rules that lead on from it. */
public interface GameState {

    GameRules rules();

    /** The seat whose move it is. */
    Player toMove();

    /** What stands on {@code square}, or null. */
    Piece pieceAt(int square);

    /** Every move the seat to move may make; empty once the game is over. */
    List<Move> legalMoves();

    /** The position after {@code move}; throws {@link IllegalArgumentException} for an illegal move. */
    GameState apply(Move move);

    GameStatus status();

    String encode();

    default boolean isLegal(Move move) {
        return legalMoves().contains(move);
    }

    /** How many pieces stand on {@code square}. */
    default int countAt(int square) {
        return pieceAt(square) == null ? 0 : 1;
    }

    /** What {@code seats} may see of this position; a game with no hidden information shows all. */
    default GameState viewFor(Set<Player> seats) {
        return this;
    }

    /** A short name of the current phase for the screens, or null. */
    default String phaseKey() {
        return null;
    }

    /** Figures for the screens, such as scores. */
    default List<Info> info() {
        return List.of();
    }

    /**
     * The mark a view's encoding carries: "V" and the codes of the seats it was made for, in seat
     * order, so one seat's view is told apart from another's.
     */
    static String viewMark(Set<Player> seats) {
        StringBuilder mark = new StringBuilder("V");
        seats.stream().sorted().forEach(seat -> mark.append(seat.code()));
        return mark.toString();
    }

    /** One labelled figure. */
    record Info(String key, int value) {
    }
}

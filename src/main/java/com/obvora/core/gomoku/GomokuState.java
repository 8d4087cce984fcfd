/*
 * Holds an immutable Gomoku position: 225 cells storing 0 for empty and the player's ordinal plus
 * one for a stone, plus the side to move. The constructor checks the board and fixes the outcome
 * by scanning runs of stones. legalMoves is computed lazily and cached, apply copies the board and
 * places one stone, and encode/decode use the text form "G1 <turn code> <225 digits>".
 */
package com.obvora.core.gomoku;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Five-in-a-row on a 15x15 grid; a line of five or more stones in any direction wins.
 */
public final class GomokuState implements GameState {
  private final byte[] cells;
  private final Player turn;
  private final GameStatus outcome;
  /**
   * Lazily filled cache of the legal moves; it is the only field that is not final.
   */
  private List<Move> legal;

  GomokuState(byte[] cells, Player turn) {
    // Only the first two players are allowed.
    if (cells.length != 225 || turn.ordinal() > 1) {
      throw new IllegalArgumentException("Invalid Gomoku board");
    }
    // Cloned so later changes to the caller's array cannot alter this state.
    this.cells = cells.clone();
    this.turn = turn;
    boolean full = true;
    GameStatus won = null;
    for (int i = 0; i < cells.length; i++) {
      if (cells[i] < 0 || cells[i] > 2) throw new IllegalArgumentException("Invalid stone");
      if (cells[i] == 0) {
        full = false;
        continue;
      }
      // Runs are counted forward from each stone, so a run of five is found at its first cell; a
      // run of six also counts 5 from its second cell, with the same winner.
      for (int[] d : new int[][] {{1, 0}, {0, 1}, {1, 1}, {1, -1}}) {
        int x = i % 15;
        int y = i / 15;
        int n = 0;
        while (x >= 0 && x < 15 && y >= 0 && y < 15
            && cells[y * 15 + x] == cells[i]) {
          n++;
          x += d[0];
          y += d[1];
        }
        if (n >= 5) {
          GameStatus candidate = GameStatus.winFor(Player.of(cells[i] - 1));
          // A board with winning lines for both colours is rejected.
          if (won != null && !won.equals(candidate)) {
            throw new IllegalArgumentException("Both sides cannot win");
          }
          won = candidate;
        }
      }
    }
    // A win takes precedence over a full board, which is a draw only when nobody has five.
    outcome = won != null ? won : (full ? GameStatus.DRAW : GameStatus.IN_PROGRESS);
  }

  /** The empty board, the first player to place. */
  public static GomokuState initial() {
    return new GomokuState(new byte[225], Player.ONE);
  }

  @Override
  public GameRules rules() {
    return GomokuRules.INSTANCE;
  }

  @Override
  public Player toMove() {
    return turn;
  }

  @Override
  public GameStatus status() {
    return outcome;
  }

  @Override
  public Piece pieceAt(int square) {
    // Out-of-range squares read as empty.
    return square < 0 || square >= cells.length || cells[square] == 0
        ? null : new Piece("stone", Player.of(cells[square] - 1));
  }

  @Override
  public List<Move> legalMoves() {
    List<Move> known = legal;
    if (known != null) return known;
    // A finished game has no legal moves.
    if (outcome.isOver()) return legal = List.of();
    List<Move> moves = new ArrayList<>();
    for (int i = 0; i < cells.length; i++) if (cells[i] == 0) moves.add(Move.place(i));
    return legal = List.copyOf(moves);
  }

  @Override
  public GameState apply(Move move) {
    // The legality check also rejects occupied cells and any move after the game is over.
    if (!legalMoves().contains(move)) throw new IllegalArgumentException("Illegal Gomoku placement");
    byte[] next = cells.clone();
    // The stored value is ordinal+1, which pieceAt maps back with Player.of(value - 1).
    next[move.to()] = (byte) (turn.ordinal() + 1);
    return new GomokuState(next, turn.other());
  }

  @Override
  public String encode() {
    StringBuilder s = new StringBuilder("G1 ").append(turn.code()).append(' ');
    // Each cell becomes a single digit 0–2.
    for (byte b : cells) s.append((char) ('0' + b));
    return s.toString();
  }

  static GomokuState decode(String text) {
    // The -1 limit keeps trailing empty fields, so a trailing space makes the field count wrong
    // and the save is rejected.
    String[] fields = text.split(" ", -1);
    if (fields.length != 3 || !fields[0].equals("G1") || fields[1].length() != 1
        || fields[2].length() != 225) {
      throw new IllegalArgumentException("Invalid Gomoku save");
    }
    byte[] board = new byte[225];
    // Each character becomes its offset from '0'; the constructor then validates the resulting
    // values.
    for (int i = 0; i < board.length; i++) board[i] = (byte) (fields[2].charAt(i) - '0');
    return new GomokuState(board, Player.fromCode(fields[1].charAt(0)));
  }

  @Override
  public boolean equals(Object o) {
    // The outcome and move cache derive from cells and turn, so only those two fields are
    // compared.
    return o instanceof GomokuState s && turn == s.turn && Arrays.equals(cells, s.cells);
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(cells) + turn.hashCode();
  }
}

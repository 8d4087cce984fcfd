package com.obvora.core.game;

/** What stands on a square: a kind of piece and whose it is. */
public record Piece(String type, Player owner) {
}

package com.obvora.core.yahtzee;

/** The thirteen boxes of a Yahtzee score sheet, in sheet order. */
public enum YahtzeeCategory {
    ONES, TWOS, THREES, FOURS, FIVES, SIXES,
    THREE_OF_A_KIND, FOUR_OF_A_KIND, FULL_HOUSE, SMALL_STRAIGHT, LARGE_STRAIGHT, YAHTZEE, CHANCE;

    /** The box's place on the sheet, 0 (ones) to 12 (chance); an upper box's face is index + 1. */
    public int index() {
        return ordinal();
    }

    /** Whether the box is one of the six face boxes that count towards the upper bonus. */
    public boolean upper() {
        return ordinal() < 6;
    }
}

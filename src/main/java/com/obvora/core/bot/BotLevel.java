/*
 * Names the three opponent strengths, declared weakest to strongest, and converts each to and from
 * a lowercase id.
 */
package com.obvora.core.bot;

import java.util.Locale;
import java.util.Optional;

/** How hard the opposite side tries. */
public enum BotLevel {
    EASY, NORMAL, HARD;

    /** Stable, lowercase id. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<BotLevel> byId(String id) {
        for (BotLevel level : values()) {
            // Exact match only: a mixed-case or null id finds nothing and gives empty.
            if (level.id().equals(id)) {
                return Optional.of(level);
            }
        }
        return Optional.empty();
    }
}

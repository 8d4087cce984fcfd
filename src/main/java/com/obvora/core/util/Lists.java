/*
 * Returns the first or last element of a list; an empty list has neither, so both throw.
 */
package com.obvora.core.util;

import java.util.List;

/** Ends of a list. */
public final class Lists {

    private Lists() {}

    public static <T> T first(List<T> list) {
        return list.get(0);
    }

    public static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}

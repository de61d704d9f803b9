/*
 * Offers newArrayList, so callers write the element type once, in the variable's declaration.
 */
package com.dalnerel.yellowandwhitepages.util;

import java.util.ArrayList;

/**
 * Provides static methods for creating {@code List} instances easily.
 */
public class Lists {

    private Lists() {
    }

    /**
     * Creates an empty {@code ArrayList}; the element type is inferred from the assignment.
     */
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}

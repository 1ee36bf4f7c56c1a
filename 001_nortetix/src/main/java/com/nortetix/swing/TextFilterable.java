package com.nortetix.swing;

import org.jetbrains.annotations.NotNull;

/**
 * Marks an object as capable of filtering itself.
 *
 */
public interface TextFilterable {
    /**
     * Applies a filter text to the object's content
     * @param filterText The text used as the filter
     * @param narrowing An optimisation suggestion that the supplied filterText will always be equal
     *                  or more restrictive than any previous filtering text. This can speed up matching
     *                  by enabling restriction of a previously stored filter result.
     */
    void filter(@NotNull String filterText, boolean narrowing);
}

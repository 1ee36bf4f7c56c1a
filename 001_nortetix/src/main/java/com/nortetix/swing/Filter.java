/*
 * The default match is a case-insensitive substring test on the candidate's toString, lowercased
 * in the default locale.
 */
package com.nortetix.swing;

import org.jetbrains.annotations.NotNull;

public interface Filter<T> {

    default boolean matches(@NotNull T candidate, @NotNull String filterText) {
        return candidate.toString().toLowerCase().contains(filterText.toLowerCase());
    }

}

// Stand-in for Mojang's Brigadier (com.mojang.brigadier.suggestion.Suggestions).
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * The suggestions for a partly typed word.
 *
 * @param list the suggested words
 */
public record Suggestions(List<String> list) {
}

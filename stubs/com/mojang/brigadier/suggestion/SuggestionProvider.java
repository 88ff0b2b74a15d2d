// Stand-in for the host's SuggestionProvider: only the members this mod calls.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}

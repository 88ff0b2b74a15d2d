// Stand-in for the host's SharedSuggestionProvider: only the members this mod calls.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}

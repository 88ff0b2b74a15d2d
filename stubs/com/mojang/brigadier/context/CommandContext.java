// Stand-in for the host's CommandContext: only the members this mod calls.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}

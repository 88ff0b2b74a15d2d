// Stand-in for the host's CommandDispatcher: only the members this mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}

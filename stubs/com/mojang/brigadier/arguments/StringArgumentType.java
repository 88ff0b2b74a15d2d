// Stand-in for the host's StringArgumentType: only the members this mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}

// Stand-in for the host's FloatArgumentType: only the members this mod calls.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}

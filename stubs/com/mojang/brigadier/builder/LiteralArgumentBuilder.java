// Stand-in for the host's LiteralArgumentBuilder: only the members this mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}

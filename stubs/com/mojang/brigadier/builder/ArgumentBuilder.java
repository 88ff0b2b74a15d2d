// Stand-in for the host's ArgumentBuilder: only the members this mod calls.
package com.mojang.brigadier.builder;

public class ArgumentBuilder<T, U> {
}

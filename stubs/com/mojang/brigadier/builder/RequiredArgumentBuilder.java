// Stand-in for the host's RequiredArgumentBuilder: only the members this mod calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}

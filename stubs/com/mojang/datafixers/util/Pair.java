// Stand-in for the host's Pair: only the members this mod calls.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}

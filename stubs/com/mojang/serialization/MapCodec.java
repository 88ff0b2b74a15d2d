// Stand-in for the host's MapCodec: only the members this mod calls.
package com.mojang.serialization;

public class MapCodec<T> {
}

// Stand-in for the host's Codec: only the members this mod calls.
package com.mojang.serialization;

public class Codec<T> {
}

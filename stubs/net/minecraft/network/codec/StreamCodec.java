// Stand-in for the host's StreamCodec: only the members this mod calls.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}

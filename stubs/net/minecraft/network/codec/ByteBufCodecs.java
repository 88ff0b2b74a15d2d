// Stand-in for the host's ByteBufCodecs: only the members this mod calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}

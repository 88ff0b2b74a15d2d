// Stand-in for the host's PacketListener: only the members this mod calls.
package net.minecraft.network;

/** The side a packet is handled on. */
public interface PacketListener {
}

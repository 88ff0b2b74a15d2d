// Stand-in for the host's CustomPacketPayload: only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}

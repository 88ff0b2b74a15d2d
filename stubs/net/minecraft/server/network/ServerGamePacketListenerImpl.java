// Stand-in for the host's ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}

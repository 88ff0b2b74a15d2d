// Stand-in for the host's PacketUtils: only the members this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {
    }

    /** Packets are handed over on the server's own thread here, so there is nothing to move. */
    public static void ensureRunningOnSameThread(Packet<?> packet, PacketListener listener, ServerLevel level) {
    }
}

// Stand-in for the host's ClientboundTeleportEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundTeleportEntityPacket(Entity entity) implements Packet<ClientGamePacketListener> {
}

// Stand-in for the host's ClientboundHurtAnimationPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.LivingEntity;

public record ClientboundHurtAnimationPacket(LivingEntity entity) implements Packet<ClientGamePacketListener> {
}

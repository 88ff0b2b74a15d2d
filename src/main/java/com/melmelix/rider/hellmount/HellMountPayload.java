package com.melmelix.rider.hellmount;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * "Entity {id} is ablaze or not" — mirrored from the authoritative {@link HellState}
 * attachment to clients; {@code animate} tells whether to play the transformation or
 * apply the state at once.
 */
public record HellMountPayload(int entity, boolean on, boolean animate) implements CustomPacketPayload {
    public static final Type<HellMountPayload> TYPE =
            new Type<>(MelmeLixMod.id("rider_hellmount"));

    /**
     * Field order here is the wire order; reordering breaks compatibility with peers of the same
     * channel.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HellMountPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, HellMountPayload::entity,
                    ByteBufCodecs.BOOL, HellMountPayload::on,
                    ByteBufCodecs.BOOL, HellMountPayload::animate,
                    HellMountPayload::new);

    /**
     * The id ties the payload to the registration under "hellmount1".
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/*
 * Wraps one entity id as a custom packet payload. CODEC sends it as a single VarInt, mapping it to
 * the record on read and back through entityId on write.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Carries the id of the entity the dust effect applies to.
 */
public record DustPayload(int entityId) implements CustomPacketPayload {

    public static final Type<DustPayload> TYPE = new Type<>(MelmeLixMod.id("dust"));

    /**
     * cast() widens the plain ByteBuf codec to the RegistryFriendlyByteBuf type that payload
     * codecs use here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DustPayload> CODEC =
            ByteBufCodecs.VAR_INT.map(DustPayload::new, DustPayload::entityId).cast();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Switches an entity's snare state on or off. The entity is named by its network id. The composite
 * writes the id as a VarInt and then the flag as one byte, and decodes them in the same order into
 * the record.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An entity's snare state toggled (entityId, on). */
public record SnarePayload(int entityId, boolean on) implements CustomPacketPayload {

    public static final Type<SnarePayload> TYPE = new Type<>(MelmeLixMod.id("snare"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SnarePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SnarePayload::entityId,
            ByteBufCodecs.BOOL, SnarePayload::on,
            SnarePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

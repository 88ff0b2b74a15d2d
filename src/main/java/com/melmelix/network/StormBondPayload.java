/*
 * Carries two optional UUIDs as a network payload, encoding each as a presence flag followed by
 * the UUID when present, bond id first and Mjölnir id second.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Mjölnir bonding state: the optional bond id and the optional Mjölnir id. */
public record StormBondPayload(Optional<UUID> bondId, Optional<UUID> mjolnirId) implements CustomPacketPayload {
    public static final Type<StormBondPayload> TYPE = new Type<>(MelmeLixMod.id("storm_bond"));
    /**
     * Either id can be empty on its own; an empty Optional costs only its presence flag, while a
     * present UUID adds its two 64-bit halves.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StormBondPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), StormBondPayload::bondId,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), StormBondPayload::mjolnirId,
            StormBondPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

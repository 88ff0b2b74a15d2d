/*
 * Carries a 4-byte float rate followed by two booleans, frozen then time, decoded in that same
 * order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The world's time rate and freeze state. */
public record WorldTimePayload(float rate, boolean frozen, boolean time) implements CustomPacketPayload {
    public static final Type<WorldTimePayload> TYPE = new Type<>(MelmeLixMod.id("world_time"));
    /**
     * The rate travels as a raw IEEE float, so a value like 0.5 or 2.0 arrives exactly, and no
     * clamping or range check happens here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldTimePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, WorldTimePayload::rate,
            ByteBufCodecs.BOOL, WorldTimePayload::frozen,
            ByteBufCodecs.BOOL, WorldTimePayload::time,
            WorldTimePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/*
 * Sends a signal with no data: CODEC writes no bytes, and decoding hands back the shared INSTANCE.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Glitch signal; carries no data. */
public record GlitchPayload() implements CustomPacketPayload {

    /**
     * The record has no components, so every GlitchPayload equals this one, and this one instance
     * can stand for any sent value.
     */
    public static final GlitchPayload INSTANCE = new GlitchPayload();

    public static final Type<GlitchPayload> TYPE = new Type<>(MelmeLixMod.id("glitch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GlitchPayload> CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

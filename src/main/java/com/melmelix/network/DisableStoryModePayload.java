/*
 * Carries one confirmed flag for a request to disable story mode.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Request to disable story mode; {@code confirmed} tells whether the player confirmed it. */
public record DisableStoryModePayload(boolean confirmed) implements CustomPacketPayload {

    public static final Type<DisableStoryModePayload> TYPE =
            new Type<>(MelmeLixMod.id("disable_story_mode"));

    /**
     * A plain ByteBuf codec suffices because one boolean needs no registry data. map turns the
     * boolean into the record and back, so the wire form is a single byte.
     */
    public static final StreamCodec<ByteBuf, DisableStoryModePayload> CODEC = ByteBufCodecs.BOOL.map(
            DisableStoryModePayload::new,
            DisableStoryModePayload::confirmed
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

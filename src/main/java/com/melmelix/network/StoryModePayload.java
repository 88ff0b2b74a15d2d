/*
 * Carries two booleans as a payload, written and read in record order, off first and mayDisable
 * second.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Story Mode state: whether it is off and whether the player may disable it. */
public record StoryModePayload(boolean off, boolean mayDisable) implements CustomPacketPayload {
    public static final Type<StoryModePayload> TYPE = new Type<>(MelmeLixMod.id("story_mode"));
    /**
     * Typed on plain ByteBuf because neither field needs registry access, so it also works where a
     * RegistryFriendlyByteBuf is supplied; each flag takes one byte.
     */
    public static final StreamCodec<ByteBuf, StoryModePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, StoryModePayload::off,
            ByteBufCodecs.BOOL, StoryModePayload::mayDisable,
            StoryModePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

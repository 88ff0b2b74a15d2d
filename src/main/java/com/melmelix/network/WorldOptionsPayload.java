/*
 * Carries a compound tag of option values with one edit-permission flag, tag first and flag
 * second.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The world's configurable options as a compound tag, plus whether the player may edit them. */
public record WorldOptionsPayload(CompoundTag values, boolean mayEdit) implements CustomPacketPayload {
    public static final Type<WorldOptionsPayload> TYPE = new Type<>(MelmeLixMod.id("world_options"));
    /**
     * Declared over plain ByteBuf since NBT and a boolean need no registries; the whole tag is
     * written as NBT, so its size grows with the number and kind of entries it holds.
     */
    public static final StreamCodec<ByteBuf, WorldOptionsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, WorldOptionsPayload::values,
            ByteBufCodecs.BOOL, WorldOptionsPayload::mayEdit,
            WorldOptionsPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

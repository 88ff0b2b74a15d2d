/*
 * Sets one world option by id to a string value, with a confirmed flag. The composite writes the
 * id, value and flag in that order. The id is capped at 64 characters and the value at 256, so
 * longer strings are rejected by the string codec.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A world option id with its string value and a confirmed flag. */
public record SetWorldOptionPayload(String id, String value, boolean confirmed) implements CustomPacketPayload {
    public static final Type<SetWorldOptionPayload> TYPE = new Type<>(MelmeLixMod.id("set_world_option"));
    public static final StreamCodec<ByteBuf, SetWorldOptionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), SetWorldOptionPayload::id,
            ByteBufCodecs.stringUtf8(256), SetWorldOptionPayload::value,
            ByteBufCodecs.BOOL, SetWorldOptionPayload::confirmed,
            SetWorldOptionPayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

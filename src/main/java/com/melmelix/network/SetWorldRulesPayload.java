/*
 * Carries one int named values. The codec maps a single VarInt to the record and back, so the
 * payload needs no registry access, and negative values take five bytes on the wire.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetWorldRulesPayload(int values) implements CustomPacketPayload {
    public static final Type<SetWorldRulesPayload> TYPE = new Type<>(MelmeLixMod.id("set_world_rules"));
    public static final StreamCodec<ByteBuf, SetWorldRulesPayload> CODEC =
            ByteBufCodecs.VAR_INT.map(SetWorldRulesPayload::new, SetWorldRulesPayload::values);
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

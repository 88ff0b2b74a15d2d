/*
 * Carries a single int mode. The codec maps a bare VarInt straight to the record and back, so the
 * payload is exactly one VarInt. Because it is typed on plain ByteBuf, it needs no registry
 * access.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Purple Storm mode selection, sent as a single int. */
public record PurpleStormModePayload(int mode) implements CustomPacketPayload {

    public static final Type<PurpleStormModePayload> TYPE = new Type<>(MelmeLixMod.id("purple_storm_mode"));

    public static final StreamCodec<ByteBuf, PurpleStormModePayload> CODEC =
            ByteBufCodecs.VAR_INT.map(PurpleStormModePayload::new, PurpleStormModePayload::mode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

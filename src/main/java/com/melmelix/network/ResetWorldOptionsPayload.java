/*
 * Carries one confirmed flag for the reset-world options. The codec maps a bare BOOL to the record
 * and back, so the payload is a single byte and needs no registry access.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ResetWorldOptionsPayload(boolean confirmed) implements CustomPacketPayload {
    public static final Type<ResetWorldOptionsPayload> TYPE = new Type<>(MelmeLixMod.id("reset_world_options"));
    public static final StreamCodec<ByteBuf, ResetWorldOptionsPayload> CODEC =
            ByteBufCodecs.BOOL.map(ResetWorldOptionsPayload::new, ResetWorldOptionsPayload::confirmed);
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

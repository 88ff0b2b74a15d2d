/*
 * Network payload that carries one player's UUID and two flags, on and animate. The composite
 * codec writes the UUID first and then the two booleans, and it rebuilds the record through its
 * canonical constructor.
 */
package com.melmelix.rider;

import com.melmelix.MelmeLixMod;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FlameOnPayload(UUID player, boolean on, boolean animate) implements CustomPacketPayload {
    public static final Type<FlameOnPayload> TYPE = new Type<>(MelmeLixMod.id("rider_flame_on"));
    /**
     * Sender and receiver must use the same field order, UUID then on then animate; if the order
     * changes, each flag is decoded into the wrong field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlameOnPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, FlameOnPayload::player,
            ByteBufCodecs.BOOL, FlameOnPayload::on,
            ByteBufCodecs.BOOL, FlameOnPayload::animate,
            FlameOnPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

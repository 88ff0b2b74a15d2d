/*
 * Network payload that carries two ints, left and total, written in that order and read back
 * through the record's constructor.
 */
package com.melmelix.rider;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FlameTimePayload(int left, int total) implements CustomPacketPayload {
    public static final Type<FlameTimePayload> TYPE = new Type<>(MelmeLixMod.id("rider_flame_time"));
    /**
     * VAR_INT stores small non-negative values in one or two bytes. A negative value still
     * encodes, but it always takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlameTimePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FlameTimePayload::left,
            ByteBufCodecs.VAR_INT, FlameTimePayload::total,
            FlameTimePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends a rift's target dimension as a ResourceLocation and its position as three doubles.
 * composite writes the dimension first, then x, y and z, and reads them back in the same order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A rift to {@code dimension} opened at {@code (x, y, z)}.
 */
public record OpenRiftPayload(ResourceLocation dimension, double x, double y, double z)
        implements CustomPacketPayload {

    public static final Type<OpenRiftPayload> TYPE = new Type<>(MelmeLixMod.id("open_rift"));

    /**
     * Doubles keep full position precision at eight bytes per axis, unlike the float coordinates
     * in the duel payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRiftPayload> CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, OpenRiftPayload::dimension,
            ByteBufCodecs.DOUBLE, OpenRiftPayload::x,
            ByteBufCodecs.DOUBLE, OpenRiftPayload::y,
            ByteBufCodecs.DOUBLE, OpenRiftPayload::z,
            OpenRiftPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

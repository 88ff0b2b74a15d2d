/*
 * Sends a request that carries no data, only its type id, under bifrost_travel.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Field-less Bifrost travel request. */
public record BifrostTravelPayload() implements CustomPacketPayload {

    /**
     * Every instance of this field-less record equals INSTANCE, so any instance passes the unit
     * codec's equality check.
     */
    public static final BifrostTravelPayload INSTANCE = new BifrostTravelPayload();

    public static final Type<BifrostTravelPayload> TYPE =
            new Type<>(MelmeLixMod.id("bifrost_travel"));

    /**
     * The unit codec writes no bytes, and decoding always yields INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BifrostTravelPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

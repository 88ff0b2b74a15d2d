/*
 * Sends the boost flag of flight input as a custom packet payload. CODEC writes it as one boolean
 * and rebuilds the record through the constructor.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Flight input; {@code boost} tells whether the boost is held.
 */
public record FlightInputPayload(boolean boost) implements CustomPacketPayload {

    public static final Type<FlightInputPayload> TYPE = new Type<>(MelmeLixMod.id("flight_input"));

    /**
     * composite pairs the BOOL codec with the boost accessor for writing and with the canonical
     * constructor for reading.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightInputPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, FlightInputPayload::boost, FlightInputPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

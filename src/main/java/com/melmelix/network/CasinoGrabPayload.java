/*
 * A signal payload with no fields: its arrival alone is the message, so it encodes to zero bytes.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Casino grab request; carries no data. */
public record CasinoGrabPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CasinoGrabPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("casino_grab"));

    /**
     * unit writes nothing and, on decode, returns this one shared instance; since the record has
     * no fields, any two instances are equal anyway.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CasinoGrabPayload> CODEC =
            StreamCodec.unit(new CasinoGrabPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends a single hammer charge value as one VarInt, with a payload id separate from the effect
 * payload so the two are handled apart.
 */
package com.melmelix.storm.charge;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChargePayload(int charge) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ChargePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("mjolnir_charge"));

    /**
     * The codec writes and reads one VarInt through the charge accessor, so any int survives the
     * round trip, and negative values take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChargePayload::charge, ChargePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

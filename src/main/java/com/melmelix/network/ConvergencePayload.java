/*
 * A one-field payload holding a single active flag, encoded as one boolean byte.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Turns the convergence state on or off. */
public record ConvergencePayload(boolean active) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConvergencePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("convergence"));

    /**
     * Encodes to exactly one byte; on decode, any nonzero byte reads as true, so every input byte
     * yields a valid payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConvergencePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ConvergencePayload::active,
            ConvergencePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends an entity id, a phase and a tick count under the gamma_form id, each as a VarInt.
 * composite writes them in component order and passes them back to the constructor in the same
 * order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Form {@code phase} of entity {@code entityId}, with a tick count.
 */
public record GammaFormPayload(int entityId, int phase, int ticks) implements CustomPacketPayload {

    public static final Type<GammaFormPayload> TYPE = new Type<>(MelmeLixMod.id("gamma_form"));

    /**
     * A VarInt takes one byte for values 0 to 127, so small phases and tick counts stay compact. A
     * negative int takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GammaFormPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GammaFormPayload::entityId,
            ByteBufCodecs.VAR_INT, GammaFormPayload::phase,
            ByteBufCodecs.VAR_INT, GammaFormPayload::ticks,
            GammaFormPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends a lightning-aura state for one entity as a VarInt id followed by two booleans, on then
 * strike. composite writes them in that order and reads them back into the constructor.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Lightning-aura state for entity {@code entityId}: whether it is {@code on}, and whether to
 * {@code strike}.
 */
public record LightningAuraPayload(int entityId, boolean on, boolean strike) implements CustomPacketPayload {

    public static final Type<LightningAuraPayload> TYPE = new Type<>(MelmeLixMod.id("lightning_aura"));

    /**
     * on and strike are separate flags, so all four combinations can be sent, including strike
     * true with on false.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LightningAuraPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LightningAuraPayload::entityId,
            ByteBufCodecs.BOOL, LightningAuraPayload::on,
            ByteBufCodecs.BOOL, LightningAuraPayload::strike,
            LightningAuraPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

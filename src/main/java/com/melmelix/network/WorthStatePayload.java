/*
 * Carries six integer perk values, each written as a variable-length int in declaration order:
 * gains, points, adjust, health, defence and damagePct.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Worthiness-gated perks: gains, points, adjustment, health, defence and damage percentage. */
public record WorthStatePayload(int gains, int points, int adjust,
                                int health, int defence, int damagePct) implements CustomPacketPayload {
    public static final Type<WorthStatePayload> TYPE = new Type<>(MelmeLixMod.id("worth_state"));
    /**
     * Each field's cost depends on its value: 0 to 127 needs one byte, a damagePct of 150 needs
     * two, and a negative adjust needs five, so the message runs between 6 and 30 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorthStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WorthStatePayload::gains,
            ByteBufCodecs.VAR_INT, WorthStatePayload::points,
            ByteBufCodecs.VAR_INT, WorthStatePayload::adjust,
            ByteBufCodecs.VAR_INT, WorthStatePayload::health,
            ByteBufCodecs.VAR_INT, WorthStatePayload::defence,
            ByteBufCodecs.VAR_INT, WorthStatePayload::damagePct,
            WorthStatePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

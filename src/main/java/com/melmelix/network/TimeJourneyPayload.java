/*
 * Carries a single tick count as a variable-length int.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Time journey request carrying a tick count. */
public record TimeJourneyPayload(int ticks) implements CustomPacketPayload {
    public static final Type<TimeJourneyPayload> TYPE = new Type<>(MelmeLixMod.id("time_journey"));
    /**
     * VAR_INT spends fewer bytes on small counts: 20 ticks fits in one byte and 1200 in two, but
     * any negative count takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TimeJourneyPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TimeJourneyPayload::ticks,
            TimeJourneyPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

/*
 * Packs one player's research snapshot and two flags into a custom network payload. Its codec
 * writes the research through PlayerResearch.STREAM, then the two booleans, and reads them back in
 * the same order to rebuild the record.
 */
package com.melmelix.ironman.design;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The research track, synced as one snapshot.
 */
public record ResearchSyncPayload(PlayerResearch research, boolean allowCustomSuits,
                                   boolean reset) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ResearchSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("suit_research_sync"));
    /**
     * Both ends read and write the fields in this order (research, allowCustomSuits, reset), so
     * reordering these pairs breaks decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchSyncPayload> CODEC = StreamCodec.composite(
            PlayerResearch.STREAM, ResearchSyncPayload::research,
            ByteBufCodecs.BOOL, ResearchSyncPayload::allowCustomSuits,
            ByteBufCodecs.BOOL, ResearchSyncPayload::reset,
            ResearchSyncPayload::new);
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}

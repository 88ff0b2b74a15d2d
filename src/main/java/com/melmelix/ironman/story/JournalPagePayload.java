/*
 * Carries the spread the client turned the journal to. IronManNetwork's server handler passes it
 * to journalPage, which clamps it to 0..spreads()-1 rather than rejecting out-of-range values.
 */
package com.melmelix.ironman.story;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the reader turned the journal to a spread. */
public record JournalPagePayload(int spread) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<JournalPagePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("journal_page"));

    /**
     * A variable-length int, so negative spreads still encode and reach the server clamp.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalPagePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, JournalPagePayload::spread,
            JournalPagePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

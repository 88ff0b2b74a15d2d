/*
 * Carries one player's Iron Man record to the client. IronManProgress.sync builds it from the
 * stored Rec, and the handler registered in IronManNetwork passes it to clientReceive inside
 * enqueueWork.
 */
package com.melmelix.ironman.story;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client sync of a player's Iron Man progress. */
public record IronManStatePayload(int flags, int suitPieces, int picked, int placed,
                                  long closingStart, BlockPos wall) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<IronManStatePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("ironman_state"));

    /**
     * Wire order follows the record components. Flags and the three counters travel as
     * variable-length ints and closingStart as a variable-length long, so reordering any line
     * changes the format on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, IronManStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, IronManStatePayload::flags,
            ByteBufCodecs.VAR_INT, IronManStatePayload::suitPieces,
            ByteBufCodecs.VAR_INT, IronManStatePayload::picked,
            ByteBufCodecs.VAR_INT, IronManStatePayload::placed,
            ByteBufCodecs.VAR_LONG, IronManStatePayload::closingStart,
            BlockPos.STREAM_CODEC, IronManStatePayload::wall,
            IronManStatePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

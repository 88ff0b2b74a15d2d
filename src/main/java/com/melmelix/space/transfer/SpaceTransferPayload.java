/*
 * Carries a space-transfer phase plus two further integers to the client as a custom payload under
 * the mod's space_transfer id, with each field written as a VarInt.
 */
package com.melmelix.space.transfer;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Tells the client which phase of a space transfer it is in:
 * {@link #PRE}, {@link #POST} or {@link #ABORT}.
 */
public record SpaceTransferPayload(int phase, int face, int vehicle) implements CustomPacketPayload {

    /**
     * These are sent as plain ints, so both sides must agree on these numbers.
     */
    public static final int PRE = 0;
    public static final int POST = 1;
    public static final int ABORT = 2;

    public static final CustomPacketPayload.Type<SpaceTransferPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("space_transfer"));

    /**
     * Fields are written and read in this order, so client and server must use the same order.
     */
    public static final StreamCodec<ByteBuf, SpaceTransferPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SpaceTransferPayload::phase,
                    ByteBufCodecs.VAR_INT, SpaceTransferPayload::face,
                    ByteBufCodecs.VAR_INT, SpaceTransferPayload::vehicle,
                    SpaceTransferPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Snapshot of a clash game sent as one record of thirteen fields: an active flag, eleven ints and
 * a float edge. Encoding is hand-written in declaration order, using a boolean, a VarInt per int
 * and a raw float. Decoding reads them back in the same order, so the two lambdas must change
 * together. OFF is a ready-made inactive value.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** State of the clash game. {@code active=false} closes it; {@link #OFF} is the closed state. */
public record ClashGamePayload(boolean active,
                               int phase,
                               int mashKey,
                               int keys,
                               int len,
                               int index,
                               int rival,
                               int left,
                               int phaseLen,
                               float edge,
                               int event,
                               int timeLeft,
                               int gap) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ClashGamePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("clash_game"));

    /**
     * Unlike the other fields, phaseLen is 1 and edge is 1f here; everything else is false or
     * zero.
     */
    public static final ClashGamePayload OFF =
            new ClashGamePayload(false, 0, 0, 0, 0, 0, 0, 0, 1, 1f, 0, 0, 0);

    /**
     * Counts must line up: one boolean, eight VarInts, one float, then three more VarInts. The
     * decoder passes readFloat as the tenth argument, matching edge's place after phaseLen.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClashGamePayload> CODEC =
            StreamCodec.<RegistryFriendlyByteBuf, ClashGamePayload>of(
                    (buf, p) -> {
                        buf.writeBoolean(p.active);
                        buf.writeVarInt(p.phase);
                        buf.writeVarInt(p.mashKey);
                        buf.writeVarInt(p.keys);
                        buf.writeVarInt(p.len);
                        buf.writeVarInt(p.index);
                        buf.writeVarInt(p.rival);
                        buf.writeVarInt(p.left);
                        buf.writeVarInt(p.phaseLen);
                        // edge is the only float, written as four raw bytes between phaseLen and
                        // event, and it must be read at that same spot.
                        buf.writeFloat(p.edge);
                        buf.writeVarInt(p.event);
                        buf.writeVarInt(p.timeLeft);
                        buf.writeVarInt(p.gap);
                    },
                    buf -> new ClashGamePayload(buf.readBoolean(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readFloat(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries three counts and four completion flags through a hand-written codec, so the writer and
 * reader below must list the fields in exactly the same order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The player's current Worthiness value, quest and orb counts, and which location trees are complete. */
public record WorthinessPayload(int value, int quest, int orb,
                                boolean knowhere, boolean nidavellir, boolean vormir,
                                boolean wakanda) implements CustomPacketPayload {
    public static final Type<WorthinessPayload> TYPE = new Type<>(MelmeLixMod.id("worthiness"));
    /**
     * The reader relies on Java evaluating constructor arguments left to right, so each readVarInt
     * and readBoolean lands in the matching parameter.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorthinessPayload> CODEC = StreamCodec.<RegistryFriendlyByteBuf, WorthinessPayload>of(
            (buf, m) -> {
                // Ints go first as variable-length ints; with all three below 128 and the four
                // flags at one byte each, the message is 7 bytes.
                buf.writeVarInt(m.value); buf.writeVarInt(m.quest); buf.writeVarInt(m.orb);
                buf.writeBoolean(m.knowhere); buf.writeBoolean(m.nidavellir);
                buf.writeBoolean(m.vormir); buf.writeBoolean(m.wakanda);
            },
            buf -> new WorthinessPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

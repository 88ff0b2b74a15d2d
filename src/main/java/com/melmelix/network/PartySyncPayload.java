/*
 * Sends a flat list of player-to-party assignments, each pairing a player UUID with a party id and
 * colour. Entry.CODEC writes each row, and the outer codec wraps the rows in a list capped at 1024
 * entries, so a larger roster fails to encode or decode.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Player party entries: {uuid, party id, colour}. */
public record PartySyncPayload(List<Entry> entries) implements CustomPacketPayload {

    public record Entry(UUID id, int party, int colour) {
        /**
         * Each entry is written as the UUID followed by two VarInts.
         */
        public static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Entry::id,
                ByteBufCodecs.VAR_INT, Entry::party,
                ByteBufCodecs.VAR_INT, Entry::colour,
                Entry::new);
    }

    public static final Type<PartySyncPayload> TYPE = new Type<>(MelmeLixMod.id("party_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartySyncPayload> CODEC = StreamCodec.composite(
            Entry.CODEC.apply(ByteBufCodecs.list(1024)), PartySyncPayload::entries, PartySyncPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

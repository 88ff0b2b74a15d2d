/*
 * Defines a network payload that carries a list of bookmark entries plus a kind number, an
 * editable flag and a message line. Each entry holds a name, a dimension id, three integer
 * coordinates and a locked flag. The nested entry codec is applied to each element inside the
 * outer list codec, so the wire form is kind, editable, entry count, the entries, then message, in
 * that order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload carrying a book of bookmarks: a {@code kind}, whether it can be edited,
 * up to 64 entries and an optional message line.
 */
public record BookmarksPayload(int kind,
                               boolean editable,
                               List<Entry> entries,
                               String message) implements CustomPacketPayload {

    /**
     * The value type() returns; it names this payload by the mod-id path bookmarks.
     */
    public static final Type<BookmarksPayload> TYPE =
            new Type<>(MelmeLixMod.id("bookmarks"));

    /** One bookmark row's data. */
    public record Entry(String name, ResourceLocation dimension, int x, int y, int z, boolean locked) {
        /**
         * Entry fields go on the wire in this listed order, with the name capped at 64 characters.
         * Coordinates are VarInts, so a small value such as y=64 takes one byte while any negative
         * coordinate takes five.
         */
        public static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Entry::name,
                ResourceLocation.STREAM_CODEC, Entry::dimension,
                ByteBufCodecs.VAR_INT, Entry::x,
                ByteBufCodecs.VAR_INT, Entry::y,
                ByteBufCodecs.VAR_INT, Entry::z,
                ByteBufCodecs.BOOL, Entry::locked,
                Entry::new
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The outer field order here is the wire order and must match the record constructor. list(64)
     * rejects a list longer than 64 entries, and the message is capped at 128 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BookmarksPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BookmarksPayload::kind,
            ByteBufCodecs.BOOL, BookmarksPayload::editable,
            Entry.CODEC.apply(ByteBufCodecs.list(64)), BookmarksPayload::entries,
            ByteBufCodecs.stringUtf8(128), BookmarksPayload::message,
            BookmarksPayload::new
    );
}

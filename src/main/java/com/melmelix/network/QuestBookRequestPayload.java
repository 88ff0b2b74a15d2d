/*
 * Asks the other side to send quest-book state. The unit codec writes no bytes and decodes to the
 * shared INSTANCE, so only the payload type identifies the request. The record has no fields, so
 * every instance is equal to INSTANCE.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Request for the quest book state. Unit codec: the request carries no fields.
 */
public record QuestBookRequestPayload() implements CustomPacketPayload {
    public static final QuestBookRequestPayload INSTANCE = new QuestBookRequestPayload();

    public static final Type<QuestBookRequestPayload> TYPE = new Type<>(MelmeLixMod.id("quest_book_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, QuestBookRequestPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

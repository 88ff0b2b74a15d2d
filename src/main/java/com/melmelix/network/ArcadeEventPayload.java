/*
 * Reports one arcade game event as a game name, an event name, an integer value and a short text
 * under the arcade_event id.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A named event of an arcade game, with a value and a short text. */
public record ArcadeEventPayload(String game, String event, int value, String text)
        implements CustomPacketPayload {

    /**
     * Longest text, in characters, that the codec accepts.
     */
    public static final int MAX_TEXT = 32;

    public static final Type<ArcadeEventPayload> TYPE =
            new Type<>(MelmeLixMod.id("arcade_event"));

    /**
     * The game and event names are capped at 64 characters and the text at MAX_TEXT. Writing a
     * longer string fails rather than truncating, so senders must shorten text first.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArcadeEventPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(64), ArcadeEventPayload::game,
                    ByteBufCodecs.stringUtf8(64), ArcadeEventPayload::event,
                    ByteBufCodecs.VAR_INT, ArcadeEventPayload::value,
                    ByteBufCodecs.stringUtf8(MAX_TEXT), ArcadeEventPayload::text,
                    ArcadeEventPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

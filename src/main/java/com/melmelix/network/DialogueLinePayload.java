/*
 * Carries one dialogue line, made of a speaker component, a text component and a display duration
 * in ticks, encoded in that order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A single spoken line: speaker, text and how many ticks it is shown. */
public record DialogueLinePayload(Component speaker, Component line, int ticks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DialogueLinePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("dialogue_line"));

    /**
     * Both components use the trusted codec, followed by ticks as a VarInt. ticks is not bounded,
     * so zero or a negative value round-trips unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DialogueLinePayload> CODEC = StreamCodec.composite(
            ComponentSerialization.TRUSTED_STREAM_CODEC, DialogueLinePayload::speaker,
            ComponentSerialization.TRUSTED_STREAM_CODEC, DialogueLinePayload::line,
            ByteBufCodecs.VAR_INT, DialogueLinePayload::ticks,
            DialogueLinePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

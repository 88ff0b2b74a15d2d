package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Opens or advances the dialogue screen for an entity speaking to the player.
 *
 * @param entityId    the entity being spoken to
 * @param speaker     the speaker's name
 * @param line        the line shown
 * @param options     the replies the player can pick, in display order
 * @param closeAfter  the option that ends the conversation
 * @param unskippable whether the line may not be skipped
 */
public record DialoguePayload(int entityId,
                              Component speaker,
                              Component line,
                              List<Component> options,
                              int closeAfter,
                              boolean unskippable) implements CustomPacketPayload {

    /** The common case: a skippable line. */
    public DialoguePayload(int entityId, Component speaker, Component line,
                           List<Component> options, int closeAfter) {
        // Defaults unskippable to false.
        this(entityId, speaker, line, options, closeAfter, false);
    }

    /**
     * Unique id for the dialogue screen.
     */
    public static final CustomPacketPayload.Type<DialoguePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("dialogue"));

    /**
     * Options use an unbounded list, so their count is limited only by packet size; the list order
     * is the display order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DialoguePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DialoguePayload::entityId,
            ComponentSerialization.TRUSTED_STREAM_CODEC, DialoguePayload::speaker,
            ComponentSerialization.TRUSTED_STREAM_CODEC, DialoguePayload::line,
            ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list()), DialoguePayload::options,
            ByteBufCodecs.VAR_INT, DialoguePayload::closeAfter,
            ByteBufCodecs.BOOL, DialoguePayload::unskippable,
            DialoguePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

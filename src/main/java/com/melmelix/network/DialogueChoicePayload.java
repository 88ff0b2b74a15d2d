/*
 * Holds a dialogue answer as two ints and moves it over the network: TYPE names the payload, and
 * CODEC writes entityId, then option, as VarInts.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The answer picked in a dialogue: the speaking entity {@code entityId} and the chosen option. */
public record DialogueChoicePayload(int entityId, int option) implements CustomPacketPayload {

    /**
     * Unique id for dialogue answers.
     */
    public static final CustomPacketPayload.Type<DialogueChoicePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("dialogue_choice"));

    /**
     * Both sides must keep this field order, because reordering the pairs would decode each value
     * into the other field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DialogueChoicePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DialogueChoicePayload::entityId,
            ByteBufCodecs.VAR_INT, DialogueChoicePayload::option,
            DialogueChoicePayload::new
    );

    /**
     * Returns TYPE, the id the network layer uses to match this payload to its codec and handler.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

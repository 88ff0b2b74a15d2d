/*
 * Carries the id of the entity whose dialogue is being skipped, encoded as one VarInt.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Skip request for the dialogue with the entity {@code entityId}. */
public record DialogueSkipPayload(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DialogueSkipPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("dialogue_skip"));

    /**
     * The id is not checked here; whatever int is sent is decoded as is.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DialogueSkipPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DialogueSkipPayload::entityId,
            DialogueSkipPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

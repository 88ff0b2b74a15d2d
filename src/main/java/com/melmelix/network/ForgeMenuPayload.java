/*
 * Bundles an entity id, a speaker name as a chat Component and a list of ForgeMenu.Offer values
 * into one custom packet payload. CODEC writes and reads them in that order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;
import com.melmelix.forge.ForgeMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Forge menu contents: the entity, its speaker name and the offers. */
public record ForgeMenuPayload(int entityId, Component speaker, List<ForgeMenu.Offer> offers)
        implements CustomPacketPayload {

    public static final Type<ForgeMenuPayload> TYPE = new Type<>(MelmeLixMod.id("forge_menu"));

    /**
     * The offers list is written as a count followed by each offer through
     * ForgeMenu.Offer.STREAM_CODEC. The speaker goes through
     * ComponentSerialization.TRUSTED_STREAM_CODEC, and the entity id is a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ForgeMenuPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ForgeMenuPayload::entityId,
            ComponentSerialization.TRUSTED_STREAM_CODEC, ForgeMenuPayload::speaker,
            ForgeMenu.Offer.STREAM_CODEC.apply(ByteBufCodecs.list()), ForgeMenuPayload::offers,
            ForgeMenuPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends the edition string of a closed newspaper. CODEC writes it with STRING_UTF8, a length
 * prefix followed by the UTF-8 bytes, and rebuilds the record from the decoded string.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The newspaper {@code edition} that was closed. */
public record NewspaperClosedPayload(String edition) implements CustomPacketPayload {

    public static final Type<NewspaperClosedPayload> TYPE = new Type<>(MelmeLixMod.id("newspaper_closed"));

    /**
     * The record has no other fields, so the edition string is the whole payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NewspaperClosedPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NewspaperClosedPayload::edition,
            NewspaperClosedPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

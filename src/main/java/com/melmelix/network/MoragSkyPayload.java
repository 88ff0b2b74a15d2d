/*
 * Sends whether the Morag sky is clear as one boolean under the morag_sky id.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Morag sky state; {@code clear} tells whether the sky is clear. */
public record MoragSkyPayload(boolean clear) implements CustomPacketPayload {
    public static final Type<MoragSkyPayload> TYPE = new Type<>(MelmeLixMod.id("morag_sky"));
    /**
     * The codec has a single boolean component, so the whole payload is one byte on the wire and
     * is read back into the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MoragSkyPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, MoragSkyPayload::clear, MoragSkyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends a screen selector string under the open_screen id. CODEC writes it through STRING_UTF8 and
 * passes the decoded string to the constructor.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Opens a screen; {@code screen} selects which. */
public record OpenScreenPayload(String screen) implements CustomPacketPayload {

    public static final Type<OpenScreenPayload> TYPE = new Type<>(MelmeLixMod.id("open_screen"));

    /**
     * The codec does not check the string against any set of screen names. It carries whatever
     * string was given.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreenPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, OpenScreenPayload::screen, OpenScreenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Asks the client to flash the screen in a colour for a number of ticks. rgb is sent as a fixed
 * four-byte INT, so large colour values never grow to a five-byte VarInt. ticks uses a VarInt,
 * which stays short for small durations.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Flash the screen a colour (rgb) for a number of ticks. */
public record ScreenFlashPayload(int rgb, int ticks) implements CustomPacketPayload {

    public static final Type<ScreenFlashPayload> TYPE = new Type<>(MelmeLixMod.id("screen_flash"));

    /**
     * The order is rgb, then ticks, and the decoder reads them back in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenFlashPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ScreenFlashPayload::rgb,
            ByteBufCodecs.VAR_INT, ScreenFlashPayload::ticks,
            ScreenFlashPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

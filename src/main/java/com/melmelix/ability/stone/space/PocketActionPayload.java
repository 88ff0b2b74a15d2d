package com.melmelix.ability.stone.space;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A click in the pocket menu: the clicked cell, whether it was a right click, and whether
 * shift was held.
 */
public record PocketActionPayload(long cell, boolean right, boolean shift) implements CustomPacketPayload {

    /**
     * Must be registered with the same codec on both sides for the payload to decode.
     */
    public static final Type<PocketActionPayload> TYPE = new Type<>(MelmeLixMod.id("pocket_action"));

    /**
     * Field order in the codec is the wire order; changing it breaks any client or server that
     * still uses the old order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PocketActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, PocketActionPayload::cell,
            ByteBufCodecs.BOOL, PocketActionPayload::right,
            ByteBufCodecs.BOOL, PocketActionPayload::shift,
            PocketActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

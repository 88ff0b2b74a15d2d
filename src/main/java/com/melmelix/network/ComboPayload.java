/*
 * Carries a combo hint state: three ints (keys, index, rival) as VarInts, followed by two booleans
 * (wrong, active), in component order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** State of the combo hint. {@code active=false} clears it. */
public record ComboPayload(int keys, int index, int rival, boolean wrong, boolean active)
        implements CustomPacketPayload {

    public static final Type<ComboPayload> TYPE =
            new Type<>(MelmeLixMod.id("combo"));

    /**
     * The record's declaration order is also the wire order, so reordering either side changes the
     * format. An inactive payload still carries all five fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ComboPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ComboPayload::keys,
            ByteBufCodecs.VAR_INT, ComboPayload::index,
            ByteBufCodecs.VAR_INT, ComboPayload::rival,
            ByteBufCodecs.BOOL, ComboPayload::wrong,
            ByteBufCodecs.BOOL, ComboPayload::active,
            ComboPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

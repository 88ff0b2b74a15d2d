/*
 * Carries one int key code, encoded as a single VarInt through the one-field composite codec.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A key pressed during a combo sequence. */
public record ComboKeyPayload(int key) implements CustomPacketPayload {

    public static final Type<ComboKeyPayload> TYPE =
            new Type<>(MelmeLixMod.id("combo_key"));

    /**
     * The key is not range-checked on encode or decode; any int round-trips, and values 0 to 127
     * take one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ComboKeyPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ComboKeyPayload::key,
                    ComboKeyPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

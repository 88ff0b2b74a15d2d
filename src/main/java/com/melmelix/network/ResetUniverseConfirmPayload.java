/*
 * Sends the yes/no answer to a universe-reset prompt as a single boolean. The composite has one
 * field, so the payload is one byte, read back through the record constructor.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The yes/no answer to a universe reset confirmation. */
public record ResetUniverseConfirmPayload(boolean yes) implements CustomPacketPayload {

    public static final Type<ResetUniverseConfirmPayload> TYPE = new Type<>(MelmeLixMod.id("reset_universe_confirm"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResetUniverseConfirmPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ResetUniverseConfirmPayload::yes,
            ResetUniverseConfirmPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

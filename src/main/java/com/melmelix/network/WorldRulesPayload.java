/*
 * Carries a rule bitmask plus two permission flags; the mask is sent as a variable-length int and
 * each flag as one byte.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The enabled Realm rules as a bitmask, whether the player is privileged, and whether the rules are editable. */
public record WorldRulesPayload(int values, boolean privileged, boolean editable) implements CustomPacketPayload {
    public static final Type<WorldRulesPayload> TYPE = new Type<>(MelmeLixMod.id("world_rules"));
    /**
     * A mask such as 0b101 (5) encodes in one byte, as does any mask below 128, while setting bit
     * 31 makes the int negative and costs five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldRulesPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WorldRulesPayload::values,
            ByteBufCodecs.BOOL, WorldRulesPayload::privileged,
            ByteBufCodecs.BOOL, WorldRulesPayload::editable,
            WorldRulesPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

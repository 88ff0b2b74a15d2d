/*
 * Carries an ability id and a bounded list of sub-menu options, encoded as a variable-length int
 * followed by a length-prefixed list whose entries each use the option type's own stream codec.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.submenu.SubMenuOption;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sub-menu contents. {@code ability} is the numeric ability id; {@code options} holds at most 64 entries. */
public record SubMenuOptionsPayload(int ability, List<SubMenuOption> options) implements CustomPacketPayload {
    public static final Type<SubMenuOptionsPayload> TYPE = new Type<>(MelmeLixMod.id("submenu_options"));
    /**
     * The list codec caps the count at 64, so a list of 65 options fails to encode or decode
     * instead of being cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubMenuOptionsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SubMenuOptionsPayload::ability,
            SubMenuOption.STREAM_CODEC.apply(ByteBufCodecs.list(64)), SubMenuOptionsPayload::options,
            SubMenuOptionsPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

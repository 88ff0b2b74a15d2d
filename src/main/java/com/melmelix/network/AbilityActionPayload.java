/*
 * Carries an ability index and an action code as a custom packet payload under the mod's
 * ability_action id.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An ability index and the action to perform with it. */
public record AbilityActionPayload(int ability, int action) implements CustomPacketPayload {

    public static final Type<AbilityActionPayload> TYPE =
            new Type<>(MelmeLixMod.id("ability_action"));

    /**
     * Both ints go out as VarInts in declaration order and are read back in the same order into
     * the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AbilityActionPayload::ability,
                    ByteBufCodecs.VAR_INT, AbilityActionPayload::action,
                    AbilityActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

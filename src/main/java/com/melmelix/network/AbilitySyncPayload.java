/*
 * Carries an ability index, its state code and a remaining cooldown in ticks as a custom payload
 * under the ability_sync id.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An ability's state and remaining cooldown. */
public record AbilitySyncPayload(int ability, int state, int cooldownTicks) implements CustomPacketPayload {

    public static final Type<AbilitySyncPayload> TYPE =
            new Type<>(MelmeLixMod.id("ability_sync"));

    /**
     * All three values are VarInts in record order. Small non-negative numbers stay short, while
     * negative ones take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilitySyncPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AbilitySyncPayload::ability,
                    ByteBufCodecs.VAR_INT, AbilitySyncPayload::state,
                    ByteBufCodecs.VAR_INT, AbilitySyncPayload::cooldownTicks,
                    AbilitySyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

package com.melmelix.serum.anim;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Tells clients to play a move on an entity. {@code move} is a {@link SoldierMove} ordinal
 * (or -1 for a combat-flag-only update); {@code ticks} is the play length or one of the
 * special values in {@link SoldierAnims}; {@code combat} is the player's combat flag.
 */
public record SoldierAnimPayload(int entityId, int move, int ticks, boolean combat)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SoldierAnimPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("soldier_anim"));

    /**
     * The wire order is entityId, move, ticks, combat, and both sides must agree on it. VAR_INT
     * also carries the negative values: -1 for move, and STOP, IMPACT and LAND_ROLL for ticks.
     * Negative values take the full five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoldierAnimPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SoldierAnimPayload::entityId,
                    ByteBufCodecs.VAR_INT, SoldierAnimPayload::move,
                    ByteBufCodecs.VAR_INT, SoldierAnimPayload::ticks,
                    ByteBufCodecs.BOOL, SoldierAnimPayload::combat,
                    SoldierAnimPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

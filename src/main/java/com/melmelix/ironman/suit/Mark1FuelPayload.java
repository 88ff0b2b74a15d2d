package com.melmelix.ironman.suit;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tiny S2C packet carrying the wearer's fuel level (int) for the client HUD. */
public record Mark1FuelPayload(int fuel) implements CustomPacketPayload {

    /**
     * This id and the "1" registrar version in Mark1Fuel.Registration must match on both sides for
     * the payload to be accepted.
     */
    public static final Type<Mark1FuelPayload> TYPE = new Type<>(MelmeLixMod.id("mark1_fuel"));
    /** Server→client only. */
    public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Mark1FuelPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, Mark1FuelPayload::fuel, Mark1FuelPayload::new);

    /**
     * Returns the shared TYPE so the registered handler in Mark1Fuel picks this payload up.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

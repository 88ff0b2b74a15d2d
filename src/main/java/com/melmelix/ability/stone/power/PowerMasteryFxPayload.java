package com.melmelix.ability.stone.power;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * FX for the Power mastery abilities — one payload, branched by {@link #mode}.
 */
public record PowerMasteryFxPayload(
        int mode, int entityId, double x, double y, double z, float value) implements CustomPacketPayload {
    /** The charge is armed. {@code value}: 1 armed, 0 disarmed; sent to the player and everyone tracking them. */
    public static final int ARMED = 0;
    /** The charge is placed on a body — the burst is a beat away. {@code value}: fuse ticks. */
    public static final int FUSE = 1;
    /** The burst detonates. {@code (x,y,z)} is the impact; {@code value}: power level. */
    public static final int FLASH = 2;
    /**
     * No sender of this mode appears here.
     */
    public static final int RING = 3;

    public static final Type<PowerMasteryFxPayload> TYPE =
            new Type<>(MelmeLixMod.id("power_mastery_fx"));

    /**
     * Field order in the writer and reader must match exactly; adding a field means changing both
     * sides together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PowerMasteryFxPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Mode and entity id are var-ints: small values take one byte, and -1 still
                // encodes.
                buf.writeVarInt(p.mode);
                buf.writeVarInt(p.entityId);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                // Value is a float, so fuse ticks and power level travel as whole numbers in float
                // form.
                buf.writeFloat(p.value);
            },
            buf -> new PowerMasteryFxPayload(buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries one visual-effect command from server to client for the Stormbreaker skills: a mode
 * number choosing the effect, a weapon number, an entity id, a position, a direction vector and
 * one float value. The codec writes and reads these fields in one fixed order, and type() ties
 * each payload to its network id.
 */
package com.melmelix.storm;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server to client presentation commands for the Stormbreaker weapon skills.
 */
public record StormFxPayload(int mode, int weapon, int entity,
                             double x, double y, double z,
                             double dx, double dy, double dz,
                             float value) implements CustomPacketPayload {

    /**
     * Modes travel as plain numbers, so each value must stay distinct and unchanged for sender and
     * receiver to agree on the effect.
     */
    public static final int ARC = 0;
    public static final int SLAM = 1;
    public static final int WALL = 2;
    public static final int CLAP = 3;
    public static final int PILLAR = 4;
    public static final int DOME = 5;
    public static final int POSE = 6;
    public static final int BURST = 7;

    public static final Type<StormFxPayload> TYPE =
            new Type<>(MelmeLixMod.id("storm_fx"));

    /**
     * Writer and reader must keep the same field order and encodings, because changing one field
     * would misalign every read after it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StormFxPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.mode());
                        buf.writeVarInt(p.weapon());
                        buf.writeVarInt(p.entity());
                        buf.writeDouble(p.x());
                        buf.writeDouble(p.y());
                        buf.writeDouble(p.z());
                        buf.writeDouble(p.dx());
                        buf.writeDouble(p.dy());
                        buf.writeDouble(p.dz());
                        buf.writeFloat(p.value());
                    },
                    buf -> new StormFxPayload(
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat())
            );

    /** An effect not tied to an entity. */
    public static StormFxPayload at(int mode, int weapon,
                                    double x, double y, double z,
                                    double dx, double dy, double dz, float value) {
        // The entity id -1 marks that no entity is attached; a negative var-int still encodes,
        // taking five bytes.
        return new StormFxPayload(mode, weapon, -1, x, y, z, dx, dy, dz, value);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Defines the network payload for one god-mode effect cue. It has integer mode constants, a type
 * id, and a stream codec that writes the eight record fields and reads them back in the same
 * order. The factory builds the entity-anchored form.
 */
package com.melmelix.storm.godmode;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One god-mode visual cue sent to clients. {@code mode} selects the effect; the
 * meaning of the remaining fields depends on it.
 */
public record GodFxPayload(int mode, int entity, double x, double y, double z, float value, long seed, int count)
        implements CustomPacketPayload {
    /**
     * Mode numbers go over the wire as plain integers, so sender and receiver must use the same
     * numbering.
     */
    public static final int STATE = 0;
    public static final int ACTIVATE = 1;
    public static final int SKYBOLT = 2;
    public static final int GROUND = 3;
    public static final int BURST = 4;
    public static final int WALLS = 5;
    public static final int RIFT = 6;
    public static final int RIFTBOLT = 7;
    public static final int ROLL = 8;
    public static final int HARNESS = 9;
    public static final int STUN = 10;
    public static final int CLEAVE = 11;

    public static final Type<GodFxPayload> TYPE = new Type<>(MelmeLixMod.id("god_of_thunder_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GodFxPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Write order must match the reader's order exactly. Varints keep small values
                // compact: mode 11 takes a single byte.
                buf.writeVarInt(p.mode);
                buf.writeVarInt(p.entity);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
                buf.writeVarInt(p.count);
            },
            buf -> new GodFxPayload(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.readLong(), buf.readVarInt()));

    /** The common shape: entity-anchored, no world position, no seed or count. */
    public static GodFxPayload of(int mode, int entity, float value) {
        // Position, seed and count are zero-filled, so receivers must not read them for this
        // shape.
        return new GodFxPayload(mode, entity, 0, 0, 0, value, 0, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

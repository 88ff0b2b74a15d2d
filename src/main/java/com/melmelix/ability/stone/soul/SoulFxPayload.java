package com.melmelix.ability.stone.soul;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: one of the Soul's visible effects. {@code kind} selects the effect;
 * {@code a}, {@code b}, {@code ticks} and {@code x,y,z} are its arguments.
 */
public record SoulFxPayload(int kind, int a, int b, int ticks, float x, float y, float z)
        implements CustomPacketPayload {

    /**
     * Effect kinds; the values travel as VarInts and must match the client's handling of each
     * kind.
     */
    public static final int REND = 0;
    public static final int REND_KILL = 1;
    public static final int MARK = 2;
    public static final int BOUND = 3;
    public static final int ECHO = 4;
    public static final int FADE = 5;
    /** GHOST — {@code a} = the bearer's entity id, {@code ticks} = how long the ghost lasts (0 ends it). */
    public static final int GHOST = 6;
    /** REVERT — {@code a} = the bearer's entity id, {@code x,y,z} = where they returned to. */
    public static final int REVERT = 7;
    public static final int PRICE = 8;
    public static final int SUMMON = 9;

    public static final Type<SoulFxPayload> TYPE =
            new Type<>(MelmeLixMod.id("soul_mastery_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoulFxPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Write and read order must match exactly; the codec has no field tags.
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.a);
                        buf.writeVarInt(p.b);
                        buf.writeVarInt(p.ticks);
                        // Positions are sent as floats, so coordinates lose precision far from the
                        // origin.
                        buf.writeFloat(p.x);
                        buf.writeFloat(p.y);
                        buf.writeFloat(p.z);
                    },
                    buf -> new SoulFxPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

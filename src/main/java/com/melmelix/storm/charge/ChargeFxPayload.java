/*
 * Carries one hammer charge effect from server to client in a single record. mode picks which
 * effect it is, and the meaning of the other fields follows from the mode. pose builds the
 * pose-change form, with the pose code in value. packDir, dirX and dirZ fold a horizontal
 * direction into a long field and read it back. CODEC writes and reads the nine fields in a fixed
 * order.
 */
package com.melmelix.storm.charge;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Hammer charge effect payload: {@code mode} selects the effect (a pose change or one of
 * the effect kinds), the other fields carry its entity, position and parameters.
 */
public record ChargeFxPayload(int mode, int entity, double x, double y, double z,
                               float value, long seed, int count, int over) implements CustomPacketPayload {

    /**
     * Values for mode; the client chooses an effect by comparing mode against these.
     */
    public static final int POSE = 0;
    public static final int STRIKE = 1;
    public static final int SLAM = 2;
    public static final int BEAM = 3;
    public static final int SHOCK = 4;
    public static final int WAVE = 5;
    public static final int GIANT_BOLT = 6;
    public static final int BOLT = 7;
    public static final int HIP = 8;
    public static final int CLEAVE = 9;
    public static final int SB = 32;

    /**
     * Pose codes; pose() stores them in the float value field, not in count.
     */
    public static final int POSE_CHARGE = 1, POSE_WINDUP = 2, POSE_STRIKE = 3,
            POSE_SHOCK = 4, POSE_AIM = 5, POSE_LIFT = 6, POSE_CLEAVE = 7;

    /** Packs x and z as float bits into one long: x in the high half, z in the low half. */
    public static long packDir(double x, double z) {
        // The low half is masked because a negative z gives negative int bits, which would
        // otherwise sign-extend and overwrite x. Both values are narrowed to float first, so
        // precision beyond float is lost.
        return ((long) Float.floatToIntBits((float) x) << 32)
                | (Float.floatToIntBits((float) z) & 0xFFFFFFFFL);
    }

    /**
     * The unsigned shift brings the high half down, and the int cast keeps exactly those 32 bits.
     */
    public static double dirX(long packed) { return Float.intBitsToFloat((int) (packed >>> 32)); }

    /**
     * The int cast keeps only the low 32 bits, which hold z.
     */
    public static double dirZ(long packed) { return Float.intBitsToFloat((int) packed); }

    /**
     * The position, seed, count and over fields are all zero in this form.
     */
    public static ChargeFxPayload pose(int entity, int pose) {
        return new ChargeFxPayload(POSE, entity, 0, 0, 0, pose, 0, 0, 0);
    }

    public static final CustomPacketPayload.Type<ChargeFxPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("mjolnir_charge_fx"));

    /**
     * The write order must match the read order field for field; the read side relies on Java
     * evaluating constructor arguments left to right. The four int fields use VarInt, where a
     * negative value takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargeFxPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.mode);
                buf.writeVarInt(p.entity);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.value);
                buf.writeLong(p.seed);
                buf.writeVarInt(p.count);
                buf.writeVarInt(p.over);
            },
            buf -> new ChargeFxPayload(buf.readVarInt(), buf.readVarInt(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readLong(),
                    buf.readVarInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

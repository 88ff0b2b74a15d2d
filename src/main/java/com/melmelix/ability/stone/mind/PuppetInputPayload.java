/*
 * Carries one tick of puppet controls as two move axes, a flag byte and camera angles. The encoder
 * and decoder keep the same field order: forward, strafe, flags, yaw, pitch. Flags are tested bit
 * by bit with has.
 */
package com.melmelix.ability.stone.mind;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;

/** One tick of puppet controls: move axes, a small input bitfield and camera yaw/pitch. */
public record PuppetInputPayload(float forward, float strafe, byte flags, float yaw, float pitch)
        implements CustomPacketPayload {

    /**
     * Each flag is its own bit, so several can be set together; the 0xF mask in sane keeps exactly
     * these four.
     */
    public static final byte JUMP = 0x1;
    public static final byte SNEAK = 0x2;
    public static final byte SPRINT = 0x4;
    public static final byte ATTACK = 0x8;

    /**
     * All-zero input: no movement, no flags, and yaw and pitch of 0.
     */
    public static final PuppetInputPayload NONE = new PuppetInputPayload(0, 0, (byte) 0, 0, 0);

    public static final Type<PuppetInputPayload> TYPE = new Type<>(MelmeLixMod.id("puppet_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PuppetInputPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeFloat(p.forward());
                buf.writeFloat(p.strafe());
                buf.writeByte(p.flags());
                buf.writeFloat(p.yaw());
                buf.writeFloat(p.pitch());
            },
            buf -> new PuppetInputPayload(buf.readFloat(), buf.readFloat(), buf.readByte(), buf.readFloat(), buf.readFloat()));

    /**
     * True if any bit of the given flag is set; for flags 0x9, JUMP and ATTACK test true and SNEAK
     * tests false.
     */
    public boolean has(byte flag) {
        return (flags & flag) != 0;
    }

    /** Sanitized copy: clamped axes, masked known bits only, finite angles. */
    public PuppetInputPayload sane() {
        // Mth.wrapDegrees folds yaw into -180..180, so 370 becomes 10. A NaN or infinite angle
        // becomes 0 instead of being passed on.
        return new PuppetInputPayload(
                clamp(forward), clamp(strafe), (byte) (flags & 0xF),
                Float.isFinite(yaw) ? Mth.wrapDegrees(yaw) : 0,
                Float.isFinite(pitch) ? Mth.clamp(pitch, -90f, 90f) : 0);
    }

    /**
     * Shared by both axes: a non-finite value gives 0, otherwise the value is limited to -1..1, so
     * 1.7 becomes 1.
     */
    private static float clamp(float v) {
        return Float.isFinite(v) ? Mth.clamp(v, -1f, 1f) : 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * An immutable record of what the belt stores, with a Codec for saving and a StreamCodec for
 * network sync. Every field in the Codec is optional, so missing keys load as 0 or false. Each
 * with method returns a new record and leaves the original unchanged. The compact constructor
 * clamps both disc counts to 0..64 on every path, decoding included.
 */
package com.melmelix.quantum.belt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Everything the belt remembers, stored on the stack itself as a data
 * component: the loaded disc counts and the belt's switches.
 */
public record BeltState(int red, int blue, boolean suited, boolean regulatorOff, boolean resizing, boolean shotGrow) {

    /**
     * No discs and every switch off.
     */
    public static final BeltState EMPTY = new BeltState(0, 0, false, false, false);

    /** Five-argument form, with {@code shotGrow} off. */
    public BeltState(int red, int blue, boolean suited, boolean regulatorOff, boolean resizing) {
        // Lets callers that don't care about shotGrow leave it false.
        this(red, blue, suited, regulatorOff, resizing, false);
    }

    /**
     * Stored keys are snake_case, and each one falls back to 0 or false when absent.
     */
    public static final Codec<BeltState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("red", 0).forGetter(BeltState::red),
            Codec.INT.optionalFieldOf("blue", 0).forGetter(BeltState::blue),
            Codec.BOOL.optionalFieldOf("suited", false).forGetter(BeltState::suited),
            Codec.BOOL.optionalFieldOf("regulator_off", false).forGetter(BeltState::regulatorOff),
            Codec.BOOL.optionalFieldOf("resizing", false).forGetter(BeltState::resizing),
            Codec.BOOL.optionalFieldOf("shot_grow", false).forGetter(BeltState::shotGrow))
            .apply(i, BeltState::new));

    /**
     * Field order must match the six-argument constructor; disc counts go as variable-length ints.
     */
    public static final StreamCodec<ByteBuf, BeltState> STREAM = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BeltState::red,
            ByteBufCodecs.VAR_INT, BeltState::blue,
            ByteBufCodecs.BOOL, BeltState::suited,
            ByteBufCodecs.BOOL, BeltState::regulatorOff,
            ByteBufCodecs.BOOL, BeltState::resizing,
            ByteBufCodecs.BOOL, BeltState::shotGrow,
            BeltState::new);

    /** Disc counts are clamped to 0..64. */
    public BeltState {
        // For example, a red count of -3 becomes 0, and 100 becomes 64.
        red = Math.max(0, Math.min(64, red));
        blue = Math.max(0, Math.min(64, blue));
    }

    public int discs(boolean isRed) {
        return isRed ? red : blue;
    }

    /**
     * The new count passes through the clamp, so withDiscs(true, 70) gives a red count of 64.
     */
    public BeltState withDiscs(boolean isRed, int n) {
        return isRed
                ? new BeltState(n, blue, suited, regulatorOff, resizing, shotGrow)
                : new BeltState(red, n, suited, regulatorOff, resizing, shotGrow);
    }

    /** Taking the suit off also switches resizing off. */
    public BeltState withSuited(boolean on) {
        // For example, suited with resizing on becomes resizing off when on is false; putting the
        // suit back on keeps resizing as it was.
        return new BeltState(red, blue, on, regulatorOff, on && resizing, shotGrow);
    }

    public BeltState withRegulatorOff(boolean off) {
        return new BeltState(red, blue, suited, off, resizing, shotGrow);
    }

    public BeltState withResizing(boolean on) {
        return new BeltState(red, blue, suited, regulatorOff, on, shotGrow);
    }

    public BeltState withShotGrow(boolean grow) {
        return new BeltState(red, blue, suited, regulatorOff, resizing, grow);
    }
}

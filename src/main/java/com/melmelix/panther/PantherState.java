package com.melmelix.panther;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The Panther suit's data-component payload — saved and synced to clients.
 *
 * <ul>
 *   <li>{@link #suited} — whether the suit is on.
 *   <li>{@link #variant} — {@link #PLAYER} or {@link #TCHAKA}.
 *   <li>{@link #locked} — a locked suit stays on.
 *   <li>{@link #wear} and {@link #regrowing} — the suit's wear, never negative, and whether it is regrowing.
 * </ul>
 */
public record PantherState(boolean suited, int variant, boolean locked, int wear, boolean regrowing) {

    public static final int PLAYER = 0;
    public static final int TCHAKA = 1;

    /**
     * The default, unsuited state.
     */
    public static final PantherState EMPTY = new PantherState(false, PLAYER, false);

    /**
     * Every field is optional, so saved data missing a key decodes to the default rather than
     * failing.
     */
    public static final Codec<PantherState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("suited", false).forGetter(PantherState::suited),
            Codec.INT.optionalFieldOf("variant", PLAYER).forGetter(PantherState::variant),
            Codec.BOOL.optionalFieldOf("locked", false).forGetter(PantherState::locked),
            Codec.INT.optionalFieldOf("wear", 0).forGetter(PantherState::wear),
            Codec.BOOL.optionalFieldOf("regrowing", false).forGetter(PantherState::regrowing))
        .apply(i, (suited, variant, locked, wear, regrowing) -> new PantherState(suited, variant, locked, wear, regrowing)));

    /**
     * Field order here is the wire order; it must stay the same on both ends.
     */
    public static final StreamCodec<ByteBuf, PantherState> STREAM = StreamCodec.composite(
        ByteBufCodecs.BOOL, PantherState::suited,
        ByteBufCodecs.VAR_INT, PantherState::variant,
        ByteBufCodecs.BOOL, PantherState::locked,
        ByteBufCodecs.VAR_INT, PantherState::wear,
        ByteBufCodecs.BOOL, PantherState::regrowing,
        PantherState::new);

    /**
     * Defaults {@code wear = 0, regrowing = false}.
     */
    public PantherState(boolean suited, int variant, boolean locked) {
        this(suited, variant, locked, 0, false);
    }

    /**
     * Unknown variants fall back to {@link #PLAYER}; wear never goes negative.
     */
    public PantherState {
        // Any value other than TCHAKA, negative or large, becomes PLAYER, so other code sees only
        // the two known variants.
        variant = variant == TCHAKA ? TCHAKA : PLAYER;
        // Applies to every construction path, codecs included, so wear -5 is stored as 0.
        wear = Math.max(0, wear);
    }

    public PantherState withSuited(boolean on) {
        // A locked suit stays on, so withSuited(false) on it keeps it suited.
        return new PantherState(on || locked, variant, locked, wear, regrowing);
    }

    /**
     * Goes through the compact constructor, so a negative newWear becomes 0.
     */
    public PantherState withWear(int newWear, boolean nowRegrowing) {
        return new PantherState(suited, variant, locked, newWear, nowRegrowing);
    }
}

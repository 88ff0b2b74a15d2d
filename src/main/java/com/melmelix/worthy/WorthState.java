package com.melmelix.worthy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The complete worthiness ledger.
 *
 * @param points The worthiness points
 * @param gains The lifetime points gained
 * @param adjust The administrator's offset
 * @param floor The floor value
 * @param ver The stored format version
 * @param relics The relic ledger, one bit per relic
 */
public record WorthState(int points, int gains, int adjust, int floor, int ver, int relics) {

    /** The current format version. */
    public static final int VERSION = 239;

    /** A created player, not yet weighed. */
    public static final WorthState NONE = new WorthState(0, 0, 0, 0, 0, 0);

    /**
     * Every field is optional and falls back to 0, so a missing or partial tag decodes to NONE's
     * values, with ver 0 rather than VERSION.
     */
    public static final Codec<WorthState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("points", 0).forGetter(WorthState::points),
            Codec.INT.optionalFieldOf("gains", 0).forGetter(WorthState::gains),
            Codec.INT.optionalFieldOf("adjust", 0).forGetter(WorthState::adjust),
            Codec.INT.optionalFieldOf("floor", 0).forGetter(WorthState::floor),
            Codec.INT.optionalFieldOf("ver", 0).forGetter(WorthState::ver),
            Codec.INT.optionalFieldOf("relics", 0).forGetter(WorthState::relics)
    ).apply(i, WorthState::new));

    /**
     * Records are immutable; each with-method copies the other five fields unchanged.
     */
    public WorthState withPoints(int points) {
        return new WorthState(points, this.gains, this.adjust, this.floor, this.ver, this.relics);
    }

    public WorthState withGains(int gains) {
        return new WorthState(this.points, gains, this.adjust, this.floor, this.ver, this.relics);
    }

    public WorthState withAdjust(int adjust) {
        return new WorthState(this.points, this.gains, adjust, this.floor, this.ver, this.relics);
    }

    public WorthState withFloor(int floor) {
        return new WorthState(this.points, this.gains, this.adjust, floor, this.ver, this.relics);
    }

    public WorthState withVer(int ver) {
        return new WorthState(this.points, this.gains, this.adjust, this.floor, ver, this.relics);
    }

    public WorthState withRelics(int relics) {
        return new WorthState(this.points, this.gains, this.adjust, this.floor, this.ver, relics);
    }

    /** The number of relics held (the low six bits of the ledger), never which ones. */
    public int relicCount() {
        // Only bits 0 to 5 count; higher bits in relics are kept but ignored here. For example,
        // 0b1000101 counts 2.
        return Integer.bitCount(this.relics & 0x3f);
    }
}

package com.melmelix.ironman.design;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One player's research state — the per-category tiers plus the suit-mark track.
 *
 * <p>Marks are bit sets, not levels: a mark is unlocked, built, or neither.
 *
 * <p>Immutable; every change returns a new instance.
 */
public final class PlayerResearch implements DesignRules.Researched {

    /**
     * The empty state still reports mark 2 as unlocked, because the constructor forces that bit
     * on.
     */
    public static final PlayerResearch NONE = new PlayerResearch(Map.of(), 0, 0);

    private final Map<String, Integer> tiers;
    private final int unlockedMarks;
    private final int builtMarks;

    public PlayerResearch(Map<String, Integer> tiers, int unlockedMarks, int builtMarks) {
        // Copied into a TreeMap so iteration order is sorted by id, which makes equals, hashCode
        // and the wire order independent of the caller's map.
        this.tiers = Collections.unmodifiableMap(new TreeMap<>(tiers));
        // mark 2 is always unlocked
        this.unlockedMarks = unlockedMarks | 1 << 2;
        this.builtMarks = builtMarks;
    }

    @Override
    public int tier(String attachmentId) {
        return tiers.getOrDefault(attachmentId, 0);
    }

    public int tier(Fitting fitting) {
        return tier(fitting.id());
    }

    /** The whole tier map. Read-only. */
    public Map<String, Integer> tiers() {
        return tiers;
    }

    public boolean allows(AttachmentFit fit) {
        return tier(fit.id()) >= fit.tier();
    }

    public boolean unlocked(int mark) {
        // Only marks 2 to 7 can report unlocked, even if a higher bit is set through withUnlocked.
        return mark >= 2 && mark <= 7 && (unlockedMarks & 1 << mark) != 0;
    }

    /** Whether this mark has been built. */
    public boolean built(int mark) {
        // The bound keeps the shift inside an int, since a shift by 32 or more wraps around in
        // Java.
        return mark >= 1 && mark <= 31 && (builtMarks & 1 << mark) != 0;
    }

    /** The highest mark built, or 0 when none is. */
    public int highestBuilt() {
        // Scans from the top so the first hit is the highest; for example, a mask of 0b1010 gives
        // 3.
        for (int m = 31; m >= 1; m--) if (built(m)) return m;
        return 0;
    }

    public int unlockedMask() { return unlockedMarks; }
    public int builtMask() { return builtMarks; }

    /**
     * The next research step on one category and what it costs — null when maxed
     * or when its prerequisite mark is not built yet.
     */
    public Research nextResearch(Fitting f) {
        // A category absent from the map counts as tier 0, so its next step is tier 1.
        int next = tier(f) + 1;
        if (next > f.maxTier()) return null;
        Research r = f.research(next);
        // A prerequisite of 0 means no mark is needed.
        return (r.prerequisiteMark() == 0 || built(r.prerequisiteMark())) ? r : null;
    }

    /**
     * The first reason the next step on {@code f} cannot be taken, or null when it can
     * be.
     */
    public String blocked(Fitting f) {
        int next = tier(f) + 1;
        if (next > f.maxTier()) return "maxed";
        Research r = f.research(next);
        // Keeps the same checks as nextResearch, so a null here means nextResearch returns a step.
        return (r.prerequisiteMark() == 0 || built(r.prerequisiteMark())) ? null : "prerequisite";
    }

    public PlayerResearch withTier(String attachmentId, int tier) {
        Map<String, Integer> t = new TreeMap<>(tiers);
        // Any tier value is stored unchecked, including values above maxTier or below 0.
        t.put(attachmentId, tier);
        return new PlayerResearch(t, unlockedMarks, builtMarks);
    }

    public PlayerResearch withUnlocked(int mark) {
        // Accepts marks 1 to 31, wider than the 2 to 7 window that unlocked reports.
        return mark < 1 || mark > 31 ? this
                : new PlayerResearch(tiers, unlockedMarks | 1 << mark, builtMarks);
    }

    /** Marks a mark built and unlocks the one after it, up to mark 7. */
    public PlayerResearch withBuilt(int mark) {
        if (mark < 1 || mark > 31) return this;
        int unlocked = unlockedMarks;
        // Building mark 7 or higher unlocks nothing further, since the next mark would be past 7.
        if (mark + 1 <= 7) unlocked |= 1 << (mark + 1);
        return new PlayerResearch(tiers, unlocked, builtMarks | 1 << mark);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayerResearch r && tiers.equals(r.tiers)
                && unlockedMarks == r.unlockedMarks && builtMarks == r.builtMarks;
    }

    @Override
    public int hashCode() {
        // Matches equals because it uses the same three fields.
        return tiers.hashCode() * 31 + unlockedMarks * 7 + builtMarks;
    }

    @Override
    public String toString() {
        return "PlayerResearch" + tiers + " unlocked=" + Integer.toBinaryString(unlockedMarks)
                + " built=" + Integer.toBinaryString(builtMarks);
    }

    /** Carries exactly this state across the wire. */
    public static final StreamCodec<FriendlyByteBuf, PlayerResearch> STREAM = StreamCodec.of(
            (buf, r) -> {
                buf.writeVarInt(r.tiers.size());
                // Ids longer than 64 characters cannot be written by writeUtf with this limit.
                r.tiers.forEach((id, t) -> { buf.writeUtf(id, 64); buf.writeVarInt(t); });
                buf.writeVarInt(r.unlockedMarks);
                buf.writeVarInt(r.builtMarks);
            },
            buf -> {
                int n = buf.readVarInt();
                Map<String, Integer> t = new TreeMap<>();
                for (int i = 0; i < n; i++) t.put(buf.readUtf(64), buf.readVarInt());
                // Java evaluates arguments left to right, so the unlocked mask is read before the
                // built mask, matching the write order.
                return new PlayerResearch(t, buf.readVarInt(), buf.readVarInt());
            });
}

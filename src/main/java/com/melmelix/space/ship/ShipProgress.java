package com.melmelix.space.ship;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Which ship tiers the player has flown.
 *
 * <p>A bit per tier, kept under the player's {@code PlayerPersisted} compound. A tier can be
 * printed once the tier before it has been flown.</p>
 */
public final class ShipProgress {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String KEY = "melmelix_ships_flown";

    private ShipProgress() {
    }

    private static CompoundTag persisted(Player p) {
        CompoundTag data = p.getPersistentData();
        // The compound is created on first use, so later writes land in stored data rather than a
        // detached tag.
        if (!data.contains(PERSISTED)) data.put(PERSISTED, new CompoundTag());
        return data.getCompound(PERSISTED);
    }

    public static boolean flown(Player p, ShipTier tier) {
        // Bit n marks tier ordinal n. An int holds at most 32 tiers.
        return (persisted(p).getInt(KEY) & (1 << tier.ordinal())) != 0;
    }

    /** Mark the tier as flown. True only the first time. */
    public static boolean grant(ServerPlayer p, ShipTier tier) {
        CompoundTag t = persisted(p);
        int bits = t.getInt(KEY);
        int bit = 1 << tier.ordinal();
        // A tier already flown leaves the data untouched and returns false.
        if ((bits & bit) != 0) return false;
        t.putInt(KEY, bits | bit);
        return true;
    }

    /** Whether the player has flown the previous tier, or is in creative, or there is none. */
    public static boolean canPrint(Player p, ShipTier tier) {
        ShipTier prev = tier.previous();
        // Creative players with instabuild skip the requirement.
        return prev == null || p.getAbilities().instabuild || flown(p, prev);
    }

    /** What the player needs to fly first, or {@code null} if they may print it. */
    public static ShipTier needs(Player p, ShipTier tier) {
        return canPrint(p, tier) ? null : tier.previous();
    }
}

package com.melmelix.hydra;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.slf4j.Logger;

/**
 * The End's dragon-fight state, read and written through plain reflection.
 *
 * <p>Lets a summoned dragon be adopted as the fight's dragon. Fields are looked
 * up once; if one is missing, a warning is logged once, reads fall back to
 * defaults and {@link #adopt} declines.
 */
final class EndFightAccess {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static Field dragonUUID;
    private static Field dragonKilled;
    private static Field respawnStage;
    private static Field origin;
    private static boolean looked;
    private static boolean warned;

    private EndFightAccess() {}

    /**
     * Lookup runs at most once, whether or not it succeeds; a missing field stays null from then
     * on, with no retry.
     */
    private static void look() {
        if (looked) return;
        looked = true;
        dragonUUID = field("dragonUUID");
        dragonKilled = field("dragonKilled");
        respawnStage = field("respawnStage");
        origin = field("origin");
    }

    private static Field field(String name) {
        try {
            Field f = EndDragonFight.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            // Only the first missing field is named in the log, even if several are missing.
            if (!warned) {
                warned = true;
                LOGGER.warn("Infinity Bound: the End's dragon fight has no field {} here; "
                        + "the Red Skull's dragon won't be adopted by it (the End's own state is left alone)", name);
            }
            return null;
        }
    }

    static UUID dragon(EndDragonFight fight) {
        look();
        try {
            return fight == null || dragonUUID == null ? null : (UUID) dragonUUID.get(fight);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether the fight has a dragon that has not been killed. */
    static boolean alive(EndDragonFight fight) {
        look();
        try {
            // A fight with no dragon UUID counts as having no live dragon, whatever the killed
            // flag says.
            return fight != null && dragonKilled != null && dragonUUID != null
                    && dragonUUID.get(fight) != null && !dragonKilled.getBoolean(fight);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether a dragon respawn sequence is in progress. */
    static boolean respawning(EndDragonFight fight) {
        look();
        try {
            return fight != null && respawnStage != null && respawnStage.get(fight) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    static BlockPos origin(EndDragonFight fight) {
        look();
        try {
            Object o = fight == null || origin == null ? null : origin.get(fight);
            // Anything that is not a BlockPos, null included, reads as the world origin.
            return o instanceof BlockPos b ? b : BlockPos.ZERO;
        } catch (Throwable t) {
            return BlockPos.ZERO;
        }
    }

    /**
     * Stamp THIS dragon as the fight's current dragon and mark it not killed.
     * Best-effort: returns {@code false} if a field is missing here, and rolls
     * back a failed write — never a crash.
     */
    static boolean adopt(EndDragonFight fight, EnderDragon dragon) {
        look();
        // Both fields are needed to claim the fight; without them nothing is written.
        if (fight == null || dragonUUID == null || dragonKilled == null) return false;
        try {
            Object was = dragonUUID.get(fight);
            boolean killed = dragonKilled.getBoolean(fight);
            // The old values are read first so a failed write can put them back.
            try {
                dragonUUID.set(fight, dragon.getUUID());
                dragonKilled.setBoolean(fight, false);
            } catch (Throwable t) {
                // Roll back a partial write rather than leave the fight half-claimed.
                dragonUUID.set(fight, was);
                dragonKilled.setBoolean(fight, killed);
                return false;
            }
            // The fight is already claimed at this point, so failing to link the dragon back to it
            // still counts as adopted.
            try { dragon.setDragonFight(fight); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

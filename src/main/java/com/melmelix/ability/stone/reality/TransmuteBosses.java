package com.melmelix.ability.stone.reality;

import com.melmelix.hydra.SkullDragonFight;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.slf4j.Logger;

/**
 * Boss-specific rules for transmutation: when a boss may not be taken, and
 * keeping a transmuted Ender Dragon tied to the End's dragon fight.
 */
final class TransmuteBosses {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TransmuteBosses() {
    }

    /**
     * Whether a boss is in a state that must not be interrupted: dying, a
     * warden digging or emerging, or a dragon that is dying, taking part in a
     * skull dragon fight, or whose End fight is respawning.
     */
    static boolean busy(LivingEntity boss) {
        // deathTime is checked as well because it can be above zero while the boss is still
        // counted as alive.
        if (!boss.isAlive() || boss.isDeadOrDying() || boss.deathTime > 0) {
            return true;
        }
        if (boss instanceof Warden w) {
            return w.hasPose(Pose.DIGGING) || w.hasPose(Pose.EMERGING);
        }
        if (boss instanceof EnderDragon d) {
            if (d.dragonDeathTime > 0) {
                return true;
            }
            // Any engaged skull dragon fight blocks every Ender Dragon, not only the one in that
            // fight.
            if (SkullDragonFight.engaged()) {
                return true;
            }
            return d.level() instanceof ServerLevel sl
                    && sl.getDragonFight() != null && respawning(sl.getDragonFight());
        }
        return false;
    }

    static void remember(EnderDragon d, CompoundTag data) {
        data.putBoolean("dragon", true);
        try {
            // If the origin cannot be read, BlockPos.ZERO is stored so relink always finds an
            // "origin" key.
            data.putLong("origin", d.getFightOrigin().asLong());
        } catch (Throwable t) {
            data.putLong("origin", BlockPos.ZERO.asLong());
        }
    }

    /**
     * Restores the dragon's stored fight origin and links it to the level's
     * dragon fight, if there is one.
     */
    static void relink(ServerLevel level, EnderDragon d, CompoundTag data) {
        EndDragonFight fight = level.getDragonFight();
        try {
            if (data.contains("origin")) {
                d.setFightOrigin(BlockPos.of(data.getLong("origin")));
            }
            if (fight != null) {
                d.setDragonFight(fight);
            }
        } catch (Throwable ignored) {
            // Best effort; the dragon is left as it is.
        }
    }

    /** Reflected fields of EndDragonFight, looked up once. */
    private static Field seen;
    private static Field dragonUUID;
    private static boolean looked;

    /**
     * Resets the fight's dragon-seen timer while the given dragon is still the
     * fight's dragon.
     */
    static void holdFight(ServerLevel level, UUID dragon) {
        EndDragonFight fight = level.getDragonFight();
        if (fight == null || dragon == null) {
            return;
        }
        look();
        if (seen == null || dragonUUID == null) {
            return;
        }
        try {
            // Only the fight's own dragon is held; if the fight has moved to another dragon UUID
            // the timer is left to run.
            if (dragon.equals(dragonUUID.get(fight))) {
                // Clearing the dragon-seen counter keeps the fight from treating the dragon as
                // lost while it is transmuted.
                seen.setInt(fight, 0);
            }
        } catch (Throwable ignored) {
            // Best effort; the fight is left untouched.
        }
    }

    /** Whether the End fight is in a respawn sequence. */
    private static boolean respawning(EndDragonFight fight) {
        try {
            // Looked up on every call, unlike the fields cached in look; any failure counts as not
            // respawning.
            Field f = EndDragonFight.class.getDeclaredField("respawnStage");
            f.setAccessible(true);
            return f.get(fight) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void look() {
        if (looked) {
            return;
        }
        // Set before the lookup so a failed reflection is tried only once, after which both fields
        // stay null and holdFight does nothing.
        looked = true;
        try {
            seen = EndDragonFight.class.getDeclaredField("ticksSinceDragonSeen");
            seen.setAccessible(true);
            dragonUUID = EndDragonFight.class.getDeclaredField("dragonUUID");
            dragonUUID.setAccessible(true);
        } catch (Throwable t) {
            seen = null;
            dragonUUID = null;
            LOGGER.warn("Infinity Bound: the End's dragon fight has no field ticksSinceDragonSeen/dragonUUID here; a transmuted dragon relies on its short time alone");
        }
    }
}

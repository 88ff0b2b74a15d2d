package com.melmelix.ironman.suitfx.hud;

import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.ironman.suitfx.mask.Faceplate;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * The halo HUD passive: the gate that decides whether a player's suit may scan or assist, its
 * tiers, and the tuning constants shared by {@link HaloScan} and {@link HaloTargeting}.
 */
public final class HaloHud {

    /**
     * Used both as the passive key for has() and as the key for the halo's tier.
     */
    public static final String ID = Passive.HALO_HUD.id();

    /** Scan range, in blocks. */
    public static final double RANGE = 100.0;
    /** The scan cone, in degrees. */
    public static final double CONE_DEGREES = 14.0;
    /**
     * Precomputed so cone tests compare a dot product of unit vectors against this cosine instead
     * of taking an arc-cosine each time.
     */
    public static final double CONE_COS = Math.cos(Math.toRadians(CONE_DEGREES));
    /** Range for keeping a held target: {@link #RANGE} plus 15%. */
    public static final double KEEP_RANGE = RANGE * 1.15;

    /** Ticks needed to lock. */
    public static final int LOCK_TICKS = 15;
    /** Ticks a lock survives without line of sight before it breaks. */
    public static final int LOCK_BLIND_TICKS = LOCK_TICKS * 4;
    /** Beyond this a target cannot be locked. */
    public static final double LOCK_RANGE = 128.0;
    /** Smoothing factor for following the aim point. */
    public static final float FOLLOW = 0.22F;
    /** Maximum turn per tick, in degrees. */
    public static final float NUDGE_DEGREES = 12.0F;
    /** Maximum aim error in degrees, indexed by tier. */
    public static final double[] AIM_ERROR_DEGREES = {0.0, 1.2, 1.2, 0.0};

    /** Minimum tier for aim assist. */
    public static final int ASSIST_TIER = 2;

    /** Minimum tier that holds a lock. */
    public static final int LOCK_TIER = 3;

    /** Lock-on colour (RGB). */
    public static final int LOCK_RED = 0xFF3B3B;

    /** Scope zoom factor. */
    public static final float ZOOM = 0.75F;

    /** Ticks between scan queries. */
    public static final int QUERY_EVERY = 5;
    /** Minimum ticks between scan replies to one player. */
    public static final int SERVER_MIN_GAP = 4;

    private HaloHud() {
    }

    /**
     * The worn suit if it has the halo, is active, is not offline and the faceplate is closed;
     * empty for a null, dead or spectating player.
     */
    public static Optional<SuitRuntime.WornSuit> suit(Player player) {
        // Checked before the suit lookup so a null, spectating or dead player never reaches
        // SuitRuntime or the hooks.
        if (player == null || player.isSpectator() || !player.isAlive()) {
            return Optional.empty();
        }
        // Every halo ability goes through this one filter, so opening the faceplate or going
        // offline switches off scan, assist, lock and diagnostics together.
        return SuitRuntime.worn(player).filter(s ->
                s.has(ID)
                        && s.active()
                        && !iced(player)
                        && !Faceplate.open(player));
    }

    /**
     * The tier of the worn halo, or 0.
     */
    public static int tier(Player player) {
        // A player without a usable halo reports tier 0, which is below both ASSIST_TIER and
        // LOCK_TIER.
        return suit(player).map(s -> s.tier(ID)).orElse(0);
    }

    /**
     * Tier 2 and up: aim assist.
     */
    public static boolean canAssist(Player player) {
        return tier(player) >= ASSIST_TIER;
    }

    /**
     * Tier 3 and up: the lock holds.
     */
    public static boolean holdsLock(Player player) {
        return tier(player) >= LOCK_TIER;
    }

    /**
     * Whether the suit has system diagnostics, behind the same gate as the halo.
     */
    public static boolean diagnostics(Player player) {
        // Diagnostics need the same closed faceplate and active suit as the halo, plus the
        // SYSTEM_DIAGNOSTICS passive.
        return suit(player).map(s ->
                s.has(Passive.SYSTEM_DIAGNOSTICS)).orElse(false);
    }

    /**
     * Whether the halo is usable right now.
     */
    public static boolean active(Player player) {
        return suit(player).isPresent();
    }

    /**
     * Whether the suit is offline; false if the hook throws.
     */
    public static boolean iced(Player player) {
        // The hook is settable from outside; a throwing hook is treated as online so a fault there
        // does not disable the halo.
        try {
            return SuitFxHooks.offline.test(player);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether an entity may be scanned: alive, not spectating, visible to the scanner, not the
     * scanner itself and not an armour stand.
     */
    public static boolean scannable(Player scanner, LivingEntity e) {
        // Armour stands are living entities, so they are excluded explicitly.
        return e != null
                && e != scanner
                && e.isAlive()
                && !e.isSpectator()
                && !e.isInvisibleTo(scanner)
                && !(e instanceof ArmorStand);
    }
}

package com.melmelix.ironman.fab.client;

import com.melmelix.ironman.fab.FabOptions;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.quantum.belt.client.AntSuitRender;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client registry of who is suiting up right now, and whether a wearer's body should be hidden.
 */
public final class SuitHides {

    private SuitHides() {}

    /**
     * Each value is the wall-clock millisecond of the latest note. Concurrent maps are used
     * because the maps may be read and written from different threads.
     */
    private static final java.util.Map<UUID, Long> SUITING_UP = new java.util.concurrent.ConcurrentHashMap<>();
    /** The yaw recorded with each wearer's latest suit-up note. */
    private static final java.util.Map<UUID, Float> FACING = new java.util.concurrent.ConcurrentHashMap<>();

    /** The assembly gantry each wearer suits up in, held weakly. */
    private static final java.util.Map<UUID,
            java.lang.ref.WeakReference<SuitAssemblyGantryBlockEntity>> GANTRY = new java.util.concurrent.ConcurrentHashMap<>();

    static void noteSuitUp(UUID player, float currentYaw, SuitAssemblyGantryBlockEntity gantry) {
        if (player == null) return;
        SUITING_UP.put(player, System.currentTimeMillis());
        FACING.put(player, currentYaw);
        // Re-point the weak reference whenever the gantry changed.
        java.lang.ref.WeakReference<SuitAssemblyGantryBlockEntity> cur = GANTRY.get(player);
        // The gantry is held only weakly, so these maps never keep a removed block entity alive.
        if (cur == null || cur.get() != gantry) GANTRY.put(player, new java.lang.ref.WeakReference<>(gantry));
    }

    /** The gantry a wearer is using right now, or null when gone or removed. */
    static SuitAssemblyGantryBlockEntity gantry(UUID player) {
        var w = GANTRY.get(player);
        SuitAssemblyGantryBlockEntity be = w == null ? null : w.get();
        // A removed block entity counts as gone even while its reference is still live.
        return be == null || be.isRemoved() ? null : be;
    }

    /** Yaw recorded for this wearer's suit-up, or null when none is recorded. */
    public static Float facing(UUID player) { return FACING.get(player); }

    /** Players currently suiting up. */
    public static java.util.Set<UUID> suitingUp() { return SUITING_UP.keySet(); }

    /** Whether the entity was noted suiting up within the last 500 ms; stale records are dropped. */
    public static boolean inSuitUp(LivingEntity e) {
        Long at = SUITING_UP.get(e.getUUID());
        if (at == null) return false;
        // Notes must keep arriving within 500 ms, or the wearer drops out of suit-up and all three
        // records are cleared.
        if (System.currentTimeMillis() - at > 500L) { // stale: no note for 500 ms
            SUITING_UP.remove(e.getUUID());
            FACING.remove(e.getUUID());
            GANTRY.remove(e.getUUID());
            return false;
        }
        return true;
    }

    /** True while suiting up, from suit-up time 184 on, as long as the core rail is below 0.33. */
    public static boolean reactorSeated(Player p) {
        if (!inSuitUp(p)) return false;
        // The suit-up time is read with the current partial tick, so this threshold check is
        // smooth between ticks.
        float t = SuitUpPose.time(p, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        if (t < 184f) return false;
        return SuitUpMechanics.coreRail(t) < 0.33f;
    }

    /** Whether the entity's body should be hidden. */
    public static boolean hides(LivingEntity e) {
        if (e == null || Minecraft.getInstance().level == null) return false;
        if (e instanceof Player p && AntSuitRender.fullySuited(p, 1.0f)) return true;
        // && binds tighter than ||: a full suit hides the body only when the capes option is on.
        return inSuitUp(e)
                || FabOptions.suitsHideCapes() && fullSuit(e)
                || com.melmelix.ironman.suitfx.deploy.client.CaseScene.sceneOf(e) != null;
    }

    /** A complete suit of any family is equipped, including a player's runtime suit. */
    public static boolean fullSuit(LivingEntity e) {
        // Mark 1 armour is checked first, then every MarkSuit family, and finally the player's
        // runtime suit.
        if (Mark1Armor.fullSet(e)) return true;
        for (MarkSuit suit : MarkSuit.values()) if (suit.fullSet(e)) return true;
        return e instanceof Player p && com.melmelix.ironman.fab.SuitRuntime.worn(p).isPresent();
    }

    /** Drops every suit-up record. */
    static void clear() { SUITING_UP.clear(); FACING.clear(); GANTRY.clear(); }
}

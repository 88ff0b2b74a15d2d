package com.melmelix.ultron.ascended;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.story.ChapterProgress;
import com.melmelix.ultron.UltronArena;
import com.melmelix.ultron.UltronBoss;
import com.melmelix.world.wakanda.depths.DepthsArena;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Spawns Ultron Ascended for a party and tracks the live fight per dimension.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AscendedBoss {

    /** Set once a player has watched the Vision, so the scene is not shown to them a second time. */
    public static final String SEEN = "ua.asc.seen";

    private AscendedBoss() {
    }

    private static final Map<ResourceKey<Level>, AscendedUltronEntity> BOSSES = new HashMap<>();
    private static boolean hooked;
    private static final Logger LOG = LogUtils.getLogger();

    /** Brings Ascended to a party in the default arena. */
    public static void start(ServerLevel level, List<ServerPlayer> players) {
        start(level, DepthsArena.INSTANCE, players);
    }

    /** Brings Ascended to a party in the given {@code arena}, or returns the fight already running. */
    public static AscendedUltronEntity start(ServerLevel level, UltronArena arena, List<ServerPlayer> players) {
        // A fight already live in this dimension is returned as is, so a second start never spawns
        // a second boss.
        AscendedUltronEntity was = boss(level);
        if (was != null) {
            return was;
        }
        AscendedUltronEntity e = AscendedRegistry.ULTRON.create(level);
        if (e == null) {
            // Entity creation can fail; callers of this overload must handle a null result.
            return null;
        }

        // Anyone who has not seen the Vision yet makes the whole party watch it.
        boolean full = false;
        // The loop does not stop early, so every unmarked player is marked, not just the first one
        // found.
        for (ServerPlayer p : players) {
            if (!ChapterProgress.hasMark(p, SEEN)) {
                full = true;
                ChapterProgress.setMark(p, SEEN);
            }
        }

        e.form(AscendedUltronEntity.FORM_DEPTHS);
        e.soloHealth = 1600.0F;

        e.centre = arena.centre();
        e.radius = arena.radius();
        e.floorY = arena.floorY();
        e.ceilingY = arena.ceilingY();
        e.fightId = "ultron_ascended";

        // With the cutscene he starts in the Vision Chamber, otherwise above the boss spawn;
        // either way below the ceiling.
        Vec3 at = full
                ? arena.visionChamber().add(0, -3, 0)
                : arena.bossSpawn().add(0, 14, 0);
        // The height is capped at 2 below the ceiling; for example, a spawn at y 80 with the
        // ceiling at 78 becomes y 76.
        at = new Vec3(at.x, Math.min(at.y, e.ceilingY - 2.0D), at.z);

        e.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        e.brain(new AscendedBrain(e, arena, full));
        level.addFreshEntity(e);
        // Registered only after the entity is added to the level, keyed by dimension, one fight
        // per dimension.
        BOSSES.put(level.dimension(), e);
        return e;
    }

    /** The live Ascended entity for a level, if any. */
    @Nullable
    public static AscendedUltronEntity boss(ServerLevel level) {
        AscendedUltronEntity e = BOSSES.get(level.dimension());
        // A stale entry (removed, dead, moved to another level or handed off) is dropped from the
        // map here, so lookups clean the map as they go.
        if (e == null || e.isRemoved() || !e.isAlive() || e.level() != level || e.handedOff()) {
            BOSSES.remove(level.dimension());
            return null;
        }
        return e;
    }

    /** Whether a level currently holds the live fight. */
    public static boolean active(ServerLevel level) {
        return boss(level) != null;
    }

    /** Cancels the live fight without resolving it. */
    public static void abort(ServerLevel level) {
        reset(level);
    }

    /**
     * Cancels the live fight without resolving it.
     *
     * <p>Fighters are released from the scene camera and cutscene, and the music and vision tint are
     * cleared for everyone in the level.
     *
     * @return {@code true} if a fight was cancelled
     */
    public static boolean reset(ServerLevel level) {
        // Removed first, so the map is cleared even when the entity turns out to be already gone
        // or handed off.
        AscendedUltronEntity e = BOSSES.remove(level.dimension());
        if (e == null || e.isRemoved() || e.handedOff()) {
            return false;
        }
        // Music and tint are cleared for every player in the level, while camera and cutscene
        // release applies only to fighters.
        for (ServerPlayer p : level.players()) {
            if (e.fighters().contains(p)) {
                SceneCam.stop(p);
                Cutscenes.release(p);
            }
            AscNet.send(p, new AscNet.Music(0));
            AscNet.send(p, new AscNet.Vision(0, 0));
        }
        e.close();
        return true;
    }

    /** Resets the live fight and immediately opens a fresh run for {@code players}. */
    public static AscendedUltronEntity restart(ServerLevel level, List<ServerPlayer> players) {
        // Reset is harmless when no fight is running; start then opens a new run because the map
        // entry is gone.
        reset(level);
        return start(level, DepthsArena.INSTANCE, players);
    }

    /** Forgets one boss without touching the party. */
    static void released(AscendedUltronEntity e) {
        // Removes by value, so this works without knowing the dimension.
        BOSSES.values().remove(e);
    }

    /* -------- the breaking point ---------------------------------------------------------- */

    /** Caps every hit on the boss at its current blow cap. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        // Only the server copy of the boss is capped.
        if (!(event.getEntity() instanceof AscendedUltronEntity u) || u.level().isClientSide) {
            return;
        }
        float cap = u.blowCap();
        if (event.getNewDamage() > cap) {
            event.setNewDamage(cap);
        }
    }

    /* -------- the hand-off from the ascension --------------------------------------------- */

    /** Hooks the end of the ascension so that it starts the Ascended phase for the party. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Runs on every server start, before the once-only guard below.
        WtBridge.hook();

        // The ascension hook is static and outlives a single server, so it is installed only once
        // per game session.
        if (hooked) {
            return;
        }
        hooked = true;
        try {
            UltronBoss.onAscended((level, players) -> {
                if (!players.isEmpty()) {
                    // The player collection is copied into a list before the fight starts.
                    start(level, new ArrayList<>(players));
                }
            });
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: couldn't hook the ascension's end for the Ascended phase", e);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Entities from a stopped server must not survive into the next one in the same process.
        BOSSES.clear();
    }
}

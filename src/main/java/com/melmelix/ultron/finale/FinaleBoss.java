package com.melmelix.ultron.finale;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.ultron.ascended.AscNet;
import com.melmelix.ultron.ascended.AscendedRegistry;
import com.melmelix.ultron.ascended.AscendedUltronEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The final battle against Ultron.
 *
 * <p>Three phase gates around {@link FinaleBrain#STARTS}, the whole fight
 * in one arena. Crossing a gate checkpoints the fight, and after a wipe
 * the boss is spawned again at the last gate passed, with that gate's
 * health. Finishing him always clears the checkpoint.
 */
@EventBusSubscriber(modid = "melmelix")
public final class FinaleBoss {

    private FinaleBoss() {}

    private record Fight(FinaleArena arena, AscendedUltronEntity boss,
                         List<UUID> players) {}

    /** Slot key -> the fight live in it. */
    private static final Map<String, Fight> FIGHTS = new HashMap<>();

    /** Slot key -> the highest phase gate crossed. */
    private static final Map<String, Integer> CHECKPOINT = new HashMap<>();

    /** The whole fight's health. */
    public static final float MAX_HEALTH = 3000f;

    private static String key(ServerLevel level, int slot) {
        return level.dimension().location() + "#" + slot;
    }

    /** The fight starts: spawn the boss into the arena the party stands in. */
    public static void start(FinaleArena arena, List<ServerPlayer> players) {
        String key = key(arena.level(), arena.slot());
        // One live fight per slot.
        Fight existing = FIGHTS.get(key);
        // A leftover entry whose boss was removed does not block the new start. It is overwritten
        // below.
        if (existing != null && !existing.boss.isRemoved()) {
            return;
        }

        AscendedUltronEntity boss =
                AscendedRegistry.ULTRON.create(arena.level());
        // If the entity type can't create a boss, the start is silently dropped and nothing is
        // recorded.
        if (boss == null) {
            return;
        }
        // A wiped fight comes back at the gate it last passed.
        int checkpoint = CHECKPOINT.getOrDefault(key, 1);
        boss.form(AscendedUltronEntity.FORM_FINALE);
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(MAX_HEALTH);
        boss.soloHealth = MAX_HEALTH;
        // The checkpoint is clamped to a STARTS index of 0 to 2, so any value outside 1 to 3 still
        // picks a valid starting share of MAX_HEALTH.
        boss.setHealthScripted(MAX_HEALTH * FinaleBrain.STARTS[Math.max(0, Math.min(2, checkpoint - 1))]);
        boss.phase(checkpoint);
        boss.centre = arena.centre();
        boss.radius = arena.radius();
        boss.floorY = arena.floorY();
        boss.ceilingY = arena.ceilingY();
        boss.fightId = "ultron_finale_" + arena.slot();
        // The boss spawns twenty blocks above the given spawn point.
        Vec3 spawn = arena.ultronSpawn().add(0, 20, 0);
        boss.moveTo(spawn.x, spawn.y, spawn.z, 0, 0);
        // Only the very first start of this slot gets the opening.
        boss.brain(new FinaleBrain(boss, arena, checkpoint == 1 && !CHECKPOINT.containsKey(key)));
        // Marks the slot as started, so later starts skip the opening even if no gate was crossed.
        // A gate already recorded is left alone.
        CHECKPOINT.putIfAbsent(key, 1);
        arena.level().addFreshEntity(boss);

        List<UUID> ids = new ArrayList<>();
        for (ServerPlayer p : players) {
            ids.add(p.getUUID());
        }
        // Player UUIDs are stored rather than player objects, so a relog is looked up afresh by
        // players().
        FIGHTS.put(key, new Fight(arena, boss, ids));
    }

    /** Is the finale live in this arena? */
    public static boolean active(ServerLevel level, int slot) {
        Fight f = FIGHTS.get(key(level, slot));
        return f != null && !f.boss.isRemoved();
    }

    /** Ends the fight in this slot, keeping its checkpoint. */
    public static void abort(ServerLevel level, int slot) {
        reset(level, slot, true);
    }

    /**
     * Ends the fight in this slot: stops the music, vision and camera of every
     * player in it, restores the terrain and removes the boss. Unless
     * {@code keepCheckpoint}, the checkpoint is cleared too. Returns whether a
     * fight was found.
     */
    public static boolean reset(ServerLevel level, int slot, boolean keepCheckpoint) {
        String key = key(level, slot);
        // The fight is taken out before anything else, so a second reset of the same slot finds
        // nothing and returns false.
        Fight f = FIGHTS.remove(key);
        if (!keepCheckpoint) {
            CHECKPOINT.remove(key);
        }
        if (f == null) {
            return false;
        }
        // Only players still online are reached. Anyone who left gets no stop messages.
        for (ServerPlayer p : players(f)) {
            AscNet.send(p, new AscNet.Music(0));
            AscNet.send(p, new AscNet.Vision(0, 0f));
            // No camera or cutscene left running.
            SceneCam.stop(p);
            Cutscenes.release(p);
        }
        if (f.boss.brain() instanceof FinaleBrain brain) {
            brain.terrain.restore(level);
        }
        if (!f.boss.isRemoved()) {
            f.boss.close();
        }
        return true;
    }

    /** A phase gate was crossed, so a wipe from here returns here. */
    static void checkpoint(FinaleArena arena, int phase) {
        // merge with max means crossing an earlier gate again never lowers the checkpoint.
        CHECKPOINT.merge(key(arena.level(), arena.slot()), phase, Math::max);
    }

    /** Ultron fell: stop the music, record the body, report the win, restore the land. */
    static void won(FinaleArena arena, AscendedUltronEntity boss) {
        String key = key(arena.level(), arena.slot());
        Fight f = FIGHTS.remove(key);
        CHECKPOINT.remove(key);
        // If the fight entry is already gone, the boss's own fighter list is used instead.
        List<ServerPlayer> fighters = f != null ? players(f) : boss.fighters();
        for (ServerPlayer p : fighters) {
            AscNet.send(p, new AscNet.Music(0));
        }
        // The terrain is taken from the brain before close(), and is restored only after the
        // call-back runs.
        FinaleTerrain terrain = boss.brain() instanceof FinaleBrain fb ? fb.terrain : null;
        // Where he fell, and his yaw, for later lookups.
        BODIES.put(key, new Object[] {boss.position(), boss.getYRot()});
        boss.close();
        // A failure in the call-back must not skip the restoration below.
        try {
            arena.won().accept(fighters);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().error(
                    "Infinity Bound: the finale's won call-back failed", ex);
        }
        if (terrain != null) {
            terrain.restore(arena.level());
        }
    }

    /** Slot key -> the fallen body, position and yaw. Kept apart from {@link #FIGHTS}
     *  because the fight entry is removed when he falls. */
    private static final Map<String, Object[]> BODIES =
            new ConcurrentHashMap<>();

    /** Where Ultron fell in this arena, if he did. */
    @Nullable
    public static Vec3 bodyAt(ServerLevel level, int slot) {
        Object[] b = BODIES.get(key(level, slot));
        return b == null ? null : (Vec3) b[0];
    }

    /** The yaw he fell with, or 0 if there is no body. */
    public static float bodyYaw(ServerLevel level, int slot) {
        Object[] b = BODIES.get(key(level, slot));
        return b == null ? 0f : (float) b[1];
    }

    /** Forgets the body recorded for this slot. */
    public static void forgetBody(ServerLevel level, int slot) {
        BODIES.remove(key(level, slot));
    }

    private static List<ServerPlayer> players(Fight f) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : f.players) {
            // A UUID whose player is offline is skipped, so the list can be shorter than the
            // party, or empty.
            ServerPlayer p = f.arena.level().getServer().getPlayerList().getPlayer(id);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    /** The boss of a slot's live fight, if one stands. */
    @Nullable
    public static AscendedUltronEntity boss(ServerLevel level, int slot) {
        Fight f = FIGHTS.get(key(level, slot));
        return f == null ? null : f.boss;
    }

    /**
     * The fight's bookkeeping every ten ticks: removed bosses are forgotten,
     * and a fight with no fighter left in the arena is wiped - the land is
     * restored, the boss removed and the checkpoint kept.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Bookkeeping runs only on server ticks that divide evenly by ten.
        if (FIGHTS.isEmpty() || event.getServer().getTickCount() % 10 != 0) {
            return;
        }
        // Iterates over a copy, because entries are removed inside the loop.
        for (Map.Entry<String, Fight> entry : new ArrayList<>(FIGHTS.entrySet())) {
            Fight f = entry.getValue();
            if (f.boss.isRemoved()) {
                FIGHTS.remove(entry.getKey());
                continue;
            }
            if (f.boss.brain() instanceof FinaleBrain brain && brain.won()) {
                // A won fight is left to finish its own ending.
                continue;
            }
            boolean anyone = false;
            for (ServerPlayer p : players(f)) {
                // A fighter counts only when alive, connected and in the arena's level. Dead,
                // disconnected or elsewhere all mean absent.
                if (p.isAlive() && !p.hasDisconnected()
                        && p.level() == f.arena.level()) {
                    anyone = true;
                    break;
                }
            }
            // With no recorded player online, the fight counts as wiped too.
            if (!anyone) {
                // Wiped: the land comes back and the checkpoint keeps its gate.
                FIGHTS.remove(entry.getKey());
                if (f.boss.brain() instanceof FinaleBrain brain) {
                    brain.terrain.restore(f.arena.level());
                }
                f.boss.close();
                // The call-back is guarded so that a failure is logged and does not stop the
                // remaining fights from being checked.
                try {
                    f.arena.wiped().run();
                } catch (RuntimeException ex) {
                    LogUtils.getLogger().error(
                            "Infinity Bound: the finale's wiped call-back failed", ex);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        FIGHTS.clear();
        CHECKPOINT.clear();
        BODIES.clear();
    }
}

package com.melmelix.rider.moves;

import com.melmelix.rider.Rider;
import com.melmelix.storm.StormArts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Story-mode mastery: earning Flame points from time, move use and fights.
 *
 * Time and fight points are capped per time window; boss kills are not.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderStoryMastery {
    /** Interval, in ticks, of the passive time award. */
    public static final int TIME_TICKS = 60;
    /** The pool window, in ticks. */
    public static final int WINDOW = 1200;
    /** Per-window cap of the time pool. */
    public static final float MOVE_CAP = 40f;
    /** Per-window cap of the fight pool, which move use pays into as well. */
    public static final float FIGHT_CAP = 90f;

    /** Points per move use, and the most a single hit can pay. */
    public static final float MOVE = 4f;
    public static final float HIT = 0.5f;
    /** Points for a boss kill, outside any window. */
    public static final float BOSS = 250f;

    /**
     * Per-player pool windows: [timeWindowStart, timeEarned, fightWindowStart,
     * fightEarned]. Everything that is not "time" or "boss" uses the fight pool.
     */
    private static final Map<UUID, float[]> WINDOWS = new HashMap<>();

    private RiderStoryMastery() {}

    /** Story mode and actually out in it. Everything that pays into this pool checks it. */
    public static boolean earning(Player player) {
        // Only server-side players can earn, so client copies of a player never pay into any pool.
        return player instanceof ServerPlayer sp
                && !sp.isCreative()
                && !sp.isSpectator()
                && sp.isAlive()
                && RiderUnlocks.story(sp)
                && Rider.contractWorn(sp)
                && Rider.isFlameOn(sp);
    }

    /**
     * Bank points towards the story Flame XP bar via {@link RiderUnlocks#addStoryXp}.
     *
     * Time and fights each get their own window with their own cap. The windows are
     * measured in server ticks.
     */
    public static void award(ServerPlayer player, float points, String source) {
        if (points <= 0f || !earning(player)) {
            return;
        }
        // Checked before the window bookkeeping, so a full bar does not use up any of a pool's
        // cap.
        if (RiderUnlocks.storyXp(player) >= RiderUnlocks.STORY_MAX) {
            return; // the bar is already full
        }
        // Boss kills skip the windows entirely and pay their full amount.
        if (!"boss".equals(source)) {
            boolean time = "time".equals(source);
            float[] w = WINDOWS.computeIfAbsent(player.getUUID(),
                    id -> new float[] { -WINDOW, 0f, -WINDOW, 0f });
            int slot = time ? 0 : 2;
            // A tick count that moved backwards is a restart, so start a fresh pool.
            int now = player.server.getTickCount();
            float left;
            // The window resets once WINDOW ticks have passed since it opened. The earned total
            // goes back to zero at the same time.
            if (now - w[slot] >= WINDOW || now < w[slot]) {
                w[slot] = now;
                w[slot + 1] = 0f;
            }
            left = (time ? MOVE_CAP : FIGHT_CAP) - w[slot + 1];
            // An award is cut to what the pool has left. For example, with 88 of 90 fight points
            // already earned, a 4-point move pays 2.
            points = Math.min(points, left);
            if (points <= 0f) {
                return; // this window's pool is full
            }
            // Only the amount actually paid counts against the window.
            w[slot + 1] += points;
        }
        RiderUnlocks.addStoryXp(player, points);
    }

    /** A move was used; pays into the fight pool. */
    static void moveUsed(ServerPlayer player) {
        // Move use shares the fight pool with hits and kills, so heavy move use leaves less room
        // for combat points.
        award(player, MOVE, "move");
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Each player gets one award every 60 ticks, offset by 7. That is 20 points per 1200-tick
        // window, under the time cap of 40.
        if (player.tickCount % TIME_TICKS != 7) return;
        award(player, 1f, "time");
    }

    /**
     * Real damage to a hostile. A small per-hit trickle, bounded by the fight window.
     *
     * Only {@link Enemy} victims pay out, so tamed animals, villagers or armour
     * stands do not.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide || !(victim instanceof Enemy)) return;
        // Self-inflicted damage is excluded. Damage only counts when a server player caused it.
        if (!(event.getSource().getEntity() instanceof ServerPlayer hit) || hit == victim) return;
        float dealt = event.getNewDamage();
        if (dealt > 0f) {
            // A hit pays 0.5 plus a tenth of the damage dealt, capped at MOVE. For example, 10
            // damage pays 1.5, and 35 or more pays 4.
            award(hit, Math.min(MOVE, HIT + dealt / 10f), "fight");
        }
    }

    /** Kill rewards: bosses pay the flat boss reward, hostiles scale with max health. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Player deaths never pay a kill reward.
        if (victim.level().isClientSide || victim instanceof Player) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer hit)) return;
        // The boss check comes first, so a boss pays BOSS even if it is also an Enemy.
        if (StormArts.boss(victim)) {
            award(hit, BOSS, "boss");
        } else if (victim instanceof Enemy) {
            // Hostile mobs only.
            award(hit, Math.min(70f, 2f + victim.getMaxHealth() / 8f), "fight");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry on logout means a relogged player starts with fresh pools.
        WINDOWS.remove(event.getEntity().getUUID());
    }
}

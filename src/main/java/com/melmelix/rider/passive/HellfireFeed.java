package com.melmelix.rider.passive;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderMastery;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hellfire feed: a fire-immune rider never stays burning.
 * Standing in fire or lava restores hunger and saturation, basking in lava slowly heals,
 * and while it lasts every one of the Rider moves' cooldowns runs a little faster.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HellfireFeed {

    /** Cooldown ledger: the fractional cooldown each rider has earned but not yet taken off. */
    private static final Map<UUID, Double> OWED = new ConcurrentHashMap<>();

    private HellfireFeed() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only fire-immune riders on the server take part; the check runs before anything else, so
        // other players never touch the ledger.
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator() || !RiderPassives.fireImmune(p)) {
            return;
        }
        int t = p.tickCount;
        // Fire immunity: the rider never keeps burning.
        if (p.isOnFire()) {
            // Fire is cleared even when the feed is disabled, so immunity never depends on
            // FEED_ON.
            p.clearFire();
        }
        if (!PassiveConfig.get(PassiveConfig.FEED_ON)) {
            return;
        }
        boolean lava = p.isInLava();
        // The box is deflated slightly so fire blocks merely touching an edge don't count; lava
        // takes precedence over fire.
        boolean fire = !lava && p.level().getBlockStatesIfLoaded(p.getBoundingBox().deflate(0.001)).anyMatch(s -> s.is(BlockTags.FIRE));
        if (!lava && !fire) {
            return;
        }
        // Hunger drip: a point of hunger, plus a point of saturation in lava or half a point in fire.
        int every = Math.max(1, PassiveConfig.get(lava ? PassiveConfig.FEED_LAVA_TICKS : PassiveConfig.FEED_FIRE_TICKS));
        // The config floor is 1, and the Math.max guard keeps the modulo from dividing by zero.
        if (t % every == 0) {
            FoodData food = p.getFoodData();
            food.setFoodLevel(Math.min(20, food.getFoodLevel() + 1));
            // Saturation is capped at the new food level. For example, food 19 and saturation 19
            // in lava give 20 and 20.
            food.setSaturation(Math.min(food.getFoodLevel(), food.getSaturationLevel() + (lava ? 1.0f : 0.5f)));
        }
        // Basking in lava: slow health back (zero disables it).
        if (lava) {
            int healEvery = Math.max(1, PassiveConfig.get(PassiveConfig.FEED_LAVA_HEAL_TICKS));
            float heal = (float) PassiveConfig.get(PassiveConfig.FEED_LAVA_HEAL);
            // Only heals when actually hurt, so a full-health rider shows no flame particles.
            if (heal > 0.0f && t % healEvery == 0 && p.getHealth() < p.getMaxHealth()) {
                p.heal(heal);
                p.serverLevel().sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 1.2, p.getZ(), 3, 0.3, 0.4, 0.3, 0.01);
            }
        }
        // Cooldown feeding: once a second the boost is added to the ledger and its whole part is taken off every move's cooldown; the remainder carries over.
        if (t % 20 == 0) {
            double boost = PassiveConfig.get(lava ? PassiveConfig.FEED_LAVA_COOLDOWN : PassiveConfig.FEED_FIRE_COOLDOWN);
            // With the lava boost at 0.3, 20 × 0.3 = 6 ticks are owed each second; in fire, 0.15
            // gives 3 ticks.
            double owed = OWED.getOrDefault(p.getUUID(), 0.0) + 20.0 * boost;
            int take = (int) Math.floor(owed);
            // The fraction stays in the ledger, so a boost like 0.33 (6.6 per second) still
            // averages out over time.
            OWED.put(p.getUUID(), owed - take);
            if (take > 0) {
                for (GemAbility a : RiderMastery.ORDER) {
                    int left = ServerAbilities.cooldownLeft(p, a);
                    // Cooldowns at one tick or less are left alone, and the new value never drops
                    // below 1, so this never ends a cooldown outright.
                    if (left > 1) {
                        ServerAbilities.startPenaltyCooldown(p, a, Math.max(1, left - take));
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the leftover fraction on logout so the map doesn't grow.
        OWED.remove(event.getEntity().getUUID());
    }
}

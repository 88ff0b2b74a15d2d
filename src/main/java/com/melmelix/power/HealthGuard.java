package com.melmelix.power;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/**
 * Health sanity guards:
 *
 * <ol>
 *   <li><b>Non-finite health.</b> NaN or infinite player health is reset to the player's maximum,
 *       and NaN absorption to zero.</li>
 *   <li><b>A death that never happens.</b> A player sitting at zero health without dying is put
 *       through death after {@link #STUCK_TICKS} ticks, and given a quarter of their health back if
 *       that still does not take.</li>
 *   <li><b>Impossible hit values.</b> Damage is capped at {@link #MAX_BLOW}, and non-finite damage is
 *       made finite.</li>
 * </ol>
 */
@EventBusSubscriber(modid = "melmelix")
public final class HealthGuard {

    /** The largest hit allowed through. */
    public static final float MAX_BLOW = 1.0e30f;

    /** A player at zero health this long without dying is treated as stuck. */
    public static final int STUCK_TICKS = 40;

    /**
     * Stuck checks and health repairs are logged with the player's scoreboard name.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Players that completed dying; weak, so the set never outlives the player. */
    private static final Set<Player> DIED = Collections.<Player>newSetFromMap(
            new java.util.WeakHashMap<Player, Boolean>());
    /** Consecutive ticks each player has been stuck at zero; weak for the same reason. */
    private static final Map<Player, Integer> STUCK = new WeakHashMap<>();

    private HealthGuard() {
    }

    /** Clamps a damage amount to [0, MAX_BLOW]; NaN becomes 0. */
    public static float sane(float amount) {
        if (Float.isNaN(amount)) {
            return 0.0f;
        }
        // Positive infinity is capped to MAX_BLOW and negative infinity is raised to 0.
        return Math.max(0.0f, Math.min(amount, MAX_BLOW));
    }

    /** Caps non-finite or oversized incoming damage. Finite negative amounts pass untouched. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        float amount = event.getAmount();
        // Finite negative amounts never reach sane(), so they are not raised to 0 here.
        if (!Float.isFinite(amount) || amount > MAX_BLOW) {
            event.setAmount(sane(amount));
        }
    }

    /** Replaces non-finite final damage: NaN falls back to the clamped original, infinity is clamped. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        float amount = event.getNewDamage();
        if (!Float.isFinite(amount)) {
            float original = event.getOriginalDamage();
            // The original amount may be non-finite too; sane() always hands back a finite value.
            event.setNewDamage(Float.isNaN(amount) ? sane(original) : sane(amount));
        }
    }

    /** Records a completed death so the stuck check leaves that player alone. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Only the server side is tracked; the client never touches DIED.
        if (event.getEntity() instanceof Player p && !p.level().isClientSide) {
            DIED.add(p);
            STUCK.remove(p);
        }
    }

    /** Clears a spurious death timer, repairs non-finite health and absorption, and handles a
     * player stuck at zero health without dying. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        float health = p.getHealth();
        /* A player with health should have no death timer running; cleared on both sides. */
        if (health > 0.0f && p.deathTime > 0) {
            // Done before the server-side check, so it applies to the client too.
            p.deathTime = 0;
        }
        if (p.level().isClientSide || !(p instanceof ServerPlayer sp)) {
            return;
        }
        if (Float.isNaN(p.getAbsorptionAmount())) {
            p.setAbsorptionAmount(0.0f);
        }
        if (Float.isNaN(health) || Float.isInfinite(health)) {
            LOGGER.warn("Repairing non-finite health ({}) of {}", health, sp.getScoreboardName());
            // Never below 1, so a maximum of 0 or less still leaves the player alive.
            p.setHealth(Math.max(1.0f, p.getMaxHealth()));
            return;
        }
        if (health > 0.0f || DIED.contains(p) || p.isRemoved()) {
            /* Alive, already dead, or removed: not stuck. */
            STUCK.remove(p);
            return;
        }
        // Counts ticks at zero health without a break. The tick the player is alive again clears
        // it through the branch above.
        int t = STUCK.merge(p, 1, Integer::sum);
        // Fires only on the exact tick; the death is tried once, not every tick after.
        if (t == STUCK_TICKS) {
            /* Stuck at zero health: run the death path. */
            LOGGER.warn("{} sat at 0 health without dying: putting them through death", sp.getScoreboardName());
            // If this death fires, onDeath records the player and clears the counter, so the later
            // branch is never reached.
            p.die(p.damageSources().genericKill());
        } else if (t >= STUCK_TICKS * 2) {
            /* The death did not take: give a quarter of the maximum health back. */
            STUCK.remove(p);
            p.setHealth(Math.max(1.0f, p.getMaxHealth() * 0.25f));
            p.deathTime = 0;
        }
    }

    /** Repairs bad health and absorption values a player logs in with. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player p = event.getEntity();
        if (p.level().isClientSide) {
            return;
        }
        if (Float.isNaN(p.getAbsorptionAmount())) {
            p.setAbsorptionAmount(0.0f);
        }
        // Checked first, because NaN would fail the <= 0 test and fall through to the last branch.
        if (!Float.isFinite(p.getHealth())) {
            p.setHealth(Math.max(1.0f, p.getMaxHealth()));
        } else if (p.getHealth() <= 0.0f) {
            /* Logged in dead: counts as having died, so the stuck check leaves them alone. */
            DIED.add(p);
        } else {
            p.deathTime = 0;
        }
    }
}

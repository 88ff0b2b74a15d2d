package com.melmelix.storm;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.LightningAuraPayload;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lightning Mode: a timed state that charges a held {@link StormbreakerItem},
 * keeps the player fed and shows a lightning aura to nearby players. Ending it
 * starts a cooldown that also holds across logouts.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LightningMode {
    /** Base duration in ticks. */
    public static final int DURATION = 20 * 300;
    /** Duration at full mastery of either weapon. */
    public static final int DURATION_MAX = 20 * 900;

    /**
     * How long a fresh run lasts: the base duration, scaled up toward
     * {@link #DURATION_MAX} by the player's higher mastery of Mjölnir or
     * Stormbreaker.
     */
    public static int duration(net.minecraft.world.entity.player.Player player) {
        // With no player there is no mastery to read, so the base duration is used.
        if (player == null) return DURATION;
        float k = Mth.clamp(
                Math.max(com.melmelix.storm.mastery.WeaponMastery.level(player,
                                com.melmelix.storm.Weapon.MJOLNIR),
                        com.melmelix.storm.mastery.WeaponMastery.level(player,
                                com.melmelix.storm.Weapon.STORMBREAKER)), 0f, 1f);
        // Mastery is clamped to 0..1 and interpolates linearly between the two durations. For
        // example, k = 0.5 gives 6000 + round(12000 × 0.5) = 12000 ticks.
        return DURATION + Math.round((DURATION_MAX - DURATION) * k);
    }
    public static final int COOLDOWN = 20 * 45;

    /**
     * ACTIVE maps a player to their remaining ticks, and LOCKED maps a player to the server tick
     * when their cooldown ends. Both live only in memory and are emptied when the server stops.
     */
    private static final java.util.Map<UUID, Integer> ACTIVE = new HashMap<>();
    private static final java.util.Map<UUID, Integer> LOCKED = new HashMap<>();

    /** Max-health bonuses for the two weapons. */
    public static final int MJOLNIR_HEALTH = 20 * 30;
    public static final int STORMBREAKER_HEALTH = 20 * 75;
    private static final net.minecraft.resources.ResourceLocation HEALTH_ID =
            com.melmelix.MelmeLixMod.id("lightning_health");

    private LightningMode() {}

    public static boolean isOn(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /** 0 when off, otherwise the remaining ticks (at least 1). */
    public static int state(Player player) {
        Integer left = ACTIVE.get(player.getUUID());
        return left == null ? 0 : Math.max(1, left);
    }

    /** Toggles the mode; {@code true} when it switched on. */
    public static boolean toggle(ServerPlayer player) {
        if (isOn(player)) {
            stop(player);
            return false;
        }
        // This is the number of cooldown ticks still left. A player with no entry gets 0 minus the
        // current tick, which is never positive, so they are not locked.
        var lock = LOCKED.getOrDefault(player.getUUID(), 0) - player.server.getTickCount();
        if (lock > 0) {
            // A locked player only gets the remaining cooldown shown again, and the mode stays
            // off.
            ServerAbilities.startPenaltyCooldown(player, GemAbility.LIGHTNING_MODE, lock);
            return false;
        }
        // Storm charge gates calling down the storm.
        if (!com.melmelix.storm.charge.StormCharge.mayCallStorm(player)) return false;
        ACTIVE.put(player.getUUID(), duration(player));
        setCharged(player, true);
        health(player, true);
        ServerLevel level = player.serverLevel();
        var bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(player.getX(), player.getY(), player.getZ());
            // A visual-only bolt gives the flash and sound without setting fires or dealing
            // damage.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        player.displayClientMessage(Component.translatable("message.melmelix.lightning_mode.on"), true);
        broadcast(player, true, true);
        ServerAbilities.sync(player, GemAbility.LIGHTNING_MODE, 0);
        return true;
    }

    public static void stop(ServerPlayer player) {
        stop(player, "message.melmelix.lightning_mode.off");
    }

    private static void stop(ServerPlayer player, String message) {
        // Removing the entry first makes a second stop do nothing, so the cooldown starts only
        // once per run.
        if (ACTIVE.remove(player.getUUID()) == null) return;
        setCharged(player, false);
        health(player, false);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 1.8F);
        player.displayClientMessage(Component.translatable(message), true);
        broadcast(player, false, false);
        startCooldown(player);
    }

    /**
     * Switches Lightning Mode off without starting its cooldown. Returns the
     * remaining ticks for {@link #resume} and the health lost when the bonus
     * was removed, or null when it wasn't running.
     */
    public static int[] suspend(ServerPlayer player) {
        // Removing the entry first means the tick handler stops counting down this run straight
        // away.
        Integer left = ACTIVE.remove(player.getUUID());
        if (left == null) return null;
        float before = player.getHealth();
        setCharged(player, false);
        health(player, false);
        // This is the health dropped by removing the bonus, measured across the removal and
        // floored at 0, so it can be healed back on resume.
        int lost = Math.max(0, Math.round(before - player.getHealth()));
        broadcast(player, false, false);
        ServerAbilities.sync(player, GemAbility.LIGHTNING_MODE, 0);
        // The remaining time is floored at 1 so that resume's "left <= 0" check does not reject a
        // run that was suspended on its last tick.
        return new int[]{Math.max(1, left), lost};
    }

    /**
     * Restarts a suspended run with its remaining ticks, re-applying the health
     * bonus without filling it and healing back what the suspension took.
     * False when it can't return (ability not granted, dead, no time left).
     */
    public static boolean resume(ServerPlayer player, int left, int health) {
        // Resuming a run that is already on keeps its current timer and counts as a success.
        if (isOn(player)) return true; // already running — nothing lost
        if (left <= 0 || !player.isAlive()
                || !(HeldAbilities.grants(player, GemAbility.LIGHTNING_MODE)
                || ThrownStormbreaker.inFlightFor(player))) return false;
        ACTIVE.put(player.getUUID(), left);
        setCharged(player, true);
        health(player, true, false);
        if (health > 0) player.heal(health);
        player.serverLevel().playSound(null, player.getX(), player.getY(),
                player.getZ(), ModSounds.LIGHTNING_CRACKLE.get(),
                SoundSource.PLAYERS, 0.8F, 1.0F);
        broadcast(player, true, false);
        ServerAbilities.sync(player, GemAbility.LIGHTNING_MODE, 0);
        return true;
    }

    /**
     * Starts the cooldown now, or, for a player who is no longer online,
     * records the lockout for their next login.
     */
    public static void forfeit(ServerPlayer player, boolean online) {
        // An offline player only gets the absolute end tick recorded. onLogin turns it into a
        // visible cooldown when they return.
        if (online) startCooldown(player);
        else LOCKED.put(player.getUUID(), player.server.getTickCount()
                + com.melmelix.ability.ServerAbilities.scaledCooldown(player, GemAbility.LIGHTNING_MODE, COOLDOWN));
    }

    private static void startCooldown(ServerPlayer player) {
        int cooldown = ServerAbilities.scaledCooldown(player, GemAbility.LIGHTNING_MODE, COOLDOWN);
        // Storing an absolute server tick lets the cooldown keep running while the player is away.
        LOCKED.put(player.getUUID(), player.server.getTickCount() + cooldown);
        ServerAbilities.startPenaltyCooldown(player, GemAbility.LIGHTNING_MODE, cooldown);
    }

    private static void setCharged(ServerPlayer player, boolean on) {
        for (var hand : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            // Only Stormbreaker items are charged, and "plain" stacks are left alone. Both hands
            // are handled.
            if (hand.getItem() instanceof StormbreakerItem && !MjolnirItem.plain(hand)) {
                if (on) hand.set(ModComponents.CHARGED.get(), true);
                else hand.remove(ModComponents.CHARGED.get());
            }
        }
    }

    private static void broadcast(ServerPlayer player, boolean on, boolean strike) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new LightningAuraPayload(player.getId(), on, strike));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isOn(player)) return;
        // Without the grant the storm ends, unless a thrown Stormbreaker of
        // this player is still in flight.
        if (!HeldAbilities.grants(player, GemAbility.LIGHTNING_MODE)
                && !ThrownStormbreaker.inFlightFor(player)) {
            stop(player);
            return;
        }
        // This lookup cannot be null because isOn was checked at the top of this same call.
        int left = ACTIVE.get(player.getUUID()) - 1;
        if (left <= 0) {
            stop(player, "message.melmelix.lightning_mode.expired");
            return;
        }
        ACTIVE.put(player.getUUID(), left);
        // Hunger and saturation are pinned at full for every tick of the run.
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20f);
        // These phases key off the player's own tickCount, so different players refresh, sync and
        // crackle on different ticks.
        if (player.tickCount % 10 == 0) {
            // Keep the charge and the health bonus topped up.
            setCharged(player, true);
            health(player, true);
        }
        if (player.tickCount % 20 == 0) {
            // Resync the ability state once a second.
            ServerAbilities.sync(player, GemAbility.LIGHTNING_MODE, 0);
        }
        // A crackle every 1.2 s while the mode runs.
        if (player.tickCount % 24 == 0) {
            player.serverLevel().playSound(null, player.getX(), player.getY(),
                    player.getZ(), ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS,
                    0.45F, 0.9F + player.getRandom().nextFloat() * 0.25F);
        }
    }

    /** Give the aura to players who start tracking someone mid-storm. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Player target && isOn(target)
                && event.getEntity() instanceof ServerPlayer tracker) {
            PacketDistributor.sendToPlayer(tracker,
                    new LightningAuraPayload(target.getId(), true, false));
        }
    }

    /** Resend the aura after a dimension change. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isOn(player)) {
            broadcast(player, true, false);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Dying ends the run and starts the full cooldown, even though stop() is not called.
        if (event.getEntity() instanceof ServerPlayer player && ACTIVE.remove(player.getUUID()) != null) {
            setCharged(player, false);
            health(player, false);
            broadcast(player, false, false);
            startCooldown(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The entry is removed before the type check, so any logout clears the run. Only the
        // attribute is reset, with no charge reset or aura packet, because the player is leaving.
        if (ACTIVE.remove(event.getEntity().getUUID()) != null && event.getEntity() instanceof ServerPlayer player) {
            health(player, false);
            // Lock the ability for the cooldown while the player is away.
            LOCKED.put(player.getUUID(), player.server.getTickCount()
                    + com.melmelix.ability.ServerAbilities.scaledCooldown(
                    player, GemAbility.LIGHTNING_MODE, COOLDOWN));
        }
    }

    /** Resumes a pending cooldown on join, or clears an expired one. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This uses the same arithmetic as toggle: a missing entry gives a negative value,
            // which leads to removal.
            var left = LOCKED.getOrDefault(player.getUUID(), 0)
                    - player.server.getTickCount();
            if (left > 0) ServerAbilities.startPenaltyCooldown(player, GemAbility.LIGHTNING_MODE, left);
            else LOCKED.remove(player.getUUID());
        }
    }

    /**
     * Sets the Lightning max-health bonus and clamps the current health to the
     * new maximum. Only touches the attribute when the bonus changes.
     */
    private static void health(ServerPlayer player, boolean on) {
        health(player, on, true);
    }

    /** {@code fill} heals the added hearts when the bonus is first granted. */
    private static void health(ServerPlayer player, boolean on, boolean fill) {
        var max = player.getAttribute(Attributes.MAX_HEALTH);
        if (max == null) return;
        int want = 0;
        var now = max.getModifier(HEALTH_ID);
        int had = now == null ? 0 : (int) now.amount();
        // When the modifier already matches the wanted amount, the attribute is left untouched, so
        // the 10-tick refresh does no work.
        if (had == want) return;
        max.removeModifier(HEALTH_ID);
        if (want > 0) {
            max.addTransientModifier(new AttributeModifier(HEALTH_ID, want,
                    AttributeModifier.Operation.ADD_VALUE));
            // A fresh grant fills the added hearts.
            if (had == 0 && fill) player.heal(want);
        }
        // Current health is clamped after the max changes, so lowering the bonus never leaves
        // health above the new maximum.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Server tick counts restart with the server, so any stored end ticks would be meaningless
        // afterwards.
        ACTIVE.clear();
        LOCKED.clear();
    }
}

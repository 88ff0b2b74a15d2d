package com.melmelix.ability.stone.soul;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.SoulCharge;
import com.melmelix.power.ModDamage;
import com.melmelix.sanctum.TimeJourney;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Soul Echo (Stone): while toggled on, a death the Soul-Charge can pay for is cancelled and the
 * Bearer rises as a ghost for 6 seconds: held at 1 health, ignored by mobs, unable to be hurt,
 * to hurt, to break blocks or to interact. When the time runs out (or the ghost drops below the
 * world) the Bearer returns to where they fell, fully healed, with resistance, regeneration,
 * fire resistance and 30 seconds of absorption.
 *
 * <p>Each ghost costs a flat Soul-Charge; if a later handler lets the death go through anyway,
 * the cost is refunded. A ghost that dies again ends without the return. Every ghost ends in a
 * 5-minute cooldown.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SoulEcho {

    /**
     * Players who have toggled the echo on. Membership alone does not grant a ghost; takes() also
     * checks cooldown, grant and the death's source.
     */
    private static final Set<UUID> ON = new HashSet<>();

    // ---- Echo stasis ----

    /** Where the fall happened — the place the ghost returns to. */
    private record Fell(ResourceKey<Level> dim, Vec3 at, float yaw, float pitch) {}

    /** A ghost: the fall it must return to, and the game tick the stasis runs out. */
    private static final class Ghost {
        final Fell fell;
        final long until;

        Ghost(Fell fell, long until) {
            this.fell = fell;
            this.until = until;
        }
    }

    /**
     * Falls whose death was cancelled at HIGHEST but not yet settled. An entry lives only between
     * onDeath and onDeathSettled for the same event.
     */
    private static final Map<UUID, Fell> PENDING = new HashMap<>();
    /**
     * Players currently in stasis. Every entry leaves through end(), or is dropped by the tick
     * loop once its player is gone.
     */
    private static final Map<UUID, Ghost> GHOSTS = new HashMap<>();

    // Five minutes between ghosts.
    public static final int COOLDOWN = 20 * 60 * 5;

    // The ghost's span and the buffs granted on return.
    public static final int GHOST_TICKS = 20 * 6;
    /**
     * The return buffs last 8 seconds (160 ticks), absorption 30 seconds (600 ticks); the ghost
     * itself lasts 6 seconds (120 ticks).
     */
    public static final int BUFF_TICKS = 20 * 8;
    public static final int ABSORB_TICKS = 20 * 30;

    /** Soul-Charge spent per ghost. */
    public static final int COST = 40;

    // Soul mastery awarded on each return.
    private static final int XP = 40;

    private SoulEcho() {}

    public static void register() {
        ServerAbilities.register(GemAbility.SOUL_ECHO, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer p) {
                // Set.remove returns true when the player was on, so one line flips the toggle:
                // removed means now off, absent means add it.
                boolean on = !ON.remove(p.getUUID());
                if (on) ON.add(p.getUUID());
                ServerLevel lvl = p.serverLevel();
                lvl.playSound(null, p.getX(), p.getY(), p.getZ(),
                        on ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                        SoundSource.PLAYERS, 0.7f, on ? 1.4f : 1.0f);
                Component msg = Component.translatable(
                        on ? "message.melmelix.soul_echo.on" : "message.melmelix.soul_echo.off",
                        COST);
                // Turning on with too little charge is still allowed; only the message warns,
                // since the charge is checked again at the moment of death.
                if (on && SoulCharge.get(p) < COST) {
                    msg = Component.translatable("message.melmelix.soul_echo.on_short",
                            COST, SoulCharge.get(p)).withStyle(ChatFormatting.RED);
                }
                p.displayClientMessage(msg, true);
                return true;
            }

            // HUD state: 2 while a ghost, 1 while toggled on, 0 otherwise.
            @Override
            public int state(ServerPlayer p) {
                return GHOSTS.containsKey(p.getUUID()) ? 2 : ON.contains(p.getUUID()) ? 1 : 0;
            }
        });
    }

    /** Whether the entity is a player in ghost stasis — cheap while no one is. */
    public static boolean isGhost(Entity e) {
        return !GHOSTS.isEmpty() && e instanceof ServerPlayer && GHOSTS.containsKey(e.getUUID());
    }

    /** Whether this death can be turned aside by the stasis. */
    private static boolean takes(ServerPlayer p, DamageSource source) {
        return ON.contains(p.getUUID())
                && !p.isCreative() && !p.isSpectator()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(ModDamage.SNAP) && !source.is(ModDamage.SACRIFICE)
                && !Cutscenes.isHeld(p) && !TimeJourney.held(p)
                && ServerAbilities.isReady(p, GemAbility.SOUL_ECHO)
                && HeldAbilities.grants(p, GemAbility.SOUL_ECHO);
    }

    /**
     * The fall. At HIGHEST priority the stasis is offered before other handlers see the death;
     * it only takes hold if the Soul-Charge can pay the cost.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A death while already a ghost is not offered the stasis again; it ends the ghost without
        // the return and starts the cooldown.
        if (GHOSTS.containsKey(p.getUUID())) { // the ghost's second death — the stasis ends for real
            end(p, false);
            return;
        }
        if (!takes(p, event.getSource())) return;
        // The charge is spent here, before other handlers run, so onDeathSettled can refund it if
        // the cancel is undone later.
        if (!SoulCharge.tryUse(p, COST)) {
            p.sendSystemMessage(Component.translatable(
                    "message.melmelix.soul_echo.short", COST).withStyle(ChatFormatting.RED));
            return;
        }
        // Cancel the death and remember where it happened; the ghost rises once the event settles.
        event.setCanceled(true);
        // The ghost is not raised yet: a lower-priority handler may still uncancel the death, and
        // raising here would leave a ghost of a dead player.
        PENDING.put(p.getUUID(),
                new Fell(p.level().dimension(), p.position(), p.getYRot(), p.getXRot()));
    }

    /**
     * The settlement: still cancelled means the Bearer rises as a ghost; uncancelled means the
     * death went through anyway and the cost is refunded. LOWEST + receiveCanceled, after every
     * other handler.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeathSettled(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Removing unconditionally keeps PENDING from holding a stale fall, whether the ghost
        // rises or the cost is refunded.
        Fell fell = PENDING.remove(p.getUUID());
        if (fell == null) return;
        if (!event.isCanceled()) {
            SoulCharge.add(p, COST); // the stasis did not hold — the charge comes back
            return;
        }
        rise(p, fell);
    }

    /** Become the ghost at 1 health, with Slow Falling for slightly longer than the stasis lasts. */
    private static void rise(ServerPlayer p, Fell fell) {
        ServerLevel lvl = p.serverLevel();
        // Health is set above zero so the cancelled death does not leave the player at 0;
        // deathTime is reset for the same reason.
        p.setHealth(1.0f);
        p.deathTime = 0;
        p.clearFire();
        p.fallDistance = 0.0f;
        // The deadline is in game ticks of the fall's level: 6 seconds means game time plus 120.
        GHOSTS.put(p.getUUID(), new Ghost(fell, lvl.getGameTime() + GHOST_TICKS));

        // Slow Falling runs 10 ticks past the stasis so it cannot expire just before the return,
        // when the tick loop would end it.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, GHOST_TICKS + 10, 0, false, false, true));
        unaggro(p);

        SoulFx.tracking(p, SoulFxPayload.GHOST, p.getId(), -1, GHOST_TICKS, p.position());
        lvl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 2.0f, 0.5f);
        lvl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ALLAY_DEATH, SoundSource.PLAYERS, 1.0f, 0.5f);
        p.displayClientMessage(Component.translatable("message.melmelix.soul_echo.ghost",
                GHOST_TICKS / 20).withStyle(ChatFormatting.GOLD), true);
        ServerAbilities.sync(p, GemAbility.SOUL_ECHO, 0);
    }

    /** Makes every mob within 48 blocks that targets the ghost drop it. */
    private static void unaggro(ServerPlayer p) {
        // The box is built from the block position and grown by 48 on every side, a 97-block cube
        // rather than a sphere.
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, new AABB(p.blockPosition()).inflate(48),
                mob -> mob.getTarget() == p)) {
            m.setTarget(null);
        }
    }

    /**
     * End a ghost. {@code revert} brings the Bearer back to where they fell, cleared of harmful
     * effects, fully healed and buffed. Without it (a second death) nothing is restored.
     */
    private static void end(ServerPlayer p, boolean revert) {
        // Removing first makes end() safe to call twice: logout, server stop and the tick loop can
        // all reach it, and only the first call acts.
        Ghost g = GHOSTS.remove(p.getUUID());
        if (g == null) return;
        // Stop the ghost effect on clients, reverted or not.
        SoulFx.tracking(p, SoulFxPayload.GHOST, p.getId(), -1, 0, p.position());
        // The cooldown begins now, reverted or not.
        ServerAbilities.startCooldown(p, GemAbility.SOUL_ECHO, COOLDOWN);
        // A second death still costs the full cooldown, but the player gets no teleport, heal or
        // mastery.
        if (!revert) return;

        MinecraftServer server = p.server;
        // The fall's dimension may no longer be loaded; then the player is healed in place instead
        // of moved.
        ServerLevel to = server.getLevel(g.fell.dim());
        // A player held by a cutscene is not moved; the rest of the return still applies.
        if (to != null && !Cutscenes.isHeld(p)) {
            Vec3 at = g.fell.at();
            p.teleportTo(to, at.x, at.y, at.z, g.fell.yaw(), g.fell.pitch());
        }
        p.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the zeroed velocity reach the client, which would otherwise keep its
        // own motion.
        p.hurtMarked = true;

        // No lingering fall, fire, drowning or harmful effects.
        p.fallDistance = 0.0f;
        p.clearFire();
        p.setAirSupply(p.getMaxAirSupply());
        // Harmful effects are collected first and removed after, because removing while iterating
        // the active-effect map would change it mid-loop.
        List<MobEffectInstance> bad = new ArrayList<>();
        for (MobEffectInstance i : p.getActiveEffects())
            if (i.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                bad.add(i);
        for (MobEffectInstance i : bad) p.removeEffect(i.getEffect());
        // Slow Falling is beneficial, so the loop above keeps it; it is removed on its own so it
        // does not outlast the ghost.
        p.removeEffect(MobEffects.SLOW_FALLING);
        p.setHealth(p.getMaxHealth());
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, BUFF_TICKS, 1));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, BUFF_TICKS, 1));
        p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, BUFF_TICKS, 0));
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ABSORB_TICKS, 0));

        ServerLevel lvl = p.serverLevel();
        SoulFx.near(lvl, SoulFxPayload.REVERT, p.getId(), -1, 0, p.position());
        lvl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8f, 0.7f);
        lvl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5f, 0.6f);
        p.displayClientMessage(Component.translatable("message.melmelix.soul_echo.back")
                .withStyle(ChatFormatting.GOLD), true);
        Mastery.award(p, GemType.SOUL, XP, true);
        ServerAbilities.sync(p, GemAbility.SOUL_ECHO, 0);
    }

    /**
     * Keeps every ghost at 1 health and unnoticed, and returns it once its time runs out or it
     * falls below the world.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (GHOSTS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates over a copy because end() removes from GHOSTS inside the loop.
        for (Map.Entry<UUID, Ghost> en : new ArrayList<>(GHOSTS.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // A player no longer online is dropped without the return; logout normally ends the
            // ghost first.
            if (p == null) { GHOSTS.remove(en.getKey()); continue; }
            // Health is held at 1 each tick against damage that gets past the cancelled-damage
            // handler.
            if (p.getHealth() < 1.0f) p.setHealth(1.0f);
            // A ghost that drops below the world returns to where it fell.
            boolean fallen = p.getY() < p.level().getMinBuildHeight() - 8;
            if (fallen || p.serverLevel().getGameTime() >= en.getValue().until) {
                end(p, true);
                continue;
            }
            // Mobs re-acquire targets; keep clearing them.
            if (p.tickCount % 5 == 0) unaggro(p);
        }
    }

    // ---- The ghost's quarantine: untouchable, and unable to act on the world ----

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The ghost check is skipped entirely while no one is a ghost, since this runs for every
        // hit in the world.
        if (GHOSTS.isEmpty()) return;
        LivingEntity victim = event.getEntity();
        // A ghost cannot be hurt (except by sources that bypass invulnerability) and cannot hurt.
        if ((isGhost(victim) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                || isGhost(event.getSource().getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Cancels only when the new target is a ghost; mobs may still drop their target or pick
        // others.
        if (!GHOSTS.isEmpty() && isGhost(event.getNewAboutToBeSetTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (isGhost(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (isGhost(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isGhost(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (isGhost(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (isGhost(event.getEntity())) event.setCanceled(true);
    }

    /** A ghost cannot change dimension. */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (isGhost(event.getEntity())) event.setCanceled(true);
    }

    /** A player who starts tracking a ghost mid-stasis is sent the ghost effect for the time left. */
    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && isGhost(event.getTarget())) {
            Ghost g = GHOSTS.get(event.getTarget().getUUID());
            // At least 1, because a ticks value of 0 tells the client the ghost has ended.
            int left = (int) Math.max(1, g.until - viewer.serverLevel().getGameTime());
            PacketDistributor.sendToPlayer(viewer,
                    new SoulFxPayload(SoulFxPayload.GHOST, event.getTarget().getId(), -1,
                            left, 0f, 0f, 0f));
        }
    }

    /** A ghost who logs out does not stay one: the return is applied first. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The return runs before the player is saved on logout, so they do not log back in as a
        // ghost at 1 health.
        end(p, true);
        ON.remove(p.getUUID());
        PENDING.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Settle every stasis before the server stops.
        for (UUID id : List.copyOf(GHOSTS.keySet())) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
            if (p != null) end(p, true);
        }
        GHOSTS.clear();
        PENDING.clear();
        ON.clear();
    }
}

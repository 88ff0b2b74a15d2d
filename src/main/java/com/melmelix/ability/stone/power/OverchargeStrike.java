/*
 * Arms a one-shot charge for a player's next melee blow and, when that blow lands on a living
 * target, schedules a burst that goes off a few ticks later. Two static collections hold the
 * state, both keyed by player UUID: ON for armed players and PENDING for bursts on their fuse. A
 * player is in at most one of them, because press refuses while a burst is pending and onHit moves
 * the player from ON to PENDING. onServerTick counts each fuse down and calls detonate, then
 * starts the cooldown and awards mastery XP.
 */
package com.melmelix.ability.stone.power;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.power.HealthGuard;
import com.melmelix.power.ModDamage;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Stones;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Power mastery, active — overcharge the next melee hit. Press to arm (or to
 * disarm): the next strike you deal marks the target, and after a short fuse a
 * burst detonates on it, launching it and damaging what is nearby. 10 s
 * cooldown once it spends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class OverchargeStrike {
    private OverchargeStrike() {}

    /** Armed players. */
    private static final Set<UUID> ON = new HashSet<>();

    /** Spending the charge puts the ability on full cooldown. */
    public static final int COOLDOWN = 200;
    /** Ticks between the strike landing and the burst going off. */
    public static final int FUSE = 8;
    /** Mastery XP awarded per detonation. */
    private static final int DETONATION_XP = 6;

    /** A burst waiting out its fuse — what detonates, and where. */
    private static final class Pending {
        final ServerLevel level;
        /**
         * Held as an entity id and looked up each tick, so a target that dies or unloads resolves
         * to null instead of being kept alive by a reference.
         */
        final int target;
        final float damage;
        final int power;
        final Vec3 dir;
        /**
         * The last known centre of the target, refreshed while it lives, so the burst goes off
         * where the target was last seen.
         */
        Vec3 at;
        int fuse = FUSE;

        /**
         * Damage and power level are fixed at the moment of the strike; later changes to the
         * player do not alter a burst that is already pending.
         */
        Pending(ServerLevel level, LivingEntity target, float damage, int power, Vec3 dir) {
            this.level = level;
            this.target = target.getId();
            this.damage = damage;
            this.power = power;
            this.dir = dir;
            this.at = centre(target);
        }
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("overcharge"));

    /**
     * Binds the handler to OVERCHARGE_STRIKE; without this call, pressing the ability reaches no
     * code here.
     */
    public static void register() {
        ServerAbilities.register(GemAbility.OVERCHARGE_STRIKE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                UUID id = player.getUUID();
                // Pressing during the fuse does nothing, which keeps a player from arming a second
                // charge while the first is unresolved.
                if (PENDING.containsKey(id)) return false; // a burst is already pending
                // Disarming comes before the readiness check, so an armed charge can always be
                // cancelled. Cancelling starts no cooldown.
                if (ON.remove(id)) {
                    armedFx(player, false);
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6F, 1.6F);
                    return false;
                }
                if (!ServerAbilities.isReady(player, GemAbility.OVERCHARGE_STRIKE)) return false;
                ON.add(id);
                armedFx(player, true);
                player.displayClientMessage(
                        Component.translatable("message.melmelix.overcharge_strike.armed"), true);
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.8F, 1.5F);
                return true;
            }

            @Override
            public int state(ServerPlayer player) {
                UUID id = player.getUUID();
                // Reports 1 through both the armed phase and the fuse, so the ability stays active
                // until the burst detonates.
                return ON.contains(id) || PENDING.containsKey(id) ? 1 : 0;
            }
        });
    }

    /** Burst damage, scaled by the player's offense and power level. */
    public static float damage(ServerPlayer player) {
        // Example: an offenseScale of 1.0 and a bonus of 2 give 14 + 3 = 17, which then passes
        // through HealthGuard.sane.
        return HealthGuard.sane(14.0F * Stones.offenseScale(player) + 1.5F * PowerUp.bonus(player));
    }

    private static Vec3 centre(Entity e) {
        // Feet position raised by half the hitbox height; a 1.8-tall body gives 0.9 above its
        // feet.
        return e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
    }

    private static DamageSource source(ServerLevel level, ServerPlayer owner) {
        // No direct entity; the owner is recorded as the one who caused the damage.
        return ModDamage.source(level, DAMAGE, null, owner);
    }

    /** Tells the player and everyone tracking them whether the charge is armed. */
    private static void armedFx(ServerPlayer player, boolean armed) {
        // The position fields are zero in this mode; value 1F means armed and 0F means disarmed.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new PowerMasteryFxPayload(
                PowerMasteryFxPayload.ARMED, player.getId(), 0, 0, 0, armed ? 1F : 0F));
    }

    // ---- the strike lands -----------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHit(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof ServerPlayer player)) return;
        // Only the player's own melee swing qualifies: projectiles fail the direct-entity check,
        // and other damage types fail the PLAYER_ATTACK check.
        if (src.getDirectEntity() != player || !src.is(DamageTypes.PLAYER_ATTACK)) return;
        if (!ON.contains(player.getUUID())) return;
        LivingEntity target = event.getEntity();
        // These checks come before the removal, so hitting yourself or a spared target, or having
        // no Power stone, keeps the charge armed.
        if (target == player || PowerBlast.spared(target, player) || !Stones.has(player, GemType.POWER)) return;
        ON.remove(player.getUUID()); // spend the charge even if the blow itself deals nothing

        // Horizontal facing only; the launch pushes along it.
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down the horizontal part is near zero (length under
        // 0.01), so it becomes ZERO instead of being normalized, and the launch is only vertical.
        dir = dir.lengthSqr() < 1.0e-4 ? Vec3.ZERO : dir.normalize();

        Pending p = new Pending(player.serverLevel(), target, damage(player), PowerUp.level(player), dir);
        PENDING.put(player.getUUID(), p);
        ServerAbilities.sync(player, GemAbility.OVERCHARGE_STRIKE, 0);
        armedFx(player, false);

        // Players tracking the target receive the fuse length (8 ticks) and the starting position
        // of the burst.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new PowerMasteryFxPayload(
                PowerMasteryFxPayload.FUSE, target.getId(), p.at.x, p.at.y, p.at.z, FUSE));
        p.level.playSound(null, p.at.x, p.at.y, p.at.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.0F, 1.9F);
    }

    // ---- the fuse ---------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Most ticks have nothing armed or pending, and the method returns here.
        if (PENDING.isEmpty() && ON.isEmpty()) return;

        // Active charges drop when the power is gone or the player is.
        Iterator<UUID> on = ON.iterator();
        while (on.hasNext()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(on.next());
            // A charge is dropped when its player is offline, dead or no longer holds the Power
            // stone. Only an online player can be sent the disarm effect and sync.
            if (player == null || !player.isAlive() || !Stones.has(player, GemType.POWER)) {
                on.remove();
                if (player != null) { armedFx(player, false); ServerAbilities.sync(player, GemAbility.OVERCHARGE_STRIKE, 0); }
            } else if (player.tickCount % 40 == 0) {
                armedFx(player, true); // re-send periodically
            }
        }

        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> e = it.next();
            Pending p = e.getValue();
            Entity target = p.level.getEntity(p.target);
            if (target != null && target.isAlive()) p.at = centre(target); // follow the target while it lives

            // The decrement runs before the test, so with FUSE = 8 the burst goes off on the
            // eighth tick after the hit.
            if (--p.fuse > 0) continue;
            // The entry is removed before detonate runs, so each burst fires only once.
            it.remove();
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(e.getKey());
            // A target that is dead or gone is passed as null, and the area burst still goes off
            // at its last position.
            detonate(p, target instanceof LivingEntity living && living.isAlive() ? living : null, owner);
            // If the owner is offline, the burst still detonates but no cooldown starts and no XP
            // is awarded.
            if (owner != null) {
                ServerAbilities.startCooldown(owner, GemAbility.OVERCHARGE_STRIKE, COOLDOWN);
                Mastery.award(owner, GemType.POWER, DETONATION_XP, true);
            }
        }
    }

    private static void detonate(Pending p, LivingEntity target, ServerPlayer owner) {
        ServerLevel level = p.level;
        Vec3 at = p.at;
        // Without an online owner the source falls back to one with no causing entity.
        DamageSource src = owner != null ? source(level, owner) : ModDamage.source(level, DAMAGE);
        // Example: power 2 gives 2.5 + 0.8 = 3.3 blocks.
        float radius = 2.5F + 0.4F * p.power;

        // If the owner is offline, the spared check is skipped and the target always takes the
        // hit.
        if (target != null && (owner == null || !PowerBlast.spared(target, owner))) {
            // Clear i-frames so the burst lands even right after the strike.
            target.invulnerableTime = 0;
            target.hurt(src, p.damage);

            // Launch, scaled by knockback resistance; limited targets (bosses)
            // take only 30% of the throw.
            boolean boss = StoneLimits.limited(target);
            double resist = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            // Example: a boss with 0.5 knockback resistance gets s = 0.5 × 0.30 = 0.15.
            double s = (1.0 - resist) * (boss ? 0.30 : 1.0);
            // hurtMarked sends the new velocity to clients.
            double push = 1.20 + 0.35 * p.power;
            // At power 0 the push is 1.2 and the lift 0.45, both multiplied by s.
            double lift = 0.45 + 0.08 * p.power;
            target.setDeltaMovement(target.getDeltaMovement().add(
                    p.dir.x * push * s, lift * s, p.dir.z * push * s));
            target.hurtMarked = true;
        }

        // Area damage around the impact, then the visual burst.
        PowerBlast.hit(level, owner, src, at, radius, p.damage * 0.35F, 0.8 + 0.2 * p.power, 0.3, target);
        // The second value reaches its 0.7 cap at power 7 (0.25 + 0.49 = 0.74); at power 6 it is
        // 0.67.
        PowerBlast.fx(level, at, 1.5F + 0.5F * p.power, Math.min(0.7F, 0.25F + 0.07F * p.power), true);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 1.4F, 1.8F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.5F, 1.7F);
        // Players within 64 blocks receive the flash. The entity id is -1 when the owner is
        // offline.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 64,
                new PowerMasteryFxPayload(PowerMasteryFxPayload.FLASH, owner != null ? owner.getId() : -1,
                        at.x, at.y, at.z, p.power));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ON.remove(event.getEntity().getUUID());
        // Logging out during the fuse discards the burst: no detonation and no cooldown.
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Both collections are static and would otherwise outlive this server run in the same JVM,
        // carrying ServerLevel references with them.
        ON.clear();
        PENDING.clear();
    }
}

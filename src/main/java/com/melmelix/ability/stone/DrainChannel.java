package com.melmelix.ability.stone;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.AetherFxEntity;
import com.melmelix.ability.stone.reality.RealityFx;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.HealthGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A held channel from a caster to a single target, ticked from the server tick.
 *
 * <p>Every {@code every} ticks a pulse damages the target and pays out optional lifesteal and XP. The
 * channel ends when its time runs out, the caster or target is lost (dead, removed, other level, out of
 * range, untouchable), the target's forcefield deflects it, the target strains free, or a worthy thrown
 * Stormbreaker cuts the tether or strikes the caster. One channel per caster and ability.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DrainChannel {
    /** Maximum distance (blocks) between caster and target before the channel is lost. */
    public static final double KEEP = 28.0;

    /** Why a channel ended. */
    public enum End { DONE, STOPPED, LOST, FORCEFIELD, TORE_FREE, SEVERED }

    /** Per-pulse damage amount for a caster and target. */
    public interface Damage { float of(ServerPlayer caster, LivingEntity target); }

    /** Fires once when a channel ends, after its strain state is reset and before the ability is re-synced. */
    public interface Ended { void ended(ServerPlayer caster, Channel channel, End why); }

    /**
     * What a channel does: the fx kind of its {@link AetherFxEntity}, the pulse interval, the per-pulse
     * damage and its source, lifesteal and XP payout, an optional slowness amplifier ({@code -1} for none),
     * an optional strain key, and an optional end hook.
     */
    public record Spec(GemAbility ability, int fxKind, int every, Damage damage,
                       Function<ServerPlayer, DamageSource> source, float lifesteal, float xpPerHealth,
                       int xpMax, int slow, String strainKey, Ended ended) {
    }

    /** A running channel. {@link #xpGiven} and {@link #drained} are the running tallies. */
    public static final class Channel {
        public final UUID caster;
        public final Spec spec;
        public final LivingEntity target;
        final int maxTicks; // 0 or less = no time limit
        AetherFxEntity fx;
        int ticks;
        float xpBank;
        public int xpGiven;
        public float drained; // total target health lost so far
        Channel(UUID caster, Spec spec, LivingEntity target, int maxTicks) {
            this.caster = caster; this.spec = spec; this.target = target; this.maxTicks = maxTicks;
        }
    }

    private record Key(UUID caster, GemAbility ability) {}

    private static final Map<Key, Channel> CHANNELS = new HashMap<>();

    private DrainChannel() {}

    /** Begin (or replace) a channel — {@code maxTicks <= 0} runs until the lock breaks. */
    public static Channel start(ServerPlayer caster, LivingEntity target, Spec spec, int maxTicks) {
        // Stopping first ends any older channel for this caster and ability through finish, so its
        // fx is discarded and its end hook fires with STOPPED before the new one is registered.
        stop(caster, spec.ability(), End.STOPPED);
        Channel c = new Channel(caster.getUUID(), spec, target, maxTicks);
        // A timed channel's fx outlives the channel by 40 ticks, e.g. maxTicks 100 gives 140; an
        // untimed one gets 12000 ticks, and finish discards it early either way.
        c.fx = AetherFxEntity.spawn(spec.fxKind(), caster, target, maxTicks > 0 ? maxTicks + 40 : 12000);
        CHANNELS.put(new Key(caster.getUUID(), spec.ability()), c);
        // Re-synced after the put, so the client sees the ability while the channel is registered.
        ServerAbilities.sync(caster, spec.ability(), 0);
        return c;
    }

    public static Channel get(ServerPlayer caster, GemAbility ability) {
        // The isEmpty check skips building a Key on the common no-channel path.
        return CHANNELS.isEmpty() ? null : CHANNELS.get(new Key(caster.getUUID(), ability));
    }

    public static boolean active(ServerPlayer caster, GemAbility ability) {
        return get(caster, ability) != null;
    }

    /** Release whatever {@code ability} channel {@code caster} holds, if any. */
    public static void stop(ServerPlayer caster, GemAbility ability, End why) {
        // Removal comes before finish, so an end hook that calls start or stop again does not find
        // this channel still registered.
        Channel c = CHANNELS.remove(new Key(caster.getUUID(), ability));
        if (c != null) finish(caster, c, why);
    }

    private static void finish(ServerPlayer caster, Channel c, End why) {
        // The fx is nulled so a second finish or the shutdown sweep never discards it twice.
        if (c.fx != null) { c.fx.discard(); c.fx = null; }
        // Strain is reset only on a living target; a dead one has nothing left to strain.
        if (c.spec.strainKey() != null && c.target.isAlive()) CrowdControl.reset(c.target, c.spec.strainKey());
        // The caster is null when the player is offline; cleanup of fx and strain still runs, but
        // no message, hook or sync goes out.
        if (caster != null) {
            if (why == End.SEVERED)
                caster.displayClientMessage(Component.translatable("message.melmelix.drain.severed")
                        .withStyle(ChatFormatting.AQUA), true);
            if (c.spec.ended() != null) c.spec.ended().ended(caster, c, why);
            ServerAbilities.sync(caster, c.spec.ability(), 0);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (CHANNELS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates a copy because finish, end hooks and stop can change the map during the loop.
        for (Map.Entry<Key, Channel> en : new ArrayList<>(CHANNELS.entrySet())) {
            Channel c = en.getValue();
            // Looked up by UUID each tick, so a caster who relogs gets a new player object and the
            // channel follows it.
            ServerPlayer caster = server.getPlayerList().getPlayer(c.caster);
            End why = step(caster, c);
            if (why == null) continue;
            // Only finish if this exact channel is still registered under its key.
            if (CHANNELS.remove(en.getKey(), c)) finish(caster, c, why);
        }
    }

    /** One tick of one channel — returns why it ended, or null to keep going. */
    private static End step(ServerPlayer caster, Channel c) {
        // An offline or dead caster ends the channel before any target checks.
        if (caster == null || !caster.isAlive()) return End.LOST;
        LivingEntity t = c.target;
        ServerLevel level = caster.serverLevel();
        // Target dead, removed, in another level, out of range or untouchable: the lock is lost.
        if (!t.isAlive() || t.isRemoved() || t.level() != level || t.distanceTo(caster) > KEEP || !RealityFx.touchable(t, caster))
            return End.LOST;
        // A forcefield ends the channel outright rather than just blocking one pulse.
        if (RealityFx.shielded(t)) { RealityFx.deflected(caster, t); return End.FORCEFIELD; }
        // Strain is checked every tick, not only on pulses, so the target can tear free between
        // pulses.
        if (c.spec.strainKey() != null && CrowdControl.strain(t, c.spec.strainKey(), CrowdControl.resist(t))) return End.TORE_FREE;
        // A worthy thrown Stormbreaker crossing the tether cuts it.
        Vec3 hand = caster.getEyePosition().add(0, -0.4, 0), mid = RealityFx.middle(t);
        if (DrainTether.cutBy(level, hand, mid, caster) != null) {
            DrainTether.severFx(level, hand.lerp(mid, 0.5));
            return End.SEVERED;
        }
        // Ticks count only after every loss check passes, so a broken lock never uses up time.
        c.ticks++;
        // With maxTicks 100 the channel runs ticks 1 to 100 and ends when the count reaches 101.
        if (c.maxTicks > 0 && c.ticks > c.maxTicks) return End.DONE;
        // The 20-tick slowness is renewed every tick, so it lasts about one second after the
        // channel ends; bosses and story characters are spared.
        if (c.spec.slow() >= 0 && !StoneLimits.limited(t))
            t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, c.spec.slow(), false, false, true), caster);
        // every must be positive or this modulo throws; with every 20 the pulses land on ticks 20,
        // 40, 60 and so on.
        if (c.ticks % c.spec.every() == 0) {
            // A raised, enchanted shield facing the caster blocks the pulse.
            if (DrainTether.blocked(t, caster)) DrainTether.blockFx(t);
            else pulse(caster, c, level, hand, mid);
        }
        // The ambient sound follows its own 30-tick beat, whatever the pulse interval.
        if (c.ticks % 30 == 0)
            level.playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 0.6f, 0.5f);
        return null;
    }

    /** One drain pulse — the damage, the lifesteal and XP payout, the particles. */
    private static void pulse(ServerPlayer caster, Channel c, ServerLevel level, Vec3 hand, Vec3 mid) {
        LivingEntity t = c.target;
        // The damage is passed through HealthGuard.sane before it is used.
        float amount = HealthGuard.sane(c.spec.damage().of(caster, t));
        // Health is read before the hit so the drain counts only health actually lost, after
        // armour, absorption and cancellation.
        float before = t.getHealth();
        // Clear invulnerability frames for the hit; restore them if the target survives.
        int inv = t.invulnerableTime; t.invulnerableTime = 0;
        DamageSource source = c.spec.source().apply(caster);
        // Ender dragons are damaged through their head part.
        if (t instanceof EnderDragon d) d.hurt(d.head, source, amount);
        else t.hurt(source, amount);
        // Frames are restored only on a survivor; a dead target has none to keep.
        if (t.isAlive()) t.invulnerableTime = inv;
        // Clamped at zero, so a target that healed in between never counts as a negative drain.
        float lost = Math.max(0f, before - t.getHealth());
        c.drained += lost;
        // Healing is a fraction of health actually lost, e.g. 6 lost with lifesteal 0.5 heals 3.
        if (lost > 0f && c.spec.lifesteal() > 0f) caster.heal(lost * c.spec.lifesteal());
        if (lost > 0f && c.spec.xpPerHealth() > 0f && c.xpGiven < c.spec.xpMax()) {
            // The bank keeps fractional XP between pulses: 0.3 XP per health over 5 lost adds 1.5,
            // pays 1 and carries 0.5.
            c.xpBank += lost * c.spec.xpPerHealth();
            // The payout is capped at what is left of xpMax, so xpGiven never passes it.
            int xp = Math.min((int) c.xpBank, c.spec.xpMax() - c.xpGiven);
            if (xp > 0) {
                c.xpBank -= xp; c.xpGiven += xp;
                caster.giveExperiencePoints(xp);
                level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS, 0.5f, 0.8f + caster.getRandom().nextFloat() * 0.4f);
            }
        }
        RealityFx.puff(level, mid, 4, t.getBbWidth() / 2.0);
        for (int i = 1; i <= 4; i++) {
            // Four dust points at 1/5 to 4/5 of the way from target to hand, leaving both ends
            // clear.
            Vec3 p = mid.lerp(hand, i / 5.0);
            level.sendParticles(new DustParticleOptions(RealityFx.DARK, 1.0f), p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Reacts only when the damaged entity is a player and the hit counts as a Stormbreaker
        // sever.
        if (CHANNELS.isEmpty() || !(event.getEntity() instanceof ServerPlayer caster)
                || !DrainTether.severs(event.getSource(), caster)) return;
        boolean any = false;
        for (GemAbility a : GemAbility.values()) {
            Channel c = CHANNELS.get(new Key(caster.getUUID(), a));
            if (c == null) continue;
            // Severing fx plays once, at the first channel's target, even when several channels
            // are cut.
            if (!any) DrainTether.severFx(caster.serverLevel(), RealityFx.middle(c.target));
            any = true;
            stop(caster, a, End.SEVERED);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (CHANNELS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) return;
        // Every ability is stopped, so a leaving player keeps no channels open.
        for (GemAbility a : GemAbility.values()) stop(p, a, End.LOST);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only fx are discarded; end hooks and syncs are skipped because players may already be
        // gone.
        for (Channel c : CHANNELS.values()) if (c.fx != null) c.fx.discard();
        CHANNELS.clear();
    }
}

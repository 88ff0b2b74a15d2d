/*
 * Boss mob whose whole fight runs in customServerAiStep, one tick at a time. Each tick it
 * refreshes a boss bar, snaps itself back to its spawn point if it is off the bridge, and picks
 * the nearest eligible player on the bridge. It then continues a pulse or leap already in
 * progress, starts a new one, or handles volleys, movement and the slash. Tick-count deadlines
 * pace the attacks, and phase, set from health, shortens them and calls reinforcements through
 * PrimeWar. hurt caps each hit, and death or departure are reported to PrimeWar.
 */
package com.melmelix.space.chitauri;

import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.chitauri.ChitauriShotEntity;
import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.space.chitauri.gen.PrimePlan;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Regent of Prime, boss of the ship's bridge. It only hunts players on
 * the bridge, returns there if it leaves it, and departs when nobody has
 * been in reach for a while.
 */
public class RegentEntity extends ChitauriEntity {
    /** Health with one fighter; each extra fighter adds half of it. */
    public static final double BASE_HEALTH = 1500.0;
    /**
     * The slam hits players within SLAM_RADIUS, and a leap only starts beyond it. PULSE_RADIUS is
     * both the voice's reach and the final width of its charging ring.
     */
    public static final double SLAM_RADIUS = 7.0;
    public static final double PULSE_RADIUS = 24.0;

    /** Largest share of max health a single hit may take. */
    public static final float HIT_CAP = 0.06f;

    /**
     * Base damages, each multiplied by harm: with three fighters SLASH becomes 17 × 1.3 = 22.1.
     */
    public static final float LANCE_DAMAGE = 10f;
    public static final float SLAM_HARM = 15f;
    public static final float PULSE_HARM = 20f;
    public static final float SLASH = 17f;

    /** Ticks a pulse telegraphs before it detonates. */
    public static final int PULSE_CHARGE = 56;
    /** Ticks without prey before it leaves. */
    public static final int FORGET = 400;

    /**
     * harm scales outgoing damage, and fighters scales reinforcements and loot. Both keep their
     * one-fighter values unless setupRegent runs.
     */
    private float harm = 1f;
    private int fighters = 1;
    /**
     * phase only rises from 1 to 3 as health drops. It never falls back when the boss heals.
     */
    private int phase = 1;

    /**
     * These are deadlines compared with tickCount: next* are cooldown ends, volleyAt is the next
     * shot of a running salvo, pulseUntil is the detonation tick (or -1 when idle), and leapAt is
     * the tick a leap began.
     */
    private int nextVolley = 60;
    private int volleyLeft, volleyAt;
    private int nextLeap = 140;
    private int nextPulse = 200;
    private int nextSlash, pulseUntil = -1, leapAt;
    private boolean leaping;
    /**
     * Counts consecutive ticks without prey and resets as soon as prey is found.
     */
    private int lonely;

    /**
     * Created on the first server AI tick and emptied in remove.
     */
    @Nullable
    private ServerBossEvent bar;

    public RegentEntity(EntityType<? extends RegentEntity> type, Level level) {
        super(type, level);
        this.xpReward = 600;
    }

    public static AttributeSupplier.Builder attributes() {
        return ChitauriEntity.attributes().add(Attributes.MAX_HEALTH, BASE_HEALTH);
    }

    /**
     * Scales the boss for the fight; a fighterCount below 1 counts as 1. With 3 fighters, extra is
     * 2, so max health is 1500 × 2 = 3000 and harm is 1.3.
     */
    public RegentEntity setupRegent(int fighterCount) {
        setup(Kind.BRUTE, 0, fighterCount);
        this.fighters = Math.max(1, fighterCount);
        int extra = fighters - 1;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(BASE_HEALTH * (1.0 + 0.5 * extra));
        getAttribute(Attributes.ARMOR).setBaseValue(14.0);
        getAttribute(Attributes.SCALE).setBaseValue(2.1);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.34);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(80.0);
        this.harm = 1.0f + 0.15f * extra;
        // Raising max health leaves current health unchanged, so it is filled to the new maximum
        // here.
        setHealth(getMaxHealth());
        return this;
    }

    /**
     * The bridge is the part of the ship zone with x above 43, so x runs from 43 to 131, with z
     * within 45 and y at 261 or higher.
     */
    private static boolean onBridge(Vec3 p) {
        return p.x > 43 && PrimeWorld.zone(p.x, p.y, p.z) == PrimeWorld.Zone.SHIP;
    }

    @Nullable
    private ServerPlayer prey(ServerLevel level) {
        // Starting bd at 70² limits prey to players within 70 blocks. The strict less-than keeps
        // the first player found when two are at equal distance.
        ServerPlayer best = null;
        double bd = 70.0 * 70.0;
        for (ServerPlayer p : level.players()) {
            double d = p.distanceToSqr(this);
            if (d < bd && p.isAlive() && !p.isSpectator() && !p.isCreative() && onBridge(p.position())) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    @Override
    protected void customServerAiStep() {
        if (!(level() instanceof ServerLevel level)) return;
        if (bar == null) {
            bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);
            bar.setDarkenScreen(true);
        }
        bar.setProgress(getHealth() / getMaxHealth());
        // Membership is refreshed once a second. Players who changed level are dropped first,
        // because level.players() only covers this level. Then everyone here within 90 blocks and
        // anywhere in the ship zone, not just the bridge, is shown the bar.
        if (tickCount % 20 == 0) {
            // Walks a copy so removing players does not disturb the set being iterated.
            for (ServerPlayer p : new ArrayList<>(bar.getPlayers())) {
                if (p.level() != level) bar.removePlayer(p);
            }
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(this) < 90 * 90 && PrimeWorld.zone(p.getX(), p.getY(), p.getZ()) == PrimeWorld.Zone.SHIP) bar.addPlayer(p);
                else bar.removePlayer(p);
            }
        }
        // This runs before the prey search, so a leap that carried it off the bridge is also
        // cancelled.
        if (!onBridge(position())) {
            // off the bridge: put it back at its spawn point
            teleportTo(PrimePlan.REGENT[0] + 0.5, PrimePlan.REGENT[1], PrimePlan.REGENT[2] + 0.5);
            leaping = false;
        }
        ServerPlayer target = prey(level);
        if (target == null) {
            getNavigation().stop();
            setTarget(null);
            // After FORGET lonely ticks, 20 seconds at 20 ticks per second, it reports leaving and
            // disappears. Until then it regains 2% of max health every 40 ticks.
            if (++lonely > FORGET) {
                PrimeWar.regentLeft(level);
                discard();
            } else if (lonely % 40 == 0) {
                heal(getMaxHealth() * 0.02f);
            }
            return;
        }
        lonely = 0;
        setTarget(target);

        // phases change at two thirds and one third health, each bringing reinforcements
        int now = getHealth() > getMaxHealth() * 0.66f ? 1 : getHealth() > getMaxHealth() * 0.33f ? 2 : 3;
        if (now > phase) {
            phase = now;
            // A jump straight from phase 1 to phase 3 triggers this block once, not twice, passing
            // 2 plus the fighter count.
            PrimeWar.reinforce(level, this, 2 + fighters);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 4f, 0.5f);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.15f, 0.3f), 2f),
                    getX(), getY() + 2.5, getZ(), 60, 1.4, 1.6, 1.4, 0.0);
            // Brings the next pulse within 60 ticks, but never delays one already due sooner.
            nextPulse = Math.min(nextPulse, tickCount + 60);
        }

        getLookControl().setLookAt(target, 30, 30);
        double d = distanceTo(target);

        // a pulse in progress owns the beast until it lands
        if (pulseUntil >= 0) {
            getNavigation().stop();
            // k grows from 0 to 1 over the charge. With 28 ticks left, k is 0.5 and the ring
            // radius is 1.5 + 0.5 × 22.5 = 12.75 blocks.
            int left = pulseUntil - tickCount;
            float k = 1.0f - left / (float) PULSE_CHARGE;
            if (tickCount % 2 == 0) {
                double r = 1.5 + k * (PULSE_RADIUS - 1.5);
                for (int i = 0; i < 28; i++) {
                    double a = i * Math.PI * 2 / 28 + tickCount * 0.07;
                    level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.25f, 0.45f), 1.6f),
                            getX() + Math.cos(a) * r, getY() + 0.25, getZ() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 3, getZ(), 6, 0.5, 0.8, 0.5, 0.01);
            }
            // The pitch rises with k, from 0.6 to 1.8.
            if (left % 8 == 0)
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 4f, 0.6f + k * 1.2f);
            // On detonation pulseUntil returns to -1, and the next pulse is set 240 ticks away in
            // phase 3 (340 otherwise) plus 0 to 79 random ticks.
            if (left <= 0) {
                pulseUntil = -1;
                nextPulse = tickCount + (phase == 3 ? 240 : 340) + random.nextInt(80);
                voice(level);
            }
            // Returning here skips leaping, volleys, movement and the slash for the whole charge.
            return;
        }
        if (leaping) {
            // The 6-tick guard keeps ground contact at takeoff from counting as a landing. A leap
            // that has not landed after 70 ticks is dropped without a slam. Once a leap ends, the
            // rest of the tick still runs.
            if (onGround() && tickCount > leapAt + 6) {
                leaping = false;
                slam(level);
            } else if (tickCount - leapAt > 70) leaping = false;
            else return;
        }

        // from phase two on, charge the voice pulse and warn the players under the bar
        if (phase >= 2 && tickCount >= nextPulse) {
            // Only players currently under the bar receive the warning.
            pulseUntil = tickCount + PULSE_CHARGE;
            for (ServerPlayer p : bar.getPlayers())
                p.displayClientMessage(Component.translatable("melmelix.prime.regent.voice").withStyle(ChatFormatting.RED), true);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 5f, 0.6f);
            return;
        }

        // leap at targets beyond slam range but within 34 blocks, slamming on landing
        if (tickCount >= nextLeap && d > SLAM_RADIUS && d < 34 && onGround()) {
            Vec3 to = target.position().subtract(position());
            double t = Math.max(12.0, d * 1.1);
            setDeltaMovement(to.x / t * 1.9, 0.95, to.z / t * 1.9);
            // Marks the velocity change so it is sent to tracking clients.
            hasImpulse = true;
            leaping = true;
            leapAt = tickCount;
            nextLeap = tickCount + (phase == 3 ? 150 : 220) + random.nextInt(60);
            level.broadcastEntityEvent(this, (byte) 71);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 3f, 0.5f);
            return;
        }

        // volleys: three fanned salvos, wider after phase one
        if (volleyLeft > 0) {
            if (tickCount >= volleyAt) {
                volleyAt = tickCount + 7;
                volleyLeft--;
                Vec3 muzzle = position().add(0, getBbHeight() * 0.72, 0).add(getLookAngle().scale(1.2));
                // Leads the target by its velocity scaled by d / 2.2 × 0.6. At 22 blocks that is 6
                // ticks of its motion.
                Vec3 aim = target.getEyePosition().add(target.getDeltaMovement().scale(d / 2.2 * 0.6));
                // side is the horizontal perpendicular to the aim line. Shots spread along it by d
                // × 0.16 per step, giving 3 shots in phase 1 and 5 afterwards.
                Vec3 side = new Vec3(-(aim.z - muzzle.z), 0, aim.x - muzzle.x).normalize();
                int fan = phase == 1 ? 1 : 2;
                for (int i = -fan; i <= fan; i++)
                    ChitauriShotEntity.fire(this, muzzle, aim.add(side.scale(i * d * 0.16)), 1, LANCE_DAMAGE * harm, 2.2, 0.5);
                swing(InteractionHand.MAIN_HAND);
            }
        } else if (tickCount >= nextVolley && d > 5 && hasLineOfSight(target)) {
            volleyLeft = 3;
            volleyAt = tickCount + 10;
            nextVolley = tickCount + (phase == 3 ? 70 : 110) + random.nextInt(40);
        }

        if (tickCount % 8 == 0) {
            // Pathing is renewed every 8 ticks and stops within 5.5 blocks, where the slash (under
            // 5.2) can take over.
            if (d > 5.5) getNavigation().moveTo(target, phase == 3 ? 1.35 : 1.1);
            else getNavigation().stop();
        }
        // close-range slash with knockback, on a cooldown
        if (d < 5.2 && tickCount >= nextSlash) {
            nextSlash = tickCount + (phase == 3 ? 18 : 26);
            swing(InteractionHand.MAIN_HAND);
            target.hurt(damageSources().mobAttack(this), SLASH * harm);
            Vec3 push = target.position().subtract(position()).normalize();
            target.push(push.x * 0.9, 0.35, push.z * 0.9);
            // Makes the server send the push to the player's client.
            target.hurtMarked = true;
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2f, 0.5f);
        }
    }

    /**
     * Hits every eligible player within SLAM_RADIUS, on or off the bridge and regardless of line
     * of sight. Damage and push fall off linearly to 40% at the edge: at 3.5 blocks, f = 1 − 0.5 ×
     * 0.6 = 0.7, so 15 × 0.7 = 10.5 damage at harm 1.
     */
    private void slam(ServerLevel level) {
        level.broadcastEntityEvent(this, (byte) 72);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 0.6f);
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.4, getZ(), 6, 2, 0.2, 2, 0.0);
        for (int i = 0; i < 36; i++) {
            double a = i * Math.PI * 2 / 36;
            level.sendParticles(ParticleTypes.CLOUD, getX() + Math.cos(a) * 1.5, getY() + 0.15, getZ() + Math.sin(a) * 1.5,
                    0, Math.cos(a), 0.02, Math.sin(a), 0.55);
        }
        for (ServerPlayer p : level.players()) {
            double dd = p.distanceTo(this);
            if (dd < SLAM_RADIUS && p.isAlive() && !p.isSpectator() && !p.isCreative()) {
                float f = (float) (1.0 - dd / SLAM_RADIUS * 0.6);
                p.hurt(damageSources().mobAttack(this), SLAM_HARM * harm * f);
                Vec3 out = p.position().subtract(position()).multiply(1, 0, 1);
                // A player almost exactly at the centre is pushed along +x rather than normalizing
                // a near-zero vector.
                out = out.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : out.normalize();
                p.push(out.x * 1.1 * f, 0.6 * f, out.z * 1.1 * f);
                p.hurtMarked = true;
            }
        }
    }

    /**
     * Reaches eligible players within PULSE_RADIUS anywhere in the level. Only those in line of
     * sight get the particle beam and the damage; the others get the sheltered message instead.
     */
    private void voice(ServerLevel level) {
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5f, 0.7f);
        Vec3 from = position().add(0, getBbHeight() * 0.7, 0);
        for (ServerPlayer p : level.players()) {
            if (p.distanceTo(this) > PULSE_RADIUS || !p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            Vec3 to = p.getEyePosition();
            // the pulse travels the beam, so a wall shelters
            boolean seen = hasLineOfSight(p);
            // One step per two-thirds of a block, capped at 40, so 12 blocks gives 18 points.
            int n = (int) Math.min(40, from.distanceTo(to) * 1.5);
            for (int i = 1; i <= n && seen; i++) {
                Vec3 q = from.lerp(to, (double) i / n);
                level.sendParticles(ParticleTypes.SONIC_BOOM, q.x, q.y, q.z, i % 4 == 0 ? 1 : 0, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.2f, 0.4f), 1.4f), q.x, q.y, q.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
            if (!seen) {
                p.displayClientMessage(Component.translatable("melmelix.prime.regent.sheltered").withStyle(ChatFormatting.GRAY), true);
                continue;
            }
            p.hurt(damageSources().sonicBoom(this), PULSE_HARM * harm);
        }
    }

    /**
     * Fall, in-wall and cramming damage are refused outright. Other hits are capped at 6% of max
     * health, 90 at 1500, so killing it from full takes at least 17 hits. Kill commands and void
     * damage bypass the cap.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypes.FALL)
                || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING)) return false;
        if (!source.is(DamageTypes.GENERIC_KILL)
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD))
            amount = Math.min(amount, getMaxHealth() * HIT_CAP);
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float mult, DamageSource source) {
        return false;
    }

    /**
     * Overridden with an empty body, so calling it has no effect on this boss.
     */
    @Override
    public void powerDown() {
    }

    /**
     * Loot grows with fighters. With 3 fighters it drops one war core, 5 to 7 power cores, 16 to
     * 22 alloy and 6 to 11 data shards.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
        super.dropCustomDeathLoot(level, source, recent);
        spawnAtLocation(new ItemStack(PrimeRegistry.WAR_CORE.get()));
        spawnAtLocation(new ItemStack(PrimeRegistry.POWER_CORE.get(), 3 + random.nextInt(3) + (fighters - 1)));
        spawnAtLocation(new ItemStack(WreckRegistry.CHITAURI_ALLOY.get(), 10 + random.nextInt(7) + 3 * (fighters - 1)));
        spawnAtLocation(new ItemStack(PrimeRegistry.DATA_SHARD.get(), 6 + random.nextInt(6)));
    }

    @Override
    public void die(DamageSource source) {
        // dead is read before super.die sets it, so PrimeWar is told of the defeat once even if
        // die runs again.
        boolean first = !dead;
        super.die(source);
        if (first && level() instanceof ServerLevel level) PrimeWar.regentDown(level, this);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Clears the bar on any removal, including the discard on departure, so no player keeps a
        // stale bar.
        super.remove(reason);
        if (bar != null) bar.removeAllPlayers();
    }

    /**
     * Refusing every dimension change keeps the boss in its own level.
     */
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }
}

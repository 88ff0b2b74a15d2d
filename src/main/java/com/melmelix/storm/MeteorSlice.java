package com.melmelix.storm;

import com.melmelix.power.MeteorEntity;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModSounds;
import com.melmelix.ronan.CelestialMeteorEntity;
import com.melmelix.storm.mastery.WeaponMastery;
import com.melmelix.storm.mastery.WeaponUnlock;
import com.melmelix.worthy.WeaponLock;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Meteor cutting for Stormbreaker. On a fresh swing in Lightning Mode (once the
 * S_METEOR_SLICE mastery is unlocked and the weapon may be wielded), every falling meteor
 * within melee reach in front of the player, or touching the blade line along the look,
 * is removed and split into two halves that drift apart along the player's right axis.
 * Mjolnir does not cut meteors.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MeteorSlice {
    private MeteorSlice() {}

    /** Unused; the slice is gated by mastery instead. */
    @Deprecated   // superseded by mastery gating (S_METEOR_SLICE)
    public static final int WORTHINESS = 10_000;
    public static final double SLASH = 6.0;        // blade length
    private static final Vector3f STORM = new Vector3f(0.55F, 0.8F, 1.0F);

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // swingTime is 0 only on the first tick of a swing, so one click cuts once, not on every
        // tick of the arm animation.
        if (!player.swinging || player.swingTime != 0) return;   // fresh swing start
        InteractionHand hand = player.swingingArm;
        if (hand == null || !player.isAlive() || player.isSpectator()) return;
        if (!LightningMode.isOn(player)) return;
        ItemStack weapon = player.getItemInHand(hand);
        // Mjolnir never cuts meteors.
        if (!(weapon.getItem() instanceof StormbreakerItem) || weapon.getItem() instanceof MjolnirItem) return;
        if (!WeaponMastery.unlocked(player, WeaponUnlock.S_METEOR_SLICE)) return;
        if (!WeaponLock.canWield(player, weapon)) return;
        swing(player);
    }

    private static void swing(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double reach = player.entityInteractionRange();
        // Player-right (horizontal): the cut plane's normal and the hand offset of the trail.
        float yRad = player.getYRot() * Mth.DEG_TO_RAD;
        // At yaw 0 the player faces +Z and this gives (-1, 0, 0); the vector is horizontal and of
        // unit length whatever the pitch.
        Vec3 right = new Vec3(-Mth.cos(yRad), 0.0, -Mth.sin(yRad));
        // The scan box reaches SLASH + 24 blocks from the eye so that large meteors, whose centres
        // can sit well outside the blade and reach, still get tested by radius.
        AABB scan = new AABB(eye, eye).inflate(SLASH + 24);
        boolean hit = false;
        // sliceable() only passes meteors that are still falling.
        for (Entity e : level.getEntities((Entity) null, scan, MeteorSlice::sliceable)) {
            Vec3 c = e.position();
            double r = radius(e);
            Vec3 to = c.subtract(eye);
            double dist = to.length();
            // Melee test: the sphere's surface is within reach AND the eye is inside the
            // sphere or its center lies within ~78° of the look.
            boolean vertical = dist - r <= reach + 0.5
                    && (dist < r + 0.5 || to.dot(look) > 0.2 * dist);
            // Blade test: nearest point on the blade (capped to SLASH along the look)
            // vs the sphere (+ a little slack).
            double tt = Mth.clamp(to.dot(look), 0.0, SLASH);
            Vec3 nearest = eye.add(look.scale(tt));
            boolean slash = nearest.distanceTo(c) <= r + 0.75;
            if (!vertical && !slash) continue;
            // A pure melee hit marks the cut at the meteor's centre; any blade hit marks it
            // halfway between the blade point and the centre.
            Vec3 at = (vertical && !slash) ? c : nearest.lerp(c, 0.5);
            slice(level, player, e, at, right);
            hit = true;
        }
        if (!hit) return;
        // Spark trail along the swing from the hand, plus the sweep sound.
        Vec3 from = eye.add(look.scale(0.8)).add(right.scale(player.swingingArm == InteractionHand.MAIN_HAND ? 0.35 : -0.35)).add(0, -0.3, 0);
        // Steps 0.35 blocks from the hand out to SLASH, so a 6-block blade gives 18 sparks (d = 0
        // to 5.95); every third step also gets a storm-blue dust puff.
        for (double d = 0.0; d <= SLASH; d += 0.35) {
            Vec3 p = from.add(look.scale(d));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.02);
            if (((int) (d / 0.35)) % 3 == 0) {
                level.sendParticles(new DustParticleOptions(STORM, 1.2F), p.x, p.y, p.z, 1, 0.04, 0.04, 0.04, 0.0);
            }
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    private static boolean sliceable(Entity e) {
        if (!e.isAlive()) return false;
        if (e.getType() == ModEntities.METEOR.get()) {
            return e instanceof MeteorEntity;
        }
        if (e.getType() == ModEntities.CELESTIAL_METEOR.get()
                && e instanceof CelestialMeteorEntity c) {
            // Skips kind 2 and meteors that have already landed.
            return c.kind() != 2 && !c.landed(c.tickCount);
        }
        return false;
    }

    private static double radius(Entity e) {
        if (e instanceof CelestialMeteorEntity c) return c.size() * 0.5;
        if (e instanceof MeteorEntity m) return m.size() * 0.5;
        return 0.5;
    }

    /** Removes the meteor and spawns two halves that drift apart across the cut plane,
     *  with sparks and sounds at the cut. */
    private static void slice(ServerLevel level, ServerPlayer player, Entity e, Vec3 at, Vec3 right) {
        Vec3 c = e.position();
        float size;
        int kind;
        Vec3 vel;
        if (e instanceof CelestialMeteorEntity m) {
            size = m.size();
            kind = 1;
            // Celestial meteors follow a path computed from their tick count, so the velocity is
            // the step from this tick to the next.
            vel = m.at(m.tickCount + 1).subtract(m.at(m.tickCount));
            // release() is used here in place of discard() to take the celestial meteor out of the
            // world.
            m.release();
        } else {
            MeteorEntity m = (MeteorEntity) e;
            size = m.size();
            kind = 0;
            vel = m.getDeltaMovement();
            m.discard();
        }
        // Both halves inherit part of the parent's drift (capped), then push apart along
        // the cut normal; bigger meteors part a little faster.
        Vec3 inherit = vel.scale(0.2);
        // Caps the inherited drift at 0.8 blocks per tick; a parent moving at 5 per tick would
        // otherwise pass 1.0 on to each half.
        if (inherit.length() > 0.8) inherit = inherit.normalize().scale(0.8);
        // Separation speed grows 0.03 per unit of size and stops at 0.8; size 10 gives 0.6.
        double sep = 0.3 + Math.min(0.5, size * 0.03);
        for (int side = -1; side <= 1; side += 2) {
            // side is -1 and then 1, so the halves spawn mirrored about the cut plane, each 0.26
            // of the size from the centre.
            Vec3 spawn = c.add(right.scale(side * size * 0.26));
            Vec3 v = inherit.add(right.scale(side * sep)).add(0.0, 0.08, 0.0);
            MeteorHalfEntity.spawn(level, spawn, v, size, kind, side, right);
        }

        double burstR = Math.max(0.6, size * 0.5);
        // Sparks scattered across the cut plane (perpendicular to right).
        Vec3 up = new Vec3(0, 1, 0);
        // Forward is horizontal and perpendicular to right, so up and fwd together span the cut
        // plane.
        Vec3 fwd = right.cross(up).normalize();
        // Gives 10 sparks per unit of size, never fewer than 16 or more than 120.
        int burst = Mth.clamp((int) (size * 10f), 16, 120);
        for (int i = 0; i < burst; i++) {
            double du = (level.random.nextDouble() * 2 - 1) * burstR;
            double dv = (level.random.nextDouble() * 2 - 1) * burstR;
            Vec3 p = c.add(up.scale(du)).add(fwd.scale(dv));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1,
                    0.02, 0.02, 0.02, 0.15);
        }
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z,
                Math.min(40, 8 + (int) size * 2), burstR * 0.5, burstR * 0.5, burstR * 0.5, 0.08);
        level.sendParticles(new DustParticleOptions(STORM, 2.0F), c.x, c.y, c.z,
                Math.min(60, 10 + (int) size * 3), burstR * 0.6, burstR * 0.6, burstR * 0.6, 0.0);
        // Lava embers, more for a bigger meteor.
        level.sendParticles(ParticleTypes.LAVA, c.x, c.y, c.z,
                Math.min(24, 4 + (int) size), burstR * 0.4, burstR * 0.4, burstR * 0.4, 0.0);
        float pitch = 1.1F + level.random.nextFloat() * 0.2F;
        // Volume rises 0.2 per unit of size and stays between 1 and 4; size 10 gives 3.
        float vol = Mth.clamp(1.0F + size * 0.2F, 1.0F, 4.0F);
        level.playSound(null, c.x, c.y, c.z, ModSounds.LIGHTNING_CRACKLE.get(),
                SoundSource.PLAYERS, vol, pitch);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, vol * 0.6F, 1.7F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, vol * 0.5F, 1.8F);
        // Celestial meteors: thunder for every other player within 200 blocks, and for the cutter.
        if (kind == 1) {
            for (ServerPlayer other : level.players()) {
                if (other == player) continue;
                if (other.distanceToSqr(c) < 200.0 * 200.0) {
                    other.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.2F, 1.4F);
                }
            }
            player.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.2F, 1.4F);
        }
    }
}

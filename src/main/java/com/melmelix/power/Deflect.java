package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.chambers.FrostShardEntity;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.ronan.PowerMissileEntity;
import com.melmelix.westview.WitchOrbEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Deflect shield: a sphere held in front of the bearer while
 * {@link GemAbility#DEFLECT} is held. Projectiles entering it are stopped
 * (or, with the Power stone, reflected back); explosive projectiles burst at
 * the face; orbs, bullets, missiles and shards burst on contact; meteors
 * split.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Deflect {
    private Deflect() {
    }

    /** Shield radius without the Power stone. */
    public static final double RADIUS = 1.3;
    /** Shield radius with the Power stone. */
    public static final double RADIUS_POWERED = 2.2;
    /** How far ahead of the eyes the shield centre sits. */
    private static final double GRIP_FWD = 1.1;
    private static final double GRIP_FWD_POWERED = 1.5;
    /** Colour of the shield's contact sparks. */
    private static final org.joml.Vector3f SPACE_BLUE = new org.joml.Vector3f(0.35f, 0.65f, 1.0f);

    public static void register() {
        // Held ability: a sound when the hold starts; state reports whether it is up.
        com.melmelix.ability.ServerAbilities.register(GemAbility.DEFLECT, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                if (started) {
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 1.6f);
                }
            }

            @Override
            public void release(ServerPlayer player) {
            }

            @Override
            public int state(ServerPlayer player) {
                return active(player) ? 1 : 0;
            }
        });
        // Effect bits: 0x100000 while active, plus 0x200000 when powered.
        com.melmelix.ability.PlayerFx.addSource(p ->
                active(p) ? (0x100000 | (powered(p) ? 0x200000 : 0)) : 0);
    }

    /** The shield is up while the Deflect ability is held. */
    public static boolean active(ServerPlayer player) {
        return ServerAbilities.isHeld(player, GemAbility.DEFLECT);
    }

    /** The Power stone is present — the shield is larger and reflects. */
    public static boolean powered(Player player) {
        return Stones.has(player, GemType.POWER);
    }

    /**
     * The sphere's centre: ahead of the eyes along the look direction,
     * slightly lowered.
     */
    public static Vec3 centre(Player player, boolean powered) {
        double fwd = powered ? GRIP_FWD_POWERED : GRIP_FWD;
        // Lowered 0.2 blocks; e.g. powered, centre is 1.5 blocks along the look and 0.2 below eye
        // height.
        return player.getEyePosition().add(player.getLookAngle().scale(fwd))
                .subtract(0, 0.2, 0);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) {
            return;
        }
        boolean powered = powered(player);
        ServerLevel level = player.serverLevel();
        guard(level, centre(player, powered), powered ? RADIUS_POWERED : RADIUS,
                player, powered, new DustParticleOptions(SPACE_BLUE, 1.2f));
    }

    /**
     * Shields a sphere: intercepts everything heading into it this tick.
     * {@code owner}'s own shots pass; with {@code boosted} plain projectiles
     * are reflected instead of stopped.
     */
    public static void guard(ServerLevel level, Vec3 centre, double radius, Player owner,
            boolean boosted, net.minecraft.core.particles.ParticleOptions rimDust) {
        java.util.UUID ownerId = owner == null ? null : owner.getUUID();
        // The search box is 4 blocks larger than the sphere so fast projectiles that will enter
        // this tick are found.
        AABB sphere = new AABB(centre, centre).inflate(radius + 4.0);
        for (Entity entity : level.getEntities((Entity) null, sphere, Entity::isAlive)) {
            if (entity instanceof Projectile projectile) {
                // Reference compare: the owner's own projectiles pass through its shield.
                if (owner != null && projectile.getOwner() == owner) {
                    continue;
                }
                if (!comingIn(projectile.position(), projectile.getDeltaMovement(), centre,
                        radius + projectile.getBbWidth() * 0.5)) {
                    continue;
                }
                Vec3 at = contact(projectile.position(), projectile.getDeltaMovement(), centre, radius);
                // Hurting projectiles are exploded rather than stopped, since stopping would leave
                // them flying on.
                if (projectile instanceof AbstractHurtingProjectile) {
                    // Fireball-type projectiles explode at the face.
                    burst(level, projectile, at, owner);
                } else {
                    stop(level, projectile, at, centre, owner, boosted);
                }
                level.sendParticles(rimDust, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.1);
                continue;
            }
            if (entity instanceof MagicOrbEntity orb) {
                if (ownerId != null && ownerId.equals(orb.ownerId())) {
                    continue;
                }
                if (!comingIn(orb.position(), orb.getDeltaMovement(), centre, radius + 0.3)) {
                    continue;
                }
                Vec3 at = contact(orb.position(), orb.getDeltaMovement(), centre, radius);
                orb.setPos(at);
                orb.burstHere();
                level.sendParticles(rimDust, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.1);
                continue;
            }
            if (entity instanceof BulletEntity bullet) {
                if (ownerId != null && ownerId.equals(bullet.ownerId())) {
                    continue;
                }
                if (!comingIn(bullet.position(), bullet.getDeltaMovement(), centre, radius + 0.3)) {
                    continue;
                }
                Vec3 at = contact(bullet.position(), bullet.getDeltaMovement(), centre, radius);
                bullet.setPos(at);
                bullet.burstHere();
                level.sendParticles(rimDust, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.1);
                continue;
            }
            if (entity instanceof PowerMissileEntity missile) {
                if (ownerId != null && ownerId.equals(missile.ownerId())) {
                    continue;
                }
                if (!comingIn(missile.position(), missile.getDeltaMovement(), centre, radius + 0.4)) {
                    continue;
                }
                Vec3 at = contact(missile.position(), missile.getDeltaMovement(), centre, radius);
                missile.setPos(at);
                missile.burstHere();
                level.sendParticles(rimDust, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.1);
                continue;
            }
            // Witch orbs are repelled only while firing.
            if (entity instanceof WitchOrbEntity orb) {
                // Ownership is not checked for witch orbs; any firing orb entering is repelled.
                if (orb.firing() && comingIn(orb.position(), orb.getDeltaMovement(),
                        centre, radius + 0.3)) {
                    Vec3 at = contact(orb.position(), orb.getDeltaMovement(), centre, radius);
                    orb.setPos(at);
                    orb.repel();
                    level.sendParticles(rimDust, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.1);
                }
                continue;
            }
            if (entity instanceof FrostShardEntity shard) {
                if (ownerId != null && ownerId.equals(shard.ownerId())) {
                    continue;
                }
                if (!comingIn(shard.position(), shard.getDeltaMovement(), centre, radius + 0.3)) {
                    continue;
                }
                Vec3 at = contact(shard.position(), shard.getDeltaMovement(), centre, radius);
                shard.setPos(at);
                shard.burstHere();
                level.sendParticles(rimDust, at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.1);
                continue;
            }
            // Meteors split at the face, across the contact direction.
            if (entity instanceof MeteorEntity meteor) {
                if (ownerId != null && ownerId.equals(meteor.ownerId())) {
                    continue;
                }
                if (!comingIn(meteor.position(), meteor.getDeltaMovement(), centre,
                        radius + meteor.size() * 0.5)) {
                    continue;
                }
                // Meteors use the enlarged radius for contact too, so the split happens at the
                // meteor's rim, not its centre.
                Vec3 at = contact(meteor.position(), meteor.getDeltaMovement(), centre,
                        radius + meteor.size() * 0.5);
                Vec3 across = at.subtract(centre);
                // A near-zero offset (contact at the centre) falls back to the x axis so split
                // gets a usable direction.
                meteor.split(at, across.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : across);
                continue;
            }
        }
    }

    /**
     * Whether the path this tick comes within {@code radius} of the centre
     * while not moving away from it.
     */
    private static boolean comingIn(Vec3 pos, Vec3 vel, Vec3 centre, double radius) {
        Vec3 closest = closest(pos, vel, centre);
        return closest.distanceToSqr(centre) <= radius * radius
                && vel.dot(centre.subtract(pos)) > -1.0e-3;
    }

    /** The point on the segment pos→(pos+vel) nearest the centre. */
    private static Vec3 closest(Vec3 pos, Vec3 vel, Vec3 centre) {
        double len2 = vel.lengthSqr();
        // A near-stationary object is treated as at its position, avoiding division by a near-zero
        // length.
        if (len2 < 1.0e-8) {
            return pos;
        }
        // t is clamped to [0,1] so the point stays on this tick's segment; e.g. centre past the
        // end gives t=1.
        double t = Math.max(0.0, Math.min(1.0, centre.subtract(pos).dot(vel) / len2));
        return pos.add(vel.scale(t));
    }

    /**
     * Where this tick's path meets the sphere; the current position if it
     * is already inside or not moving, the closest point if the segment
     * misses the surface.
     */
    private static Vec3 contact(Vec3 pos, Vec3 vel, Vec3 centre, double radius) {
        if (pos.distanceToSqr(centre) <= radius * radius || vel.lengthSqr() < 1.0e-8) {
            return pos;
        }
        Vec3 hit = BeamCut.sphere(pos, pos.add(vel), centre, radius);
        // A segment whose closest approach grazes the sphere but misses the surface falls back to
        // that closest point.
        return hit == null ? closest(pos, vel, centre) : hit;
    }

    /** Explodes the projectile at the contact point, sparing the owner. */
    private static void burst(ServerLevel level, Projectile projectile, Vec3 at, Player owner) {
        // Large fireballs burst at 1.6 with mob block interaction; other hurting projectiles at
        // 1.0 with no block damage.
        float power = projectile instanceof LargeFireball ? 1.6f : 1.0f;
        net.minecraft.world.level.Level.ExplosionInteraction how =
                projectile instanceof LargeFireball
                        ? net.minecraft.world.level.Level.ExplosionInteraction.MOB
                        : net.minecraft.world.level.Level.ExplosionInteraction.NONE;
        // Discarded first so the explosion cannot hit or re-trigger the projectile itself.
        projectile.discard();
        level.explode(projectile, null, owner == null ? null
                : PowerBeam.spare(owner), at.x, at.y, at.z, power, false, how);
    }

    /** Holds a projectile at the face: reflected back (taking the owner's
     *  side) when {@code boosted}, otherwise pushed gently away to drop. */
    private static void stop(ServerLevel level, Projectile projectile, Vec3 at, Vec3 centre, Player owner, boolean boosted) {
        Vec3 v = projectile.getDeltaMovement();
        projectile.setPos(at);
        if (boosted) {
            // Reversal sends the projectile straight back; taking ownership makes the reflected
            // hit count as the shield owner's.
            projectile.setDeltaMovement(v.scale(-1.0));
            if (owner != null) {
                projectile.setOwner(owner);
            }
        } else {
            Vec3 away = at.subtract(centre);
            away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize();
            // An unboosted stop nudges outward at 0.12 with a 0.05 downward pull so it falls away
            // instead of lingering.
            projectile.setDeltaMovement(away.scale(0.12).add(0.0, -0.05, 0.0));
        }
        projectile.hasImpulse = true;
        // Flags the changed motion for sync so clients see the new velocity and position this
        // tick.
        projectile.hurtMarked = true;
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9f,
                1.2f + level.random.nextFloat() * 0.3f);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.25);
    }
}

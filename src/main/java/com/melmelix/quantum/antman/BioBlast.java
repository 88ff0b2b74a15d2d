package com.melmelix.quantum.antman;

import com.melmelix.power.ModDamage;
import com.melmelix.power.PowerBlast;
import com.melmelix.quantum.resize.QuantumSize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ant-Man's Bio-Blast: a crackling bolt fired from the gauntlet along the line of sight.
 *
 *  Size changes the behaviour:
 *   - SHRUNK (&lt; 1 scale): a thin ray that strikes a single target, with boosted damage.
 *   - GROWN: a wider bolt that strikes up to two targets; past 1.5x the damage rises
 *     with the scale and an area blast also hits everything around the player.
 *  Every hit deals damage, knocks back, and slows + weakens the target.
 *  The sound's pitch scales with the size too. */
public final class BioBlast {
    private BioBlast() {}

    public static final double RANGE = 18;
    public static final float DAMAGE = 7f;
    /** How long a hit enemy is slowed and weakened. */
    public static final int STUN_TICKS = 40;

    static boolean fire(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        float scale = QuantumSize.scale(p);
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // Bolt origin: beside the main arm; the hit trace itself runs along the eye line.
        Vec3 side = look.cross(new Vec3(0, 1, 0)).normalize();
        boolean right = p.getMainArm() == HumanoidArm.RIGHT;
        // The visible bolt starts about 0.35 blocks to the side, 0.30 below and 0.4 ahead of the
        // eye, scaled with size, so it leaves the gauntlet and not the face.
        Vec3 from = eye.add(side.scale(0.35 * scale * (right ? 1 : -1)))
                .add(0, -0.30 * scale, 0)
                .add(look.scale(0.4 * scale));
        // Range grows with the square root of scale and never drops below 60%: at scale 0.25 it is
        // 18*0.6=10.8, at 4 it is 36.
        double range = RANGE * Math.max(0.6, Math.sqrt(scale));
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult block = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The trace stops at the first solid block, so targets behind walls are never checked.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();

        // Damage rises when shrunk, and when grown past 1.5x.
        float mul = scale < 1
                ? Mth.lerp((1 - scale) / 0.9f, 1f, 1.6f)
                : scale > 1.5f ? Mth.clamp(scale / 1.5f, 1f, 2.5f) : 1f;
        float damage = DAMAGE * mul;

        // Bolt width: thin when shrunk, wider when grown.
        double width = scale < 1 ? 0.25 : 0.45 * Math.min(2.0, scale);
        List<LivingEntity> hits = new ArrayList<>();
        // The broad phase sweeps the player's box along the full range, with a 2-block margin; the
        // player's own ants are excluded. The precise per-entity test follows below.
        for (Entity e : level.getEntities(p, p.getBoundingBox().expandTowards(look.scale(range)).inflate(2),
                e -> e instanceof LivingEntity le && le.isAlive() && !e.isSpectator() && e != p
                        && !(e instanceof AntAllyEntity a && p.getUUID().equals(a.getOwnerUUID()))
                        && !(e instanceof FlyingAntEntity f && p.getUUID().equals(f.getOwnerUUID())))) {
            AABB box = e.getBoundingBox().inflate(width);
            // Also counts an entity whose inflated box already holds the muzzle point, since a
            // trace that starts inside a box does not register a hit.
            if (box.clip(eye, end).isPresent() || box.contains(from)) hits.add((LivingEntity) e);
        }
        // Sorting nearest first means the one or two targets struck are the closest along the
        // line.
        hits.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        int max = scale < 1 ? 1 : 2; // shrunk: one target, otherwise up to two

        Vec3 boltEnd = end;
        int struck = 0;
        List<LivingEntity> zapped = new ArrayList<>();
        for (LivingEntity t : hits) {
            if (struck >= max) break;
            // A spared target does not use up the hit count, so the next entity in line can still
            // be struck.
            if (PowerBlast.spared(t, p)) continue;
            // The drawn bolt ends at the first target struck, and otherwise at the block or at
            // full range.
            if (struck == 0) boltEnd = t.getBoundingBox().getCenter();
            zap(p, t, damage, 0.6 + 0.5 * scale, look);
            zapped.add(t);
            struck++;
        }

        // Past 1.5x scale: an area blast around the player, growing with the scale.
        if (scale > 1.5f) {
            double r = 3.0 + scale;
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(r),
                    e -> e != p && e.isAlive() && !e.isSpectator() && !zapped.contains(e)
                            && !(e instanceof AntAllyEntity a && p.getUUID().equals(a.getOwnerUUID()))
                            && !(e instanceof FlyingAntEntity f && p.getUUID().equals(f.getOwnerUUID())))) {
                if (PowerBlast.spared(t, p)) continue;
                Vec3 away = t.position().subtract(p.position());
                away = new Vec3(away.x, 0, away.z);
                // An entity standing right on the player has no horizontal direction, so it is
                // pushed along the look vector instead of normalizing a zero vector.
                away = away.lengthSqr() < 1.0e-4 ? look : away.normalize();
                zap(p, t, damage * 0.6f, 0.5 + 0.4 * scale, away);
            }
            // Effect id 1 is the area ring, with the radius passed in the x field; id 0 below is
            // the bolt line itself.
            AntManNet.send(level, 1, p.position().add(0, p.getBbHeight() * 0.5, 0), new Vec3(r, 0, 0), scale);
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
                    0.5f, 1.6f);
        }

        AntManNet.send(level, 0, from, boltEnd, scale);
        // Pitch drops as the size grows.
        level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), AntManRegistry.BLAST_SOUND.get(),
                SoundSource.PLAYERS, 0.9f,
                Mth.clamp(1.3f / (float) Math.sqrt(scale), 0.6f, 1.9f));
        p.swing(InteractionHand.MAIN_HAND, true);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                boltEnd.x, boltEnd.y, boltEnd.z, 8 + (int) (6 * scale), 0.2 * scale, 0.2 * scale, 0.2 * scale, 0.05);
        // Always returns true; a miss still fires and counts as a use.
        return true;
    }

    /** One bolt hit: damage, knockback, and a short stun. */
    private static void zap(ServerPlayer p, LivingEntity t, float damage, double push, Vec3 dir) {
        t.hurt(ModDamage.source(p.level(), AntManRegistry.BIO_BLAST, p, p), damage);
        // Knockback pushes away from the attacker, so the direction is negated.
        t.knockback(push, -dir.x, -dir.z);
        t.setDeltaMovement(t.getDeltaMovement().add(0, 0.15 * push, 0));
        // Flags the velocity change for syncing to the client; otherwise players who are hit would
        // not see the push.
        t.hurtMarked = true;
        // The stun: heavy slowness plus weakness.
        t.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, STUN_TICKS, 3), p);
        t.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS, STUN_TICKS, 1), p);
        // Stopping the path keeps a mob from walking straight back out of the stun on its old
        // route.
        if (t instanceof Mob m) m.getNavigation().stop();
        ((ServerLevel) p.level()).sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 10,
                t.getBbWidth() * 0.4, t.getBbHeight() * 0.3, t.getBbWidth() * 0.4, 0.08);
    }
}

package com.melmelix.vibranium;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.Stones;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.ThrownStormbreaker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Perfect blocks with the vibranium shield.
 *
 * <p>{@link #parry} handles a hit in the same tick it lands: the damage is cancelled, melee
 * attackers are knocked back, projectiles are reflected, a thrown Stormbreaker is recalled and its
 * thrower hit back, and lightning is returned to its caller. {@link #onImpact} and
 * {@link #onPlayerTick} reflect projectiles during the parry window before they reach the player.</p>
 *
 * <p>Every parry shows a flare on the shield plane ({@link #show}).</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShieldParry {

    /** Knockback dealt to a parried melee attacker. */
    public static final double MELEE_KNOCK = 1.5;

    /** Knockback dealt to the thrower of a parried axe. */
    public static final double HAMMER_KNOCK = 1.6;

    /** Minimum ticks between two hit-backs from the same thrown axe. */
    private static final int HAMMER_REPEAT = 20;

    /** Last tick each thrown axe was turned back, by entity id. */
    private static final Map<Integer, Long> HAMMERS = new HashMap<>();

    /** Last tick each holder's burst rendered - the server logic below fires more than once per hit. */
    private static final Map<UUID, Long> SHOWN = new HashMap<>();

    private ShieldParry() {}

    /** Whether an incoming blow carries Infinity Stone power, which the shield can't parry. */
    public static boolean stonePower(DamageSource src) {
        // Blows tagged as bypassing invulnerability or as magic power count as Stone power
        // regardless of who dealt them.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || src.is(TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("is_magic_power")))) {
            return true;
        }
        // Otherwise it counts when the direct or causing entity wields full power or holds a Stone.
        Entity by = src.getDirectEntity() != null ? src.getDirectEntity() : src.getEntity();
        return ShieldDefence.fullPower(by) || ShieldDefence.fullPower(src.getEntity()) || stoneUser(src.getEntity());
    }

    /** Whether this entity carries a Stone in hand (gauntlet or rod). */
    private static boolean stoneUser(Entity e) {
        return e instanceof Player p && (!Stones.gauntlet(p).isEmpty()
                || !HeldAbilities.pairedRod(p).isEmpty());
    }

    /** Try the perfect block; true when the hit was turned aside. */
    static boolean parry(LivingIncomingDamageEvent event, ServerLevel level, Player holder, Vec3 from) {
        DamageSource src = event.getSource();
        // Missing source position, a blow from behind, Stone power and shield-bypassing damage all
        // fall through to normal damage.
        if (from == null || !ShieldDefence.facing(holder, from)
                || stonePower(src) || src.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
        float amount = event.getAmount();
        Entity direct = src.getDirectEntity();
        Entity attacker = src.getEntity();
        Vec3 face = ShieldDefence.face(holder);

        // Beams, thrown axes and lightning only deflect when the shield reaches their tier.
        if (ShieldDefence.beam(src) && !ShieldDefence.deflects(holder, ShieldDefence.beamTier(src))) return false;
        // A thrown axe carrying a MjolnirItem needs tier 2; any other thrown axe needs tier 3.
        if (direct instanceof ThrownStormbreaker thrown
                && !ShieldDefence.deflects(holder, thrown.getItem().getItem() instanceof MjolnirItem ? 2 : 3)) return false;
        // Lightning needs tier 3 when ShieldDefence traces it to a Stormbreaker blow, otherwise
        // tier 2.
        if (src.is(DamageTypeTags.IS_LIGHTNING)
                && !ShieldDefence.deflects(holder, ShieldDefence.stormbreakerBlow(src, holder) ? 3 : 2)) return false;

        // Order matters from here: beams, then axes, then lightning, then other projectiles, then
        // melee, so the more specific case wins when a source matches several.
        if (ShieldDefence.beam(src)) {
            // Cancel the beam and send it back toward a living attacker.
            event.setCanceled(true);
            if (attacker instanceof LivingEntity && attacker != holder) {
                // Reflects along the incoming line, face minus source, toward the attacker's box
                // centre.
                ShieldDefence.deflect(level, holder, face, face.subtract(from), amount, true,
                        attacker.getBoundingBox().getCenter());
            }
            show(level, holder, true);
            return true;
        }

        if (direct instanceof ThrownStormbreaker axe) {
            event.setCanceled(true);
            // The same axe hits its thrower back at most once per HAMMER_REPEAT ticks.
            long now = level.getGameTime();
            // Keyed by entity id, so a reused id after a clear can start fresh.
            Long last = HAMMERS.get(axe.getId());
            ServerPlayer thrower = axe.thrower();
            // The map is wiped wholesale past 64 entries; a wipe resets every axe's cooldown at
            // once.
            if (HAMMERS.size() > 64) HAMMERS.clear();
            // Needs more than HAMMER_REPEAT ticks: with 20, a hit at tick 100 allows the next at
            // tick 121.
            if ((last == null || now - last > HAMMER_REPEAT) && thrower != null && thrower != holder
                    && !PowerBlast.spared(thrower, holder)) {
                HAMMERS.put(axe.getId(), now);
                hitBack(level, holder, thrower, amount, HAMMER_KNOCK);
                // The axe is recalled only when the hit-back fires; otherwise the hit is just
                // cancelled.
                axe.recall();
                trail(level, face, thrower.getBoundingBox().getCenter(), new Vector3f(0.75f, 0.85f, 1.0f));
            }
            show(level, holder, true);
            return true;
        }
        if (src.is(DamageTypeTags.IS_LIGHTNING)) {
            // Lightning without a source entity is traced to the thrower of a nearby axe in flight.
            Entity caller = attacker;
            if (caller == null) {
                // Takes the first live axe within 4 blocks of the holder; its thrower may be null,
                // which leaves the hit cancelled with no return.
                for (ThrownStormbreaker a : level.getEntitiesOfClass(
                        ThrownStormbreaker.class, holder.getBoundingBox().inflate(4.0), Entity::isAlive)) {
                    caller = a.thrower();
                    break;
                }
            }
            event.setCanceled(true);
            if (caller instanceof LivingEntity l && l != holder
                    && !PowerBlast.spared(l, holder)) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(l.getX(), l.getY(), l.getZ());
                    // Visual only, so the returned bolt deals no damage itself; the damage comes
                    // from hitBack.
                    bolt.setVisualOnly(true);
                    level.addFreshEntity(bolt);
                }
                hitBack(level, holder, l, amount, 0.6);
                l.igniteForSeconds(3);
            }
            show(level, holder, true);
            return true;
        }
        if (direct instanceof Projectile shot) {
            event.setCanceled(true);
            if (shot.isAlive()) reflect(level, holder, shot);
            show(level, holder, true);
            return true;
        }

        // Melee: cancel the hit and knock a nearby attacker away from the holder. An attacker on
        // the holder's centre is pushed along the holder's view instead.
        event.setCanceled(true);
        // Only a direct melee hit within 6 blocks is knocked back; projectile-owner hits never
        // reach here.
        if (attacker instanceof LivingEntity l && l == direct && l != holder && l.distanceTo(holder) < 6
                && !PowerBlast.spared(l, holder)) {
            Vec3 away = new Vec3(l.getX() - holder.getX(), 0, l.getZ() - holder.getZ());
            // Below about 0.001 blocks of horizontal offset, normalizing would divide by near
            // zero, so the view vector is used.
            if (away.lengthSqr() < 1.0e-6) away = holder.getViewVector(1f);
            away = away.normalize();
            // knockback pushes opposite to the given vector, so the negated direction sends the
            // target away from the holder.
            l.knockback(MELEE_KNOCK, -away.x, -away.z);
            // Marks velocity dirty so the knockback is sent to clients this tick.
            l.hurtMarked = true;
        }
        show(level, holder, true);
        return true;
    }

    /** Deal the parried damage to the target as deflected damage and knock it away from the holder. */
    private static void hitBack(ServerLevel level, Player holder, LivingEntity target,
                                float amount, double knock) {
        // Clears hurt immunity so the returned damage lands even if the target was just hit.
        target.invulnerableTime = 0;
        target.hurt(new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(ShieldDefence.DEFLECTED),
                holder, holder), amount);
        Vec3 away = new Vec3(target.getX() - holder.getX(), 0, target.getZ() - holder.getZ());
        if (away.lengthSqr() < 1.0e-6) away = holder.getViewVector(1f);
        away = away.normalize();
        target.knockback(knock, -away.x, -away.z);
        target.hurtMarked = true;
    }

    /** A live projectile not fired by the holder, a Stone wielder or a full-power owner. */
    private static boolean parryable(Projectile shot, Player holder) {
        Entity owner = shot.getOwner();
        // A null owner passes every check here, so ownerless shots are parryable.
        return shot.isAlive() && owner != holder && !stoneUser(owner) && !ShieldDefence.fullPower(owner);
    }

    /**
     * Reflects a projectile at impact when it hits a holder who is inside the parry window and
     * facing the shot.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof Player holder) || !(holder.level() instanceof ServerLevel level)
                || event.isCanceled()) return;
        Projectile shot = event.getProjectile();
        if (!ShieldDefence.isParryWindow(holder) || !parryable(shot, holder)
                || !ShieldDefence.facing(holder, shot.position())) return;
        event.setCanceled(true);
        reflect(level, holder, shot);
        show(level, holder, true);
    }

    /**
     * During the parry window, scans nearby projectiles and reflects those that will pass close to
     * the holder within two ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer holder) || !ShieldDefence.isParryWindow(holder)) return;
        ServerLevel level = holder.serverLevel();
        Vec3 c = holder.getBoundingBox().getCenter();
        for (Projectile shot : level.getEntitiesOfClass(Projectile.class,
                holder.getBoundingBox().inflate(6.0), s -> parryable(s, holder))) {
            Vec3 v = shot.getDeltaMovement();
            double speed = v.length();
            Vec3 to = c.subtract(shot.position());
            // Skips slow shots (under 0.2 blocks per tick), those moving away from the holder, and
            // those behind the shield.
            if (speed < 0.2 || v.dot(to) <= 0.0 || !ShieldDefence.facing(holder, shot.position())) continue;
            // Ticks until the closest approach: the projection of the offset onto velocity. With v
            // of length 1 and 1.5 blocks of straight-line offset, t is 1.5.
            double t = to.dot(v) / (speed * speed);
            Vec3 near = shot.position().add(v.scale(t));
            // Reflects only if the closest approach is within two ticks and under 1.2 blocks from
            // the holder's centre.
            if (t <= 2.0 && near.distanceTo(c) < 1.2) {
                reflect(level, holder, shot);
                show(level, holder, true);
            }
        }
    }

    /**
     * Hand a projectile back to whoever fired it, launched off the shield plane faster than it came.
     * If the shooter is gone, far away or spared by {@link PowerBlast}, the shot flies back the way it came.
     */
    public static void reflect(ServerLevel level, Player holder, Projectile shot) {
        Entity shooter = shot.getOwner();
        Vec3 v = shot.getDeltaMovement();
        // At least 1 block per tick, else 15% faster: an incoming 2.0 leaves at 2.3.
        double speed = Math.max(1.0, v.length() * 1.15);
        Vec3 dir;
        // Homes on the shooter only when alive, in the same level, within 96 blocks and not
        // spared; the squared compare avoids a square root.
        if (shooter != null && shooter.isAlive() && shooter != holder && shooter.level() == level
                && shooter.distanceToSqr(holder) < 96.0 * 96.0
                && !PowerBlast.spared(shooter, holder)) {
            dir = shooter.getBoundingBox().getCenter().subtract(shot.position()).normalize();
        } else {
            // A stationary shot has no reverse direction, so it leaves along the holder's view
            // instead.
            dir = v.lengthSqr() < 1.0e-6 ? holder.getViewVector(1f) : v.reverse().normalize();
        }
        // Ownership passes to the holder, so later parry checks treat the shot as the holder's
        // own.
        shot.setOwner(holder);
        shot.setDeltaMovement(dir.scale(speed));
        // Step clear of the hitbox so the outgoing shot can't read as an instant re-hit.
        Vec3 out = ShieldDefence.face(holder).add(dir.scale(0.6));
        shot.setPos(out.x, out.y, out.z);
        // Yaw and pitch are set from the new direction, and the previous rotations copied so the
        // model doesn't swing between frames.
        shot.setYRot((float) Math.toDegrees(Math.atan2(dir.x, dir.z)));
        shot.setXRot((float) Math.toDegrees(Math.atan2(dir.y, dir.horizontalDistance())));
        shot.yRotO = shot.getYRot();
        shot.xRotO = shot.getXRot();
        shot.hasImpulse = true;
        shot.hurtMarked = true;
    }

    /**
     * The flare itself: one radial burst from the plane of the shield.
     * Throttled per player to once every 4 ticks so repeated triggers don't stack bursts.
     */
    public static void show(ServerLevel level, Player holder, boolean sound) {
        long now = level.getGameTime();
        Long last = SHOWN.get(holder.getUUID());
        // Skips within 4 ticks of the last burst; the now >= last check lets a game-time jump
        // backwards through instead of silencing the player.
        if (last != null && now - last < 4 && now >= last) return;
        SHOWN.put(holder.getUUID(), now);

        // Play the parry animation.
        if (holder instanceof ServerPlayer sp) SoldierAnims.play(sp, SoldierMove.PARRY, 0);

        Vec3 c = ShieldDefence.face(holder);
        Vec3 n = holder.getViewVector(1f).normalize();
        // Picks a helper axis not near-parallel to the view, so the cross product never collapses
        // to zero when looking straight up or down.
        Vec3 u = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 w = n.cross(u).normalize();

        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        DustParticleOptions white = new DustParticleOptions(new Vector3f(1.0f, 0.97f, 0.85f), 1.4f);
        final int rays = 28;
        // 28 rays spaced 2π/28 apart in the plane perpendicular to the view.
        for (int i = 0; i < rays; i++) {
            double a = Math.PI * 2 * i / rays;
            Vec3 out = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            Vec3 p = c.add(out.scale(0.55));
            // A count of 0 makes the offsets a direction and 0.32 its speed, so each end rod flies
            // outward along its ray.
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 0, out.x, out.y, out.z, 0.32);
            level.sendParticles(white, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.2, 0.2, 0.2, 0.35);

        if (sound) {
            level.playSound(null, c.x, c.y, c.z, VibraniumShields.PARRY.get(), SoundSource.PLAYERS,
                    1.3f, 0.95f + holder.getRandom().nextFloat() * 0.1f);
        }
    }

    /** A line of dust particles from one point toward another, at most 48 blocks long. */
    static void trail(ServerLevel level, Vec3 from, Vec3 to, Vector3f rgb) {
        DustParticleOptions glow = new DustParticleOptions(rgb, 1.0f);
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 1e-3) return;
        Vec3 step = d.scale(1.0 / len);
        // Points every 0.6 blocks, capped at 48 blocks: a 6-block line gives 11 points.
        for (double s = 0; s <= Math.min(len, 48); s += 0.6) {
            Vec3 p = from.add(step.scale(s));
            level.sendParticles(glow, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** Drops the player's burst throttle entry. */
    static void forget(UUID player) { SHOWN.remove(player); }
}

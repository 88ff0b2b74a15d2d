package com.melmelix.mystic.arts;

import com.melmelix.MelmeLixMod;
import com.melmelix.flight.Flight;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;
import com.melmelix.mystic.cloak.CloakFlight;
import com.melmelix.mystic.spell.CastContext;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellEffect;
import com.melmelix.mystic.spell.SpellTiers;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shields of Seraphim — a server-side spell shield.
 *
 * <p>Three tiers, one class, {@code state.tier} picks the behaviour:
 * <ul>
 *   <li>1 — two plates held at the hands.</li>
 *   <li>2 — one wall standing ahead of the eyes.</li>
 *   <li>3 — a dome on the ground, or a sphere that holds the caster in the air.</li>
 * </ul>
 * A shield is a shape in space: every blow and every projectile is swept from where it comes from
 * to where it goes and tested against that shape.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ShieldArt implements SpellEffect {

    /** Live shield state. On tier 1 {@code hp[0]} is the right plate and {@code hp[1]} the left;
     * other tiers use {@code hp[0]} only. */
    public static final class State {
        public int tier;
        public long since;
        /** Cast seed, sent to the clients. */
        public long seed;
        /** Rate limit for the mastery credit ({@link #struck}). */
        public long lastCredit;
        /** Rate limit for the keep-out pushes ({@link #keepOut}). */
        long lastPush;
        public final float[] hp = new float[2];
        /** The dome's or sphere's centre (tier 3). */
        public Vec3 centre = Vec3.ZERO;
        /** Tier 3: held in the air because there was no ground under the feet. */
        public boolean sphere;
        /** Where a held sphere keeps the caster. */
        public Vec3 hold = Vec3.ZERO;
        boolean gaveMayfly;
        boolean gaveNoGravity;
        public UUID owner;
        public ResourceKey<Level> level;
    }

    public static final ShieldArt INSTANCE = new ShieldArt();

    // ── Geometry ────────────────────────────────────────────────────────────────────────────────

    public static final double OFFSET = 2.0;

    public static final double RADIUS = 3.0;

    public static State state(Player p) { return states.get(p.getUUID()); }

    private static final Map<UUID, State> states = new ConcurrentHashMap<>();

    /** How far above the feet a held sphere's centre sits. */
    public static final double SPHERE_LIFT = 0.9;

    private ShieldArt() {}

    // ── Framing ─────────────────────────────────────────────────────────────────────────────────

    /** Unit vector toward the right hand. */
    public static Vec3 rightOf(float yawDeg) {
        float y = yawDeg * Mth.DEG_TO_RAD;
        // With yaw 0 (facing +Z) this gives (-1, 0, 0); the vector is horizontal whatever the
        // pitch.
        return new Vec3(-Mth.cos(y), 0, -Mth.sin(y));
    }

    /** Where hand {@code which} (0 = right) holds its plate. */
    public static Vec3 handCentre(Vec3 eye, Vec3 look, float yawDeg, int which) {
        Vec3 right = rightOf(yawDeg);
        // The cross product with the look keeps the plates square to the view when the caster
        // looks up or down.
        Vec3 up = right.cross(look); // +Y when level, tips with pitch
        double side = SbConfig.d(SbConfig.HAND_SIDE) * (which == 0 ? 1 : -1);
        return eye.add(look.scale(SbConfig.d(SbConfig.HAND_FORWARD)))
                .add(right.scale(side))
                .add(up.scale(-SbConfig.d(SbConfig.HAND_DROP)));
    }

    /** Where the wall stands: straight out ahead of the eyes. */
    public static Vec3 wallCentre(Vec3 eye, Vec3 look) {
        return eye.add(look.scale(SbConfig.d(SbConfig.WALL_FORWARD)));
    }

    public static double radius(boolean sphere) {
        return SbConfig.d(sphere ? SbConfig.SPHERE_RADIUS : SbConfig.DOME_RADIUS);
    }

    /** Whether a point is inside the tier-3 shape. A dome does not count what lies more than 0.6
     * below its centre; the depth matches {@link #keepOut}. */
    static boolean inside(State s, Vec3 at) {
        double r = radius(s.sphere);
        return at.distanceToSqr(s.centre) <= r * r
                && (s.sphere || at.y >= s.centre.y - 0.6);
    }

    /** Where the segment {@code a→b} crosses, from the front, the disc of radius {@code r} around
     * {@code c} facing {@code n}, or null. */
    static Vec3 crossDisc(Vec3 a, Vec3 b, Vec3 c, Vec3 n, double r) {
        // Signed distances of both ends from the plane along n. Positive means in front, so only a
        // segment going from front (da > 0) to behind or onto it (db <= 0) can cross.
        double da = a.subtract(c).dot(n), db = b.subtract(c).dot(n);
        // starts behind the plane, never reaches it, or runs along it
        if (da <= 0 || db > 0 || da - db < 1e-6) return null;
        // Fraction along a→b where the plane is met. Example: da = 2, db = -1 gives 2/3 of the way
        // from a to b.
        Vec3 x = a.add(b.subtract(a).scale(da / (da - db)));
        return x.distanceToSqr(c) <= r * r ? x : null;
    }

    /** Where the segment {@code a→b} enters the sphere, or null. A segment that starts inside the
     * sphere is not a hit. */
    static Vec3 crossSphere(Vec3 a, Vec3 b, Vec3 c, double r) {
        Vec3 ac = a.subtract(c);
        // A start inside the sphere is never a hit, so a blow starting inside the shape passes
        // freely.
        if (ac.lengthSqr() <= r * r) return null;
        Vec3 d = b.subtract(a);
        double dd = d.lengthSqr();
        if (dd < 1e-9) return null;
        // Quadratic |ac + t·d|² = r² with half-b form: t = (-bq - √disc) / dd takes the nearer
        // root, which is the entry point.
        double bq = ac.dot(d), cq = ac.lengthSqr() - r * r;
        double disc = bq * bq - dd * cq;
        if (disc < 0) return null;
        double t = (-bq - Math.sqrt(disc)) / dd;
        // Only roots within the segment count; t in [0, 1] means the entry lies between a and b.
        return t < 0 || t > 1 ? null : a.add(d.scale(t));
    }

    /** A strike meeting the shape: which plate took it and where. */
    private record Met(int which, Vec3 at) {}

    /** How far along the look the plate stands for this blow: just short of {@code from}, clamped
     * between {@code min(0.3, f)} and {@code f}. */
    private static double ahead(Vec3 eye, Vec3 look, Vec3 from, double f) {
        // Example: with f = 1.0 and the blow starting 0.5 along the look, this gives 0.45; a blow
        // from behind the eye clamps to min(0.3, f), one from far off clamps to f.
        return Mth.clamp(from.subtract(eye).dot(look) - 0.05, Math.min(0.3, f), f);
    }

    /** Does the thing travelling {@code from→to}, {@code thick} wide, meet this shape? */
    private static Met meets(ServerPlayer p, State s, Vec3 from, Vec3 to, double thick) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        switch (s.tier) {
            case 1 -> {
                double r = SbConfig.d(SbConfig.HAND_RADIUS) + thick;
                double f = SbConfig.d(SbConfig.HAND_FORWARD);
                // Shifts the plate's plane from f to the value from ahead, so a blow starting
                // between the eye and the plate is still met; the hit point is shifted back by the
                // same vector before it is returned.
                Vec3 back = look.scale(ahead(eye, look, from, f) - f); // pull the plane in toward the blow
                for (int i = 0; i < 2; i++) {
                    if (s.hp[i] <= 0) continue; // a broken plate blocks nothing
                    Vec3 c = handCentre(eye, look, p.getYRot(), i);
                    Vec3 x = crossDisc(from, to, c.add(back), look, r);
                    if (x != null) return new Met(i, x.subtract(back));
                }
                return null;
            }
            case 2 -> {
                double f = SbConfig.d(SbConfig.WALL_FORWARD);
                Vec3 back = look.scale(ahead(eye, look, from, f) - f);
                Vec3 x = crossDisc(from, to, wallCentre(eye, look).add(back), look,
                        SbConfig.d(SbConfig.WALL_RADIUS) + thick);
                return x == null ? null : new Met(0, x.subtract(back));
            }
            default -> {
                Vec3 x = crossSphere(from, to, s.centre, radius(s.sphere));
                // A dome is not struck more than 0.3 below its centre.
                return x == null || (!s.sphere && x.y < s.centre.y - 0.3)
                        ? null
                        : new Met(0, x);
            }
        }
    }

    /**
     * Is the blow travelling {@code from→to} the victim stopped by any active shield? Tiers 1–2
     * guard their owner only; a tier-3 shape guards whoever is inside it. A stopped blow is
     * charged to the shield.
     */
    public static boolean blocks(LivingEntity victim, Vec3 from, float amount) {
        if (from == null || !(victim.level() instanceof ServerLevel level)) return false;
        Vec3 to = victim.getBoundingBox().getCenter();
        for (State s : states.values()) {
            ServerPlayer owner = owner(level, s);
            if (owner == null) continue;
            if (s.tier < 3 && owner != victim) continue;
            // Tier 3 guards anyone inside it, not only the caster, so the victim's position
            // decides and the owner check is skipped.
            if (s.tier == 3 && !inside(s, to)) continue; // nothing outside meets the canopy
            Met m = meets(owner, s, from, to, SbConfig.d(SbConfig.STRIKE_WIDTH));
            if (m != null) {
                // The projectile itself is not passed, so a blow charged here never triggers melee
                // knockback.
                struck(owner, s, m, amount, null);
                return true;
            }
        }
        return false;
    }

    private static double sq(double v) { return v * v; }

    /** The caster, if they are in this level. */
    private static ServerPlayer owner(ServerLevel level, State s) {
        // Compares dimension keys by reference. The owner is only looked up in the level where the
        // shield was cast.
        if (s.level != level.dimension()) return null;
        return level.getServer().getPlayerList().getPlayer(s.owner);
    }

    @Override
    public boolean cast(ServerPlayer p, SpellDef def, CastContext ctx) {
        State s = new State();
        s.tier = Mth.clamp(ctx.tier(), 1, 3);
        s.since = p.level().getGameTime();
        s.seed = ctx.seed();
        s.owner = p.getUUID();
        s.level = p.level().dimension();
        switch (s.tier) {
            case 1 -> s.hp[0] = s.hp[1] =
                    (float) SbConfig.d(SbConfig.HAND_DURABILITY);
            case 2 -> s.hp[0] = (float) SbConfig.d(SbConfig.WALL_DURABILITY);
            default -> {
                s.hp[0] = (float) SbConfig.d(SbConfig.DOME_DURABILITY);
                // The floor decides the shape: a dome where there is something to stand on,
                // a held sphere where there is not.
                Vec3 feet = p.position();
                double air = SbConfig.d(SbConfig.SPHERE_MIN_AIR);
                Vec3 ground = null;
                if (p.onGround() || p.isPassenger() || p.isInWater()) {
                    ground = feet;
                } else {
                    BlockHitResult hit = p.level().clip(new ClipContext(
                            feet.add(0, 0.05, 0), feet.subtract(0, air, 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
                    if (hit.getType() != HitResult.Type.MISS) ground = hit.getLocation();
                }
                s.sphere = ground == null;
                if (s.sphere) {
                    s.hold = feet;
                    s.centre = feet.add(0, SPHERE_LIFT, 0);
                } else {
                    s.centre = ground.add(0, 0.1, 0); // the dome stands on the floor
                }
            }
        }
        states.put(p.getUUID(), s);
        Arts.sound(p, ArtsSounds.SHIELD_FORM.get(), 1f, s.tier == 1 ? 1.12f : s.tier == 2 ? 0.95f : 0.78f);
        Arts.sound(p, SbSounds.SERAPH_SMACK.get(), 1f, 1f);
        if (s.tier == 3) Arts.sound(p, SbSounds.SERAPH_DOME.get(), 1f, 1f);
        SbNet.ev(p, 1, s.tier, s.sphere ? 8 : 0, s.seed, s.centre, ctx.look());
        // Tier 3 takes hold of the caster at once.
        if (s.tier == 3) hold(p, s);
        return true;
    }

    @Override public boolean active(ServerPlayer p) { return states.containsKey(p.getUUID()); }
    @Override public void dismiss(ServerPlayer p) { end(p, 0); }

    /** Tear down: release the hold, start the cooldown, tell the clients. */
    static void end(ServerPlayer p, int reason) {
        State s = states.remove(p.getUUID());
        if (s == null) return;
        release(p, s);
        Mystic.startCooldown(p, "mystic_shield", s.tier, SpellTiers.def("mystic_shield", s.tier).cooldownTicks());
        Arts.sound(p, (reason == 3 ? ArtsSounds.SHIELD_BREAK : ArtsSounds.SHIELD_DISMISS).get(),
                1f, s.tier == 3 ? 0.8f : 1f);
        SbNet.ev(p, 4, reason, s.tier, 0, s.centre, p.getLookAngle());
    }

    static void tick(ServerPlayer p, ArtsState s, long now) {
    }

    static void intercept(ServerPlayer p, LivingIncomingDamageEvent event) {
    }

    /** Mana per second for the tier. */
    private static double drain(int tier) {
        if (tier == 1) return MysticConfig.get(MysticConfig.COST_SHIELD_PER_SEC);
        return SbConfig.d(tier == 2 ? SbConfig.WALL_DRAIN : SbConfig.DOME_DRAIN);
    }

    // ── Upkeep, every server tick ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        if (states.isEmpty()) return;
        // Iterate a copy of the keys: end() and the removal below change the map while this loop
        // runs.
        for (UUID id : List.copyOf(states.keySet())) {
            State s = states.get(id);
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
            if (s == null) continue;
            // An owner no longer on the server has their state dropped without end(), so no
            // cooldown and no client message are sent.
            if (p == null) { states.remove(id); continue; }
            try {
                tick(p, s);
            } catch (RuntimeException ex) {
                // One broken shield must not stop the others' upkeep; end it.
                LogUtils.getLogger().error("Infinity Bound: Shields of Seraphim tick failed", ex);
                // Ending here removes the state, so an exception recurs at most once per shield.
                end(p, 0);
            }
        }
    }

    private static void tick(ServerPlayer p, State s) {
        long now = p.level().getGameTime();
        long age = now - s.since;
        // The shield needs a living caster in the level where it was cast who still passes
        // Mystic.ring; otherwise it ends quietly with reason 0.
        boolean ok = p.isAlive() && p.level().dimension() == s.level && Mystic.ring(p);
        if (!ok) { end(p, 0); return; }

        // The drain is per second, so one tick costs a twentieth. Example: 4 per second costs 0.2
        // each tick. Running out ends with reason 2.
        if (!Mystic.spend(p, (float) (drain(s.tier) / 20.0))) {
            end(p, 2); return;
        }
        // After the grace period the spell must still be held.
        if (age > ArtsConfig.i(ArtsConfig.SHIELD_GRACE_TICKS) && !Mystic.sustainHeld(p, "mystic_shield")) {
            end(p, 0); return;
        }
        // A positive cap ends the shield after that many seconds.
        double max = s.tier == 3
                ? SbConfig.d(SbConfig.DOME_MAX_SECONDS)
                : ArtsConfig.d(ArtsConfig.SHIELD_MAX_SECONDS);
        // The cap is in seconds and age is in ticks. Example: 30 seconds ends after tick 600, with
        // reason 1. Zero or less means no cap.
        if (max > 0 && age > max * 20) { end(p, 1); return; }

        // This runs every 10 ticks. The offset of 5 keeps it off the tick of casting, when the
        // cast message has just gone out.
        if (age % 10 == 5) {
            int gone = 0; // tier 1: bit 1 = right plate broken, bit 2 = left plate broken
            if (s.tier == 1) gone = (s.hp[0] <= 0 ? 1 : 0) | (s.hp[1] <= 0 ? 2 : 0);
            SbNet.ev(p, 5, s.tier,
                    gone | (s.sphere ? 4 : 0), s.seed, s.centre, p.getLookAngle());
        }

        if (s.tier == 3) {
            double r = radius(s.sphere);
            // The hold is re-applied every tick, so flight granted by anything else is cut again
            // while the shield stands.
            hold(p, s);
            // A dome ends when its caster walks out of it.
            if (!s.sphere && p.position().distanceToSqr(s.centre) > sq(r + 0.4)) {
                end(p, 0); return;
            }
            if (SbConfig.b(SbConfig.DOME_KEEPS_OUT)) keepOut(p, s, r);
        }
        projectiles(p, s);
    }

    // ── Projectiles ────────────────────────────────────────────────────────────────────────────

    /** Sweeps nearby projectiles against the shape; arrows may be deflected, the rest are removed. */
    private static void projectiles(ServerPlayer p, State s) {
        // Projectiles are gathered in a box centred on the shape: the dome centre, or the eyes for
        // tiers 1 and 2, plus 4.5 of margin for fast shots.
        Vec3 mid = s.tier == 3 ? s.centre : p.getEyePosition();
        double reach = (s.tier == 3 ? radius(s.sphere)
                : s.tier == 2 ? SbConfig.d(SbConfig.WALL_RADIUS)
                        + SbConfig.d(SbConfig.WALL_FORWARD) : OFFSET) + 4.5;
        AABB box = new AABB(mid, mid).inflate(reach);
        for (Projectile pr : p.level().getEntitiesOfClass(Projectile.class, box,
                e -> e.isAlive() && !(e instanceof FishingHook))) {
            Entity owner = pr.getOwner();
            // The caster's own shots pass, and an arrow already deflected is skipped, so it is
            // never charged twice.
            if (owner == p || pr.getPersistentData().getBoolean("ib_seraph_passed")) continue;
            // An arrow at rest is not a strike.
            if (pr instanceof AbstractArrow arrow && arrow.getDeltaMovement().lengthSqr() < 0.01) continue;
            // Shots fired from inside the dome pass.
            if (s.tier == 3 && owner != null
                    && inside(s, owner.position().add(0, owner.getBbHeight() * 0.5, 0))) continue;
            Vec3 a = pr.position().add(0, pr.getBbHeight() * 0.5, 0);
            Vec3 v = pr.getDeltaMovement();
            // The swept segment is 1.15 of this tick's motion, a little past where the projectile
            // will be, so a fast shot cannot step over a thin plate between ticks.
            Met m = meets(p, s, a, a.add(v.scale(1.15)), pr.getBbWidth() * 0.5);
            if (m == null) continue;
            float cost = (float) SbConfig.d(SbConfig.PROJECTILE_DAMAGE);
            if (pr instanceof AbstractArrow arrow)
                cost = (float) Mth.clamp(arrow.getBaseDamage() * v.length(), 1, 14);
            if (pr instanceof AbstractArrow && SbConfig.b(SbConfig.DEFLECT_ARROWS)) {
                // The look for the plates and the wall, radially out for the dome.
                Vec3 n = s.tier == 3 ? m.at().subtract(s.centre).normalize() : p.getLookAngle();
                // Reflect about the normal, v - 2(v·n)n, and slow it down.
                Vec3 refl = v.subtract(n.scale(2 * v.dot(n))).scale(0.14);
                // Placed 0.25 outside the surface along the normal, so next tick's sweep starts in
                // front of the shape rather than behind it.
                pr.setPos(m.at().add(n.scale(0.25)).subtract(0, pr.getBbHeight() * 0.5, 0));
                pr.setDeltaMovement(refl);
                pr.hurtMarked = true;
                // Deflect it only once.
                pr.getPersistentData().putBoolean("ib_seraph_passed", true);
            } else {
                pr.discard();
            }
            struck(p, s, m, cost, null);
            // The shield may have broken.
            if (!states.containsKey(p.getUUID())) return;
        }
    }

    // ── Keep-out: hostiles are pushed off the tier-3 shell ──────────────────────────────────────

    private static final ResourceLocation SLOW_ID = MelmeLixMod.id("seraph_dome_slow");

    private static void keepOut(ServerPlayer p, State s, double r) {
        AABB box = new AABB(s.centre, s.centre).inflate(r + 1.5);
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (e == p || !hostile(p, e)) continue;
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vec3 out = c.subtract(s.centre);
            double d = out.length();
            // Distance of the body's near side from the centre.
            double reach = d - e.getBbWidth() * 0.5;
            // Out of reach, or deep in the interior.
            if (reach > r + 0.15) continue;
            // Bodies well inside the shell (more than 1.6 in from it) are left alone, and so is
            // one at the centre, where there is no direction to push.
            if (d < r - 1.6 - e.getBbWidth() * 0.5 || d < 0.001) continue;
            // Below a dome's floor.
            if (!s.sphere && c.y < s.centre.y - 0.6) continue;
            if (s.sphere) {
                // Away from the centre, with a small lift unless pushed downward.
                Vec3 n = out.scale(1 / d);
                e.setDeltaMovement(n.scale(0.60).add(0, n.y > -0.3 ? 0.12 : 0, 0));
            } else {
                // Horizontally away from the centre, with a lift.
                Vec3 n = new Vec3(out.x, 0, out.z);
                // An entity straight above or below the centre has no horizontal direction, so +X
                // is used.
                n = n.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : n.normalize();
                e.setDeltaMovement(n.scale(0.55).add(0, 0.18, 0));
            }
            e.hurtMarked = true;
            // Each push counts as a strike on the shell, at most every 6 ticks; only bosses cost hp.
            long now = p.level().getGameTime();
            // lastPush is set on every push, so pushes from ordinary mobs still limit how often
            // pushes register.
            if (now - s.lastPush >= 6) {
                s.lastPush = now;
                // out scaled to length r gives the point on the shell along the line from the
                // centre to the body.
                Vec3 at = s.centre.add(out.scale(r / d)); // the shell point on this ray
                float cost = ArtsTargets.boss(e) ? (float) SbConfig.d(SbConfig.DOME_PUSH) : 0;
                struck(p, s, new Met(0, at), cost, null);
                if (!states.containsKey(p.getUUID())) return;
            }
        }
    }

    /** Who gets pushed: players the caster may hit, monsters, and mobs targeting something inside. */
    private static boolean hostile(ServerPlayer p, LivingEntity e) {
        // Players follow ArtsTargets.canHit before the alliance check, so allied players are
        // judged by that rule alone.
        if (e instanceof Player other) return ArtsTargets.canHit(p, other);
        if (p.isAlliedTo(e)) return false;
        State s = state(p);
        return e instanceof Enemy
                || s != null && e instanceof Mob mob
                        && mob.getTarget() != null
                        && inside(s, mob.getTarget().getBoundingBox().getCenter());
    }

    // ── Sphere hold: mayfly + no-gravity + re-center ────────────────────────────────────────────

    private static final String TAG_MAYFLY = "ib_seraph_mayfly";
    private static final String TAG_NO_GRAVITY = "ib_seraph_nograv";

    /** Tier 3 owns the caster's movement for as long as it stands. */
    private static void hold(ServerPlayer p, State s) {
        // Grounds other flight for 3 ticks ahead. Because hold runs every tick, the window keeps
        // being renewed while the shield stands.
        Flight.ground(p, p.level().getGameTime() + 3);
        SuitFlight.stop(p);
        // Any other flight ends under the shield.
        if (CloakFlight.active(p)) CloakFlight.stop(p, false);
        if (p.isFallFlying()) p.stopFallFlying();
        if (p.getAbilities().flying) { p.getAbilities().flying = false; p.onUpdateAbilities(); }
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            double k = SbConfig.d(SbConfig.DOME_MOVE_SPEED) - 1.0;
            // Only write on a change.
            AttributeModifier had = speed.getModifier(SLOW_ID);
            // Writing only on a change avoids re-sending the attribute every tick. The factor is
            // DOME_MOVE_SPEED − 1, so a setting of 0.5 halves the speed.
            if (had == null || had.amount() != k)
                speed.addOrUpdateTransientModifier(
                        new AttributeModifier(SLOW_ID, k, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (!s.sphere) return;
        // Mayfly is only granted, and only marked as granted, when the player lacked it. Release
        // then never removes flight the player already had.
        if (!p.isCreative() && !p.isSpectator() && !p.getAbilities().mayfly) {
            p.getAbilities().mayfly = true; p.onUpdateAbilities();
            s.gaveMayfly = true;
            // The persistent tag survives a disconnect, so login can undo the hold if end() never
            // ran.
            p.getPersistentData().putBoolean(TAG_MAYFLY, true); // undone at the next login if needed
        }
        if (!p.isNoGravity()) {
            p.setNoGravity(true);
            s.gaveNoGravity = true;
            p.getPersistentData().putBoolean(TAG_NO_GRAVITY, true);
        }
        // The caster is kept motionless each tick, and fall distance is cleared so the hold builds
        // no fall damage.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        // Pull the caster back to the hold point, keeping the view; passengers are left alone.
        if (p.position().distanceToSqr(s.hold) > 0.75 * 0.75 && !p.isPassenger()) {
            p.connection.teleport(s.hold.x, s.hold.y, s.hold.z, p.getYRot(), p.getXRot());
        }
    }

    private static void release(ServerPlayer p, State s) {
        p.getPersistentData().remove(TAG_MAYFLY);
        p.getPersistentData().remove(TAG_NO_GRAVITY);
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(SLOW_ID);
        if (s.gaveNoGravity) p.setNoGravity(false);
        // Never strip flight that something else still grants.
        if (s.gaveMayfly && !p.isCreative() && !p.isSpectator()
                && !Flight.isFlying(p) && !CloakFlight.active(p)) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        p.resetFallDistance();
    }

    // ── Incoming damage ─────────────────────────────────────────────────────────────────────────

    /** Cancels damage whose path meets an active shield and charges the shield instead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        // Already-cancelled damage is skipped, so a blow is never charged to a shield twice.
        // Damage that bypasses invulnerability is never blocked.
        if (states.isEmpty() || event.isCanceled()) return;
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        DamageSource src = event.getSource();
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        LivingEntity victim = event.getEntity();
        Entity direct = src.getDirectEntity();
        // Where the blow came from: a projectile's path back 5 blocks, a striker's eyes, or the
        // source position.
        Vec3 from;
        if (direct instanceof Projectile pr) {
            Vec3 v = pr.getDeltaMovement();
            // A projectile's path is traced back 5 blocks along its motion, so the swept segment
            // crosses a shape between it and the victim. A still projectile uses its own position.
            from = v.lengthSqr() < 1e-6 ? pr.position()
                    : pr.position().subtract(v.normalize().scale(5));
        } else if (direct != null && direct != victim) {
            from = direct.getEyePosition();
        } else {
            from = src.getSourcePosition();
        }
        if (from == null) return;
        Vec3 to = victim.getBoundingBox().getCenter();

        for (State s : List.copyOf(states.values())) {
            ServerPlayer owner = owner(level, s);
            if (owner == null) continue;
            if (s.tier < 3 && owner != victim) continue;     // tiers 1–2 guard their owner only
            if (s.tier == 3 && !inside(s, to)) continue;     // nothing outside meets the canopy
            // Harm from the owner, directly or as the source entity, is never blocked by their own
            // shield.
            if (direct == owner || src.getEntity() == owner) continue; // the owner's own harm passes
            Met m = meets(owner, s, from, to,
                    direct instanceof Projectile pr ? pr.getBbWidth() * 0.5
                            : SbConfig.d(SbConfig.STRIKE_WIDTH));
            if (m == null) continue;
            // Only the first shield whose shape meets the blow takes it; the rest are not charged.
            event.setCanceled(true);
            struck(owner, s, m, event.getAmount(), direct);
            return;
        }
    }

    /** The shape met a thing: spend its hp, tell the clients, push back a melee striker, credit
     * mastery, and break the plate or the shield when its hp runs out. */
    private static void struck(ServerPlayer p, State s, Met m, float amount, Entity direct) {
        // The hp may go below zero. Any value of zero or less counts as broken.
        s.hp[m.which()] -= amount;
        // The amount is sent in tenths. Example: 6.25 is sent as 63.
        SbNet.ev(p, 2, m.which(), Math.round(amount * 10f),
                p.getRandom().nextLong(), m.at(), p.getLookAngle());
        Arts.sound(p, m.at(), ArtsSounds.SHIELD_HIT.get(), 1f, 0.9f + p.getRandom().nextFloat() * 0.2f);
        // A striker within reach is knocked back.
        if (direct instanceof LivingEntity le
                && le != p && le.distanceToSqr(p) < 20.0) {
            double k = SbConfig.d(SbConfig.MELEE_KNOCKBACK);
            if (k > 0) le.knockback(k, p.getX() - le.getX(), p.getZ() - le.getZ());
        }
        // Mastery at most every 10 ticks for strikes that cost hp.
        long now = p.level().getGameTime();
        // Mastery is granted only for strikes that cost hp, at most once per 10 ticks.
        if (amount > 0 && now - s.lastCredit >= 10) {
            s.lastCredit = now;
            Mystic.addMastery(p, "mystic_shield", s.tier, 1);
        } else if (amount <= 0) {
            s.lastCredit = now;
        }
        if (s.hp[m.which()] > 0) return;
        // On tier 1 one plate may break while the other still stands.
        if (s.tier == 1 && s.hp[1 - m.which()] > 0) {
            SbNet.ev(p, 3, m.which(), 0, p.getRandom().nextLong(),
                    m.at(), p.getLookAngle());
            Arts.sound(p, m.at(), ArtsSounds.SHIELD_BREAK.get(), 0.8f, 1.3f);
            return;
        }
        end(p, 3);
    }

    // ── Tracking: a new observer gets the live shield ──────────────────────────────────────────

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof ServerPlayer caster)) return;
        State s = states.get(caster.getUUID());
        if (s == null) return;
        // The bits here are one place higher than in the upkeep message, since bit 1 here is
        // always set.
        int gone = s.tier == 1 ? (s.hp[0] <= 0 ? 2 : 0) | (s.hp[1] <= 0 ? 4 : 0) : 0;
        SbNet.evTo(viewer, caster, 1, s.tier,
                1 | gone | (s.sphere ? 8 : 0), s.seed, s.centre, caster.getLookAngle());
    }

    // ── Login: undo a sphere hold left over from a disconnect ───────────────────────────────────

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag d = p.getPersistentData();
        // Clears what a hold left behind if the session ended before release ran. Creative and
        // spectator players keep their flight.
        if (d.getBoolean(TAG_NO_GRAVITY)) p.setNoGravity(false);
        if (d.getBoolean(TAG_MAYFLY) && !p.isCreative() && !p.isSpectator()) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        d.remove(TAG_NO_GRAVITY);
        d.remove(TAG_MAYFLY);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends the shield through end(), so the hold is released and the cooldown
        // starts.
        if (event.getEntity() instanceof ServerPlayer p) end(p, 0);
    }
}

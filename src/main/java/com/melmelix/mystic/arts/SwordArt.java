/*
 * Runs the eldritch sword form. cast opens a timed window in the player's ArtsState, swing
 * performs one strike of a four-step combo, and tick ends the form on timeout and moves any
 * finisher wave forward. Each swing works out its combo step from swings and lastSwing, damages
 * targets inside a reach and arc around the look, knocks them back, and sends effects through
 * ArtsNet. The finisher also queues a Wave in a static map keyed by player UUID. waveTick fixes
 * the wave's aim after a delay and then sweeps a hit box forward each tick until it reaches its
 * range or a wall.
 */
package com.melmelix.mystic.arts;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.spell.CastContext;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellEffect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SwordArt implements SpellEffect {

    private SwordArt() {}
    public static final SwordArt INSTANCE = new SwordArt();

    /** Swings in one combo; the last is the finisher. */
    public static final int COMBO = 4;
    private static final int WAVE_DELAY = 6;
    private static final double WAVE_START = 1.2;
    private static final double WAVE_SPEED = 0.95;
    private static final double WAVE_HALF_W = 0.8;
    private static final double WAVE_HALF_H = 1.25;

    @Override
    public boolean cast(ServerPlayer player, SpellDef def, CastContext ctx) {
        // Ends the whip form first, so the two forms never run at once.
        WhipArt.end(player, 0);
        ArtsState s = ArtsState.of(player);
        long now = player.level().getGameTime();
        // Config seconds become game ticks, at 20 per second. For example, 12.5 s gives 250 ticks.
        int dur = (int) Math.round(ArtsConfig.d(ArtsConfig.SWORD_SECONDS) * 20.0);
        s.swordUntil = now + dur;
        s.swordSince = now;
        // Setting lastSwing to now and swings to 0 means the first swing is spaced from the moment
        // of casting, using gap(-1), which is the plain pace.
        s.lastSwing = now;
        s.swings = 0;
        Arts.sound(player, ArtsSounds.SWORD_FORM.get(), 0.9F, 1.0F);
        ArtsNet.fx(player, 1, -1, dur, ctx.seed(), player.position(), ctx.look());
        return true;
    }

    @Override
    public boolean active(ServerPlayer player) {
        ArtsState s = ArtsState.peek(player);
        // With no state, or with swordUntil at -1 after the form ends, the form counts as
        // inactive.
        return s != null && s.swordUntil > player.level().getGameTime();
    }

    @Override public void dismiss(ServerPlayer player) { end(player, 0); }

    // ──── form ────────────────────────────────────────────────────────────────

    /** End the form and start the shared cooldown. */
    static void end(ServerPlayer player, int reason) {
        ArtsState s = ArtsState.peek(player);
        // This guard makes end idempotent, so the cooldown, the sound and the effect fire once
        // even when both timeout and dismissal reach here.
        if (s == null || s.swordUntil < 0L) return;
        s.swordUntil = -1L;

        Mystic.startCooldown(player, "eldritch_sword");
        Arts.sound(player, ArtsSounds.SWORD_DISMISS.get(), 0.8F, 1.0F);
        // The reason goes out as the event's third value. Here, 0 comes from dismissal and 1 from
        // a timeout in tick.
        ArtsNet.fx(player, 2, -1, reason, 0L, player.position(), null);
    }

    static void tick(ServerPlayer player, ArtsState s, long now) {
        // Timed out.
        if (s.swordUntil >= 0L && now >= s.swordUntil) {
            end(player, 1);
        }
        // The map is shared by all players. waveTick returns at once if this player has no wave.
        if (!waves.isEmpty()) waveTick(player, s, now);
    }

    // ──── the strike ──────────────────────────────────────────────────────────

    /**
     * Ticks to wait after swing {@code last} (0..COMBO-1) before the next one.
     * The finisher adds the combo recovery, the swing before it one tick.
     */
    public static int gap(int last) {
        // Example with pace 5 and combo recover 10: gap(3) is 15, gap(2) is 6, and gap(0), gap(1)
        // and gap(-1) are 5.
        int pace = ArtsConfig.i(ArtsConfig.SWORD_SWING_TICKS);
        return last == COMBO - 1
                ? pace + ArtsConfig.i(ArtsConfig.SWORD_COMBO_RECOVER)
                : last == COMBO - 2 ? pace + 1 : pace;
    }

    /** The wave launched by the finisher (SWORD_WAVE_*). */
    private static final class Wave {
        final long launch;
        final long seed;
        /**
         * These fields stay null until the launch tick, when waveTick fills them from the player's
         * aim at that moment.
         */
        Vec3 from; Vec3 dir; Vec3 up; Vec3 side;
        double at;
        double range;
        /**
         * Holds the ids of entities already struck, so a target is hit once even though the front
         * boxes overlap.
         */
        final Set<Integer> hit = new HashSet<>();
        Wave(long launch, long seed) { this.launch = launch; this.seed = seed; }
    }

    /**
     * Static and keyed by UUID, so each player has at most one wave. A new finisher replaces any
     * pending wave.
     */
    private static final Map<UUID, Wave> waves = new HashMap<>();

    /**
     * The wave's front: a box sweeping out along the aim each tick, hitting each
     * target once. It stops at the first wall.
     */
    private static void waveTick(ServerPlayer player, ArtsState s, long now) {
        Wave w = waves.get(player.getUUID());
        if (w == null || now < w.launch) return;
        if (w.from == null) {
            // Aim is taken at launch, from where the player looks now.
            if (s.swordUntil <= now || !player.isAlive()) { waves.remove(player.getUUID()); return; }
            w.from = player.getEyePosition();
            w.dir = player.getLookAngle().normalize();
            Vec3 sd = w.dir.cross(new Vec3(0.0, 1.0, 0.0));
            // If the player looks straight up or down, the cross product with the world up axis is
            // nearly zero, so the x axis is used as the side instead.
            w.side = sd.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : sd.normalize();
            // side × dir gives a vertical-ish axis at right angles to both, which completes the
            // box's frame.
            w.up = w.side.cross(w.dir).normalize();
            double range = ArtsConfig.d(ArtsConfig.SWORD_WAVE_RANGE);
            BlockHitResult wall = player.level().clip(new ClipContext(w.from,
                    w.from.add(w.dir.scale(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A wall shortens the range to the hit distance. For example, range 12 with a wall at
            // 7 gives 7.
            w.range = wall.getType() == HitResult.Type.MISS
                    ? range : Math.min(range, wall.getLocation().distanceTo(w.from));
            // Starts a little ahead of the eyes.
            w.at = WAVE_START;
            Arts.sound(player, ArtsSounds.SWORD_SWING.get(), 0.9F, 0.58F);
        }

        double prev = w.at;
        // The front moves 0.95 per tick from 1.2. With range 12 it reaches 2.15, 3.1 and so on,
        // ending after 12 ticks.
        w.at = Math.min(w.range, prev + WAVE_SPEED);
        float dmg = (float) (ArtsConfig.d(ArtsConfig.SWORD_DAMAGE)
                * ArtsConfig.d(ArtsConfig.SWORD_WAVE_DAMAGE));
        Vec3 a = w.from.add(w.dir.scale(prev));
        Vec3 b = w.from.add(w.dir.scale(w.at));
        boolean landed = false;
        // A damage value of zero or less skips the hit search, but the front still travels and the
        // wave ends normally.
        if (dmg > 0.0F) for (Entity e : player.level().getEntities(player,
                new AABB(a, b).inflate(2.0),
                other -> ArtsTargets.canHit(player, other))) {
            if (w.hit.contains(e.getId())) continue;
            Vec3 c = ArtsTargets.centre(e).subtract(w.from);
            double along = c.dot(w.dir);
            // The 0.6 margin on each end of this tick's segment catches targets straddling the
            // boundary between ticks.
            if (along < prev - 0.6) continue;
            if (along > w.at + 0.6) continue;
            // The half-width and half-height are widened by half the target's size, so large mobs
            // are caught by their edge.
            if (Math.abs(c.dot(w.side)) > WAVE_HALF_W + e.getBbWidth() * 0.5) continue;
            if (Math.abs(c.dot(w.up)) > WAVE_HALF_H + e.getBbHeight() * 0.5) continue;
            w.hit.add(e.getId());
            LivingEntity living = (LivingEntity) e;
            if (living.hurt(ArtsTargets.magic(player), dmg)) {
                // LivingEntity.knockback pushes opposite the vector it is given, so passing -dir
                // drives targets along the wave's direction.
                living.knockback(0.5, -w.dir.x, -w.dir.z);
                // The value 4 sits above the swing hits' kinds 0 to 3. XOR-ing the seed with the
                // entity id gives each target its own repeatable seed.
                ArtsNet.fx(player, 4, e.getId(), 4,
                        w.seed ^ e.getId(), ArtsTargets.centre(e), w.dir);
                landed = true;
            }
        }
        if (landed) Arts.sound(player, ArtsSounds.SWORD_HIT.get(), 0.8F, 1.15F + player.getRandom().nextFloat() * 0.1F);
        // The epsilon allows for floating error when the Math.min above clamps the front to the
        // range.
        if (w.at >= w.range - 1.0E-6) waves.remove(player.getUUID());
    }

    static void swing(ServerPlayer player) {
        ArtsState s = ArtsState.peek(player);
        long now = player.level().getGameTime();
        if (s == null || s.swordUntil <= now || Mystic.stance(player)
                || !player.isAlive() || player.isSpectator()) return;
        // Too soon after the previous swing.
        if (now - s.lastSwing < gap(s.swings - 1) - 1) return;
        // The combo restarts once the window has passed.
        if (now - s.lastSwing > ArtsConfig.i(ArtsConfig.SWORD_COMBO_WINDOW)) s.swings = 0;
        // After the finisher, swings is 4, so floorMod wraps the next step back to 0. swings
        // always holds the step just done plus one.
        int kind = Math.floorMod(s.swings, COMBO);
        s.swings = kind + 1;
        s.lastSwing = now;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        long seed = player.getRandom().nextLong();
        ArtsNet.fx(player, 3, -1, kind, seed, eye, look);
        Arts.sound(player, ArtsSounds.SWORD_SWING.get(), kind == COMBO - 1 ? 1.0F : 0.85F,
                (kind == 0 ? 1.08F : kind == 1 ? 0.96F : kind == 2 ? 0.86F : 0.72F) + player.getRandom().nextFloat() * 0.06F);
        // The third step layers a second, higher swing sound over the first.
        if (kind == 2) Arts.sound(player, ArtsSounds.SWORD_SWING.get(), 0.6F, 1.3F);

        double reach = ArtsConfig.d(ArtsConfig.SWORD_REACH)
                * ArtsConfig.d(ArtsConfig.SWORD_COMBO_REACH[kind]);
        double arc = ArtsConfig.d(ArtsConfig.SWORD_ARC)
                * ArtsConfig.d(ArtsConfig.SWORD_COMBO_ARC[kind]);
        // An arc of 359 degrees or more counts as a full circle, which skips the yaw test and
        // measures pitch from the horizon.
        boolean whole = arc >= 359.0;
        // The half-angle in radians. For example, an arc of 120 gives 60 degrees on each side of
        // the look.
        double span = Math.toRadians(Math.min(360.0, arc) * 0.5);
        float dmg = (float) (ArtsConfig.d(ArtsConfig.SWORD_DAMAGE)
                * (kind == COMBO - 1 ? ArtsConfig.d(ArtsConfig.SWORD_FINISHER)
                        : ArtsConfig.d(ArtsConfig.SWORD_COMBO_DAMAGE[kind])));
        // The first step and the finisher allow 85 degrees of pitch difference, and the other
        // steps allow 70.
        double vert = kind == 0 || kind == COMBO - 1
                ? 85.0 : 70.0;
        double yaw = Math.atan2(look.z, look.x);
        float rad = player.getYRot() * Mth.DEG_TO_RAD;
        boolean landed = false;
        // A coarse box around the player. The exact reach, arc and pitch tests follow per entity.
        AABB sweep = player.getBoundingBox().inflate(reach + 1.0);
        for (Entity e : player.level().getEntities(player, sweep,
                other -> ArtsTargets.canHit(player, other))) {
            // The nearest edge decides reach; the centre decides the angle.
            var bb = e.getBoundingBox();
            Vec3 near = new Vec3(
                    Mth.clamp(eye.x, bb.minX, bb.maxX),
                    Mth.clamp(eye.y, bb.minY, bb.maxY),
                    Mth.clamp(eye.z, bb.minZ, bb.maxZ));
            Vec3 toNear = near.subtract(eye);
            double dist = toNear.length();
            if (dist > reach) continue;
            Vec3 c = ArtsTargets.centre(e).subtract(eye);
            // This is the horizontal angle between the look heading and the direction to the
            // target's centre, wrapped into -180..180 before taking its size.
            double off = Math.abs(Mth.wrapDegrees(Math.toDegrees(Math.atan2(c.z, c.x) - yaw)));
            double pitch = Math.toDegrees(Math.atan2(c.y, Math.hypot(c.x, c.z)));
            // The player's look pitch in degrees, positive when looking up, compared against the
            // target's elevation below.
            double aim = whole ? 0.0 : Math.toDegrees(Math.asin(Mth.clamp(look.y, -1.0, 1.0)));
            // Targets right at the blade skip the yaw test.
            if (!whole && dist > 0.8 && Math.toRadians(off) > span) continue;
            if (Math.abs(pitch - aim) > vert) continue;
            if (!player.hasLineOfSight(e)) continue;
            LivingEntity living = (LivingEntity) e;
            if (living.hurt(ArtsTargets.magic(player), dmg)) {
                landed = true;
                switch (kind) {
                    case 0 -> {
                        // Rising cut: lifts the target.
                        living.knockback(0.2, Mth.sin(rad), -Mth.cos(rad));
                        Vec3 v = living.getDeltaMovement();
                        living.setDeltaMovement(v.x, Math.max(v.y, ArtsConfig.d(ArtsConfig.SWORD_RISING_LIFT)), v.z);
                        living.hurtMarked = true;
                    }
                    case 2 -> {
                        // Pulls the target toward the striker.
                        double px = living.getX() - player.getX(), dz = living.getZ() - player.getZ();
                        // A target standing almost exactly on the striker has no usable direction,
                        // so the facing vector is used instead.
                        if (px * px + dz * dz < 1.0E-4) {
                            px = Mth.sin(rad);
                            dz = -Mth.cos(rad);
                        }
                        // px and dz point from the striker to the target, so knockback pulls the
                        // target toward the striker.
                        living.knockback(0.5, px, dz);
                    }
                    case COMBO - 1 -> living.knockback(0.6, Mth.sin(rad), -Mth.cos(rad));
                    default -> living.knockback(0.4, Mth.sin(rad), -Mth.cos(rad));
                }
                ArtsNet.fx(player, 4, e.getId(), kind, seed ^ e.getId(), ArtsTargets.centre(e), look);
            }
        }
        if (landed) Arts.sound(player, ArtsSounds.SWORD_HIT.get(),
                kind == COMBO - 1 ? 1.0F : 0.9F, (kind == COMBO - 1 ? 0.8F : 0.95F) + player.getRandom().nextFloat() * 0.1F);

        // The wave needs a range beyond its starting point. It is queued whether or not the
        // finisher hit anything.
        if (kind == COMBO - 1 && ArtsConfig.d(ArtsConfig.SWORD_WAVE_RANGE) > WAVE_START) {
            waves.put(player.getUUID(), new Wave(now + WAVE_DELAY, seed));
        }
        player.causeFoodExhaustion(kind == COMBO - 1 ? 0.1F : 0.05F);
    }
}

package com.melmelix.rider.moves.kit1;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMove;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.Soulfire;
import com.melmelix.rider.zarathos.ZarathosPalette;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hellfire Torrent: hold to loose a continuous gout of hellfire from the
 * jaws. Living things in the cone burn periodically (igniting), and contact
 * layers Soul Fire stacks at a paced interval.
 *
 * <p>The beam is clipped to real terrain ahead, so it stops at walls instead
 * of passing through them. Cancels M1 while it pours.
 */
public final class HellfireTorrent extends RiderMove {

    public static final int WINDUP = 0;
    public static final int POUR = 1;
    public static final int RECOVER = 2;

    public static final int WINDUP_TICKS = 14;
    public static final int RECOVER_TICKS = 12;

    public HellfireTorrent() {
        super(GemAbility.HELLFIRE_TORRENT);
    }

    @Override public int cooldown() { return RiderMovesConfig.cooldownScale(RiderMovesConfig.get(RiderMovesConfig.TORRENT_COOLDOWN)); }
    @Override public boolean hold() { return true; }
    /** Pouring flame cancels M1. */
    @Override public boolean cancelsM1() { return true; }

    @Override public Run start(ServerPlayer p) { return new TorrentRun(this, p); }

    /** The jaw origin of the beam: just below and in front of the eyes. */
    public static Vec3 mouth(ServerPlayer p, Vec3 aim) {
        return p.getEyePosition().add(0.0, -0.18, 0.0).add(aim.scale(0.32));
    }

    /** One channelling pour, from windup to recovery. */
    private static final class TorrentRun extends Run {
        /** Last tick each target took a stack (paced Soul Fire layering). */
        private final Map<Integer, Integer> lastStack = new HashMap<>();
        private int pourTicks;
        private double length; // current beam length to terrain

        TorrentRun(RiderMove move, ServerPlayer p) {
            super(move, p);
            stage(WINDUP);
            // The end point starts at the mouth until the first updatePoint clips the real beam.
            point = mouth(p, aim());
        }

        @Override
        protected boolean tick() {
            Vec3 at = p.getEyePosition();
            switch (stage) {
                case WINDUP -> {
                    // Already tracking during the windup so the aim catches
                    // up before the first flame.
                    turnToward(Math.max(6F, (float) RiderMovesConfig.get(RiderMovesConfig.TORRENT_TURN)));
                    if (stageAge == 0) {
                        RiderFx.sound(level(), at, SoundEvents.FIRECHARGE_USE, 0.7F, 0.45F);
                        RiderFx.sound(level(), at, SoundEvents.BLAZE_AMBIENT, 0.9F, 0.5F);
                    }
                    // The windup length goes through hasten, so it can come out shorter than
                    // WINDUP_TICKS.
                    if (stageAge >= ZarathosPalette.hasten(p, WINDUP_TICKS)) {
                        int min = RiderMovesConfig.get(RiderMovesConfig.TORRENT_MIN_POUR);
                        // This early exit only fires when the windup ends with the button already
                        // released and no minimum pour is configured.
                        if (released && min <= 0) {
                            // Released with no minimum pour: skip straight
                            // to recovery with the minimum cooldown share.
                            recover(at, 0);
                            RiderFx.send(level(), 5, p.getId(), mouth(p, aim()), aim().scale(0.05), 1.5F);
                            return true;
                        }
                        stage(POUR);
                        pourTicks = ZarathosPalette.duration(p,
                            RiderMovesConfig.get(RiderMovesConfig.TORRENT_CHANNEL));
                        RiderFx.sound(level(), at, SoundEvents.BLAZE_SHOOT, 1.3F, 0.5F);
                        // The jaws part with a roar the moment the flame
                        // starts.
                        RiderFx.sound(level(), at, ChainRegistry.ROAR.get(), 1.2F, 0.7F);
                        RiderFx.sound(level(), at, SoundEvents.ENDER_DRAGON_GROWL, 0.35F, 1.6F);
                    }
                    updatePoint();
                }
                case POUR -> {
                    turnToward((float) RiderMovesConfig.get(RiderMovesConfig.TORRENT_TURN));
                    updatePoint();
                    pour();
                    if (stageAge % 10 == 0) {
                        // Looping roar at the beam's end.
                        RiderFx.sound(level(), point,
                            ChainRegistry.ROAR.get(),
                            0.9F, 0.75F + level().random.nextFloat() * 0.15F);
                        RiderFx.sound(level(), at, SoundEvents.FIRE_AMBIENT, 1.0F, 0.6F);
                    }
                    int min = RiderMovesConfig.get(RiderMovesConfig.TORRENT_MIN_POUR);
                    // A release only ends the pour once the minimum pour has run, while reaching
                    // pourTicks ends it even if the button is still held.
                    if ((released && stageAge >= min) || stageAge >= pourTicks) {
                        recover(at, stageAge);
                    }
                }
                default -> {
                    if (stageAge >= RECOVER_TICKS) return false;
                }
            }
            return true;
        }

        /** Mouth shut. Cooldown scales with the share of the channel poured,
         * floored at the configured minimum share. */
        private void recover(Vec3 at, int poured) {
            stage(RECOVER);
            RiderFx.sound(level(), at, SoundEvents.FIRE_EXTINGUISH, 0.6F, 0.6F);
            // Clamped to at least 1 so the division below never divides by zero when the scaled
            // channel comes out as 0.
            int channel = Math.max(1, ZarathosPalette.duration(p,
                RiderMovesConfig.get(RiderMovesConfig.TORRENT_CHANNEL)));
            double share = Math.max(RiderMovesConfig.get(RiderMovesConfig.TORRENT_MIN_COOLDOWN),
                Math.min(1.0, (double) poured / channel));
            // The share lies between the configured minimum and 1, so a full pour costs the whole
            // cooldown; with cooldown 200, 30 of 60 ticks poured and a 0.25 floor, this gives
            // round(200 * 0.5) = 100.
            cooldown = (int) Math.round(move.cooldown() * share);
        }

        /** Clip the beam against real terrain and push it to the client. */
        private void updatePoint() {
            Vec3 aim = aim();
            Vec3 mouth = mouth(p, aim);
            double range = RiderMovesConfig.get(RiderMovesConfig.TORRENT_RANGE);
            Vec3 far = mouth.add(aim.scale(range));
            HitResult hit = level().clip(new ClipContext(mouth, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
            this.length = end.distanceTo(mouth);
            this.point = end;
            // Clients read data as 1 for a surface strike and 0 for open air; pour uses it to size
            // the end flame.
            this.data = hit.getType() == HitResult.Type.MISS ? 0 : 1; // 1 = striking a surface
            sync();
        }

        /** One tick of flame: cone-sweep burn + paced Soul Fire layering. */
        private void pour() {
            Vec3 aim = aim();
            Vec3 mouth = mouth(p, aim);
            // Floored at 0.5 so the cone and box keep some reach when terrain sits right at the
            // mouth.
            double range = Math.max(0.5, this.length);
            double half = Math.toRadians(RiderMovesConfig.get(RiderMovesConfig.TORRENT_ANGLE));
            int interval = ZarathosPalette.hasten(p, RiderMovesConfig.get(RiderMovesConfig.TORRENT_INTERVAL));
            int stackEvery = RiderMovesConfig.get(RiderMovesConfig.TORRENT_STACK_INTERVAL);
            // Burn damage lands on the hastened interval; stacks are checked
            // every tick.
            boolean burnTick = stageAge % interval == 0;

            // The box spans mouth to beam end and is widened by the cone's radius at full range
            // plus 1.5, so every body the cone can reach is gathered; with range 8 and a 20 degree
            // half angle the padding is 8 * 0.364 + 1.5, about 4.4.
            AABB box = new AABB(mouth, mouth.add(aim.scale(range)))
                .inflate(range * Math.tan(half) + 1.5);
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box,
                    e -> RiderDamage.valid(p, e))) {
                Vec3 pt = inCone(e, mouth, aim, range, half);
                // Each sample point needs its own line of sight, so a target behind a block corner
                // is not burned even if it sits inside the cone.
                if (pt == null || !sees(mouth, pt)) continue;
                if (burnTick) {
                    float dmg = (float) RiderMovesConfig.get(RiderMovesConfig.TORRENT_DAMAGE);
                    if (RiderDamage.hurt(p, e, dmg, true, GemAbility.HELLFIRE_TORRENT)) {
                        // Only a light push.
                        RiderDamage.push(e, aim.scale(0.06).add(0, 0.02, 0));
                        int fire = RiderMovesConfig.get(RiderMovesConfig.TORRENT_FIRE_SECONDS);
                        if (fire > 0 && !e.fireImmune()) e.igniteForSeconds(fire);
                    }
                }
                // Layer a stack per paced interval.
                Integer last = lastStack.get(e.getId());
                // The stack gate runs apart from burnTick, so a target can take a stack on a tick
                // with no burn damage and the reverse. The map is never cleared during a run, so
                // the pacing holds across the whole pour.
                if (last != null && stageAge - last < stackEvery) continue;
                lastStack.put(e.getId(), stageAge);
                Soulfire.add(e, p, 1, false);
            }

            // Flame striking the beam's end point: visuals only.
            if (stageAge % 4 == 0) {
                Vec3 end = point;
                RiderFx.send(level(), 4, p.getId(), end,
                    aim.scale(-0.04).add(0, 0.05, 0), data == 1 ? 1.5F : 0.6F);
            }
        }

        /** Where the cone meets this entity, or null if it misses it. */
        private Vec3 inCone(LivingEntity e, Vec3 mouth, Vec3 aim, double range, double half) {
            double h = e.getBbHeight(), w = e.getBbWidth() * 0.5;
            // Sample torso, head, feet.
            Vec3 base = e.position();
            for (double f : new double[] { 0.5, 0.85, 0.15 }) {
                Vec3 pt = base.add(0, h * f, 0);
                Vec3 d = pt.subtract(mouth);
                double along = d.dot(aim);
                // Points behind or almost at the mouth are skipped, and the far limit is stretched
                // by half the body width so a body standing on the beam's end still counts.
                if (along <= 0.05 || along > range + w) continue;
                double dist = d.length();
                // The cosine is clamped to [-1, 1] because rounding can push it just outside the
                // domain of acos, and the distance is floored to avoid dividing by zero.
                double ang = Math.acos(Mth.clamp(along / Math.max(1e-4, dist), -1.0, 1.0));
                // Widen the cone by the target's own angular size so close
                // bodies read as hit where they visually are.
                double slack = Math.atan2(w, Math.max(0.5, dist));
                if (ang <= half + slack && sees(mouth, pt)) return pt;
            }
            return null;
        }

        private boolean sees(Vec3 from, Vec3 to) {
            return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS;
        }

        @Override
        protected boolean recovering() { return stage == RECOVER; }
    }
}

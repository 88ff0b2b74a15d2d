package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.registry.ModSounds;
import com.melmelix.time.TimeScale;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mini turrets: while the ability is held the pods rise, fire staggered hitscan rounds from the
 * fitted side(s), and fold away again on release. Higher tiers fire faster, further, harder and
 * with less spread. Whether one or both sides fire is the {@link Side} the attachment was fitted with.
 */
public final class MiniTurrets {

    /**
     * Ticks for the pods to rise before the first round; age counts from the end of this.
     */
    public static final int RISE_TICKS = 6;
    /** Per-tier ticks between rounds inside a burst. */
    public static final int[] INTERVAL = {0, 4, 3, 2};
    /**
     * Index 0 of each per-tier table is unused, since tiers run 1..3.
     */
    public static final float[] DAMAGE = {0.0F, 1.0F, 1.25F, 1.5F};
    public static final double[] RANGE = {0.0, 48.0, 64.0, 80.0};
    /** Per-tier spread half-angle in degrees. */
    public static final float[] SPREAD = {0.0F, 1.6F, 1.0F, 0.6F};
    public static final int GAP = 4;
    public static final double POD_RISE = 0.17;
    public static final double BARREL = 0.24;     // muzzle distance out the barrel
    public static final double HIT_RADIUS = 0.12;

    /** One player's burst state. */
    private static final class Burst {
        int start, tier;
    }

    /**
     * Holds an entry only while a burst is active; firing() relies on presence alone.
     */
    private static final Map<UUID, Burst> BURSTS = new HashMap<>();
    /**
     * Tick count from which a new burst may start, per player.
     */
    private static final Map<UUID, Integer> READY = new HashMap<>();

    private MiniTurrets() {
    }

    /** Registers the hold-triggered ability handler. */
    static void register() {
        ServerAbilities.register(GemAbility.SUIT_TURRETS, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean pressed) {
                MiniTurrets.start(player, pressed);
            }

            @Override
            public void release(ServerPlayer player) {
                MiniTurrets.end(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return MiniTurrets.firing(player) ? 1 : 0;
            }
        });
    }

    /** Whether this player's turrets are currently deployed and firing. */
    public static boolean firing(Player player) {
        return BURSTS.containsKey(player.getUUID());
    }

    /** Tier of the active burst, or 0 if none. */
    public static int tier(Player player) {
        Burst b = BURSTS.get(player.getUUID());
        return b == null ? 0 : b.tier;
    }

    /** Which side(s) this attachment was fitted on; both if unknown. */
    public static Side fittedSide(Player player) {
        Side s = SuitRuntime.side(player, Attachment.MINI_TURRETS.id());
        return s == null ? Side.BOTH : s;
    }

    /**
     * Whether one turret of a burst fires on {@code age} (ticks since the barrels were raised).
     * Each fitted side fires at the tier's cadence; when both are fitted the LEFT turret is offset
     * by half an interval so the pair staggers. The computation has no side effects.
     */
    public static boolean shotDue(int age, int tier, Side fitted, int side) {
        // A side is -1 for LEFT and any other value for RIGHT; a negative age means the pods are
        // still rising, so nothing fires.
        if (age < 0 || !fitted.has(side < 0 ? Side.LEFT : Side.RIGHT)) return false;
        // Tier is clamped to 1..3 so index 0, whose interval is 0, is never used as a modulus.
        int every = INTERVAL[Math.max(1, Math.min(3, tier))];
        // With BOTH fitted at tier 1 (every 4), RIGHT fires on ages 0, 4, 8 and LEFT on 2, 6, 10;
        // at tier 3 (every 2) LEFT fires on odd ages.
        int phase = fitted == Side.BOTH && side < 0 ? every / 2 : 0;
        return age % every == phase;
    }

    /** Where a side's pod sits as the turret rises ({@code up} from 0 to 1). */
    public static Vec3 pivot(Player p, float partial, int side, float up) {
        // A side of 1 places the pod at -6 on the first body axis, and -1 at +6; the second offset
        // runs from -1.5 down to -4.5 as up goes from 0 to 1.
        return SuitWeapons.bodyPoint(p, partial, -side * 6.0, -1.0 - (0.5 + 3.0f * up), 2.0);
    }

    /** Muzzle of one turret, aimed where it is pointing. */
    public static Vec3 muzzle(Player p, float partial, int side, Vec3 aim) {
        Vec3 pivot = pivot(p, partial, side, 1.0f);
        Vec3 d = aim.subtract(pivot);
        // If the aim point sits on the pivot the direction would not normalise, so the view vector
        // is used.
        if (d.lengthSqr() < 0.0001) d = p.getViewVector(partial);
        return pivot.add(d.normalize().scale(BARREL * p.getScale()));
    }

    /** Ends any active burst. */
    static void released(ServerPlayer player) {
        end(player);
    }

    private static void start(ServerPlayer player, boolean pressed) {
        int tier = SuitWeapons.armed(player, Attachment.MINI_TURRETS);
        if (tier <= 0) {
            end(player);
            if (pressed && WeaponGate.iced(player)) {
                SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            }
            return;
        }
        if (BURSTS.containsKey(player.getUUID())) return;
        int now = player.server.getTickCount();
        // Players with no recorded cool-down default to 0 and may start at once.
        if (READY.getOrDefault(player.getUUID(), 0) > now) return; // cool-down in progress
        if (!AbilityBattery.affordable(player, GemAbility.SUIT_TURRETS)) {
            if (pressed) AbilityBattery.low(player);
            return;
        }
        Burst b = new Burst();
        b.start = now;
        // Tiers above 3 are capped so they index the per-tier tables safely.
        b.tier = Math.min(3, tier);
        BURSTS.put(player.getUUID(), b);
        // The rise sound plays at the RIGHT pod unless only LEFT is fitted.
        Vec3 at = pivot(player, 1.0f, fittedSide(player) == Side.LEFT ? -1 : 1, 0.0f);
        player.serverLevel().playSound(null, at.x, at.y, at.z,
                ModSounds.SUIT_SERVO_WHIR.get(), SoundSource.PLAYERS, 0.5f, 1.6f);
    }

    private static void end(ServerPlayer player) {
        Burst b = BURSTS.remove(player.getUUID());
        if (b == null) return;
        // A 4-tick cool-down follows every end, blocking an immediate redeploy from a repeated
        // press.
        READY.put(player.getUUID(), player.server.getTickCount() + 4);
        Vec3 at = pivot(player, 1.0f, fittedSide(player) == Side.LEFT ? -1 : 1, 1.0f);
        // The stop hum only plays if the burst got past the rise, so a quick tap stays silent.
        if (player.server.getTickCount() - b.start > RISE_TICKS) {
            player.serverLevel().playSound(null, at.x, at.y, at.z,
                    ModSounds.SUIT_LASER_STOP.get(), SoundSource.PLAYERS, 0.6f, 0.72f);
        }
        // Every deploy ends in the pod folding away.
        player.serverLevel().playSound(null, at.x, at.y, at.z,
                ModSounds.SUIT_SERVO_WHIR.get(), SoundSource.PLAYERS, 0.4f, 1.35f);
    }

    /** Rise, then staggered rounds along the fitted side(s), until released or out of power. */
    static void tick(ServerPlayer player) {
        Burst b = BURSTS.get(player.getUUID());
        if (b == null) return;
        int now = player.server.getTickCount();
        // Releases within the first five ticks after start are ignored, so a short tap still lets
        // the pods rise before folding.
        if (!ServerAbilities.isHeld(player, GemAbility.SUIT_TURRETS) && now - b.start > 5) {
            end(player);
            return;
        }
        if (SuitWeapons.armed(player, Attachment.MINI_TURRETS) <= 0) {
            end(player);
            return;
        }
        // Frozen in time: shift the start so the burst holds where it is.
        if (!TimeScale.ticks(player)) { b.start++; return; }
        int age = now - b.start - RISE_TICKS; // ticks since the barrels were raised
        Side fitted = fittedSide(player);
        SuitWeapons.AimHit aim = null; // traced once, shared by both sides
        // RIGHT (1) is processed before LEFT (-1); when both are due on the same tick, RIGHT draws
        // power first.
        for (int side = 1; side >= -1; side -= 2) {
            if (!shotDue(age, b.tier, fitted, side)) continue;
            // Power is drawn per round, not per burst; running dry mid-burst ends it, and a round
            // that was already fired on this tick is kept.
            if (!AbilityBattery.tryUse(player, AbilityBattery.scaled(player, 0.6f, b.tier))) {
                end(player);
                return;
            }
            // The aim ray is traced lazily, only on ticks where at least one round is due.
            if (aim == null) aim = SuitWeapons.aimHit(player, 1f, RANGE[b.tier], HIT_RADIUS);
            shoot(player, b.tier, side, aim.point());
        }
    }

    /** One round: a hitscan from the muzzle toward {@code aim} with the tier's spread, falling back
     *  to the locked target if the ray passes through its lock box. */
    private static void shoot(ServerPlayer player, int tier, int side, Vec3 aim) {
        ServerLevel level = player.serverLevel();
        Vec3 from = muzzle(player, 1f, side, aim);
        Vec3 dir = aim.subtract(from);
        if (dir.lengthSqr() < 0.0001) dir = player.getLookAngle();
        dir = spread(dir.normalize(), SPREAD[tier], player.getRandom());
        // The locked target can be beyond the tier's range; the round must be able to reach it.
        LivingEntity locked = SuitWeapons.lockedTarget(player);
        if (locked != null && !SuitWeapons.target(player, locked)) locked = null;
        // With a lock, reach is at least the tier range and is stretched past the aim point by the
        // target's width plus 2 blocks, e.g. aim 90 away, width 0.6, tier 3 gives 92.6 instead of
        // 80.
        double reach = locked != null
                ? Math.max(RANGE[tier], from.distanceTo(aim) + locked.getBbWidth() + 2.0) : RANGE[tier];
        Vec3 far = from.add(dir.scale(reach));
        BlockHitResult block = level.clip(new ClipContext(
                from, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Entity hits are searched only up to the first solid block, so rounds do not pass through
        // walls.
        Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        LivingEntity hit = null;
        // Starts at the full ray length so only entities nearer than the block end can win.
        double best = end.distanceToSqr(from);
        Vec3 hitAt = end;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1.0), candidate -> SuitWeapons.target(player, candidate))) {
            Optional<Vec3> h = e.getBoundingBox().inflate(HIT_RADIUS).clip(from, end);
            if (h.isPresent() && h.get().distanceToSqr(from) < best) {
                best = h.get().distanceToSqr(from);
                hit = e;
                hitAt = h.get();
            }
        }
        if (hit == null && locked != null) {
            AABB box = HaloTargeting.lockBox(locked, HIT_RADIUS);
            // A muzzle already inside the lock box counts as a hit at the muzzle, since clip from
            // inside finds no entry point.
            Optional<Vec3> h = box.contains(from) ? Optional.of(from) : box.clip(from, end);
            if (h.isPresent()) {
                hit = locked;
                hitAt = h.get();
            }
        }
        if (hit != null) {
            // Clearing invulnerability lets every staggered round land instead of being absorbed
            // by the hurt cooldown.
            hit.invulnerableTime = 0;
            hit.hurt(WeaponDamage.source(level, WeaponDamage.BULLET, player), DAMAGE[tier]);
            // A small flash where the round lands.
            level.sendParticles(ParticleTypes.CRIT, hitAt.x, hitAt.y, hitAt.z, 2, 0.05, 0.05, 0.05, 0.15);
        } else if (block.getType() == HitResult.Type.BLOCK) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            level.getBlockState(block.getBlockPos())),
                    end.x, end.y, end.z, 2, 0.04, 0.04, 0.04, 0.1);
            // Roughly one block impact in three also leaves a puff of smoke.
            if (player.getRandom().nextInt(3) == 0) {
                level.sendParticles(ParticleTypes.SMOKE, end.x, end.y, end.z, 1, 0.02, 0.02, 0.02, 0.01);
            }
        }
    }

    /** Random jitter within a cone of {@code deg} degrees around a direction. */
    private static Vec3 spread(Vec3 dir, float deg, RandomSource r) {
        // The square root of a uniform draw spreads points evenly over the cone's cross-section
        // rather than bunching them at the centre.
        double t = Math.tan(Math.toRadians(deg) * Math.sqrt(r.nextDouble()));
        double roll = r.nextDouble() * Math.PI * 2;
        // A near-vertical direction would make the cross product with world up close to zero, so
        // the x axis is used instead.
        Vec3 up = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s1 = dir.cross(up).normalize();
        Vec3 s2 = dir.cross(s1).normalize();
        return dir.add(s1.scale(Math.cos(roll) * t)).add(s2.scale(Math.sin(roll) * t)).normalize();
    }

    /** Drops a player's burst and cool-down state. */
    static void forget(UUID id) {
        BURSTS.remove(id);
        READY.remove(id);
    }
}

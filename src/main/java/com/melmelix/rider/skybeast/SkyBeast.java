package com.melmelix.rider.skybeast;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.steed.SteedRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The Sky Beast — the Quantum Leviathan in its hellfire form, lassoed and ridden by flame riders.
 * Ridden, LMB hurls hellfire fireballs, F breathes a flame beam, and jumping off grants a slow-fall.
 *
 * <p>This class holds who can ride, the lasso aim and grip point, the mount, the dismount grace, the
 * ridden keys, the fireball blast, the flame breath, and the beast's call toward nearby riders.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SkyBeast {
    private SkyBeast() {}

    /** Players whose next fall is forgiven: uuid → game time the grace expires. */
    private static final Map<UUID, Long> NO_FALL = new ConcurrentHashMap<>();
    /** Players already shown the ridden-keys message. */
    private static final Map<UUID, Boolean> TOLD = new ConcurrentHashMap<>();

    /** Who can ride — players with their flame on. */
    public static boolean rider(Player p) {
        return p != null && Rider.isFlameOn(p);
    }

    // ========================================================
    //  LASSO: who can take him, who's riding him
    // ========================================================

    /** The leviathan if it can carry this player and the player is a flame rider, else null. */
    public static QuantumLeviathanEntity mountable(ServerPlayer p, LivingEntity e) {
        return e instanceof QuantumLeviathanEntity l && l.canCarry(p) && rider(p) ? l : null;
    }

    /** The hellfire-form leviathan a player is riding, for the ridden keys. */
    public static QuantumLeviathanEntity riding(Player p) {
        return p != null && p.getVehicle() instanceof QuantumLeviathanEntity l && l.hellForm() ? l : null;
    }

    // ========================================================
    //  AIM: the lasso grip — his whole body is grabbable
    // ========================================================

    /**
     * The long-range lasso aim: instead of the player's entity pick, every carrying leviathan in range
     * is scored at several points along its body, the one closest to the gaze wins, and it must be in
     * line of sight to its seat. Only flame riders get it.
     */
    public static LivingEntity farAim(ServerPlayer p, Vec3 eye, Vec3 look) {
        if (!rider(p)) return null;
        double range = SkyBeastConfig.get(SkyBeastConfig.LASSO_RANGE, 96.0);
        // The extra 24 blocks beyond range covers body points scored up to 18 behind and 6 ahead
        // of the seat.
        AABB box = p.getBoundingBox().inflate(range + 24.0);
        QuantumLeviathanEntity best = null;
        double bestScore = -1.0;
        for (QuantumLeviathanEntity l : p.level().getEntitiesOfClass(QuantumLeviathanEntity.class, box, l -> l.canCarry(p))) {
            // Score several reference points along his body; the best dot wins.
            Vec3 f = l.facing();
            // Offsets along his facing: the seat, 9 and 18 blocks back, 6 ahead. Each point is
            // then lowered 1.2.
            for (double along : new double[] {0.0, -9.0, -18.0, 6.0}) {
                Vec3 at = l.seatPos().add(f.scale(along)).add(0, -1.2, 0);
                Vec3 to = at.subtract(eye);
                double d = to.length();
                // The 1-block floor keeps the division by d below well away from zero.
                if (d > range || d < 1.0) continue;
                double c = to.dot(look) / d;
                // Angular slack for a ~3-block target, on top of an 11° cone around the gaze.
                double slack = Math.atan2(3.0, d);
                // c is clamped because rounding can push it past ±1, and acos would then give NaN.
                // Example: at d = 3 the slack is 45°, so anything within 56° passes; at d = 30 it
                // is about 5.7°, so about 16.7°.
                if (Math.acos(Math.max(-1, Math.min(1, c))) - slack > Math.toRadians(11.0)) continue;
                // Only the cosine is compared, across every point of every leviathan, so the
                // smallest angle wins whatever the distance.
                if (c > bestScore) { bestScore = c; best = l; }
            }
        }
        // Sight is tested only to the winner's seat. If that ray is blocked the result is null;
        // the runner-up is not tried.
        if (best == null) return null;
        // Line of sight: a ray to his seat must not hit terrain.
        if (p.level().clip(new ClipContext(eye, best.seatPos(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS) return null;
        return best;
    }

    /** Where the lasso anchors: the leviathan's seat, or a point a little above mid-height on others. */
    public static Vec3 grip(LivingEntity e) {
        // Other entities are gripped at 55% of their height.
        return e instanceof QuantumLeviathanEntity l ? l.seatPos() : e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    /** The lasso lands on him. */
    public static void hooked(ServerPlayer p, LivingEntity e) {
        if (!(e instanceof QuantumLeviathanEntity l)) return;
        l.lassoed();
        SkyBeastQuest.mark(p, "hx.lasso");
        p.displayClientMessage(Component.translatable("message.melmelix.skybeast.hooked").withStyle(ChatFormatting.GOLD), true);
    }

    /** While held on the lasso, re-apply the lasso effect once a second until he's in hellfire form. */
    public static void held(LivingEntity e) {
        if (!(e instanceof QuantumLeviathanEntity l)) return;
        // tickCount % 20 means once a second at 20 ticks/s. It stops once he is in hellfire form.
        if (!l.hellForm() && l.tickCount % 20 == 0) l.lassoed();
    }

    // ========================================================
    //  MOUNT: the seat lock-on
    // ========================================================

    /**
     * Seats a flame rider on the leviathan ({@link QuantumLeviathanEntity#mountRider}), grants a short
     * fall grace, stops the player's motion and marks the lasso beat of the quest.
     */
    public static boolean mount(ServerPlayer p, LivingEntity e) {
        // Short-circuit order matters: mountRider is called, and seats the player, only after both
        // earlier checks pass.
        if (!(e instanceof QuantumLeviathanEntity l) || !rider(p) || !l.mountRider(p)) return false;
        // 100 ticks, 5 seconds, of fall grace counted from the mount.
        NO_FALL.put(p.getUUID(), p.serverLevel().getGameTime() + 100L);
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true; // push the zeroed motion to the client
        SkyBeastQuest.mark(p, "hx.lasso");
        p.displayClientMessage(Component.translatable("message.melmelix.skybeast.burning").withStyle(ChatFormatting.RED), true);
        return true;
    }

    /** The mount is ready: mark the quest, teach the keys once, and point at the rift. */
    public static void ready(ServerPlayer p, QuantumLeviathanEntity l) {
        SkyBeastQuest.mark(p, "hx.mount");
        // First ready for this player: teach the keys.
        if (TOLD.put(p.getUUID(), Boolean.TRUE) == null) {
            p.displayClientMessage(Component.translatable("message.melmelix.skybeast.keys").withStyle(ChatFormatting.GOLD), false);
        }
        p.displayClientMessage(Component.translatable("message.melmelix.skybeast.ready").withStyle(ChatFormatting.GOLD), true);
        SkyBeastQuest.pointToRift(p);
    }

    /** Per-tick upkeep for the riding player. */
    public static void ridingTick(ServerPlayer p, QuantumLeviathanEntity l) {
        // While the flame is on, drain its burn ticks every 5 ticks of riding.
        if (p.tickCount % 5 == 0 && Rider.isFlameOn(p)) {
            int burned = p.getData(RiderRegistry.FLAME_TICKS.get());
            // 5 taken every 5 ticks is a net drain of 1 per tick, never below zero.
            if (burned > 0) p.setData(RiderRegistry.FLAME_TICKS.get(), Math.max(0, burned - 5));
        }
        p.resetFallDistance();
        SkyBeastQuest.ridingTick(p, l);
    }

    // ========================================================
    //  GRACE: the jump gives you a fall grace + a slow-fall
    // ========================================================

    /** Jumped free → no fall damage for a while, plus slow-fall if there's open air below. */
    public static void dismounted(ServerPlayer p, QuantumLeviathanEntity l) {
        if (p.isRemoved() || !p.isAlive()) return;
        int ticks = SkyBeastConfig.get(SkyBeastConfig.SLOW_FALL_TICKS, 400);
        // The grace outlasts the slow-fall by 100 ticks, with a floor of 200. The default 400
        // gives 500; 0 gives 200.
        NO_FALL.put(p.getUUID(), p.serverLevel().getGameTime() + Math.max(200L, ticks + 100L));
        p.resetFallDistance();
        // Only slow-fall when there are at least 4 blocks of open air below.
        if (ticks > 0 && p.level().noCollision(p, p.getBoundingBox().move(0, -4, 0))) {
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, ticks, 0, false, false, true));
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Entries leave the map here or on logout; an expired one lingers until then.
        Long until = NO_FALL.get(p.getUUID());
        if (until == null) return;
        // The expiry tick itself still counts (<=).
        if (p.serverLevel().getGameTime() <= until) event.setCanceled(true);
        // Removed whether or not it cancelled, so the grace covers one landing only.
        NO_FALL.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NO_FALL.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
    }

    // ========================================================
    //  RIDDEN KEYS: LMB fire, F breathe
    // ========================================================

    /**
     * 0 = LMB: one fireball at wherever you're looking. 1 = F pressed: start breathing flame; anything
     * else = F released: stop.
     */
    static void key(ServerPlayer p, int kind) {
        QuantumLeviathanEntity l = riding(p);
        // Only the beast's hellfire rider can use the keys, not any other passenger.
        if (l == null || l.hellRider() != p) return;
        if (!l.empowered()) return;
        switch (kind) {
            case 0 -> fire(p, l);
            case 1 -> l.setFlaming(true);
            default -> l.setFlaming(false);
        }
    }

    /** LMB: aim along the player's gaze, loose one fireball from the maw, play the shot. */
    private static void fire(ServerPlayer p, QuantumLeviathanEntity l) {
        // The target is where the player is looking, out to 140 blocks.
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 far = eye.add(look.scale(140.0));
        BlockHitResult hit = p.level().clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 aim = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        // fireball() is asked before anything spawns or sounds, so a refusal leaves no trace.
        if (!l.fireball(p, aim)) return; // the beast refused the shot

        Vec3 maw = l.mawPos();
        Vec3 dir = aim.subtract(maw);
        // Target too close to the maw: shoot along the look direction instead.
        dir = dir.lengthSqr() < 1.0 ? look : l.fireDir(dir.normalize());
        double speed = SkyBeastConfig.get(SkyBeastConfig.FIREBALL_SPEED, 2.6);
        // The ball carries the beast's own forward motion along the shot line, capped at 3.6.
        Vec3 own = l.position().subtract(l.xo, l.yo, l.zo);
        double carry = Math.max(0.0, own.dot(dir));
        // Spawned 1.5 blocks out from the maw, and spit lowers it 0.5 more. Example: speed 2.6
        // with carry 1.0 gives 3.2; carry 2.0 would give 3.8 and is capped at 3.6.
        HellFireballEntity.spit(p, maw.add(dir.scale(1.5)), dir.scale(Math.min(3.6, speed + carry * 0.6)));

        ServerLevel level = p.serverLevel();
        level.playSound(null, maw.x, maw.y, maw.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 3.0f, 0.55f);
        level.playSound(null, maw.x, maw.y, maw.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 3.0f, 0.7f);
        level.playSound(null, maw.x, maw.y, maw.z, SteedRegistry.FIRE_PUFF.get(), SoundSource.PLAYERS, 3.0f, 0.6f);
        RiderFx.send(level, 6, l.getId(), maw, dir, 1.6f);
    }

    // ========================================================
    //  THE BURST: every fireball detonates into a blast
    // ========================================================

    /**
     * The fireball's detonation: damage falling off with distance, fire and knockback to valid targets
     * in the radius (never the owner's own mount), plus the blast effects and sounds.
     */
    public static void blast(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 velocity) {
        float radius = (float) SkyBeastConfig.get(SkyBeastConfig.FIREBALL_RADIUS, 5.0);
        float damage = (float) SkyBeastConfig.get(SkyBeastConfig.FIREBALL_DAMAGE, 26.0);
        int fire = SkyBeastConfig.get(SkyBeastConfig.FLAME_FIRE_SECONDS, 6);
        // The box is a coarse prefilter with a 1-block margin; the exact range test follows.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius + 1.0),
                e -> RiderDamage.valid(owner, e) && !(e instanceof QuantumLeviathanEntity l && l.hellRider() == owner))) {
            Vec3 mid = e.getBoundingBox().getCenter();
            // Distance runs to the target's near side (centre minus half its width), so wide mobs
            // are reached sooner.
            double d = Math.max(0.0, mid.distanceTo(at) - e.getBbWidth() * 0.5);
            if (d > radius) continue;
            // Damage falls linearly to half at the rim. With radius 5 and damage 26: d = 0 gives
            // 26, d = 2.5 gives 19.5, d = 5 gives 13. Fire is set only if the hit landed; the
            // knockback below applies either way.
            if (RiderDamage.hurt(owner, e, damage * (float) (1.0 - 0.5 * d / radius), true)) e.igniteForSeconds(fire);
            Vec3 away = mid.subtract(at);
            // A target centred on the blast point has no direction to normalize, so it is thrown
            // straight up.
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : away.normalize();
            // Horizontal push is 0.9; vertical is 0.4 + 0.4·y, so between 0 and 0.8 and never
            // downward.
            RiderDamage.push(e, new Vec3(away.x * 0.9, 0.4 + away.y * 0.4, away.z * 0.9));
        }

        // Blast visuals, one of them thrown back against the ball's flight direction.
        Vec3 vel = velocity.lengthSqr() < 1.0E-4 ? Vec3.ZERO : velocity.normalize().scale(-1);
        RiderFx.send(level, 1, at, RiderFx.AMBER, radius * 2.2f);
        RiderFx.send(level, 6, at, Vec3.ZERO, 2.4f);
        RiderFx.send(level, 6, at, vel, 1.6f);
        RiderFx.send(level, 4, at, new Vec3(0, 0.08, 0), 5f);
        RiderFx.send(level, 5, at.add(0, 0.5, 0), new Vec3(0, 0.06, 0), 3f);
        // Near the ground, an extra effect rises from the blast point.
        if (!level.noCollision(new AABB(at, at).inflate(0.4, 1.6, 0.4))) {
            RiderFx.send(level, 2, at.add(0, 0.1, 0), new Vec3(radius, 7.0, 1.3), 1.0f);
        }
        RiderFx.shake(level, at, 28.0, 10, 0.55f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0f, 0.75f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.0f, 0.5f);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 10, radius * 0.25, 0.3, radius * 0.25, 0);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, radius * 0.3, radius * 0.2, radius * 0.3, 0);
    }

    // ========================================================
    //  THE BREATH: F turns the beast into a flying flamethrower
    // ========================================================

    /** Held F: a flame cone from the maw, damaging along its line every 4 ticks. */
    public static void flameTick(ServerPlayer p, QuantumLeviathanEntity l) {
        ServerLevel level = p.serverLevel();
        Vec3 maw = l.mawPos();
        Vec3 dir = l.fireDir(p.getLookAngle());

        if (l.tickCount % 12 == 0) { // roar sounds, every 12 ticks
            level.playSound(null, maw.x, maw.y, maw.z, SteedRegistry.FIRE_ROAR.get(), SoundSource.PLAYERS, 3.0f, 0.9f + level.random.nextFloat() * 0.2f);
            level.playSound(null, maw.x, maw.y, maw.z, SoundEvents.BLAZE_BURN, SoundSource.PLAYERS, 3.0f, 0.6f);
        }
        // Damage runs every 4th tick of the beast. Since 12 is a multiple of 4, every roar tick is
        // also a damage tick.
        if (l.tickCount % 4 != 0) return;

        double range = SkyBeastConfig.get(SkyBeastConfig.FLAME_RANGE, 18.0);
        BlockHitResult wall = level.clip(new ClipContext(maw, maw.add(dir.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a wall hit, reach goes 1.5 past the hit point so targets pressed against the surface
        // are still caught.
        double reach = wall.getType() == HitResult.Type.MISS ? range : wall.getLocation().distanceTo(maw) + 1.5;
        float damage = (float) SkyBeastConfig.get(SkyBeastConfig.FLAME_DAMAGE, 6.0);
        int fire = SkyBeastConfig.get(SkyBeastConfig.FLAME_FIRE_SECONDS, 6);

        // The margin grows with reach: the default 18 gives 7.4 blocks around the beam's line.
        AABB box = new AABB(maw, maw.add(dir.scale(reach))).inflate(reach * 0.3 + 2.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, e -> e != l && RiderDamage.valid(p, e))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(maw);
            double d = to.length();
            // The 0.01 floor guards the division by d below.
            if (d > reach + e.getBbWidth() || d < 0.01) continue;
            double ang = Math.acos(Math.max(-1, Math.min(1, to.dot(dir) / d)));
            // A 13° cone, widened by each target's angular half-size so big mobs at the edge still
            // count.
            if (ang - Math.atan2(e.getBbWidth() * 0.6, d) > Math.toRadians(13)) continue;
            if (RiderDamage.hurt(p, e, damage, true)) {
                e.igniteForSeconds(fire);
                RiderDamage.push(e, dir.scale(0.25));
            }
        }
        // A touch of charring where the beam meets a surface.
        if (wall.getType() != HitResult.Type.MISS) {
            Vec3 h = wall.getLocation();
            level.sendParticles(ParticleTypes.LAVA, h.x, h.y, h.z, 2, 0.6, 0.4, 0.6, 0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, h.x, h.y, h.z, 3, 0.8, 0.5, 0.8, 0.02);
        }
    }

    // ========================================================
    //  THE CALL: he heads for the nearest rider
    // ========================================================

    /**
     * In the Quantum Realm, with a 3-in-5 chance, returns the position of the nearest non-spectator
     * within 260 blocks who is a flame rider or whom {@link SkyBeastQuest#wants} is true for; otherwise
     * null.
     */
    public static Vec3 calling(QuantumLeviathanEntity l) {
        if (!(l.level() instanceof ServerLevel level) || !QuantumRealm.isLevel(level)) return null;
        // nextInt(5) gives 0 to 4; 3 and 4 return null, leaving a 3-in-5 chance.
        if (l.getRandom().nextInt(5) > 2) return null;
        ServerPlayer best = null;
        // Starting at 260² means only a player strictly closer than 260 blocks can win.
        double bestD = 260.0 * 260.0;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            if (rider(p) || SkyBeastQuest.wants(p)) {
                double d = p.distanceToSqr(l);
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best == null ? null : best.position();
    }
}

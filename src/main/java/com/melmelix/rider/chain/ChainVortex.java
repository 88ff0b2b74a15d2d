/*
 * Runs a Hell Chain vortex ability entirely on the server. Each server tick it checks every online
 * player for a spin, turns a long enough spin into a charge, and later launches a roaming vortex
 * when the player clicks or releases. A launched vortex is simulated in plain static maps keyed by
 * player UUID: it steers, bounces off walls, follows the ground, leaves a burning trail, pulls and
 * captures nearby entities, orbits them and then flings them. Clients learn about charges and
 * vortexes only through VortexPayload packets sent by the send overloads, each tagged with a phase
 * number. All three maps are cleared when the server stops.
 */
package com.melmelix.rider.chain;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.Soulfire;
import com.melmelix.rider.moves.kit1.SpiritUnleashed;
import com.melmelix.rider.moves.kit2.Kit2;
import com.melmelix.rider.moves.kit2.Kit2Config;
import com.melmelix.rider.zarathos.ZarathosPalette;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Hellfire Vortex: spinning the Hell Chain charges a roaming tornado that
 * pulls, captures, burns and finally flings nearby entities, leaving a
 * burning trail behind it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ChainVortex {

    private ChainVortex() {}

    /** Column height in blocks at scale 1. */
    public static final float HEIGHT = 6.5F;
    /**
     * Column radius at the foot at scale 1; radius() widens it toward TOP_RADIUS.
     */
    public static final float FOOT_RADIUS = 0.6F;
    public static final float TOP_RADIUS = 2.75F;

    /** Fraction of the full spin at which charging starts. */
    public static final float CHARGE_FROM = 0.35F;

    /**
     * Normalized column height U -> horizontal radius, widening along a
     * 1.5-power curve from the foot to the top.
     */
    public static float radius(float u) {
        // Clamping maps any out-of-range u to the foot or top radius. Example: u=0.5 gives
        // 0.5^1.5≈0.354, so 0.6+2.15*0.354≈1.36 blocks.
        u = Mth.clamp(u, 0F, 1F);
        return FOOT_RADIUS + (TOP_RADIUS - FOOT_RADIUS) * (float) Math.pow(u, 1.5D);
    }

    /**
     * Per-player spin state, created only once the spin passes CHARGE_FROM of full. Full is copied
     * from config at creation, so a config change mid-spin does not move the target.
     */
    private static final class Charge {
        boolean ready;
        /** Spin ticks needed to become ready. */
        int full;
    }

    /**
     * Angle is in radians around the column, phase offsets the vertical bob, and since counts
     * ticks held, which is compared against the hold ticks before a fling.
     */
    private static final class Captive {
        final LivingEntity entity;
        float angle;
        float phase;
        int since;

        Captive(LivingEntity entity) {
            this.entity = entity;
        }
    }

    /**
     * One per owner in ACTIVE. Heading dx/dz is normalized at launch and kept unit length by
     * rotations. Age counts ticks toward life, and scale and angelic are fixed at launch.
     */
    private static final class Vortex {
        final ServerPlayer owner;
        final ServerLevel level;
        Vec3 pos;
        double dx;
        double dz;
        int age;
        int life;
        final float scale;
        final boolean angelic;
        final int seed;

        /**
         * Both maps are keyed by entity id. Spat holds the game time until which a flung entity
         * cannot be recaptured.
         */
        final Map<Integer, Captive> captives = new HashMap<>();
        final Map<Integer, Long> spat = new HashMap<>();

        /** Trail points as {x, y, z, gameTime}. */
        final ArrayDeque<double[]> trail = new ArrayDeque<>();

        Vortex(
                ServerPlayer owner,
                Vec3 pos,
                double dx,
                double dz,
                int life,
                float scale,
                boolean angelic) {
            this.owner = owner;
            this.level = owner.serverLevel();
            this.pos = pos;
            this.dx = dx;
            this.dz = dz;
            this.life = life;
            this.scale = scale;
            this.angelic = angelic;
            // The random seed offsets the heading wander, so two vortexes do not weave in step.
            this.seed = owner.getRandom().nextInt(10_000);
        }
    }

    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static final Map<UUID, Vortex> ACTIVE = new HashMap<>();
    /**
     * Game time from which the player may charge again. Entries are only overwritten at launch and
     * cleared on server stop.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    /** True while the player is spinning a held Hell Chain with flame on. */
    private static boolean spinning(ServerPlayer p) {
        // If any of these four checks fails, charges() drops the charge on the next tick.
        return p.isUsingItem() && ChainManifest.isChain(p.getUseItem()) && ChainManifest.held(p) && Rider.isFlameOn(p);
    }

    /** Spin ticks scaled by the lasso spin multiplier. */
    private static int spun(ServerPlayer p) {
        // Example: 20 ticks of use with a multiplier of 1.5 gives 30 spin ticks.
        return Math.round(p.getTicksUsingItem() * SpiritUnleashed.lassoSpin(p));
    }

    /** Alive, not spectating, not in a lasso scene, enough mastery and off cooldown. */
    private static boolean eligible(ServerPlayer p) {
        // The 0.0001 tolerance lets a mastery value that sits exactly on the threshold pass
        // despite float rounding. A null cooldown means the player has never launched.
        return p.isAlive()
                && !p.isSpectator()
                && !ChainLasso.sceneHeld(p)
                && RiderMastery.mastery(p) + 0.0001F >= Kit2Config.get(Kit2Config.VORTEX_MASTERY)
                && (COOLDOWN.get(p.getUUID()) == null
                        || p.serverLevel().getGameTime() >= COOLDOWN.get(p.getUUID()));
    }

    /**
     * Called every tick for each online player. A player who stops spinning loses any charge and
     * gets a phase 4 packet. Eligibility is checked when the charge is created and again at
     * launch, not on every tick in between.
     */
    private static void charges(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            Charge c = CHARGES.get(id);
            if (!spinning(p)) {
                if (c != null) {
                    CHARGES.remove(id);
                    send(p, 4, p.position(), 0, 0, 0, 0, 1F, false);
                }
                continue;
            }
            int spun = spun(p);
            if (c == null) {
                // The floor of 10 keeps full and from positive even when the config is 0. Example:
                // full=40 gives from=round(14.0)=14 spin ticks before charging starts.
                int full = Math.max(10, Kit2Config.get(Kit2Config.VORTEX_SPIN_TICKS));
                int from = Math.round(full * CHARGE_FROM);
                if (spun < from || !eligible(p)) continue;
                c = new Charge();
                c.full = full;
                CHARGES.put(id, c);
                send(p, 1, p.position(), 0, 0, from, full, ZarathosPalette.size(p), ZarathosPalette.on(p));
            }
            // Ready flips only once, so the ready packet, sounds and message play once per charge.
            if (!c.ready && spun >= c.full) {
                c.ready = true;
                send(p, 2, p.position(), 0, 0, 0, 0, ZarathosPalette.size(p), ZarathosPalette.on(p));
                // Announce that the vortex is ready to launch.
                ServerLevel level = p.serverLevel();
                // The effects sit above the head, at 1.9 times the bounding box height.
                Vec3 over = p.position().add(0, p.getBbHeight() * 1.9, 0);
                RiderFx.sound(level, over, ChainRegistry.ROAR.get(), 1.2F, 0.7F);
                RiderFx.sound(level, over, Kit2.CIRCLE_LOOP.get(), 0.9F, 1.25F);
                RiderFx.send(level, 1, p.getId(), over, ZarathosPalette.rgb(p, RiderFx.AMBER), 4F);
                p.displayClientMessage(
                        Component.translatable("message.melmelix.hell_chain.vortex_ready"), true);
            }
        }
    }

    /** M1 during spin: takeoff. */
    public static boolean onM1(ServerPlayer p) {
        // Returns false when there is no ready charge, so the caller can treat the click normally.
        // Eligibility is checked again because mastery, cooldown or the lasso scene may have
        // changed since charging began.
        Charge c = CHARGES.get(p.getUUID());
        if (c == null || !c.ready || !spinning(p) || !eligible(p)) return false;
        // Removing the charge before stopUsingItem means a later onRelease call finds no charge
        // and returns false.
        CHARGES.remove(p.getUUID());
        Vec3 look = p.getLookAngle();
        // Only the horizontal look components are passed. A straight up or down look gives a
        // near-zero vector, which launch replaces with the yaw heading.
        launch(p, look.x, look.z);
        p.stopUsingItem();
        p.getCooldowns().addCooldown(ChainRegistry.HELL_CHAIN.get(), ChainConfig.get(ChainConfig.COOLDOWN, 60));
        p.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    /** Release after a full spin: launches in a random direction. */
    public static boolean onRelease(ServerPlayer p) {
        // The charge is removed whatever the outcome. An unready charge or an ineligible player
        // gets a phase 4 cancel packet and false.
        Charge c = CHARGES.remove(p.getUUID());
        if (c == null) return false;
        if (c.ready && eligible(p)) {
            // Cos and sin of a random angle give a unit heading in any direction.
            double a = p.getRandom().nextDouble() * Math.PI * 2;
            launch(p, Math.cos(a), Math.sin(a));
            p.getCooldowns().addCooldown(ChainRegistry.HELL_CHAIN.get(), ChainConfig.get(ChainConfig.COOLDOWN, 60));
            return true;
        }
        send(p, 4, p.position(), 0, 0, 0, 0, 1F, false);
        return false;
    }

    /**
     * Normalizes the heading first; for example (3,4) becomes (0.6,0.8). The player's previous
     * vortex, if any, is ended with its captives flung and its end effects sent.
     */
    private static void launch(ServerPlayer p, double dx, double dz) {
        ServerLevel level = p.serverLevel();
        double l = Math.sqrt(dx * dx + dz * dz);
        if (l < 1E-3) {
            // A yaw of 0 faces +Z in Minecraft, so the fallback heading is (-sin, cos) of the yaw.
            float yr = p.getYRot() * Mth.DEG_TO_RAD;
            dx = -Mth.sin(yr);
            dz = Mth.cos(yr);
            l = 1;
        }
        dx /= l;
        dz /= l;

        Vortex old = ACTIVE.remove(p.getUUID());
        if (old != null) end(old, true);

        // Snapshot the cast's scale and lifetime.
        float scale = ZarathosPalette.size(p);
        // Lifetime is at least 20 ticks before ZarathosPalette.duration adjusts it.
        int life = ZarathosPalette.duration(p, Math.max(20, Kit2Config.get(Kit2Config.VORTEX_LIFE)));

        Vec3 eye = p.position().add(0, 1, 0);
        // The spawn point is 1.6+scale blocks ahead at chest height. If a block is in the way, the
        // vortex starts 0.4 blocks back from the hit so it does not spawn inside the wall.
        Vec3 want = eye.add(dx * (1.6 + scale), 0, dz * (1.6 + scale));
        BlockHitResult hit = level.clip(new ClipContext(
                eye, want, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 at = hit.getType() == HitResult.Type.MISS
                ? want
                : hit.getLocation().subtract(dx * 0.4, 0, dz * 0.4);
        Vortex v = new Vortex(
                p,
                new Vec3(at.x, floor(level, at.x, p.getY() + 0.5, at.z, p.getY()), at.z),
                dx, dz, life, scale, ZarathosPalette.on(p));
        ACTIVE.put(p.getUUID(), v);
        // The cooldown starts at launch.
        COOLDOWN.put(p.getUUID(), level.getGameTime() + Kit2Config.get(Kit2Config.VORTEX_COOLDOWN));
        // An immediate sync lets clients see the vortex at launch, before its first tick.
        sync(v);

        RiderFx.sound(level, v.pos, ChainRegistry.LAUNCH.get(), 1.3F, 0.7F);
        RiderFx.sound(level, v.pos, ChainRegistry.ROAR.get(), 1.4F, 0.6F);
        RiderFx.sound(level, v.pos, Kit2.CIRCLE_LOOP.get(), 1.3F, 0.85F);
        RiderFx.send(level, 6, p.getId(), v.pos.add(0, 0.6, 0), new Vec3(0, 1, 0), 1.4F);
        RiderFx.shake(level, v.pos, 14, 8, 0.35F);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Charges are updated before the vortexes move. Charges() only visits online players, so
        // the removeIf below clears charges left by players who logged out.
        charges(event.getServer());
        if (!CHARGES.isEmpty()) {
            CHARGES.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
        }
        if (ACTIVE.isEmpty()) return;
        var it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Vortex v = it.next();
            ServerPlayer o = v.owner;
            // A vortex ends when its owner is removed, dead or in another level, or when the
            // player list holds a different object for that UUID. It also ends when its life is
            // spent or its block is unloaded. Removing through the iterator before end() avoids a
            // concurrent modification error.
            if (o.isRemoved()
                    || !o.isAlive()
                    || o.level() != v.level
                    || o.server.getPlayerList().getPlayer(o.getUUID()) != o
                    || v.age >= v.life
                    || !v.level.isLoaded(BlockPos.containing(v.pos))) {
                it.remove();
                end(v, true);
                continue;
            }
            tick(v);
        }
    }

    /**
     * Casts from 1.6 above y down to 5 below, against block colliders and any fluid, so the vortex
     * can ride a water surface. Returns fallback on a miss.
     */
    private static double floor(ServerLevel level, double x, double y, double z, double fallback) {
        BlockHitResult h = level.clip(new ClipContext(
                new Vec3(x, y + 1.6, z),
                new Vec3(x, y - 5, z),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                CollisionContext.empty()));
        return h.getType() == HitResult.Type.MISS ? fallback : h.getLocation().y;
    }

    private static void tick(Vortex v) {
        ServerLevel level = v.level;
        ServerPlayer o = v.owner;
        v.age++;
        long now = level.getGameTime();
        float s = v.scale;

        // Speed ramps from 35% at age 0 by 8% per tick and reaches full at age 9 (0.35+0.72=1.07,
        // capped to 1). Sync() repeats this formula.
        double speed = Kit2Config.get(Kit2Config.VORTEX_SPEED)
                * Math.min(1D, 0.35D + v.age * 0.08D);

        // Slow sinusoidal wander of the heading.
        double turn = Math.sin((v.age + v.seed) * 0.11D) * 0.03D;
        double cs = Math.cos(turn), sn = Math.sin(turn);
        double ndx = v.dx * cs - v.dz * sn;
        double ndz = v.dx * sn + v.dz * cs;
        v.dx = ndx;
        v.dz = ndz;
        // Walls are probed at chest height, 1.7 above the base, reaching one step plus 0.6 ahead.
        Vec3 chest = v.pos.add(0, 1.7D, 0);
        Vec3 ahead = chest.add(v.dx * (speed + 0.6D), 0, v.dz * (speed + 0.6D));
        BlockHitResult wall = level.clip(new ClipContext(
                chest, ahead, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        boolean turned = false;
        // On a hit the vortex does not move this tick; only its heading changes.
        if (wall.getType() != HitResult.Type.MISS) {
            // Bounce off the wall, then jitter the new heading.
            Direction face = wall.getDirection();
            // A face with no horizontal step is a floor or ceiling face.
            double nx = face.getStepX(), nz = face.getStepZ();
            double dot = v.dx * nx + v.dz * nz;
            if (nx != 0 || nz != 0) {
                // Reflects the heading about the face normal using v - 2(v·n)n. Example: heading
                // (1,0) against a face with normal (-1,0) gives dot=-1, so dx = 1-2*(-1)*(-1) =
                // -1. A glancing or outward dot above -0.05 reverses the heading instead.
                if (dot <= -0.05D) {
                    v.dx -= 2 * dot * nx;
                    v.dz -= 2 * dot * nz;
                } else {
                    v.dx = -v.dx;
                    v.dz = -v.dz;
                }
            } else {
                // Hit a floor or ceiling face: just reverse.
                v.dx = -v.dx;
                v.dz = -v.dz;
            }
            // Jitter is a random rotation within ±0.35 rad, so repeated bounces do not retrace one
            // line.
            double jit = (level.random.nextDouble() - 0.5D) * 0.7D;
            double jc = Math.cos(jit), js = Math.sin(jit);
            double jx = v.dx * jc - v.dz * js;
            double jz = v.dx * js + v.dz * jc;
            v.dx = jx;
            v.dz = jz;
            turned = true;
        } else {
            // Advance and follow the ground, at most 0.6 blocks up or down per tick.
            double x = v.pos.x + v.dx * speed;
            double z = v.pos.z + v.dz * speed;
            // When the floor ray misses, the fallback of 0.35 below lets the vortex sink gradually
            // over a drop. The clamp then limits each step to 0.6 up or down.
            double ground = floor(level, x, v.pos.y, z, v.pos.y - 0.35D);
            v.pos = new Vec3(
                    x,
                    v.pos.y + Mth.clamp(ground - v.pos.y, -0.6D, 0.6D),
                    z);
        }

        // Record a trail point for every block travelled and expire old ones.
        int trailTicks = Kit2Config.get(Kit2Config.VORTEX_TRAIL_TICKS);
        // A point is added only after moving at least 1 block from the last one, and at most 96
        // are kept. Points older than trailTicks expire, so a trailTicks of 0 adds no points and
        // empties the trail.
        double[] last = v.trail.peekLast();
        if (trailTicks > 0
                && (last == null
                        || v.pos.distanceToSqr(last[0], last[1], last[2]) >= 1.0D)) {
            v.trail.addLast(new double[] {v.pos.x, v.pos.y, v.pos.z, now});
            if (v.trail.size() > 96) v.trail.pollFirst();
        }
        while (!v.trail.isEmpty()
                && now - (long) v.trail.peekFirst()[3] > trailTicks) {
            v.trail.pollFirst();
        }
        int interval = Math.max(1, Kit2Config.get(Kit2Config.VORTEX_INTERVAL));
        // The interval is clamped to at least 1 so the modulo never divides by zero.
        boolean burnTick = v.age % interval == 0;
        if (burnTick && !v.trail.isEmpty()) burnTrail(v);

        // The pull radius, capture radius and column height all scale with the cast scale.
        double pull = Kit2Config.get(Kit2Config.VORTEX_PULL_RADIUS) * s;
        double grab = Kit2Config.get(Kit2Config.VORTEX_CAPTURE_RADIUS) * s;
        double height = HEIGHT * s;
        int max = Kit2Config.get(Kit2Config.VORTEX_MAX_CAPTIVES);
        int hold = Kit2Config.get(Kit2Config.VORTEX_HOLD_TICKS);
        float dmg = Kit2Config.f(Kit2Config.VORTEX_DAMAGE);
        int stackIv = Math.max(1, Kit2Config.get(Kit2Config.VORTEX_STACK_INTERVAL));
        int fire = Kit2Config.get(Kit2Config.VORTEX_FIRE_SECONDS);

        // Captives are dropped without a fling when they die, are removed, change level or no
        // longer pass RiderDamage.valid for the owner.
        v.spat.values().removeIf(until -> now >= until);
        v.captives.values().removeIf(c -> !c.entity.isAlive()
                || c.entity.isRemoved()
                || c.entity.level() != level
                || !RiderDamage.valid(o, c.entity));

        // The box reaches 1.5 below the base and 1 above the column top. The horizontal check
        // below then narrows it to a circle.
        AABB box = new AABB(
                v.pos.x - pull, v.pos.y - 1.5, v.pos.z - pull,
                v.pos.x + pull, v.pos.y + height + 1.0, v.pos.z + pull);
        for (LivingEntity e : level.getEntitiesOfClass(
                LivingEntity.class, box, e -> RiderDamage.valid(o, e))) {
            if (v.captives.containsKey(e.getId())) continue;

            double ex = e.getX() - v.pos.x;
            double ez = e.getZ() - v.pos.z;
            double d = Math.sqrt(ex * ex + ez * ez);
            if (d > pull) continue;

            boolean boss = RiderDamage.boss(e);
            // Adding half the entity's width lets large entities be captured when their edge
            // reaches the radius.
            boolean inside = d <= grab + e.getBbWidth() * 0.5;

            // Capture needs the entity to be inside, not a boss, not recently flung, and the
            // vortex to have room. Its starting angle is its current bearing, so the orbit begins
            // where it stands.
            if (inside && !boss && v.captives.size() < max && !v.spat.containsKey(e.getId())) {
                Captive c = new Captive(e);
                c.angle = (float) Math.atan2(ez, ex);
                c.phase = level.random.nextFloat() * (float) (Math.PI * 2);
                v.captives.put(e.getId(), c);
                Soulfire.add(e, o, 1, false);
                RiderFx.send(level, 4, e.getId(), e.position().add(0, e.getBbHeight() * 0.5, 0),
                        new Vec3(0, 0.15, 0), 1.5F);
                continue;
            }

            // Pull falls off linearly, from full at the center to zero at the pull radius, and
            // bosses get a quarter. Example: pull=8 and d=4 give k=0.5, a push of 0.08 toward the
            // center.
            double k = (1D - d / pull) * (boss ? 0.25D : 1D);
            // The d>0.2 guard avoids dividing by a near-zero distance. Only airborne entities get
            // the small upward nudge.
            if (d > 0.2D) {
                RiderDamage.push(e, new Vec3(-ex / d * 0.16D * k, e.onGround() ? 0 : 0.02D * k, -ez / d * 0.16D * k));
            }
            // This reaches inside entities that were not captured: bosses, recently flung ones, or
            // any entity when the vortex is already full.
            if (inside && burnTick) {
                RiderDamage.hurt(o, e, dmg, true, GemAbility.MANIFEST_CHAIN);
                e.igniteForSeconds(fire);
                if (v.age % stackIv == 0) Soulfire.add(e, o, 1, false);
            }
        }

        // Spin captives around the column; fling them once held long enough.
        var it = v.captives.values().iterator();
        while (it.hasNext()) {
            Captive c = it.next();
            LivingEntity e = c.entity;
            c.since++;
            // Held longer than hold ticks means a fling; with hold 0 a captive is flung on its
            // next tick.
            if (c.since > hold) {
                it.remove();
                fling(v, c);
                continue;
            }

            // Orbit while rising over the first ticks, with a gentle bob.
            c.angle += 0.42F;
            // Lift ramps up over 12 ticks. After that, u bobs between 0.12 and 0.52 of the column
            // height.
            float lift = Math.min(1F, c.since / 12F);
            float u = lift * (0.32F + 0.20F * Mth.sin(c.since * 0.11F + c.phase));
            // The orbit uses 80% of the column radius at that height, plus a quarter of the
            // entity's width.
            double r = radius(u) * s * 0.8D + e.getBbWidth() * 0.25D;
            Vec3 want = new Vec3(
                    v.pos.x + Math.cos(c.angle) * r,
                    v.pos.y + 0.3D + u * height,
                    v.pos.z + Math.sin(c.angle) * r);
            Vec3 to = want.subtract(e.position());
            double len = to.length();
            // Velocity toward the orbit point is capped at 1.5 blocks per tick.
            Vec3 vel = len > 1.5D ? to.scale(1.5D / len) : to;
            e.setDeltaMovement(vel);
            // HurtMarked makes the server send the new velocity to clients. Resetting fall
            // distance stops the orbit from building up fall damage.
            e.hurtMarked = true;
            e.hasImpulse = true;
            e.resetFallDistance();
            if (e instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            // Only non-players are spun to face along the orbit; players keep their own view.
            if (!(e instanceof ServerPlayer)) {
                float yaw = e.getYRot() + 38F;
                e.setYRot(yaw);
                e.setYBodyRot(yaw);
                e.setYHeadRot(yaw);
            }
            // Re-apply the orbit velocity after the hit's knockback.
            if (burnTick) {
                RiderDamage.hurt(o, e, dmg, true, GemAbility.MANIFEST_CHAIN);
                e.igniteForSeconds(fire);
                e.setDeltaMovement(vel);
            }
            // Soulfire stacks use the captive's own held time, so captives stack on their own
            // schedule rather than the vortex age.
            if (c.since % stackIv == 0) Soulfire.add(e, o, 1, false);
        }

        // These sounds repeat at fixed age intervals while the vortex lives.
        if (v.age % 50 == 0) RiderFx.sound(level, v.pos, Kit2.CIRCLE_LOOP.get(), 1.3F, 0.85F);
        if (v.age % 23 == 0) RiderFx.sound(level, v.pos, ChainRegistry.ROAR.get(), 0.9F, 0.6F + level.random.nextFloat() * 0.15F);
        // Syncs every 4 ticks and after each bounce, since a bounce changes the velocity that
        // clients use between syncs.
        if (turned || v.age % 4 == 0) sync(v);
    }

    /**
     * Burn and ignite entities close to any trail point, skipping captives.
     */
    private static void burnTrail(Vortex v) {
        // Runs only on burn ticks when the trail is not empty, so the box bounds below are always
        // finite.
        ServerPlayer o = v.owner;
        float dmg = Kit2Config.f(Kit2Config.VORTEX_TRAIL_DAMAGE);
        int fire = Kit2Config.get(Kit2Config.VORTEX_FIRE_SECONDS);
        // Fold the trail into one bounding box for a single entity query.
        double x0 = Double.MAX_VALUE;
        double y0 = Double.MAX_VALUE;
        double z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE;
        double y1 = -Double.MAX_VALUE;
        double z1 = -Double.MAX_VALUE;
        for (double[] t : v.trail) {
            x0 = Math.min(x0, t[0]);
            y0 = Math.min(y0, t[1]);
            z0 = Math.min(z0, t[2]);
            x1 = Math.max(x1, t[0]);
            y1 = Math.max(y1, t[1]);
            z1 = Math.max(z1, t[2]);
        }
        // The padding covers the per-point reach and vertical window tested below.
        AABB box = new AABB(
                x0 - 1.5,
                y0 - 1.0,
                z0 - 1.5,
                x1 + 1.5,
                y1 + 2.0,
                z1 + 1.5);
        for (LivingEntity e : v.level.getEntitiesOfClass(
                LivingEntity.class, box, e -> RiderDamage.valid(o, e))) {
            if (v.captives.containsKey(e.getId())) continue;
            // The break after the first point in reach limits each entity to one hit per burn
            // tick, even where points overlap.
            for (double[] t : v.trail) {
                double dx = e.getX() - t[0];
                double dz = e.getZ() - t[2];
                double dy = e.getY() - t[1];
                double reach = 1.1D + e.getBbWidth() * 0.5D;
                // An entity counts as on a point only within the reach horizontally and with dy
                // strictly between -1.5 and 1.6.
                if (dx * dx + dz * dz > reach * reach || dy <= -1.5D || dy >= 1.6D) continue;
                if (dmg > 0) RiderDamage.hurt(o, e, dmg, true, GemAbility.MANIFEST_CHAIN);
                e.igniteForSeconds(fire);
                break;
            }
        }
    }

    /**
     * Flings outward and forward: (ca,sa) is the radial direction and (-sa,ca) the tangent, mixed
     * 0.6/0.8 into a unit vector scaled by f. The entity also gets 0.45f upward, and spat blocks
     * recapture for 40 ticks. Dead captives are skipped.
     */
    private static void fling(Vortex v, Captive c) {
        Vtick:
        {
            LivingEntity e = c.entity;
            if (!e.isAlive()) break Vtick;
            double f = Kit2Config.get(Kit2Config.VORTEX_FLING);
            double ca = Math.cos(c.angle), sa = Math.sin(c.angle);
            Vec3 out = new Vec3(ca * 0.6 - sa * 0.8, 0, sa * 0.6 + ca * 0.8).scale(f);
            e.setDeltaMovement(out.x, 0.45 * f, out.z);
            e.hurtMarked = true;
            e.hasImpulse = true;
            v.spat.put(e.getId(), v.level.getGameTime() + 40L);
        }
    }

    /**
     * Flings every captive before clearing. With tell false, as on server stop, no packet or
     * effects are sent.
     */
    private static void end(Vortex v, boolean tell) {
        for (Captive c : v.captives.values()) fling(v, c);
        v.captives.clear();
        if (!tell) return;
        // Phase 0 carries the final age in the first int slot.
        send(v.owner, v.level, 0, v.pos, 0, 0, v.age, 0, v.scale, v.angelic);
        Vec3 mid = v.pos.add(0, 1.5, 0);
        RiderFx.send(v.level, 6, v.owner.getId(), mid, Vec3.ZERO, 1.5F * v.scale);
        RiderFx.send(v.level, 3, v.owner.getId(), v.pos.add(0, 0.05, 0),
                new Vec3(3.0 * v.scale, 14, 1), 1F);
        RiderFx.sound(v.level, v.pos, Kit2.CIRCLE_END.get(), 1.2F, 0.9F);
    }

    private static void sync(Vortex v) {
        // Sends the current velocity and the remaining ticks so clients can move the vortex
        // between syncs.
        double speed = Kit2Config.get(Kit2Config.VORTEX_SPEED)
                * Math.min(1D, 0.35D + v.age * 0.08D);
        send(v.owner, v.level, 3, v.pos, v.dx * speed, v.dz * speed, v.age, v.life - v.age, v.scale, v.angelic);
    }

    private static void send(ServerPlayer owner, int phase, Vec3 at, double vx, double vz,
                             int a, int b, float scale, boolean angelic) {
        send(owner, owner.serverLevel(), phase, at, vx, vz, a, b, scale, angelic);
    }

    private static void send(ServerPlayer owner, ServerLevel level, int phase, Vec3 at,
                             double vx, double vz, int a, int b, float scale, boolean angelic) {
        // Reaches every player within 96 blocks of at. With no excluded player, the owner receives
        // it too.
        PacketDistributor.sendToPlayersNear(level, null,
                at.x, at.y, at.z, 96.0,
                new ChainVortexNet.VortexPayload(owner.getId(), phase, at.x, at.y, at.z,
                        (float) vx, (float) vz, a, b, scale, angelic,
                        Kit2Config.get(Kit2Config.VORTEX_TRAIL_TICKS)));
    }

    public static boolean active(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Ends without packets or effects since the server is stopping, then clears all state.
        for (Vortex v : ACTIVE.values()) end(v, false);
        ACTIVE.clear();
        CHARGES.clear();
        COOLDOWN.clear();
    }
}

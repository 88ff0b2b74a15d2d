package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.BossFights;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.ironman.hulkbuster.HbAimNet;
import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterFlight;
import com.melmelix.ironman.hulkbuster.HulkbusterMoves;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.anim.HbPose;
import com.melmelix.ironman.hulkbuster.anim.HbPoses;
import com.melmelix.ironman.hulkbuster.anim.HbRig;
import com.melmelix.npc.StoryAnchor;
import com.melmelix.power.BossSlayer;
import com.melmelix.ronan.CelestialEntity;
import com.melmelix.sanctum.SorcererClone;
import com.melmelix.sanctum.SorcererEntity;
import com.melmelix.ultron.UltronPrimeEntity;
import com.melmelix.ultron.ascended.AscendedUltronEntity;
import com.melmelix.westview.MindStoneCore;
import com.melmelix.westview.UndeadEntity;
import com.melmelix.westview.VisionEntity;
import com.melmelix.westview.WandaEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Hulkbuster grappling: grab, hold, carry, drag, slam, hurl, and the
 * mashable grip clash. How a target is handled depends on its weight class.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HbGrapple {
    private HbGrapple() {}

    public enum Weight { LIGHT, HEAVY, COLOSSAL }

    private static final String MARK = "melmelix_hb_gripped";
    private static final ResourceLocation HAUL_SLOW = MelmeLixMod.id("hb_haul_slow");

    /** Consecutive missed placements before a held target slips free (doubled for a haul). */
    public static final int SLIP = 8;

    /** Size cutoffs past which a body counts as colossal. */
    public static final double COLOSSAL_HEIGHT = 6.0;
    public static final double COLOSSAL_WIDTH = 5.0;

    // --------------------------------------------------------------------
    // Weight
    // --------------------------------------------------------------------

    /** Weight class of a target: excluded or oversized bodies are colossal,
     *  hulks, heavy hitters and bosses are heavy, the rest is light. */
    public static Weight weight(LivingEntity e) {
        // Null and excluded bodies count as colossal, so every caller that branches on weight
        // treats them as held low and hauled slowly, never as light.
        if (e == null || excluded(e)) return Weight.COLOSSAL;
        // Either dimension alone is enough; a body 7 tall and 1 wide is colossal just like one 2
        // tall and 6 wide.
        if (e.getBbHeight() > COLOSSAL_HEIGHT || e.getBbWidth() > COLOSSAL_WIDTH) return Weight.COLOSSAL;
        // Hulks, heavy hitters, mod bosses, fight bosses, or anything with
        // near-full knockback resistance and a large health pool.
        if (hulkClass(e) || HulkbusterHits.heavy(e) || StoneLimits.modBoss(e)
                || BossFights.of(e) != null
                || e.getAttributes().hasAttribute(Attributes.KNOCKBACK_RESISTANCE)
                && e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= 0.9 && e.getMaxHealth() >= 200)
            return Weight.HEAVY;
        // Anything that passes none of the checks above, including a heavy-knockback body with
        // less than 200 max health, is light.
        return Weight.LIGHT;
    }

    /** Never grabbed: stone bosses and peaceful story characters. */
    public static boolean excluded(Entity hit) {
        // Checks run on the root entity, so a part of a multi-part body is excluded exactly when
        // its owner is. A null root counts as excluded.
        Entity e = StoneLimits.root(hit);
        if (e == null) return true;
        return stoneBoss(e) || peaceful(e);
    }

    /** The infinity-stone bosses, by type or by the fight they belong to. */
    public static boolean stoneBoss(Entity hit) {
        Entity e = StoneLimits.root(hit);
        // A null root is not a stone boss here, although excluded still treats it as excluded.
        if (e == null) return false;
        if (e instanceof UltronPrimeEntity || e instanceof AscendedUltronEntity
                || e instanceof CelestialEntity
                || e instanceof MalekithEntity
                || e instanceof SorcererEntity || e instanceof SorcererClone
                || e instanceof WandaEntity || e instanceof VisionEntity
                || e instanceof MindStoneCore || e instanceof UndeadEntity
                || SkullDragon.is(e) || BossSlayer.soulStone(e)) return true;
        BossFights.Fight b = BossFights.of(e);
        // Minions of a stone fight stay grabbable; only the fight's main members count.
        return b != null && !b.isMinion(e) && STONE_FIGHTS.contains(b.id());
    }

    /** Fight ids whose non-minion members count as stone bosses. */
    private static final Set<String> STONE_FIGHTS = Set.of(
            "skull_dragon", "soul_stone", "ultron_prime", "ultron_ascended");

    /** Story-anchored non-players that are neither hostile nor any kind of boss. */
    public static boolean peaceful(Entity e) {
        return e != null && !(e instanceof Player) && StoryAnchor.anchored(e)
                && !(e instanceof Enemy) && !HulkbusterHits.boss(e)
                && !StoneLimits.modBoss(e) && BossDefense.tier(e) == null
                && BossFights.of(e) == null;
    }

    /** Movement factor while hauling this target. */
    public static double haul(LivingEntity e) {
        Weight w = weight(e);
        // Worked values: a colossal haul moves at 0.55 of normal, a heavy one at 0.82, a light one
        // at full speed.
        return w == Weight.COLOSSAL ? 0.55 : w == Weight.HEAVY ? 0.82 : 1.0;
    }

    /** 0 for colossal targets (held low, never raised), 1 otherwise. */
    public static float holdStrength(LivingEntity e) {
        // A null target reads as strength 1, unlike weight, which calls null colossal.
        return e != null && weight(e) == Weight.COLOSSAL ? 0.0F : 1.0F;
    }

    /** Hulk-class targets resist unless the suit is in overdrive or reinforced. */
    public static boolean resists(ServerPlayer p, LivingEntity e) {
        // Either overdrive or reinforcement alone is enough to overcome a hulk-class target.
        return hulkClass(e) && !HbOverdrive.active(p) && !VeronicaResupply.reinforced(p);
    }

    /** Gamma-formed or piloting players, and gamma beasts. */
    public static boolean hulkClass(Entity e) {
        return e instanceof Player pl
                ? GammaForm.formed(pl) || HulkbusterPilot.piloting(pl)
                : e instanceof GammaBeastEntity;
    }

    // --------------------------------------------------------------------
    // State
    // --------------------------------------------------------------------

    private static final class Hold {
        LivingEntity e;
        int mode;
        int since;
        /** {@code player.tickCount} of the last explicit placement this tick. */
        int carried = -1;
        /** Consecutive placements that missed their target point. */
        int slipped;
        /** Last tick a furrow was laid. */
        int lastDrag = -100;
        /** Last tick the drag sound was cued. */
        int lastDragSound = -100;
        /** Previous ground point of the drag trail. */
        Vec3 lastGround;
        boolean hadAi;
        /** Colossal haul: carried low, never raised. */
        boolean haul;
    }

    /** A grip clash in progress. */
    private static final class Clash {
        LivingEntity e;
        /**
         * Starts at CLASH_START. A mash press adds CLASH_MASH, and every tick subtracts resist.
         */
        float progress = CLASH_START; // 0 lost, 1 won
        int age;
        /** Progress lost per tick. */
        float resist;
        boolean hadAi;
        Vec3 pin; // where the target is held during the clash
        Consumer<Boolean> done;
    }

    /** A hurled or knocked body, watched until it lands. */
    private static final class Thrown {
        LivingEntity e;
        UUID pilot;
        float landing;
        float splash;
        int age;
        Vec3 last;
    }

    /**
     * All three collections are keyed or owned per pilot and are only cleared on server stop, so
     * every path that ends a grip has to go through free or endClash.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    private static final Map<UUID, Clash> CLASHES = new HashMap<>();
    private static final List<Thrown> THROWN = new ArrayList<>();

    // --------------------------------------------------------------------
    // Grip
    // --------------------------------------------------------------------

    public static boolean canGrab(ServerPlayer p, LivingEntity e) {
        // A body already gripped or clashed by anyone, this player included, can't be grabbed
        // again.
        return e != null && HulkbusterHits.valid(p, e) && !excluded(e) && !heldByAnyone(e);
    }

    public static LivingEntity held(ServerPlayer p) {
        Hold h = HOLDS.get(p.getUUID());
        return h == null ? null : h.e;
    }

    public static boolean holding(ServerPlayer p) {
        return HOLDS.containsKey(p.getUUID());
    }

    /** Any live grip, held or clashing, on this body. */
    public static boolean heldByAnyone(Entity e) {
        // Fast path for the common case where nothing is gripped at all.
        if (HOLDS.isEmpty() && CLASHES.isEmpty()) return false;
        for (Hold h : HOLDS.values()) if (h.e == e) return true;
        for (Clash c : CLASHES.values()) if (c.e == e) return true;
        return false;
    }

    /** Close on the target. Returns false when it can't be grabbed or the suit isn't piloted. */
    public static boolean seize(ServerPlayer p, LivingEntity e, int mode) {
        Hold old = HOLDS.get(p.getUUID());
        boolean same = old != null && old.e == e && HulkbusterHits.valid(p, e);
        if (!(same || canGrab(p, e)) || !HulkbusterPilot.piloting(p)) return false;
        if (old != null) {
            // Re-seizing the current target only switches mode; it does not reset since, the slip
            // count or the haul flag.
            if (old.e == e) {
                mode(p, mode);
                return true;
            }
            // Goes through free, so the old target's AI, the client hold state and the haul
            // slowdown are all restored before the new hold is stored.
            release(p); // let go of the previous target first
        }
        Hold h = new Hold();
        h.e = e;
        h.mode = mode;
        h.since = p.tickCount;
        h.haul = weight(e) == Weight.COLOSSAL;
        // A held body neither rides nor carries anything.
        e.stopRiding();
        e.ejectPassengers();
        if (e instanceof Mob m) {
            // Only a mob that had AI is tagged and later resumed; a mob that was already no-AI
            // stays that way after release.
            h.hadAi = !m.isNoAi();
            suspend(m, h.hadAi);
            m.getNavigation().stop();
        }
        e.setDeltaMovement(Vec3.ZERO);
        // Forces the zeroed velocity out to clients right away instead of waiting for the next
        // movement sync.
        e.hurtMarked = true;
        HOLDS.put(p.getUUID(), h);
        HulkbusterNet.sendHold(p, e, mode);
        HulkbusterHits.stagger(e, 20);
        HbOverdrive.sync(p, true);
        // Anything but a light target strains the arm.
        if (weight(e) != Weight.LIGHT) {
            ServerLevel level = p.serverLevel();
            Vec3 c = e.getBoundingBox().getCenter();
            HulkbusterMoveFx.sound(level, c, HulkbusterSounds.Cue.STRAIN,
                    h.haul ? 1.0F : 0.7F);
            HulkbusterMoveFx.fx(level, 29, c,
                    new Vec3(14, 6, 0), h.haul ? 0.45F : 0.25F);
        }
        // A colossal haul slows the carrier.
        haulSlow(p, h.haul);
        return true;
    }

    private static void haulSlow(ServerPlayer p, boolean on) {
        AttributeInstance a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        // The hasModifier guards keep the modifier from being added twice or removed when absent.
        if (on && !a.hasModifier(HAUL_SLOW)) {
            // -0.4 applied as a total multiplier: base speed 0.1 becomes 0.06 while hauling.
            a.addTransientModifier(new AttributeModifier(HAUL_SLOW, -0.4,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!on && a.hasModifier(HAUL_SLOW)) {
            a.removeModifier(HAUL_SLOW);
        }
    }

    public static boolean grab(ServerPlayer p, LivingEntity e, int mode) {
        return seize(p, e, mode);
    }

    /** Change the grip's mode in place and tell the client. */
    public static void mode(ServerPlayer p, int mode) {
        Hold h = HOLDS.get(p.getUUID());
        if (h != null && h.mode != mode) {
            h.mode = mode;
            HulkbusterNet.sendHold(p, h.e, mode);
        }
    }

    /** Move the held one toward {@code worldPoint}. The tick is stamped so the
     *  rest-point drift in {@link #tick} skips a tick that was already placed. */
    public static void carry(ServerPlayer p, Vec3 worldPoint) {
        Hold h = HOLDS.get(p.getUUID());
        if (h == null) return;
        h.carried = p.tickCount;
        place(h, worldPoint);
    }

    public static void holdAt(ServerPlayer p, Vec3 worldPoint) {
        carry(p, worldPoint);
    }

    private static void place(Hold h, Vec3 want) {
        if (h.haul && h.e.level() instanceof ServerLevel level) {
            // A hauled target stays on the ground: lift the point onto the surface below.
            Vec3 g = HulkbusterHits.ground(level, new Vec3(want.x,
                    Math.max(want.y, h.e.getY()) + 1.5, want.z), 7);
            // The point is only ever raised onto the ground, never lowered.
            if (g.y > want.y) {
                want = new Vec3(want.x, g.y, want.z);
            }
            Vec3 got = HulkbusterHits.moveTo(h.e, want);
            // Only horizontal misses count as slipping for a haul.
            double dx = got.x - want.x, dz = got.z - want.z;
            // A 1.5 block horizontal miss (1.5 squared is 2.25) counts as a slip; any placement
            // within that resets the count.
            h.slipped = dx * dx + dz * dz > 2.25 ? h.slipped + 1 : 0;
            h.e.resetFallDistance();
            return;
        }
        Vec3 got = HulkbusterHits.moveTo(h.e, want);
        // Outside a haul the miss is measured in 3D against about 0.89 blocks (the square root of
        // 0.8).
        h.slipped = got.distanceToSqr(want) > 0.8 ? h.slipped + 1 : 0;
        h.e.resetFallDistance();
    }

    /** Feet position for the held (or targeted) body at the current hand of {@code run}. */
    public static Vec3 holdPoint(ServerPlayer p, HulkbusterMove.Run run) {
        Hold h = HOLDS.get(p.getUUID());
        LivingEntity e = h == null ? run.target : h.e;
        // With no hold, the point is worked out for the run's target in mode 3.
        int mode = h == null ? 3 : h.mode;
        Vec3 hand = mode == 2
                ? run.fist(run.action, run.actionTicks(), true)
                : mode == 3
                        ? run.fist(run.action, run.actionTicks(), false)
                        : run.grip(run.action, run.actionTicks());
        return feet(e, hand, run.fwd(), mode);
    }

    /** The feet position that puts {@code e} at the given hand: modes 1 and 4
     *  hang it straight below, others push it out along {@code fwd}; mode 4
     *  hangs it lower. */
    private static Vec3 feet(LivingEntity e, Vec3 hand, Vec3 fwd, int mode) {
        if (e == null) return hand;
        double drop = mode == 4 ? e.getBbHeight() * 0.9
                : e.getBbHeight() * 0.5;
        double out = mode == 1 || mode == 4
                ? 0.0 : e.getBbWidth() * 0.5 + 0.2;
        return hand.add(fwd.scale(out)).subtract(0.0, drop, 0.0);
    }

    /** Resting hold point from the clamp-hold pose, with a fixed fallback offset. */
    private static Vec3 restPoint(ServerPlayer p, Hold h) {
        HbPoses.Fn fn = HbPoses.get(HulkbusterAction.CLAMP_HOLD.ordinal());
        float yaw = p.yBodyRot * (float) (Math.PI / 180);
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // Components are forward, up and right offsets from the player's feet, matching the way f
        // is applied below.
        float[] f = {2.1F, 3.0F, -0.9F}; // fallback
        if (fn != null) {
            HbPose pose = new HbPose();
            HbPoses.In in = new HbPoses.In();
            in.flying = HulkbusterFlight.flying(p);
            in.onGround = p.onGround();
            in.t = p.tickCount / 20F;
            in.strength = h.haul ? 0.0F : 1.0F;
            // in.strength of 0 keeps a hauled target in the low pose, in line with holdStrength.
            fn.pose(pose, 1, 1, in);
            f = h.mode == 2
                    ? HbRig.fist(pose, true) : HbRig.fist(pose, false);
        }
        Vec3 hand = p.position().add(fwd.scale(f[0])).add(right.scale(f[2]))
                .add(0, f[1], 0);
        return feet(h.e, hand, fwd, h.mode);
    }

    private static Hold free(ServerPlayer p) {
        // Removing the entry before anything else means heldByAnyone is already false for this
        // body during the calls that follow.
        Hold h = HOLDS.remove(p.getUUID());
        if (h == null) return null;
        if (h.e instanceof Mob m && h.hadAi) resume(m);
        // Mode 0 tells the client the grip has ended.
        HulkbusterNet.sendHold(p, h.e, 0);
        h.e.resetFallDistance();
        HbOverdrive.sync(p, true);
        haulSlow(p, false);
        return h;
    }

    /** Release and zero the velocity on the way out. */
    public static void release(ServerPlayer p) {
        Hold h = free(p);
        if (h != null && h.e.isAlive()) {
            h.e.setDeltaMovement(Vec3.ZERO);
            h.e.hurtMarked = true;
        }
    }

    /** Release with a given velocity. */
    public static void release(ServerPlayer p, Vec3 velocity) {
        Hold h = free(p);
        if (h != null && h.e.isAlive()) {
            h.e.setDeltaMovement(velocity);
            h.e.hurtMarked = true;
            // Marks the velocity as an impulse so the given velocity carries through, unlike the
            // plain release, which only sets it to zero.
            h.e.hasImpulse = true;
        }
    }

    /** Hurl the held one; landing and splash damage apply when it comes down. */
    public static void hurl(ServerPlayer p, Vec3 velocity, float landingDamage, float splashDamage) {
        Hold h = free(p);
        // A dead target is still freed but is not launched or watched.
        if (h == null || !h.e.isAlive()) return;
        launch(p, h.e, velocity, landingDamage, splashDamage);
    }

    /** Send a body flying and watch it for its landing impact. */
    public static void launch(ServerPlayer p, LivingEntity e, Vec3 velocity,
                               float landingDamage, float splashDamage) {
        e.setDeltaMovement(velocity);
        e.hurtMarked = true;
        e.hasImpulse = true;
        e.resetFallDistance();
        // Launching a body that is already in flight replaces its watcher, so it only lands once.
        THROWN.removeIf(t -> t.e == e); // one watcher per body
        Thrown t = new Thrown();
        t.e = e;
        t.pilot = p.getUUID();
        t.landing = landingDamage;
        t.splash = splashDamage;
        t.last = e.position();
        THROWN.add(t);
        ServerLevel level = p.serverLevel();
        HulkbusterMoveFx.fx(level, 71,
                e.getBoundingBox().getCenter(), velocity.normalize(),
                (float) Math.min(2.0, velocity.length()));
    }

    /** Slam the held one into the ground below {@code groundPoint}, with a
     *  shockwave of {@code shockRadius} around the impact. */
    public static void slam(ServerPlayer p, Vec3 groundPoint, float damage,
                            double shockRadius, float strength) {
        Hold h = free(p);
        if (h == null) return;
        LivingEntity e = h.e;
        ServerLevel level = p.serverLevel();
        // The ground search starts one block above the given point and looks up to 6 down.
        Vec3 ground = HulkbusterHits.ground(level, groundPoint.add(0, 1, 0), 6);
        if (e.isAlive()) {
            HulkbusterHits.moveTo(e, ground);
            Vec3 away = new Vec3(e.getX() - p.getX(), 0, e.getZ() - p.getZ());
            // A target right on top of the player gets no horizontal push, only the lift.
            away = away.lengthSqr() < 0.01 ? Vec3.ZERO : away.normalize().scale(0.35);
            HulkbusterHits.strike(p, e, damage, away.add(0, 0.42, 0), 17);
            HulkbusterHits.stagger(e, 30);
        }
        // The slammed body itself is left out of its own shockwave. Splash is a quarter of the
        // slam damage, and it lands even when the target died.
        impact(p, level, ground, shockRadius, damage * 0.25F, strength, e);
        HbFeel.hitStop(p, ground, strength >= 1.2F ? 6 : 5,
                Math.min(1F, 0.6F + 0.3F * strength));
    }

    /** Ground impact shared by slams and landings: splash damage to nearby
     *  bodies (except {@code not}), then the impact effects and sound. */
    private static void impact(ServerPlayer p, ServerLevel level, Vec3 ground,
                               double radius, float splash, float strength, LivingEntity not) {
        // Effects always play; splash damage needs both a real radius and positive damage.
        if (radius > 0.1 && splash > 0) {
            for (LivingEntity o : HulkbusterHits.sphere(p, ground, radius)) {
                // Bodies more than 3 above the impact point are spared the splash.
                if (o != not && o.getY() <= ground.y + 3.0) {
                    Vec3 out = new Vec3(o.getX() - ground.x, 0, o.getZ() - ground.z);
                    out = out.lengthSqr() < 0.01 ? new Vec3(0, 0, 0) : out.normalize();
                    HulkbusterHits.strike(p, o, splash,
                            out.scale(0.9).add(0, 0.45, 0), 16);
                }
            }
        }
        HulkbusterMoveFx.slam(level, ground, Math.max(2.5, radius), 2, 0.7F * strength,
                level.random.nextInt(10000));
        HbFeel.debris(level, ground, Vec3.ZERO, 1.6F * strength);
        HbFeel.decal(level, ground, 1.6 + radius * 0.4, 7);
        HbFeel.cue(level, ground, 24, 1.2F * Math.min(1.3F, strength), 1.0F);
        HulkbusterMoveFx.sound(level, ground, HulkbusterSounds.Cue.HEAVY_IMPACT,
                0.7F * strength);
        HulkbusterMoveFx.fx(level, 29, ground, new Vec3(24, 12, 0),
                0.6F * strength);
    }

    /** Drag the held one along the ground toward {@code groundPoint}. */
    public static void drag(ServerPlayer p, Vec3 groundPoint) {
        Hold h = HOLDS.get(p.getUUID());
        if (h == null) return;
        carry(p, groundPoint);
        grind(p, h, h.e.position());
    }

    /** Lays a furrow from the last ground point to {@code at}, cues the drag
     *  sound on its own clock, and periodically damages the dragged body. */
    private static void grind(ServerPlayer p, Hold h, Vec3 at) {
        ServerLevel level = p.serverLevel();
        // A gap of more than 6 blocks (36 squared) drops the trail so no furrow is laid across a
        // teleport.
        if (h.lastGround != null && h.lastGround.distanceToSqr(at) > 36) h.lastGround = null;
        if (h.lastGround == null) {
            h.lastGround = at; // start a new trail
            return;
        }
        // Furrows are at least 2 ticks apart and need about 0.4 blocks (the square root of 0.16)
        // of movement.
        if (p.tickCount - h.lastDrag < 2 || h.lastGround.distanceToSqr(at) < 0.16) return;
        h.lastDrag = p.tickCount;
        HbFeel.furrow(level, h.lastGround, at,
                (float) Mth.clamp(h.e.getBbWidth(), 0.8, 4.0));
        h.lastGround = at;
        if (p.tickCount - h.lastDragSound >= 7) {
            h.lastDragSound = p.tickCount;
            HbFeel.cue(level, at, 7, 0.9F, 1.0F);
        }
        // Uses the player's tick count, so with DRAG_EVERY at 4 a hit can only land on every
        // fourth tick, and only on ticks when a furrow was laid.
        if (p.tickCount % DRAG_EVERY == 0) {
            h.e.invulnerableTime = 0; // clear the damage cooldown so each drag hit lands
            HulkbusterHits.strike(p, h.e, DRAG_DAMAGE * (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.DAMAGE),
                    Vec3.ZERO, 20);
        }
    }

    // --------------------------------------------------------------------
    // The clash
    // --------------------------------------------------------------------

    public static boolean clashing(ServerPlayer p) {
        return CLASHES.containsKey(p.getUUID());
    }

    /** 0 lost, 1 won; 0.5 when no clash is running. */
    public static float clashProgress(ServerPlayer p) {
        Clash c = CLASHES.get(p.getUUID());
        return c == null ? 0.5F : c.progress;
    }

    /** Start a grip clash with the target. In overdrive or when reinforced the
     *  target is seized at once; otherwise the player has to mash to win.
     *  {@code done} hears whether the target ended up held. */
    public static boolean clash(ServerPlayer p, LivingEntity e, Consumer<Boolean> done) {
        // One clash or hold per player at a time.
        if (!canGrab(p, e) || clashing(p) || holding(p)) return false;
        ServerLevel level = p.serverLevel();
        Vec3 mid = p.position().add(e.position()).scale(0.5).add(0, 2.6, 0);
        if (HbOverdrive.active(p) || VeronicaResupply.reinforced(p)) {
            // The instant path uses mode 3, the same mode a won clash seizes in.
            boolean ok = seize(p, e, 3);
            if (ok) {
                HbFeel.cue(level, mid, 6, 1.1F, 1.1F);
                HbFeel.hitStop(p, mid, 3, 0.6F);
            }
            if (done != null) done.accept(ok);
            return ok;
        }
        Clash c = new Clash();
        c.e = e;
        c.done = done;
        c.pin = e.position();
        // Apex gamma forms push back hardest, other hulks harder than plain targets.
        c.resist = e instanceof Player pl && GammaForm.isApex(pl) ? 0.020F
                : hulkClass(e) ? 0.015F : 0.011F;
        if (e instanceof Mob m) {
            c.hadAi = !m.isNoAi();
            suspend(m, c.hadAi);
        }
        CLASHES.put(p.getUUID(), c);
        HulkbusterNet.sendAction(p, HulkbusterAction.CLAMP_CLASH, 0.5F);
        HbFeel.cue(level, mid, 5, 1.2F, 1.0F);
        HulkbusterMoveFx.sound(level, mid, HulkbusterSounds.Cue.STRAIN, 0.9F);
        HbFeel.hitStop(p, mid, 3, 0.5F);
        HbOverdrive.sync(p, true);
        return true;
    }

    /** One mash press during a clash. */
    public static void mash(ServerPlayer p) {
        Clash c = CLASHES.get(p.getUUID());
        // Progress is capped at 1 here; the win is only decided on the next clash tick.
        if (c != null) c.progress = Math.min(1F, c.progress + 0.11F);
    }

    /** @param quiet end without win/loss effects (the target escaped or the clash was cleared) */
    private static void endClash(ServerPlayer p, Clash c, boolean won, boolean quiet) {
        // The clash is removed before seize is called, because canGrab would refuse a body that
        // still has a clash running.
        CLASHES.remove(p.getUUID());
        // AI comes back before seize, which then reads hadAi again and suspends the mob for the
        // hold.
        if (c.e instanceof Mob m && c.hadAi) resume(m);
        ServerLevel level = p.serverLevel();
        boolean held = false;
        if (!quiet) {
            Vec3 mid = p.position().add(c.e.position()).scale(0.5).add(0, 2.6, 0);
            if (won && c.e.isAlive()) {
                held = seize(p, c.e, 3);
                HbFeel.cue(level, mid, 6, 1.2F, 1.0F);
                HulkbusterMoveFx.fx(level, 23, mid,
                        HulkbusterMoveFx.ORANGE, 3);
                HbFeel.hitStop(p, mid, 4, 0.8F);
                HbOverdrive.build(p, 0.10F);
            } else {
                // Lost: the player is shoved back.
                Vec3 back = p.position().subtract(c.e.position());
                back = new Vec3(back.x, 0, back.z);
                back = back.lengthSqr() < 0.01 ? Vec3.ZERO : back.normalize();
                p.setDeltaMovement(back.scale(1.1).add(0, 0.08, 0));
                p.hurtMarked = true;
                HulkbusterNet.sendAction(p, HulkbusterAction.BRACE_SLIDE, 1.0F);
                HbFeel.cue(level, mid, 22, 1.1F, 1.0F);
                HulkbusterMoveFx.fx(level, 69, p.position(),
                        p.position().add(back.scale(4)), 1.2F);
                HulkbusterMoveFx.fx(level, 29, mid,
                        new Vec3(16, 8, 0), 0.5F);
            }
        }
        // A win that failed to seize leaves no clash pose behind.
        if (!held && !quiet && won) HulkbusterNet.sendAction(p, HulkbusterAction.NONE, 0);
        HbOverdrive.sync(p, true);
        // done hears true only when the target really ended up held, not just on a won clash.
        if (c.done != null) c.done.accept(won && held);
    }

    public static void tick(ServerPlayer p) {
        Clash c = CLASHES.get(p.getUUID());
        // The clash ticks before the hold, so a win that seizes the target is also handled as a
        // hold in this same tick.
        if (c != null) tickClash(p, c);
        Hold h = HOLDS.get(p.getUUID());
        if (h == null) return;
        LivingEntity e = h.e;
        // A hold is dropped past 20 blocks, while a clash is dropped past 10.
        if (e == null || !e.isAlive() || e.isRemoved() || e.level() != p.level()
                || e.distanceToSqr(p) > 20.0 * 20.0 || !HulkbusterHits.valid(p, e)) {
            free(p);
            afterRelease(p);
            return;
        }
        boolean busy = HulkbusterCombat.busy(p);
        // Drift and grind run only on ticks when no move placed the body.
        if (h.carried != p.tickCount) {
            // Nothing placed the body this tick: drift it to the rest point,
            // and grind it along the ground while the player moves.
            Vec3 want = restPoint(p, h);
            place(h, want);
            Vec3 at = e.position();
            Vec3 ground = HulkbusterHits.ground(p.serverLevel(), at.add(0, 0.3, 0), 0.9);
            double speed = p.getDeltaMovement().horizontalDistance();
            // Grinding only happens while the body's feet are within about half a block of the
            // ground, the player moves faster than 0.22 per tick, and the hold is older than 6
            // ticks.
            if (!busy && ground.y > at.y - 0.55 && ground.y <= at.y + 0.35 && speed > 0.22
                    && p.tickCount - h.since > 6) {
                grind(p, h, new Vec3(at.x, ground.y, at.z));
            } else if (!busy) h.lastGround = null; // off the ground: the next grind starts a new trail
        }
        // Worked example: a normal hold slips free on the 9th miss in a row, a haul on the 17th.
        if (h.slipped > (h.haul ? SLIP * 2 : SLIP)) {
            // The grip lost it.
            ServerLevel level = p.serverLevel();
            HulkbusterMoveFx.sound(level, e.position(),
                    HulkbusterSounds.Cue.DECOMPRESS, 0.6F);
            free(p);
            afterRelease(p);
            return;
        }
        if (!busy && p.tickCount % 2 == 0) {
            // Restore the clamp-hold pose once the last action is over.
            int[] last = HulkbusterMoves.lastAction(p);
            HulkbusterAction a = last == null ? HulkbusterAction.NONE
                    : HulkbusterAction.of(last[1]);
            boolean ours = a == HulkbusterAction.CLAMP_HOLD;
            boolean over = a == HulkbusterAction.NONE
                    || !a.loop && p.tickCount - last[0] > a.seconds * 20F;
            if (!ours && over && !HulkbusterFlight.leaping(p)) {
                HulkbusterMoves.action(p, HulkbusterAction.CLAMP_HOLD, h.haul ? 0.0F : 1.0F);
            }
        }
        // Restaggers for 45 ticks every 40 ticks, so a held mob never gets out of its stagger.
        if (e instanceof Mob m && (p.tickCount - h.since) % 40 == 39) {
            HulkbusterHits.stagger(m, 45);
        }
    }

    /** The hold ended: drop the clamp-hold pose if it is still showing. */
    private static void afterRelease(ServerPlayer p) {
        if (HulkbusterCombat.busy(p) || !HulkbusterPilot.piloting(p)) return;
        int[] last = HulkbusterMoves.lastAction(p);
        boolean ours = last != null && last[1] == HulkbusterAction.CLAMP_HOLD.ordinal();
        if (ours) HulkbusterMoves.action(p, HulkbusterAction.NONE, 0);
    }

    /** After a move finishes, return a held target to the clamp-hold pose. */
    static void afterRun(ServerPlayer p) {
        Hold h = HOLDS.get(p.getUUID());
        if (h != null && HulkbusterPilot.piloting(p)) {
            // Mode 5 doesn't outlast a move; the grip drops back to mode 3.
            if (h.mode == 5) mode(p, 3);
            HulkbusterMoves.action(p, HulkbusterAction.CLAMP_HOLD,
                    h.haul ? 0.0F : 1.0F);
        }
    }

    private static void tickClash(ServerPlayer p, Clash c) {
        LivingEntity e = c.e;
        if (e == null || !e.isAlive() || e.isRemoved() || e.level() != p.level()
                || e.distanceToSqr(p) > 10.0 * 10.0) {
            endClash(p, c, false, true); // target gone: end quietly
            HulkbusterNet.sendAction(p, HulkbusterAction.NONE, 0F);
            return;
        }
        c.age++;
        c.progress -= c.resist;
        // Both sides stand still; the target can only fall.
        Vec3 v = p.getDeltaMovement();
        // Only the player's horizontal velocity is damped, to 10% each tick; falling and jumping
        // stay as they are.
        p.setDeltaMovement(v.x * 0.1, v.y, v.z * 0.1);
        p.hurtMarked = true;
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
        e.hurtMarked = true;
        // The target is pulled back once it drifts about 0.7 blocks from the pin, and never higher
        // than it is now.
        if (e.position().distanceToSqr(c.pin) > 0.5) {
            HulkbusterHits.moveTo(e, new Vec3(c.pin.x, Math.min(c.pin.y, e.getY()), c.pin.z));
        }
        ServerLevel level = p.serverLevel();
        Vec3 mid = p.position().add(e.position()).scale(0.5).add(0, 2.8, 0);
        Vec3 axis = e.position().subtract(p.position());
        axis = axis.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : axis.normalize();
        // Effects grow as the clash leans toward either side.
        if (c.age % 3 == 0) {
            HulkbusterMoveFx.fx(level, 68, mid, axis,
                    0.6F + 0.6F * Math.abs(c.progress - 0.5F));
        }
        if (c.age % 6 == 0) {
            Vec3 feet = HulkbusterHits.ground(level,
                    p.position().add(0, 0.5, 0), 3);
            HulkbusterMoveFx.fx(level, 21, feet, axis.scale(-1), 0.5F);
            HulkbusterMoveFx.fx(level, 29, mid, new Vec3(14, 6, 0), 0.25F);
        }
        // Strain cue, pitched by who is winning.
        if (c.age % 22 == 21) {
            HbFeel.cue(level, mid, 5, 1.0F, 1.0F + 0.25F * (c.progress - 0.5F));
        }
        if (c.age % 8 == 4) {
            HbAimNet.handFx(p, 28, 1, mid, new Vec3(0, 1, 0), 0.5F);
        }
        HbOverdrive.sync(p, false);
        // The win is checked first, so progress that is at or above 1 wins even on the tick the
        // time runs out.
        if (c.progress >= 1F) endClash(p, c, true, false);
        else if (c.progress <= 0F || c.age >= CLASH_MAX) endClash(p, c, false, false);
    }

    public static final float CLASH_START = 0.5F;
    /** Progress per mash press. */
    public static final float CLASH_MASH = 0.11F;
    /** Ticks before an unfinished clash is lost. */
    public static final int CLASH_MAX = 60;
    /** Base damage of a drag hit, scaled by the damage config. */
    public static final float DRAG_DAMAGE = 6.0F;
    /** Ticks between drag hits. */
    public static final int DRAG_EVERY = 4;

    // --------------------------------------------------------------------
    // Thrown impacts
    // --------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (THROWN.isEmpty()) return;
        Iterator<Thrown> it = THROWN.iterator();
        while (it.hasNext()) {
            Thrown t = it.next();
            LivingEntity e = t.e;
            t.age++;
            if (e == null || !e.isAlive() || e.isRemoved() || !(e.level() instanceof ServerLevel level)
                    || t.age > 100 || heldByAnyone(e)) { // gone, timed out, or caught again
                it.remove();
                continue;
            }
            // Grace for the first ticks; a landing is ground or collision
            // contact, water, or the body coming to rest.
            if (t.age < 3) { t.last = e.position(); continue; }
            // Moving less than 0.05 blocks in a tick (0.05 squared is 0.0025) after the 5th tick
            // counts as coming to rest.
            boolean stopped = t.age > 5 && e.position().distanceToSqr(t.last) < 0.0025;
            t.last = e.position();
            if (!(e.onGround() || e.horizontalCollision || e.verticalCollision
                    || e.isInWater() || stopped)) {
                e.resetFallDistance(); // no fall damage while in flight
                continue;
            }
            // A landing is handled once; the watcher is removed before any damage is dealt.
            it.remove();
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(t.pilot);
            Vec3 at = e.position();
            if (p == null || p.level() != level) continue; // thrower gone: no impact
            Vec3 ground = HulkbusterHits.ground(level, at.add(0, 0.5, 0), 3);
            if (t.landing > 0) {
                // Clears the hit cooldown so the landing damage lands even right after an earlier
                // hit.
                e.invulnerableTime = 0;
                HulkbusterHits.strike(p, e, t.landing, Vec3.ZERO, 20);
                HulkbusterHits.stagger(e, 30);
            }
            // With no splash the radius is 0, so only the effects play.
            impact(p, level, ground, t.splash > 0 ? 2.5 : 0, t.splash, 0.8F, e);
        }
    }

    // --------------------------------------------------------------------
    // Housekeeping
    // --------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Hold h : HOLDS.values()) if (h.e instanceof Mob m && h.hadAi) resume(m);
        for (Clash c : CLASHES.values()) if (c.e instanceof Mob m && c.hadAi) resume(m);
        HOLDS.clear();
        CLASHES.clear();
        THROWN.clear();
    }

    private static void suspend(Mob m, boolean hadAi) {
        // The tag only goes on a mob that had AI, so only such mobs get their AI back on rejoin.
        if (hadAi) m.addTag(MARK);
        m.setNoAi(true);
    }

    private static void resume(Mob m) {
        m.removeTag(MARK);
        m.setNoAi(false);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob m)) return;
        // Only mobs that are not gripped right now are restored, so a body still held in a live
        // grip keeps its AI off.
        if (m.getTags().contains(MARK) && !heldByAnyone(m)) {
            resume(m); // a mob saved while gripped gets its AI back
        }
    }

    /** Drop any grip and clash (and let the target go). */
    public static void clear(ServerPlayer p) {
        Clash c = CLASHES.get(p.getUUID());
        // Quiet end: no win or loss effects, and done hears false.
        if (c != null) endClash(p, c, false, true);
        Hold h = free(p);
        if (h != null && h.e.isAlive()) {
            h.e.setDeltaMovement(Vec3.ZERO);
            h.e.hurtMarked = true;
        }
    }
}

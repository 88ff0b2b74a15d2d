package com.melmelix.gamma.climb.client;

import com.melmelix.client.LowPerf;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.client.BruteInput;
import com.melmelix.gamma.client.GammaFormClient;
import com.melmelix.gamma.climb.GammaClimb;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side view of climbing entities.
 *
 * Each synced climber gets a local view that follows its climb mode, derives the animation clip,
 * facing, lean and ceiling drop from the observed motion, and blends the climb pose in and out
 * with a 0..1 weight. It also plays the grip and landing effects and the local player's camera
 * jolt.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClimbView {

    /** Wall offset of the body, per unit of size. */
    public static final float WALL_SET = -0.97f;
    /** Full drop below a ceiling, per unit of size. */
    public static final float CEILING_DROP = 1.7799997f;
    /** Still ticks before a climb turns into a hang. */
    public static final int SETTLE = 6;
    /** Largest lean against a wall, in degrees. */
    public static final float MAX_LEAN = 40f;
    private static final float BLEND_IN = 0.34f;
    private static final float BLEND_OUT = 0.20f;

    private static final class View {
        Level level;
        int mode = 0;
        Direction face = Direction.NORTH;
        int missing;
        /** No entity-delta yet; the first tick must not mistake spawn-to-here for motion. */
        boolean placed;
        double lastX, lastY, lastZ;
        /** Accumulated climb distance fed to the animation. */
        double pos, posO;
        float vUp, vRight, vFwd;
        int still;
        /** Clip derived from the observed motion. */
        BruteAction clip = BruteAction.NONE;
        long clipStart;
        /** Body yaw the view turns toward. */
        float yaw, yawO;
        float lean, leanO;
        /** Blend weight of the climb pose, 0..1. */
        float weight, weightO;
        /** How far the body hangs below a ceiling. */
        float drop, dropO;
        boolean yawSet;
        /** Heading of travel along a ceiling. */
        float travelYaw;
        long leapStart = -1;
        /** Side a corner is rounded toward, fixed when the corner starts. */
        int cornerSign = 1;

        boolean on() {
            return mode != 0 && mode != 5;
        }
    }

    private static final Map<Integer, View> VIEWS = new HashMap<>();

    private ClimbView() {}

    // ---- sync input --------------------------------------------------------------------

    /** Applies a sync packet. */
    static void receive(GammaClimb.SyncPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        if (mc.player != null && payload.entityId() == mc.player.getId()) {
            // The local player's own state goes to the predictor.
            ClimbClient.overruled(payload.mode());
            return;
        }
        set(mc.level, payload.entityId(), payload.mode(), Direction.from3DDataValue(Math.floorMod(payload.face(), 6)));
    }

    /**
     * Applies a mode change already known on this client for the given player. Both this and
     * the packet path end in the same state machine.
     */
    static void local(Player p, int mode, Direction face) {
        set(p.level(), p.getId(), mode, face);
    }

    /** The one state machine every sync source feeds. */
    private static void set(Level level, int id, int mode, Direction face) {
        View v = VIEWS.get(id);
        // A view left over from another level is discarded as if absent; a mode 0 for an unknown
        // entity never creates a view.
        if (v == null || v.level != level) {
            if (mode == 0) {
                VIEWS.remove(id);
                return;
            }
            v = new View();
            v.level = level;
            VIEWS.put(id, v);
        }
        int was = v.mode;
        if (mode == 4 && was != 4) {
            // The corner side is latched from the sideways velocity on entry, because later corner
            // motion is measured only by its horizontal length and carries no sign of its own.
            v.cornerSign = v.vRight >= 0f ? 1 : -1;
        }
        if (mode == 2 && was != 2) {
            // Ceiling travel starts from the current view yaw so the body does not snap when a
            // wall climb turns into a ceiling climb.
            v.travelYaw = v.yaw;
        }
        v.mode = mode;
        v.face = face;
        // Landing effects need the previous mode, so this check runs after the mode is stored but
        // reads the value saved before it.
        if (was == 3 && mode == 0 && level.getEntity(id) instanceof LivingEntity le) {
            planted(le);
        }
        if (mode == 5) {
            v.leapStart = level.getGameTime();
            // Mode 5 is never kept as a climb mode: it only stamps the leap start and drops to 0,
            // so on() is false and the leap clip runs off leapStart alone.
            v.mode = 0;
        } else if (mode != 0 && (was == 0 || was == 5)) {
            v.leapStart = -1;
            Entity e = level.getEntity(id);
            if (e instanceof LivingEntity living) {
                grabbed(living, v);
            }
        }
    }

    private static View view(Entity e) {
        if (VIEWS.isEmpty() || e == null) {
            return null;
        }
        View v = VIEWS.get(e.getId());
        return v != null && v.level == e.level() ? v : null;
    }

    /** Current climb mode of the entity, 0 when it has no view. */
    public static int mode(Entity e) {
        View v = view(e);
        return v == null ? 0 : v.mode;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        VIEWS.clear();
        joltTicks = 0;
    }

    // ---- the mirrored sampler + geometry -----------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        if (VIEWS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Views survive a pause unchanged; they are cleared only when there is no level at all.
        if (level == null || mc.isPaused()) {
            if (level == null) {
                VIEWS.clear();
            }
            return;
        }
        Iterator<Map.Entry<Integer, View>> it = VIEWS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, View> en = it.next();
            View v = en.getValue();
            Entity e = level.getEntity(en.getKey());
            if (v.level != level || !(e instanceof LivingEntity le) || !le.isAlive()) {
                // A view from another level is dropped at once; a missing or dead entity is kept
                // for up to 40 ticks so a brief unload does not lose its state.
                if (v.level != level || ++v.missing > 40) {
                    it.remove();
                }
                continue;
            }
            v.missing = 0;
            tick(le, v);
            // Drop views that have fully retired.
            if (!v.on() && v.leapStart < 0 && v.weight <= 0f && v.weightO <= 0f) {
                it.remove();
            }
        }
    }

    private static void tick(LivingEntity e, View v) {
        double dx = e.getX() - v.lastX;
        double dy = e.getY() - v.lastY;
        double dz = e.getZ() - v.lastZ;
        // A jump longer than 4 blocks (squared distance over 16) counts as a teleport; reading it
        // as motion would spike the smoothed velocity and pick a wrong clip.
        if (!v.placed || dx * dx + dy * dy + dz * dz > 16.0) {
            // First tick or a teleport: read zero motion.
            dx = dy = dz = 0.0;
            v.placed = true;
        }
        v.lastX = e.getX();
        v.lastY = e.getY();
        v.lastZ = e.getZ();
        // The previous values are saved before any update so render code can interpolate between
        // the last and the current tick.
        v.posO = v.pos;
        v.yawO = v.yaw;
        v.leanO = v.lean;
        v.dropO = v.drop;
        v.weightO = v.weight;
        long now = e.level().getGameTime();
        float bodyYaw = e.yBodyRot;
        // On the first tick the yaws start at the body yaw, so the view does not turn in from
        // north.
        if (!v.yawSet) {
            v.yaw = bodyYaw;
            v.yawO = bodyYaw;
            v.travelYaw = bodyYaw;
            v.yawSet = true;
        }

        boolean on = v.on();
        float targetYaw = bodyYaw;
        float targetLean = 0f;
        BruteAction clip = BruteAction.NONE;
        double du = 0.0, dr = 0.0, df = 0.0;
        if (on) {
            Vec3 into = into(v.face);
            // The right vector is the into vector turned 90 degrees about the vertical; for NORTH,
            // into is (0,0,1) and right is (-1,0,0).
            Vec3 right = new Vec3(-into.z, 0, into.x);
            du = dy;
            dr = dx * right.x + dz * right.z;
            // Around a corner all horizontal motion counts as sideways motion.
            if (v.mode == 4) {
                dr = Math.sqrt(dx * dx + dz * dz) * v.cornerSign;
            }
            if (v.mode == 2) {
                // On a ceiling horizontal motion is forward travel and sets the heading.
                double h = Math.sqrt(dx * dx + dz * dz);
                du = dr = 0.0;
                if (h > 0.01) {
                    // The heading moves 35% of the way per tick and only when horizontal speed
                    // exceeds 0.01, so a near-still climber keeps its last heading instead of a
                    // noisy atan2.
                    v.travelYaw = rotLerp(v.travelYaw, (float) Math.toDegrees(Math.atan2(-dx, dz)), 0.35f);
                }
                df = h;
                targetYaw = v.travelYaw;
            } else {
                targetYaw = faceYaw(v.face);
                if (v.mode == 1) {
                    targetLean = slant(e, v.face);
                }
            }
            // Smooth the motion before picking a clip.
            v.vUp += ((float) du - v.vUp) * 0.5f;
            v.vRight += ((float) dr - v.vRight) * 0.5f;
            v.vFwd += ((float) df - v.vFwd) * 0.5f;
            float size = (float) GammaClimb.size(e);
            // The movement threshold scales with size: at size 1 any smoothed speed over 0.012
            // blocks per tick counts as moving.
            float moving = 0.012f * size;
            boolean moves = Math.abs(v.vUp) > moving || Math.abs(v.vRight) > moving || v.vFwd > moving;
            v.still = moves ? 0 : v.still + 1;
            switch (v.mode) {
                case 2 -> clip = (v.still < SETTLE ? BruteAction.CLIMB_CEILING : BruteAction.HANG_CEILING);
                // Mode 3 shows a clip only while rising faster than 0.02 per tick; otherwise the
                // clip is NONE and the pose blends out.
                case 3 -> clip = (dy > 0.02 ? BruteAction.CLIMB_WALL : BruteAction.NONE);
                case 4 -> clip = BruteAction.CLIMB_WALL_SIDE;
                default -> {
                    if (v.still >= SETTLE) {
                        clip = BruteAction.HANG_WALL;
                    } else {
                        // Sideways needs 20% more speed than vertical, which biases ties toward
                        // the upward clip.
                        clip = Math.abs(v.vRight) > Math.abs(v.vUp) * 1.2f
                                ? BruteAction.CLIMB_WALL_SIDE : BruteAction.CLIMB_WALL;
                    }
                    // Once hanging, the hang is held until the climber has been still for a tick
                    // again, so a small twitch does not restart a climb clip.
                    if (v.clip == BruteAction.HANG_WALL && v.still > 0) {
                        clip = BruteAction.HANG_WALL;
                    }
                }
            }
        } else if (v.leapStart >= 0) {
            // The leap length comes from the animation tick table when it holds an entry for the
            // clip, else 16 ticks, and is never below 1.
            float len = Math.max(1f, BruteSockets.TICKS.length > BruteAction.WALL_LEAP_OFF.ordinal()
                    ? BruteSockets.TICKS[BruteAction.WALL_LEAP_OFF.ordinal()] : 16f);
            if (now - v.leapStart <= len) {
                clip = BruteAction.WALL_LEAP_OFF;
                targetYaw = faceYaw(v.face);
            } else {
                v.leapStart = -1;
            }
        }
        // The animation position advances along the axis the clip plays on: sideways for side
        // climbs, forward on a ceiling, upward otherwise.
        v.pos += (clip == BruteAction.CLIMB_WALL_SIDE) ? dr
                : (clip == BruteAction.CLIMB_CEILING) ? df : du;
        if (clip != v.clip) {
            v.clip = clip;
            // A leap clip keeps its start at the leap stamp so the animation is not offset by
            // ticks spent before the clip was first picked.
            v.clipStart = clip == BruteAction.WALL_LEAP_OFF ? v.leapStart : now;
        }

        // Mode 3 without a rising clip does not hold the pose, so the weight falls back toward 0.
        boolean owns = (on && (v.mode != 3 || clip != BruteAction.NONE)) || clip != BruteAction.NONE;
        // The blend comes in faster than it leaves: full in 3 ticks at 0.34 each, out in 5 ticks
        // at 0.20 each.
        v.weight = owns ? Math.min(1f, v.weight + BLEND_IN) : Math.max(0f, v.weight - BLEND_OUT);
        v.yaw = rotLerp(v.yaw, owns ? targetYaw : bodyYaw, owns ? 0.30f : 0.45f);
        v.lean += (targetLean - v.lean) * 0.20f;
        float targetDrop = 0f;
        if (on && v.mode == 2) {
            float full = CEILING_DROP * (float) GammaClimb.size(e);
            // The drop is capped by free space below; at size 1 the full drop is 1.78, and a floor
            // 1.2 below gives a drop of 1.2.
            double floor = gap(e, e.getBoundingBox(), Direction.UP, full + 0.1);
            // A negative gap means no floor within reach, so the full drop is used.
            targetDrop = floor < 0 ? full : (float) Math.min(full, floor);
        }
        v.drop += (targetDrop - v.drop) * 0.30f;
    }

    /** Unit vector pointing into a surface with the given face. */
    static Vec3 into(Direction face) {
        return new Vec3(-face.getStepX(), -face.getStepY(), -face.getStepZ());
    }

    /** Body yaw that faces into the surface. */
    static float faceYaw(Direction face) {
        Vec3 f = into(face);
        return (float) Math.toDegrees(Math.atan2(-f.x, f.z));
    }

    /**
     * Lean angle from the wall distance in front of the low and the high part of the body;
     * 0 when either probe finds no wall.
     */
    private static float slant(LivingEntity e, Direction face) {
        AABB b = e.getBoundingBox();
        double h = b.getYsize();
        double low = gap(e, slab(b, b.minY + h * 0.1, b.minY + h * 0.3), face, 1.5);
        double high = gap(e, slab(b, b.maxY - h * 0.3, b.maxY - h * 0.1), face, 1.5);
        if (low < 0 || high < 0) {
            return 0f;
        }
        // Probe centers lie 0.6 of the height apart, so the angle comes from the difference in
        // wall distance over that span and is clamped to plus or minus MAX_LEAN.
        float a = (float) Math.toDegrees(Math.atan2(high - low, h * 0.6));
        return Mth.clamp(a, -MAX_LEAN, MAX_LEAN);
    }

    private static AABB slab(AABB b, double y0, double y1) {
        return new AABB(b.minX, y0, b.minZ, b.maxX, y1, b.maxZ);
    }

    private static double gap(LivingEntity e, AABB box, Direction face, double max) {
        Vec3 d = into(face).scale(max);
        Vec3 m = Entity.collideBoundingBox(e, d, box, e.level(), List.of());
        double g = m.length();
        // A move that is not shortened by collision, within 0.001, means nothing was hit and
        // returns -1.
        return g > max - 1.0e-3 ? -1.0 : g;
    }

    /** Interpolated blend weight of the climb pose. */
    public static float weight(Entity e, float partial) {
        View v = view(e);
        return v == null ? 0f : Mth.lerp(partial, v.weightO, v.weight);
    }

    /** Writes the climb clip into the animation input unless another action is playing. */
    public static void fill(BruteInput in, LivingEntity e, float partial) {
        View v = view(e);
        if (v == null || v.clip == BruteAction.NONE) {
            return;
        }
        BruteAction other = e instanceof Player p ? GammaActions.current(p) : BruteAction.NONE;
        // Another running action wins unless it is a leap or climb action, which the climb clip
        // may overlay.
        if (other != BruteAction.NONE && !leapish(other) && !climbish(other)) {
            return;
        }
        float head = Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot);
        float drawn = yaw(e, partial, Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot));
        // Head yaw is measured against the drawn body yaw, so the head stays within 85 degrees of
        // where the body turns.
        in.headYaw = Mth.clamp(Mth.wrapDegrees(head - drawn), -85f, 85f);
        // When the player's own action already plays the wall leap, only the head yaw is written
        // so that action is not replaced.
        if (v.clip == BruteAction.WALL_LEAP_OFF && other == BruteAction.WALL_LEAP_OFF) {
            return;
        }
        in.action = v.clip.ordinal();
        in.actionTicks = Math.max(0f, e.level().getGameTime() - v.clipStart + partial);
        in.actionIntensity = 1f;
        in.climbPos = (float) Mth.lerp(partial, v.posO, v.pos);
        // While climbing, ground, fall and gait inputs are zeroed so locomotion layers do not play
        // over the climb; a leap keeps them.
        if (v.clip != BruteAction.WALL_LEAP_OFF) {
            in.onGround = true;
            in.vy = 0f;
            in.speed = 0f;
            in.sprinting = false;
            in.crouching = false;
        }
    }

    private static boolean leapish(BruteAction a) {
        return a == BruteAction.LEAP_CHARGE || a == BruteAction.LEAP_AIR || a == BruteAction.LEAP_LAND;
    }

    private static boolean climbish(BruteAction a) {
        return a == BruteAction.CLIMB_WALL || a == BruteAction.CLIMB_WALL_SIDE
                || a == BruteAction.HANG_WALL || a == BruteAction.CLIMB_CEILING
                || a == BruteAction.HANG_CEILING || a == BruteAction.WALL_LEAP_OFF;
    }

    /**
     * Body yaw for a climber: the live body yaw while the blend weight is empty, otherwise
     * turned toward the view's yaw by the smoothed blend weight.
     */
    public static float yaw(Entity e, float partial, float bodyYaw) {
        View v = view(e);
        if (v == null) {
            return bodyYaw;
        }
        float w = Mth.lerp(partial, v.weightO, v.weight);
        if (w <= 0f) {
            return bodyYaw;
        }
        float y = Mth.rotLerp(partial, v.yawO, v.yaw);
        // The weight is eased with smoothstep so the turn starts and ends gently.
        return Mth.rotLerp(smooth(w), bodyYaw, y);
    }

    /** Applies the climb turn and either the ceiling drop or the wall offset and lean to the pose. */
    public static void pose(Player e, PoseStack pose, float partial) {
        View v = view(e);
        if (v == null) {
            return;
        }
        float w = smooth(Mth.lerp(partial, v.weightO, v.weight));
        if (w <= 0f) {
            return;
        }
        // Turn toward the climb yaw.
        float bodyYaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        float turn = Mth.wrapDegrees(yaw(e, partial, bodyYaw) - bodyYaw);
        if (Math.abs(turn) > 1.0e-3f) {
            pose.mulPose(Axis.YP.rotationDegrees(-turn));
        }
        float size = (float) GammaClimb.size(e);
        boolean ceiling = v.mode == 2 || v.clip == BruteAction.CLIMB_CEILING
                || v.clip == BruteAction.HANG_CEILING;
        if (ceiling) {
            // On a ceiling the whole pose only drops down; there is no lean.
            pose.translate(0f, -Mth.lerp(partial, v.dropO, v.drop) * w, 0f);
            return;
        }
        // Move toward the wall, then lean about the mid-body pivot.
        pose.translate(0f, 0f, 0.97f * size * w);
        float lean = Mth.lerp(partial, v.leanO, v.lean) * w;
        if (Math.abs(lean) > 0.01f) {
            float mid = 2.5920002f * size;
            // The lean rotates about a point 2.59 times size above the feet, not the origin, so
            // the body tilts about its middle.
            pose.translate(0f, mid, 0f);
            pose.mulPose(Axis.XP.rotationDegrees(-lean));
            pose.translate(0f, -mid, 0f);
        }
    }

    // ---- client-only presentation -------------------------------------------------------

    private static int clock;
    private static int joltStart;
    private static int joltTicks;
    private static float joltStrength;
    private static float joltSide;

    /** Grip effect for a handhold, alternating sides with the hold count. */
    public static void handholds(LivingEntity e, int holds) {
        View v = view(e);
        if (v == null || holds <= 0 || !v.on() || e.isSilent()) {
            return;
        }
        // Even hold counts grip on the right, odd ones on the left.
        grip(e, v, 0.45f, holds % 2 == 0 ? 1f : -1f);
    }

    /** Two grips when the entity first takes hold of a surface. */
    private static void grabbed(LivingEntity e, View v) {
        grip(e, v, 1f, 1f);
        grip(e, v, 0.6f, -1f);
    }

    /** Sound, dust and camera jolt where a hand meets the surface. */
    private static void grip(LivingEntity e, View v, float strength, float side) {
        Level level = e.level();
        RandomSource r = e.getRandom();
        AABB b = e.getBoundingBox();
        Vec3 into = into(v.face);
        Vec3 at;
        if (v.face == Direction.DOWN) {
            // The surface is overhead: contact is just above the head.
            float yaw = v.yaw * Mth.DEG_TO_RAD;
            Vec3 rightV = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
            at = new Vec3(e.getX(), b.maxY + 0.05, e.getZ()).add(rightV.scale(side * b.getXsize() * 0.25));
        } else {
            Vec3 right = new Vec3(-into.z, 0, into.x);
            double half = b.getXsize() * 0.5;
            at = new Vec3(e.getX(), b.minY + b.getYsize() * 0.86, e.getZ())
                    .add(into.scale(half + 0.05))
                    .add(right.scale(side * half * 0.55));
        }
        // The block is sampled 0.2 further into the surface than the contact point; air there
        // means no effects at all.
        BlockPos pos = BlockPos.containing(at.add(into.scale(0.2)));
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        // Size is floored at 0.5 so small climbers still get particles.
        float size = (float) Math.max(0.5, GammaClimb.size(e));
        SoundType sound = state.getSoundType(level, pos, e);
        level.playLocalSound(at.x, at.y, at.z, sound.getHitSound(), SoundSource.PLAYERS,
                (0.5f + 0.5f * strength) * sound.getVolume(),
                sound.getPitch() * (0.55f + 0.1f * r.nextFloat()), false);
        level.playLocalSound(at.x, at.y, at.z, SoundEvents.IRON_GOLEM_STEP, SoundSource.PLAYERS,
                0.25f + 0.45f * strength, 0.45f + 0.1f * r.nextFloat(), false);
        int n = (int) ((LowPerf.on() ? 3 : 8) * (0.5f + strength) * size);
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, state);
        Vec3 out = into.reverse();
        for (int i = 0; i < n; i++) {
            level.addParticle(dust,
                    at.x + (r.nextDouble() - 0.5) * 0.5,
                    at.y + (r.nextDouble() - 0.5) * 0.5,
                    at.z + (r.nextDouble() - 0.5) * 0.5,
                    out.x * 0.08 + (r.nextDouble() - 0.5) * 0.1,
                    out.y * 0.08 - 0.05,
                    out.z * 0.08 + (r.nextDouble() - 0.5) * 0.1);
        }
        // Only strong grips (0.9 and up, such as the first grab) add puffs.
        if (strength >= 0.9f && !LowPerf.on()) {
            for (int i = 0; i < 4; i++) {
                level.addParticle(ParticleTypes.POOF, at.x, at.y, at.z, out.x * 0.05, 0.02, out.z * 0.05);
            }
        }
        // Only the local player's own grips shake the camera; a newer jolt replaces the running
        // one.
        if (e == Minecraft.getInstance().player) {
            joltStart = clock;
            joltTicks = strength >= 0.9f ? 9 : 6;
            joltStrength = 0.25f + 0.55f * strength;
            joltSide = side;
        }
    }

    /** Landing effects when a mode 3 climb ends: step sounds, a ring of dust and a camera jolt. */
    private static void planted(LivingEntity e) {
        if (e.isSilent()) {
            return;
        }
        Level level = e.level();
        RandomSource r = e.getRandom();
        level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.IRON_GOLEM_STEP, SoundSource.PLAYERS,
                0.9f, 0.45f + 0.05f * r.nextFloat(), false);
        level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.WARDEN_STEP, SoundSource.PLAYERS,
                0.7f, 0.6f, false);
        BlockState ground = level.getBlockState(BlockPos.containing(e.getX(), e.getY() - 0.2, e.getZ()));
        if (!ground.isAir()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            int n = LowPerf.on() ? 5 : 14;
            double rad = e.getBbWidth() * 0.6;
            for (int i = 0; i < n; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                level.addParticle(dust, e.getX() + Math.cos(a) * rad, e.getY() + 0.1, e.getZ() + Math.sin(a) * rad,
                        Math.cos(a) * 0.15, 0.1 + r.nextDouble() * 0.1, Math.sin(a) * 0.15);
            }
        }
        if (e == Minecraft.getInstance().player) {
            joltStart = clock;
            joltTicks = 8;
            joltStrength = 0.6f;
            joltSide = 0f;
        }
    }

    /** Decaying shake of the view angles after a grip or landing. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (joltTicks <= 0) {
            return;
        }
        float t = (float) (clock - joltStart) + (float) event.getPartialTick();
        // An expired jolt clears itself here, so onAngles stays cheap until the next grip.
        if (t > joltTicks) {
            joltTicks = 0;
            return;
        }
        // The amplitude falls off with the square of the remaining time; halfway through it is a
        // quarter.
        float k = 1f - t / joltTicks;
        float amp = joltStrength * k * k * (LowPerf.on() ? 0.6f : 1f);
        event.setPitch(event.getPitch() + (Mth.sin(t * 2.2f) * 0.9f + 0.6f * k) * amp);
        event.setRoll(event.getRoll() + joltSide * 0.9f * amp);
    }

    private static float rotLerp(float from, float to, float k) {
        // Wrapping the difference takes the short way round: from 170 to -170 moves +20 degrees,
        // not -340.
        return from + Mth.wrapDegrees(to - from) * k;
    }

    private static float smooth(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    // ---- wiring -------------------------------------------------------------------------

    /** Mod-bus setup that registers the client hooks. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            GammaClimb.client = ClimbView::receive;
            GammaClimb.clientMode = ClimbView::mode;
            // The hook lists are filled on the main thread through enqueueWork; the sync callbacks
            // are set at once.
            event.enqueueWork(() -> {
                GammaFormClient.INPUT_HOOKS.add((p, in, partial) -> ClimbView.fill(in, p, partial));
                GammaFormClient.POSE_HOOKS.add(ClimbView::pose);
                ClimbClient.hook();
            });
        }
    }
}

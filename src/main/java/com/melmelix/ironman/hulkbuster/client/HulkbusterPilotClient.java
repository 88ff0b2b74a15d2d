package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client side of the Hulkbuster shell: the per-player pilot state (broadcast by
 * {@link HulkbusterNet}), the local pilot's input shaping, synthetic limb
 * swing, the foot-step thudding, camera jolts, and the swap of the player
 * model for the suit model.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HulkbusterPilotClient {

    /** A player's client-side shell state + synthesized animation clock. */
    public static final class State {
        public final int id;
        public boolean piloting;
        public float durability;
        public float max = 6000f;

        /** One-shot action currently playing (HulkbusterAction id) + its tick. */
        public int action;
        public float actionStart;
        /** Strength synced with the action. */
        public float strength = 1f;

        /** Body animation state. */
        public final HulkbusterAnimator anim = new HulkbusterAnimator();

        /** Smoothed-stride state + foot-step accumulator for this state. */
        double lastX, lastY, lastZ;
        boolean placed;
        float limbPos, limbPosO, speed;
        float vy;
        /** Foot plant tracking: previous stride phase for the plant detection,
         *  and the last sampled vertical speed (landing force). */
        float lastPhase, lastVy;
        boolean wasGround = true;
        /** Last tick this player was seen, and a footstep counter — states of
         *  players no longer present are evicted so the map can't keep growing. */
        long seen;
        int steps;
        /** Last yaw (turn-creak on that) and its cooldown. */
        float lastYaw = Float.NaN;
        int turnCd;

        /** Synced fly / boost / beam flags. */
        public boolean flying, boost, beam;
        float vx, vz;
        int flyLoopCd;

        State(int id) { this.id = id; }

        public boolean broken() { return piloting && durability <= 0f; }
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static int clock;

    /** Camera jolt impulse: start tick, length in ticks and strength. */
    private static int joltStart, joltTicks;
    private static float joltStrength;

    private HulkbusterPilotClient() {}

    // ===== state access ===================================================

    public static State state(Entity e) {
        return e == null ? null : STATES.get(e.getId());
    }

    public static State state(int entityId) {
        return STATES.get(entityId);
    }

    public static boolean piloting(Player p) {
        State st = state(p);
        return st != null && st.piloting;
    }

    /** The local pilot's own state while piloting, else null. */
    public static State own() {
        Minecraft mc = Minecraft.getInstance();
        State st = mc.player == null ? null : state(mc.player);
        return (st != null && st.piloting) ? st : null;
    }

    // ===== sync ============================================================

    /** Apply a full pilot-state snapshot for one entity and forward flight-mode
     *  transitions for the local pilot to the flight controller. */
    public static void receivePilot(HulkbusterNet.PilotPayload p) {
        // A payload can arrive before the entity is loaded, so the state is created on demand.
        State st = STATES.computeIfAbsent(p.entityId(), State::new);
        st.seen = clock;
        boolean was = st.piloting;
        st.piloting = p.piloting();
        st.durability = p.durability();
        st.max = p.max();
        // Records the previous flying flag before it changes, so the flight controller gets both
        // the old and the new mode.
        boolean flew = st.flying;
        // flag bits: 1 = flying, 2 = boost, 4 = beam
        st.flying = st.piloting && (p.flags() & 1) != 0;
        st.boost = st.flying && (p.flags() & 2) != 0;
        st.beam = st.piloting && (p.flags() & 4) != 0;
        if (!st.piloting) st.action = 0;
        else if (!was) st.placed = false; // fresh mount: re-seat the stride delta

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == p.entityId()) {
            HulkbusterFlightClient.flightChanged(st.flying, flew);
        }
    }

    /** Apply a one-shot action for one entity (synced by HulkbusterNet). */
    public static void receiveAction(HulkbusterNet.ActionPayload p) {
        State st = STATES.computeIfAbsent(p.entityId(), State::new);
        st.seen = clock;
        st.action = p.action();
        st.strength = p.strength();
        // actionStart is compared against the entity's tickCount; the local
        // counter is only a fallback when the entity isn't loaded.
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(p.entityId());
        // Using tickCount keeps the start on the same clock that current() and fill() compare
        // against.
        st.actionStart = e == null ? clock : e.tickCount;
    }

    /** The action currently playing: a completed non-looping one-shot reverts
     *  to NONE so the rig returns to rest instead of freezing on its last pose. */
    public static HulkbusterAction current(State st, Entity e) {
        // Non-looping actions end one tick after their length, counted in ticks at 20 per second.
        // Without an entity the stored action is returned as is.
        HulkbusterAction a = HulkbusterAction.of(st.action);
        if (a != HulkbusterAction.NONE && !a.loop && e != null
                && e.tickCount - st.actionStart > a.seconds * 20f + 1f) {
            return HulkbusterAction.NONE;
        }
        return a;
    }

    /** The local pilot's currently-playing action flags, else 0. */
    public static int ownFlags() {
        Minecraft mc = Minecraft.getInstance();
        State st = own();
        return st != null && mc.player != null ? current(st, mc.player).flags : 0;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onInput(net.neoforged.neoforge.client.event.MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() != mc.player) return;
        int flags = ownFlags();
        if (flags == 0) return;
        net.minecraft.client.player.Input input = event.getInput();
        // Flag bits 1 and 4 freeze movement and jumping entirely. Bit 2 alone slows movement to
        // 35% and blocks jumping.
        if ((flags & 5) != 0) {
            input.forwardImpulse = 0;
            input.leftImpulse = 0;
            input.right = input.left = input.down = input.up = false;
            input.jumping = false;
        } else if ((flags & 2) != 0) {
            input.forwardImpulse *= 0.35f;
            input.leftImpulse *= 0.35f;
            input.jumping = false;
        }
        // Sprinting is cancelled whenever any action flag is set.
        if (mc.player.isSprinting()) mc.player.setSprinting(false);
    }

    /** Effective rig clock for animation: the vanilla age plus the partial. */
    private static float age(Entity e, float partial) {
        return e.tickCount + partial;
    }

    // ===== ticking: motion, momentum, feel, step audio-visuals =============

    @SubscribeEvent
    public static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        clock++;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        boolean paused = mc.isPaused();
        if (!paused) {
            tickCamera(mc);
            HulkbusterFlightClient.tick(mc);
        }
        // Camera and flight still tick when no states exist, but nothing ticks while paused.
        if (STATES.isEmpty() || level == null || paused) return;
        Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            State st = it.next();
            Entity e = level.getEntity(st.id);
            if (!(e instanceof Player p)) {
                // Keep a piloting state for a short while after its player
                // disappears; evict it once it's clearly gone.
                if (st.piloting && clock - st.seen <= 60) continue;
                it.remove();
                continue;
            }
            // Refreshed while the player is loaded, so the 60-tick grace counts from when it was
            // last seen.
            st.seen = clock;
            if (!st.piloting) continue;

            // actual motion this tick
            double dx = p.getX() - st.lastX;
            double dy = p.getY() - st.lastY;
            double dz = p.getZ() - st.lastZ;
            // On the first tick of a mount, only the position is seeded. This stops the distance
            // since the last piloting session from counting as movement.
            if (!st.placed) { st.placed = true; dx = dy = dz = 0; }
            float moved = (float) Math.sqrt(dx * dx + dz * dz);
            // Jumps of more than 4 blocks in a tick are dropped, so they don't advance the stride
            // or fire a burst of footfalls.
            if (moved > 4f) { moved = 0; dy = 0; } // teleport / respawn: no step burst
            st.lastX = p.getX(); st.lastY = p.getY(); st.lastZ = p.getZ();

            st.limbPosO = st.limbPos;
            // Limb swing runs off the horizontal distance travelled.
            st.limbPos += moved;
            // Moves halfway toward the new distance each tick, an exponential average.
            st.speed += (moved - st.speed) * 0.5f; // smoothed: no idle jitter
            st.vy = (float) dy;
            st.vx = moved > 0 ? (float) dx : 0; // world-XZ horizontal velocity
            st.vz = moved > 0 ? (float) dz : 0;

            // Sprint kicks dust out of the ground where it walks.
            if (p.onGround() && p.isSprinting() && st.speed > 0.16f
                    && !com.melmelix.client.LowPerf.on()) {
                BlockPos below = BlockPos.containing(p.getX(), p.getY() - 0.3, p.getZ());
                BlockState ground = level.getBlockState(below);
                if (!ground.isAir()) {
                    for (int i = 0; i < 3; i++) {
                        level.addParticle(new net.minecraft.core.particles.BlockParticleOption(
                                        net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                                p.getX() - dx * 2 + (level.random.nextDouble() - 0.5) * 1.6,
                                p.getY() + 0.1,
                                p.getZ() - dz * 2 + (level.random.nextDouble() - 0.5) * 1.6,
                                -dx * 0.5, 0.12 + level.random.nextDouble() * 0.1, -dz * 0.5);
                    }
                    // an intermittent smoke wisp behind the sprint, not a steady plume
                    if (clock % 3 == 0) {
                        level.addParticle(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                p.getX() - dx * 3, p.getY() + 0.2, p.getZ() - dz * 3, 0, 0.03, 0);
                    }
                }
            }

            // Flight loop sound, repeated every 14 ticks while flying.
            if (st.flying) {
                if (--st.flyLoopCd <= 0) {
                    st.flyLoopCd = 14;
                    if (!p.isSilent()) {
                        HulkbusterSounds.local(level, p.getX(), p.getY() + 1.0, p.getZ(),
                                HulkbusterSounds.Cue.FLY_LOOP, Math.min(1f, st.speed * 1.5f));
                    }
                }
            } else {
                st.flyLoopCd = 0;
            }

            // The local pilot's flight momentum is handled by HulkbusterFlightClient.
            if (p == mc.player) {
                HulkbusterFlightClient.momentum(mc.player, st);
            }

            // Foot plants: the stride phase advances by moved/stride, and a
            // plant fires when the phase crosses 0.28 or 0.78.
            if (p.onGround() && st.speed > 0.012f) {
                float runW = net.minecraft.util.Mth.clamp(
                        (st.speed - 0.13f) / 0.08f, 0f, 1f);
                float sprintW = p.isSprinting() && st.speed > 0.16f ? 1f : 0f;
                // Stride length in blocks per full cycle: 3.6 walking, up to 5.6 at a full run,
                // 7.4 sprinting. For example, moving 0.2 blocks a tick at a 3.6 stride advances
                // the phase by about 0.056.
                float stride = 3.6f + 2.0f * runW + 1.8000002f * sprintW;
                float phase = st.lastPhase + moved / stride;
                // Keeps the phase in [0, 1) so it can be compared against the plant points.
                phase -= (float) Math.floor(phase);
                // Checks both plant points each tick, so a walk cycle gives two footfalls. A
                // crossing counts only when the signed distance to the plant goes from negative to
                // non-negative within 0.4 of a cycle; the 0.4 limit keeps the ±0.5 wrap seam from
                // reading as a crossing.
                for (float plant : new float[] { 0.78f, 0.28f }) {
                    float a = wrap(st.lastPhase - plant);
                    float b = wrap(phase - plant);
                    if (a < 0f && b >= 0f && b - a < 0.4f) {
                        footfall(level, p, st, runW + sprintW);
                    }
                }
                st.lastPhase = phase;
            }
            // Called every tick, whether or not a footfall fired.
            st.anim.consumeFootfalls();

            // Landing: back on the ground after falling fast. Force scales
            // with the fall speed on impact.
            if (p.onGround() && !st.wasGround && st.lastVy < -0.25f) {
                landing(level, p, net.minecraft.util.Mth.clamp((-st.lastVy - 0.2f) / 1.4f, 0.25f, 1f));
            }
            if (!p.onGround() && st.wasGround && st.vy > 0.12f && !p.isSilent()) {
                HulkbusterSounds.local(level, p.getX(), p.getY() + 1.0, p.getZ(),
                        HulkbusterSounds.Cue.TAKEOFF, 0.5f);
            }
            // Turn creak while standing still.
            float yaw = p.getYRot();
            if (st.turnCd > 0) st.turnCd--;
            // lastYaw starts as NaN, so there is no creak on the first tick. The 12-tick cooldown
            // spaces out creaks while turning.
            if (!Float.isNaN(st.lastYaw) && p.onGround() && st.speed < 0.02f && st.turnCd == 0
                    && !p.isSilent() && Math.abs(net.minecraft.util.Mth.wrapDegrees(yaw - st.lastYaw)) > 6f) {
                st.turnCd = 12;
                HulkbusterSounds.local(level, p.getX(), p.getY() + 1.5, p.getZ(),
                        HulkbusterSounds.Cue.TURN, 0.3f);
            }
            st.lastYaw = yaw;
            st.wasGround = p.onGround();
            st.lastVy = st.vy;
        }
    }

    /** Phase difference wrapped to ±0.5. */
    private static float wrap(float d) {
        // Reduces to [0, 1) first, so any input maps into (-0.5, 0.5]. For example, -0.9 becomes
        // 0.1, and 0.7 becomes -0.3.
        d -= (float) Math.floor(d);
        return d > 0.5f ? d - 1f : d;
    }

    /** One foot planted: stomp sound at the feet + dust spray, scaled by run
     *  and sprint. Also jolts the camera — sprinting more. */
    private static void footfall(ClientLevel level, Player p, State st, float strength) {
        if (p.isSilent()) return;
        float run = Math.min(1f, strength);
        // strength is runW plus sprintW, from 0 to 2. The part above 1 is the sprint share, for
        // example 2.0 gives run 1 and sprint 1.
        float sprint = net.minecraft.util.Mth.clamp(strength - 1f, 0f, 1f); // 0..1 beyond a run
        HulkbusterSounds.local(level, p.getX(), p.getY(), p.getZ(),
                sprint > 0.5f ? HulkbusterSounds.Cue.SPRINT_STEP : HulkbusterSounds.Cue.STEP, run);
        // servo whirr on every other step
        if ((st.steps++ & 1) == 0) {
            HulkbusterSounds.local(level, p.getX(), p.getY() + 1.2, p.getZ(),
                    HulkbusterSounds.Cue.STEP_SERVO, run);
        }
        // Dust is the expensive half of a stride — skip it in low-performance mode.
        if (!com.melmelix.client.LowPerf.on()) {
            BlockPos below = BlockPos.containing(p.getX(), p.getY() - 0.3, p.getZ());
            BlockState ground = level.getBlockState(below);
            if (!ground.isAir()) {
                // sprint throws a wider, higher spray
                for (int i = 0; i < 4 + (int) (run * 6) + (int) (sprint * 10); i++) {
                    double r = 1.8 + sprint * 1.2;
                    level.addParticle(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                            p.getX() + (level.random.nextDouble() - 0.5) * r, p.getY() + 0.05,
                            p.getZ() + (level.random.nextDouble() - 0.5) * r,
                            0, 0.08 + sprint * 0.12, 0);
                }
            }
        }
        HbFeelClient.footfall(level, p, run, sprint);
        // Camera jolt: the local pilot's own footfalls, or another pilot's
        // nearby, falling off with distance.
        Minecraft mc = Minecraft.getInstance();
        if (p == mc.player) {
            jolt(6, 0.05f + 0.04f * run + 0.14f * sprint);
        } else if (mc.player != null && mc.player.distanceToSqr(p) < 100.0 + 200.0 * sprint) {
            float d = (float) Math.sqrt(mc.player.distanceToSqr(p));
            jolt(6, (0.04f + 0.12f * sprint) * (1f - d / (10f + 7f * sprint)));
        }
    }

    /** Touchdown: landing sound (plus an explosion thud on hard impacts) and
     *  a dust burst, scaled by the impact force. */
    private static void landing(ClientLevel level, Player p, float k) {
        if (!p.isSilent()) {
            HulkbusterSounds.local(level, p.getX(), p.getY(), p.getZ(),
                    HulkbusterSounds.Cue.LAND, k);
            if (k > 0.7f) {
                level.playLocalSound(p.getX(), p.getY(), p.getZ(),
                        net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.4f * k, 0.5f, false);
            }
        }
        BlockPos below = BlockPos.containing(p.getX(), p.getY() - 0.3, p.getZ());
        BlockState ground = level.getBlockState(below);
        if (!ground.isAir() && !com.melmelix.client.LowPerf.on()) {
            for (int i = 0; i < 16 + (int) (k * 24); i++) {
                double ang = level.random.nextDouble() * Math.PI * 2;
                double r = 0.6 + level.random.nextDouble() * 1.4 * k;
                level.addParticle(new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                        p.getX() + Math.cos(ang) * r, p.getY() + 0.1, p.getZ() + Math.sin(ang) * r,
                        Math.cos(ang) * 0.15, 0.2, Math.sin(ang) * 0.15);
            }
        }
        HbFeelClient.landed(level, p, k);
        // Camera jolt: full for the local pilot, by proximity for others.
        Minecraft mc = Minecraft.getInstance();
        if (p == mc.player) {
            // For example, k = 1 gives 14 ticks at strength 1.2.
            jolt(8 + (int) (6 * k), 0.4f + 0.8f * k);
        } else if (mc.player != null) {
            jolt(net.minecraft.world.phys.Vec3.atBottomCenterOf(p.blockPosition()),
                    0.6f * k, 12);
        }
    }

    /** Camera jolt entry: punch the frame with {@code strength} for
     *  {@code length} ticks; concurrent jolts take the stronger remainder. */
    public static void jolt(int length, float strength) {
        // Strength still left in the running jolt, fading linearly over its length. For example,
        // strength 1.0 over 10 ticks gives 0.4 left at 6 ticks in. Taking the max means a weak
        // jolt never cuts a strong one short.
        float left = joltTicks <= 0 ? 0
                : joltStrength * net.minecraft.util.Mth.clamp(
                1f - (float) (clock - joltStart) / joltTicks, 0f, 1f);
        joltStrength = Math.max(strength, left);
        // The remaining length is measured from now, because joltStart is reset below. A shorter
        // new jolt therefore never trims the running one.
        joltTicks = Math.max(length, joltTicks <= 0 ? 0
                : joltTicks - (clock - joltStart));
        joltStart = clock;
    }

    /** Jolt by proximity to {@code at} — camera with falloff to {@code range}. */
    public static void jolt(net.minecraft.world.phys.Vec3 at, float strength, double range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        double d = Math.sqrt(mc.player.distanceToSqr(at));
        if (d > range) return;
        // Linear falloff: full strength at distance 0, zero at range. Closer sources also last
        // longer, from 6 up to 14 ticks.
        float k = (float) (1.0 - d / range);
        jolt(6 + (int) (8 * k), strength * k);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onAngles(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles event) {
        if (joltTicks <= 0) return;
        // Ticks elapsed plus the partial tick, so the shake moves smoothly between client ticks.
        float t = (clock - joltStart) + (float) event.getPartialTick();
        // Past its end the jolt is cleared here, so later frames return early.
        if (t > joltTicks) { joltTicks = 0; return; }
        float k = 1f - t / joltTicks;
        // Smoothstep of the remaining fraction: 1 at the start, easing to 0 with zero slope at the
        // end, so the camera settles without a snap.
        float ease = k * k * (3f - 2f * k); // smoothstep falloff
        // Scaled down in low-performance mode and by the camera-shake setting.
        float amp = joltStrength * ease * (com.melmelix.client.LowPerf.on() ? 0.6f : 1f)
                * (float) com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig
                .get(com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig.CAMERA_SHAKE);
        event.setPitch(event.getPitch() + (net.minecraft.util.Mth.sin(t * 2.2f) * 1.2f + 0.6f * k) * amp);
        event.setRoll(event.getRoll() + net.minecraft.util.Mth.sin(t * 2.9f + 1.1f) * 0.5f * amp);
    }

    // ----- camera smoothing on scale changes ------------------------------
    // When the player's scale snaps, the zoom factor is adjusted to hold the
    // framing and then eased back to 1, and the eye height is eased from the
    // previous camera eye to the new one.

    private static float eyeSmooth = Float.NaN, eyePrev = Float.NaN;
    private static float zoomK = 1f, zoomPrev = 1f;
    private static boolean eyeEasing;
    private static float camEye = Float.NaN;

    /** Advance the zoom and eye-height springs one tick. */
    private static void tickCamera(Minecraft mc) {
        if (mc.player == null) {
            lastScale = Float.NaN; camEye = Float.NaN;
            eyePrev = eyeSmooth = Float.NaN; eyeEasing = false;
            zoomK = zoomPrev = 1f;
            return;
        }
        float eye = mc.player.getEyeHeight(); // scaled eye above the bbox origin
        float scale = mc.player.getScale();
        float want = 1f;
        if (Float.isNaN(lastScale)) lastScale = scale;
        // Smaller drifts are not treated as a snap, so gradual scaling keeps zoomK at 1.
        if (Math.abs(scale - lastScale) > 0.05f) { // scale snapped
            // For example, growing from scale 1 to 2 sets zoomK to 0.5, so the detached camera
            // distance first stays where it was and then eases back toward 1 at 18% per tick.
            zoomK *= lastScale / scale;            // hold the framing...
            lastScale = scale;
            // ...and ease the eye height from where the camera was.
            if (!eyeEasing) eyeSmooth = Float.isNaN(camEye) ? eye : camEye;
            eyeEasing = true;
        }
        zoomPrev = zoomK;
        zoomK += (want - zoomK) * 0.18f;

        // The eye spring runs only while easing; once settled the camera
        // uses the vanilla eye again.
        if (eyeEasing) {
            // A jump of more than 3 blocks, or a missing start point, snaps straight to the
            // target.
            if (Float.isNaN(eyeSmooth) || Math.abs(eye - eyeSmooth) > 3f) {
                eyeSmooth = eye; // a large jump: settle, don't traverse the gap
            }
            eyePrev = eyeSmooth;
            eyeSmooth += (eye - eyeSmooth) * 0.18f;
            // Stops once the per-tick step drops under 0.002. After that cameraOffset returns null
            // and the vanilla eye is used.
            if (Math.abs(eye - eyePrev) < 0.002f) eyeEasing = false;
        }
    }

    private static float lastScale = Float.NaN;

    /** The adjusted camera position for the local player, or null when
     *  untouched: the eye is shifted by the eased eye height minus the vanilla
     *  eye, and in detached views the camera distance is also scaled by the
     *  zoom factor around the eye. */
    public static net.minecraft.world.phys.Vec3 cameraOffset(net.minecraft.world.entity.Entity entity,
                                                            float partial, boolean detached,
                                                            net.minecraft.world.phys.Vec3 pos,
                                                            float vanillaEye) {
        Minecraft mc = Minecraft.getInstance();
        if (entity != mc.player) return null;
        // Recorded every frame, even when no offset is returned, so the next scale snap knows
        // where the camera was.
        camEye = vanillaEye; // start point for the next eye easing
        float dy = eyeEasing && !Float.isNaN(eyeSmooth)
                ? net.minecraft.util.Mth.lerp(partial, eyePrev, eyeSmooth) - vanillaEye : 0f;
        float zk = net.minecraft.util.Mth.lerp(partial, zoomPrev, zoomK);
        // Returning null leaves the vanilla camera position unchanged.
        if (Math.abs(dy) < 0.002f && Math.abs(zk - 1f) < 0.002f) return null; // quiescent
        net.minecraft.world.phys.Vec3 out = pos.add(0, dy, 0);
        if (detached && Math.abs(zk - 1f) >= 0.002f) {
            net.minecraft.world.phys.Vec3 eyePos =
                    entity.getPosition(partial).add(0, vanillaEye + dy, 0);
            // Scales the eye-to-camera vector by zk, so the camera moves toward or away from the
            // eye along its current line.
            out = eyePos.add(out.subtract(eyePos).scale(zk));
        }
        return out;
    }

    // ===== rendering: swap the player model for the suit ==================

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears all shell states and any running jolt, so nothing carries over to the next world.
        STATES.clear();
        joltTicks = 0;
    }

    /** Fill the body-rig input from a synced state. */
    static void fill(HulkbusterAnimator.Input in, Player p, State st, float partial) {
        in.ageTicks = age(p, partial);
        in.limbPos = net.minecraft.util.Mth.lerp(partial, st.limbPosO, st.limbPos);
        in.speed = st.speed;
        in.onGround = p.onGround();
        in.crouching = p.isCrouching();
        in.sprinting = p.isSprinting();
        in.vy = st.vy;
        in.attack = p.getAttackAnim(partial);
        in.hurtTime = p.hurtTime;
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot);
        in.bodyYaw = bodyYaw;
        // head yaw relative to the body
        in.headYaw = net.minecraft.util.Mth.wrapDegrees(
                net.minecraft.util.Mth.rotLerp(partial, p.yHeadRotO, p.yHeadRot) - bodyYaw);
        in.headPitch = net.minecraft.util.Mth.lerp(partial, p.xRotO, p.getXRot());
        // Consume a finished one-shot so the rig returns to rest on its own.
        HulkbusterAction a = HulkbusterAction.of(st.action);
        // Runs two ticks past the action's length, one later than current(). This lets current()
        // report NONE before the stored action is cleared here.
        if (a != HulkbusterAction.NONE && !a.loop
                && age(p, partial) - st.actionStart > a.seconds * 20f + 2f) {
            st.action = 0;
            a = HulkbusterAction.NONE;
        }
        // A broken suit always shows the OFFLINE action.
        if (st.broken()) a = HulkbusterAction.OFFLINE;
        in.action = a.ordinal();
        in.actionTicks = Math.max(0f, age(p, partial) - st.actionStart);
        in.strength = st.strength;
        in.flying = st.flying;
        // synced boost, or the local pilot's live boost
        in.boost = st.boost || (p == net.minecraft.client.Minecraft.getInstance().player
                && com.melmelix.ironman.hulkbuster.client.HulkbusterFlightClient.boosting());
        // World velocity into the animated body frame (forward / side).
        float yaw = (Float.isNaN(st.anim.bodyYaw) ? bodyYaw : st.anim.bodyYaw)
                * net.minecraft.util.Mth.DEG_TO_RAD;
        float fx = -net.minecraft.util.Mth.sin(yaw), fz = net.minecraft.util.Mth.cos(yaw);
        in.velFwd = st.vx * fx + st.vz * fz;
        // Projects world XZ velocity onto the body's forward (-sin, cos) and right axes.
        in.velSide = st.vx * fz - st.vz * fx;
    }

    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onRenderPlayer(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        if (STATES.isEmpty() || event.isCanceled()) return;
        Player player = event.getEntity();
        State st = state(player);
        if (st == null || !st.piloting) return;

        // Cancelled before the invisibility check, so an invisible pilot draws neither the player
        // model nor the suit.
        event.setCanceled(true);
        Minecraft mc = Minecraft.getInstance();
        // The vanilla render is cancelled above, so honour invisibility by
        // drawing nothing.
        if (mc.player != null && player.isInvisibleTo(mc.player)) return;
        float partial = event.getPartialTick();
        HulkbusterAnimator.Input in = new HulkbusterAnimator.Input();
        fill(in, player, st, partial);
        st.anim.update(in);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        float bodyYaw = st.anim.bodyYaw;
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f - bodyYaw));
        // Death is a 90° topple onto the side.
        if (player.deathTime > 0) {
            // Reaches the full 90° once f reaches 1, at about 13.5 ticks after death. The square
            // root makes it fall fast at first.
            float f = ((float) player.deathTime + partial - 1f) / 20f * 1.6f;
            pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(
                    Math.min(1f, net.minecraft.util.Mth.sqrt(f)) * 90f));
        }
        int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer
                .getOverlayCoords(player, 0F);
        HulkbusterDraw.render(pose, event.getMultiBufferSource(), event.getPackedLight(),
                overlay, st.anim, 1f, !st.broken());
        pose.popPose();
    }

    /** Suppress the first-person hand while piloting. */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onRenderHand(net.neoforged.neoforge.client.event.RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !event.isCanceled() && piloting(mc.player)) {
            event.setCanceled(true);
        }
    }
}

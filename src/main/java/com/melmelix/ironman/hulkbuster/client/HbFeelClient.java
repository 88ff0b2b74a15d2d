package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.client.FovGuard;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.hulkbuster.HbControlNet;
import com.melmelix.ironman.hulkbuster.HbOverdrive;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.moves.HbFeelSounds;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client feel: FOV kick and camera roll while boosting, impact stops with a
 * camera punch, overdrive FX, thruster kicks, the beam sound loop, the
 * landing thud and the shared footfall FX.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbFeelClient {

    /** Extra FOV widen factor at full kick. */
    private static final float KICK = 0.22f;
    private static final float IN = 0.12f;   // ease-in rate
    private static final float OUT = 0.08f;  // release rate

    private static float kick, kickO;

    private static final Map<Integer, BeamLoop> LOOPS = new HashMap<>();
    private static final RandomSource RNG = RandomSource.create();
    private static final float[] STEAM = {0.86f, 0.88f, 0.9f};

    /** Client-side smear state for one stop. */
    private static final class Stop {
        float from;      // pilot tick time the stop arrived
        float base;      // actionStart before this stop panned it
        float applied;   // this stop's current pan contribution
        int ticks;
        int action;
    }

    private static final Map<Integer, Stop> STOPS = new HashMap<>();
    private static final float PUNCH = 0.045f;
    private static float punch, punchO;
    // Per pilot: {last vx, last vy, last vz, cooldown}
    private static final Map<Integer, double[]> THRUST = new HashMap<>();
    private static int clock;

    static {
        HbControlNet.stop = HbFeelClient::onStop;
        HbControlNet.pressure = HbFeelClient::onPressure;
    }

    private HbFeelClient() {}

    /** Smeared stops: pan the pose's action start so the animation holds and
     *  then returns over the stop span, and add a camera punch and jolt for
     *  nearby viewers. Re-stops of the same action keep a stable base. */
    private static void onStop(HbControlNet.StopPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(p.pilotId());
        HulkbusterPilotClient.State st = HulkbusterPilotClient.state(p.pilotId());
        if (e != null && st != null && st.piloting && st.action != 0) {
            Stop old = STOPS.get(p.pilotId());
            Stop s = new Stop();
            s.from = e.tickCount + mc.getTimer().getGameTimeDeltaPartialTick(false);
            // Restore the un-panned phase first so re-stops measure a stable base.
            s.base = (old != null && old.action == st.action)
                    ? st.actionStart - old.applied
                    : st.actionStart;
            s.applied = (old != null && old.action == st.action) ? old.applied : 0f;
            // Stop span is clamped to 1..6 ticks, so a stop never lasts more than about 18 ticks
            // before it is released.
            s.ticks = Mth.clamp(p.ticks(), 1, 6);
            s.action = st.action;
            STOPS.put(p.pilotId(), s);
        }

        // Camera punch: full strength for the pilot, linear falloff to 20 blocks
        // for other viewers.
        if (mc.player == null) return;
        double d = Math.sqrt(mc.player.distanceToSqr(p.x(), p.y(), p.z()));
        boolean own = mc.player.getId() == p.pilotId();
        // Example: a viewer 5 blocks away gets k = 0.75; at 20 blocks or more k is 0 and nothing
        // is applied.
        float k = own ? 1f : (float) Math.max(0.0, 1.0 - d / 20.0);
        if (k > 0) {
            float amp = (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.CAMERA_SHAKE);
            // Max keeps a weaker stop from cutting short a stronger punch already decaying; the
            // result never exceeds 1.
            punch = Math.max(punch, Math.min(1f, (0.35f + 0.65f * p.strength()) * k * amp));
            HulkbusterPilotClient.jolt(p.ticks() + 5,
                    (0.25f + 0.75f * p.strength()) * k * (own ? 1f : 0.7f));
        }
    }

    /** Pan at partial-tick rate so the smear animates smoothly between ticks:
     *  linear out over `ticks`, then a return at half speed. */
    private static float offset(Stop s, float now) {
        float t = now - s.from;
        if (t <= 0) return 0f;
        // While t < ticks the pan equals elapsed time, so the pose's clock stands still;
        // afterwards it shrinks at half speed, reaching zero at t = 3 * ticks.
        if (t < s.ticks) return t;
        return Math.max(0f, s.ticks - (t - s.ticks) * 0.5f);
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        if (STOPS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { STOPS.clear(); return; }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Iterator<Map.Entry<Integer, Stop>> it = STOPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Stop> en = it.next();
            Stop s = en.getValue();
            Entity e = mc.level.getEntity(en.getKey());
            HulkbusterPilotClient.State st = HulkbusterPilotClient.state(en.getKey());
            // Drop the stop if the pilot is gone or the animator moved past our base
            // (a fresh action play).
            if (e == null || st == null || st.action != s.action
                    || Math.abs(st.actionStart - (s.base + s.applied)) > 0.01f) {
                it.remove();
                continue;
            }
            float now = e.tickCount + partial;
            float off = offset(s, now);
            s.applied = off;
            st.actionStart = s.base + off;
            // Offset hits zero at 3 * ticks; the extra half tick lets the last frame land exactly
            // on base before the stop is dropped.
            if (now - s.from > s.ticks * 3f + 0.5f) {
                st.actionStart = s.base;
                it.remove();
            }
        }
    }

    /** Server push: one suit's current overdrive state. */
    private static void onPressure(HbControlNet.PressurePayload p) {
        HbOverdrive.CLIENT.put(p.entityId(),
                new float[]{p.pressure(), p.flags(), p.ticksLeft(), p.clash(), clock});
        HulkbusterPilotClient.State st = HulkbusterPilotClient.state(p.entityId());
        if (st != null && st.action == HulkbusterAction.CLAMP_CLASH.ordinal()) {
            st.strength = p.clash(); // spark sizes follow the accumulated clash
        }
    }

    /** {pressure, flags(1=overdrive,2=finisher), ticksLeft, clash, seenClock}; null if unknown. */
    public static float[] pressure(Entity e) {
        return e == null ? null : HbOverdrive.CLIENT.get(e.getId());
    }

    /** Overdrive look: a thin vent curl while ready; steam vents, a back
     *  exhaust plume and fist sparks while active. */
    private static void overdriveFx(ClientLevel level, Player p, float[] c) {
        int flags = (int) c[1];
        boolean active = (flags & 1) != 0;
        // Ready means not active with pressure at or above 0.6; below that and not active nothing
        // is emitted.
        boolean ready = !active && c[0] >= 0.6f; // armed again and steaming
        if (!active && !ready) return;
        if (p.isInvisible()) return; // invisible pilots emit nothing
        float yaw = p.yBodyRot * (float) (Math.PI / 180.0);
        Vec3 fwd = new Vec3(-net.minecraft.util.Mth.sin(yaw), 0.0,
                net.minecraft.util.Mth.cos(yaw));
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 feet = p.position();
        if (ready) {
            // The ready idle stays quiet: one thin vent curl every 14 ticks.
            if ((p.tickCount + p.getId()) % 14 == 0 && !LowPerf.on()) {
                Vec3 at = feet.add(right.scale(RNG.nextBoolean() ? 1.45 : -1.45))
                        .add(0.0, 4.0, 0.0).add(fwd.scale(-0.5));
                HbFxClient.puff(level, at, new Vec3(0.0, 0.07, 0.0), 0.4f, 0.06f, 18, STEAM, 0.35f, 0.01f);
            }
            return;
        }
        // Active: steam rising out of both shoulder vents.
        if (p.tickCount % 3 == 0) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 at = feet.add(right.scale(side * 1.45)).add(0.0, 4.0, 0.0)
                        .add(fwd.scale(-0.5));
                int n = HbFxClient.count(at, 1.4f, 1);
                for (int i = 0; i < n; i++) {
                    HbFxClient.puff(level, at,
                            right.scale(side * 0.07)
                                    .add(0.0, 0.2 + RNG.nextDouble() * 0.1, 0.0)
                                    .add(fwd.scale(-0.05)),
                            0.45f + RNG.nextFloat() * 0.3f, 0.09f, 14 + RNG.nextInt(10), STEAM, 0.45f, 0.012f);
                }
            }
        }
        if (p.tickCount % 5 == 0 && !LowPerf.on()) {
            // Exhaust plume off the back.
            Vec3 back = feet.add(fwd.scale(-1.1)).add(0.0, 3.2, 0.0);
            HbFxClient.puff(level, back, fwd.scale(-0.16).add(0.0, 0.08, 0.0), 0.5f, 0.1f, 16, STEAM, 0.4f, 0.01f);
            // Hot sparks leaking from the fists — the suit visibly straining.
            for (int hand = 0; hand < 2; hand++) {
                Vec3 fist = HbHands.point(p, hand == 0 ? 0 : 1, 1f);
                if (fist == null || RNG.nextInt(2) != 0) continue;
                HbFxClient.spark(fist.add(0.0, 0.3, 0.0),
                        new Vec3((RNG.nextDouble() - 0.5) * 0.2, 0.05 + RNG.nextDouble() * 0.15,
                                (RNG.nextDouble() - 0.5) * 0.2),
                        8 + RNG.nextInt(8), 0.03f, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.03f);
            }
        }
    }

    /** Glow while overdrive is active: core flare and hand flares, gated on the
     *  overdrive flag so it never outlives the state. */
    private static void overdriveGlow(Player p) {
        // putIfAbsent returns non-null when a loop already runs for this pilot, so each pilot gets
        // at most one glow loop until it prunes itself.
        if (GLOWING.putIfAbsent(p.getId(), Boolean.TRUE) != null) return; // one loop per pilot
        int id = p.getId();
        HbFxClient.glow((vc, m, cam, age, em) -> {
            float[] c = HbOverdrive.CLIENT.get(id);
            // The age cap of 380 ends the loop even if no deactivating push arrives; returning
            // false also releases the GLOWING slot so a later activation can start a new loop.
            if (p.isRemoved() || c == null || ((int) c[1] & 1) == 0 || age > 380f) {
                GLOWING.remove(id);
                return false; // prune once deactivated
            }
            float partial = HbHands.partial();
            // Fade in with age and out over the last 30 ticks of the window.
            float in = net.minecraft.util.Mth.clamp(age / 8f, 0f, 1f);
            // c[2] is ticksLeft, so brightness drops toward 45% over the final 30 ticks.
            float out = net.minecraft.util.Mth.clamp(c[2] / 30f, 0f, 1f);
            float pulse = 0.82f + 0.18f * net.minecraft.util.Mth.sin(age * 0.55f);
            float k = in * (0.45f + 0.55f * out) * pulse;
            // Flicker near expiry.
            if (c[2] < 30f && (((int) (age * 0.9f)) & 1) == 0) k *= 0.55f;
            Vec3 core = HbHands.point(p, 5, partial);
            if (core != null) {
                HbFxClient.flare(vc, m, core.subtract(cam), 1.5f, HbFxClient.ORANGE, 0.55f * k, em);
                HbFxClient.flare(vc, m, core.subtract(cam), 0.7f, HbFxClient.HOT, 0.85f * k, em);
            }
            // The finisher rides the second flag bit; both hands flare brighter with it.
            boolean finisher = ((int) c[1] & 2) != 0;
            for (int hand = 0; hand < 2; hand++) {
                Vec3 fist = HbHands.point(p, hand == 0 ? 0 : 1, partial);
                if (fist == null) continue;
                HbFxClient.flare(vc, m, fist.subtract(cam), finisher ? 1.25f : 0.85f, HbFxClient.ORANGE, (finisher ? 0.6f : 0.4f) * k, em);
                if (finisher) HbFxClient.flare(vc, m, fist.subtract(cam), 0.5f, HbFxClient.HOT, 0.7f * k, em);
            }
            return true;
        });
    }

    /** One footstep: a step sound and a ring of ground-tinted dust that grows
     *  with run and sprint. */
    static void footfall(ClientLevel level, Player p, float run, float sprint) {
        // Example: run 1 and sprint 1 would give 1.15, clamped to 1; standing walk with both 0
        // gives 0.45.
        float k = Math.min(1f, 0.45f + 0.3f * run + 0.4f * sprint);
        level.playLocalSound(p.getX(), p.getY(), p.getZ(), HbFeelSounds.get(19),
                SoundSource.PLAYERS, 0.55f * k + 0.25f, 0.92f + level.random.nextFloat() * 0.14f, false);
        if (LowPerf.on()) return; // sound only on low-perf
        BlockState ground = HbFxClient.groundBlock(level, p.getX(), p.getY() + 0.3, p.getZ());
        // No dust over air, such as when stepping off a ledge.
        if (ground.isAir()) return;
        float[] col = HbFxClient.dustColour(level, ground, p.blockPosition().below());
        Vec3 at = p.position().add(0.0, 0.12, 0.0);
        int n = HbFxClient.count(at, 5f + 6f * sprint + 3f * run, 2);
        for (int i = 0; i < n; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
            HbFxClient.puff(level, at.add(out.scale(0.7 + RNG.nextDouble() * 0.5)),
                    out.scale(0.05 + 0.05 * k).add(0.0, 0.015, 0.0),
                    0.5f + 0.4f * k, 0.05f, 14 + RNG.nextInt(10), col, 0.4f, -0.001f);
        }
    }

    /** Landing: thud sound and ground FX scaled by `k`; the heavier effects
     *  only above k > 0.5. */
    static void landed(ClientLevel level, Player p, float k) {
        level.playLocalSound(p.getX(), p.getY(), p.getZ(), HbFeelSounds.get(24),
                SoundSource.PLAYERS, 0.5f + 0.7f * k, 0.8f + level.random.nextFloat() * 0.1f, false);
        Vec3 at = p.position();
        HbFxClient.receive(new HulkbusterNet.FxPayload(21, at.x, at.y, at.z, 0.0, 0.0, 0.0, 0.8f + 1.4f * k));
        // Heavier landing effects only run above k 0.5.
        if (k > 0.5f) {
            HbFxClient.receive(new HulkbusterNet.FxPayload(62, at.x, at.y, at.z,
                    1.4 + 1.6 * k, p.tickCount, 5.0, 0.5f));
            HbFxClient.receive(new HulkbusterNet.FxPayload(61, at.x, at.y, at.z, 0.0, 0.0, 0.0, 0.6f * k));
        }
    }

    /** Per-pilot thruster kicks: differentiate the synced velocity and fire a
     *  burst of sound, flash, sparks and steam when the change lies inside the
     *  acceleration window, with a 9-tick cooldown. */
    private static void thrusterKick(ClientLevel level, Player p, HulkbusterPilotClient.State st) {
        // {px, py, pz, cooldown}
        double[] t = THRUST.computeIfAbsent(p.getId(), k -> new double[]{0, 0, 0, 0});
        double vx = st.vx, vy = st.vy, vz = st.vz;
        // Acceleration is the change since the previous tick's synced velocity, so the first tick
        // after the map entry is created compares against zero.
        double ax = vx - t[0], ay = vy - t[1], az = vz - t[2];
        // Velocity is recorded before the cooldown check so the next difference is still one tick
        // wide.
        t[0] = vx; t[1] = vy; t[2] = vz;
        if (t[3] > 0) { t[3] -= 1; return; }
        double accel = Math.sqrt(ax * ax + ay * ay + az * az);
        // Below 0.16 is ordinary drift; above 3.0 is treated as a teleport or resync rather than a
        // thrust, so the burst is skipped.
        if (accel < 0.16 || accel > 3.0) return;
        t[3] = 9;
        // accel is at least 0.16 here, so normalize never sees a zero vector.
        Vec3 jet = new Vec3(-ax, -ay, -az).normalize(); // exhaust direction
        Vec3 boots = p.position().add(0.0, 0.3, 0.0);
        // Example: accel 0.25 gives k 0.5; any change of 0.5 or more gives full strength.
        float k = (float) Math.min(1.0, accel / 0.5);
        if (!p.isSilent()) {
            level.playLocalSound(p.getX(), p.getY(), p.getZ(), HbFeelSounds.get(20),
                    SoundSource.PLAYERS, 0.5f + 0.6f * k, 0.9f + level.random.nextFloat() * 0.2f, false);
        }
        HbFxClient.flash(boots, HbFxClient.BLUE, 1.2f + 1.4f * k, 5);
        HbFxClient.flash(boots, HbFxClient.BLUE_CORE, 0.6f + 0.6f * k, 4);
        int n = HbFxClient.count(boots, 6f + 8f * k, 2);
        for (int i = 0; i < n; i++) {
            HbFxClient.spark(boots.add((RNG.nextDouble() - 0.5) * 1.2, 0.0, (RNG.nextDouble() - 0.5) * 1.2),
                    jet.scale(0.4 + RNG.nextDouble() * 0.6)
                            .add((RNG.nextDouble() - 0.5) * 0.2, (RNG.nextDouble() - 0.5) * 0.2, (RNG.nextDouble() - 0.5) * 0.2),
                    5 + RNG.nextInt(6), 0.045f, HbFxClient.BLUE_CORE, HbFxClient.BLUE, 0.0f);
        }
        // Steam plume along the jet.
        if (!LowPerf.on()) {
            for (int i = 0; i < 3; i++) {
                HbFxClient.puff(level, boots, jet.scale(0.25 + RNG.nextDouble() * 0.2),
                        0.6f, 0.1f, 12 + RNG.nextInt(8), STEAM, 0.3f, 0.005f);
            }
        }
        if (p == Minecraft.getInstance().player) {
            HulkbusterPilotClient.jolt(5, 0.12f + 0.2f * k);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Previous values are saved before updating so render code can lerp between last and
        // current tick.
        kickO = kick;
        punchO = punch;
        punch *= 0.62f; // quick decay of the camera punch
        // Snapping to zero lets onFov skip the work once the punch has died out.
        if (punch < 0.01f) punch = 0f;
        // The clock advances even while paused or without a level, so it is not a game-time
        // measure.
        clock++;
        if (mc.level == null || mc.isPaused()) return;

        // Overdrive FX and thruster kicks for every piloting player.
        for (Player p : mc.level.players()) {
            HulkbusterPilotClient.State st = HulkbusterPilotClient.state(p);
            if (st == null || !st.piloting) continue;
            float[] c = HbOverdrive.CLIENT.get(p.getId());
            if (c != null) {
                overdriveFx(mc.level, p, c);
                if (((int) c[1] & 1) != 0) overdriveGlow(p);
            }
            if (st.flying) thrusterKick(mc.level, p, st);
            else THRUST.remove(p.getId());
        }
        if (clock % 200 == 0) {
            // Every 200 ticks, overdrive entries for entities no longer in the level are pruned.
            HbOverdrive.CLIENT.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }

        boolean boost = HulkbusterFlightClient.boosting();
        float speed = mc.player == null ? 0f : (float) mc.player.getDeltaMovement().length();
        // Boost speed sells the pump a little: widen scales with velocity.
        float want = boost ? 1.0f + 0.25f * Mth.clamp((speed - 1.5f) / 1.5f, 0f, 1f) : 0f;
        // Eases toward the target, faster on the way up than on release.
        kick += (want - kick) * (want > kick ? IN : OUT);

        // Faint rumble while boosting, scaled by speed.
        if (boost && mc.player != null && mc.player.tickCount % 3 == 0 && !LowPerf.on()) {
            HulkbusterPilotClient.jolt(4, 0.05f + 0.04f * Mth.clamp(speed / 2.5f, 0f, 1f));
        }

        for (Player p : mc.level.players()) {
            HulkbusterPilotClient.State st = HulkbusterPilotClient.state(p);
            boolean on = st != null && st.piloting && st.beam;
            BeamLoop loop = LOOPS.get(p.getId());
            // A new loop is started only when none exists or the old one stopped, so a pilot never
            // has two beam loops at once.
            if (on && (loop == null || loop.isStopped())) {
                loop = new BeamLoop(p);
                LOOPS.put(p.getId(), loop);
                mc.getSoundManager().play(loop);
            }
        }
        // The loop stops itself once the beam ends; stopped loops are removed here.
        LOOPS.values().removeIf(AbstractTickableSoundInstance::isStopped);
    }

    /** Camera punch narrows the FOV first; the boost kick then widens it. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Camera punch: a short FOV pull-in on impact.
        if (punch > 0.001f || punchO > 0.001f) {
            float pk = Mth.lerp((float) event.getPartialTick(), punchO, punch)
                    // Low-perf devices take the punch at half depth.
                    * (LowPerf.on() ? 0.5f : 1f);
            event.setFOV(event.getFOV() * (1f - 0.045f * pk));
        }
        if (kick <= 0.001f && kickO <= 0.001f) return;
        float k = Mth.lerp((float) event.getPartialTick(), kickO, kick);
        // Smoothstep so the pump eases in/out instead of snapping at the curve.
        float e = k * k * (3f - 2f * Math.min(1f, k));
        event.setFOV(FovGuard.widen(event.getFOV(), 1.0f + KICK * e));
    }

    /** Small camera roll: a fraction of the pilot's root roll, scaled by the
     *  kick so it rolls in and out with the pump. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (kick <= 0.01f || mc.player == null) return;
        HulkbusterPilotClient.State st = HulkbusterPilotClient.own();
        if (st == null) return;
        // 57.3 converts radians to degrees; the roll is a quarter of that, capped at 6 degrees
        // either way.
        float roll = Mth.clamp(st.anim.rootRz * 57.3f * 0.25f, -6f, 6f)
                * Math.min(1f, kick);
        event.setRoll(event.getRoll() + roll);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Everything is cleared on logout so no state keyed by entity ids from the old world
        // carries into the next.
        kickO = kick = 0f;
        punchO = punch = 0f;
        LOOPS.clear();
        STOPS.clear();
        THRUST.clear();
        GLOWING.clear();
        HbOverdrive.CLIENT.clear();
    }

    /** Pilots that currently have an overdrive glow loop running. */
    private static final Map<Integer, Boolean> GLOWING = new HashMap<>();

    /** Beam sound loop that follows its pilot and ramps up in volume while the
     *  beam is on. */
    private static final class BeamLoop extends AbstractTickableSoundInstance {
        private final Player pilot;
        private int age;

        BeamLoop(Player pilot) {
            super(ModSounds.SUIT_BEAM_LOOP.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.pilot = pilot;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.05f;
            this.pitch = 0.72f;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = pilot.getX();
            this.y = pilot.getY() + 3.0;
            this.z = pilot.getZ();
        }

        @Override
        public void tick() {
            HulkbusterPilotClient.State st = HulkbusterPilotClient.state(pilot);
            if (pilot.isRemoved() || st == null || !st.piloting || !st.beam) {
                stop();
                return;
            }
            age++;
            // Volume climbs 0.12 per tick from 0.05, reaching its 1.1 cap after about nine ticks.
            this.volume = Math.min(1.1f, 0.05f + age * 0.12f);
            // Sound follows the pilot, 3 blocks above the feet.
            this.x = pilot.getX();
            this.y = pilot.getY() + 3.0;
            this.z = pilot.getZ();
        }
    }
}

package com.melmelix.storm.charge.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LightningColours;
import com.melmelix.client.LightningDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StormArtsFx;
import com.melmelix.storm.charge.ChargeFxPayload;
import com.melmelix.storm.charge.MjolnirBusy;
import com.melmelix.storm.charge.SlamArcs;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.storm.m1.client.WeaponM1Poses;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the storm charge: character and first-person poses, storm-cloud particles, and
 * the world-space lightning for strikes, hammer crackle and slam ground arcs, drawn in the
 * LateGlow stage.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StormChargeClient {

    /** Local player's charge, for the HUD. */
    public static volatile int charge;

    /** Short-lived strike from the sky down to one entity's hammer. */
    private record Strike(int entity, double x, double top, double z, long seed, boolean big, long start) {}

    /** Ground slam: arc paths rebuilt from the seed. */
    private record Slam(Vec3 at, List<SlamArcs.Path> paths, boolean over, long start, int life, long seed) {}

    private static final int STRIKE_LIFE = 5;
    private static final int BIG_STRIKE_LIFE = 9;
    /** Slam swing down (ticks). */
    private static final float SWING_TICKS = 3f;
    /** Slam hold after the swing (ticks). */
    private static final float SWING_HOLD = 10f;
    /** Ease back out of the slam pose (ticks). */
    private static final float EASE_TICKS = 5f;
    private static final float THRUST = 2.0f;
    private static final float AIM_HOLD = 12f;

    private static final float AIM_EASE = 5f;
    private static final float AIM_END = 25f;
    /** Cleave pose length (ticks). */
    private static final float CLEAVE_END = 18f;

    private static final float RAISE_TICKS = 4f;
    private static final long POSE_TIMEOUT = 200L;
    private static final int TRAIL_FADE = 8;
    private static final int RING_LIFE = 8;

    /** Entity id to {@code [phase, start tick]}. */
    private static final Map<Integer, long[]> POSES = new HashMap<>();
    /** Last strike height per entity, so the cloud stays at the strike's top. */
    private static final Map<Integer, Double> TOPS = new HashMap<>();

    private static final List<Strike> STRIKES = new ArrayList<>();
    private static final List<Slam> SLAMS = new ArrayList<>();

    static {
        // The shared busy check reports an entity as using the hammer whenever it has any pose in
        // this map.
        MjolnirBusy.addClient(p -> POSES.containsKey(p.getId()));
    }

    private StormChargeClient() {}

    // ============================================================ handler

    public static void handle(ChargeFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        long now = level.getGameTime();
        switch (p.mode()) {
            case 0 -> { // pose update; a non-positive value clears the pose
                if (p.value() <= 0f) {
                    POSES.remove(p.entity());
                    TOPS.remove(p.entity());
                }
                else POSES.put(p.entity(), new long[] {(long) p.value(), now});
            }
            case 1 -> { // strike
                boolean big = p.value() > 0f;
                STRIKES.add(new Strike(
                        p.entity(), p.x(), p.y(), p.z(), p.seed(), big, now));
                TOPS.put(p.entity(), p.y());
                // Spark burst at the hammer for both sizes; big adds a flash.
                Entity who = level.getEntity(p.entity());
                if (who instanceof LivingEntity l) {
                    Vec3 head = StormCharge.hammerHead(l, 1f, true);
                    // Seeding from the payload keeps the spark burst identical on every client
                    // that receives the same strike.
                    RandomSource r = RandomSource.create(p.seed());
                    int n = LowPerf.particles(big ? 24 : 8);
                    for (int i = 0; i < n; i++) {
                        level.addParticle(
                                ParticleTypes.ELECTRIC_SPARK,
                                head.x,
                                head.y,
                                head.z,
                                (r.nextDouble() - 0.5) * 0.6,
                                r.nextDouble() * 0.3,
                                (r.nextDouble() - 0.5) * 0.6);
                    }
                    if (big) level.addParticle(ParticleTypes.FLASH, head.x, head.y, head.z, 0, 0, 0);
                }
            }
            case 2 -> { // slam
                Vec3 at = new Vec3(p.x(), p.y(), p.z());
                // Paths are rebuilt locally from the seed, count and value, so every client gets
                // the same arcs without the server sending points.
                List<SlamArcs.Path> paths = SlamArcs.paths(level, at, p.seed(), p.count(), p.value());
                int end = 0;
                for (SlamArcs.Path path : paths) end = Math.max(end, path.end());
                // Arc tips advance two path steps per tick, so a furthest end of 20 steps needs 10
                // ticks, then TRAIL_FADE more to fade and a margin of 2; the slam never lives
                // shorter than a big strike.
                int life = (int) Math.ceil(end / 2f) + TRAIL_FADE + 2;
                SLAMS.add(new Slam(at, paths, p.over() != 0, now, Math.max(life, BIG_STRIKE_LIFE), p.seed()));
            }
            default -> ThunderFxClient.handle(p);
        }
    }

    // ============================================================ lifecycle

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        long now = level.getGameTime();
        // Strikes with a start tick ahead of the current game time are dropped as well, so a world
        // time jump backwards cannot leave them stuck; the extra tick of life lets the last
        // partial-tick frame still draw.
        STRIKES.removeIf(s -> now < s.start() || now - s.start() > (s.big() ? BIG_STRIKE_LIFE : STRIKE_LIFE) + 1);
        SLAMS.removeIf(s -> now < s.start() || now - s.start() > s.life() + 1);
        // Each phase has its own lifetime: slam (3) lasts swing plus hold plus ease, aim (5) and
        // cleave (7) their fixed lengths, and other phases expire after POSE_TIMEOUT unless the
        // server clears or refreshes them first.
        POSES.values()
                .removeIf(v ->
                        now < v[1]
                                || (v[0] == 3L
                                        ? now - v[1] > SWING_TICKS + SWING_HOLD + EASE_TICKS + 1f
                                        : v[0] == 5L
                                                ? now - v[1] > AIM_END + 1f
                                                : v[0] == 7L
                                                        ? now - v[1] > CLEAVE_END + 1f
                                                        : v[0] != 4L && v[0] != 6L
                                                                ? now - v[1] > POSE_TIMEOUT
                                                                // Held phases 4 and 6 get a long
                                                                // fallback timeout.
                                                                : now - v[1] > 1200L));
        // Tops only matter while a pose exists, so they are pruned together with the poses.
        TOPS.keySet().removeIf(id -> !POSES.containsKey(id));
        // Storm cloud for charging entities.
        for (Map.Entry<Integer, long[]> e : POSES.entrySet()) {
            if (e.getValue()[0] != 1L) continue;
            Entity who = level.getEntity(e.getKey());
            if (who instanceof LivingEntity l) cloud(level, l, now - e.getValue()[1]);
        }
    }

    /**
     * Storm cloud over a charging entity: smoke and squid-ink particles swirling around the
     * hammer, growing over the first ticks, with occasional sparks.
     */
    private static void cloud(ClientLevel level, LivingEntity who, long since) {
        // Centered on the hammer head, just above the last strike's top, or well overhead
        // before the first strike.
        Vec3 head = StormCharge.hammerHead(who, 1f, true);
        Double top = TOPS.get(who.getId());
        // Without a strike yet, the cloud sits 9 blocks above the hammer head, and once struck it
        // moves to 0.3 above that strike's top.
        double y = top != null ? top + 0.3 : head.y + 9.0;
        // The radius starts at a quarter and reaches full size after 8 ticks, for example 2 ticks
        // in gives 0.25, 4 ticks gives 0.5.
        float grow = Mth.clamp(since / 8f, 0.25f, 1f);
        RandomSource r = level.random;
        int n = LowPerf.on() ? 2 : 7;
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Mth.TWO_PI;
            double rad = (0.9 + r.nextDouble() * 5.4) * grow;
            double x = head.x + Math.cos(a) * rad;
            double z = head.z + Math.sin(a) * rad;
            // Swirl around the anchor with a slight inward pull, sinking slowly.
            double vx = -Math.sin(a) * 0.14 - Math.cos(a) * 0.03;
            double vz = Math.cos(a) * 0.14 - Math.sin(a) * 0.03;
            level.addParticle(
                    i % 3 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.LARGE_SMOKE,
                    x,
                    y + (r.nextDouble() - 0.5) * 0.8,
                    z,
                    vx,
                    -0.005,
                    vz);
        }
        // Occasional spark falling out of the cloud.
        if (r.nextInt(LowPerf.on() ? 8 : 3) == 0) {
            level.addParticle(
                    ParticleTypes.ELECTRIC_SPARK,
                    head.x + (r.nextDouble() - 0.5) * 3.0,
                    y,
                    head.z + (r.nextDouble() - 0.5) * 3.0,
                    0,
                    -0.05,
                    0);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Everything keyed by entity id is cleared on logout, since ids from the old world would
        // match unrelated entities in the next one.
        POSES.clear();
        TOPS.clear();
        STRIKES.clear();
        SLAMS.clear();
        charge = 0;
    }

    // ============================================================ poses (entity, hand, inventory)

    /** {@code [phase, ticks in phase]} including the partial tick, or null. */
    private static float[] pose(LivingEntity e, float partial) {
        long[] p = POSES.get(e.getId());
        if (p == null) return null;
        // The elapsed ticks include the partial tick so poses ease smoothly between game ticks.
        return new float[] {p[0], e.level().getGameTime() - p[1] + partial};
    }

    public static boolean posed(LivingEntity e) {
        return POSES.containsKey(e.getId());
    }

    /** Struck within the last couple of ticks - for the hit shiver. */
    private static boolean jolted(LivingEntity e) {
        long now = e.level().getGameTime();
        for (Strike s : STRIKES) {
            // A strike counts as a jolt for its start tick and the two ticks after it.
            if (s.entity() == e.getId() && now - s.start() <= 2) return true;
        }
        return false;
    }

    public static void animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Only the fractional part of the age is used as the partial tick, because the whole-tick
        // part is already in the game time.
        float[] pose = pose(entity, ageInTicks - (int) ageInTicks);
        if (pose == null) {
            WeaponM1Poses.animate(model, entity, ageInTicks);
            return;
        }
        int phase = (int) pose[0];
        float since = pose[1];
        boolean right = StormCharge.hammerArm(entity) == HumanoidArm.RIGHT;
        if (phase == 7) {
            CleaveSwing.pose(model, entity, since);
            return;
        }
        if (phase == 4
                || phase == 5
                || phase == 6) {
            thunderPose(model, entity, phase, since, ageInTicks, right);
            return;
        }
        if (phase == 1) {
            // Charging: hammer arm raised straight up, the other arm out to the side, head
            // tipped up, with a faint sway and a fast shiver right after a strike.
            float w = Mth.clamp(since / RAISE_TICKS, 0f, 1f);
            // A fast, larger shake just after a strike, otherwise a slow faint sway.
            float shake = jolted(entity) ? Mth.sin(ageInTicks * 9f) * 0.07f : Mth.sin(ageInTicks * 0.8f) * 0.025f;
            ModelPart up = right ? model.rightArm : model.leftArm;
            ModelPart down = right ? model.leftArm : model.rightArm;
            float out = right ? 1f : -1f;
            // Hammer arm straight up.
            blend(up, -3.05f + shake, 0f, -0.1f * out + shake * 0.5f, w);
            // Empty arm lifted slightly out to the side.
            blend(down, 0.1f, 0f, 0.32f * out, w);
            // Looking up at the sky.
            model.head.xRot = Mth.lerp(w, model.head.xRot, -0.6f);
            // Braced stance: legs spread.
            model.rightLeg.zRot = Mth.lerp(w, model.rightLeg.zRot, 0.12f);
            model.leftLeg.zRot = Mth.lerp(w, model.leftLeg.zRot, -0.12f);
            return;
        }
        if (phase == 2) {
            // Wind-up: a short crouch with the arms low, then both arms raised overhead.
            float cr = since < 3f
                    ? since / 3f
                    : Math.max(0f, 1f - (since - 3f) / 2f); // re-stand out of the crouch
            if (cr > 0f) {
                crouch(model, cr * 0.7f);
                if (since < 3f) {
                    blend(model.rightArm, 0.45f, 0f, 0.2f, cr);
                    blend(model.leftArm, 0.45f, 0f, -0.2f, cr);
                    return;
                }
            }
            float k = Mth.clamp((since - 3f) / 5f, 0f, 1f);
            // The arm raise starts one tick before the crouch ends, so it overlaps the re-stand by
            // a tick and reaches full weight at tick 4.
            float w = Mth.clamp((since - 3f + 1f) / 2f, 0f, 1f);
            model.rightLeg.xRot = Mth.lerp(w * k, model.rightLeg.xRot, -0.35f);
            model.leftLeg.xRot = Mth.lerp(w * k, model.leftLeg.xRot, 0.15f);
            // Arms overhead, pulled further back as the wind-up builds; the body leans back.
            float arms = Mth.lerp(k * k, -2.7f, -3.4f);
            blend(model.rightArm, arms, 0f, 0.22f, w);
            blend(model.leftArm, arms, 0f, -0.22f, w);
            model.body.xRot = Mth.lerp(w * k, model.body.xRot, -0.18f);
            model.head.xRot = Mth.lerp(w, model.head.xRot, -0.3f);
            model.rightLeg.zRot = Mth.lerp(w, model.rightLeg.zRot, 0.1f);
            model.leftLeg.zRot = Mth.lerp(w, model.leftLeg.zRot, -0.1f);
            return;
        }
        // Slam: arms swing down into a crouch, hold, then ease back out.
        float down = Mth.clamp(since / SWING_TICKS, 0f, 1f);
        // Weight stays at 1 through swing and hold, for 13 ticks, then drops to 0 across the 5
        // ease ticks.
        float w = 1f - Mth.clamp((since - SWING_TICKS - SWING_HOLD) / EASE_TICKS, 0f, 1f);
        // At zero weight the vanilla pose is left untouched.
        if (w <= 0f) return; // fully rested
        float arms = Mth.lerp(down, -3.4f, -0.9f);
        blend(model.rightArm, arms, 0f, Mth.lerp(down, 0.22f, 0.12f), w);
        blend(model.leftArm, arms, 0f, Mth.lerp(down, -0.22f, -0.12f), w);
        // Body leans forward into the crouch, head kept up.
        float crouch = down * w;
        model.body.xRot = Mth.lerp(crouch, model.body.xRot, 0.55f);
        model.head.xRot = Mth.lerp(crouch, model.head.xRot, -0.2f);
        // Legs bend and the upper body drops with the lean.
        model.rightLeg.xRot = Mth.lerp(crouch, model.rightLeg.xRot, -0.45f);
        model.leftLeg.xRot = Mth.lerp(crouch, model.leftLeg.xRot, 0.5f);
        model.body.y = Mth.lerp(crouch, model.body.y, 3.2f);
        model.head.y = Mth.lerp(crouch, model.head.y, 4.2f);
        model.rightArm.y = Mth.lerp(crouch, model.rightArm.y, 5.2f);
        model.leftArm.y = Mth.lerp(crouch, model.leftArm.y, 5.2f);
        // Hips pushed back under the lean.
        model.rightLeg.z = Mth.lerp(crouch, model.rightLeg.z, 4f);
        model.leftLeg.z = Mth.lerp(crouch, model.leftLeg.z, 4f);
        model.rightLeg.y = Mth.lerp(crouch, model.rightLeg.y, 12.2f);
        model.leftLeg.y = Mth.lerp(crouch, model.leftLeg.y, 12.2f);
    }

    /**
     * Thunder poses: phase 4 holds the hammer low to the side until the attack swing starts,
     * phase 5 winds the hammer overhead and then points it along the look direction, phase 6
     * holds it raised with a slow breathing sway.
     */
    private static void thunderPose(
            HumanoidModel<?> model, LivingEntity entity, int phase, float since, float age, boolean right) {
        float out = right ? 1f : -1f;
        ModelPart hammer = right ? model.rightArm : model.leftArm;
        ModelPart free = right ? model.leftArm : model.rightArm;
        if (phase == 4) {
            // Hammer held low and out to the side, body turned toward it; released as soon
            // as the attack swing begins.
            float w = Mth.clamp(since / 3f, 0f, 1f);
            float swing = entity.getAttackAnim(age - (int) age);
            // Any attack swing progress releases the pose quickly: a fifth of the swing is enough
            // to reach zero weight.
            w *= 1f - Mth.clamp(swing * 5f, 0f, 1f);
            if (w <= 0f) return;
            float shiver = Mth.sin(age * 2.3f) * 0.035f + Mth.sin(age * 5.1f) * 0.02f;
            blend(hammer, 0.55f + shiver, 0.15f * out, 0.28f * out + shiver, w);
            blend(free, -1.15f, -0.35f * out, -0.1f * out, w);
            model.body.yRot = Mth.lerp(w, model.body.yRot, 0.30f * out);
            // The head is turned relative to its own current yaw, so it keeps following the look
            // direction.
            float headWind = model.head.yRot - 0.20f * out;
            model.head.yRot = Mth.lerp(w, model.head.yRot, headWind);
            model.rightLeg.xRot = Mth.lerp(w, model.rightLeg.xRot, right ? 0.25f : -0.3f);
            model.leftLeg.xRot = Mth.lerp(w, model.leftLeg.xRot, right ? -0.3f : 0.25f);
            return;
        }
        if (phase == 5) {
            // Wind the hammer up overhead, then swing it out to point where the head looks.
            float wind = 6f;
            // The aim pose eases in over 2 ticks and out between ticks 20 and 25, matching
            // AIM_END.
            float w = Mth.clamp(since / 2f, 0f, 1f) * (1f - Mth.clamp((since - 20f) / 5f, 0f, 1f));
            if (w <= 0f) return;
            // Subtracting half pi turns a head pitch into an arm pitch, so the arm points along
            // the look direction.
            float aimX = model.head.xRot - Mth.HALF_PI;
            float aimY = model.head.yRot;
            if (since < wind) {
                float k = since / wind;
                k = k * k * (3f - 2f * k); // smoothstep
                blend(hammer, Mth.lerp(k, -2.6f, -3.35f), 0f, 0.18f * out, w);
                blend(free, Mth.lerp(k, -0.9f, -1.45f), -0.25f * out, 0f, w);
                model.body.yRot = Mth.lerp(w * k, model.body.yRot, 0.4f * out);
                model.body.xRot = Mth.lerp(w * k, model.body.xRot, -0.12f);
            }
            else {
                float k = Mth.clamp((since - wind) / 2f, 0f, 1f);
                k = 1f - (1f - k) * (1f - k); // ease out
                // Fast recoil jolt during the first 5 ticks after the thrust, then only a slight
                // tremor.
                float jolt = since - wind < 5f ? Mth.sin(age * 8f) * 0.05f : Mth.sin(age * 1.7f) * 0.02f;
                blend(hammer, Mth.lerp(k, -3.35f, aimX) + jolt, Mth.lerp(k, 0f, aimY), 0f, w);
                blend(free, Mth.lerp(k, -1.45f, 0.55f), 0f, -0.35f * out, w);
                model.body.yRot = Mth.lerp(w, model.body.yRot, Mth.lerp(k, 0.4f, -0.22f) * out);
                model.body.xRot = Mth.lerp(w, model.body.xRot, Mth.lerp(k, -0.12f, 0.08f));
                model.rightLeg.xRot = Mth.lerp(w * k, model.rightLeg.xRot, right ? 0.35f : -0.45f);
                model.leftLeg.xRot = Mth.lerp(w * k, model.leftLeg.xRot, right ? -0.45f : 0.35f);
            }
            return;
        }
        // Hammer held raised with a slow breathing sway, eased in over 6 ticks.
        float rise = Mth.clamp(since / 6f, 0f, 1f);
        float breathe = Mth.sin(age * 0.18f) * 0.06f;
        blend(hammer, -2.95f + breathe * 0.5f, 0f, -0.35f * out, rise);
        blend(free, -0.25f, 0f, (-1.35f - breathe) * out, rise);
        model.head.xRot = Mth.lerp(rise, model.head.xRot, -0.5f);
        model.body.xRot = Mth.lerp(rise, model.body.xRot, -0.1f);
        model.rightLeg.xRot = Mth.lerp(rise, model.rightLeg.xRot, 0.12f + Mth.sin(age * 0.21f) * 0.08f);
        model.leftLeg.xRot = Mth.lerp(rise, model.leftLeg.xRot, -0.06f + Mth.sin(age * 0.21f + 1.4f) * 0.08f);
        model.rightLeg.zRot = Mth.lerp(rise, model.rightLeg.zRot, 0.1f);
        model.leftLeg.zRot = Mth.lerp(rise, model.leftLeg.zRot, -0.1f);
    }

    private static void crouch(HumanoidModel<?> model, float c) {
        model.body.xRot = Mth.lerp(c, model.body.xRot, 0.5f);
        model.body.y = Mth.lerp(c, model.body.y, 3.2f);
        model.head.y = Mth.lerp(c, model.head.y, 4.2f);
        model.rightArm.y = Mth.lerp(c, model.rightArm.y, 5.2f);
        model.leftArm.y = Mth.lerp(c, model.leftArm.y, 5.2f);
        model.rightLeg.z = Mth.lerp(c, model.rightLeg.z, 4f);
        model.leftLeg.z = Mth.lerp(c, model.leftLeg.z, 4f);
        model.rightLeg.y = Mth.lerp(c, model.rightLeg.y, 12.2f);
        model.leftLeg.y = Mth.lerp(c, model.leftLeg.y, 12.2f);
    }

    private static void blend(ModelPart part, float x, float y, float z, float w) {
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }

    /** Weapon aim factor for the held-weapon pose. */
    public static float weaponAim(LivingEntity entity) {
        float[] pose = pose(entity, 0f);
        if (pose == null) return WeaponM1Poses.aim(entity);
        // The aim factor for the slam uses the same curve as the slam pose weight, so the held
        // weapon and the arms release together.
        if (pose[0] == 3f) {
            // Full through the slam and its hold, fading out with the ease back.
            return Math.max(
                    0f,
                    1f - Mth.clamp(
                                    (pose[1] - SWING_TICKS - SWING_HOLD) / EASE_TICKS,
                                    0f,
                                    1f));
        }
        if (pose[0] == 4f) return 0f;
        if (pose[0] == 7f) return CleaveSwing.aim(pose[1]);
        if (pose[0] == 5f) {
            return Mth.clamp(pose[1] / 2f, 0f, 1f) * (1f - Mth.clamp((pose[1] - 20f) / 5f, 0f, 1f));
        }
        // Charging reaches full aim over RAISE_TICKS; other phases over 2.
        return Mth.clamp(pose[1] / (pose[0] == 1f ? RAISE_TICKS : 2f), 0f, 1f);
    }

    /**
     * First-person hammer: the held item is tilted about the handle's grip end, lifted and
     * pushed to follow the current phase.
     */
    public static void firstPerson(Player player, InteractionHand hand, float partial, PoseStack ps) {
        float[] pose = pose(player, partial);
        if (pose == null) {
            WeaponM1Poses.firstPerson(player, hand, partial, ps);
            return;
        }
        if (pose != null && pose[0] == 7f) {
            CleaveSwing.firstPerson(player, hand, pose[1], ps);
            return;
        }
        // Only the hammer hand is moved; the other hand keeps the vanilla first-person transform.
        if (pose == null || hand != StormCharge.hammerHand(player)) return;
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        float since = pose[1];
        float push = 0f;
        float angle;
        float lift;
        if (pose[0] == 4f) {
            // Tipped down and pulled back, released as the attack swing starts.
            float k = Mth.clamp(since / 3f, 0f, 1f)
                    * (1f - Mth.clamp(player.getAttackAnim(partial) * 5f, 0f, 1f));
            angle = -14f * k + Mth.sin((player.tickCount + partial) * 2.3f) * 1.2f * k;
            lift = -0.1f * k;
            push = 0.14f * k;
        } else if (pose[0] == 5f) {
            // Raised during the wind, then thrust forward; fades out after tick 20.
            float wind = 6f;
            float w = 1f - Mth.clamp((since - 20f) / 5f, 0f, 1f);
            if (since < wind) {
                float k = since / wind;
                angle = 65f * k * k * (3f - 2f * k);
                lift = 0.1f * k;
                push = 0.08f * k;
            } else {
                float k = Mth.clamp((since - wind) / 2f, 0f, 1f);
                k = 1f - (1f - k) * (1f - k);
                float jolt = since - wind < 5f ? Mth.sin((player.tickCount + partial) * 8f) * 2.5f : 0f;
                // Past tick 20 the weight w scales the angle, lift and push back to zero by tick
                // 25.
                angle = (Mth.lerp(k, 65f, 14f) + jolt) * w;
                lift = Mth.lerp(k, 0.1f, 0.04f) * w;
                push = Mth.lerp(k, 0.08f, -0.28f) * w;
            }
        } else if (pose[0] == 1f || pose[0] == 6f) {
            // Raised, shaking briefly after a strike.
            float k = Mth.clamp(since / 4f, 0f, 1f);
            k = k * k * (3f - 2f * k);
            angle = 50f * k;
            lift = 0.06f * k;
            if (jolted(player)) {
                angle += Mth.sin((player.tickCount + partial) * 9f) * 3f;
                lift += 0.015f;
            }
        } else if (pose[0] == 2f) {
            // Wind-up: raised after the crouch.
            float k = Mth.clamp((since - 3f) / 5f, 0f, 1f);
            angle = 72f * (1f - (1f - k) * (1f - k));
            lift = 0.1f * k;
            push = 0.06f * k;
        } else {
            // Slam: swing down, hold, then ease back to neutral.
            float down = Mth.clamp(since / SWING_TICKS, 0f, 1f);
            float w = 1f - Mth.clamp((since - SWING_TICKS - SWING_HOLD) / EASE_TICKS, 0f, 1f);
            angle = Mth.lerp(down, 72f, -32f) * w;
            lift = Mth.lerp(down, 0.1f, -0.12f) * w;
            push = Mth.lerp(down, 0.06f, -0.1f) * w;
        }
        // Translating to the pivot, rotating and translating back tilts the item about the grip
        // end rather than the item origin.
        float sx = side * 0.45f, sy = -0.62f, sz = -0.35f; // pivot: grip end of the handle
        ps.translate(0f, lift, push);
        ps.translate(sx, sy, sz);
        ps.mulPose(Axis.XP.rotationDegrees(angle));
        ps.translate(-sx, -sy, -sz);
    }

    // ============================================================ world render

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // A glow stage is requested whenever anything could draw, even on stages that return
        // early, so the late stage keeps running.
        boolean any = !STRIKES.isEmpty() || !SLAMS.isEmpty() || !POSES.isEmpty();
        if (any) LateGlow.request();
        // Shadow passes are skipped so the lightning is not drawn into shadow maps.
        if (!any || event.getStage() != LateGlow.stage() || ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();

        // Camera-relative vertices.
        PoseStack pose = new PoseStack();
        // Without a shader pack, apply the event's model-view when the global one is identity.
        if (!ShaderCompat.shaderPackOn()
                && new Matrix4f(
                                RenderSystem.getModelViewMatrix())
                        .equals(new Matrix4f(), 0.0001f))
            pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        // Pending batches are flushed first so other geometry is not drawn inside the glow state.
        buffer.endBatch();
        boolean solid = LateGlow.begin();
        // The glow state is always restored, even if drawing throws.
        try {
            VertexConsumer vc = buffer.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f m = pose.last().pose();
            boolean low = LowPerf.on();
            LightningColours.Palette c = LightningColours.mjolnir();

            for (Strike s : STRIKES) strike(m, vc, s, now, partial, cam, c, low);
            for (Map.Entry<Integer, long[]> e : POSES.entrySet()) {
                Entity who = mc.level.getEntity(e.getKey());
                long ph = e.getValue()[0];
                // Cleave phase draws axe crackle and the slash in the stormbreaker colours.
                if (who instanceof LivingEntity l && ph == 7L) {
                    float since = now - e.getValue()[1] + partial;
                    LightningColours.Palette sb = LightningColours.stormbreaker();
                    crackle(
                            m,
                            vc,
                            l,
                            CleaveSwing.axeHead(l, since, partial),
                            false,
                            now,
                            partial,
                            cam,
                            sb,
                            low);
                    CleaveSwing.slash(m, vc, l, since, partial, cam, sb, low);
                } else if (who instanceof LivingEntity l && ph != 3L) {
                    // During aim, after the 6-tick wind, crackle moves to the muzzle; slam poses
                    // get no crackle here.
                    Vec3 at = ph == 4L
                            ? StormCharge.hammerHead(l, partial, false)
                            : ph == 5L
                                    && now - e.getValue()[1] >= 6L
                                    ? ThunderFxClient.muzzle(l, partial)
                                    : StormCharge.hammerHead(l, partial, true);
                    crackle(
                            m,
                            vc,
                            l,
                            at,
                            ph == 1L || ph == 6L,
                            now,
                            partial,
                            cam,
                            c,
                            low);
                }
            }
            for (Slam s : SLAMS) slam(m, vc, s, now, partial, cam, c, low);
            // The energy batch is drawn inside the glow state, before it ends.
            buffer.endBatch(ModRenderTypes.ENERGY);
        }
        finally {
            LateGlow.end(solid);
        }
    }

    /** A strike: a fresh jagged bolt per frame group from the sky to the hammer, plus forks. */
    private static void strike(
            Matrix4f m,
            VertexConsumer vc,
            Strike s,
            long now,
            float partial,
            Vec3 cam,
            LightningColours.Palette c,
            boolean low) {
        Entity who = Minecraft.getInstance().level.getEntity(s.entity());
        if (!(who instanceof LivingEntity l)) return;
        float age = now - s.start() + partial;
        int life = s.big() ? BIG_STRIKE_LIFE : STRIKE_LIFE;
        // A strike can remain in the list for a tick past its life; this check keeps it from
        // drawing then.
        if (age < 0 || age > life) return;
        // Alpha holds at full and fades over the last 2.5 ticks of life.
        float alpha = Mth.clamp((life - age) / 2.5f, 0f, 1f);
        Vec3 head = StormCharge.hammerHead(l, partial, true).subtract(cam);
        // In low performance mode the bolt shape changes only every 4 ticks instead of every tick.
        int frame = (int) (age / (low ? 4f : 1f));
        // Seed and frame fix the bolt shape, so all parts drawn in one frame group match and
        // change together.
        RandomSource r = RandomSource.create(s.seed() * 31L + frame * 7919L);
        Vec3 from = new Vec3(s.x() + (r.nextDouble() - 0.5) * 2.4, s.top(), s.z() + (r.nextDouble() - 0.5) * 2.4)
                .subtract(cam);
        // The main bolt, with two extra strands for big strikes.
        StormArtsFx.stormBolt(m, vc, r, from, head, s.big() ? 0.4f : 0.22f, alpha, c, low);
        if (s.big() && !low)
            for (int k = 0; k < 2; k++)
                LightningDraw.bolt(
                        m, vc, StormArtsFx.jag(r, from, head, 0.5f), 0.14f, alpha * 0.8f, c.core, c.halo);
        // Short forks around the hammer head.
        int n = low ? 2 : (s.big() ? 7 : 4);
        for (int k = 0; k < n; k++) {
            Vec3 out = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.6, r.nextGaussian())
                    .normalize()
                    .scale(0.4 + r.nextDouble() * (s.big() ? 1.2 : 0.6));
            LightningDraw.bolt(
                    m, vc, StormArtsFx.jag(r, head, head.add(out), 0.18f), 0.07f, alpha, c.core, c.halo);
        }
    }

    /** Small crackling arcs around a hammer or axe head. */
    private static void crackle(
            Matrix4f m,
            VertexConsumer vc,
            LivingEntity who,
            Vec3 at,
            boolean charging,
            long now,
            float partial,
            Vec3 cam,
            LightningColours.Palette c,
            boolean low) {
        Vec3 head = at.subtract(cam);
        // Crackle reshapes every 2 ticks, or every 8 in low performance mode, and is seeded per
        // entity so neighbours differ.
        int frame = (int) ((now + partial) / (low ? 8f : 2f));
        RandomSource r = RandomSource.create(who.getId() * 977L + frame * 131L);
        int n = low ? 1 : 3;
        for (int k = 0; k < n; k++) {
            Vec3 a = head.add((r.nextDouble() - 0.5) * 0.5, (r.nextDouble() - 0.5) * 0.4, (r.nextDouble() - 0.5) * 0.5);
            Vec3 b = a.add(
                    (r.nextDouble() - 0.5) * 1.1, (r.nextDouble() - 0.3) * 0.8, (r.nextDouble() - 0.5) * 1.1);
            LightningDraw.bolt(m, vc, StormArtsFx.jag(r, a, b, 0.2f), 0.075f, 0.9f, c.core, c.halo);
        }
        if (charging && !low) {
            // Charge tendril from the head down toward the shoulder, scaled by entity height.
            Vec3 shoulder = head.subtract(0, 1.05 * who.getBbHeight() / 1.8, 0);
            LightningDraw.bolt(m, vc, StormArtsFx.jag(r, head, shoulder, 0.12f), 0.06f, 0.75f, c.core, c.halo);
        }
    }

    /**
     * Slam: a ring that races out from the impact and fades, plus ground arcs whose tips advance
     * along their paths, each fading out after its tip reaches the end.
     */
    private static void slam(
            Matrix4f m,
            VertexConsumer vc,
            Slam s,
            long now,
            float partial,
            Vec3 cam,
            LightningColours.Palette c,
            boolean low) {
        float age = now - s.start() + partial;
        if (age < 0 || age > s.life()) return;
        Vec3 at = s.at().subtract(cam);
        // The ring: a band up to 2 blocks wide that grows outward and fades.
        if (age < RING_LIFE) {
            float k = age / RING_LIFE;
            // The outer rim eases out to 4.8 times 2.0, so 9.6 blocks for an over slam, or 7.68
            // otherwise.
            float rim = (float) (4.8 * (s.over() ? 2.0 : 1.6) * (1f - (1f - k) * (1f - k)));
            // The inner edge trails the rim by 2 blocks and stays at the centre while the rim is
            // smaller than that.
            float inner = Math.max(0f, rim - 2f);
            float fade = 1f - k;
            int seg = low ? 24 : 40;
            // Raised slightly above the ground to avoid flickering against it.
            float y = (float) at.y + 0.07f;
            for (int i = 0; i < seg; i++) {
                float a0 = i * Mth.TWO_PI / seg;
                float a1 = (i + 1) * Mth.TWO_PI / seg;
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // The inner edge is fully transparent and the outer edge carries the fading alpha,
                // so the band brightens toward its rim.
                quad(
                        m,
                        vc,
                        (float) at.x + c0 * inner,
                        y,
                        (float) at.z + s0 * inner,
                        (float) at.x + c1 * inner,
                        y,
                        (float) at.z + s1 * inner,
                        (float) at.x + c1 * rim,
                        y,
                        (float) at.z + s1 * rim,
                        (float) at.x + c0 * rim,
                        y,
                        (float) at.z + s0 * rim,
                        c.halo[0],
                        c.halo[1],
                        c.halo[2],
                        0f,
                        0.85f * fade);
            }
        }
        float headStep = age * 2f; // arc tips advance two path steps per tick
        int frame = (int) (age / (low ? 4f : 1.5f));
        float width = s.over() ? 0.22f : 0.16f;
        int k = 0;
        for (SlamArcs.Path path : s.paths()) {
            k++;
            // Low performance mode draws only depth-0 arcs and skips their branches.
            if (low && path.depth() > 0) continue;
            if (headStep < path.start()) continue;
            // Draw up to the tip; once the tip has reached the end, the arc fades out.
            int head = Math.min((int) headStep, path.end()) - path.start();
            float doneFor = headStep - path.end(); // steps since the tip reached the end
            // After the tip reaches the end, the arc fades over 16 steps, which is 8 ticks at two
            // steps per tick.
            float alpha = Mth.clamp(1f - doneFor / 16f, 0f, 1f);
            if (alpha <= 0f || head < 1) continue;
            // The arc index keeps each path's jitter different within the same slam and frame.
            RandomSource r = RandomSource.create(s.seed() * 7L + k * 104729L + frame * 31L);
            // Jitter every point but the first.
            List<Vector3f> all = new ArrayList<>();
            for (int i = 0; i <= head; i++) {
                Vec3 p = path.points().get(i).subtract(cam);
                // The first point stays fixed so the arc stays attached to its start.
                double j = i == 0 ? 0 : 0.16;
                all.add(new Vector3f(
                        (float) (p.x + r.nextGaussian() * j), (float) (p.y + r.nextDouble() * 0.12),
                        (float) (p.z + r.nextGaussian() * j)));
            }
            LightningDraw.bolt(m, vc, all, width * 0.5f, alpha * 0.45f, c.core, c.halo); // faded base
            // The last six points are drawn again, wider and fully bright, as the moving tip.
            int from = Math.max(0, all.size() - 6); // bright segment at the tip
            LightningDraw.bolt(m, vc, all.subList(from, all.size()), width * (path.depth() == 0 ? 1f : 0.75f), alpha,
                    c.core, c.halo);
            // Upward spark at the tip while it is still moving.
            if (!low && doneFor <= 0f) {
                Vector3f h = all.get(all.size() - 1);
                Vec3 hv = new Vec3(h.x, h.y, h.z);
                Vec3 up = hv.add((r.nextDouble() - 0.5) * 0.6, 0.4 + r.nextDouble() * (s.over() ? 1.2 : 0.7),
                        (r.nextDouble() - 0.5) * 0.6);
                LightningDraw.bolt(m, vc, StormArtsFx.jag(r, hv, up, 0.15f), 0.07f, alpha, c.core, c.halo);
            }
        }
    }

    private static void quad(
            Matrix4f m,
            VertexConsumer vc,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float r,
            float g,
            float b,
            float a0,
            float a1) {
        // Edge 0-1 carries a0, edge 2-3 carries a1.
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a1);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, a1);
        // Four vertices again in reverse order, so back-face culling cannot hide the ring.
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, a1); // same quad with reversed winding, visible from both sides
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a1);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a0);
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
    }
}

package com.melmelix.client;

import com.melmelix.storm.StormFxPayload;
import com.melmelix.storm.UnworthyPin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client renderer for the storm FX. Every effect is drawn as lightning bolts
 * (plus the ground band of the shockwave ring) through the energy render type
 * in the late stage pass (see {@link LateGlow}); skipped during shadow passes.
 * Also drives the caster poses and the pinned-entity rotation.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StormArtsFx {

    private static final double RING_SPEED = 1.25D;
    private static final int WALL_LIFE = 8;
    private static final int CLAP_LIFE = 12;
    private static final int DOME_LIFE = 12;
    private static final int BURST_LIFE = 8;

    // Timing of the swing-down pose, in ticks.
    private static final float SWING_TICKS = 3F;
    private static final float SWING_HOLD = 12F;
    private static final float EASE_TICKS = 5F;
    private static final long POSE_TIMEOUT = 140L;

    private StormArtsFx() {
    }

    private record Fx(StormFxPayload payload, long start, int id) {
    }

    private static final List<Fx> FX = new ArrayList<>();
    // live poses: entityId -> {pose kind, start tick}
    private static final Map<Integer, long[]> POSES = new HashMap<>();
    private static int next;

    /** Inbound FX payload. */
    public static void handle(StormFxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long now = mc.level.getGameTime();
        // mode 6 starts (value > 0) or clears a caster pose
        if (payload.mode() == 6) {
            if (payload.value() <= 0F) {
                POSES.remove(payload.entity());
            } else {
                // The pose kind is taken from the payload value truncated to a long, so 1.7 gives
                // kind 1. The current game time is stored as the start tick for later timing.
                POSES.put(payload.entity(), new long[]{(long) payload.value(), now});
            }
            return;
        }
        // Each effect gets an increasing id that seeds its random sources, so effects that start
        // in the same tick still jitter differently.
        FX.add(new Fx(payload, now, next++));
    }

    // modes: 0 arc, 1 ring, 2 wall, 4 pillar, 5 dome, 7 burst, others clap
    private static int life(StormFxPayload payload) {
        return switch (payload.mode()) {
            // An arc or pillar lasts for the payload value in ticks and never less than 1, so a
            // zero or negative value still shows one tick.
            case 0, 4 -> Math.max(1, (int) payload.value());
            // A ring lives for its expansion time plus the fade window. For example, a radius of 5
            // at 1.25 blocks per tick gives ceil(4) + 8 + 2 = 14 ticks.
            case 1 -> (int) Math.ceil(payload.value() / RING_SPEED) + WALL_LIFE + 2;
            case 2 -> WALL_LIFE;
            case 7 -> BURST_LIFE;
            case 5 -> DOME_LIFE;
            default -> CLAP_LIFE;
        };
    }

    // weapon 1 uses Mjolnir's palette, anything else Stormbreaker's.
    private static LightningColours.Palette palette(StormFxPayload payload) {
        return payload.weapon() == 1
                ? LightningColours.mjolnir() : LightningColours.stormbreaker();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        long now = mc.level.getGameTime();
        if (!FX.isEmpty()) {
            // Effects are kept one tick past their life so the render pass can still draw the
            // fading final tick with partial ticks. An entry whose start lies in the future, as
            // after the level's game time moves backwards, is dropped too.
            FX.removeIf(f -> now - f.start() > life(f.payload()) + 1 || now < f.start());
        }
        if (!POSES.isEmpty()) {
            // pose entries self-clear: the swing-down pose once it has eased
            // out, every other pose after the hard timeout
            POSES.values().removeIf(v -> now < v[1]
                    || (v[0] == 2L
                            ? now - v[1] > 21F
                            : now - v[1] > POSE_TIMEOUT));
        }
    }

    /** Drop all in-flight effects and poses on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FX.clear();
        POSES.clear();
        // Any push left in LAID is forgotten here, so a stale id cannot trigger a pop without a
        // push after logging back in.
        LAID.clear();
        UnworthyPin.clearSeen();
    }

    // Entities whose pose stack was pushed in onRenderPre, popped in onRenderPost.
    private static final Set<Integer> LAID = new HashSet<>();

    /**
     * Lays a pinned entity down by pushing and rotating the pose stack before
     * it renders; the matching pop happens in {@link #onRenderPost}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        if (event.isCanceled() || !UnworthyPin.shownPinned(e)) {
            return;
        }
        float partial = event.getPartialTick();
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        float fx = -Mth.sin(yaw);
        float fz = Mth.cos(yaw);
        float rx = Mth.cos(yaw);
        float rz = Mth.sin(yaw);
        float h = e.getBbHeight();
        PoseStack ps = event.getPoseStack();
        // The push and the LAID entry must go together, because onRenderPost pops only for ids
        // found in LAID. A pushed pose without a matching pop would leave the pose stack
        // unbalanced.
        ps.pushPose();
        LAID.add(e.getId());
        if (UnworthyPin.upright(e)) {
            // shift forward by half the height, tip 90 degrees about the side axis
            ps.translate(fx * h * 0.5F, e.getBbWidth() * 0.35F, fz * h * 0.5F);
            ps.mulPose(new Quaternionf().rotationAxis(-(float) Math.PI / 2F, rx, 0F, rz));
        } else {
            // raise by the height and flip 180 degrees about the forward axis
            ps.translate(0F, h, 0F);
            ps.mulPose(new Quaternionf().rotationAxis((float) Math.PI, fx, 0F, fz));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        // remove() returns true only if this entity was pushed in onRenderPre, so each push gets
        // exactly one pop.
        if (LAID.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }

    /**
     * Poses the model's limbs for an active caster pose. Pose 1 holds both
     * arms overhead; any other pose swings the arms down into a crouch, holds
     * and eases back out.
     */
    public static void animate(HumanoidModel<?> model, LivingEntity entity,
            float ageInTicks) {
        long[] pose = POSES.get(entity.getId());
        if (pose == null) {
            return;
        }
        // ageInTicks carries the partial tick in its fraction, so it is added to the whole-tick
        // gap since the pose started.
        float partial = ageInTicks - (int) ageInTicks;
        float since = entity.level().getGameTime() - pose[1] + partial;
        float w;
        if (pose[0] == 1L) {
            float t = ageInTicks;
            float writhe = Mth.sin(t * 0.8F) * 0.04F;
            // arms raised overhead with a slight tremble, head tipped back
            model.rightArm.xRot = -2.9F + writhe;
            model.leftArm.xRot = -2.9F + writhe;
            model.rightArm.yRot = 0F;
            model.leftArm.yRot = 0F;
            model.rightArm.zRot = 0.22F;
            model.leftArm.zRot = -0.22F;
            model.head.xRot = -0.35F;
            model.rightLeg.xRot = 0.35F;
            model.leftLeg.xRot = 0.15F;
            model.rightLeg.zRot = 0.05F;
            model.leftLeg.zRot = -0.05F;
            return;
        }
        // swing down, hold, then ease back out
        float from = Mth.clamp(since / SWING_TICKS, 0F, 1F);
        float into = Mth.clamp((since - SWING_TICKS - SWING_HOLD) / EASE_TICKS, 0F, 1F);
        w = 1F - into;
        if (w <= 0F) {
            return;
        }
        // arms go from overhead to forward and down
        float arms = Mth.lerp(from, -2.9F, -0.95F);
        blend(model.rightArm, arms, 0F, Mth.lerp(from, 0.22F, 0.12F), w);
        blend(model.leftArm, arms, 0F, Mth.lerp(from, -0.22F, -0.12F), w);
        // crouch follows the swing down and eases out with it
        {
            // The crouch weight is scaled by both the swing progress and the ease-out, so the body
            // lands in and leaves the crouch together with the arms.
            float crouch = from * w;
            model.body.xRot = Mth.lerp(crouch, model.body.xRot, 0.55F);
            model.head.xRot = Mth.lerp(crouch, model.head.xRot, -0.2F);
            model.rightLeg.xRot = Mth.lerp(crouch, model.rightLeg.xRot, -0.45F);
            model.leftLeg.xRot = Mth.lerp(crouch, model.leftLeg.xRot, 0.5F);
            // lower body, head and arm pivots into the crouch
            model.body.y = Mth.lerp(crouch, model.body.y, 3.2F);
            model.head.y = Mth.lerp(crouch, model.head.y, 4.2F);
            model.rightArm.y = Mth.lerp(crouch, model.rightArm.y, 5.2F);
            model.leftArm.y = Mth.lerp(crouch, model.leftArm.y, 5.2F);
            // move the leg pivots back and down to match the bent body
            model.rightLeg.z = Mth.lerp(crouch, model.rightLeg.z, 4.0F);
            model.leftLeg.z = Mth.lerp(crouch, model.leftLeg.z, 4.0F);
            model.rightLeg.y = Mth.lerp(crouch, model.rightLeg.y, 12.2F);
            model.leftLeg.y = Mth.lerp(crouch, model.leftLeg.y, 12.2F);
        }
    }

    /**
     * blend moves each rotation part way toward the target by weight w. At w = 0 the model's own
     * pose is left unchanged.
     */
    private static void blend(ModelPart part, float x, float y, float z, float w) {
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }

    /**
     * Weight of the held-weapon aim: 0 without a pose, fading out with the
     * swing-down pose, and 1 for any other pose.
     */
    public static float weaponAim(LivingEntity entity, HumanoidArm arm) {
        long[] pose = POSES.get(entity.getId());
        if (pose == null) {
            return 0F;
        }
        if (pose[0] == 2L) {
            // same ease-out as the swing-down pose in animate
            float since = entity.level().getGameTime() - pose[1];
            float w = 1F - Mth.clamp((since - SWING_TICKS - SWING_HOLD)
                    / EASE_TICKS, 0F, 1F);
            // The clamp already keeps w between 0 and 1. The max is a second floor at 0.
            return Math.max(0F, w);
        }
        return 1F;
    }

    /**
     * Crackle around entities in pose 1: short bolts over the body, one of
     * them reaching the point above the head, plus sparks off that point when
     * not on Low.
     */
    private static void crackle(org.joml.Matrix4f m, VertexConsumer vc, Vec3 cam,
            float partial, long now, boolean low) {
        Minecraft mc = Minecraft.getInstance();
        for (Map.Entry<Integer, long[]> e : POSES.entrySet()) {
            if (e.getValue()[0] != 1L) {
                continue;
            }
            // The entity may be unloaded or missing on this client, in which case the pose is
            // skipped but kept.
            Entity who = mc.level.getEntity(e.getKey());
            if (!(who instanceof LivingEntity)) {
                continue;
            }
            LightningColours.Palette c = LightningColours.stormbreaker();
            Vec3 feet = who.getPosition(partial).subtract(cam);
            float h = who.getBbHeight();
            Vec3 axe = feet.add(0, h + 0.9, 0);
            // The frame changes every 8 ticks on Low and every 2 otherwise. The same entity and
            // frame reproduce the same seed, so the bolts hold steady between re-rolls instead of
            // flickering every render frame.
            int frame = (int) ((now + partial) / (low ? 8F : 2F));
            int arcs = low ? 1 : 4;
            for (int k = 0; k < arcs; k++) {
                RandomSource r = RandomSource.create(e.getKey() * 811L + frame * 37L + k * 23L);
                Vec3 a = feet.add((r.nextDouble() - 0.5) * 0.9, r.nextDouble() * h,
                        (r.nextDouble() - 0.5) * 0.9);
                Vec3 b = k == 0 ? axe : a.add((r.nextDouble() - 0.5) * 1.2,
                        (r.nextDouble() - 0.3) * 0.9, (r.nextDouble() - 0.5) * 1.2);
                LightningDraw.bolt(m, vc, jag(r, a, b, 0.25F), k == 0 ? 0.07F : 0.045F,
                        0.9F, c.core, c.halo);
            }
            if (!low) {
                // sparks off the point above the head
                RandomSource r = RandomSource.create(e.getKey() * 13L + frame * 7L);
                for (int k = 0; k < 2; k++) {
                    Vec3 out = axe.add((r.nextDouble() - 0.5) * 1.4,
                            (r.nextDouble() - 0.2) * 1.0, (r.nextDouble() - 0.5) * 1.4);
                    LightningDraw.bolt(m, vc, jag(r, axe, out, 0.2F), 0.04F, 0.85F,
                            c.core, c.halo);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // The request is made on every stage while anything is live, before the stage filter.
        // LateGlow therefore still runs its pass on the stage that does the drawing.
        if (!FX.isEmpty() || !POSES.isEmpty()) {
            // ask LateGlow for its pass while anything is live
            LateGlow.request();
        }
        if (FX.isEmpty() && POSES.isEmpty()) {
            return;
        }
        if (event.getStage() != LateGlow.stage() || ShaderCompat.shadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();

        // Without a shader pack, apply the event's model-view matrix when the
        // RenderSystem one is still identity.
        PoseStack pose = new PoseStack();
        // If a shader pack is on, or RenderSystem already carries a model-view matrix, the pose
        // stays identity so the transform is not applied twice.
        if (!ShaderCompat.shaderPackOn()
                && new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem
                        .getModelViewMatrix()).equals(new org.joml.Matrix4f(), 1e-4F)) {
            pose.mulPose(new org.joml.Matrix4f(event.getModelViewMatrix()));
        }

        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffer
                = mc.renderBuffers().bufferSource();
        // Other batched draws are flushed before LateGlow.begin changes state, so they are not
        // drawn under it.
        buffer.endBatch(); // flush other queued draws first
        boolean solid = LateGlow.begin();
        // The finally block makes LateGlow.end always undo begin, even when drawing throws.
        try {
            VertexConsumer vc = buffer.getBuffer(ModRenderTypes.ENERGY);
            org.joml.Matrix4f m = pose.last().pose();
            boolean low = LowPerf.on();

            for (Fx f : FX) {
                float age = now - f.start() + partial;
                int life = life(f.payload());
                // The bound uses the partial-tick age, so an effect kept its extra tick by
                // onClientTick is not drawn past its life.
                if (age < 0 || age > life) {
                    continue;
                }
                switch (f.payload().mode()) {
                    case 0 -> arc(m, vc, f, age, life, cam, low);
                    case 4 -> pillar(m, vc, f, age, life, cam,
                            partial, low);
                    case 1 -> ring(m, vc, f.payload(), age, life,
                            cam, low);
                    case 5 -> dome(m, vc, f, age, cam, low);
                    case 2 -> wall(m, vc, f, age, cam, low);
                    case 7 -> burst(m, vc, f, age, cam, low);
                    default -> clap(m, vc, f, age, cam, low);
                }
            }
            if (!POSES.isEmpty()) {
                crackle(m, vc, cam, partial, now, low);
            }
            buffer.endBatch(ModRenderTypes.ENERGY);
        } finally {
            LateGlow.end(solid);
        }
    }

    /**
     * One lightning bolt: a jagged core stroke plus, when not on Low, a faint
     * second stroke and forks peeling off at random points along the core.
     */
    public static void stormBolt(org.joml.Matrix4f m, VertexConsumer vc, RandomSource r,
            Vec3 a, Vec3 b, float width, float alpha, LightningColours.Palette c,
            boolean low) {
        List<Vector3f> main = jag(r, a, b, 0.35F);
        LightningDraw.bolt(m, vc, main, width, alpha, c.core, c.halo);
        if (low) {
            return;
        }
        // faint second stroke along the same line
        LightningDraw.bolt(m, vc, jag(r, a, b, 0.55F), width * 0.45F, alpha * 0.7F,
                c.core, c.halo);
        // forks
        int forks = 1 + (int) Math.min(3, a.distanceTo(b) / 3.0);
        for (int i = 0; i < forks; i++) {
            // A fork starts at a random inner point of the core path. Endpoints are excluded when
            // there are at least 3 points, and the max keeps nextInt's bound positive.
            Vector3f at = main.get(1 + r.nextInt(Math.max(1, main.size() - 2)));
            Vec3 from = new Vec3(at.x, at.y, at.z);
            Vec3 off = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian())
                    .normalize().scale(0.6 + r.nextFloat() * 1.2);
            LightningDraw.bolt(m, vc, jag(r, from, from.add(off), 0.25F),
                    width * 0.4F, alpha * 0.85F, c.core, c.halo);
        }
    }

    private static void arc(org.joml.Matrix4f m, VertexConsumer vc, Fx f,
            float age, int life, Vec3 cam, boolean low) {
        StormFxPayload payload = f.payload();
        // The arc fades out over the last half of its life, or at least 2 ticks. For a life of 10,
        // the alpha is 1 until age 5 and then falls to 0 at age 10.
        float alpha = Mth.clamp((life - age) / Math.max(2F, life * 0.5F), 0F, 1F);
        Vec3 a = new Vec3(payload.x(), payload.y(), payload.z()).subtract(cam);
        Vec3 b = new Vec3(payload.dx(), payload.dy(), payload.dz()).subtract(cam);
        // re-roll the jag with the frame counter (every 8 ticks on Low, 2
        // otherwise) so the bolt flickers
        int frame = (int) (age / (low ? 8F : 2F));
        RandomSource r = RandomSource.create(f.id() * 977L + frame * 131L);
        stormBolt(m, vc, r, a, b, 0.10F, alpha, palette(payload), low);
    }

    private static void pillar(org.joml.Matrix4f m, VertexConsumer vc, Fx f,
            float age, int life, Vec3 cam, float partial, boolean low) {
        StormFxPayload payload = f.payload();
        // column from the payload's ground height up to the entity's feet
        Minecraft mc = Minecraft.getInstance();
        Entity who = mc.level.getEntity(payload.entity());
        if (who == null) {
            return;
        }
        Vec3 feet = who.getPosition(partial).subtract(cam);
        Vec3 ground = new Vec3(feet.x, payload.y() - cam.y, feet.z);
        // The column is drawn only when the entity's feet are at least half a block above the
        // payload's ground height.
        if (feet.y - ground.y < 0.5) {
            return; // too close to the ground to draw a column
        }
        // The pillar fades in over the first 1.5 ticks and out over the last 4 ticks.
        float alpha = Mth.clamp((life - age) / 4F, 0F, 1F) * Mth.clamp(age / 1.5F, 0F, 1F);
        LightningColours.Palette c = palette(payload);
        // re-roll every 8 ticks on Low, every tick otherwise
        int frame = (int) (age / (low ? 8F : 1F));
        // vertical strands from the ground to the feet
        int strands = low ? 1 : 3;
        for (int k = 0; k < strands; k++) {
            RandomSource r = RandomSource.create(f.id() * 701L + frame * 53L + k * 11L);
            Vec3 base = ground.add((r.nextDouble() - 0.5) * 0.15, 0,
                    (r.nextDouble() - 0.5) * 0.15);
            List<Vector3f> col = jag(r, base, feet, k == 0 ? 0.12F : 0.22F);
            LightningDraw.bolt(m, vc, col, k == 0 ? 0.17F : 0.08F,
                    alpha * (k == 0 ? 1F : 0.8F), c.core, c.halo);
        }
        if (!low) {
            // arcs bursting out at the column base
            RandomSource r = RandomSource.create(f.id() * 37L + frame * 7L);
            for (int i = 0; i < 4; i++) {
                double a = r.nextDouble() * Mth.TWO_PI;
                Vec3 out = ground.add(Math.cos(a) * (1 + r.nextDouble()), 0.05,
                        Math.sin(a) * (1 + r.nextDouble()));
                LightningDraw.bolt(m, vc, jag(r, ground, out, 0.15F), 0.05F,
                        alpha * 0.8F, c.core, c.halo);
            }
        }
    }

    private static void ring(org.joml.Matrix4f m, VertexConsumer vc,
            StormFxPayload payload, float age, int life, Vec3 cam, boolean low) {
        float max = payload.value();
        // The radius grows at 1.25 blocks per tick and stops at the payload value. After that the
        // ring only fades.
        float r = (float) Math.min(max, age * RING_SPEED);
        float fade = Mth.clamp((life - age) / (WALL_LIFE + 2F), 0F, 1F)
                * Mth.clamp(age / 1.5F, 0F, 1F);
        if (fade <= 0F || r <= 0.05F) {
            return;
        }
        // ground band 1.6 blocks wide behind the expanding front
        float inner = Math.max(0F, r - 1.6F);
        float y = (float) (payload.y() - cam.y) + 0.06F;
        float cx = (float) (payload.x() - cam.x);
        float cz = (float) (payload.z() - cam.z);
        int n = low ? 24 : 48;
        // the standing wall at the front is skipped on Low
        float wall = low ? 0F : 0.9F * fade;
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n;
            float a1 = (i + 1) * Mth.TWO_PI / n;
            // Hue runs once around the circle by segment index and drifts slowly with age. The
            // modulo keeps it in [0, 1).
            int rgb = Mth.hsvToRgb(((float) i / n + age * 0.01F) % 1F, 0.6F, 1F);
            float cr = ((rgb >> 16) & 0xFF) / 255F;
            float cg = ((rgb >> 8) & 0xFF) / 255F;
            float cb = (rgb & 0xFF) / 255F;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // ground band, brighter toward the front
            quad(m, vc, cx + c0 * inner, y, cz + s0 * inner,
                    cx + c1 * inner, y, cz + s1 * inner,
                    cx + c1 * r, y, cz + s1 * r,
                    cx + c0 * r, y, cz + s0 * r,
                    cr, cg, cb, 0.10F * fade, 0.65F * fade);
            // the perimeter wall: bright at the foot, gone above
            if (wall > 0F) {
                quad(m, vc, cx + c0 * r, y, cz + s0 * r,
                        cx + c1 * r, y, cz + s1 * r,
                        cx + c1 * r, y + wall, cz + s1 * r,
                        cx + c0 * r, y + wall, cz + s0 * r,
                        cr, cg, cb, 0.6F * fade, 0F);
            }
        }
    }

    /**
     * Storm dome: bolts rising from the growing perimeter and arcing in over
     * the top; fewer of them on Low.
     */
    private static void dome(org.joml.Matrix4f m, VertexConsumer vc, Fx f, float age,
            Vec3 cam, boolean low) {
        StormFxPayload payload = f.payload();
        float max = payload.value();
        float grow = Mth.clamp(age / 7F, 0F, 1F);
        // The dome starts at a quarter of its radius and reaches the full radius at 7 ticks.
        float r = max * (0.25F + 0.75F * grow);
        float alpha = Mth.clamp((DOME_LIFE - age) / 5F, 0F, 1F);
        Vec3 c0 = new Vec3(payload.x(), payload.y(), payload.z()).subtract(cam);
        LightningColours.Palette c = palette(payload);
        int bolts = low ? 4 : 12;
        int frame = (int) (age / (low ? 8F : 2F));
        // The crest height falls as the radius grows. For max 10 it starts at 1 + (10 - 1.5) * 0.8
        // = 7.8 and ends at 1 + 4 * 0.8 = 4.2.
        double top = 1.0 + (max - r * 0.6) * 0.8; // arcs meet over the dome
        for (int k = 0; k < bolts; k++) {
            RandomSource rr = RandomSource.create(f.id() * 409L + frame * 61L + k * 19L);
            double a = (k + rr.nextDouble() * 0.5) * Mth.TWO_PI / bolts;
            Vec3 foot = c0.add(Math.cos(a) * r, 0.05, Math.sin(a) * r);
            Vec3 crest = c0.add(Math.cos(a) * r * 0.45, top, Math.sin(a) * r * 0.45);
            stormBolt(m, vc, rr, foot, crest, 0.09F, alpha, c, low);
        }
    }

    /**
     * Storm wall: vertical bolts spread evenly across a segment perpendicular
     * to the direction, plus a low bolt running back along the direction to
     * the base point.
     */
    private static void wall(org.joml.Matrix4f m, VertexConsumer vc, Fx f, float age,
            Vec3 cam, boolean low) {
        StormFxPayload payload = f.payload();
        float alpha = Mth.clamp((WALL_LIFE - age) / 4F, 0F, 1F);
        Vec3 base = new Vec3(payload.x(), payload.y(), payload.z()).subtract(cam);
        Vec3 dir = new Vec3(payload.dx(), 0, payload.dz());
        // A direction with almost no horizontal part falls back to +Z so that normalize never
        // divides by zero.
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x); // horizontal, perpendicular
        float half = payload.value() * 0.5F;
        int bolts = low ? 2 : 5;
        LightningColours.Palette c = palette(payload);
        int frame = (int) (age / (low ? 8F : 2F));
        for (int k = 0; k < bolts; k++) {
            RandomSource r = RandomSource.create(f.id() * 613L + frame * 89L + k * 13L);
            // span evenly, jittered
            double t = -half + (2.0 * half) * k / (bolts - 1);
            Vec3 foot = base.add(side.scale(t + (r.nextDouble() - 0.5) * 0.4));
            Vec3 top = foot.add((r.nextDouble() - 0.5) * 0.6, 2.6 + r.nextDouble() * 0.9,
                    (r.nextDouble() - 0.5) * 0.6);
            stormBolt(m, vc, r, foot, top, 0.10F, alpha, c, low);
        }
        // low bolt from behind the wall to its base
        RandomSource r = RandomSource.create(f.id() * 41L + frame * 3L);
        LightningDraw.bolt(m, vc, jag(r, base.subtract(dir.scale(1.2)).add(0, 0.1, 0),
                base.add(0, 0.1, 0), 0.2F), 0.08F, alpha, c.core, c.halo);
    }

    /**
     * Storm clap: arcs across a 60 degree cone spreading out from the origin,
     * plus bolts along the two cone edges.
     */
    private static void clap(org.joml.Matrix4f m, VertexConsumer vc, Fx f, float age,
            Vec3 cam, boolean low) {
        StormFxPayload payload = f.payload();
        Vec3 origin = new Vec3(payload.x(), payload.y(), payload.z()).subtract(cam);
        Vec3 dir = new Vec3(payload.dx(), payload.dy(), payload.dz());
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : dir.normalize();
        // When the direction is almost vertical, the X axis is used as the reference instead of
        // up, so the cross product does not collapse to zero.
        Vec3 up0 = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = dir.cross(up0).normalize();
        Vec3 up = side.cross(dir).normalize();
        float range = payload.value();
        // The reach grows to the full range over the first half of the clap's life, while the
        // alpha fades over the second half.
        float reach = range * Mth.clamp(age / (CLAP_LIFE * 0.5F), 0F, 1F);
        float alpha = Mth.clamp((CLAP_LIFE - age) / (CLAP_LIFE * 0.5F), 0F, 1F);
        LightningColours.Palette c = palette(payload);
        double tan = Math.tan(Math.toRadians(30));
        int arcs = low ? 1 : 3;
        for (int k = 0; k < arcs; k++) {
            // front arc first, the others trailing 1.4 blocks apart
            double d = reach - k * 1.4;
            if (d <= 0.3) {
                continue;
            }
            double w = d * tan;
            int seg = 10;
            List<Vector3f> pts = new ArrayList<>();
            for (int i = 0; i <= seg; i++) {
                // The angle sweeps from -30 to +30 degrees, since atan(tan 30) gives back 30
                // degrees.
                double ang = ((i / (double) seg) - 0.5) * 2 * Math.atan(tan); // rim arc
                Vec3 q = origin.add(dir.scale(d * Math.cos(ang)))
                        .add(side.scale(d * Math.sin(ang)))
                        .add(up.scale(Math.sin(i * 1.7 + age) * 0.15 * w / 3));
                pts.add(new Vector3f((float) q.x, (float) q.y, (float) q.z));
            }
            // The trailing arcs are dimmer: arc k draws at (1 - 0.3k) of the alpha.
            LightningDraw.bolt(m, vc, pts, 0.12F, alpha * (1F - k * 0.3F), c.core, c.halo);
        }
        // bolts along the two cone edges
        int frame = (int) (age / (low ? 8F : 2F));
        for (int s = -1; s <= 1; s += 2) {
            // s is -1 or +1, so the two edges get different seeds.
            RandomSource r = RandomSource.create(f.id() * 331L + frame * 17L + s);
            Vec3 edge = dir.scale(Math.cos(Math.atan(tan))).add(
                    side.scale(s * Math.sin(Math.atan(tan))));
            stormBolt(m, vc, r, origin, origin.add(edge.scale(reach)), 0.08F, alpha * 0.85F, c, low);
        }
    }

    /**
     * Storm burst: bolts spraying out over the upper hemisphere from a point.
     */
    private static void burst(org.joml.Matrix4f m, VertexConsumer vc, Fx f, float age,
            Vec3 cam, boolean low) {
        StormFxPayload payload = f.payload();
        Vec3 at = new Vec3(payload.x(), payload.y(), payload.z()).subtract(cam);
        float alpha = Mth.clamp((BURST_LIFE - age) / 4F, 0F, 1F);
        float reach = payload.value() * 0.5F
                * (0.5F + 0.5F * Mth.clamp(age / 3F, 0F, 1F)); // grows over the first 3 ticks
        LightningColours.Palette c = palette(payload);
        int frame = (int) (age / (low ? 8F : 2F));
        int n = low ? 3 : 8;
        for (int k = 0; k < n; k++) {
            RandomSource r = RandomSource.create(f.id() * 211L + frame * 29L + k * 5L);
            // The absolute y value keeps every bolt in the upper hemisphere, and the 0.7 factor
            // flattens the spray.
            Vec3 out = new Vec3(r.nextGaussian(), Math.abs(r.nextGaussian()) * 0.7,
                    r.nextGaussian()).normalize().scale(reach * (0.6 + r.nextDouble() * 0.4));
            stormBolt(m, vc, r, at, at.add(out), 0.08F, alpha, c, low);
        }
    }

    private static void quad(org.joml.Matrix4f m, VertexConsumer vc, float x0, float y0,
            float z0, float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float r, float g, float b,
            float a0, float a1) {
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a1);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, a1);
        // same quad in reverse order so both faces are drawn
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, a1);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a1);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a0);
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
    }

    /**
     * A jagged bolt path from {@code a} to {@code b}: points every ~0.6
     * blocks (at least 4 steps), each inner point displaced off the a-b axis,
     * tapered to zero at both ends.
     */
    public static List<Vector3f> jag(RandomSource r, Vec3 a, Vec3 b, float spread) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // The path has at least 4 steps, so even a zero-length bolt has 5 points and an inner
        // point for forks.
        int steps = Math.max(4, (int) (len / 0.6));
        // The 1e-4 floor avoids dividing by zero when a equals b.
        Vec3 dir = d.scale(1.0 / Math.max(len, 1e-4));
        // When the bolt is almost vertical, the X axis is used for the cross product, so u and v
        // stay well defined.
        Vec3 u = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = dir.cross(u).normalize();
        List<Vector3f> pts = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 p = a.add(d.scale(t));
            if (i > 0 && i < steps) {
                // The jitter is 0 at the ends and largest in the middle. It is half strength for
                // short bolts and full strength from 8 blocks.
                double amp = spread * Math.sin(Math.PI * t) * (0.5 + 0.5 * Math.min(1.0, len / 8.0));
                p = p.add(u.scale(r.nextGaussian() * amp)).add(v.scale(r.nextGaussian() * amp));
            }
            pts.add(new Vector3f((float) p.x, (float) p.y, (float) p.z));
        }
        return pts;
    }
}

/*
 * Runs the client side of reality burst effects: receive turns a burst message into short-lived
 * bits in one shared static list and puffs dust at the burst point. Each client tick, onClientTick
 * ages the bits, drops expired ones and moves the rest, saving the last positions and angles
 * first. Each frame, onStage draws the bits between those saved and current values using the
 * partial tick. Flowers are drawn as item models, while petals and butterflies are drawn as
 * coloured quads on a plain white texture. The list is emptied on logout, or on a tick with no
 * level loaded.
 */
package com.melmelix.ability.stone.reality.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.BubbleBurstPayload;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client half of {@link BubbleBurstPayload}: spawns the burst bits (flowers and petals, or a flock of butterflies)
 * plus a dust puff, moves them each tick, and draws them — flowers as their item models, petals as tumbling
 * kites, butterflies as flapping quads.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class RealityBurstsClient {

    /**
     * A plain white texture, so the vertex colours set in quad and kite give each shape its whole
     * colour.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * Kind codes stored in Bit.kind; they pick the motion branch in onClientTick and the draw path
     * in onStage.
     */
    private static final int FLOWER = 0;
    private static final int PETAL = 1;
    private static final int BUTTERFLY = 2;

    /** Cap on live bits; bursts arriving past it spawn no new bits. */
    private static final int MAX = 600;

    /**
     * Shared stacks that are only read, one picked at random per flower bit.
     */
    private static final ItemStack[] FLOWERS = {
            new ItemStack(Items.POPPY), new ItemStack(Items.DANDELION), new ItemStack(Items.CORNFLOWER),
            new ItemStack(Items.ALLIUM), new ItemStack(Items.OXEYE_DAISY), new ItemStack(Items.PINK_TULIP),
            new ItemStack(Items.RED_TULIP), new ItemStack(Items.LILY_OF_THE_VALLEY),
    };

    /** Petal tints. */
    private static final int[] PETALS = {0xF7A1C4, 0xD8234A, 0xF5EEF0, 0xE05A7A, 0xF2C14E, 0xB8325A};

    /** Butterfly forewing colour (shifted by the Reality stone colour) and gold hindwing/dust colour. */
    private static final float[] WING = {0.86f, 0.10f, 0.18f};
    /**
     * Gold is the butterfly hindwing colour, the end colour of the burst dust, and the colour of
     * the butterfly trail.
     */
    private static final float[] GOLD = {0.95f, 0.74f, 0.25f};

    /**
     * One live burst piece; all of its fields are mutated in place by onClientTick.
     */
    private final static class Bit {

        final int kind;
        /**
         * The fields ending in o hold the position from the previous tick, so onStage can draw
         * between that and the current position.
         */
        double x, y, z, xo, yo, zo;
        double vx, vy, vz;
        float spin;       // deg/tick
        float rot, rotO;  // deg
        float size;       // world-scale: block scale for flowers, petal size, wingspan for butterflies
        float phase;      // per-bit wobble/flap phase
        int rgb;          // petal tint
        int age;
        final int life;
        ItemStack item;   // flowers only
        /**
         * Only the falling branch sets this, so butterflies never land.
         */
        boolean landed;   // settled on a block; no longer moves

        Bit(int kind, double x, double y, double z, int life) {
            this.kind = kind;
            this.xo = this.x = x;
            this.yo = this.y = y;
            this.zo = this.z = z;
            this.life = life;
        }
    }

    /**
     * Holds every live bit, is touched only from client events, and is shared by receive, the tick
     * and rendering.
     */
    private static final List<Bit> BITS = new ArrayList<>();

    private RealityBurstsClient() {}

    public static void receive(BubbleBurstPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // The cap is checked before spawning, so a burst accepted at exactly 600 bits still adds
        // all of its bits.
        if (mc.level == null || BITS.size() > MAX) return;

        // Seeding from the payload makes every client that gets the same payload build the same
        // spread, counts and sizes.
        RandomSource r = RandomSource.create(payload.seed());
        boolean low = LowPerf.on();

        // Form 3 spawns butterflies and form 2 spawns flowers and petals; any other form gets only
        // the dust puff below.
        if (payload.form() == 3) {
            // Either 3 butterflies in low-performance mode, or 5 to 7 otherwise.
            int n = low ? 3 : 5 + r.nextInt(3);

            for (int i = 0; i < n; i++) {
                Bit b = new Bit(BUTTERFLY, payload.x(), payload.y(), payload.z(), 70 + r.nextInt(30));

                double a = r.nextDouble() * Mth.TWO_PI;

                // A fixed horizontal speed of 0.08 blocks per tick along angle a.
                b.vx = Math.cos(a) * 0.08;
                b.vz = Math.sin(a) * 0.08;
                b.vy = 0.04 + r.nextDouble() * 0.05;
                // The starting yaw uses the same angle as the velocity, matching the atan2 yaw the
                // tick computes later.
                b.rot = b.rotO = (float) Math.toDegrees(a);
                b.size = 0.18f + r.nextFloat() * 0.1f;
                b.phase = r.nextFloat() * 100f;

                BITS.add(b);
            }
        } else if (payload.form() == 2) {
            // Either 2 flowers and 8 petals, or 3 to 4 flowers and 18 petals. The first flowers
            // indices are flowers.
            int flowers = low ? 2 : 3 + r.nextInt(2);
            int petals = low ? 8 : 18;

            for (int i = 0; i < flowers + petals; i++) {
                boolean flower = i < flowers;
                Bit b = new Bit(flower ? FLOWER : PETAL, payload.x(), payload.y(), payload.z(), 50 + r.nextInt(30));

                double a = r.nextDouble() * Mth.TWO_PI;
                // The horizontal speed is between 0.06 and 0.18 blocks per tick.
                double s = 0.06 + r.nextDouble() * 0.12;

                b.vx = Math.cos(a) * s;
                b.vz = Math.sin(a) * s;
                b.vy = 0.08 + r.nextDouble() * 0.14;
                b.rot = b.rotO = r.nextFloat() * 360f;
                // The spin is within ±15 degrees per tick for flowers and ±25 for petals.
                b.spin = (r.nextFloat() - 0.5f) * (flower ? 30f : 50f);
                // Flowers render at roughly half block scale; petals are small kites
                b.size = flower ? 0.45f + r.nextFloat() * 0.15f : 0.07f + r.nextFloat() * 0.06f;
                b.phase = r.nextFloat() * 100f;
                b.rgb = PETALS[r.nextInt(PETALS.length)];
                b.item = flower ? FLOWERS[r.nextInt(FLOWERS.length)] : null;

                BITS.add(b);
            }
        }

        // The shift gets a copy, so the constant WING array is never passed out itself.
        float[] c = StoneColours.shift(GemType.REALITY, WING.clone());

        // A small puff of dust at the burst point
        for (int i = 0; i < (low ? 3 : 8); i++) {
            mc.level.addParticle(new DustColorTransitionOptions(
                            new Vector3f(c[0], c[1], c[2]), new Vector3f(GOLD[0], GOLD[1], GOLD[2]), 0.9f),
                    payload.x() + (r.nextDouble() - 0.5) * 0.4,
                    payload.y() + (r.nextDouble() - 0.5) * 0.4,
                    payload.z() + (r.nextDouble() - 0.5) * 0.4, 0, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // An empty list skips all work, including the level check.
        if (BITS.isEmpty()) return;
        if (mc.level == null) {
            // With no level there is nothing to land on or draw into, so all bits are dropped.
            BITS.clear();

            return;
        }
        // Paused ticks return before aging, so bits freeze instead of expiring.
        if (mc.isPaused()) return;

        // Age is bumped before the test. A bit with a life of 60 survives the tick that brings it
        // to age 60 and is removed on the next one.
        BITS.removeIf(b -> ++b.age > b.life);

        for (Bit b : BITS) {
            // The previous values are saved before any change, so onStage can draw between them; a
            // landed bit ends up with equal old and new values.
            b.xo = b.x;
            b.yo = b.y;
            b.zo = b.z;
            b.rotO = b.rot;

            if (b.kind == BUTTERFLY) {
                // Wanders horizontally with a bobbing flutter; horizontal speed is capped
                float t = b.age + b.phase;

                b.vx += Mth.sin(t * 0.21f) * 0.012;
                b.vz += Mth.cos(t * 0.17f) * 0.012;
                // The vertical speed is set outright, not added to, so it bobs between -0.01 and
                // 0.06 without building up.
                b.vy = 0.025 + Mth.sin(t * 0.9f) * 0.035;

                double sp = Math.sqrt(b.vx * b.vx + b.vz * b.vz);

                // Scales the speed down to 0.14 while keeping the heading. For example, vx 0.12
                // and vz 0.09 give a speed of 0.15, scaled to 0.112 and 0.084.
                if (sp > 0.14) {
                    b.vx *= 0.14 / sp;
                    b.vz *= 0.14 / sp;
                }

                b.rot = (float) Math.toDegrees(Math.atan2(b.vz, b.vx));

                // Only every fourth tick of age, and never in low-performance mode.
                if (b.age % 4 == 0 && !LowPerf.on()) {
                    // A gold wing-dust trail
                    mc.level.addParticle(new DustParticleOptions(new Vector3f(GOLD[0], GOLD[1], GOLD[2]), 0.5f),
                            b.x, b.y, b.z, 0, -0.01, 0);
                }
            } else if (!b.landed) {
                // A slow fall with a capped fall speed; petals sway sideways, flowers drop straighter
                boolean petal = b.kind == PETAL;

                // Gravity of 0.012 for petals or 0.02 for flowers per tick, with the fall speed
                // capped at 0.05 or 0.12. Horizontal drift decays by 8% each tick.
                b.vy = Math.max(b.vy - (petal ? 0.012 : 0.02), petal ? -0.05 : -0.12);
                b.vx = b.vx * 0.92 + (petal ? Mth.sin((b.age + b.phase) * 0.25f) * 0.008 : 0);
                b.vz = b.vz * 0.92 + (petal ? Mth.cos((b.age + b.phase) * 0.21f) * 0.008 : 0);
                b.rot += b.spin;

                // Land on the first block below with a collision shape
                BlockPos under = BlockPos.containing(b.x, b.y + b.vy - 0.05, b.z);

                // Only a falling bit can land, so a bit that is still rising passes through blocks
                // above it.
                if (b.vy < 0 && !mc.level.getBlockState(under).getCollisionShape(mc.level, under).isEmpty()) {
                    b.landed = true;
                    // Rest just above the block top; flowers sit a little lower since their item model is centred
                    b.y = under.getY() + 1.01 - (petal ? 0.0 : 0.15);
                    // Zeroing the velocity and setting landed stops all later movement; the bit
                    // stays until its life runs out.
                    b.vx = b.vy = b.vz = 0;
                }
            }

            if (!b.landed) {
                b.x += b.vx;
                b.y += b.vy;
                b.z += b.vz;
            }
        }
    }

    // Draws all bits after particles; skipped during shader shadow passes
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Drawing happens only at the after-particles stage.
        if (BITS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ShaderCompat.shadowPass()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = new PoseStack();

        // The event's model-view matrix is copied into the pose stack, so vertices are built with
        // the full camera transform.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));

        Matrix4fStack mv = RenderSystem.getModelViewStack();

        mv.pushMatrix();
        // The global model-view is set to identity for drawing, so the camera transform is not
        // applied twice; the finally block restores it.
        mv.identity();
        RenderSystem.applyModelViewMatrix();

        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();

        try {
            // Flowers through their item models
            for (Bit b : BITS) {
                // Flowers come first and are flushed by endBatch before the white-texture consumer
                // is fetched, so item vertices do not mix with the quads.
                if (b.kind != FLOWER) continue;

                double x = Mth.lerp(partial, b.xo, b.x);
                double y = Mth.lerp(partial, b.yo, b.y);
                double z = Mth.lerp(partial, b.zo, b.z);
                float f = fade(b, partial);

                pose.pushPose();
                // Translating relative to the camera keeps the numbers small near the player.
                pose.translate(x - cam.x, y - cam.y, z - cam.z);
                // Spin about the vertical axis; landed flowers are tipped over flat
                pose.mulPose(new Quaternionf().rotationZYX(0,
                        Mth.rotLerp(partial, b.rotO, b.rot) * Mth.DEG_TO_RAD, b.landed ? Mth.HALF_PI : 0));
                // Shrink out at the end of life rather than fading in alpha
                pose.scale(b.size * f, b.size * f, b.size * f);

                // The bit's hashCode is the model seed, so each flower stays the same between
                // frames.
                mc.getItemRenderer().renderStatic(b.item, ItemDisplayContext.GROUND, light(mc, x, y, z),
                        OverlayTexture.NO_OVERLAY, pose, buffer, mc.level, b.hashCode());

                pose.popPose();
            }

            buffer.endBatch();

            // Petals and butterflies share one consumer and are flushed together after the loop.
            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            // Computed once per frame for every butterfly drawn in this frame.
            float[] wing = StoneColours.shift(GemType.REALITY, WING.clone());

            for (Bit b : BITS) {
                if (b.kind == FLOWER) continue;

                double x = Mth.lerp(partial, b.xo, b.x);
                double y = Mth.lerp(partial, b.yo, b.y);
                double z = Mth.lerp(partial, b.zo, b.z);
                float f = fade(b, partial);
                int light = light(mc, x, y, z);

                pose.pushPose();
                pose.translate(x - cam.x, y - cam.y, z - cam.z);

                if (b.kind == PETAL) {
                    float az = Mth.rotLerp(partial, b.rotO, b.rot) * Mth.DEG_TO_RAD;

                    // Airborne petals tumble; landed ones lie flat, keeping only their yaw
                    pose.mulPose(new Quaternionf().rotationZYX(
                            b.landed ? 0 : Mth.sin(az) * 0.8f, az, b.landed ? Mth.HALF_PI : Mth.cos(az * 0.7f) * 1.2f));

                    float s = b.size * f;
                    float[] c = FxDraw.rgba(b.rgb, 1);

                    // The kite is drawn at size times fade, so it shrinks away over its last ten
                    // ticks.
                    kite(vc, pose.last(), s, c, light);
                } else {
                    butterfly(vc, pose, b, partial, f, wing, light);
                }

                pose.popPose();
            }

            buffer.endBatch(RenderType.entityCutoutNoCull(WHITE));
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Returns 1 until ten ticks remain, then scales down to 0. For example, with a life of 60, an
     * age of 55 and a partial of 0.5, it returns 4.5 / 10 = 0.45.
     */
    private static float fade(Bit b, float partial) {
        float left = b.life - b.age - partial;

        return Mth.clamp(left / 10f, 0f, 1f);
    }

    /**
     * Packed block and sky light at the block holding the point, used for every vertex of the bit.
     */
    private static int light(Minecraft mc, double x, double y, double z) {
        return LevelRenderer.getLightColor(mc.level, net.minecraft.core.BlockPos.containing(x, y, z));
    }

    private static void butterfly(VertexConsumer vc, PoseStack pose, Bit b, float partial, float fade, float[] wing,
                                  int light) {
        // The current yaw, drawn between the last and current values for this frame.
        float yaw = Mth.rotLerp(partial, b.rotO, b.rot) * Mth.DEG_TO_RAD;
        float t = b.age + partial + b.phase;
        // The flap swings between about -1.05 and 1.05 radians.
        float beat = Mth.sin(t * 1.3f) * 1.05f;      // wing-down angle, radians
        float s = b.size * fade;
        PoseStack.Pose p;

        // Face travel in the horizontal plane, with a gentle roll
        pose.mulPose(new Quaternionf().rotationZYX(0, -yaw + Mth.HALF_PI, Mth.sin(t * 0.4f) * 0.15f));
        p = pose.last();

        float[] dark = {0.12f, 0.05f, 0.06f, 1f};
        float[] fore = {wing[0], wing[1], wing[2], 1f};
        float[] hind = {GOLD[0], GOLD[1], GOLD[2], 1f};

        // Body, a thin strip along z
        quad(vc, p, new float[][] {
                {-0.02f * s, 0, -0.45f * s}, {0.02f * s, 0, -0.45f * s}, {0.02f * s, 0, 0.40f * s},
                {-0.02f * s, 0, 0.40f * s},
        }, dark, light);

        // Each side: a forewing in the wing colour over a gold hindwing, both flapping on the beat
        for (int i = -1; i <= 1; i += 2) {
            pose.pushPose();
            // The z rotation is negated for the left side (i = -1), so both wings flap as mirror
            // images, and tipX flips the wing shape the same way.
            pose.mulPose(new Quaternionf().rotationZYX(i * beat, 0, 0));
            p = pose.last();
            float tipX = i * s;

            quad(vc, p, new float[][] {
                    {0, 0, -0.05f * s}, {tipX * 0.95f, 0, -0.55f * s}, {tipX * 1.05f, 0, 0},
                    {tipX * 0.20f, 0, 0.05f * s},
            }, fore, light);

            quad(vc, p, new float[][] {
                    {0, 0, 0}, {tipX * 0.75f, 0, 0.10f * s}, {tipX * 0.55f, 0, 0.55f * s},
                    {tipX * 0.10f, 0, 0.35f * s},
            }, hind, light);

            pose.popPose();
        }
    }

    /**
     * Every vertex gets the same colour, the texture centre as its UV, and a normal pointing up
     * along the local y axis.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float[][] v, float[] c, int light) {
        Matrix4f m = p.pose();

        for (float[] q : v) {
            vc.addVertex(m, q[0], q[1], q[2]).setColor(c[0], c[1], c[2], c[3]).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
        }
    }

    private static void kite(VertexConsumer vc, PoseStack.Pose p, float s, float[] c, int light) {
        // A diamond in the local xy plane, 1.05 size units tall and 0.64 wide, with its long tip
        // pointing down.
        float[][] v = {
                {0, -s * 0.55f, 0}, {s * 0.32f, 0, 0}, {0, s * 0.5f, 0}, {-s * 0.32f, 0, 0},
        };
        Matrix4f m = p.pose();

        for (int i = 0; i < 4; i++) {
            // Darker bottom tip, slightly brighter top tip
            float k = i == 0 ? 0.72f : (i == 2 ? 1.06f : 1f);

            vc.addVertex(m, v[i][0], v[i][1], v[i][2])
                    .setColor(Math.min(1f, c[0] * k), Math.min(1f, c[1] * k), Math.min(1f, c[2] * k), 1f)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p, 0, 0, 1);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Bits from the old session are dropped, so they are not drawn in the next world.
        BITS.clear();
    }
}

/*
 * Renders one scripted effect entity in three styles, chosen by its kind: a rain storm, a sweeping
 * beam, or an expanding wave ring. render interpolates the entity's position and age by the
 * partial tick and hands them to one builder. Each builder draws its geometry relative to the
 * entity's own position, taking the arena centre and the time curves from the entity. Rain and
 * beam geometry goes through the shared BEAM buffer, while glows, spears and the wave wall use
 * textured buffers. Random-looking placement comes from a stateless coordinate hash, so each frame
 * recomputes the same drops without storing them.
 */
package com.melmelix.soulstone.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.soulstone.SoulFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the three scripted Soul Stone effects:
 *
 * <ul>
 *   <li><b>RAIN</b> — a fading wall at the arena edge, then falling streaks on a
 *       grid around the camera, a glow where drops near the floor, and spear
 *       streaks close to the camera.</li>
 *   <li><b>SWEEP</b> — the beam as layered ribbons with a glow at its origin; the
 *       sweep arc is painted on the water.</li>
 *   <li><b>WAVE</b> — the ring as a textured translucent wall with a glowing rim
 *       along its top edge.</li>
 * </ul>
 */
public class SoulFxRenderer extends EntityRenderer<SoulFxEntity> {

    /**
     * Scrolling texture for the wave wall.
     */
    private static final ResourceLocation WAVE =
            MelmeLixMod.id("textures/entity/soul_stone/wave.png");
    /**
     * Texture for the spear streaks near the camera.
     */
    private static final ResourceLocation SPEAR =
            MelmeLixMod.id("textures/entity/soul_stone/spear.png");
    /**
     * Soft round glow, used for the splash dots, the beam's origin glow and as the entity's
     * reported texture.
     */
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    /**
     * Packed light value set on every textured vertex, so those quads ignore the world light at
     * their position.
     */
    private static final int LIGHT = 15728880;

    /**
     * The effect has no body and casts no ground shadow, hence a zero shadow radius.
     */
    public SoulFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(SoulFxEntity entity) {
        return GLOW;
    }

    @Override
    public boolean shouldRender(SoulFxEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The frustum is ignored, so the effect still draws when the entity's own box is
        // off-screen; its wall and beam reach hundreds of blocks away.
        return !ShaderCompat.shadowPass(); // skipped during the shader shadow pass
    }

    @Override
    public void render(SoulFxEntity entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        Vec3 origin = entity.getPosition(partialTick);
        // Age carries the partial tick, so every time curve below moves smoothly between ticks.
        float age = entity.age() + partialTick;
        // Kinds other than 0, 1 and 2 draw nothing but still reach the base render call.
        switch (entity.kind()) {
            case 0 -> rain(entity, origin, age, poseStack, buffers);
            case 1 -> sweep(entity, origin, age, poseStack, buffers);
            case 2 -> wave(entity, origin, age, poseStack, buffers);
            default -> {
            }
        }
        super.render(entity, yaw, partialTick, poseStack, buffers, light);
    }

    // ------------------------------------------------------------------
    // RAIN — falling streaks + perimeter wall
    // ------------------------------------------------------------------

    private static final int CELL = 6;     // precipitation cell size in blocks
    /**
     * Drops are placed on a grid of CELL-sized cells covering REACH blocks each way from the
     * camera; with the camera at x = 0 that is cells -14 to 14, 29 per axis.
     */
    private static final int REACH = 84;   // reach around the camera in blocks

    /**
     * Procedural rain: every 6-block cell around the camera is hashed to decide
     * whether it carries a drop, its fall period and its phase. Drops only fall
     * inside the arena radius, and a glow marks the floor below drops in the last
     * tenth of their fall.
     */
    private void rain(SoulFxEntity entity, Vec3 origin, float age, PoseStack pose,
                      MultiBufferSource buffers) {
        Vec3 center = entity.centre();
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        // Ramps from 0 to 1 over the first 60 ticks, the warning phase.
        float scale = Mth.clamp(age / 60f, 0f, 1f);

        float endTime = 230f;
        // Stays 1 until age 210, then fades to 0 at 230; at age 220 it is 0.5, which dims the
        // wall, the drops and the spears alike.
        float life = Mth.clamp((endTime - age) / 20f, 0f, 1f);
        // During the warning phase the pulse flickers between 0.10 and 0.60, then holds steady.
        float pulse = (age < 60f) ? 0.35f + 0.25f * Mth.sin(age * 0.5f) : 0.22f;
        float wallAlpha = pulse * scale * life;

        // Fading wall around the arena edge.
        VertexConsumer beamVc = buffers.getBuffer(ModRenderTypes.BEAM);
        Matrix4f wallPose = pose.last().pose();
        // Arena radius, used both for the wall ring and to drop any rain outside it.
        final double R = 400.0;
        boolean low = LowPerf.on();
        int segs = low ? 80 : 160;
        // Each segment is a quad from the centre's height up 90 blocks; positions are shifted by
        // the entity's position because the pose is already at the entity.
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2.0 * i / segs;
            double a1 = Math.PI * 2.0 * (i + 1) / segs;
            float ax = (float) (center.x + Math.cos(a0) * R - origin.x);
            float az = (float) (center.z + Math.sin(a0) * R - origin.z);
            float bx = (float) (center.x + Math.cos(a1) * R - origin.x);
            float bz = (float) (center.z + Math.sin(a1) * R - origin.z);
            float bottom = (float) (center.y - origin.y);
            float top = bottom + 90f;
            // both windings; the bottom edge carries the alpha, the top fades out
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                float x = (k == 0 || k == 3) ? ax : bx;
                float z = (k == 0 || k == 3) ? az : bz;
                float y = (k < 2) ? bottom : top;
                float a = (k < 2) ? wallAlpha : 0f;
                beamVc.addVertex(wallPose, x, y, z).setColor(1f, 0.50f, 0.12f, a);
            }
        }

        if (age < 60f) return; // warning phase: only the wall

        float geo = age - 60f;                        // time since the rain started
        // Ramps over the 20 ticks after the rain starts and fades with life at the end.
        float density = Mth.clamp((age - 60f) / 20f, 0f, 1f) * life;
        final float FALL = 70f;
        float topY = (float) (cam.y + FALL), shoreY = (float) center.y;
        VertexConsumer strandVc = beamVc;
        int splashCount = 0;
        int x0 = Mth.floor((cam.x - REACH) / CELL), x1 = Mth.floor((cam.x + REACH) / CELL);
        int z0 = Mth.floor((cam.z - REACH) / CELL), z1 = Mth.floor((cam.z + REACH) / CELL);
        // One slot per cell, and each cell adds at most one splash per frame, so the array cannot
        // overflow.
        Vec3[] splashes = new Vec3[(x1 - x0 + 1) * (z1 - z0 + 1)];
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                int h = hash(cx, cz);
                // Keeps a cell when its low three bits are below 2 + density*6: at density 0 two
                // of eight values pass, about a quarter of cells; at 0.5 five pass; at 1 all eight
                // pass.
                if ((h & 7) >= (2 + (int) (density * 6f))) continue;
                // Low settings keep only cells whose hash is a multiple of 3 after the shift,
                // roughly a third.
                if (low && ((h >>> 12) % 3) != 0) continue;
                // Fall time runs 14 to 29 ticks, and the phase offsets cells so they do not land
                // together.
                float period = 14f + ((h >>> 3) & 15);        // fall time in ticks
                float phase = ((h >>> 7) & 255) / 255f;
                float t = (geo / period + phase) % 1f;
                int idx = (int) (geo / period + phase);       // which fall this is, reseeds the position
                // The fall counter feeds a second hash, so each new fall lands at a fresh spot
                // inside the same cell; for cx = 3 and a low byte of 255, sx = (3 + 1) * 6 = 24.
                int h2 = hash((cx * 31) + idx, (cz * 17) - idx);
                double sx = (cx + (h2 & 255) / 255.0) * CELL;
                double sz = (cz + ((h2 >>> 8) & 255) / 255.0) * CELL;
                double ex = sx - center.x, ez = sz - center.z;
                // Horizontal distance check only; drops outside the arena radius are skipped.
                if ((ex * ex) + (ez * ez) > R * R) continue;
                // Starts 70 blocks above the camera and ends at the centre's height; squaring t
                // makes the drop speed up as it falls.
                float y = Mth.lerp(t * t, topY, shoreY);      // accelerating fall
                Vec3 head = new Vec3(sx - origin.x, y - origin.y, sz - origin.z);
                // The tail sits 9 blocks above the head with up to half a block of sideways lean,
                // taken from higher hash bits.
                Vec3 tail = head.add(0, 9, 0).add(((h2 >>> 16) & 15) / 15.0 - 0.5, 0,
                        ((h2 >>> 20) & 15) / 15.0 - 0.5);
                // Wide orange outer streak over the whole length.
                RibbonDraw.ribbon(strandVc, wallPose, tail, head, 0.22f, 1.00f, 0.55f, 0.15f, 0.85f * density);
                // Thin bright core on the lower 40 percent, skipped on low settings.
                if (!low) RibbonDraw.ribbon(strandVc, wallPose, tail.lerp(head, 0.6), head, 0.08f, 1.00f, 0.9f, 0.7f, 0.9f * density);
                if (t > 0.90f) {
                    // landing glow on the floor below the drop during the last tenth of its fall
                    splashes[splashCount++] = new Vec3(head.x, shoreY - origin.y + 0.30, head.z);
                }
            }
        }
        if (splashCount > 0) {
            VertexConsumer dotVc = buffers.getBuffer(RenderType.eyes(GLOW));
            for (int i = 0; i < splashCount; i++) {
                // Dot colour scales with density while alpha stays 1.
                billboard(dotVc, pose, splashes[i], 3.0f,
                        new float[]{density, 0.60f * density, 0.20f * density, 1f});
            }
        }
        // Spear streaks close to the camera, capped in number.
        VertexConsumer spearVc = buffers.getBuffer(RenderType.eyes(SPEAR));
        final int SPEAR_REACH = 24;
        int speared = 0;
        // At most 81 cells (9 per axis) fall inside the spear reach, so the cap mainly matters
        // near the grid edges or on low settings.
        final int MAX_SPEARS = low ? 20 : 60;
        int sx0 = Mth.floor((cam.x - SPEAR_REACH) / CELL), sx1 = Mth.floor((cam.x + SPEAR_REACH) / CELL);
        int sz0 = Mth.floor((cam.z - SPEAR_REACH) / CELL), sz1 = Mth.floor((cam.z + SPEAR_REACH) / CELL);
        // Both loop conditions check the cap, so drawing stops as soon as it is reached.
        for (int cx = sx0; cx <= sx1 && speared < MAX_SPEARS; cx++) {
            for (int cz = sz0; cz <= sz1 && speared < MAX_SPEARS; cz++) {
                // Offset inputs give spears a pattern separate from the rain cells; unlike drops,
                // every cell in the arena gets a spear, and its spot does not change between
                // falls.
                int h = hash(cx + 7, cz - 3);
                float period = 16f + ((h >>> 3) & 15);
                float t = ((geo / period + ((h >>> 7) & 255) / 255f) % 1f);
                double sx = (cx + (h & 255) / 255.0) * CELL;
                double sz = (cz + ((h >>> 8) & 255) / 255.0) * CELL;
                double ex = sx - center.x, ez = sz - center.z;
                if ((ex * ex) + (ez * ez) > R * R) continue;
                float y = Mth.lerp(t * t, topY, shoreY);
                streak(spearVc, pose, new Vec3(sx - origin.x, y - origin.y, sz - origin.z),
                        cam.subtract(origin), 0.5f, 10f, density);
                // Counts only spears that passed the arena check.
                speared++;
            }
        }
    }

    /**
     * Mixes the two cell coordinates into one int with multiply, xor and shift rounds; the final
     * mask clears the sign bit, so the shifts, masks and modulo above always get non-negative
     * values. The same inputs always give the same result, which keeps drops stable from frame to
     * frame.
     */
    private static int hash(int x, int z) {
        int h = x * 0x27D4EB2D ^ z * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return h & 0x7FFFFFFF;
    }

    /** An upright camera-facing spear of rain -- the tiny stub near the player. */
    private void streak(VertexConsumer vc, PoseStack pose, Vec3 base, Vec3 camRel, float halfW, float len, float brightness) {
        // Flattened direction from the spear to the camera, both relative to the entity.
        Vec3 horiz = camRel.subtract(base).multiply(1, 0, 1);
        // The side vector is perpendicular to that direction, so the quad turns about its vertical
        // axis to face the camera.
        Vec3 side = horiz.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(-horiz.z, 0, horiz.x).normalize().scale(halfW);
        com.mojang.blaze3d.vertex.PoseStack.Pose last = pose.last();
        Vec3[] verts = {base.subtract(side), base.add(side), base.add(side).add(0, len, 0), base.subtract(side).add(0, len, 0)};
        // v is 1 at the base and 0 at the top, so the texture stands upright.
        float[][] uvs = {{0,1},{1,1},{1,0},{0,0}};
        // Both windings, so the quad shows from either side.
        for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            vc.addVertex(last.pose(), (float) verts[k].x, (float) verts[k].y, (float) verts[k].z)
                    .setColor(brightness, brightness, brightness, 1f).setUv(uvs[k][0], uvs[k][1])
                    .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(LIGHT).setNormal(last, 0, 1, 0);
        }
    }

    // ------------------------------------------------------------------
    // SWEEP — beam ribbon, sweep arc painted on the water
    // ------------------------------------------------------------------

    private void sweep(SoulFxEntity entity, Vec3 origin, float age, PoseStack pose,
                       MultiBufferSource buffers) {
        // The beam starts at the arena centre, given relative to the entity.
        Vec3 axis = entity.centre().subtract(origin);
        // Stays 1 until age 50, then fades to 0 at 64; at 57 it is 0.5. It only dims the arc on
        // the water.
        float scale = Mth.clamp(1f - (age - 50f) / 14f, 0f, 1f);
        float angle = entity.sweepAngle(age);
        double len = 250.0;

        VertexConsumer beamVc = buffers.getBuffer(ModRenderTypes.BEAM);
        Matrix4f ribbonPose = pose.last().pose();
        boolean low = LowPerf.on();
        // The beam itself is drawn only through age 52, while the arc keeps fading afterwards.
        if (age <= 52f && low) {
            // single steady layer on low settings
            Vec3 d2 = new Vec3(-Mth.sin(angle), 0, Mth.cos(angle));
            // Angle 0 points along +z; the tip is 250 blocks out and 3 below the start.
            Vec3 tip2 = axis.add(d2.scale(len)).add(0, -3.0, 0);
            RibbonDraw.ribbon(beamVc, ribbonPose, axis, tip2, 5.0f, 1f, 0.60f, 0.20f, 0.70f);
        } else if (age <= 52f) {
            Vec3 dir = new Vec3(-Mth.sin(angle), 0, Mth.cos(angle));
            Vec3 tip = axis.add(dir.scale(len)).add(0, -3.0, 0);
            // Flicker between 0.70 and 1.0, applied to the two outer layers.
            float f = 0.85f + 0.15f * Mth.sin(age * 2.7f);
            // Three layers narrowing from 5 to 0.9 wide, each more opaque and whiter toward the
            // core.
            RibbonDraw.ribbon(beamVc, ribbonPose, axis, tip, 5.0f, 1f, 0.45f, 0.10f, 0.55f * f);
            RibbonDraw.ribbon(beamVc, ribbonPose, axis, tip, 2.5f, 1f, 0.70f, 0.30f, 0.75f * f);
            RibbonDraw.ribbon(beamVc, ribbonPose, axis, tip, 0.90000004f, 1f, 0.95f, 0.80f, 0.95f);
        }

        // The sweep arc fanned out on the water behind the beam, brightest at the beam
        float waterY = (float) (entity.centre().y - origin.y) - 4.0f;
        // The fan covers at most 1.4 radians behind the beam and never starts before the sweep's
        // first angle; with a start angle of 0 and a current angle of 2.0 it spans 0.6 to 2.0.
        float arcFrom = Math.max(entity.sweepAngle(0f), angle - 1.4f);
        VertexConsumer decalVc = beamVc;
        int steps = low ? 14 : 28;
        for (int i = 0; i < steps; i++) {
            float p0 = Mth.lerp((float) i / steps, arcFrom, angle);
            float p1 = Mth.lerp((float) (i + 1) / steps, arcFrom, angle);
            // Alpha rises linearly from 0 at the trailing edge to 0.45*scale at the beam.
            float a0 = (float) i / steps * scale * 0.45f;
            float a1 = (float) (i + 1) / steps * scale * 0.45f;
            float x0 = (float) (axis.x - Mth.sin(p0) * len), z0 = (float) (axis.z + Mth.cos(p0) * len);
            float x1 = (float) (axis.x - Mth.sin(p1) * len), z1 = (float) (axis.z + Mth.cos(p1) * len);
            float cx = (float) axis.x, cz = (float) axis.z;
            // Each step is a triangle sent as a quad, with the centre vertex repeated as the
            // fourth corner.
            decalVc.addVertex(ribbonPose, cx, waterY, cz).setColor(1f, 0.50f, 0.12f, (a0 + a1) * 0.5f);
            decalVc.addVertex(ribbonPose, x0, waterY, z0).setColor(1f, 0.40f, 0.08f, a0);
            decalVc.addVertex(ribbonPose, x1, waterY, z1).setColor(1f, 0.40f, 0.08f, a1);
            decalVc.addVertex(ribbonPose, cx, waterY, cz).setColor(1f, 0.50f, 0.12f, (a0 + a1) * 0.5f);
        }

        // glow where the beam is born
        if (age <= 52f) {
            VertexConsumer dotVc = buffers.getBuffer(RenderType.eyes(GLOW));
            billboard(dotVc, pose, axis, 14.0f, new float[]{1f, 0.6f, 0.2f, 1f});
        }
    }

    // ------------------------------------------------------------------
    // WAVE — rising textured ring + glowing rim
    // ------------------------------------------------------------------

    private void wave(SoulFxEntity entity, Vec3 origin, float age, PoseStack pose,
                      MultiBufferSource buffers) {
        Vec3 centre = entity.centre().subtract(origin);
        // Radius and height come from the entity's curves for this age.
        float radius = (float) entity.waveRadius(age);
        float height = (float) entity.waveHeight(age);
        // Stays 1 until age 125, then fades to 0 at 150.
        float scale = Mth.clamp((150f - age) / 25f, 0f, 1f);

        // Segment count follows the radius; at radius 100 that is 60 segments normally, and 30
        // clamped up to 32 on low settings.
        int segs = LowPerf.on() ? Mth.clamp((int) (radius * 0.30f), 32, 110) : Mth.clamp((int) (radius * 0.6f), 48, 220);
        float y0 = (float) centre.y;
        float y1 = y0 + height;

        // translucent textured wall, leaning outward, texture scrolling with age
        VertexConsumer wallVc = buffers.getBuffer(RenderType.entityTranslucent(WAVE));
        com.mojang.blaze3d.vertex.PoseStack.Pose last = pose.last();
        float scroll = age * 0.04f;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            float v0 = i * 0.25f, v1 = (i + 1) * 0.25f; // texture repeats every four segments
            // The bottom edge sits 3 blocks inside the radius and the top 1.5 outside, so the wall
            // leans outward by 4.5 blocks over its height.
            float[][] c = {
                    {(float) centre.x + Mth.cos(a0) * (radius - 3f), y0, (float) centre.z + Mth.sin(a0) * (radius - 3f), v0, 1f + scroll},
                    {(float) centre.x + Mth.cos(a1) * (radius - 3f), y0, (float) centre.z + Mth.sin(a1) * (radius - 3f), v1, 1f + scroll},
                    {(float) centre.x + Mth.cos(a1) * (radius + 1.5f), y1, (float) centre.z + Mth.sin(a1) * (radius + 1.5f), v1, scroll},
                    {(float) centre.x + Mth.cos(a0) * (radius + 1.5f), y1, (float) centre.z + Mth.sin(a0) * (radius + 1.5f), v0, scroll}
            };
            for (int k : new int[]{0, 1, 2, 3}) {
                float ang = (k == 0 || k == 3) ? a0 : a1;
                wallVc.addVertex(last.pose(), c[k][0], c[k][1], c[k][2]).setColor(1f, 1f, 1f, 0.88f * scale)
                        .setUv(c[k][3], c[k][4]).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(LIGHT).setNormal(last, Mth.cos(ang), 0.3f, Mth.sin(ang));
            }
        }

        // glowing rim along the top edge, visible from both sides
        VertexConsumer beamVc = buffers.getBuffer(ModRenderTypes.BEAM);
        Matrix4f ribbonPose = pose.last().pose();
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            // Same radius as the wall's top edge, so the rim sits on it.
            float r = radius + 1.5f;
            float x0 = (float) centre.x + Mth.cos(a0) * r, z0 = (float) centre.z + Mth.sin(a0) * r;
            float x1 = (float) centre.x + Mth.cos(a1) * r, z1 = (float) centre.z + Mth.sin(a1) * r;
            float al = 0.7f * scale;
            // The band fades from alpha 0 at 1.5 below the top to full alpha at 0.8 above it.
            beamVc.addVertex(ribbonPose, x0, y1 - 1.5f, z0).setColor(1f, 0.55f, 0.12f, 0f);
            beamVc.addVertex(ribbonPose, x1, y1 - 1.5f, z1).setColor(1f, 0.55f, 0.12f, 0f);
            beamVc.addVertex(ribbonPose, x1, y1 + 0.8f, z1).setColor(1f, 0.75f, 0.4f, al);
            beamVc.addVertex(ribbonPose, x0, y1 + 0.8f, z0).setColor(1f, 0.75f, 0.4f, al);
            // The same quad again with reversed winding.
            beamVc.addVertex(ribbonPose, x0, y1 + 0.8f, z0).setColor(1f, 0.75f, 0.4f, al);
            beamVc.addVertex(ribbonPose, x1, y1 + 0.8f, z1).setColor(1f, 0.75f, 0.4f, al);
            beamVc.addVertex(ribbonPose, x1, y1 - 1.5f, z1).setColor(1f, 0.55f, 0.12f, 0f);
            beamVc.addVertex(ribbonPose, x0, y1 - 1.5f, z0).setColor(1f, 0.55f, 0.12f, 0f);
        }
    }

    private void billboard(VertexConsumer vc, PoseStack pose, Vec3 at, float size, float[] rgba) {
        // Push and pop keep the translation and camera rotation out of the caller's pose.
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Rotating by the camera orientation turns the quad to face the viewer; size is the full
        // width, so the quad gets half of it.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        FxDraw.quad(vc, pose.last(), size * 0.5f, rgba, LIGHT);
        pose.popPose();
    }
}

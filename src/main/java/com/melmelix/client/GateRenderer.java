/*
 * Draws the gate entity each frame from its activation counter: a negative counter means idle, and
 * otherwise the counter plus the partial tick drives every timed effect. render poses the Hofund
 * item and lights the structure from whichever side of the window is brighter. It then hands one
 * door progress and one bolt progress to frame and window. While the gate is active it also draws
 * the beam, bridge, flash disc and observatory, all built from ribbon. When LowPerf.on() is true,
 * meshes use fewer segments, door and bolt progress snap to 0 or 1, and the age clock is held at
 * 0.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModItems;
import com.melmelix.world.asgard.GateEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the gate: the Hofund keepsake, the bolted ring frame, the sliding doors
 * and, while the gate is active, the beams, the rainbow bridge and the observatory.
 */
public class GateRenderer extends EntityRenderer<GateEntity> {
    /**
     * Bound for the dark tunnel disc and returned by getTextureLocation; the frame and doors use
     * their own textures.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation DOOR  = MelmeLixMod.id("textures/misc/gate_door.png");
    private static final ResourceLocation FRAME = MelmeLixMod.id("textures/misc/gate_frame.png");

    // Doors cover the full radius of the window
    private static final float DOOR_R = 8.0F;
    private static final float DOOR_T = 0.25F;   // half-thickness
    private static final float R_IN = 7.6F;      // ring inner lining
    private static final float R_OUT = 9.6F;     // bevel outer edge
    private static final float FACE = 1.0F;      // half-depth of the face/lip
    /**
     * The frame ring uses PANELS segments or twice that, and the two door leaves share the same
     * count, half each.
     */
    private static final int PANELS = 24;
    /**
     * Hasp angles in degrees, paired around 30, 150, 210 and 330, so the layout is symmetric about
     * both axes; the same eight are drawn on each face.
     */
    private static final float[] BOLTS = {15, 45, 135, 165, 195, 225, 315, 345};
    // bolts slide out as the gate opens
    private static final float BOLT_TRAVEL = 1.25F;
    /**
     * Radial start of the bolt shaft when fully shut: 6.9 to 6.9 + BOLT_LEN = 8.58, reaching
     * inside the door radius 8. Fully out it spans 8.15 to 9.83, clear of DOOR_R.
     */
    private static final float BOLT_TIP = 6.9F;
    private static final float BOLT_LEN = 1.68F;

    // painted faces on the 128x128 texture
    private static final int[] FACE_UV  = {0, 0, 36, 32};
    /**
     * Each rect is {x, y, width, height} in texels of the 128x128 texture, turned into 0..1
     * coordinates by uv().
     */
    private static final int[] LIP_UV   = {40, 0, 32, 32};
    private static final int[] GLOW_UV  = {76, 0, 36, 8};
    private static final int[] HTOP  = {0, 40, 18, 28};
    private static final int[] HRUNE = {20, 40, 18, 28};
    private static final int[] HSIDE = {40, 40, 28, 12};
    private static final int[] HEND  = {70, 40, 18, 12};
    private static final int[] HBORE = {90, 40, 18, 12};
    private static final int[] BTOP   = {0, 72, 24, 32};
    private static final int[] BEDGE  = {26, 72, 32, 2};
    private static final int[] SHAFT  = {60, 72, 26, 10};
    private static final int[] SEND   = {88, 72, 10, 7};
    private static final int[] TOOTH  = {100, 72, 10, 20};
    private static final int[] SLOT   = {96, 47, 4, 4};

    // the Hofund laid on the gate: flat sprite in low-performance mode, 3D model otherwise
    private static final float HOFUND_SCALE = 1.7F;
    private static final float HOFUND_Y = -0.14750001F;
    private static final float HOFUND_3D_SCALE = 1.1F;
    private static final float HOFUND_3D_Y = 0.049625F;
    private final ItemRenderer items;
    /**
     * Built on the first render and reused for every later frame.
     */
    private ItemStack hofund;
    private static final float FLOOR = -5.0F;

    public GateRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
    }

    @Override
    public void render(GateEntity gate, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (hofund == null) hofund = new ItemStack(ModItems.HOFUND.get());
        // Interpolated clock for waves and colour cycling; it is forced to 0 in low mode below.
        float age = gate.tickCount + partial;

        // the Hofund renders fullbright while the gate is active
        int active = gate.active();
        // -1 marks an idle gate; otherwise the counter plus the partial tick, and all stage
        // timings below are in these units.
        float opening = active < 0 ? -1 : active + partial;
        // The keepsake is posed inside its own push/pop, so its rotation and scale do not leak
        // into the frame, doors and beams drawn next.
        pose.pushPose();
        boolean flat = LowPerf.on();
        float fossil = flat ? HOFUND_SCALE : HOFUND_3D_SCALE;
        pose.translate(0.0F, flat ? HOFUND_Y : HOFUND_3D_Y, 0.0F);
        pose.mulPose(Axis.YP.rotationDegrees(90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(-135.0F));
        pose.scale(fossil, fossil, fossil);
        items.renderStatic(hofund, ItemDisplayContext.NONE, active >= 0 ? 0xF000F0 : light,
                OverlayTexture.NO_OVERLAY, pose, buffers, gate.level(), gate.getId());
        pose.popPose();
        // Interpolated entity position; subtracting it from windowAt() puts the window into the
        // pose stack's entity-relative space.
        Vec3 origin = gate.getPosition(partial);
        // Closing ramps from 0 to 1 over counter 73 to 103; at 88 it is 0.5, which halves the
        // doors and the beam fade.
        float closing = Mth.clamp((opening - 70 - 3) / 30F, 0, 1);
        // Doors open linearly over 25 to 55 and shut again as closing rises; at 40, (40 - 25) / 30
        // = 0.5 with closing still 0.
        float doors = opening < 0 ? 0 : Mth.clamp((opening - 25) / 30F, 0, 1) * (1 - closing);
        // Bolts ease out over 8 to 24 and ease back over 103 to 113, after the doors are shut. At
        // 40 the outward term is smooth(1) = 1 and the return term is smooth(0) = 0, so bolts = 1.
        float bolts = opening < 0 ? 0 : smooth(Mth.clamp((opening - 8) / 16F, 0, 1)) * (1 - smooth(Mth.clamp(((opening - 70) - 33) / 10F, 0, 1)));
        boolean low = LowPerf.on();
        // Snapping means low mode shows doors and bolts only fully shut or fully open, and age 0
        // holds the wavy rim and tunnel motion still.
        if (low) {
            doors = doors >= 0.5F ? 1 : 0;
            bolts = bolts >= 0.5F ? 1 : 0;
            age = 0;
        }

        BlockPos w = BlockPos.containing(gate.windowAt());
        // Light is sampled two blocks to either side of the window, and the brighter block and sky
        // values are packed together, so the structure takes its brighter side's light.
        int inLight = LevelRenderer.getLightColor(gate.level(), w.north(2));
        int outLight = LevelRenderer.getLightColor(gate.level(), w.south(2));
        int gateLight = LightTexture.pack(
                Math.max(LightTexture.block(inLight), LightTexture.block(outLight)),
                Math.max(LightTexture.sky(inLight), LightTexture.sky(outLight)));

        // Both calls get the window's offset from the entity; window gets door progress 0..1 as
        // its opening argument, not the raw counter.
        frame(pose, buffers, gate.windowAt().subtract(origin), bolts, gateLight);
        window(pose, buffers, gate.windowAt().subtract(origin), doors, age, gateLight);

        // Beams, bridge and observatory draw only while active and are left out when
        // ShaderCompat.shadowPass() is true; they share one lightning buffer and the current
        // matrix.
        if (opening >= 0 && !ShaderCompat.shadowPass()) {
            VertexConsumer beam = buffers.getBuffer(RenderType.lightning());
            Matrix4f m = pose.last().pose();
            float fade = 1 - closing;

            // Beam height grows from 0 to 30 over the first 12 counts; at 6 it is 15. Low mode
            // swaps the two-layer column for one ribbon as wide as the full-fade column core (0.35
            // × 0.6 = 0.21), fading by alpha instead of width.
            float lift = Mth.clamp(opening / 12F, 0, 1) * 30F;
            if (low) ribbon(beam, m, new Vec3(0, 0.75, 0), new Vec3(0, 0.75 + lift, 0), 0.21000001F, 1.0F, 0.95F, 0.75F, 0.55F * fade);
            else column(beam, m, new Vec3(0, 0.75, 0), new Vec3(0, 0.75 + lift, 0), 0.35F * fade, 1.0F, 0.95F, 0.75F);

            if (opening > 40) {
                // Bridge length ramps to 220 over counts 40 to 55; at 47.5 it is 7.5 / 15 × 220 =
                // 110.
                float sky = Mth.clamp((opening - 40) / 15F, 0, 1) * 220;
                Vec3 top = new Vec3(0, 1, 0);
                // Direction from a point one block above the entity toward the window centre, so
                // the bridge starts at the beam base and runs out through the window.
                Vec3 dir = gate.windowAt().subtract(origin).subtract(top).normalize();
                rainbow(beam, m, top, top.add(dir.scale(sky)), age, fade);
                // a diffuse wash of light around the bridge
                float auroraFade = Mth.clamp((opening - 40) / 10F, 0, 1) * fade;
                // Both wash ribbons follow the bridge and fade in over counts 40 to 50, sooner
                // than the bridge reaches full length.
                ribbon(beam, m, top, top.add(dir.scale(sky)), 1.7F, 1.0F, 0.98F, 0.9F, 0.28F * auroraFade);
                ribbon(beam, m, top, top.add(dir.scale(sky)), 0.8F, 1.0F, 1.0F, 1.0F, 0.6F * auroraFade);
                // white flash disc over the window
                Vec3 at = gate.windowAt().subtract(origin);
                // Disc radius 8.74 lies between the door radius 8 and the outer bevel 9.6.
                float urn = 8.74F;
                int seg = low ? 16 : 32;
                for (int i = 0; i < seg; i++) {
                    float a0 = (float) (i * Math.PI * 2 / seg), a1 = (float) ((i + 1) * Math.PI * 2 / seg);
                    float[][] q = {{0, 0}, {Mth.cos(a0) * urn, Mth.sin(a0) * urn},
                            {Mth.cos(a1) * urn, Mth.sin(a1) * urn}, {0, 0}};
                    // Each wedge is a quad with a repeated centre vertex, so it is really a
                    // triangle; it is emitted again in reverse winding so it shows from both
                    // sides.
                    for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                        // Alpha 0.7 at the centre and 0 at the rim gives a radial fade, and z +
                        // 1.2 places the disc just beyond the frame face at FACE = 1.
                        float a = (k == 0 || k == 3) ? 0.7F * auroraFade : 0;
                        beam.addVertex(m, (float) at.x + q[k][0], (float) at.y + q[k][1], (float) at.z + 1.2F).setColor(1, 1, 1, a);
                    }
                }
            }
            // Gets the same fade as the beams, so it dims while the gate closes.
            observatory(beam, m, opening, age, fade, low);
        }

        // Every push above has been popped, so the base renderer sees the pose it was given.
        super.render(gate, yaw, partial, pose, buffers, light);
    }

    /**
     * opening here is door progress 0..1, not the activation counter; the pose is moved to the
     * window centre for both the tunnel and the doors.
     */
    private void window(PoseStack pose, MultiBufferSource buffers, Vec3 at, float opening, float age, int light) {
        float r = DOOR_R;
        int seg = LowPerf.on() ? 20 : 40;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);

        // tunnel and coloured rim behind the opening doors
        if (opening > 0) {
            // The view behind grows 1.25 times faster than the doors and reaches full radius at
            // progress 0.8; at 0.4 it is 8 × 0.5 = 4.
            float rr = r * Mth.clamp(opening * 1.25F, 0, 1);
            tunnel(pose, buffers, rr, age);

            Matrix4f m = pose.last().pose();
            VertexConsumer beam = buffers.getBuffer(RenderType.lightning());
            // The coloured rim cycles through six colour bands around the circle, so each colour
            // repeats several times over the 40 or 20 segments.
            for (int i = 0; i < seg; i++) {
                float a0 = (float) (i * Math.PI * 2 / seg), a1 = (float) ((i + 1) * Math.PI * 2 / seg);
                int rgb = BifrostColors.band(i % 6, age);
                float r2 = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f, b = (rgb & 255) / 255f;
                // The band starts 0.15 inside the wavy lip and reaches 0.55 outward. Only its
                // inner edge carries alpha, 0.8 × progress, so it fades outward and brightens as
                // the doors part.
                float in0 = rr * rim(a0, age) - 0.15F, in1 = rr * rim(a1, age) - 0.15F;
                float out0 = in0 + 0.55F, out1 = in1 + 0.55F;
                float[][] q = {{Mth.cos(a0) * in0, Mth.sin(a0) * in0}, {Mth.cos(a0) * out0, Mth.sin(a0) * out0},
                        {Mth.cos(a1) * out1, Mth.sin(a1) * out1}, {Mth.cos(a1) * in1, Mth.sin(a1) * in1}};
                for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                    float a = (k == 1 || k == 2) ? 0 : 0.8F * opening;
                    beam.addVertex(m, q[k][0], q[k][1], 0.2F).setColor(r2, g, b, a);
                }
            }
        }

        // Leaves are drawn only until progress reaches 1.
        if (opening < 1) {
            r = DOOR_R;
            float e = 1F / 16F;
            VertexConsumer door = buffers.getBuffer(RenderType.entityCutoutNoCull(DOOR));
            seg = LowPerf.on() ? PANELS : PANELS * 2;
            // Half 0 spans 90° to 270° (the x ≤ 0 side) and slides left; half 1 covers the other
            // side and slides right.
            for (int half = 0; half < 2; half++) {
                float side = half == 0 ? -1 : 1;
                pose.pushPose();
                // the leaves slide apart sideways as the gate opens
                pose.translate(side * opening * r * 2.1F, 0, 0);
                PoseStack.Pose p = pose.last();
                // Each leaf gets seg/2 wedges over half a turn. At progress 0.5 each leaf is
                // pushed 0.5 × 8 × 2.1 = 8.4 sideways, so its straight edge is already past the
                // radius-8 opening.
                for (int i = 0; i < seg / 2; i++) {
                    float a0 = (float) (Math.PI / 2 + (half == 0 ? 0 : Math.PI) + Math.PI * i / (seg / 2F));
                    float a1 = (float) (Math.PI / 2 + (half == 0 ? 0 : Math.PI) + Math.PI * (i + 1) / (seg / 2F));
                    float x0 = Mth.cos(a0) * r, y0 = Mth.sin(a0) * r, x1 = Mth.cos(a1) * r, y1 = Mth.sin(a1) * r;
                    // front and back faces; the texture is mirrored on the back
                    for (float s : new float[]{-1, 1}) {
                        // UVs map the whole disc onto the whole texture, centred at (0.5, 0.5),
                        // and mir = s flips u on the negative-z face. At x = -8 on the positive
                        // face, u = 0.5 - 0.5 = 0.
                        float z = s * DOOR_T, mir = s;
                        quad(door, p, new float[]{0, 0, z}, new float[]{x0, y0, z}, new float[]{x1, y1, z}, new float[]{0, 0, z},
                                new float[]{.5F, .5F, .5F + mir * x0 / (2 * r), .5F - y0 / (2 * r),
                                        .5F + mir * x1 / (2 * r), .5F - y1 / (2 * r), .5F, .5F}, 0, 0, s, 1, light);
                    }
                    // Curved outer edge of the wedge, with its normal pointing out through the
                    // wedge's mid-angle, textured from a 1/16 square at the texture corner.
                    float cm = Mth.cos((a0 + a1) / 2), sm = Mth.sin((a0 + a1) / 2);
                    quad(door, p, new float[]{x0, y0, -DOOR_T}, new float[]{x1, y1, -DOOR_T}, new float[]{x1, y1, DOOR_T}, new float[]{x0, y0, DOOR_T},
                            new float[]{0, 0, e, 0, e, e, 0, e}, cm, sm, 0, .8F, light);
                }
                // vertical edge face where the leaves meet
                quad(door, p, new float[]{0, -r, -DOOR_T}, new float[]{0, r, -DOOR_T}, new float[]{0, r, DOOR_T}, new float[]{0, -r, DOOR_T},
                        new float[]{0, 0, e, 0, e, e, 0, e}, -side, 0, 0, .7F, light);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    /** smoothstep fade curve */
    private static float smooth(float x) { return x * x * (3 - 2 * x); }

    /** the observatory: rings of golden vanes which accelerate as the gate
        opens, plus lightning bolts once the gate has been open a while. */
    private static void observatory(VertexConsumer beam, Matrix4f m, float opening, float age, float fade, boolean low) {
        if (opening < 0) return;
        // the rings speed up cubically, then turn at a steady rate
        float spin = opening < 40 ? opening * opening * opening / 4800F : 40 * 40 * 40f / 4800 + (opening - 40);
        // The cubic and the linear part meet at 40 with value 13.33 and slope 1 (3 × 1600 / 4800),
        // so the rings speed up without a jump; after 40 an age term adds a steady drift.
        float theta = spin * 0.22F + (opening >= 40 ? age * 0.02F : 0);
        // Vane brightness ramps in over 25 counts and dims with closing.
        float glow = Mth.clamp(opening / 25F, 0, 1) * fade;
        int vanes = low ? 12 : 24;
        // Low mode draws only the first ring, with 12 vanes instead of 24; the second ring always
        // has 16.
        for (int ring = 0; ring < (low ? 1 : 2); ring++) {
            // Ring 0 vanes lean inward from radius 14.4 at height 7 to 12.4 at height 12; ring 1
            // is a low, nearly upright band from 14.7 at height 4 to 14.5 at height 6.
            float y0 = ring == 0 ? 7 : 4, y1 = ring == 0 ? 12 : 6;
            float r0 = ring == 0 ? 14.4F : 14.7F, r1 = ring == 0 ? 12.4F : 14.5F;
            float dir = ring == 0 ? 1 : -0.45F;    // counter-rotating rings
            float alpha = (ring == 0 ? 0.32F : 0.18F) * glow;
            int n = ring == 0 ? vanes : 16;
            for (int i = 0; i < n; i++) {
                float ang = theta * dir + (float) (Math.PI * 2 * i / n);
                float ang2 = ang + 0.09F;            // each vane is a twisted blade
                float cx0 = Mth.cos(ang) * r0, cz0 = Mth.sin(ang) * r0;
                float cx1 = Mth.cos(ang2) * r1, cz1 = Mth.sin(ang2) * r1;
                // Blade width runs across the radial direction at ang, 0.9 to each side; the upper
                // edge sits 0.09 rad further round, which gives the twist.
                float w = 0.9F, sx = -Mth.sin(ang) * w, sz = Mth.cos(ang) * w;
                float[][] q = {{cx0 - sx, y0, cz0 - sz}, {cx0 + sx, y0, cz0 + sz},
                        {cx1 + sx, y1, cz1 + sz}, {cx1 - sx, y1, cz1 - sz}};
                // Both windings are emitted, so vanes show from inside and outside the ring.
                for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                    beam.addVertex(m, q[k][0], q[k][1], q[k][2]).setColor(1, 0.84F, 0.42F, alpha);
            }
        }

        // lightning starts later in the opening
        if (opening < 22) return;
        int bolts = low ? 2 : 6;
        // Lightning shapes are keyed to counter / 2, so they hold steady through partial ticks and
        // re-form every two counts.
        int frame = (int) (opening / 2);
        for (int b = 0; b < bolts; b++) {
            float h = hash(frame * 31 + b * 7);
            // A bolt whose hash for this frame is below 0.35 is skipped, so the number of visible
            // bolts changes from frame to frame.
            if (h < 0.35F) continue;
            // Flicker scales alpha between 0.5 and 1.
            float flick = 0.5F + 0.5F * hash(frame * 17 + b * 3 + 1);
            float ang0 = (float) (Math.PI * 2) * hash(frame * 13 + b * 5 + 2);
            // odd bolts strike down toward the centre; even ones arc around the ring
            boolean down = (b & 1) == 1;
            // Arc bolts sweep 1.2 to 2.8 radians from their start angle, while down bolts keep a
            // single angle.
            float ang1 = down ? ang0 : ang0 + 1.2F + 1.6F * hash(frame * 7 + b * 11 + 3);
            Vec3 prev = null;
            // Seven segments mean eight points, i = 0..7.
            int segs = 7;
            for (int i = 0; i <= segs; i++) {
                float f = i / (float) segs;
                Vec3 p;
                if (down) {
                    // Down bolts run from radius 14 at height 7 to the centre at height 1,
                    // wobbling up to 0.15 rad at each point.
                    float rr = 14 * (1 - f);
                    float ang = ang0 + 0.3F * (hash(frame * 3 + b * 19 + i * 5) - 0.5F);
                    p = new Vec3(Mth.cos(ang) * rr, 7 - 6 * f, Mth.sin(ang) * rr);
                } else {
                    float ang = ang0 + (ang1 - ang0) * f;
                    // Arc bolts stay near radius 14.3 (±0.4) and jump between heights 1 and 6 at
                    // each point.
                    float rr = 14.3F + 0.8F * (hash(frame * 5 + b * 23 + i * 7) - 0.5F);
                    float y = 1 + 5 * hash(frame * 11 + b * 29 + i * 3);
                    p = new Vec3(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                }
                // jitter reforges the bolt each frame
                if (i > 0 && i < segs) p = p.add((hash(frame + b * 41 + i * 13) - 0.5F) * 0.8F,
                        (hash(frame + b * 43 + i * 17) - 0.5F) * 0.8F, (hash(frame + b * 47 + i * 19) - 0.5F) * 0.8F);
                // Endpoints skip the jitter, so bolts start and end on their planned path. Each
                // segment is drawn as a thin white core and a wider, fainter blue halo.
                if (prev != null) {
                    ribbon(beam, m, prev, p, 0.07F, 1, 1, 1, 0.9F * flick * fade);
                    ribbon(beam, m, prev, p, 0.22F, 0.6F, 0.75F, 1, 0.3F * flick * fade);
                }
                prev = p;
            }
        }
    }

    /** per-frame hash for reforging lightning */
    private static float hash(int k) {
        // Int multiplication wraps on overflow. The result is the low 16 bits scaled into 0..1
        // inclusive, with 0xFFFF giving exactly 1.
        int h = k * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x165667B1;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535f;
    }

    /** ring with eight bolt hasps on each face. The bolts slide out as the gate opens. */
    private void frame(PoseStack pose, MultiBufferSource buffers, Vec3 at, float bolts, int light) {
        boolean low = LowPerf.on();
        // Outside low mode sub doubles the ring segments, and each painted strip then spans sub
        // segments, with f0 and f1 giving this segment's share; with sub = 2, segment 3 uses
        // fractions 0.5 to 1.
        int sub = low ? 1 : 2;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // All frame parts share one cutout no-cull buffer, so quads mirrored by the negative z
        // scale below still show.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(FRAME));
        PoseStack.Pose p = pose.last();

        // ring lip and bevel, full 360°
        float g0 = 8.35F, g1 = 8.85F;   // glow band radii
        for (int i = 0; i < PANELS * sub; i++) {
            float a0 = (float) (Math.PI * 2 * i / (PANELS * sub)), a1 = (float) (Math.PI * 2 * (i + 1) / (PANELS * sub));
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float f0 = (float) (i % sub) / sub, f1 = (float) (i % sub + 1) / sub;

            // front and back faces
            for (float s : new float[]{-1, 1}) {
                // u runs backwards on the positive face, so the strip is mirrored between the two
                // sides.
                float ua = s > 0 ? 1 - f0 : f0, ub = s > 0 ? 1 - f1 : f1;
                float z = s * FACE;
                quad(vc, p, new float[]{c0 * R_IN, s0 * R_IN, z}, new float[]{c1 * R_IN, s1 * R_IN, z},
                        new float[]{c1 * R_OUT, s1 * R_OUT, z}, new float[]{c0 * R_OUT, s0 * R_OUT, z},
                        uv(FACE_UV, ua, 0, ub, 0, ub, 1, ua, 1), 0, 0, s, 1, light);
                // fullbright glow band just in front of the face
                float zg = z * 1.003F;
                // The glow band from 8.35 to 8.85 uses fullbright light so it stays lit in the
                // dark; z × 1.003 lifts it off the face so the two are not coplanar.
                quad(vc, p, new float[]{c0 * g0, s0 * g0, zg}, new float[]{c1 * g0, s1 * g0, zg},
                        new float[]{c1 * g1, s1 * g1, zg}, new float[]{c0 * g1, s0 * g1, zg},
                        uv(GLOW_UV, ua, 0, ub, 0, ub, 1, ua, 1), 0, 0, s, 1, 0xF000F0);
            }
            float cm = Mth.cos((a0 + a1) / 2), sm = Mth.sin((a0 + a1) / 2);
            // The inner lining at R_IN faces the window centre (-cm, -sm) and the outer bevel at
            // R_OUT faces outward; both span the full depth from -FACE to FACE.
            quad(vc, p, new float[]{c0 * R_IN, s0 * R_IN, -FACE}, new float[]{c1 * R_IN, s1 * R_IN, -FACE},
                    new float[]{c1 * R_IN, s1 * R_IN, FACE}, new float[]{c0 * R_IN, s0 * R_IN, FACE},
                    uv(LIP_UV, f0, 0, f1, 0, f1, 1, f0, 1), -cm, -sm, 0, .85F, light);
            quad(vc, p, new float[]{c0 * R_OUT, s0 * R_OUT, -FACE}, new float[]{c1 * R_OUT, s1 * R_OUT, -FACE},
                    new float[]{c1 * R_OUT, s1 * R_OUT, FACE}, new float[]{c0 * R_OUT, s0 * R_OUT, FACE},
                    uv(LIP_UV, f0, 0, f1, 0, f1, 1, f0, 1), cm, sm, 0, .85F, light);
        }

        // the eight bolt hasps on each face; runes dim as the bolts slide out
        float tip = BOLT_TIP + BOLT_TRAVEL * bolts;
        // Runes fall from full brightness at bolts 0 to 0.4 at bolts 1, while the tip moves out by
        // BOLT_TRAVEL.
        float rune = 1 - 0.6F * bolts;
        for (float deg : BOLTS) {
            for (float s : new float[]{-1, 1}) {
                pose.pushPose();
                // Back-face hasps reuse the front geometry mirrored through z, so everything below
                // is built for z > 0 only.
                if (s < 0) pose.scale(1, 1, -1);

                pose.mulPose(Axis.ZP.rotationDegrees(deg - 90));  // local Y = ring radial
                // Rotating by deg - 90 carries local +Y from 90° to deg; for deg 15 the rotation
                // is -75.
                PoseStack.Pose b = pose.last();

                // socket in the lip
                float ys = 7.5499997F;
                // The socket sits at radius 7.55, just inside the 7.6 lining, runs from the face
                // depth in to the door half-thickness, and faces the centre.
                quad(vc, b, new float[]{-0.34F, ys, FACE}, new float[]{0.34F, ys, FACE},
                        new float[]{0.34F, ys, DOOR_T}, new float[]{-0.34F, ys, DOOR_T},
                        uv(SLOT, 0, 0, 1, 0, 1, 1, 0, 1), 0, -1, 0, 1, light);

                // Depths: the plate spans 1 to 1.125, the housing reaches 1.875 and the shaft
                // 1.5625, all in front of the ring face at FACE = 1.
                float zb = FACE + 0.125F, zt = zb + 0.75F, zs = zb + 0.4375F;

                // base plate
                box(vc, b, -0.75F, 7.9F, FACE, 0.75F, 9.9F, zb,
                        BTOP, false, BEDGE, BEDGE, BEDGE, light);

                // the hasp housing with its rune face
                box(vc, b, -0.5625F, 8.1F, zb, 0.5625F, 9.85F, zt,
                        HTOP, false, HSIDE, HEND, HBORE, light);
                // The rune face is nudged 0.003 past the housing top and drawn fullbright, so only
                // its grey shade dims it.
                float zr = zt + 0.003F;
                quad(vc, b, new float[]{-0.5625F, 9.85F, zr}, new float[]{0.5625F, 9.85F, zr},
                        new float[]{0.5625F, 8.1F, zr}, new float[]{-0.5625F, 8.1F, zr},
                        uv(HRUNE, 0, 0, 1, 0, 1, 1, 0, 1), 0, 0, 1, rune, 0xF000F0);

                // the bolt shaft, then its toothed end
                box(vc, b, -0.3125F, tip, zb, 0.3125F, tip + BOLT_LEN, zs,
                        SHAFT, true, SHAFT, null, SEND, light);
                // The shaft box above has no outer end face (null). The tooth hangs from the shaft
                // tip down to z 0.26, just off the door surface at 0.25, and moves with the tip.
                box(vc, b, -0.3125F, tip, 0.26F, 0.3125F, tip + 0.4375F, zs,
                        SEND, false, TOOTH, TOOTH, TOOTH, light);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    /** 128x128 UV corners for a painted face (fractions along the face) */
    private static float[] uv(int[] r, float... f) {
        // f holds four (u, v) fraction pairs in quad-corner order, so it must hold at least eight
        // values; FACE_UV with fraction 0.5 gives u = 18 / 128 = 0.140625.
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            out[i * 2] = (r[0] + f[i * 2] * r[2]) / 128f;
            out[i * 2 + 1] = (r[1] + f[i * 2 + 1] * r[3]) / 128f;
        }
        return out;
    }

    /** one painted box; null faces are not drawn */
    private static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                            float x1, float y1, float z1, int[] top, boolean along,
                            int[] side, int[] outer, int[] inner, int light) {
        // Up to five faces are drawn: the top at z1, the sides at x0 and x1, the outer end at y1
        // and the inner end at y0; the z0 face is never drawn. along turns the top texture a
        // quarter turn.
        if (top != null)      quad(vc, p, new float[]{x0, y1, z1}, new float[]{x1, y1, z1}, new float[]{x1, y0, z1}, new float[]{x0, y0, z1},
                along ? uv(top, 0, 0, 0, 1, 1, 1, 1, 0) : uv(top, 0, 0, 1, 0, 1, 1, 0, 1), 0, 0, 1, 1, light);
        if (side != null) {
            quad(vc, p, new float[]{x0, y1, z1}, new float[]{x0, y0, z1}, new float[]{x0, y0, z0}, new float[]{x0, y1, z0},
                    uv(side, 0, 0, 1, 0, 1, 1, 0, 1), -1, 0, 0, .8F, light);
            quad(vc, p, new float[]{x1, y0, z1}, new float[]{x1, y1, z1}, new float[]{x1, y1, z0}, new float[]{x1, y0, z0},
                    uv(side, 0, 0, 1, 0, 1, 1, 0, 1), 1, 0, 0, .8F, light);
        }
        if (outer != null) quad(vc, p, new float[]{x1, y1, z1}, new float[]{x0, y1, z1}, new float[]{x0, y1, z0}, new float[]{x1, y1, z0},
                uv(outer, 0, 0, 1, 0, 1, 1, 0, 1), 0, 1, 0, .9F, light);
        if (inner != null) quad(vc, p, new float[]{x0, y0, z1}, new float[]{x1, y0, z1}, new float[]{x1, y0, z0}, new float[]{x0, y0, z0},
                uv(inner, 0, 0, 1, 0, 1, 1, 0, 1), 0, -1, 0, .9F, light);
    }

    /**
     * Every corner gets the same grey shade as its colour, no overlay, one light value and a
     * normal transformed by the pose; uv must hold eight values in corner order.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float[] v0, float[] v1,
                             float[] v2, float[] v3, float[] uv, float nx, float ny, float nz,
                             float shade, int light) {
        float[][] q = {v0, v1, v2, v3};
        for (int k = 0; k < 4; k++)
            vc.addVertex(p, q[k][0], q[k][1], q[k][2])
                    .setColor(shade, shade, shade, 1)
                    .setUv(uv[k * 2], uv[k * 2 + 1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(p, nx, ny, nz);
    }

    /** The view through the open window: a dark solid disc, a nebula-coloured
        glow over it, concentric rings flowing inward and streaking stars. */
    private static void tunnel(PoseStack pose, MultiBufferSource buffers, float rr, float age) {
        boolean low = LowPerf.on();
        int seg = low ? 20 : 40;
        PoseStack.Pose p = pose.last();
        Matrix4f m = p.pose();

        // The opaque dark disc follows the wavy lip and is fullbright, so its darkness does not
        // depend on world light.
        VertexConsumer solid = buffers.getBuffer(RenderType.entitySolid(WHITE));
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (i * Math.PI * 2 / seg), a1 = (float) ((i + 1) * Math.PI * 2 / seg);
            float r0 = rr * rim(a0, age), r1 = rr * rim(a1, age);   // follows the wavy lip, not a circle
            float[][] q = {{0, 0}, {Mth.cos(a0) * r0, Mth.sin(a0) * r0}, {Mth.cos(a1) * r1, Mth.sin(a1) * r1}, {0, 0}};
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                solid.addVertex(p, q[k][0], q[k][1], 0.45F).setColor(0.02F, 0.015F, 0.06F, 1)
                        .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                        .setNormal(p, 0, 0, -1);
        }

        // Glow, rings and stars use position-and-colour vertices only, at z 0.4, 0.36 and 0.33,
        // each at its own depth apart from the disc at 0.45.
        VertexConsumer vc = buffers.getBuffer(ModRenderTypes.BEAM);

        // nebula glow: bright at the centre, fading toward the rim
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (i * Math.PI * 2 / seg), a1 = (float) ((i + 1) * Math.PI * 2 / seg);
            float[] mid = nebula(age, i, 0);
            float[][] q = {{0, 0}, {Mth.cos(a0) * rr, Mth.sin(a0) * rr}, {Mth.cos(a1) * rr, Mth.sin(a1) * rr}, {0, 0}};
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                boolean centre = k == 0 || k == 3;
                vc.addVertex(m, q[k][0], q[k][1], 0.4F).setColor(mid[0], mid[1], mid[2], centre ? 0.55F : 0.05F);
            }
        }

        // concentric rings flowing inward (skipped in low-performance mode)
        if (low) return;
        int rings = 12;
        for (int k = 0; k < rings; k++) {
            // Each ring's phase moves from 1 toward 0 over time and wraps. At age 0, ring 0 sits
            // at f = 1 (the rim) and ring 6 at f = 0.5, radius 0.25 rr.
            float f = 1 - ((k / (float) rings) + age * 0.012F) % 1;   // inward tunnel flow
            float rad = rr * f * f;                  // ease-in: depth accelerates
            float w = Math.max(0.03F, 0.18F * f);    // ring band width
            float[] c = nebula(age, k * 3, f);
            // sin(πf) is 0 at f = 0 and at f = 1, so rings appear and vanish smoothly at both
            // ends.
            float alpha = 0.55F * Mth.sin(f * (float) Math.PI);   // fades at rim and centre
            for (int i = 0; i < seg; i++) {
                // Even rings turn one way and odd rings the other.
                float a0 = (float) (i * Math.PI * 2 / seg) + age * 0.01F * (k % 2 == 0 ? 1 : -1);
                float a1 = a0 + (float) (Math.PI * 2 / seg);
                float[][] q = {{Mth.cos(a0) * rad, Mth.sin(a0) * rad}, {Mth.cos(a0) * (rad + w), Mth.sin(a0) * (rad + w)},
                        {Mth.cos(a1) * (rad + w), Mth.sin(a1) * (rad + w)}, {Mth.cos(a1) * rad, Mth.sin(a1) * rad}};
                for (int v : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                    vc.addVertex(m, q[v][0], q[v][1], 0.36F).setColor(c[0], c[1], c[2], alpha);
            }
        }

        // stars stream from the centre out to the lip; the fixed seed keeps each star's path and speed stable
        RandomSource rnd = RandomSource.create(7713);
        // All three random draws happen before the skip test, so each star keeps its own values no
        // matter which stars are skipped.
        for (int i = 0; i < 70; i++) {
            float ang = rnd.nextFloat() * (float) (Math.PI * 2);
            float speed = 0.004F + rnd.nextFloat() * 0.006F;
            // f is the star's progress from centre to lip and wraps to 0; distance follows f
            // squared, so stars speed up as they near the lip.
            float f = (rnd.nextFloat() + age * speed) % 1;
            float d0 = rr * f * f, d1 = rr * Math.min(1, (f + 0.04F) * (f + 0.04F));
            // A streak whose far end would pass 97% of the radius is left out for that frame, not
            // drawn over the rim.
            if (d1 > rr * 0.97F) continue;
            float sw = 0.02F + 0.05F * f;            // streaks widen as they travel out
            float cx = Mth.cos(ang), cy = Mth.sin(ang);
            float px = -cy * sw, py = cx * sw;
            float bright = 0.4F + 0.6F * f;
            float[][] q = {{cx * d0 - px, cy * d0 - py}, {cx * d1 - px, cy * d1 - py},
                    {cx * d1 + px, cy * d1 + py}, {cx * d0 + px, cy * d0 + py}};
            for (int v : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                vc.addVertex(m, q[v][0], q[v][1], 0.33F).setColor(0.85F, 0.9F, 1, bright);
        }
    }

    /** nebula colour: hue drifts slowly with time and index and shifts with depth */
    private static float[] nebula(float age, int i, float f) {
        // For f between 0 and 1 the hue stays within 0.46 to 0.86 of the wheel, at saturation 0.75
        // and full value.
        float hue = 0.62F + 0.16F * Mth.sin(age * 0.02F + i * 0.7F) + 0.08F * f;
        int rgb = Mth.hsvToRgb(((hue % 1) + 1) % 1, 0.75F, 1);
        return new float[]{((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f};
    }

    /** non-circular lip: two animated sine waves */
    private static float rim(float angle, float age) {
        // The result stays between 0.88 and 1.0, so the lip never exceeds the radius it scales;
        // the waves have 7 and 13 lobes moving in opposite directions.
        return 0.94F
                + 0.04F * Mth.sin(angle * 7 + age * 0.21F)
                + 0.02F * Mth.sin(angle * 13 - age * 0.33F);
    }

    /** the vertical column: a narrow core and a wider, fainter sheath */
    private static void column(VertexConsumer beam, Matrix4f m, Vec3 a, Vec3 b, float w, float r, float g, float bl) {
        // For w = 0.35 the core is 0.21 wide at alpha 0.55, and the sheath is about 0.47 wide at
        // alpha 0.36; the caller's fade shrinks width, not alpha.
        for (float k : new float[]{1, 0.45F})
            ribbon(beam, m, a, b, w / k * 0.6F, r, g, bl, 0.35F * k + 0.2F);
    }

    /** the rainbow bridge: six coloured bands side by side plus a white core */
    private static void rainbow(VertexConsumer beam, Matrix4f m, Vec3 a, Vec3 b, float age, float fade) {
        // side is horizontal for any non-vertical bridge, and up is perpendicular to both side and
        // the bridge.
        Vec3 d = b.subtract(a).normalize();
        // bands are spread perpendicular to the bridge direction
        Vec3 side = d.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = side.cross(d).normalize();
        for (int band = 0; band < 6; band++) {
            int rgb = BifrostColors.band(band, age);
            float r = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f, bl = (rgb & 255) / 255f;
            // Band offsets run from -1.05 to +1.05 in steps of 0.42, centred on the axis.
            Vec3 off = up.scale((band - 2.5) * 0.42);
            ribbon(beam, m, a.add(off), b.add(off), 0.24F, r, g, bl, 0.75F * fade);
        }
        // The white core is wider than any single band and lies over the middle of them.
        ribbon(beam, m, a, b, 0.5F, 1, 1, 1, 0.5F * fade);
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, float w,
                               float r, float g, float bl, float alpha) {
        Vec3 d = b.subtract(a);
        // Zero-length segments are skipped, which covers a beam at counter 0 before it has grown.
        if (d.lengthSqr() < 1e-6) return;
        d = d.normalize();
        // The reference axis switches to X for near-vertical directions, where a cross product
        // with Y would be close to zero.
        Vec3 up = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // s1 and s2 are perpendicular to the segment and to each other, giving two crossed quads
        // of half-width w, so the ribbon has width from any side.
        Vec3 s1 = d.cross(up).normalize().scale(w), s2 = d.cross(s1).normalize().scale(w);
        for (Vec3 s : new Vec3[]{s1, s2}) {
            Vec3[] q = {a.subtract(s), b.subtract(s), b.add(s), a.add(s)};
            // Both windings are emitted, so each quad shows from front and back.
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                vc.addVertex(m, (float) q[k].x, (float) q[k].y, (float) q[k].z).setColor(r, g, bl, alpha);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(GateEntity e) {
        // The render code above binds its own textures through render types and never reads this
        // value.
        return WHITE;
    }
}

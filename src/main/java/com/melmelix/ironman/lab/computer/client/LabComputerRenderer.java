package com.melmelix.ironman.lab.computer.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.lab.computer.LabComputerBlock;
import com.melmelix.ironman.lab.computer.LabComputerBlockEntity;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.computer.LabScreenColour;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * The lab computer: a curved desk carrying four monitors, a tower with a
 * printer on top, and a rolling chair.
 *
 * <p>The static parts are cached {@link LabMesh} meshes; the screen content,
 * the printer light and the printed sheet are drawn every frame.</p>
 */
public class LabComputerRenderer implements BlockEntityRenderer<LabComputerBlockEntity> {

    /** Solid white texture for the flat display faces. */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** The desk arc and chair reach past the block, so the box is padded on every side. */
    @Override
    public AABB getRenderBoundingBox(LabComputerBlockEntity be) {
        // Padded 2.3 sideways and 1.2 vertically so the desk and chair are not culled while the
        // block itself is off-screen.
        return new AABB(be.getBlockPos()).inflate(2.3, 1.2, 2.3);
    }

    public int getViewDistance() {
        return 64;
    }

    private static final int VIEW_DISTANCE = 64;
    private static final int DETAIL_RANGE = 32;         // blocks

    /** Centre of the desk arc, in desk-frame units. */
    private static final float FX = 0.5f;
    private static final float FZ = -0.55f;

    private static final float SCR_R_IN = 0.55f;        // inner radius of the desk arc
    private static final float SCR_R_OUT = 1.50f;       // outer radius of the desk arc
    private static final float SCR_Y0 = 0.70f;          // desk slab bottom
    private static final float SCR_Y1 = 0.76f;          // desk slab top

    private static final float MON_RAD = 1.30f;
    /** Monitors are stretched upward about the desk top. */
    private static final float MON_Y_SCALE = 1.12f;

    /** Monitor angles along the desk arc, in degrees. */
    private static final float[] MON_ANG = {-39f, -13f, 13f, 39f};
    private static final float MON_HALF_SPAN = 13f;
    private static final int MON_STEPS = 4;

    private static final int DESK = 0x2C3038;
    private static final int DESK_TOP = 0x3B4049;
    private static final int LEG = 0x1D2025;
    private static final int BEZEL = 0x15171B;
    private static final int STAND = 0x6A7078;
    private static final int TOWER = 0x30343B;
    private static final int PRINTER = 0xC9CDD3;
    private static final int SLOT = 0x0A0A0C;
    private static final int PAPER = 0xF4F6F8;
    private static final int OFF_GLASS = 0x07090B;     // screen glass while off
    private static final int OFF_STRIP = 0x1A1D22;     // light strips while off

    // The rolling chair.
    private static final int CUSHION = 0x343B47;
    private static final int CUSHION_EDGE = 0x262B33;
    private static final int CHAIR_FRAME = 0x1A1C20;
    private static final int CHROME = 0xA9AFB7;
    private static final int CASTER = 0x101113;

    /** The printer box on the desk. */
    private static final float PX0 = 0.35f;
    private static final float PX1 = 0.65f;
    private static final float PY0 = 0.76f;
    private static final float PY1 = 0.86f;
    private static final float PZ0 = 0.16f;
    private static final float PZ1 = 0.40f;
    private static final float SLOT_Y = 0.815f;

    /** Desk, legs, tower, printer and monitor shells, built once. */
    private static LabMesh body;
    /** Small parts drawn only up close: the tower's front slots, the printer's
     *  top panel and its paper slot. */
    private static LabMesh detail;
    /** The light strips and screen glass while switched off. */
    private static LabMesh unlit;
    private static LabMesh lit;
    /** Screen colour the lit mesh was built with. */
    private static int litColour = -1;

    /** The rolling chair is fixed furniture — built once, like the shell. */
    private static LabMesh chair;

    /** Screen colour the lit piping mesh was built with. */
    private static int pipingColour = -1;

    public LabComputerRenderer(BlockEntityRendererProvider.Context ctx) {}

    public static void renderPreview(PoseStack pose, MultiBufferSource buffers, int light, Direction facing, float time) {
        // The preview is drawn powered and close up, outside the shadow pass. It has no print (p =
        // -1) and uses chair distance 1.
        draw(pose, buffers, light, facing, true, true, false, time, -1, 1);
    }

    @Override
    public void render(LabComputerBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (be.getLevel() == null) return;
        // Only a formed multiblock is drawn, and the state is checked first because the block may
        // have changed under the entity.
        if (!(be.getBlockState().getBlock() instanceof LabComputerBlock)
                || !be.getBlockState().getValue(LabComputerBlock.FORMED)) return;
        boolean powered = be.getBlockState().getValue(LabComputerBlock.POWERED);
        boolean shadows = com.melmelix.client.ShaderCompat.shadowPass();

        // Small details and screen content are only drawn within the detail range.
        net.minecraft.client.Camera camera = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera();
        // Compares squared distances to avoid a square root: 32 * 32 = 1024.
        boolean near = camera.getPosition().distanceToSqr(be.getBlockPos().getCenter()) <= DETAIL_RANGE * DETAIL_RANGE;
        // Game ticks plus the partial tick, so the animations move smoothly between ticks.
        float time = be.getLevel().getGameTime() + partialTick;
        Direction facing = be.getBlockState().getValue(LabComputerBlock.FACING);
        draw(pose, buffers, light, facing, powered, near, shadows, time,
                LabComputers.printProgress(be, time), be.chairDistance());
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, int light, Direction facing,
                             boolean powered, boolean near, boolean shadows,
                             float time, float p, int chairDistance) {
        VertexConsumer shell = buffers.getBuffer(net.minecraft.client.renderer.RenderType.entitySolid(
                com.melmelix.client.MachineSkin.TEXTURE));
        // Skin settings for the meshes; the previous values are restored afterwards.
        float bevelwas = com.melmelix.client.MachineSkin.bevelWidth(0.5f / 16f);
        float floorwas = com.melmelix.client.MachineSkin.floor(0f);

        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Turns the desk about the block centre to face the block's facing, with a 180° offset.
        pose.mulPose(Axis.YP.rotationDegrees(-(facing.toYRot() + 180f)));
        pose.translate(-0.5, 0, -0.5);

        body().emit(shell, pose.last(), light);
        if (near) detail().emit(shell, pose.last(), light);
        if (!powered) {
            unlit().emit(shell, pose.last(), light);
        } else if (!shadows) {
            // The glowing strips and glass are left out of the shadow pass.
            lit(LabScreenColour.colour()).emit(shell, pose.last(), light);
        }

        // The chair, moved along Z by its distance from the desk.
        pose.pushPose();
        // The chair mesh is built around z = -0.5, so subtracting -0.5 (adding 0.5) puts the
        // chair's centre at chairZ(chairDistance) in block space.
        pose.translate(0, 0, com.melmelix.ironman.lab.computer.LabComputers.chairZ(chairDistance) - -0.5f);
        chair().emit(shell, pose.last(), light);
        if (!powered) {
            piping(-1).emit(shell, pose.last(), light);
        } else if (!shadows) {
            piping(LabScreenColour.colour()).emit(shell, pose.last(), light);
        }
        pose.popPose();
        com.melmelix.client.MachineSkin.bevelWidth(bevelwas);
        com.melmelix.client.MachineSkin.floor(floorwas);

        // Requested only after the skin settings are restored.
        VertexConsumer quads = buffers.getBuffer(net.minecraft.client.renderer.RenderType.entitySolid(WHITE));
        // A sheet being printed is always drawn; the rest only up close and outside the shadow pass.
        if (p >= 0.0f || (near && !shadows)) {
            pose.pushPose();
            deskFrame(pose);
            if (near && !shadows) printerLight(quads, pose, p, powered, time, light);
            if (p >= 0.0f) sheet(quads, pose, p, light);
            if (powered && near && !shadows) {
                int colour = LabScreenColour.colour();
                for (int i = 0; i < MON_ANG.length; i++) {
                    pose.pushPose();
                    monitorFrame(pose, i);
                    // Move the screen plane onto the monitor glass.
                    pose.translate(0, 0, 1.296f);
                    display(quads, pose, i, colour, time, p);
                    pose.popPose();
                }
            }
            pose.popPose();
        }

        pose.popPose();
    }

    /** Maps desk-frame units into block space: scaled by 1.3 about the desk's anchor. */
    private static void deskFrame(PoseStack pose) {
        pose.translate(0.5f, 0, -0.5f);
        // Scales by 1.3 about the desk-arc centre. A desk point (x, z) lands at (0.5 + 1.3(x -
        // 0.5), -0.5 + 1.3(z + 0.55)), so the arc centre (0.5, -0.55) maps to (0.5, -0.5).
        pose.scale(1.300f, 1.300f, 1.300f);
        pose.translate(-0.5f, 0, 0.55f);
    }

    /** Turns onto monitor {@code i} along the arc and stretches it upward about the desk top. */
    private static void monitorFrame(PoseStack pose, int i) {
        pose.translate(FX, 0, FZ);
        pose.mulPose(Axis.YP.rotationDegrees(MON_ANG[i]));
        // Scales about the desk top so the monitor foot stays on the desk. The bezel top at y =
        // 1.36 becomes 0.76 + 0.60 * 1.12 = 1.432.
        pose.translate(0, SCR_Y1, MON_RAD);
        pose.scale(1.0f, MON_Y_SCALE, 1.0f);
        pose.translate(0, -SCR_Y1, -MON_RAD);
    }

    private static LabMesh body() {
        if (body == null) {
            LabMesh m = new LabMesh();
            PoseStack ps = new PoseStack();

            ps.pushPose();
            deskFrame(ps);

            // The curved desk top, one sector per monitor.
            for (float a : MON_ANG) {
                sector(m, ps.last(), a - MON_HALF_SPAN, a + MON_HALF_SPAN,
                        0.55f, 1.50f, 0.70f, 0.76f, FxDraw.rgba(DESK, 1f), FxDraw.rgba(DESK_TOP, 1f), false);
            }

            // Desk legs on the inner and outer edge; the centre inner leg is left out.
            for (float bx : new float[]{-50f, 0f, 50f}) {
                for (float r : new float[]{0.63f, 1.42f}) {
                    // The inner leg at 0° is skipped; the other five legs are kept.
                    if (bx == 0f && r < 1f) continue;
                    float lx = 0.5f + r * Mth.sin(bx * Mth.DEG_TO_RAD);
                    float lz = -0.55f + r * Mth.cos(bx * Mth.DEG_TO_RAD);
                    box(m, ps, lx - 0.03f, 0, lz - 0.03f, lx + 0.03f, 0.70f, lz + 0.03f, LEG);
                }
            }

            // The tower under the desk and the printer on top.
            box(m, ps, 0.32f, 0, 0.30f, 0.68f, 0.66f, 0.80f, TOWER);
            box(m, ps, 0.35f, 0.76f, 0.16f, 0.65f, 0.86f, 0.40f, PRINTER);

            // The monitors — foot, stand and bezel.
            for (int i = 0; i < MON_ANG.length; i++) {
                ps.pushPose();
                monitorFrame(ps, i);
                float r = MON_RAD;
                box(m, ps, -0.09f, 0.76f, r - 0.04f, 0.09f, 0.775f, r + 0.14f, STAND);
                box(m, ps, -0.025f, 0.76f, r + 0.04f, 0.025f, 1.02f, r + 0.08f, STAND);
                box(m, ps, -0.29f, 0.96f, r, 0.29f, 1.36f, r + 0.035f, BEZEL);
                ps.popPose();
            }
            ps.popPose();
            body = m;
        }
        return body;
    }

    /** The small parts that only read up close (see `detail`). */
    private static LabMesh detail() {
        if (detail == null) {
            LabMesh m = new LabMesh();
            PoseStack ps = new PoseStack();
            deskFrame(ps);

            // Two columns of slots on the tower's front face.
            for (int k = 0; k < 4; k++) {
                float bz = 0.12f + k * 0.08f;
                // The slots are 0.004 deep against the tower front at z = 0.30. Rows start at y =
                // 0.12 and repeat every 0.08.
                box(m, ps, 0.36f, bz, 0.296f, 0.44f, bz + 0.025f, 0.3f, LEG);
                box(m, ps, 0.56f, bz, 0.296f, 0.64f, bz + 0.025f, 0.3f, LEG);
            }

            // The printer's top panel and its paper slot.
            box(m, ps, 0.37f, 0.86f, 0.17999999f, 0.63f, 0.87f, 0.38f, 0xB0B4BA);
            // The slot runs from z 0.156 to the printer front PZ0 = 0.16, standing 0.004 proud.
            // The sheet's y of 0.821 lies inside the slot's 0.815 to 0.831.
            box(m, ps, 0.38f, SLOT_Y, 0.156f, 0.62f, 0.831f, PZ0, SLOT);

            detail = m;
        }
        return detail;
    }

    private static LabMesh unlit() {
        if (unlit == null) {
            unlit = buildLit(OFF_STRIP, OFF_GLASS, false);
        }
        return unlit;
    }

    private static LabMesh lit(int screen) {
        // litColour starts at -1, so the first call always builds the mesh unless the screen
        // colour is itself -1. After that the mesh is rebuilt only when the colour changes.
        if (lit == null || litColour != screen) {
            // The glass is the dark base with 16% of the screen colour mixed in.
            lit = buildLit(screen, mix(0x04080C, screen, 0.16f), true);
            litColour = screen;
        }
        return lit;
    }

    /** The rolling chair with its five casters. */
    private static LabMesh chair() {
        if (chair == null) {
            LabMesh m = new LabMesh();
            PoseStack ps = new PoseStack();
            chair(m, ps);

            // The casters at the ends of the five legs.
            ps.translate(0.5f, 0, -0.5f);
            for (int k = 0; k < 5; k++) {
                ps.pushPose();
                // Legs are 72° apart starting at 36°. Each caster sits at 0.27 to 0.33, around the
                // 0.3 end of a leg.
                ps.mulPose(Axis.YP.rotationDegrees(k * 72f + 36f));
                box(m, ps, -0.03f, 0, 0.27f, 0.03f, 0.050f, 0.33f, CASTER);
                ps.popPose();
            }
            chair = m;
        }
        return chair;
    }

    /**
     * The glowing strips on the chair's backrest: dark when {@code screen} is
     * negative, otherwise in the screen colour (rebuilt when it changes).
     */
    private static LabMesh piping(int screen) {
        // A negative colour selects the dark mesh, which is cached on its own so switching power
        // never rebuilds it.
        if (screen < 0) {
            if (pipingOff == null) pipingOff = buildPiping(OFF_STRIP, false);
            return pipingOff;
        }
        // Same rebuild rule as the lit desk mesh: the first build, or whenever the colour changes.
        if (pipingOn == null || pipingColour != screen) {
            pipingOn = buildPiping(screen, true);
            pipingColour = screen;
        }
        return pipingOn;
    }

    private static LabMesh pipingOff, pipingOn;

    /** Two thin strips along the bottom and top edge of the backrest's back face. */
    private static LabMesh buildPiping(int colour, boolean retexture) {
        LabMesh m = new LabMesh();
        float[] strip = FxDraw.rgba(colour, 1f);
        PoseStack ps = new PoseStack();
        // Matches the backrest pivot in chair(): (0.5, 0, -0.5) plus (0, sy + 0.10, -0.29) gives y
        // = 0.72 and z = -0.79.
        ps.translate(0.5f, 0.72f, -0.78999996f);
        // Same tilt as the backrest.
        ps.mulPose(Axis.XP.rotationDegrees(-9f));
        // At z -0.064 to -0.056 the strips straddle the backrest's back face at -0.06, so they
        // show on that face.
        m.box(ps.last(), -0.255f, 0.0f, -0.064f, 0.255f, 0.012f, -0.056f, strip, retexture);
        m.box(ps.last(), -0.255f, 0.528f, -0.064f, 0.255f, 0.54f, -0.056f, strip, retexture);
        return m;
    }

    /** The light strip along the desk's inner edge, the tower's front strip and the monitor glass. */
    private static LabMesh buildLit(int strip, int glass, boolean bright) {
        LabMesh m = new LabMesh();
        float[] s = FxDraw.rgba(strip, 1f);
        float[] g = FxDraw.rgba(glass, 1f);
        PoseStack ps = new PoseStack();
        deskFrame(ps);
        for (float ang : MON_ANG) {
            for (int k = 0; k < 4; k++) {
                // Four segments across each monitor's 26° span (2 * MON_HALF_SPAN), the same
                // subdivision the desk sectors use.
                float ta = (ang - MON_HALF_SPAN + 26f * k / 4f) * Mth.DEG_TO_RAD;
                float tb = (ang - MON_HALF_SPAN + 26f * (k + 1) / 4f) * Mth.DEG_TO_RAD;
                // Slightly inside the desk's inner radius 0.55, so the strip sits just in front of
                // the inner edge. Its height, 0.712 to 0.748, stays within the slab's 0.70 to
                // 0.76.
                float r = 0.538f;
                float y0 = 0.712f;
                float y1 = 0.74799997f;
                float mid = (ta + tb) * 0.5f;
                m.quad(ps.last(), at(ta, r, y0), at(tb, r, y0), at(tb, r, y1), at(ta, r, y1), -Mth.sin(mid), 0, -Mth.cos(mid), s, bright);
            }
        }
        // Front face of the tower is at z = 0.30. The strip spans 0.296 to 0.3 so it sits just
        // proud of that face.
        m.box(ps.last(), 0.47f, 0.08f, 0.296f, 0.53f, 0.58f, 0.3f, s, bright);
        for (int i = 0; i < MON_ANG.length; i++) {
            ps.pushPose();
            monitorFrame(ps, i);
            float z = 1.298f;
            m.quad(ps.last(), new float[]{-0.27f, 0.98f, z}, new float[]{-0.27f, 1.34f, z},
                    new float[]{0.27f, 1.34f, z}, new float[]{0.27f, 0.98f, z}, 0, 0, -1, g, bright);
            ps.popPose();
        }
        return m;
    }

    /**
     * The rolling chair: five-legged base, gas lift, seat, armrests and a
     * tilted backrest with a headrest.
     */
    private static void chair(LabMesh m, PoseStack ps) {
        float sy = 0.62f; // the seat cushion's top surface
        ps.pushPose();
        ps.translate(0.5f, 0, -0.5f);

        // The five base legs.
        for (int k = 0; k < 5; k++) {
            ps.pushPose();
            ps.mulPose(Axis.YP.rotationDegrees(k * 72f + 36f));
            float len = 0.3f;
            box(m, ps, -0.025f, 0.05f, 0.0f, 0.025f, 0.085f, len, CHAIR_FRAME);
            ps.popPose();
        }
        // The hub the legs meet at.
        box(m, ps, -0.06f, 0.04f, -0.06f, 0.06f, 0.10f, 0.06f, CHAIR_FRAME);
        // The gas lift and its sleeve.
        box(m, ps, -0.03f, 0.10f, -0.03f, 0.03f, sy - 0.10f, 0.03f, CHROME);
        box(m, ps, -0.045f, 0.26f, -0.045f, 0.045f, sy - 0.12f, 0.045f, CHAIR_FRAME);

        // Seat plate, seat rim and cushion.
        box(m, ps, -0.16f, sy - 0.14f, -0.16f, 0.16f, sy - 0.11f, 0.16f, CHAIR_FRAME);
        box(m, ps, -0.27f, sy - 0.11f, -0.25f, 0.27f, sy - 0.06f, 0.27f, CUSHION_EDGE);
        box(m, ps, -0.26f, sy - 0.06f, -0.24f, 0.26f, sy, 0.26f, CUSHION);

        // Armrests: a post and a pad on each side.
        for (float g : new float[]{-1f, 1f}) {
            float bx0 = g < 0 ? -0.33f : 0.28f;
            float bx1 = bx0 + 0.05f;
            box(m, ps, bx0, sy - 0.08f, -0.08f, bx1, sy + 0.17f, -0.03f, CHAIR_FRAME);
            box(m, ps, bx0 - 0.005f, sy + 0.17f, -0.20f, bx1 + 0.005f, sy + 0.21f, 0.10f, CUSHION_EDGE);
        }
        // The backrest support, then the tilted backrest and headrest.
        box(m, ps, -0.035f, sy - 0.10f, -0.30f, 0.035f, sy + 0.14f, -0.25f, CHAIR_FRAME);
        ps.translate(0, sy + 0.10f, -0.29f);
        ps.mulPose(Axis.XP.rotationDegrees(-9f));
        box(m, ps, -0.25f, 0.0f, -0.06f, 0.25f, 0.54f, 0.0f, CUSHION_EDGE);
        box(m, ps, -0.23f, 0.02f, 0.0f, 0.23f, 0.52f, 0.025f, CUSHION);
        box(m, ps, -0.03f, 0.54f, -0.05f, 0.03f, 0.60f, -0.01f, CHAIR_FRAME);
        box(m, ps, -0.15f, 0.60f, -0.06f, 0.15f, 0.72f, 0.02f, CUSHION);
        ps.popPose();
    }

    /**
     * One angular slice of the desk: the arc [a0,a1] (degrees) between radii
     * r0 and r1, from y0 to y1, in MON_STEPS segments. End caps are added on
     * the first and last segment.
     */
    private static void sector(LabMesh m, PoseStack.Pose pose, float a0, float a1, float r0, float r1, float y0, float y1, float[] colour, float[] topColour, boolean retexture) {
        int steps = MON_STEPS;
        // The bevel is switched on only for the desk quads and reset to 0 afterwards, so later
        // boxes in the same mesh are not bevelled.
        m.quadBevel = 2;
        // Each step covers (a1 - a0) / steps degrees. The top quad faces up and the bottom quad
        // faces down, while the inner and outer faces use the radial normal at the segment's
        // middle.
        for (int s = 0; s < steps; s++) {
            float ta = (a0 + (a1 - a0) * s / steps) * Mth.DEG_TO_RAD;
            float tb = (a0 + (a1 - a0) * (s + 1) / steps) * Mth.DEG_TO_RAD;
            float mid = (ta + tb) * 0.5f;
            float cx = Mth.sin(mid), cz = Mth.cos(mid);   // outward radial normal
            m.quad(pose, at(ta, r0, y1), at(tb, r0, y1), at(tb, r1, y1), at(ta, r1, y1), 0, 1, 0, topColour, retexture);
            m.quad(pose, at(ta, r0, y0), at(ta, r1, y0), at(tb, r1, y0), at(tb, r0, y0), 0, -1, 0, colour, retexture);
            m.quad(pose, at(ta, r0, y0), at(tb, r0, y0), at(tb, r0, y1), at(ta, r0, y1), -cx, 0, -cz, colour, retexture);
            m.quad(pose, at(ta, r1, y0), at(ta, r1, y1), at(tb, r1, y1), at(tb, r1, y0), cx, 0, cz, colour, retexture);
            // End caps close the slice at its first and last angle. Their normals are tangent to
            // the arc and point away from the slice.
            if (s == 0) m.quad(pose, at(ta, r0, y0), at(ta, r1, y0), at(ta, r1, y1), at(ta, r0, y1), -Mth.cos(ta), 0, Mth.sin(ta), colour, retexture);
            if (s == steps - 1) m.quad(pose, at(tb, r0, y0), at(tb, r1, y0), at(tb, r1, y1), at(tb, r0, y1), Mth.cos(tb), 0, -Mth.sin(tb), colour, retexture);
        }
        m.quadBevel = 0;
    }

    /** A point on the desk arc at angle t (radians), radius r and height y. */
    private static float[] at(float t, float r, float y) {
        return new float[]{FX + r * Mth.sin(t), y, FZ + r * Mth.cos(t)};
    }

    /**
     * The printed sheet coming out of the slot: it grows and tilts down as
     * the print progresses.
     */
    private static void sheet(VertexConsumer quads, PoseStack pose, float p, int light) {
        // At p = 1 the sheet is fed out 0.22, tilted down 8° and lowered by 0.005.
        float mm = 0.005f * p;                  // the sag
        float dz = 0.22f * p;                   // how far the sheet is fed out
        pose.pushPose();
        pose.translate(0, 0.821f, PZ0);
        pose.mulPose(Axis.XP.rotationDegrees(-8f * p));
        FxDraw.box(quads, pose.last(), 0.39f, -0.002f - mm, -dz, 0.60999995f, 0.002f - mm, 0.002f,
                FxDraw.rgba(PAPER, 1), light, OverlayTexture.NO_OVERLAY);
        for (int i = 1; i <= 3; i++) {          // the printed lines
            // The printed lines sit at the quarter points of the fed-out length, so they spread
            // out as the sheet grows.
            float z = -dz * i / 4;
            FxDraw.box(quads, pose.last(), 0.41f, 0.0021f - mm, z - 0.004f, 0.59f, 0.0025f - mm, z,
                    FxDraw.rgba(0x3A78D8, 1), light, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
    }

    /**
     * The printer's status light, full-bright while lit: blue when idle,
     * blinking green while printing, dark when switched off.
     */
    private static void printerLight(VertexConsumer quads, PoseStack pose, float p, boolean powered, float time, int light) {
        // time / 4 toggles every 4 ticks, giving an 8-tick blink while printing (p >= 0). When
        // idle (p < 0) the light stays on whenever powered.
        boolean lit = powered && (p < 0 || ((int) (time / 4f)) % 2 == 0);
        // 0xF000F0 is full block and sky light, so the lit light ignores world lighting.
        FxDraw.box(quads, pose.last(), 0.59999996f, 0.78f, 0.156f, 0.62f, 0.795f, 0.16f,
                FxDraw.rgba(lit ? (p >= 0 ? 0x5CFF7A : 0x3CC8FF) : OFF_STRIP, 1f),
                lit ? 0xF000F0 : light, OverlayTexture.NO_OVERLAY);
    }

    /** The animated content of monitor {@code i}; the last one also shows the print progress. */
    private static void display(VertexConsumer v, PoseStack pose, int i, int colour, float time, float p) {
        Matrix4f mat = pose.last().pose();
        PoseStack.Pose a = pose.last();
        float[] c = FxDraw.rgba(colour, 1f);
        float[] dim = FxDraw.rgba(mix(0x04080C, colour, 0.45f), 1f);

        // Title bar along the top of every screen.
        face(v, mat, a, -0.26f, 1.31f, 0.26f, 1.33f, dim);

        switch (i) {
            case 0: // bar graph
                for (int k = 0; k < 7; k++) {
                    // Bar heights swing between 0.05 and 0.25, each bar phase-shifted by 1.3
                    // radians.
                    float h = 0.05f + 0.2f * (0.5f + 0.5f * Mth.sin(time * 0.05f + k * 1.3f));
                    float x = -0.23f + k * 0.068f;
                    face(v, mat, a, x, 1.01f, x + 0.045f, 1.01f + h, c);
                }
                break;
            case 1: { // pulsing ring with a turning hand
                // The outer ring's radii pulse by ±6%.
                float breath = 1f + 0.06f * Mth.sin(time * 0.12f);
                ring(v, mat, a, 0f, 1.15f, 0.09f * breath, 0.11f * breath, 24, c);
                ring(v, mat, a, 0f, 1.15f, 0.035f, 0.045f, 16, dim);
                // The hand turns 3° per tick against the positive angle direction, making a full
                // turn every 120 ticks.
                float mote = -time * 3f * Mth.DEG_TO_RAD;
                float cs = Mth.cos(mote), sn = Mth.sin(mote);
                float[][] hand = {{-0.006f, 0.11f}, {-0.006f, 0.14f}, {0.006f, 0.14f}, {0.006f, 0.11f}};
                float[][] rot = new float[4][];
                for (int k = 0; k < 4; k++) {
                    rot[k] = new float[]{hand[k][0] * cs - hand[k][1] * sn, 1.15f + hand[k][0] * sn + hand[k][1] * cs};
                }
                faceQuad(v, mat, a, rot[0][0], rot[0][1], rot[1][0], rot[1][1],
                        rot[2][0], rot[2][1], rot[3][0], rot[3][1], c);
                break;
            }
            case 2: { // scrolling text lines, the newest one bright
                // The text advances one line every 6 ticks.
                int scroll = (int) (time / 6f);
                for (int k = 0; k < 10; k++) {
                    int line = scroll + k;
                    // Each line number always gets the same width, 0.12 to 0.42 in steps of 0.03,
                    // so a line keeps its length while it scrolls.
                    float w = 0.12f + 0.3f * (line * 37 % 11 / 10f);
                    float y = 1.28f - k * 0.028f;
                    face(v, mat, a, -0.25f, y - 0.012f, -0.25f + w, y, k == 9 ? c : dim);
                }
                break;
            }
            default: // grid lines with a sweeping bar
                for (int bar = 0; bar <= 4; bar++) {
                    float bx = -0.25f + bar * 0.125f;
                    face(v, mat, a, bx - 0.002f, 1.0f, bx + 0.002f, 1.29f, dim);
                }
                // The bar sweeps left to right across 0.5 every 100 ticks, then jumps back.
                float tick = -0.25f + 0.5f * (time * 0.01f % 1f);
                face(v, mat, a, tick - 0.006f, 1.0f, tick + 0.006f, 1.29f, c);
                // Print progress bar while a sheet is being printed.
                if (p >= 0.0f) {
                    face(v, mat, a, -0.22f, 1.10f, 0.22f, 1.16f, FxDraw.rgba(0x04080C, 1f));
                    // The fill grows with p, for example 0.21 wide at p = 0.5.
                    face(v, mat, a, -0.21f, 1.11f, -0.21f + 0.42f * p, 1.15f, c);
                }
                break;
        }
    }

    /** A ring between radii r0 and r1 around (cx, cy), in {@code segs} segments. */
    private static void ring(VertexConsumer v, Matrix4f mat, PoseStack.Pose a, float cx, float cy, float r0, float r1, int segs, float[] c) {
        for (int i = 0; i < segs; i++) {
            // Even segments over a full turn; more segments give a rounder ring.
            float t0 = i * Mth.TWO_PI / segs, t1 = (i + 1) * Mth.TWO_PI / segs;
            float cos0 = Mth.cos(t0), sin0 = Mth.sin(t0), cos1 = Mth.cos(t1), sin1 = Mth.sin(t1);
            faceQuad(v, mat, a,
                    cx + cos0 * r0, cy + sin0 * r0, cx + cos1 * r0, cy + sin1 * r0,
                    cx + cos1 * r1, cy + sin1 * r1, cx + cos0 * r1, cy + sin0 * r1, c);
        }
    }

    /** One full-bright axis-aligned rectangle on the screen plane. */
    private static void face(VertexConsumer v, Matrix4f mat, PoseStack.Pose a, float x0, float y0, float x1, float y1, float[] c) {
        faceQuad(v, mat, a, x0, y0, x0, y1, x1, y1, x1, y0, c);
    }

    /**
     * One full-bright quad on the screen plane. The winding is taken from the
     * first three corners and reversed when needed, so every quad faces the
     * same way.
     */
    private static void faceQuad(VertexConsumer v, Matrix4f mat, PoseStack.Pose a,
                                 float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float[] c) {
        // Twice the signed area of the first three corners. When it is positive the corners are
        // emitted in reverse order, so every quad has the same winding to match the fixed -Z
        // normal.
        float a2 = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
        float[][] pts = a2 <= 0f
                ? new float[][]{{x0, y0}, {x1, y1}, {x2, y2}, {x3, y3}}
                : new float[][]{{x3, y3}, {x2, y2}, {x1, y1}, {x0, y0}};
        for (float[] p : pts) {
            v.addVertex(mat, p[0], p[1], 0f).setColor(c[0], c[1], c[2], c[3])
                    .setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                    .setNormal(a, 0f, 0f, -1f);
        }
    }

    /** Geometry in desk-frame units (see deskFrame). */
    private static void box(LabMesh m, PoseStack ps, float x0, float y0, float z0, float x1, float y1, float z1, int hex) {
        m.box(ps.last(), x0, y0, z0, x1, y1, z1, FxDraw.rgba(hex, 1f), false);
    }

    static int mix(int from, int to, float t) {
        // Blends each 8-bit channel linearly and drops any alpha. For example, a channel of 0x04
        // mixed toward 0xFF at t = 0.16 gives 4 + 0.16 * 251 = 44.
        int r = (int) Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return r << 16 | g << 8 | b;
    }
}

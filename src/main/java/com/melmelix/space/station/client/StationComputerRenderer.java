package com.melmelix.space.station.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationComputerBlock;
import com.melmelix.space.station.StationComputerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The station-computer terminal: a centre display flanked by two side
 * displays turned in towards the viewer, with a header strip above.
 *
 * <p>All geometry is drawn in the block's own space after rotating to
 * its facing. Display contents and text are skipped during the shader
 * shadow pass and when the camera is beyond the detail range.</p>
 */
public class StationComputerRenderer implements BlockEntityRenderer<StationComputerBlockEntity> {
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    private static final int VIEW_DISTANCE = 64;
    private static final int DETAIL_RANGE = 24;

    // Palette.
    private static final int FRAME = 0x1A1D23;      // panel frames
    private static final int BEZEL = 0x0E1014;      // header bezel
    private static final int GLASS = 0x06121E;      // screen glass
    private static final int STAND = 0x3A3F48;      // stands
    static final int ACCENT = 0x3FA9FF;             // display accent

    // Geometry (model space).
    private static final float CW = 1.5F;           // centre display half-width
    private static final float CY0 = 1.05F, CY1 = 2.75F; // centre display bottom / top
    private static final float SIDE_W = 0.95F;      // side display half-width
    private static final float SIDE_TURN = 34.0F;   // degrees off the centre panel

    private final Font font;
    private static final float MODULES_TOP = 0.2F;

    public StationComputerRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(StationComputerBlockEntity be) {
        return be.renderBox();
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    /** The fixture reaches well outside its own block. */
    @Override
    public boolean shouldRenderOffScreen(StationComputerBlockEntity be) {
        return true;
    }

    @Override
    public void render(StationComputerBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Guards against a block entity left without a level or whose block was swapped out, where
        // reading FACING would fail.
        if (be.getLevel() == null || !(be.getBlockState().getBlock() instanceof StationComputerBlock)) {
            return;
        }
        boolean shadow = ShaderCompat.shadowPass();
        // Compared squared to avoid a square root: with DETAIL_RANGE 24 the camera must be within
        // 576 squared blocks, that is 24 blocks, for display detail and text.
        boolean near = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(be.getBlockPos().getCenter()) <= DETAIL_RANGE * DETAIL_RANGE;
        // Game time plus the partial tick gives smooth animation between ticks; every blink, sweep
        // and scroll below is derived from this value.
        float time = be.getLevel().getGameTime() + partialTick;
        Direction facing = be.getBlockState().getValue(StationComputerBlock.FACING);
        // The station is looked up from the block's column centre (x + 0.5, z + 0.5) and may be
        // null; later steps draw a bare grid or skip text in that case.
        var s = com.melmelix.space.station.Stations.atPos(
                com.melmelix.space.station.Stations.client(),
                be.getBlockPos().getX() + 0.5, be.getBlockPos().getZ() + 0.5);

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Turn to the block's facing and move to the back of the block.
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Negated because the model's front faces +Z in this space; the 0.45 shift puts the
        // fixture near the back face of the block.
        pose.translate(0.0, 0.0, -0.45);

        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));
        // Stand under the centre panel.
        box(vc, pose, -0.08F, 0.85F, -0.06F, 0.08F, CY0, 0.02F, STAND, light);

        // Centre panel: frame with the glass set slightly in front of it.
        panel(vc, pose, 0.0F, 0.0F, CW, light, true);

        // Side panels, each turned SIDE_TURN degrees in from the centre panel.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            sideFrame(pose, side);
            // Short stand under the side panel.
            box(vc, pose, -0.05F, 0.85F, -0.05F, 0.05F,
                    CY0 + 0.15F, 0.01F, STAND, light);
            panel(vc, pose, 0.0F, 0.0F, SIDE_W, light, false);
            pose.popPose();
        }

        // Header strip above the centre panel.
        box(vc, pose, -1.54F, 2.83F, -0.06F, 1.54F, 3.17F, 0.0F, BEZEL, light);

        if (!shadow) {
            // Packed light 0xF000F0 is full block and sky light, so the header glass glows
            // regardless of world lighting.
            int full = 0xF000F0;
            box(vc, pose, -CW, 2.87F, 0.0F, CW, 3.13F,
                    0.004F, GLASS, full);
            if (near) {
                centreDisplay(vc, pose, s, time);
                for (int side = -1; side <= 1; side += 2) {
                    pose.pushPose();
                    sideFrame(pose, side);
                    sideDisplay(vc, pose, side, s, time);
                    pose.popPose();
                }
            }
        }
        // Text is drawn only with a station present, because texts() reads the station's name,
        // tier and log without null checks.
        if (near && !shadow && s != null) {
            texts(pose, buffers, s, time);
        }

        // Balances the pushPose above; each side loop pushes and pops on its own so sideFrame's
        // transforms never leak into the next side.
        pose.popPose();
    }

    /**
     * Moves the pose onto a side panel: out past the centre panel's edge,
     * turned inward by SIDE_TURN, centred on the side panel and lifted a
     * little.
     */
    private static void sideFrame(PoseStack pose, int side) {
        // 1.56 is the centre half-width 1.5 plus its 0.05 frame and a small gap, so the side panel
        // hinges just past the centre frame.
        pose.translate(side * 1.56F, 0.0F, 0.0F);
        // Negated by side so both panels turn inward: the left (-1) turns +34 degrees and the
        // right (+1) turns -34 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(-side * SIDE_TURN));
        // After turning, shift by the side half-width so the hinge sits on the panel's inner edge
        // rather than its centre.
        pose.translate(side * SIDE_W, 0.0F, 0.0F);
        pose.translate(0.0F, 0.15F, 0.0F);
    }

    /** One display plate in local coordinates: frame + glass. */
    private static void panel(VertexConsumer vc, PoseStack pose, float cx, float cz,
                              float hw, int light, boolean centre) {
        // Side panels use a shorter band (1.15 to 2.50) than the centre panel (CY0 to CY1).
        float y0 = centre ? CY0 : 1.15F, y1 = centre ? CY1 : 2.50F;
        // The frame sits 0.08 behind the glass plane and overhangs the glass by 0.05 on every
        // edge.
        box(vc, pose, cx - hw - 0.05F, y0 - 0.05F, cz - 0.08F,
                cx + hw + 0.05F, y1 + 0.05F, cz, FRAME, light);
        box(vc, pose, cx - hw, y0, cz, cx + hw, y1, cz + 0.004F, GLASS, light);
    }

    /** Axis-aligned box in a flat colour. */
    private static void box(VertexConsumer vc, PoseStack pose, float x0, float y0, float z0,
                            float x1, float y1, float z1, int rgb, int light) {
        FxDraw.box(vc, pose.last(), x0, y0, z0, x1, y1, z1,
                FxDraw.rgba(rgb, 1.0F), light, OverlayTexture.NO_OVERLAY);
    }

    /** One full-bright flat quad in the z plane, normal toward +Z. */
    private static void face(VertexConsumer vc, PoseStack pose, float x0, float y0,
                             float x1, float y1, float z, int rgb) {
        var m = pose.last().pose();
        float[] c = FxDraw.rgba(rgb, 1.0F);
        float[][] p = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        for (float[] q : p) {
            vc.addVertex(m, q[0], q[1], z)
                    .setColor(c[0], c[1], c[2], c[3])
                    .setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(pose.last(), 0.0F, 0.0F, 1.0F);
        }
    }

    /** A full-bright ring made of quads, normal toward +Z. */
    private static void ring(VertexConsumer vc, PoseStack pose, float cx, float cy,
                             float r, float w, int segs, float z, int rgb) {
        var m = pose.last().pose();
        float[] c = FxDraw.rgba(rgb, 1.0F);
        for (int i = 0; i < segs; i++) {
            // 6.2831855 is 2π as a float; with 48 segments each quad spans 7.5 degrees.
            float a0 = i * Mth.TWO_PI / segs;
            float a1 = (i + 1) * Mth.TWO_PI / segs;
            float[][] p = {
                    {cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r},
                    {cx + Mth.cos(a0) * (r + w), cy + Mth.sin(a0) * (r + w)},
                    {cx + Mth.cos(a1) * (r + w), cy + Mth.sin(a1) * (r + w)},
                    {cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r}
            };
            for (float[] q : p) {
                vc.addVertex(m, q[0], q[1], z)
                        .setColor(c[0], c[1], c[2], c[3])
                        .setUv(0.5F, 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0xF000F0)
                        .setNormal(pose.last(), 0.0F, 0.0F, 1.0F);
            }
        }
    }

    /** Channel-linear mix between two RGB ints. */
    static int mix(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        // Every channel is clamped to 0..255 by the 0xFF masks, and the result carries no alpha;
        // callers add alpha through FxDraw.rgba.
        return (r << 16) | (g << 8) | bl;
    }

    // ----------------------------------------------------------------
    // centre display: orbit map + progress bars
    // ----------------------------------------------------------------

    private static void centreDisplay(VertexConsumer vc, PoseStack pose, com.melmelix.space.station.Station s,
                                      float time) {
        // Each layer sits a few thousandths further forward in z than the last (grid, ring, body,
        // slots, text at 0.012) so they do not z-fight on the glass.
        float z = 0.008F;
        float cx = -0.35F, cy = 1.85F;    // map centre, left of middle
        // ---- background grid of thin lines ----
        int dim = mix(GLASS, ACCENT, 0.25F);
        for (int k = -4; k <= 4; k++) {                       // vertical lines
            face(vc, pose, cx + k * 0.17F - 0.003F, CY0 + 0.08F, cx + k * 0.17F + 0.003F,
                    CY1 - 0.2F, z, dim);
        }
        for (int k = 0; k <= 7; k++) {                        // horizontal lines
            float y = CY0 + 0.08F + k * 0.19F;
            face(vc, pose, cx - 0.72F, y - 0.003F, cx + 0.72F, y + 0.003F, z, dim);
        }
        ring(vc, pose, cx, cy, 0.62F, 0.012F, 48, z + 0.001F, mix(GLASS, ACCENT, 0.6F));

        if (s == null) {
            return; // no station here: grid only
        }

        // The orbited body at the map's centre, with a lighter top edge.
        int body = s.body().color;
        float br = 0.17F;
        face(vc, pose, cx - br, cy - br, cx + br, cy + br, z + 0.002F, body);
        face(vc, pose, cx - br, cy + br - 0.05F, cx + br, cy + br, z + 0.003F,
                mix(body, 0xFFFFFF, 0.3F));

        // Orbit slots: occupied slots as squares (ours larger, with a
        // blinking ring); the three lane slots also show dimly when free.
        var here = com.melmelix.space.station.Stations.at(
                com.melmelix.space.station.Stations.client(), s.body());
        for (int slot = 0; slot < 5; slot++) {
            float[] p = slotPoint(slot, cx, cy, time);
            com.melmelix.space.station.Station occ = null;
            // If two stations report the same slot, the last one in the list wins.
            for (var x : here) {
                if (x.slot() == slot) {
                    occ = x;
                }
            }
            // Slots 1 to 3 are drawn dimly even when empty; slots 0 and 4 show only when occupied.
            boolean ghost = occ == null && slot != 0 && slot != 4;
            if (occ != null || ghost) {
                int col = occ == null ? mix(GLASS, ACCENT, 0.35F)
                        : occ == s ? 0x7CF7FF : 0xC8D2DC;
                float r = occ == s ? 0.055F : 0.035F;
                // Blinks every 10 ticks: on while time/10 is even, off while it is odd, a
                // half-second cycle at 20 ticks per second.
                if (occ == s && (int) (time / 10.0F) % 2 == 0) {
                    ring(vc, pose, p[0], p[1], 0.075F, 0.012F, 16, z + 0.003F,
                            0x7CF7FF); // our slot, blinking
                }
                face(vc, pose, p[0] - r, p[1] - r, p[0] + r, p[1] + r, z + 0.004F, col);
            }
        }

        // A sweeping line from the body outward, with a fading tail.
        float a = time * 0.04F;
        // Ten trailing copies, each 0.05 rad behind the last, fade from mix 0.9 down to 0.18 to
        // form the sweep's tail.
        for (int k = 0; k < 10; k++) {
            float a1 = a - k * 0.05F;
            float r0 = 0.2F, r1 = 0.6F;
            float x0 = cx + Mth.cos(a1) * r0, y0 = cy + Mth.sin(a1) * r0;
            float x1 = cx + Mth.cos(a1) * r1, y1 = cy + Mth.sin(a1) * r1;
            // A thin quad along the segment (perpendicular offset).
            float nx = -(y1 - y0), ny = x1 - x0;
            // Divides by the length over the half-width so the normalised perpendicular ends up
            // 0.006 long; the quad is 0.012 wide.
            float l = Mth.sqrt(nx * nx + ny * ny) / 0.006F;
            nx /= l;
            ny /= l;
            var m = pose.last().pose();
            float[] c = FxDraw.rgba(mix(GLASS, ACCENT, 0.9F - k * 0.08F), 1.0F);
            float[][] q = {
                    {x0 - nx, y0 - ny}, {x1 - nx, y1 - ny},
                    {x1 + nx, y1 + ny}, {x0 + nx, y0 + ny}
            };
            // Winding flips with the perpendicular's direction — keep
            // the front face toward the viewer.
            float cross = (q[1][0] - q[0][0]) * (q[2][1] - q[0][1])
                    - (q[1][1] - q[0][1]) * (q[2][0] - q[0][0]);
            // Reversing the vertex order when the cross product is negative keeps
            // counter-clockwise winding, so back-face culling does not drop the quad.
            float[][] order = cross >= 0 ? q : new float[][]{q[3], q[2], q[1], q[0]};
            for (float[] v : order) {
                vc.addVertex(m, v[0], v[1], z + 0.001F).setColor(c[0], c[1], c[2], c[3])
                        .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0xF000F0).setNormal(pose.last(), 0.0F, 0.0F, 1.0F);
            }
        }

        // Five bars on the right: overall repair progress on shared
        // stations, otherwise the tier. Geometry only — the label is
        // drawn in texts().
        float bx = 0.55F;
        // The shared fraction 0..1 maps to 0..5 lit bars, e.g. 0.47 rounds to 2; a tier above 5
        // simply lights all five.
        int lit = s.shared()
                ? Math.round(com.melmelix.space.station.Repairs.overall(s) * 5.0F)
                : s.tier();
        for (int k = 0; k < 5; k++) {
            boolean on = k < lit;
            face(vc, pose, bx, CY0 + 0.15F + k * 0.12F,
                    bx + 0.7F * (on ? 1.0F : 0.25F), CY0 + 0.23F + k * 0.12F, z + 0.002F,
                    on ? ACCENT : mix(GLASS, ACCENT, 0.3F));
        }
    }

    /** Point of orbit slot {@code slot} on the map: 0 above, 4 below, 1–3 circling the centre. */
    static float[] slotPoint(int slot, float cx, float cy, float time) {
        if (slot == 0) {
            return new float[]{cx, cy + 0.42F};       // above
        }
        if (slot == 4) {
            return new float[]{cx, cy - 0.42F};       // below
        }
        // Slots 1 to 3 are spaced 120 degrees apart on an ellipse (radius 0.62 wide, 0.2 tall) and
        // drift slowly with time.
        float a = (slot - 1) * Mth.TWO_PI / 3.0F + time * 0.004F;
        return new float[]{cx + Mth.cos(a) * 0.62F, cy + Mth.sin(a) * 0.2F};
    }

    // ----------------------------------------------------------------
    // side displays: modules or sections (left) / comms log (right)
    // ----------------------------------------------------------------

    /** Upgrades that aren't rooms, in declaration order. */
    private static final com.melmelix.space.station.Upgrade[] MODULES =
            java.util.Arrays.stream(com.melmelix.space.station.Upgrade.values())
                    .filter(u -> !u.isRoom())
                    .toArray(com.melmelix.space.station.Upgrade[]::new);

    /** Row pitch for the module list (modules plus the rooms row), in block units. */
    private static float moduleRow() {
        float avail = 1.09F;  // height of the side display's row band
        // The extra row holds the shared rooms entry; e.g. 6 modules give 1.09 / 7, about 0.156
        // per row.
        return avail / (MODULES.length + 1);
    }

    /** Row pitch for the section list, in block units. */
    private static float stageRow() {
        float avail = 1.09F;
        // Clamped to at least 1 so a layout with no stages does not divide by zero.
        return avail / Math.max(1, com.melmelix.space.station.MegaLayout.stageCount());
    }

    /** Section row colour: green repaired · amber under way · blue open but not started · red not yet open. */
    private static int stageColour(com.melmelix.space.station.Station s, int i) {
        return s.repaired(i) ? 0x5CFF7A
                : com.melmelix.space.station.Repairs.open(s, i)
                        ? (com.melmelix.space.station.Repairs.fraction(s, i) > 0F ? 0xF2C14E : 0x2A9FD8)
                        : 0x8A3A34;
    }

    private static int rooms(com.melmelix.space.station.Station s) {
        return s == null ? 0 : (int) s.upgrades().stream()
                .filter(com.melmelix.space.station.Upgrade::isRoom).count();
    }

    private static void sideDisplay(VertexConsumer vc, PoseStack pose, int side,
                                    com.melmelix.space.station.Station s, float time) {
        float z = 0.008F;
        float y0 = CY0 + 0.10F, y1 = CY1 - 0.25F;
        // Faint divider under the header.
        int dim = mix(GLASS, ACCENT, 0.3F);
        face(vc, pose, -SIDE_W + 0.05F, y1 - 0.14F, SIDE_W - 0.05F, y1 - 0.06F, z, dim);

        if (side < 0 && s != null && s.shared()) {
            // ---- left: sections (status pips) ----
            float row = stageRow();
            for (int i = 0; i < com.melmelix.space.station.MegaLayout.stageCount(); i++) {
                float y = y1 - 0.20F - (i + 0.5F) * row;
                // The pip half-height is capped at 0.045 and shrinks to 32% of the row pitch on
                // crowded lists.
                float hh = Math.min(0.045F, row * 0.32F);
                face(vc, pose, -SIDE_W + 0.08F, y - hh, -SIDE_W + 0.08F + 2.0F * hh,
                        y + hh, z + 0.001F, stageColour(s, i));
            }
        } else if (side < 0) {
            // ---- left: modules (pips) ----
            var all = MODULES; float row = moduleRow();
            for (int i = 0; i <= all.length; i++) {
                // The final index (i == all.length) is the rooms row, lit once any room upgrade
                // exists.
                boolean on = s != null && (i < all.length ? s.has(all[i]) : rooms(s) > 0);
                float y = y1 - 0.20F - (i + 0.5F) * row;
                float hh = Math.min(0.045F, row * 0.32F);
                face(vc, pose, -SIDE_W + 0.08F, y - hh, -SIDE_W + 0.08F + 2.0F * hh, y + hh,
                        z + 0.001F, on ? 0x5CFF7A : 0x40464F);
            }
        } else {
            // ---- right: scrolling bars ----
            int scroll = (int) (time / 8.0F);
            for (int k = 0; k < 3; k++) {
                int line = (scroll + k);
                // (line·37 mod 11)/10 gives a repeating pseudo-random width step in 0..1, so bar
                // widths range from 0.40 to 1.60 before the 0.9 factor.
                float w = 0.40F + (1.2F * ((line * 37 % 11) / 10.0F));
                float y = y0 + 0.07F + k * 0.09F;
                face(vc, pose, -SIDE_W + 0.08F, y, -SIDE_W + 0.08F + w * 0.90F, y + 0.025F,
                        z + 0.001F, k == 2 ? ACCENT : dim);
            }
        }
    }

    // ----------------------------------------------------------------
    // text pass
    // ----------------------------------------------------------------

    private void texts(PoseStack pose, MultiBufferSource buffers,
                       com.melmelix.space.station.Station s, float time) {
        // About 1/110: a 9px font line becomes roughly 0.08 blocks tall.
        float k = 0.009090909F;  // font px → block units
        // ---- centre display ----
        net.minecraft.network.chat.Component name =
                com.melmelix.space.station.StationNames.name(s);
        String orbit = s.shared()
                ? net.minecraft.network.chat.Component.translatable(
                        "gui.melmelix.station.mega.orbit",
                        net.minecraft.network.chat.Component.translatable(s.body().langKey()))
                        .getString()
                : net.minecraft.network.chat.Component.translatable(
                        "gui.melmelix.station.console.orbit",
                        net.minecraft.network.chat.Component.translatable(s.body().langKey()),
                        s.slot() + 1,
                        Math.round(Station.orbitRadius(s.body())
                                - com.melmelix.space.SpaceSystem.atmosphere(s.body())))
                        .getString();
        String tier = com.melmelix.space.station.StationNames.tier(s).getString();
        // Name and tier share the header; the tier width is clamped and
        // the name gets the rest.
        float tierW = Math.min(1.10F, font.width(tier) * k);
        // The name gets the header width minus the tier and a 0.25 gap, so the two never overlap.
        text(pose, buffers, name.getString(), -CW + 0.05F, 3.08F, k,
                0xFFFFFFFF, CW * 2 - tierW - 0.25F);
        text(pose, buffers, tier, CW - 0.05F - tierW, 3.08F, k,
                0xFF9FE4FF, tierW);
        text(pose, buffers,
                net.minecraft.network.chat.Component.translatable(s.body().langKey())
                        .getString().toUpperCase(java.util.Locale.ROOT),
                -1.05F, 2.69F, k, 0xFFBFE6FF, 0.6F);
        // The body-orbit line — small label, kept clear of the drawn
        // orbit map.
        text(pose, buffers, orbit, -1.05F, CY0 + 0.16F, k * 0.8F,
                0xFF8FB8D8, 1.4F);
        text(pose, buffers, tier, 0.55F, CY1 - 0.85F,
                k * 0.9F, 0xFF9FE4FF, 0.85F);

        // ---- side displays ----
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            sideFrame(pose, side);
            float y1 = CY1 - 0.25F;   // top of the side displays
            if (side < 0 && s.shared()) {
                text(pose, buffers,
                        net.minecraft.network.chat.Component
                                .translatable("gui.melmelix.station.console.sections").getString(),
                        -SIDE_W + 0.08F, y1 - 0.075F, k, 0xFFFFFFFF, SIDE_W * 2 - 0.16F);
                // Text scale capped so a 9px line fills at most 80% of a row.
                float row = stageRow();
                // Capped so a 9px line stays within 80% of a row; e.g. a 0.1 row gives a scale of
                // about 0.0089.
                float tk = Math.min(k * 0.85F, row * 0.8F / 9.0F);
                for (int i = 0; i < com.melmelix.space.station.MegaLayout.stageCount(); i++) {
                    float y = y1 - 0.20F - (i + 0.5F) * row;
                    String pct = s.repaired(i) ? ""
                            : "  " + Math.round(
                                    com.melmelix.space.station.Repairs.fraction(s, i) * 100F) + "%";
                    text(pose, buffers,
                            net.minecraft.network.chat.Component
                                    .translatable(com.melmelix.space.station.MegaLayout.stageLang(i))
                                    .getString() + pct,
                            -0.71F, y + 4.0F * tk, tk,
                            s.repaired(i) ? 0xFFDDF6FF : 0xFF9AA3AE, 1.56F);
                }
            } else if (side < 0) {
                text(pose, buffers,
                        net.minecraft.network.chat.Component
                                .translatable("gui.melmelix.station.console.modules").getString(),
                        -SIDE_W + 0.08F, y1 - 0.075F, k, 0xFFFFFFFF, SIDE_W * 2 - 0.16F);
                var all = MODULES;
                float row = moduleRow();
                float tk = Math.min(k * 0.85F, row * 0.8F / 9.0F);
                for (int i = 0; i < all.length; i++) {
                    float y = y1 - 0.20F - (i + 0.5F) * row;
                    text(pose, buffers,
                            net.minecraft.network.chat.Component.translatable(all[i].langKey()).getString(),
                            -0.71F, y + 4.0F * tk, tk, s.has(all[i]) ? 0xFFDDF6FF : 0xFF6A737E, 1.56F);
                }
                // Rooms share one row showing their count, lit once any
                // room is built.
                float ry = y1 - 0.20F - (all.length + 0.5F) * row;
                text(pose, buffers,
                        net.minecraft.network.chat.Component.translatable(
                                "gui.melmelix.station.fact.rooms", rooms(s)).getString(),
                        -0.71F, ry + 4.0F * tk, tk,
                        rooms(s) > 0 ? 0xFFDDF6FF : 0xFF6A737E, 1.56F);
            } else {
                text(pose, buffers,
                        net.minecraft.network.chat.Component
                                .translatable("gui.melmelix.station.console.comms").getString(),
                        -SIDE_W + 0.08F, y1 - 0.075F, k, 0xFFFFFFFF, SIDE_W * 2 - 0.16F);
                var log = s.log();
                for (int i = 0; i < Math.min(5, log.size()); i++) {
                    // Walks the log from the newest entry backwards, showing at most five lines
                    // with the newest on top.
                    var l = log.get(log.size() - 1 - i);
                    String line = net.minecraft.network.chat.Component
                            .translatable(l.key(),
                                    l.arg().contains(".")
                                            ? net.minecraft.network.chat.Component
                                                    .translatable(l.arg())
                                            : net.minecraft.network.chat.Component.literal(l.arg()))
                            .getString();
                    text(pose, buffers, "> " + line, -SIDE_W + 0.08F, y1 - 0.24F - i * 0.15F,
                            k * 0.8F, i == 0 ? 0xFFBFE6FF : 0xFF8FA3B8, SIDE_W * 2 - 0.16F);
                }
            }
            pose.popPose();
        }
    }

    /**
     * One left-aligned string, shrunk to fit {@code maxW} down to 70% of
     * its scale and cut with an ellipsis beyond that.
     */
    private void text(PoseStack pose, MultiBufferSource buffers, String s,
                      float x, float y, float k, int argb, float maxW) {
        int w = font.width(s);
        // Shrinks to fit maxW exactly when the text is too wide, e.g. a width of 200px with maxW
        // 1.0 gives a scale of 0.005.
        float kk = w * k > maxW ? maxW / w : k;
        if (kk < k * 0.7F) {
            // Too long even at the smallest scale: cut with an ellipsis.
            kk = k * 0.7F;
            // Room is the pixel width that fits at the minimum scale; the ellipsis width is
            // reserved out of it, and the Math.max keeps it from going negative.
            int room = (int) (maxW / kk);
            if (w > room) {
                s = font.plainSubstrByWidth(
                        s, Math.max(0, room - font.width("...")))
                        .stripTrailing() + "...";
            }
        }
        pose.pushPose();
        pose.translate(x, y, 0.012F);
        // The negative y scale turns the font's downward y into world up, so text reads upright.
        pose.scale(kk, -kk, kk); // flip y: font space points down
        font.drawInBatch(s, 0, 0, argb, false, pose.last().pose(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        pose.popPose();
    }
}

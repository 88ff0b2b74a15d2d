package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.forge.EitriForging;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.registry.ModBlocks;
import com.melmelix.world.realm.NidavellirRealm;
import com.melmelix.world.realm.NidavellirShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// Renders the Nidavellir forge: the two side levers, the pour lever, the crucible's charge and
// molten surface, the pour down the slide, and the mold.
public class ForgeRenderer extends EntityRenderer<ForgeEntity> {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final double HUB_LAT = 1.05;
    private static final double HANDLE = 0.9;
    private static final double GRIP_LAT = 0.7;
    private static final float LEAN_REST = 35.0F;
    private static final float LEAN_PULLED = -22.0F;

    public ForgeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(ForgeEntity forge, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        float t = forge.tickCount + partial;
        ForgeEntity.Phase phase = forge.phase();
        Vec3 o = forge.getPosition(partial);
        boolean hidden = phase == ForgeEntity.Phase.BEAM;

        levers(pose, buffer, o, forge.doorOpen(partial));
        pourLever(pose, buffer, o, EitriForging.leverPull(forge, partial));

        // The crucible and the pour: skipped in shadow passes, animation frozen under low-detail
        // settings.
        float ct = forge.ticks() + partial;
        float tt = LowPerf.on() ? 0f : t;
        if (!ShaderCompat.shadowPass()) {
            crucible(pose, buffer, o, phase, ct, tt);
            float head = phase == ForgeEntity.Phase.POUR ? pourHead(ct) : 0f;
            float tail = phase == ForgeEntity.Phase.POUR
                    ? net.minecraft.util.Mth.clamp((ct - 6f - 110f) / 40f, 0f, 1f) : 0f;
            // Once the tail catches the head (both 1) nothing is drawn, so the stream vanishes
            // without a zero-length slab.
            if (head > tail) pour(pose, buffer, o, tt, head, tail);
        }
        mold(pose, buffer, forge, partial, packedLight);

        super.render(forge, yaw, partial, pose, buffer, packedLight);
    }

    // How far the pour's head has run along the slide at a given forge tick, 0..1.
    public static float pourHead(float t) {
        // Starts at tick 6 and reaches the mold at tick 76; e.g. t = 41 gives 0.5. Clamped so
        // callers can pass any tick.
        return net.minecraft.util.Mth.clamp((t - 6f) / 70f, 0f, 1f);
    }

    // ---- the levers ----------------------------------------------------------------------

    // Lever tilt in degrees, from rest to fully pulled.
    public static float leverLean(float pull) {
        return net.minecraft.util.Mth.lerp(net.minecraft.util.Mth.clamp(pull, 0f, 1f),
                LEAN_REST, LEAN_PULLED);
    }

    // World position of the lever grip on side s.
    public static Vec3 grip(int s, float pull) {
        double lean = Math.toRadians(leverLean(pull));
        Vec3 c = NidavellirRealm.TARGET;
        // Matches the drawn lever: pivot at height 164.25, handle of length HANDLE tilted by the
        // lean about Z, offset GRIP_LAT along Z by side.
        return new Vec3(c.x - HANDLE * Math.sin(lean),
                164.25 + HANDLE * Math.cos(lean),
                c.z + s * GRIP_LAT);
    }

    // Block states for the lever parts, looked up once.
    private static final net.minecraft.world.level.block.state.BlockState[] LEVER_STATES =
            new net.minecraft.world.level.block.state.BlockState[6];

    private static net.minecraft.world.level.block.state.BlockState lever(int i) {
        // Filled lazily on first use; the array index i is also the material index passed to part.
        if (LEVER_STATES[i] == null) LEVER_STATES[i] = NidavellirRealm.state(
                new String[]{"netherite_block", "polished_blackstone", "gilded_blackstone",
                        "gold_block", "waxed_cut_copper", "polished_blackstone_bricks"}[i]);
        return LEVER_STATES[i];
    }

    // The two side levers, one per side: a hub arm reaching out from the wall mount, and the
    // tilting lever hung on its pivot.
    private void levers(PoseStack pose, MultiBufferSource buffer, Vec3 o, float pull) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Vec3 c = NidavellirRealm.TARGET;
        double y = 164.25;
        float lean = leverLean(pull);
        float mount = 5.65f;   // distance of the wall mount from the centre, along the side axis
        for (int s : new int[]{-1, 1}) {
            int light = mc.level == null ? 0xF000F0
                    : net.minecraft.client.renderer.LevelRenderer.getLightColor(mc.level,
                    net.minecraft.core.BlockPos.containing(c.x, y + 0.5, c.z + s * 3.0));
            pose.pushPose();
            pose.translate(c.x - o.x, y - o.y, c.z - o.z);

            // The hub arm: mount plate, collar, the long arm with its bands, the cup and the pivot key.
            part(pose, buffer, 2, light, s, -0.45, -0.50, mount - 0.6, 0.45, 0.60, mount);
            part(pose, buffer, 3, light, s, -0.30, -0.30, mount - 0.85, 0.30, 0.30, mount - 0.6);
            part(pose, buffer, 0, light, s, -0.21, -0.21, 1.9, 0.21, 0.21, mount - 0.85);
            for (double bz : new double[]{2.55, 3.60})   // bands along the arm
                part(pose, buffer, 4, light, s, -0.27, -0.27, bz, 0.27, 0.27, bz + 0.25);
            part(pose, buffer, 2, light, s, -0.30, -0.30, 1.5, 0.30, 0.30, 1.9);   // the cup block
            part(pose, buffer, 3, light, s, -0.25, -0.25, 1.19, 0.25, 0.25, 1.5);  // the pivot key

            // The lever itself, tilted about its pivot: base, collar, shaft, band, and the grip.
            pose.pushPose();
            pose.translate(0, 0, s * HUB_LAT);
            pose.mulPose(Axis.ZP.rotationDegrees(lean));
            part(pose, buffer, 5, light, s, -0.22, -0.62, -0.20, 0.22, -0.20, 0.20);   // base
            part(pose, buffer, 1, light, s, -0.16, -0.20, -0.16, 0.16, 0.12, 0.16);    // collar
            part(pose, buffer, 0, light, s, -0.13, 0.12, -0.13, 0.13, 1.02, 0.13);     // shaft
            part(pose, buffer, 3, light, s, -0.17, 0.98, -0.17, 0.17, 1.20, 0.17);     // band
            // Grip offset from the pivot along the side axis; HUB_LAT > GRIP_LAT, so the grip sits
            // inward of the pivot.
            double h = GRIP_LAT - HUB_LAT;
            part(pose, buffer, 4, light, s, -0.11, 0.79, h - 0.15, 0.11, 1.01, -0.13);    // grip bar
            part(pose, buffer, 3, light, s, -0.13, 0.77, h - 0.27, 0.13, 1.03, h - 0.15); // grip end
            pose.popPose();

            pose.popPose();
        }
    }

    // The pour lever: a bracket on the wall, the hub, and the handle rotating about X.
    private void pourLever(PoseStack pose, MultiBufferSource buffer, Vec3 o, float pull) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Vec3 pv = EitriForging.LEVER_PIVOT;
        double wallZ = -4.0;
        double L = 1.0;
        int light = mc.level == null ? 0xF000F0
                : net.minecraft.client.renderer.LevelRenderer.getLightColor(mc.level,
                net.minecraft.core.BlockPos.containing(pv.x, pv.y, wallZ - 1));
        pose.pushPose();
        pose.translate(pv.x - o.x, pv.y - o.y, pv.z - o.z);
        // The bracket backing plate, fixed to the wall behind the hub.
        double backZ = wallZ - pv.z;
        part(pose, buffer, 2, light, 1, -0.45, -0.60, backZ - 0.12, 0.45, 0.60, backZ);
        // The hub: forked ears straddling the shaft, and the pin through them.
        for (int s : new int[]{-1, 1})
            part(pose, buffer, 3, light, 1, s < 0 ? -0.42 : 0.26, -0.15, -0.15,
                    s < 0 ? -0.26 : 0.42, 0.15, backZ - 0.12);
        part(pose, buffer, 0, light, 1, -0.26, -0.07, -0.07, 0.26, 0.07, 0.07);

        pose.pushPose();
        pose.mulPose(Axis.XP.rotationDegrees(-EitriForging.leverAngle(pull)));
        part(pose, buffer, 1, light, 1, -0.20, -0.13, -0.13, 0.20, 0.13, 0.13);   // collar over the pivot
        part(pose, buffer, 0, light, 1, -0.08, 0.13, -0.08, 0.08, L - 0.08, 0.08); // shaft
        part(pose, buffer, 4, light, 1, -0.40, L - 0.09, -0.09, 0.40, L + 0.09, 0.09);  // cap
        part(pose, buffer, 3, light, 1, -0.52, L - 0.12, -0.12, -0.40, L + 0.12, 0.12); // handgrip, left
        part(pose, buffer, 3, light, 1, 0.40, L - 0.12, -0.12, 0.52, L + 0.12, 0.12);   // handgrip, right
        pose.popPose();
        pose.popPose();
    }

    // A box of lever block i; the z extent is mirrored by side s.
    private static void part(PoseStack pose, MultiBufferSource buffer, int i, int light,
                             int s, double xa, double ya, double zA, double xb, double yb, double zB) {
        // Mirroring z by side s puts the s = -1 lever on the opposite side; min and max keep the
        // extent ordered after the flip.
        double za = Math.min(s * zA, s * zB), zb = Math.max(s * zA, s * zB);
        double dx = xb - xa, dy = yb - ya, dz = zb - za;
        // Degenerate or inverted boxes are dropped, which also keeps unit above zero for the
        // divisions below.
        if (dx <= 0 || dy <= 0 || dz <= 0) return;
        // Split the box into roughly cubic cells so the block texture isn't stretched.
        double unit = Math.min(dx, Math.min(dy, dz));
        // Cells per axis are the axis length over the shortest side, rounded; e.g. a 0.42 x 0.42 x
        // 1.9 arm gives 1 x 1 x 5 cells.
        int px = Math.max(1, (int) Math.round(dx / unit));
        int py = Math.max(1, (int) Math.round(dy / unit));
        int pz = Math.max(1, (int) Math.round(dz / unit));
        // Capped at 24 per axis to bound block draws for very thin, long parts.
        px = Math.min(px, 24); py = Math.min(py, 24); pz = Math.min(pz, 24);
        net.minecraft.world.level.block.state.BlockState state = lever(i);
        var dispatcher = net.minecraft.client.Minecraft.getInstance().getBlockRenderer();
        float dxs = (float) (dx / px), dys = (float) (dy / py), dzs = (float) (dz / pz);
        for (int a = 0; a < px; a++) for (int b = 0; b < py; b++) for (int c = 0; c < pz; c++) {
            pose.pushPose();
            pose.translate(xa + a * dxs, ya + b * dys, za + c * dzs);
            pose.scale(dxs, dys, dzs);
            dispatcher.renderSingleBlock(state, pose, buffer, light,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    // ---- the pour: uru from the crucible, down the slide, into the mold ------------------

    private static final ResourceLocation MOLTEN =
            MelmeLixMod.id("textures/misc/molten_uru.png");

    // Ticks over which the charge settles into the crucible, staggered by height.
    private static final float FILL_TICKS = 40f;

    // Molten level above the hollow's bottom: the residual pool and the full crucible.
    private static final float POOL = 0.3f, FULL = 5.85f;
    private static List<int[]> hollow;

    // The crucible's hollow block cells, computed once from NidavellirShape.
    private static List<int[]> hollow() {
        if (hollow == null) {
            List<int[]> out = new ArrayList<>();
            double cx = 329.5;
            double cz = 0.5;
            for (int h = 15; h <= 22; h++)
                for (int x = Mth.floor(cx - 7); x <= Mth.floor(cx + 7); x++)
                    for (int z = Mth.floor(cz - 7); z <= Mth.floor(cz + 7); z++)
                        if (NidavellirShape.crucibleHollow(h, x + 0.5 - cx, z + 0.5 - cz))
                            out.add(new int[]{x, h, z});
            hollow = out;
        }
        return hollow;
    }

    // Stable per-block jitter so the melt's edge looks ragged at the block scale.
    private static float jitter(int[] c) {
        // The three large multipliers spread neighbouring coordinates apart; bits 8..15 of the mix
        // give a value in 0..1 that never changes for a given cell, so the edge does not flicker
        // frame to frame.
        int k = c[0] * 73856093 ^ c[1] * 19349663 ^ c[2] * 83492791;
        return ((k >>> 8) & 0xFF) / 255f;
    }

    private void crucible(PoseStack pose, MultiBufferSource buffer, Vec3 o,
                          ForgeEntity.Phase phase, float ft, float tt) {
        List<int[]> cells = hollow();
        int bottom = 15;
        int span = 22 - bottom + 1;
        float level = POOL;
        float melt = -1f;   // <0: the charge settling; >=0: melt progress
        float fill = 0f;
        switch (phase) {
            case WAITING -> fill = ft;
            case ALIGN -> {
                // Melt runs from tick 160 over 88 ticks and is allowed past 1 (to 1.12) so the top
                // cells, whose thresholds reach about 0.75 plus 0.30 of travel, can finish melting
                // out.
                melt = net.minecraft.util.Mth.clamp((ft - 160f) / 88f, 0f, 1.12f);
                float m = Math.min(1f, melt * 1.15f);
                // Smoothstep on m, with m reaching 1 slightly before melt does (melt 0.87); the
                // level then holds at FULL. E.g. m = 0.5 gives level 0.3 + 5.55 * 0.5 = 3.075.
                level = POOL + (FULL - POOL) * m * m * (3f - 2f * m);
            }
            case POUR -> level = FULL - (FULL - POOL)
                    * net.minecraft.util.Mth.clamp((ft - 6f) / 110f, 0f, 1f);
            default -> {}
        }
        boolean live = phase == ForgeEntity.Phase.WAITING || phase == ForgeEntity.Phase.ALIGN;
        if (live) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.world.level.block.state.BlockState uru = ModBlocks.URU_BLOCK.get().defaultBlockState();
            int passes = LowPerf.on() ? 1 : 2;
            for (int pass = 0; pass < passes; pass++) {
                // Pass 0 draws the solid uru blocks; pass 1 adds a glow box only for cells that
                // already carry heat (d[2] > 0). Low-detail settings skip the glow pass.
                var glowBuf = pass == 1 ? buffer.getBuffer(com.melmelix.client.ModRenderTypes.plasmaGlow(MOLTEN)) : null;
                for (int[] c : cells) {
                    float[] d = block(c, bottom, span, melt, fill);
                    if (d == null || (pass == 1 && d[2] <= 0f)) continue;
                    float s = d[1];
                    pose.pushPose();
                    // Hollow cells are stored relative to the floor at y 158; d[0] sinks or lifts
                    // the cell while it settles or melts.
                    pose.translate(c[0] - o.x + 0.5, 158 + c[1] + d[0] - o.y,
                            c[2] - o.z + 0.5);
                    pose.scale(s, s, s);
                    // Scaling happens about the cell's bottom centre, so shrinking cells stay
                    // centred and rest on their base.
                    pose.translate(-0.5, 0, -0.5);
                    if (pass == 0) {
                        int lit = mc.level == null ? 0xF000F0 : net.minecraft.client.renderer.LevelRenderer.getLightColor(mc.level,
                                new net.minecraft.core.BlockPos(c[0], 158 + c[1], c[2]));
                        mc.getBlockRenderer().renderSingleBlock(uru, pose, buffer, lit,
                                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                    } else {
                        float g = d[2];
                        float[] col = {0.85f * g, 0.90f * g, 1f * g, 1f};
                        FxDraw.box(glowBuf, pose.last(), -0.01f, -0.01f, -0.01f, 1.01f, 1.01f, 1.01f,
                                col, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                    }
                    pose.popPose();
                }
            }
        }
        // The molten surface at the (interpolated) level.
        double ws = 158 + bottom + level;
        // Only cells in the block layer containing the surface get a surface quad; e.g. level
        // 3.075 puts ws at 176.075 and strip at 18.
        int strip = Mth.floor(ws) - 158;
        int passes = LowPerf.on() ? 1 : 2;
        for (int pass = 0; pass < passes; pass++) {
            var vc = buffer.getBuffer(pass == 0 ? RenderType.entityCutoutNoCull(MOLTEN)
                    : com.melmelix.client.ModRenderTypes.plasmaGlow(MOLTEN));
            PoseStack.Pose pose2 = pose.last();
            for (int[] c : cells) {
                if (c[1] != strip) continue;
                float x0 = (float) (c[0] - o.x), z0 = (float) (c[2] - o.z);
                float y = (float) (ws - o.y) + (pass == 0 ? 0f : 0.01f);
                // The two passes scroll in different directions and speeds, and the glow pass
                // samples at half scale, so the layers drift against each other.
                float du = pass == 0 ? tt * 0.004f : -tt * 0.007f;
                float dv = pass == 0 ? tt * 0.006f : tt * 0.003f;
                float u0 = c[0] * (pass == 0 ? 1f : 0.5f) + du, v0 = c[2] * (pass == 0 ? 1f : 0.5f) + dv;
                float r = (pass == 0 ? 1f : 0.5f), b = pass == 0 ? 0.95f : 0.30f + 0.10f * Mth.sin((tt) * 0.15f + c[0] + c[2]);
                var up = new net.minecraft.world.phys.Vec3(0, 1, 0);
                face(vc, pose2, new net.minecraft.world.phys.Vec3(x0, y, z0), new net.minecraft.world.phys.Vec3(x0 + 1, y, z0),
                        new net.minecraft.world.phys.Vec3(x0 + 1, y, z0 + 1), new net.minecraft.world.phys.Vec3(x0, y, z0 + 1),
                        new float[]{u0, v0, u0 + r, v0, u0 + r, v0 + r, u0, v0 + r}, b, up);
            }
        }
    }

    // One cell's {yOffset, scale, glowAlpha}, or null when nothing is left to show.
    private static float[] block(int[] c, int bottom, int span, float melt, float fill) {
        // Normalised height of the cell, guarded against a span of 1 dividing by zero; with span
        // 8, layer 18 gives 3/7.
        float hn = (float) (c[1] - bottom) / Math.max(1, span - 1);   // 0 bottom .. 1 top
        float j = jitter(c);
        if (melt < 0f) {
            // Settling in: each cell drops into place in turn, lower cells first.
            float q = Math.min(1f, (fill - (hn * FILL_TICKS * 0.8f + j * 6f)) / 6f);
            // Drops from 1.5 blocks above with a quadratic ease, landing at offset 0 when q
            // reaches 1.
            return q <= 0f ? null : new float[]{(1f - q) * (1f - q) * 1.5f, 1f, 0f};
        }
        // Melting out: lower cells go first, each sinking, shrinking and glowing as it melts.
        float p = (melt - (0.08f + 0.55f * hn + 0.12f * j)) / 0.30f;
        if (p >= 1f) return null;
        p = Math.max(0f, p);
        // A quarter of the glow rises with overall melt (full by 0.4), the rest with this cell's
        // own progress, so unmelted cells already glow faintly.
        float heat = Math.min(1f, melt * 2.5f) * 0.25f + 0.75f * p;
        return new float[]{-0.45f * p, 1f - 0.80f * p, heat};
    }

    // The molten stream along the slide path: drawn from `tail` to `head` (fractions of the
    // path length), so it grows as it pours and drains away from the top afterwards.
    private void pour(PoseStack pose, MultiBufferSource buffer, Vec3 o, float tt, float head, float tail) {
        List<Vec3> path = slidePath();
        double total = 0;
        double[] at = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            total += path.get(i).distanceTo(path.get(i - 1));
            // at[i] is the running arc length to point i, with at[0] = 0; head and tail are scaled
            // by the total to get absolute distances.
            at[i] = total;
        }
        double end = total * head;
        double start = total * tail;
        int passes = LowPerf.on() ? 1 : 2;
        for (int pass = 0; pass < passes; pass++) {
            var vc = buffer.getBuffer(pass == 0 ? RenderType.entityCutoutNoCull(MOLTEN)
                    : com.melmelix.client.ModRenderTypes.plasmaGlow(MOLTEN));
            PoseStack.Pose pose2 = pose.last();
            for (int i = 1; i < path.size(); i++) {
                double s0 = Math.max(at[i - 1], start), s1 = Math.min(at[i], end);
                if (s1 <= s0) continue;
                Vec3 a = path.get(i - 1), b = path.get(i);
                double len = at[i] - at[i - 1];
                // Clips the segment to [start, end]; len is non-zero whenever s1 > s0, since
                // overlapping ranges need a segment of positive length.
                Vec3 p0 = a.lerp(b, (s0 - at[i - 1]) / len).subtract(o);
                Vec3 p1 = a.lerp(b, (s1 - at[i - 1]) / len).subtract(o);
                // The first and last segments are narrow falling streams; the rest is a wide,
                // flat run down the slide.
                boolean eave = i == 1 || i == path.size() - 1;
                double w = eave ? 0.42 : 1.45;
                double lo = eave ? -0.25 : -0.06, hi = eave ? 0.25 : 0.42;
                // An end face is drawn only at a true moving front: once the head reaches the mold
                // (head 1) or while the tail is still at the lip (tail 0), the end stays open.
                boolean atHead = s1 >= end - 1e-4 && head < 1f;   // front end at the advancing head
                boolean atTail = s0 <= start + 1e-4 && tail > 0f;
                // Interior segments run a little long so neighbouring slabs overlap without seams.
                Vec3 dir = p1.subtract(p0).normalize();
                // Never extended at the advancing head or on the last segment, so the visible
                // front does not run ahead of head. s1 grows too so the texture's V stays matched
                // to the longer slab.
                if (!atHead && i < path.size() - 1) { p1 = p1.add(dir.scale(0.35)); s1 += 0.35; }
                slab(vc, pose2, p0, p1, (float) s0, (float) s1, w, lo, hi, tt, pass == 1, atHead, atTail);
            }
        }
    }

    // One segment of the stream as a box: top surface, and in the solid pass also the underside,
    // the two sides and, where requested, the end faces.
    private static void slab(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b,
                             float gs, float ge, double hw, double bootBot, double bootTop,
                             float time, boolean glow, boolean headFace, boolean tailFace) {
        Vec3 n3 = b.subtract(a).normalize();
        Vec3 side = new Vec3(0, 0, 1);                  // the slide's width runs along Z
        // With side fixed at +Z, this normal lies in the XY plane, perpendicular to the run; a
        // segment running along Z would make it zero.
        Vec3 up = n3.cross(side).normalize();           // the slab's own "up"
        Vec3 o = side.scale(hw);
        Vec3 bt = up.scale(bootBot), tp = up.scale(bootTop);
        // V follows the distance along the path, scrolled over time so the texture flows.
        float v0 = gs - time * (glow ? 0.16f : 0.11f), v1 = ge - time * (glow ? 0.16f : 0.11f);
        float u1 = (float) (2 * hw);
        float surf = glow ? 0.35f : 1f;
        Vec3 al = a.add(tp).subtract(o), ar = a.add(tp).add(o);
        Vec3 bl = b.add(tp).subtract(o), br = b.add(tp).add(o);
        face(vc, pose, al, bl, br, ar, new float[]{0, v0, 0, v1, u1, v1, u1, v0}, surf, up);   // running surface
        if (glow) return;   // the glow pass draws only the top surface
        Vec3 albt = a.add(bt).subtract(o), arbt = a.add(bt).add(o);
        Vec3 blbt = b.add(bt).subtract(o), brbt = b.add(bt).add(o);
        float tall = (float) (bootTop - bootBot);
        face(vc, pose, albt, blbt, brbt, arbt, new float[]{0, v0, 0, v1, u1, v1, u1, v0}, 0.80f, up.reverse());  // underside
        face(vc, pose, al, bl, blbt, albt, new float[]{v0, 0, v1, 0, v1, tall, v0, tall}, 0.90f, side.reverse()); // left wall
        face(vc, pose, ar, br, brbt, arbt, new float[]{v0, 0, v1, 0, v1, tall, v0, tall}, 0.90f, side);           // right wall
        if (headFace) face(vc, pose, bl, br, brbt, blbt,
                new float[]{0, v1, u1, v1, u1, v1 + tall, 0, v1 + tall}, 1f, n3);
        if (tailFace) face(vc, pose, al, ar, arbt, albt,
                new float[]{0, v0, u1, v0, u1, v0 + tall, 0, v0 + tall}, 1f, n3.reverse());
    }

    // `uv` holds (u,v) pairs for the four corners in order. Vertex colour carries the
    // brightness; light is always full-bright.
    private static void face(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose pose,
                             Vec3 q0, Vec3 q1, Vec3 q2, Vec3 q3, float[] uv, float b, Vec3 n) {
        Vec3[] q = {q0, q1, q2, q3};
        for (int k = 0; k < 4; k++)
            vc.addVertex(pose.pose(), (float) q[k].x, (float) q[k].y, (float) q[k].z)
                    .setColor(b, b, b, 1f).setUv(uv[k * 2], uv[k * 2 + 1])
                    .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    // The stream's path: from the first chute's lip, down the slide block by block, to the
    // mold's mouth. Slide heights come from NidavellirShape.
    private static List<Vec3> slidePath() {
        List<Vec3> out = new ArrayList<>();
        double[] lip = NidavellirShape.CHUTES[0];
        double floor = 158.0;
        double zc = lip[2];
        int x0 = 313, x1 = 323;
        // The path goes lip, then two points per slide block from x 323 down to 313 (inset 0.06
        // from each edge), then the mold's mouth: 24 points in all, so the first and last segments
        // are the falls.
        out.add(new Vec3(lip[0], lip[1], zc));
        for (int x = x1; x >= x0; x--) {
            double top = floor + NidavellirShape.slideTop(x) + 0.06;
            out.add(new Vec3(x + 0.94, top, zc));
            out.add(new Vec3(x + 0.06, top, zc));
        }
        out.add(new Vec3(NidavellirRealm.MOLD.x, NidavellirRealm.MOLD.y + 0.5, zc));   // to the mouth
        return out;
    }

    // ---- the mold: an iron block with a glowing top while it holds hot metal ---------------

    private void mold(PoseStack pose, MultiBufferSource buffer, ForgeEntity forge, float partial, int light) {
        if (!forge.isBusy()) return;   // nothing to draw while the forge is idle
        if (forge.phase() == ForgeEntity.Phase.CRACK) {
            crackedMold(pose, buffer, forge.ticks() + partial, light);
            return;
        }
        float fill = switch (forge.phase()) {
            // Starts filling as the head arrives (tick 6 + 70, less 6 ticks of lead) and fills
            // over 50 ticks.
            case POUR -> net.minecraft.util.Mth.clamp((forge.ticks() + partial - 6f - 70f + 6f) / 50f, 0f, 1f);
            case BEAM -> 1f;
            // Cools over 200 ticks; the glow's alpha follows fill, so it fades out.
            case COOL -> 1f - Math.min(1f, (forge.ticks() + partial) / 200f);
            default -> 0f;
        };
        var vc = buffer.getBuffer(RenderType.entitySolid(WHITE));
        float[] body = {0.22f, 0.22f, 0.25f, 1};   // dark iron
        FxDraw.box(vc, pose.last(), -0.7f, 0f, -0.7f, 0.7f, 0.45f, 0.7f, body, light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        if (fill > 0) {
            var glow = buffer.getBuffer(RenderType.eyes(WHITE));
            float r = 0.55f + 0.40f * fill, g = 0.62f + 0.36f * fill, b = 0.80f + 0.20f * fill, a = fill;
            FxDraw.box(glow, pose.last(), -0.55f, 0.40f, -0.55f, 0.55f, 0.47f, 0.55f,
                    new float[]{r, g, b, a}, 0xF000F0,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
    }

    // The mold cracking open: each blow extends a glowing crack, then the two halves part,
    // tip over and shrink away.
    private void crackedMold(PoseStack pose, MultiBufferSource buffer, float t, int light) {
        float[] body = {0.22f, 0.22f, 0.25f, 1};
        if (t < 46f) {
            var sv = buffer.getBuffer(RenderType.entitySolid(WHITE));
            int blows = 0;
            // Counts the blows already struck by tick t; the crack length grows in equal steps per
            // blow, up to 0.7 when all have landed.
            for (int b : ForgeEntity.CRACK_BLOWS) blows += t >= b ? 1 : 0;
            FxDraw.box(sv, pose.last(), -0.7f, 0f, -0.7f, 0.7f, 0.45f, 0.7f, body, light,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            if (blows > 0) {   // the cracks glow molten
                var glow = buffer.getBuffer(RenderType.eyes(WHITE));
                float run = 0.7f * blows / ForgeEntity.CRACK_BLOWS.length;
                float[] molten = {0.90f, 0.55f, 0.25f, 0.9f};
                FxDraw.box(glow, pose.last(), -0.035f, 0.45f, -0.705f, 0.035f, 0.455f, -0.70f + 2f * run,
                        molten, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
                // The crack's run down the front face reaches full height once run reaches 0.45.
                FxDraw.box(glow, pose.last(), -0.035f, 0.45f - 0.45f * Math.min(1f, run / 0.45f), -0.71f,
                        0.035f, 0.455f, -0.70f, molten, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            }
            return;
        }
        float k = (t - 46f) / 10f;
        float split = 0.28f * smooth01(k);
        float tip = 80f * smooth01((t - 46f - 3f) / 12f);
        // Halves start shrinking at tick 60 and are gone by 72; from then nothing is drawn.
        float gone = Mth.clamp(1f - (t - 60f) / 12f, 0f, 1f);
        if (gone <= 0f) return;
        var sv = buffer.getBuffer(RenderType.entitySolid(WHITE));
        float[] raw = {0.30f, 0.28f, 0.30f, 1};   // the inside face of the cast
        for (int s : new int[]{-1, 1}) {
            pose.pushPose();
            // Translate, rotate, translate back puts the pivot at the half's outer bottom edge, so
            // the half tips outward while its base stays on the floor.
            pose.translate(s * (split + 0.7f), 0f, 0f);   // pivot at the outer base edge
            pose.mulPose(Axis.ZP.rotationDegrees(-s * tip));
            pose.translate(-s * 0.35f, 0f, 0f);   // the half now spans inward from the pivot
            pose.scale(gone, gone, gone);   // shrink away in place
            FxDraw.box(sv, pose.last(), -0.35f, 0f, -0.7f, 0.35f, 0.45f, 0.7f, body, light,   // one half of the cast
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            // A thin plate just inside the split face, showing the raw inside of the cast on each
            // half.
            float in = s < 0 ? 0.351f : -0.354f;
            FxDraw.box(sv, pose.last(), in, 0.05f, -0.62f, in + 0.003f, 0.40f, 0.62f, raw, light,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private static float smooth01(float t) {
        t = net.minecraft.util.Mth.clamp(t, 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    @Override
    public ResourceLocation getTextureLocation(ForgeEntity entity) {
        return WHITE;
    }
}

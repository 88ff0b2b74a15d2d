package com.melmelix.space.shipyard.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.bench.client.BenchLooks;
import com.melmelix.space.shipyard.ModulePieces;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Bench looks for ship modules: every blueprint piece is drawn as its boxes,
 * textured from {@code module_parts.png} by material and tinted by tier.
 *
 * Materials with a tier tint: 0 paint, 3 glow, 6 trim; all others are drawn
 * untinted.
 */
public final class ModuleBenchLook {
    private ModuleBenchLook() {}

    /** The module parts atlas. */
    public static final ResourceLocation ATLAS =
            MelmeLixMod.id("textures/shipyard/module_parts.png");

    private static final float TEX = 64f;
    /** 16x16 tile origin per material. */
    private static final int[][] TILE = {
            {0, 0}, {16, 0}, {32, 0}, {48, 0},
            {0, 16}, {16, 16}, {32, 16}};

    /**
     * Per-tier tints, indexed by tier 1-6 (index 0 unused). PAINT = hull
     * shade; TRIM = trim tint; GLOWS = glow tint.
     */
    static final int[] PAINT = {0, 0x9AA3AD, 0xC9D3DC, 0x8C8A6E,
            0x6A6688, 0xC4C8D2, 0x2F7FC8};
    static final int[] TRIM = {0, 0xD8DEE4, 0x7FB6E8, 0xE0A040,
            0xB08CFF, 0xF2C14E, 0xF08A2A};
    static final int[] GLOWS = {0, 0xFFB347, 0x7FE3FF, 0x8CFF7A,
            0xC08CFF, 0xFFE08A, 0x9FE8FF};

    public static void register() {
        // Each row: look id, then the piece names registered under it.
        String[][] looks = {
                {"sy:engine", "eng_casing", "eng_bell", "eng_fin_l",
                        "eng_fin_r", "eng_injector"},
                {"sy:reactor", "rx_housing", "rx_ring", "rx_core", "rx_cap"},
                {"sy:plating", "pl_ribs", "pl_sheet_a", "pl_sheet_b"},
                {"sy:shield", "sh_base", "sh_emitter", "sh_crystal"},
                {"sy:cargo", "cg_frame", "cg_panel_l", "cg_panel_r", "cg_lid"},
                {"sy:jump_drive", "jd_cradle", "jd_ring_a", "jd_ring_b",
                        "jd_heart"},
                {"sy:laser", "lz_body", "lz_barrel", "lz_lens"},
                {"sy:cannon", "cn_breech", "cn_barrel", "cn_shroud"},
                {"sy:missile", "ms_pod", "ms_tubes", "ms_seeker"},
                {"sy:turret", "tr_base", "tr_ring", "tr_guns"},
                {"sy:mining", "mn_body", "mn_emitter", "mn_focus"},
                {"sy:quantum", "qc_cage", "qc_cell"}};
        for (String[] look : looks)
            for (int i = 1; i < look.length; i++) {
                // Each piece is looked up once at registration, and the lambda captures it, so
                // draws do no name lookup.
                ModulePieces.Piece p = ModulePieces.get(look[i]);
                float[] e = p.extent();
                String key = look[0];
                BenchLooks.registerPiece(key, p.name(),
                        (c, x, y, z, rot, s) -> draw(c, p, x, y, z, rot, s));
                // The piece's selection box is its extent converted from sixteenths to block
                // units.
                BenchLooks.pieceBox(key, p.name(), e[0] / 16f,
                        e[1] / 16f, e[2] / 16f);
            }
    }

    /** Tier 1-6 from the session's "tier" tag; 1 without a session, 6 without the tag. */
    private static int tierOf(BenchLooks.LookCtx c) {
        if (c.session == null) return 1;
        net.minecraft.nbt.CompoundTag ctx = c.session.ctx();
        // A missing tag yields tier 6, while a missing session yields 1. Stored values are clamped
        // to 1-6 so the tint arrays are never indexed out of range.
        return ctx.contains("tier")
                ? Math.max(1, Math.min(6, ctx.getInt("tier"))) : 6;
    }

    static void draw(BenchLooks.LookCtx c, ModulePieces.Piece p, float x,
            float y, float z, float rot, int state) {
        int tier = tierOf(c);
        PoseStack pose = c.pose;
        // The push and pop are paired in finally, so a throw while drawing cannot leave the
        // caller's pose stack unbalanced.
        pose.pushPose();
        try {
            pose.translate(x, y, z);
            pose.mulPose(Axis.YP.rotationDegrees(rot));
            // Box coordinates are in sixteenths of a block, matching the extent divided by 16 for
            // the piece box.
            pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
            if (state == 4) // drawn translucent, without the emissive pass
                c.shell(0.35f, b -> boxes(pose, b, p, tier, c.light, false));
            else
                boxes(pose, c.buffers, p, tier, c.light, true);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Draws the piece's boxes. {@code glow}: render glow material (3) with
     * the emissive render type at full brightness.
     */
    public static void boxes(PoseStack pose, MultiBufferSource buffers,
            ModulePieces.Piece p, int tier, int light, boolean glow) {
        Matrix4f m = pose.last().pose();
        PoseStack.Pose last = pose.last();
        for (float[] a : p.boxes()) {
            // Mirror the box along z; index 6 is the material.
            float[] b = {a[0], a[1], -a[5], a[3], a[4], -a[2], a[6]};
            // The material picks the TILE row and the tint. A material outside 0-6 throws in the
            // TILE lookup, and a tier outside 1-6 throws in the tint arrays.
            int mat = (int) b[6];
            boolean emit = mat == 3 && glow;
            int rgb;
            switch (mat) {
                case 0 -> rgb = PAINT[tier];
                case 3 -> rgb = GLOWS[tier];
                case 6 -> rgb = TRIM[tier];
                default -> rgb = 0xFFFFFF;
            }
            VertexConsumer vc = buffers.getBuffer(emit
                    ? RenderType.eyes(ATLAS)
                    : RenderType.entityCutoutNoCull(ATLAS));
            // 0xF000F0 is the packed full block and sky light, so emissive glow ignores the world
            // light passed in.
            cube(vc, m, last, b, TILE[mat], rgb, emit ? 0xF000F0 : light);
        }
    }

    /**
     * One box as six faces; the per-face shade fakes lighting (top and
     * z faces full, x faces 0.86, underside 0.6).
     */
    private static void cube(VertexConsumer vc, Matrix4f m,
            PoseStack.Pose last, float[] b, int[] tile,
            int rgb, int light) {
        float x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], y1 = b[4],
                z1 = b[5];
        int r0 = rgb >> 16 & 255, g0 = rgb >> 8 & 255, b0 = rgb & 255;
        face(vc, m, last, tile, r0, g0, b0, light, x1 - x0, y1 - y0,
                0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 1f);
        face(vc, m, last, tile, r0, g0, b0, light, x1 - x0, y1 - y0,
                0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 1f);
        face(vc, m, last, tile, r0, g0, b0, light, z1 - z0, y1 - y0,
                1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 0.86f);
        face(vc, m, last, tile, r0, g0, b0, light, z1 - z0, y1 - y0,
                -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, 0.86f);
        face(vc, m, last, tile, r0, g0, b0, light, x1 - x0, z1 - z0,
                0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 1f);
        face(vc, m, last, tile, r0, g0, b0, light, x1 - x0, z1 - z0,
                0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0.6f);
    }

    /** One quad; the UV span follows the face size, clamped to 1-16 texels of the tile. */
    private static void face(VertexConsumer vc, Matrix4f m,
            PoseStack.Pose last, int[] tile, int r, int g,
            int b, int light, float w, float h, float nx, float ny, float nz,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float shade) {
        float u0 = tile[0] / TEX, v0 = tile[1] / TEX;
        // The UV span is the face size in texels, capped at one 16-texel tile and at least 1 so
        // thin faces still sample a texel. For example, a 20-wide face samples 16 texels and a
        // 0.5-wide face samples 1.
        float u1 = (tile[0] + Math.min(16, Math.max(1, w))) / TEX;
        float v1 = (tile[1] + Math.min(16, Math.max(1, h))) / TEX;
        // The shade darkens each channel before the vertex colour is set, so a 0x9AA3AD underside
        // at 0.6 becomes r 92, g 97, b 103.
        int rr = (int) (r * shade), gg = (int) (g * shade), bb = (int) (b * shade);
        // The corners run a, b, c, d counter-clockwise seen from outside, matching the normal. a
        // and b take the bottom v1, and c and d take the top v0.
        vertex(vc, m, last, ax, ay, az, rr, gg, bb, u0, v1, light, nx, ny, nz);
        vertex(vc, m, last, bx, by, bz, rr, gg, bb, u1, v1, light, nx, ny, nz);
        vertex(vc, m, last, cx, cy, cz, rr, gg, bb, u1, v0, light, nx, ny, nz);
        vertex(vc, m, last, dx, dy, dz, rr, gg, bb, u0, v0, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m,
            PoseStack.Pose last, float x, float y, float z, int r, int g,
            int b, float u, float v, int light, float nx, float ny, float nz) {
        vc.addVertex(m, x, y, z).setColor(r, g, b, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(last, nx, ny, nz);
    }
}

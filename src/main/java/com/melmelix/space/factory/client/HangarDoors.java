package com.melmelix.space.factory.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.factory.HangarStorage;
import com.melmelix.space.factory.HangarStorageNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Procedural hangar hatch drawn over a bay while a service lift runs: a pit
 * plug, two plates that slide apart across the bay, leading-edge stripes,
 * rim rails and four corner lamps that blink while the hatch moves.
 *
 * Lifts arrive from the server and are kept per station/bay until their
 * cycle ends or the client level changes.
 */
public final class HangarDoors {

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/factory/hangar_hatch.png");
    // Atlas regions: base panel at (0,0); pit plug at (32,0); 8-high stripes
    // at v 32 (hazard), 40 (rim) and 48 (lamps).
    private static final float PANEL_U = 0, PANEL_V = 0;
    private static final float PIT_U = 32, PIT_V = 0;
    private static final float HAZ_V = 32, RIM_V = 40, LAMP_ON_U = 0, LAMP_OFF_U = 8, LAMP_V = 48;
    private static final float Y_PIT = 0.03f;
    private static final float Y_PANEL = 0.07f;
    private static final float Y_EDGE = 0.075f;
    private static final float Y_RIM = 0.085f;
    private static final float Y_LAMP = 0.095f;
    private static final float RIM = 0.4f;
    private static final float EDGE = 0.5f;

    /**
     * Keyed by station and bay; entries arrive on the network side and are read during rendering,
     * so the map must tolerate both threads.
     */
    private static final Map<Long, HangarStorageNetwork.Lift> LIFTS = new ConcurrentHashMap<>();
    private static net.minecraft.client.multiplayer.ClientLevel seen;

    private HangarDoors() {}

    /**
     * Packs station into the high bits and the low 16 bits of bay, e.g. station 3, bay 5 gives
     * 0x30005. Bays differing only above bit 15 share a key.
     */
    private static long key(int station, int bay) { return (long) station << 16 | (bay & 0xFFFF); }

    static void receive(HangarStorageNetwork.Lift m) {
        check();
        // Mode 0 ends the lift at once; any other mode replaces the stored lift for that bay.
        if (m.mode() == 0) LIFTS.remove(key(m.station(), m.bay()));
        else LIFTS.put(key(m.station(), m.bay()), m);
    }

    /**
     * Drops every stored lift when the client level changes or goes null, so lifts from a previous
     * world never draw in a new one.
     */
    private static void check() {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != seen) { LIFTS.clear(); seen = level; }
    }

    /**
     * @return the hatch aperture (0 shut .. 1 fully open) if a service lift
     *         rides this bay, else -1.
     */
    static float render(int station, int bay, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        check();
        var m = LIFTS.get(key(station, bay));
        var level = seen;
        if (m == null || level == null) return -1f;
        // Ticks since the lift started plus the frame fraction; negative while the start is still
        // ahead.
        float age = (level.getGameTime() - m.start()) + partial;
        // Outside the lift's time window: forget it.
        if (age > 138f || age < -40f) {
            LIFTS.remove(key(station, bay));
            return -1f;
        }

        // The aperture is sampled at whole ticks and blended linearly, e.g. age 10.25 gives
        // hatch(10) plus a quarter of the step to hatch(11). Negative ages clamp to tick 0.
        float open = HangarStorage.hatch((long) Math.floor(Math.max(0, age)));
        float next = HangarStorage.hatch((long) Math.floor(Math.max(0, age)) + 1);
        float frac = Math.max(0, age) - (float) Math.floor(Math.max(0, age));
        open += (next - open) * frac;
        boolean moving = age < 128f; // cycle running: lamps blink
        // Lamps stay lit once the cycle ends; before that they toggle every 5 ticks, lit on even
        // 5-tick blocks.
        boolean lampOn = !moving || ((int) (age / 5) & 1) == 0;
        float ha = m.across() / 2f, hl = m.along() / 2f;

        pose.pushPose();
        // Rotation is about the block centre, so the bay's local origin sits at the middle of the
        // block.
        pose.translate(0.5f, 0, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-m.yaw()));
        var last = pose.last();
        Matrix4f mat = last.pose();
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // Half-width of each plate, how much of it has slid away, and how much is still showing.
        float h = ha;
        // At open 0.25 with a bay 6 across, h is 3, so 0.75 has slid away and 2.25 is still
        // showing.
        float gone = h * open;
        float show = h - gone;

        // The pit plug under the plates, in 2-block tiles.
        for (float x0 = -ha; x0 < ha - 1e-3f; x0 += 2f) {
            float x1 = Math.min(x0 + 2f, ha);
            for (float z0 = -hl; z0 < hl - 1e-3f; z0 += 2f) {
                float z1 = Math.min(z0 + 2f, hl);
                quad(vc, mat, last, x0, z0, x1, z1, Y_PIT, PIT_U, PIT_V, PIT_U + (x1 - x0) * 16, PIT_V + (z1 - z0) * 16, light);
            }
        }

        // Two plates slide outward along X, one to each side.
        for (int dir = -1; dir <= 1; dir += 2) {
            for (float u0 = 0; u0 < show - 1e-3f; u0 += 2f) {
                float u1 = Math.min(u0 + 2f, show);
                float xa = dir * (gone + u0), xb = dir * (gone + u1);
                for (float z0 = -hl; z0 < hl - 1e-3f; z0 += 2f) {
                    float z1 = Math.min(z0 + 2f, hl);
                    // Left-hand plates take the texture mirrored from u 32 back toward 0, so both
                    // plates match about the seam.
                    float pu0 = dir > 0 ? PANEL_U : PANEL_U + 32, pu1 = dir > 0 ? PANEL_U + (u1 - u0) * 16 : PANEL_U + 32 - (u1 - u0) * 16;
                    quad(vc, mat, last, Math.min(xa, xb), z0, Math.max(xa, xb), z1, Y_PANEL, dir > 0 ? pu0 : pu1, PANEL_V, dir > 0 ? pu1 : pu0, PANEL_V + (z1 - z0) * 16, light);
                }
            }
            // Hazard stripe along each plate's leading edge.
            float e = Math.min(EDGE, show);
            // Skips the stripe once the plate is nearly gone, so no near-zero-width quad is drawn.
            if (e > 0.01f) {
                float xa = dir * gone, xb = dir * (gone + e);
                strip(vc, mat, last, Math.min(xa, xb), Math.max(xa, xb), -hl, hl, Y_EDGE, HAZ_V, light, dir < 0);
            }
        }

        // Rim rails around the opening.
        strip(vc, mat, last, -ha - RIM, -ha, -hl - RIM, hl + RIM, Y_RIM, RIM_V, light, false);
        // The right rail is flipped so both side rails face the same way about the opening.
        strip(vc, mat, last, ha, ha + RIM, -hl - RIM, hl + RIM, Y_RIM, RIM_V, light, true);
        stripX(vc, mat, last, -ha, ha, -hl - RIM, -hl, Y_RIM, RIM_V, light);
        stripX(vc, mat, last, -ha, ha, hl, hl + RIM, Y_RIM, RIM_V, light);

        // Corner lamps: full-bright when lit, blinking while the hatch moves.
        float lu = lampOn ? LAMP_ON_U : LAMP_OFF_U;
        // 0xF000F0 is full block and sky light, so lit lamps ignore the surrounding light level.
        int lampLight = lampOn ? 0xF000F0 : light;
        for (int c = 0; c < 4; c++) {
            // Bit 0 of c picks the left or right side and bit 1 the near or far side, placing one
            // RIM-sized lamp outside each corner of the rails.
            float cx = (c & 1) == 0 ? -ha - RIM : ha, cz = (c & 2) == 0 ? -hl - RIM : hl;
            quad(vc, mat, last, cx, cz, cx + RIM, cz + RIM, Y_LAMP, lu, LAMP_V, lu + 8, LAMP_V + 8, lampLight);
        }
        pose.popPose();
        return open;
    }

    // ── meshers (local space, 16 texels per block on a 64px atlas) ───────────────

    private static void strip(VertexConsumer vc, Matrix4f m, PoseStack.Pose p, float x0, float x1, float z0, float z1,
                              float y, float v, int light, boolean flip) {
        // Bands in 4-block segments along Z; flip swaps the v range across the strip.
        for (float a = z0; a < z1 - 1e-3f; a += 4f) {
            float b = Math.min(a + 4f, z1);
            float us = (b - a) * 16, v0 = flip ? v + 8 : v, v1 = flip ? v : v + 8;
            emit(vc, m, p, x0, y, a, 0, v0, light);
            emit(vc, m, p, x0, y, b, us, v0, light);
            emit(vc, m, p, x1, y, b, us, v1, light);
            emit(vc, m, p, x1, y, a, 0, v1, light);
        }
    }

    private static void stripX(VertexConsumer vc, Matrix4f m, PoseStack.Pose p, float x0, float x1, float z0, float z1,
                               float y, float v, int light) {
        for (float a = x0; a < x1 - 1e-3f; a += 4f) {
            float b = Math.min(a + 4f, x1), us = (b - a) * 16;
            quad(vc, m, p, a, z0, b, z1, y, 0, v, us, v + 8, light);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, PoseStack.Pose p, float x0, float z0, float x1, float z1,
                             float y, float u0, float v0, float u1, float v1, int light) {
        emit(vc, m, p, x0, y, z0, u0, v0, light);
        emit(vc, m, p, x0, y, z1, u0, v1, light);
        emit(vc, m, p, x1, y, z1, u1, v1, light);
        emit(vc, m, p, x1, y, z0, u1, v0, light);
    }

    private static void emit(VertexConsumer vc, Matrix4f m, PoseStack.Pose p, float x, float y, float z,
                             float u, float v, int light) {
        // UVs are given in texels and divided by the 64-pixel atlas size.
        vc.addVertex(m, x, y, z).setColor(0xFFFFFFFF).setUv(u / 64f, v / 64f)
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, 0, 1, 0);
    }
}

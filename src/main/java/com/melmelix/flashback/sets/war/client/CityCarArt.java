package com.melmelix.flashback.sets.war.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.melmelix.setpiece.client.SetVehicleArt;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renderers for the city cars (sedan, taxi, van) and the escort car.
 * Every car is a table of boxes; each box face is textured from an atlas
 * region listed in {@link WarVehicleParts#REGIONS}.
 */
public final class CityCarArt {
    private CityCarArt() {
    }

    static final ResourceLocation ATLAS =
            MelmeLixMod.id("textures/entity/war/city_cars.png");

    /**
     * Matches the 11 floats of a body or glass row.
     */
    private static final int STRIDE = 11;

    // ------------------------------------------------------------------
    // Paint. Slot 0 is body paint, slot 1 is trim, slot 8 is the
    // lettering colour; the low three bits of the vehicle state pick
    // the paint.
    // ------------------------------------------------------------------
    private static final int[] SEDAN_PAINT = {
            0x1A1A1C, 0x5A1E24, 0x1F3550, 0x2E4A32,
            0x6A6C6E, 0x4A3A2A, 0x22252A, 0x3A3F48,
    };
    private static final int[] TAXI_PAINT = {
            0xD8B03A, 0xD2A832, 0xD8B03A, 0xC99E2E,
            0xD8B03A, 0x3E6A44, 0xD8B03A, 0x8A2A22,
    };
    private static final int[] VAN_PAINT = {
            0xD9CBA4, 0x6A4A2A, 0x2E4A32, 0x7A2222,
            0x2A3A55, 0xD9CBA4, 0x5A5E60, 0xB89A5A,
    };
    private static final int ESCORT_BODY = 0x2C3324;
    private static final int ESCORT_FENDER = 0x15171A;
    // Lamp colour while the escort's lamps are on.
    private static final int LAMP_ON = 0xFFF2C0;
    // Lamp colour of the escort car while its lamps are off.
    private static final int LAMP_OFF = 0xD8D4C0;

    // ==================================================================
    // Shared draw pipeline. body/glass rows are
    // {x0, y0, z0, x1, y1, z1, slot, flags, side, end, top};
    // wheels are {frontZ, rearZ, radius, innerX, outerX, twin, whitewall}.
    // ==================================================================

    public static void registerAll() {
        SetVehicleArt.register(SetVehicleKind.CITY_SEDAN, ctx ->
                (v, partial, pose, buffers, light) ->
                        draw(v, partial, pose, buffers, light, WarVehicleParts.SEDAN,
                                WarVehicleParts.SEDAN_GLASS, WarVehicleParts.SEDAN_WHEELS, false));
        SetVehicleArt.register(SetVehicleKind.CITY_TAXI, ctx ->
                (v, partial, pose, buffers, light) ->
                        draw(v, partial, pose, buffers, light, WarVehicleParts.TAXI,
                                WarVehicleParts.TAXI_GLASS, WarVehicleParts.TAXI_WHEELS, false));
        SetVehicleArt.register(SetVehicleKind.CITY_VAN, ctx ->
                (v, partial, pose, buffers, light) ->
                        draw(v, partial, pose, buffers, light, WarVehicleParts.VAN,
                                WarVehicleParts.VAN_GLASS, WarVehicleParts.VAN_WHEELS, false));
    }

    /** Escort car renderer — state bit 0 switches the lamps (slot 6) on. */
    static void escort(SetVehicleEntity v, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        draw(v, partial, pose, buffers, light, WarVehicleParts.ESCORT,
                WarVehicleParts.ESCORT_GLASS, WarVehicleParts.ESCORT_WHEELS, (v.state() & 1) != 0);
    }

    /** The palette a kind draws with at a state. */
    static int[] palette(SetVehicleKind kind, int state) {
        // Cloned because callers write into the palette (draw sets slot 6); writing into FIXED
        // itself would leak into every car.
        int[] pal = WarVehicleParts.FIXED.clone();
        // Eight paints per kind, so the paint arrays must stay eight long.
        int i = state & 7;
        switch (kind) {
            case CITY_TAXI -> {
                pal[0] = TAXI_PAINT[i];
                pal[1] = 0x161616;
                pal[8] = 0xF0EEE6;
            }
            // Worked example: state 0 letters in VAN_PAINT[3] (0x7A2222). State 5 would letter in
            // VAN_PAINT[0], which equals its own body colour 0xD9CBA4, so it falls back to
            // 0x6A4A2A.
            case CITY_VAN -> {
                pal[0] = VAN_PAINT[i];
                pal[1] = 0x161616;
                // Lettering takes the paint three slots on, or a fixed
                // colour when that matches the body.
                pal[8] = VAN_PAINT[(i + 3) & 7] == VAN_PAINT[i] ? 0x6A4A2A : VAN_PAINT[(i + 3) & 7];
            }
            case ESCORT_CAR -> {
                pal[0] = ESCORT_BODY;
                pal[1] = ESCORT_FENDER;
                pal[8] = 0xE8E6DE;
            }
            default -> {
                pal[0] = SEDAN_PAINT[i];
                pal[1] = WarDraw.mix(SEDAN_PAINT[i], 0x000000, 0.35f); // darkened trim
                pal[8] = 0xE8E6DE;
            }
        }
        // FIXED must hold at least 18 slots.
        pal[17] = 0x8FA6B0; // same for every kind and state
        return pal;
    }

    private static void draw(SetVehicleEntity v, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, float[] body, float[] glass, float[] wheels,
            boolean lamps) {
        int[] pal = palette(v.kind(), v.state());
        // The van with state bit 0 set shows region 23 instead of region 22 on its sides.
        int signSwap = v.kind() == SetVehicleKind.CITY_VAN && (v.state() & 1) != 0 ? 23 : 0;
        // Only the escort passes lamps = true. An escort with lamps off gets LAMP_OFF, and other
        // kinds keep FIXED's slot 6.
        if (lamps) {
            pal[6] = LAMP_ON;
        } else if (v.kind() == SetVehicleKind.ESCORT_CAR) {
            pal[6] = LAMP_OFF;
        }
        // 0xF000F0 is full block and sky light, so lit lamp rows ignore the surrounding darkness.
        int lampLight = lamps ? 0xF000F0 : light;

        // body; rows in the lamp slot use lampLight
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        rows(vc, pose.last(), body, pal, light, lampLight, false, signSwap);

        // wheels — spin follows the distance travelled along the facing
        float r = wheels[2];
        float xi = wheels[3];
        float xo = wheels[4];
        boolean twin = wheels[5] > 0.5f;
        boolean white = wheels[6] > 0.5f;
        float spin = 0.0f;
        // In low performance mode spin stays 0 and the wheels do not turn.
        if (!LowPerf.on()) {
            // Degrees to radians. Along is the position projected on the facing direction, so the
            // angle comes from position alone and needs no stored state. Along / r is the rolling
            // angle in radians: r = 0.5 and along = 1 give 2 rad, about 114.6°.
            float yaw = v.getYRot() * Mth.DEG_TO_RAD;
            Vec3 at = v.getPosition(partial);
            double along = at.x * -Mth.sin(yaw) + at.z * Mth.cos(yaw);
            spin = (float) (along / r) * 57.295776f;
        }
        // wheels[0] is the front axle z, wheels[1] the rear.
        for (int a = 0; a < 2; a++) {
            float z = wheels[a];
            for (int side = -1; side <= 1; side += 2) { // +1 on +x, -1 on -x
                pose.pushPose();
                // Hub at height r, so the tyre touches y = 0 and turns about its own axle.
                pose.translate(0.0f, r, z);
                pose.mulPose(Axis.XP.rotationDegrees(spin));
                PoseStack.Pose p = pose.last();
                wheel(vc, p, side, xi, xo, r, pal, light, white);
                // Twin wheels: a second tyre inside the rear one
                if (twin && z < 0.0f) {
                    wheel(vc, p, side, xi - 0.26f, xi - 0.02f, r, pal, light, false);
                }
                pose.popPose();
            }
        }

        // translucent pass: glass sheen over the body, then the glass rows
        VertexConsumer see = buffers.getBuffer(RenderType.entityTranslucent(ATLAS));
        rows(see, pose.last(), body, pal, light, lampLight, true, signSwap);
        rows(see, pose.last(), glass, pal, light, lampLight, false, 0);
    }

    /**
     * One wheel in hub space: three boxes in the tyre colour round the
     * axle, with the outer face textured from region 13 (whitewall) or
     * 14 (plain tyre).
     */
    private static void wheel(VertexConsumer vc, PoseStack.Pose p, int side,
            float xi, float xo, float r, int[] pal, int light, boolean whitewall) {
        // On the -x side the extents are negated and swapped so that x0 stays below x1.
        float x0 = side > 0 ? xi : -xo;
        float x1 = side > 0 ? xo : -xi;
        // Two crossed slabs plus a 0.65r core box give a rounded tyre outline.
        float h = r * 0.92f;
        float d = r * 0.65f;
        int tyre = pal[3];
        int rubber = 4; // tyre region
        box(vc, p, x0, -h, -h * 0.42f, x1, h, h * 0.42f, tyre, light, rubber, rubber, rubber, false);
        box(vc, p, x0, -h * 0.42f, -h, x1, h * 0.42f, h, tyre, light, rubber, rubber, rubber, false);
        box(vc, p, x0, -d, -d, x1, d, d, tyre, light, rubber, rubber, rubber, false);
        // the wheel face, just outside the outer flank
        int reg = whitewall ? 13 : 14;
        // Pushed 0.006 outward so the face does not z-fight with the flank box.
        float fx = side > 0 ? x1 + 0.006f : x0 - 0.006f;
        float[] regions = WarVehicleParts.REGIONS;
        // REGIONS holds five floats per 1-based region {u0, v0, u1, v1, tint}; region 13 starts at
        // k = 60.
        int k = (reg - 1) * 5;
        float u0 = regions[k];
        float v0 = regions[k + 1];
        float u1 = regions[k + 2];
        float v1 = regions[k + 3];
        float nx = side; // outward normal
        // The vertex order flips between sides so the wheel face is not mirrored when seen from
        // outside.
        if (side > 0) {
            vert(vc, p, fx, r, r, u0, v0, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
            vert(vc, p, fx, -r, r, u0, v1, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
            vert(vc, p, fx, -r, -r, u1, v1, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
            vert(vc, p, fx, r, -r, u1, v0, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
        } else {
            vert(vc, p, fx, r, -r, u0, v0, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
            vert(vc, p, fx, -r, -r, u0, v1, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
            vert(vc, p, fx, -r, r, u1, v1, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
            vert(vc, p, fx, r, r, u1, v0, nx, 0.0f, 0.0f, 0xFFFFFF, 1.0f, light);
        }
    }

    static void rows(VertexConsumer vc, PoseStack.Pose p, float[] rows, int[] pal,
            int light, int lampLight, boolean sheen, int signSwap) {
        // A trailing partial row is ignored.
        for (int i = 0; i + STRIDE - 1 < rows.length; i += STRIDE) {
            int slot = (int) rows[i + 6];
            int flags = (int) rows[i + 7];
            int side = (int) rows[i + 8];
            int end = (int) rows[i + 9];
            int top = (int) rows[i + 10];
            if (sheen) {
                // Flag bits: 1 mirrors across x, 4 marks text, 8 marks rows that also get the
                // sheen.
                if ((flags & 8) == 0) {
                    continue;
                }
                // Sheen pass: region 17 on sides and ends, 18 on top
                side = side != 0 ? 17 : 0;
                end = end != 0 ? 17 : 0;
                top = top != 0 ? 18 : 0;
            } else if (signSwap != 0 && side == 22) {
                side = signSwap;
            }
            // Out-of-range slots clamp to the first or last palette colour instead of throwing.
            int rgb = sheen ? 0xFFFFFF : pal[Math.max(0, Math.min(pal.length - 1, slot))];
            // Slot 6 is the lamp slot.
            int lt = slot == 6 ? lampLight : light;
            boolean text = (flags & 4) != 0;
            float x0 = rows[i];
            float y0 = rows[i + 1];
            float z0 = rows[i + 2];
            float x1 = rows[i + 3];
            float y1 = rows[i + 4];
            float z1 = rows[i + 5];
            box(vc, p, x0, y0, z0, x1, y1, z1, rgb, lt, side, end, top, text);
            if ((flags & 1) != 0) {
                // The mirror copy spans -x1 to -x0, so its min stays below its max.
                box(vc, p, -x1, y0, z0, -x0, y1, z1, rgb, lt, side, end, top, text);
            }
        }
    }

    /**
     * One box: side, end and top are 1-based atlas regions for the x, z
     * and y faces (0 skips that pair). A region flagged as tintable takes
     * rgb, others draw white.
     */
    static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
            float x1, float y1, float z1, int rgb, int light,
            int side, int end, int top, boolean text) {
        float[] regions = WarVehicleParts.REGIONS;
        if (side > 0) {
            // Example: side = 13 gives k = 60. A tint value above 0.5 lets rgb through; otherwise
            // the face draws white.
            int k = (side - 1) * 5;
            int c = regions[k + 4] > 0.5f ? rgb : 0xFFFFFF;
            float u0 = regions[k];
            float v0 = regions[k + 1];
            float u1 = regions[k + 2];
            float v1 = regions[k + 3];
            quad(vc, p, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0, u0, v0, u1, v1, c, light);
            if (text) {
                // text reads the right way round on the -x face too
                quad(vc, p, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, u0, v0, u1, v1, c, light);
            } else {
                // The u direction is swapped so both x faces put u0 at z1, keeping the two halves
                // symmetric.
                quad(vc, p, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, u1, v0, u0, v1, c, light);
            }
        }
        if (end > 0) {
            int k = (end - 1) * 5;
            int c = regions[k + 4] > 0.5f ? rgb : 0xFFFFFF;
            float u0 = regions[k];
            float v0 = regions[k + 1];
            float u1 = regions[k + 2];
            float v1 = regions[k + 3];
            quad(vc, p, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1, u0, v0, u1, v1, c, light);
            quad(vc, p, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1, u0, v0, u1, v1, c, light);
        }
        if (top > 0) {
            int k = (top - 1) * 5;
            int c = regions[k + 4] > 0.5f ? rgb : 0xFFFFFF;
            float u0 = regions[k];
            float v0 = regions[k + 1];
            float u1 = regions[k + 2];
            float v1 = regions[k + 3];
            quad(vc, p, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, u0, v0, u1, v1, c, light);
            quad(vc, p, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, u0, v0, u1, v1, c, light);
        }
    }

    /** a-b-c-d, with explicit face normal (callers wind to match). */
    private static void quad(VertexConsumer vc, PoseStack.Pose p,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float nx, float ny, float nz, float u0, float v0, float u1, float v1, int rgb, int light) {
        vert(vc, p, ax, ay, az, u0, v0, nx, ny, nz, rgb, 1.0f, light);
        vert(vc, p, bx, by, bz, u0, v1, nx, ny, nz, rgb, 1.0f, light);
        vert(vc, p, cx, cy, cz, u1, v1, nx, ny, nz, rgb, 1.0f, light);
        vert(vc, p, dx, dy, dz, u1, v0, nx, ny, nz, rgb, 1.0f, light);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
            float u, float v, float nx, float ny, float nz, int rgb, float a, int light) {
        vc.addVertex(p.pose(), x, y, z)
                .setColor((rgb >> 16 & 0xFF) / 255.0f, (rgb >> 8 & 0xFF) / 255.0f,
                        (rgb & 0xFF) / 255.0f, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }

}

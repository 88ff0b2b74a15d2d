package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.ship.ShipLanding;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the cockpit interior of the ship the local player sits in, seen in
 * first person: the {@link CockpitMesh cabin} with its animated controls,
 * plus the flight screens (attitude, flight, systems and navigation).
 */
public final class CockpitRenderer {

    private CockpitRenderer() {}

    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    // The authored accents.
    private static final int CYAN      = 0xFF5FD8FF;
    private static final int DIM       = 0xFF2A6F8A;
    private static final int WHITE_T   = 0xFFE8F6FF;
    private static final int AMBER     = 0xFFFFC860;
    private static final int RED       = 0xFFFF5A48;
    private static final int GREEN     = 0xFF7FE89A;
    private static final int LABEL     = 0xFF8FB0C8;

    /** Whether to draw the cockpit for the seat we watch from. */
    public static boolean active(SpaceshipEntity ship) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        return p != null
                && p.getVehicle() == ship
                && mc.getCameraEntity() == p
                && mc.options.getCameraType().isFirstPerson()
                // A turret seat's view is the turret's own.
                && ship.turretOf(p) < 0;
    }

    /**
     * Draw the cockpit interior and screens.
     *
     * @return true if drawn.
     */
    public static boolean render(SpaceshipEntity ship, float pt, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        CockpitMesh mesh = CockpitMesh.get(ship.tier());
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        if (mesh == null || p == null) return false;

        // The seat row we sit in, in model units: the cabin is drawn around
        // the eye so the ship's own pivot lines up.
        int seat = Math.max(0, ship.seatIndex(p));
        // A seat index beyond the tier's seat list falls back to the last seat, and a negative
        // index falls back to seat 0.
        double[] s = ship.tier().seats()[Math.min(seat, ship.tier().seats().length - 1)];
        final float ex = (float) s[0];
        // The seat row is stored with a 0.6 eye height built in, so only the difference for this
        // player's eye height is added.
        final float ey = (float) s[1] + (p.getEyeHeight() - 0.6f);
        final float ez = (float) s[2];

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 at = ship.getPosition(pt);
        float yRot = Mth.rotLerp(pt, ship.yRotO, ship.getYRot());
        float xRot = Mth.lerp(pt, ship.xRotO, ship.getXRot());

        controls(ship, p);

        pose.pushPose();
        // Place the cabin where the ship is relative to the camera, turned
        // with the ship.
        pose.translate(cam.x - at.x, cam.y - at.y, cam.z - at.z);
        pose.mulPose(SpaceshipEntity.rotation(yRot, xRot, ship.bank(pt)));
        PoseStack.Pose last = pose.last();

        boolean shadow = ShaderCompat.shadowPass();
        // Solids first, then the emissive parts, the glass and the screens;
        // a shadow pass only gets the solids.
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(mesh.texture));
        draw(mesh, last, solid, ex, ey, ez, light, false);
        if (!shadow) {
            VertexConsumer emissive = buffers.getBuffer(RenderType.entityTranslucentEmissive(mesh.texture));
            draw(mesh, last, emissive, ex, ey, ez,
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, true);
            VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(mesh.texture));
            for (int q = 0; q < mesh.quads; q++) {
                if (mesh.layer[q] == 1) quad(mesh, q, last, glass, ex, ey, ez, null, 0xFFFFFFFF, light);
            }
            for (float[] sc : mesh.screens) {
                screen(ship, mesh, sc, last, buffers, ex, ey, ez, pt);
            }
        }
        pose.popPose();
        return true;
    }

    // --- geometry ---------------------------------------------------------

    private static void draw(CockpitMesh mesh, PoseStack.Pose p, VertexConsumer vc,
                              float ex, float ey, float ez, int light, boolean emissiveLayer) {
        // lastG's starting value does not matter, because lastL = -1 can never match a real layer,
        // which forces a rebuild on the first control quad.
        int lastL = -1, lastG = 0;
        Matrix4f lastM = null;
        for (int q = 0; q < mesh.quads; q++) {
            int l = mesh.layer[q];
            // Layer 8 is never drawn, layer 1 (glass) has its own pass.
            if (l == 8 || l == 1) continue;
            boolean emissive = l == 2;
            // Solids and controls are one pass, the emissive quads another -
            // keyed on the authored layer, so not a new RenderType per quad.
            if (emissive != emissiveLayer) continue;
            Matrix4f move = null;
            // Layers 4 and up are moving controls.
            if (l >= 4) {
                int g = mesh.group[q];
                // Quads of one group are assumed to be stored next to each other, so the matrix is
                // only rebuilt when the layer or group changes. Interleaved groups would still
                // draw correctly, just with more rebuilds.
                if (l != lastL || g != lastG) {
                    lastM = motion(mesh, l, g);
                    lastL = l;
                    lastG = g;
                }
                move = lastM;
            }
            quad(mesh, q, p, vc, ex, ey, ez, move, 0xFFFFFFFF, light);
        }
    }

    /** The motion a controls group makes, about its pivot, in model units. */
    private static Matrix4f motion(CockpitMesh mesh, int layer, int group) {
        // bounds holds min x, y, z followed by max x, y, z. A group without bounds gets no motion
        // and is drawn at rest.
        float[] b = mesh.bounds.get(CockpitMesh.key(layer, group));
        if (b == null) return null;
        float cx = (b[0] + b[3]) * 0.5f;
        float cy = (b[1] + b[4]) * 0.5f;
        float cz = (b[2] + b[5]) * 0.5f;
        Matrix4f m = new Matrix4f();
        switch (layer) {
            case 4 -> // The stick: pivot at the base, top follows pitch and roll.
                    m.translate(cx, b[1], cz)
                            .rotateX(stickPitch * Mth.DEG_TO_RAD)
                            .rotateZ(-stickRoll * Mth.DEG_TO_RAD)
                            .translate(-cx, -b[1], -cz);
            case 5 -> // The wheel: turned for roll about its centre.
                    m.translate(0, 0, stickPitch * 0.004f) // And fore and aft
                            .translate(cx, cy, cz)
                            .rotateZ(-stickRoll * 1.6f * Mth.DEG_TO_RAD)
                            .translate(-cx, -cy, -cz);
            case 6 -> // Moves fore and aft with the wheel, without turning.
                    m.translate(0, 0, stickPitch * 0.004f);
            case 7 -> // The throttle lever: tilts about its base.
                    m.translate(cx, b[1], cz)
                            .rotateX(lever * Mth.DEG_TO_RAD)
                            .translate(-cx, -b[1], -cz);
            default -> { return null; }
        }
        return m;
    }

    /** Emit one quad, optionally under a motion. */
    private static void quad(CockpitMesh mesh, int q, PoseStack.Pose p, VertexConsumer vc,
                              float ex, float ey, float ez, Matrix4f move, int colour, int light) {
        // Each quad takes 23 floats: a normal (3), then four corners of position (3) and UV (2),
        // so corner c sits at o + 3 + c * 5.
        int o = q * 23;
        Vector3f n = QN.set(mesh.data[o], mesh.data[o + 1], mesh.data[o + 2]);
        if (move != null) move.transformDirection(n);
        // The z of the normal is flipped to match the positions, which are mirrored in z when
        // emitted; without it the lighting would face the wrong way.
        p.transformNormal(n.x, n.y, -n.z, n);
        float nx = n.x, ny = n.y, nz = n.z;
        Vector3f v = QV;
        // The four stored corners are emitted in reverse order.
        for (int c = 3; c >= 0; c--) {
            int k = o + 3 + c * 5;
            v.set(mesh.data[k], mesh.data[k + 1], mesh.data[k + 2]);
            if (move != null) move.transformPosition(v);
            // Positions are taken relative to the eye point and z is negated, so the cabin sits
            // around the viewer; reversing the corner order keeps the winding consistent with that
            // mirror.
            vc.addVertex(p, v.x - ex, v.y - ey, -(v.z - ez))
                    .setColor(colour)
                    .setUv(mesh.data[k + 3], mesh.data[k + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx, ny, nz);
        }
    }

    // --- controls ---------------------------------------------------------

    private static float stickPitch, stickRoll, lever;
    private static int smoothedFor = -1;
    private static long lastNanos;

    /**
     * Eases the stick, wheel and throttle lever toward where the ship's
     * current motion puts them, by real time elapsed between frames.
     */
    private static void controls(SpaceshipEntity ship, Player p) {
        long now = System.nanoTime();
        // The first frame for a ship, or the first after switching ships, uses dt = 1 so the
        // controls nearly snap to their targets instead of easing in from another ship's pose.
        // Later frames clamp dt to 0.1 s so a stall does not overshoot.
        float dt = smoothedFor == ship.getId()
                ? Mth.clamp((now - lastNanos) / 1.0e9f, 0f, 0.1f)
                : 1f;
        smoothedFor = ship.getId();
        lastNanos = now;
        // The controls follow the ship's rotation rate rather than the raw
        // input, so they show what the ship actually did; the exponential
        // easing keeps them from stepping at the tick rate.
        float pitchRate = ship.getXRot() - ship.xRotO;
        float yawRate = Mth.wrapDegrees(ship.getYRot() - ship.yRotO);
        float wantPitch = Mth.clamp(pitchRate * 4f, -18f, 18f);
        float wantRoll = Mth.clamp(yawRate * 3f
                + (ship.getControllingPassenger() == p ? p.xxa * -6f : 0f), -18f, 18f);
        // Our own throttle while we fly it; otherwise her engine being on at
        // all is the lever full forward.
        float thr = ship.getControllingPassenger() == p ? ship.throttle()
                : ((ship.engines() & 1) != 0 ? 1f : 0f);
        // Under autopilot the lever follows speed instead: 3 blocks per tick or more reads as
        // full, so 1.5 gives 0.5.
        if (ship.apPhase() != 0) thr = Mth.clamp((float) ship.velocity().length() / 3.0f, 0f, 1f);
        // Maps thr from 0..1 to a lever angle from -18 to +22 degrees.
        float wantLever = -18f + thr * 40f;

        // Exponential easing that does not depend on frame rate: at 60 fps dt is about 0.0167 and
        // k is about 0.154; at 20 fps k is about 0.39. Both frame rates reach the same point after
        // the same amount of real time.
        float k = 1 - (float) Math.exp(-dt * 10.0f);
        stickPitch += (wantPitch - stickPitch) * k;
        stickRoll += (wantRoll - stickRoll) * k;
        lever += (wantLever - lever) * k;
    }

    /**
     * Shared scratch vectors, so quad() allocates nothing per call; this holds only while
     * rendering stays on the one render thread and nothing keeps a reference to them.
     */
    private static final Vector3f QN = new Vector3f();
    private static final Vector3f QV = new Vector3f();

    // --- screens ----------------------------------------------------------

    /**
     * A canvas in panel pixels: 100 wide, {@code h} high, y-down from the
     * panel's top edge, laid in the pilot's space.
     */
    private record Canvas(Matrix4f m, float h, RenderType fillType, MultiBufferSource buffers) {
        VertexConsumer fill() { return buffers.getBuffer(fillType); }

        void rect(float x0, float y0, float x1, float y1, int argb, float z) {
            x0 = Mth.clamp(x0, 0, 100); x1 = Mth.clamp(x1, 0, 100);
            y0 = Mth.clamp(y0, 0, h);   y1 = Mth.clamp(y1, 0, h);
            if (x1 <= x0 || y1 <= y0) return;
            VertexConsumer fill = fill();
            corner(fill, x0, y0, z, argb);
            corner(fill, x0, y1, z, argb);
            corner(fill, x1, y1, z, argb);
            corner(fill, x1, y0, z, argb);
        }

        void corner(VertexConsumer fill, float x, float y, float z, int argb) {
            fill.addVertex(m, x, y, z).setColor(argb).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(0, 0, 1);
        }

        /** A line of width {@code w}, as a quad across it. */
        void line(float x0, float y0, float x1, float y1, float w, int argb, float z) {
            float dx = x1 - x0, dy = y1 - y0;
            float l = Mth.sqrt(dx * dx + dy * dy);
            if (l < 1.0e-3f) return;
            float nx = -dy / l * w * 0.5f, ny = dx / l * w * 0.5f;
            VertexConsumer fill = fill();
            corner(fill, x0 + nx, y0 + ny, z, argb);
            corner(fill, x0 - nx, y0 - ny, z, argb);
            corner(fill, x1 - nx, y1 - ny, z, argb);
            corner(fill, x1 + nx, y1 + ny, z, argb);
        }

        void text(Font font, String s, float x, float y, int argb, float scale) {
            Matrix4f t = new Matrix4f(m).translate(x, y, -0.6f).scale(scale, scale, 1f);
            font.drawInBatch(s, 0, 0, argb, false, t, buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        }

        void textRight(Font font, String s, float x, float y, int argb, float scale) {
            text(font, s, x - font.width(s) * scale, y, argb, scale);
        }
    }

    private static void screen(SpaceshipEntity ship, CockpitMesh mesh, float[] sc,
                                PoseStack.Pose p, MultiBufferSource buffers,
                                float ex, float ey, float ez, float partial) {
        // Corners 0 (top-left), 1 (bottom-left), 3 (top-right), in the pilot's
        // space.
        Vector3f tl = about(sc, 0, ex, ey, ez);
        Vector3f bl = about(sc, 1, ex, ey, ez);
        Vector3f tr = about(sc, 3, ex, ey, ez);
        Vector3f across = new Vector3f(tr).sub(tl);
        Vector3f down = new Vector3f(bl).sub(tl);
        float w = across.length(), hgt = down.length();
        if (w < 1.0e-4f || hgt < 1.0e-4f) return;

        // The panel normal from across × down. The canvas is pushed 0.002 along it, and canvas z
        // maps to -0.0012 of it per unit, so a negative z (drawn later) sits nearer the viewer and
        // layers stack without z-fighting.
        Vector3f toward = new Vector3f(across).cross(down).normalize();
        // The canvas height follows the panel's aspect, so the content keeps
        // its proportions.
        float h = CANVAS * hgt / w;

        // Canvas pixels onto the panel plane, lifted slightly off it.
        Matrix4f m = new Matrix4f(p.pose())
                .mul(new Matrix4f(
                        (across.x) / CANVAS, (across.y) / CANVAS, (across.z) / CANVAS, 0,
                        (down.x) / h, (down.y) / h, (down.z) / h, 0,
                        -toward.x * 0.0012f, -toward.y * 0.0012f, -toward.z * 0.0012f, 0,
                        tl.x + toward.x * 0.002f, tl.y + toward.y * 0.002f, tl.z + toward.z * 0.002f, 1));
        Canvas c = new Canvas(m, h, RenderType.entityTranslucentEmissive(WHITE), buffers);
        Font font = Minecraft.getInstance().font;
        // The dark glass behind the content.
        c.rect(0, 0, 100, h, 0xFF06121C, 0f);
        // Kinds 0, 1 and 2 pick a screen; any other value shows the navigation screen.
        switch ((int) sc[0]) {
            case 0 -> attitude(ship, c, font, partial);
            case 1 -> flight(ship, c, font);
            case 2 -> systems(ship, c, font);
            default -> nav(ship, c, font, partial);
        }
        // A faint strip along the top edge.
        c.rect(0, 0, 100, 1.2f, 0x402A6FB0, -0.3f);
    }

    private static Vector3f about(float[] sc, int k, float ex, float ey, float ez) {
        // A screen record is the kind in sc[0], then four corners of three floats each. Corner k
        // starts at 1 + 3k, and z is mirrored the same way as the mesh.
        return new Vector3f(sc[1 + k * 3] - ex, sc[2 + k * 3] - ey, -(sc[3 + k * 3] - ez));
    }

    /**
     * Attitude and heading: a horizon you can actually fly to, and a compass
     * above it.
     */
    private static void attitude(SpaceshipEntity ship, Canvas c, Font font, float partial) {
        float pitch = Mth.lerp(partial, ship.xRotO, ship.getXRot());
        float bank = ship.bank(partial);
        float yaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
        float cx = 50f;
        float cy = c.h() * 0.55f;
        float perDeg = c.h() / 60f;           // 60 degrees of pitch span the pane
        float cs = Mth.cos(bank * Mth.DEG_TO_RAD), sn = Mth.sin(bank * Mth.DEG_TO_RAD);
        // Bank near ±90 degrees would make the slope infinite, so the cosine is held at 0.05 or
        // more, which caps the slope at about 20 (more with a negative cosine).
        float tan = sn / Math.max(0.05f, cs);

        // The horizon line, tilted by the bank and shifted by the pitch.
        // Drawn column by column: above it is sky, below it ground.
        float bx = cx + sn * pitch * perDeg, by = cy - cs * pitch * perDeg;
        int cols = 40;
        float colW = 100f / cols;
        for (int i = 0; i < cols; i++) {
            float x = (i + 0.5f) * colW;
            float hy = by + tan * (x - bx);
            // The sky starts at y = 10, under the compass strip. rect clamps and drops inverted
            // spans, so a column whose horizon lies above 10 gets no sky.
            c.rect(i * colW, 10, (i + 1) * colW, hy, 0xFF1E5A8C, -0.1f);
            c.rect(i * colW, Math.max(10, hy), (i + 1) * colW, c.h(), 0xFF5A3C22, -0.1f);
        }
        // Pitch ladder: a line every ten degrees, the horizon itself widest.
        for (int k = -3; k <= 3; k++) {
            float off = k * 10 * perDeg;
            float mx = bx + sn * off, my = by - cs * off;
            float half = k == 0 ? 44f : 10f;
            float x0 = mx - cs * half, y0 = my - sn * half;
            float x1 = mx + cs * half, y1 = my + sn * half;
            // Rungs that would cross the compass strip or the pane's edges are dropped whole
            // rather than clipped.
            if (Math.min(y0, y1) <= 12 || Math.max(y0, y1) >= c.h() - 2) continue;
            if (Math.min(x0, x1) <= 2 || Math.max(x0, x1) >= 98) continue;
            c.line(x0, y0, x1, y1, k == 0 ? 1.4f : 0.9f,
                    k == 0 ? 0xFFF0F8FF : 0xC0D8ECFF, -0.2f);
        }
        // The fixed aircraft symbol at the centre.
        c.line(cx - 16, cy, cx - 6, cy, 1.6f, AMBER, -0.4f);
        c.line(cx + 6, cy, cx + 16, cy, 1.6f, AMBER, -0.4f);
        c.line(cx - 6, cy, cx, cy + 4, 1.4f, AMBER, -0.4f);
        c.line(cx, cy + 4, cx + 6, cy, 1.4f, AMBER, -0.4f);

        // Compass strip: the heading, with ten-degree ticks scrolling under it.
        c.rect(0, 0, 100, 10, 0xFF0A1A28, -0.2f);
        // The displayed heading is yaw plus 180, wrapped into 0..359, so a yaw of 0 reads 180 and
        // a yaw of -90 reads 090.
        int hdg = Math.floorMod(Math.round(yaw + 180f), 360);
        String hs = String.format("%03d", hdg);
        c.text(font, hs, cx - font.width(hs) * 0.45f, 1.5f, CYAN, 0.9f);
        for (int d = -30; d <= 30; d += 10) {
            // Ticks scroll with the yaw's offset from the nearest ten degrees, at 1.4 canvas units
            // per degree. Ticks within 12 of the centre are skipped so they stay clear of the
            // heading digits.
            float x = cx + (d - (yaw + 180f - Math.round((yaw + 180f) / 10f) * 10f)) * 1.4f;
            if (x <= 4 || x >= 96 || Math.abs(x - cx) <= 12) continue;
            c.rect(x - 0.4f, 6, x + 0.4f, 9.5f, DIM, -0.3f);
        }
    }

    /** Flight numbers: speed, altitude or range to the nearest body, climb, thrust. */
    private static void flight(SpaceshipEntity ship, Canvas c, Font font) {
        Vec3 v = ship.velocity();
        final float y0 = 4f;
        final float sc = 0.85f;
        float y = y0;
        float line = c.h() / 5.2f;

        // Speed.
        c.text(font, Component.translatable("hud.melmelix.ship.speed").getString(), 4, y, LABEL, sc);
        // The velocity is per tick; at 20 ticks a second, 0.5 a tick shows as 10 m/s.
        c.textRight(font, Math.round(v.length() * 20) + " m/s", 96, y, WHITE_T, sc);
        y += line;

        // Where: the distance to the nearest body in space, otherwise
        // altitude and ground clearance.
        if (ship.inSpace()) {
            SpaceSystem.Body b = SpaceSystem.nearest(ship.position(), ship.level().getGameTime());
            double d = Math.max(0, ship.position()
                    .distanceTo(SpaceSystem.position(b, ship.level().getGameTime())) - SpaceSystem.atmosphere(b));
            c.text(font, Component.translatable(b.langKey()).getString(), 4, y, LABEL, sc);
            c.textRight(font, d >= 10_000 ? String.format("%.1f km", d / 1000) : Math.round(d) + " m", 96, y, WHITE_T, sc);
        } else {
            c.text(font, Component.translatable("hud.melmelix.ship.altitude").getString(), 4, y, LABEL, sc);
            c.textRight(font, Math.round(ship.getY()) + " m", 96, y, WHITE_T, sc);
            y += line;
            // Clearance below the hull, looked for up to 128 blocks down.
            double gnd = ShipLanding.groundDistance(ship, 128);
            c.text(font, Component.translatable("hud.melmelix.ship.ground").getString(), 4, y, LABEL, sc);
            // 128 or more means no ground was found in the search depth, shown as dashes.
            c.textRight(font, gnd >= 128 ? "---" : String.format("%.1f m", gnd), 96, y,
                    gnd < 6 ? AMBER : WHITE_T, sc);
        }
        y += line;

        // Vertical speed, amber when sinking fast.
        double vs = v.y * 20;
        c.text(font, Component.translatable("hud.melmelix.ship.vspeed").getString(), 4, y, LABEL, sc);
        c.textRight(font, (vs >= 0 ? "+" : "") + Math.round(vs) + " m/s", 96, y,
                vs < -8 ? AMBER : WHITE_T, sc);
        y += line;

        // Thrust: a bar, amber while boosting.
        float t = ship.apPhase() != 0 ? 0f : ship.throttle();
        c.rect(4, y + 1, 96, y + 5, 0xFF0C1A28, -0.2f);
        c.rect(4, y + 1, 4 + 92 * t, y + 5,
                (ship.engines() & 0x20) != 0 ? AMBER : CYAN, -0.3f);
    }

    /** The cabin's own systems: fuel, hull, shield, gear, landing. */
    private static void systems(SpaceshipEntity ship, Canvas c, Font font) {
        final float sc = 0.8f;
        float y = 3f;
        float line = c.h() / 4.6f;

        String fuelKey = switch (ship.fit().fuel()) {
            case BATTERY -> "hud.melmelix.ship.battery";
            case URU -> "hud.melmelix.ship.uru";
            default -> "hud.melmelix.ship.fuel";
        };
        float f = ShipFuel.fraction(ship);
        bar(c, font, Component.translatable(fuelKey).getString(), f, f < 0.2f ? RED : 0xFFE0A040, y, sc);
        y += line;
        // Hull is the fraction left: damage over maxDamage, flipped and clamped to 0..1.
        float hull = 1f - Mth.clamp(ship.damage() / ship.maxDamage(), 0f, 1f);
        bar(c, font, Component.translatable("hud.melmelix.ship.hull").getString(), hull,
                hull < 0.35f ? RED : 0xFF8FE0A0, y, sc);
        y += line;
        // Ships with no shield capacity leave the row out, which also avoids dividing by zero.
        if (ship.maxShield() > 0) {
            float s1 = Mth.clamp(ship.shield() / ship.maxShield(), 0f, 1f);
            bar(c, font, Component.translatable("hud.melmelix.ship.shield").getString(),
                    s1, ship.shieldFlash() > 0 ? WHITE_T : 0xFF6AB8FF, y, sc);
            y += line;
        }
        boolean down = ship.gearDown();
        c.text(font, Component.translatable("hud.melmelix.ship.gear").getString(), 4, y, LABEL, sc);
        c.textRight(font, Component.translatable(down
                ? "hud.melmelix.ship.gear_dn" : "hud.melmelix.ship.gear_up_short").getString(),
                96, y, down ? GREEN : AMBER, sc);
        int st = ship.landingState();
        if (st != ShipLanding.NONE) {
            y += line;
            String k = st == ShipLanding.MODE ? "hud.melmelix.ship.landing_mode" : "hud.melmelix.ship.landing_beam";
            // The landing line is dropped if it would fall off a short pane.
            if (y < c.h() - 6) c.text(font, Component.translatable(k).getString(), 4, y, AMBER, sc);
        }
    }

    /** A labelled bar of {@code f} in 0..1. */
    private static void bar(Canvas c, Font font, String label, float f, int colour, float y, float sc) {
        c.text(font, label, 4, y, LABEL, sc);
        float x0 = 36, x1 = 96;
        c.rect(x0, y + 1, x1, y + 6, 0xFF0C1A28, -0.2f);
        // Discrete segments, the way a bar reads at this size.
        int segs = 12;
        float sw = (x1 - x0) / segs;
        // Rounds to whole segments: 0.2 of 12 is 2.4, which shows 2 segments, and anything under
        // 1/24 shows none.
        int n = Math.round(Mth.clamp(f, 0f, 1f) * segs);
        for (int i = 0; i < n; i++) {
            c.rect(x0 + i * sw + 0.5f, y + 1.6f, x0 + (i + 1) * sw - 0.5f, y + 5.4f, colour, -0.3f);
        }
    }

    /** Autopilot readout and a radar, both in screen space. */
    private static void nav(SpaceshipEntity ship, Canvas c, Font font, float partial) {
        final float sc = 0.75f;
        float y = 3f;
        // The width long names are cut to, left of the radar.
        float textW = 52;

        if (ship.apPhase() != 0) {
            Autopilot.Phase ph = Autopilot.Phase.of(ship.apPhase());
            c.text(font, Component.translatable("hud.melmelix.ship.ap").getString(), 3, y, AMBER, sc);
            y += 8;
            // Width is given in font pixels before scaling, so the 52 canvas units are divided by
            // the text scale.
            c.text(font, font.plainSubstrByWidth(Component.translatable(ph.langKey()).getString(), (int) (textW / sc)),
                    3, y, WHITE_T, sc);
            y += 8;
            double d = ship.apPoint().distanceTo(ship.position());
            c.text(font, d >= 10_000 ? String.format("%.1f km", d / 1000) : Math.round(d) + " m",
                    3, y, CYAN, sc);
            y += 9;
        } else {
            c.text(font, Component.translatable("hud.melmelix.ship.manual").getString(), 3, y, LABEL, sc);
            y += 9;
        }
        // The pad, named; green in pad state 1, amber otherwise.
        if (ship.padState() != ShipLanding.PAD_NONE && y < c.h() - 14) {
            c.text(font, Component.translatable("hud.melmelix.ship.pad").getString(), 3, y, LABEL, sc);
            y += 8;
            c.text(font, font.plainSubstrByWidth(ShipLanding
                    .name(ship.padName()).getString(), (int) (textW / sc)), 3, y,
                    ship.padState() == ShipLanding.PAD_FREE ? GREEN : AMBER, sc);
        }

        // A radar: a square with you at the centre facing up, contacts as
        // dots by bearing.
        float r = Math.min(c.h(), 44) * 0.45f;
        float rx = 100 - r - 3, ry = c.h() * 0.5f;
        c.rect(rx - r, ry - r, rx + r, ry + r, 0xFF0A2420, -0.1f);
        c.rect(rx - r, ry - 0.3f, rx + r, ry + 0.3f, 0xFF1C5040, -0.2f);
        c.rect(rx - 0.3f, ry - r, rx + 0.3f, ry + r, 0xFF1C5040, -0.2f);
        double range = ship.inSpace() ? 192 : 96;
        float yaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot()) * Mth.DEG_TO_RAD;
        float cs = Mth.cos(yaw), sn = Mth.sin(yaw);
        int shown = 0;
        for (Entity e : radarContacts(ship, range)) {
            // At most 41 dots are drawn, since the test comes before each draw and shown starts at
            // 0.
            if (shown > 40) break;
            double dx = e.getX() - ship.getX(), dz = e.getZ() - ship.getZ();
            // Rotates the offset into the ship's frame by its yaw, giving forward and right
            // components; forward is drawn upward.
            float fwd = (float) (-dx * sn + dz * cs);
            float right = (float) (-dx * cs - dz * sn);
            float px = rx + right / (float) range * r;
            float py = ry - fwd / (float) range * r;
            // Contacts in the corners of the square that fall outside r - 1 are skipped; they are
            // not pinned to the edge.
            if (Math.abs(px - rx) > r - 1 || Math.abs(py - ry) > r - 1) continue;
            int col = e instanceof SpaceshipEntity ? CYAN
                    : e instanceof Player ? WHITE_T : RED;
            c.rect(px - 1.2f, py - 1.2f, px + 1.2f, py + 1.2f, col, -0.4f);
            shown++;
        }
        // Ourselves, at the middle, nose up.
        c.rect(rx - 1, ry - 1.5f, rx + 1, ry + 1.5f, GREEN, -0.4f);
    }

    /**
     * The entities the radar can draw. The area is queried again only when
     * the game time, the ship, the range or the level changed since the last
     * query; otherwise the stored ids are resolved to the live entities.
     */
    private static final IntArrayList RADAR_IDS = new IntArrayList();
    private static long radarTick = Long.MIN_VALUE;
    private static int radarShip = -1, radarLevel;
    private static double radarRange;

    private static List<Entity> radarContacts(SpaceshipEntity ship, double range) {
        Level level = ship.level();
        long tick = level.getGameTime();
        // The level is identified by identity hash only to tell whether it changed, not to look it
        // up.
        int levelId = System.identityHashCode(level);
        // A fresh query happens at most once per game tick. Frames within the same tick reuse the
        // stored ids but resolve them again, so dots still follow live positions.
        if (tick != radarTick || ship.getId() != radarShip
                || range != radarRange || levelId != radarLevel) {
            radarTick = tick;
            radarShip = ship.getId();
            radarRange = range;
            radarLevel = levelId;
            RADAR_IDS.clear();
            for (Entity e : level.getEntities(ship, ship.getBoundingBox().inflate(range))) {
                // Our own passengers are left off the radar.
                if (ship.hasPassenger(e)) continue;      // our own crew, not a contact
                // Only ships, hostile mobs and players count as contacts.
                if (e instanceof SpaceshipEntity || e instanceof Enemy
                        || e instanceof Player) RADAR_IDS.add(e.getId());
            }
        }
        // Current objects by the stored ids; ids whose entity is gone are
        // skipped.
        List<Entity> out = new ArrayList<>(RADAR_IDS.size());
        for (int i = 0; i < RADAR_IDS.size(); i++) {
            Entity e = level.getEntity(RADAR_IDS.getInt(i));
            if (e != null) out.add(e);
        }
        return out;
    }

    /**
     * The canvas width in panel pixels; the drawing code elsewhere also hard-codes 100.
     */
    private static final float CANVAS = 100f;
}

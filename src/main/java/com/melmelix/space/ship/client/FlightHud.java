/*
 * Draws the flight HUD each frame for a player riding a SpaceshipEntity: the heading tape, the
 * speed and boost dials, the radar with hull and shield rings, and, when CombatScope is tracking
 * this ship, the sector line, on-screen brackets, target panel, warnings and docking panel.
 * render() first copies the camera's position and axes and a focal length into instance fields,
 * and then calls the section methods in a fixed order. project(), world() and bracketSize() read
 * those fields; project() writes its answer into the shared `at` array, which is read before the
 * next call overwrites it. Sprites come from one texture and are tinted with colour() and reset
 * with white(). Glows and beams are built as coloured quads in the gui buffer and flushed straight
 * away.
 */
package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.adventure.AdDistress;
import com.melmelix.space.adventure.AdSites;
import com.melmelix.space.combat.Faction;
import com.melmelix.space.combat.HostileKind;
import com.melmelix.space.combat.HostileShipEntity;
import com.melmelix.space.combat.Sectors;
import com.melmelix.space.combat.ShipStats;
import com.melmelix.space.combat.SpaceCombat;
import com.melmelix.space.combat.SpaceTarget;
import com.melmelix.space.combat.client.CombatScope;
import com.melmelix.space.flight.Docking;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The flight HUD, drawn while riding a spaceship: heading tape, speed and boost
 * dials, the radar with its hull and shield rings, target and docking panels,
 * and the warning column.
 *
 * <p>Sprites are {u, v, width, height} on one texture sheet; the dials are
 * segments laid around a circle.
 */
public class FlightHud implements LayeredDraw.Layer {

    /**
     * The single sheet every sprite rectangle below is cut from; each blit passes one of the
     * arrays as u, v, width, height.
     */
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/gui/ship/flight_hud.png");

    /**
     * sprite() draws from the top-left corner, and spriteAt() centres the rectangle on a point by
     * offsetting half its width and height, using integer division (an 11x11 arrow is drawn from
     * -5, -5).
     */
    static final int[] ARROW = {128, 16, 11, 11};
    static final int[] BLIP_BIG = {142, 0, 7, 7};
    static final int[] BLIP_DOT = {96, 0, 5, 5};
    static final int[] BLIP_DOWN = {108, 0, 5, 5};
    static final int[] BLIP_MISSILE = {114, 0, 5, 5};
    static final int[] BLIP_POD = {128, 0, 5, 5};
    static final int[] BLIP_PORT = {120, 0, 7, 7};
    static final int[] BLIP_SITE = {134, 0, 7, 7};
    static final int[] BLIP_UP = {102, 0, 5, 5};
    static final int[] CARET = {142, 16, 9, 6};
    static final int[] CORNER = {88, 16, 9, 9};
    static final int[] ICON_BOOST = {68, 132, 9, 9};
    static final int[] ICON_CHITAURI = {28, 132, 12, 12};
    static final int[] ICON_DOCK = {100, 132, 11, 11};
    static final int[] ICON_FLARE = {80, 132, 7, 9};
    static final int[] ICON_HULL = {56, 132, 9, 9};
    static final int[] ICON_KREE = {14, 132, 12, 12};
    static final int[] ICON_MISSILE = {90, 132, 5, 9};
    static final int[] ICON_PIRATE = {0, 132, 12, 12};
    static final int[] ICON_SHIELD = {44, 132, 9, 9};
    static final int[] LEAD = {100, 16, 11, 11};
    static final int[] LEVER = {154, 16, 9, 5};
    static final int[] LOCK = {112, 16, 13, 13};
    static final int[] PANEL = {0, 104, 24, 24};
    static final int[] PLATE = {32, 104, 96, 15};
    static final int[] RADAR = {0, 0, 84, 84};
    static final int[] SEG = {88, 0, 6, 8};
    static final int[] SWEEP = {0, 150, 42, 42};
    static final int[] TAPE = {0, 88, 60, 9};

    /** The beam's rate, degrees per game tick - it is timed against this. */
    private static final float SWEEP_RATE = 5f;

    /**
     * All of these are opaque ARGB except RED, which has no alpha byte and is only passed through
     * argb() or softDot/softRing, where an alpha is supplied. The rest go to drawString, colour()
     * or ring tints.
     */
    private static final int RED = 0xFF4A3A, RED_TEXT = 0xFFFF7A6A, LABEL = 0xFF8FA8C4,
            VALUE = 0xFFBFF4FF, CYAN = 0xFF5FD8FF, WARN = 0xFFFF5A48, AMBER = 0xFFFFC860,
            GREEN = 0xFF8FE0A0, SHIELD = 0xFF6AB8FF, DIM = 0xFF1C3448, GOLD = 0xFFFFD86A,
            SWEET = 0xFF2F8F78;

    /**
     * Camera snapshot, refreshed at the top of each render and read by project(): camF points
     * forward, camU up and camL left, all taken from the Camera.
     */
    private Vec3 camPos = Vec3.ZERO;
    private final Vector3f camF = new Vector3f(), camU = new Vector3f(), camL = new Vector3f();
    /**
     * Screen distance in pixels that one unit of lateral offset at depth 1 projects to: half the
     * screen height over the tangent of half the field of view. For ch = 480 and fov 70, this is
     * 240 / tan 35 ≈ 343.
     */
    private double focal;
    /**
     * Output of project(): at[2] always holds the depth along the camera's forward axis. On
     * success at[0..1] hold the screen position; otherwise they hold a unit direction for an edge
     * arrow.
     */
    private final float[] at = new float[3];

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        Player player = mc.player;
        // No HUD without a player or level, while the GUI is hidden, or unless the player's
        // vehicle is a spaceship.
        if (player == null || mc.options.hideGui || mc.level == null) return;
        if (!(player.getVehicle() instanceof SpaceshipEntity ship)) return;

        // Fraction of the way to the next tick, used to interpolate positions and rotations so the
        // HUD moves smoothly between ticks.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        // Only the controlling passenger gets the gauges, target panel and docking panel; other
        // riders see the tape, the radar and the scoped overlays.
        boolean pilot = ship.getControllingPassenger() == player;
        var font = mc.font;
        int cw = g.guiWidth(), ch = g.guiHeight();

        // The same camera the world was drawn from.
        Camera cam = mc.gameRenderer.getMainCamera();
        // The camera must be captured before world() projects anything, since project() reads
        // these fields.
        camPos = cam.getPosition();
        camF.set(cam.getLookVector());
        camU.set(cam.getUpVector());
        camL.set(cam.getLeftVector());
        // The FOV comes from ShipControls for this partial tick. It is clamped to 10..170 degrees
        // so the tangent stays positive and finite.
        double fov = ShipControls.fov(mc.options.fov().get(), partial);
        focal = ch * 0.5 / Math.tan(Math.toRadians(Mth.clamp(fov, 10, 170) * 0.5));

        // The contact lists, port, sector and warning data in CombatScope are only drawn when they
        // belong to this ship.
        boolean scoped = CombatScope.ship == ship;
        // Outside the space dimension the distress list is cleared every frame; distressTape also
        // refuses to draw outside it.
        if (mc.level.dimension() != SpaceSystem.SPACE) AdDistress.clear();

        // Later sections paint over earlier ones: the tape, sector line and world brackets first,
        // then the dials around the centre, the radar at the bottom right, and the panels and
        // warnings last.
        tape(g, font, ship, partial, cw);
        if (scoped) {
            sector(g, font, cw);
            world(g, font, mc, ship, pilot, partial, cw, ch);
        }
        if (pilot) gauges(g, font, ship, partial, cw, ch);
        radar(g, font, mc, ship, partial, cw, ch, scoped);
        if (scoped) {
            if (pilot) targetPanel(g, font, ship, partial, cw);
            warnings(g, font, ship, cw, ch);
            if (pilot) docking(g, font, ship, partial);
        }
    }

    // --- drawing ---------------------------------------------------------

    private static void colour(GuiGraphics g, int argb) {
        // Splits ARGB into the four float factors setColor multiplies later blits by. The alpha
        // uses >>> because values with the top bit set are negative ints and >> would sign-extend.
        g.setColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    }

    /**
     * Every tinted draw ends with this so text and later blits are not left tinted.
     */
    private static void white(GuiGraphics g) { g.setColor(1, 1, 1, 1); }

    private static void sprite(GuiGraphics g, int[] s, int x, int y, int argb) {
        colour(g, argb);
        g.blit(TEX, x, y, s[0], s[1], s[2], s[3]);
        white(g);
    }

    /**
     * Translates to the point and then rotates, so the sprite spins about its own centre. A zero
     * angle skips the rotation.
     */
    private static void spriteAt(GuiGraphics g, int[] s, float cx, float cy, float deg, int argb) {
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        if (deg != 0) g.pose().mulPose(Axis.ZP.rotationDegrees(deg));
        colour(g, argb);
        g.blit(TEX, -s[2] / 2, -s[3] / 2, s[0], s[1], s[2], s[3]);
        white(g);
        g.pose().popPose();
    }

    /** A panel: nine slices, so the corners keep their shape at any size. */
    private static void pane(GuiGraphics g, int x, int y, int w, int h) {
        // Nine-slice with 5-pixel corners taken from the 24-pixel PANEL, so mid = 14. Edges and
        // centre are tiled in 14-pixel strips, and the last strip is cut short by Math.min. For w
        // = 184 the top edge runs i = 5, 19, ... 173, and the last piece is 179 - 173 = 6 pixels
        // wide. Widths or heights under 10 make the corners overlap.
        int c = 5, u = PANEL[0], v = PANEL[1], s = PANEL[2], mid = s - 2 * c;
        g.blit(TEX, x, y, u, v, c, c);
        g.blit(TEX, x + w - c, y, u + s - c, v, c, c);
        g.blit(TEX, x, y + h - c, u, v + s - c, c, c);
        g.blit(TEX, x + w - c, y + h - c, u + s - c, v + s - c, c, c);
        for (int i = c; i < w - c; i += mid) {
            int n = Math.min(mid, w - c - i);
            g.blit(TEX, x + i, y, u + c, v, n, c);
            g.blit(TEX, x + i, y + h - c, u + c, v + s - c, n, c);
        }
        for (int j = c; j < h - c; j += mid) {
            int m = Math.min(mid, h - c - j);
            g.blit(TEX, x, y + j, u, v + c, c, m);
            g.blit(TEX, x + w - c, y + j, u + s - c, v + c, c, m);
            for (int i = c; i < w - c; i += mid) {
                g.blit(TEX, x + i, y + j, u + c, v + c, Math.min(mid, w - c - i), m);
            }
        }
    }

    /**
     * place is the segment's centre as a fraction 0..1 along the arc; lit says whether it falls
     * within the fill fraction.
     */
    private interface Tint { int of(float place, boolean lit); }

    /**
     * A dial: {@code n} segments along an arc from {@code from} to {@code to}
     * degrees. Segments up to {@code frac} are lit; {@code tint} decides each
     * one's colour.
     */
    private static void ring(GuiGraphics g, float cx, float cy, float radius,
                             float from, float to, int n, float frac, Tint tint) {
        for (int i = 0; i < n; i++) {
            // Segment centres sit at (i + 0.5) / n; for n = 18 the first is 0.028 and the last
            // 0.972. The tiny epsilon lets a fill that lands exactly on a centre light it despite
            // float rounding.
            float place = (i + 0.5f) / n;
            boolean lit = place <= frac + 0.0001f;
            float a = Mth.lerp(place, from, to);
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0);
            // Angles count clockwise from straight up in the y-down GUI space, so 90 is right and
            // 270 is left; place 0 sits at `from` and place 1 at `to`.
            g.pose().mulPose(Axis.ZP.rotationDegrees(a));
            colour(g, tint.of(place, lit));
            // The segment is drawn above the rotated origin, so its inner edge sits at `radius`
            // and it extends SEG[3] pixels outward.
            g.blit(TEX, -SEG[2] / 2, Math.round(-radius) - SEG[3], SEG[0], SEG[1], SEG[2], SEG[3]);
            g.pose().popPose();
        }
        white(g);
    }

    private static void bar(GuiGraphics g, int x, int y, int w, float f, int colour) {
        // A 5-pixel track with a darker top row, with the fill inset one pixel on each side. f is
        // clamped so out-of-range values cannot overrun the track, and a zero fill draws nothing.
        g.fill(x, y, x + w, y + 5, 0xFF07121E);
        g.fill(x, y, x + w, y + 1, 0xFF16324A);
        int fill = Math.round(Mth.clamp(f, 0, 1) * (w - 2));
        if (fill > 0) {
            g.fill(x + 1, y + 1, x + 1 + fill, y + 4, colour);
            g.fill(x + 1, y + 1, x + 1 + fill, y + 2, 0x50FFFFFF);
        }
    }

    private static String range(double d) {
        // At 10 km and above, one decimal in kilometres; from 1 to 10 km, two decimals; below
        // that, whole metres. For example 12345 gives "12.3 km", 2500 gives "2.50 km" and 843.6
        // gives "844 m". String.format uses the default locale's decimal mark.
        return d >= 10_000 ? String.format("%.1f km", d / 1000)
                : d >= 1000 ? String.format("%.2f km", d / 1000)
                : Math.round(d) + " m";
    }

    // --- projection ------------------------------------------------------

    /**
     * World to screen. False means off screen; {@code at[0..1]} then holds a
     * unit direction towards it instead, for an arrow at the rim.
     */
    private boolean project(Vec3 world, int cw, int ch) {
        double dx = world.x - camPos.x, dy = world.y - camPos.y, dz = world.z - camPos.z;
        // The offset from the camera is expressed in camera axes: z is depth along forward, x is
        // the component to the left and y the component upward.
        double z = dx * camF.x + dy * camF.y + dz * camF.z;
        double x = dx * camL.x + dy * camL.y + dz * camL.z;
        double y = dx * camU.x + dy * camU.y + dz * camU.z;
        at[2] = (float) z;
        // Points less than 0.1 ahead are not divided through, since a near-zero or negative depth
        // would blow up or mirror the position.
        if (z > 0.1) {
            // Left and up are subtracted because screen x grows to the right and screen y
            // downward. With cw = 640, a point 1 unit left at depth 10 and focal 343 lands at sx =
            // 320 - 34.3 = 285.7.
            float sx = (float) (cw * 0.5 - x / z * focal);
            float sy = (float) (ch * 0.5 - y / z * focal);
            // An 8-pixel margin counts points hugging the edge as off screen, so they get a rim
            // arrow instead.
            if (sx > 8 && sx < cw - 8 && sy > 8 && sy < ch - 8) {
                at[0] = sx;
                at[1] = sy;
                return true;
            }
        }
        // Off-screen direction from the lateral components, flipped into screen axes. A point
        // exactly on the axis, with no sideways offset, points straight down as (0, 1).
        double l = Math.sqrt(x * x + y * y);
        at[0] = l < 1e-6 ? 0 : (float) (-x / l);
        at[1] = l < 1e-6 ? 1 : (float) (-y / l);
        return false;
    }

    private static Vec3 centre(Entity e, float partial) {
        // Bounding-box centre at the interpolated position; brackets, aiming and closing speed use
        // it instead of the feet.
        return e.getPosition(partial).add(0, e.getBbHeight() * 0.5, 0);
    }

    private static Vec3 motion(Entity e) {
        // Displacement over the last tick, not interpolated; callers multiply by 20 to get
        // per-second figures.
        return new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
    }

    // --- tape + sector ---------------------------------------------------

    private void tape(GuiGraphics g, Font font, SpaceshipEntity ship, float partial, int cw) {
        // rotLerp interpolates across the ±180 wrap. Minecraft yaw 180 faces north, so adding 180
        // gives a compass heading with 0 = north and 90 = east.
        float yaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
        float heading = Mth.positiveModulo(yaw + 180f, 360f);
        // Negated because Minecraft pitch is positive looking down; the readout shows nose-up as
        // positive.
        float pitch = -Mth.lerp(partial, ship.xRotO, ship.getXRot());

        // The 184x22 pane is centred; the inner 172-pixel strip starts 6 pixels inside it.
        pane(g, cw / 2 - 92, 4, 184, 22);
        int in = cw / 2 - 86, inW = 172;
        // The scissor clips ticks and labels that scroll past the inner strip.
        g.enableScissor(in, 6, in + inW, 4 + 22 - 2);

        // Thirty-degree ticks, the cardinals named. The tape scrolls under a
        // fixed caret, so it reads like a compass.
        float left = heading - inW / 4f;
        // The tape shows 2 pixels per degree, so the strip spans 86° and `left` is the heading
        // minus 43. first rounds down to a multiple of 30. For heading 10, left = -33 and first =
        // -60; ticks go at -60, -30, 0, 30 and 60 (while d < 83), at offsets -54, 6, 66, 126 and
        // 186 pixels. The scissor trims the ones outside.
        int first = Mth.floor(left / 30) * 30;
        colour(g, 0xFF7FC8E8);
        for (int d = first; d < left + inW / 2f + 30; d += 30) {
            g.blit(TEX, in + Math.round((d - left) * 2f), 15,
                    TAPE[0], TAPE[1], TAPE[2], TAPE[3]);
        }
        white(g);
        for (int d = first; d < left + inW / 2f + 30; d += 30) {
            // positiveModulo turns negative tick degrees into 0..359, so -30 is labelled as 330.
            int deg = Mth.positiveModulo(d, 360);
            String s = switch (deg) {
                case 0 -> "N";
                case 90 -> "E";
                case 180 -> "S";
                case 270 -> "W";
                // Other ticks show tens of degrees as two digits, so 30 reads "03" and 120 reads
                // "12".
                default -> String.format("%02d", deg / 10);
            };
            int lx = in + Math.round((d - left) * 2f) - font.width(s) / 2;
            g.drawString(font, s, lx, 7, deg % 90 == 0 ? VALUE : LABEL, false);
        }
        g.disableScissor();
        // The caret stays fixed at the centre while the tape scrolls beneath it.
        sprite(g, CARET, cw / 2 - CARET[2] / 2, 4 + 22 - 3, CYAN);

        // The % 360 turns a heading that rounds up to 360 (such as 359.6) into "000".
        String hd = String.format("%03d", Math.round(heading) % 360);
        g.drawString(font, hd, cw / 2 - font.width(hd) / 2, 31, VALUE, false);
        // Distress marks are drawn after the scissor is released. They receive the heading text
        // width so their range labels can avoid it.
        distressTape(g, font, ship, partial, heading, cw, cw / 2 - 92, 4, 184, 22,
                in, inW, font.width(hd));

        // A plus sign only from 0.5 up, so a pitch that rounds to 0 shows no sign; negative values
        // carry their own minus. Beyond 60° either way the readout turns amber.
        String pt = (pitch >= 0.5f ? "+" : "") + Math.round(pitch);
        g.drawString(font, pt, cw / 2 + 96, 11, Math.abs(pitch) > 60 ? AMBER : LABEL, false);
    }

    private void sector(GuiGraphics g, Font font, int cw) {
        Component line;
        int colour;
        // In harbour the line is green. Otherwise a positive threat names the faction and threat
        // level, turning WARN at 2.3 and above. With neither, nothing is drawn.
        if (CombatScope.harbour) {
            line = Component.translatable("hud.melmelix.flight.harbour");
            colour = GREEN;
        } else if (CombatScope.threat > 0) {
            line = Component.translatable("hud.melmelix.flight.sector",
                    Component.translatable(CombatScope.faction.langKey()),
                    Component.translatable(Sectors.threatKey(CombatScope.threat)));
            colour = CombatScope.threat >= 2.3f ? WARN : AMBER;
        } else {
            return;
        }
        g.drawString(font, line, cw / 2 - font.width(line) / 2, 44, colour, false);
    }

    // --- the circle ------------------------------------------------------

    private void gauges(GuiGraphics g, Font font, SpaceshipEntity ship, float partial, int cw, int ch) {
        float cx = cw / 2f, cy = ch / 2f;
        boolean space = ship.inSpace();
        // The dial spans the larger of plain top speed and boost top speed for the current medium,
        // space or air.
        final double fTop = space ? ShipStats.spaceMax(ship) : ShipStats.airMax(ship);
        double top = Math.max(fTop,
                space ? ShipStats.spaceBoostMax(ship) : ShipStats.airBoostMax(ship));
        double speed = ship.velocity().length();
        // The dial spans up to boost speed; past the plain top speed it fills
        // in amber.
        float plain = top <= 0 ? 1 : (float) (fTop / top);
        float frac = top <= 0 ? 0 : (float) Mth.clamp(speed / top, 0, 1);

        // The sweet band: 35-65% of plain top speed, marked in space only.
        float lo = 0.35f * plain, hi = 0.65f * plain;
        boolean ap = ship.apPhase() != 0;
        // Eighteen segments on radius 54 from 232° to 308°, filling upward along the left side.
        // Unlit, the sweet band stays a dim green and the boost-only range a dark brown.
        ring(g, cx, cy, 54, 232, 308, 18, frac, (place, lit) -> {
            boolean sweet = space && place >= lo && place <= hi;
            if (lit) return place > plain ? AMBER : sweet ? GREEN : CYAN;
            return sweet ? SWEET : place > plain ? 0xFF3A2C18 : DIM;
        });

        // The lever marks the throttle setting; it is hidden under autopilot.
        float lever = ship.throttle() * plain;
        float la = Mth.lerp(lever, 232, 308);
        if (!ap) {
            // The lever sits just past the segment tips, at radius + segment height + 6.
            double r = 54 + SEG[3] + 6;
            // sin for x and -cos for y give the same clockwise-from-up angle that ring() uses.
            // Rotating by la - 270 leaves the sprite upright at the dial's left, 270°, and tilts
            // it along the arc elsewhere.
            float lx = cx + (float) (Math.sin(Math.toRadians(la)) * r);
            float ly = cy - (float) (Math.cos(Math.toRadians(la)) * r);
            spriteAt(g, LEVER, lx, ly, la - 270, VALUE);
        }

        // Velocity length times 20 converts a per-tick length into the per-second figure labelled
        // m/s.
        String ms = "" + Math.round((float) speed * 20);
        int tx = Math.round(cx) - 96;
        g.drawString(font, ms, tx - font.width(ms), Math.round(cy) - 4, VALUE, false);
        g.drawString(font, "m/s", tx - font.width("m/s"), Math.round(cy) + 6, LABEL, false);
        Component thr = ap ? Component.translatable("hud.melmelix.flight.auto")
                : Component.translatable("hud.melmelix.flight.throttle",
                Math.round(ship.throttle() * 100));
        g.drawString(font, thr, tx - font.width(thr), Math.round(cy) + 34, ap ? AMBER : LABEL, false);

        // Sweet-speed hint, once turning is at its best for this speed.
        if (space && !ap && ship.turnForSpeed() >= 0.999f && speed > 0.2) {
            Component sw = Component.translatable("hud.melmelix.flight.sweet");
            g.drawString(font, sw, tx - font.width(sw), Math.round(cy) - 16, GREEN, false);
        }

        // Boost charge arc.
        float c = ShipControls.charge(partial);
        boolean blink = ship.tickCount / 5 % 2 == 0;
        int lit = ShipControls.locked ? blink ? WARN : 0xFF803020
                : ShipControls.active ? 0xFFFF9A40 : AMBER;
        ring(g, cx, cy, 54, 128, 52, 18, c,
                (place, on) -> on ? lit : 0xFF2A2418);
        int bx = Math.round(cx) + 88;
        sprite(g, ICON_BOOST, bx, Math.round(cy) - 5,
                ShipControls.active ? 0xFFFF9A40 : ShipControls.locked ? WARN : AMBER);
        // The flight-assist state sits under the boost icon and turns amber when assist is off.
        Component fa = Component.translatable(ShipControls.assist
                ? "hud.melmelix.ship.fa" : "hud.melmelix.ship.fa_off");
        g.drawString(font, fa, bx, Math.round(cy) + 34, ShipControls.assist ? LABEL : AMBER, false);

        if (SpaceCombat.crippled(ship)) {
            Component cr = Component.translatable("hud.melmelix.flight.crippled");
            g.drawString(font, cr, bx, Math.round(cy) - 16, WARN, false);
        }
    }

    // --- radar -----------------------------------------------------------

    private void radar(GuiGraphics g, Font font, Minecraft mc, SpaceshipEntity ship, float partial,
                       int cw, int ch, boolean scoped) {
        // The scope is centred 58 pixels from the right and 62 from the bottom. R = 34 is the
        // radius contacts are scaled to; the hull and shield rings sit outside it at 42.
        int rx = cw - 58, ry = ch - 62;
        float R = 34;
        g.blit(TEX, rx - RADAR[2] / 2, ry - RADAR[3] / 2, RADAR[0], RADAR[1], RADAR[2], RADAR[3]);

        // Scoped, the range comes from CombatScope; otherwise it is the ship's own radar range.
        double range = scoped ? CombatScope.range : ShipStats.radarRange(ship);
        // The beam angle is computed even when the sweep is not drawn, because the distress echoes
        // are timed against it.
        float lead = sweepAngle(ship, partial);

        if (!LowPerf.on()) sweep(g, rx, ry, R - 0.5f, lead);

        // Yaw 0 faces +Z, so forward is (-sin, cos) and starboard (-cos, -sin); at yaw 0 starboard
        // is -X.
        float yaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot()) * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);   // ship-forward, on the plane
        double sx = -Mth.cos(yaw), sz = -Mth.sin(yaw);  // its starboard

        Vec3 me = ship.getPosition(partial);
        // Blinking every 3 ticks is shared by the low-hull ring, missiles on us and empty shields.
        boolean blink = ship.tickCount / 3 % 2 == 0;

        if (scoped) {
            // Sites and the port are pinned to the rim when out of range; contacts beyond range
            // are dropped.
            for (AdSites.Site s : CombatScope.SITES) {
                blip(g, BLIP_SITE, rx, ry, R, s.x() - me.x, s.z() - me.z, fx, fz, sx, sz, range, true, 0xFF9AA8B8);
            }
            var port = CombatScope.port;
            if (port != null) blip(g, BLIP_PORT, rx, ry, R, port.at().x - me.x, port.at().z - me.z,
                    fx, fz, sx, sz, range, true, GREEN);

            for (var c : CombatScope.CONTACTS) {
                Entity e = c.entity();
                Vec3 p = e.getPosition(partial);
                double dx = p.x - me.x, dy = p.y - me.y, dz = p.z - me.z;
                switch (c.type()) {
                    case 0 -> { // hostile ship
                        var h = (HostileShipEntity) e;
                        // Beast and heavy roles always get the big blip. Other contacts show up or
                        // down arrows when more than 14 blocks above or below.
                        int[] s = h.kind().role == HostileKind.Role.BEAST || h.kind().role == HostileKind.Role.HEAVY
                                ? BLIP_BIG : dy > 14 ? BLIP_UP : dy < -14 ? BLIP_DOWN : BLIP_DOT;
                        // Dying ships are greyed out instead of showing their faction tint.
                        int col = h.dying() ? 0xFF707070 : h.kind().faction.tint;
                        blip(g, s, rx, ry, R, dx, dz, fx, fz, sx, sz, range, false, col);
                    }
                    case 1 -> {
                        blip(g, dy > 14 ? BLIP_UP : dy < -14 ? BLIP_DOWN : BLIP_DOT,
                                rx, ry, R, dx, dz, fx, fz, sx, sz, range, false, CYAN);
                    }
                    case 2 -> {
                        // A missile on us blinks by being skipped in the off phase; continue moves
                        // to the next contact.
                        if (c.onUs() && !blink) continue;
                        blip(g, BLIP_MISSILE, rx, ry, R, dx, dz, fx, fz, sx, sz, range, false,
                                c.onUs() ? WARN : 0xFFFFB0A0);
                    }
                    default -> blip(g, BLIP_POD, rx, ry, R, dx, dz, fx, fz, sx, sz, range, false, GOLD);
                }
            }
        }

        // Drawn after the contact blips so the echoes sit on top.
        distressBlips(g, me, rx, ry, R, fx, fz, sx, sz, range, lead);

        // --- ring + missiles ----------------------------------------------
        float hull = ShipStats.hullFraction(ship);
        // Below 30% the hull ring blinks red, below 60% it is amber, and otherwise green; it fills
        // 214° to 326° along the lower left.
        int hullCol = hull < 0.3f ? (blink ? WARN : 0xFFB03828) : hull < 0.6f ? AMBER : GREEN;
        ring(g, rx, ry, 42, 214, 326, 16, hull,
                (place, lit) -> lit ? hullCol : DIM);
        sprite(g, ICON_HULL, rx - 52, ry + 36, hullCol);
        String hp = Math.round(hull * 100) + "%";
        // The percentage is right-aligned just left of the hull icon.
        g.drawString(font, hp, rx - 54 - font.width(hp), ry + 37,
                hull < 0.3f ? WARN : VALUE, false);

        if (ship.maxShield() > 0) {
            float sf = ShipStats.shieldFraction(ship);
            // An empty shield is drawn as a full ring blinking red, so the whole arc flashes. A
            // recent shield flash blinks white; otherwise the ring is blue, filling 146° up to 34°
            // on the right.
            int col = sf <= 0 ? (blink ? WARN : 0xFF803020)
                    : ship.shieldFlash() > 0 && blink ? 0xFFFFFFFF : SHIELD;
            ring(g, rx, ry, 42, 146, 34, 16, sf <= 0 ? 1 : sf,
                    (place, lit) -> lit ? col : DIM);
            sprite(g, ICON_SHIELD, rx + 43, ry + 36, col);
        }

        // Scope range.
        String rl = range(range);
        // The scale label is centred above the scope.
        g.drawString(font, rl, rx - font.width(rl) / 2, ry - 54, LABEL, false);

        // --- ammunition ---------------------------------------------------
        int ix = rx - 50, iy = ry - 66;
        // The missile counter appears only for tiers with launchers and then pushes the flare
        // counter 44 pixels right.
        ShipTier.Weapons w = ShipStats.weapons(ship);
        if (w.missiles() > 0) {
            sprite(g, ICON_MISSILE, ix, iy, ship.missiles() > 0 ? 0xFFFF8060 : 0xFF5A2A22);
            g.drawString(font, ship.missiles() + "/" + w.missiles(), ix + 8, iy + 1, VALUE, false);
            ix += 44;
        }
        sprite(g, ICON_FLARE, ix, iy, ship.flares() > 0 ? GOLD : 0xFF5A4A22);
        g.drawString(font, Integer.toString(ship.flares()), ix + 10, iy + 1,
                ship.flares() > 0 ? VALUE : WARN, false);

        if (scoped && CombatScope.hostiles > 0) {
            // The hostile count goes at the scope's top right, right-aligned.
            String n = Integer.toString(CombatScope.hostiles);
            g.drawString(font, n, rx + 34 - font.width(n), ry - 54, WARN, false);
        }
    }

    /** Project one contact onto the disc: forward up, starboard right (dx, dz). */
    private static void blip(GuiGraphics g, int[] s, int rx, int ry, float R,
                             double dx, double dz, double fx, double fz, double sx, double sz,
                             double range, boolean pin, int colour) {
        // The offset is projected onto the ship's forward and starboard axes on the horizontal
        // plane, and range maps onto R. With range 500 and R 34, a contact 250 ahead and 100 to
        // starboard lands 6.8 right and 17 up. A pinned contact beyond range uses R / d, which
        // puts it on the rim.
        double ahead = dx * fx + dz * fz;
        double right = dx * sx + dz * sz;
        double d = Math.sqrt(ahead * ahead + right * right), k = R / range;
        if (d > range) {
            if (!pin) return;   // out of range and not pinned to the rim
            k = R / d;
        }
        spriteAt(g, s, rx + (float) (right * k), ry - (float) (ahead * k), 0, colour);
    }

    /** Scan heading (0 = forward, clockwise), SWEEP_RATE degrees per tick. */
    private static float sweepAngle(SpaceshipEntity ship, float partial) {
        // Adding partial keeps the beam smooth between ticks; at 5° per tick it turns once every
        // 72 ticks.
        return (ship.tickCount + partial) * SWEEP_RATE % 360;
    }

    private static int argb(int rgb, float a) {
        // Replaces the alpha byte, clamping first. argb(0x5FD8FF, 0.5f) rounds 127.5 to 128 and
        // gives 0x805FD8FF.
        return Math.round(Mth.clamp(a, 0, 1) * 255) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * A quad, its corners emitted in whichever order gives the same winding
     * regardless of how the given coordinates wind.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, int c0,
                             float x1, float y1, int c1, float x2, float y2, int c2,
                             float x3, float y3, int c3) {
        // Twice the signed area by the shoelace sum. Its sign shows which way the corners wind,
        // and the branch reverses the order for one sign, so every emitted quad winds the same
        // way.
        float area = x0 * y1 - x1 * y0 + x1 * y2 - x2 * y1
                + x2 * y3 - x3 * y2 + x3 * y0 - x0 * y3;
        if (area > 0) {
            vc.addVertex(m, x0, y0, 0).setColor(c0);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x1, y1, 0).setColor(c1);
        } else {
            vc.addVertex(m, x0, y0, 0).setColor(c0);
            vc.addVertex(m, x1, y1, 0).setColor(c1);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
        }
    }

    /** The beam itself: a bright bearing line over a trailing sector that fades
     *  to nothing. Plain coloured quads in the gui layer. */
    private static void sweep(GuiGraphics g, float cx, float cy, float R, float lead) {
        int rgb = 0x5FD8FF;
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();

        // Each step emits two quads: a wedge from the centre, whose first and last corners
        // coincide and so form a triangle, and a band from mid to the rim.
        int n = 28;                // angular steps - 3 degrees apart
        float tail = 84;           // trailing arc, degrees behind the line
        float mid = R * 0.58f;     // radius where the inner wedge meets the rim band
        for (int i = 0; i < n; i++) {
            float t0 = i / (float) n, t1 = (i + 1) / (float) n;
            // t = 0 is at the bearing line and t = 1 at the trail's end, 84° behind it.
            float a0 = (lead - tail * t0) * Mth.DEG_TO_RAD;
            float a1 = (lead - tail * t1) * Mth.DEG_TO_RAD;
            // Brightness falls off along the trail.
            float k0 = (float) Math.pow(1 - t0, 1.8);
            // The falloff is (1 - t)^1.8; halfway along the trail it is about 0.29.
            float k1 = (float) Math.pow(1 - t1, 1.8);
            float s0 = Mth.sin(a0), c0 = Mth.cos(a0), s1 = Mth.sin(a1), c1 = Mth.cos(a1);

            // wedge from the centre out to the mid radius
            quad(vc, m, cx, cy, argb(rgb, 0.04f * k0),
                    cx + s0 * mid, cy - c0 * mid, argb(rgb, 0.22f * k0),
                    cx + s1 * mid, cy - c1 * mid, argb(rgb, 0.22f * k1),
                    cx, cy, argb(rgb, 0.04f * k1));
            // the rim band, brightest at the edge
            quad(vc, m, cx + s0 * mid, cy - c0 * mid, argb(rgb, 0.22f * k0),
                    cx + s0 * R, cy - c0 * R, argb(rgb, 0.46f * k0),
                    cx + s1 * R, cy - c1 * R, argb(rgb, 0.46f * k1),
                    cx + s1 * mid, cy - c1 * mid, argb(rgb, 0.22f * k1));
        }

        // The bearing line: bright at the core, feathered out to the sides
        float a = lead * Mth.DEG_TO_RAD;
        // (dc, ds) scaled by hw is perpendicular to the line's direction (ds, -dc). Each side gets
        // a quad that fades from the core to nothing 1.4 pixels out.
        float ds = Mth.sin(a), dc = Mth.cos(a);
        float ex = cx + ds * R, ey = cy - dc * R;
        float hw = 1.4f;           // half-width, px
        float nx = dc * hw, ny = ds * hw;
        int core = argb(0xD8FAFF, 0.85f), coreIn = argb(0xD8FAFF, 0.25f), none = argb(0xD8FAFF, 0);
        for (int side = -1; side <= 1; side += 2) {
            quad(vc, m, cx, cy, coreIn,
                    cx + nx * side, cy + ny * side, none,
                    ex + nx * side, ey + ny * side, none,
                    ex, ey, core);
        }
        // The flush pushes the quads out now, so sprites and text drawn afterwards land on top of
        // the beam.
        g.flush();
    }

    // --- distress calls --------------------------------------------------

    /** A lit point: bright core dying to nothing at the rim. */
    private static void softDot(VertexConsumer vc, Matrix4f m, float x, float y,
                                float core, float r, int rgb, int hot, float a) {
        // Fourteen slices, each with three rings: hot core to the inner colour at `core`, a
        // 0.6-pixel band down to 38% alpha, and then a fade to zero at r.
        final int seg = 14;
        int cHot = argb(hot, a), cIn = argb(rgb, a), cGlow = argb(rgb, a * 0.38f), cOut = argb(rgb, 0f);
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float s0 = Mth.sin(a0), c0 = Mth.cos(a0), s1 = Mth.sin(a1), c1 = Mth.cos(a1);
            quad(vc, m, x, y, cHot, x + s0 * core, y - c0 * core, cIn, x + s1 * core, y - c1 * core, cIn, x, y, cHot);
            float rr = core + 0.6f;
            quad(vc, m, x + s0 * core, y - c0 * core, cIn, x + s0 * rr, y - c0 * rr, cGlow,
                    x + s1 * rr, y - c1 * rr, cGlow, x + s1 * core, y - c1 * core, cIn);
            quad(vc, m, x + s0 * rr, y - c0 * rr, cGlow, x + s0 * r, y - c0 * r, cOut,
                    x + s1 * r, y - c1 * r, cOut, x + s1 * rr, y - c1 * rr, cGlow);
        }
    }

    /** A ring that fades out on both sides - the echo's fresh ping. */
    private static void softRing(VertexConsumer vc, Matrix4f m, float x, float y,
                                 float r, float hw, int rgb, float a) {
        // Twenty slices of a band hw wide on each side of r, with the inner edge kept at or above
        // zero radius.
        final int seg = 20;
        int on = argb(rgb, a), off = argb(rgb, 0f);
        float ri = Math.max(0, r - hw), ro = r + hw;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            float s0 = Mth.sin(a0), c0 = Mth.cos(a0), s1 = Mth.sin(a1), c1 = Mth.cos(a1);
            quad(vc, m, x + s0 * ri, y - c0 * ri, off, x + s0 * r, y - c0 * r, on,
                    x + s1 * r, y - c1 * r, on, x + s1 * ri, y - c1 * ri, off);
            quad(vc, m, x + s0 * r, y - c0 * r, on, x + s0 * ro, y - c0 * ro, off,
                    x + s1 * ro, y - c1 * ro, off, x + s1 * r, y - c1 * r, on);
        }
    }

    /** Bearing (degrees clockwise from forward) and horizontal range of a call,
     *  on the ship's own plane. */
    private static void bearing(AdDistress.Heard h, Vec3 me,
                                double fx, double fz, double sx, double sz, double[] out) {
        double dx = h.x() - me.x, dz = h.z() - me.z;
        // The offset is rotated into the ship frame; atan2(right, ahead) measures clockwise from
        // forward, so a call 10 to starboard and 0 ahead is at 90°. The range ignores height.
        double ahead = dx * fx + dz * fz, right = dx * sx + dz * sz;
        out[0] = Mth.positiveModulo(Math.toDegrees(Math.atan2(right, ahead)), 360);
        out[1] = Math.sqrt(ahead * ahead + right * right);
    }

    /** Ticks since the beam last crossed the bearing. */
    private static float sinceSwept(float lead, double bearing) {
        // How far the beam has moved past the bearing, in ticks. With lead 100 and bearing 40 it
        // is 60 / 5 = 12 ticks; just after a crossing it is near 0, and just before one near 72.
        return (float) (Mth.positiveModulo(lead - bearing, 360) / SWEEP_RATE);
    }

    /** Distress calls as echoes on the scope, lit as the beam passes and fading
     *  over one turn. */
    private static void distressBlips(GuiGraphics g, Vec3 me, int rx, int ry, float R,
                                      double fx, double fz, double sx, double sz, double range, float lead) {
        List<AdDistress.Heard> calls = AdDistress.calls();
        if (calls.isEmpty()) return;
        // Wall-clock milliseconds, matched against since(); beam ages are turned into milliseconds
        // at 50 per tick.
        long now = System.currentTimeMillis();
        double[] b = new double[2];
        VertexConsumer vc = null;
        Matrix4f m = g.pose().last().pose();
        // One full turn of the beam at 5° per tick.
        float turn = 72;
        for (AdDistress.Heard h : calls) {
            bearing(h, me, fx, fz, sx, sz, b);
            float age = sinceSwept(lead, b[0]);
            // Not shown until the beam has passed the bearing since the call was heard.
            if (now - h.since() < age * 50f) continue;
            // Brightness starts at 1 at the crossing and falls linearly to 0 one turn later,
            // curved by the 1.25 power. Faint echoes under 0.02 are skipped.
            float life = 1 - age / turn;
            float a = (float) Math.pow(Mth.clamp(life, 0, 1), 1.25);
            if (a < 0.02f) continue;
            // The rim sits 3.5 pixels inside the scope so the glow stays within it; calls beyond
            // range are pinned there.
            float rim = R - 3.5f;
            float r = b[1] <= range ? (float) (b[1] / range) * rim : rim;
            float rad = (float) Math.toRadians(b[0]);
            float x = rx + Mth.sin(rad) * r;
            float y = ry - Mth.cos(rad) * r;
            // The buffer is fetched only once something is drawn, and the flush happens only in
            // that case.
            if (vc == null) vc = g.bufferSource().getBuffer(RenderType.gui());
            softDot(vc, m, x, y, 1.6f, 4.6f, RED, 0xFFC0B0, a);
            // For the first 16 ticks after a crossing, a ping ring grows from 2.5 to 9.5 pixels
            // and fades from 0.75 alpha.
            if (age < 16) {
                float p = age / 16;
                softRing(vc, m, x, y, 2.5f + p * 7, 1, RED, (1 - p) * 0.75f);
            }
        }
        if (vc != null) g.flush();
    }

    /**
     * Distress calls on the heading tape: a mark at each call's bearing, an
     * arrow at the tape's edge for calls beyond it, and the range beneath.
     */
    private void distressTape(GuiGraphics g, Font font, SpaceshipEntity ship, float partial,
                              float heading, int cw, int x, int y, int w, int h,
                              int in, int inW, int headingW) {
        List<AdDistress.Heard> calls = AdDistress.calls();
        var mc = Minecraft.getInstance();
        if (calls.isEmpty() || mc.level == null
                || mc.level.dimension() != SpaceSystem.SPACE) return;

        Vec3 me = ship.getPosition(partial);
        float lead = sweepAngle(ship, partial);

        // Each call's bearing against the heading; it pulses brighter just after
        // the beam crosses it.
        record Mark(float px, int edge, double dist, float a) {}
        var marks = new ArrayList<Mark>();
        for (var c : calls) {
            double dx = c.x() - me.x, dz = c.z() - me.z;
            // atan2(dx, -dz) gives 0 for north (-Z) and 90 for east (+X), matching the tape's
            // heading. The difference is wrapped to -180..180.
            float bearing = (float) Math.toDegrees(Math.atan2(dx, -dz));
            float delta = Mth.wrapDegrees(bearing - heading);
            float swept = sinceSwept(lead, Mth.positiveModulo(delta, 360f));
            // The pulse falls off over one 72-tick turn as a square, and then maps into 0.7..1, so
            // marks never drop below 70% brightness.
            float a = (float) Math.pow(Mth.clamp(1 - swept / 72, 0, 1), 2);
            // The mark uses the tape's 2 pixels per degree from the centre caret. Within 5 pixels
            // of either strip edge it counts as off the tape, -1 for left and 1 for right.
            float px = cw / 2f + delta * 2f;
            boolean offLeft = px < in + 5, offRight = px > in + inW - 5;
            marks.add(new Mark(px, offLeft ? -1 : offRight ? 1 : 0,
                    Math.sqrt(dx * dx + (c.y() - me.y) * (c.y() - me.y) + dz * dz),
                    0.7f + 0.3f * a));
        }

        // Nearest first. Inside the tape each call gets a fading stalk and a
        // pointer; beyond it, one arrow per side.
        marks.sort((p, q) -> Double.compare(p.dist(), q.dist()));
        var vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        int top = y + 3, foot = y + h - 3;
        boolean leftDone = false, rightDone = false;

        for (var k : marks) {
            if (k.edge() == 0) {
                float px = k.px();
                int hot = RED;
                // The stalk is two quads that fade sideways from the centre line and brighten
                // toward the foot.
                quad(vc, m, px - 1.6f, top, argb(hot, 0f),
                        px, top, argb(hot, 0.10f * k.a()),
                        px, foot, argb(hot, 0.42f * k.a()),
                        px - 1.6f, foot, argb(hot, 0f));
                quad(vc, m, px, top, argb(hot, 0.10f * k.a()),
                        px + 1.6f, top, argb(hot, 0f),
                        px + 1.6f, foot, argb(hot, 0f),
                        px, foot, argb(hot, 0.42f * k.a()));
                int tip = 0xFF8070;
                // Repeating the last corner turns this quad into a triangle: a pointer with its
                // tip 6 pixels above the foot.
                quad(vc, m, px, foot - 6, argb(tip, k.a()),
                        px + 4, foot + 0.5f, argb(hot, k.a()),
                        px - 4, foot + 0.5f, argb(hot, k.a()),
                        px - 4, foot + 0.5f, argb(hot, k.a()));
            } else if (k.edge() < 0 ? !leftDone : !rightDone) {
                // s is -1 or 1 and mirrors the chevron, so its point at ex faces the nearer edge.
                // Two quads form the upper and lower halves.
                float ex = k.edge() < 0 ? in + 2 : in + inW - 2, s = k.edge();
                float cy = y + h * 0.5f + 2;
                int col = RED;
                quad(vc, m, ex, cy, argb(col, k.a()),
                        ex - s * 5, cy - 5, argb(col, 0.15f * k.a()),
                        ex - s * 5, cy - 2.5f, argb(col, k.a()),
                        ex - s * 2.2f, cy, argb(col, k.a()));
                quad(vc, m, ex, cy, argb(col, k.a()),
                        ex - s * 2.2f, cy, argb(col, k.a()),
                        ex - s * 5, cy + 2.5f, argb(col, k.a()),
                        ex - s * 5, cy + 5, argb(col, 0.15f * k.a()));
                if (k.edge() < 0) leftDone = true;
                else rightDone = true;
            }
        }
        // The flush comes before the labels so the text draws over the quads.
        g.flush();

        // Ranges go under the tape, nearest first. A label that would overlap
        // the heading digits is moved beside them; one that would overlap an
        // earlier label is skipped.
        var slots = new ArrayList<int[]>();
        // The first slot reserves the heading digits plus 3 pixels on each side.
        slots.add(new int[]{cw / 2 - headingW / 2 - 3, cw / 2 + headingW / 2 + 3});
        int ly = y + h + 5;
        for (var k : marks) {
            String d = range(k.dist());
            int tw = font.width(d);
            // Off-tape labels are pinned to the pane's left or right edge; on-tape labels are
            // centred under their mark.
            int lx = k.edge() < 0 ? x : k.edge() > 0 ? x + w - tw : Math.round(k.px()) - tw / 2;
            if (k.edge() == 0 && lx < slots.get(0)[1] && lx + tw > slots.get(0)[0]) {
                // An on-tape label that hits the heading digits moves just beside them, on the
                // side its mark is on.
                lx = k.px() >= cw / 2f ? slots.get(0)[1] + 2 : slots.get(0)[0] - 2 - tw;
            }
            boolean free = true;
            // A label that overlaps any reserved slot is dropped. A kept label reserves its width
            // plus 3 pixels of padding.
            for (int[] s : slots) if (lx < s[1] && lx + tw > s[0]) { free = false; break; }
            if (free) {
                slots.add(new int[]{lx - 3, lx + tw + 3});
                g.drawString(font, d, lx, ly, argb(0xFF7A6A, k.a()), false);
            }
        }
    }

    private void warnings(GuiGraphics g, Font font, SpaceshipEntity ship, int cw, int ch) {
        // Plates stack upward from 92 pixels above centre, 19 pixels apart. A lock warning appears
        // only while no missile is inbound.
        int y = ch / 2 - 92;
        boolean blink = ship.tickCount / 4 % 2 == 0;

        if (CombatScope.inbound > 0) {
            Component t = Component.translatable("hud.melmelix.flight.missile",
                    range(CombatScope.inboundDist));
            plate(g, font, t, cw, y, blink ? WARN : 0xFFB03020);
            y -= 19;
            // Flare hint, for the pilot only.
            if (ship.flares() > 0 && ship.getControllingPassenger()
                    == Minecraft.getInstance().player) {
                // The hint names whatever key is bound to flares.
                Component fh = Component.translatable("hud.melmelix.flight.flare_hint",
                        SpaceshipClient.FLARE.getTranslatedKeyMessage());
                g.drawString(font, fh, cw / 2 - font.width(fh) / 2, ch / 2 - 74, GOLD, false);
            }
        }
        if (CombatScope.lockers > 0 && CombatScope.inbound == 0) {
            plate(g, font, Component.translatable("hud.melmelix.flight.lock_warning"),
                    cw, y, AMBER);
            y -= 19;
        }
        if (ship.maxShield() > 0 && ship.shield() <= 0 && CombatScope.hunters > 0) {
            plate(g, font, Component.translatable("hud.melmelix.flight.shields_down"),
                    cw, y, SHIELD);
            y -= 19;
        }
        if (SpaceCombat.crippled(ship)) {
            plate(g, font, Component.translatable("hud.melmelix.flight.hull_critical"),
                    cw, y, blink ? WARN : 0xFFB03020);
        }
    }

    /** A banner plate for the warning column, stretched to fit its text. */
    private static void plate(GuiGraphics g, Font font, Component text, int cw, int y, int colour) {
        // The plate is at least as wide as the sprite, or the text plus 44. The 22-pixel end caps
        // stay fixed and the middle is tiled in 52-pixel pieces. A 100-pixel text gives w = 144,
        // with middle tiles at 22 (52 wide) and 74 (cut to 48).
        int tw = font.width(text), w = Math.max(PLATE[2], tw + 44), x = cw / 2 - w / 2;
        colour(g, colour);
        int end = 22;
        g.blit(TEX, x, y, PLATE[0], PLATE[1], end, PLATE[3]);
        g.blit(TEX, x + w - end, y, PLATE[0] + PLATE[2] - end, PLATE[1], end, PLATE[3]);
        for (int i = end; i < w - end; i += PLATE[2] - 2 * end) {
            g.blit(TEX, x + i, y, PLATE[0] + end, PLATE[1],
                    Math.min(PLATE[2] - 2 * end, w - end - i), PLATE[3]);
        }
        white(g);
        // White text with a shadow, centred regardless of plate width.
        g.drawString(font, text, cw / 2 - tw / 2, y + 4, 0xFFFFFFFF, true);
    }

    // --- the sky ---------------------------------------------------------

    private void world(GuiGraphics g, Font font, Minecraft mc, SpaceshipEntity ship, boolean pilot,
                       float partial, int cw, int ch) {
        // Only the pilot has a target; for others the loop brackets every live hostile.
        Entity target = pilot ? ShipWeaponsClient.target() : null;

        for (var c : CombatScope.CONTACTS) {
            if (c.type() != 0 || c.entity() == target) continue;
            var h = (HostileShipEntity) c.entity();
            if (h.dying()) continue;
            int tint = h.kind().faction.tint;
            if (project(centre(h, partial), cw, ch)) {
                // Bracket alpha is 0xD0 for ships on us and 0x80 otherwise, scaled by 0.6 in
                // brackets() to 0x7C and 0x4C.
                int r = bracketSize(h, at[2]);
                // Hostiles that are on us get a stronger bracket.
                brackets(g, at[0], at[1], r, tint & 0x00FFFFFF
                        | (c.onUs() ? 0xD0000000 : 0x80000000), 0.6f);
            } else if (c.onUs()) {
                // Off screen, only those on us get an edge arrow.
                edgeArrow(g, at[0], at[1], cw, ch, tint);
            }
        }

        if (target != null) {
            Vec3 tc = centre(target, partial);
            boolean locked = ShipWeaponsClient.locked();
            float prog = ShipWeaponsClient.lockProgress(ship);
            boolean hostileTarget = target instanceof SpaceTarget;
            int col = locked ? WARN : hostileTarget
                    ? ((SpaceTarget) target).faction().tint : AMBER;

            // The target bracket starts up to 8 pixels wider and closes as the lock progresses: at
            // progress 0.5 it is 4 pixels wider, and once locked it is exact.
            if (project(tc, cw, ch)) {
                float tx = at[0], ty = at[1];
                int r = bracketSize(target, at[2]) + (locked ? 0 : Math.round((1 - prog) * 8));
                brackets(g, tx, ty, r, col, 1f);
                if (locked) spriteAt(g, LOCK, tx, ty, 0, WARN);
                // The distance label sits 4 pixels below the bracket, in the bracket's colour.
                String dt = range(Math.sqrt(target.distanceToSqr(ship)));
                g.drawString(font, dt, Math.round(tx) - font.width(dt) / 2, Math.round(ty) + r + 4, col, false);
            } else {
                edgeArrow(g, at[0], at[1], cw, ch, col);
            }

            var w = ShipStats.weapons(ship);
            if (w.guns() > 0 && w.boltSpeed() > 0) {
                // The aim point for bolts is computed from the ship's centre and velocity, the
                // target's centre and per-tick motion, and the bolt speed.
                Vec3 lead = SpaceshipEntity.leadPoint(centre(ship, partial), ship.velocity(),
                        tc, motion(target), w.boltSpeed());
                if (project(lead, cw, ch)) {
                    // Lit when the camera looks within the aim-assist cone of
                    // the lead point.
                    var eye = camPos;
                    var look = new Vec3(camF.x, camF.y, camF.z);
                    // The lead mark lights when the camera's look direction is within the larger
                    // of the aim-assist angle and 2.2° of the lead point, and the camera is not a
                    // mirrored third-person view.
                    boolean on = SpaceshipEntity.angle(look, lead.subtract(eye))
                            <= Math.max(w.aimAssist(), 2.2f)
                            && !mc.options.getCameraType().isMirrored();
                    spriteAt(g, LEAD, at[0], at[1], 0, on ? 0xFFFFFFFF : 0xC0FFC860);
                }
            }
        }

        // A station's dock mark, while it is more than 40 blocks ahead.
        var p = CombatScope.port;
        // The dock mark shows only for station ports, in space, when on screen and more than 40
        // blocks deep.
        if (p != null && ship.inSpace() && p.kind() == Docking.Kind.STATION
                && project(p.at(), cw, ch) && at[2] > 40) {
            spriteAt(g, ICON_DOCK, at[0], at[1], 0, 0xD08FE0A0);
        }
    }

    private int bracketSize(Entity e, float depth) {
        // World size is the larger bounding-box side times 0.7 plus 1, or a hostile's length times
        // 0.45 if that is larger. It is projected by depth (at least 1) and clamped to 7..46
        // pixels. Size 5 at depth 50 with focal 343 gives 34.
        double size = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.7 + 1;
        if (e instanceof HostileShipEntity h) size = Math.max(size, h.kind().length * 0.45);
        return (int) Mth.clamp(size / Math.max(1, depth) * focal, 7, 46);
    }

    /** Corner brackets: four rotations of one sprite. Weight scales alpha. */
    private static void brackets(GuiGraphics g, float x, float y, int r, int argb, float weight) {
        // The weight scales only the alpha byte; the colour bits pass through.
        int a = (int) ((argb >>> 24) * weight) << 24 | argb & 0xFFFFFF;
        for (int k = 0; k < 4; k++) {
            // k = 0..3 give the top-left, top-right, bottom-right and bottom-left corners, each
            // rotated a further 90° and set 3 pixels inside r.
            float sx = (k == 0 || k == 3) ? -1 : 1, sy = k < 2 ? -1 : 1;
            spriteAt(g, CORNER, x + sx * (r - 3), y + sy * (r - 3), k * 90, a);
        }
    }

    /** Off screen: a chevron on the rim pointing the way. */
    private static void edgeArrow(GuiGraphics g, float dx, float dy, int cw, int ch, int colour) {
        // The arrow is placed on a circle 26 pixels inside half the smaller screen side, along the
        // unit direction from project(). It is rotated so 0° points up, and its alpha is forced
        // opaque.
        float r = Math.min(cw, ch) * 0.5f - 26;
        float deg = (float) Math.toDegrees(Math.atan2(dx, -dy));
        spriteAt(g, ARROW, cw * 0.5f + dx * r, ch * 0.5f + dy * r, deg, colour | 0xFF000000);
    }

    // --- target plate + docking -----------------------------------------

    private void targetPanel(GuiGraphics g, Font font, SpaceshipEntity ship, float partial, int cw) {
        Entity t = ShipWeaponsClient.target();
        if (t == null) return;
        // A 132x50 panel at the top right, below the tape.
        int w = 132, h = 50, x = cw - w - 6, y = 30;
        pane(g, x, y, w, h);
        int tx = x + 7, ty = y + 6;

        int nameCol = VALUE;
        if (t instanceof SpaceTarget st) {
            Faction f = st.faction();
            sprite(g, f == Faction.PIRATE ? ICON_PIRATE : f == Faction.KREE ? ICON_KREE : ICON_CHITAURI,
                    tx, ty - 1, f.tint);
            tx += 15;
            nameCol = f.tint;
        }
        // The name is cut to the width left after the faction icon.
        g.drawString(font, font.plainSubstrByWidth(t.getName().getString(), x + w - 8 - tx), tx, ty + 1, nameCol, false);

        tx = x + 7;
        ty += 14;
        double dist = Math.sqrt(t.distanceToSqr(ship));
        // Closing speed along the line of sight.
        Vec3 rel = centre(t, partial).subtract(centre(ship, partial));
        // The relative velocity is taken along the line of sight and multiplied by 20. Positive
        // means closing; negative means opening and turns amber. Zero distance gives 0 instead of
        // dividing by a zero length.
        double closing = dist < 0.01 ? 0 : ship.velocity().subtract(motion(t))
                .dot(rel.scale(1 / rel.length())) * 20;
        g.drawString(font, range(dist), tx, ty, VALUE, false);
        String cs = (closing >= 0 ? "+" : "") + Math.round(closing) + " m/s";
        g.drawString(font, cs, x + w - 7 - font.width(cs), ty, closing >= 0 ? LABEL : AMBER, false);

        ty += 11;
        // -1 means no bar. A hostile's shield bar appears only when its kind has shields; other
        // living targets get a health bar only.
        float hull = -1, shield = -1;
        if (t instanceof SpaceTarget st) {
            hull = st.hullFraction();
            shield = t instanceof HostileShipEntity hs && hs.kind().shield > 0 ? st.shieldFraction() : -1;
        } else if (t instanceof SpaceshipEntity other) {
            hull = ShipStats.hullFraction(other);
            shield = other.maxShield() > 0 ? ShipStats.shieldFraction(other) : -1;
        } else if (t instanceof LivingEntity le) {
            hull = Mth.clamp(le.getHealth() / Math.max(1, le.getMaxHealth()), 0, 1);
        }
        if (hull >= 0) {
            sprite(g, ICON_HULL, tx, ty - 2, hull < 0.3f ? WARN : GREEN);
            // Without a shield bar, the hull bar takes the full row.
            int bw = shield >= 0 ? 44 : w - 26;
            bar(g, tx + 12, ty, bw, hull, hull < 0.3f ? WARN : GREEN);
            if (shield >= 0) {
                sprite(g, ICON_SHIELD, tx + 50 + 12, ty - 2, SHIELD);
                bar(g, tx + 62 + 12, ty, 44, shield, SHIELD);
            }
        }

        // Below the panel, a lock notice when locked; otherwise a progress bar while a lock builds
        // on a ship with launchers.
        if (ShipWeaponsClient.locked()) {
            Component lk = Component.translatable("hud.melmelix.ship.lock");
            g.drawString(font, lk, x + w / 2 - font.width(lk) / 2, y + h + 3, WARN, false);
        } else if (ShipStats.weapons(ship).missiles() > 0
                && ShipWeaponsClient.lockProgress(ship) > 0) {
            bar(g, x + 7, y + h + 3, w - 14, ShipWeaponsClient.lockProgress(ship), AMBER);
        }
    }

    private void docking(GuiGraphics g, Font font, SpaceshipEntity ship, float partial) {
        var p = CombatScope.port;
        if (p == null || !ship.inSpace()) return;
        Vec3 me = centre(ship, partial);
        double dist = Docking.distance(p, me);
        // A 168-pixel panel at the top left. It is taller for stations, to fit the approach-axis
        // line.
        int w = 168, h = p.kind() == Docking.Kind.STATION ? 46 : 35, x = 6, y = 30;
        pane(g, x, y, w, h);
        int tx = x + 7, ty = y + 6;

        sprite(g, ICON_DOCK, tx, ty - 2, GREEN);
        g.drawString(font, font.plainSubstrByWidth(p.name().getString(), w - 70), tx + 14, ty, VALUE, false);
        String d = range(dist);
        g.drawString(font, d, x + w - 7 - font.width(d), ty, VALUE, false);

        ty += 12;
        Vec3 to = p.at().subtract(me);
        double l = to.length();
        // Closing speed toward the port's point, per second; a zero distance gives 0.
        double closing = l < 0.01 ? 0 : ship.velocity().dot(to.scale(1 / l)) * 20;

        Component key = SpaceshipClient.LAND.getTranslatedKeyMessage();
        boolean ap = ship.apPhase() != 0;
        Component line = ap ? Component.translatable("hud.melmelix.flight.dock_cleared", key)
                : Component.translatable("hud.melmelix.flight.dock_request", key);
        // The request prompt alternates green and pale every 12 ticks. Under autopilot it shows
        // the cleared text in amber.
        g.drawString(font, font.plainSubstrByWidth(line.getString(), w - 14), tx, ty,
                ap ? AMBER : (ship.tickCount / 12 % 2 == 0 ? GREEN : VALUE), false);

        if (p.kind() == Docking.Kind.STATION) {
            ty += 12;
            // Angle off the station's approach axis.
            float off = l < 0.01 ? 0 : SpaceshipEntity.angle(p.out(), to.scale(-1));
            Component al = Component.translatable("hud.melmelix.flight.dock_axis",
                    Math.round(off));
            g.drawString(font, al, tx, ty, off < 12 ? GREEN : off < 40 ? AMBER : LABEL, false);
            String cs = (closing >= 0 ? "+" : "") + Math.round(closing) + " m/s";
            // Amber when within 150 blocks and closing faster than 60 m/s.
            g.drawString(font, cs, x + w - 7 - font.width(cs), ty,
                    dist < 150 && closing > 60 ? AMBER : LABEL, false);
        }
    }

}

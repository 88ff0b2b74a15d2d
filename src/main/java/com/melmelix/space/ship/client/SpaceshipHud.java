package com.melmelix.space.ship.client;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.NavClientState;
import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.fuel.client.NavKeys;
import com.melmelix.space.ship.ShipLanding;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The cockpit panel shown while riding a spaceship.
 *
 *  <p>Stacked at the bottom-left: identity, speed, altitude (or nearest body)
 *  and fuel are always there; ground distance, the pilot's gear row, the
 *  autopilot phase and the low-fuel beacon rows appear only when relevant.</p>
 *
 *  <p>For the pilot it also draws the landing/hangar prompt below the screen
 *  centre and, while the autopilot is off, a reticle marking the ship's nose.</p> */
public class SpaceshipHud implements LayeredDraw.Layer {
    private static final int BG     = 0x90081420;
    private static final int EDGE   = 0xFF2A6FB0;
    private static final int LABEL  = 0xFF8FA8C4;
    private static final int VALUE  = 0xFFBFF4FF;
    private static final int CYAN   = 0xFF5FD8FF;
    private static final int WARN   = 0xFFFF7050;
    private static final int BOOST  = 0xFFFFC860;
    private static final int FUEL   = 0xFFE0A040;
    private static final int SHIELD = 0xFF6AB8FF;

    private static final int W = 124;
    // Base panel height; each optional row adds 11px on top of it.
    private static final int H = 50;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Nothing is drawn when the player is absent or the interface is hidden, and the panel
        // only exists while the player rides a spaceship.
        if (player == null || mc.options.hideGui) return;
        if (!(player.getVehicle() instanceof SpaceshipEntity ship)) return;

        Font font = mc.font;
        // The partial tick smooths positions and angles between game ticks; the same value is
        // reused for the body lookup, the beacon range and the nose reticle.
        float partial = delta.getGameTimeDeltaPartialTick(false);

        // An autopilot phase of zero means the autopilot is off, which hides its row and lets the
        // nose reticle show.
        boolean ap = ship.apPhase() != 0;
        // The low-fuel rows need both the beacon flag and a low tank; together they add two rows,
        // 22px.
        boolean low = NavClientState.beaconOn && ShipFuel.isLow(ship);
        boolean pilot = ship.getControllingPassenger() == player;
        // The ground readout shows when the ground is within 64 m, or at any
        // range while a landing sequence is active. A craft in space has no
        // ground to measure, so the probe stays hidden there.
        double gnd = ship.inSpace() ? -1 : ShipLanding.groundDistance(ship, 64);
        // A negative distance means no reading, so the row stays hidden. While a landing sequence
        // runs the row shows even at 64 m or more and reads "---".
        boolean showGnd = gnd >= 0 && (gnd < 64 || ship.landingState() != 0);
        // Piloting adds the gear row and the landing hint line.
        int h = H + (pilot ? 11 : 0) + (ap ? 11 : 0)
                + (low ? 22 : 0)
                + 11 + (showGnd ? 11 : 0) + (pilot ? 11 : 0);

        if (pilot) landingPrompt(g, mc, ship);
        if (pilot && !ap) nose(g, mc, ship, partial);

        int x = 6;
        // The panel grows upwards from a fixed 6px bottom margin, so h must count every row drawn
        // below; a row added without adding to h would spill past the panel's bottom edge.
        int y = g.guiHeight() - h - 6;

        // panel
        g.fill(x, y, x + W, y + h, BG);
        g.fill(x, y, x + W, y + 1, EDGE);
        g.fill(x, y + h - 1, x + W, y + h, EDGE);
        g.fill(x, y, x + 1, y + h, EDGE);
        g.fill(x + W - 1, y, x + W, y + h, EDGE);

        int tx = x + 5;
        int ty = y + 4;

        // identity line: the ship's name and its rating
        Component shipName = ship.hasCustomName() ? ship.getCustomName()
                : Component.translatable(ship.tier().langKey());
        // The name is cut to leave 30px on the right for the rating tag.
        g.drawString(font, font.plainSubstrByWidth(shipName.getString(), W - 30),
                tx, ty, VALUE, false);
        String tag = "T" + ship.rating();
        g.drawString(font, tag, x + W - 5 - font.width(tag), ty, CYAN, false);
        ty += 11;

        // speed
        Vec3 v = ship.velocity();
        // velocity() is per tick; at 20 ticks a second, 0.5 blocks per tick reads as 10 m/s.
        int ms = Math.round((float) v.length() * 20f);
        g.drawString(font, Component.translatable("hud.melmelix.ship.speed"),
                tx, ty, LABEL, false);
        g.drawString(font, ms + " m/s", tx + 30, ty, VALUE, false);
        // boost flag (0x20) is shown only while bit 0x01 is also set
        int e = ship.engines();
        if ((e & 0x20) != 0 && (e & 1) != 0) {
            Component b = Component.translatable("hud.melmelix.ship.boost");
            g.drawString(font, b, x + W - 5 - font.width(b), ty, BOOST, false);
        }
        ty += 11;

        // altitude, or the nearest body's name and distance above its
        // atmosphere while in space
        if (ship.inSpace()) {
            double t = ship.level().getGameTime() + partial;
            Vec3 pos = ship.getPosition(partial);
            SpaceSystem.Body body = SpaceSystem.nearest(pos, t);
            // The distance is measured from the top of the body's atmosphere and floored at zero,
            // so it reads 0 m inside it.
            double d = Math.max(0,
                    pos.distanceTo(SpaceSystem.position(body, t)) - SpaceSystem.atmosphere(body));
            g.drawString(font, Component.translatable(body.langKey()), tx, ty, LABEL, false);
            // From 10,000 m the readout switches to kilometres with one decimal, so 12,345 m shows
            // as 12.3 km.
            String shown = d >= 10_000 ? String.format("%.1f km", d / 1000) : Math.round(d) + " m";
            g.drawString(font, shown, x + W - 5 - font.width(shown), ty, VALUE, false);
        } else {
            g.drawString(font, Component.translatable("hud.melmelix.ship.altitude"),
                    tx, ty, LABEL, false);
            g.drawString(font, Math.round(ship.getY()) + " m", tx + 30, ty, VALUE, false);
        }
        ty += 11;

        // ground distance, amber when under 5 m
        if (showGnd) {
            g.drawString(font, Component.translatable("hud.melmelix.ship.ground"),
                    tx, ty, LABEL, false);
            // This shows "---" only when the row is forced by a landing state while the ground is
            // 64 m or more away.
            String gs = gnd >= 64 ? "---" : String.format("%.1f m", gnd);
            g.drawString(font, gs, x + W - 5 - font.width(gs), ty,
                    gnd < 5 ? BOOST : VALUE, false);
            ty += 11;
        }

        // fuel. Oil drives read in litres, the others as a percentage; the
        // low-fuel warning always keys off the fraction.
        String fuelKey = switch (ship.fit().fuel()) {
            case BATTERY -> "hud.melmelix.ship.battery";
            case URU -> "hud.melmelix.ship.uru";
            default -> "hud.melmelix.ship.fuel";
        };
        g.drawString(font, Component.translatable(fuelKey), tx, ty, LABEL, false);
        float f = ShipFuel.fraction(ship);
        // The no-fuel text follows powered(), not the fraction, so a ship can show "no fuel" with
        // a non-zero bar.
        boolean empty = !ship.powered();
        // the bar blinks while under 20%
        boolean blink = (ship.tickCount / 8) % 2 == 0;
        // Below 20% the bar alternates between bright and dark red; the text turns WARN steadily.
        int fuelCol = f < 0.2f ? (blink ? WARN : 0xFF803020) : FUEL;
        bar(g, tx + 30, ty + 1, f, fuelCol);
        String pct = empty ? Component.translatable("hud.melmelix.ship.no_fuel").getString()
                : ship.fit().fuel() == ShipTier.Fuel.OIL
                ? ShipFuel.litres(ShipFuel.fuel(ship)) + " L"
                : Math.round(f * 100) + "%";
        g.drawString(font, pct, x + W - 5 - font.width(pct), ty,
                empty ? WARN : (f < 0.2f ? WARN : VALUE), false);
        // small marker before the bar when the ship has a reactor
        if (ship.reactor()) g.fill(tx + 26, ty + 2, tx + 28, ty + 6, CYAN);
        ty += 11;

        // --- piloting block ---
        // gear state, plus the landing state on the right when one is active
        if (pilot) {
            boolean down = ship.gearDown();
            g.drawString(font, Component.translatable("hud.melmelix.ship.gear"),
                    tx, ty, LABEL, false);
            Component gl = Component.translatable(down ? "hud.melmelix.ship.gear_dn"
                    : "hud.melmelix.ship.gear_up_short");
            g.drawString(font, gl, tx + 30, ty, down ? 0xFF8FE0A0 : FUEL, false);
            int ls = ship.landingState();
            if (ls != 0) {
                // A landing state of 1 reads as landing; any other non-zero state reads as the
                // beam label.
                Component lc = Component.translatable(ls == 1
                        ? "hud.melmelix.ship.landing_short"
                        : "hud.melmelix.ship.beam_short");
                g.drawString(font, lc, x + W - 5 - font.width(lc), ty, BOOST, false);
            }
            ty += 11;
        }

        // autopilot phase
        if (ap) {
            Autopilot.Phase phase = Autopilot.Phase.of(ship.apPhase());
            g.drawString(font, Component.translatable("hud.melmelix.ship.ap"),
                    tx, ty, BOOST, false);
            Component pc = Component.translatable(phase.langKey());
            g.drawString(font, pc, x + W - 5 - font.width(pc), ty, VALUE, false);
            ty += 11;
        }

        // low-fuel beacon lines
        if (low) {
            // The beacon text blinks on a 10-tick half period, slower than the 8-tick fuel bar.
            boolean beaconBlink = (ship.tickCount / 10) % 2 == 0;
            Component lf = Component.translatable("hud.melmelix.ship.low_fuel");
            g.drawString(font, lf, tx, ty, beaconBlink ? WARN : 0xFFB04030, false);
            if (NavClientState.beaconKnown) {
                // range and a heading arrow towards the beacon
                Vec3 to = NavClientState.beaconPos.subtract(ship.getPosition(partial));
                double d = to.length();
                String shown = d >= 10_000 ? String.format("%.1f km", d / 1000)
                        : Math.round(d) + " m";
                // The range text ends 12px short of the right edge to leave room for the arrow.
                g.drawString(font, shown, x + W - 5 - font.width(shown) - 12, ty, VALUE, false);

                // atan2(-x, z) gives a world yaw in the same convention as the entity's Y
                // rotation, so subtracting the ship's yaw leaves a bearing relative to the nose. A
                // bearing of 0 points the arrow up.
                float bearing = (float) Math.toDegrees(Math.atan2(-to.x, to.z))
                        - ship.getYRot();
                arrow(g, x + W - 10, ty + 3, bearing, VALUE);
            }
            ty += 11;
            Component name = NavClientState.beaconName;
            String ns = font.plainSubstrByWidth(name.getString(), W - 12);
            g.drawString(font, ns, tx, ty, LABEL, false);
            ty += 11;
        }

        // key hints, restated on the panel itself
        Component hint = Component.translatable("hud.melmelix.ship.nav_hint",
                NavKeys.NAV.getTranslatedKeyMessage());

        // This hint takes the row at ty. The pilot hint goes 11px below it without advancing ty,
        // and h already reserves both rows.
        g.drawString(font, hint, tx, ty, 0xFF5A7890, false);

        if (pilot) {
            Component lh = Component.translatable("hud.melmelix.ship.land_hint",
                    SpaceshipClient.GEAR.getTranslatedKeyMessage(),
                    SpaceshipClient.LAND.getTranslatedKeyMessage());
            // The pilot hint is cut 10px inside the panel width so it does not cross the right
            // edge.
            g.drawString(font, font.plainSubstrByWidth(lh.getString(), W - 10), tx, ty + 11, 0xFF5A7890, false);
        }
    }

    /** Draws a ring where the ship's nose points relative to the camera,
     *  hidden when that point is more than 70 degrees off the view. The ring
     *  brightens when the nose lines up with the camera within 1.5 degrees. */
    private static void nose(GuiGraphics g, Minecraft mc, SpaceshipEntity ship, float partial) {
        Camera cam = mc.gameRenderer.getMainCamera();
        // rotLerp interpolates yaw the short way around the wrap, while pitch never wraps and uses
        // a plain lerp.
        float targetYaw = Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
        float targetPitch = Mth.lerp(partial, ship.xRotO, ship.getXRot());
        float dYaw = Mth.wrapDegrees(targetYaw - cam.getYRot());
        float dPitch = targetPitch - cam.getXRot();
        // Offsets beyond 70 degrees are skipped; the tangent projection grows without bound near
        // 90 degrees.
        if (Math.abs(dYaw) > 70 || Math.abs(dPitch) > 70) return;
        float fov = mc.options.fov().get();
        // project the angular offset onto the screen using the vertical FOV
        double half = Math.toRadians(fov * 0.5);
        // This is the pixel distance per unit of tangent. At a 70-degree FOV and a 480px-tall GUI,
        // 240 / tan(35°) is about 343.
        double scale = g.guiHeight() * 0.5 / Math.tan(half);

        int cx = g.guiWidth() / 2 + (int) Math.round(Math.tan(Math.toRadians(dYaw)) * scale);
        // Both axes use the vertical scale, so the horizontal placement is exact only when pixels
        // are square.
        int cy = g.guiHeight() / 2 + (int) Math.round(Math.tan(Math.toRadians(dPitch)) * scale);

        // When the nose is aligned, the ring uses the lower alpha (0x70 against 0xC0).
        int col = Math.abs(dYaw) < 1.5f && Math.abs(dPitch) < 1.5f
                ? 0x705FD8FF : 0xC05FD8FF;

        // the ring: 16 single-pixel dots, 22.5° apart
        for (int i = 0; i < 16; i++) {
            float a = i * (float) (Math.PI * 2) / 16f;
            int px = cx + Math.round(Mth.cos(a) * 6);
            int py = cy + Math.round(Mth.sin(a) * 6);
            g.fill(px, py, px + 1, py + 1, col);
        }

        // short ticks left and right of the ring
        g.fill(cx - 9, cy, cx - 6, cy + 1, col);
        g.fill(cx + 7, cy, cx + 10, cy + 1, col);
    }

    /** Landing prompt below the screen centre: the pad landing in progress,
     *  the descent keys, the hangar corridor, or the pad offer, busy and
     *  too-small notices. Draws nothing when none applies. */
    private static void landingPrompt(GuiGraphics g, Minecraft mc, SpaceshipEntity ship) {
        Font font = mc.font;
        int colour = VALUE;
        Component key = SpaceshipClient.LAND.getTranslatedKeyMessage();
        Component line;
        int ls = ship.landingState();
        if (ls == 2 || ls == 3) {
            line = Component.translatable("hud.melmelix.ship.pad_landing",
                    ShipLanding.name(ship.padName()), key);
        }
        else if (ls == 1) {
            // the descent keys: jump, descend and the land key
            line = Component.translatable("hud.melmelix.ship.landing_keys",
                    mc.options.keyJump.getTranslatedKeyMessage(),
                    SpaceshipClient.DESCEND.getTranslatedKeyMessage(), key);
            colour = BOOST;
        }
        else if (HangarPrompt.line(ship) != null) {
            // line() is called twice, once to test and once to use, so it must give the same
            // answer on both calls within a frame.
            line = HangarPrompt.line(ship);
            // steady while pulling, blinking otherwise
            colour = HangarPrompt.pulling(ship) ? 0xFF8FE0FF : ship.tickCount / 10 % 2 == 0 ? 0xFF8FE0A0 : VALUE;
        }
        else if (ship.padState() == ShipLanding.PAD_FREE) {
            // pad offered: blinking prompt
            line = Component.translatable("hud.melmelix.ship.pad_request", key,
                    ShipLanding.name(ship.padName()));
            colour = (ship.tickCount / 10 % 2 == 0) ? 0xFF8FE0A0 : VALUE;
        }
        else if (ship.padState() == ShipLanding.PAD_BUSY) {
            line = Component.translatable("hud.melmelix.ship.pad_busy", ShipLanding.name(ship.padName()));
            colour = BOOST;
        }
        else if (ship.padState() == ShipLanding.PAD_SMALL) {
            line = Component.translatable("hud.melmelix.ship.pad_small", ShipLanding.name(ship.padName()));
            colour = BOOST;
        }
        else {
            return;
        }

        int w = font.width(line);
        int px = g.guiWidth() / 2 - w / 2;
        int py = g.guiHeight() / 2 + 22;
        // The backing box pads the text by 4px at the sides, 3px above and to 11px below the
        // baseline row.
        g.fill(px - 4, py - 3, px + w + 4, py + 11, BG);
        g.drawString(font, line, px, py, colour, false);
    }

    /** Small heading arrow, rotated by the relative bearing so it always reads
     *  "point this way". Dropped into the beacon row, right-aligned after the
     *  range. */
    private static void arrow(GuiGraphics g, int cx, int cy, float deg, int col) {
        float r = deg * ((float) Math.PI / 180f);
        float s = Mth.sin(r), c = Mth.cos(r);
        for (int dy = -5; dy <= 5; dy++) {
            for (int dx = -5; dx <= 5; dx++) {
                // Each pixel is rotated back into the arrow's own frame, where negative ly is the
                // tip. The head is a triangle from ly -4.6 to -0.4 that widens towards the shaft,
                // and the shaft runs from there to 4.2.
                float lx = dx * c + dy * s;      // rotate into heading space
                float ly = -dx * s + dy * c;
                boolean head = ly >= -4.6f && ly <= -0.4f
                        && Math.abs(lx) <= (ly + 4.6f) * 0.75f;
                boolean shaft = Math.abs(lx) <= 0.75f && ly > -0.4f && ly <= 4.2f;
                if (head || shaft) {
                    g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, col);
                }
            }
        }
    }

    /**
     * The bar is 56px wide with 14 segments of 3px on a 4px pitch; at f = 0.5 there are 7
     * segments. f is clamped, so out-of-range values cannot overdraw.
     */
    private static void bar(GuiGraphics g, int x, int y, float f, int col) {
        int len = 56;
        g.fill(x, y, x + len, y + 6, 0xFF0C1A28);
        int n = Math.round(Mth.clamp(f, 0, 1) * (len / 4));
        for (int i = 0; i < n; i++) {
            g.fill(x + 1 + i * 4, y + 1, x + 4 + i * 4, y + 5, col);
        }
    }
}

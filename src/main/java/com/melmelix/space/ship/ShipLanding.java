package com.melmelix.space.ship;

import com.melmelix.space.factory.HangarApproach;
import com.melmelix.space.flight.Docking;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.ship.interior.ShipCrew;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Landing modes, landing-pad approaches and the landing gear.
 *
 * <p>Landing states:</p>
 * <ul>
 *   <li>{@link #MODE} — precision-descent mode, switched off after a short time on the ground;</li>
 *   <li>{@link #PAD_APPROACH} — the autopilot is flying the ship to a reserved landing pad;</li>
 *   <li>{@link #PAD_BEAM} — the craft has stopped above the pad, lined up, and descends onto it;
 *       cancellable until it touches down.</li>
 * </ul>
 *
 * <p>Gear: deployed automatically when low and slow near the ground or while landing, stowed when
 * high or fast and always in space. Touching the ground at speed with the gear up scrapes the hull.</p>
 */
public final class ShipLanding {
    private ShipLanding() {}

    // ---- landing states ---------------------------------------------------------------------------

    public static final int NONE = 0;
    /** precision-descent mode */
    public static final int MODE = 1;
    /** autopilot flying to a reserved pad */
    public static final int PAD_APPROACH = 2;
    /** station-keeping above a reserved pad and descending the beam (cancellable) */
    public static final int PAD_BEAM = 3;

    // ---- pad view states --------------------------------------------------------------------------

    public static final int PAD_NONE = 0;
    public static final int PAD_FREE = 1;
    public static final int PAD_BUSY = 2;
    /** pad registered but this craft does not fit it */
    public static final int PAD_SMALL = 3;

    // ---- actions ----------------------------------------------------------------------------------

    public static final int GEAR = 0;
    public static final int LAND = 1;
    public static final int BOARD = 2;
    public static final int FLARE = 3;

    // ---- descent-mode trim rates, blocks/tick -----------------------------------------------------

    public static final double MODE_DRIFT = 0.35;
    public static final double MODE_TOUCH = 0.06;
    public static final double MODE_SINK = 0.35;
    public static final double MODE_CLIMB = 0.35;

    // ---- landing-pad approach ---------------------------------------------------------------------

    /** the pad scan radius */
    public static final double PAD_REACH = 112.0;
    /** how far above a pad the craft may be and still see it */
    public static final double PAD_ABOVE = 260.0;
    public static final double BEAM_APPROACH = 3.0;
    /** base descent speed on the beam */
    public static final double BEAM_DOWN = 0.14;

    /** minimum hover height above the pad's touchdown point, blocks */
    public static final double HOVER = 9.0;

    /** how far the autopilot looks for a pad to land on */
    public static final double AUTOPILOT_PAD_RANGE = 8000.0;

    // ---- runtime state ----------------------------------------------------------------------------

    public static final class State {
        /** target pad (server) */
        LandingPads.Pad pad;

        /** pad-landing tick counter */
        int ticks;

        /** ticks without progress (cancels a stuck approach, force-completes a stuck descent) */
        int stall;

        /** consecutive grounded ticks while in descent mode (completes after a short confirm) */
        int groundTicks;

        /** best progress measure seen so far on the approach leg */
        double best = Double.MAX_VALUE;

        /** the craft's yaw snapped to the cardinal at lock-on; beam phases hold it */
        float yaw;

        /** last auto-gear decision pushed to the shared flag (avoids flooding the synced data) */
        int lastAuto = -1;

        /** a ground-scrape was already triggered this contact */
        boolean scraped;
    }

    /** pad reservations: pad name → the reserving craft's UUID */
    private static final Map<String, UUID> CLAIMS = new ConcurrentHashMap<>();

    // ---- interaction wiring ------------------------------------------------------------------------

    public static void action(SpaceshipEntity ship, ServerPlayer pilot, int action) {
        // BOARD always ends here; LAND ends here only when the hangar pull is active and boarding
        // succeeds, otherwise it falls through to the normal landing logic.
        if (action == BOARD || (action == LAND && HangarApproach.pulling(ship))) {
            if (HangarApproach.board(ship, pilot) || action == BOARD) return;
        }

        if (action == GEAR) {
            // The gear toggles from its current position, but in space a request to deploy is
            // turned into stowed, so the gear can never be left down in vacuum.
            boolean down = !ship.gearDown();
            if (down && ship.inSpace()) down = false;   // the gear stows in vacuum
            ship.setGearDown(down);
            ship.level().playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                    ShipSounds.GEAR.get(), SoundSource.NEUTRAL, 0.9f, down ? 1.0f : 0.88f);
            pilot.displayClientMessage(Component.translatable(down
                    ? "hud.melmelix.ship.gear_down" : "hud.melmelix.ship.gear_up")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }

        int st = ship.landingState();

        // pressing again during a pad landing cancels it
        if (st == PAD_APPROACH || st == PAD_BEAM) {
            // A second LAND press during a pad landing only cancels it; it never starts precision
            // descent or searches for a new pad in the same press.
            cancel(ship, pilot, "message.melmelix.landing.cancelled");
            return;
        }

        // LAND targets a free pad in range
        if (ship.padState() == PAD_FREE && !ship.inSpace()) {
            LandingPads.Pad pad = LandingPads.byName(ship.padName());
            // The pad status comes from the periodic scan, so the pad is looked up again and its
            // dimension rechecked; a pad removed or left behind since the last scan is ignored
            // here.
            if (pad != null && pad.dimension().equals(ship.level().dimension())) {
                startPad(ship, pad, pilot);
                return;
            }
        }

        // A busy or too-small pad only produces a warning; the press continues below and still
        // toggles or engages precision descent.
        if (ship.padState() == PAD_BUSY || ship.padState() == PAD_SMALL) {
            pilot.displayClientMessage(Component.translatable(ship.padState() == PAD_BUSY
                    ? "message.melmelix.landing.pad_busy" : "message.melmelix.landing.pad_small")
                    .withStyle(ChatFormatting.GOLD), true);
        }

        // Pressing LAND while in precision descent switches it off, so the same key toggles the
        // mode.
        if (st == MODE) {
            ship.setLandingState(NONE);
            pilot.displayClientMessage(Component.translatable("hud.melmelix.ship.landing_off")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        if (ship.inSpace()) {
            // in space, landing means requesting docking; say so if that is not possible
            if (!Docking.request(ship, pilot)) {
                pilot.displayClientMessage(Component.translatable("message.melmelix.landing.no_ground")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }

        // ---- engage precision-descent mode ----
        if (Autopilot.engaged(ship)) Autopilot.disengage(ship);
        ship.setLandingState(MODE);
        ship.setGearDown(true);     // deploy now
        ship.playSound(SoundEvents.BEACON_POWER_SELECT, 0.7f, 1.4f);
        pilot.displayClientMessage(Component.translatable("hud.melmelix.ship.landing_on")
                .withStyle(ChatFormatting.AQUA), true);
    }

    /** autopilot use: fly to the nearest pad in this dimension within reach; {@code true} if flying */
    public static boolean autopilotPad(SpaceshipEntity ship, ServerPlayer pilot) {
        if (ship.landingState() == PAD_APPROACH || ship.landingState() == PAD_BEAM) return true;

        LandingPads.Pad best = null;
        // The search starts with the squared range, so only pads strictly closer than
        // AUTOPILOT_PAD_RANGE horizontally qualify; with 8000 that is 64,000,000.
        double bd = AUTOPILOT_PAD_RANGE * AUTOPILOT_PAD_RANGE;

        for (LandingPads.Pad p : LandingPads.in(ship.level().dimension())) {
            Vec3 c = p.touchdown();
            // Only horizontal squared distance is compared; height is ignored when choosing the
            // nearest pad.
            double d = (c.x - ship.getX()) * (c.x - ship.getX()) + (c.z - ship.getZ()) * (c.z - ship.getZ());

            if (d < bd && fits(ship, p) && !busy(ship, p)) {
                bd = d;
                best = p;
            }
        }

        if (best == null) return false;

        // Normal autopilot is switched off before pad guidance takes over, so the two cannot steer
        // at once.
        Autopilot.disengage(ship);
        startPad(ship, best, pilot);
        return true;
    }

    private static void startPad(SpaceshipEntity ship, LandingPads.Pad pad, ServerPlayer pilot) {
        if (Autopilot.engaged(ship)) Autopilot.disengage(ship);
        State s = ship.landing;
        s.pad = pad;
        s.ticks = 0;
        s.stall = 0;
        s.best = Double.MAX_VALUE;
        // The yaw is snapped to the nearest cardinal, e.g. 137° becomes round(1.52)*90 = 180°, and
        // −44° becomes 0°. The beam phases hold this heading.
        s.yaw = Math.round(Mth.wrapDegrees(ship.getYRot()) / 90.0f) * 90.0f;

        // The claim replaces any earlier entry for this pad name; busy() has already rejected pads
        // held by another live, landing craft.
        CLAIMS.put(pad.name(), ship.getUUID());
        ship.setLandingState(PAD_APPROACH);
        ship.setPad(pad.name(), PAD_FREE, pad.touchdown());

        ship.playSound(ShipSounds.DOCK_ENGAGE.get(), 1.0f, 1.05f);

        if (pilot != null) {
            pilot.displayClientMessage(Component.translatable(
                    "message.melmelix.landing.granted", name(pad)).withStyle(ChatFormatting.AQUA), true);
        }
    }

    /** cancels pad landing/approach: releases the claim and the autopilot guidance */
    private static void cancel(SpaceshipEntity ship, ServerPlayer pilot, String key) {
        State s = ship.landing;
        // The two-argument remove drops the claim only if this craft still holds it, so a claim
        // taken over by another craft is left in place.
        if (s.pad != null) CLAIMS.remove(s.pad.name(), ship.getUUID());
        s.pad = null;
        ship.setLandingState(NONE);

        // Only guidance is released; a normal autopilot engagement is left as it is.
        if (Autopilot.guided(ship)) Autopilot.release(ship);
        if (pilot != null && key != null) {
            pilot.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
        }
    }

    // ---- queries ----------------------------------------------------------------------------------

    public static Component name(LandingPads.Pad pad) {
        return name(pad.name());
    }

    public static Component name(String id) {
        String tidy = id.replace('_', ' ');
        // Underscores become spaces and the first letter is capitalised; this is only the fallback
        // text used when no translation exists. An empty id stays empty.
        tidy = tidy.isEmpty() ? tidy : Character.toUpperCase(tidy.charAt(0)) + tidy.substring(1);
        return Component.translatableWithFallback("pad.melmelix." + id, tidy);
    }

    /** whether the craft fits the pad */
    public static boolean fits(SpaceshipEntity ship, LandingPads.Pad pad) {
        // The pad fits when its radius plus 2 blocks covers 27% of the craft's size-vector length;
        // e.g. a size length of 30 needs a radius of at least 6.1.
        return pad.radius() + 2.0 >= ship.tier().size().length() * 0.27;
    }

    private static boolean busy(SpaceshipEntity ship, LandingPads.Pad pad) {
        UUID claim = CLAIMS.get(pad.name());

        // A claim by this same craft never counts as busy, so a craft can re-target its own pad.
        if (claim != null && !claim.equals(ship.getUUID())) {
            if (ship.level() instanceof ServerLevel sl
                    && sl.getEntity(claim) instanceof SpaceshipEntity o
                    && o.isAlive() && (o.landingState() == PAD_APPROACH || o.landingState() == PAD_BEAM)) {
                return true;
            }

            // The claim is dropped when its holder is gone, dead, or no longer pad-landing, so a
            // crashed or despawned craft cannot lock a pad forever.
            CLAIMS.remove(pad.name(), claim);      // the claim is stale: release
        }

        // any other craft near the touchdown point blocks the pad
        Vec3 c = pad.touchdown();
        // The occupancy box is at least 2 blocks wide either side, and extends from 2 blocks below
        // to 6 blocks above the touchdown point.
        double r = Math.max(2.0, pad.radius() * 0.7);

        for (SpaceshipEntity o : ship.level().getEntitiesOfClass(SpaceshipEntity.class,
                new AABB(c.x - r, c.y - 2.0, c.z - r, c.x + r, c.y + 6.0, c.z + r))) {
            if (o != ship && o.isAlive()) return true;
        }

        return false;
    }

    // ---- server tick ------------------------------------------------------------------------------

    public static void serverTick(SpaceshipEntity ship, LivingEntity rider) {
        State s = ship.landing;
        int st = ship.landingState();
        ServerPlayer pilot = rider instanceof ServerPlayer p ? p : null;

        if (st == PAD_APPROACH || st == PAD_BEAM) {
            padTick(ship, s, pilot);
        } else if (st == MODE) {
            if (rider == null || ship.inSpace()) {
                // without a rider, or in space, the mode switches off
                ship.setLandingState(NONE);
            } else if (ship.onGround()) {
                // grounded for a few ticks: touchdown, switch off
                if (++s.groundTicks == 6) {
                    s.groundTicks = 0;
                    ship.setLandingState(NONE);
                    ship.playSound(ShipSounds.TOUCHDOWN.get(), 1.0f, 1.0f);
                    if (pilot != null) pilot.displayClientMessage(Component.translatable(
                            "message.melmelix.landing.touchdown").withStyle(ChatFormatting.AQUA), true);
                }
            } else {
                // Any airborne tick resets the confirm count, so bouncing does not end descent
                // mode.
                s.groundTicks = 0;
            }
        }

        // Auto-gear runs every 5 ticks and the pad scan every 10, which keeps world queries and
        // synced-data writes infrequent.
        if (ship.tickCount % 5 == 0) gearTick(ship, s);

        // refresh pad status while not landing on a pad
        if (ship.tickCount % 10 == 0 && st != PAD_APPROACH && st != PAD_BEAM) padScan(ship);
    }

    /** auto gear: down when low and slow or landing, up when high or fast, always up in space */
    private static void gearTick(SpaceshipEntity ship, State s) {
        int want; // -1 hold, 0 up, 1 down
        if (ship.inSpace()) {
            want = 0;
        } else {
            double speed = ship.velocity().length();
            // The probe is capped at 14 blocks, so alt is never above 14. The alt > 14 stow test
            // can never be true, and stowing depends on speed above 1.4.
            double alt = groundDistance(ship, 14.0);
            boolean landing = ship.landingState() != NONE;

            // A landing state widens the deploy band to alt < 16, so gear is always requested
            // while landing below the probe cap.
            if (ship.onGround() || (alt < 7 && speed < 0.9) || (landing && alt < 16)) {
                want = 1;
            } else if (alt > 14 || speed > 1.4) {
                want = 0;
            } else {
                // Between the deploy and stow bands the gear is held, which gives hysteresis and
                // stops it flapping around a threshold.
                want = -1;
            }
        }

        // Only changes in the automatic decision are applied, so a manual gear toggle stays in
        // place until the auto band next changes.
        if (want >= 0 && want != s.lastAuto) {
            s.lastAuto = want;
            if (ship.gearDown() != (want == 1)) {
                ship.setGearDown(want == 1);
                ship.level().playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                        ShipSounds.GEAR.get(), SoundSource.NEUTRAL, 0.7f, want == 1 ? 1.0f : 0.88f);
            }
        }

        // ground scrape: touching the ground at speed with the gear up damages the hull once per contact
        if (ship.gearDown() || !ship.onGround() || ship.inSpace()) {
            s.scraped = false;
        } else if (!s.scraped && ship.velocity().length() > 0.25) {
            s.scraped = true;
            ship.playSound(SoundEvents.ANVIL_LAND, 0.5f, 0.5f);
            ship.scrape(4.0f);
        }
    }

    /** updates the nearest pad and its status */
    private static void padScan(SpaceshipEntity ship) {
        if (ship.inSpace()) {
            if (ship.padState() != PAD_NONE) ship.setPad("", PAD_NONE, Vec3.ZERO);
            return;
        }

        LandingPads.Pad pad = LandingPads.nearest(ship.level().dimension(), ship.position(), PAD_REACH);

        if (pad != null) {
            double dy = ship.getY() - pad.touchdown().y;
            // A pad is visible only from at most 4 blocks below to PAD_ABOVE (260) blocks above
            // its touchdown point.
            if (dy < -4.0 || dy > PAD_ABOVE) pad = null;
        }

        if (pad == null) {
            if (ship.padState() != PAD_NONE) ship.setPad("", PAD_NONE, Vec3.ZERO);
            return;
        }

        int state = !fits(ship, pad) ? PAD_SMALL : busy(ship, pad) ? PAD_BUSY : PAD_FREE;

        // resting on the pad clears the status
        if (ship.onGround() && horizontal(ship.position(), pad.touchdown()) < pad.radius() + 4.0
                && Math.abs(ship.getY() - pad.touchdown().y) < 3.0) {
            state = PAD_NONE;
        }

        ship.setPad(pad.name(), state, pad.touchdown());
    }

    // ---- pad approach / beam nav ------------------------------------------------------------------

    private static void padTick(SpaceshipEntity ship, State s, ServerPlayer pilot) {
        LandingPads.Pad pad = s.pad;

        // A missing pad, a dimension change, or reaching space always ends the landing; the
        // message is skipped when there is no pad to name.
        if (pad == null || !pad.dimension().equals(ship.level().dimension()) || ship.inSpace()) {
            cancel(ship, pilot, pad == null ? null : "message.melmelix.landing.lost");
            return;
        }

        s.ticks++;
        Vec3 pos = ship.position();
        Vec3 td = pad.touchdown();
        double across = horizontal(pos, td);
        // The craft hovers at least 9 blocks above touchdown, or 1.5 times the craft's height if
        // that is larger; e.g. a height of 8 gives 12 blocks.
        double hoverY = td.y + Math.max(HOVER, ship.tier().size().height() * 1.5);

        if (ship.landingState() == PAD_APPROACH) {
            // progress watchdog: no improvement for too long cancels the approach
            double d = across + Math.abs(pos.y - hoverY) * 0.5;
            if (d < s.best - 0.5) {
                s.best = d;
                s.stall = 0;
            } else if (++s.stall > 300) {
                cancel(ship, pilot, "message.melmelix.landing.blocked");
                return;
            }

            double speed = 3.0;
            Vec3 point;

            if (across > 40) {
                // far away: fly toward the pad in steps, staying clear of the terrain
                Vec3 dir = new Vec3(td.x - pos.x, 0, td.z - pos.z).normalize();
                Vec3 step = pos.add(dir.scale(Math.min(48.0, across)));
                // The waypoint stays 22 blocks above the ground ahead and 16 blocks above the
                // ground below. An unloaded chunk reads as 40 blocks below the point itself.
                double safe = Math.max(ground(ship, step) + 22.0, ground(ship, pos) + 16.0);
                // The target altitude is never below the hover plane or the safe height, and the
                // current altitude is kept only up to 60 blocks above the hover plane.
                point = new Vec3(step.x, Math.max(hoverY, Math.max(safe, Math.min(pos.y, hoverY + 60.0))), step.z);
            } else {
                point = new Vec3(td.x, Math.max(hoverY, ground(ship, pos) + 10.0), td.z);
                // Speed scales with distance, from 0.5 up to 3.0; e.g. 20 blocks out gives
                // 20*0.06+0.5 = 1.7.
                speed = Math.max(0.5, Math.min(3.0, across * 0.06 + 0.5));
            }

            // The cardinal heading is enforced only inside 30 blocks; farther out NaN leaves the
            // yaw free.
            Autopilot.guide(ship, point, speed, across < 30 ? s.yaw : Float.NaN);

            // phase transition: lined up, over the pad, slow, settled on the hover plane
            if (across < 1.5 && Math.abs(pos.y - hoverY) < 2.5 && ship.velocity().length() < 0.35
                    && Math.abs(Mth.wrapDegrees(ship.getYRot() - s.yaw)) < 6.0f) {
                ship.setLandingState(PAD_BEAM);
                ship.setGearDown(true);
                s.stall = 0;
                ship.playSound(ShipSounds.DOCK_ENGAGE.get(), 1.0f, 0.9f);
            }
            return;
        }

        // PAD_BEAM — descend the beam to the pad
        Autopilot.guide(ship, td.add(0, -0.4, 0), BEAM_DOWN + Math.min(0.5, (pos.y - td.y) * 0.04), s.yaw);

        // Touchdown is being grounded within 0.6 blocks of the pad, or being within 0.08 blocks of
        // its height even when not grounded.
        boolean down = (ship.onGround() && (pos.y - td.y) < 0.6) || (pos.y - td.y) < 0.08;

        // After 900 beam ticks the landing is force-completed rather than cancelled.
        if (down || ++s.stall > 900) {   // touched down, or stalled too long
            CLAIMS.remove(pad.name(), ship.getUUID());
            s.pad = null;
            ship.setLandingState(NONE);
            Autopilot.release(ship);
            if (Autopilot.engaged(ship)) Autopilot.disengage(ship);
            ship.setDeltaMovement(Vec3.ZERO);
            ship.playSound(ShipSounds.TOUCHDOWN.get(), 1.0f, 1.0f);
            ship.playSound(ShipSounds.DOCK_CLAMP.get(), 0.7f, 1.15f);

            // When no player rides, the message goes to any crew member aboard instead.
            ServerPlayer tell = pilot != null ? pilot : ShipCrew.aboard(ship);
            if (tell != null) {
                tell.displayClientMessage(Component.translatable(
                        "message.melmelix.landing.landed", name(pad)).withStyle(ChatFormatting.AQUA), true);
            }
        }
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double ground(SpaceshipEntity ship, Vec3 at) {
        int x = Mth.floor(at.x), z = Mth.floor(at.z);
        // For unloaded chunks a ground 40 blocks below the queried point is assumed, so no chunk
        // load is forced.
        if (!ship.level().hasChunkAt(new BlockPos(x, 0, z))) return at.y - 40;
        return ship.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    /**
     * Distance from the ship straight down to the terrain below, up to {@code max} blocks away.
     */
    public static double groundDistance(SpaceshipEntity ship, double max) {
        Vec3 from = ship.position().add(0, 0.05, 0);
        BlockHitResult hit = ship.level().clip(new ClipContext(
                from, from.add(0, -max, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, ship));
        // A miss returns max, so the result always lies between 0 and max.
        return hit.getType() == HitResult.Type.MISS ? max : Math.max(0.0, (from.y - 0.05) - hit.getLocation().y);
    }
}

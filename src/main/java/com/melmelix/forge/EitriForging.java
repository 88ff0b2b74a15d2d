package com.melmelix.forge;

import com.melmelix.MelmeLixMod;
import com.melmelix.npc.NpcEntity;
import com.melmelix.world.realm.NidavellirRealm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Eitri working his forge in Nidavellir. Driven by the phase clock of
 * the nearby {@link ForgeEntity}: on the server this walks him along
 * fixed routes between his home spot, the lever and the mould; on the
 * client it supplies the walk blend, lean and the procedural arm poses
 * for pulling the lever and hammering the mould.
 */
public final class EitriForging {
    private EitriForging() {}

    /** His home spot in the forge room. */
    public static final Vec3 HOME = NidavellirRealm.EITRI;

    /** Lever geometry: the wall it sits on, its column and its pivot. */
    public static final double LEVER_WALL_Z = -4;
    /**
     * The forge room is at fixed world coordinates; these match NidavellirRealm's layout.
     */
    public static final double LEVER_X = 327.5;
    public static final Vec3 LEVER_PIVOT =
            new Vec3(LEVER_X, NidavellirRealm.EITRI.y + 1.3, -4.31);
    public static final double LEVER_LEN = 1.0;         // pivot-to-grip length
    /**
     * The lever moves from 25 to 95 degrees, a 70 degree sweep.
     */
    public static final float LEVER_REST = 25f;         // lever angle at rest and fully pulled, degrees
    public static final float LEVER_PULLED = 95f;
    /** Where he stands to pull the lever. */
    public static final Vec3 AT_LEVER = new Vec3(LEVER_X, NidavellirRealm.EITRI.y, LEVER_WALL_Z - 1.4);
    /** Where he stands to hammer the mould. */
    public static final Vec3 AT_MOULD = new Vec3(
            NidavellirRealm.MOLD.x, NidavellirRealm.EITRI.y,
            NidavellirRealm.MOLD.z - 2.45);

    /** The floor height he walks at. */
    private static final double Y = NidavellirRealm.EITRI.y;
    /** The turning point every route starts from. */
    private static final Vec3 CORNER = new Vec3(NidavellirRealm.MOLD.x, Y, HOME.z);
    /** The three walking routes, each ending at its goal. */
    private static final Vec3[][] ROUTES = {
            { CORNER, HOME },                                    // at the peg
            { CORNER, new Vec3(LEVER_X, Y, HOME.z), AT_LEVER },  // at the lever
            { CORNER, AT_MOULD },                                // at the anvil
    };
    private static final int R_HOME = 0;
    private static final int R_LEVER = 1;
    private static final int R_MOULD = 2;

    /** Walking speed, blocks per tick. */
    public static final double WALK = 0.14;

    /** Lever timing, in ticks of the forge phase clock. */
    public static final int REACH = 16;
    public static final int GRIP = 4;
    /** Ticks the lever takes to go down at the start of the pour. */
    public static final int PULL = 8;
    public static final int LET_GO = 18;
    public static final int RELEASED = 26;
    /** When, and over how many ticks, the lever springs back up during cooling. */
    public static final int SPRING_AT = 40;
    public static final int SPRING = 6;
    public static final int HAMMER_FROM = 140;
    /** Shoulder height above the feet. */
    private static final double SHOULDER = 1.7402343750000002;

    public static final float ARM_CARRY = -0.75f;
    public static final float ARM_UP = -3.0f;
    /** Arm angle that puts the hammer on the mould from the mould stand. */
    public static final float ARM_STRIKE = (float) -Math.atan2(
            (NidavellirRealm.MOLD.z - 0.6) - AT_MOULD.z,
            -((NidavellirRealm.MOLD.y + 0.45) - (AT_MOULD.y + SHOULDER)));

    /** The route he should be on, whether he must be there right away,
        and whether he holds the hammer. */
    private record Plan(int route, boolean must, boolean hammer) {}

    /** The plan for this tick, from the forge's phase and phase ticks. */
    private static Plan plan(ForgeEntity f, boolean home) {
        if (f == null || f.isRemoved()) return new Plan(R_HOME, false, false);
        int t = f.ticks();
        switch (f.phase()) {
            case ALIGN:
                // For the first 90 ticks of ALIGN he stays home; from tick 244 he must already be
                // at the lever, as the hand eases on over ticks 244 to 256.
                if (t < 90) break;
                return new Plan(R_LEVER, t >= 244, false);
            case POUR:
                // He is pinned at the lever until RELEASED (26), past LET_GO plus PULL, so the
                // hand is fully off before he walks away.
                if (t < RELEASED) return new Plan(R_LEVER, true, false);
                break;
            case COOL:
                // Cooling keeps him home until HAMMER_FROM, but once he has left home he heads to
                // the mould instead of walking back.
                if (t < HAMMER_FROM && home) break;
                return new Plan(R_MOULD, false, true);
            case CRACK:
                return new Plan(R_MOULD, true, true);
            default:
                break;
        }
        return new Plan(R_HOME, false, false);
    }

    /** The linked forge, looked up again when missing, removed, or every
        40 ticks. */
    private static ForgeEntity forge(NpcEntity npc) {
        ForgeEntity f = npc.forgeLink;
        // A refresh every 40 ticks picks up a new forge even while the old link is still live.
        if (f == null || f.isRemoved() || npc.tickCount % 40 == 0) {
            List<ForgeEntity> all = npc.level().getEntitiesOfClass(ForgeEntity.class,
                    npc.getBoundingBox().inflate(40));
            f = all.isEmpty() ? null : all.get(0);
            npc.forgeLink = f;
        }
        return f;
    }

    private static boolean ours(NpcEntity npc) {
        if (!npc.level().dimension().location().equals(MelmeLixMod.id("nidavellir"))) return false;
        Vec3 post = npc.post();
        // With a post, it must be his home; without one, the client falls
        // back to distance from home.
        return post != null ? post.distanceToSqr(HOME) < 4
                : npc.level().isClientSide && flat(npc.position(), HOME) < 32;
    }

    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Squared horizontal distance from {@code p} to the segment a-b. */
    private static double toLeg(Vec3 p, Vec3 a, Vec3 b) {
        double dx = b.x - a.x, dz = b.z - a.z;
        double l2 = dx * dx + dz * dz;
        // A zero-length leg is treated as its start point to avoid dividing by zero.
        double k = l2 < 1e-9 ? 0
                : Mth.clamp(((p.x - a.x) * dx + (p.z - a.z) * dz) / l2, 0, 1);
        double ex = a.x + dx * k - p.x, ez = a.z + dz * k - p.z;
        return ex * ex + ez * ez;
    }

    /** One step of length {@code step} toward the end of route {@code r},
        following the routes from the leg he is standing on; null when he
        is on no leg. */
    private static Vec3 step(Vec3 p, int r, double step) {
        int onR = -1, onL = -1;
        // He counts as on a leg only within 0.35 blocks of it.
        double best = 0.35 * 0.35;                // 0.35 radius (squared)
        for (int i = 0; i < ROUTES.length; i++) {
            for (int j = 0; j + 1 < ROUTES[i].length; j++) {
                double d = toLeg(p, ROUTES[i][j], ROUTES[i][j + 1]);
                // Ties within 1e-6 go to the wanted route, so at CORNER, shared by all routes, he
                // stays on the one he is heading for.
                if (d < best - 1e-6 || (i == r && d <= best + 1e-6)) {
                    best = d;
                    onR = i;
                    onL = j;
                }
            }
        }
        if (onR < 0) return null;                  // off every leg
        List<Vec3> way = new ArrayList<>();
        if (onR == r) {                           // on our own route: just go on
            for (int j = onL + 1; j < ROUTES[r].length; j++) way.add(ROUTES[r][j]);
        } else {                                  // other route: back to its start, then ours
            // On another route he retraces that route back to CORNER, then follows the wanted one
            // from its second point.
            for (int j = onL; j >= 0; j--) way.add(ROUTES[onR][j]);
            for (int j = 1; j < ROUTES[r].length; j++) way.add(ROUTES[r][j]);
        }
        Vec3 at = new Vec3(p.x, Y, p.z);
        double left = step;
        for (Vec3 w : way) {
            double d = flat(at, w);
            // The step can pass through waypoints, e.g. 0.14 with 0.05 left to a waypoint moves
            // 0.09 along the next leg.
            if (d >= left) return at.add(w.subtract(at).scale(left / d));
            at = w;
            left -= d;
        }
        return at;                                 // reached the route's end
    }

    public static boolean serverTick(NpcEntity npc) {
        if (!ours(npc)) return false;
        ForgeEntity f = forge(npc);
        Vec3 pos = npc.position();
        // Within 0.05 blocks counts as home, far tighter than the 0.35 used for leg and spot
        // tests.
        boolean home = flat(pos, HOME) < 0.05;
        Plan plan = plan(f, home);
        if (plan.route() == R_HOME && home) {
            // At home with nothing to do: normal NPC behaviour takes over.
            npc.forging = false;
            return false;
        }
        npc.forging = true;
        Vec3 goal = ROUTES[plan.route()][ROUTES[plan.route()].length - 1];
        Vec3 next;
        // A forced plan teleports him if he is over 0.3 from the goal, so the animations keyed to
        // the forge clock line up.
        if (plan.must() && flat(pos, goal) > 0.3) {
            next = goal;                                         // must be there now: jump
        } else {
            next = step(pos, plan.route(), WALK);                // walk a step
            if (next == null) next = goal;                       // off every leg: go straight there
        }
        double moved = flat(pos, next);
        float yaw = npc.getYRot();
        float want = yaw;
        // Minecraft yaw 0 faces +Z, hence the 90 degree offset from atan2 of the step.
        if (moved > 0.01) want = (float) (Mth.atan2(next.z - pos.z, next.x - pos.x) * Mth.RAD_TO_DEG) - 90f;
        else if (plan.route() != R_HOME) want = 0;
        // After a jump over 0.5 blocks he snaps to the new heading; otherwise he turns at most 18
        // degrees a tick.
        yaw = moved > 0.5 ? want : Mth.approachDegrees(yaw, want, 18f);
        // Y is forced to the floor height, so gravity and terrain never move him while forging.
        npc.setPos(next.x, Y, next.z);
        npc.setDeltaMovement(Vec3.ZERO);
        npc.setYRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setYHeadRot(yaw);
        npc.setXRot(0);
        if (moved > 0.01 && moved < 0.5 && npc.tickCount % 9 == 0)
            npc.playSound(SoundEvents.DEEPSLATE_STEP, 0.7f, 0.6f);
        return true;
    }

    /** Client: advances the walk animation from the distance moved and
        works out whether he is forging. */
    public static void clientTick(NpcEntity npc) {
        npc.strideO = npc.stride;
        npc.walkO = npc.walk;
        if (!ours(npc)) {
            npc.walk = 0;
            return;
        }
        ForgeEntity f = forge(npc);
        double d = Math.hypot(npc.getX() - npc.xo, npc.getZ() - npc.zo);
        npc.stride += (float) d;
        // Moves above 0.5 blocks are the server's jumps, so they add no walk blend.
        float target = d > 0.5 ? 0 : (float) Mth.clamp(d / WALK, 0, 1);   // a jump is not a stride
        npc.walk += (target - npc.walk) * 0.45f;
        boolean home = flat(npc.position(), HOME) < 0.05;
        // The client has no home flag of its own and passes true to plan, matching the server
        // while he stands at home.
        npc.forging = !home || plan(f, true).route() != R_HOME;
        if (npc.forging) npc.setYBodyRot(npc.getYRot());
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        // Smoothstep, 3t²-2t³: 0 at 0, 1 at 1, flat at both ends.
        return t * t * (3 - 2 * t);
    }

    /** How far the lever is pulled, 0..1, from the forge's phase clock:
        pulled down at the start of the pour, held during the beam, and
        springing back during cooling. */
    public static float leverPull(ForgeEntity f, float partial) {
        if (f == null) return 0;
        float t = f.ticks() + partial;
        return switch (f.phase()) {
            case BEAM -> 1;
            case POUR -> smooth(t / PULL);
            // Springs back during cooling ticks 40 to 46.
            case COOL -> 1 - smooth((t - SPRING_AT) / SPRING);
            default -> 0;
        };
    }

    /** The lever angle in degrees for a pull amount. */
    public static float leverAngle(float pull) {
        return Mth.lerp(pull, LEVER_REST, LEVER_PULLED);
    }

    /** The world position of the lever grip for a pull amount. */
    public static Vec3 leverGrip(float pull) {
        double a = Math.toRadians(leverAngle(pull));
        // The grip swings in the Y-Z plane toward minus Z as the angle grows; at 95 degrees it
        // sits just above pivot height.
        return LEVER_PIVOT.add(0, LEVER_LEN * Math.cos(a), -LEVER_LEN * Math.sin(a));
    }

    /** How firmly his hand is on the lever, 0..1: easing on at the end
        of alignment and off after the pull. */
    private static float hold(ForgeEntity f, float partial) {
        float t = f.ticks() + partial;
        return switch (f.phase()) {
            // Eases on over ALIGN ticks 244 to 256, matching the jump to the lever at 244.
            case ALIGN -> smooth((t - 244f) / 12f);
            // Eases off over POUR ticks 18 to 26, reaching zero at RELEASED.
            case POUR -> 1 - smooth((t - LET_GO) / PULL);
            default -> 0;
        };
    }

    private static boolean atSpot(NpcEntity npc, float partial, Vec3 spot) {
        return flat(npc.getPosition(partial), spot) < 0.35;
    }

    /** Forward lean in radians and backward shift, at full lever pull. */
    private static final float LEAN = 0.2f;
    private static final float LEAN_BACK = 0.3f;

    /** His body lean while pulling the lever: {forward radians, back
        shift}, both zero unless he stands at the lever. */
    public static float[] lean(NpcEntity npc, float partial) {
        ForgeEntity f = npc.forgeLink;
        if (npc.forging && f != null && atSpot(npc, partial, AT_LEVER)) {
            float k = hold(f, partial) * leverPull(f, partial);
            return new float[] { LEAN * k, LEAN_BACK * k };
        }
        return new float[] { 0, 0 };
    }

    /** The arm angle that puts his hand on the lever grip, and its blend
        weight; null when his hand is not on the lever. */
    public static float[] leverArms(NpcEntity npc, float partial) {
        ForgeEntity f = npc.forgeLink;
        if (!npc.forging || f == null || !atSpot(npc, partial, AT_LEVER)) return null;
        float w = hold(f, partial);
        if (w <= 0) return null;
        float pull = leverPull(f, partial);
        float[] ln = lean(npc, partial);
        Vec3 feet = npc.getPosition(partial);
        double yaw = Math.toRadians(npc.getViewYRot(partial));
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // The lean tips the shoulder forward and the back shift pushes it back along the facing
        // direction.
        double l = SHOULDER * Math.cos(ln[0]);
        double rim = SHOULDER * Math.sin(ln[0]) + ln[1];
        Vec3 shoulder = new Vec3(feet.x - fx * rim, feet.y + l,
                feet.z - fz * rim);
        Vec3 d = leverGrip(pull).subtract(shoulder);
        double dotFwd = d.x * fx + d.z * fz;
        // Pitch from the shoulder to the grip, with the lean added back because the arm hangs from
        // a tilted body.
        float aim = (float) -Math.atan2(dotFwd, -d.y) + ln[0];
        return new float[] { aim, w };
    }

    /** Whether he holds the hammer: while cracking the mould, and during
        cooling once it reaches the hammer time or he has left home. */
    public static boolean hammer(NpcEntity npc) {
        ForgeEntity f = npc.forgeLink;
        if (!npc.forging || f == null) return false;
        return f.phase() == ForgeEntity.Phase.CRACK
                || f.phase() == ForgeEntity.Phase.COOL
                && (f.ticks() >= HAMMER_FROM || flat(npc.position(), HOME) > 0.05);
    }

    /** The hammer arm angle: carried, or raised and swung down in time
        with {@link ForgeEntity#CRACK_BLOWS} while cracking the mould at
        the mould stand. NaN when he holds no hammer. */
    public static float hammerArm(NpcEntity npc, float partial) {
        if (!hammer(npc)) return Float.NaN;
        ForgeEntity f = npc.forgeLink;
        if (f.phase() != ForgeEntity.Phase.CRACK || !atSpot(npc, partial, AT_MOULD)) return ARM_CARRY;
        float t = f.ticks() + partial;
        int[] blows = ForgeEntity.CRACK_BLOWS;
        float from = ARM_CARRY;
        for (int i = 0; i < blows.length; i++) {
            float b = blows[i];
            float up0 = b - 12;
            float up1 = b - 3;
            float down0 = b - 2;
            // Each blow has a wind-up from 12 to 3 ticks before it, a hold at the top, and a 2
            // tick quadratic downswing landing on the blow tick.
            if (t < up0) return from;
            if (t < up1) return Mth.lerp(smooth((t - up0) / (up1 - up0)), from, ARM_UP);
            if (t < down0) return ARM_UP;
            if (t < b) {
                float k = (t - down0) / (b - down0);
                return Mth.lerp(k * k, ARM_UP, ARM_STRIKE);
            }
            boolean last = i == blows.length - 1;
            // Between blows the arm rebounds over 4 ticks, then rests at the strike angle until
            // the next wind-up.
            if (!last && t < blows[i + 1] - 12) {
                float k = (t - b) / 4f;
                return ARM_STRIKE - 0.25f * Mth.sin(Mth.clamp(k, 0, 1) * Mth.PI);
            }
            if (last) {
                if (t < b + 3f) return ARM_STRIKE - 0.25f * Mth.sin((t - b) / 3f * Mth.PI);
                // After the last blow it rebounds over 3 ticks, then returns to carry over 10.
                return Mth.lerp(smooth((t - b - 3f) / 10f), ARM_STRIKE, ARM_CARRY);
            }
            from = ARM_STRIKE;
        }
        return ARM_CARRY;
    }

    /** Interpolated stride and walk blend for the walk animation. */
    public static float[] walk(NpcEntity npc, float partial) {
        return new float[] {
                Mth.lerp(partial, npc.strideO, npc.stride),
                Mth.lerp(partial, npc.walkO, npc.walk)
        };
    }
}

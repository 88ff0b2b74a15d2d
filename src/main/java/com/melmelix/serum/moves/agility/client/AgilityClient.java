package com.melmelix.serum.moves.agility.client;

import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.panther.Panther;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.client.SerumClient;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;
import com.melmelix.serum.moves.agility.Agility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

// the client half of agility. it reads the controls, runs the slide, vault, wall-run, mantle and
// leap locally, and tells the server which move fired.
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AgilityClient {

    //# slide
    public static final double SLIDE_MIN = 0.45; // speed needed to slide at all, blocks per tick
    public static final double SLIDE_MAX = 1.6; // fastest an entry can carry
    public static final double SLIDE_FRICTION = 0.955; // speed kept per tick
    public static final double SLIDE_END = 0.28; // below this the slide stops itself
    public static final float SLIDE_STEER = 2.5F; // degrees of heading change per tick
    public static final int SLIDE_TICKS = 20;
    public static final int SLIDE_COOLDOWN = 10;

    //# vault
    public static final double VAULT_MIN = 0.35; // don't vault from a crawl
    public static final double VAULT_LOW = 0.5; // lowest obstacle worth going over
    public static final double VAULT_HIGH = 2.1; // tallest obstacle worth vaulting
    public static final int VAULT_MAX = 8; // ticks
    public static final int VAULT_MIN_TICKS = 4;

    //# wall-run
    public static final double WALL_MIN = 0.25;
    public static final double WALL_SPEED_MAX = 1.2; // the wall carries you no faster than this
    public static final double KICK_OUT = 0.6; // away from the wall on a kick
    public static final double KICK_UP = 0.62;
    public static final double KICK_KEEP = 0.85; // of your wall-run forward speed kept
    public static final double KICK_BACK = 0.55; // the front kick's push backward
    public static final int WALL_TICKS = 24;
    public static final int WALL_COOLDOWN = 6;
    public static final double WALL_ANGLE_MIN = 32.0;
    private static final double WALL_HEAD_ON_COS = Math.cos(Math.toRadians(WALL_ANGLE_MIN));
    public static final int VAULT_AIR_TICKS = 4; // a late hop still counts this long
    public static final double WALL_GAP = 0.42; // distance kept from the face while running
    public static final double WALL_UP_KEEP = 0.75; // share of upward speed kept on the wall
    public static final double WALL_SPEED_MIN = 0.45; // wall-run speed never decays below this
    public static final double LEAP_SPRING = 0.55; // the vertical kick of a successful leap
    public static final double NAV_OUT = 1.3; // reach of the scan back out of a face
    public static final double NAV_IN = 1.9; // reach of the scan toward the wall
    public static final double NAV_STEP = 0.05;
    public static final double NAV_SUPPORT = 1.6;
    private static final double[] NAV_BODY = {0.1, 0.4, 0.9, 1.3, 1.75};

    //# mantle
    public static final double MANTLE_LOW = 1.0; // least rise of a ledge over the feet
    public static final double MANTLE_HIGH = 2.5; // most rise of a ledge over the feet
    public static final int MANTLE_MIN_TICKS = 6;
    public static final int MANTLE_MAX_TICKS = 11;
    public static final int MANTLE_COOLDOWN = 8;

    private static int tick;
    private static boolean jumpWas;
    private static boolean sneakWas;
    private static int airTicks;

    private static int slideLeft;
    private static int slideAir;
    private static int slideCooldown;
    private static double slideSpeed;
    private static Vec3 slideDir = Vec3.ZERO;

    private static int vaultTick;
    private static int vaultTicks;
    private static double vaultFront;
    private static double vaultClear;
    private static double vaultDist;
    private static double vaultPeak;
    private static double vaultKeep;
    private static Vec3 vaultStart = Vec3.ZERO;
    private static Vec3 vaultDir = Vec3.ZERO;

    private static int wallLeft;
    private static int wallSide;
    private static int wallCooldown;
    private static int kickedAt = -100;
    private static boolean wallBackWas;
    private static double wallSpeed;
    private static Vec3 wallAlong = Vec3.ZERO;
    private static Vec3 wallSideVec = Vec3.ZERO;
    private static double navIn; // push toward the face: + toward the wall, - away from it
    private static boolean navSupport; // wall at knee AND chest height beside the body
    private static boolean navBlocked; // a hard wall dead ahead: the line is over

    private static int mantleTick;
    private static int mantleTicks;
    private static int mantleCooldown;
    private static double mantleRise;
    private static double mantleReach;
    private static double mantleLand;
    private static Vec3 mantleStart = Vec3.ZERO;
    private static Vec3 mantleDir = Vec3.ZERO;

    private static int leapTarget = -1;
    private static int leapFlight;
    private static int leapAge;

    // tick until which a jump press chains into another leap
    private static int chainUntil = -100;

    private static Vec3 leapStart = Vec3.ZERO;

    static float kinetic;

    private AgilityClient() {}

    public static float kinetic() {
        return kinetic;
    }

    // state from the server: the meter, the marks, the launch and the spring.
    static void receive(Agility.SyncPayload s) {
        var mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        switch (s.kind()) {
            // Kind 0 is the meter, kept within 0..1.
            case 0 -> kinetic = Mth.clamp(s.value(), 0.0F, 1.0F);
            case 1 -> FocusClient.mark(s.ids(), s.ticks());
            // Kind 2 is a leap launch. It cancels every other move, and the flight lasts at least
            // two ticks.
            case 2 -> {
                if (!s.ids().isEmpty()) {
                    endSlide(p, true);
                    endWall(p);
                    vaultTicks = 0;
                    mantleTicks = 0;
                    leapTarget = s.ids().get(0);
                    leapFlight = Math.max(2, s.ticks());
                    leapAge = 0;
                    chainUntil = -100;
                }
            }
            // Kind 3 is the spring: the chain window opens for the given number of ticks.
            case 3 -> {
                if (leapTarget >= 0) {
                    spring(p);
                }
                chainUntil = tick + s.ticks();
            }
            case 4 -> {
                chainUntil = -100;
                leapTarget = -1;
            }
            default -> {
            }
        }
    }

    // whether the jump key belongs to a move in progress or one about to start.
    public static boolean claimsJump() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return false;
        // A short fall beside a usable wall also claims the key, so the press can start a wall-run
        // rather than a plain jump.
        return leapTarget >= 0
                || chainUntil >= tick
                || wallLeft > 0
                || kickedAt >= tick - 1
                || (!p.onGround() && wallChoice(p) != 0);
    }

    private static boolean active(LocalPlayer p) {
        return SerumClient.active(p) || Panther.worn(p);
    }

    private static boolean wallOpen(LocalPlayer p) {
        return Panther.worn(p) ? Panther.parkour(p) : SerumMastery.unlocked(p, SerumUnlock.WALL_RUN);
    }

    // the order matters: a running mantle or leap owns the tick, then the chain jump, then a slide,
    // vault or wall-run in progress; only once all of that is quiet are new moves tried.
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused()) return;

        tick++;
        boolean screen = mc.screen != null;
        boolean jumpDown = !screen && mc.options.keyJump.isDown();
        boolean jumpPress = jumpDown && !jumpWas;
        jumpWas = jumpDown;
        boolean sneakDown = !screen && mc.options.keyShift.isDown();
        boolean sneakPress = sneakDown && !sneakWas;
        sneakWas = sneakDown;
        airTicks = p.onGround() ? 0 : airTicks + 1;
        if (slideCooldown > 0) slideCooldown--;
        if (wallCooldown > 0) wallCooldown--;
        if (mantleCooldown > 0) mantleCooldown--;
        FocusClient.tick(p);

        // With agility off, or a suit worn, every move is cleared in one place so no state
        // outlives the loss.
        boolean able = Agility.able(p) && SuitRuntime.worn(p).isEmpty() && p.input != null;
        if (!able) {
            endSlide(p, true);
            endWall(p);
            vaultTicks = 0;
            mantleTicks = 0;
            leapTarget = -1;
            chainUntil = -100;
            return;
        }

        if (mantleTicks > 0) {
            tickMantle(p);
            return;
        }
        if (leapTarget >= 0) {
            tickLeap(p);
            return;
        }
        if (chainUntil >= tick && jumpPress) {
            chainUntil = -100;
            send(7, 0);
            return;
        }
        if (slideLeft > 0) {
            tickSlide(p, jumpPress);
            return;
        }
        if (vaultTicks > 0) {
            tickVault(p);
            return;
        }
        if (wallLeft > 0) {
            tickWall(p, jumpPress, sneakDown);
            return;
        }

        // a mantle is tried first, unless sneaking.
        if (!sneakDown && tryMantle(p)) return;
        if (!active(p)) return;

        if (sneakPress && canSlide(p)) {
            startSlide(p);
            return;
        }
        if (tryVault(p)) return;

        // A wall-run starts on a fresh jump press, or while jump is held during the first two air
        // ticks after the cooldown.
        if (!p.onGround() && (jumpPress || (jumpDown && airTicks <= 2 && wallCooldown == 0))) {
            int side = wallChoice(p);
            if (side == 1 || side == -1) {
                startWall(p, side);
            } else if (side == 2 && jumpPress) {
                frontKick(p);
            }
        }
    }

    // --- the slide ----------------------------------------------------------------------

    private static boolean canSlide(LocalPlayer p) {
        return p.onGround()
                && p.isSprinting()
                && slideCooldown == 0
                && ground(p) >= SLIDE_MIN
                && SerumMastery.unlocked(p, SerumUnlock.SHIELD_SLIDE)
                && SerumClient.active(p)
                && !p.isPassenger();
    }

    private static void startSlide(LocalPlayer p) {
        Vec3 d = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
        double h = d.length();
        slideDir = h < 1.0E-4 ? forward(p) : d.scale(1.0 / h);
        // Entry speed gets a 5 percent boost over the speed measured from the last tick, kept
        // within SLIDE_MIN and SLIDE_MAX.
        slideSpeed = Math.min(SLIDE_MAX, Math.max(h, SLIDE_MIN) * 1.05);
        slideLeft = SLIDE_TICKS;
        slideAir = 0;
        Vec3 v = p.getDeltaMovement();
        p.setDeltaMovement(slideDir.x * slideSpeed, v.y, slideDir.z * slideSpeed);
        SoldierAnims.playLocal(p, SoldierMove.SLIDE, 26);
        send(0, 0);
    }

    // steering turns the slide heading toward the look direction a few degrees per tick instead of
    // adding strafe speed, so the slide carves an arc.
    private static void tickSlide(LocalPlayer p, boolean jumpPress) {
        slideLeft--;
        slideAir = p.onGround() ? 0 : slideAir + 1;
        if (jumpPress) {
            endSlide(p, true);
            return;
        }
        if (slideAir > VAULT_AIR_TICKS || p.horizontalCollision || p.isInWater()) {
            endSlide(p, true);
            return;
        }
        slideSpeed *= SLIDE_FRICTION;
        if (slideSpeed < SLIDE_END) {
            // A slide that runs out of speed with more than three ticks left counts as early, so
            // its animation is cut.
            endSlide(p, slideLeft > 3);
            return;
        }
        float want = (float) Math.toDegrees(Math.atan2(-forward(p).x, forward(p).z));
        float have = (float) Math.toDegrees(Math.atan2(-slideDir.x, slideDir.z));
        // The heading is turned toward the look direction by at most SLIDE_STEER degrees a tick,
        // wrapped so it turns the short way round.
        float turn = Mth.clamp(Mth.wrapDegrees(want - have), -SLIDE_STEER, SLIDE_STEER);
        float yaw = (have + turn) * Mth.DEG_TO_RAD;
        slideDir = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 v = p.getDeltaMovement();
        p.setDeltaMovement(slideDir.x * slideSpeed, v.y, slideDir.z * slideSpeed);
        if (slideLeft <= 0) endSlide(p, false);
    }

    private static void endSlide(LocalPlayer p, boolean early) {
        // slideSpeed above zero marks a running slide, so ending one twice, or with none running,
        // sends nothing.
        if (slideSpeed <= 0) return;
        finishSlide(p, early);
    }

    // an early end cuts the slide animation short; a slide that ran its course lets it play out.
    private static void finishSlide(LocalPlayer p, boolean early) {
        slideLeft = 0;
        slideSpeed = 0;
        slideCooldown = SLIDE_COOLDOWN;
        if (early) SoldierAnims.stopLocal(p, SoldierMove.SLIDE);
        send(1, early ? 1 : 0);
        if (p.input != null && p.input.forwardImpulse > 0 && !p.isShiftKeyDown()) {
            p.setSprinting(true);
        }
    }

    // --- the vault ----------------------------------------------------------------------

    private static boolean tryVault(LocalPlayer p) {
        // A late hop still counts as grounded for a few air ticks as long as the fall has not
        // picked up.
        boolean grounded = p.onGround() || (airTicks <= VAULT_AIR_TICKS && p.getDeltaMovement().y > -0.3);
        if (!grounded || !p.isSprinting() || p.isShiftKeyDown() || p.input.forwardImpulse <= 0 || !wallOpen(p)) {
            return false;
        }
        Vec3 d = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
        double h = d.length();
        if (h < VAULT_MIN) return false;
        Vec3 dir = d.scale(1.0 / h);
        Level level = p.level();
        double half = p.getBbWidth() * 0.5;
        double y0 = p.getY();
        // The search reaches about one tick and a fifth of travel ahead, plus a quarter block, so
        // only obstacles met next are vaulted.
        double reach = h * 1.2 + 0.25;

        double front = -1;
        double top = 0;
        for (double s = 0.0; s <= reach; s += 0.1) {
            double t = columnTop(level, p.getX() + dir.x * (half + s), y0, p.getZ() + dir.z * (half + s));
            if (t > VAULT_LOW) {
                front = s;
                top = t;
                break;
            }
        }
        if (front < 0 || top > VAULT_HIGH) return false;

        double clear = -1;
        for (double s = front + 0.1; s <= front + 2.0; s += 0.1) {
            double x = p.getX() + dir.x * (half + s);
            double z = p.getZ() + dir.z * (half + s);
            double t = columnTop(level, x, y0, z);
            // A landing spot needs nearly flat ground and open space at shin and head height.
            if (t <= 0.05 && !solid(level, x, y0 + 1.0, z) && !solid(level, x, y0 + 1.7, z)) {
                clear = s;
                break;
            }
            top = Math.max(top, t);
        }
        if (clear < 0 || top > VAULT_HIGH) return false;

        // the path over the top must have room for the body.
        double over = y0 + top + 0.1;
        for (double s = 0.0; s <= clear + half; s += 0.25) {
            double x = p.getX() + dir.x * s;
            double z = p.getZ() + dir.z * s;
            if (solid(level, x, over + 0.9, z) || solid(level, x, over + 1.7, z)) return false;
        }

        vaultDir = dir;
        vaultStart = p.position();
        vaultFront = front;
        // The clear point is measured from the front of the hitbox, so a full width is added for
        // the back of the body to clear too.
        vaultClear = clear + 2.0 * half;
        // the hop carries on past the clear point by part of the run speed.
        vaultDist = vaultClear + Math.max(0.6, h * 1.5);
        vaultPeak = top + 0.3;
        vaultKeep = h;
        // The hop lasts about as many ticks as the path takes at run speed, at least 0.5 a tick. A
        // 3.0 path at 0.6 a tick gives 5 ticks, kept within 4..8.
        vaultTicks = Mth.clamp((int) Math.ceil(vaultDist / Math.max(h, 0.5)), VAULT_MIN_TICKS, VAULT_MAX);
        vaultTick = 0;
        tickVault(p);
        SoldierAnims.playLocal(p, SoldierMove.VAULT, 8);
        send(2, 0);
        return true;
    }

    private static void tickVault(LocalPlayer p) {
        vaultTick++;
        if (vaultTick > vaultTicks) {
            Vec3 v = p.getDeltaMovement();
            // On exit the run speed from the entry comes back and any upward speed is cut to a
            // slight fall.
            p.setDeltaMovement(vaultDir.x * vaultKeep, Math.min(v.y, -0.08), vaultDir.z * vaultKeep);
            vaultTicks = 0;
            if (p.input.forwardImpulse > 0) p.setSprinting(true);
            return;
        }
        // The position along the path is set directly from the tick share, and velocity is the
        // step to it, so collisions still apply each tick.
        double u = (double) vaultTick / vaultTicks;
        double x = vaultDist * u;
        double y;
        if (x < vaultFront) {
            // Rising over a front closer than 0.05 would divide by almost zero, so the full peak
            // is used at once.
            y = vaultPeak * smooth(vaultFront < 0.05 ? 1 : x / vaultFront);
        } else if (x <= vaultClear) {
            y = vaultPeak;
        } else {
            y = vaultPeak * (1 - smooth((x - vaultClear) / Math.max(0.1, vaultDist - vaultClear)));
        }
        Vec3 at = vaultStart.add(vaultDir.x * x, Math.max(y, 0.0), vaultDir.z * x);
        p.setDeltaMovement(at.subtract(p.position()));
        p.resetFallDistance();
    }

    // height of the stacked collision shapes above the feet at this spot, up to three blocks.
    private static double columnTop(Level level, double x, double y0, double z) {
        BlockPos base = BlockPos.containing(x, y0 + 0.01, z);
        double top = 0.0;
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos at = base.above(dy);
            VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
            if (shape.isEmpty()) break;
            top = at.getY() + shape.max(Direction.Axis.Y) - y0;
        }
        return top;
    }

    private static boolean solid(Level level, double x, double y, double z) {
        BlockPos at = BlockPos.containing(x, y, z);
        return !level.getBlockState(at).getCollisionShape(level, at).isEmpty();
    }

    // --- the wall-run ---------------------------------------------------------------------

    // which wall to use, if any: 1 for a wall on the right, -1 on the left, 2 for a wall ahead that
    // can't be climbed over, 0 for none.
    private static int wallChoice(LocalPlayer p) {
        // The order of checks does not matter; any one of them returns 0.
        if (wallCooldown > 0
                || p.onGround()
                || p.isShiftKeyDown()
                || p.onClimbable()
                || p.isInWater()
                || !active(p)
                || !wallOpen(p)
                || !Agility.able(p)) {
            return 0;
        }
        Vec3 v = p.getDeltaMovement();
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // Under a tiny speed the look direction stands in, so normalizing never divides by near
        // zero.
        Vec3 dir = h < 1.0E-3 ? forward(p) : new Vec3(v.x / h, 0, v.z / h);
        if (h >= WALL_MIN) {
            Vec3 right = new Vec3(-dir.z, 0, dir.x);
            if (wallAt(p, right, 0.45) && angled(p, right, v)) return 1;
            if (wallAt(p, right.reverse(), 0.45) && angled(p, right.reverse(), v)) return -1;
        }
        // a wall straight ahead that is too tall to get over gives a front kick.
        Vec3 f = forward(p);
        return wallAt(p, f, 0.5) && !overable(p, f) ? 2 : 0;
    }

    // a run needs enough speed along the face and must not be heading into it nearly head-on.
    private static boolean angled(LocalPlayer p, Vec3 wallWay, Vec3 v) {
        Vec3 n = faceNormal(p, wallWay);
        if (n == null) {
            n = wallWay.reverse();
        }
        Vec3 t = new Vec3(-n.z, 0, n.x);
        // t runs along the face; the speed along it must reach WALL_MIN.
        if (Math.abs(v.x * t.x + v.z * t.z) < WALL_MIN) {
            return false;
        }
        Vec3 a = heading(p, v);
        double into = -(a.x * n.x + a.z * n.z);
        // into is the cosine between the heading and the face's inward direction; a value above
        // cos 32° means nearly head-on.
        return into <= WALL_HEAD_ON_COS;
    }

    // the direction the movement keys point, or the travel direction when none are held.
    private static Vec3 heading(LocalPlayer p, Vec3 v) {
        if (p.input != null) {
            float fw = p.input.forwardImpulse;
            float lf = p.input.leftImpulse;
            if (fw * fw + lf * lf > 1.0E-4F) {
                float yaw = p.getYRot() * Mth.DEG_TO_RAD;
                float s = Mth.sin(yaw);
                float c = Mth.cos(yaw);
                // Key input is turned to world space with the yaw, the same rotation that
                // forward() uses.
                Vec3 w = new Vec3(lf * c - fw * s, 0, fw * c + lf * s);
                return w.normalize();
            }
        }
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        return h < 1.0E-3 ? forward(p) : new Vec3(v.x / h, 0, v.z / h);
    }

    // whether the block ahead is low enough, with room above it, to get over instead of kicking off.
    private static boolean overable(LocalPlayer p, Vec3 f) {
        Level level = p.level();
        double r = p.getBbWidth() * 0.5 + 0.3;
        double x = p.getX() + f.x * r;
        double z = p.getZ() + f.z * r;
        double y0 = p.getY();
        BlockPos base = BlockPos.containing(x, y0 + 0.01, z);
        double top = -1;
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos at = base.above(dy);
            VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
            if (shape.isEmpty()) break;
            top = at.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - y0;
        }
        // A top of -1 means there is no block at the feet; over 2.5 blocks counts as too tall.
        if (top < 0 || top > 2.5) return false;
        double over = y0 + top + 0.1;
        return !solid(level, x, over + 0.5, z) && !solid(level, x, over + 1.5, z);
    }

    private static boolean wallAt(LocalPlayer p, Vec3 way, double reach) {
        double r = p.getBbWidth() * 0.5 + reach;
        double x = p.getX() + way.x * r;
        double z = p.getZ() + way.z * r;
        // A wall has to fill both knee and chest height, so a low step or an overhang does not
        // count.
        return solid(p.level(), x, p.getY() + 0.4, z) && solid(p.level(), x, p.getY() + 1.3, z);
    }

    private static void startWall(LocalPlayer p, int side) {
        Vec3 v = p.getDeltaMovement();
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        Vec3 dir = h < 1.0E-3 ? forward(p) : new Vec3(v.x / h, 0, v.z / h);
        // axes come from the wall face when a ray finds one, otherwise from the travel direction.
        Vec3 right = new Vec3(-dir.z, 0, dir.x);
        wallSideVec = side == 1 ? right : right.reverse();
        Vec3 n = faceNormal(p, wallSideVec);
        if (n != null) {
            // When a face is found the side and along axes are snapped to the face, so the run
            // follows it exactly.
            wallSideVec = n.reverse();
            Vec3 t = new Vec3(-n.z, 0, n.x);
            wallAlong = t.dot(dir) >= 0 ? t : t.reverse();
        } else {
            wallAlong = dir;
        }
        wallSide = side;
        // Entry speed is raised to at least 0.55 so a slow catch still runs.
        wallSpeed = Mth.clamp(h, 0.55, WALL_SPEED_MAX);
        wallLeft = WALL_TICKS;
        wallBackWas = p.input != null && p.input.down;
        navigate(p);
        wallVelocity(p);
        SoldierAnims.playLocal(
                p, side == 1 ? SoldierMove.WALL_RUN_RIGHT : SoldierMove.WALL_RUN_LEFT, WALL_TICKS);
        send(3, side == 1 ? 1 : 0);
    }

    private static void tickWall(LocalPlayer p, boolean jumpPress, boolean sneak) {
        wallLeft--;
        if (jumpPress) {
            kick(p);
            return;
        }

        // pressing back reverses the run along the wall.
        boolean back = p.input != null && p.input.down;
        boolean flip = back && !wallBackWas;
        wallBackWas = back;
        if (flip) flipWall(p);

        navigate(p);
        // keep running while the wall supports the body; a blocked way ahead ends the run unless
        // looking steeply up.
        boolean cling = !sneak && !p.onGround() && !p.isInWater() && navSupport && (!navBlocked || wallDir(p).y >= 0.7);
        if (!cling || wallLeft <= 0) {
            endWall(p);
            return;
        }
        // The speed decays 1 percent a tick but never falls below WALL_SPEED_MIN.
        wallSpeed = Math.max(WALL_SPEED_MIN, wallSpeed * 0.99);
        wallVelocity(p);
    }

    // the look direction mapped onto the wall: its horizontal part along the wall, its vertical
    // part up or down the face.
    private static Vec3 wallDir(LocalPlayer p) {
        float pitch = p.getXRot() * Mth.DEG_TO_RAD;
        double up = -Mth.sin(pitch);
        double along = Mth.cos(pitch);
        return new Vec3(wallAlong.x * along, up, wallAlong.z * along);
    }

    // upward speed is damped, and dropped when the head hits something; navIn pulls toward or away
    // from the face.
    private static void wallVelocity(LocalPlayer p) {
        Vec3 d = wallDir(p);
        // Only upward motion is damped; looking down moves down the face at full speed.
        double vy = d.y * wallSpeed * (d.y > 0 ? WALL_UP_KEEP : 1.0);
        if (vy > 0 && p.verticalCollision && !p.onGround()) vy = 0; // the climb spent itself on the face above
        double in = navIn;
        double a = Math.sqrt(d.x * d.x + d.z * d.z) * wallSpeed;
        p.setDeltaMovement(wallAlong.x * a + wallSideVec.x * in, vy, wallAlong.z * a + wallSideVec.z * in);
        p.resetFallDistance();
    }

    // turn around along the wall: the body is turned to the new heading, the run time topped up to
    // at least 12 ticks, and the animation swapped for the other side.
    private static void flipWall(LocalPlayer p) {
        wallAlong = wallAlong.reverse();
        wallSide = -wallSide;
        float yaw = (float) Math.toDegrees(Math.atan2(-wallAlong.x, wallAlong.z));
        p.setYRot(yaw);
        p.yRotO = yaw;
        p.setYHeadRot(yaw);
        p.yHeadRotO = yaw;
        p.setYBodyRot(yaw);
        p.yBodyRotO = yaw;
        wallLeft = Math.max(wallLeft, 12);
        SoldierAnims.stopLocal(p, SoldierMove.WALL_RUN_LEFT);
        SoldierAnims.stopLocal(p, SoldierMove.WALL_RUN_RIGHT);
        SoldierAnims.playLocal(
                p, wallSide == 1 ? SoldierMove.WALL_RUN_RIGHT : SoldierMove.WALL_RUN_LEFT, wallLeft);
        send(3, wallSide == 1 ? 1 : 0);
    }

    // outward normal of the first horizontal face a short ray along `way` hits, tried at three
    // heights; null if none.
    private static Vec3 faceNormal(LocalPlayer p, Vec3 way) {
        for (double h : new double[] {0.9, 0.4, 1.3}) {
            Vec3 from = new Vec3(p.getX(), p.getY() + h, p.getZ());
            BlockHitResult hit = p.level().clip(
                    new ClipContext(from, from.add(way.scale(1.5)), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, p));
            if (hit.getType() != HitResult.Type.BLOCK) continue;
            if (hit.getDirection().getAxis().isHorizontal()) {
                return Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            }
        }
        return null;
    }

    // scans along the wall from behind the body to ahead of it at several heights: how far the face
    // is, whether it supports the body, and whether the way ahead is shut.
    private static void navigate(LocalPlayer p) {
        double half = p.getBbWidth() * 0.5;
        Vec3 d = wallDir(p);
        double along = Math.sqrt(d.x * d.x + d.z * d.z) * wallSpeed;
        // The look-ahead grows with along-speed, three ticks' worth, capped at 3 blocks.
        double look = half + 0.35 + Math.min(3.0, along * 3.0);
        double near = Double.POSITIVE_INFINITY;
        boolean support = false;
        boolean blocked = false;
        // The small epsilon keeps the last step despite floating-point build-up in a.
        for (double a = -half; a <= look + 1.0E-6; a += 0.25) {
            boolean body = a <= half + 1.0E-6;
            double face = Double.POSITIVE_INFINITY;
            double knee = Double.POSITIVE_INFINITY;
            double chest = Double.POSITIVE_INFINITY;
            boolean shut = false;
            for (double h : NAV_BODY) {
                double f = faceDepth(p, a, h);
                if (f == Double.NEGATIVE_INFINITY) {
                    shut = true;
                    break;
                }
                face = Math.min(face, f);
                // Heights are compared exactly against the NAV_BODY entries, so those values and
                // these literals must match.
                if (h == 0.4) knee = f;
                else if (h == 1.3) chest = f;
            }
            if (shut) {
                // a solid column ahead of the body ends the scan; close enough, it blocks the run
                if (!body) {
                    // A shut column counts as blocking only within about a tick of travel past the
                    // front of the body.
                    blocked |= a <= half + 0.35 + along;
                    break;
                }
                continue;
            }
            if (body && knee <= NAV_SUPPORT && chest <= NAV_SUPPORT) support = true;
            near = Math.min(near, face);
        }
        navSupport = support;
        navBlocked = blocked;
        // steer toward the kept gap from the face; a small pull when no face is in reach.
        navIn = near == Double.POSITIVE_INFINITY
                ? 0.04
                : Mth.clamp((near - WALL_GAP) * 0.7, -0.45, 0.3);
    }

    // distance from a point along the run to the face at one height: positive when the face lies
    // out to the side, negative when the point is already inside it, POSITIVE_INFINITY when no face
    // is in reach, NEGATIVE_INFINITY when the point is buried deeper than the scan.
    private static double faceDepth(LocalPlayer p, double a, double h) {
        Level level = p.level();
        double bx = p.getX() + wallAlong.x * a;
        double bz = p.getZ() + wallAlong.z * a;
        double y = p.getY() + h;
        if (!inside(level, bx, y, bz)) {
            // NAV_IN / NAV_STEP gives 38 probes, rounded so floating-point error does not drop the
            // last one.
            int n = (int) Math.round(NAV_IN / NAV_STEP);
            for (int i = 1; i <= n; i++) {
                double t = i * NAV_STEP;
                if (inside(level, bx + wallSideVec.x * t, y, bz + wallSideVec.z * t)) return t;
            }
            return Double.POSITIVE_INFINITY;
        }
        int n = (int) Math.round(NAV_OUT / NAV_STEP);
        for (int i = 1; i <= n; i++) {
            double t = -i * NAV_STEP;
            if (!inside(level, bx + wallSideVec.x * t, y, bz + wallSideVec.z * t)) return t;
        }
        return Double.NEGATIVE_INFINITY;
    }

    private static boolean inside(Level level, double x, double y, double z) {
        BlockPos at = BlockPos.containing(x, y, z);
        VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
        if (shape.isEmpty()) return false;
        double lx = x - at.getX();
        double ly = y - at.getY();
        double lz = z - at.getZ();
        // Box bounds are local to the block, so the point is shifted into block space first.
        for (AABB box : shape.toAabbs()) {
            if (lx >= box.minX
                    && lx <= box.maxX
                    && ly >= box.minY
                    && ly <= box.maxY
                    && lz >= box.minZ
                    && lz <= box.maxZ) {
                return true;
            }
        }
        return false;
    }

    private static void endWall(LocalPlayer p) {
        // Both fields are zero when no run is active, which makes a repeat call send nothing.
        if (wallLeft <= 0 && wallSide == 0) return;
        wallLeft = 0;
        wallSide = 0;
        // The cooldown keeps wallChoice from grabbing the same wall again at once.
        wallCooldown = WALL_COOLDOWN;
        SoldierAnims.stopLocal(p, SoldierMove.WALL_RUN_LEFT);
        SoldierAnims.stopLocal(p, SoldierMove.WALL_RUN_RIGHT);
        send(4, 0);
    }

    // kick off the wall being run: out from the face and up at a fixed height, keeping most of the
    // speed along the wall.
    private static void kick(LocalPlayer p) {
        // wallSideVec points toward the wall, so its reverse points away from the face.
        Vec3 out = wallSideVec.reverse();
        double along = wallSpeed * KICK_KEEP;
        p.setDeltaMovement(
                wallAlong.x * along + out.x * KICK_OUT, KICK_UP, wallAlong.z * along + out.z * KICK_OUT);
        afterKick(p);
    }

    // kick off a wall ahead: pushed back away from it and up.
    private static void frontKick(LocalPlayer p) {
        Vec3 f = forward(p);
        p.setDeltaMovement(-f.x * KICK_BACK, KICK_UP, -f.z * KICK_BACK);
        afterKick(p);
    }

    private static void afterKick(LocalPlayer p) {
        wallLeft = 0;
        wallSide = 0;
        wallCooldown = WALL_COOLDOWN;
        kickedAt = tick;
        p.resetFallDistance();
        SoldierAnims.stopLocal(p, SoldierMove.WALL_RUN_LEFT);
        SoldierAnims.stopLocal(p, SoldierMove.WALL_RUN_RIGHT);
        SoldierAnims.playLocal(p, SoldierMove.WALL_KICK, 12);
        send(5, 0);
    }

    // --- the mantle -------------------------------------------------------------------------------

    // pull up onto a ledge in front while airborne and moving forward: the face has to be close,
    // the ledge between MANTLE_LOW and MANTLE_HIGH over the feet, and there has to be room to
    // climb and land.
    private static boolean tryMantle(LocalPlayer p) {
        if (mantleCooldown > 0 || p.onGround() || airTicks < 2 || p.onClimbable() || p.isInWater()) return false;
        if (p.input.forwardImpulse <= 0 || p.getDeltaMovement().y < -0.9) return false;
        Vec3 f = forward(p);
        Vec3 n = faceNormal(p, f);
        // The face must point back at the look direction within about 53 degrees (cos 0.6), or the
        // player is only glancing along it.
        if (n == null || n.dot(f) > -0.6) return false;
        Vec3 dir = n.reverse();
        Level level = p.level();
        double half = p.getBbWidth() * 0.5;
        double y0 = p.getY();
        double face = -1;
        for (double h : new double[] {1.3, 0.9, 0.4}) {
            for (double t = 0.0; t <= half + 0.6; t += 0.05) {
                if (inside(level, p.getX() + dir.x * t, y0 + h, p.getZ() + dir.z * t)) {
                    face = face < 0 ? t : Math.min(face, t);
                    break;
                }
            }
        }
        if (face < 0) return false;
        double cx = p.getX() + dir.x * (face + 0.05);
        double cz = p.getZ() + dir.z * (face + 0.05);
        // the first block in the column with room for the body above it is the ledge.
        double top = Double.NaN;
        int from = Mth.floor(y0 + 0.1);
        int to = Mth.floor(y0 + MANTLE_HIGH);
        for (int by = from; by <= to; by++) {
            // A block is skipped when the spaces 1.5 and 2.5 above it are filled, so the first
            // block with room over it is taken; the loop stops there even if that ledge is outside
            // MANTLE_LOW..MANTLE_HIGH, leaving top NaN.
            BlockPos at = BlockPos.containing(cx, by, cz);
            VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
            if (shape.isEmpty()) continue;
            if (solid(level, cx, by + 1.5, cz) || solid(level, cx, by + 2.5, cz)) continue;
            double t = by + shape.max(Direction.Axis.Y);
            if (t - y0 >= MANTLE_LOW && t - y0 <= MANTLE_HIGH) top = t;
            break;
        }
        if (Double.isNaN(top)) return false;
        // a jump that will clear the ledge anyway needs no mantle
        double vy = p.getDeltaMovement().y;
        // Rising at vy and losing about 0.08 per tick, the peak comes near vy²/0.16 above the
        // feet; 0.9 trims that estimate. For example, vy 0.42 gives about 0.99 blocks, so a 0.6
        // ledge is left to the jump.
        if (vy > 0 && y0 + vy * vy / 0.16 * 0.9 >= top + 0.3) return false;
        double land = face + half + 0.3;
        for (double s = face + 0.05; s <= land + half; s += 0.25) {
            double x = p.getX() + dir.x * s;
            double z = p.getZ() + dir.z * s;
            if (inside(level, x, top + 0.1, z)
                    || inside(level, x, top + 1.0, z)
                    || inside(level, x, top + 1.75, z)) return false;
        }
        for (double y = y0 + p.getBbHeight(); y <= top + p.getBbHeight() + 0.05; y += 0.25) {
            if (inside(level, p.getX(), y, p.getZ())) return false;
        }

        mantleStart = p.position();
        mantleDir = dir;
        // The 0.02 lifts the feet just above the ledge top so the landing does not catch its edge.
        mantleRise = top + 0.02 - y0;
        // The reach stops 0.03 short of the body touching the face, so the climb stays clear of it
        // before moving over the top.
        mantleReach = Math.max(0.0, face - half - 0.03);
        mantleLand = land;
        // Ticks grow with the rise: 4 plus 3 per block. A 1.5 rise gives 8.5, rounded to 9, kept
        // within 6..11.
        mantleTicks = Mth.clamp(
                (int) Math.round(4.0 + mantleRise * 3.0),
                MANTLE_MIN_TICKS,
                MANTLE_MAX_TICKS);
        mantleTick = 0;
        endSlide(p, true);
        SoldierAnims.playLocal(p, SoldierMove.MANTLE, mantleTicks + 2);
        send(8, mantleTicks + 2);
        tickMantle(p);
        return true;
    }

    private static void tickMantle(LocalPlayer p) {
        mantleTick++;
        if (mantleTick > mantleTicks) {
            mantleTicks = 0;
            mantleCooldown = MANTLE_COOLDOWN;
            p.setDeltaMovement(mantleDir.x * 0.12, 0, mantleDir.z * 0.12);
            // still holding forward: come out of the mantle sprinting.
            if (p.input.forwardImpulse > 0 && active(p)) p.setSprinting(true);
            return;
        }
        double u = (double) mantleTick / mantleTicks;
        double rise = 0.65;
        double y;
        double s;
        if (u <= rise) {
            double k = smooth(u / rise);
            y = mantleRise * k;
            s = mantleReach * k;
        } else {
            y = mantleRise;
            s = mantleReach + (mantleLand - mantleReach) * smooth((u - rise) / (1 - rise));
        }
        Vec3 at = mantleStart.add(mantleDir.x * s, y, mantleDir.z * s);
        // The target point moves at most a fraction of a block per tick, so a gap over 1.5 means
        // the body was held back by a collision.
        if (p.position().distanceToSqr(at) > 1.5 * 1.5) {
            // something blocked the path: stop.
            mantleTicks = 0;
            mantleCooldown = MANTLE_COOLDOWN;
            SoldierAnims.stopLocal(p, SoldierMove.MANTLE);
            return;
        }
        p.setDeltaMovement(at.subtract(p.position()));
        p.resetFallDistance();
    }

    // --- the leap ------------------------------------------------------------

    // flies the body to the top of the server-chosen target over leapFlight ticks.
    private static void tickLeap(LocalPlayer p) {
        leapAge++;
        Entity e = p.level().getEntity(leapTarget);
        if (e == null || !e.isAlive()) {
            leapTarget = -1;
            return;
        }
        // the first ticks gather: speed is damped and the start point is taken.
        int gather = 2;
        Vec3 v = p.getDeltaMovement();
        // During the gather ticks the start point keeps following the body, so the arc starts from
        // where it came to rest.
        if (leapAge <= gather) {
            p.setDeltaMovement(v.x * 0.3, p.onGround() ? 0 : v.y * 0.5, v.z * 0.3);
            leapStart = p.position();
            return;
        }
        int i = leapAge - gather;
        // aim at the target's top, backed off a little toward the start.
        Vec3 to = new Vec3(e.getX(), e.getY() + e.getBbHeight() + 0.05, e.getZ());
        Vec3 flat = new Vec3(to.x - leapStart.x, 0, to.z - leapStart.z);
        double dist = flat.length();
        if (dist > 1.0E-3) {
            // The aim is pulled back toward the start by up to 0.5, or 35 percent of the target's
            // width, so the landing is on its top rather than past it.
            double clip = Math.min(0.5, e.getBbWidth() * 0.35);
            to = to.subtract(flat.scale(clip / dist));
        }
        // eased horizontal travel with a parabolic hop on top.
        double u = Math.min(1.0, (double) i / leapFlight);
        // The ease is halfway between linear and smoothstep: quick to start, gentle to land.
        double ease = 0.5 * (u + smooth(u));
        // The 4u(1-u) term peaks at u=0.5 with value rise: 1 block plus 10 percent of the distance
        // plus a quarter of any climb.
        double rise = 1.0 + dist * 0.1 + Math.max(0.0, to.y - leapStart.y) * 0.25;
        Vec3 at = new Vec3(
                leapStart.x + (to.x - leapStart.x) * ease,
                leapStart.y + (to.y - leapStart.y) * u + rise * 4.0 * u * (1.0 - u),
                leapStart.z + (to.z - leapStart.z) * ease);
        p.setDeltaMovement(at.subtract(p.position()));
        p.resetFallDistance();
        // lands when the flight ends, or early when the target is reached.
        boolean met = i >= 2
                && p.getBoundingBox().inflate(0.6).intersects(e.getBoundingBox());
        if (u >= 1.0 || met) {
            send(6, leapTarget);
            spring(p);
        } else if (i > leapFlight + 6) {
            // well past the planned flight: give up.
            leapTarget = -1;
        }
    }

    // a small bounce off the target that also ends the leap.
    private static void spring(LocalPlayer p) {
        Vec3 v = p.getDeltaMovement();
        p.setDeltaMovement(v.x * 0.15, LEAP_SPRING, v.z * 0.15);
        leapTarget = -1;
    }

    // --- OTHER ----------------------------------------------------------------------------------

    private static double ground(LocalPlayer p) {
        double dx = p.getX() - p.xo;
        double dz = p.getZ() - p.zo;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double smooth(double t) {
        t = Mth.clamp(t, 0.0, 1.0);
        // Smoothstep: the input is clamped to 0..1 and starts and ends with zero slope.
        return t * t * (3 - 2 * t);
    }

    private static Vec3 forward(LocalPlayer p) {
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    private static void send(int move, int arg) {
        PacketDistributor.sendToServer(new Agility.MovePayload(move, arg));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The logout reset does not go through endSlide or endWall, so no packets are sent while
        // the connection closes.
        slideLeft = 0;
        slideSpeed = 0;
        wallLeft = 0;
        wallSide = 0;
        vaultTicks = 0;
        mantleTicks = 0;
        leapTarget = -1;
        chainUntil = -100;
        kinetic = 0;
        FocusClient.clear();
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The server sync reaches receive through this hook, which is set once the client has
            // been set up.
            Agility.client = AgilityClient::receive;
        }
    }
}

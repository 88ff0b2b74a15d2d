package com.melmelix.ironman.fab.client;

import com.melmelix.client.ForgeCamera;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.SuitUpTimeline;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.GantryPartBlockEntity;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Suit-up presentation on the client: cinematic camera, movement input lock, stillness, and cinema bars. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SuitUpClient {

    private SuitUpClient() {}

    private static SuitAssemblyGantryBlockEntity gantry;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            gantry = null;
            SuitUpSounds.clear();
            return;
        }

        SuitUpSounds.tick();
        // Drop a cached gantry that was removed, belongs to an old level, or no longer runs our
        // suit-up; resetting lastT makes the next shot snap instead of springing from stale state.
        if (gantry != null && (gantry.isRemoved() || gantry.getLevel() != mc.level || !holdsUs(gantry))) {
            gantry = null;
            lastT = -1f;
        }
        // Re-searched every tick while unset, so a suit-up started after joining is picked up
        // within a tick.
        if (gantry == null) gantry = find(mc);

        // Hold every player in a suit-up still and upright, facing the yaw the rig gives them.
        for (UUID id : SuitHides.suitingUp()) {
            Player p = mc.level.getPlayerByUUID(id);
            Float yaw = SuitHides.facing(id);
            if (p == null || yaw == null) continue;
            // Players listed with a facing but not actually in the suit-up are left alone.
            if (!SuitHides.inSuitUp(p)) continue;
            p.setYRot(yaw);
            // The previous-tick values are set too, so partial-tick interpolation cannot swing the
            // model between old and new angles.
            p.yRotO = yaw;
            p.yBodyRot = yaw;
            p.yBodyRotO = yaw;
            p.setYHeadRot(yaw);
            p.yHeadRotO = yaw;
            p.setXRot(0f);
            p.xRotO = 0f;
            p.setPose(Pose.STANDING);
            // Speed 0 with full blend stops the walking limbs rather than letting them wind down.
            p.walkAnimation.update(0f, 1f);
        }
    }

    /** True when this gantry is running the local player's suit-up. */
    private static boolean holdsUs(SuitAssemblyGantryBlockEntity g) {
        Minecraft mc = Minecraft.getInstance();
        FabBuild b = g.build();

        return b != null && b.suitingUp() && mc.player != null && mc.player.getUUID().equals(b.player);
    }

    private static SuitAssemblyGantryBlockEntity find(Minecraft mc) {
        BlockPos at = mc.player.blockPosition();
        // Scans the 3x3 columns around the player at feet level and one below: the player may
        // stand on a gantry part rather than the core.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 0; dy++) {
            BlockPos p = at.offset(dx, dy, dz);
            BlockEntity be = mc.level.getBlockEntity(p);
            SuitAssemblyGantryBlockEntity core = null;
            if (be instanceof SuitAssemblyGantryBlockEntity g) core = g;
            else if (be instanceof GantryPartBlockEntity part && part.core() != null
                && mc.level.getBlockEntity(part.core()) instanceof SuitAssemblyGantryBlockEntity owner) core = owner;
            // Only a gantry running the local player's own build is taken; someone else's suit-up
            // nearby is ignored.
            if (core != null && holdsUs(core)) return core;
        }
        return null;
    }

    /** Is a suit-up sequence currently playing (for this client)? */
    public static boolean playing() {
        return gantry != null && !gantry.isRemoved() && holdsUs(gantry);
    }

    /** The smooth sequence time, or -1 when inactive. */
    public static float time(float partial) {
        return playing() ? SuitUpClock.time(gantry, partial) : -1f;
    }

    /**
     * The locked cinematic shot for this frame.
     *
     * <p>The camera follows the shot table through a spring within each shot, takes the new shot's target directly on a cut, and shakes briefly
     * at the hit.
     */
    public static ForgeCamera.Shot shot(float partial) {
        if (!playing()) return null;
        float t = time(partial);
        // Elapsed time, not sequence time, drives the spring: in reverse mode sequence time runs
        // backwards, which would otherwise look like a rewind every frame.
        float e = SuitUpClock.elapsed(gantry, partial);

        Vec3[] s = shotFor(t);
        Vec3 targetFrom = world(drift(s[0], t));
        Vec3 targetAt = world(s[1]);

        // shotIndex is the start tick set as a side effect of shotFor above, so it must be read
        // after that call.
        int which = shotIndex;
        if (which != springShot || lastT < 0f || e < lastT) {
            // new shot, first frame, or time went backwards: take the target directly
            springShot = which;
            springFrom = targetFrom;
            springAt = targetAt;
            velFrom = velAt = Vec3.ZERO;
        } else {
            // Capped at one tick so a long frame gap cannot make the explicit spring step
            // overshoot.
            float dt = Math.min(1f, e - lastT);
            springFrom = spring(springFrom, targetFrom, dt, true);
            springAt = spring(springAt, targetAt, dt, false);
        }
        lastT = e;

        // the hit shakes the camera briefly, decaying fast
        Vec3 shake = shake(t);
        // The look-at point takes only 40% of the shake, so the view tilts slightly as well as
        // shifting.
        return look(springFrom.add(shake), springAt.add(shake.scale(0.4)));
    }

    private static Vec3 shake(float t) {
        // k runs 0 to 1 over the ten ticks after the hit; outside that window there is no shake.
        float k = (t - SuitUpTimeline.hit(322, 328)) / 10f;
        if (k < 0 || k >= 1) return Vec3.ZERO;
        // Quadratic falloff: at k = 0.5 the amplitude is 0.035 * 0.25, about 0.009 blocks.
        float a = 0.035f * (1 - k) * (1 - k);
        // The extra downward term dips the camera at the start of the hit and fades with the same
        // envelope.
        return new Vec3(a * Mth.sin(t * 2.9f), a * Mth.sin(t * 3.7f + 1.3f) - a * 0.5f * (1 - k), 0);
    }

    // ------------------------------------------------------------------------------------------------------------------------- camera spring

    /** Start tick of the shot the spring is following; a change means a cut. */
    private static int springShot = -1;
    private static int shotIndex;

    private static Vec3 springFrom = Vec3.ZERO, springAt = Vec3.ZERO;
    private static Vec3 velFrom = Vec3.ZERO, velAt = Vec3.ZERO;
    private static float lastT = -1f;

    private static final float OMEGA_FROM = 0.45f;
    private static final float OMEGA_AT = 0.6f;

    private static Vec3 spring(Vec3 x, Vec3 target, float dt, boolean from) {
        float w = from ? OMEGA_FROM : OMEGA_AT;
        Vec3 v = from ? velFrom : velAt;
        // Critically damped spring (damping 2w): it settles on the target without oscillating.
        // OMEGA_FROM is lower, so position lags more than aim.
        Vec3 a = v.scale(-2.0 * w).subtract(x.subtract(target).scale(w * w));
        // Semi-implicit Euler: velocity first, then position with the new velocity.
        v = v.add(a.scale(dt));
        x = x.add(v.scale(dt));
        if (from) velFrom = v; else velAt = v;
        return x;
    }

    // ---------------------------------------------------------------------------------------------------------------------------- shot table

    /** Gantry-local camera keyframes for each shot, in time order. */
    private static final float[][] SHOTS = {
        // t0, t1, from start xyz, from end xyz, look-at start xyz, look-at end xyz
        {0, 22, .30f, .95f, .85f, .24f, .90f, .76f, 0, .40f, -.05f, 0, .43f, -.05f},
        {22, 46, .78f, .60f, .90f, .70f, .58f, .82f, 0, .50f, -.25f, 0, .50f, -.05f},
        {46, 64, -.50f, .50f, .62f, -.44f, .50f, .56f, -.06f, .45f, 0, 0, .46f, -.02f},
        {64, 78, -1.05f, .88f, -.50f, -.98f, .86f, -.44f, 0, .72f, 0, 0, .74f, .02f},
        {78, 106, .62f, .78f, .92f, .56f, .80f, .86f, .20f, .80f, -.04f, .20f, .80f, -.04f},
        {106, 132, -.62f, .78f, .92f, -.56f, .80f, .86f, -.20f, .80f, -.04f, -.20f, .80f, -.04f},
        {132, 146, 1.0f, 1.5f, -1.25f, .90f, 1.45f, -1.12f, 0, 1.45f, -.05f, 0, 1.35f, -.05f},
        {146, 164, .42f, .62f, 1.05f, .36f, .60f, .98f, -.25f, 1.90f, -.05f, -.20f, 1.80f, -.05f},
        {164, 176, -.95f, 1.38f, 1.0f, -.90f, 1.40f, .95f, -.65f, 1.66f, 0, -.50f, 1.68f, 0},
        {176, 186, .50f, 1.20f, .90f, .45f, 1.22f, .85f, 0, 1.30f, 0, 0, 1.30f, 0},
        {186, 214, .20f, 1.62f, .60f, .14f, 1.58f, .50f, 0, 1.55f, .10f, 0, 1.55f, .12f},
        {214, 242, .10f, 1.35f, 1.45f, .06f, 1.38f, 1.30f, 0, 1.50f, 0, 0, 1.50f, 0},
        {242, 260, -.78f, 1.40f, .55f, -.72f, 1.42f, .50f, -.26f, 1.46f, 0, -.26f, 1.46f, 0},
        {260, 300, .25f, 1.95f, 1.30f, .20f, 2.05f, 1.55f, 0, 1.75f, 0, 0, 2.04f, 0},
        {300, 336, .20f, 2.07f, 1.50f, .14f, 2.05f, 1.46f, 0, 2.10f, 0, 0, 2.03f, 0},
        {336, 380, .40f, 1.70f, 2.40f, 0, 2.20f, 4.80f, 0, 1.50f, 0, 0, 1.20f, 0},
    };

    /** Camera position and look-at point for `t`, from the shot covering it (the last shot past the end). */
    private static Vec3[] shotFor(float t) {
        // The s[1] >= 380 test makes the last row cover every later t, so the fallback below is
        // reached only if no row ends at 380.
        for (float[] s : SHOTS) if (t < s[1] || s[1] >= 380) return shot(t,
            (int) s[0], (int) s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11], s[12], s[13]);
        float[] s = SHOTS[SHOTS.length - 1];
        return shot(t, (int) s[0], (int) s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11], s[12], s[13]);
    }

    private static Vec3 drift(Vec3 p, float t) {
        return p.add(Mth.sin(t * 0.055f) * 0.02, Mth.sin(t * 0.07f + 1) * 0.015, Mth.sin(t * 0.045f + 2) * 0.02);
    }

    private static Vec3 lerp(float k, double x0, double y0, double z0, double x1, double y1, double z1) {
        // smootherstep so the dolly eases in and out
        k = k * k * k * (k * (k * 6 - 15) + 10);
        return new Vec3(Mth.lerp(k, x0, x1), Mth.lerp(k, y0, y1), Mth.lerp(k, z0, z1));
    }

    private static float span(float t, int a, int b) {
        // The Math.max guards a zero-length shot against division by zero.
        return Mth.clamp((t - a) / Math.max(1, b - a), 0f, 1f);
    }

    private static Vec3[] shot(float t, int t0, int t1, double ax, double ay, double az, double bx, double by, double bz,
                               double atAx, double atAy, double atAz, double atBx, double atBy, double atBz) {
        shotIndex = t0;
        float k = span(t, t0, t1);
        return new Vec3[] { lerp(k, ax, ay, az, bx, by, bz), lerp(k, atAx, atAy, atAz, atBx, atBy, atBz) };
    }

    /** Camera position in gantry space → world, via the shared gantry frame. */
    private static Vec3 world(Vec3 p) {
        return GantryDesign.point(gantry.getBlockPos(), gantry.facing(), p.x, p.y, p.z);
    }

    /** Look vector → yaw and pitch in the player's own convention (yaw 0 looks +Z; pitch negative looks up). */
    private static ForgeCamera.Shot look(Vec3 from, Vec3 at) {
        Vec3 d = at.subtract(from);
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        // atan2(-x, z) gives 0 for +Z and 90 for -X, matching the player's yaw; pitch is negated
        // so upward looks are negative.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * (180f / Mth.PI));
        float pitch = (float) (-Mth.atan2(d.y, h) * (180f / Mth.PI));
        return new ForgeCamera.Shot(from, yaw, pitch);
    }

    // ---------------------------------------------------------------------------------------------------------------------- the input lock
    // Movement input is zeroed while the sequence plays.

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Other players' input events are left untouched.
        if (!playing() || event.getEntity() != Minecraft.getInstance().player) return;
        Input in = event.getInput();
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
    }

    // ------------------------------------------------------------------------------------------------------------------------- the cinema bars

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        if (!playing()) return;
        GuiGraphics g = event.getGuiGraphics();
        // Each bar is a ninth of the GUI height: at height 360 both bars are 40 high, leaving 280
        // in the middle.
        int w = g.guiWidth(), h = g.guiHeight(), bar = h / 9;
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);
    }
}

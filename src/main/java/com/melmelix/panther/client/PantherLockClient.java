package com.melmelix.panther.client;

import com.melmelix.client.ClientCinematic;
import com.melmelix.ironman.suitfx.hud.client.HaloKeys;
import com.melmelix.panther.Panther;
import com.melmelix.panther.PantherNet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side target lock for the panther suit.
 *
 * <p>Holding the scan key (while the suit is worn and the panther senses are on) picks a target in
 * the gaze cone, zooms the view slightly and, after {@link #LOCK_TICKS}, locks on and tells the
 * server via {@code PantherNet.Move(2, id)}. A lock is dropped when the target dies, leaves the
 * level or range, stays out of sight for {@link #BLIND_TICKS}, or when sneak + scan is pressed;
 * the server is then told with {@code PantherNet.Move(2, -1)}.</p>
 *
 * <p>While locked, the camera is eased toward the target every frame; the player's own mouse
 * movement reduces that assist. Attacks that miss every entity are redirected onto the locked
 * target when it is within reach and in sight.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PantherLockClient {

    private PantherLockClient() {
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Tuning
    // ══════════════════════════════════════════════════════════════════════════

    /** Ticks of held scan before the target locks in. */
    public static final int LOCK_TICKS = 8;

    /** Out of sight this long ↔ 3 seconds. The held target is not dropped sooner. */
    public static final int BLIND_TICKS = 60;

    /** A challenger must hold the tighter gaze this many consecutive ticks before it takes over. */
    public static final int SWITCH_TICKS = 4;

    /** Acquisition cone (degrees). */
    public static final double CONE_DEGREES = 14.0;

    /** A challenger must beat the held target's off-axis angle by this many degrees. */
    public static final double SWITCH_MARGIN = 3.0;

    public static final double NUDGE_DEGREES = 9.0;

    /** Zoom fraction while held: FOV × this. */
    public static final float ZOOM = 0.88f;

    /** Rate (1/s) at which the camera is eased toward the locked target. */
    public static final float FOLLOW_RATE = 5.5f;

    /** Outline colour of a locked target. */
    public static final int LOCK_OUTLINE = 0xFFE7A0;

    /**
     * Precomputed so the cone test compares a dot product with a cosine instead of taking acos for
     * every entity.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(CONE_DEGREES));

    /** How fast the assist envelope opens/closes (1/s). */
    private static final float ENVELOPE_RATE = 7f;

    /** Mouse angular speed (°/s) at which player authority is total. */
    private static final float MOUSE_FULL = 120f;

    /** Decay rate (1/s) of the mouse authority once the player stops turning. */
    private static final float MOUSE_DECAY = 5f;

    /** How much of the assist full mouse authority takes away; always below total. */
    private static final float MOUSE_YIELD = 0.85f;

    /** Base half-angle (degrees) the view may drift from the target, and the rate (1/s) it is pulled back beyond it. */
    private static final float CONE_RATE = 9f;

    /** Smoothing of the target's tick-to-tick velocity estimate. */
    private static final float VEL_SMOOTH = 0.3f;

    /** Longest lead, in ticks, the aim point is projected along the target's velocity. */
    private static final float MAX_LEAD = 6f;

    // ══════════════════════════════════════════════════════════════════════════
    //  State
    // ══════════════════════════════════════════════════════════════════════════

    private static LivingEntity target;
    private static LivingEntity challenger;
    private static boolean locked;
    private static boolean wasHeld;

    /** Consecutive ticks of held scan on the current target. */
    private static int holdTicks;

    /** Consecutive ticks with the target out of sight. */
    private static int blindTicks;

    /** Consecutive ticks a challenger has held the tighter gaze. */
    private static int challengerTicks;

    /** 0 → 1 while the scan is held; drives FOV ×{@link #ZOOM}. */
    private static float zoom;
    /**
     * Previous tick's zoom, interpolated with zoom by partial tick.
     */
    private static float zoomO;

    /** Assist envelope, 0 (hands off) → 1 (assisted) — eased, never a switch. */
    private static float assist;

    /** How recently and hard the player himself was moving the mouse, 0 → 1. */
    private static float mouse;

    /**
     * The rotation at the end of the previous frame, used to measure how fast the player turns the
     * camera.
     */
    private static float lastYaw;
    private static float lastPitch;
    private static boolean haveLast;

    /** Smoothed velocity of the target (blocks/tick), used to lead the per-frame follow. */
    private static Vec3 targetVel = Vec3.ZERO;

    /** {@link System#nanoTime()} of the previous frame; 0 = nothing measured yet. */
    private static long lastFrame;

    // ══════════════════════════════════════════════════════════════════════════
    //  Public read surface
    // ══════════════════════════════════════════════════════════════════════════

    public static LivingEntity target() {
        return target;
    }

    public static boolean isTarget(Entity entity) {
        // True during the scan too, so the scanned target can be outlined before lock-in.
        return entity != null && entity == target && (locked || wasHeld);
    }

    public static boolean locked() {
        return locked && target != null;
    }

    /** 0 → 1 over the lock-in beat, for a HUD to draw the scan bracket closing. */
    public static float progress() {
        // Example: 4 of 8 ticks held gives 0.5.
        return locked ? 1f : Mth.clamp(holdTicks / (float)LOCK_TICKS, 0f, 1f);
    }

    /** Outline colour: the lock colour once locked, the scan colour before. */
    public static int outlineColour() {
        return locked ? LOCK_OUTLINE : 0xB070FF;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Acquisition — the scan
    // ══════════════════════════════════════════════════════════════════════════

    private static boolean usable(Minecraft mc, LocalPlayer p) {
        return p != null && mc.level != null && mc.screen == null
                && !ClientCinematic.active()
                && p.isAlive() && !p.isSpectator()
                && Panther.worn(p)
                && PantherSensesClient.on();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        LocalPlayer p = mc.player;
        if (p == null || !Panther.worn(p)) {
            // Only with a player present is the server told; drop() also checks for one.
            if (locked || target != null) {
                drop(p != null);
            }
            // Zoom resets at once instead of easing out when the suit is gone.
            zoom = zoomO = 0f;
            wasHeld = false;
            return;
        }

        boolean usable = usable(mc, p);
        boolean go = usable && !p.isShiftKeyDown() && HaloKeys.SCAN.isDown();

        // Sneak + scan key breaks an existing lock.
        if (p.isShiftKeyDown() && usable) {
            // Pending clicks are drained even when nothing is locked, so they cannot fire later.
            while (HaloKeys.SCAN.consumeClick()) {
                if (locked) {
                    drop(true);
                }
            }
        } else {
            // Clicks made without sneak are discarded so a later sneak alone cannot break the lock.
            while (HaloKeys.SCAN.consumeClick()) {
            }
        }

        // Scan envelope: eases toward held. Drives only the FOV dip.
        zoomO = zoom;
        zoom = Mth.clamp(zoom + (go ? 0.2f : -0.2f), 0f, 1f);
        // Fires only on the tick the held state changes.
        if (go != wasHeld) {
            // A soft tick on both edges of the hold.
            p.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, go ? 1.6f : 1.2f);
        }
        wasHeld = go;

        // ── Lifecycle ───────────────────────────────────────────────────────
        if (locked) {
            // Drop the lock when the senses are off or the target is dead, removed, in another
            // level or out of range.
            boolean unsighted = !PantherSensesClient.on();
            if (!unsighted && keep(p, target, 48.0)) {
                // The blind clock is frozen while a screen is open.
                if (mc.screen == null) {
                    // The blind clock runs only while neither the target's centre nor its eyes
                    // can be seen.
                    blindTicks = inSight(mc, p, target) ? 0 : blindTicks + 1;
                    if (blindTicks > BLIND_TICKS) {
                        drop(true);
                    } else {
                        trackVelocity(target);
                    }
                }
            } else {
                drop(true);
            }
        }

        if (!go) {
            // Scan collapses the instant the key is released — a hold, not a latch.
            holdTicks = 0;
            // An unlocked scan target is forgotten on release; a lock survives it.
            if (!locked) {
                target = null;
            }
            return;
        }

        if (locked) {
            return;
        }

        // ── Hunt — and the LOCK moment ──────────────────────────────────────
        // STICKY: a held target is dropped only if it becomes unholdable. Staring at someone else
        // means nothing to it.
        if (target != null && !keep(p, target, 44.0)) {
            target = null;
            holdTicks = 0;
        }

        LivingEntity found = pick(mc, p);
        if (target == null) {
            // Nothing held: the best pick takes the hold outright.
            challenger = null;
            challengerTicks = 0;
            if (found != null) {
                take(p, found);
            }
        } else if (found != null && found != target) {
            // CHALLENGER: must beat the held target by SWITCH_MARGIN for SWITCH_TICKS in a row.
            boolean clear = off(p, found) + SWITCH_MARGIN < off(p, target);
            // The streak restarts at 1 when a different entity becomes clear and at 0 when none
            // is.
            challengerTicks = clear && found == challenger ? challengerTicks + 1 : (clear ? 1 : 0);
            challenger = clear ? found : null;
            if (challengerTicks >= SWITCH_TICKS) {
                take(p, found);
            }
        } else {
            challenger = null;
            challengerTicks = 0;
        }

        // Held long enough: lock in and tell the server.
        if (target != null && ++holdTicks >= LOCK_TICKS) {
            locked = true;
            blindTicks = 0;
            targetVel = Vec3.ZERO;
            p.playSound(SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 1.2f);
            p.playSound(SoundEvents.AMETHYST_CLUSTER_HIT, 0.6f, 1.4f);
            // The entity id tells the server which entity is locked; -1 in drop() clears it.
            PacketDistributor.sendToServer(new PantherNet.Move(2, target.getId()));
        }
    }

    /** Take a new target, restarting the lock-in count. */
    private static void take(LocalPlayer p, LivingEntity found) {
        target = found;
        holdTicks = 0;
        challenger = null;
        challengerTicks = 0;
        p.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.8f);
    }

    /** Release the target and, if a lock was held, optionally tell the server. */
    private static void drop(boolean tell) {
        boolean was = locked;
        locked = false;
        target = null;
        blindTicks = 0;
        holdTicks = 0;
        challenger = null;

        Minecraft mc = Minecraft.getInstance();
        if (was && mc.player != null) {
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.3f, 0.8f);
            // Tell the server the lock is gone.
            if (tell && mc.getConnection() != null) {
                PacketDistributor.sendToServer(new PantherNet.Move(2, -1));
            }
        }
    }

    /** A target worth holding onto at all (the wider of the two bars — hysteresis). */
    private static boolean keep(LocalPlayer p, LivingEntity e, double range) {
        return e != null && e.isAlive() && !e.isRemoved()
                && e.level() == p.level()
                && e.distanceToSqr(p) <= range * range;
    }

    private static boolean candidate(LocalPlayer p, LivingEntity e) {
        return e != p && e.isAlive() && !e.isSpectator()
                && !(e instanceof ArmorStand)
                && !e.isInvisibleTo(p)
                && e.isPickable();
    }

    /** Clear line to the entity's box centre or its eyes. */
    private static boolean inSight(Minecraft mc, LocalPlayer p, LivingEntity e) {
        Vec3 eye = p.getEyePosition();
        return clear(mc, p, eye, e.getBoundingBox().getCenter())
                || clear(mc, p, eye, e.getEyePosition());
    }

    private static boolean clear(Minecraft mc, LocalPlayer p, Vec3 from, Vec3 to) {
        return mc.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS;
    }

    /** Degrees off the gaze ray, 0 on a dead-on ray-box hit — the ranking and the tie-breaker. */
    private static double off(LocalPlayer p, LivingEntity e) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f);
        AABB box = e.getBoundingBox().inflate(0.5);
        // Same inflated box and 40-block ray as pick(), so an entity pick() sees on the ray also
        // ranks 0 here.
        if (box.clip(eye, eye.add(look.scale(40.0))).isPresent()) {
            return 0d;
        }
        Vec3 to = box.getCenter().subtract(eye);
        double len = to.length();
        if (len < 0.001) {
            return 0d;
        }
        // The clamp keeps rounding from pushing the dot product outside acos's domain.
        return Math.toDegrees(Math.acos(Mth.clamp(to.dot(look) / len, -1d, 1d)));
    }

    /**
     * Picks the best visible candidate: entities on the gaze ray rank by distance ahead of those
     * only inside the cone, which rank by angle; non-threats are penalised.
     */
    private static LivingEntity pick(Minecraft mc, LocalPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f);
        Vec3 far = eye.add(look.scale(40.0));

        List<LivingEntity> near = mc.level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(40.0), e -> candidate(p, e));

        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : near) {
            Vec3 c = e.getBoundingBox().getCenter();
            double dist = c.distanceTo(eye);
            // A centre at the eye would normalize a zero vector below.
            if (dist > 40.0 || dist < 0.001) {
                continue;
            }
            double score;
            if (e.getBoundingBox().inflate(0.5).clip(eye, far).isPresent()) {
                score = dist; // on the ray: the nearest one is the shot
            } else {
                double cos = c.subtract(eye).normalize().dot(look);
                if (cos < CONE_COS) {
                    continue; // off-centre and out of the cone: not a candidate at all
                }
                // Ray hits score at most 40, or 65 with the non-threat penalty. Cone entries start
                // at 100, so any entity on the ray beats any entity that is only in the cone. The
                // dist * 0.001 term only separates equal angles.
                score = 100d + Math.toDegrees(Math.acos(Mth.clamp(cos, -1d, 1d))) + dist * 0.001;
            }
            if (!PantherSensesClient.threat(e)) {
                score += 25d;
            }
            // Only a better score with a clear line of sight replaces the current best.
            if (score >= bestScore || !inSight(mc, p, e)) {
                continue;
            }
            best = e;
            bestScore = score;
        }
        return best;
    }

    /** Smooth the target's tick-to-tick movement into {@link #targetVel}. */
    private static void trackVelocity(LivingEntity e) {
        Vec3 raw = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
        // A move of more than 4 blocks in one tick counts as a jump and is treated as standing
        // still.
        if (raw.lengthSqr() > 16d) { // teleport / respawn discontinuity — don't let it fling the prediction
            raw = Vec3.ZERO;
        }
        // Exponential moving average: each tick moves the estimate 30% of the way toward the new
        // sample.
        targetVel = targetVel.add(raw.subtract(targetVel).scale(VEL_SMOOTH));
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Aim assist
    // ══════════════════════════════════════════════════════════════════════════

    /** Per frame: measures the player's own turning, eases the assist envelope and steers the view. */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;

        // Frame delta is measured every frame, before any early-out.
        long nanos = System.nanoTime();
        // The first frame yields 0 so nothing moves. Gaps are capped at 0.1 s, so a hitch cannot
        // produce one large jump of the view.
        float dt = lastFrame == 0L ? 0f : Mth.clamp((nanos - lastFrame) / 1e9f, 0f, 0.1f);
        lastFrame = nanos;

        if (p == null || mc.level == null || mc.isPaused()) {
            // Clearing this stops the first frame after a pause or world change from reading a
            // large rotation jump as mouse speed.
            haveLast = false;
            return;
        }

        // How fast the player is turning the camera himself.
        if (haveLast && dt > 0f) {
            float my = Mth.wrapDegrees(p.getYRot() - lastYaw);
            float mp = p.getXRot() - lastPitch;
            float speed = (float)Math.sqrt(my * my + mp * mp) / dt;
            // Taking the larger of the new reading and the decayed old one makes authority rise at
            // once and fall off exponentially. At 60°/s the new reading is 0.5.
            mouse = Math.max(Mth.clamp(speed / MOUSE_FULL, 0f, 1f), mouse * (float)Math.exp(-MOUSE_DECAY * dt));
        }

        LivingEntity t = target;
        boolean on = locked() && t != null && t.isAlive() && mc.screen == null;

        // The envelope eases in both directions, so the assist never appears or vanishes as a step.
        assist += ((on ? 1f : 0f) - assist) * (1f - (float)Math.exp(-ENVELOPE_RATE * dt));
        if (!on && assist < 0.01f) {
            assist = 0f;
        }

        if (t != null && assist > 0.001f && dt > 0f) {
            follow(p, t, mc.getTimer().getGameTimeDeltaPartialTick(true), dt);
        }

        // The rotation is stored after follow() has turned the view, so the assist's own turn is
        // not read as player mouse speed on the next frame.
        lastYaw = p.getYRot();
        lastPitch = p.getXRot();
        haveLast = true;
    }

    /**
     * Ease the view toward the target's led aim point, scaled by the assist envelope and reduced
     * while the player moves the mouse; beyond a cone the view is pulled back harder.
     */
    private static void follow(LocalPlayer p, LivingEntity e, float partial, float dt) {

        // Aim a little above the middle of the target, led along its smoothed velocity.
        float lead = Math.min(MAX_LEAD, 3.6363637f);
        Vec3 aim = e.getPosition(partial).add(0, e.getBbHeight() * 0.55, 0).add(targetVel.scale(lead));
        Vec3 to = aim.subtract(p.getEyePosition(partial));
        if (to.lengthSqr() < 1.0E-4) {
            return;
        }

        // Vanilla's own projection, so our delta composes into the camera the way a mouse move does.
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        // Yaw 0 faces +Z in the game's convention, hence the 90° offset from atan2.
        float wantYaw = (float)(Mth.atan2(to.z, to.x) * 57.2957763671875) - 90f;
        float wantPitch = (float)-(Mth.atan2(to.y, flat) * 57.2957763671875);

        float offYaw = Mth.wrapDegrees(p.getYRot() - wantYaw);
        float offPitch = p.getXRot() - wantPitch;

        // Pull a fraction of the error, less while the player is turning the mouse himself.
        float k = (1f - (float)Math.exp(-FOLLOW_RATE * dt)) * assist * (1f - MOUSE_YIELD * mouse);
        // k stays within 0..1. Because MOUSE_YIELD is below 1, full mouse authority never removes
        // the pull entirely. At 60 fps with assist 1, k is about 0.088, or about 0.013 at full
        // mouse.
        float nYaw = offYaw * (1f - k);
        float nPitch = offPitch * (1f - k);

        // Beyond the cone (wider while the mouse moves) the remaining error is pulled back faster.
        float cone = CONE_RATE * (1f + mouse);
        float offAll = (float)Math.sqrt(nYaw * nYaw + nPitch * nPitch);
        if (offAll > cone) {
            float back = (offAll - cone) * (1f - (float)Math.exp(-CONE_RATE * dt)) * assist;
            // back is always smaller than offAll - cone, so the scale is positive and the view is
            // never pulled inside the cone in one frame. With offAll 15, cone 9, dt 1/60 and
            // assist 1, back is about 0.83.
            float scale = (offAll - back) / offAll;
            nYaw *= scale;
            nPitch *= scale;
        }

        float dYaw = nYaw - offYaw;
        float dPitch = nPitch - offPitch;
        if (Math.abs(dYaw) < 1e-5f && Math.abs(dPitch) < 1e-5f) {
            return;
        }

        // Same clamps and previous-rotation moves vanilla's own mouse-look makes.
        float pitch = Mth.clamp(p.getXRot() + dPitch, -90f, 90f);
        // Near straight up or down the clamp can make the applied pitch smaller than dPitch.
        float applied = pitch - p.getXRot();
        p.setYRot(p.getYRot() + dYaw);
        p.setXRot(pitch);
        // Shifting the previous-frame yaw by the same delta keeps partial-tick interpolation from
        // blending across the correction, so the assist shows no snap between frames.
        p.yRotO += dYaw;
        // The previous pitch moves by the pitch actually applied after the clamp, not by dPitch,
        // so both ends of the interpolation stay within ±90.
        p.xRotO = Mth.clamp(p.xRotO + applied, -90f, 90f);
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Nothing to change once the zoom has fully eased out.
        if (zoom <= 0f && zoomO <= 0f) {
            return;
        }
        float b = Mth.lerp((float)event.getPartialTick(), zoomO, zoom);
        // Smoothstep: the zoom starts and ends with zero slope.
        b = b * b * (3f - 2f * b);
        event.setFOV(event.getFOV() * Mth.lerp(b, 1f, ZOOM));
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        LivingEntity t = target;
        // Only a confirmed lock changes anything about clicking.
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND
                || p == null || mc.gameMode == null
                || !locked() || t == null || !t.isAlive()) {
            return;
        }
        // The crosshair already rests on an entity: leave the vanilla attack alone.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY) {
            return;
        }

        // Redirect the swing onto the locked target if its box is within interaction reach.
        double reach = p.entityInteractionRange();
        Vec3 eye = p.getEyePosition();
        AABB box = t.getBoundingBox();
        // Per-axis gap from the eye to the nearest face of the box, 0 when the eye is within that
        // slab. The sum of squares is the squared distance to the box.
        double dx = Math.max(box.minX - eye.x, Math.max(0, eye.x - box.maxX));
        double dy = Math.max(box.minY - eye.y, Math.max(0, eye.y - box.maxY));
        double dz = Math.max(box.minZ - eye.z, Math.max(0, eye.z - box.maxZ));
        if (dx * dx + dy * dy + dz * dz > reach * reach) {
            return;
        }
        // No hits through walls.
        if (!inSight(mc, p, t)) {
            return;
        }

        mc.gameMode.attack(p, t);
        p.swing(InteractionHand.MAIN_HAND);
        // Swing and attack are done here, so the vanilla swing is suppressed and the event
        // cancelled; otherwise vanilla would also process the click as a miss.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        target = null;
        challenger = null;
        locked = false;
        wasHeld = false;
        // Local state only; no packet is sent while the connection is closing.
        challengerTicks = blindTicks = holdTicks = 0;
        zoomO = zoom = mouse = assist = 0f;
        haveLast = false;
        targetVel = Vec3.ZERO;
    }
}

/*
 * Draws the boss each frame from its synced action id, flags and timers. The action picks an
 * animation clip, clip time and blend for the shared rig, and the rig is posed before its sockets
 * and bones are read. The body is then drawn with a glow envelope. Outside the shadow pass the
 * renderer adds afterimages, palm, chest, jet and action effects, and beams last, all as offsets
 * from the interpolated entity origin. A per-entity Trail kept in a weak map holds the last
 * action, clash variant, glitch tick and a ring of past positions, so one-off kicks fire once per
 * change and ghosts persist across frames.
 */
package com.melmelix.ultron.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.chronopolis.client.TyrantRenderer;
import com.melmelix.ultron.UltronDroneEntity;
import com.melmelix.ultron.UltronPrimeEntity;
import com.melmelix.ultron.UltronState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class PrimeRenderer extends EntityRenderer<UltronPrimeEntity> {

    /**
     * One rig serves every boss drawn by this renderer and is re-posed on each render call, so
     * socket and bone reads are only valid after the pose call in that same call.
     */
    private final UltronRig rig = new UltronRig();

    // motion-flow afterimages: archive of past body positions
    private static final int GHOSTS = 6;
    /**
     * Keyed weakly by entity, so a trail stays with its entity across frames and is not kept alive
     * by this map once the entity is otherwise unreferenced.
     */
    private final Map<UltronPrimeEntity, Trail> trails = new WeakHashMap<>();
    /**
     * Ring buffer of GHOSTS recorded positions with head at the newest slot, plus the last-seen
     * values used for edge detection. lastAction and lastGlitch start at -1, so the first frame
     * counts as a change.
     */
    private static final class Trail {
        /**
         * Slot [3] holds the game tick the slot was written. Slots never written keep 0 and are
         * skipped when drawing because of the <= 0 check.
         */
        final double[][] at = new double[GHOSTS][4]; // x,y,z,tick
        float[] yaw = new float[GHOSTS];
        int head;
        int lastAction = -1, lastGlitch = -1, lastVariant;
        long lastTick = -1;
    }

    public PrimeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.8f;
    }

    @Override protected boolean shouldShowName(UltronPrimeEntity entity) { return false; }
    @Override public ResourceLocation getTextureLocation(UltronPrimeEntity entity) {
        return TyrantRenderer.TEX;
    }

    /**
     * Skips frustum culling while any beam mode is active or a nova plays, because those effects
     * extend well past the entity's bounding box.
     */
    @Override
    public boolean shouldRender(UltronPrimeEntity entity, Frustum frustum, double x, double y, double z) {
        // beams and the nova reach beyond the hull
        if (entity.beams() != 0 || entity.action() == UltronPrimeEntity.A_NOVA) return true;
        return super.shouldRender(entity, frustum, x, y, z);
    }

    @Override
    public void render(UltronPrimeEntity e, float yaw, float pt, PoseStack pose,
            MultiBufferSource bufs, int light) {
        // In the shadow pass only the body is posed and drawn. Trail state is neither read for
        // kicks nor updated.
        boolean shadow = ShaderCompat.shadowPass();
        boolean lite = LowPerf.on();
        float age = e.tickCount + pt;
        float t = e.actionTime(pt);
        int act = e.action();

        // ---- locomotion -> animation layers ----
        int flags = e.flags();
        // Bit 16 of the synced flags counts as perched only while the action is not dive windup,
        // dive or impact.
        boolean perched = (flags & 16) != 0 && act != UltronPrimeEntity.A_DIVE_WIND
                && act != UltronPrimeEntity.A_DIVE && act != UltronPrimeEntity.A_IMPACT;
        boolean air = UltronPrimeEntity.airborne(act) || perched
                || (e.mode() == UltronPrimeEntity.MODE_ACTOR && !e.onGround());
        // Hover height for the animator: 0.5 in take-off and landing style transitions, 1.0 in
        // sustained hover actions, 0.7 when perched, 0.3 for other airborne states and 0 on the
        // ground.
        float alt = switch (act) {
            case UltronPrimeEntity.A_INTRO, UltronPrimeEntity.A_FLY_WIND, UltronPrimeEntity.A_RISE,
                    UltronPrimeEntity.A_DIVE_WIND -> 0.5f;
            case UltronPrimeEntity.A_HOVER, UltronPrimeEntity.A_AIR_BOMBARD, UltronPrimeEntity.A_SIEGE,
                    UltronPrimeEntity.A_SIEGE_AIM, UltronPrimeEntity.A_MENACE -> 1.0f;
            default -> perched ? 0.7f : (air ? 0.3f : 0.0f);
        };
        // Ambient actions get head tracking, full servo motion and, when grounded, breathing.
        boolean alive = act == UltronPrimeEntity.A_IDLE || act == UltronPrimeEntity.A_WAIT
                || act == UltronPrimeEntity.A_HOVER || act == UltronPrimeEntity.A_SIEGE
                || act == UltronPrimeEntity.A_MENACE || act == UltronPrimeEntity.A_TAUNT
                || act == UltronPrimeEntity.A_ACTOR || act == UltronPrimeEntity.A_GESTURE_OPEN
                || act == UltronPrimeEntity.A_GESTURE_POINT || act == UltronPrimeEntity.A_LOOK_DOWN;
        // Grappling and clash poses reduce lean to 0.2, so body sway does not pull the arms off
        // their target.
        boolean graspish = act == UltronPrimeEntity.A_CLASH || act == UltronPrimeEntity.A_CLASH_BEAM
                || act == UltronPrimeEntity.A_CLASH_STRUGGLE || act == UltronPrimeEntity.A_DEAD
                || act == UltronPrimeEntity.A_LIFT;
        // Servo is 0 when dead, 1 for ambient actions and 0.3 otherwise. Flinch is disabled during
        // death and ascend, so hits cannot disturb those clips.
        var motion = UltronAnimator.Motion.of(e).air(air).hover(alt)
                .look(alive || act == UltronPrimeEntity.A_IDLE ? watched(e, pt) : null)
                .lean(graspish ? 0.2f : (air ? 1.25f : 1.0f))
                .servo(act == UltronPrimeEntity.A_DEAD ? 0f : (alive ? 1f : 0.3f))
                .breath((alive && !air) ? 1f : 0f)
                .walk(act == UltronPrimeEntity.A_IDLE || act == UltronPrimeEntity.A_ACTOR
                        || act == UltronPrimeEntity.A_GESTURE_OPEN
                        || act == UltronPrimeEntity.A_GESTURE_POINT)
                .flinchScale((act == UltronPrimeEntity.A_DEAD || act == UltronPrimeEntity.A_ASCEND) ? 0f : 1f);

        // ---- the animator: clip routing ----
        String clip = clip(act);
        // A positive strafe side swaps the default right-strafe clip for its left mirror.
        if (act == UltronPrimeEntity.A_STRAFE && e.strafeSide() > 0) clip = "strafe_l";
        int variant = 0;
        float ct = clipTime(act, t);
        // During clashes the beat and meter override the clip. Beat 2 locks a plain clash (variant
        // 1). Beat 4 or a meter below 0.33 dominates (variant 2), and a meter above 0.66 strains
        // (variant 3). Otherwise a beam struggle braces (variant 4) while a plain clash keeps its
        // base clip (variant 0). Example: a struggle with meter 0.2 plays beam_overpower as
        // variant 2.
        if (act == UltronPrimeEntity.A_CLASH || act == UltronPrimeEntity.A_CLASH_STRUGGLE) {
            boolean combined = act == UltronPrimeEntity.A_CLASH_STRUGGLE;
            int cb = e.clashBeatNow();
            float cm = e.clashMeterNow();
            if (cb == 2 && !combined) { clip = "clash_lock"; variant = 1; }
            else if (cb == 4 || cm < 0.33f) {
                clip = combined ? "beam_overpower" : "clash_dominate"; variant = 2;
            } else if (cm > 0.66f) { clip = combined ? "beam_strain" : "clash_strain"; variant = 3; }
            else if (combined) { clip = "beam_brace"; variant = 4; }
            // Clash clips run on raw action time, which bypasses the hold at frame 20 that
            // clipTime applies to these actions.
            ct = t;
        }
        // Any clash variant uses a fixed blend of 4 in place of the per-action table value.
        float blend = variant != 0 ? 4f : blend(act);
        // The key act*8+variant gives each clash variant its own slot, because variants stay below
        // 8. If posing fails, nothing is drawn and the trail is untouched.
        if (!rig.pose(e, act * 8 + variant, clip, ct, blend, pt, motion)) return;

        // ---- per-entity edge detection: clash snaps, action kicks ----
        Trail trail = trails.computeIfAbsent(e, k -> new Trail());
        // Fires a single jolt on the frame the clash first enters variant 1, not on every frame it
        // stays locked.
        if (!shadow && variant == 1 && trail.lastVariant != 1)
            UltronAnimator.of(e).kick(-6f, 0f); // jolt when the clash locks
        // Edge state is written only in the main pass. If a shadow pass consumed the change first,
        // the kicks, which are skipped in shadow, would never fire.
        if (!shadow) trail.lastVariant = variant;
        // On entering a firing action the rig gets a recoil kick: (5, -3) for the lance and (7, 0)
        // for burst, nova and counter beam.
        if (!shadow && trail.lastAction != act) {
            if (act == UltronPrimeEntity.A_LANCE || act == UltronPrimeEntity.A_BURST
                    || act == UltronPrimeEntity.A_NOVA || act == UltronPrimeEntity.A_COUNTER_BEAM) {
                // release recoil on fire
                UltronAnimator.of(e).kick(act == UltronPrimeEntity.A_LANCE ? 5f : 7f,
                        act == UltronPrimeEntity.A_LANCE ? -3f : 0f);
            }
            trail.lastAction = act;
        }

        // ---- global glow envelope + overlay ----
        float hurt = e.damage();
        // Uses the vanilla red hurt tint while hurtTime is positive.
        int ov = OverlayTexture.pack(OverlayTexture.u(0f), OverlayTexture.v(e.hurtTime > 0));
        // Body visibility. On death it fades linearly to 0 over 36 ticks and drops to 20% whenever
        // sin(2.1t) is at or below -0.3; at t=18 the base is 0.5. While waiting it holds at 0.8,
        // and otherwise it is 1.
        float vis = act == UltronPrimeEntity.A_DEAD
                ? Math.max(0f, 1f - t / 36f) * (Mth.sin(t * 2.1f) > -0.3f ? 1f : 0.2f)
                : (act == UltronPrimeEntity.A_WAIT ? 0.8f : 1f);
        // Unstable bosses flicker at half tick rate. A hash below 0.12 cuts visibility to 0.25,
        // and below 0.2 cuts it to 0.6.
        if (e.unstable() && act != UltronPrimeEntity.A_DEAD) {
            int tick = (int) (age * 0.5f);
            float fl = UltronPlasma.hash(e.getId(), tick);
            vis *= fl < 0.12f ? 0.25f : (fl < 0.2f ? 0.6f : 1f); // opacity flicker
            // A hash above 0.93 triggers one glitch kick per half-rate tick. Its first strength is
            // (fl - 0.965) * 160, so fl 0.95 gives -2.4 and fl 0.99 gives 4.0.
            if (!shadow && fl > 0.93f && trail.lastGlitch != tick) {
                trail.lastGlitch = tick;
                // glitch: a random one-off jolt
                UltronAnimator.of(e).kick((fl - 0.965f) * 160f,
                        (UltronPlasma.hash(tick, e.getId()) - 0.5f) * 14f);
            }
        }
        float hand = handEnergy(act, t) * vis;
        float cGlow = coreGlow(act, t, e.beams()) * vis;
        // An exposed core glows at 1.2 + 0.5*heat/100 + 0.3 while venting, scaled by vis. With
        // heat 60 and venting this gives 1.8, and the result never drops below the action's own
        // glow.
        if (e.coreExposed()) // exposed core glows hotter with heat and venting
            cGlow = Math.max(cGlow, (1.2f + 0.5f * e.heat() / 100f + (e.venting() ? 0.3f : 0f)) * vis);
        // Above 0.45 damage the crack glow drops to 40% whenever the product of two out-of-phase
        // sines exceeds 0.6, which gives an irregular sputter.
        float cracks = hurt > 0.45f
                ? (Mth.sin(age * 0.9f) * Mth.sin(age * 0.37f) > 0.6f ? 0.4f : 1f) : 1f;
        // Glow values are passed only while visibility exceeds 0.004. Below that the rig gets
        // null. The fourth value adds 0.4 of hand energy and is capped at 1, and the last never
        // falls below 0.3 of visibility.
        rig.draw(pose, bufs, light, ov, vis > 0.004f
                ? new UltronRig.Glow()
                    .set(Math.min(1f, vis * (0.92f + 0.08f * Mth.sin(age * 0.31f))),
                         cGlow,
                         vis * (0.85f + 0.15f * hurt) * cracks,
                         Math.min(1f, vis * (0.55f + 0.45f * hurt + 0.2f * Mth.sin(age * 0.11f)) * cracks
                                 + 0.4f * hand),
                         Math.max(0.3f * vis, hand))
                : null);
        if (shadow) return; // shadow pass draws the body only, no FX

        // Interpolated origin. Every effect below is positioned as an offset from it.
        Vec3 org = e.getPosition(pt);

        // ---- motion-flow afterimages (phantom copies trailing in motion) ----
        boolean phasing = act == UltronPrimeEntity.A_STRAFE || act == UltronPrimeEntity.A_BLINK;
        long now = e.level().getGameTime();
        // Records one sample per game tick while strafing or blinking, however many frames render
        // in that tick. The head advances first, so it always points at the newest sample.
        if (phasing && trail.lastTick != now) {
            trail.lastTick = now;
            trail.head = (trail.head + 1) % GHOSTS;
            trail.at[trail.head][0] = org.x;
            trail.at[trail.head][1] = org.y;
            trail.at[trail.head][2] = org.z;
            trail.at[trail.head][3] = now;
            trail.yaw[trail.head] = rig.bodyYaw();
        }
        UltronPlasma.Ctx fx = UltronPlasma.ctx(pose, bufs, org);
        int fseed = e.getId() * 31;
        // Ghosts keep drawing after phasing ends, until each is 8 ticks old. Alpha falls linearly
        // from 0.5, so a ghost 4 ticks old draws at 0.25. Lite mode skips drawing but still
        // records samples.
        if (!lite) for (int i = 0; i < GHOSTS; i++) {
            double[] gp = trail.at[i];
            float agh = (float) (now - gp[3]) + pt;
            if (gp[3] <= 0 || agh > 8f) continue;
            float ga = 0.5f * (1f - agh / 8f);
            Vec3 gpos = new Vec3(gp[0], gp[1], gp[2]).subtract(org);
            rig.ghost(pose, bufs, gpos, trail.yaw[i], ga);
            // A streak from each ghost's chest height toward the live body's chest height.
            fx.streak(gpos.add(0, 1.3, 0), new Vec3(0, 1.3, 0), 0.5f, ga * 0.8f, 0);
        }

        // ---- local FX anchored to live sockets (deltas from entity origin) ----
        Vec3 core = rig.socket("chest");
        Vec3 handR = rig.socket("palm_r");
        Vec3 handL = rig.socket("palm_l");

        // blade ribbons extend from each palm along the forearm line
        if (UltronPrimeEntity.blades(act)) {
            // During blade windup the blades grow with t/8. At t=4 the reveal is 0.5, so each
            // blade reaches 0.75 blocks.
            float reveal = act == UltronPrimeEntity.A_BLADE_WIND
                    ? Mth.clamp(t / 8f, 0f, 1f) : 1f;
            Vec3 ea, ea2;
            ea = rig.bone("farm_l");
            // Each blade continues the line from the forearm bone through the palm, so it follows
            // the arm pose.
            fx.blade(handL, handL.add(handL.subtract(ea).normalize().scale(1.5 * reveal)),
                    reveal, age, fseed, 0);
            ea2 = rig.bone("farm_r");
            fx.blade(handR, handR.add(handR.subtract(ea2).normalize().scale(1.5 * reveal)),
                    reveal, age, fseed + 5, 0);
        }

        // charge motes bloom in the palms during windups
        boolean railMan = act == UltronPrimeEntity.A_BEAM_WIND || act == UltronPrimeEntity.A_LANCE_WIND
                || act == UltronPrimeEntity.A_LANCE || act == UltronPrimeEntity.A_SIEGE_AIM;
        if (hand > 0.02f) {
            boolean volleyish = act == UltronPrimeEntity.A_BEAM || act == UltronPrimeEntity.A_VOLLEY;
            // During beam and volley actions the palms alternate. The right charge follows alt2
            // between 0 and 1, and the left follows 1 - 0.7*alt2, so when the right peaks the left
            // sits at 0.3.
            float alt2 = volleyish ? 0.5f + 0.5f * Mth.sin(t * 0.9f) : 1f;
            fx.charge(handR, hand * (volleyish ? alt2 : 1f), age, fseed, 0);
            if (!railMan)
                fx.charge(handL, hand * (volleyish ? 1f - alt2 * 0.7f : 1f), age, fseed + 9, 0);
        }

        // chest flare when the core glows above its resting level
        float coreHot = Mth.clamp((cGlow - 0.95f) * 2f, 0f, 1f);
        if (coreHot > 0.02f) fx.charge(core, coreHot * 0.8f, age, fseed + 3, 0);

        // vent flames from the chest, angled back and up, while venting or downed
        if (e.venting() || act == UltronPrimeEntity.A_VENT) {
            // Pitch -35 tilts upward, and yaw + 180 points behind the body, so the flames vent
            // back and up.
            Vec3 back = Vec3.directionFromRotation(-35f, rig.bodyYaw() + 180f);
            fx.flame(core, core.add(back.scale(2.2)), 0.40f, 1f, age, fseed + 21, 0);
            fx.flame(core, core.add(back.scale(1.6)).add(0, 0.6, 0), 0.25f, 0.8f,
                    age + 5f, fseed + 22, 0);
        }

        // Aegis field around the core, tethered to up to 8 nearby drones
        if (e.aegis()) {
            // The field is a sphere of radius 2 pulsing by ±0.08, drawn on effect layer 2.
            fx.nova(core, 2.0f + 0.08f * Mth.sin(age * 0.2f), 0.32f, age, fseed + 30, 2);
            int drawn = 0;
            for (UltronDroneEntity d : e.level().getEntitiesOfClass(UltronDroneEntity.class,
                    e.getBoundingBox().inflate(40.0))) {
                // The post-increment check stops after eight drones within 40 blocks, which gives
                // tether seeds fseed+41 to fseed+48.
                if (drawn++ >= 8) break;
                Vec3 dp = d.getPosition(pt).add(0, d.getBbHeight() * 0.5, 0).subtract(org);
                fx.beam(core, dp, 0.12f, 0.6f, age, fseed + 40 + drawn, 2);
            }
        }

        // foot jets while airborne
        if (air && !lite) {
            Vec3 fL = rig.bone("foot_l");
            Vec3 fR = rig.bone("foot_r");
            // Fast travel and phasing sweep the jets behind and below the body at length 1.8.
            // Otherwise they point straight down at about 1 block with a slow pulse.
            boolean dash = act == UltronPrimeEntity.A_FLY || act == UltronPrimeEntity.A_DASH
                    || act == UltronPrimeEntity.A_DIVE || act == UltronPrimeEntity.A_CLASH_RUSH
                    || act == UltronPrimeEntity.A_DEPART || phasing;
            // short downward jets when hovering, a longer swept trail
            // behind the body when flying fast
            Vec3 sweep = dash
                    ? Vec3.directionFromRotation(0, rig.bodyYaw()).scale(-0.7)
                            .add(0, -0.45, 0)
                    : new Vec3(0, -0.85, 0);
            float len = dash ? 1.8f : 1f + 0.15f * Mth.sin(age * 0.4f);
            fx.flame(fL, fL.add(sweep.scale(len)), dash ? 0.17f : 0.13f, 1f, age, fseed, 0);
            fx.flame(fR, fR.add(sweep.scale(len)), dash ? 0.17f : 0.13f, 1f, age + 3f, fseed + 1, 0);
        }

        // ---- per-action FX that belong to this entity ----
        if (act == UltronPrimeEntity.A_DEFLECT) {
            // The shield fades in over 3 ticks and fades out between ticks 36 and 40; at t=38 its
            // strength is 0.5. It sits 1.1 blocks ahead of the chest along the beam aim.
            float in = Math.min(1f, t / 3f);
            float out = t > 36f
                    ? Math.max(0f, (40f - t) / 4f) : 1f;
            Vec3 fwd = Vec3.directionFromRotation(e.beamPitch(), e.beamYaw());
            Vec3 shieldPos = core.add(fwd.scale(1.1));
            fx.shield(shieldPos, fwd, 1.35f, in * out, age, fseed, 0);
        }

        // expanding nova from the core, plus a shockwave on the ground
        if (act == UltronPrimeEntity.A_NOVA || act == UltronPrimeEntity.A_BURST) {
            boolean salvo = act == UltronPrimeEntity.A_BURST;
            float spd = salvo ? 2.2f : 0.75f;
            float max = salvo ? 5.8f : 7.5f;
            // After a 2-tick delay the radius grows at spd until it reaches max. Dissolve hits 0
            // at t = 2 + max/spd + 3. For the nova that is t=15, with full radius 7.5 at t=12. For
            // the burst it is about t=7.6.
            float radius = Math.min(max, Math.max(0, t - 2f) * spd);
            float dissolve = Mth.clamp(1f - (t - 2f)
                    / (max / spd + 3f), 0f, 1f);
            if (t > 2f && dissolve > 0f) {
                fx.nova(core, radius, dissolve, age, fseed, 0);
                // The shockwave is centred on the entity origin, at its feet.
                fx.shockwave(Vec3.ZERO, radius, 0.7f, dissolve, age, 0);
            }
        }

        // energy tendrils during the ascent
        if (!lite && (act == UltronPrimeEntity.A_ASCEND
                || (act == UltronPrimeEntity.A_ASCEND_IN && t > 14f))) {
            Vec3 cc = core;
            LateGlow.energy(pose, bufs, RenderType.lightning(),
                    (pp, buf) -> {
                // four tendrils rising from the core
                for (int ti = 0; ti < 4; ti++) {
                    // Four tendrils 90 degrees apart orbit the core at radius 0.8 and rotate with
                    // age. Their tips rise 3.5 blocks, bobbing by ±0.5.
                    double ang = age * 0.07 + ti * Math.PI / 2;
                    Vec3 tip = cc.add(Math.cos(ang) * 0.8, 3.5 + Math.sin(age * 0.1 + ti) * 0.5,
                            Math.sin(ang) * 0.8);
                    RibbonDraw.tendril(buf, pp, cc, tip, 0.05f, age + ti * 9, 1f, 0.32f,
                            0.08f, 0.75f);
                }
            });
        }

        // Beams draw last, using the sockets read above from this frame's pose.
        beams(e, fx, org, core, handR, handL, act, t, age, fseed);
    }

    /** Eye position of the nearest non-spectator player within 32 blocks, else a point ahead of the head. */
    private static Vec3 watched(UltronPrimeEntity e, float pt) {
        Player best = null;
        // 1024 is 32 squared, so only players within 32 blocks qualify.
        double bd = 1024.0;
        for (Player p : e.level().players()) {
            double d = p.distanceToSqr(e);
            if (d < bd && !p.isSpectator()) {
                bd = d;
                best = p;
            }
        }
        if (best != null) return best.getEyePosition(pt);
        // With no qualifying player the head looks 10 blocks along its own interpolated head
        // rotation.
        Vec3 dir = Vec3.directionFromRotation(Mth.lerp(pt, e.xRotO, e.getXRot()),
                Mth.rotLerp(pt, e.yHeadRotO, e.yHeadRot));
        return e.getEyePosition(pt).add(dir.scale(10.0));
    }

    /**
     * Draws the beam set selected by the synced mode. 1 and 3 are eye beams, 2 and 6 are palm
     * beams, and any other nonzero value is a count of radial blasts. Ends are traced in world
     * space and then converted to offsets from org.
     */
    private void beams(UltronPrimeEntity e, UltronPlasma.Ctx fx, Vec3 org, Vec3 core,
            Vec3 handR, Vec3 handL, int act, float t, float age, int seed) {
        int mode = e.beams();
        if (mode == 0) return;
        Vec3 dir = Vec3.directionFromRotation(e.beamPitch(), e.beamYaw());
        switch (mode) {
            case 1, 3 -> { // eye beam, stopped by terrain; mode 3 is the wider
                // counter beam fed from both palms
                Vec3 eyes = org.add(0, 1.71, 0)
                        .add(Vec3.directionFromRotation(0, e.beamYaw()).scale(0.47));
                boolean dual = mode == 3;
                float u = Math.min(1f, t / 2f);
                float w = dual ? 1.55f : 1.2f; // counter beam renders wider
                // Clash bending of the endpoint applies only when the action id is 54.
                Vec3 end = reach(e, eyes, dir, 40, act == 54)
                        .subtract(org);
                fx.beam(core, end, w, u, age, seed, 0);
                fx.impact(end, end.subtract(core), dual ? 1.3f : 1.0f, u, age, seed, 0);
                if (dual) {
                    // Mode 3 adds two thin feeder beams from the palms to the point 12% along the
                    // core-to-end line.
                    fx.beam(handR, core.lerp(end, 0.12), 0.35f, 0.8f * u, age, seed + 4, 0);
                    fx.beam(handL, core.lerp(end, 0.12), 0.35f, 0.8f * u, age, seed + 8, 0);
                }
            }
            case 2 -> { // palm beam toward the target, fading over its last ticks
                Vec3 origin = org.add(handR);
                Vec3 end = reach(e, origin, dir, 48, false).subtract(org);
                // The beam fades in over 1.5 ticks, holds full until t=18 and reaches 0 at t=22.
                // At t=20 its strength is 0.5.
                float u = Math.min(1f, t / 1.5f)
                        * Mth.clamp(1f - (t - 22f + 4f) / 4f,
                                0f, 1f);
                fx.beam(handR, end, 0.62f, u, age, seed, 0);
                fx.impact(end, end.subtract(handR), 0.8f, u, age, seed, 0);
            }
            case 6 -> { // thin flickering palm beam
                Vec3 origin = org.add(handR);
                Vec3 end = reach(e, origin, dir, 48, false).subtract(org);
                // Strength swings between 0.1 and 0.6.
                float u2 = 0.35f + 0.25f * Mth.sin(age * 1.7f);
                fx.beam(handR, end, 0.07f, u2, age, seed, 0);
                fx.impact(end, end.subtract(handR), 0.25f, u2, age,
                        seed, 0);
            }
            default -> { // radial blasts
                Vec3 core2 = org.add(0, 0.7, 0);
                // Blasts are spread evenly around beam yaw at 360/mode degrees. Mode 4 gives four
                // beams 90 degrees apart, each traced 16 blocks from 0.7 blocks up.
                for (int i = 0; i < mode; i++) {
                    Vec3 bd = Vec3.directionFromRotation(0,
                            e.beamYaw() + i * 360f / mode);
                    Vec3 bend = reach(e, core2, bd, 16, false).subtract(org);
                    Vec3 core3 = new Vec3(0, 0.7, 0);
                    fx.beam(core3, bend, 0.85f, 1f, age, seed + i * 13, 0);
                    fx.impact(bend, bd, 0.7f, 1f, age, seed + i * 13, 0);
                }
            }
        }
    }

    /**
     * Where a beam stops against terrain — or, while this boss is in a clash
     * and {@code forEye} is set, a point between the muzzle and the local
     * player, shifted by the clash meter toward whoever is winning.
     */
    private static Vec3 reach(Entity e, Vec3 from, Vec3 dir, double range,
            boolean forEye) {
        // Traces block colliders only, ignoring fluids and excluding the boss itself. A miss ends
        // at full range.
        HitResult hr = e.level().clip(new ClipContext(
                from, from.add(dir.scale(range)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, e));
        Vec3 hit = hr.getType() == HitResult.Type.MISS
                ? from.add(dir.scale(range)) : hr.getLocation();
        if (!forEye || UltronState.clashKind == 0
                || UltronState.clashBoss != e.getId()) return hit;
        Player lp = Minecraft.getInstance().player;
        if (lp == null) return hit;
        Vec3 mine = lp.getEyePosition().add(0, -0.3, 0);
        // A meter of 0 places the end 75% of the way to the local player and a meter of 1 places
        // it 15% of the way. The result is clamped between 10% and 95%.
        double win = Mth.clamp(0.75 - 0.6 * UltronState.clashMeter, 0.1, 0.95);
        return from.lerp(mine, win);
    }

    // ============================================================ tables
    static String clip(int act) {
        return switch (act) {
            case UltronPrimeEntity.A_INTRO, UltronPrimeEntity.A_RISE -> "hover";
            case UltronPrimeEntity.A_TAUNT -> "taunt";
            case UltronPrimeEntity.A_STAGGER -> "stagger";
            case UltronPrimeEntity.A_STUN -> "stun";
            case UltronPrimeEntity.A_WAIT -> "wait";
            case UltronPrimeEntity.A_LAND -> "land";
            case UltronPrimeEntity.A_HOVER, UltronPrimeEntity.A_SIEGE -> "hover_idle";
            case UltronPrimeEntity.A_FLINCH -> "flinch_f";
            case UltronPrimeEntity.A_COMBO -> "combo";
            case UltronPrimeEntity.A_BACKHAND_WIND -> "backhand_wind";
            case UltronPrimeEntity.A_BACKHAND, UltronPrimeEntity.A_FB_COUNTER -> "backhand";
            case UltronPrimeEntity.A_BURST_WIND, UltronPrimeEntity.A_NOVA_WIND -> "nova_wind";
            case UltronPrimeEntity.A_BURST, UltronPrimeEntity.A_NOVA -> "nova";
            case UltronPrimeEntity.A_BEAM_WIND -> "lance_wind";
            case UltronPrimeEntity.A_BEAM -> "volley_r";
            case UltronPrimeEntity.A_SLAM_WIND -> "slam_wind";
            case UltronPrimeEntity.A_SLAM -> "slam";
            case UltronPrimeEntity.A_DASH, UltronPrimeEntity.A_FLY, UltronPrimeEntity.A_DIVE,
                    UltronPrimeEntity.A_CLASH_RUSH, UltronPrimeEntity.A_SIEGE_MOVE,
                    UltronPrimeEntity.A_DEPART, UltronPrimeEntity.A_BLINK -> "fly";
            case UltronPrimeEntity.A_SUMMON, UltronPrimeEntity.A_OVERLOAD -> "roar";
            case UltronPrimeEntity.A_BOMBARD_CALL, UltronPrimeEntity.A_CAGE, UltronPrimeEntity.A_CONVERGE,
                    UltronPrimeEntity.A_ENOUGH, UltronPrimeEntity.A_FB_RESTRAIN -> "enough";
            case UltronPrimeEntity.A_GRAB_WIND -> "grab_wind";
            case UltronPrimeEntity.A_GRAB -> "grab";
            case UltronPrimeEntity.A_LIFT -> "lift";
            case UltronPrimeEntity.A_THROW -> "throw";
            case UltronPrimeEntity.A_FLY_WIND, UltronPrimeEntity.A_DIVE_WIND -> "fly_wind";
            case UltronPrimeEntity.A_SWEEP_WIND, UltronPrimeEntity.A_COUNTER_WIND -> "counter_wind";
            case UltronPrimeEntity.A_SWEEP, UltronPrimeEntity.A_CLASH_BEAM,
                    UltronPrimeEntity.A_CLASH_STRUGGLE, UltronPrimeEntity.A_COUNTER_BEAM -> "blast";
            case UltronPrimeEntity.A_AIR_BOMBARD, UltronPrimeEntity.A_SIEGE_AIM -> "bombard";
            case UltronPrimeEntity.A_IMPACT -> "quake";
            case UltronPrimeEntity.A_TEAR -> "tear";
            case UltronPrimeEntity.A_HURL -> "hurl";
            case UltronPrimeEntity.A_BLADE_WIND -> "blade_wind";
            case UltronPrimeEntity.A_BLADE_A -> "blade_a";
            case UltronPrimeEntity.A_BLADE_B -> "blade_b";
            case UltronPrimeEntity.A_BLADE_C -> "blade_c";
            case UltronPrimeEntity.A_LASERS_WIND -> "quake_wind";
            case UltronPrimeEntity.A_LASERS, UltronPrimeEntity.A_ASCEND -> "ascend";
            case UltronPrimeEntity.A_CLASH -> "clash";
            case UltronPrimeEntity.A_CLASH_WIN -> "clash_win";
            case UltronPrimeEntity.A_ASCEND_IN -> "ascend_in";
            case UltronPrimeEntity.A_DEAD -> "dead";
            case UltronPrimeEntity.A_LANCE_WIND -> "lance_wind";
            case UltronPrimeEntity.A_LANCE -> "lance";
            case UltronPrimeEntity.A_VOLLEY -> "volley_l";
            case UltronPrimeEntity.A_STRAFE -> "strafe_r";
            case UltronPrimeEntity.A_DEFLECT -> "deflect";
            case UltronPrimeEntity.A_MENACE -> "hover_menace";
            case UltronPrimeEntity.A_GESTURE_OPEN -> "gesture_open";
            case UltronPrimeEntity.A_GESTURE_POINT -> "gesture_point";
            case UltronPrimeEntity.A_LOOK_DOWN -> "look_down";
            case UltronPrimeEntity.A_PULLED -> "pulled";
            case UltronPrimeEntity.A_REACH_BACK -> "startle";
            case UltronPrimeEntity.A_VENT -> "down";
            case UltronPrimeEntity.A_DIVIDE -> "blade_c";
            default -> "stand";
        };
    }

    /** Maps action time onto clip time: per-clip speed-ups, holds and offsets. */
    static float clipTime(int act, float t) {
        // For example, impact starts 10 ticks into the quake clip, and restrain runs at 1.5x until
        // it holds at 30, which it reaches at t=20.
        return switch (act) {
            case UltronPrimeEntity.A_BURST_WIND -> t * 1.4f;
            case UltronPrimeEntity.A_BEAM -> t * 1.4f;
            case UltronPrimeEntity.A_SUMMON, UltronPrimeEntity.A_OVERLOAD -> t * 1.3f;
            case UltronPrimeEntity.A_BOMBARD_CALL, UltronPrimeEntity.A_CONVERGE -> t * 2.5f;
            case UltronPrimeEntity.A_SWEEP_WIND -> t * 0.75f;
            case UltronPrimeEntity.A_SWEEP, UltronPrimeEntity.A_CLASH_BEAM,
                    UltronPrimeEntity.A_CLASH_STRUGGLE, UltronPrimeEntity.A_COUNTER_BEAM -> Math.min(t, 20.0f); // hold at frame 20
            case UltronPrimeEntity.A_IMPACT -> t + 10f;
            case UltronPrimeEntity.A_CAGE -> t * 2.0f;
            case UltronPrimeEntity.A_FB_RESTRAIN -> Math.min(t * 1.5f, 30.0f);
            default -> t;
        };
    }

    /**
     * Blend value passed to the rig: 8 for ambient actions, 2 for sharp strikes and releases, 3
     * for movement and sustained firing, and 5 for everything else.
     */
    static float blend(int act) {
        return switch (act) {
            case UltronPrimeEntity.A_IDLE, UltronPrimeEntity.A_TAUNT, UltronPrimeEntity.A_HOVER,
                    UltronPrimeEntity.A_ASCEND_IN, UltronPrimeEntity.A_SIEGE, UltronPrimeEntity.A_MENACE,
                    UltronPrimeEntity.A_GESTURE_OPEN, UltronPrimeEntity.A_GESTURE_POINT,
                    UltronPrimeEntity.A_LOOK_DOWN, UltronPrimeEntity.A_ACTOR -> 8f;
            case UltronPrimeEntity.A_STAGGER, UltronPrimeEntity.A_LAND, UltronPrimeEntity.A_FLINCH,
                    UltronPrimeEntity.A_BACKHAND, UltronPrimeEntity.A_BURST, UltronPrimeEntity.A_SLAM,
                    UltronPrimeEntity.A_GRAB, UltronPrimeEntity.A_THROW, UltronPrimeEntity.A_IMPACT,
                    UltronPrimeEntity.A_HURL, UltronPrimeEntity.A_BLADE_A, UltronPrimeEntity.A_BLADE_B,
                    UltronPrimeEntity.A_BLADE_C, UltronPrimeEntity.A_CLASH_WIN, UltronPrimeEntity.A_LANCE,
                    UltronPrimeEntity.A_NOVA, UltronPrimeEntity.A_STRAFE, UltronPrimeEntity.A_DIVIDE -> 2f;
            case UltronPrimeEntity.A_STUN, UltronPrimeEntity.A_COMBO, UltronPrimeEntity.A_BEAM,
                    UltronPrimeEntity.A_DASH, UltronPrimeEntity.A_FLY, UltronPrimeEntity.A_DIVE,
                    UltronPrimeEntity.A_CLASH_RUSH, UltronPrimeEntity.A_VOLLEY, UltronPrimeEntity.A_DEFLECT,
                    UltronPrimeEntity.A_BLINK -> 3f;
            default -> 5f;
        };
    }

    /**
     * Visible hand-energy envelope per clip (0 = no palm glow).
     */
    private static float handEnergy(int act, float t) {
        return switch (act) {
            case UltronPrimeEntity.A_BURST_WIND, UltronPrimeEntity.A_NOVA_WIND -> Mth.clamp(t / 16f, 0f, 1f);
            case UltronPrimeEntity.A_BEAM_WIND, UltronPrimeEntity.A_SIEGE_AIM, UltronPrimeEntity.A_LANCE_WIND -> Mth.clamp(t / 14f, 0f, 1f);
            case UltronPrimeEntity.A_BEAM, UltronPrimeEntity.A_VOLLEY -> 0.75f + 0.25f * Mth.sin(t * 1.3f);
            case UltronPrimeEntity.A_BOMBARD_CALL, UltronPrimeEntity.A_CAGE, UltronPrimeEntity.A_CONVERGE,
                    UltronPrimeEntity.A_FB_RESTRAIN, UltronPrimeEntity.A_DEFLECT -> 0.8f;
            case UltronPrimeEntity.A_SWEEP_WIND, UltronPrimeEntity.A_COUNTER_WIND -> Mth.clamp(t / 18f, 0f, 1f);
            case UltronPrimeEntity.A_TEAR, UltronPrimeEntity.A_LASERS_WIND -> 0.6f * Mth.clamp(t / 12f, 0f, 1f);
            case UltronPrimeEntity.A_ASCEND_IN, UltronPrimeEntity.A_ASCEND, UltronPrimeEntity.A_COUNTER_BEAM -> 1.0f;
            case UltronPrimeEntity.A_LANCE -> Math.max(0.3f, 1f - t / 24f);
            case UltronPrimeEntity.A_MENACE -> 0.45f;
            default -> UltronPrimeEntity.blades(act) ? 0.7f : 0f;
        };
    }

    /**
     * Chest/core emission level per clip (0.95 = resting).
     * Beam modes 1, 3 and 4 force full bloom.
     */
    private static float coreGlow(int act, float t, int beams) {
        // These beam modes return 1.6 whatever the action, so the chest flare in render always
        // saturates while they fire.
        if (beams == 1 || beams == 4 || beams == 3) return 1.6f;
        return switch (act) {
            // For example, a burst windup at t=8 glows at 1.25 and peaks at 1.5 from t=16.
            case UltronPrimeEntity.A_BURST_WIND, UltronPrimeEntity.A_NOVA_WIND -> 1.0f + Mth.clamp(t / 16f, 0f, 1f) * 0.5f;
            case UltronPrimeEntity.A_SWEEP_WIND, UltronPrimeEntity.A_COUNTER_WIND -> 1.0f + Mth.clamp(t / 24f, 0f, 1f) * 0.6f;
            case UltronPrimeEntity.A_LASERS_WIND -> 1.0f + Mth.clamp(t / 24f, 0f, 1f) * 0.6f;
            case UltronPrimeEntity.A_ASCEND -> 1.5f;
            default -> 0.95f;
        };
    }
}

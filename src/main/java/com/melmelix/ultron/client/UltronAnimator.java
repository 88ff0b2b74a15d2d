package com.melmelix.ultron.client;

import com.melmelix.quantum.realm.chronopolis.client.TyrantModel;
import com.melmelix.ultron.UltronStride;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Production animation driver. {@link #pose} composites, in order:
 *  <ol>
 *    <li>the base clip, sampled at the given clip time (unknown names fall
 *        back to {@code "stand"});</li>
 *    <li>the {@code "walk"} clip, driven by the procedural stride phase and
 *        weight;</li>
 *    <li>a phase-change blend from the previous pose, carrying its velocity;</li>
 *    <li>the {@code "servo"} clip (weight = {@link Motion#servo});</li>
 *    <li>procedural secondary motion (flinch, spring body lean, land squash,
 *        velocity arm drag, hover micro-motion, idle breath) plus gaze bones.</li>
 *  </ol>
 *  Bone indices are resolved per {@link TyrantModel.Data} instance. */
public final class UltronAnimator {
    /**
     * Weak keys let an animator be dropped with its entity; lookup is by entity identity and
     * equals.
     */
    private static final Map<Entity, UltronAnimator> ALL = new WeakHashMap<>();

    public static UltronAnimator of(Entity e) {
        return ALL.computeIfAbsent(e, k -> new UltronAnimator());
    }

    /** Everything optional the animator can do in one pose call. */
    public static final class Motion {
        boolean air;
        boolean walk = true;
        boolean look = true;
        float hover;
        float lean = 1f;
        float servo = 0.3f;
        float flinch = 1f;     // hurt-reaction gain
        float breath = 1f;     // idle respiration gain
        float legTrail = 1f;

        @Nullable Vec3 lookAt;

        public static Motion of(Entity e) { return new Motion(); }

        public Motion air(boolean on) { this.air = on; return this; }
        public Motion hover(float k) { this.hover = k; return this; }
        public Motion look(@Nullable Vec3 at) { this.lookAt = at; this.look = at != null; return this; }
        public Motion look(@Nullable LivingEntity at) {
            Vec3 eye = at == null ? null : at.getEyePosition();
            return look(eye);
        }
        public Motion lean(float k) { this.lean = k; return this; }
        public Motion servo(float k) { this.servo = k; return this; }
        public Motion walk(boolean on) { this.walk = on; return this; }
        public Motion flinchScale(float k) { this.flinch = k; return this; }
        public Motion breath(float k) { this.breath = k; return this; }
    }

    /** ω²-stiffness / ζ-damping spring stepped in sub-ticks for stability. */
    static final class Spring {
        float x, v;

        void step(float target, float omega, float zeta, float dt) {
            // Sub-step count grows with dt, 4 per tick, capped at 12; e.g. dt 3 gives 12 steps of
            // 0.25 ticks, keeping explicit Euler stable at these stiffnesses.
            int n = Math.max(1, Math.min(12, (int) Math.ceil(dt * 4)));
            float h = dt / n;
            for (int i = 0; i < n; i++) {
                float a = omega * omega * (target - x) - 2 * zeta * omega * v;
                v += a * h;
                x += v * h;
            }
            // A blown-up spring resets to rest rather than propagating NaN or infinity into the
            // pose.
            if (!Float.isFinite(x) || !Float.isFinite(v)) { x = 0; v = 0; }
        }
    }

    // ---- phase-change blend + retarget velocity carry ----
    private int token = Integer.MIN_VALUE;
    private float since;
    private float blendTicks = 4f;
    private float lastAge = Float.NaN;
    private float[] fromRot, fromPos, velRot, velPos;
    private float[] lastRot, lastPos;          // current-frame blended curves
    private float[] prevRot, prevPos;          // previous frame's curves (velocity)
    private float lastFrameAge = Float.NaN, prevFrameAge = Float.NaN;

    // ---- procedural spring state ----
    private final Spring leanP = new Spring();      // forward-velocity pitch
    private final Spring leanR = new Spring();      // strafe/turn roll
    private final Spring armLag = new Spring();     // velocity arm drag
    private final Spring armTurn = new Spring();    // turn offset arm drag
    private final Spring legLag = new Spring();     // airborne leg trail
    private final Spring lookY = new Spring();      // gaze yaw
    private final Spring lookP = new Spring();      // gaze pitch
    private final Spring flinchPitch = new Spring();
    private final Spring flinchRoll = new Spring();
    private final Spring flinchYaw = new Spring();
    private final Spring land = new Spring();       // landing squash
    private final Spring recoil = new Spring();     // weapon kick (pitch)
    private final Spring recoilY = new Spring();    // torso twist (yaw)
    private double lastVx, lastVz, lastVy;
    private int lastHurt;
    private boolean wasAir;

    private UltronAnimator() {}

    /** Weapon recoil: kick the torso pitch and twist springs. */
    public void kick(float pitchDeg, float yawDeg) {
        recoil.v += -pitchDeg * 1.6f;
        recoilY.v += yawDeg * 1.6f;
    }

    /**
     * A damaging hit: kick the flinch pitch/roll/yaw springs according to the
     * hit direction relative to the body yaw (negative pitch = torso craning back).
     */
    public void flinch(@Nullable Vec3 fromWorld, float strength, float bodyYaw) {
        float side = 0, front = 1;
        // A missing or near-zero direction keeps the default straight-on hit: no side component,
        // full front.
        if (fromWorld != null && fromWorld.lengthSqr() > 1.0e-6) {
            Vec3 d = fromWorld.normalize();
            double yaw = bodyYaw * Mth.DEG_TO_RAD;
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
            front = (float) (d.x * fx + d.z * fz);
            side = (float) (d.x * rx + d.z * rz);
        }
        // A hit from directly behind (front -1) still crashes the pitch a little, since 0.4 - 0.6
        // leaves -0.2 of the gain.
        flinchPitch.v += -10f * strength * (0.4f + 0.6f * front);
        flinchRoll.v += -9f * strength * side;
        flinchYaw.v += 7f * strength * side;
    }

    // ---- entry point ----

    /** Composite the pose into rot/pos (zeroed on entry; bind-relative out). */
    public void pose(TyrantModel.Data d, Entity e, int token, String clip, float clipTime,
            float blendTicks, float partial, Motion m, boolean shadow,
            float[] rot, float[] pos) {
        bones(d);
        float age = e.tickCount + partial;
        Arrays.fill(rot, 0f);
        Arrays.fill(pos, 0f);

        // Base authored clip — unknown names fall back to "stand".
        TyrantModel.Clip c = d.clips.get(clip);
        if (c == null) c = d.clips.get("stand");
        TyrantModel.sample(c, clipTime, 1f, rot, pos);

        // Procedural locomotion: the walk clip follows the stride phase/weight (see UltronStride).
        stride(d, e, age, partial, shadow, m.walk && !m.air);
        if (m.walk && !m.air && strideW > 0.01f)
            TyrantModel.sample(d.clips.get("walk"), stridePhase, strideW, rot, pos);

        // Phase-change blend, carrying the outgoing pose's velocity through the
        // retarget so the handoff never restarts a motion from zero speed.
        if (token != this.token) {
            this.token = token;
            this.since = age;
            // Clamped so that a zero or negative blend length cannot divide by zero below.
            this.blendTicks = Math.max(0.5f, blendTicks);
            // A previous pose of another length (a different model) cannot be blended from, so the
            // blend is skipped rather than indexing out of range.
            if (lastRot != null && lastRot.length == rot.length) {
                fromRot = lastRot.clone();
                fromPos = lastPos.clone();
                velRot = new float[rot.length];
                velPos = new float[rot.length];
                // Velocity is taken only from a previous frame 0.05 to 3 ticks older; otherwise
                // velRot and velPos stay zero and the blend starts from a still pose.
                float dtp = lastFrameAge - prevFrameAge;
                if (prevRot != null && prevRot.length == rot.length
                        && dtp > 0.05f && dtp < 3f) {
                    for (int i = 0; i < rot.length; i++) {
                        // Clamping keeps a stale or jumpy frame pair from flinging bones: rotation
                        // carry is capped at 30 per tick and position at 4 per tick.
                        velRot[i] = Mth.clamp((lastRot[i] - prevRot[i]) / dtp, -30f, 30f);
                        velPos[i] = Mth.clamp((lastPos[i] - prevPos[i]) / dtp, -4f, 4f);
                    }
                }
            } else fromRot = null;
        }
        float into = age - since;
        float k = Mth.clamp(into / this.blendTicks, 0f, 1f);
        // The blend runs only while k < 1 and a source pose of matching length exists; with
        // blendTicks clamped to at least 0.5, k reaches 1 within half a tick at most after a fast
        // retarget.
        if (k < 1f && fromRot != null && fromRot.length == rot.length) {
            // Short blends use a cubic ease-out; longer blends use smootherstep
            // (zero slope at both ends).
            float w = this.blendTicks <= 3f
                    ? 1f - (1f - k) * (1f - k) * (1f - k)
                    : k * k * k * (k * (k * 6f - 15f) + 10f);
            // Carry decays (tau about a third of the blend, at least 0.6 ticks)
            // so the authored curves regain control before the blend completes.
            float tau = Math.max(0.6f, this.blendTicks * 0.35f);
            // carry is the integral of exp(-t/tau), so the outgoing velocity adds at most tau
            // ticks of travel; e.g. blendTicks 6 gives tau 2.1, and after 2 ticks carry is about
            // 2.1 * (1 - e^-0.95), roughly 1.29.
            float carry = tau * (1f - (float) Math.exp(-into / tau));
            for (int i = 0; i < rot.length; i++) {
                float fr = fromRot[i] + velRot[i] * carry;
                float fp = fromPos[i] + velPos[i] * carry;
                rot[i] = fr + (rot[i] - fr) * w;
                pos[i] = fp + (pos[i] - fp) * w;
            }
        }
        // Remember the clip-blended pose (before servo and procedural layers)
        // as the next blend source and for the per-frame velocity carry.
        if (!shadow) {
            // Several renders within the same age (for example, per pass) must not overwrite
            // prevRot with the same frame, or the velocity would read as zero; the history shifts
            // only when the age advances.
            if (lastFrameAge != age) {
                prevFrameAge = lastFrameAge;
                prevRot = lastRot;
                prevPos = lastPos;
                lastFrameAge = age;
            }
            // Cloned because the caller's rot and pos keep receiving servo and procedural layers
            // after this point.
            lastRot = rot.clone();
            lastPos = pos.clone();
        }

        // Distance servo clip, sampled at the entity's age.
        if (m.servo > 0f) TyrantModel.sample(d.clips.get("servo"), age, m.servo, rot, pos);

        procedural(d, e, age, partial, m, shadow, rot, pos);
    }

    private static int B_ROOT, B_PELVIS, B_WAIST, B_CHEST, B_NECK, B_HEAD;
    private static int B_UARM_L, B_UARM_R, B_FARM_L, B_FARM_R, B_HAND_L, B_HAND_R;
    private static int B_THIGH_L, B_THIGH_R, B_SHIN_L, B_SHIN_R, B_HOCK_L, B_HOCK_R;
    private static TyrantModel.Data bonesOf;

    /**
     * Bone offsets are cached for the last Data seen; they are static, so all animators share them
     * and alternating models reresolve each time.
     */
    private static void bones(TyrantModel.Data d) {
        if (bonesOf == d) return;
        bonesOf = d;
        // Each offset is the bone index times 3, pointing at that bone's x slot in the flat
        // rot/pos arrays; +1 and +2 address y and z.
        B_ROOT = d.bone("root") * 3; B_PELVIS = d.bone("pelvis") * 3;
        B_WAIST = d.bone("waist") * 3; B_CHEST = d.bone("chest") * 3;
        B_NECK = d.bone("neck") * 3; B_HEAD = d.bone("head") * 3;
        B_UARM_L = d.bone("uarm_l") * 3; B_UARM_R = d.bone("uarm_r") * 3;
        B_FARM_L = d.bone("farm_l") * 3; B_FARM_R = d.bone("farm_r") * 3;
        B_HAND_L = d.bone("hand_l") * 3; B_HAND_R = d.bone("hand_r") * 3;
        B_THIGH_L = d.bone("thigh_l") * 3; B_THIGH_R = d.bone("thigh_r") * 3;
        B_SHIN_L = d.bone("shin_l") * 3; B_SHIN_R = d.bone("shin_r") * 3;
        B_HOCK_L = d.bone("hock_l") * 3; B_HOCK_R = d.bone("hock_r") * 3;
    }

    // Procedural stride state (see UltronStride).
    private float strideAge = Float.NaN;
    private float stridePhase, strideW;
    private double strideX, strideZ;
    private final UltronStride stride = new UltronStride();

    private void stride(TyrantModel.Data d, Entity e, float age, float partial, boolean shadow, boolean on) {
        // Shadow passes leave stride state untouched so a second render in the same frame does not
        // double-advance the phase.
        if (shadow) return;
        double x = Mth.lerp(partial, e.xo, e.getX());
        double z = Mth.lerp(partial, e.zo, e.getZ());
        // The first call only records a position; with no earlier sample there is no distance to
        // measure.
        if (Float.isNaN(strideAge)) {
            strideAge = age; strideX = x; strideZ = z;
            return;
        }
        float dt = age - strideAge;
        // Repeated or rewound ages give no step, so phase and weight keep their last values.
        if (dt <= 0f) return;
        double dx = x - strideX, dz = z - strideZ;
        strideAge = age;
        strideX = x;
        strideZ = z;
        float scale = e instanceof LivingEntity living ? living.getScale() : 1f;
        stride.update((float) Math.sqrt(dx * dx + dz * dz), dt, on,
                d.pivot[B_THIGH_L + 1] * d.scale * scale);
        stridePhase = stride.phase;
        strideW = stride.weight;
    }

    private void procedural(TyrantModel.Data d, Entity e, float age, float partial, Motion m,
            boolean shadow, float[] rot, float[] pos) {
        // The first non-shadow call seeds age and hurt time so an already-running hurt timer does
        // not fire a flinch.
        if (Float.isNaN(lastAge) && !shadow) {
            lastAge = age;
            lastHurt = e instanceof LivingEntity hurtInit ? hurtInit.hurtTime : 0;
        }
        // dt is capped at 3 ticks so a long pause does not fling the springs on resume; shadow
        // calls on a fresh animator get dt 0.
        float dt = Float.isNaN(lastAge) ? 0 : Mth.clamp(age - lastAge, 0f, 3f);
        float bodyYaw = e instanceof LivingEntity b
                ? Mth.rotLerp(partial, b.yBodyRotO, b.yBodyRot) : e.getYRot();
        // Springs advance only on non-shadow frames with time passing, so shadow calls reuse the
        // current spring state.
        if (!shadow && dt > 0) {
            lastAge = age;
            // --- motion: per-tick velocity → springs ---
            double vx = e.getX() - e.xo, vy = e.getY() - e.yo, vz = e.getZ() - e.zo;
            double yaw = bodyYaw * Mth.DEG_TO_RAD;
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
            float fwd = (float) (vx * fx + vz * fz);
            float side = (float) (vx * rx + vz * rz);
            // afwd is the change in per-tick velocity along the body's forward axis, giving a lean
            // on acceleration as well as speed.
            float afwd = (float) ((vx - lastVx) * fx + (vz - lastVz) * fz);
            float turn = e instanceof LivingEntity lv
                    ? Mth.wrapDegrees(lv.yBodyRot - lv.yBodyRotO) : 0f;
            lastVx = vx; lastVz = vz;

            float air = m.air ? 1f : 0f;
            float lp = Mth.clamp(fwd * (18f + 22f * air) + afwd * 30f, -18f, 30f) * m.lean;
            float lr = Mth.clamp(side * (14f + 20f * air) + turn * (0.55f + 0.6f * air), -22f, 22f) * m.lean;
            leanP.step(lp, 0.55f, 0.9f, dt);
            leanR.step(lr, 0.5f, 0.85f, dt);
            armLag.step(Mth.clamp(fwd * 30f + afwd * 60f, -25f, 40f) * m.lean, 0.45f, 0.55f, dt);
            armTurn.step(Mth.clamp(turn * 1.2f, -20f, 20f) * m.lean, 0.5f, 0.6f, dt);
            legLag.step(Mth.clamp(fwd * 40f * air, -10f, 45f), 0.35f, 0.6f, dt);

            // hurt edge → flinch (hurtDir is relative to the body;
            // approximate the hit direction from it)
            if (e instanceof LivingEntity hit) {
                // Only a rising hurtTime counts as a new hit, so a decaying timer never
                // retriggers.
                if (hit.hurtTime > lastHurt) {
                    float hd = hit.getHurtDir();
                    // getHurtDir is relative to the body, so adding bodyYaw + 180 turns it into a
                    // world direction pointing from the attacker.
                    Vec3 from = net.minecraft.world.phys.Vec3.directionFromRotation(
                            0f, bodyYaw + 180f + hd);
                    flinch(from, 0.9f * m.flinch, bodyYaw);
                }
                lastHurt = hit.hurtTime;
            }
            flinchPitch.step(0f, 0.42f, 0.32f, dt);
            flinchRoll.step(0f, 0.42f, 0.32f, dt);
            flinchYaw.step(0f, 0.42f, 0.35f, dt);
            recoil.step(0f, 0.6f, 0.45f, dt);
            recoilY.step(0f, 0.6f, 0.45f, dt);
            // landing squash-and-stretch (air→ground edge, or fast downward stop)
            if ((!m.air && wasAir) || (lastVy < -0.32 && vy > -0.05 && !m.air))
                land.v += Mth.clamp((float) -lastVy * 9f, 2f, 9f);
            land.step(0f, 0.5f, 0.5f, dt);
            lastVy = vy;
            wasAir = m.air;

            // --- gaze: spring toward the look direction (body space, clamped) ---
            float wantY = 0f, wantP = 0f;
            if (m.look && m.lookAt != null) {
                Vec3 eye = e.getEyePosition(partial);
                Vec3 to = m.lookAt.subtract(eye);
                // Convert atan2 to the game's yaw convention, where yaw 0 faces +z, hence the -90.
                float want = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
                wantY = Mth.clamp(Mth.wrapDegrees(want - bodyYaw), -75f, 75f);
                wantP = Mth.clamp((float) (-Mth.atan2(to.y, to.horizontalDistance()) * Mth.RAD_TO_DEG), -40f, 45f);
            }
            lookY.step(wantY, 0.45f, 0.95f, dt);
            lookP.step(wantP, 0.45f, 0.95f, dt);
        }

        // --- apply spring state to the bind-relative pose ---
        float lean = leanP.x, roll = leanR.x;
        rot[B_PELVIS] += lean * 0.15f;
        rot[B_WAIST] += lean * 0.35f + flinchPitch.x * 0.3f;
        rot[B_CHEST] += lean * 0.4f + flinchPitch.x * 0.5f + recoil.x * 0.7f;
        rot[B_NECK] += -lean * 0.3f + flinchPitch.x * 0.2f;
        rot[B_HEAD] += -lean * 0.35f + flinchPitch.x * 0.3f;
        rot[B_WAIST + 2] += roll * 0.35f + flinchRoll.x * 0.35f;
        rot[B_CHEST + 2] += roll * 0.45f + flinchRoll.x * 0.5f;
        rot[B_HEAD + 2] += -roll * 0.5f;
        rot[B_WAIST + 1] += flinchYaw.x * 0.4f + recoilY.x * 0.3f;
        rot[B_CHEST + 1] += flinchYaw.x * 0.6f + recoilY.x * 0.6f;
        rot[B_HEAD + 1] -= flinchYaw.x * 0.5f;

        float al = armLag.x, at = armTurn.x;
        // Velocity drag as a single spring, applied the same to both arms.
        rot[B_UARM_L] += al * 0.7f - flinchPitch.x * 0.4f;
        rot[B_UARM_R] += al * 0.7f - flinchPitch.x * 0.4f;
        rot[B_FARM_L] -= Math.abs(al) * 0.25f;
        rot[B_FARM_R] -= Math.abs(al) * 0.25f;
        // Turn arms: arm-local roll, outward on the side of the turn.
        rot[B_UARM_L + 2] += Math.max(0f, at) * 0.5f + Math.abs(flinchRoll.x) * 0.3f;
        rot[B_UARM_R + 2] -= Math.max(0f, -at) * 0.5f + Math.abs(flinchRoll.x) * 0.3f;

        rot[B_HEAD + 1] -= lookY.x * 0.5f; rot[B_NECK + 1] -= lookY.x * 0.3f;
        rot[B_CHEST + 1] -= lookY.x * 0.15f;
        rot[B_HEAD] += lookP.x * 0.5f; rot[B_NECK] += lookP.x * 0.3f;
        rot[B_CHEST] += lookP.x * 0.1f;

        // hover micro-motion: bob + drift
        float h = m.hover;
        if (h > 0f) {
            float s = Mth.sin(age * 0.11f), s2 = Mth.sin(age * 0.11f - 0.9f), s3 = Mth.sin(age * 0.07f + 1.7f);
            pos[B_ROOT + 1] += s * 0.9f * h;
            rot[B_CHEST] += s2 * 1.6f * h; rot[B_HEAD] -= s2 * 1.0f * h;
            rot[B_UARM_L + 2] += (2f + s2 * 2.5f) * h; rot[B_UARM_R + 2] -= (2f + s2 * 2.5f) * h;
            rot[B_FARM_L] += s3 * 2f * h; rot[B_FARM_R] -= s3 * 2f * h;
            rot[B_THIGH_L] += s3 * 2.5f * h; rot[B_THIGH_R] -= s3 * 2.5f * h;
            rot[B_SHIN_L] += (2f - s2 * 2f) * h; rot[B_SHIN_R] += (2f + s2 * 2f) * h;
        }

        // airborne: legs trail the flight vector
        if (m.air) {
            float ll = legLag.x * m.legTrail;
            rot[B_THIGH_L] += ll * 0.6f; rot[B_THIGH_R] += ll * 0.5f;
            rot[B_SHIN_L] += ll * 0.4f; rot[B_SHIN_R] += ll * 0.5f;
        } else if (m.breath > 0f) {
            // Ground idle respiration: slow pelvis/chest roll, chest breath, arm settle.
            float b = m.breath;
            float s = Mth.sin(age * 0.045f), s2 = Mth.sin(age * 0.09f + 0.4f);
            rot[B_PELVIS + 2] += s * 0.8f * b;
            rot[B_CHEST + 2] -= s * 0.6f * b;
            rot[B_CHEST] += s2 * 0.7f * b;
            rot[B_UARM_L + 2] += s2 * 0.6f * b;
            rot[B_UARM_R + 2] -= s2 * 0.6f * b;
        }

        // land squash: lower the root, bend legs and hocks, pitch the chest
        float ld = Math.max(0f, land.x);
        // Only positive squash is applied; the spring's rebound below zero is ignored.
        if (ld > 0.01f) {
            pos[B_ROOT + 1] -= ld * 0.55f;
            rot[B_THIGH_L] -= ld * 4f; rot[B_THIGH_R] -= ld * 4f;
            rot[B_SHIN_L] += ld * 7f; rot[B_SHIN_R] += ld * 7f;
            rot[B_HOCK_L] -= ld * 3f; rot[B_HOCK_R] -= ld * 3f;
            rot[B_CHEST] += ld * 2.5f;
        }
    }

}

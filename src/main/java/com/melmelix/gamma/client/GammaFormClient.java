/*
 * Tracks each entity's form phase as sent from the server, anchored to the local game clock so
 * phase progress can be read at any partial tick, and swaps player rendering for the brute model
 * while it shows. receive() creates or refreshes a per-entity State keyed by entity id.
 * onClientTick advances movement tracking, emits phase particles, drives fallback footsteps and
 * drops stale records. The render handlers cancel the vanilla draw and pose the shared brute model
 * through animate() and fill(). Footfalls and landings feed one shared camera shake that onAngles
 * applies, and animateHuman poses the ordinary humanoid model in the windows before and after the
 * brute shows.
 */
package com.melmelix.gamma.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaCurves;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.climb.client.ClimbView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client side of the Gamma form: tracks each entity's form phase against the local game
 * clock and replaces its rendering with the brute model while the brute shows.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GammaFormClient {

    /**
     * Dust colour as RGB components in the 0..1 range, used by the transform swirl and the tick-24
     * burst.
     */
    private static final Vector3f GAMMA = new Vector3f(0.78F, 1.0F, 0.24F);

    /**
     * Packed light passed to both glow renders in place of the event's light value.
     */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Uniform scale applied to the first-person forearm after it has been seated at the hand
     * position.
     */
    private static final float HAND_SCALE = 0.6F;

    /** Speed thresholds for entering and leaving the run during a leap charge. */
    private static final float CHARGE_RUN_ON = 0.12F;

    /**
     * Lower than CHARGE_RUN_ON so the run decision in fill() does not flicker while the speed
     * hovers near a single threshold.
     */
    private static final float CHARGE_RUN_OFF = 0.06F;

    private GammaFormClient() {
    }

    /** Called while filling the animation input, after the built-in fields are set. */
    public interface InputHook {
        /**
         * Runs for players only, once per core update, after the action fields are set, so a hook
         * can overwrite anything fill() wrote.
         */
        void fill(Player player, BruteInput in, float partialTick);
    }

    /** Pose hooks run after the body rotation, before the model is scaled. */
    public interface PoseHook {
        /**
         * Runs in list order inside the pushed pose, so any transform a hook adds is also scaled
         * with the model and undone by the final popPose.
         */
        void pose(Player player, PoseStack pose, float partialTick);
    }

    /** Layers render after the base body. */
    public interface Layer {
        /**
         * Called inside the same pose, with the shared model already posed for this frame, after
         * the base and glow passes.
         */
        void render(Player player, GammaBruteModel model, PoseStack pose,
                MultiBufferSource buffer, int light, float partialTick);
    }

    /**
     * These lists are iterated directly during updates and rendering, so adding to one while it is
     * being iterated would throw ConcurrentModificationException.
     */
    public static final List<InputHook> INPUT_HOOKS = new ArrayList<>();

    public static final List<PoseHook> POSE_HOOKS = new ArrayList<>();

    public static final List<Layer> LAYERS = new ArrayList<>();

    /**
     * Per-entity client record: phase timing, movement tracked from position deltas, the animation
     * core with its reused input, and bookkeeping for fallback footsteps and edge-triggered
     * effects.
     */
    private static final class State {

        /**
         * Holds this entity's animation state; copyFresh builds a new core when a different entity
         * object appears under the same id.
         */
        final BruteAnimCore core;

        /**
         * Refilled before every core update; footfall also reads its scale and sprinting fields,
         * so the client tick writes those before calling it.
         */
        final BruteInput in = new BruteInput();

        /**
         * Level the record was made in; state() rejects a record whose level differs from the
         * entity's, and onClientTick removes it.
         */
        Level level;

        /**
         * Phase from the server; 0 is never stored because receive removes the record instead.
         * Phase 1 drives the transform effects and phase 3 the revert effects.
         */
        int phase;

        /**
         * Game time at which the current phase began, back-dated by the tick count the server
         * reported.
         */
        long start;

        /**
         * Phase ticks at the previous client tick, used to detect crossing tick 24; -1 means no
         * previous value, so no edge can fire.
         */
        float prevTicks = -1.0F;

        /**
         * Position at the previous client tick; per-tick differences give horizontal distance and
         * vertical motion.
         */
        double lastX;

        double lastY;

        double lastZ;

        /**
         * False until the first tick the entity is seen, so the first delta counts as zero instead
         * of the jump from the origin.
         */
        boolean placed;

        /**
         * Total horizontal distance walked; limbPosO keeps the previous tick's value so fill() can
         * interpolate between them.
         */
        float limbPos;

        float limbPosO;

        /**
         * Smoothed horizontal distance per tick, moving halfway toward the latest sample each
         * tick.
         */
        float speed;

        float vy;

        /**
         * Entity age at the last core update; NaN until the first update.
         */
        float lastAge = Float.NaN;

        /**
         * Consecutive ticks the entity could not be found as a living entity; reset to 0 whenever
         * it is found.
         */
        int missing;

        int lastStep;

        /**
         * Entity tick of the last core update from a render; when it is more than two ticks old
         * the client tick drives footsteps itself.
         */
        int lastAnim;

        /**
         * Distance covered since the last fallback footfall; only the remainder under one step
         * length is carried over.
         */
        float offDist;

        /**
         * Result of the previous run-over-charge decision; selects which of the two speed
         * thresholds fill() compares against.
         */
        boolean chargeRun;

        State(int id) {
            this.core = new BruteAnimCore(id);
        }

        /**
         * Progress = game time minus start plus the partial tick, floored at 0; for example start
         * 100, game time 130, partial 0.5 gives 30.5.
         */
        float ticks(float partial) {
            return Math.max(0.0F, level.getGameTime() - start + partial);
        }
    }

    /**
     * Entity id to record. Entries are added in receive and removed on phase 0, level change,
     * logout, or after 40 ticks without the entity.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();

    /**
     * Baked on first use and kept afterwards; one instance is shared by every rendered player, so
     * every draw re-poses it before rendering.
     */
    private static GammaBruteModel brute;

    private static GammaDeviceModel device;

    /**
     * Forwards the update to GammaForm first, even with no level loaded. With no level or phase 0
     * the record is dropped; otherwise start is back-dated, e.g. phaseTicks 10 at game time 500
     * sets start to 490, so ticks() reads 10 now.
     */
    public static void receive(int entityId, int phase, int phaseTicks) {
        Minecraft mc = Minecraft.getInstance();
        GammaForm.receiveClient(mc.level, entityId, phase, phaseTicks);
        if (mc.level == null || phase == 0) {
            STATES.remove(entityId);
            return;
        }
        State st = STATES.get(entityId);
        // A record from another level is replaced entirely, so its movement and animation state do
        // not carry over.
        if (st == null || st.level != mc.level) {
            st = new State(entityId);
            STATES.put(entityId, st);
        }
        st.level = mc.level;
        if (st.phase != phase) {
            // phase change: don't detect edges against the old phase's ticks
            st.prevTicks = -1.0F;
        }
        st.phase = phase;
        st.start = mc.level.getGameTime() - phaseTicks;
    }

    /**
     * Returns null unless a record exists for the entity's id and was made in the entity's current
     * level.
     */
    private static State state(Entity e) {
        if (STATES.isEmpty() || e == null) {
            return null;
        }
        State st = STATES.get(e.getId());
        return st != null && st.level == e.level() ? st : null;
    }

    public static int phase(Entity e) {
        State st = state(e);
        return st == null ? 0 : st.phase;
    }

    public static float formTicks(Entity e, float partial) {
        State st = state(e);
        return st == null ? 0.0F : st.ticks(partial);
    }

    /**
     * False without a record; otherwise GammaCurves decides from the phase and the current
     * progress.
     */
    public static boolean showsBrute(Entity e, float partial) {
        State st = state(e);
        return st != null && GammaCurves.showsBrute(st.phase, st.ticks(partial));
    }

    static GammaBruteModel bruteModel() {
        if (brute == null) {
            brute = new GammaBruteModel(GammaBruteModel.createLayer().bakeRoot());
        }
        return brute;
    }

    static GammaDeviceModel deviceModel() {
        if (device == null) {
            device = new GammaDeviceModel(GammaDeviceModel.createLayer().bakeRoot());
        }
        return device;
    }

    /**
     * Setting joltTicks to 0 ends any running camera shake; the form and action client data are
     * cleared alongside the records.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        joltTicks = 0;
        GammaForm.clearClient();
        GammaActions.clearClient();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock advances on every tick, even with no records, because jolt timing is measured
        // against it.
        clock++;
        if (STATES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level every record is stale.
            STATES.clear();
            return;
        }
        Iterator<Map.Entry<Integer, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, State> entry = it.next();
            State st = entry.getValue();
            if (st.level != level) {
                it.remove();
                continue;
            }
            // May be null or non-living; either case counts toward the 40-tick missing limit
            // below.
            Entity e = level.getEntity(entry.getKey());

            if (e instanceof LivingEntity le) {
                st.missing = 0;

                double dx = le.getX() - st.lastX;
                double dy = le.getY() - st.lastY;
                double dz = le.getZ() - st.lastZ;
                if (!st.placed) {
                    st.placed = true;
                    dx = 0;
                    dy = 0;
                    dz = 0;
                }
                // Only horizontal distance drives limbs and steps; the vertical delta is kept
                // separately as vy.
                float moved = (float) Math.sqrt(dx * dx + dz * dz);
                // More than 4 blocks in one tick counts as a teleport: limbs and vy ignore it, but
                // the stored position still moves to the new spot.
                if (moved > 4.0F) {
                    moved = 0;
                    dy = 0;
                } // teleport guard
                st.lastX = le.getX();
                st.lastY = le.getY();
                st.lastZ = le.getZ();

                st.limbPosO = st.limbPos;
                st.limbPos += moved;
                // Example: speed 0 and moved 0.3 gives 0.15, then 0.225 on the next tick at the
                // same pace.
                st.speed += (moved - st.speed) * 0.5F;
                st.vy = (float) dy;

                // Partial 0 because this runs on the tick boundary.
                float t = st.ticks(0);
                if (!le.isInvisible()) {
                    // particles() reads prevTicks before the next line overwrites it; swapping
                    // these would stop the tick-24 burst from ever firing.
                    particles(level, le, st, t);
                }
                st.prevTicks = t;

                // when the renderer hasn't animated the entity lately, drive footsteps
                // from the distance it actually travelled
                if (le.tickCount - st.lastAnim > 2 && GammaCurves.showsBrute(st.phase, t)
                        && le.onGround() && !le.isSilent()) {
                    // Steps are spaced 2.75 blocks times the relative scale, floored at 0.2; at
                    // scale 1 a footfall every 2.75 blocks. The modulo keeps only the remainder,
                    // so a long move emits one footfall rather than several.
                    st.offDist += moved;
                    // footfall reads scale and sprinting from the shared input, so they are
                    // refreshed here when no render has filled it.
                    st.in.scale = wholeScale(le, st, 0) / 2.4F;
                    st.in.sprinting = le.isSprinting();
                    float stepLen = (float) (2.75 * Math.max(0.2F, st.in.scale));
                    if (st.offDist >= stepLen) {
                        st.offDist %= stepLen;
                        footfall(le, st);
                    }
                } else {
                    // Cleared so the fallback counts from zero when it takes over again.
                    st.offDist = 0;
                }
            } else if (++st.missing > 40) {
                // The entity has been absent for more than 40 consecutive ticks.
                it.remove();
            } // missing for 40 ticks -> drop state
        }
    }

    /** Client-side particles for the transform and revert phases, run at tick rate. */
    private static void particles(ClientLevel level, LivingEntity e, State st, float t) {
        RandomSource r = e.getRandom();
        boolean low = LowPerf.on();
        float yaw = e.yBodyRot * Mth.DEG_TO_RAD;
        double x = e.getX(), y = e.getY(), z = e.getZ();

        // swirl during the first 24 ticks of the transformation
        if (st.phase == 1 && t < 24.0F) {
            float k = t / 24.0F;
            // Count grows with progress: with k below 1, normal mode gives 2 to 5 particles, and
            // low mode always 1 because the cast drops k*1.
            int n = (low ? 1 : 2) + (int) (k * (low ? 1 : 4));
            float age = e.tickCount;
            for (int i = 0; i < n; i++) {
                // Particles are evenly spaced around a circle that turns 0.35 rad per tick; each
                // height cycles from 0 to 1.9 with its own offset.
                float a = age * 0.35F + i * Mth.TWO_PI / n;
                // The ring tightens from 0.6 to 0.4 as progress goes from 0 to 1.
                float rad = 0.6F - 0.2F * k;
                float h = ((age * 0.06F + i / (float) n) % 1.0F) * 1.9F;
                level.addParticle(new DustParticleOptions(GAMMA, 0.6F + 0.7F * k),
                        x + Mth.cos(a) * rad, y + h, z + Mth.sin(a) * rad, 0, 0.02, 0);
            }
            if (r.nextFloat() < 0.25F + 0.7F * k) {
                // sparks at a point offset in the body's yaw frame
                double wx = x + Mth.cos(yaw) * 0.38 - Mth.sin(yaw) * 0.12;
                double wz = z + Mth.sin(yaw) * 0.38 + Mth.cos(yaw) * 0.12;
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, wx, y + 0.72, wz,
                        (r.nextDouble() - 0.5) * 0.3, r.nextDouble() * 0.2, (r.nextDouble() - 0.5) * 0.3);
            }
        }

        // burst when the transformation crosses tick 24
        if (st.phase == 1 && st.prevTicks >= 0.0F
                && st.prevTicks < 24.0F && t >= 24.0F) {
            // Fires on exactly one tick, when prevTicks is under 24 and t has reached it;
            // prevTicks of -1 after a new record or a phase change prevents a burst for a record
            // joining past tick 24.
            int n = low ? 16 : 48;
            for (int i = 0; i < n; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double up = r.nextDouble();
                double sp = 0.25 + r.nextDouble() * 0.35;
                level.addParticle(new DustParticleOptions(GAMMA, 1.6F),
                        x, y + 0.4 + up * 1.4, z, Math.cos(a) * sp, (up - 0.3) * 0.3, Math.sin(a) * sp);
                // Every third dust particle also gets a faster spark: 16 sparks for 48 particles.
                if (i % 3 == 0) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y + 1.0, z,
                            Math.cos(a) * sp * 1.6, (r.nextDouble() - 0.2) * 0.5, Math.sin(a) * sp * 1.6);
                }
            }
        }

        // cloud puffs while reverting
        if (st.phase == 3 && t < 40.0F) {
            // Puff radius and height scale with the body scale at this point of the revert.
            float size = GammaCurves.bodyScale(st.phase, t);
            int n = low ? 1 : 3;
            for (int i = 0; i < n; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 0.3 * size;
                level.addParticle(ParticleTypes.CLOUD, x + Math.cos(a) * rad,
                        y + (0.8 + r.nextDouble() * 0.8) * size, z + Math.sin(a) * rad,
                        (r.nextDouble() - 0.5) * 0.04, 0.05 + r.nextDouble() * 0.05,
                        (r.nextDouble() - 0.5) * 0.04);
            }
        }
    }

    /**
     * Updates the core at most once per distinct entity age, so extra draws within one tick do not
     * advance it twice, then applies the core's pose to the given model on every call. Example:
     * lastAge 500 with a new object at age 10 is below 480, so the record is rebuilt.
     */
    private static void animate(LivingEntity e, State st, float partial, GammaBruteModel model) {
        float age = e.tickCount + partial;
        // age jumping back means a new entity object under the same id: start with a fresh core
        boolean reset = !Float.isNaN(st.lastAge) && age < st.lastAge - 20.0F;
        if (Float.isNaN(st.lastAge) || age > st.lastAge || reset) {
            if (reset) {
                // The replacement keeps phase timing and prevTicks but starts with a new core,
                // fresh movement tracking and footstep bookkeeping.
                STATES.put(e.getId(), st = copyFresh(e, st));
            }
            fill(st.in, e, st, partial);
            st.core.update(st.in);
            st.lastAge = age;
            st.lastAnim = e.tickCount;
            // sounds() consumes the events this update queued, so it must follow the update.
            sounds(e, st);
        }
        GammaBruteAnimator.apply(st.core, model);
    }

    /**
     * Carries over only the fields that come from receive(); everything derived from movement or
     * animation starts at its default.
     */
    private static State copyFresh(Entity e, State old) {
        State st = new State(e.getId());
        st.level = old.level;
        st.phase = old.phase;
        st.start = old.start;
        st.prevTicks = old.prevTicks;
        return st;
    }

    private static void fill(BruteInput in, LivingEntity e, State st, float partial) {
        float t = st.ticks(partial);
        in.ageTicks = e.tickCount + partial;
        // Interpolated between the last two ticks' distances so limb motion is smooth between
        // ticks.
        in.limbPos = Mth.lerp(partial, st.limbPosO, st.limbPos);
        in.speed = st.speed;
        in.onGround = e.onGround();
        in.crouching = e.isCrouching();
        in.sprinting = e.isSprinting();
        in.swimming = e.isSwimming() || e.isVisuallySwimming();
        in.vy = st.vy;
        in.attack = e.getAttackAnim(partial);
        in.hurtTime = e.hurtTime;
        float bodyYaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        // Head yaw relative to the body, wrapped into -180..180 degrees.
        in.headYaw = Mth.wrapDegrees(Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot) - bodyYaw);
        in.headPitch = Mth.lerp(partial, e.xRotO, e.getXRot());
        in.formPhase = st.phase;
        in.formTicks = t;
        // the core sees the scale relative to the 2.4 base
        in.scale = wholeScale(e, st, partial) / 2.4F;

        // Only players get action data and input hooks; other living entities keep whatever action
        // fields the input already held.
        if (e instanceof Player p) {
            BruteAction a = GammaActions.current(p);
            // hysteresis: while running on the ground during a leap charge, the run wins
            st.chargeRun = a == BruteAction.LEAP_CHARGE && e.onGround()
                    && st.speed > (st.chargeRun ? CHARGE_RUN_OFF : CHARGE_RUN_ON);
            // Example: with chargeRun false the speed must exceed 0.12 to switch to running; once
            // running it stays until the speed drops to 0.06 or lower.
            if (st.chargeRun) {
                a = BruteAction.NONE;
            }
            in.action = a.ordinal();
            // Ticks and intensity are zero for NONE, including when running has overridden the
            // charge.
            in.actionTicks = a == BruteAction.NONE ? 0 : GammaActions.ticks(p, partial);
            in.actionIntensity = a == BruteAction.NONE ? 0 : GammaActions.intensityOf(p);
            for (InputHook h : INPUT_HOOKS) {
                h.fill(p, in, partial);
            }
        }
    }

    /**
     * Absolute size on the model's 2.4 base: the phase's body scale, multiplied for players by the
     * apex factor; callers divide by 2.4 for the relative scale.
     */
    private static float wholeScale(Entity e, State st, float partial) {
        float t = st.ticks(partial);
        float s = GammaCurves.bodyScale(st.phase, t);
        if (e instanceof Player p) {
            // apex multiplier on top of the form's body scale
            s *= GammaCurves.apexMul(GammaForm.apex(p), GammaForm.apexTicks(p, partial));
        }
        return s;
    }

    // ---- variants ----------------------------------------------------------------------

    /** Apex players always use the veined base textures. */
    private static boolean veined(Entity e) {
        return e instanceof Player p && GammaForm.apex(p) != 0;
    }

    /**
     * Optional calm textures; skin() and glow() fall back when they are absent from the loaded
     * resources.
     */
    public static final ResourceLocation CALM =
            MelmeLixMod.id("textures/entity/gamma/brute_calm.png");

    public static final ResourceLocation CALM_GLOW =
            MelmeLixMod.id("textures/entity/gamma/brute_calm_glow.png");

    /**
     * Null means not yet probed; the reload listener resets it so the next lookup probes again.
     */
    private static Boolean calmPresent;

    /**
     * Apex players get the veined texture; others get the calm texture when present, otherwise the
     * veined one.
     */
    private static ResourceLocation skin(Entity e) {
        if (veined(e)) {
            return GammaBruteModel.TEXTURE;
        }
        if (calmPresent == null) {
            calmPresent = Minecraft.getInstance().getResourceManager().getResource(CALM).isPresent();
        }
        return calmPresent ? CALM : GammaBruteModel.TEXTURE;
    }

    private static Boolean calmGlowPresent;

    private static ResourceLocation glow(Entity e) {
        if (veined(e)) {
            return GammaBruteModel.GLOW;
        }
        // A glow is only paired with the calm skin, so a non-apex player without the calm texture
        // renders with no glow.
        if (skin(e) != CALM) {
            return null;
        }
        if (calmGlowPresent == null) {
            calmGlowPresent = Minecraft.getInstance().getResourceManager()
                    .getResource(CALM_GLOW).isPresent();
        }
        return calmGlowPresent ? CALM_GLOW : null;
    }

    /** Re-probed on resource reload so a texture swap takes effect without a restart. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload {

        private Reload() {
        }

        @SubscribeEvent
        public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
            // Clears both cached probes; the next render queries the resource manager again.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> {
                calmPresent = null;
                calmGlowPresent = null;
            });
        }
    }

    // ---- camera jolt -------------------------------------------------------------------
    //
    // One damped shake at a time: a stronger jolt replaces the current one, a weaker one
    // is ignored.

    private static int clock;

    /**
     * Clock value when the current shake began.
     */
    private static int joltStart;

    /**
     * Length of the current shake in ticks; 0 or less means no shake.
     */
    private static int joltTicks;

    /**
     * Starting strength, capped at 2 in jolt().
     */
    private static float joltStrength;

    /**
     * Add a jolt. A stronger arrival restarts the shake; a weaker one than what is left
     * of the current shake is dropped.
     */
    public static void jolt(int ticks, float strength) {
        // Negligible or zero-length jolts are ignored outright.
        if (strength <= 0.01F || ticks <= 0) {
            return;
        }
        // Remaining strength falls linearly over the shake. Example: strength 1 over 10 ticks with
        // 4 elapsed leaves 0.6, so a 0.5 jolt is dropped and a 0.7 jolt restarts the shake.
        float left = joltTicks <= 0 ? 0
                : joltStrength * Math.max(0, 1.0F - (clock - joltStart) / (float) joltTicks);
        if (strength < left) {
            return;
        }
        joltStart = clock;
        joltTicks = ticks;
        joltStrength = Math.min(strength, 2.0F);
    }

    /** Plays the footstep, landing and handhold cues the core has queued since the last update. */
    private static void sounds(LivingEntity e, State st) {
        // Read on every update, so queued events are only taken here.
        int steps = st.core.consumeFootsteps();
        float landing = st.core.consumeLanding();
        int holds = st.core.consumeHandholds();

        if (holds > 0) {
            ClimbView.handholds(e, holds);
        }
        // Handholds go out even for silent entities; footsteps and landings are skipped when there
        // are none or the entity is silent.
        if (steps <= 0 && landing <= 0 || e.isSilent()) {
            return;
        }

        Level level = e.level();
        RandomSource r = e.getRandom();
        float size = st.in.scale;

        // one footfall for whatever steps the core reported
        if (steps > 0) {
            footfall(e, st);
        }

        if (landing > 0) {
            // Landing strength clamped to 0..1 drives volume, particle count and jolt.
            float k = Mth.clamp(landing, 0, 1);
            // low-pitched landing thud
            level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.IRON_GOLEM_STEP, SoundSource.PLAYERS, 0.7F + 0.6F * k, 0.4F, false);
            level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.WARDEN_STEP, SoundSource.PLAYERS, 0.6F + 0.6F * k, 0.6F, false);
            // kicked-up ground where it lands: sampled from under the feet, scaled to the body
            BlockState ground = level.getBlockState(BlockPos.containing(e.getX(), e.getY() - 0.2, e.getZ()));
            if (!ground.isAir()) {
                // Example: normal mode at k 1 gives 18 * 1.4 = 25 particles; low mode at k 0 gives
                // 6 * 0.4, cast to 2.
                int n = (int) ((LowPerf.on() ? 6 : 18) * (0.4F + k));
                // Ring radius grows with size: at relative scale 1 it is 1.1 * 1.2 = 1.32 blocks.
                double rad = 1.1 * size * 2.4F * 0.5;
                for (int i = 0; i < n; i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            e.getX() + Math.cos(a) * rad, e.getY() + 0.1, e.getZ() + Math.sin(a) * rad,
                            Math.cos(a) * 0.2, 0.15 + r.nextDouble() * 0.2 * k, Math.sin(a) * 0.2);
                }
            }
            // only the local player feels its own landing
            if (e == Minecraft.getInstance().player) {
                // Example: k 1 at size 1 gives a 14-tick jolt of strength 1.2; sizes below 1 do
                // not weaken it.
                jolt(8 + (int) (6 * k), (0.4F + 0.8F * k) * Math.max(1.0F, size));
            }
        }
    }

    /**
     * One foot meeting the ground: layered step sounds, ground debris when running, and a
     * camera jolt for the local player or for watchers in range.
     */
    private static void footfall(LivingEntity e, State st) {
        Level level = e.level();
        RandomSource r = e.getRandom();
        float size = st.in.scale;
        // Running factor: 0 at speed 0.2 or less, 1 at 1.2 or more.
        float run = Mth.clamp((st.speed - 0.2F) / 1.0F, 0, 1);
        // Bodies larger than 1.05 get pitch lowered by 15 percent on every sound below.
        float deep = size > 1.05F ? 0.85F : 1.0F;

        // Example: speed 0.1 at size 1 gives 0.55 * 1.0 * 1 = 0.55; sizes above 1 add half of the
        // excess.
        float vol = Mth.clamp(0.35F + st.speed * 2.0F, 0.35F, 1.0F) * (0.4F + 0.6F * Math.min(1, size)) * (1 + 0.5F * Math.max(0, size - 1));
        level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.IRON_GOLEM_STEP, SoundSource.PLAYERS, vol, (0.5F + (r.nextFloat() - 0.5F) * 0.08F) * deep, false);
        level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.WARDEN_STEP, SoundSource.PLAYERS, vol * 0.8F, (0.6F + (r.nextFloat() - 0.5F) * 0.1F) * deep, false);
        // The third layered step only plays from relative size 0.6 upward.
        if (size >= 0.6F) {
            level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.RAVAGER_STEP, SoundSource.PLAYERS, vol * (0.45F + 0.5F * run), 0.45F * deep, false);
        }
        if (run > 0.35F || size > 1.05F) {
            level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.08F + 0.22F * run + 0.15F * Math.max(0, size - 1), 0.45F * deep, false);
        }
        // ground debris when running
        if (run > 0.5F && !LowPerf.on()) {
            BlockState ground = level.getBlockState(BlockPos.containing(e.getX(), e.getY() - 0.2, e.getZ()));
            if (!ground.isAir()) {
                // 4 to 10 particles as run goes from 0 to 1.
                for (int i = 0; i < 4 + (int) (6 * run); i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    double rad = 0.6 * size * 2.4F * 0.5;
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            e.getX() + Math.cos(a) * rad, e.getY() + 0.1, e.getZ() + Math.sin(a) * rad,
                            Math.cos(a) * 0.15, 0.1 + r.nextDouble() * 0.2 * run, Math.sin(a) * 0.15);
                }
            }
        }
        st.lastStep = e.tickCount;

        // the shake
        Minecraft mc = Minecraft.getInstance();
        Player me = mc.player;
        if (me == null) {
            return;
        }
        // Walking steps shake at 60 percent of sprinting ones.
        float power = (0.12F + 0.55F * run) * Math.max(0.6F, size) * (st.in.sprinting ? 1.0F : 0.6F);
        if (e == me) {
            // The player's own footfalls shake at 30 percent of the base power.
            jolt(5 + (int) (3 * run), power * 0.3F);
        } else if (!me.isSpectator()) {
            // Example: run 0 at size 1 gives a 14-block range; a watcher 7 blocks away gets k 0.5,
            // so strength power * 0.25 * 1.6.
            double range = (14.0 + 26.0 * run) * Math.max(1.0F, size);
            double d = me.distanceTo(e);
            if (d < range) {
                float k = (float) (1.0 - d / range);
                jolt(6 + (int) (5 * run), power * k * k * 1.6F);
            }
        }
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (joltTicks <= 0) {
            return;
        }
        // Elapsed ticks including the frame's partial tick, so the shake moves smoothly between
        // ticks.
        float t = (clock - joltStart) + (float) event.getPartialTick();
        // Once past its length the shake is cleared rather than clamped.
        if (t > joltTicks) {
            joltTicks = 0;
            return;
        }
        float k = 1.0F - t / joltTicks;
        // Amplitude falls quadratically to 0 over the shake and is reduced in low-performance
        // mode.
        float amp = joltStrength * k * k * (LowPerf.on() ? 0.6F : 1.0F);
        // Pitch gets an oscillation plus a bias of 0.8 * k that fades with the shake; roll gets a
        // smaller wave at a different frequency.
        event.setPitch(event.getPitch() + (Mth.sin(t * 2.6F) * 1.4F + 0.8F * k) * amp);
        event.setRoll(event.getRoll() + Mth.sin(t * 3.3F + 1.1F) * 0.6F * amp);
    }

    // ---- render replacement ------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Low priority lets other handlers cancel first; an already canceled render is left alone.
        if (STATES.isEmpty() || event.isCanceled()) {
            return;
        }
        Player player = event.getEntity();
        State st = state(player);
        float partial = event.getPartialTick();
        if (st == null || !GammaCurves.showsBrute(st.phase, st.ticks(partial))) {
            return;
        }
        // Canceled before the invisibility check, so an invisible brute hides the vanilla player
        // model as well.
        event.setCanceled(true);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && player.isInvisibleTo(mc.player)) {
            return;
        }

        GammaBruteModel model = bruteModel();
        // Posing happens before the transforms, since animate only touches model parts.
        animate(player, st, partial, model);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        float bodyYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        if (player.deathTime > 0) {
            // same tip-over-on-death curve the vanilla living renderer applies
            float f = (player.deathTime + partial - 1.0F) / 20.0F * 1.6F;
            // Death tilt grows with the square root of elapsed death time, capped at 90 degrees.
            pose.mulPose(Axis.ZP.rotationDegrees(Math.min(1.0F, Mth.sqrt(f)) * 90.0F));
        }
        // extra tilts from hooks ride on top of the body rotation
        for (PoseHook h : POSE_HOOKS) {
            h.pose(player, pose, partial);
        }

        // the model is built at 2.4x; scale to the current size
        float s = wholeScale(player, st, partial) / 2.4F;
        // Example: a whole scale of 2.4 gives s = 1, the model's built size.
        pose.scale(s, s, s);
        // standard entity model flip and offset
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);

        MultiBufferSource buffer = event.getMultiBufferSource();
        // Overlay comes from the player's hurt state, with no white flash.
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0F);
        model.renderToBuffer(pose,
                buffer.getBuffer(RenderType.entityCutoutNoCull(skin(player))),
                event.getPackedLight(), overlay, 0xFFFFFFFF);
        // the glow layer is skipped during shader shadow passes
        ResourceLocation glowTex = glow(player);
        if (!ShaderCompat.shadowPass() && glowTex != null) {
            model.renderToBuffer(pose, buffer.getBuffer(RenderType.eyes(glowTex)),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
        // Layers get the event's packed light, not the glow's full light.
        for (Layer l : LAYERS) {
            l.render(player, model, pose, buffer, event.getPackedLight(), partial);
        }
        pose.popPose();
    }

    /**
     * First person: the brute's right forearm replaces the main-side hand, following the
     * vanilla swing and equip motion.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // LOW priority and the canceled check match onRenderPlayer.
        if (STATES.isEmpty() || event.isCanceled() || p == null) {
            return;
        }
        State st = state(p);
        float partial = event.getPartialTick();
        if (st == null || !GammaCurves.showsBrute(st.phase, st.ticks(partial))) {
            return;
        }
        // Both hands are canceled while the brute shows; only the hand on the player's right is
        // drawn, and nothing during a shadow pass.
        event.setCanceled(true);

        // True for the hand on the right side: main hand with a right main arm, or off hand with a
        // left main arm.
        boolean right = (event.getHand() == InteractionHand.MAIN_HAND) == (p.getMainArm() == HumanoidArm.RIGHT);
        if (!right || ShaderCompat.shadowPass()) {
            return;
        }

        GammaBruteModel model = bruteModel();
        // Reset first so the values read next are rest values, not leftovers from the last draw.
        model.resetPose();
        ModelPart forearm = model.bone(BruteBone.RIGHT_FOREARM);
        // keep half of the animated rotation relative to the rest pose; the animated
        // pose is restored after rendering
        float restX = forearm.xRot, restY = forearm.yRot, restZ = forearm.zRot;
        animate(p, st, partial, model);
        // The animated pose is saved and restored at the end because the model is shared with
        // third-person rendering.
        PartPose posed = forearm.storePose();
        // Position zeroed so the forearm pivots at the pose origin set up below.
        forearm.x = 0;
        forearm.y = 0;
        forearm.z = 0;
        // Example: animated 1.0 with rest 0.2 becomes (1.0 - 0.2) * 0.5 = 0.4 rad.
        forearm.xRot = (forearm.xRot - restX) * 0.5F;
        forearm.yRot = (forearm.yRot - restY) * 0.5F;
        forearm.zRot = (forearm.zRot - restZ) * 0.5F;

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // swing and equip follow the vanilla first-person arm transform
        float swing = event.getSwingProgress();
        float equip = event.getEquipProgress();
        // Square root of swing progress, used the same way as in the vanilla first-person arm
        // motion.
        float sq = Mth.sqrt(swing);
        pose.translate(
                -0.3F * Mth.sin(sq * Mth.PI) + 0.64F,
                0.4F * Mth.sin(sq * Mth.TWO_PI) - 0.6F - 0.6F * equip,
                -0.4F * Mth.sin(swing * Mth.PI) - 0.72F);
        pose.mulPose(Axis.YP.rotationDegrees(45.0F));
        pose.mulPose(Axis.YP.rotationDegrees(Mth.sin(sq * Mth.PI) * 70.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(swing * swing * Mth.PI) * -20.0F));
        pose.translate(-1.0F, 3.6F, 3.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(120.0F));
        pose.mulPose(Axis.XP.rotationDegrees(200.0F));
        pose.mulPose(Axis.YP.rotationDegrees(-135.0F));
        pose.translate(5.6F, 0.0F, 0.0F);
        // seat the forearm where the hand sits
        pose.translate(-0.375F, 0.125F, 0.0F);
        pose.scale(HAND_SCALE, HAND_SCALE, HAND_SCALE);

        MultiBufferSource buffer = event.getMultiBufferSource();
        forearm.render(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(skin(p))),
                event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        ResourceLocation armGlow = glow(p);
        // No shadow-pass check is needed here because the method already returned for shadow
        // passes.
        if (armGlow != null) {
            forearm.render(pose, buffer.getBuffer(RenderType.eyes(armGlow)),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();
        // Restores the animated pose saved above.
        forearm.loadPose(posed);
    }

    /**
     * Poses the vanilla humanoid model while transforming (before the brute shows) and
     * while reverting (after it is gone).
     */
    public static void animateHuman(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Non-positive ages are skipped outright.
        if (STATES.isEmpty() || ageInTicks <= 0.0F) { return; }
        State st = state(entity);
        if (st == null) { return; }
        // Partial tick recovered from age minus tickCount, clamped to 0..1.
        float partial = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        float t = st.ticks(partial);
        if (st.phase == 1 && t < 24.0F) {
            transformingPose(model, t / 24.0F, ageInTicks);
        } else if (st.phase == 3 && t >= 24.0F && t < 40.0F) {
            // Maps ticks 24..40 onto 0..1, e.g. tick 32 gives 0.5.
            revertPose(model, (t - 24.0F) / 16.0F, ageInTicks);
        }
    }

    /**
     * Hunched, shaking pose while transforming; the arms rise toward the head near the end.
     */
    private static void transformingPose(HumanoidModel<?> m, float k, float age) {
        // Blend weight ramps in over the first quarter of progress: k 0.125 gives smooth(0.5) =
        // 0.5, and it stays 1 from k 0.25.
        float w = smooth(Math.min(1.0F, k / 0.25F));
        // two-frequency jitter that grows with progress
        float shake = k * k;
        float j1 = (Mth.sin(age * 2.9F) * 0.6F + Mth.sin(age * 4.7F + 1.3F) * 0.4F) * shake;
        float j2 = (Mth.sin(age * 3.4F + 0.7F) * 0.6F + Mth.sin(age * 5.3F) * 0.4F) * shake;
        // Arms move toward the head as k goes from 0.45 to 0.8.
        float toHead = smooth(Mth.clamp((k - 0.45F) / 0.35F, 0.0F, 1.0F));
        float heave = Mth.sin(age * 0.9F) * 0.05F * w;
        crouchFrame(m, w);
        m.body.xRot = Mth.lerp(w, m.body.xRot, 0.5F + 0.2F * k + heave) + j1 * 0.03F;
        m.head.xRot = Mth.lerp(w, m.head.xRot, 0.45F - 0.25F * toHead) + j2 * 0.08F;
        m.head.yRot = Mth.lerp(w, m.head.yRot, 0.0F) + j1 * 0.06F;
        lerp(m.rightArm, w, Mth.lerp(toHead, -1.35F, -2.45F), Mth.lerp(toHead, -0.65F, -0.35F), 0.1F + j1 * 0.06F);
        lerp(m.leftArm, w, Mth.lerp(toHead, -1.25F, -2.4F), Mth.lerp(toHead, 0.7F, 0.4F), -0.1F - j2 * 0.06F);
        lerp(m.rightLeg, w, -0.3F - 0.15F * k, 0.0F, 0.12F + j2 * 0.02F);
        lerp(m.leftLeg, w, 0.12F + 0.1F * k, 0.0F, -0.12F - j1 * 0.02F);
    }

    /**
     * Eases out of the crouched pose as the revert finishes, so the normal pose takes over.
     */
    private static void revertPose(HumanoidModel<?> m, float u, float age) {
        // Weight goes from 1 to 0 as the revert finishes, handing control back to the normal pose.
        float w = 1.0F - smooth(u);
        float breath = Mth.sin(age * 0.35F) * 0.05F * w;
        crouchFrame(m, w);
        m.body.xRot = Mth.lerp(w, m.body.xRot, 0.6F + breath);
        m.head.xRot = Mth.lerp(w, m.head.xRot, 0.55F);
        lerp(m.rightArm, w, -0.55F, 0.0F, 0.15F);
        lerp(m.leftArm, w, -0.95F, 0.35F, -0.05F);
        lerp(m.rightLeg, w, 0.5F, 0.0F, 0.08F);
        lerp(m.leftLeg, w, -0.75F, -0.1F, -0.05F);
    }

    /** Crouched part offsets, blended in by {@code w}. */
    private static void crouchFrame(HumanoidModel<?> m, float w) {
        // Blends each part's offset toward the crouched value by w; w 0 leaves the model's values
        // unchanged.
        m.body.y = Mth.lerp(w, m.body.y, 3.2F);
        m.head.y = Mth.lerp(w, m.head.y, 4.2F);
        m.rightArm.y = Mth.lerp(w, m.rightArm.y, 5.2F);
        m.leftArm.y = Mth.lerp(w, m.leftArm.y, 5.2F);
        m.rightLeg.y = Mth.lerp(w, m.rightLeg.y, 12.2F);
        m.leftLeg.y = Mth.lerp(w, m.leftLeg.y, 12.2F);
        m.rightLeg.z = Mth.lerp(w, m.rightLeg.z, 4.0F);
        m.leftLeg.z = Mth.lerp(w, m.leftLeg.z, 4.0F);
    }

    /**
     * Blends all three rotations of a part toward the targets by k.
     */
    private static void lerp(ModelPart part, float k,
            float x, float y, float z) {
        part.xRot = Mth.lerp(k, part.xRot, x);
        part.yRot = Mth.lerp(k, part.yRot, y);
        part.zRot = Mth.lerp(k, part.zRot, z);
    }

    /**
     * Smoothstep with zero slope at both ends: 0 gives 0, 0.5 gives 0.5, 1 gives 1.
     */
    private static float smooth(float k) {
        return k * k * (3.0F - 2.0F * k);
    }
}

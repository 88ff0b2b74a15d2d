/*
 * Client-side effects for the Hulkbuster suit, started by numeric ids 80 to 87 that register maps
 * to handlers in HbFxClient. The effects are rail pods rising from the shoulders, module capsules
 * dropping onto the suit, ejected plating, a shield, shield hits, collapse dust, wall impacts and
 * shell slugs. Timed effects are Live objects in the shared LIVE list. onTick advances them once
 * per client tick and drops finished ones. onStage draws them after entities, and several also
 * register HbFxClient glow hooks that stop once the effect is marked gone. All ages and lifetimes
 * are counted in level game ticks via now().
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.deploy.HbRegion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client FX for the rail pods, module deploy/locking, plating ejection,
 * shield and impact effects. Reuses the {@link HbFxClient} particle helpers
 * and glow hooks.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbHardwareFxClient {

    private HbHardwareFxClient() {}

    public static final ResourceLocation PODS_TEX = MelmeLixMod.id("textures/entity/hulkbuster/r242_pods.png");

    /**
     * Maps each effect id to its handler. The ids only reach this class once this has run. In
     * every handler, a is the first position, b packs integer arguments in its components, and s
     * is a size.
     */
    static void register() {
        // Id 80: b.x is the suit's entity id and b.y is the pod lifetime in ticks.
        HbFxClient.register(80, (l, a, b, s) -> add(new Pods((int) b.x, (int) b.y)));
        // Id 81: b.x is the entity, b.y the lock tick, b.z the material kind, and a is the sky
        // point the capsule falls from.
        HbFxClient.register(81, (l, a, b, s) -> add(new Module((int) b.x, (int) b.y, (int) b.z, a)));
        HbFxClient.register(82, HbHardwareFxClient::eject);
        HbFxClient.register(83, HbHardwareFxClient::shield);
        HbFxClient.register(87, HbHardwareFxClient::shieldHit);
        // Id 84: b.x is the dust radius and b.y is in seconds, scaled by 20 to ticks and then
        // truncated. For example, b.y = 2.5 gives 50 ticks.
        HbFxClient.register(84, (l, a, b, s) -> add(new DustFill(a, b.x, (int) (b.y * 20))));
        HbFxClient.register(85, HbHardwareFxClient::wall);
        HbFxClient.register(86, HbHardwareFxClient::shell);
    }

    // ------------------------------------------------------------------ texture zones
    // Pod texture regions used by the box faces.

    private static final int[] Z_SIDE = {0, 0, 32, 32};
    /**
     * Each zone is passed to HbPodDraw.box together with the span 64. The four arrays cover the
     * four 32-wide quadrants of that span.
     */
    private static final int[] Z_LID = {32, 0, 32, 32};
    private static final int[] Z_TUBES = {0, 32, 32, 32};
    private static final int[] Z_MECH = {32, 32, 32, 32};

    // ------------------------------------------------------------------ colours

    private static final RandomSource RNG = RandomSource.create();
    /**
     * Centred random offset in [-0.5, 0.5), used to scatter positions and velocities.
     */
    private static double rnd() {
        return RNG.nextDouble() - 0.5;
    }

    private static final float[] BLUE = HbFxClient.BLUE;
    private static final float[] HOT = HbFxClient.HOT;
    private static final float[] ORANGE = HbFxClient.ORANGE;
    private static final float[] AMBER = {1.00f, 0.66f, 0.15f};
    private static final float[] SMOKE = {0.25f, 0.24f, 0.23f};
    private static final float[] STEAM = {0.86f, 0.88f, 0.90f};
    private static final float[] CYAN = {0.60f, 0.92f, 1.0f};
    /**
     * One animator instance shared by every module and plating draw through HbPodDraw.region.
     */
    private static final HulkbusterAnimator BIND = new HulkbusterAnimator();

    /**
     * Returns 0 with no level loaded, so effects created then get born = 0.
     */
    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * Fraction of the current tick, used to interpolate between ticks while drawing.
     */
    private static float partial() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Smoothstep of the clamped input, 3u² − 2u³. For example, u = 0.25 gives 0.15625 and u = 0.5
     * gives 0.5. Negative and above-one inputs give 0 and 1, which is what makes the fade windows
     * below work.
     */
    private static float smooth(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    // ------------------------------------------------------------------ live

    private abstract static class Live {
        /**
         * Entity id the effect follows, or -1 for effects that are not tied to an entity. e()
         * returns null for those.
         */
        final int entity;
        /**
         * Game tick at construction. Every age is measured from it.
         */
        final long born;
        /**
         * Last tick of the effect. cancel() and shield() can pull it earlier, and onTick also
         * drops the effect 20 ticks past it.
         */
        long until;
        /**
         * Set when the effect leaves LIVE, whether by eviction, tick end or logout. Glow hooks
         * check it so they stop drawing.
         */
        boolean gone;

        /**
         * Lifetime is clamped to at least one tick, so ticks = 0 gives until = born + 1.
         */
        Live(int entity, int ticks) {
            this.entity = entity;
            this.born = now();
            this.until = born + Math.max(1, ticks);
        }

        /**
         * Looks the entity up by id on every call, so an unloaded or removed entity yields null.
         * The entity-bound effects treat that as their end.
         */
        Entity e() {
            Minecraft mc = Minecraft.getInstance();
            return mc.level == null || entity < 0 ? null : mc.level.getEntity(entity);
        }

        /**
         * Effects that return false here are ignored by cancel().
         */
        boolean cancellable() {
            return true;
        }

        /**
         * Called once per client tick with the game time. Returning false removes the effect.
         */
        abstract boolean tick(ClientLevel level, long t);

        /**
         * age is the whole ticks since born plus the partial tick. The default draws nothing, for
         * effects that only use glow hooks.
         */
        void draw(PoseStack pose, MultiBufferSource buf, Vec3 cam, float age) {}
    }

    /**
     * Shared by onTick, onStage, cancel and shield(). onStage iterates over a copy.
     */
    private static final List<Live> LIVE = new ArrayList<>();

    /**
     * When more than 48 effects are live, the oldest (index 0) is evicted and marked gone before
     * appending. The list therefore never exceeds 49 entries.
     */
    private static void add(Live l) {
        if (LIVE.size() > 48) LIVE.remove(0).gone = true;
        LIVE.add(l);
    }

    /**
     * Shortens every cancellable effect of this entity so it ends within 3 ticks. Effects already
     * due to end sooner are left alone. Those whose tick ignores until still leave through
     * onTick's 20-tick grace.
     */
    static void cancel(int entity) {
        long t = now();
        for (Live l : LIVE) {
            if (l.entity == entity && l.cancellable() && l.until > t + 3) l.until = t + 3;
        }
    }

    /**
     * Walks backwards so removing index i does not skip the next entry. An effect goes if it is
     * marked gone, is more than 20 ticks past until, or its tick returns false. Paused games and a
     * missing level freeze all effects.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        long t = mc.level.getGameTime();
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            Live l = LIVE.get(i);
            if (l.gone || t > l.until + 20 || !l.tick(mc.level, t)) {
                l.gone = true;
                LIVE.remove(i);
            }
        }
    }

    /**
     * Marks every effect gone before clearing the list, so their glow hooks stop drawing once the
     * list is emptied.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        for (Live l : LIVE) l.gone = true;
        LIVE.clear();
    }

    /**
     * Draws only in the AFTER_ENTITIES stage and skips shader shadow passes. The batch is flushed
     * before FxPass.end, which runs in finally so the pass is closed even if a draw throws.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || LIVE.isEmpty()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ShaderCompat.shadowPass()) return;
        Vec3 cam = event.getCamera().getPosition();
        float pt = partial();
        long t = mc.level.getGameTime();
        PoseStack pose = FxPass.begin(event);
        try {
            var buf = FxPass.buffers();
            for (Live l : new ArrayList<>(LIVE)) {
                if (!l.gone) l.draw(pose, buf, cam, t - l.born + pt);
            }
            buf.endBatch();
        } finally {
            FxPass.end();
        }
    }

    /**
     * Packed light at a world point, or the full-bright value when no level is loaded.
     */
    private static int light(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0xF000F0
                : LevelRenderer.getLightColor(mc.level, BlockPos.containing(at));
    }

    /**
     * Prefers the pilot animation's body yaw when it is set (not NaN). Otherwise it uses the
     * interpolated body rotation for living entities, or the view yaw for other entities.
     */
    private static float yaw(Entity e, float pt) {
        var st = HulkbusterPilotClient.state(e);
        if (st != null && !Float.isNaN(st.anim.bodyYaw)) return st.anim.bodyYaw;
        return e instanceof LivingEntity le
                ? Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot)
                : e.getViewYRot(pt);
    }

    /**
     * Moves to the camera-relative point, then turns by 180 − yaw about the vertical. Later
     * offsets are then expressed in the suit's body frame.
     */
    private static void suitFrame(PoseStack pose, Vec3 at, Vec3 cam, float yaw) {
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
    }

    // ------------------------------------------------------------------ rail pods

    /** Rail pod reveal: the pods rise from the shoulders, the lids swing open,
     *  the mouths glow amber, with bursts of steam and sparks. */
    private static final class Pods extends Live {
        /**
         * Written by draw each frame and read by the mouths glow hook. The mouths therefore only
         * glow after a draw has set open to 0.5 or more.
         */
        float open;

        /**
         * Registers the mouth glow at construction. The hook keeps running while mouths returns
         * true.
         */
        Pods(int entity, int ticks) {
            super(entity, ticks);
            HbFxClient.glow((vc, m, c, a, em) -> mouths(vc, m, c, em));
        }

        /**
         * Ends when the entity is missing or dead. Steam and sparks fire from both shoulders (s =
         * −1 and 1) exactly at ages 6 and 12, unless low-performance mode is on.
         */
        @Override
        boolean tick(ClientLevel level, long t) {
            Entity e = e();
            if (e == null || !e.isAlive()) return false;
            float age = t - born;
            if ((age == 6 || age == 12) && !LowPerf.on()) {
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 at = HbMoveSetFxClient.suitPoint(e, 1f, -0.25, 4.2, 1.2 * s);
                    for (int i = 0; i < HbFxClient.count(at, 4f, 1); i++) {
                        HbFxClient.puff(level, at, new Vec3(rnd() * 0.05, 0.05 + RNG.nextDouble() * 0.04, rnd() * 0.05),
                                0.5f, 0.06f, 18 + RNG.nextInt(10), STEAM, 0.55f, -0.002f);
                    }
                    HbFxClient.spark(at, new Vec3(rnd() * 0.2, 0.2, rnd() * 0.2), 6, 0.03f,
                            HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.03f);
                }
            }
            return true;
        }

        @Override
        void draw(PoseStack pose, MultiBufferSource buf, Vec3 cam, float age) {
            Entity e = e();
            if (e == null) return;
            float life = until - born;
            float left = life - age;
            // rise ramps in from age 3 to 12 and fades out over the last 10 ticks. open opens from
            // age 11 to 17 and closes as left falls from 14 to 6. With a 40-tick life, the lids
            // close between ages 26 and 34 and the pods sink between 30 and 40.
            float rise = smooth((age - 3f) / 9f) * smooth(left / 10f);
            this.open = smooth((age - 11f) / 6f) * smooth((left - 6f) / 8f);
            // open has already been stored above, so the glow hook sees it even when nothing is
            // drawn.
            if (rise <= 0.01f) return;

            float pt = partial();
            // Pod coordinates assume a suit 4.5 tall, so they are scaled by the entity's real
            // height.
            float k = e.getBbHeight() / 4.5f;
            Vec3 base = e.getPosition(pt);
            int light = light(base.add(0, 4.0, 0));
            VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(PODS_TEX));
            pose.pushPose();
            suitFrame(pose, base, cam, yaw(e, pt));
            pose.scale(k, k, k);
            for (int s = -1; s <= 1; s += 2) {
                pose.pushPose();
                // Each pod sits 1.2 to its side, lifts by up to 0.5 as rise grows, and tilts
                // outward by up to 8 degrees.
                pose.translate(1.2f * s, 3.95f + 0.5f * rise, 0.22f);
                pose.mulPose(Axis.ZP.rotationDegrees(-8f * s * rise));
                PoseStack.Pose p = pose.last();
                // Half-width, height and half-depth of the pod body. The body hangs from y = 0
                // down to −h.
                float hw = 0.31f;
                float h = 0.42f;
                float hd = 0.39f;
                // Pod body, tube front and the mech extending underneath.
                HbPodDraw.box(vc, p, -hw, -h, -hd, hw, 0f, hd, Z_SIDE, 64, light, -1);
                // The tube panel is a thin slab just in front of the body's −Z face, inset 0.03 on
                // each edge.
                HbPodDraw.box(vc, p, -hw + 0.03f, -h + 0.03f, -hd - 0.02f, hw - 0.03f, -0.03f,
                        -hd + 0.01f, Z_TUBES, 64, light, -1);
                // The mechanism is narrower (70%) and extends below the body by 0.25 × rise.
                HbPodDraw.box(vc, p, -hw * 0.7f, -h - 0.25f * rise, -hd * 0.7f, hw * 0.7f, -h,
                        hd * 0.7f, Z_MECH, 64, light, -1);
                // The lid hinges open about its back edge.
                pose.pushPose();
                // Moves the pivot to the back edge z = +hd. The lid then spans from there forward
                // across the full depth, plus a 0.04 overhang, and swings up to 105 degrees when
                // open is 1.
                pose.translate(0, 0, hd);
                pose.mulPose(Axis.XP.rotationDegrees(-105f * open));
                HbPodDraw.box(vc, pose.last(), -hw - 0.03f, 0f, -2f * hd - 0.04f, hw + 0.03f, 0.07f,
                        0f, Z_LID, 64, light, -1);
                pose.popPose();
                pose.popPose();
            }
            pose.popPose();
        }

        /**
         * Returns false once the entity is gone or the effect ended, and true otherwise. Each
         * flare's pulse swings between 0.3 and 1.0 at 1.7 radians per tick.
         */
        private boolean mouths(VertexConsumer vc, Matrix4f m, Vec3 cam, boolean em) {
            Entity e = e();
            if (e == null || gone) return false;
            if (open < 0.5f) return true; // not open enough yet; keep the hook alive
            float pt = partial();
            float pulse = 0.65f + 0.35f * Mth.sin((now() + pt) * 1.7f);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 at = HbMoveSetFxClient.suitPoint(e, pt, 0.2, 4.2, 1.2 * s);
                HbFxClient.flare(vc, m, at.subtract(cam), 0.28f, AMBER, 0.55f * pulse, em);
            }
            return true;
        }
    }

    // ------------------------------------------------------------------ module deploy

    /** Material kind → HbRegion, or null. */
    private static HbRegion part(int kind) {
        // Kinds 10 and 11 both give TORSO_HEAD, and 12 to 16 give BACK, R_ARM, L_ARM, R_LEG and
        // L_LEG. Any other kind, such as 2, gives null, and callers handle those kinds separately.
        return switch (kind - 10) {
            case 0, 1 -> HbRegion.TORSO_HEAD;
            case 2 -> HbRegion.BACK;
            case 3 -> HbRegion.R_ARM;
            case 4 -> HbRegion.L_ARM;
            case 5 -> HbRegion.R_LEG;
            case 6 -> HbRegion.L_LEG;
            default -> null;
        };
    }

    /**
     * Tells the two TORSO_HEAD kinds apart for HbPodDraw.region: 10 gives 0b0010, 11 gives 0b0001,
     * and every other kind gives 0.
     */
    private static int partMask(int kind) {
        return kind == 10 ? 0b0010 : kind == 11 ? 0b0001 : 0;
    }

    /** World point of a region's slot on the suit. */
    private static Vec3 partPoint(Entity e, float pt, int kind) {
        // Kind 10 returns a fixed point at height 4.05 before r is read. Every other caller must
        // pass a kind with a region, or r.cz throws. Kind 11 uses its region's offsets but height
        // 3.1.
        HbRegion r = part(kind);
        if (kind == 10) return HbMoveSetFxClient.suitPoint(e, pt, 0.05, 4.05, 0);
        return HbMoveSetFxClient.suitPoint(e, pt, -r.cz, kind == 11 ? 3.1 : r.cy, r.cx);
    }

    /** Module deploy: a capsule falls from the sky point to a hover point
     *  above the suit, opens, and the module eases from there onto its lock
     *  point, with a flash when it locks at {@code lock}. */
    private static final class Module extends Live {
        /**
         * Material kind. Region kinds follow part(); kind 2 and the remaining kinds take the
         * dedicated branches.
         */
        final int kind;
        /**
         * World point the capsule starts falling from.
         */
        final Vec3 sky;
        /**
         * Age in ticks at which the module locks on, at least 10.
         */
        final int lock;
        /**
         * Makes the lock burst fire once, on the first tick at or after lock.
         */
        boolean flashed;

        /**
         * The capsule falls for lock - 8 ticks. The lifetime is set from the lock clamped to at
         * least 10, so it always lasts lock + 24.
         */
        Module(int entity, int lock, int kind, Vec3 sky) {
            // Example with lock = 20: the capsule falls during ages 0 to 12, the module eases in
            // from 14 to 20, the flash comes at 20, and the effect ends at 44. A lock of 4 behaves
            // like 10, so the fall lasts only 2 ticks.
            super(entity, Math.max(10, lock) + 24);
            this.kind = kind;
            this.sky = sky;
            this.lock = Math.max(10, lock);
        }

        /**
         * Stays cancellable, and its tick checks until, so cancel() ends it within 3 ticks.
         */
        @Override
        boolean cancellable() { return true; }

        /** Hover point above the suit where the capsule stops. */
        Vec3 hover(Entity e, float pt) {
            HbRegion r = part(kind);
            // Region kinds hover 7.0 plus 0.4 per kind above 10, so 10 is at 7.0 and 16 at 9.4,
            // sideways by 2.4 × the region's cx. Kind 2 hovers centred at 8.5, and any other kind
            // hovers 3.0 to the side.
            if (r != null) return HbMoveSetFxClient.suitPoint(e, pt, 1.0 - r.cz, 7.0 + 0.4 * (kind - 10), r.cx * 2.4);
            return HbMoveSetFxClient.suitPoint(e, pt, 1.2, 8.5, kind == 2 ? 0.0 : 3.0);
        }

        /** Where the module locks onto the suit. */
        Vec3 lockPoint(Entity e, float pt) {
            // Region kinds lock onto partPoint. Kind 2 locks 0.2 below hand point 5. Other kinds
            // lock 45% of the way from hand point 0 toward a point at height 3.6, side 1.4. Each
            // hand lookup has a fixed fallback when it returns null.
            if (part(kind) != null) return partPoint(e, pt, kind);
            if (kind == 2) {
                Vec3 b = HbHands.point(e, 5, pt);
                return b != null ? b.subtract(0, 0.2, 0) : HbMoveSetFxClient.suitPoint(e, pt, 0.3, 3.2, 0);
            }
            Vec3 f = HbHands.point(e, 0, pt);
            Vec3 s = HbMoveSetFxClient.suitPoint(e, pt, 0.2, 3.6, 1.4);
            return f == null ? HbMoveSetFxClient.suitPoint(e, pt, 1.0, 3.0, 1.6) : f.add(s.subtract(f).scale(0.45));
        }

        /** Capsule position: falls from the sky point to the hover point
         *  until {@code lock - 8}, then drifts upward. */
        Vec3 capsule(Entity e, float age, float pt) {
            // w = u²(1.6 − 0.6u) accelerates the fall. u = 0.5 gives 0.325 and u = 1 gives 1.
            // After landing, the capsule rises by 0.025 × (ticks since)², for example 0.4 after 4
            // ticks.
            float fall = lock - 8f;
            if (age < fall) {
                float u = age / fall;
                float w = u * u * (1.6f - 0.6f * u);
                return sky.add(hover(e, pt).subtract(sky).scale(Math.min(1f, w)));
            }
            return hover(e, pt).add(0, (age - fall) * 0.25 * (age - fall) * 0.10, 0);
        }

        /** Module position: rides with the capsule, then eases from the hover
         *  point onto the lock point over the last 6 ticks. */
        Vec3 module(Entity e, float age, float pt) {
            // Before lock − 6 the module rides the capsule. From then on it eases from the hover
            // point with w = u³, so u = 0.5 has only covered 12.5% of the way.
            float start = lock - 6f;
            if (age < start) return capsule(e, age, pt);
            float u = Mth.clamp((age - start) / 6f, 0f, 1f);
            float w = u * u * u;
            Vec3 h = hover(e, pt);
            // Ease-in: slow at first, snapping home at the end.
            return h.add(lockPoint(e, pt).subtract(h).scale(w));
        }

        /**
         * Ends only when the entity is missing, not when it dies. The trail runs during the fall,
         * a burst fires exactly at lock − 8, and the lock burst and shake fire once at lock.
         */
        @Override
        boolean tick(ClientLevel level, long t) {
            Entity e = e();
            if (e == null) return false;
            float age = t - born;
            // Smoke and sparks trail the falling capsule.
            if (age < lock - 8 && !LowPerf.on()) {
                Vec3 c = capsule(e, age, 1f);
                for (int i = 0; i < HbFxClient.count(c, 3f, 1); i++) {
                    HbFxClient.puff(level, c.add(rnd() * 0.4, 0.6 + rnd() * 0.4, rnd() * 0.4),
                            new Vec3(rnd() * 0.04, 0.02, rnd() * 0.04), 0.9f, 0.05f, 24 + RNG.nextInt(12),
                            SMOKE, 0.6f, 0f);
                }
                HbFxClient.spark(c.add(0, 0.8, 0), new Vec3(rnd() * 0.2, 0.3, rnd() * 0.2), 8, 0.05f,
                        HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0f);
            }
            if (age == lock - 8) { // the capsule reaches the hover point
                Vec3 c = hover(e, 1f);
                HbFxClient.flash(c, CYAN, 2f, 6);
                for (int i = 0; i < HbFxClient.count(c, 10f, 3); i++) {
                    HbFxClient.spark(c, new Vec3(rnd(), rnd(), rnd()).normalize().scale(0.30),
                            8 + RNG.nextInt(6), 0.04f, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.02f);
                }
            }
            if (age >= lock && !flashed) {
                flashed = true; // the module locks on
                Vec3 at = lockPoint(e, 1f);
                HbFxClient.flash(at, CYAN, 2.4f, 6);
                HbFxClient.flash(at, HOT, 1.2f, 4);
                for (int i = 0; i < HbFxClient.count(at, 18f, 4); i++) {
                    HbFxClient.spark(at,
                            new Vec3(rnd(), rnd() + 0.3, rnd()).normalize().scale(0.25 + RNG.nextDouble() * 0.25),
                            6 + RNG.nextInt(8), 0.035f, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.04f);
                }
                for (int i = 0; i < HbFxClient.count(at, 5f, 1); i++) {
                    HbFxClient.puff(level, at, new Vec3(rnd() * 0.08, 0.05, rnd() * 0.08), 0.6f, 0.06f, 20,
                            STEAM, 0.6f, -0.002f);
                }
                HbFxClient.shake(at, 0.25f, 10, 5);
            }
            // Ends 24 ticks after the clamped lock, or earlier when until is cut short.
            return age < lock + 24 && t < until;
        }

        @Override
        void draw(PoseStack pose, MultiBufferSource buf, Vec3 cam, float age) {
            Entity e = e();
            if (e == null) return;
            float pt = partial();
            float yaw = yaw(e, pt);
            float fall = lock - 8f;
            // The capsule: closed during the fall, opening at the hover
            // point, then shrinking away.
            float open = smooth((age - fall)  / 3f);
            float grow = age < fall + 4 ? 1f : 1f - smooth((age - fall - 4) / 12f);
            if (grow > 0.02f) {
                Vec3 c = capsule(e, age, pt);
                pose.pushPose();
                suitFrame(pose, c, cam, yaw + 20f);
                HbRegion r = part(kind) != null ? part(kind)
                        : (kind == 2 ? HbRegion.TORSO_HEAD : HbRegion.R_ARM);
                HbPodDraw.shell(pose, buf, light(c), 0, 0, 0, r.sx, r.sy, r.sz,
                        open, grow, true, age < fall ? 1f : 0.3f * (1f - open));
                pose.popPose();
            }
            // The module itself, from the hover point until it locks.
            if (age >= fall && age < lock) {
                Vec3 m = module(e, age, pt);
                HbRegion pr = part(kind);
                HbRegion r = pr != null ? pr : (kind == 2 ? HbRegion.TORSO_HEAD : HbRegion.R_ARM);
                pose.pushPose();
                suitFrame(pose, m, cam, yaw);
                // Pitch levels out as it approaches the lock point.
                float u = Mth.clamp((age - (lock - 6f)) / 6f, 0f, 1f);
                pose.mulPose(Axis.XP.rotationDegrees(kind == 2 ? 0f : (pr != null ? -40f * (1f - u) : -70f * (1f - u))));
                float sc = kind == 2 ? 1.06f : (pr != null ? 1.03f : 1f);
                pose.scale(sc, sc, sc);
                // Shifts by minus the region centre so the part, modelled at its suit position,
                // lands on m. Kind 10 is shifted further by cy − 4.05, matching partPoint's fixed
                // height of 4.05.
                if (kind == 10) pose.translate(0, r.cy - 4.05f, 0);
                pose.translate(-r.cx, -r.cy, -r.cz);
                // The mask is partMask for region kinds, 1 for kind 2, and 0 otherwise.
                HbPodDraw.region(pose, buf, light(m), BIND, r, pr != null ? partMask(kind) : (kind == 2 ? 1 : 0), true);
                pose.popPose();
            }
        }
    }

    // ------------------------------------------------------------------ eject

    private static void eject(ClientLevel level, Vec3 at, Vec3 b, float size) {
        // b.x is the suit's entity id and b.y the kind. A missing entity gives yaw 0. The Plating
        // is not bound to the entity, so it survives the entity's removal and cancel().
        Entity e = level.getEntity((int) b.x);
        float yaw = e == null ? 0f : yaw(e, 1);
        int kind = (int) b.y;
        add(new Plating(at, yaw, kind));
        HbFxClient.flash(at, ORANGE, 1.8f, 5);
        for (int i = 0; i < HbFxClient.count(at, 12f, 3); i++) {
            HbFxClient.spark(at, new Vec3(rnd(), rnd() + 0.3, rnd()).normalize().scale(0.30 + RNG.nextDouble() * 0.3),
                    6 + RNG.nextInt(8), 0.04f, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.04f);
        }
        for (int i = 0; i < HbFxClient.count(at, 6f, 2); i++) {
            HbFxClient.puff(level, at.add(rnd() * 0.5, rnd() * 0.5, rnd() * 0.5),
                    new Vec3(rnd() * 0.1, 0.04, rnd() * 0.1), 0.8f, 0.06f, 30 + RNG.nextInt(14),
                    SMOKE, 0.75f, 0.002f);
        }
    }

    /** Ejected plating: arcs outward away from the suit, tumbling and
     *  trailing smoke; settles on the ground and sinks into it. 3s. */
    private static final class Plating extends Live {
        final int kind;
        final float yaw;
        final float spinX, spinZ;
        Vec3 pos, prev, vel;
        float rot;
        /**
         * −1 while airborne. Once the plating rests, this holds the age at which it came to rest.
         */
        float settledAt = -1;

        Plating(Vec3 at, float yaw, int kind) {
            // 60 ticks, matching the age < 60 test in tick.
            super(-1, 60);
            this.kind = kind;
            this.yaw = yaw;
            this.prev = at;
            this.pos = at;
            // From yaw in degrees. At yaw 0, right is (−1, 0, 0) and fwd is (0, 0, 1).
            float r = yaw * Mth.DEG_TO_RAD;
            // Fly away from the suit: sideways and/or forward.
            Vec3 right = new Vec3(-Mth.cos(r), 0, -Mth.sin(r));
            Vec3 fwd = new Vec3(-Mth.sin(r), 0, Mth.cos(r));
            HbRegion pr = part(kind);
            // Region kinds fly 0.28 toward the sign of their cx, with no sideways push when cx is
            // 0. Kind 12 also goes 0.25 back, and kinds 10 and 11 go 0.22 forward. Kind 2 flies
            // 0.25 forward and any other kind 0.30 right, and every kind gets 0.32 upward.
            Vec3 out = pr != null
                    ? right.scale(0.28 * Math.signum(pr.cx)).add(fwd.scale(kind == 12 ? -0.25 : (kind == 10 || kind == 11 ? 0.22 : 0)))
                    : (kind == 2 ? fwd.scale(0.25) : right.scale(0.30));
            this.vel = out.add(0, 0.32, 0);
            // Tumble rates in degrees per tumble step: spinX between 9 and 17, spinZ between −7
            // and 7.
            this.spinX = 9f + RNG.nextFloat() * 8f;
            this.spinZ = (RNG.nextFloat() - 0.5f) * 14f;
        }

        @Override
        boolean cancellable() { return false; }

        /**
         * prev is saved first so draw can interpolate. Once settled, pos stops changing and prev
         * catches up, so the plating stays put.
         */
        @Override
        boolean tick(ClientLevel level, long t) {
            prev = pos;
            float age = t - born;
            if (settledAt < 0) {
                // Gravity of 0.06 is added before the 2% drag, so the first tick turns vel.y from
                // 0.32 to 0.255.
                vel = vel.add(0, -0.06, 0).scale(0.98);
                pos = pos.add(vel);
                rot += 1f;
                // Ground is searched from 0.5 above the plate. NaN means no ground was found, and
                // the plate keeps falling.
                double gy = HbFxClient.groundY(level, pos.x, pos.y + 0.5, pos.z);
                if (!Double.isNaN(gy) && pos.y < gy + 0.25) {
                    pos = new Vec3(pos.x, gy + 0.25, pos.z);
                    // Falling faster than 0.2 per tick bounces back at 30% vertical and 40%
                    // horizontal speed. For example, vel.y = −0.5 becomes +0.15. A slower landing
                    // settles.
                    if (vel.y < -0.2) { // hard landing: bounce and kick up debris
                        vel = new Vec3(vel.x * 0.4, -vel.y * 0.3, vel.z * 0.4);
                        BlockState s = HbFxClient.groundBlock(level, pos.x, pos.y, pos.z);
                        for (int i = 0; i < HbFxClient.count(pos, 4f, 1); i++) {
                            HbFxClient.debris(level, s, pos, new Vec3(rnd() * 0.3, 0.2, rnd() * 0.3));
                        }
                    } else {
                        settledAt = age;
                    }
                }
            }
            // Smoke every third tick, including after settling.
            if ((int) age % 3 == 0 && !LowPerf.on()) {
                HbFxClient.puff(level, pos.add(rnd() * 0.3, 0.2, rnd() * 0.3), new Vec3(0, 0.04, 0),
                        0.5f, 0.05f, 26, SMOKE, 0.5f, -0.001f);
            }
            return age < 60;
        }

        @Override
        void draw(PoseStack pose, MultiBufferSource buf, Vec3 cam, float age) {
            float pt = partial();
            Vec3 at = prev.add(pos.subtract(prev).scale(pt));
            // Sinking starts 25 ticks after settling and takes 15 ticks. A plate settled at age 15
            // sinks from age 40 to 55, before the 60-tick end.
            float sink = settledAt < 0 ? 0f : smooth((age - settledAt - 25f) / 15f);
            HbRegion pr = part(kind);
            // Base scale is 0.55 for kind 2, 0.60 for region kinds and 0.75 otherwise, reduced as
            // it sinks, with drawing skipped at or below 0.02.
            float sc = (kind == 2 ? 0.55f : (pr != null ? 0.60f : 0.75f)) * (1f - sink);
            if (sc <= 0.02f) return;
            HbRegion r = pr != null ? pr : (kind == 2 ? HbRegion.BACK : HbRegion.R_ARM);
            // Tumble keeps interpolating while airborne and freezes at rest.
            float tumble = settledAt < 0 ? rot + pt : rot;
            pose.pushPose();
            suitFrame(pose, at.subtract(0, 0.3 * sink, 0), cam, yaw);
            pose.mulPose(Axis.XP.rotationDegrees(tumble * spinX));
            pose.mulPose(Axis.ZP.rotationDegrees(tumble * spinZ));
            pose.scale(sc, sc, sc);
            if (kind == 10) pose.translate(0, r.cy - 4.05f, 0);
            pose.translate(-r.cx, -r.cy, -r.cz);
            HbPodDraw.region(pose, buf, light(at), BIND, r, pr != null ? partMask(kind) : 0, false);
            pose.popPose();
        }
    }

    // ------------------------------------------------------------------ shield / impacts

    private static void shield(ClientLevel level, Vec3 a, Vec3 b, float size) {
        // Any earlier shield on this entity is cut to end within 3 ticks, even though Shield
        // ignores cancel(). A positive b.y then starts a fresh shield lasting b.y ticks, and zero
        // or less flashes 2.4 above a instead.
        int id = (int) b.x;
        for (Live l : LIVE) {
            if (l instanceof Shield && l.entity == id) l.until = Math.min(l.until, now() + 3);
        }
        if (b.y > 0) {
            add(new Shield(id, (int) b.y));
        } else {
            HbFxClient.flash(a.add(0, 2.4, 0), CYAN, 3f, 6);
        }
    }

    /** The shield: a ring of faint cyan glints around the suit and a slow
     *  drizzle of cyan motes. b.y = duration in ticks; zero or less ends the
     *  shield with a flash. */
    private static final class Shield extends Live {
        /**
         * Registers the glint hook once at construction.
         */
        Shield(int entity, int ticks) {
            super(entity, ticks);
            HbFxClient.glow((vc, m, cam, age, em) -> glint(vc, m, cam, em));
        }

        @Override
        boolean cancellable() { return false; }

        @Override
        boolean tick(ClientLevel level, long t) {
            Entity e = e();
            if (e == null || !e.isAlive()) return false;
            // From age 299 on, every 300 ticks, a further glint hook is registered for this same
            // effect.
            if ((t - born) % 300 == 299) {   // re-register the glow hook
                HbFxClient.glow((vc, m, cam, age, em) -> glint(vc, m, cam, em));
            }
            // Keyed to game time, not age, so motes appear on every seventh world tick at random
            // points around the suit.
            if (t % 7 == 0 && !LowPerf.on()) { // slow shield motes
                Vec3 at = HbMoveSetFxClient.suitPoint(e, 1f, rnd() * 1.6, 1.0 + RNG.nextDouble() * 3.4, rnd() * 2.6);
                HbFxClient.spark(at, new Vec3(0, 0.02, 0), 6, 0.025f, CYAN, BLUE, 0f);
            }
            // Also ends early through shield() or when the entity dies.
            return t < until;
        }

        /**
         * Fades in over 6 ticks and out over the last 10 before until. Six glints sit 60 degrees
         * apart on a 1.3 by 1.5 ellipse, turning 0.05 radians per tick and bobbing around height
         * 2.4 ± 0.9. Alpha ranges 0.02 to 0.18 times fade.
         */
        boolean glint(VertexConsumer vc, Matrix4f m, Vec3 cam, boolean em) {
            Entity e = e();
            if (gone || e == null) return false;
            float pt = partial();
            float age = now() - born + pt;
            float fade = smooth(age / 6f) * smooth((until - now() - pt) / 10f);
            for (int i = 0; i < 6; i++) {
                double ang = i * Math.PI / 3 + age * 0.05;
                Vec3 at = HbMoveSetFxClient.suitPoint(e, pt, Math.cos(ang) * 1.3,
                        2.4 + 0.9 * Math.sin(age * 0.11 + i), Math.sin(ang) * 1.5);
                float a = (0.10f + 0.08f * Mth.sin(age * 0.3f + i * 1.7f)) * fade;
                HbFxClient.flare(vc, m, at.subtract(cam), 0.9f, CYAN, a, em);
            }
            return true;
        }
    }

    private static void shieldHit(ClientLevel level, Vec3 a, Vec3 b, float size) {
        // size scales flash radius, spark budget and speed. size = 1 gives radius 2.8, a base
        // count of 16 and speed 0.4.
        HbFxClient.flash(a, CYAN, 1.2f + 1.6f * size, 5);
        for (int i = 0; i < HbFxClient.count(a, 6f + 10f * size, 2); i++) {
            HbFxClient.spark(a, new Vec3(rnd(), rnd(), rnd()).normalize().scale(0.2 + 0.2 * size),
                    5 + RNG.nextInt(5), 0.03f, CYAN, BLUE, 0.02f);
        }
    }

    /** Collapse dust: dust columns across the whole radius for a few
     *  seconds. b.x = radius, b.y = seconds. */
    private static final class DustFill extends Live {
        final Vec3 at;
        final double r;
        final float[] colour;
        /**
         * Ground block sampled once at construction. It may be null, which disables debris.
         */
        final BlockState block;

        DustFill(Vec3 at, double r, int ticks) {
            super(-1, ticks);
            this.at = at;
            this.r = r;
            Minecraft mc = Minecraft.getInstance();
            this.block = mc.level == null ? null : HbFxClient.groundBlock(mc.level, at.x, at.y + 0.5, at.z);
            // Falls back to SMOKE when there is no level or no ground block.
            this.colour = mc.level == null || block == null ? SMOKE
                    : HbFxClient.dustColour(mc.level, block, BlockPos.containing(at));
        }

        @Override
        boolean cancellable() { return false; }

        @Override
        boolean tick(ClientLevel level, long t) {
            float age = t - born;
            float life = until - born;
            // k falls linearly from 1 to 0 over the lifetime. The effect ends at the first tick
            // where age reaches life.
            float k = 1f - age / life;
            if (k <= 0) return false;
            // The first 6 ticks are a burst: base count 14 × k with at least 2, low columns, and
            // outward speed 0.1. After that the base is 3 × k with no minimum, taller columns, and
            // speed 0.015.
            int n = HbFxClient.count(at, (age < 6 ? 14f : 3f) * k, age < 6 ? 2 : 0);
            for (int i = 0; i < n; i++) {
                double ang = RNG.nextDouble() * Math.PI * 2;
                // The square root spreads points evenly over the disc's area rather than bunching
                // them at the centre.
                double d = Math.sqrt(RNG.nextDouble()) * r;
                Vec3 p = at.add(Math.cos(ang) * d, 0.3 + RNG.nextDouble() * (age < 6 ? 1.5 : 3.5),
                        Math.sin(ang) * d);
                Vec3 v = new Vec3(Math.cos(ang) * 0.05 * (age < 6 ? 2 : 0.3), 0.01,
                        Math.sin(ang) * 0.05 * (age < 6 ? 2 : 0.3));
                HbFxClient.puff(level, p, v, 2.2f + RNG.nextFloat() * 1.5f, 0.03f,
                        60 + RNG.nextInt(40), colour, 0.45f, 0f);
            }
            // Embers come every other tick across a square of ±0.7 × r, and debris is added for
            // the first 30 ticks.
            if (!LowPerf.on() && (int) age % 2 == 0) {
                // Falling embers, plus debris kicked up early on.
                Vec3 p = at.add(rnd() * r * 1.4, 3.0 + RNG.nextDouble() * 3.0, rnd() * r * 1.4);
                HbFxClient.spark(p, new Vec3(rnd() * 0.05, -0.04, rnd() * 0.05),
                        20 + RNG.nextInt(20), 0.03f, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.004f);
                if (block != null && age < 30) {
                    HbFxClient.debris(level, block, at.add(rnd() * r, 0.3, rnd() * r),
                            new Vec3(rnd() * 0.2, 0.25 + RNG.nextDouble() * 0.2, rnd() * 0.2));
                }
            }
            return true;
        }
    }

    private static void wall(ClientLevel level, Vec3 a, Vec3 n, float size) {
        // A near-zero normal defaults to +Z so the basis and offsets stay defined.
        Vec3 normal = n.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : n.normalize();
        // Samples the block 0.6 behind the surface along the normal for debris and dust colour. If
        // that block is air, the ground block is used instead.
        BlockPos behind = BlockPos.containing(a.subtract(normal.scale(0.6)));
        BlockState s = level.getBlockState(behind);
        if (s.isAir()) s = HbFxClient.groundBlock(level, a.x, a.y, a.z);
        float[] dust = HbFxClient.dustColour(level, s, behind);
        HbFxClient.flash(a, ORANGE, 2.2f * size, 6);
        HbFxClient.flash(a, HOT, 1.0f * size, 4);
        // Every count, flash and shake scales with size. Debris leaves along the normal at 0.2 to
        // 0.55, plus scatter.
        for (int i = 0; i < HbFxClient.count(a, 16f * size, 4); i++) {
            Vec3 v = normal.scale(0.2 + RNG.nextDouble() * 0.35).add(rnd() * 0.5, rnd() * 0.4 + 0.15, rnd() * 0.5);
            HbFxClient.debris(level, s, a.add(rnd() * 1.2, rnd() * 1.5, rnd() * 1.2), v);
        }
        for (int i = 0; i < HbFxClient.count(a, 10f * size, 3); i++) {
            Vec3 p = a.add(rnd() * 1.6, rnd() * 2.0, rnd() * 1.6);
            HbFxClient.puff(level, p, normal.scale(0.08).add(rnd() * 0.05, -0.01, rnd() * 0.05),
                    1.4f, 0.05f, 40 + RNG.nextInt(20), dust, 0.75f, 0.002f);
        }
        for (int i = 0; i < HbFxClient.count(a, 14f * size, 3); i++) {
            HbFxClient.spark(a, normal.scale(0.30).add(rnd() * 0.5, rnd() * 0.5, rnd() * 0.5),
                    6 + RNG.nextInt(6), 0.04f, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.04f);
        }
        add(new WallCracks(a, normal, size));
        HbFxClient.shake(a, 0.5f * size, 24, 10);
    }

    /** Glowing fracture rays on the wall face, radiating from the impact
     *  point as jagged arms drawn as thin glow quads; they cool from hot to
     *  dark red and fade out. The jitter is baked at spawn. */
    private static final class WallCracks extends Live {
        /**
         * Offset 0.03 outward along the normal.
         */
        final Vec3 at;
        final Vec3 u, v; // face-plane basis
        /**
         * Arm segments in (u, v) plane units: start, end, and a width scale.
         */
        final float[][] segs; // x0,y0,x1,y1,widthScale (plane coords)

        WallCracks(Vec3 at, Vec3 normal, float size) {
            super(-1, 70);
            this.at = at.add(normal.scale(0.03)); // a hair off the face
            // Picks a helper axis that is not nearly parallel to the normal, so the cross products
            // stay non-zero.
            Vec3 up = Math.abs(normal.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            this.u = normal.cross(up).normalize();
            this.v = u.cross(normal).normalize();

            List<float[]> out = new ArrayList<>();
            // There are 7 to 10 arms, evenly spaced with ±0.25 radians of jitter. Each is (1.2 to
            // 2.6) × size long, split into 4 segments that each turn by up to ±0.3 radians, with
            // width scales 1, 0.75, 0.5 and 0.25.
            int arms = 7 + RNG.nextInt(4);
            for (int i = 0; i < arms; i++) {
                double ang = i * Math.PI * 2 / arms + rnd() * 0.5;
                float x = 0, y = 0, len = (1.2f + RNG.nextFloat() * 1.4f) * size;
                int steps = 4;
                for (int s = 0; s < steps; s++) {
                    ang += rnd() * 0.6; // jagged wander
                    float nx = x + (float) Math.cos(ang) * len / steps;
                    float ny = y + (float) Math.sin(ang) * len / steps;
                    float wscale = 1f - s / (float) steps; // tapers out
                    out.add(new float[]{x, y, nx, ny, wscale});
                    x = nx;
                    y = ny;
                }
            }
            this.segs = out.toArray(new float[0][]);
            HbFxClient.glow((vc, m, cam, age, em) -> drawCracks(vc, m, cam, em));
        }

        @Override
        boolean cancellable() { return false; }

        @Override
        boolean tick(ClientLevel level, long t) {
            // Ends at 70 ticks. The glow hook carries on separately until its own cut-off.
            return t < until;
        }

        boolean drawCracks(VertexConsumer vc, Matrix4f m, Vec3 cam, boolean em) {
            if (gone) return false;
            float age = now() - born + partial();
            // Quick fade-in, then a 30-tick fade-out at the end.
            float a = Mth.clamp(age * 0.5f, 0f, 1f) * Mth.clamp((until - born - age) / 30f, 0f, 1f);
            // While invisible, the hook is kept only until 2 ticks past the 70-tick life. This
            // also covers the first instant, when age is below 0.02.
            if (a <= 0.01f) return age < until - born + 2;
            // Colour cools from hot over the first 30 ticks.
            float heat = Mth.clamp(1f - age / 30f, 0f, 1f);
            // Goes from (1, 0.85, 0.7) at impact to (1, 0.45, 0.2) after 30 ticks.
            float[] c = {1f, 0.45f + 0.40f * heat, 0.20f + 0.50f * heat};
            Vec3 n = u.cross(v);
            for (float[] s : segs) {
                Vec3 p0 = at.add(u.scale(s[0])).add(v.scale(s[1])).subtract(cam);
                Vec3 p1 = at.add(u.scale(s[2])).add(v.scale(s[3])).subtract(cam);
                // Widen each segment within the face plane.
                Vec3 d = p1.subtract(p0);
                // The segment crossed with the face normal lies in the face and is perpendicular
                // to the segment. Degenerate segments are skipped.
                Vec3 side = d.cross(n);
                if (side.lengthSqr() < 1e-10) continue;
                // Half-width is 0.035 × scale + 0.010, so 0.045 for the first segment and 0.01875
                // for the last.
                side = side.normalize().scale(0.035 * s[4] + 0.010);
                // Alpha is dimmed as the cracks cool and toward the arm tips.
                float al = a * (0.35f + 0.65f * heat) * s[4];
                HbFxClient.quad4(vc, m,
                        (float) (p0.x - side.x), (float) (p0.y - side.y), (float) (p0.z - side.z),
                        (float) (p1.x - side.x), (float) (p1.y - side.y), (float) (p1.z - side.z),
                        (float) (p1.x + side.x), (float) (p1.y + side.y), (float) (p1.z + side.z),
                        (float) (p0.x + side.x), (float) (p0.y + side.y), (float) (p0.z + side.z),
                        c, al, al, al, al, em);
            }
            return true;
        }
    }

    private static void shell(ClientLevel level, Vec3 a, Vec3 b, float size) {
        // a is the muzzle, b the target, and size scales the slug's beams and flare.
        add(new Shell(a, b, size));
        HbFxClient.flash(a, CYAN, 2f, 5);
        HbFxClient.flash(a, HOT, 1f, 3);
        HbFxClient.shake(a, 0.3f, 16, 6);
    }

    /** Shell slug travelling from a to b at 3.2 blocks per tick, drawn as a
     *  glowing beam with a smoke trail; it lives two ticks past arrival. */
    private static final class Shell extends Live {
        final Vec3 a, b;
        final float size;
        final float travel;

        Shell(Vec3 a, Vec3 b, float size) {
            // Example: a distance of 16 gives ceil(5) + 2 = 7 ticks and travel 5. A distance of 1
            // gives travel 1 after clamping and 3 ticks.
            super(-1, (int) Math.ceil(a.distanceTo(b) / 3.2) + 2);
            this.a = a;
            this.b = b;
            this.size = size;
            this.travel = Math.max(1f, (float) (a.distanceTo(b) / 3.2));
            HbFxClient.glow((vc, m, cam, age, em) -> slug(vc, m, cam, em));
        }

        Vec3 at(float age) {
            // Clamped at both ends, so the tail stays at a near launch and the head stays at b
            // after arrival.
            return a.add(b.subtract(a).scale(Mth.clamp(age / travel, 0f, 1f)));
        }

        @Override
        boolean tick(ClientLevel level, long t) {
            float age = t - born;
            Vec3 p = at(age);
            // Smoke is laid only while the slug is travelling.
            if (age <= travel) {
                for (int i = 0; i < HbFxClient.count(p, 3f, 1); i++) { // smoke-trail puffs
                    HbFxClient.puff(level, p.add(rnd() * 0.3, rnd() * 0.3, rnd() * 0.3), Vec3.ZERO,
                            0.6f, 0.05f, 16, SMOKE, 0.4f, 0f);
                }
            }
            return age <= travel + 2;
        }

        /**
         * Stops half a tick after arrival. The tail trails 1.5 ticks behind, which is 4.8 blocks
         * at full speed. A wide blue beam and a thin hot core run over it, with a flare at the
         * head.
         */
        boolean slug(VertexConsumer vc, Matrix4f m, Vec3 cam, boolean em) {
            if (gone) return false;
            float age = now() - born + partial();
            if (age > travel + 0.5f) return false;
            Vec3 p = at(age);
            Vec3 tail = at(age - 1.5f);
            HbFxClient.beam(vc, m, tail.subtract(cam), p.subtract(cam), 0.45f * size, BLUE, 0.6f, em);
            HbFxClient.beam(vc, m, tail.subtract(cam), p.subtract(cam), 0.18f * size, HOT, 0.9f, em);
            HbFxClient.flare(vc, m, p.subtract(cam), 0.7f * size, CYAN, 0.9f, em);
            return true;
        }
    }
}

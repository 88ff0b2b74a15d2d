package com.melmelix.mystic.cloak.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.fab.client.SuitHides;
import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.cloak.CloakConfig;
import com.melmelix.mystic.cloak.CloakFlight;
import com.melmelix.mystic.cloak.CloakSentry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Tracks the cloak state of nearby wearers, steps their cloth simulation each client tick
 *  and draws the cloak, its glowing hem rim and trail sparks. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class CloakRenderer {

    static final ResourceLocation TEX =
            MelmeLixMod.id("textures/mystic/cloak/cloak_of_levitation.png");

    /** per-entity cloak animation and cloth state, and per-entity trail sparks */
    private static final Map<Integer, CloakAnim> WORN = new HashMap<>();
    private static final Map<Integer, List<float[]>> SPARKS = new HashMap<>();

    private CloakRenderer() {
    }

    static CloakAnim anim(Entity e) {
        return e == null ? null : WORN.get(e.getId());
    }

    static void react(int entity, int kind, long seed) {
        CloakAnim a = WORN.get(entity);
        if (a != null) {
            a.react(kind, seed);
        }
    }

    static void state(int entity, int mode, int flags) {
        CloakAnim a = WORN.get(entity);
        if (a != null) {
            a.state(mode, flags);
        }
    }

    static void clear() {
        WORN.clear();
        SPARKS.clear();
    }

    /** steps the animation and cloth of every wearer within 96 blocks of the camera; a
     *  detached cloak only rests. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Set<Integer> seen = new HashSet<>();
        for (Player p : mc.level.players()) {
            if (!Mystic.cloak(p) || p.position().distanceToSqr(cam) > 96 * 96) {
                continue;
            }
            seen.add(p.getId());
            CloakAnim a = WORN.computeIfAbsent(p.getId(), id -> new CloakAnim(p));
            if (CloakSentry.detached(p)) {
                a.rest(p);
                SPARKS.remove(p.getId());
                continue;
            }
            int mode = CloakFlight.mode(p);
            Vec3 v = p == mc.player && mode != 0 ? CloakControl.velocity()
                    : new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
            a.tick(p, mode, v);
            a.blockO = a.block;
            // the block pose is the smooth-stepped value of a linear ramp that rises faster
            // than it falls
            boolean up = CloakBlockClient.raised(p);
            // Ramp rises 0.25 per tick (4 ticks to full) and falls 0.17 (about 6 ticks);
            // smoothstep 3t²-2t³ eases both ends, e.g. ramp 0.5 gives 0.5 and 0.25 gives about
            // 0.156.
            a.blockRamp = Math.max(0f, Math.min(1f,
                    a.blockRamp + (up ? 1f / 4f : -0.17f)));
            a.block = a.blockRamp * a.blockRamp * (3f - 2f * a.blockRamp);
            // keep the cloth simulating for 30 ticks after the block pose is gone
            a.blockSim = a.block > 0f ? 30 : Math.max(0, a.blockSim - 1);
            // other players blocking turn their body to their head direction
            if (up && p != mc.player) {
                p.setYBodyRot(p.getYHeadRot());
            }
            // own first-person view: clear the limb rotations and pose the left arm for the block
            if (p == mc.player && mc.options.getCameraType().isFirstPerson()) {
                // Indices 1..5 are arms, head and legs in record order; index 0, the body, keeps
                // its rotation.
                for (int k = 1; k < 6; k++) {
                    a.parts[k][3] = a.parts[k][4] = a.parts[k][5] = 0f;
                }
                float[] arm = CloakWrap.blockArm(a.block);
                a.parts[2][3] = arm[0];
                a.parts[2][4] = arm[1];
                a.parts[2][5] = arm[2];
            }
            // frame first, then anchors measured in that same frame
            CloakBody cb = body(p, a, 1f);
            // The frame must be computed before anchors and colliders, since both are expressed in
            // it.
            float s = frame(CloakPose.bodyToOrigin(p, 1f, a.parts[0]), a.frame);
            float[] sa = anchors(cb, a.frame);
            cb.colliders(a.frame);
            float[] axes = axes(a.frame);
            shieldGoals(a, cb);
            // low-perf wearers skip the cloth integration unless the block pose still needs it
            boolean low = LowPerf.on() && a.blockSim <= 0;
            // The cloth only integrates when the shown step conditions hold: sim ready, not
            // low-perf, per-tick speed at most 4 blocks (16 squared) and the body scale unchanged
            // within a small relative tolerance; otherwise the else branch snaps it.
            if (a.sim.ready && !low && !(v.lengthSqr() > 16.0)
                    && !(Math.abs(s - a.scale) > 1e-4f * s + 1e-6f)) {
                // velocity is passed in body-scale units
                a.sim.step(sa, cb,
                        (float) v.x / s, (float) v.y / s, (float) v.z / s, axes,
                        p.onGround() ? 0f : Float.NaN, a.drive,
                        LowPerf.on() ? 2 : CloakConfig.clothSubsteps(),
                        (float) CloakConfig.clothGravity(),
                        (float) CloakConfig.clothDrag());
            } else {
                // too fast a move or a changed scale: snap the cloth to the anchors instead
                a.sim.reset(sa, axes, cb);
            }
            a.scale = s;
            sparks(p, a, v);
        }
        // Entries for wearers out of range, unequipped or gone are dropped here, so the maps only
        // hold players seen this tick.
        WORN.keySet().retainAll(seen);
        SPARKS.keySet().retainAll(seen);
        // prune stale sentry entries every 40 ticks
        if (mc.level.getGameTime() % 40L == 0L) {
            CloakSentryClient.prune();
        }
    }

    /** sets the cloth's goal positions for the shield wrap while blocking, or clears them */
    private static void shieldGoals(CloakAnim a, CloakBody cb) {
        if (a.block <= 0.001f) {
            a.sim.goal = null;
            a.sim.goalW = null;
            return;
        }
        // 39 floats are 13 anchors of three coordinates; goalT and goalS are read for 143 nodes.
        float[] ta = new float[39], el = new float[3], ha = new float[3];
        cb.anchors(ta);
        cb.hand(3, true, el);
        cb.hand(3, false, ha);
        CloakWrap.shield(ta, el, ha, a.block, a.goalT, a.goalW);
        // Goal positions are moved from body space into the same frame the cloth simulates in.
        for (int o = 0; o < 143; o++) {
            CloakBody.apply(a.frame, a.goalT[o * 3], a.goalT[o * 3 + 1], a.goalT[o * 3 + 2], a.goalS, o * 3);
        }
        a.sim.goal = a.goalS;
        a.sim.goalW = a.goalW;
        // Shield goals are only set with block above 0.001; below that both are nulled together so
        // the sim never sees half a goal.
        a.sim.goalDamp = 0.6f;
    }

    static CloakAnim worn(int entityId) {
        return WORN.get(entityId);
    }

    /** copies a loose cloak's cloth state onto the wearer's simulation, offset by (dx, dy, dz) */
    static void reattach(int entityId, CloakSim loose, float dx, float dy, float dz) {
        CloakAnim a = WORN.get(entityId);
        if (a != null && loose != null && loose.ready) {
            a.sim.copyFrom(loose, dx, dy, dz);
        }
    }

    /** writes the body's normalized rotation and its translation in pixel units into f;
     *  returns the scale of one pixel. */
    static float frame(Matrix4f m, float[] f) {
        // The length of the first matrix column is the uniform scale; a near-zero scale falls back
        // to 1 so the division below cannot blow up.
        float s = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        if (s < 1e-9f) {
            s = 1f;
        }
        f[0] = m.m00() / s;
        f[1] = m.m10() / s;
        f[2] = m.m20() / s;
        f[4] = m.m01() / s;
        f[5] = m.m11() / s;
        f[6] = m.m21() / s;
        f[8] = m.m02() / s;
        f[9] = m.m12() / s;
        f[10] = m.m22() / s;
        // Translation is divided by the scale of one pixel (scale/16), so e.g. scale 1 and m30 =
        // 0.5 gives 8 pixels.
        s /= 16f;
        f[3] = m.m30() / s;
        f[7] = m.m31() / s;
        f[11] = m.m32() / s;
        return s;
    }

    /** attachment anchors, frame coordinates */
    private static float[] anchors(CloakBody cb, float[] frame) {
        float[] ta = new float[13 * 3], sa = new float[13 * 3];
        cb.anchors(ta);
        for (int i = 0; i < 13; i++) {
            CloakBody.apply(frame, ta[i * 3], ta[i * 3 + 1], ta[i * 3 + 2], sa, i * 3);
        }
        return sa;
    }

    /** horizontal basis from the frame's first row (falling back to +X when it is near
     *  vertical), world up, and the frame's third row */
    private static float[] axes(float[] f) {
        float sx = f[0], sz = f[8];
        // Projecting onto the horizontal plane; when the row is almost vertical its length falls
        // under 1e-3 and +X is used instead.
        float l = (float) Math.sqrt(sx * sx + sz * sz);
        if (l < 1e-3f) {
            sx = 1f;
            sz = 0f;
            l = 1f;
        }
        sx /= l;
        sz /= l;
        // The second horizontal axis is (sz, 0, -sx), perpendicular to (sx, 0, sz) in the
        // horizontal plane.
        return new float[] {sx, 0f, sz, 0f, 1f, 0f, sz, 0f, -sx, f[2], f[6], f[10]};
    }

    private static void sparks(Player p, CloakAnim a, Vec3 v) {
        List<float[]> list = SPARKS.computeIfAbsent(p.getId(), id -> new ArrayList<>());
        // advance + expire (spark = x,y,z, vx,vy,vz, age, lifetime)
        list.removeIf(pt -> {
            pt[6]++;
            pt[0] += pt[3];
            pt[1] += pt[4];
            pt[2] += pt[5];
            pt[3] *= 0.90f;
            // Horizontal velocity decays 10% a tick; vertical also decays but gains 0.004, so
            // sparks drift upward.
            pt[4] = pt[4] * 0.90f + 0.004f;
            pt[5] *= 0.90f;
            // Age is advanced first, so a spark with lifetime 9 is removed on its ninth tick.
            return pt[6] >= pt[7];
        });
        // no new sparks on low performance, or while neither flying nor shortly after a
        // catch or flare
        if (LowPerf.on() || (a.mode == 0 && a.catchT > 20 && a.flareT > 10)) {
            return;
        }
        // spawn rate grows with speed and with recent catch, takeoff and flare events
        float rate = 0.2f + a.speed * 1.4f
                + (a.catchT < 8 ? 2.5f : 0f)
                + (a.takeoffT < 6 ? 2.0f : 0f)
                + (a.flareT < 4 ? 1.5f : 0f);
        // Fractional rate becomes a probabilistic extra spark: a rate of 2.3 gives 2 sparks, plus
        // a third when the hash falls below 0.3.
        int n = (int) rate + (rnd(p.getId(), a.ticks, 7) < (rate - (int) rate) ? 1 : 0);
        // The cap is checked before spawning, so a list of 64 can still grow by one batch; above
        // 64 nothing is added.
        if (n <= 0 || list.size() > 64) {
            return;
        }
        Vec3 pos = p.position();
        float s = a.scale;
        float[] w = new float[3];
        for (int i = 0; i < n; i++) {
            // The product stays below 13 since rnd is below 1; the modulo keeps the column index
            // within 0..12 anyway.
            int k = (int) (rnd(p.getId(), a.ticks, 11 + i) * 13) % 13;
            // bias toward the bottom rows: sparks eject from the hem, not along the whole sheet
            int row = 10 - (rnd(p.getId(), a.ticks, 23 + i) < 0.3f ? 1 : 0);
            a.sim.node(k, row, 1f, w);
            float jx = rnd(p.getId(), a.ticks, 31 + i) - 0.5f;
            float jz = rnd(p.getId(), a.ticks, 41 + i) - 0.5f;
            list.add(new float[] {
                    (float) pos.x + w[0] * s, (float) pos.y + w[1] * s, (float) pos.z + w[2] * s,
                    (float) -v.x * 0.25f + jx * 0.04f,
                    0.01f + rnd(p.getId(), a.ticks, 51 + i) * 0.02f,
                    (float) -v.z * 0.25f + jz * 0.04f,
                    0f, 9f + rnd(p.getId(), a.ticks, 61 + i) * 9f });
        }
    }

    /** deterministic hash of (id, tick, salt) to [0, 1) */
    private static float rnd(int id, int t, int salt) {
        // Three odd 64-bit multipliers spread id, tick and salt, then xor-shift and multiply mix
        // them; the top 24 bits over 2^24 give a value in [0, 1), so the same inputs always give
        // the same spark.
        long n = id * 0x9E3779B97F4A7C15L + t * 0xBF58476D1CE4E5B9L + salt * 0x94D049BB133111EBL;
        n ^= n >>> 31;
        n *= -2960836687051489901L;
        n ^= n >>> 32;
        return ((n >>> 40) / (float) (1 << 24));
    }

    /**
     * Lowest priority lets other handlers pose the model first, so record copies the final part
     * rotations.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player e = event.getEntity();
        CloakAnim a = WORN.get(e.getId());
        if (a == null || !(event.getRenderer().getModel() instanceof HumanoidModel<?> model)) {
            return;
        }
        // Parts are recorded even for detached or hidden wearers because the client tick reads
        // them for the cloth body.
        record(a, model);
        if (CloakSentry.detached(e)) {
            return;
        }
        // an invisible wearer that this viewer can still see gets a translucent cloak; an
        // invisible, sleeping or suit-hidden wearer gets none
        Player viewer = Minecraft.getInstance().player;
        boolean ghost = e.isInvisible() && viewer != null && !e.isInvisibleTo(viewer);
        if ((e.isInvisible() && !ghost) || e.isSleeping() || SuitHides.hides(e)) {
            return;
        }
        // A failure drawing one cloak is reported and swallowed so the rest of the player render
        // continues.
        try {
            draw(e, a, event.getPoseStack(), event.getMultiBufferSource(),
                    event.getPackedLight(), event.getPartialTick(), ghost);
        } catch (RuntimeException ex) {
            LateGlow.drawFailed("cloak of levitation", ex);
        }
    }

    /** own first-person view while blocking: draws the cloak sheet after entities, skipping
     *  the shadow pass. */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ShaderCompat.shadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        CloakAnim a = p == null ? null : WORN.get(p.getId());
        if (a == null || a.block < 0.05f) {
            return;
        }
        if (!mc.options.getCameraType().isFirstPerson() || mc.getCameraEntity() != p) {
            return;
        }
        if (CloakSentry.detached(p) || p.isSleeping()) {
            return;
        }
        // The stage event is drawn with the camera at origin, so the pose is translated by wearer
        // minus camera.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Vec3 at = p.getPosition(partial);
        PoseStack pose = FxPass.begin(event);
        MultiBufferSource.BufferSource buffers = FxPass.buffers();
        try {
            pose.pushPose();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            // light from the wearer's own position
            int light = mc.getEntityRenderDispatcher().getPackedLightCoords(p, partial);
            draw(p, a, pose, buffers, light, partial, false, true);
            pose.popPose();
        } catch (RuntimeException ex) {
            LateGlow.drawFailed("cloak of levitation (block)", ex);
        } finally {
            FxPass.end();
        }
    }

    private static void record(CloakAnim a, HumanoidModel<?> model) {
        ModelPart[] ps = {model.body, model.rightArm, model.leftArm,
                model.head, model.rightLeg, model.leftLeg};
        for (int i = 0; i < ps.length; i++) {
            ModelPart b = ps[i];
            float[] d = a.parts[i];
            d[0] = b.x;
            d[1] = b.y;
            d[2] = b.z;
            d[3] = b.xRot;
            d[4] = b.yRot;
            d[5] = b.zRot;
        }
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    private static CloakBody body(Player e, CloakAnim a, float partial) {
        CloakBody b = a.body;
        // CloakBody part order differs from HumanoidModel's record order
        int[] map = {3, 0, 1, 2, 4, 5};
        for (int i = 0; i < 6; i++) {
            System.arraycopy(a.parts[map[i]], 0, b.part[i], 0, 6);
        }
        ItemStack head = e.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack chest = e.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack legs = e.getItemBySlot(EquipmentSlot.LEGS);
        ItemStack feet = e.getItemBySlot(EquipmentSlot.FEET);
        boolean wings = chest.getItem() instanceof ElytraItem;
        // how much worn armour widens each body part
        b.headInf = head.isEmpty() ? 0.5f : 1f;
        b.chestInf = !chest.isEmpty() && !wings ? 1f : 0.25f;
        b.legInf = !feet.isEmpty() ? 1f : !legs.isEmpty() ? 0.5f : 0.25f;
        b.slim = e instanceof AbstractClientPlayer p
                && p.getSkin().model() == PlayerSkin.Model.SLIM;
        b.elytra = wings;
        // collar values interpolated between ticks
        b.collarYaw = lerp(partial, a.collarYawO, a.collarYaw);
        b.collarLift = lerp(partial, a.collarLiftO, a.collarLift);
        b.prepare();
        return b;
    }

    private static void draw(Player e, CloakAnim a, PoseStack pose, MultiBufferSource buffers,
            int light, float partial, boolean ghost) {
        draw(e, a, pose, buffers, light, partial, ghost, false);
    }

    private static void draw(Player e, CloakAnim a, PoseStack pose, MultiBufferSource buffers,
            int light, float partial, boolean ghost, boolean firstPerson) {
        Matrix4f body = CloakPose.bodyToOrigin(e, partial, a.parts[0]);
        float[] fr = new float[12];
        float s = frame(body, fr);
        // vertical offset while crouching in third person
        float fix = e.isCrouching() && !firstPerson ? e.getScale() * 2.0f / 16f : 0f;
        if (fix != 0f) {
            body = new Matrix4f().translate(0f, fix, 0f).mul(body);
        }
        // Ghost alpha 90 of 255, about 35%.
        int alpha = ghost ? 90 : 255;
        PoseStack.Pose last = pose.last();
        // a ghost wearer's cloak is drawn translucent
        VertexConsumer vc = buffers.getBuffer(ghost
                ? RenderType.entityTranslucent(TEX) : RenderType.entityCutoutNoCull(TEX));
        CloakBody cb = body(e, a, partial);
        Vector3f p = new Vector3f();
        // the rigid parts are only drawn outside first person
        if (!firstPerson) {
            rigid(vc, last, body, cb, alpha, light, p);
        }
        if (!a.sim.ready) {
            return;
        }
        int sub = LowPerf.on() ? 1 : 2;
        // when the interpolated cloth strays too far from this frame's anchors, map the last
        // tick's cloth into this frame's body frame instead of interpolating
        float[] sa = anchors(cb, fr);
        float[] remap = null;
        float at = partial;
        // A glue error above 4 means interpolation would tear the cloth from its anchors; remap =
        // this frame times the inverse of the tick frame, and sampling at 1 uses the last tick's
        // positions only.
        if (a.sim.glueError(partial, sa) > 4.0f) {
            float[] back = new float[12];
            CloakBody.inv(a.frame, back);
            remap = new float[12];
            CloakBody.mul(fr, back, remap);
            at = 1f;
        }
        float[] grid = a.sim.mesh(at, sa, sub, remap);
        sheet(vc, last, grid, a.sim.gi, a.sim.gj, a.sim.normals, s, fix, sub, alpha, light,
                firstPerson ? 6 * sub : 0);
        float glow = lerp(partial, a.glowO, a.glow);
        // glow rim and sparks go through the deferred glow queue, never for ghosts, first
        // person or the shadow pass
        if (!ghost && !firstPerson && LateGlow.deferring() && !ShaderCompat.shadowPass()) {
            if (glow > 0.01f) {
                rim(pose, grid, a.sim.gi, a.sim.gj, s, fix, glow,
                        e.tickCount + partial);
            }
            List<float[]> sp = SPARKS.get(e.getId());
            if (sp != null && !sp.isEmpty()) {
                drawSparks(new ArrayList<>(sp), partial);
            }
        }
    }

    /** cloth grid -> thickened two-sided sheet: outer face, inner face and side walls along
     *  the open edges. iFrom > 0 leaves out the columns before it. */
    static void sheet(VertexConsumer vc, PoseStack.Pose last, float[] grid, int gi, int gj,
                      float[] nrm, float s, float fix, int sub, int alpha, int light,
                      int iFrom) {
        float[] wo = new float[gi * gj * 3], wi = new float[gi * gj * 3];
        // outer and inner surfaces offset along the node normals
        float th = 0.30f * s;
        for (int i = 0; i < gi * gj; i++) {
            int o = i * 3;
            float x = grid[o] * s, y = grid[o + 1] * s + fix, z = grid[o + 2] * s;
            wo[o] = x + nrm[o] * th;
            wo[o + 1] = y + nrm[o + 1] * th;
            wo[o + 2] = z + nrm[o + 2] * th;
            wi[o] = x - nrm[o] * th;
            wi[o + 1] = y - nrm[o + 1] * th;
            wi[o + 2] = z - nrm[o + 2] * th;
        }
        // UVs are authored per cloth node; refined grid nodes interpolate between them
        float[] us = new float[gi], vs = new float[gj];
        for (int i = 0; i < gi; i++) {
            // Refined index i over sub maps back to node space, e.g. sub 2, i 3 samples halfway
            // between nodes 1 and 2.
            us[i] = interp(CloakGeo.LINE_U, (float) i / sub);
        }
        for (int j = 0; j < gj; j++) {
            vs[j] = interp(CloakGeo.ROW_V, (float) j / sub);
        }
        int[] di = {0, 1, 1, 0}, dj = {0, 0, 1, 1};
        for (int i = Math.max(0, iFrom); i + 1 < gi; i++) {
            for (int j = 0; j + 1 < gj; j++) {
                for (int v = 0; v < 4; v++) { // outer face
                    int o = ((i + di[v]) * gj + j + dj[v]) * 3;
                    vert(vc, last, wo[o], wo[o + 1], wo[o + 2], 255, alpha,
                            us[i + di[v]], vs[j + dj[v]], light, nrm[o], nrm[o + 1], nrm[o + 2]);
                }
                for (int v = 3; v >= 0; v--) { // inner face: reversed winding, flipped normals, darker, offset V
                    int o = ((i + di[v]) * gj + j + dj[v]) * 3;
                    // The inner face samples the texture 0.3671875 lower in V.
                    vert(vc, last, wi[o], wi[o + 1], wi[o + 2], 210, alpha,
                            us[i + di[v]], vs[j + dj[v]] + 0.36718750f, light,
                            -nrm[o], -nrm[o + 1], -nrm[o + 2]);
                }
            }
        }
        // side walls: the last row of every drawn column, the first column (whole sheet
        // only) and the last column
        for (int i = Math.max(0, iFrom); i + 1 < gi; i++) {
            edge(vc, last, wo, wi, (i * gj + gj - 1) * 3, ((i + 1) * gj + gj - 1) * 3, alpha, light);
        }
        for (int j = 0; j + 1 < gj; j++) {
            if (iFrom <= 0) {
                edge(vc, last, wo, wi, (j + 1) * 3, j * 3, alpha, light);
            }
            edge(vc, last, wo, wi, ((gi - 1) * gj + j) * 3, ((gi - 1) * gj + j + 1) * 3, alpha, light);
        }
    }

    private static float interp(float[] a, float x) {
        // Index is clamped so extrapolation beyond either end uses the first or last segment.
        int i = Math.min(a.length - 2, Math.max(0, (int) Math.floor(x)));
        return a[i] + (a[i + 1] - a[i]) * (x - i);
    }

    /** one side-wall quad between the outer and inner surface, normal from its own edges;
     *  degenerate walls are skipped */
    private static void edge(VertexConsumer vc, PoseStack.Pose last, float[] wo, float[] wi,
                             int a, int b, int alpha, int light) {
        float ux = wo[b] - wo[a], uy = wo[b + 1] - wo[a + 1], uz = wo[b + 2] - wo[a + 2];
        float vx = wi[a] - wo[a], vy = wi[a + 1] - wo[a + 1], vz = wi[a + 2] - wo[a + 2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Coincident edge points give a zero normal; such walls are not drawn.
        if (l < 1e-9f) {
            return;
        }
        nx /= l;
        ny /= l;
        nz /= l;
        // Walls all sample a fixed small texel strip of the texture.
        vert(vc, last, wo[a], wo[a + 1], wo[a + 2], 255, alpha, 62.5f / 256f, 1f / 256f, light, nx, ny, nz);
        vert(vc, last, wo[b], wo[b + 1], wo[b + 2], 255, alpha, 65.5f / 256f, 1f / 256f, light, nx, ny, nz);
        vert(vc, last, wi[b], wi[b + 1], wi[b + 2], 255, alpha, 65.5f / 256f, 7f / 256f, light, nx, ny, nz);
        vert(vc, last, wi[a], wi[a + 1], wi[a + 2], 255, alpha, 62.5f / 256f, 7f / 256f, light, nx, ny, nz);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose last, float x, float y, float z,
                             int shade, int a, float u, float v, int light,
                             float nx, float ny, float nz) {
        vc.addVertex(last.pose(), x, y, z).setColor(shade, shade, shade, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(last, nx, ny, nz);
    }

    /** the rigid cloak parts, all five groups posed by the body rig */
    private static void rigid(VertexConsumer vc, PoseStack.Pose last, Matrix4f body,
                      CloakBody cb, int alpha, int light, Vector3f p) {
        float[][] gm = new float[5][12];
        for (int g = 0; g < 5; g++) {
            cb.group(g, gm[g]);
        }
        rigid(vc, last, body, gm, 0x1F, alpha, light, p);
    }

    /** draws the rigid quads, each moved by its group's transform; mask selects the groups */
    static void rigid(VertexConsumer vc, PoseStack.Pose last, Matrix4f body,
                      float[][] gm, int mask, int alpha, int light, Vector3f p) {
        float[] t = new float[3];
        Vector3f nn = new Vector3f();
        for (int o = 0; o + 24 <= CloakGeo.QUADS.length; o += 24) {
            // The group id stored in each quad's last float is clamped to 0..4, the five groups
            // the mask covers.
            int g = Math.max(0, Math.min(4, (int) CloakGeo.QUADS[o + 23]));
            if (((mask >> g) & 1) == 0) {
                continue;
            }
            float[] r = gm[g];
            float nx = CloakGeo.QUADS[o + 20], ny = CloakGeo.QUADS[o + 21], nz = CloakGeo.QUADS[o + 22];
            nn.set(r[0] * nx + r[1] * ny + r[2] * nz, r[4] * nx + r[5] * ny + r[6] * nz,
                    r[8] * nx + r[9] * ny + r[10] * nz);
            // Normals are rotated by the group transform and then by the body matrix, and
            // renormalized because the body carries scale.
            body.transformDirection(nn).normalize();
            for (int v = 0; v < 4; v++) {
                int i = o + v * 5;
                CloakBody.apply(r, CloakGeo.QUADS[i], CloakGeo.QUADS[i + 1], CloakGeo.QUADS[i + 2], t, 0);
                // Quad positions are in pixels; dividing by 16 converts to blocks before the body
                // transform.
                body.transformPosition(t[0] / 16f, t[1] / 16f, t[2] / 16f, p);
                vert(vc, last, p.x, p.y, p.z, 255, alpha, CloakGeo.QUADS[i + 3], CloakGeo.QUADS[i + 4],
                        light, nn.x, nn.y, nn.z);
            }
        }
    }

    /** glowing ribbon along the hem, extending outward past the last grid row and fading
     *  to nothing at its outer edge */
    static void rim(PoseStack pose, float[] g, int gi, int gj, float s, float fix, float k,
                    float time) {
        int n = gi;
        float[] in = new float[n * 3], outp = new float[n * 3], fl = new float[n];
        for (int i = 0; i < n; i++) {
            // Direction is from the second-last row to the last, so the rim extends outward past
            // the hem.
            int o = (i * gj + gj - 1) * 3, u = (i * gj + gj - 2) * 3;
            float dx = g[o] - g[u], dy = g[o + 1] - g[u + 1], dz = g[o + 2] - g[u + 2];
            float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (l < 1e-6f) {
                l = 1f;
            }
            // each segment's reach wanders slowly over time
            float ext = 0.9f
                    + 0.5f * (0.5f + 0.5f * (float) Math.sin(time * 0.35f + i * 1.7f));
            in[i * 3] = g[o] * s;
            in[i * 3 + 1] = g[o + 1] * s + fix;
            in[i * 3 + 2] = g[o + 2] * s;
            outp[i * 3] = (g[o] + dx / l * ext) * s;
            outp[i * 3 + 1] = (g[o + 1] + dy / l * ext) * s + fix;
            outp[i * 3 + 2] = (g[o + 2] + dz / l * ext) * s;
            // per-segment flicker
            fl[i] = 0.75f + 0.25f * (float) Math.sin(time * 0.9f + i * 2.3f);
        }
        // Glow is clamped to 1 and captured, since the draw runs later in the deferred queue.
        float kk = Math.min(1f, k);
        LateGlow.defer(pose.last(), (stack, buffers) -> {
            boolean em = LateGlow.emissive();
            VertexConsumer vc = buffers.getBuffer(LateGlow.glowType());
            PoseStack.Pose at = stack.last();
            for (int seg = 0; seg + 1 < n; seg++) {
                float a0 = kk * fl[seg] * 0.85f, a1 = kk * fl[seg + 1] * 0.85f;
                glow(vc, at, em, in[seg * 3],     in[seg * 3 + 1],     in[seg * 3 + 2],     255, 200, 110, a0);
                glow(vc, at, em, in[seg * 3 + 3], in[seg * 3 + 4],     in[seg * 3 + 5],     255, 200, 110, a1);
                // The outer edge has alpha 0, so each segment fades from the hem out.
                glow(vc, at, em, outp[seg * 3 + 3], outp[seg * 3 + 4], outp[seg * 3 + 5],   255, 120, 30, 0f);
                glow(vc, at, em, outp[seg * 3],   outp[seg * 3 + 1], outp[seg * 3 + 2],     255, 120, 30, 0f);
            }
        });
    }

    /** draws the sparks as camera-facing crosses in the deferred glow queue */
    private static void drawSparks(List<float[]> sparks, float partial) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        // camera axes copied now, used when the deferred draw runs
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        LateGlow.defer((stack, buffers) -> {
            boolean em = LateGlow.emissive();
            VertexConsumer vc = buffers.getBuffer(LateGlow.glowType());
            PoseStack.Pose at = stack.last();
            for (float[] s : sparks) {
                // Sparks are extrapolated by partial tick using velocity; f is life fraction
                // clamped to 1.
                float age = s[6] + partial, f = Math.min(1f, age / s[7]);
                float x = (float) (s[0] + s[3] * partial - cam.x);
                float y = (float) (s[1] + s[4] * partial - cam.y);
                float z = (float) (s[2] + s[5] * partial - cam.z);
                // colour shifts from pale gold towards orange-red as the spark ages
                int r = 255, b = (int) (220 - 200 * Math.min(1f, f * 1.6f));
                int g = (int) (250 - 150 * f);
                float al = (1f - f * f) * 0.95f;
                // larger while young, with longer arms for the first half of its life
                float h = (f < 0.35f ? 0.045f : 0.030f) * (1f - 0.4f * f);
                float arm = f < 0.5f ? h * 2.4f : h;
                bar(vc, at, em, x, y, z, left, up, arm, h, r, g, b, al);
                bar(vc, at, em, x, y, z, left, up, h, arm, r, g, b, al);
            }
        });
    }

    /** one camera-facing quad centred at (x,y,z), half-width hw along l and half-height hh along u */
    private static void bar(VertexConsumer vc, PoseStack.Pose at, boolean em, float x, float y, float z,
                            Vector3f l, Vector3f u, float hw, float hh, int r, int g, int b, float a) {
        glow(vc, at, em, x - l.x * hw - u.x * hh, y - l.y * hw - u.y * hh, z - l.z * hw - u.z * hh, r, g, b, a);
        glow(vc, at, em, x + l.x * hw - u.x * hh, y + l.y * hw - u.y * hh, z + l.z * hw - u.z * hh, r, g, b, a);
        glow(vc, at, em, x + l.x * hw + u.x * hh, y + l.y * hw + u.y * hh, z + l.z * hw + u.z * hh, r, g, b, a);
        glow(vc, at, em, x - l.x * hw + u.x * hh, y - l.y * hw + u.y * hh, z - l.z * hw + u.z * hh, r, g, b, a);
    }

    /** glow vertex: pre-multiplied, full-bright colour in emissive mode, plain 0-1 colour
     *  otherwise */
    private static void glow(VertexConsumer vc, PoseStack.Pose at, boolean em, float x, float y, float z,
                             int r, int g, int b, float a) {
        if (em) {
            // Emissive mode multiplies colour by alpha and uses full-bright light 0xF000F0.
            vc.addVertex(at.pose(), x, y, z).setColor(r / 255f * a, g / 255f * a, b / 255f * a, Math.min(1f, a))
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0)
                    .setNormal(at, 0f, 1f, 0f);
        } else {
            vc.addVertex(at.pose(), x, y, z).setColor(r / 255f, g / 255f, b / 255f, a);
        }
    }
}

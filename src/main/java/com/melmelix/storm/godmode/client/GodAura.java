/*
 * client-side lightning effects for active thunder gods, keyed by entity id. each client tick,
 * every visible god within 64 blocks of the camera may spawn short-lived arc records
 * (body-to-body, body-to-ground, body-to-creature, or power-up strikes), along with particles and
 * a rate-limited crackle sound. each render frame, those records are redrawn from camera-relative
 * landmark points in the late glow stage, together with eye barbs and boost trails. landmarks come
 * from a model pose captured within the last two frames, otherwise from a matrix rebuilt out of
 * the entity's lerped rotations. the arc list and the pose, frame and hush maps are shared between
 * the tick and render handlers and cleared on logout.
 */
package com.melmelix.storm.godmode.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LightningColours;
import com.melmelix.client.LightningDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StormArtsFx;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.godmode.GodOfThunder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * client-only visual layer for every god of thunder. paints on the late glow target and keeps its own
 * client-side arc records.
 *
 * limb points are taken from the model's own transforms when a pose was captured this frame, otherwise
 * rebuilt from the entity's rotation. everything thins out when low-performance mode is on.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GodAura {

    // landmark indices, shared by the model-space capture and the posebox fallback.
    static final int EYE_R = 0, EYE_L = 1, CROWN = 2, CHEST = 3;
    /**
     * the landmark indices run 0..15 with no gaps, so POINTS sizes every landmark array.
     */
    static final int SH_R = 4, SH_L = 5, ELB_R = 6, ELB_L = 7, HAND_R = 8, HAND_L = 9;
    static final int HIP_R = 10, HIP_L = 11, KNEE_R = 12, KNEE_L = 13, FOOT_R = 14, FOOT_L = 15;
    private static final int POINTS = 16;

    // discharge arcs may only start and end on these limb pairs.
    private static final int[][] PAIRS = {
            {SH_R, HAND_R}, {SH_L, HAND_L}, {SH_R, ELB_R}, {SH_L, ELB_L}, {ELB_R, HAND_R}, {ELB_L, HAND_L},
            {EYE_R, SH_R}, {EYE_L, SH_L}, {SH_R, SH_L}, {CHEST, SH_R}, {CHEST, SH_L},
            {HAND_R, HIP_R}, {HAND_L, HIP_L}, {HIP_R, KNEE_R}, {HIP_L, KNEE_L}, {KNEE_R, KNEE_L},
            {KNEE_R, FOOT_R}, {KNEE_L, FOOT_L}, {CROWN, SH_R}, {CROWN, SH_L}, {CHEST, HIP_L}, {CHEST, HIP_R}
    };
    // points that grounding arcs start from; first person uses the low set only.
    private static final int[] REACHERS = {HAND_R, HAND_L, HAND_R, HAND_L, FOOT_R, FOOT_L, KNEE_R, KNEE_L, HIP_R, HIP_L, SH_R, SH_L, ELB_R, ELB_L};
    /**
     * subset used when the viewer is the god in first person. shoulders, elbows, eyes and crown
     * are left out of it.
     */
    private static final int[] LOW_REACHERS = {FOOT_R, FOOT_L, KNEE_R, KNEE_L, HIP_R, HIP_L, HAND_R, HAND_L};

    static final double REACH = 4.5;       // baseline reach-arc length, blocks.
    static final double REACH_UP = 6.5;    // reach-arc length while powering up.
    static final float BODY_RATE = 0.6f;   // baseline chance per tick of a body arc.
    /**
     * chance per tick of a reach-to-ground arc. it rises to 0.5 while powering up.
     */
    static final float ENV_RATE = 0.32f;
    /**
     * chance per tick of an arc to a nearby creature. it rises to 0.15 while powering up and is
     * skipped in low-performance mode.
     */
    static final float CREATURE_RATE = 0.05f;
    /**
     * chance per tick of a strike. strikes only happen while powering up.
     */
    static final float STRIKE_RATE = 0.42f;
    /**
     * radius band, in blocks, around the god where strike columns are cast.
     */
    static final double STRIKE_IN = 1.2, STRIKE_OUT = 3.8;
    /**
     * gods farther than this from the camera spawn nothing. it is compared squared, so 4096.
     */
    private static final double NEAR = 64.0;

    /**
     * the arc kinds decide how the end point is resolved and which extras are drawn.
     */
    private static final int BODY = 0, SURFACE = 1, CREATURE = 2, STRIKE = 3, SKY = 4;
    /**
     * from and to are landmark indices, and to is -1 unless the kind is BODY. at holds the ground
     * point for SURFACE, STRIKE and SKY. target is the entity id for CREATURE. start is a game
     * tick, life is counted in ticks, and seed drives the per-tick shape.
     */
    private record Arc(int god, int kind, int from, int to, Vec3 at, int target, long start, int life, long seed, float width) {}
    /**
     * tick code appends to this list, render code only reads it, and expiry happens at the start
     * of each tick.
     */
    private static final List<Arc> ARCS = new ArrayList<>();

    /**
     * entity id mapped to 16 world-space landmarks from the last model capture.
     */
    private static final Map<Integer, Vec3[]> POSED = new HashMap<>();
    /**
     * render-frame stamp of each capture, compared against frame to judge freshness.
     */
    private static final Map<Integer, Long> POSED_FRAME = new HashMap<>();
    private static final Map<Integer, Long> HUSH = new HashMap<>();   // god id → tick until which the crackle sound stays quiet.
    /**
     * counts render frames, not game ticks. capture and body compare against it.
     */
    private static long frame;

    private GodAura() {}

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre event) { frame++; }

    /** model-space capture of the rendered pose, stored per player for this frame. */
    static void capture(Player player, PoseStack pose, PlayerModel<?> model) {
        // outside deferred glow rendering nothing is stored, so body falls back to the rebuilt
        // pose.
        if (!LateGlow.deferring()) return;
        // the pose stack is camera-relative, so point adds this back to reach world space.
        Vec3 cam = LateGlow.camera();
        Vec3[] out = new Vec3[POINTS];
        // offsets are in model pixels, relative to each part's own pivot after its transform.
        point(out, EYE_R, pose, model.head, -2f, -3.6f, -4.4f, cam);
        point(out, EYE_L, pose, model.head, 2f, -3.6f, -4.4f, cam);
        point(out, CROWN, pose, model.head, 0f, -8.6f, 0f, cam);
        point(out, CHEST, pose, model.body, 0f, 4f, -2.4f, cam);
        point(out, SH_R, pose, model.rightArm, -1f, -2.3f, 0f, cam);
        point(out, SH_L, pose, model.leftArm, 1f, -2.3f, 0f, cam);
        point(out, ELB_R, pose, model.rightArm, -3.3f, 4.5f, 0f, cam);
        point(out, ELB_L, pose, model.leftArm, 3.3f, 4.5f, 0f, cam);
        point(out, HAND_R, pose, model.rightArm, -1f, 10.3f, 0f, cam);
        point(out, HAND_L, pose, model.leftArm, 1f, 10.3f, 0f, cam);
        point(out, HIP_R, pose, model.body, -3.6f, 11.6f, 0f, cam);
        point(out, HIP_L, pose, model.body, 3.6f, 11.6f, 0f, cam);
        point(out, KNEE_R, pose, model.rightLeg, 0f, 6f, -2.3f, cam);
        point(out, KNEE_L, pose, model.leftLeg, 0f, 6f, -2.3f, cam);
        point(out, FOOT_R, pose, model.rightLeg, 0f, 11.8f, -1f, cam);
        point(out, FOOT_L, pose, model.leftLeg, 0f, 11.8f, -1f, cam);
        // this overwrites the previous capture for the player, one array per id.
        POSED.put(player.getId(), out);
        POSED_FRAME.put(player.getId(), frame);
    }

    /**
     * the push and pop keep the part's transform off the caller's stack. the offset is divided by
     * 16 to turn pixels into blocks.
     */
    private static void point(Vec3[] out, int i, PoseStack pose, ModelPart part, float x, float y, float z, Vec3 cam) {
        pose.pushPose();
        part.translateAndRotate(pose);
        Vector4f v = new Vector4f(x / 16f, y / 16f, z / 16f, 1f).mul(pose.last().pose());
        pose.popPose();
        out[i] = new Vec3(v.x + cam.x, v.y + cam.y, v.z + cam.z);
    }

    // -------------------------------------------------------------------------------------------
    // landmarks

    /** body landmarks in lerped world space. */
    static Vec3[] body(LivingEntity e, float pt) {
        // a pose captured up to two frames ago is still used. this covers frames where the model
        // was not rendered.
        Long f = POSED_FRAME.get(e.getId());
        if (f != null && frame - f <= 2) return POSED.get(e.getId()); // a recently captured real pose.
        // position, yaw, head yaw and pitch are all interpolated by pt. the tick handler passes 1
        // to get end-of-tick values.
        Vec3 pos = e.getPosition(pt);
        float yaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        float head = Mth.wrapDegrees(Mth.rotLerp(pt, e.yHeadRotO, e.yHeadRot) - yaw);
        float pitch = e.getViewXRot(pt);
        // size factor for the model: a 0.9-tall entity gives s = 0.5 and halves every landmark
        // offset.
        float s = e.getBbHeight() / 1.8f;

        // model space: units of 1/16 block with y pointing down, mirrored like the player renderer and scaled to the entity's height.
        Matrix4f m = new Matrix4f().translate((float) pos.x, (float) pos.y, (float) pos.z)
                .rotateY((180f - yaw) * Mth.DEG_TO_RAD)
                .scale(-0.9375f * s, -0.9375f * s, 0.9375f * s)
                .translate(0f, -1.501f, 0f);
        // head landmarks rotate about the model origin, before the -1.501 shift. with s = 1 that
        // origin sits 1.501 × 0.9375 ≈ 1.407 blocks above the feet.
        Matrix4f hm = new Matrix4f(m).rotateY(head * Mth.DEG_TO_RAD).rotateX(pitch * Mth.DEG_TO_RAD);

        Vec3[] out = new Vec3[POINTS];
        out[EYE_R] = at(hm, -2f, -3.6f, -4.4f);
        out[EYE_L] = at(hm, 2f, -3.6f, -4.4f);
        out[CROWN] = at(hm, 0f, -8.6f, 0f);
        out[CHEST] = at(m, 0f, 4f, -2.4f);
        // limb values equal the capture offsets shifted by (∓5, +2) for arms and (∓1.9, +12) for
        // legs. for example the shoulder is -1 - 5 = -6 and -2.3 + 2 = -0.3.
        out[SH_R] = at(m, -6f, -0.3f, 0f);
        out[SH_L] = at(m, 6f, -0.3f, 0f);
        out[ELB_R] = at(m, -8.3f, 6.5f, 0f);
        out[ELB_L] = at(m, 8.3f, 6.5f, 0f);
        out[HAND_R] = at(m, -6f, 12.3f, 0f);
        out[HAND_L] = at(m, 6f, 12.3f, 0f);
        out[HIP_R] = at(m, -3.6f, 11.6f, 0f);
        out[HIP_L] = at(m, 3.6f, 11.6f, 0f);
        out[KNEE_R] = at(m, -1.9f, 18f, -2.3f);
        out[KNEE_L] = at(m, 1.9f, 18f, -2.3f);
        // worked example: 23.8 / 16 = 1.4875, minus 1.501 gives -0.0135, and times -0.9375 that is
        // about 0.013 blocks above the entity's position.
        out[FOOT_R] = at(m, -1.9f, 23.8f, -1f);
        out[FOOT_L] = at(m, 1.9f, 23.8f, -1f);
        return out;
    }

    /**
     * same pixel-to-block conversion as point, with no camera offset because m is already in world
     * space.
     */
    private static Vec3 at(Matrix4f m, float x, float y, float z) {
        Vector4f v = new Vector4f(x / 16f, y / 16f, z / 16f, 1f).mul(m);
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * true only for the local player viewed from first person. in that case, arcs that would cross
     * the view are avoided.
     */
    private static boolean inside(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        return e == mc.player && mc.options.getCameraType().isFirstPerson();
    }

    // -------------------------------------------------------------------------------------------
    // client simulation

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        long now = level.getGameTime();
        // drops arcs past their life, and any whose start lies in the future, as happens when game
        // time moves backwards.
        ARCS.removeIf(a -> now - a.start > a.life || now < a.start);
        // pose caches are pruned before the empty check below, so they are still cleaned once no
        // god is active.
        POSED.keySet().removeIf(id -> !GodOfThunder.CLIENT_ON.contains(id));
        POSED_FRAME.keySet().retainAll(POSED.keySet());
        // expired hush entries are removed, which allows the next landing to play its sound again.
        HUSH.values().removeIf(t -> t < now);

        if (GodOfThunder.CLIENT_ON.isEmpty()) return;
        boolean low = LowPerf.on();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        RandomSource r = level.random;
        for (Integer id : GodOfThunder.CLIENT_ON) {
            if (!(level.getEntity(id) instanceof LivingEntity god) || god.isInvisible()) continue;
            if (god.distanceToSqr(cam) > NEAR * NEAR) continue;
            boolean up = GodModeClient.poweringUp(god);
            boolean inside = inside(god);
            // a pt of 1 gives the end-of-tick landmarks that the reach arcs start from.
            Vec3[] pts = body(god, 1f);

            // in low-performance mode, body arcs drop to a third. for example the baseline 0.6
            // becomes 0.198 per tick.
            float scale = low ? 0.33f : 1f;
            // no body arcs in first person, since the landmarks sit around the camera.
            if (!inside && r.nextFloat() < (up ? 0.85f : BODY_RATE) * scale) {
                int[] pair = PAIRS[r.nextInt(PAIRS.length)];
                boolean flip = r.nextBoolean();
                // flip picks the direction at random. life is 2 to 4 ticks and width is 0.028 to
                // 0.048.
                ARCS.add(new Arc(id, BODY, flip ? pair[1] : pair[0], flip ? pair[0] : pair[1], null, -1, now, 2 + r.nextInt(3), r.nextLong(), 0.028f + r.nextFloat() * 0.02f));
            }
            // low-performance mode quarters the reach chance, so 0.32 becomes 0.08.
            if (r.nextFloat() < (up ? 0.50f : ENV_RATE) * (low ? 0.25f : 1f)) reach(level, god, pts, inside, up, now, r, low);
            if (!low && r.nextFloat() < (up ? 0.15f : CREATURE_RATE)) creature(level, god, now, r);
            // the low-performance strike chance is 0.42 × 0.4 = 0.168.
            if (up && r.nextFloat() < STRIKE_RATE * (low ? 0.4f : 1f)) strike(level, god, inside, now, r, low);
        }
    }

    /**
     * casts up to two rays from a landmark outward and down. the first solid hit at least 0.5
     * blocks away becomes a SURFACE arc, and if both rays fail nothing is added.
     */
    private static void reach(ClientLevel level, LivingEntity god, Vec3[] pts, boolean inside, boolean up, long now, RandomSource r, boolean low) {
        // hands appear twice in REACHERS, so in third person each hand is picked with chance 2/14.
        int[] from = inside ? LOW_REACHERS : REACHERS;
        int i = from[r.nextInt(from.length)];
        Vec3 a = pts[i];
        Vec3 axis = new Vec3(god.getX(), a.y, god.getZ());
        Vec3 out = a.subtract(axis);
        // a point within 0.01 blocks of the vertical axis has no usable outward direction, so a
        // random horizontal one is used.
        out = out.lengthSqr() < 1e-4 ? new Vec3(r.nextGaussian(), 0, r.nextGaussian()) : out;
        out = new Vec3(out.x, 0, out.z).normalize();
        boolean high = (i == SH_R || i == SH_L || i == ELB_R || i == ELB_L);
        double reach = up ? REACH_UP : REACH;
        for (int attempt = 0; attempt < 2; attempt++) {
            // shoulders and elbows take a downward component of -0.4 to 1.0, so they may aim
            // slightly up. the other points take 0.4 to 1.7. the second attempt uses a steep 2.5.
            double down = attempt == 0 ? (high ? (r.nextDouble() * 1.4 - 0.4) : 0.4 + r.nextDouble() * 1.3) : 2.5;
            Vec3 dir = out.scale(0.4 + r.nextDouble() * 0.8).add(r.nextGaussian() * 0.55, -down, r.nextGaussian() * 0.55).normalize();
            Vec3 end = a.add(dir.scale(reach));
            BlockHitResult hit = level.clip(new ClipContext(a, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, god));
            // 0.25 is 0.5 squared, which rejects hits almost on the start point.
            if (hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(a) < 0.25) continue;
            // the end point is nudged 0.03 blocks off the face along its normal.
            Vec3 at = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.03));
            ARCS.add(new Arc(god.getId(), SURFACE, i, -1, at, -1, now, 3 + r.nextInt(4), r.nextLong(), 0.034f + r.nextFloat() * 0.02f));
            // a size of 0.5 gives the smaller reach-sized landing effects.
            landed(level, god, at, level.getBlockState(hit.getBlockPos()), now, r, low, 0.5f);
            return;
        }
    }

    /**
     * picks one living, visible, non-spectator entity within 6 blocks of the god's box, other than
     * the god, and arcs to it.
     */
    private static void creature(ClientLevel level, LivingEntity god, long now, RandomSource r) {
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, god.getBoundingBox().inflate(6.0),
                e -> e != god && e.isAlive() && !e.isInvisible() && !e.isSpectator());
        if (near.isEmpty()) return;
        LivingEntity e = near.get(r.nextInt(near.size()));
        // in first person the arc always starts at a hand. otherwise hands are chosen with chance
        // 3/4 and shoulders with 1/4.
        int from = (r.nextBoolean() || inside(god)) ? (r.nextBoolean() ? HAND_R : HAND_L) : (r.nextBoolean() ? SH_R : SH_L);
        // only the target id is stored, and its position is read again each frame while drawing.
        ARCS.add(new Arc(god.getId(), CREATURE, from, -1, null, e.getId(), now, 3 + r.nextInt(3), r.nextLong(), 0.04f));
        // five sparks go off at half the target's height.
        Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
        for (int k = 0; k < 5; k++)
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, r.nextGaussian() * 0.15, 0.1, r.nextGaussian() * 0.15);
    }

    private static void strike(ClientLevel level, LivingEntity god, boolean inside, long now, RandomSource r, boolean low) {
        // a random angle and a distance from 1.2 to 3.8 blocks place a column 2.5 above the god.
        // the column is cast 12 blocks down, and a miss spawns nothing.
        double a = r.nextDouble() * (float) (Math.PI * 2);
        double d = Mth.lerp(r.nextDouble(), STRIKE_IN, STRIKE_OUT);
        Vec3 col = new Vec3(god.getX() + Math.cos(a) * d, god.getY() + 2.5, god.getZ() + Math.sin(a) * d);
        BlockHitResult hit = level.clip(new ClipContext(col, col.subtract(0, 12, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, god));
        if (hit.getType() == HitResult.Type.MISS) return;
        Vec3 at = hit.getLocation().add(0, 0.03, 0);
        // one strike in four is a SKY bolt drawn from high above the impact instead of from a
        // limb.
        boolean sky = r.nextInt(4) == 0;
        int[] from = inside ? LOW_REACHERS : REACHERS;
        // sky bolts are 0.09 wide. ordinary strikes are 0.06 to 0.09 wide and last 3 to 4 ticks.
        ARCS.add(new Arc(god.getId(), sky ? SKY : STRIKE, from[r.nextInt(from.length)], -1, at, -1, now, 3 + r.nextInt(2), r.nextLong(), sky ? 0.09f : 0.06f + r.nextFloat() * 0.03f));
        landed(level, god, at, level.getBlockState(hit.getBlockPos()), now, r, low, 1f);
    }

    /** small particle confetti at a grounding point + a hushed shared crackle sound. */
    private static void landed(ClientLevel level, LivingEntity god, Vec3 at, BlockState state, long now, RandomSource r, boolean low, float size) {
        // at size 0.5 this is round(5) = 5 sparks, and at size 1 it is 7. low-performance mode
        // gives 1.
        int n = low ? 1 : Math.round(3 + 4 * size);
        for (int k = 0; k < n; k++)
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, r.nextGaussian() * 0.12 * size, 0.05 + r.nextDouble() * 0.2 * size, r.nextGaussian() * 0.12 * size);
        // block dust needs a visible, non-air block. the count is round(3.5) = 4 at size 0.5 and 5
        // at size 1.
        if (!low && !state.isAir() && state.getRenderShape() != RenderShape.INVISIBLE) {
            for (int k = 0; k < Math.round(2 + 3 * size); k++)
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, at.y + 0.05, at.z, r.nextGaussian() * 0.1, 0.12 + r.nextDouble() * 0.15, r.nextGaussian() * 0.1);
        }
        if (size >= 1f && !low && r.nextInt(3) == 0)
            level.addParticle(ParticleTypes.SMOKE, at.x, at.y + 0.1, at.z, 0, 0.03, 0);
        // particles above still spawn while hushed, and only the sound is skipped.
        if (HUSH.containsKey(god.getId())) return;
        // strikes hush the god for 3 ticks and reach landings for 7. the volume is 0.22 or 0.32
        // and the pitch is 1.5 to 2.0.
        HUSH.put(god.getId(), now + (size >= 1f ? 3 : 7));
        level.playLocalSound(at.x, at.y, at.z, ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 0.12f + 0.2f * size, 1.5f + r.nextFloat() * 0.5f, false);
    }

    /**
     * clears all client records so nothing carries into the next session.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ARCS.clear();
        POSED.clear();
        POSED_FRAME.clear();
        HUSH.clear();
    }

    // -------------------------------------------------------------------------------------------
    // rendering

    private static boolean any() {
        // true while arcs remain, while any god is active, or while a mjolnir flier is boosting.
        return !ARCS.isEmpty() || !GodOfThunder.CLIENT_ON.isEmpty() || boosting(Minecraft.getInstance());
    }

    private static boolean boosting(Minecraft mc) {
        if (mc.level == null) return false;
        for (Player p : mc.level.players())
            if (FlightClient.boosting(p) && FlightClient.mjolnirFlier(p)) return true;
        return false;
    }

    /**
     * glow is requested on every stage event while there is work to do. drawing happens only at
     * the late glow stage and outside shadow passes.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        boolean any = any();
        if (any) LateGlow.request();
        if (!any || event.getStage() != LateGlow.stage() || ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // the partial tick is read from the render timer so landmarks and creature targets follow
        // smooth motion.
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = LateGlow.basePose(event);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        // pending geometry is flushed before LateGlow.begin changes state, so it is not drawn
        // under glow state.
        buffer.endBatch();
        boolean solid = LateGlow.begin();
        try {
            VertexConsumer vc = buffer.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f m = pose.last().pose();
            boolean low = LowPerf.on();
            // caches landmarks per entity for this frame, so a god with many arcs computes body
            // once.
            Map<Integer, Vec3[]> bodies = new HashMap<>();

            for (Arc a : ARCS) {
                if (!(mc.level.getEntity(a.god()) instanceof LivingEntity god) || god.isInvisible()) continue;
                Vec3[] pts = bodies.computeIfAbsent(a.god(), k -> body(god, pt));
                arc(m, vc, a, god, pts, now, pt, cam, palette(god), low);
            }
            if (!low) for (Integer id : GodOfThunder.CLIENT_ON) {
                if (!(mc.level.getEntity(id) instanceof LivingEntity god) || god.isInvisible() || inside(god)) continue;
                Vec3[] pts = bodies.computeIfAbsent(id, k -> body(god, pt));
                eyes(m, vc, god, pts, now, pt, cam, palette(god));
            }
            for (Player p : mc.level.players())
                if (FlightClient.boosting(p) && FlightClient.mjolnirFlier(p) && !p.isInvisible())
                    boostTrail(m, vc, p, bodies.computeIfAbsent(p.getId(), k -> body(p, pt)), now, pt, cam, LightningColours.mjolnir(), low);
            // the energy batch is flushed inside try. end always runs in finally, and a runtime
            // failure is reported rather than thrown.
            buffer.endBatch(ModRenderTypes.ENERGY);
        } catch (RuntimeException ex) {
            LateGlow.drawFailed("god aura", ex);
        } finally {
            LateGlow.end(solid);
        }
    }

    /**
     * ids in the storm set get the stormbreaker palette, and every other god gets mjolnir.
     */
    static LightningColours.Palette palette(Entity god) {
        return GodOfThunder.CLIENT_STORM.contains(god.getId()) ? LightningColours.stormbreaker() : LightningColours.mjolnir();
    }

    private static void arc(Matrix4f m, VertexConsumer vc, Arc a, LivingEntity god, Vec3[] pts, long now, float pt, Vec3 cam, LightningColours.Palette c, boolean low) {
        // age adds the partial tick. for example, 1.4 at tick offset 1 with pt 0.4.
        float age = (now - a.start) + pt;
        if (age < 0 || age > a.life) return;
        Vec3 from = pts[a.from];
        Vec3 to;
        if (a.kind == BODY) {
            to = pts[a.to];
        } else if (a.kind == CREATURE) {
            // a creature arc whose target is gone or not living is drawn no more.
            if (!(god.level().getEntity(a.target) instanceof LivingEntity e)) return;
            to = e.getPosition(pt).add(0, e.getBbHeight() * 0.55, 0);
        } else {
            to = a.at;
        }
        // the sky comes down well above.
        if (a.kind == SKY) from = to.add(0, 7 + (a.seed & 3), 0);

        long tick = now - a.start;
        // the seed changes only per tick, so a bolt keeps its shape across the frames of one tick
        // and reshapes on the next.
        RandomSource r = RandomSource.create(a.seed * 31 + tick * 7919);
        // after the first tick, about one tick in six skips drawing.
        if (tick > 0 && r.nextInt(6) == 0) return; // a visible flicker over the life of the arc.
        // fades over the last 1.5 ticks: with life 4 and age 3.25, alpha is 0.75 / 1.5 = 0.5.
        float alpha = Mth.clamp((a.life - age) / 1.5f, 0f, 1f);

        // paths are built relative to the camera, to match the base pose matrix.
        Vec3 fa = from.subtract(cam);
        Vec3 fb = to.subtract(cam);
        List<Vector3f> path;
        if (a.kind == BODY) {
            // body arcs bulge outward from the body axis so they read as lightning, not a coil.
            Vec3 mid = fa.add(fb).scale(0.5);
            Vec3 axis = new Vec3(god.getX() - cam.x, mid.y, god.getZ() - cam.z);
            Vec3 out = mid.subtract(axis);
            // the midpoint on the axis falls back to an unnormalized upward offset of 0.3.
            out = out.lengthSqr() < 1e-4 ? new Vec3(0, 0.3, 0) : out.normalize();
            double len = fa.distanceTo(fb);
            // for a 0.8-block arc the bulge is 0.40 to 0.55 out and 0.04 up.
            Vec3 bulge = mid.add(out.scale(0.12 + 0.35 * len + r.nextDouble() * 0.15)).add(0, 0.05 * len, 0);
            path = GodModeClient.fractal(r, fa, bulge, 0.20f);
            List<Vector3f> back = GodModeClient.fractal(r, bulge, fb, 0.20f);
            // the two halves are joined, dropping the first point of the second one.
            path.addAll(back.subList(1, back.size()));
        } else {
            path = GodModeClient.fractal(r, fa, fb, a.kind == SKY ? 0.16f : 0.20f);
        }
        LightningDraw.bolt(m, vc, path, a.width, alpha, c.core, c.halo);
        // low-performance mode draws only the trunk.
        if (low) return;

        if (a.kind == STRIKE || a.kind == SKY) {
            // small forks branch off the trunk.
            for (int k = 0; k < 2; k++) {
                // forks start between one third and about five sixths along the path. the max
                // keeps nextInt valid for paths shorter than two points.
                Vector3f p = path.get(path.size() / 3 + r.nextInt(Math.max(1, path.size() / 2)));
                Vec3 o = new Vec3(p.x, p.y, p.z);
                Vec3 end = o.add(r.nextGaussian() * 0.8, -0.3 - r.nextDouble() * 0.9, r.nextGaussian() * 0.8);
                LightningDraw.bolt(m, vc, StormArtsFx.jag(r, o, end, 0.18f), a.width * 0.4f, alpha * 0.8f, c.core, c.halo);
            }
            // the impact pops and flares.
            float k = 1f - (age / a.life);
            GodModeClient.ring(m, vc, fb.x, fb.y + 0.02, fb.z, 0.05f, 0.5f + 0.6f * (1f - k), c, 0.7f * k, 0f, 14);
            // three ground spurs, 0.4 to 1.1 blocks long, run outward from the impact.
            for (int s = 0; s < 3; s++) {
                double ang = r.nextDouble() * (float) (Math.PI * 2), d = 0.4 + r.nextDouble() * 0.7;
                Vec3 end = fb.add(Math.cos(ang) * d, 0.02, Math.sin(ang) * d);
                LightningDraw.bolt(m, vc, StormArtsFx.jag(r, fb.add(0, 0.02, 0), end, 0.12f), 0.02f, alpha, c.core, c.halo);
            }
        } else if (a.kind == SURFACE && r.nextInt(2) == 0) {
            // surface grounds carry little spurs.
            double ang = r.nextDouble() * (float) (Math.PI * 2);
            Vec3 end = fb.add(Math.cos(ang) * 0.35, (r.nextDouble() - 0.5) * 0.2, Math.sin(ang) * 0.35);
            LightningDraw.bolt(m, vc, StormArtsFx.jag(r, fb, end, 0.10f), 0.016f, alpha, c.core, c.halo);
        }
    }

    /** little electric barbs licking out of the eyes. */
    private static void eyes(Matrix4f m, VertexConsumer vc, LivingEntity god, Vec3[] pts, long now, float pt, Vec3 cam, LightningColours.Palette c) {
        // seeded by god id and game tick, so the barbs stay put within a tick and change on the
        // next.
        RandomSource r = RandomSource.create(god.getId() * 977L + now * 131);
        // fwd runs from the crown to the midpoint of the eyes, and side runs from the right eye to
        // the left. degenerate vectors fall back to fixed axes.
        Vec3 fwd = pts[EYE_R].add(pts[EYE_L]).scale(0.5).subtract(pts[CROWN]);
        Vec3 side = pts[EYE_L].subtract(pts[EYE_R]);
        fwd = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        boolean up = GodModeClient.poweringUp(god);
        for (int e = 0; e < 2; e++) {
            Vec3 eye = pts[e == 0 ? EYE_R : EYE_L].subtract(cam);
            Vec3 away = side.scale(e == 0 ? -1 : 1);
            // one or two barbs per eye, or two to three while powering up. each is skipped with
            // chance 1/4.
            int n = (up ? 2 : 1) + r.nextInt(2);
            for (int k = 0; k < n; k++) {
                if (r.nextInt(4) == 0) continue;
                // mostly outward to that eye's side, with a forward component between -0.45 and
                // 0.15 and random jitter.
                Vec3 dir = away.scale(0.6 + r.nextDouble() * 0.5).add(fwd.scale(0.15 - r.nextDouble() * 0.6))
                        .add(r.nextGaussian() * 0.25, r.nextGaussian() * 0.35, r.nextGaussian() * 0.25).normalize();
                // lengths run 0.12 to 0.40 blocks, or up to 0.57 while powering up.
                double len = 0.12 + r.nextDouble() * (up ? 0.45 : 0.28);
                List<Vector3f> pts2 = StormArtsFx.jag(r, eye, eye.add(dir.scale(len)), 0.06f);
                LightningDraw.bolt(m, vc, pts2, 0.012f, 0.95f, c.core, c.halo);
            }
        }
    }

    /** a boosting mjolnir flier trails lightning chains behind them. */
    private static void boostTrail(Matrix4f m, VertexConsumer vc, Player p, Vec3[] pts, long now, float pt, Vec3 cam, LightningColours.Palette c, boolean low) {
        // movement since the last tick. below 0.04 squared, which is 0.2 blocks per tick, no trail
        // is drawn.
        Vec3 v = new Vec3(p.getX() - p.xo, p.getY() - p.yo, p.getZ() - p.zo);
        if (v.lengthSqr() < 0.04) return;
        Vec3 back = v.normalize().scale(-1);
        // seeded per player and tick, so chains hold their shape within a tick.
        RandomSource r = RandomSource.create(p.getId() * 4099L + now * 31);
        int n = low ? 1 : 3;
        int[] from = inside(p) ? LOW_REACHERS : REACHERS;
        for (int i = 0; i < n; i++) {
            Vec3 a = pts[from[r.nextInt(from.length)]].subtract(cam);
            // each chain runs 1.6 to 4.2 blocks behind the landmark, with 0.35-scale jitter.
            // low-performance mode draws one chain instead of three.
            Vec3 b = a.add(back.scale(1.6 + r.nextDouble() * 2.6)).add(r.nextGaussian() * 0.35, r.nextGaussian() * 0.35, r.nextGaussian() * 0.35);
            LightningDraw.bolt(m, vc, GodModeClient.fractal(r, a, b, 0.18f), 0.030f, 0.9f, c.core, c.halo);
        }
    }
}

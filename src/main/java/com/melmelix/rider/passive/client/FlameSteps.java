package com.melmelix.rider.passive.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.passive.RiderPassives;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** flame_steps — while walking with the flame out, each foot leaves a print on the ground that
 *  steps through the sheet's stages as it ages and fades, with a few rising embers per print.
 *  Prints are drawn in two passes, one per palette texture. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FlameSteps {

    private FlameSteps() {}

    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/rider/fx/flame_steps.png");

    /**
     * Ages are compared against game time, so lifetimes are measured in game ticks.
     */
    private static final int   LIFE     = 30;   // ticks till a print is fully gone (1.5s)
    private static final int   LOW_LIFE = 18;   // low-perf: shorter life
    /**
     * Oldest prints are dropped first once a walker exceeds this many.
     */
    private static final int   MAX        = 24; // print ring per walker
    private static final int   EMBERS     = 3;  // embers per fresh print
    private static final int   LOW_EMBERS = 1;
    private static final double STRIDE = 0.60;  // blocks between footfalls
    private static final double LOW_STRIDE = 1.10;

    // sheet layout: 48x80, 4 columns of 12px cells x 6 stage rows.
    private static final float SHEET_W = 48f, SHEET_H = 80f, CELL = 12f;
    private static final int STAGES = 6;
    private static final float PRINT = 0.375f;  // world size of a sole
    private static final float HALF_SOLE = 0.125f; // ember placement extent around the print
    private static final int FULL_BRIGHT = 0xF000F0;

    private record Step(Vec3 at, float fx, float fz, boolean right, long born, int seed,
                        int embers, boolean angel) {}

    private static final class Walk {
        final ArrayDeque<Step> steps = new ArrayDeque<>();
        Vec3 last;
        Vec3 from;     // stride measures from the last placed print
        double moved;
        boolean right;
    }

    /**
     * Keyed by entity id; entries are removed only once their prints have expired and the entity
     * is gone.
     */
    private static final Map<Integer, Walk> WALKS = new HashMap<>();
    private static boolean hooked;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        // Leaving the world drops all trails so stale entity ids are not carried into the next
        // level.
        if (level == null || mc.player == null) { WALKS.clear(); return; }
        // Registers the render callback once, on the first tick that has a level.
        if (!hooked) { hooked = true; HellfireFx.onFrame(FlameSteps::frame); }
        // Nothing advances while paused.
        if (mc.isPaused()) return;
        long now = level.getGameTime();
        boolean low = LowPerf.on();

        for (Player p : level.players()) {
            // Only players within 64 blocks of the local player leave prints.
            if (p.distanceToSqr(mc.player) > 64 * 64) continue;
            Walk w = WALKS.get(p.getId());
            boolean on = RiderPassives.flameSteps(p) && !p.isSpectator() && !p.isPassenger()
                    && p.onGround() && !p.isInWater() && !p.isInvisible();
            if (!on) {
                // Clearing the anchors keeps a gap, such as a jump or swim, from counting as
                // stride; accumulated distance and live prints are kept.
                if (w != null) { w.last = null; w.from = null; }
                continue;
            }
            if (w == null) { w = new Walk(); WALKS.put(p.getId(), w); }

            Vec3 pos = p.position();
            // A jump of 2+ blocks in one tick (e.g. a teleport) isn't a stride — re-anchor `from`
            // at the new spot instead of counting it.
            if (w.last != null) {
                double hop = Math.sqrt((pos.x - w.last.x) * (pos.x - w.last.x)
                                     + (pos.z - w.last.z) * (pos.z - w.last.z));
                // Only horizontal movement counts; a hop of 2 or more blocks re-anchors instead of
                // adding distance.
                if (hop < 2.0) w.moved += hop;
                else w.from = pos;
            }
            w.last = pos;
            if (w.from == null) w.from = pos;
            if (w.moved < (low ? LOW_STRIDE : STRIDE)) continue;
            w.moved = 0;
            // Feet alternate on each print, starting with the right foot for a new walker.
            w.right = !w.right;

            double dx = pos.x - w.from.x, dz = pos.z - w.from.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            double fx, fz;
            if (d < 0.2) { // barely moved — fall back to the body facing
                float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
                fx = -Mth.sin(yaw); fz = Mth.cos(yaw);
            } else { fx = dx / d; fz = dz / d; }
            w.from = pos;

            // The print sits 0.17 blocks to the side of the path, perpendicular to the stride
            // direction.
            double side = w.right ? -0.17 : 0.17;
            double px = pos.x + fz * side, pz = pos.z - fx * side;
            Vec3 at = new Vec3(px, ground(level, px, pos.y, pz), pz);
            float fxI = (float) RiderMovesConfig.get(RiderMovesConfig.FX_INTENSITY);
            // Embers scale with effect intensity, capped at EMBERS; intensity above 1 adds
            // nothing.
            int nEmbers = Math.max(0, Math.min(EMBERS,
                    Math.round((low ? LOW_EMBERS : EMBERS) * Math.min(1f, fxI))));
            if (fxI > 0f && nEmbers == 0) nEmbers = 1; // tiny low values should still be visible
            w.steps.addLast(new Step(at, (float) fx, (float) fz, w.right,
                    now, level.random.nextInt(1024), nEmbers, ZarathosPalette.on(p)));
            while (w.steps.size() > MAX) w.steps.removeFirst();
        }

        int life = low ? LOW_LIFE : LIFE;
        WALKS.entrySet().removeIf(en -> {
            Walk w = en.getValue();
            while (!w.steps.isEmpty() && now - w.steps.peekFirst().born() > life) w.steps.removeFirst();
            return w.steps.isEmpty() && level.getEntity(en.getKey()) == null;
        });
    }

    /** Snap a print to the ground block (small drop tolerance covers mid-slab steps). */
    private static double ground(ClientLevel level, double x, double y, double z) {
        BlockHitResult r = level.clip(new ClipContext(new Vec3(x, y + 0.55, z), new Vec3(x, y - 0.60, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A hit found 0.5 blocks or more above the feet is ignored, and the print stays at foot
        // height.
        return r.getType() == HitResult.Type.BLOCK && r.getLocation().y < y + 0.50
                ? r.getLocation().y : y;
    }

    private static void frame(float pt) {
        var mc = Minecraft.getInstance();
        // Draws only while LateGlow is deferring, since the quads are handed to its deferred pass.
        if (mc.level == null || WALKS.isEmpty() || !LateGlow.deferring()) return;
        List<Step> steps = new ArrayList<>();
        for (Walk w : WALKS.values()) steps.addAll(w.steps);
        if (steps.isEmpty()) return;
        // The partial tick makes age, and so stage and fade, advance smoothly between ticks.
        long gt = mc.level.getGameTime();
        float life = LowPerf.on() ? LOW_LIFE : LIFE;
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.getPosition();
        // Copied so the deferred callback works on its own vectors.
        Vector3f camLeft = new Vector3f(cam.getLeftVector());
        Vector3f camUp   = new Vector3f(cam.getUpVector());
        boolean emissive = LateGlow.emissive();

        LateGlow.defer((pose, buffers) -> {
            // Two draw passes, one per palette texture; each step draws in the pass matching its palette.
            for (int pass = 0; pass < 2; pass++) {
                boolean angel = pass == 1;
                ResourceLocation tex = ZarathosTex.of(angel, TEX);
                RenderType type = emissive ? RenderType.entityTranslucentEmissive(tex) : ModRenderTypes.glowDecal(tex);
                VertexConsumer vc = buffers.getBuffer(type);
                PoseStack.Pose last = pose.last();
                Matrix4f mat = last.pose();

                for (Step s : steps) {
                    float age = (gt - s.born()) + pt;
                    float t = age / life;
                    if (t < 0 || t >= 1) continue; // dead
                    if (s.angel() != angel) continue; // other pass's palette
                    drawPrint(vc, last, mat, cp, s, age, t, emissive);
                    for (int k = 0; k < s.embers(); k++) drawEmber(vc, last, mat, cp, camLeft, camUp, s, k, age, life, emissive);
                }

                // Each pass ends its own batch because the two passes use different textures and
                // render types.
                buffers.endBatch(type);
            }
        });
    }

    private static void drawPrint(VertexConsumer vc, PoseStack.Pose last, Matrix4f mat, Vec3 cp,
                                  Step s, float age, float t, boolean emissive) {
        // Stage row advances with age, capped at the last stage.
        int row = Math.min(STAGES - 1, (int) (t * 6.6f));
        // Fade in over the first tick, fade out over the last 45% of the life.
        float a = Mth.clamp((1f - t) / 0.45f, 0f, 1f) * Mth.clamp(age, 0f, 1f);
        if (a <= 0.01f) return;

        // Bit 0 of the seed chooses the column pair, 0-1 or 2-3, and the age flips between the
        // pair.
        int col = (s.seed() & 1) * 2 + ((((int) (age / 3f)) + s.seed()) & 1); // alternates between two columns every 3 ticks
        float u0 = col * CELL / SHEET_W, u1 = (col + 1) * CELL / SHEET_W;
        if (s.right()) { float tmp = u0; u0 = u1; u1 = tmp; } // right foot — mirror horizontally
        float v0 = row * CELL / SHEET_H, v1 = (row + 1) * CELL / SHEET_H;

        // Lift grows a hair with camera distance so prints don't z-fight the ground.
        double dist = Math.sqrt(s.at().distanceToSqr(cp));
        // Example: 10 blocks away gives a lift of 0.012 + 0.006 = 0.018; the growth stops at 64
        // blocks.
        float lift = (float) (0.012 + Math.min(64.0, dist) * 0.0006);
        float x = (float) (s.at().x - cp.x);
        float y = (float) (s.at().y - cp.y) + lift;
        float z = (float) (s.at().z - cp.z);
        // Square sole quad oriented along the stride.
        float half = 0.1875f;
        float hx = s.fx() * half, hz = s.fz() * half;   // forward
        float sx = s.fz() * half, sz = -s.fx() * half;  // sideways
        float[] c = col(a, emissive);

        vtx(vc, last, mat, x - sx - hx, y, z - sz - hz, u1, v1, c);
        vtx(vc, last, mat, x - sx + hx, y, z - sz + hz, u1, v0, c);
        vtx(vc, last, mat, x + sx + hx, y, z + sz + hz, u0, v0, c);
        vtx(vc, last, mat, x + sx - hx, y, z + sz - hz, u0, v1, c);
    }

    private static void drawEmber(VertexConsumer vc, PoseStack.Pose last, Matrix4f mat, Vec3 cp,
                                  Vector3f left, Vector3f up, Step s, int k,
                                  float age, float life, boolean emissive) {
        int seed = s.seed(), b = k * 8;
        // Per-ember placement: on one of the four sole edges, at a random point along it.
        int edge = (int) (rnd(seed, b) * 4);
        float slide = rnd(seed, b + 1) * 2 - 1; // position along the edge, -1..1
        // Embers start within the first 30% of the print's life and live 35 to 60% of it.
        float birth = rnd(seed, b + 2) * 0.3f * life;
        float eLife = (0.35f + 0.25f * rnd(seed, b + 3)) * life;
        float rise = 0.025f + 0.020f * rnd(seed, b + 4);          // blocks/tick, decelerating
        float drift = (rnd(seed, b + 5) - 0.5f) * 0.012f;         // light sideways drift
        float drift2 = (rnd(seed, b + 6) - 0.5f) * 0.012f;
        boolean big = rnd(seed, b + 7) < 0.35f;

        float age2 = age - birth;
        // Embers that have not started yet or have run out draw nothing.
        if (age2 < 0 || age2 > eLife) return;
        float t = age2 / eLife;
        float lag = 0.9f * HALF_SOLE;
        float along = edge == 0 ? lag : edge == 1 ? -lag : slide * lag;
        float perp  = edge == 2 ? lag : edge == 3 ? -lag : slide * lag;
        along += drift * age2;
        perp  += drift2 * age2 + Mth.sin(age2 * 0.6f + k * 2.1f) * 0.015f; // lazy wobble
        float yLift = rise * age2 * (1f - 0.25f * t); // slows as it ages

        double wx = s.at().x + s.fx() * along + s.fz() * perp;
        double wz = s.at().z + s.fz() * along - s.fx() * perp;
        float x = (float) (wx - cp.x);
        float y = (float) (s.at().y + 0.03 + yLift - cp.y);
        float z = (float) (wz - cp.z);

        float half = (big && t < 0.6f ? 2f : 1f) / 64f; // big embers start at double size
        // Sprite cell advances with the ember's age; alpha fades over the last 30%.
        int cell = Math.min(7, (int) (t * 8));
        // Alpha drops linearly from 1 at t = 0.7 to 0 at t = 1.
        float a = t < 0.7f ? 1f : (1f - t) / 0.3f;
        float[] c = col(a, emissive);

        // Sample a small patch inside the ember cell.
        float v0 = 0.9125f, v1 = 0.9375f;
        float u0 = ((cell * 4 + 1)) / SHEET_W, u1 = ((cell * 4 + 3)) / SHEET_W;
        float lx = left.x() * half, ly = left.y() * half, lz = left.z() * half;
        float ux = up.x() * half,   uy = up.y() * half,   uz = up.z() * half;
        vtx(vc, last, mat, x + lx - ux, y + ly - uy, z + lz - uz, u0, v1, c);
        vtx(vc, last, mat, x - lx - ux, y - ly - uy, z - lz - uz, u1, v1, c);
        vtx(vc, last, mat, x - lx + ux, y - ly + uy, z - lz + uz, u1, v0, c);
        vtx(vc, last, mat, x + lx + ux, y + ly + uy, z + lz + uz, u0, v0, c);
    }

    /** Vertex color for the fade. Emissive passes keep white RGB and fade alpha; normal passes
     *  fade RGB at full alpha. */
    private static float[] col(float lum, boolean emissive) {
        lum = Mth.clamp(lum, 0f, 1f);
        return emissive ? new float[]{1f, 1f, 1f, lum} : new float[]{lum, lum, lum, 1f};
    }

    private static void vtx(VertexConsumer vc, PoseStack.Pose last, Matrix4f mat,
                            float x, float y, float z, float u, float v, float[] c) {
        vc.addVertex(mat, x, y, z).setColor(c[0], c[1], c[2], c[3]).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(last, 0, 1, 0);
    }

    /** Stable 0..1 hash of a seed and an index. */
    private static float rnd(int seed, int k) {
        // Same seed and index always give the same value, so embers keep their paths from frame to
        // frame.
        int h = seed * 0x9E3779B1 + k * 0x85EBCA77;
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12; h *= 0x297A2D39; h ^= h >>> 15;
        // The top 24 bits divided by 2^24 give a value in [0, 1), never 1.
        return (h >>> 8) / (float) (1 << 24);
    }
}

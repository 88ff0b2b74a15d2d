/*
 * Plays the client side of a ground split: each payload becomes a Split whose crack cells are
 * enumerated once from SplitShape and kept in parallel arrays, all held in the shared ACTIVE list.
 * Each client tick resolves ground heights for newly revealed cells and spawns opening bursts,
 * front debris and lingering dust. The AFTER_PARTICLES stage then draws a lit dark decal and a
 * full-bright glow decal over every cell. A cell is drawn only after a tick has resolved its
 * height, so tick must run before draw shows anything. shake reads the same list to scale camera
 * shake by timing and distance.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.melmelix.network.GroundSplitPayload;
import com.melmelix.power.SplitShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GroundSplitFx {
    private static final ResourceLocation CRACK =
            MelmeLixMod.id("textures/misc/ground_crack.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/ground_crack_glow.png");
    private static final int LINGER = 40;   // ticks the cracks hold after the split, before fading
    private static final int FADE = 40;
    /**
     * Total lifetime: 44 build-up ticks, the split itself, the linger, then the fade; tick drops a
     * split once its age passes this.
     */
    private static final int LIFE = 44 + SplitShape.SPLIT_TICKS + LINGER + FADE;
    /**
     * A cell at ct = 110 gives run = 1 and appears at round(44 × 0.65) = 29 ticks plus its kind's
     * delay; a cell at ct = 2 appears after its delay alone.
     */
    private static final double RUN = 0.65; // share of the 44-tick build-up over which cells are revealed
    /**
     * Kept apart from Integer.MIN_VALUE, which marks a height not yet resolved, so a missing
     * ground is looked up only once.
     */
    private static final int NO_GROUND = Integer.MIN_VALUE + 1;
    private static final Vector3f PURPLE = new Vector3f(0.72f, 0.25f, 1.0f);
    private static final Vector3f DEEP = new Vector3f(0.32f, 0.06f, 0.55f);

    /** One crack's cells, enumerated once and anchored to world positions. */
    private static final class Split {
        final Level level;
        final SplitShape shape;
        final int ref;
        final boolean destructive;
        final long start;
        final int n;
        /**
         * Parallel arrays indexed by cell number; every array has length n.
         */
        final int[] x, z, kind, tile, rot, reveal;   // reveal = age the cell appears
        final int[] y;          // ground height, resolved lazily and cached
        final float[] t;                             // distance along the crack
        final boolean[] gone;                        // the ground block has turned to air

        Split(Level level, GroundSplitPayload p) {
            this.level = level;
            this.shape = new SplitShape(p.x(), p.z(), p.dirX(), p.dirZ(), p.seed());
            this.ref = p.ref();
            this.destructive = p.destructive();
            this.start = level.getGameTime();
            // Enumerate the crack's cells once here instead of on every tick and frame.
            var cells = new ArrayList<int[]>();
            int[] b = shape.bounds();
            // Decides which way kind 2 tiles are rotated, by whichever of the direction's
            // components is larger.
            boolean alongX = Math.abs(shape.dx) >= Math.abs(shape.dz);
            for (int cx = b[0]; cx <= b[2]; cx++) {
                for (int cz = b[1]; cz <= b[3]; cz++) {
                    int k = shape.kind(cx, cz);
                    // Kind 0 cells are not part of the crack and get no entry.
                    if (k == 0) continue;
                    // per kind: the atlas tile, its rotation and a reveal delay
                    double h = shape.hash3(cx, cz, 70);
                    double ct = shape.along(cx + 0.5, cz + 0.5);
                    int tl, rt, delay;
                    switch (k) {
                        case 1 -> {
                            tl = h < 0.6 ? 0 : 3; rt = (int)(shape.hash3(cx, cz, 71) * 4); delay = 3;
                        }
                        case 2 -> {
                            tl = 0; rt = (alongX ? 1 : 0) + (h < 0.5 ? 0 : 2); delay = 0;
                        }
                        case 3 -> {
                            tl = h < 0.35 ? 1 : 0; rt = (int)(shape.hash3(cx, cz, 71) * 4); delay = 6;
                        }
                        default -> {
                            tl = 2; rt = (int)(shape.hash3(cx, cz, 71) * 4); delay = 9;
                        }
                    }
                    // cells are revealed in order along the crack during the build-up
                    double run = (ct - 2.0) / 108.0;
                    int appear = (int)Math.round(run * 44.0 * RUN) + delay;
                    // rt & 3 keeps the rotation in 0..3, and the max keeps cells with ct below 2
                    // from a negative reveal age; ct travels through the int row as raw float
                    // bits.
                    cells.add(new int[]{cx, cz, k, tl, rt & 3, Math.max(0, appear),
                            Float.floatToIntBits((float) ct)});
                }
            }
            this.n = cells.size();
            this.x = new int[n]; this.z = new int[n]; this.kind = new int[n];
            this.tile = new int[n]; this.rot = new int[n]; this.reveal = new int[n];
            this.y = new int[n]; this.t = new float[n]; this.gone = new boolean[n];
            for (int i = 0; i < n; i++) {
                int[] c = cells.get(i);
                x[i] = c[0]; z[i] = c[1]; kind[i] = c[2]; tile[i] = c[3]; rot[i] = c[4];
                reveal[i] = c[5]; t[i] = Float.intBitsToFloat(c[6]);
                // Heights are not looked up here, because the chunk may not be loaded yet when the
                // payload arrives.
                y[i] = Integer.MIN_VALUE;    // resolved when the cell is first revealed
            }
        }

        /**
         * Measured in game time from the creation tick, so it stops advancing while the game time
         * does; the ticking code passes 0 for whole ticks.
         */
        float age(float partial) {
            return level.getGameTime() - start + partial;
        }
    }

    private static final List<Split> ACTIVE = new ArrayList<>();

    private GroundSplitFx() {}

    public static void start(GroundSplitPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Splits left over from another level are discarded before the new one is added.
        ACTIVE.removeIf(s -> s.level != mc.level);
        // At most eight splits run at once; the oldest is dropped first.
        if (ACTIVE.size() >= 8) ACTIVE.remove(0);
        ACTIVE.add(new Split(mc.level, p));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }

    // ─── particles: bursts as cells open, debris along the front, lingering dust ───

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (ACTIVE.isEmpty() || mc.isPaused()) return;
        ClientLevel level = mc.level;
        // Removes splits from other levels (all of them when no level is loaded) and those past
        // LIFE.
        ACTIVE.removeIf(s -> s.level != level || s.age(0) > LIFE);
        for (Split s : ACTIVE) tick(level, s);
    }

    private static void tick(ClientLevel level, Split s) {
        RandomSource r = level.random;
        int age = (int) s.age(0);
        // Negative during the 44-tick build-up, so the front checks below stay off until the split
        // begins.
        int split = age - 44;
        // once the split begins, the front advances 0.75 blocks along the crack per tick
        double front = 2.0 + split * 0.75;
        double before = front - 0.75;
        boolean low = LowPerf.on();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // cells that are revealed and still on solid ground this tick
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < s.n; i++) {
            // A cell whose block turned to air stays skipped for good.
            if (age < s.reveal[i] || s.gone[i]) continue;
            // resolve the ground height once; cells in unloaded chunks get NO_GROUND
            if (s.y[i] == Integer.MIN_VALUE)
                s.y[i] = level.hasChunk(s.x[i] >> 4, s.z[i] >> 4)
                        ? ground(level, s.x[i], s.z[i], s.ref) : NO_GROUND;
            if (s.y[i] == NO_GROUND) continue;
            BlockState state = level.getBlockState(p.set(s.x[i], s.y[i], s.z[i]));
            // Marking the cell gone also hides its decal in draw, because the ground under it is
            // no longer there.
            if (state.isAir()) { s.gone[i] = true; continue; }
            double ct = s.t[i];
            double cx = s.x[i] + 0.5, cy = s.y[i] + 1.02, cz = s.z[i] + 0.5;
            // The burst fires only on the exact tick the cell appears; in low-performance mode
            // only every fourth cell by index gets one.
            if (age == s.reveal[i] && (!low || (i & 3) == 0)) {
                // the burst where the cell opens
                for (int k = 0, bursts = s.kind[i] == 2 ? 3 : 1; k < bursts; k++) {
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            cx + (r.nextDouble() - 0.5) * 0.8, cy, cz + (r.nextDouble() - 0.5) * 0.8,
                            0.0, 0.15 + r.nextDouble() * 0.1, 0.0);
                }
                level.addParticle(ParticleTypes.SMOKE, cx, cy, cz, 0.0, 0.03, 0.0);
                if (s.kind[i] == 2) {
                    level.addParticle(new DustParticleOptions(PURPLE, 1.4f),
                            cx, cy + 0.1, cz, 0.0, 0.05, 0.0);
                }
            }
            // cells the front crossed this tick: smoke and debris falling into the gap
            if (split >= 0 && ct > before && ct <= front && (!low || (i & 3) == 0)) {
                if (r.nextInt(6) == 0) {
                    level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, cx, cy, cz,
                            0.0, 0.06, 0.0);
                }
                for (int k = 0; k < 2; k++) {
                    // Debris starts 1 to 11 blocks below the surface and falls, so it reads as
                    // material dropping into the gap.
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            cx + (r.nextDouble() - 0.5), cy - 1.0 - r.nextDouble() * 10.0,
                            cz + (r.nextDouble() - 0.5), 0.0, -0.4, 0.0);
                }
                if (s.kind[i] == 2) {
                    level.addParticle(new DustParticleOptions(DEEP, 2.4f),
                            cx, cy - 0.5, cz, 0.0, 0.08, 0.0);
                }
            }
            shown.add(i);
        }
        // lingering floor dust until the fade begins
        if (shown.isEmpty() || age > 44 + SplitShape.SPLIT_TICKS + LINGER) return;
        int n = LowPerf.particles(12);
        for (int k = 0; k < n; k++) {
            // spawned over random cells that are currently shown
            int i = shown.get(r.nextInt(shown.size()));
            double cx = s.x[i] + r.nextDouble(), cy = s.y[i] + 1.05, cz = s.z[i] + r.nextDouble();
            if (s.kind[i] == 2) {
                level.addParticle(new DustParticleOptions(PURPLE, 1.0f), cx, cy, cz, 0.0, 0.02, 0.0);
                if (r.nextInt(4) == 0) {
                    level.addParticle(ParticleTypes.REVERSE_PORTAL, cx, cy, cz, 0.0, 0.04, 0.0);
                }
            } else if (r.nextInt(5) == 0) {
                level.addParticle(ParticleTypes.LARGE_SMOKE, cx, cy, cz, 0.0, 0.02, 0.0);
            } else {
                level.addParticle(ParticleTypes.SMOKE, cx, cy, cz, 0.0, 0.03, 0.0);
            }
        }
    }

    /**
     * Wraps SplitShape's lookup so "no ground" is stored as NO_GROUND and not as the unresolved
     * marker.
     */
    private static int ground(ClientLevel level, int x, int z, int ref) {
        // SplitShape reports "no ground" as Integer.MIN_VALUE; cache it as NO_GROUND
        int g = SplitShape.ground(level, x, z, ref);
        return g == Integer.MIN_VALUE ? NO_GROUND : g;
    }

    // ─── camera shake ──────────────────────

    /**
     * The shake strength for a view point: a building rumble, the strike, then
     * a short decay, easing off with distance from the crack line.
     */
    public static float shake(Level level, Vec3 view) {
        // Takes the strongest value over all splits in this level rather than adding them
        // together.
        if (ACTIVE.isEmpty() || level == null) return 0f;
        float best = 0f;
        for (Split s : ACTIVE) {
            if (s.level != level) continue;
            float age = s.age(0f);
            float k = age - 44;
            float f;
            if (k < 0) {
                // Rises from 0.12 at age 0 to 0.25 at age 44.
                f = 0.12f + 0.13f * Math.max(0f, age) / 44f;     // the building rumble
            } else if (k <= SplitShape.SPLIT_TICKS) {
                // Drops from 0.95 at the strike to 0.45 at the end of the split, then falls to
                // zero over the next 20 ticks.
                f = 0.95f - 0.5f * k / SplitShape.SPLIT_TICKS;   // the strike
            } else if (k <= SplitShape.SPLIT_TICKS + 20) {
                f = 0.45f * (1f - (k - SplitShape.SPLIT_TICKS) / 20f);
            } else continue;
            // Projects the viewer onto the crack line, clamped to the 2..110 stretch the reveal
            // timing also uses, to find the nearest point on the crack.
            double t = Mth.clamp(s.shape.along(view.x, view.z), 2.0, 110.0);
            double px = s.shape.ox + s.shape.dx * t, pz = s.shape.oz + s.shape.dz * t;
            // Height difference is counted at half weight, because it is squared and then scaled
            // by 0.25.
            double d = Math.sqrt((view.x - px) * (view.x - px) + (view.z - pz) * (view.z - pz)
                    + (view.y - s.ref) * (view.y - s.ref) * 0.25);
            // Full strength within 20 blocks, falling linearly to zero at 84; at d = 52 the factor
            // is 0.5.
            f *= d <= 20 ? 1f : (float) Math.max(0.0, 1.0 - (d - 20) / 64.0);
            best = Math.max(best, f);
        }
        return best;
    }

    // ─── the crack decals on the ground ──────────────

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (ACTIVE.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Skipped during a shader mod's shadow pass, so the decals do not cast shadows.
        if (mc.level == null || ShaderCompat.shadowPass()) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // The event's model-view matrix goes into the pose; the global
        // model-view stack is reset to identity while drawing.
        PoseStack pose = new PoseStack();
        // The pose carries the whole view transform while the global model-view stack is identity,
        // so vertices are given relative to the camera.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
            PoseStack.Pose last = pose.last();
            // dark crack layer, lit by the world
            VertexConsumer dark = buffer.getBuffer(RenderType.entityTranslucent(
                    StoneTextures.of(GemType.POWER, CRACK)));
            for (Split s : ACTIVE) {
                if (s.level == mc.level) draw(s, dark, last, cam, partial, false);
            }
            // full-bright glow layer
            VertexConsumer glow = buffer.getBuffer(RenderType.eyes(StoneTextures.of(GemType.POWER, GLOW)));
            for (Split s : ACTIVE) {
                if (s.level == mc.level) draw(s, glow, last, cam, partial, true);
            }
            // The batch is flushed inside the try, while the model-view stack is still identity;
            // popping first would draw with the view applied twice.
            buffer.endBatch();
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void draw(Split s, VertexConsumer vc, PoseStack.Pose pose,
                             Vec3 cam, float partial, boolean glow) {
        float age = s.age(partial);
        float end = 44 + SplitShape.SPLIT_TICKS + LINGER;
        // Full opacity until the linger ends, then linear to zero over FADE ticks; halfway through
        // the fade out is 0.5.
        float out = age <= end ? 1f : Mth.clamp(1f - (age - end) / FADE, 0f, 1f);
        if (out <= 0f) return;
        // Ramps from 0 to 1 over the first ten ticks of the split, raising glow brightness up to
        // 1.4 times.
        float split = Mth.clamp((age - 44f) / 10f, 0f, 1f);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < s.n; i++) {
            int y = s.y[i];   // resolved in tick; gone cells skipped
            if (s.gone[i] || y == Integer.MIN_VALUE
                    || y == NO_GROUND || age < s.reveal[i]) continue;
            double dx = s.x[i] - cam.x, dz = s.z[i] - cam.z;
            // Cells more than 160 blocks away horizontally are not drawn.
            if (dx * dx + dz * dz > 160.0 * 160.0) continue;
            float a = Mth.clamp((age - s.reveal[i]) / 5f, 0f, 1f) * out;   // fade in over 5 ticks
            // The decal sits 0.012 above the block's top face so it does not z-fight with it.
            float fy = (float) (y + 1.0 + 0.012 - cam.y);
            float x0 = (float) dx, z0 = (float) dz;
            // The textures are treated as four tiles side by side in u, each a quarter wide.
            float u0 = s.tile[i] * 0.25f, u1 = u0 + 0.25f;
            if (glow) {
                float base = switch (s.kind[i]) {
                    case 1 -> 0.5f;
                    case 2 -> 1.0f;   // kind 2 glows brightest
                    case 3 -> 0.65f;
                    default -> 0.45f;
                };
                // The phase shifts with distance along the crack, so the pulse runs along the
                // crack rather than flashing all at once.
                float pulse = 0.7f + 0.3f * Mth.sin(age * 0.3f - s.t[i] * 0.35f);
                float k = a * base * pulse * (1f + 0.4f * split);
                // For the glow layer the fade goes into the colour with alpha left at 1, at
                // full-bright light.
                quad(vc, pose, x0, fy, z0, u0, u1, s.rot[i], k, k, k, 1f, 15728880);
            } else {
                // Light is sampled from the block above the ground cell, the one the decal faces.
                int light = LevelRenderer.getLightColor(s.level, p.set(s.x[i], y + 1, s.z[i]));
                quad(vc, pose, x0, fy, z0, u0, u1, s.rot[i], 1f, 1f, 1f, a, light);
            }
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, float x0, float y, float z0,
                             float u0, float u1, int rot, float r, float g, float b, float a, int light) {
        // One block-sized square in the xz plane at height y, starting at the cell's
        // camera-relative corner.
        float[][] corner = {{x0, z0}, {x0, z0 + 1}, {x0 + 1, z0 + 1}, {x0 + 1, z0}};
        float[][] uv = {{u0, 0}, {u0, 1}, {u1, 1}, {u1, 0}};
        for (int k = 0; k < 4; k++) {
            float[] c = corner[k];
            // Shifting the uv index by rot turns the tile in quarter turns without moving the
            // corners.
            float[] t = uv[(k + rot) & 3];
            vc.addVertex(pose.pose(), c[0], y, c[1])
                    .setColor(r, g, b, a).setUv(t[0], t[1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose, 0.0f, 1.0f, 0.0f);
        }
    }
}

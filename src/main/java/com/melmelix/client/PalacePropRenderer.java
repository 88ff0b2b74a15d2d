package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModBlocks;
import com.melmelix.world.asgard.gen.StarForgePieces;
import com.melmelix.world.asgard.prop.PalacePropEntity;
import com.melmelix.world.asgard.prop.RiftField;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural visuals for decorative palace props. Most props aren't a model and texture at all — they're a
 * handful of block cubes assembled in code and animated every frame:
 *   0 RAVEN — a jet-black bird whose wings and head flap and turn like a living animal
 *   1 ORRERY — a golden orbit machine of planet cubes on tilted rings, with a moon circling one planet
 *   2 LIBRARY — open books circling and fluttering around the prop
 *   3 STAR — glowing core cubes inside three turning gold rings, with pylon beams and a burst flash
 *   4 RIFT GATE — layered sheets of a sampled rift field
 *   5 TREASURE — a case item spinning on display, its name shown up close
 *   6 ARMILLARY — a celestial globe inside spinning gold hoops
 */
public class PalacePropRenderer extends EntityRenderer<PalacePropEntity> {

    /**
     * This is packed full light: block and sky light both at maximum. Parts drawn with it ignore
     * world lighting.
     */
    private static final int FULL = 0x00F000F0;

    public PalacePropRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(PalacePropEntity entity, float yaw, float partial, PoseStack ms,
                        MultiBufferSource buffers, int light) {
        float t = entity.tickCount + partial;
        // Game time is wrapped before the float conversion so it stays small enough for the
        // fractional partial tick to still register. A raw tick count in the tens of millions
        // would swallow the fraction and make motion step. This shared clock keeps every prop of
        // one kind in sync; t, from tickCount, is per entity.
        float time = (entity.level().getGameTime() % 240_000L) + partial;
        switch (entity.variant()) {
            case 0 -> raven(entity, t, ms, buffers, light);
            case 1 -> orrery(time, ms, buffers, light);
            case 2 -> books(entity, time, ms, buffers, light);
            case 3 -> star(entity, time, ms, buffers);
            case 4 -> portal(entity, time, ms, buffers);
            case 5 -> treasure(entity, time, partial, ms, buffers, light);
            case 6 -> armillary(time, ms, buffers, light);
        }
        // The name tag is handled by super, but it stays hidden because shouldShowName returns
        // false.
        super.render(entity, yaw, partial, ms, buffers, light);
    }

    // ---------------- helpers: assemble cuboids from real block models ----------------

    private static BlockRenderDispatcher blocks() {
        return Minecraft.getInstance().getBlockRenderer();
    }

    /**
     * A box of {@code block} with the given size, centred at the origin: scale the unit block, recentre it and
     * render through the vanilla block model path.
     */
    private static void cube(PoseStack ms, MultiBufferSource buffers, BlockState block, int light,
                             float sx, float sy, float sz) {
        ms.pushPose();
        ms.scale(sx, sy, sz);
        // The translate comes after the scale, so it moves half a scaled block and the box ends up
        // centred on the origin.
        ms.translate(-0.5F, -0.5F, -0.5F);
        blocks().renderSingleBlock(block, ms, buffers, light, OverlayTexture.NO_OVERLAY);
        ms.popPose();
    }

    /** Offset + {@link #cube} centred at a point in local (model) space — for composing a part off its parent. */
    private static void cube(PoseStack ms, MultiBufferSource buffers, BlockState block, int light,
                             float ox, float oy, float oz, float sx, float sy, float sz) {
        ms.pushPose();
        ms.translate(ox, oy, oz);
        cube(ms, buffers, block, light, sx, sy, sz);
        ms.popPose();
    }

    /** A flat ring of cuboids around the Y axis (gold rings on the orrery / star / armillary). */
    private static void ring(PoseStack ms, MultiBufferSource buffers, BlockState block, int light,
                             float radius, float thick, int n) {
        // Each segment is 8% longer than its arc so neighbouring cuboids overlap at the joints.
        // For radius 2.6 and n = 24, the arc is 2π·2.6/24 ≈ 0.68, and the segment is ≈ 0.735.
        float seg = (float) (2 * Math.PI * radius / n) * 1.08F;
        for (int i = 0; i < n; i++) {
            float a = (float) (2 * Math.PI * i / n);
            ms.pushPose();
            ms.mulPose(Axis.YP.rotation(a));
            ms.translate(radius, 0, 0);
            cube(ms, buffers, block, light, thick, thick, seg);
            ms.popPose();
        }
    }

    /** LowPerf halves the segment count, never going below 12. */
    private static int segs(int full) {
        // Examples: 40 becomes 20, and 18 becomes 12 rather than 9.
        return LowPerf.on() ? Math.max(12, full / 2) : full;
    }

    // ====================================================================================
    // 0 RAVEN — blocky raven: stout body, tail, wings, head, beak, legs.
    // ====================================================================================
    private void raven(PalacePropEntity entity, float t, PoseStack ms, MultiBufferSource buffers, int light) {
        // Palette: matte black wool body, blackstone beak and legs, gold eyes.
        BlockState black = Blocks.BLACK_WOOL.defaultBlockState();
        BlockState beak = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState eye = Blocks.GOLD_BLOCK.defaultBlockState();

        int id = entity.param();
        ms.pushPose();
        // each raven turned slightly its own way, gently bobbing
        ms.mulPose(Axis.YP.rotationDegrees(id == 0 ? -12 : 12));
        float bob = Mth.sin(t * 0.07F + id) * 0.012F;
        ms.translate(0, bob, 0);

        // legs — two stubby dark feet
        cube(ms, buffers, beak, light, -0.06F, 0.07F, 0.02F, 0.035F, 0.14F, 0.035F);
        cube(ms, buffers, beak, light, 0.06F, 0.07F, 0.02F, 0.035F, 0.14F, 0.035F);

        // body — a stout horizontal hull; the pitch dips the chest toward the ground.
        ms.pushPose();
        ms.translate(0, 0.27F, 0);
        ms.mulPose(Axis.XP.rotationDegrees(-14));
        cube(ms, buffers, black, light, 0.28F, 0.25F, 0.46F);
        // tail — a flat slab off the rear, angled downward
        ms.pushPose();
        ms.translate(0, 0.03F, -0.30F);
        ms.mulPose(Axis.XP.rotationDegrees(22));
        cube(ms, buffers, black, light, 0F, 0F, -0.08F, 0.20F, 0.04F, 0.28F);
        ms.popPose();

        // wings — hung flat at the shoulders along the hull, swinging outward when shaken
        float flap = wingShake(t, id);
        for (int side = -1; side <= 1; side += 2) {
            ms.pushPose();
            ms.translate(side * 0.14F, 0.08F, 0);
            // Wings mirror by side, so both swing outward together.
            ms.mulPose(Axis.ZP.rotationDegrees(side * (flap * 70F)));
            cube(ms, buffers, black, light, side * 0.02F, -0.07F, -0.04F, 0.04F, 0.20F, 0.44F);
            ms.popPose();
        }
        ms.popPose();

        // head — turns to glance around and tilts to listen; a head cube, a short cube beak and tiny gold eyes
        ms.pushPose();
        ms.translate(0, 0.45F, 0.20F);
        ms.mulPose(Axis.YP.rotationDegrees(headTurn(t, id)));
        ms.mulPose(Axis.ZP.rotationDegrees(headTilt(t, id)));
        cube(ms, buffers, black, light, 0.19F, 0.19F, 0.21F);
        cube(ms, buffers, beak, light, 0F, -0.025F, 0.17F, 0.07F, 0.07F, 0.16F);
        cube(ms, buffers, beak, light, 0F, -0.055F, 0.24F, 0.05F, 0.05F, 0.05F);
        // tiny fullbright eyes
        cube(ms, buffers, eye, FULL, 0.098F, 0.03F, 0.05F, 0.012F, 0.04F, 0.04F);
        cube(ms, buffers, eye, FULL, -0.098F, 0.03F, 0.05F, 0.012F, 0.04F, 0.04F);
        ms.popPose();

        ms.popPose();
    }

    // ---- stateless life cycles: phase-staggered so the pair never moves in lockstep ----

    /** Head yaw: dwells mostly, then a quick smooth glance to a new angle. */
    private static float headTurn(float t, int id) {
        // Period is 46 ticks for id 0 and 59 for id 1, so the two heads drift out of phase.
        float period = 46f + (id * 13);          // dwell between glances
        int k = (int) Math.floor(t / period);
        // The turn occupies only the first 8 ticks of each period and the head holds still for the
        // rest. It starts from the previous glance's target, so the turns chain together without a
        // jump.
        float f = Mth.clamp((t - k * period) / 8f, 0f, 1f);
        // Smoothstep makes zero velocity at both ends of the turn.
        f = f * f * (3 - 2 * f);                  // ease in/out
        float from = look(k - 1, id);
        float to = look(k, id);
        return Mth.lerp(f, from, to);
    }

    /** Deterministic per-(glance#,id) yaw so each turn has a fixed target angle. */
    private static float look(int k, int id) {
        // The glance index and id are mixed into a stable hash, so the same k always gives the
        // same target. The shift folds high bits down before the low 10 bits are taken.
        long h = ((long) k * -7046029254386353131L) ^ ((long) id * 7146057691288625177L);
        h ^= h >>> 29;
        // The low 10 bits are 0..1023, which maps to -0.5..0.5.
        float r = ((h & 1023L) / 1023f) - 0.5f;   // -0.5..0.5
        return r * 110f;                           // turn up to ~±55° either way
    }

    /** Curious head tilt: a small occasional side-tilt while listening. */
    private static float headTilt(float t, int id) {
        float period = 140f;
        // p is 0..140. The tilt plays only while p < 20 as a half sine, peaking at 22° at p = 10.
        float p = (t + id * 31f) % period;
        if (p < 20f) return Mth.sin(p / 20f * (float) Math.PI) * 22f;
        return 0f;
    }

    /** Quick 0..1 wing-shake envelope: a burst of three beats, then long stillness. */
    private static float wingShake(float t, int id) {
        float period = 300f;
        float p = (t + id * 97f) % period;
        if (p < 16f) {
            // |sin| over three half-periods in 16 ticks gives three 0..1 beats, which the wing
            // scales to at most 70°.
            return Math.abs(Mth.sin(p / 16f * (float) Math.PI * 3f));
        }
        return 0f;
    }

    // ====================================================================================
    // 1 ORRERY — every spin and orbit is driven by absolute game time.
    // ====================================================================================
    private static final float[][] PLANETS = {
            // radius, scale, period, axis tilt about X
            {2.6F, 0.62F, 600, 6f},   // mercury
            {3.7F, 0.80F, 980, -4f},   // venus
            {4.9F, 0.90F, 1500, 9f},   // earth
            {6.1F, 0.72F, 2100, -7f},   // mars
            {7.4F, 1.15F, 2900, 3f},   // jupiter
            {8.6F, 0.90F, 3900, -10f},   // saturn
    };

    private static BlockState planet(int i) {
        return switch (i) {
            case 0 -> Blocks.MAGMA_BLOCK.defaultBlockState();
            case 1 -> Blocks.AMETHYST_BLOCK.defaultBlockState();
            case 2 -> Blocks.LAPIS_BLOCK.defaultBlockState();
            case 3 -> Blocks.PACKED_ICE.defaultBlockState();
            case 4 -> Blocks.GOLD_BLOCK.defaultBlockState();
            default -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
        };
    }

    private void orrery(float time, PoseStack ms, MultiBufferSource buffers, int light) {
        BlockState gold = Blocks.GOLD_BLOCK.defaultBlockState();

        // central pole and two counter-turning glowing cubes
        cube(ms, buffers, gold, light, 0, -2.6F, 0, 0.16F, 5.2F, 0.16F);
        ms.pushPose();
        ms.mulPose(Axis.YP.rotation(time * 0.010F));
        ms.mulPose(Axis.XP.rotationDegrees(45));
        ms.mulPose(Axis.ZP.rotationDegrees(35));
        cube(ms, buffers, Blocks.SHROOMLIGHT.defaultBlockState(), FULL, 1.30F, 1.30F, 1.30F);
        ms.popPose();
        ms.pushPose();
        ms.mulPose(Axis.YP.rotation(-time * 0.013F));
        ms.mulPose(Axis.ZP.rotationDegrees(45));
        cube(ms, buffers, Blocks.OCHRE_FROGLIGHT.defaultBlockState(), FULL, 1.15F, 1.15F, 1.15F);
        ms.popPose();
        // central sun glow
        glowDisc(ms, buffers, 0, 0, 0, 1.0F, 2.6F, 1.0F, 0.75F, 0.30F, 0.55F);

        for (int i = 0; i < PLANETS.length; i++) {
            float[] p = PLANETS[i];
            ms.pushPose();
            // orbit ring (thin gold), around the Y axis, tilted about X
            ms.mulPose(Axis.XP.rotationDegrees(p[3]));
            // Segment count grows with orbit size but is at least 24. Mercury at 2.6 gives 18,
            // raised to 24; Saturn at 8.6 gives 60.
            ring(ms, buffers, gold, light, p[0], 0.06F, segs(Math.max(24, (int) (p[0] * 7))));
            // place the body on the ring; keep an arm and a rod so it is visibly mounted
            float ang = (float) (time / p[2] * 2 * Math.PI + i * 1.7);
            ms.mulPose(Axis.YP.rotation(ang));
            // The arm is centred at half the radius with length equal to the radius, so it runs
            // from the pole to the planet.
            cube(ms, buffers, gold, light, p[0] * 0.5F, -0.25F, 0, p[0], 0.05F, 0.05F);
            ms.translate(p[0], 0, 0);
            cube(ms, buffers, gold, light, 0, -0.12F, 0, 0.05F, 0.25F, 0.05F);
            // This spin is applied after the translate, so the body turns in place without
            // changing its orbit.
            ms.mulPose(Axis.YP.rotation(time * 0.05F));          // body spins on its own axis
            cube(ms, buffers, planet(i), light, p[1], p[1], p[1]);
            // a little moon circling the Earth
            if (i == 2) {
                // The moon's rotation stacks on the planet's own spin, so its effective angular
                // speed is 0.05 + 0.08 per tick.
                ms.mulPose(Axis.YP.rotation(time * 0.08F));
                cube(ms, buffers, Blocks.WHITE_CONCRETE.defaultBlockState(), light, 0.8F, 0, 0, 0.24F, 0.24F, 0.24F);
            }
            // a ring around the fifth planet
            if (i == 4) {
                // The tilt applies only to the extra ring; it comes after the planet cube, so the
                // planet itself is untouched.
                ms.mulPose(Axis.XP.rotationDegrees(20));
                ring(ms, buffers, gold, light, 1.05F, 0.06F, segs(18));
            }
            ms.popPose();
        }
    }

    // ====================================================================================
    // 2 LIBRARY — open books circling the prop on the absolute clock.
    // ====================================================================================
    private static final BlockState[] COVERS = {
            Blocks.RED_WOOL.defaultBlockState(), Blocks.BROWN_WOOL.defaultBlockState(),
            Blocks.BLUE_WOOL.defaultBlockState(), Blocks.GREEN_WOOL.defaultBlockState(),
            Blocks.PURPLE_WOOL.defaultBlockState(),
    };

    private void books(PalacePropEntity entity, float time, PoseStack ms, MultiBufferSource buffers, int light) {
        int kind = entity.param();
        // Kind 0 has 14 books, kind 2 has 10, and every other kind has 5.
        int n = kind == 0 ? 14 : (kind == 2 ? 10 : 5);
        // Rounding up keeps at least one book: 14 becomes 7, and 5 becomes 3.
        if (LowPerf.on()) n = (n + 1) / 2;
        float radius = kind == 0 ? 3.4F : (kind == 2 ? 6.0F : 1.3F);
        for (int i = 0; i < n; i++) {
            // Steps of the golden angle in radians never repeat a position, so books don't stack
            // up.
            float phase = i * 2.39996F;                       // golden-angle — no grid alignment
            float hz = kind == 0 ? 0.012F : 0.020F;
            float ang = time * hz + phase;
            // (i * 7) % 5 is 0..4, so radii fall between 60% and 100% of the base.
            float r = kind == 0 ? radius * (0.6F + 0.4F * ((i * 7) % 5) / 4f) : radius;
            // kind 0: a slowly rising column of books that wraps every 6 blocks; otherwise a gentle hover
            float h = kind == 0 ? (time * 0.01F + i * 0.37F) % 6.0F : 0.6F + 0.25F * Mth.sin(time * 0.05F + phase);
            float tumble = 0.08F * Mth.sin(time * 0.11F + phase);

            ms.pushPose();
            ms.translate(Mth.cos(ang) * r, h + tumble, Mth.sin(ang) * r);
            ms.mulPose(Axis.YP.rotation(-ang));
            ms.mulPose(Axis.XP.rotationDegrees(-12));
            float open = 35 + 28 * Mth.sin(time * 0.35F + phase * 3);
            float s = kind == 1 ? 1.4F : 1.8F;
            ms.scale(s, s, s);
            book(ms, buffers, COVERS[i % COVERS.length], light, open);
            ms.popPose();
        }
    }

    /** One open book at the ms origin, fanned {@code open} degrees about the spine (Z). */
    private static void book(PoseStack ms, MultiBufferSource buffers, BlockState cover, int light, float open) {
        BlockState page = Blocks.WHITE_CONCRETE.defaultBlockState();
        // spine + two covers + paper strip per side, hinged about Z so they fan open
        cube(ms, buffers, cover, light, 0, 0, 0, 0.04F, 0.04F, 0.34F);
        for (int side = -1; side <= 1; side += 2) {
            ms.pushPose();
            // At open = 90 the covers lie flat. open swings between 7 and 63, so the covers stay
            // partly raised.
            ms.mulPose(Axis.ZP.rotationDegrees(side * (90 - open)));
            cube(ms, buffers, cover, light, side * 0.13F, 0, 0, 0.26F, 0.025F, 0.34F);
            ms.mulPose(Axis.ZP.rotationDegrees(-side * 6));
            cube(ms, buffers, page, light, side * 0.12F, 0.025F, 0, 0.22F, 0.03F, 0.30F);
            ms.popPose();
        }
    }

    // ====================================================================================
    // 3 STAR — glowing core, gold rings, pylon beams and a burst flash.
    // ====================================================================================
    private void star(PalacePropEntity entity, float time, PoseStack ms, MultiBufferSource buffers) {
        boolean active = entity.active();
        // core pulse, stronger while active
        float pulse = 1.0F + 0.06F * Mth.sin(time * 0.21F) + (active ? 0.08F * Mth.sin(time * 0.90F) : 0F);
        float core = 2.3F * pulse;

        // three glowing core cubes, each turning at its own rate
        for (int i = 0; i < 3; i++) {
            ms.pushPose();
            ms.mulPose(Axis.YP.rotation(time * (0.011F + i * 0.004F) + i));
            ms.mulPose(Axis.XP.rotationDegrees(20.0F + 45.0F * i));
            ms.mulPose(Axis.ZP.rotationDegrees(35.0F + 25.0F * i));
            cube(ms, buffers, i == 1 ? Blocks.OCHRE_FROGLIGHT.defaultBlockState() : Blocks.SHROOMLIGHT.defaultBlockState(),
                    FULL, core, core, core);
            ms.popPose();
        }
        BlockState gold = Blocks.GOLD_BLOCK.defaultBlockState();
        float[][] shells = {{4.0F, 0.011F, 0F}, {4.8F, -0.008F, 60F}, {5.6F, 0.006F, 120F}};
        for (float[] sh : shells) {
            ms.pushPose();
            ms.mulPose(Axis.YP.rotationDegrees(sh[2]));
            ms.mulPose(Axis.XP.rotation(time * sh[1] + sh[2]));
            ring(ms, buffers, gold, FULL, sh[0], 0.18F, segs(40));
            ms.popPose();
        }

        // While active, the corona grows from 5 to 6.5 and becomes more opaque.
        float corona = (active ? 6.5F : 5.0F) * pulse;
        glowDisc(ms, buffers, 0, 0, 0, 1.6F, corona, 1.0F, 0.70F, 0.30F, active ? 0.80F : 0.60F);
        glowDisc(ms, buffers, 0, 0, 0, 0.0F, 2.2F * pulse, 1.0F, 0.95F, 0.80F, 0.90F);

        // beams from each pylon tip to the star's surface
        float link = 0.75F + 0.25F * Mth.sin(time * 1.30F);
        for (double[] tip : StarForgePieces.pylonTips()) {
            Vector3f from = new Vector3f((float) (tip[0] - entity.getX()), (float) (tip[1] - entity.getY()),
                    (float) (tip[2] - entity.getZ()));
            // Each beam ends on a sphere of radius 2.2 in the direction of its pylon, not at the
            // star's centre.
            Vector3f to = new Vector3f(from).normalize().mul(2.2F);
            beam(ms, buffers, from, to, 0.35F * link, 0.45F, 0.75F, 1.0F, 0.7F);
        }
        if (active) {
            Vector3f a = new Vector3f((float) (73.5 - entity.getX()), (float) (309 - entity.getY()),
                    (float) (-71.5 - entity.getZ()));
            beam(ms, buffers, new Vector3f(a).normalize().mul(2.0F), a, 0.5F * link, 1.0F, 0.6F, 0.2F, 0.75F);
        }

        // expanding flash and shockwave for 30 ticks after a burst
        int since = entity.sinceBurst();
        // The flash and shockwave show only for 0..29 ticks after a burst; any value outside that
        // range draws nothing. f runs 0..1 as alpha fades to zero.
        if (since >= 0 && since < 30) {
            float f = since / 30f;
            glowDisc(ms, buffers, 0, 0, 0, 0f, 6.0F + f * 18.0F, 1.0F, 0.90F, 0.60F, (1f - f) * 0.90F);
            flatRing(ms, buffers, 3.0F + f * 24.0F, 1.2F, 1.0F, 0.80F, 0.40F, (1f - f) * 0.80F);
        }
    }

    // ====================================================================================
    // 4 RIFT GATE — layered sheets of the sampled rift field.
    // ====================================================================================
    private static final float[][] GATE = {{0.62F, 0.30F, 1.0F}, {0.20F, 0.90F, 0.8F}, {1.00F, 0.60F, 0.2F}};
    private static float[] riftGrid = new float[0];
    private static final float[] RIFT_SAMPLE = new float[4];

    private void portal(PalacePropEntity entity, float time, PoseStack ms, MultiBufferSource buffers) {
        // floorMod keeps a negative param inside 0..2 instead of throwing on a negative index.
        float[] color = GATE[Math.floorMod(entity.param(), GATE.length)];
        boolean low = LowPerf.on();
        int per = low ? 2 : 4;      // interior samples per grid cell in each axis
        int layers = low ? 2 : 3;
        // Each param offsets its clock by 37 ticks, so gates of different colours don't animate in
        // step.
        float t = time + entity.param() * 37F;

        LateGlow.energy(ms, buffers, RenderType.lightning(), (m, vc) -> {
            int rows = 11;
            int hw = 3;
            // a full height x width grid, sampled once per corner per layer
            int nz = (2 * hw + 1) * per + 1;
            int ny = rows * per + 1;
            float z0 = -(hw + 0.5F);
            float y0 = -rows / 2.0F;
            float cell = 1F / per;
            // one grid per layer, rows first: (j*nz + i) * 4 = r, g, b, a
            if (riftGrid.length < nz * ny * 4) riftGrid = new float[nz * ny * 4];
            float[] grid = riftGrid;

            for (int l = 0; l < layers; l++) {
                // With LowPerf, l = 0, 1 maps to layers 0 and 2, so the front and back sheets
                // survive and the middle one is dropped.
                int layer = low ? l * 2 : l;          // LowPerf keeps layers 0 and 2
                float x = RiftField.DEPTH[layer];
                // All corners are sampled first and the quads are emitted afterwards. Each
                // interior corner is shared by four cells, so RiftField.sample runs once per
                // corner rather than four times.
                for (int jj = 0; jj < ny; jj++) {
                    for (int ii = 0; ii < nz; ii++) {
                        RiftField.sample(y0 + jj * cell, z0 + ii * cell, layer, t, color, RIFT_SAMPLE);
                        System.arraycopy(RIFT_SAMPLE, 0, grid, (jj * nz + ii) * 4, 4);
                    }
                }
                for (int j = 0; j < ny - 1; j++) {
                    // Grid row j lies in rift row ky = j / per + 1, giving a 1-based row of
                    // 1..rows. With per = 4, j = 0..3 gives row 1.
                    int ky = j / per + 1;
                    float halfW = RiftField.halfWidth(ky);
                    float ya = y0 + j * cell;
                    float yb = ya + cell;
                    for (int i = 0; i < nz - 1; i++) {
                        float za = z0 + i * cell;
                        float zb = za + cell;
                        // skip cells outside the rift's half width for this row
                        if (za < -halfW - 0.001F || zb > halfW + 0.001F) continue;
                        int a00 = (j * nz + i) * 4;
                        int a01 = (j * nz + i + 1) * 4;
                        int a10 = ((j + 1) * nz + i) * 4;
                        int a11 = ((j + 1) * nz + i + 1) * 4;
                        // The corners go zb, za along the lower edge, then za, zb along the upper
                        // edge, so the quad winds around its perimeter. Swapping any two of them
                        // would make a bow-tie.
                        riftVertex(vc, m, grid, x, ya, zb, a01);
                        riftVertex(vc, m, grid, x, ya, za, a00);
                        riftVertex(vc, m, grid, x, yb, za, a10);
                        riftVertex(vc, m, grid, x, yb, zb, a11);
                    }
                }
            }
        });
    }

    private static void riftVertex(VertexConsumer vc, Matrix4f m,
                                   float[] grid, float x, float y, float z, int base) {
        vc.addVertex(m, x, y, z).setColor(grid[base], grid[base + 1], grid[base + 2], grid[base + 3]);
    }

    // ====================================================================================
    // 5 TREASURE — the case item, spinning and bobbing, with its name shown up close.
    // ====================================================================================
    private void treasure(PalacePropEntity entity, float time, float partial, PoseStack ms,
                          MultiBufferSource buffers, int light) {
        ItemStack stack = PalacePropEntity.caseItem(entity.param());
        ms.pushPose();
        ms.translate(0, 0.45F + 0.06F * Mth.sin(time * 0.06F + entity.getId()), 0);
        ms.mulPose(Axis.YP.rotation(time * 0.025F + entity.getId()));
        ms.scale(0.85F, 0.85F, 0.85F);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack,
                ItemDisplayContext.FIXED, LightTexture.pack(Math.max(LightTexture.block(light), 12), Math.max(LightTexture.sky(light), 12)),
                OverlayTexture.NO_OVERLAY, ms, buffers, entity.level(), entity.getId());
        ms.popPose();

        Camera cam = this.entityRenderDispatcher.camera;
        // The name shows only when the camera is within √20 ≈ 4.47 blocks.
        if (cam != null && cam.getPosition().distanceToSqr(entity.position()) < 20.0) {
            ms.pushPose();
            ms.translate(0, 0.6F, 0);
            // This draws explicitly, because shouldShowName returns false and the default tag path
            // never draws.
            renderNameTag(entity, stack.getHoverName(), ms, buffers, light, partial);
            ms.popPose();
        }
    }

    // ====================================================================================
    // 6 ARMILLARY — globe, outer ring and spinning hoops around a bright core.
    // ====================================================================================
    private void armillary(float time, PoseStack ms, MultiBufferSource buffers, int light) {
        BlockState gold = Blocks.GOLD_BLOCK.defaultBlockState();

        // base post under the cage
        cube(ms, buffers, gold, light, 0, -1.9F, 0, 0.20F, 0.90F, 0.20F);
        // outer vertical ring
        ms.pushPose();
        ms.mulPose(Axis.ZP.rotationDegrees(90));
        ring(ms, buffers, gold, light, 2.6F, 0.12F, segs(40));
        ms.popPose();
        // tilted celestial globe, slowly turning
        ms.pushPose();
        ms.mulPose(Axis.ZP.rotationDegrees(23.4F));
        ms.mulPose(Axis.YP.rotation(time * 0.004F));
        cube(ms, buffers, ModBlocks.CELESTIAL_VAULT.get().defaultBlockState(), FULL, 1.1F, 1.1F, 1.1F);
        ms.popPose();
        // three hoops at different tilts and on their own slow spins, so it never locks
        float[][] hoops = {{1.6F, 0.007F, 0F}, {2.0F, -0.005F, 23.4F}, {2.35F, 0.004F, 90F}};
        for (float[] h : hoops) {
            ms.pushPose();
            ms.mulPose(Axis.ZP.rotationDegrees(h[2]));
            ms.mulPose(Axis.YP.rotation(time * h[1]));
            // Only the 90° hoop gets an extra quarter turn about X, which puts it in a plane
            // crossing the other two.
            ms.mulPose(Axis.XP.rotationDegrees(h[2] == 90 ? 90 : 0));
            ring(ms, buffers, gold, light, h[0], 0.08F, segs(36));
            ms.popPose();
        }
        glowDisc(ms, buffers, 0, 0, 0, 0f, 1.4F, 0.60F, 0.70F, 1.0F, 0.25F);
    }

    // ---------------- shared glow primitives ----------------

    /** A flat additive disc facing the camera — core/corona/bloom. */
    private void glowDisc(PoseStack ms, MultiBufferSource buffers, float cx, float cy, float cz,
                          float rInner, float rOuter, float r, float g, float b, float a) {
        ms.pushPose();
        ms.translate(cx, cy, cz);
        // Applying the camera orientation keeps the flat disc facing the viewer from any angle.
        ms.mulPose(this.entityRenderDispatcher.cameraOrientation());
        int segs = LowPerf.on() ? 16 : 28;
        LateGlow.energy(ms, buffers, RenderType.lightning(), (m, vc) -> {
            for (int i = 0; i < segs; i++) {
                float a0 = (float) (i * Math.PI * 2 / segs), a1 = (float) ((i + 1) * Math.PI * 2 / segs);
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // solid inner disc out to rInner
                if (rInner > 0) {
                    // The repeated centre vertex collapses this quad into a triangle, giving a fan
                    // slice.
                    vc.addVertex(m, 0, 0, 0).setColor(r, g, b, a);
                    vc.addVertex(m, 0, 0, 0).setColor(r, g, b, a);
                    vc.addVertex(m, c1 * rInner, s1 * rInner, 0).setColor(r, g, b, a);
                    vc.addVertex(m, c0 * rInner, s0 * rInner, 0).setColor(r, g, b, a);
                }
                // feathered annulus to transparent outer
                float in0 = Math.max(rInner, 0);
                vc.addVertex(m, c0 * in0, s0 * in0, 0).setColor(r, g, b, a);
                vc.addVertex(m, c1 * in0, s1 * in0, 0).setColor(r, g, b, a);
                // Outer vertices have alpha 0, so the glow fades to nothing at rOuter.
                vc.addVertex(m, c1 * rOuter, s1 * rOuter, 0).setColor(r, g, b, 0);
                vc.addVertex(m, c0 * rOuter, s0 * rOuter, 0).setColor(r, g, b, 0);
            }
        });
        ms.popPose();
    }

    /** A flat ring in the XZ plane (the burst shockwave). */
    private static void flatRing(PoseStack ms, MultiBufferSource buffers, float radius, float thick,
                                 float r, float g, float b, float a) {
        LateGlow.energy(ms, buffers, RenderType.lightning(), (m, vc) -> {
            int segs = 40;
            for (int i = 0; i < segs; i++) {
                float a0 = (float) (i * Math.PI * 2 / segs), a1 = (float) ((i + 1) * Math.PI * 2 / segs);
                float ri = radius - thick, ro = radius;
                // The inner edge is transparent and the outer edge opaque, so the shockwave has a
                // hard leading rim.
                vc.addVertex(m, Mth.cos(a0) * ri, 0, Mth.sin(a0) * ri).setColor(r, g, b, 0f);
                vc.addVertex(m, Mth.cos(a1) * ri, 0, Mth.sin(a1) * ri).setColor(r, g, b, 0f);
                vc.addVertex(m, Mth.cos(a1) * ro, 0, Mth.sin(a1) * ro).setColor(r, g, b, a);
                vc.addVertex(m, Mth.cos(a0) * ro, 0, Mth.sin(a0) * ro).setColor(r, g, b, a);
            }
        });
    }

    /** A feathered beam between two points in local space (pylon tethers). */
    private static void beam(PoseStack ms, MultiBufferSource buffers, Vector3f from, Vector3f to,
                             float w, float r, float g, float b, float a) {
        Vector3f dir = new Vector3f(to).sub(from);
        // A near-zero length is skipped because normalizing it would yield NaN.
        if (dir.lengthSquared() < 1e-4F) return;
        dir.normalize();
        Vector3f side = new Vector3f(dir).cross(0, 1, 0);
        // A vertical beam makes the cross product with +Y vanish, so X is used as the side
        // instead.
        if (side.lengthSquared() < 1e-4F) side.set(1, 0, 0);
        side.normalize().mul(w);
        // The beam is two crossed ribbons, so it stays visible from any side. Each ribbon is two
        // quads, opaque along the centre line and transparent at the edges.
        Vector3f up = new Vector3f(dir).cross(side).normalize().mul(w);
        LateGlow.energy(ms, buffers, RenderType.lightning(), (m, vc) -> {
            Vector3f[] dirs = {side, up};
            for (Vector3f d : dirs) {
                vc.addVertex(m, from.x - d.x, from.y - d.y, from.z - d.z).setColor(r, g, b, 0);
                vc.addVertex(m, to.x - d.x, to.y - d.y, to.z - d.z).setColor(r, g, b, 0);
                vc.addVertex(m, to.x, to.y, to.z).setColor(r, g, b, a);
                vc.addVertex(m, from.x, from.y, from.z).setColor(r, g, b, a);
                vc.addVertex(m, from.x, from.y, from.z).setColor(r, g, b, a);
                vc.addVertex(m, to.x, to.y, to.z).setColor(r, g, b, a);
                vc.addVertex(m, to.x + d.x, to.y + d.y, to.z + d.z).setColor(r, g, b, 0);
                vc.addVertex(m, from.x + d.x, from.y + d.y, from.z + d.z).setColor(r, g, b, 0);
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(PalacePropEntity entity) {
        return MelmeLixMod.id("textures/misc/white.png");
    }

    @Override
    protected boolean shouldShowName(PalacePropEntity e) {
        return false;
    }
}

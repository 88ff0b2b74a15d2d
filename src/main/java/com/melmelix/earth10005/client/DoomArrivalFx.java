/*
 * Draws the client-side spectacle of Doom's arrival on Earth-10005. A client tick handler spawns
 * particles for the landing ring, Doom's fists, and waking and rising sentinels, plus camera ash,
 * and eases a fog distance that other code reads through fogFar(). A render-stage handler runs
 * after entities and queues geometry through LateGlow.defer. That geometry covers the seams and
 * crackle around the fists, a soft sun during the entrance scene, and the landing glow, cracks and
 * shockwave ring. Between calls it keeps fogFar, per-sentinel event progress in SHOWN, the last
 * fist offset and a lazily built crack layout. Crackle lambdas go into crackleQueue and are handed
 * to LateGlow only after the ground glow.
 */
package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.earth10005.Earth10005Particles;
import com.melmelix.earth10005.SentinelLayout;
import com.melmelix.earth10005.SentinelRise;
import com.melmelix.earth10005.SentinelWreckEntity;
import com.melmelix.kolkata.GhostBlock;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects of Doom's arrival on Earth-10005: the landing ring, the fist and
 * sentinel particles, the fog distance, and the glowing ground drawn through LateGlow.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DoomArrivalFx {
    /**
     * Only static members and event handlers, so instances are never made.
     */
    private DoomArrivalFx() {}
    /**
     * Plain texture bound by the eyes and decal render types, so vertex colour alone decides what
     * is drawn.
     */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    /**
     * RGB colours in the 0..1 range; EDGE is the bright green rim, and CORE is the near-white used
     * for the hottest cells and the beam.
     */
    private static final float[] EDGE = {0.55f, 1.0f, 0.62f};
    private static final float[] DARK = {0.05f, 0.6f, 0.16f};
    private static final float[] DEEP = {0.02f, 0.3f, 0.09f};
    private static final float[] CORE = {0.8f, 1.0f, 0.85f};
    /**
     * Ring age in ticks for the landing effects; ring particles, ground glow, cracks and crack
     * flashes all stop once the ring is this old.
     */
    private static final float GLOW_TICKS = 110f;

    /**
     * One unseeded generator shared by all particle jitter, so spawn patterns differ from run to
     * run.
     */
    private static final RandomSource RNG = RandomSource.create();
    /**
     * Scratch bone transforms filled by SentinelRiseAnim.pose for one sentinel at a time; they are
     * overwritten for each sentinel and not kept between calls.
     */
    private static final Matrix4f[] MATS = new Matrix4f[SentinelLayout.BONES.length];
    private static final Matrix3f[] NORMALS = new Matrix3f[SentinelLayout.BONES.length];
    /**
     * Bones from which rising sentinels shed rubble and dust; names are resolved to BONES indices
     * once in the static block below.
     */
    private static final String[] DUSTY = {
            "torso", "pelvis", "shoulder_L", "shoulder_R", "upperarm_L", "upperarm_R",
            "forearm_L", "forearm_R", "thigh_L", "thigh_R", "shin_L", "shin_R", "head"};
    private static final int[] DUSTY_BONE = new int[DUSTY.length];
    /**
     * Per sentinel index, the count of rise events already handled; it goes back to 0 whenever
     * that sentinel is not waking or not rising.
     */
    private static final int[] SHOWN = new int[SentinelLayout.count()];

    static {
        // List.indexOf gives the position of each name in SentinelLayout.BONES, so DUSTY_BONE[i]
        // indexes MATS for DUSTY[i].
        List<String> names = Arrays.asList(SentinelLayout.BONES);
        for (int i = 0; i < DUSTY.length; i++) DUSTY_BONE[i] = names.indexOf(DUSTY[i]);
    }

    // Fog distance: wider while the entrance shot plays or a sentinel is awake.
    public static float fogFar() { return fogFar; }
    /**
     * Target distances: the scene shot wins over an awake sentinel, and 50 is used otherwise.
     */
    private static final float FOG_SCENE = 150f, FOG_AWAKE = 100f;
    /**
     * Current fog distance; onTick moves it toward the target a step at a time.
     */
    private static float fogFar = 50f;

    /** The live Doom whose landing ring is younger than {@code within} ticks. */
    static DoomEntity ringDoom(ClientLevel level, float within) {
        // Searches a 64-block box around the dais for live Does and returns the first whose scene
        // has started and whose ring age lies in [0, within). A negative age means the ring has
        // not begun. A very large within, as used for the entrance scene, accepts any started
        // ring.
        for (DoomEntity d : level.getEntitiesOfClass(DoomEntity.class,
                new AABB(Earth10005.DOOM_AT, Earth10005.DOOM_AT).inflate(64), LivingEntity::isAlive)) {
            if (d.sceneTicks() > 0) {
                float age = d.ringAge(0);
                if (age >= 0 && age < within) return d;
            }
        }
        return null;
    }

    // Scales a particle count by low-performance mode and the particle setting.
    private static int count(Minecraft mc, int n) {
        // LowPerf scales first, then the video setting. The rounding goes up, so a positive count
        // never drops to zero: 5 becomes 3 when decreased and 2 when minimal, and 1 stays 1.
        n = LowPerf.particles(n);
        return switch (mc.options.particles().get()) {
            case ALL -> n;
            case DECREASED -> (n + 1) / 2;
            case MINIMAL -> (n + 3) / 4;
        };
    }

    /**
     * Spawns through the always-visible path with force set, so these particles are not dropped by
     * camera distance.
     */
    private static void add(ClientLevel level, ParticleOptions p, double x, double y,
                            double z, double vx, double vy, double vz) {
        level.addAlwaysVisibleParticle(p, true, x, y, z, vx, vy, vz);
    }

    /** Per-tick particles and fog distance. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Runs after every client tick. It spawns particles and updates the fog distance.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Outside Earth-10005, the fog snaps straight back to 50 without easing, so the next visit
        // starts from the default.
        if (level == null || mc.player == null || !Earth10005.isLevel(level)) {
            fogFar = 50f;
            return;
        }
        // While paused, nothing spawns and fogFar holds its value.
        if (mc.isPaused()) return;
        DoomEntity ring = ringDoom(level, GLOW_TICKS);
        if (ring != null) ringParticles(mc, level, ring.ringAge(0));
        boolean awake = false;
        // A sentinel counts as awake for fog only once its wake age is non-negative.
        for (Entity e : level.entitiesForRendering())
            if (e instanceof SentinelWreckEntity s && s.awake() && s.wakeAge(0) >= 0) {
                awake = true;
                break;
            }
        float want = DoomEntranceCam.sceneShot() ? FOG_SCENE : awake ? FOG_AWAKE : 50f;
        // Fog opens by at most 5 per tick and closes by at most 2.5. For example, going from 50 to
        // 150 takes 20 ticks, and coming back takes 40.
        fogFar += Mth.clamp(want - fogFar, -2.5f, 5f);
        // Fist effects run for every live Doom near the dais, in whatever pose, because
        // fistParticles picks by pose itself.
        for (DoomEntity d : level.getEntitiesOfClass(DoomEntity.class,
                new AABB(Earth10005.DOOM_AT, Earth10005.DOOM_AT).inflate(64), LivingEntity::isAlive))
            fistParticles(mc, level, d);
        // Sparse pale ash around the camera while the entrance scene plays.
        if (DoomEntranceCam.playing() && !LowPerf.on()) {
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            for (int i = 0; i < 2; i++)
                level.addParticle(ParticleTypes.WHITE_ASH,
                        cam.x + RNG.nextGaussian() * 4, cam.y + RNG.nextGaussian() * 2,
                        cam.z + RNG.nextGaussian() * 4, 0, 0, 0);
        }
        // Every awake sentinel is visited, even before its wake age turns non-negative, so
        // sentinelParticles can reset its event progress.
        for (Entity e : level.entitiesForRendering())
            if (e instanceof SentinelWreckEntity s && s.awake()) sentinelParticles(mc, level, s);
    }

    /** Spawns a Doom magic particle; null if the engine did not create one. */
    private static DoomMagicParticle magic(Minecraft mc, boolean kirby, double x, double y,
            double z, double vx, double vy, double vz, float size) {
        // The flag picks the registered particle type. A size is applied only when the engine
        // returns a DoomMagicParticle.
        var p = mc.particleEngine.createParticle(kirby
                ? (ParticleOptions) Earth10005Particles.DOOM_KIRBY.get()
                : (ParticleOptions) Earth10005Particles.DOOM_PIXEL.get(), x, y, z, vx, vy, vz);
        return p instanceof DoomMagicParticle d ? d.size(size) : null;
    }

    private static void ringParticles(Minecraft mc, ClientLevel level, float age) {
        // The ring grows 2.4 blocks per tick and floats just above the plaza surface.
        float r = age * 2.4f;
        double y = 65.1;
        // Particles show only between radius 1 and 96, about ring ages 0.4 to 40, even though
        // onTick calls this for up to GLOW_TICKS.
        if (r < 1 || r > 96) return;
        // The count follows the circumference: r = 10 gives 13, clamped up to 22; r = 50 gives 65;
        // r = 80 gives 104, clamped down to 90.
        int n = count(mc, (int) Mth.clamp(r * 1.3f, 22, 90));
        // Magic particles grow with the ring's radius.
        float grown = Mth.clamp(r / 18f, 0.2f, 1f);
        for (int i = 0; i < n; i++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            // Each particle starts up to 2.5 blocks inside the ring's leading edge.
            double rr = r - RNG.nextDouble() * 2.5;
            double ox = Math.cos(a), oz = Math.sin(a);
            double x = Earth10005.DOOM_AT.x + ox * rr;
            double z = Earth10005.DOOM_AT.z + oz * rr;
            // The random sign sets the swirl direction along the tangent (-oz, ox), and a 0.1
            // outward push is added.
            double turn = RNG.nextBoolean() ? 0.16 : -0.16;
            // Cycling i by 5 yields a 1:3:1 mix of Kirby, pixel and smoke particles.
            int kind = i % 5;
            if (kind == 0)
                // Kirby particles swirling along the ring.
                magic(mc, true, x, y + RNG.nextDouble() * 0.6, z,
                        -oz * turn + ox * 0.1, 0.02, ox * turn + oz * 0.1,
                        (1f + RNG.nextFloat() * 1f) * grown);
            else if (kind <= 3)
                // Pixel particles rising from the ring.
                magic(mc, false, x, y + RNG.nextDouble() * 1.2, z,
                        ox * 0.06, 0.10 + RNG.nextDouble() * 0.16, oz * 0.06,
                        (2.2f + RNG.nextFloat() * 2f) * grown);
            else
                add(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z,
                        ox * 0.12, 0.02 + RNG.nextDouble() * 0.03, oz * 0.12);
        }
    }

    private static void fistParticles(Minecraft mc, ClientLevel level, DoomEntity d) {
        // Uses poseAge at partial 0, so the timing below is in whole ticks since the pose began.
        int pose = d.poseId();
        float t = d.poseAge(0);
        if (pose == DoomEntity.SLAM) {
            // Magic gathering around the fist, then the strike on the ground.
            Vec3 fist = DoomRenderer.hand(d, true, 1f);
            // Tick at which the slam erupts; gathering runs until tick 12, and debris falls on
            // ticks 12 and 15.
            float out = 15f;
            if (t < 12f) {
                // About half the gathering ticks add one pixel on a ring 0.5 to 0.8 around the
                // fist, drifting inward.
                if (RNG.nextInt(2) == 0) {
                    double a = RNG.nextDouble() * Math.PI * 2, rr = 0.5 + RNG.nextDouble() * 0.3;
                    magic(mc, false, fist.x + Math.cos(a) * rr, fist.y + RNG.nextGaussian() * 0.25,
                            fist.z + Math.sin(a) * rr, -Math.cos(a) * 0.05, 0, -Math.sin(a) * 0.05, 0.6f);
                }
                return;
            }
            // Reads as t < 13, or t in [15, 16), because && binds tighter than ||. Nothing spawns
            // on ticks 13 and 14, and falling dust starts at 16.
            if (t < 13f || t >= out && t < out + 1) {
                // Ground debris around the fist; on the eruption tick, magic too.
                boolean erupt = t >= out;
                // The block half a block under Doom's feet, below the fist, supplies the debris
                // texture; if that is air, no debris spawns.
                BlockState ground = level.getBlockState(BlockPos.containing(
                        fist.x, d.getY() - 0.5, fist.z));
                for (int i = count(mc, erupt ? 60 : 26); i > 0; i--) {
                    double a = RNG.nextDouble() * Math.PI * 2;
                    double sp = 0.10 + RNG.nextDouble() * 0.28;
                    double rr = erupt ? 0.6 + RNG.nextDouble() * 0.5 : 0.32 + RNG.nextDouble() * 0.2;
                    double x = fist.x + Math.cos(a) * rr, z = fist.z + Math.sin(a) * rr;
                    // Before the eruption, every particle is debris. On the eruption tick, odd i
                    // gives debris and even i gives magic.
                    if (!erupt || i % 2 != 0) {
                        if (!ground.isAir()) level.addParticle(
                                new BlockParticleOption(ParticleTypes.BLOCK, ground), x, d.getY() + 0.08, z,
                                Math.cos(a) * 0.16, 0.12 + RNG.nextDouble() * 0.2, Math.sin(a) * 0.16);
                        continue;
                    }
                    // Every other particle of the eruption is magic, some of them Kirby.
                    boolean kirby = i % 6 == 0;
                    magic(mc, kirby, x, d.getY() + 0.06 + RNG.nextDouble() * 0.2, z,
                            Math.cos(a) * sp, kirby ? 0.01 : 0.04 + RNG.nextDouble() * 0.14,
                            Math.sin(a) * sp, kirby ? 0.2f + RNG.nextFloat() * 0.3f : 0.6f + RNG.nextFloat() * 0.8f);
                }
            } else if (t >= out) {
                // Gravel dust falling from the fist after the strike.
                level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.GRAVEL.defaultBlockState()), fist.x + RNG.nextGaussian() * 0.12,
                        fist.y + 0.25 + RNG.nextDouble() * 0.3, fist.z + RNG.nextGaussian() * 0.12, 0, 0, 0);
            }
        } else if (pose == DoomEntity.RISE || pose == DoomEntity.COMMAND) {
            for (int side = 0; side < 2; side++) {
                // Side 0 is the hand DoomRenderer.hand returns for true, the same one used as the
                // slam fist.
                Vec3 hand = DoomRenderer.hand(d, side == 0, 1f);
                if (pose == DoomEntity.RISE && side == 0 && RNG.nextInt(2) == 0)
                    // Gravel dust falling from the right hand.
                    level.addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.GRAVEL.defaultBlockState()), hand.x + RNG.nextGaussian() * 0.1,
                            hand.y, hand.z + RNG.nextGaussian() * 0.1, 0, 0, 0);
                // In the command pose, each hand has a one-in-three chance per tick to lift magic,
                // or one in six in low-performance mode.
                if (pose == DoomEntity.COMMAND && RNG.nextInt(LowPerf.on() ? 6 : 3) == 0)
                    // Magic lifting off both hands.
                    magic(mc, false, hand.x + RNG.nextGaussian() * 0.14, hand.y + 0.1 + RNG.nextDouble() * 0.2,
                            hand.z + RNG.nextGaussian() * 0.14, RNG.nextGaussian() * 0.01, 0.06,
                            RNG.nextGaussian() * 0.01, 0.6f + RNG.nextFloat() * 0.6f);
            }
        }
    }

    /**
     * The fist's offset from the dais, as last used by onStage; once the strike is over, later
     * frames keep reusing it.
     */
    private static float lastFistX = 0, lastFistZ = 0.6f;
    // 4x4 Bayer matrix for dithering the glowing cells.
    private static final float[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    /**
     * Colours ordered from darkest to brightest, so a palette index works as a brightness level
     * from 0 to 3.
     */
    private static final float[][] PALETTE = {DEEP, DARK, new float[]{0.14f, 0.86f, 0.3f}, EDGE};
    /**
     * Soft round texture for the sun and the plaza glows.
     */
    private static final ResourceLocation SOFT = MelmeLixMod.id("textures/misc/soft_glow.png");
    /**
     * Crack layout, built on first use by cracks().
     */
    private static float[][][] cracks;
    /**
     * Crackle draws collected during one onStage call and handed to LateGlow at its end.
     */
    private static final List<Runnable> crackleQueue = new ArrayList<>();

    /** Thirteen seeded crack paths radiating from the dais; each point is (x, z, distance). */
    private static float[][][] cracks() {
        // Every seed comes from fixed integers, so the same thirteen paths come out every run and
        // the cache never needs rebuilding.
        if (cracks == null) {
            int n = 13;
            float[][][] out = new float[n][][];
            for (int i = 0; i < n; i++) {
                long h = Mth.getSeed(i * 17, 3, i * 5);
                RandomSource r = RandomSource.create(h);
                // The base angles are spread evenly, 2π/13 apart, and the low byte of the hash
                // turns each by up to ±0.175 rad.
                float angle = Mth.TWO_PI * i / n + (((h & 0xFFL) / 255f) - 0.5f) * 0.35f;
                // The second byte of the hash sets each target length between 9 and 25.
                float len = 9f + ((h >> 8) & 0xFFL) / 255f * 16f;
                List<float[]> pts = new ArrayList<>();
                // Paths start on the dais edge, radius 4.2. The third value is the path length
                // walked so far, not the straight-line distance.
                float px = Mth.cos(angle) * 4.2f, pz = Mth.sin(angle) * 4.2f, d = 4.2f;
                pts.add(new float[]{px, pz, d});
                // Each step is 1.2 to 3.2 long and veers up to ±0.45 rad from the base angle. The
                // last point may pass len by up to one step.
                while (d < len) {
                    float step = 1.2f + r.nextFloat() * 2f;
                    float a = angle + (r.nextFloat() - 0.5f) * 0.9f;
                    px += Mth.cos(a) * step;
                    pz += Mth.sin(a) * step;
                    d += step;
                    pts.add(new float[]{px, pz, d});
                }
                out[i] = pts.toArray(new float[0][]);
            }
            cracks = out;
        }
        return cracks;
    }

    private static void sentinelParticles(Minecraft mc, ClientLevel level, SentinelWreckEntity s) {
        int index = s.index();
        float age = s.wakeAge(0);
        // Until the sentinel has woken, its event progress is cleared so a later rise starts from
        // the first event.
        if (age < 0) {
            SHOWN[index] = 0;
            return;
        }
        float rise = s.riseTick(0);
        // The length of this sentinel's rise in ticks; it sets how the shedding thins out.
        int total = SentinelRise.TICKS[index];
        float yaw = SentinelLayout.PLACE[index][2];
        // k scales model units to blocks. c and sn rotate model x and z by the sentinel's yaw, as
        // in the three lines that place each point.
        float k = 0.166625f, c = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
        // Sparks from the sentinel's lights while it powers up.
        if (age < 40 && SentinelRenderer.power(s, index, 0) > 0.2f) {
            Matrix4f[] st = SentinelMesh.matrices(SentinelLayout.pose(index));
            for (float[] l : SentinelLayout.LIGHTS) {
                if (RNG.nextInt(3) == 0) {
                    // Each light entry holds a bone index followed by a position in that bone's
                    // space.
                    Vector3f p = st[(int) l[0]]
                            .transformPosition(new Vector3f(l[1], l[2], l[3]));
                    double x = s.getX() + (p.x * c + p.z * sn) * k;
                    double y = s.getY() + p.y * k;
                    double z = s.getZ() + (-p.x * sn + p.z * c) * k;
                    for (int i = count(mc, 3); i > 0; i--)
                        add(level, ParticleTypes.ELECTRIC_SPARK, x, y, z,
                                RNG.nextGaussian() * 0.25, RNG.nextGaussian() * 0.25, RNG.nextGaussian() * 0.25);
                }
            }
        }
        // The sentinel is awake but not rising yet, so no event has happened.
        if (rise < 0) {
            SHOWN[index] = 0;
            return;
        }
        // The rise's events, each burst once and only while still recent.
        float[][] ev = SentinelRise.EVENTS[index];
        // Advances through events whose time has passed, handling each exactly once. Only events
        // less than 6 ticks old burst. If rise is 20 and events fall at 5 and 18, the first is
        // skipped silently and the second bursts.
        while (SHOWN[index] < ev.length && ev[SHOWN[index]][0] <= rise) {
            float[] e = ev[SHOWN[index]++];
            if (rise - e[0] < 6) burst(mc, level, e);
        }
        // Rubble, smoke and dust shed from the rising body, thinning towards the end.
        if (rise > total + 12 || !SentinelRiseAnim.pose(index, rise, MATS, NORMALS)) return;
        // Full rate until 55% of the rise, then falling linearly to a floor of 0.15. With total
        // 100 and rise 80, this gives 1 - 25/45 ≈ 0.44.
        float shed = rise < total * 0.55f ? 1f : Math.max(0.15f, 1f - (rise - total * 0.55f) / (total * 0.45f));
        int n = count(mc, Math.round(22 * shed));
        BlockState[] rubble = {Blocks.GRAVEL.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.COBBLED_DEEPSLATE.defaultBlockState(), Blocks.TUFF.defaultBlockState()};
        Vector3f p = new Vector3f();
        for (int i = 0; i < n; i++) {
            int bone = DUSTY_BONE[RNG.nextInt(DUSTY_BONE.length)];
            // A random point in a box around the bone's origin, biased downward: y runs from -30
            // to +20 model units.
            p.set((RNG.nextFloat() - 0.5f) * 44, (RNG.nextFloat() - 0.6f) * 50, (RNG.nextFloat() - 0.5f) * 40);
            MATS[bone].transformPosition(p);
            double x = s.getX() + (p.x * c + p.z * sn) * k;
            double y = s.getY() + p.y * k;
            double z = s.getZ() + (-p.x * sn + p.z * c) * k;
            if (y < 65.2) continue;  // below the plaza
            // Cycling i by 5 gives rubble chunks, sinking smoke, ash and, for kinds 3 and 4,
            // falling dust.
            int kind = i % 5;
            if (kind == 0)
                add(level, new BlockParticleOption(ParticleTypes.BLOCK, rubble[RNG.nextInt(rubble.length)]),
                        x, y, z, RNG.nextGaussian() * 0.08, -0.1, RNG.nextGaussian() * 0.08);
            else if (kind == 1)
                add(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y, z,
                        RNG.nextGaussian() * 0.02, -0.03 - RNG.nextDouble() * 0.04, RNG.nextGaussian() * 0.02);
            else if (kind == 2)
                add(level, ParticleTypes.WHITE_ASH, x, y, z, 0, 0, 0);
            else
                add(level, new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        rubble[RNG.nextInt(rubble.length)]), x, y, z, 0, 0, 0);
        }
    }

    private static void burst(Minecraft mc, ClientLevel level, float[] e) {
        // Each event row holds the time, kind and x, y, z. Kinds 2, 3 and 4 are big, kind 5 is a
        // light shower, and any other kind gets the small burst.
        int kind = (int) e[1];
        boolean big = kind == 3 || kind == 2 || kind == 4;
        double x = e[2], y = e[3] + 0.3, z = e[4];
        if (kind == 5) {
            // A light shower of gravel and smoke.
            BlockState grit = Blocks.GRAVEL.defaultBlockState();
            for (int i = count(mc, 18); i > 0; i--)
                add(level, new BlockParticleOption(i % 2 == 0 ? ParticleTypes.FALLING_DUST : ParticleTypes.BLOCK, grit),
                        x + RNG.nextGaussian() * 1.6, y + RNG.nextDouble() * 2.5, z + RNG.nextGaussian() * 1.6,
                        RNG.nextGaussian() * 0.04, 0.05, RNG.nextGaussian() * 0.04);
            for (int i = count(mc, 6); i > 0; i--)
                add(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x + RNG.nextGaussian() * 1.2, y,
                        z + RNG.nextGaussian() * 1.2,
                        RNG.nextGaussian() * 0.03, 0.03, RNG.nextGaussian() * 0.03);
            return;
        }
        // Debris of the ground below (cobblestone over air or ghost blocks) and a ring of smoke.
        BlockState ground = level.getBlockState(BlockPos.containing(x, e[3] - 0.5, z));
        // Air or a GhostBlock under the burst would give no usable texture, so cobblestone is used
        // in its place.
        if (ground.isAir() || ground.getBlock() instanceof GhostBlock) ground = Blocks.COBBLESTONE.defaultBlockState();
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        for (int i = count(mc, big ? 70 : 40); i > 0; i--)
            add(level, debris, x + RNG.nextGaussian() * 2.2, y, z + RNG.nextGaussian() * 2.2,
                    RNG.nextGaussian() * 0.3, 0.35 + RNG.nextDouble() * 0.5, RNG.nextGaussian() * 0.3);
        int ring = count(mc, big ? 44 : 26);
        for (int i = 0; i < ring; i++) {
            // The smoke is spread evenly around a 2.5-block circle, with up to 0.2 rad of jitter,
            // and pushed outward.
            double a = Math.PI * 2 * i / ring + RNG.nextDouble() * 0.2;
            double sp = (big ? 0.34 : 0.24) * (0.7 + RNG.nextDouble() * 0.6);
            add(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x + Math.cos(a) * 2.5, y, z + Math.sin(a) * 2.5,
                    Math.cos(a) * sp, 0.015 + RNG.nextDouble() * 0.03, Math.sin(a) * sp);
            // Every third ring slot also adds a slower large smoke puff closer in.
            if (i % 3 == 0)
                add(level, ParticleTypes.LARGE_SMOKE, x + Math.cos(a) * 1.5, y + 0.4, z + Math.sin(a) * 1.5,
                        Math.cos(a) * sp * 0.5, 0.05, Math.sin(a) * sp * 0.5);
        }
        if (big) add(level, ParticleTypes.EXPLOSION, x, y + 0.6, z, 0, 0, 0);
    }

    private static float bayer(int x, int z) {
        // Maps a cell to a threshold in (0, 1) from the 4x4 matrix; & 3 wraps negative coordinates
        // too. Cell (1, 0) reads 8 and gives 8.5/16 ≈ 0.53.
        return (BAYER[(x & 3) + ((z & 3) << 2)] + 0.5f) / 16f;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Acts only once per frame, after entities, outside any shader shadow pass, and only while
        // LateGlow collects deferred draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ShaderCompat.shadowPass() || !LateGlow.deferring()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Earth10005.isLevel(mc.level)) return;
        // The partial tick smooths poses and ages between game ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Emissive and low-performance flags are read once here, so every lambda queued this frame
        // sees the same values.
        boolean emissive = LateGlow.emissive();
        boolean low = LowPerf.on();
        // Glowing seams and crackle around the fists in poses 7, 8 and 9.
        Vector3f left = new Vector3f(event.getCamera().getLeftVector());
        Vector3f up = new Vector3f(event.getCamera().getUpVector());
        for (DoomEntity d : mc.level.getEntitiesOfClass(DoomEntity.class,
                new AABB(Earth10005.DOOM_AT, Earth10005.DOOM_AT).inflate(64), LivingEntity::isAlive)) {
            int pose = d.poseId();
            if (pose != DoomEntity.SLAM && pose != DoomEntity.RISE && pose != DoomEntity.COMMAND) continue;
            float t = d.poseAge(partial);
            // SLAM ramps from 0.2 to 0.45 over 12 ticks and jumps to 1 at tick 15. RISE falls from
            // 1, reaching 0.5 at tick 16. COMMAND climbs from 0.5 to 1 over 44 ticks.
            float strength = pose == DoomEntity.SLAM
                    ? (t < 15f ? 0.2f + 0.25f * Math.min(1f, t / 12f) : 1f)
                    : pose == DoomEntity.RISE
                    ? 1f - 0.5f * t / 16f
                    : 0.5f + 0.5f * Mth.clamp(t / 44f, 0f, 1f);
            Vec3 right = DoomRenderer.hand(d, true, partial);
            Vec3 other = DoomRenderer.hand(d, false, partial);
            boolean both = pose == DoomEntity.COMMAND;
            // Halving the tick count makes the seam pattern change every two ticks. The second
            // hand's pattern is offset by 37.
            int tick = (int) ((d.tickCount + partial) / 2);
            LateGlow.defer((ps, buffers) -> {
                VertexConsumer vc = buffers.getBuffer(emissive
                        ? RenderType.eyes(WHITE) : LateGlow.glowType());
                seams(vc, ps.last().pose(), right, cam, left, up, tick, strength, emissive);
                if (both) seams(vc, ps.last().pose(), other, cam, left, up, tick + 37, strength, emissive);
            });
            float time = d.tickCount + partial;
            // SLAM gathers from 0 to 1 over its first 9 ticks and then stops. COMMAND grows from
            // 0.4 to 1 over 44 ticks. RISE has no crackle.
            float gather = pose == DoomEntity.SLAM
                    ? (t < 9f ? t / 9f : 0f)
                    : pose == DoomEntity.COMMAND ? 0.4f + 0.6f * Mth.clamp(t / 44f, 0f, 1f) : 0f;
            if (gather <= 0f) continue;
            // The seed comes from the entity id, so two Does do not crackle alike.
            long seed = d.getId() * 31L;
            // Two passes: the glowing layer, then the dark decal layer.
            for (int pass = 0; pass < 2; pass++) {
                boolean glow = pass == 0;
                LateGlow.defer((ps, buffers) -> {
                    // The crackle settings are static and are set inside each lambda, at draw
                    // time, just before use.
                    DoomCrackle.emissive = emissive;
                    DoomCrackle.low = low;
                    VertexConsumer vc = glow ? buffers.getBuffer(emissive
                            ? RenderType.eyes(WHITE) : LateGlow.glowType()) : null;
                    VertexConsumer dk = glow ? null : buffers.getBuffer(ModRenderTypes.decal(WHITE));
                    Matrix4f pm = ps.last().pose();
                    // With both hands active, each crackle shrinks from radius 0.34 to 0.26, and
                    // the second hand is shifted in time and seed.
                    DoomCrackle.hand(vc, dk, pm, rel(right, cam), both ? 0.26f : 0.34f, gather, time, seed);
                    if (both) DoomCrackle.hand(vc, dk, pm, rel(other, cam), 0.26f, gather, time + 11f, seed + 5L);
                });
            }
        }
        // During the entrance scene: a soft sun behind Doom, seen from the player,
        // and a ring of dimmer glows circling the plaza.
        DoomEntity sceneDoom = DoomEntranceCam.playing() ? ringDoom(mc.level, 100000f) : null;
        // The sun needs a scene longer than 64 ticks.
        if (sceneDoom != null && sceneDoom.sceneTicks() > 64) {
            float s = sceneDoom.ringAge(partial);
            // Fades in between ring ages 30 and 60 and fades out over the last 24 ticks before
            // sceneTicks. With sceneTicks 200, age 45 gives 0.5, and age 188 also gives 0.5.
            float on = Mth.clamp((s - 30f) / 30f, 0f, 1f)
                    * Mth.clamp((sceneDoom.sceneTicks() - s) / 24f, 0f, 1f);
            if (on > 0.01f && mc.player != null) {
                Vec3 toMe = mc.player.position().subtract(Earth10005.DOOM_AT).multiply(1, 0, 1);
                // Pointing from the dais away from the player puts the sun behind Doom. A player
                // standing on the dais's vertical axis falls back to -Z.
                Vec3 away = toMe.lengthSqr() < 1e-4 ? new Vec3(0, 0, -1) : toMe.normalize().scale(-1);
                float time = (sceneDoom.tickCount + partial) * 0.004f;
                LateGlow.defer((ps, buffers) -> {
                    VertexConsumer vc = buffers.getBuffer(RenderType.eyes(SOFT));
                    Matrix4f m = ps.last().pose();
                    // The sun sits 170 blocks out and 78 up from the dais, expressed relative to
                    // the camera.
                    Vec3 sun = Earth10005.DOOM_AT.add(away.scale(170)).add(0, 78, 0).subtract(cam);
                    // Three stacked sprites, from a wide dim halo down to a small bright core.
                    sprite(vc, m, sun, left, up, 62f, new float[]{0.5f * on, 0.3f * on, 0.14f * on, 1f});
                    sprite(vc, m, sun, left, up, 24f, new float[]{0.85f * on, 0.62f * on, 0.36f * on, 1f});
                    sprite(vc, m, sun, left, up, 8f, new float[]{on, 0.92f * on, 0.74f * on, 1f});
                    if (low) return;
                    for (int i = 0; i < 12; i++) {
                        // Even and odd glows orbit in opposite directions at different speeds.
                        float a = Mth.TWO_PI * i / 12f + time * (i % 2 == 0 ? 1f : -0.7f);
                        // Radii run from 30 to 44; i = 1 gives (7 % 5) = 2, so 30 + 14 * 2 / 4 =
                        // 37. Heights cycle through 69, 72 and 75.
                        float rr = 30f + 14f * ((i * 7) % 5) / 4f;
                        Vec3 at = new Vec3(Earth10005.DOOM_AT.x + Mth.cos(a) * rr,
                                69f + (i % 3) * 3f, Earth10005.DOOM_AT.z + Mth.sin(a) * rr).subtract(cam);
                        float k = 0.11f * on;
                        sprite(vc, m, at, left, up, 13f + (i % 4) * 2.5f,
                                new float[]{k, k * 0.86f, k * 0.66f, 1f});
                    }
                });
            }
        }
        // The landing: ground glow, cracks, crackle and the expanding shockwave ring.
        DoomEntity doom = ringDoom(mc.level, GLOW_TICKS);
        if (doom == null) return;
        float t = doom.ringAge(partial);
        // The struck point is the same hand the slam uses as its fist.
        Vec3 struck = DoomRenderer.hand(doom, true, partial);
        // The crackle is queued and deferred after the ground glow below.
        for (int pass = 0; pass < 2; pass++) {
            boolean glowPass = pass == 0;
            // The fist offset follows the hand for the first 14 ticks and then stays on the last
            // stored value.
            float fx = t < 14 ? (float) (struck.x - Earth10005.DOOM_AT.x) : lastFistX;
            float fz = t < 14 ? (float) (struck.z - Earth10005.DOOM_AT.z) : lastFistZ;
            // Wrapping the defer call in a Runnable delays the LateGlow.defer call itself. t, fx
            // and fz are captured for each pass.
            crackleQueue.add(() -> LateGlow.defer((ps, buffers) -> {
                DoomCrackle.emissive = emissive;
                DoomCrackle.low = low;
                VertexConsumer vc = glowPass ? buffers.getBuffer(emissive
                        ? RenderType.eyes(WHITE) : LateGlow.glowType()) : null;
                VertexConsumer dk = glowPass ? null : buffers.getBuffer(ModRenderTypes.decal(WHITE));
                crackle(vc, dk, ps.last().pose(), cam, t, fx, fz, low);
            }));
        }
        // The fist position relative to the dais, frozen once the strike is over.
        float fistX = t < 14 ? (float) (struck.x - Earth10005.DOOM_AT.x) : lastFistX;
        float fistZ = t < 14 ? (float) (struck.z - Earth10005.DOOM_AT.z) : lastFistZ;
        // Stored so frames after tick 14 keep the final strike position.
        lastFistX = fistX;
        lastFistZ = fistZ;
        LateGlow.defer((pose, buffers) -> {
            VertexConsumer vc = buffers.getBuffer(emissive
                    ? RenderType.eyes(WHITE) : LateGlow.glowType());
            Matrix4f m = pose.last().pose();
            // Dais centre relative to the camera; every vertex below is camera-relative.
            float cx = (float) (Earth10005.DOOM_AT.x - cam.x);
            float cz = (float) (Earth10005.DOOM_AT.z - cam.z);
            float plaza = (float) (65.06 - cam.y);
            float dais = (float) (Earth10005.DOOM_AT.y + 0.05 - cam.y);
            float r = t * 2.4f;
            // In low-performance mode, the plaza cells are 2 blocks wide, a quarter as many as at
            // size 1.
            int px = low ? 2 : 1;

            // A brief beam of light rising from the dais.
            if (t < 9) {
                // f falls from 1 to 0 over 9 ticks, so the beam widens from 0.4 to 1.6 while its
                // alpha fades as 0.4·f².
                float f = 1f - t / 9f;
                pillar(vc, m, cx, cz, dais + 1.4f, 0.4f + 1.2f * (1f - f), 26f, CORE, 0.4f * f * f, emissive);
            }
            // Rises over 2 ticks, then decays as exp(-t/34): 0.37 at t = 34, and it drops under
            // the 0.04 cutoff at about t = 109, just before GLOW_TICKS.
            float glow = (float) Math.exp(-t / 34f) * Mth.clamp(t / 2f, 0f, 1f);
            if (glow > 0.04f) {
                // Dithered glow on the plaza around the dais, fading outwards.
                for (int ix = -16; ix < 16; ix += px)
                    for (int iz = -16; iz < 16; iz += px) {
                        float mx = ix + px * 0.5f, mz = iz + px * 0.5f;
                        float dd = Mth.sqrt(mx * mx + mz * mz);
                        float lit = glow * (1f - dd / 16f) * 1.25f;
                        if (dd >= 16f || dd < 4.4f || lit < bayer(ix / px, iz / px)) continue;
                        float[] c = PALETTE[lit > 0.9f ? 3 : lit > 0.6f ? 2 : lit > 0.3f ? 1 : 0];
                        // The grid is shifted half a block so cell ix covers ix - 0.5 to ix - 0.5
                        // + px around the centre.
                        cell(vc, m, cx - 0.5f + ix, plaza, cz - 0.5f + iz, px, c, 0.6f, emissive);
                    }
                // Finer glow on the dais, brightest around the struck point.
                float fine = low ? 0.5f : 0.25f;
                // Spans ±4.5 blocks: 18 steps of 0.25, or 9 steps of 0.5 in low-performance mode.
                int half = (int) (4.5f / fine);
                for (int ix = -half; ix < half; ix++)
                    for (int iz = -half; iz < half; iz++) {
                        float mx = (ix + 0.5f) * fine, mz = (iz + 0.5f) * fine;
                        if (mx * mx + mz * mz >= 4.4f * 4.4f) continue;
                        float df = Mth.sqrt((mx - fistX) * (mx - fistX) + (mz - fistZ) * (mz - fistZ));
                        // Falls to zero 5 blocks from the fist. With glow 1 at distance 1, lit =
                        // 1.5 · 0.8^1.5 ≈ 1.07, which picks the brightest colour.
                        float lit = glow * 1.5f * (float) Math.pow(Math.max(0f, 1f - df / 5f), 1.5);
                        // A hole of radius 0.5 is left right at the fist.
                        if (df < 0.5f || lit < bayer(ix, iz)) continue;
                        float[] c = PALETTE[lit > 1.0f ? 3 : lit > 0.65f ? 2 : lit > 0.35f ? 1 : 0];
                        cell(vc, m, cx + ix * fine, dais, cz + iz * fine, fine, c, 0.7f, emissive);
                    }
            }
            // --- the cracks ---
            float crack = Mth.clamp(1f - t / GLOW_TICKS, 0f, 1f);
            if (crack > 0f) {
                float[][][] all = cracks();
                // In low-performance mode, every other crack is drawn, 7 of the 13.
                for (int i = 0; i < all.length; i += low ? 2 : 1)
                    crack(vc, m, cx, cz, plaza + 0.02f, all[i], r, crack, low, emissive);
            }
            // --- the shockwave ring: a bright edge at r = 2.4t with a dithered
            // trail behind it, and a wall of flickering cells along the edge.
            if (r > 4.4f && r < 108f) {
                // Full strength until r = 24, then fading: 0.25 at r = 96 and 0.125 at r = 108.
                float fade = Mth.clamp(1.25f - r / 96f, 0f, 1f);
                int reach = (int) Math.ceil(r) + 2;
                for (int ix = -reach; ix < reach; ix += px)
                    for (int iz = -reach; iz < reach; iz += px) {
                        float mx = ix + px * 0.5f, mz = iz + px * 0.5f;
                        // behind is how far a cell sits inside the leading edge. Cells from 0.6
                        // outside the edge to 16 inside are kept, but none within the dais radius.
                        float behind = r - Mth.sqrt(mx * mx + mz * mz);
                        if (behind < -0.6f || behind > 16f || r - behind < 4.4f) continue;
                        int level;
                        if (behind < 1.6f) level = 3; // the rim, at the edge
                        else {
                            float lit = 1f - behind / 16f;
                            // The squared falloff thins the trail faster than the glow; cells
                            // under the dither threshold are skipped.
                            if (lit * lit * 1.1f < bayer(ix / px, iz / px)) continue;
                            level = lit > 0.72f ? 2 : lit > 0.4f ? 1 : 0;
                        }
                        cell(vc, m, cx - 0.5f + ix, plaza, cz - 0.5f + iz, px,
                                PALETTE[level], fade, emissive);
                    }
                // Roughly one column per cell width around the circumference, with at least 12.
                // For r = 20 and px = 1, that is 125 columns.
                int cols = Math.max(12, (int) (Mth.TWO_PI * r / (px * 1f)));
                // w is half a column's arc width, so neighbouring columns meet. Each column's
                // cells are 0.8 tall.
                float w = Mth.TWO_PI * r / cols * 0.5f, side = 0.8f;
                // The flicker pattern changes every two ticks.
                int beat = (int) (t / 2f);
                for (int i = 0; i < cols; i++) {
                    float a = Mth.TWO_PI * i / cols;
                    // Two to five cells from the hash of column and beat, plus two on every
                    // seventh column, for at most seven.
                    int tall = 2 + (int) ((Mth.getSeed(i, beat, 11) >>> 5) & 3L) + (i % 7 == 0 ? 2 : 0);
                    float ca = Mth.cos(a), sa = Mth.sin(a), x = cx + ca * r, z = cz + sa * r;
                    for (int k = 0; k < tall && r > 3.0f; k++) {
                        // The top cell of alternate columns is dropped, and which columns
                        // alternate swaps with each beat.
                        if (k == tall - 1 && ((i + beat) & 1) == 0) continue;
                        // Brightest at the base, darkening toward the top.
                        float[] c = PALETTE[k == 0 ? 3 : k < tall / 2 ? 2 : k < tall - 1 ? 1 : 0];
                        float y0 = plaza + k * side;
                        // The quad stands vertically across the tangent (sa, -ca), so it faces
                        // outward from the dais.
                        vertex(vc, m, x + sa * w, y0, z - ca * w, c, fade, emissive);
                        vertex(vc, m, x - sa * w, y0, z + ca * w, c, fade, emissive);
                        vertex(vc, m, x - sa * w, y0 + side, z + ca * w, c, fade, emissive);
                        vertex(vc, m, x + sa * w, y0 + side, z - ca * w, c, fade, emissive);
                    }
                }
            }
        });
        // Handing the queued crackle to LateGlow now places it after the ground glow. Clearing the
        // queue stops one frame's crackle from being queued again on later frames.
        for (Runnable q : crackleQueue) q.run();
        crackleQueue.clear();
    }

    private static Vector3f rel(Vec3 p, Vec3 cam) {
        // Converts to camera-relative floats for the crackle geometry.
        return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }

    /** Crackle bursts: one at the struck point, recurring ones along radii the ring
     *  has already passed, and flashes along the parts of the cracks already reached. */
    private static void crackle(VertexConsumer vc, VertexConsumer dk, Matrix4f m, Vec3 cam, float t,
                                float fistX, float fistZ, boolean low) {
        // The crackle's plaza height is 65.0, a little lower than the 65.06 used for the glow
        // cells.
        float plaza = (float) (65.0 - cam.y);
        float dais = (float) (Earth10005.DOOM_AT.y - cam.y);
        float cx = (float) (Earth10005.DOOM_AT.x - cam.x);
        float cz = (float) (Earth10005.DOOM_AT.z - cam.z);
        // A fixed seed keeps the burst at the struck point the same every time.
        DoomCrackle.groundBurst(vc, dk, m, new Vector3f(cx + fistX, dais + 0.03f, cz + fistZ),
                1f, t, 7919L);

        // Each slot repeats with its own period and phase; a new position per epoch.
        int n = low ? 12 : 36;
        for (int i = 0; i < n; i++) {
            // Each slot lives 8 to 11 ticks and is phase-shifted. With life 10, shift 4 and t =
            // 25, epoch = 2, born = 16, rb = 38.4 and pop = 0.9.
            float life = 8f + 3f * DoomCrackle.hash(i, 1, 21);
            float shift = life * DoomCrackle.hash(i, 2, 21);
            long epoch = (long) Math.floor((t + shift) / life);
            float born = epoch * life - shift;
            // The burst sits just inside where the ring's edge was when this epoch began.
            float rb = born * 2.4f;
            // Slots are skipped before time 0, while the ring is still on the dais, and once it
            // passes 96.
            if (born < 0 || rb < 5.0f || rb > 96f) continue;
            float pop = (t - born) / life;
            float a = Mth.TWO_PI * DoomCrackle.hash(i, epoch, 22);
            // Bursts near the dais shrink: the factor is rb/18, clamped to 0.35 to 1.
            float size = (1f + 1.5f * DoomCrackle.hash(i, epoch, 23)) * Mth.clamp(rb / 18f, 0.35f, 1f);
            Vector3f at = new Vector3f(
                    cx + Mth.cos(a) * (rb - 0.4f),
                    plaza + 0.5f * size + 1.4f * DoomCrackle.hash(i, epoch, 24),
                    cz + Mth.sin(a) * (rb - 0.4f));
            Vector3f[] fc = DoomCrackle.facing(at);
            DoomCrackle.burst(vc, dk, m, at, fc[0], fc[1], size, pop,
                    i * 131L + epoch * 17L + (long) Math.floor((t - born) / 2f), 1f);
        }

        // Flashes on crack points, while the cracks are still shown.
        if (t < GLOW_TICKS) {
            float[][][] all = cracks();
            int n2 = low ? 4 : 9;
            float r = t * 2.4f;
            for (int i = 0; i < n2; i++) {
                float life = 7f + 3f * DoomCrackle.hash(i, 1, 31);
                float shift = life * DoomCrackle.hash(i, 2, 31);
                long epoch = (long) Math.floor((t + shift) / life);
                // pop is the fraction of the current epoch that has elapsed, from 0 to 1.
                float pop = ((t + shift) % life) / life;
                // Each epoch picks one of the thirteen cracks by hash.
                float[][] c = all[(int) (DoomCrackle.hash(i, epoch, 32) * all.length) % all.length];
                // Only points the ring has already reached.
                int reach = 0;
                while (reach + 1 < c.length && c[reach + 1][2] <= r) reach++;
                // Slots are skipped until the ring passes at least one point beyond the crack's
                // start.
                if (reach < 1) continue;
                // Picks among points 1 to reach, never the start point; with reach 3, the index is
                // 1, 2 or 3.
                float[] p = c[1 + (int) (DoomCrackle.hash(i, epoch, 33) * reach) % reach];
                Vector3f at = new Vector3f(cx + p[0], plaza + 0.45f, cz + p[1]);
                Vector3f[] fc = DoomCrackle.facing(at);
                DoomCrackle.burst(vc, dk, m, at, fc[0], fc[1],
                        0.7f + 0.6f * DoomCrackle.hash(i, epoch, 34), pop,
                        i * 977L + epoch * 13L + (long) Math.floor(pop * life / 2f), 1f);
            }
        }

    }

    /**
     * One flat horizontal square from (x, z) to (x + size, z + size) at height y.
     */
    private static void cell(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                             float size, float[] c, float a, boolean emissive) {
        vertex(vc, m, x, y, z, c, a, emissive);
        vertex(vc, m, x, y, z + size, c, a, emissive);
        vertex(vc, m, x + size, y, z + size, c, a, emissive);
        vertex(vc, m, x + size, y, z, c, a, emissive);
    }

    /** One crack path: cells along the waypoints up to the advancing front, with
     *  Bayer-dithered darker neighbours beside each main cell. */
    private static void crack(VertexConsumer vc, Matrix4f m, float cx, float cz, float y,
                              float[][] pts, float reach, float alpha, boolean low, boolean emissive) {
        // The grid step for crack cells; the coarser size 1 in low-performance mode means fewer
        // cells.
        float size = low ? 1f : 0.5f;
        // The final point's path length, which sets how far along the crack each cell is.
        float len = pts[pts.length - 1][2];
        // Walks only the segments whose start the advancing front has reached.
        for (int i = 0; i + 1 < pts.length && pts[i][2] < reach; i++) {
            float[] a = pts[i], b = pts[i + 1];
            float dx = b[0] - a[0], dz = b[1] - a[1];
            float d = Mth.sqrt(dx * dx + dz * dz);
            // At least one cell per segment, with about one per cell width of its length.
            int n = Math.max(1, (int) (d / size));
            for (int k = 0; k < n; k++) {
                float u = k / (float) n;
                float out = Mth.lerp(u, a[2], b[2]);
                // Cells beyond the front are cut off partway through the segment.
                if (out > reach) break;
                int gx = Mth.floor(Mth.lerp(u, a[0], b[0]) / size);
                int gz = Mth.floor(Mth.lerp(u, a[1], b[1]) / size);
                // near is 1 at the dais and 0 at the crack's end; the first half of the crack uses
                // CORE.
                float near = 1f - out / len;
                cell(vc, m, cx - 0.5f + gx * size, y, cz - 0.5f + gz * size,
                        size, near > 0.5f ? CORE : EDGE, alpha, emissive);
                // The side cells go across the segment's main direction: along z for a mostly-x
                // segment, otherwise along x.
                boolean alongX = Math.abs(dx) > Math.abs(dz);
                for (int sgn = -1; sgn <= 1; sgn += 2)
                    if (near * 1.3f > bayer(gx + sgn * 3, gz + k))
                        cell(vc, m, cx - 0.5f + (gx + (alongX ? 0 : sgn)) * size, y - 0.005f,
                                cz - 0.5f + (gz + (alongX ? sgn : 0)) * size, size,
                                near > 0.6f ? PALETTE[2] : DARK, alpha, emissive);
            }
        }
    }

    /** Small camera-facing squares scattered around a fist, fewer at low strength. */
    private static void seams(VertexConsumer vc, Matrix4f m, Vec3 fist, Vec3 cam,
                              Vector3f left, Vector3f up, int tick, float strength, boolean emissive) {
        // The fist position relative to the camera.
        float fx = (float) (fist.x - cam.x), fy = (float) (fist.y - cam.y), fz = (float) (fist.z - cam.z);
        float unit = 0.0725f;

        // Nine candidate squares; the hash of index and tick fixes their placement for that tick
        // value.
        for (int i = 0; i < 9; i++) {
            long h = Mth.getSeed(i * 13, tick, 5);
            // keep takes eight steps from 0 to 1. The first three squares compare it with the full
            // strength and the rest with 0.75 of it. At strength 0.5, the first three stay for
            // keep ≤ 3/7 and the rest for keep ≤ 2/7.
            float keep = (float) ((h >>> 3) & 7L) / 7f;
            if (keep > strength * (i < 3 ? 1f : 0.75f)) continue;
            // Offsets fall on a 0.0725 grid, about ±0.25 across, while y runs from -2.5 to +4.5
            // units.
            float ox = (((int) ((h >>> 8) & 7L)) - 3.5f) * unit;
            float oy = (((int) ((h >>> 12) & 7L)) - 2.5f) * unit;
            float oz = (((int) ((h >>> 16) & 7L)) - 3.5f) * unit;
            float half = unit * (i < 3 ? 0.30f : 0.20f);
            float[] c = i < 2 ? CORE : i < 5 ? EDGE : PALETTE[2];
            float x = fx + ox, y = fy + oy, z = fz + oz;
            // Corners lie at ±left ±up, scaled by half, so each square faces the camera.
            vertex(vc, m, x - (left.x + up.x) * half, y - (left.y + up.y) * half, z - (left.z + up.z) * half, c, 1f, emissive);
            vertex(vc, m, x + (left.x - up.x) * half, y + (left.y - up.y) * half, z + (left.z - up.z) * half, c, 1f, emissive);
            vertex(vc, m, x + (left.x + up.x) * half, y + (left.y + up.y) * half, z + (left.z + up.z) * half, c, 1f, emissive);
            vertex(vc, m, x - (left.x - up.x) * half, y - (left.y - up.y) * half, z - (left.z - up.z) * half, c, 1f, emissive);
        }
    }

    /** One camera-facing sprite quad at a camera-relative position. */
    private static void sprite(VertexConsumer vc, Matrix4f m, Vec3 at,
                               Vector3f left, Vector3f up, float half, float[] rgba) {
        // Corner signs combine the camera's left and up vectors. u runs opposite to the left sign,
        // so the texture is not mirrored.
        float x = (float) at.x, y = (float) at.y, z = (float) at.z;
        // (ax, ay, u, v)
        float[][] corner = {{-1, -1, 1, 1}, {1, -1, 0, 1}, {1, 1, 0, 0}, {-1, 1, 1, 0}};
        for (float[] c : corner) {
            // Drawn at full brightness with the given colour and no overlay.
            vc.addVertex(m, x + (left.x * c[0] + up.x * c[1]) * half, y + (left.y * c[0] + up.y * c[1]) * half,
                    z + (left.z * c[0] + up.z * c[1]) * half)
                    .setColor(rgba[0], rgba[1], rgba[2], rgba[3]).setUv(c[2], c[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 1, 0);
        }
    }

    /** Four crossed quads tapering upward and fading out at the top. */
    private static void pillar(VertexConsumer vc, Matrix4f m, float cx, float cz, float y,
                               float half, float height, float[] c, float alpha, boolean emissive) {
        for (int i = 0; i < 4; i++) {
            // Angles of 0, 45, 90 and 135 degrees give four crossed vertical quads.
            float a = Mth.PI * i / 4f;
            float dx = Mth.cos(a) * half, dz = Mth.sin(a) * half;
            vertex(vc, m, cx - dx, y, cz - dz, c, alpha, emissive);
            vertex(vc, m, cx + dx, y, cz + dz, c, alpha, emissive);
            // The top edge narrows to 30% width with alpha 0, so the beam tapers and fades upward.
            vertex(vc, m, cx + dx * 0.3f, y + height, cz + dz * 0.3f, c, 0f, emissive);
            vertex(vc, m, cx - dx * 0.3f, y + height, cz - dz * 0.3f, c, 0f, emissive);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                               float[] c, float a, boolean emissive) {
        // Alpha is clamped and multiplied into the colour, so fading darkens the colour while the
        // written alpha stays 1.
        a = Mth.clamp(a, 0f, 1f);
        // The eyes type takes entity-style vertices with texture, overlay, light and normal, while
        // the other branch writes only position and colour.
        if (emissive)
            vc.addVertex(m, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(0, 1, 0);
        else
            vc.addVertex(m, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f);
    }
}

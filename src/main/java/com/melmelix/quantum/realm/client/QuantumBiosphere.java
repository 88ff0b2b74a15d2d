/*
 * Adds client-side ambience to the realm's levels: planets drawn on four regions' skies, per-tick
 * particles and positional ambient sounds around the player, and a render pass for drifting bead
 * creatures and light shafts. At client setup, planet tables are registered as sky layers, and
 * planets() turns a table into one quad batch each time its layer is drawn. Each client tick reads
 * the player's region weights, spawns region particles, lets nearby flora blocks emit particles
 * and sounds, and counts down to the next distant region call. At the AFTER_PARTICLES render stage
 * the drifters near the camera are re-fetched whenever the camera moves more than 24 blocks, then
 * drawn as sorted, shaded spheres with trailing strands. The static caches are shared between
 * these paths and are cleared on logout and on any tick spent outside the realm.
 */
package com.melmelix.quantum.realm.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.SkyDraw;
import com.melmelix.quantum.realm.QuantumDrifters;
import com.melmelix.quantum.realm.QuantumFlora;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.flora.FloraBlocks;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side ambience of the realm: planet layers for the region skies (registered with
 * {@link QuantumSkyProfiles}), ambient particles and sounds around the player and from the
 * flora, and the rendered Drifters and light shafts.
 *
 * Shafts are only drawn without a shader pack and outside {@link LowPerf} mode; the Drifters
 * are drawn at every setting.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuantumBiosphere {
    private QuantumBiosphere() {}

    /**
     * One generator shared by particle placement, sound choices and the seeding of each
     * SimpleSoundInstance.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * RAY textures the shafts, SKIN the bead spheres and STRAND the hanging strands.
     */
    private static final ResourceLocation RAY = MelmeLixMod.id("textures/environment/quantum_flora/ray.png");
    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/environment/quantum_flora/drifter.png");
    private static final ResourceLocation STRAND = MelmeLixMod.id("textures/environment/quantum_flora/strand.png");
    /**
     * Dust colours as RGB in 0..1 for DustParticleOptions; SPORE_GOLD and EMBER serve both the
     * region particles and the flora emitters.
     */
    private static final Vector3f SPORE_GOLD = new Vector3f(1f, 0.82f, 0.36f);
    private static final Vector3f SAND = new Vector3f(0.93f, 0.78f, 0.52f);
    private static final Vector3f PEARL = new Vector3f(0.80f, 1f, 0.94f);
    private static final Vector3f MIST = new Vector3f(0.78f, 0.66f, 0.86f);
    private static final Vector3f MARROW = new Vector3f(0.35f, 0.70f, 1f);
    private static final Vector3f EMBER = new Vector3f(1f, 0.60f, 0.20f);
    private static final Vector3f ROSE = new Vector3f(1f, 0.50f, 0.80f);

    /**
     * Ordinals used to index the per-region weight array returned by QuantumRegions.weights.
     */
    private static final int CATH = QuantumRegion.FUNGAL_CATHEDRAL.ordinal();
    private static final int OSS = QuantumRegion.OSSUARY_SANDS.ordinal();
    private static final int ORB = QuantumRegion.ORB_SHOALS.ordinal();
    private static final int PIL = QuantumRegion.PILLAR_VOID.ordinal();
    private static final int GROVE = QuantumRegion.GILDED_GROVE.ordinal();

    /**
     * Set once the render pass throws; from then on onStage returns at once, and clear() does not
     * reset it.
     */
    private static boolean fxBroken;
    /**
     * Ticks left until the next distant region sound. The first call comes after 120 unpaused
     * realm ticks, and later gaps are drawn from 90 to 309 ticks.
     */
    private static int nextCall = 120;

    //  SKY
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the registrations to the main thread after parallel setup; each
            // layer lambda passes its planet table to planets() together with the sky context it
            // receives.
            event.enqueueWork(() -> {
                //planets added as sky layers for four of the regions
                QuantumSkyProfiles.of(QuantumRegion.OSSUARY_SANDS).layer(ctx -> planets(ctx, new float[][] {
                        //az, el,  size,  r,    g,    b,    ringed
                        { 0.6f,  0.20f, 0.300f, 0.86f, 0.66f, 0.40f, 0f },
                        { 1.5f,  0.42f, 0.110f, 0.70f, 0.52f, 0.36f, 1f },
                        { -1.4f, 0.30f, 0.070f, 0.92f, 0.78f, 0.56f, 0f },
                        { 2.9f,  0.55f, 0.045f, 0.60f, 0.44f, 0.34f, 0f },
                        { -2.5f, 0.16f, 0.150f, 0.78f, 0.56f, 0.34f, 1f },
                }));
                // Each row is azimuth, elevation, size (times 100 gives the disc radius in sky
                // units), base RGB and a ringed flag that counts as true above 0.5.
                QuantumSkyProfiles.of(QuantumRegion.ORB_SHOALS).layer(ctx -> planets(ctx, new float[][] {
                        { -0.8f, 0.34f, 0.200f, 0.36f, 0.62f, 0.60f, 1f },
                        { 2.2f,  0.50f, 0.080f, 0.80f, 0.66f, 0.40f, 0f },
                        { 0.9f,  0.24f, 0.050f, 0.50f, 0.76f, 0.70f, 0f },
                }));
                QuantumSkyProfiles.of(QuantumRegion.GILDED_GROVE).layer(ctx -> planets(ctx, new float[][] {
                        { 2.6f,  0.36f, 0.085f, 0.34f, 0.24f, 0.22f, 1f },
                        { -0.4f, 0.60f, 0.035f, 0.80f, 0.60f, 0.36f, 0f },
                }));
                QuantumSkyProfiles.of(QuantumRegion.TIDAL_EXPANSE).layer(ctx -> planets(ctx, new float[][] {
                        { -2f,   0.30f, 0.120f, 0.30f, 0.56f, 0.62f, 1f },
                }));
            });
        }
    }

    /**
     * Draws every planet in the table as a lit disc, plus tilted rings for ringed rows when no
     * shader pack is active, into a single POSITION_COLOR quad batch that MeshDraw.draw submits
     * once. Every vertex alpha is scaled by the context weight, so planets fade with the region
     * blend and are skipped entirely at a weight of 0.01 or less.
     */
    private static void planets(QuantumSkyProfiles.Ctx ctx, float[][] list) {
        float w = ctx.weight;
        if (w <= 0.01f) {
            return;
        }
        // Plain alpha blending for the discs; on return the blend function is left at SRC_ALPHA,
        // ONE, the additive mode.
        RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f m = ctx.pose;
        // Low-performance mode cuts the disc mesh from 9×28 = 252 quads per planet to 5×14 = 70.
        int rings = ctx.lowPerf ? 5 : 9;
        int segs = ctx.lowPerf ? 14 : 28;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int p = 0; p < list.length; p++) {
            float[] o = list[p];
            // The centre sits 94 units out along the sky direction. right is world up crossed with
            // that direction, so it stays horizontal, and up completes the disc plane facing the
            // origin.
            Vector3f c = SkyDraw.dir(o[0], o[1]).mul(94f);
            Vector3f n = new Vector3f(c).normalize();
            Vector3f right = new Vector3f(0f, 1f, 0f).cross(n, new Vector3f()).normalize();
            Vector3f up = n.cross(right, new Vector3f()).normalize();
            // A size of 0.300 gives a radius of 30 units; 0.045 gives 4.5.
            float rad = o[2] * 100f;
            // Even table indices are lit from the left (-0.55) and odd ones from the right, with a
            // shared upward and toward-viewer component.
            float lx = p % 2 == 0 ? -0.55f : 0.5f;
            float ly = 0.45f;
            float lz = 0.7f;
            // Concentric annuli run from radius fraction i/rings to (i+1)/rings, each cut into
            // segs quads; the innermost annulus starts at 0, so it closes to the centre.
            for (int i = 0; i < rings; i++) {
                float r0 = i / (float) rings;
                float r1 = (i + 1f) / rings;
                for (int k = 0; k < segs; k++) {
                    float a0 = (float) (Math.PI * 2 * k / segs);
                    float a1 = (float) (Math.PI * 2 * (k + 1) / segs);
                    planetVertex(b, m, c, right, up, rad, r0, a0, o, lx, ly, lz, w, p);
                    planetVertex(b, m, c, right, up, rad, r1, a0, o, lx, ly, lz, w, p);
                    planetVertex(b, m, c, right, up, rad, r1, a1, o, lx, ly, lz, w, p);
                    planetVertex(b, m, c, right, up, rad, r0, a1, o, lx, ly, lz, w, p);
                }
            }
            // Rings are skipped under a shader pack even for ringed rows. The tilt grows by 0.4
            // rad per table index: 0.35 for the first row, 0.75 for the second.
            if (o[6] > 0.5f && !ctx.shaders) {
                float tilt = 0.35f + p * 0.4f;
                for (int k = 0; k < segs * 2; k++) {
                    float a0 = (float) (Math.PI * 2 * k / (segs * 2));
                    float a1 = (float) (Math.PI * 2 * (k + 1) / (segs * 2));
                    // Segments whose mid-angle sine exceeds 0.15 are skipped, so only the lower
                    // arc of the untilted ellipse is drawn, plus a small overlap, and it crosses
                    // in front of the disc.
                    if (Math.sin((a0 + a1) * 0.5f) > 0.15f) {
                        continue;
                    }
                    // Two concentric bands: band 0 spans 1.45 to 1.61 times the planet radius at
                    // alpha 0.5, and band 1 spans 1.67 to 1.83 at alpha 0.3, both scaled by the
                    // weight.
                    for (int band = 0; band < 2; band++) {
                        float ra = rad * (1.45f + band * 0.22f);
                        float rb = ra + rad * 0.16f;
                        float al = (band == 0 ? 0.50f : 0.30f) * w;
                        ringVertex(b, m, c, right, up, ra, a0, tilt, o, al);
                        ringVertex(b, m, c, right, up, rb, a0, tilt, o, al);
                        ringVertex(b, m, c, right, up, rb, a1, tilt, o, al);
                        ringVertex(b, m, c, right, up, ra, a1, tilt, o, al);
                    }
                }
            }
        }
        // One draw call covers all discs and rings of this layer.
        MeshDraw.draw(b);
        RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
    }

    /**
     * Places one disc vertex at polar coordinates (r, a) in the right/up plane and shades it as a
     * hemisphere: nz rebuilds the normal's depth from the disc position, and lit is its dot
     * product with the light vector.
     */
    private static void planetVertex(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f right, Vector3f up,
                                     float rad, float r, float a, float[] o, float lx, float ly, float lz,
                                     float w, int p) {
        float u = (float) Math.cos(a) * r;
        float v = (float) Math.sin(a) * r;
        float nz = (float) Math.sqrt(Math.max(0f, 1f - u * u - v * v));
        float lit = Math.max(0f, u * lx + v * ly + nz * lz);
        //banding across the disc
        float band = 0.86f + 0.14f * (float) Math.sin(v * (9f + p * 3f) + u * 1.6f + p * 2.1f);
        // Lighting is rounded to fifths before being mapped to 0.2..1. For example, lit 0.63 gives
        // floor(3.65) = 3, so 0.6, and a shade of 0.2 + 0.8·0.6 = 0.68 before banding, which
        // ranges 0.86..1 with a frequency and phase that change per table index.
        float shade = (0.20f + 0.80f * (float) Math.floor(lit * 5f + 0.5f) / 5f) * band;
        // Only r = 1 vertices pass this test, since the next-largest fraction is 8/9 or 4/5. Those
        // same vertices get zero alpha below, so the outer annulus grades from the body colour to
        // a brighter, fully transparent edge.
        float limb = r > 0.94f ? 0.25f : 0f; //brightened rim
        //the outermost edge fades to transparent
        float alpha = (r >= 0.999f ? 0f : 0.96f) * w;
        b.addVertex(m, c.x + right.x * u * rad + up.x * v * rad, c.y + right.y * u * rad + up.y * v * rad,
                        c.z + right.z * u * rad + up.z * v * rad)
                .setColor(Math.min(1f, o[3] * shade + limb), Math.min(1f, o[4] * shade + limb * 0.8f),
                        Math.min(1f, o[5] * shade + limb * 0.6f), alpha);
    }

    /**
     * Maps ring angle a at radius r to a point on an ellipse flattened to 0.24 of its height, then
     * rotates it by tilt within the disc plane. The colour is the planet's base raised by 0.20,
     * 0.18 and 0.12, capped at 1.
     */
    private static void ringVertex(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f right, Vector3f up,
                                   float r, float a, float tilt, float[] o, float alpha) {
        //a flattened ellipse, rotated by the tilt
        float x = (float) Math.cos(a) * r;
        float y = (float) Math.sin(a) * r * 0.24f;
        // A standard 2D rotation of (x, y) by tilt into the right/up coordinates u, v.
        float u = x * (float) Math.cos(tilt) - y * (float) Math.sin(tilt);
        float v = x * (float) Math.sin(tilt) + y * (float) Math.cos(tilt);
        b.addVertex(m, c.x + right.x * u + up.x * v, c.y + right.y * u + up.y * v, c.z + right.z * u + up.z * v)
                .setColor(Math.min(1f, o[3] + 0.20f), Math.min(1f, o[4] + 0.18f), Math.min(1f, o[5] + 0.12f), alpha);
    }

    //  EVERY-TICK VITALITY
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs once per client tick after the game update: region particles, flora emitters,
        // worldlet motes, then the call countdown.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer p = mc.player;
        // Outside the realm, or without a level or player, the caches are dropped so that
        // returning forces a fresh drifter scan.
        if (level == null || p == null || !QuantumRealm.isLevel(level)) {
            clear();
            return;
        }
        // Paused ticks spawn nothing and do not advance the call countdown.
        if (mc.isPaused()) {
            return;
        }
        boolean low = LowPerf.on();
        // Weights are indexed by region ordinal at the player's column. mine sums only the four
        // regions that have ambient particles here, so the Gilded Grove's weight does not count.
        float[] w = QuantumRegions.weights(p.getX(), p.getZ());
        float mine = w[CATH] + w[OSS] + w[ORB] + w[PIL];
        if (mine > 0.03f) {
            // Spawns 2 particles per tick in low-performance mode, otherwise 6, scattered over a
            // 36×36 area around the player from 7.7 blocks below to 14.3 blocks above.
            int n = low ? 2 : 6;
            for (int i = 0; i < n; i++) {
                double x = p.getX() + (RANDOM.nextDouble() - 0.5) * 36;
                double z = p.getZ() + (RANDOM.nextDouble() - 0.5) * 36;
                double y = p.getY() + (RANDOM.nextDouble() - 0.35) * 22;
                // The region is chosen per spawn point from the weights and that point's block
                // coordinates, not once for the player.
                QuantumRegion r = QuantumRegions.dithered(w, (int) x, (int) z);
                switch (r) {
                    case FUNGAL_CATHEDRAL -> {
                        // One spawn in four is a spore blossom; the rest are gold dust of size
                        // 0.6..1.1, placed 6 blocks higher and sinking at 0.02 with a slight
                        // sideways drift.
                        if (RANDOM.nextInt(4) == 0) {
                            level.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z, 0, 0, 0);
                        } else {
                            level.addParticle(new DustParticleOptions(SPORE_GOLD, 0.6f + RANDOM.nextFloat() * 0.5f),
                                    x, y + 6, z, 0.004, -0.02, 0.003);
                        }
                    }
                    // Sand stays within 5 blocks above the player's feet and carries a strong
                    // sideways velocity along +x and +z.
                    case OSSUARY_SANDS -> level.addParticle(new DustParticleOptions(SAND, 0.7f),
                            x, p.getY() + RANDOM.nextDouble() * 5, z, 0.5, 0.02, 0.28);
                    case ORB_SHOALS -> {
                        if (RANDOM.nextInt(3) == 0) {
                            level.addParticle(ParticleTypes.GLOW, x, y, z, 0, 0.02, 0);
                        } else {
                            level.addParticle(new DustParticleOptions(PEARL, 0.8f), x, y, z, 0, 0.03, 0);
                        }
                    }
                    case PILLAR_VOID -> {
                        //clouds drifting below the player, mist around
                        if (RANDOM.nextInt(3) == 0) {
                            // Clouds spawn 10 to 24 blocks below the player.
                            level.addParticle(ParticleTypes.CLOUD, x, p.getY() - 10 - RANDOM.nextDouble() * 14, z, 0.01, 0.03, 0);
                        } else {
                            level.addParticle(new DustParticleOptions(MIST, 1f), x, y, z, 0.01, 0.02, 0.005);
                        }
                    }
                    // Regions without a case add no particles here.
                    default -> {
                    }
                }
            }
        }
        // Flora emitters run everywhere in the realm, independent of the region weights above.
        breath(level, p, low);
        //motes falling beneath nearby worldlets
        if (w[ORB] > 0.2f && level.getGameTime() % 3L == 0L) {
            // Every third game tick while the Orb Shoals weigh more than 0.2, each worldlet within
            // 56 blocks sheds one glow or ember mote. The mote appears at a random point within
            // 0.7 of the worldlet's radius horizontally, between its underside and two radii
            // further down.
            for (QuantumFlora.Worldlet o : QuantumFlora.worldletsNear(p.getX(), p.getZ(), 56)) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double d = RANDOM.nextDouble() * o.r() * 0.7;
                level.addParticle(RANDOM.nextInt(3) == 0 ? ParticleTypes.GLOW : new DustParticleOptions(EMBER, 0.9f),
                        o.x() + Math.cos(a) * d, o.y() - o.r() - RANDOM.nextDouble() * o.r() * 2,
                        o.z() + Math.sin(a) * d, 0, -0.03, 0);
            }
        }
        // The counter is pre-decremented; the region for the call is chosen from the player's own
        // column.
        if (--nextCall <= 0) {
            nextCall = 90 + RANDOM.nextInt(220);
            call(QuantumRegions.dithered(w, (int) p.getX(), (int) p.getZ()), p);
        }
    }

    /**
     * Samples random block positions in a box 33 blocks wide, from 10 below to 18 above the
     * player, and lets each recognised flora block emit particles and sometimes a sound. It takes
     * 6 samples per tick in low-performance mode, 28 otherwise; unlisted blocks emit nothing.
     */
    private static void breath(ClientLevel level, LocalPlayer p, boolean low) {
        // One mutable position is reused across all samples.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int n = low ? 6 : 28;
        for (int i = 0; i < n; i++) {
            pos.set(p.getBlockX() + RANDOM.nextInt(33) - 16, p.getBlockY() + RANDOM.nextInt(29) - 10,
                    p.getBlockZ() + RANDOM.nextInt(33) - 16);
            BlockState st = level.getBlockState(pos);
            // Air samples are dropped before the chain of flora checks.
            if (st.isAir()) {
                continue;
            }
            double x = pos.getX() + RANDOM.nextDouble();
            double y = pos.getY() + RANDOM.nextDouble();
            double z = pos.getZ() + RANDOM.nextDouble();
            // Bubble pods pop just above their top face; about one pop in 40 also plays a sound.
            if (st.is(FloraBlocks.BUBBLE_POD.get())) {
                level.addParticle(ParticleTypes.BUBBLE_POP, x, pos.getY() + 1.1, z, 0, 0.02, 0);
                if (RANDOM.nextInt(40) == 0) {
                    sound(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, x, y, z, 0.5f, 0.6f + RANDOM.nextFloat() * 0.8f);
                }
            } else if (st.is(FloraBlocks.POLLEN_BULB.get())) {
                level.addParticle(RANDOM.nextInt(3) == 0 ? ParticleTypes.FALLING_NECTAR : ParticleTypes.WAX_ON, x, pos.getY() - 0.1, z, 0, 0, 0);
            } else if (st.is(FloraBlocks.TUBE_MOUTH.get())) {
                if (RANDOM.nextInt(3) == 0) {
                    //a puff of spores rising from the top of the block
                    for (int k = 0; k < 4; k++) {
                        level.addParticle(new DustParticleOptions(SPORE_GOLD, 0.8f), pos.getX() + 0.5,
                                pos.getY() + 1.05, pos.getZ() + 0.5, (RANDOM.nextDouble() - 0.5) * 0.10,
                                0.12 + RANDOM.nextDouble() * 0.10, (RANDOM.nextDouble() - 0.5) * 0.10);
                    }
                    if (RANDOM.nextInt(12) == 0) {
                        sound(SoundEvents.FUNGUS_PLACE, x, y, z, 0.6f, 0.45f + RANDOM.nextFloat() * 0.3f);
                    }
                }
            } else if (st.is(FloraBlocks.CORAL_POLYP.get())) {
                level.addParticle(new DustParticleOptions(ROSE, 0.6f), x, pos.getY() + 1.1, z, 0, 0.02, 0);
            } else if (st.is(FloraBlocks.BLOOM_AZURE.get()) || st.is(FloraBlocks.BLOOM_LIME.get())
                    || st.is(FloraBlocks.BLOOM_VIOLET.get())) {
                if (RANDOM.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.END_ROD, x, pos.getY() + 1.1, z, 0, 0.01, 0);
                    if (RANDOM.nextInt(16) == 0) {
                        sound(SoundEvents.AMETHYST_BLOCK_CHIME, x, y, z, 0.7f, 0.5f + RANDOM.nextFloat() * 1.2f);
                    }
                }
            } else if (st.is(FloraBlocks.BONE_MARROW.get())) {
                level.addParticle(new DustParticleOptions(MARROW, 0.7f), x, pos.getY() - 0.1, z, 0, -0.04, 0);
                if (RANDOM.nextInt(60) == 0) {
                    sound(SoundEvents.BONE_BLOCK_HIT, x, y, z, 0.5f, 0.4f + RANDOM.nextFloat() * 0.2f);
                }
            } else if (st.is(FloraBlocks.PORE_BARK_LIT.get()) || st.is(FloraBlocks.ORB_SHELL_LIT.get())) {
                if (RANDOM.nextInt(4) == 0) {
                    level.addParticle(st.is(FloraBlocks.ORB_SHELL_LIT.get()) ? ParticleTypes.GLOW
                            : new DustParticleOptions(EMBER, 0.6f), x, y, z, 0, 0.015, 0);
                }
            } else if (st.is(FloraBlocks.VEIL_MEMBRANE.get())) {
                // Pulses on a 50-tick game-time cycle. Particles appear only in the first 6 ticks,
                // pushed outward from the block centre by 0.2 times their offset, and the
                // heartbeat can only start on tick 0, with one chance in six.
                long t = level.getGameTime() % 50;
                if (t < 6) {
                    level.addParticle(new DustParticleOptions(EMBER, 1f), x, y, z,
                            (x - pos.getX() - 0.5) * 0.2, 0.03, (z - pos.getZ() - 0.5) * 0.2);
                    if (t == 0 && RANDOM.nextInt(6) == 0) {
                        sound(SoundEvents.WARDEN_HEARTBEAT, x, y, z, 0.35f, 0.7f);
                    }
                }
            } else if (st.is(FloraBlocks.SPORE_THREAD.get()) && RANDOM.nextInt(6) == 0) {
                level.addParticle(new DustParticleOptions(SPORE_GOLD, 0.5f), x, y, z, 0, -0.03, 0);
            }
        }
    }

    /**
     * Plays one ambient sound for the region at a random bearing, 8 to 28 blocks out horizontally;
     * its height and pitch range depend on the region.
     */
    private static void call(QuantumRegion r, LocalPlayer p) {
        double a = RANDOM.nextDouble() * Math.PI * 2;
        double d = 8 + RANDOM.nextDouble() * 20;
        double x = p.getX() + Math.cos(a) * d;
        double z = p.getZ() + Math.sin(a) * d;
        double y = p.getEyeY();
        switch (r) {
            // Cathedral sounds come from 6 to 26 blocks above eye level, each of the four equally
            // likely, with pitch 0.4..0.65.
            case FUNGAL_CATHEDRAL -> {
                switch (RANDOM.nextInt(4)) {
                    case 0 -> sound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, x, y + 6 + RANDOM.nextDouble() * 20, z,
                            0.5f, 0.4f + RANDOM.nextFloat() * 0.25f);
                    case 1 -> sound(SoundEvents.BIG_DRIPLEAF_TILT_DOWN, x, y + 6 + RANDOM.nextDouble() * 20, z,
                            0.5f, 0.4f + RANDOM.nextFloat() * 0.25f);
                    case 2 -> sound(SoundEvents.HONEY_BLOCK_SLIDE, x, y + 6 + RANDOM.nextDouble() * 20, z,
                            0.5f, 0.4f + RANDOM.nextFloat() * 0.25f);
                    default -> sound(SoundEvents.AMETHYST_BLOCK_RESONATE, x, y + 6 + RANDOM.nextDouble() * 20, z,
                            0.5f, 0.4f + RANDOM.nextFloat() * 0.25f);
                }
            }
            // Ossuary sounds stay at eye level, with pitch 0.4..0.6.
            case OSSUARY_SANDS -> {
                switch (RANDOM.nextInt(3)) {
                    case 0 -> sound(SoundEvents.BREEZE_IDLE_AIR, x, y, z, 0.5f, 0.4f + RANDOM.nextFloat() * 0.2f);
                    case 1 -> sound(SoundEvents.BONE_BLOCK_PLACE, x, y, z, 0.5f, 0.4f + RANDOM.nextFloat() * 0.2f);
                    default -> sound(SoundEvents.SAND_BREAK, x, y, z, 0.5f, 0.4f + RANDOM.nextFloat() * 0.2f);
                }
            }
            // Shoal calls come from 20 to 50 blocks above, with pitch 0.35..0.5 and slightly
            // higher volume.
            case ORB_SHOALS -> {
                switch (RANDOM.nextInt(3)) {
                    case 0 -> sound(SoundEvents.DOLPHIN_AMBIENT, x, y + 20 + RANDOM.nextDouble() * 30, z,
                            0.6f, 0.35f + RANDOM.nextFloat() * 0.15f);
                    case 1 -> sound(SoundEvents.AMETHYST_BLOCK_RESONATE, x, y + 20 + RANDOM.nextDouble() * 30, z,
                            0.6f, 0.35f + RANDOM.nextFloat() * 0.15f);
                    default -> sound(SoundEvents.CONDUIT_AMBIENT_SHORT, x, y + 20 + RANDOM.nextDouble() * 30, z,
                            0.6f, 0.35f + RANDOM.nextFloat() * 0.15f);
                }
            }
            // Pillar Void calls rise from 20 to 50 blocks below eye level.
            case PILLAR_VOID -> {
                switch (RANDOM.nextInt(3)) {
                    case 0 -> sound(SoundEvents.ELDER_GUARDIAN_AMBIENT, x, y - 20 - RANDOM.nextDouble() * 30, z,
                            0.4f, 0.4f + RANDOM.nextFloat() * 0.15f);
                    case 1 -> sound(SoundEvents.BEACON_AMBIENT, x, y - 20 - RANDOM.nextDouble() * 30, z,
                            0.4f, 0.4f + RANDOM.nextFloat() * 0.15f);
                    default -> sound(SoundEvents.BASALT_BREAK, x, y - 20 - RANDOM.nextDouble() * 30, z,
                            0.4f, 0.4f + RANDOM.nextFloat() * 0.15f);
                }
            }
            // Regions without a case play nothing.
            default -> {
            }
        }
    }

    /**
     * Routes the sound through the AMBIENT source at the given world position.
     */
    private static void sound(SoundEvent event, double x, double y, double z, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(event, SoundSource.AMBIENT, volume, pitch, RANDOM, x, y, z));
    }

    //  BODIES IN THE DARK (everywhere, every setting)
    private record Shaft(double x, double y, double z, double height, double width, long seed) {}

    /**
     * Caches rebuilt by scan() once the camera has moved far enough; onStage reads them every
     * frame.
     */
    private static final List<Shaft> SHAFTS = new ArrayList<>();
    private static final List<QuantumDrifters.Drifter> DRIFTERS = new ArrayList<>();
    /**
     * NaN marks the cache as stale and forces a scan on the next AFTER_PARTICLES stage; scanZ is
     * only read once scanX holds a number.
     */
    private static double scanX = Double.NaN;
    private static double scanZ;
    private static final int SHAFT_CELL = 26;
    /**
     * The horizontal offset of a shaft's top per block of height, so shafts lean toward +x and +z:
     * a 50-block shaft tops out 18 blocks along x and 11 along z.
     */
    private static final double SLANT_X = 0.36;
    private static final double SLANT_Z = 0.22;
    static final boolean SHAFTS_ON = false;

    /**
     * Empties both caches and marks the scan stale, leaving the call countdown untouched.
     */
    private static void clear() {
        SHAFTS.clear();
        DRIFTERS.clear();
        scanX = Double.NaN;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping the caches on logout means the next world starts with a fresh scan.
        clear();
    }

    /**
     * Records the scan centre and replaces the drifter cache with the drifters within 150 blocks
     * in low-performance mode, or 240 otherwise. The shaft list is emptied here as well.
     */
    private static void scan(Vec3 cam, boolean low) {
        scanX = cam.x;
        scanZ = cam.z;
        SHAFTS.clear();
        DRIFTERS.clear();
        DRIFTERS.addAll(QuantumDrifters.near(cam.x, cam.z, low ? 150 : 240));
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Draws the cached shafts and drifters once per frame after particles. It returns early
        // for other stages, outside the realm, during a shader shadow pass, or after a failure.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (fxBroken || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || level == null || !QuantumRealm.isLevel(level) || ShaderCompat.shadowPass()) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        boolean low = LowPerf.on();
        // soft gates the shaft pass below: it requires normal performance mode and no shader pack.
        boolean soft = !low && !ShaderCompat.shaderPackOn();
        // Rescans when no scan exists yet or when the camera has moved more than 24 blocks along x
        // or z since the last scan; vertical movement never triggers one.
        if (Double.isNaN(scanX) || Math.abs(cam.x - scanX) > 24 || Math.abs(cam.z - scanZ) > 24) {
            scan(cam, low);
        }
        // With nothing drawable, the FxPass setup is skipped entirely.
        if (DRIFTERS.isEmpty() && (SHAFTS.isEmpty() || !soft)) {
            return;
        }
        // Game time plus the partial tick keeps the animation smooth between ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        double time = level.getGameTime() + partial;
        // The drawing distance is the scan radius capped by the render distance. At 12 chunks that
        // is 192, so 192 in normal mode and 150 in low-performance mode.
        double view = Math.min(low ? 150 : 240, mc.options.getEffectiveRenderDistance() * 16.0);
        Frustum frustum = event.getFrustum();
        // FxPass.begin must be paired with FxPass.end, which the finally block runs even when
        // drawing throws.
        PoseStack pose = FxPass.begin(event);
        try {
            PoseStack.Pose at = pose.last();
            if (soft && !SHAFTS.isEmpty()) {
                com.mojang.blaze3d.vertex.VertexConsumer vc = FxPass.buffers().getBuffer(ModRenderTypes.glowDecal(RAY));
                for (Shaft s : SHAFTS) {
                    double dx = s.x - cam.x;
                    double dz = s.z - cam.z;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // Culls shafts beyond 96 blocks, or whose box is outside the frustum; the box
                    // is widened by 8 and stretched along the slant.
                    if (dist > 96
                            || !frustum.isVisible(new AABB(s.x - 8, s.y, s.z - 8,
                            s.x + s.height * SLANT_X + 8, s.y + s.height, s.z + s.height * SLANT_Z + 8))) {
                        continue;
                    }
                    // Alpha fades in from 96 to 66 blocks and fades out within 10 blocks of the
                    // camera, multiplied by a slow pulse between 0.06 and 0.16. At 81 blocks the
                    // fade is 0.5, giving 0.03..0.08.
                    float a = (float) (Math.min(1, (96 - dist) / 30) * Math.min(1, dist / 10)
                            * (0.11 + 0.05 * Math.sin(time * 0.02 + s.seed)));
                    if (a < 0.01f) {
                        continue;
                    }
                    shaft(vc, at, cam, s, a, time);
                }
            }
            if (!DRIFTERS.isEmpty()) {
                drifters(at, cam, time, view, low, soft, frustum);
            }
        } catch (RuntimeException e) {
            fxBroken = true;
            LogUtils.getLogger().warn("Quantum Realm: the biosphere's FX failed; switched off", e);
        } finally {
            FxPass.end();
        }
    }

    /**
     * Emits one vertex relative to the camera, because the pose is in camera space, at full packed
     * light, with no overlay and an upward normal. Shafts, bead spheres and strands all use it.
     */
    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose at, Vec3 cam,
                               double x, double y, double z, float u, float v,
                               float r, float g, float b, float a) {
        vc.addVertex(at, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(at, 0f, 1f, 0f);
    }

    //  GODRAY SHAFTS
    private static void shaft(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose at, Vec3 cam,
                              Shaft s, float alpha, double time) {
        // Builds two crossed quads, one wide along x and one along z, rising from the base to the
        // slanted top, where each narrows to 0.6 of its width and halves its alpha.
        double tx = s.x + s.height * SLANT_X;
        double ty = s.y + s.height;
        double tz = s.z + s.height * SLANT_Z;
        //the texture scrolls slowly over time
        float v0 = (float) ((time * 0.0015 + (s.seed & 15L) * 0.07) % 1.0);
        // v covers one full texture height from base to top. The seed's low four bits add a fixed
        // offset of up to 1.05, and the modulo keeps v0 in [0, 1).
        float v1 = v0 + 1.0f;
        for (int k = 0; k < 2; k++) {
            double wx = k == 0 ? s.width : 0;
            double wz = k == 0 ? 0 : s.width;
            vertex(vc, at, cam, s.x - wx, s.y, s.z - wz, 0, v1, 1f, 0.86f, 0.52f, alpha);
            vertex(vc, at, cam, s.x + wx, s.y, s.z + wz, 1, v1, 1f, 0.86f, 0.52f, alpha);
            vertex(vc, at, cam, tx + wx * 0.6, ty, tz + wz * 0.6, 1, v0, 1f, 0.92f, 0.66f, alpha * 0.5f);
            vertex(vc, at, cam, tx - wx * 0.6, ty, tz - wz * 0.6, 0, v0, 1f, 0.92f, 0.66f, alpha * 0.5f);
        }
    }

    //  THE DRIFTERS: BODIES
    private static final float[][] HUE = {
            {1f, 0.90f, 0.74f},
            {0.62f, 0.80f, 1f},
            {1f, 0.74f, 0.80f},
    };

    /**
     * Scratch buffers filled by QuantumDrifters.bead and reused for every bead instead of
     * allocating; nothing else may write them while drifters() runs.
     */
    private static final double[] P0 = new double[3];
    private static final double[] P1 = new double[3];

    private static void drifters(PoseStack.Pose at, Vec3 cam, double time, double view, boolean low, boolean soft,
                                 Frustum frustum) {
        //each entry: x, y, z, radius, hue index, glow flag, squared distance
        List<double[]> beads = new ArrayList<>();
        // Collects the visible beads of all cached drifters, sorts them farthest first and draws
        // each as a shaded sphere. Outside low-performance mode it then hangs 2 or 3 swaying
        // strands from each drifter's last bead.
        for (QuantumDrifters.Drifter d : DRIFTERS) {
            for (int i = 0; i < d.beads(); i++) {
                QuantumDrifters.bead(d, i, time, P0);
                double r = QuantumDrifters.beadRadius(d, i);
                double dx = P0[0] - cam.x;
                double dy = P0[1] - cam.y;
                double dz = P0[2] - cam.z;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Beads beyond the view distance, or whose radius cube is outside the frustum, are
                // skipped together with their connector.
                if (d2 > view * view || !frustum.isVisible(new AABB(P0[0] - r, P0[1] - r, P0[2] - r,
                        P0[0] + r, P0[1] + r, P0[2] + r))) {
                    continue;
                }
                // The glow flag is set when the two seed bits starting at bit i are both zero, so
                // whether a bead glows depends on its index.
                beads.add(new double[] { P0[0], P0[1], P0[2], r, d.hue(),
                        ((d.seed() >> i) & 3L) == 0L ? 1 : 0, d2 });
                // A connector bead at 0.34 of the radius fills the gap halfway to the next bead.
                // Its sort key is 1 larger, so it is drawn just before its own bead.
                if (i + 1 < d.beads()) {
                    QuantumDrifters.bead(d, i + 1, time, P1);
                    beads.add(new double[] { (P0[0] + P1[0]) * 0.5, (P0[1] + P1[1]) * 0.5, (P0[2] + P1[2]) * 0.5,
                            r * 0.34, d.hue(), 0, d2 + 1.0 });
                }
            }
        }
        // Sorting by descending squared distance draws the farthest beads first, so nearer
        // translucent beads are drawn over those behind them.
        beads.sort((p, q) -> Double.compare(q[6], p[6]));
        com.mojang.blaze3d.vertex.VertexConsumer vc = FxPass.buffers().getBuffer(ModRenderTypes.boltBody(SKIN));
        for (double[] o : beads) {
            double dist = Math.sqrt(o[6]);
            // Fades over the last fifth of the view distance: with a view of 240, beads are fully
            // opaque up to 192 and half faded at 216.
            float fade = (float) Math.min(1, (view - dist) / (view * 0.2));
            // Spheres get 5 latitude rings in low-performance mode or beyond 110 blocks, otherwise
            // 8.
            ball(vc, at, cam, o[0], o[1], o[2], o[3], HUE[(int) o[4]], fade, low || dist > 110 ? 5 : 8, o[5] > 0);
        }
        if (low) {
            return; //fast: the beads themselves, without the trailing strands
        }
        //strands hanging below the last bead, fading out with distance
        com.mojang.blaze3d.vertex.VertexConsumer st = FxPass.buffers().getBuffer(ModRenderTypes.boltBody(STRAND));
        for (QuantumDrifters.Drifter d : DRIFTERS) {
            QuantumDrifters.bead(d, d.beads() - 1, time, P0);
            double dx = P0[0] - cam.x;
            double dy = P0[1] - cam.y;
            double dz = P0[2] - cam.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Strands are limited to 170 blocks and fade over their last 34.
            if (dist > Math.min(view, 170)) {
                continue;
            }
            float fade = (float) Math.min(1, (Math.min(view, 170) - dist) / 34.0);
            double r = QuantumDrifters.beadRadius(d, d.beads() - 1);
            // Seed bit 0 picks 2 or 3 strands, spaced 0.7 radius apart and centred: three strands
            // sit at -0.7r, 0 and +0.7r.
            int strands = 2 + (int) (d.seed() & 1L);
            // The floor of 0.001 keeps the division finite when the camera is straight above or
            // below the bead.
            double len = Math.max(0.001, Math.hypot(dx, dz));
            double sx = -dz / len;
            double sz = dx / len; //horizontal perpendicular to the view direction
            float[] hue = HUE[d.hue()];
            for (int k = 0; k < strands; k++) {
                double off = (k - (strands - 1) * 0.5) * r * 0.7;
                // Length is 5 to 9.8 times the drifter size, taken from two seed bits per strand
                // starting at bit 4.
                double length = d.size() * (5 + ((d.seed() >> (4 + k)) & 3L) * 1.6);
                // Each strand is 7 quads in the vertical plane across the horizontal view
                // direction, starting 0.8 radius below the bead centre.
                int segs = 7;
                double px = P0[0] + sx * off;
                double py = P0[1] - r * 0.8;
                double pz = P0[2] + sz * off;
                for (int i = 0; i < segs; i++) {
                    double t0 = (double) i / segs;
                    double t1 = (double) (i + 1) / segs;
                    // Sway grows with t from zero at the top, so the tip swings most. Width tapers
                    // from 0.17 to 0.034 times the size, and alpha from the full fade to half of
                    // it.
                    double sway0 = Math.sin(time * 0.03 + k * 1.7 + t0 * 4) * d.size() * 0.6 * t0;
                    double sway1 = Math.sin(time * 0.03 + k * 1.7 + t1 * 4) * d.size() * 0.6 * t1;
                    double wide0 = 0.34 * d.size() * (1.0 - t0 * 0.8) * 0.5;
                    double wide1 = 0.34 * d.size() * (1.0 - t1 * 0.8) * 0.5;
                    double y0 = py - length * t0;
                    double y1 = py - length * t1;
                    float a0 = fade * (float) (1.0 - t0 * 0.5);
                    float a1 = fade * (float) (1.0 - t1 * 0.5);
                    // Strand colours darken the drifter hue to roughly half.
                    vertex(st, at, cam, px + sx * (sway0 - wide0), y0, pz + sz * (sway0 - wide0), 0, (float) t0,
                            hue[0] * 0.5f, hue[1] * 0.42f, hue[2] * 0.4f, a0);
                    vertex(st, at, cam, px + sx * (sway0 + wide0), y0, pz + sz * (sway0 + wide0), 1, (float) t0,
                            hue[0] * 0.5f, hue[1] * 0.42f, hue[2] * 0.4f, a0);
                    vertex(st, at, cam, px + sx * (sway1 + wide1), y1, pz + sz * (sway1 + wide1), 1, (float) t1,
                            hue[0] * 0.5f, hue[1] * 0.42f, hue[2] * 0.4f, a1);
                    vertex(st, at, cam, px + sx * (sway1 - wide1), y1, pz + sz * (sway1 - wide1), 0, (float) t1,
                            hue[0] * 0.5f, hue[1] * 0.42f, hue[2] * 0.4f, a1);
                }
            }
        }
    }

    private static void ball(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose at, Vec3 cam,
                             double x, double y, double z, double r, float[] hue, float alpha, int rings,
                             boolean glow) {
        // Builds a latitude/longitude sphere with twice as many longitude segments as rings: 8
        // rings make 128 quads, 5 make 50. The UVs cover the texture once, u around the sphere and
        // v from top to bottom.
        int segs = rings * 2;
        for (int i = 0; i < rings; i++) {
            double la0 = Math.PI * i / rings;
            double la1 = Math.PI * (i + 1) / rings;
            for (int k = 0; k < segs; k++) {
                double lo0 = Math.PI * 2 * k / segs;
                double lo1 = Math.PI * 2 * (k + 1) / segs;
                ballVertex(vc, at, cam, x, y, z, r, la0, lo0, (float) k / segs, (float) i / rings, hue, alpha, glow);
                ballVertex(vc, at, cam, x, y, z, r, la1, lo0, (float) k / segs, (float) (i + 1) / rings, hue, alpha, glow);
                ballVertex(vc, at, cam, x, y, z, r, la1, lo1, (float) (k + 1) / segs, (float) (i + 1) / rings, hue, alpha, glow);
                ballVertex(vc, at, cam, x, y, z, r, la0, lo1, (float) (k + 1) / segs, (float) i / rings, hue, alpha, glow);
            }
        }
    }

    private static void ballVertex(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose at, Vec3 cam,
                                   double x, double y, double z, double r, double la, double lo,
                                   float u, float v, float[] hue, float alpha, boolean glow) {
        // Latitude 0 is the top (ny = 1); the unit normal also serves as the vertex offset once
        // scaled by r.
        double ny = Math.cos(la);
        double s = Math.sin(la);
        double nx = s * Math.cos(lo);
        double nz = s * Math.sin(lo);
        // Fixed light from above. Lighting rounds to quarters before mapping to 0.34..1, and glow
        // beads add 0.18. The top vertex has lit 0.78, which rounds to 0.75 and shades 0.34 +
        // 0.495 = 0.835.
        double lit = Math.max(0, nx * 0.42 + ny * 0.78 + nz * 0.30);
        float shade = (float) (0.34 + 0.66 * Math.floor(lit * 4 + 0.5) / 4) + (glow ? 0.18f : 0f);
        float under = (float) Math.max(0, -ny) * 0.22f; //extra tint on the underside
        // Channels are capped at 1, because the glow bonus and the underside tint can push them
        // past it.
        vertex(vc, at, cam, x + nx * r, y + ny * r, z + nz * r, u, v,
                Math.min(1f, hue[0] * shade + under), Math.min(1f, hue[1] * shade + under * 0.6f),
                Math.min(1f, hue[2] * shade + under * 0.3f), alpha);
    }
}

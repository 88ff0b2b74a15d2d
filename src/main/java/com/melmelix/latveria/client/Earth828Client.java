/*
 * Registers the Earth-828 dimension effects and the mural entity renderer on the mod bus, then
 * drives three live client effects while in that dimension: a green fog blend when the camera is
 * inside the castle volume, ambient ash and dust particles each client tick, and emissive quads
 * drawn after the particle stage. Camera and player positions are turned into layout-local
 * coordinates, with height measured from world y 128, before any layout test, and particles and
 * quads are turned back into world space on output. The fog-colour handler updates the eased
 * inside value that the fog-distance handler reads, and static system-property switches gate each
 * effect family.
 */
package com.melmelix.latveria.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.latveria.DoomstadtFxPlan;
import com.melmelix.latveria.DoomstadtLayout;
import com.melmelix.latveria.DoomstadtPlan;
import com.melmelix.latveria.Earth828;
import com.melmelix.registry.ModEntities;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Castle Doomstadt, client side of the Earth-828 dimension: dimension effects,
 * the mural renderer, the haze fog inside the castle, ambient particles and
 * the emissive light effects.
 *
 * <p>Effect cadence drops when {@link LowPerf#on()}.
 */
public final class Earth828Client {

    private Earth828Client() {}

    /**
     * Per-family on-switches ({@code -Dinfinitybound.doomstadt.<name>=false}).
     * All default on.
     */
    private static boolean flag(String name) {
        // Any value other than a case-insensitive "false" leaves the family on, and an unset
        // property defaults to "true"; for example -Dmelmelix.doomstadt.dust=FALSE turns dust off.
        // The read happens once, in the static initialisers below, so a later change to the
        // property has no effect.
        return !"false".equalsIgnoreCase(
                System.getProperty("melmelix.doomstadt." + name, "true"));
    }

    /**
     * Package-private rather than private, so other classes in this package can read it.
     */
    static final boolean TINT = flag("tint");
    private static final boolean SHAFTS = flag("shafts");
    private static final boolean POOLS = flag("pools");
    private static final boolean GLYPHS = flag("glyphs");
    private static final boolean DUST = flag("dust");
    private static final boolean HAZE = flag("haze");
    private static final boolean HALO = flag("halo");

    /** Cold green haze colour. */
    private static final float HAZE_RGB[] = {0.085F, 0.13F, 0.10F};
    /**
     * At full inside, the near plane is pulled to at most 24 blocks and the far plane is pushed to
     * at least 230, so a vanilla distance that is already nearer or farther is kept.
     */
    private static final float HAZE_NEAR = 24.0F;
    private static final float HAZE_FAR = 230.0F;

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void effects(RegisterDimensionSpecialEffectsEvent event) {
            // Binds Earth828Effects to the mod-namespaced id earth_828 for dimension
            // special-effects lookup.
            event.register(MelmeLixMod.id("earth_828"), new Earth828Effects());
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The constructor reference receives the renderer provider context for each mural
            // renderer instance.
            event.registerEntityRenderer(ModEntities.DOOMSTADT_MURAL.get(), DoomstadtMuralRenderer::new);
        }
    }

    /**
     * Live effects: the haze fog blended in while inside the castle, ambient
     * particles once a tick, and the emissive quads after the particle stage.
     */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Live {
        private Live() {}

        /** Set once the light effects throw; they stay off afterwards. */
        private static boolean broken;
        /** Eased 0..1 measure of how far the camera is inside the castle. */
        private static float inside;

        /**
         * True only when a client level is loaded and Earth828.isLevel accepts it; every live
         * handler gates on this, so nothing runs in other dimensions or when no level is loaded.
         */
        private static boolean here() {
            ClientLevel level = Minecraft.getInstance().level;
            return level != null && Earth828.isLevel(level);
        }

        /** World position to layout-local coordinates (x, height above y 128, z). */
        private static double[] local(Vec3 world) {
            // localPoint maps only the horizontal world x and z into layout axes, while height is
            // a plain offset, so world y 130 becomes local 2; the order x, height, z matches
            // DoomstadtLayout's three-argument tests.
            double[] p = DoomstadtLayout.localPoint(world.x, world.z);
            return new double[] {p[0], world.y - 128.0, p[1]};
        }

        @SubscribeEvent
        public static void fogColour(ViewportEvent.ComputeFogColor event) {
            // Disabling haze, leaving the dimension or having a fluid in the camera resets inside
            // to 0 at once instead of easing out.
            if (!HAZE || !here() || event.getCamera().getFluidInCamera() != FogType.NONE) {
                inside = 0.0F;
                return;
            }
            double[] l = local(event.getCamera().getPosition());
            boolean in = DoomstadtLayout.inside(l[0], l[1], l[2]);
            // Moves inside toward 1 or 0 by 0.03 per call of this handler, so a full transition
            // takes about 34 calls.
            inside = Mth.approach(inside, in ? 1.0F : 0.0F, 0.03F);
            if (inside > 0.0F) {
                // Smoothstep of inside, 3x² − 2x³: at inside 0.5 the blend is 0.5, but at 0.25 it
                // is only 0.156, which gives a gentle start and finish.
                float k = inside * inside * (3.0F - 2.0F * inside);
                event.setRed(Mth.lerp(k, event.getRed(), HAZE_RGB[0]));
                event.setGreen(Mth.lerp(k, event.getGreen(), HAZE_RGB[1]));
                event.setBlue(Mth.lerp(k, event.getBlue(), HAZE_RGB[2]));
            }
        }

        @SubscribeEvent
        public static void fog(ViewportEvent.RenderFog event) {
            // Reads the inside value left by fogColour; only terrain fog with no fluid in the
            // camera is changed, so sky fog and underwater fog keep their vanilla values.
            if (!HAZE || inside <= 0.0F || !here()
                    || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                    || event.getType() != FogType.NONE) {
                return;
            }
            float k = inside * inside * (3.0F - 2.0F * inside);
            // Blends each plane from its vanilla distance toward the clamped haze distance: with a
            // vanilla near plane of 100, k 1 gives 24 and k 0.5 gives 62; a far plane already
            // beyond 230 stays as it is.
            event.setNearPlaneDistance(Mth.lerp(k, event.getNearPlaneDistance(),
                    Math.min(event.getNearPlaneDistance(), HAZE_NEAR)));
            event.setFarPlaneDistance(Mth.lerp(k, event.getFarPlaneDistance(),
                    Math.max(event.getFarPlaneDistance(), HAZE_FAR)));
            // NeoForge applies the distances set above only when the event is cancelled.
            event.setCanceled(true);
        }

        // ---- Ambient ash and dust motes around the player, one particle per
        // family on its cadence.

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            // Each tick picks one region from the player's local position (the grand hall or
            // landing, otherwise the hall, otherwise nothing) and spawns particles when game time
            // hits a family's cadence; LowPerf makes every cadence four times longer, for example
            // every 3 ticks becomes every 12.
            Minecraft mc = Minecraft.getInstance();
            if (!DUST || mc.isPaused() || mc.player == null || !here()) {
                return;
            }
            double[] l = local(mc.player.position());
            ClientLevel level = mc.level;
            RandomSource r = level.random;
            long t = level.getGameTime();
            boolean low = LowPerf.on();

            if (DoomstadtLayout.inGrandHall(l[0], l[1], l[2])
                    || DoomstadtLayout.inLanding(l[0], l[1], l[2])) {
                // The grand hall (and its stair head): drifting ash.
                if (t % (low ? 12 : 3) == 0) {
                    // Floor-level ash over local x 25 to 96 and z −64 to 15, placed 0.6 to 2.4
                    // above surfaceY at that point.
                    double x = 25.0 + r.nextDouble() * 71.0;
                    double z = -64.0 + r.nextDouble() * 79.0;
                    spawn(level, ParticleTypes.WHITE_ASH, x,
                            DoomstadtLayout.surfaceY(x, z) + 0.6 + r.nextDouble() * 1.8, z, 0, 0, 0);
                }
                if (t % (low ? 16 : 4) == 0) {
                    double x = 30.0 + r.nextDouble() * 46.0;
                    // Squaring d biases z toward 15: d 0.5 gives z 7.5 and d 0.9 gives z −9.3.
                    double d = r.nextDouble();
                    double z = 15.0 - d * d * 30.0;
                    double floor = DoomstadtLayout.surfaceY(x, z);
                    // The ceiling estimate drops 0.95 per block as z falls below 15 but never
                    // comes within 3 of the floor; at z 5 it is 5.5. The particle lands between
                    // floor + 1 and top.
                    double top = Math.max(floor + 3.0, 15.0 - 0.95 * (15.0 - z));
                    spawn(level, ParticleTypes.WHITE_ASH, x,
                            floor + 1.0 + r.nextDouble() * (top - floor - 1.0), z, 0, 0, 0);
                }
                // Returning here keeps the hall families below from also firing in the grand hall.
                return;
            }
            // Outside both regions no particles spawn.
            if (!DoomstadtLayout.inHall(l[0], l[1], l[2])) {
                return;
            }
            if (t % (low ? 12 : 3) == 0) {
                double x = -15.0 + r.nextDouble() * 31.0;
                double z = 1.0 + r.nextDouble() * 29.0;
                // Samples x −15 to 16 and z 1 to 30 and keeps only points whose floored cell
                // passes octIn; a rejected sample spawns nothing this tick and is not retried.
                if (DoomstadtLayout.octIn((int) Math.floor(x), (int) Math.floor(z))) {
                    spawn(level, ParticleTypes.WHITE_ASH, x,
                            DoomstadtLayout.surfaceY(x, z) + 0.6 + r.nextDouble() * 1.8, z, 0, 0, 0);
                }
            }
            if (t % (low ? 16 : 4) == 0) {
                double d = r.nextDouble();
                // Squared d concentrates samples near z 30, and d 0.5 gives z 21.5. The top rises
                // 0.6 per block past z 10, so at z 21.5 it is 10.9 and y spans 3 to 10.9; the span
                // is never under 2.
                d *= d;
                double z = 30.0 - d * 34.0;
                double top = 4.0 + (z - 10.0) * 0.6;
                spawn(level, ParticleTypes.WHITE_ASH, -9.0 + r.nextDouble() * 19.0,
                        3.0 + r.nextDouble() * Math.max(2.0, top - 3.0), z, 0, 0, 0);
            }
            if (t % (low ? 40 : 10) == 0) {
                // Green dust on a ring of radius 5.2 to 6.8 around local (0.5, 12.5), 1.15 to 1.65
                // high, with an upward velocity of 0.004.
                double a = r.nextDouble() * Math.PI * 2, rr = 5.2 + r.nextDouble() * 1.6;
                spawn(level, new DustParticleOptions(new Vector3f(0.36F, 0.8F, 0.46F), 0.55F),
                        0.5 + Math.cos(a) * rr, 1.15 + r.nextDouble() * 0.5,
                        12.5 + Math.sin(a) * rr, 0, 0.004, 0);
            }
            if (t % (low ? 32 : 8) == 0) {
                // Motes rising over the lit floor tiles.
                List<int[]> lit = litTiles();
                if (!lit.isEmpty()) {
                    int[] tile = lit.get(r.nextInt(lit.size()));
                    // Tile coordinates are the cell corner, so adding nextDouble spreads motes
                    // over the whole 1×1 tile.
                    spawn(level, new DustParticleOptions(new Vector3f(0.72F, 1.0F, 0.62F), 0.4F),
                            tile[0] + r.nextDouble(), 1.08 + r.nextDouble() * 0.25,
                            tile[1] + r.nextDouble(), 0, 0.01, 0);
                }
            }
        }

        /**
         * Inverse of local: maps layout x and z back to world x and z and adds 128 to the height,
         * so every particle position above is given in layout space.
         */
        private static void spawn(ClientLevel level, ParticleOptions type,
                                  double lx, double ly, double lz, double vx, double vy, double vz) {
            double[] w = DoomstadtLayout.worldPoint(lx, lz);
            level.addParticle(type, w[0], 128.0 + ly, w[1], vx, vy, vz);
        }

        /** Apron tile range scanned for lit tiles. */
        private static final int FSX1 = -17, FSZ1 = -1, FSX2 = 17, FSZ2 = 32;

        /**
         * Null until litTiles() first runs and never rebuilt afterwards, so it relies on
         * DoomstadtPlan.apronTile returning the same codes on every call.
         */
        private static List<int[]> litTiles;

        /** Lit apron tiles, collected once on first use. */
        private static List<int[]> litTiles() {
            // Scans the inclusive grid x −17..17, z −1..32 (35 × 34 = 1190 cells) and keeps the
            // cells whose apron code is 45, 47 or 50.
            List<int[]> l = litTiles;
            if (l == null) {
                l = new ArrayList<>();
                for (int x = FSX1; x <= FSX2; x++) {
                    for (int z = FSZ1; z <= FSZ2; z++) {
                        int c = DoomstadtPlan.apronTile(x, z);
                        if (c == 45 || c == 47 || c == 50) {
                            l.add(new int[] {x, z});
                        }
                    }
                }
                // Stored only after the full scan, so the cache never holds a partly filled list.
                litTiles = l;
            }
            return l;
        }

        /** Sink that maps layout-local quads to camera-relative vertices. */
        private static final class Draw implements DoomstadtFxPlan.Sink {
            /**
             * Per-frame state that onStage fills in before any plan call; vc is cleared again
             * after the pass.
             */
            VertexConsumer vc;
            Matrix4f pose;
            double cx;
            double cy;
            double cz;
            float gain = 1.0F;

            @Override
            public void quad(float[] xyz, float[] rgba) {
                // Each quad arrives as four packed vertices, with 12 floats in xyz (x, height, z
                // each) and 16 in rgba. Positions return to world space and then have the camera
                // subtracted for the pose matrix. Alpha is multiplied by gain and capped at 1, so
                // gain 1.5 turns 0.8 into 1.0.
                for (int i = 0; i < 4; i++) {
                    double[] w = DoomstadtLayout.worldPoint(xyz[i * 3], xyz[i * 3 + 2]);
                    vc.addVertex(pose, (float) (w[0] - cx), (float) (128.0F + xyz[i * 3 + 1] - cy),
                                    (float) (w[1] - cz))
                            .setColor(rgba[i * 4], rgba[i * 4 + 1], rgba[i * 4 + 2],
                                    Math.min(1.0F, rgba[i * 4 + 3] * gain));
                }
            }
        }

        /**
         * One shared sink, reused every frame; only onStage sets its fields.
         */
        private static final Draw DRAW = new Draw();

        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            // Skips the pass once broken, outside the after-particles stage, outside the
            // dimension, when ShaderCompat.shadowPass() is true, or when every light family is
            // off.
            if (broken || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !here()
                    || ShaderCompat.shadowPass()
                    || !(SHAFTS || POOLS || GLYPHS || HALO)) {
                return;
            }
            Vec3 cam = event.getCamera().getPosition();
            double[] l = local(cam);
            // Only near the castle.
            if (l[0] < -60.0 || l[0] > 110.0 || l[2] < -80.0 || l[2] > 70.0 || l[1] < -30.0 || l[1] > 80.0) {
                return;
            }
            // In hall mode the pools, glyphs and lamp glows are skipped and shafts receive mode 1.
            // Hall mode covers the grand hall, anything past local x 22, and the landing at z
            // below −18.
            boolean hall = DoomstadtLayout.inGrandHall(l[0], l[1], l[2]) || l[0] > 22.0
                    || (DoomstadtLayout.inLanding(l[0], l[1], l[2]) && l[2] < -18.0);
            // Horizontal distance from local (0.5, −7.5); the halo draws only within 72 blocks of
            // that point.
            double dc = Math.hypot(l[0] - 0.5, l[2] - -7.5);
            ClientLevel level = Minecraft.getInstance().level;
            // Game time in seconds including the partial tick: time 200 with partial 0.5 gives
            // 10.025.
            double time = (level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false))
                    / 20.0;
            boolean low = LowPerf.on();
            // FxPass.end runs in finally, so it pairs with begin even when a plan call throws.
            PoseStack pose = FxPass.begin(event);
            try {
                DRAW.vc = FxPass.buffers().getBuffer(ModRenderTypes.ENERGY);
                DRAW.pose = pose.last().pose();
                DRAW.cx = cam.x;
                DRAW.cy = cam.y;
                DRAW.cz = cam.z;
                // Reset to full alpha each frame because DRAW persists between frames.
                DRAW.gain = 1.0F;
                if (SHAFTS) {
                    DoomstadtFxPlan.shafts(DRAW, time, low, l[0], l[1], l[2], hall ? 1 : 0);
                }
                if (POOLS && !hall) {
                    DoomstadtFxPlan.pools(DRAW);
                }
                if (GLYPHS && !hall) {
                    DoomstadtFxPlan.glyphs(DRAW, time, low);
                }
                if (HALO && !hall) {
                    DoomstadtFxPlan.lampGlows(DRAW, time, l[0], l[1], l[2]);
                }
                if (HALO && dc < 72.0) {
                    DoomstadtFxPlan.halo(DRAW, time, l[0], l[1], l[2]);
                }
                if (HALO && DoomstadtLayout.inGrandHall(l[0], l[1], l[2])) {
                    DoomstadtFxPlan.portalGlow(DRAW, time, l[0], l[1], l[2]);
                }
            } catch (RuntimeException e) {
                // A RuntimeException from any family sets broken, so all light effects stay off
                // while the class is loaded and the warning is logged only once.
                broken = true;
                LogUtils.getLogger().warn("Castle Doomstadt's light shafts failed; switched off", e);
            } finally {
                // Drops the buffer reference so no consumer is kept past this frame's pass.
                DRAW.vc = null;
                FxPass.end();
            }
        }
    }
}

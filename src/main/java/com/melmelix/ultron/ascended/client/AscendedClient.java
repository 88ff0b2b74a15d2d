/*
 * Renders the ascended fight's entities and drives its client-side music and timers. Three nested
 * renderers draw echoes, telekinetic block masses and bolts, and Setup registers them with
 * AscendedRenderer and the HUD layer on the mod bus. Each unpaused client tick, onTick runs
 * music(), which compares its saved serial with AscState.musicSerial to start, keep or fade a
 * Loop, and then ages the shared AscState.FX list and its countdowns. Logout stops the loop at
 * once, resets AscState, resyncs the serial and invalidates AscendedMesh's clip merge.
 */
package com.melmelix.ultron.ascended.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ultron.ascended.AscState;
import com.melmelix.ultron.ascended.AscendedRegistry;
import com.melmelix.ultron.ascended.AscendedUltronEntity;
import com.melmelix.ultron.ascended.EchoEntity;
import com.melmelix.ultron.ascended.MindBolt;
import com.melmelix.ultron.ascended.TkMass;
import com.melmelix.ultron.client.UltronPlasma;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Quaternionf;

/**
 * Client side of the ascended Ultron fight: entity renderers, the music loop, the HUD layer
 * and the per-tick client state.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AscendedClient {
    /**
     * Multiplies a Loop's level, so a fully faded-in track plays at 0.85.
     */
    private static final float VOLUME = 0.85F;

    private AscendedClient() {
    }

    /**
     * Poses a VisionRig from the echo's current action clip, draws it, then adds effects that
     * depend on the echo's kind.
     */
    public static final class EchoRenderer extends EntityRenderer<EchoEntity> {
        private final VisionRig rig = new VisionRig();

        public EchoRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.shadowRadius = 0.5F;
        }

        @Override
        public ResourceLocation getTextureLocation(EchoEntity entity) {
            return VisionRig.TEX;
        }

        @Override
        public void render(EchoEntity e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            int action = e.action();
            int kind = e.kind();
            // Kinds 1 and 2 draw opaque; every other kind is glassy and translucent.
            boolean glassy = kind != 1 && kind != 2;
            // When posing fails the echo is skipped entirely, body and effects alike.
            if (!rig.pose(e, AscBody.clip(action), AscBody.clipTime(action, e.actionTime(partial)),
                    partial, false)) {
                return;
            }
            float age = e.tickCount + partial;
            // The added sine only applies to the glassy branch: kind 0 pulses between 0.32 and
            // 0.52, other glassy kinds between 0.52 and 0.72, and opaque kinds stay at 1.0.
            float glass = !glassy ? 1.0F : (kind == 0 ? 0.42F : 0.62F)
                    + 0.1F * Mth.sin(age * 0.5F);
            rig.draw(e, pose, buffers, light, glass, 1.0F, 1.0F, 0.0F, age);
            // In the shadow pass only the body is drawn; halos and plasma effects are skipped.
            if (ShaderCompat.shadowPass()) {
                return;
            }
            Quaternionf cam = this.entityRenderDispatcher.cameraOrientation();
            // Scales effects with the rig, so a rig at scale 1.2 gives k = 1 and one at 2.4 gives
            // k = 2.
            float k = rig.scale / 1.2F;
            Vec3 stone = rig.socket(0);
            AscBody.halo(pose, buffers, cam, stone, 0.26F * k, 1.0F, 0.8F, 0.25F,
                    glassy ? 0.6F : 0.8F);
            var fx = UltronPlasma.ctx(pose, buffers, e.getPosition(partial));
            // Kind 3 beams from socket 0 along its pitch and body yaw for beamReach blocks; in
            // action 10 it shows a charge that fills over 20 ticks, e.g. action time 10 gives 0.5,
            // clamped at 1 after that.
            if (kind == 3 && e.beaming()) {
                Vec3 dir = Vec3.directionFromRotation(e.getXRot(), rig.bodyYaw);
                fx.beam(stone, stone.add(dir.scale(e.beamReach())), 0.4F * k, 1.0F,
                        age, e.getId(), 1);
            } else if (kind == 3 && action == 10) {
                fx.charge(stone, Mth.clamp(e.actionTime(partial) / 20.0F, 0.0F, 1.0F), age,
                        e.getId(), 1);
            }
            // Kinds 2 and 4 get two blades, 1.3 * k long, running from sockets 1 and 2 outward,
            // away from socket 3; the second blade passes getId() + 3 instead of getId().
            if (kind == 4 || kind == 2) {
                Vec3 pr = rig.socket(1);
                Vec3 pl = rig.socket(2);
                Vec3 ch = rig.socket(3);
                fx.blade(pr, pr.add(pr.subtract(ch).normalize().scale(1.3 * k)), 0.9F, age,
                        e.getId(), 1);
                fx.blade(pl, pl.add(pl.subtract(ch).normalize().scale(1.3 * k)), 0.9F, age,
                        e.getId() + 3, 1);
            }
            // Kind 5 puts a shield 0.9 * k ahead of socket 3, facing the level body yaw (pitch 0).
            if (kind == 5) {
                Vec3 face = Vec3.directionFromRotation(0.0F, rig.bodyYaw);
                fx.shield(rig.socket(3).add(face.scale(0.9 * k)),
                        face, 1.1F * k, 0.8F, age, e.getId(), 1);
            }
            // Glassy echoes in action 2 trail a streak 1.6 blocks behind them at height 1.2, left
            // out in low-performance mode.
            if (glassy && action == 2 && !LowPerf.on()) {
                Vec3 back = Vec3.directionFromRotation(0.0F, rig.bodyYaw).scale(-1.6);
                fx.streak(new Vec3(0.0, 1.2, 0.0), new Vec3(0.0, 1.2, 0.0).add(back), 0.5F * k,
                        0.6F, 1);
            }
        }
    }

    /**
     * Draws a slowly tumbling sx × sy × sz box of blocks, then a coil of ribbons around it.
     */
    public static final class MassRenderer extends EntityRenderer<TkMass> {

        public MassRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.shadowRadius = 0.6F;
        }

        @Override
        public ResourceLocation getTextureLocation(TkMass entity) {
            return TextureAtlas.LOCATION_BLOCKS;
        }

        @Override
        public void render(TkMass e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            float time = e.tickCount + partial;
            int sx = e.sizeX();
            int sy = e.sizeY();
            int sz = e.sizeZ();
            int seed = e.seed();
            int stage = e.stage();
            // Yaw spin in degrees per tick: 9 when thrown, 4 when falling, 0.6 otherwise.
            float spin = stage == TkMass.THROWN ? 9.0F : stage == TkMass.FALL ? 4.0F : 0.6F;

            // Rotations pivot on the mass's centre: lift to mid-height, rotate, then shift back by
            // half of each size so the block grid is centred on the pivot.
            pose.pushPose();
            pose.translate(0.0F, sy * 0.5F, 0.0F);
            // seed % 360 gives each mass its own starting yaw; a thrown mass also tumbles 7
            // degrees per tick around X.
            pose.mulPose(Axis.YP.rotationDegrees(time * spin + (seed % 360)));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.sin(time * 0.03F + seed) * 12.0F
                    + (stage == TkMass.THROWN ? time * 7.0F : 0.0F)));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.cos(time * 0.025F + seed * 0.3F) * 10.0F));
            pose.translate(-sx * 0.5F, -sy * 0.5F, -sz * 0.5F);

            BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
            BlockState stateA = e.stateA();
            BlockState stateB = e.stateB();
            for (int x = 0; x < sx; x++) {
                for (int y = 0; y < sy; y++) {
                    for (int z = 0; z < sz; z++) {
                        // Per-cell hash in 0..15 from the position and seed; values below 10 pick
                        // stateA, 10 to 15 stateB. Example: cell (1,0,0) with seed 0 gives 73 & 15
                        // = 9, so stateA.
                        int h = (x * 73 + y * 151 + z * 37 + seed) & 15;
                        // On masses with more than 4 cells, top-row cells at either x edge whose
                        // hash is 3 are left out, chipping the upper corners.
                        if (sx * sy * sz > 4 && h == 3 && (x == 0 || x == sx - 1) && y == sy - 1) {
                            continue;
                        }
                        pose.pushPose();
                        pose.translate(x, y, z);
                        br.renderSingleBlock(h < 10 ? stateA : stateB, pose, buffers, light,
                                OverlayTexture.NO_OVERLAY);
                        pose.popPose();
                    }
                }
            }
            pose.popPose();

            // Energy coil of lightning ribbons circling the mass.
            if (ShaderCompat.shadowPass() || LowPerf.on() || stage == 4) {
                return;
            }
            // Coil radius is 0.75 of the longest side, e.g. a 4 × 2 × 3 mass gives 3.
            float r = Math.max(sx, Math.max(sy, sz)) * 0.75F;
            // Ribbon alpha is 0.5 * k: stages 2 and 5 give 0.5, stage 3 gives 0.4, any other stage
            // 0.2.
            float k = stage == 2 || stage == 5 ? 1.0F
                    : stage == 3 ? 0.8F : 0.4F;
            float hy = sy * 0.5F;
            LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> {
                // Six ribbons 60 degrees apart, each spanning 0.7 radians of arc, turn with time
                // and bob up and down by 0.4 r at twice the angular rate.
                int n = 6;
                for (int i = 0; i < n; i++) {
                    double ang = time * 0.06 + i * Math.PI * 2.0 / n;
                    Vec3 p = new Vec3(Math.cos(ang) * r,
                            hy + Math.sin(ang * 2.0 + time * 0.1) * r * 0.4,
                            Math.sin(ang) * r);
                    Vec3 q = new Vec3(Math.cos(ang + 0.7) * r,
                            hy + Math.sin((ang + 0.7) * 2.0 + time * 0.1) * r * 0.4,
                            Math.sin(ang + 0.7) * r);
                    RibbonDraw.ribbon(vc, m, p, q, 0.04F, 1.0F, 0.8F, 0.3F, 0.5F * k);
                }
            });
        }
    }

    /**
     * Draws a bolt as two camera-facing halos around a plasma orb, all 0.25 above its origin.
     */
    public static final class BoltRenderer extends EntityRenderer<MindBolt> {

        public BoltRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public ResourceLocation getTextureLocation(MindBolt entity) {
            return AscBody.HALO;
        }

        @Override
        public void render(MindBolt e, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            // Nothing is drawn in the shadow pass, so the bolt casts no shadow.
            if (ShaderCompat.shadowPass()) {
                return;
            }
            float time = e.tickCount + partial;
            Quaternionf cam = this.entityRenderDispatcher.cameraOrientation();
            // The outer halo's size pulses between 0.8 and 1.2 times 0.55; the inner one stays at
            // 0.2.
            float th = 1.0F + 0.2F * Mth.sin(time * 1.8F);
            AscBody.halo(pose, buffers, cam, new Vec3(0.0, 0.25, 0.0), 0.55F * th,
                    1.0F, 0.75F, 0.2F, 0.85F);
            AscBody.halo(pose, buffers, cam, new Vec3(0.0, 0.25, 0.0), 0.2F, 1.0F, 0.97F, 0.85F,
                    1.0F);
            // The orb is given the bolt's current velocity together with its position.
            Vec3 v = e.getDeltaMovement();
            UltronPlasma.ctx(pose, buffers, e.getPosition(partial))
                    .orb(new Vec3(0.0, 0.25, 0.0), v, 0.28F, 1.0F, time, e.getId(), 1);
        }
    }

    // ------------------------------------------------------------------ music

    /**
     * Looping, non-positional music track in the RECORDS category. It fades in on its own and
     * fades out once {@link #fade} is called.
     */
    static final class Loop extends AbstractTickableSoundInstance {

        /** The cue this loop plays. */
        final int cue;
        /**
         * Fade level from 0 to 1, starting low so the track fades in.
         */
        private float level = 0.05F;
        /**
         * Zero while fading in; a positive value, set by fade, makes tick lower the level instead.
         */
        private float fadeStep;

        Loop(SoundEvent sound, int cue) {
            super(sound, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.cue = cue;
            // Relative at 0,0,0 with no attenuation, so the track sounds the same wherever the
            // player stands.
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.volume = this.level * VOLUME;
        }

        /**
         * From full level, a step of 0.025 stops the loop after 40 ticks.
         */
        void fade(float perTick) {
            this.fadeStep = perTick;
        }

        @Override
        public void tick() {
            if (this.fadeStep > 0.0F) {
                this.level -= this.fadeStep;
                if (this.level <= 0.0F) {
                    this.stop();
                    return;
                }
            } else {
                // Fading in adds 0.03 per tick up to 1, so from 0.05 the level is full after 32
                // ticks.
                this.level = Math.min(1.0F, this.level + 0.03F);
            }
            // The volume floor of 0.001 keeps it above zero while the loop still plays.
            this.volume = Math.max(0.001F, this.level * VOLUME);
        }
    }

    /**
     * Cues 1 and 2 have their own tracks; any other cue plays the omega track.
     */
    private static SoundEvent track(int cue) {
        return cue == 1 ? AscendedRegistry.MUSIC_ASCENDANT
                : cue == 2 ? AscendedRegistry.MUSIC_FINALE : AscendedRegistry.MUSIC_OMEGA;
    }

    /**
     * The Loop started for the current cue, or null when none is playing or it was handed off to
     * fade.
     */
    private static Loop loop;
    /**
     * Last musicSerial handled; -1 makes the first tick process the current cue unless
     * AscState.musicSerial is also -1.
     */
    private static int serial = -1;
    /**
     * Ticks counted with no ascended Ultron in range, raised in steps of 20.
     */
    private static int alone;

    private static void music(Minecraft mc) {
        // A changed serial means a new cue was posted to AscState; the proximity count starts
        // over.
        if (serial != AscState.musicSerial) {
            serial = AscState.musicSerial;
            int cue = AscState.musicCue;
            alone = 0;
            if (loop != null && loop.cue == cue && !loop.isStopped()) {
                // The same cue is still playing: keep it going.
                return;
            }
            // The old loop keeps ticking after it is dropped here and stops itself once its level
            // reaches zero.
            if (loop != null) {
                loop.fade(0.025F);
                loop = null;
            }
            // Only cues 1 to 3 start a track; any other cue just fades the old one out, leaving
            // silence.
            if (cue >= 1 && cue <= 3) {
                loop = new Loop(track(cue), cue);
                mc.getSoundManager().play(loop);
                // Keep vanilla music from playing over the track.
                mc.getMusicManager().stopPlaying();
            }
            // The proximity check waits until a tick on which the serial is unchanged.
            return;
        }
        // No ascended Ultron near the player for more than 200 ticks: fade the track out.
        if (loop != null && mc.player != null && mc.level != null
                && (mc.level.getGameTime() % 20L) == 0L) {
            // Checked every 20 game ticks in a box grown 160 blocks; alone reaches 220 on the 11th
            // empty check, and the fade starts then.
            boolean near = !mc.level.getEntitiesOfClass(AscendedUltronEntity.class,
                    mc.player.getBoundingBox().inflate(160.0)).isEmpty();
            alone = near ? 0 : alone + 20;
            if (alone > 200) {
                loop.fade(0.03F);
                loop = null;
            }
        }
        // While the track plays, keep silencing vanilla music.
        if (loop != null && mc.level != null && (mc.level.getGameTime() % 40L) == 0L) {
            mc.getMusicManager().stopPlaying();
        }
    }

    // -------------------------------------------------------------- lifecycle

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a world, or while paused, nothing advances, so FX ages, countdowns and the music
        // handling all freeze.
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        music(mc);
        // Each FX entry ages by one tick and is removed once its age passes ticks + 4 (ticks + 60
        // for kind 6); e.g. ticks 10 of kind 0 goes when its age reaches 15.
        AscState.FX.removeIf(f -> ++f.age > f.ticks + (f.kind == 6 ? 60 : 4));
        // Caps the list at 200 by dropping the entries at its front.
        if (AscState.FX.size() > 200) {
            AscState.FX.subList(0, AscState.FX.size() - 200).clear();
        }
        if (AscState.visionTicks > 0) {
            AscState.visionTicks--;
        }
        // sysAge advances only while a key is set, and the key clears 14 ticks after its sysTicks
        // duration.
        if (AscState.sysKey != null && ++AscState.sysAge > AscState.sysTicks + 14) {
            AscState.sysKey = null;
        }
    }

    /**
     * Stops the music and clears the client state when leaving a world.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft mc = Minecraft.getInstance();
        if (loop != null) {
            // The loop stops at once here rather than fading.
            mc.getSoundManager().stop(loop);
            loop = null;
        }
        AscState.reset();
        // Resynced after the reset so the next world's first tick doesn't take the reset serial as
        // a new cue.
        serial = AscState.musicSerial;
        AscendedMesh.invalidate();
    }

    // ------------------------------------------------------------------ setup

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The boss itself uses AscendedRenderer; the other three use the renderers above.
            event.registerEntityRenderer(AscendedRegistry.ULTRON, AscendedRenderer::new);
            event.registerEntityRenderer(AscendedRegistry.ECHO, EchoRenderer::new);
            event.registerEntityRenderer(AscendedRegistry.MASS, MassRenderer::new);
            event.registerEntityRenderer(AscendedRegistry.BOLT, BoltRenderer::new);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // The HUD layer is drawn just above the vanilla boss bars.
            event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY,
                    MelmeLixMod.id("ultron_ua_hud"), new AscHud());
        }
    }
}

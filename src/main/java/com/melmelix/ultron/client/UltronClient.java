/*
 * Client-side handling for the Ultron content. Renderers and the HUD layer are registered on the
 * mod bus, and bolt projectiles are drawn. Each client tick advances clash input, the camera and
 * FOV zoom, and the boss music, and ages the HUD and effect entries held in UltronState. The
 * static fields here (WAS, before, zoom, lastKind, serial, alone, loop) carry that state between
 * ticks. onTick runs clashTick before music and the aging loops. onLogout puts the camera back,
 * stops the music loop and calls UltronState.reset.
 */
package com.melmelix.ultron.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.chronopolis.client.TyrantRenderer;
import com.melmelix.ultron.UltronBolt;
import com.melmelix.ultron.UltronNetwork;
import com.melmelix.ultron.UltronRegistry;
import com.melmelix.ultron.UltronState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * With no bus given, this class receives game-bus events: tick, FOV and logout. Registration
 * happens in the nested Setup class, which is on the mod bus.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class UltronClient {

    private UltronClient() {
    }

    // ===================================================================
    //  Renderers
    // ===================================================================

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The three unit types share one renderer class, and the second argument picks the
            // variant for each type.
            event.registerEntityRenderer(UltronRegistry.BOT.get(), c -> new UnitRenderer<>(c, 0));
            event.registerEntityRenderer(UltronRegistry.DRONE.get(), c -> new UnitRenderer<>(c, 1));
            event.registerEntityRenderer(UltronRegistry.HEAVY.get(), c -> new UnitRenderer<>(c, 2));
            event.registerEntityRenderer(UltronRegistry.PRIME.get(), PrimeRenderer::new);
            event.registerEntityRenderer(UltronRegistry.BOLT.get(), BoltRenderer::new);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Registering above the boss overlay draws the Ultron HUD on top of vanilla boss bars.
            event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, MelmeLixMod.id("ultron_hud"), new UltronHud());
        }
    }

    public static final class BoltRenderer extends EntityRenderer<UltronBolt> {

        public BoltRenderer(EntityRendererProvider.Context c) {
            super(c);
        }

        @Override
        public void render(UltronBolt e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
            // Tick count plus partial tick makes the rotations and the orb animation run smoothly
            // between ticks.
            float time = e.tickCount + partial;
            int kind = e.kind();

            // tumbling block projectile
            if (kind == 5) {
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(time * 9.0F));
                pose.mulPose(Axis.XP.rotationDegrees(time * 13.0F));
                pose.scale(1.3F, 1.3F, 1.3F);
                // renderSingleBlock draws from the 0..1 corner, so shifting by -0.5 after the
                // rotations makes the block tumble about its centre.
                pose.translate(-0.5F, -0.5F, -0.5F);
                // The parity of the entity id picks one of two blocks, so a given bolt keeps the
                // same look every frame.
                net.minecraft.client.Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                        (e.getId() & 1) == 0
                                ? net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState()
                                : net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                        pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }

            // The block is drawn before this return, so it still appears in the shader shadow
            // pass. The glowing trail and orbs are left out of that pass.
            if (ShaderCompat.shadowPass()) {
                return;
            }
            Vec3 v = e.getDeltaMovement();

            // energy trail behind the tumbling block
            if (kind == 5) {
                // A near-zero velocity (length squared under 1e-6) falls back to pointing down, so
                // the trail still has a direction when the bolt is almost still.
                Vec3 d = v.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : v.normalize();
                // The trail runs 2.2 blocks behind the motion, measured from the entity origin.
                Vec3 b = d.scale(-2.2);
                LateGlow.energy(pose, buffers, RenderType.lightning(),
                        (m, vc) -> RibbonDraw.ribbon(vc, m, Vec3.ZERO, b, 0.35F, 1.0F, 0.30F, 0.08F, 0.35F));
                // Block bolts stop here and never get an orb.
                return;
            }

            float radius;
            // Orb radius depends on kind. For example, kinds 2 and 4 get 0.34, while kind 0 and
            // any unlisted kind get 0.16.
            switch (kind) {
                case 2, 4 -> radius = 0.34F;
                case 3 -> radius = 0.26F;
                case 1 -> radius = 0.13F;
                case 6 -> radius = 0.30F;
                default -> radius = 0.16F;
            }
            UltronPlasma.ctx(pose, buffers, e.getPosition(partial))
                    .orb(Vec3.ZERO, v, radius, 1.0F, time, e.getId() * 17, 0);
        }

        @Override
        public ResourceLocation getTextureLocation(UltronBolt e) {
            return TyrantRenderer.GLOW;
        }
    }

    // ===================================================================
    //  Clash input and camera
    // ===================================================================

    private static final int KEY_ATTACK = 0;
    private static final int KEY_JUMP = 1;
    private static final int KEY_SNEAK = 2;
    private static final int KEY_USE = 3;
    /**
     * Key states from the previous tick, indexed by the KEY_ constants, used to detect presses.
     */
    private static final boolean[] WAS = new boolean[4];
    /**
     * Camera type to restore when the clash ends. Null means there is nothing to restore.
     */
    private static net.minecraft.client.CameraType before;
    /**
     * Zoom factor between 0 and 1, eased each tick and read by onFov.
     */
    private static float zoom;
    /**
     * Clash kind from the previous tick, compared with the current kind to detect the tick a clash
     * begins.
     */
    private static int lastKind;

    private static void clashTick(Minecraft mc) {
        int kind = UltronState.clashKind;
        if (kind != 0) {
            UltronState.clashTicks++;
            // The order must match KEY_ATTACK, KEY_JUMP, KEY_SNEAK and KEY_USE, because the index
            // i is sent as the key id.
            boolean[] now = {
                    mc.options.keyAttack.isDown(), mc.options.keyJump.isDown(),
                    mc.options.keyShift.isDown(), mc.options.keyUse.isDown()
            };
            for (int i = 0; i < 4; i++) {
                // Only a press that was up last tick is sent, and only with no screen open. WAS
                // still updates, so a key held while a screen closes does not fire.
                if (now[i] && !WAS[i] && mc.screen == null) {
                    send(i);
                }
                WAS[i] = now[i];
            }
            // switch from first to third person when a clash starts
            if (lastKind == 0 && kind != 7 && kind != 6
                    && mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON) {
                // This runs only from first person. A player already in third person keeps their
                // camera, and before stays null.
                before = mc.options.getCameraType();
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            }
        } else {
            // Clearing WAS means a key still held when the next clash begins counts as a press on
            // its first tick.
            java.util.Arrays.fill(WAS, false);
            if (before != null) {
                mc.options.setCameraType(before);
                before = null;
            }
            // clashResultAge grows only while no clash is active. After 30 such ticks the result
            // is cleared, which matches the HUD fade that reaches zero at age 30.
            if (UltronState.clashResult >= 0 && ++UltronState.clashResultAge > 30) {
                UltronState.clashResult = -1;
            }
        }
        lastKind = kind;

        // ease the FOV zoom toward its target for the current clash
        float want = (kind != 0 && kind != 7) ? 1.0F : 0.0F;
        // The zoom covers 25% of the remaining gap each tick. From 0 toward 1 it goes 0.25, then
        // 0.4375, then about 0.578.
        zoom += (want - zoom) * 0.25F;
    }

    private static void send(int key) {
        // Any RuntimeException from sending is dropped, so a failed send does not interrupt the
        // client tick.
        try {
            PacketDistributor.sendToServer(new UltronNetwork.ClashInput(key));
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // This applies only to the configured FOV and only when the zoom is noticeable. At zoom 1
        // a 70 degree FOV becomes 60.2 degrees.
        if (zoom > 0.01F && event.usedConfiguredFov()) {
            event.setFOV(event.getFOV() * (1.0 - 0.14 * zoom));
        }
    }

    // ===================================================================
    //  Boss music
    // ===================================================================

    private static int serial = -1;
    /**
     * Ticks counted, in steps of 20, since a Prime was last found near the player.
     */
    private static int alone;

    /**
     * Looping music whose level ramps up from quiet, then fades out and stops itself once fade is
     * called.
     */
    static final class Loop extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        final int cue;
        private float level = 0.05F;
        private float fadeStep;

        /**
         * Relative placement at the origin with no attenuation keeps the music at the same volume
         * wherever the player moves.
         */
        Loop(net.minecraft.sounds.SoundEvent event, int cue) {
            super(event, net.minecraft.sounds.SoundSource.RECORDS,
                    net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            this.cue = cue;
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = this.y = this.z = 0.0;
            this.volume = level * VOLUME;
        }

        /**
         * A positive step switches tick from ramping up to fading out.
         */
        void fade(float step) {
            fadeStep = step;
        }

        @Override
        public void tick() {
            // Fading from full level at a step of 0.02 takes 50 ticks before stop is called.
            if (fadeStep > 0.0F) {
                level -= fadeStep;
                if (level <= 0.0F) {
                    stop();
                    return;
                }
            } else {
                // Starting at 0.05 and adding 0.04 per tick reaches full level after 24 ticks.
                level = Math.min(1.0F, level + 0.04F);
            }
            volume = Math.max(0.001F, level * VOLUME);
        }
    }

    private static Loop loop;
    /**
     * Volume at full level. For example, level 0.5 plays at 0.4.
     */
    private static final float VOLUME = 0.8F;

    /**
     * This first reacts to a serial change by keeping, replacing or fading the loop. Otherwise,
     * while a loop plays, it checks every 20 game ticks whether a Prime is still near.
     */
    private static void music(Minecraft mc) {
        if (serial != UltronState.musicSerial) {
            serial = UltronState.musicSerial;
            int cue = UltronState.musicCue;
            alone = 0;
            // When the same cue is still playing, the new serial is recorded and the loop keeps
            // going.
            if (loop != null && loop.cue == cue && !loop.isStopped()) {
                return;
            }
            if (loop != null) {
                // A cue-2 request fades the old loop at 0.02 (50 ticks from full). Any other cue
                // fades it at 0.04 (25 ticks).
                loop.fade(cue == 2 ? 0.020F : 0.040F);
                loop = null;
            }
            // Cues other than 1 and 2 only fade out whatever was playing.
            if (cue == 1 || cue == 2) {
                loop = new Loop((cue == 1 ? UltronRegistry.MUSIC_FIGHT
                        : UltronRegistry.MUSIC_ASCENSION).get(), cue);
                mc.getSoundManager().play(loop);
                // silence vanilla music while the cue plays
                mc.getMusicManager().stopPlaying();
            }
            return;
        }
        // fade out once no Prime has been nearby for a while
        if (loop != null && mc.player != null && mc.level != null && mc.level.getGameTime() % 20L == 0L) {
            boolean near = !mc.level.getEntitiesOfClass(com.melmelix.ultron.UltronPrimeEntity.class,
                    mc.player.getBoundingBox().inflate(128.0)).isEmpty();
            alone = near ? 0 : alone + 20;
            if (alone > 200) {
                loop.fade(0.030F);
                loop = null;
            }
        }
    }

    // ===================================================================
    //  Client tick
    // ===================================================================

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        clashTick(mc);
        music(mc);
        // The shown percent covers 8% of the gap per tick. Moving from 0 toward 50, it shows 4
        // after the first tick.
        UltronState.shownPercent += (UltronState.percent - UltronState.shownPercent) * 0.08F;
        java.util.Iterator<UltronState.Line> it = UltronState.LINES.iterator();
        while (it.hasNext()) {
            UltronState.Line l = it.next();
            // Each line is kept 12 ticks past its own length, which matches the 12-tick fade-out
            // in UltronHud.sys.
            if (++l.age > l.ticks + 12) {
                it.remove();
            }
        }
        // The subtitle gets 8 extra ticks, matching its 8-tick fade-out in the HUD.
        if (UltronState.subtitle != null && ++UltronState.subtitle.age > UltronState.subtitle.ticks + 8) {
            UltronState.subtitle = null;
        }
        // age out transient effects
        UltronState.MARKS.removeIf(m -> ++m.age > m.ticks);
        UltronState.STREAMS.removeIf(s -> ++s.age > s.ticks);
        UltronState.FX.removeIf(f -> ++f.age > f.ticks);
        // A clash view is dropped after 120 ticks, or 16 ticks after it reaches beat 6.
        UltronState.CLASH_VIEWS.values().removeIf(v -> {
            v.beatAge++;
            return ++v.age > 120 || (v.beat == 6 && v.beatAge > 16);
        });
        // track the beat of the local player's clash view
        net.minecraft.client.player.AbstractClientPlayer me = mc.player;
        UltronState.ClashView mine = UltronState.CLASH_VIEWS.get(me.getId());
        int beatNow = mine == null ? 0 : mine.beat;
        // clashBeatAge counts ticks since the local player's beat last changed. A missing view
        // counts as beat 0.
        UltronState.clashBeatAge = beatNow != UltronState.clashBeat ? 0 : UltronState.clashBeatAge + 1;
        UltronState.clashBeat = beatNow;
        // Each cage countdown drops by one per tick and is removed once it is at 1 or below. A
        // value of 3 lasts three ticks.
        java.util.Iterator<java.util.Map.Entry<Integer, Integer>> it1 = UltronState.CAGES.entrySet().iterator();
        while (it1.hasNext()) {
            java.util.Map.Entry<Integer, Integer> e = it1.next();
            if (e.getValue() <= 1) {
                it1.remove();
            } else {
                e.setValue(e.getValue() - 1);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The serial is copied after reset, so the reset value is not treated as a new cue in the
        // next world.
        Minecraft mc = Minecraft.getInstance();
        if (loop != null) {
            mc.getSoundManager().stop(loop);
            loop = null;
        }
        if (before != null) {
            mc.options.setCameraType(before);
            before = null;
        }
        zoom = 0.0F;
        lastKind = 0;
        UltronState.reset();
        serial = UltronState.musicSerial;
    }
}

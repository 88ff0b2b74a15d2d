package com.melmelix.flashback.hellfire.story.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.client.ArenaSkyline;
import com.melmelix.flashback.hellfire.finale.client.FinaleSky;
import com.melmelix.flashback.hellfire.story.StoryNet;
import com.melmelix.flashback.hellfire.story.StoryPlan;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the story sky: the sky, the fog, the light, the rain. One source of truth for "what is the mood
 * right now" that everything below reads from.
 *
 * <p>The mood is whatever the story server last said over {@link StoryNet}. Without one, it falls back to the
 * {@link StoryPlan} zone under the camera.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StorySky
{
    /**
     * Sky colours per mood: three RGB triples in 0 to 1 for each row, indexed by mood.
     */
    private static final float[][][] COLOURS = {
        {{0.07f, 0.08f, 0.14f}, {0.010f, 0.010f, 0.040f}, {0.04f, 0.04f, 0.06f}},
        {{0.74f, 0.42f, 0.30f}, {0.16f, 0.18f, 0.36f}, {0.18f, 0.14f, 0.16f}},
        {{0.06f, 0.07f, 0.12f}, {0.010f, 0.010f, 0.035f}, {0.03f, 0.03f, 0.05f}},
        {{0.92f, 0.80f, 0.66f}, {0.48f, 0.66f, 0.90f}, {0.64f, 0.60f, 0.56f}},
        {{0.20f, 0.22f, 0.25f}, {0.10f, 0.11f, 0.13f}, {0.11f, 0.12f, 0.13f}},
        {{0.98f, 0.70f, 0.42f}, {0.38f, 0.52f, 0.78f}, {0.56f, 0.46f, 0.38f}},
        {{0.10f, 0.10f, 0.18f}, {0.012f, 0.015f, 0.050f}, {0.05f, 0.05f, 0.08f}}
    };

    /** Fog start and end distance in blocks for each mood, same indexing as {@link #COLOURS}. */
    private static final float[][] FOG = {
        {40f, 200f}, {40f, 210f}, {28f, 150f}, {60f, 260f},
        { 6f,  84f}, {60f, 260f}, {80f, 280f}
    };

    /** Ticks left on the current lightning flash. Decays in the client tick. */
    private static int flash;

    /** Game time of the next thunder strike; 0 when none is scheduled yet. */
    private static long nextThunder;

    private static RainLoop rain;

    private StorySky()
    {
    }

    /**
     * The mood actually in effect: the server's word when there is one, otherwise the zone under the camera.
     *
     * @return a mood in 0 to 6
     */
    public static int mood()
    {
        // Zero from the server means no mood asserted, and anything at or past the table length is
        // ignored, so a bad value falls through to the zone instead of indexing out of bounds.
        int net = StoryNet.clientMood;
        if (net != 0 && net < COLOURS.length)
        {
            return net;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null)
        {
            // Before the renderer and camera exist there is no position to look up, so the night
            // mood stands in.
            return 2;
        }

        Vec3 p = mc.gameRenderer.getMainCamera().getPosition();
        int so = FlashbackLayout.localX((int) Math.floor(p.x));
        int wo = FlashbackLayout.localZ((int) Math.floor(p.z));

        // Zones map onto moods that are not numbered the same way; any zone not listed, including
        // 0, shows the night mood 2.
        return switch (StoryPlan.zone(so, wo))
        {
            case 1  -> 5;
            case 2  -> 1;
            case 3  -> 4;
            case 4  -> 6;
            default -> 2;
        };
    }

    /**
     * The three sky colours for the mood, with the fading lightning folded in so every sky site reads one thing.
     *
     * @return three RGB triples in 0 to 1
     */
    public static float[][] colours()
    {
        if (FinaleSky.on())
        {
            return FinaleSky.colours();
        }

        float[][] c = COLOURS[mood()];
        if (flash > 0)
        {
            // The flash fades only over its last four ticks: at flash 6 or more the blend is the
            // full 0.55, at flash 2 it is 0.5 * 0.55 = 0.275.
            float a = Math.min(1, flash / 4f) * 0.55f;
            float[][] out = new float[3][3];
            for (int band = 0; band < 3; band++)
            {
                for (int i = 0; i < 3; i++)
                {
                    // The flash target whitens slightly toward blue: 0.78 for red, 0.86 for green,
                    // 0.94 for blue.
                    out[band][i] = Mth.lerp(a, c[band][i], 0.78f + 0.08f * i);
                }
            }
            return out;
        }
        // Without a flash the shared table row is returned directly, so callers must not write
        // into it.
        return c;
    }

    /**
     * The fog start and end distance for the mood.
     *
     * @return {@code [start][end]} in blocks
     */
    public static float[] fog()
    {
        if (FinaleSky.on())
        {
            return FinaleSky.fog();
        }
        // The returned array is the shared table row; callers must treat it as read only.
        return FOG[mood()];
    }

    /**
     * Lightmap tint for the mood: dims the sky side of the light and shifts its colour.
     *
     * <p>{@link FinaleSky} owns this while it is on.
     *
     * @param pixelX block light level, 0 to 15
     * @param pixelY sky light level, 0 to 15
     * @param colors the lightmap colour, blended in place
     */
    public static void lightmap(int pixelX, int pixelY, Vector3f colors)
    {
        if (FinaleSky.on())
        {
            FinaleSky.lightmap(pixelX, pixelY, colors, StoryTime.shown >= 0);
            return;
        }

        int mood = mood();
        float sky = pixelY / 15f;
        float block = pixelX / 15f;

        // Higher values darken the sky side more; mood 0 and mood 3 fall to the default 0.04,
        // which leaves the light nearly untouched.
        float dim = switch (mood)
        {
            case 1  -> 0.50f;
            case 2  -> 0.86f;
            case 4  -> 0.66f;
            case 5  -> 0.10f;
            case 6  -> 0.84f;
            default -> 0.04f;
        };

        // A lightning strike during the storm lifts the dimming of the sky light.
        if (flash > 0 && mood == 4)
        {
            // At a full flash the storm's 0.66 drops to 0.06; the max keeps it from going
            // negative.
            dim = Math.max(0, dim - 0.60f * Math.min(1, flash / 4f));
        }

        // While scene time is shown, the sky light is not dimmed.
        if (StoryTime.shown >= 0)
        {
            dim = 0;
        }

        // The dimming scales with sky light and fades out as block light rises, so torch-lit spots
        // keep their brightness even under a dark sky.
        float skyLevel = dim * sky * (1 - block);
        float r = colors.x * (1 - skyLevel);
        float g = colors.y * (1 - skyLevel);
        // Blue is dimmed at only 80% of the rate, which tints dark areas cool.
        float b = colors.z * (1 - skyLevel * 0.8f);

        // Tint the light toward the mood, mostly where the sky reaches.
        switch (mood)
        {
            case 1    -> { r = Math.min(1, r + 0.03f * sky); b = b + 0.02f * sky; }
            // Night moods add a flat blue lift regardless of sky light, so even caves take the
            // tint.
            case 2, 6 -> { r = r + 0.012f; g = g + 0.016f; b = b + 0.040f; }
            case 4    -> { r = r * 0.96f; b = Math.min(1, b * 1.04f + 0.01f); }
            case 5    -> { r = Math.min(1, r * (1 + 0.10f * sky)); b = b * (1 - 0.12f * sky); }
            default   -> { }
        }

        colors.set(r, g, b);
    }

    /**
     * The building silhouettes, drawn while the camera stands in zone 4.
     */
    public static void skyline(Matrix4f modelView, Matrix4f projection, Vec3 cam)
    {
        int so = FlashbackLayout.localX((int) Math.floor(cam.x));
        int wo = FlashbackLayout.localZ((int) Math.floor(cam.z));
        // The skyline is drawn only inside zone 4 and is independent of the mood the server
        // asserts.
        if (StoryPlan.zone(so, wo) != 4)
        {
            return;
        }
        // Placed from the modern zone bounds.
        ArenaSkyline.draw(modelView, projection, cam, StoryPlan.MODERN[0], StoryPlan.MODERN[1] - 30);
    }

    /**
     * The mood's additions to the sky itself: suns and stars.
     */
    public static void sky(Matrix4f m, float[][] stars)
    {
        if (FinaleSky.on())
        {
            FinaleSky.sky(m, stars);
            return;
        }

        switch (mood())
        {
            case 1 ->
                SkyDraw.stars(m, stars, 0.18f);

            case 2 ->
                SkyDraw.stars(m, stars, 0.60f);

            case 3 ->
            {
                SkyDraw.disc(m, SkyDraw.dir(1.9f, 0.28f).mul(96), 5.5f, new float[] { 1.0f, 0.94f, 0.80f });
            }

            case 5 ->
            {
                SkyDraw.disc(m, SkyDraw.dir(-1.2f, 0.16f).mul(96), 7.0f, new float[] { 1.0f, 0.78f, 0.46f });
                // A second, larger, dimmer disc just behind the sun as its glow.
                SkyDraw.disc(m, SkyDraw.dir(-1.2f, 0.16f).mul(95.5f), 12f, new float[] { 0.55f, 0.30f, 0.14f });
            }

            case 6 ->
                SkyDraw.stars(m, stars, 0.30f);

            default ->
            {
            }
        }
    }

    /** True while the camera is in the story area of a flashback level and the mood is the storm. */
    static boolean storming(net.minecraft.client.multiplayer.ClientLevel level)
    {
        // The storm is tied to both the level and the story area, so leaving the area stops rain
        // even when the mood stays 4.
        if (level == null || !Flashback.isLevel(level))
        {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null)
        {
            return false;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        if (FlashbackLayout.areaAt((int) Math.floor(cam.x), (int) Math.floor(cam.z)) != FlashbackLayout.Area.HF_STORY)
        {
            return false;
        }
        return mood() == 4;
    }

    /**
     * Rain streaks, drawn every frame around the camera while storming.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER)
        {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (!storming(level))
        {
            return;
        }

        Vec3 cam = event.getCamera().getPosition();
        // The game time is wrapped at 100000 before the partial tick is added, keeping the float
        // small enough that the fractional tick is not lost.
        float t = (level.getGameTime() % 100000) + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack ps = new PoseStack();
        ps.mulPose(event.getModelViewMatrix());
        Matrix4f m = ps.last().pose();

        com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::getPositionColorShader);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();

        // The builder is begun every frame and must be either drawn or built and closed below,
        // even when no streak is emitted.
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // A deterministic sheet of streaks around the camera: position from a hash of the index rather than
        // randomness, wrapped so they stay within the radius around the camera.
        int n = LowPerf.on() ? 260 : 700;
        float radius = 22f;
        float yaw = (float) Math.toRadians(event.getCamera().getYRot());
        float sx = -Mth.cos(yaw);
        float sz = -Mth.sin(yaw);

        boolean any = false;
        for (int i = 0; i < n; i++)
        {
            // The index is mixed by multiplications and shifts so that neighbouring indices land
            // far apart; ten bits are taken each for x and z, four for speed, eight for phase and
            // two for length.
            int hh = i * 739982445;
            hh ^= hh >>> 15;
            hh *= 1540483477;
            hh ^= hh >>> 13;

            float ox = ((hh & 1023) / 1023f * 2 - 1) * radius;
            float oz = (((hh >>> 10) & 1023) / 1023f * 2 - 1) * radius;
            // Snapping to a grid of twice the radius keeps each streak fixed in the world while
            // the camera moves, instead of sliding along with it.
            double wx = Math.floor(cam.x / (radius * 2)) * (radius * 2) + ox;
            double wz = Math.floor(cam.z / (radius * 2)) * (radius * 2) + oz;
            // Keep the streak on the nearer tile so it stays inside the sheet around the camera.
            if (wx - cam.x > radius)  wx -= radius * 2;
            else if (wx - cam.x < -radius) wx += radius * 2;
            // After wrapping, each offset lies within plus or minus the radius of the camera on
            // both axes.
            if (wz - cam.z > radius)  wz -= radius * 2;
            else if (wz - cam.z < -radius) wz += radius * 2;

            int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                                      Mth.floor(wx), Mth.floor(wz));

            // Fall speed and phase also come from the hash, so the streaks do not move in step.
            double fall = 0.9 + ((hh >>> 20) & 15) / 30.0;
            double offs = ((hh >>> 24) & 255) / 255.0 * 26.0;
            // Each streak falls from 12 above the camera through a 26 block cycle and then jumps
            // back to the top.
            double y = cam.y + 12 - ((t * fall + offs) % 26.0);
            double len = 1.4 + ((hh >>> 4) & 3) * 0.25;
            // Skip streaks that would reach below the ground.
            if (y < top || y - len < top - 0.2)
            {
                continue;
            }

            double dx = wx - cam.x;
            double dz = wz - cam.z;
            double range = Math.sqrt(dx * dx + dz * dz);
            // Alpha fades to zero over the outer six blocks of the radius; at range 19 it is 0.32
            // * 0.5 = 0.16.
            float a = (float) (0.32 * Math.min(1, (radius - range) / 6.0));
            if (a <= 0.02f)
            {
                continue;
            }

            float x = (float) (wx - cam.x);
            float yy = (float) (y - cam.y);
            float z = (float) (wz - cam.z);

            // A thin, slightly slanted quad across the view, transparent at the top and fading in below.
            float w = 0.035f;
            float slant = 0.12f;
            // The width is offset along the camera's sideways axis, so the quad always faces the
            // view.
            b.addVertex(m, x - sx * w,         yy,       z - sz * w).setColor(0.70f, 0.74f, 0.80f, 0.0f);
            b.addVertex(m, x + sx * w,         yy,       z + sz * w).setColor(0.70f, 0.74f, 0.80f, 0.0f);
            b.addVertex(m, x + sx * w + slant, (float) (yy - len), z + sz * w).setColor(0.78f, 0.82f, 0.88f, a);
            b.addVertex(m, x - sx * w + slant, (float) (yy - len), z - sz * w).setColor(0.78f, 0.82f, 0.88f, a);
            any = true;
        }

        // An empty builder is not drawn; it is built and closed so that it is released.
        if (any)
        {
            MeshDraw.draw(b);
        }
        else
        {
            com.mojang.blaze3d.vertex.MeshData md = b.build();
            if (md != null)
            {
                md.close();
            }
        }

        // Reverses the state changes made above so later stages do not inherit disabled depth
        // writes, disabled culling or enabled blending.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        if (flash > 0)
        {
            // The flash decays even when paused or outside the storm, so it runs out whenever the
            // storm ends.
            flash--;
        }

        boolean storm = mc.player != null && !mc.isPaused() && storming(level);

        // Start the rain loop when the storm is on and no loop is playing; the loop fades itself out afterwards.
        if (storm && (rain == null || rain.isStopped()))
        {
            rain = new RainLoop();
            mc.getSoundManager().play(rain);
        }

        if (!storm)
        {
            return;
        }

        RandomSource r = level.getRandom();
        Vec3 at = mc.player.position();

        // Splash drops on the ground around the player.
        int drops = LowPerf.particles(14);
        for (int i = 0; i < drops; i++)
        {
            double x = at.x + (r.nextDouble() - 0.5) * 24;
            double z = at.z + (r.nextDouble() - 0.5) * 24;
            int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                                      Mth.floor(x), Mth.floor(z));
            // Skips columns whose surface is more than 12 blocks from the player, such as rooftops
            // far above or drops far below.
            if (Math.abs(top - at.y) > 12)
            {
                continue; // ground far above or below the player
            }
            level.addParticle(ParticleTypes.RAIN, x, top + 0.05, z, 0, 0, 0);
        }

        long now = level.getGameTime();
        // Schedules the first strike 120 to 319 ticks out, and also resets a schedule that lies
        // more than 1200 ticks ahead, for example after the game time jumps backwards.
        if (nextThunder == 0 || nextThunder > now + 1200)
        {
            nextThunder = now + 120 + r.nextInt(200);
        }

        if (now >= nextThunder)
        {
            nextThunder = now + 160 + r.nextInt(320);
            // The flash lasts 6 to 9 ticks, and its full strength holds until only four remain.
            flash = 6 + r.nextInt(4);

            // Thunder at the player at a random loudness, heard only on this client.
            float dist = 0.4f + r.nextFloat() * 0.5f;
            level.playLocalSound(at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                                 SoundSource.WEATHER, 0.8f * dist, 0.6f + r.nextFloat() * 0.2f, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        // The mood died with the server; do not carry thunder and rain into the menu.
        StoryNet.clientMood = 0;
        flash = 0;
        nextThunder = 0;
    }

    /** Looping rain sound that fades in with the storm and stops once it has faded out after it. */
    static final class RainLoop extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance
    {
        private float target = 0.55f;

        RainLoop()
        {
            super(SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.pitch = 0.9f;
            this.relative = true;
        }

        @Override
        public void tick()
        {
            Minecraft mc = Minecraft.getInstance();
            boolean on = mc.level != null && storming(mc.level);
            this.target = on ? 0.6f : 0.0f;
            // The volume moves 8% of the way toward the target each tick, so it fades in and out
            // over a few seconds instead of cutting.
            this.volume += (this.target - this.volume) * 0.08f;
            // The loop stops only after it has faded out, never while the storm is still on.
            if (!on && this.volume < 0.02f)
            {
                this.stop();
            }
        }
    }
}

package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.AbilityBarLayer;
import com.melmelix.client.MeshDraw;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataRegistry;
import com.melmelix.kolkata.TrailGearItem;
import com.melmelix.mischief.client.MischiefSky;
import com.melmelix.pointbreak.MockAsgard;
import com.melmelix.pointbreak.jotun.client.JotunSky;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Matrix4f;

/**
 * Client side of Kolkata: rain and thunder, the lamp beam and alarm overlays, the counter dial,
 * the tracker radar, the battery panel and the looping rain and music sounds.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class OgClient {

    private OgClient() {
    }

    /** Registers the HUD layers on the mod bus. */
    @EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Layers {
        private Layers() {
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            event.registerBelowAll(MelmeLixMod.id("kolkata_og_beam"), OgClient::beam);
            event.registerAboveAll(MelmeLixMod.id("kolkata_og_gear"), OgClient::gearHud);
        }
    }

    // ---- weather ----------------------------------------------------------

    private static int clock;

    private static float rainTarget;
    private static float rainNow;
    private static float rainLast;

    private static int flashSeen;
    private static int flashAt = -1_000;
    private static int thunderAt = -1;
    private static boolean thunderNear;

    /** Rain strength and lightning flash id; a new flash id schedules a thunderclap. */
    public static void weather(float rain, int flash) {
        // Rain strength is held to 0..1 whatever the server sends, so both the easing in the tick
        // and the loop volume stay in range.
        rainTarget = Mth.clamp(rain, 0f, 1f);
        // Flash id 0 means no flash, and a repeated id is ignored, so the same strike pushed twice
        // neither restarts the flash nor schedules a second thunderclap.
        if (flash != 0 && flash != flashSeen) {
            flashSeen = flash;
            flashAt = clock;
            // Thunder follows the flash, sooner when it is near.
            RandomSource r = RandomSource.create();
            thunderNear = r.nextFloat() < 0.6f;
            // Near thunder lands 6 to 19 ticks after the flash and far thunder 30 to 69 ticks
            // after it. Since thunderAt is compared with == in the tick, a reset or a newer flash
            // replaces the pending clap.
            thunderAt = clock + (thunderNear ? 6 + r.nextInt(14) : 30 + r.nextInt(40));
        }
        // When rain stops outright, both rain samples drop to zero at once instead of easing down,
        // so the lerp in rain() cannot show leftover drizzle.
        if (rain <= 0f) {
            rainLast = rainNow = 0f;
        }
    }

    /** Interpolated rain strength. */
    public static float rain(float partial) {
        return Mth.lerp(partial, rainLast, rainNow);
    }

    /** Flash brightness 0..1 at the given partial tick. */
    public static float flash(float partial) {
        // This is ticks since the flash plus the partial tick. The flashAt default of -1000 puts t
        // far past 22, so no flash shows before the first strike.
        float t = clock - flashAt + partial;
        if (t < 0f || t > 22f) return 0f;
        // Two quick strobes, as lightning does, then a slower darkening.
        if (t < 2f) return 0.55f;
        if (t < 4f) return 0.10f;
        if (t < 6f) return 1f;
        // From tick 6 to 22 the brightness falls linearly from 0.8 to 0. At t = 14, for example,
        // it is (1 - 8/16) * 0.8 = 0.4.
        return Math.max(0f, 1f - (t - 6f) / 16f) * 0.8f;
    }

    // ---- gear (synced pushes) ---------------------------------------------

    private static int gearFlags;
    private static float battery = 1f;

    /** Gear state flags and battery level. */
    public static void gear(int flags, float b) {
        // Bit 1 is the on bit. beamOnAt is reset only on an off-to-on edge, so repeated pushes
        // while the lamp stays on do not restart the beam's fade-in.
        boolean wasOn = (gearFlags & 1) != 0;
        gearFlags = flags;
        battery = b;
        if (!wasOn && (flags & 1) != 0) beamOnAt = clock;
    }

    // ---- trackers ----------------------------------------------------------

    /** Four floats per contact: x, z, dy, kind. */
    private static float[] contacts = new float[0];
    private static int contactsAt;
    private static boolean hasTarget;
    private static double tx;
    private static double ty;
    private static double tz;
    private static float needle;
    private static float needleLast;
    private static int foundAt = -1_000;
    private static boolean alarm;
    private static int music; // 0 none, 1 chase, 2 dread

    /** Fresh contact readings for the tracker. */
    public static void contacts(float[] data) {
        // The array is kept as given and read in steps of four; any trailing partial group is
        // skipped by the i + 3 < length bounds.
        contacts = data;
        contactsAt = clock;
        // A sweep may have started a few ticks before these readings arrived, and this fills it.
        freshSweep();
    }

    /** Counter target position; found marks a discovery. */
    public static void reading(boolean has, double x, double y, double z, boolean found) {
        hasTarget = has;
        tx = x;
        ty = y;
        tz = z;
        if (found) foundAt = clock;
    }

    /** Whether the alarm overlay is on. */
    public static boolean alarm() {
        return alarm;
    }

    public static void mood(boolean isAlarm, int musicId) {
        alarm = isAlarm;
        music = musicId;
    }

    /** Opens the note screen for the given note. */
    public static void note(int id) {
        Minecraft.getInstance().setScreen(new NoteScreen(id));
    }

    // ---- sound loops -------------------------------------------------------

    private static final class Loop extends AbstractTickableSoundInstance {
        private float target;

        Loop(SoundEvent sound, SoundSource source) {
            super(sound, source, SoundInstance.createUnseededRandom());
            // The loop starts almost silent and ramps toward target in tick(). It is relative at
            // the origin with no attenuation, so its volume does not depend on where the player
            // stands.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001f;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = this.y = this.z = 0;
        }

        @Override
        public void tick() {
            // Volume moves at most 0.025 per tick. A full fade from 0 to 1 therefore takes 40
            // ticks.
            volume += Mth.clamp(target - volume, -0.025f, 0.025f);
            // The loop stops itself only after it has both been told to go silent and actually
            // faded out. This lets callers drop their reference and leave the fade to run.
            if (target <= 0f && volume <= 0.002f) stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    private static Loop rainLoop;
    private static Loop musicLoop;
    private static int musicPlaying;

    // ---- tick --------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Leaving the Kolkata level counts the same as being disconnected. Loops are still called
        // with active false so their targets go to zero and they fade.
        if (p == null || mc.level == null || !inKolkata()) {
            // Leaving the worlds must not strand a thunderclap or a rain loop mid-air.
            if (rainTarget > 0f || gearFlags != 0 || music != 0 || alarm || hasTarget) reset();
            loops(mc, false);
            return;
        }

        // Rain eases toward its target; thunder plays at its scheduled tick.
        rainLast = rainNow;
        // Outside the city area (the facility, the other skies, the mock region), rain eases to
        // zero even though the server target stays.
        float want = inCity(p) ? rainTarget : 0f;
        // Rain moves at most 0.01 per tick, so a full change from 0 to 1 takes 100 ticks.
        rainNow += Mth.clamp(want - rainNow, -0.01f, 0.01f);
        // The clap fires only on the exact scheduled tick. If the player is outside the city on
        // that tick, it is simply skipped.
        if (clock == thunderAt && inCity(p)) {
            SoundEvent thunder = thunderNear ? KolkataRegistry.THUNDER_NEAR.get() : KolkataRegistry.THUNDER_FAR.get();
            mc.level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(), thunder, SoundSource.WEATHER,
                    thunderNear ? 0.9f : 0.7f, 0.9f + mc.level.random.nextFloat() * 0.2f, false);
        }

        counterTick(mc, p);
        trackerTick(mc, p);
        loops(mc, true);
    }

    private static void reset() {
        // flashAt and thunderAt go back to the same sentinels as their defaults. With thunderAt at
        // -1, the clock, which only ever increases, never matches again.
        rainLast = rainNow = rainTarget = 0f;
        gearFlags = 0;
        contacts = new float[0];
        hasTarget = false;
        alarm = false;
        music = 0;
        BLIPS.clear();
        flashAt = -1_000;
        thunderAt = -1;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // On logout the loops are only told to fade. musicPlaying is cleared so the next session
        // can start music again.
        reset();
        stopLoops();
    }

    private static boolean inKolkata() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && Kolkata.isLevel(level);
    }

    private static boolean inCity(LocalPlayer p) {
        return p != null && inKolkata() && !Kolkata.facility(p.getX())
                && !JotunSky.active()
                && !MischiefSky.active()
                && !MockAsgard.region(p.getX());
    }

    // ---- counter -----------------------------------------------------------

    private static boolean holdingCounter(LocalPlayer p) {
        return TrailGearItem.holding(p, 3);
    }

    private static int ledAt = -1_000;

    private static void counterTick(Minecraft mc, LocalPlayer p) {
        needleLast = needle;
        float v = 0f;
        if (hasTarget && holdingCounter(p)) {
            double d = p.position().distanceTo(new Vec3(tx, ty, tz));
            // The needle falls off with distance, with a little jitter.
            v = (float) (1.0 / (1.0 + d / 9.0));
            v = Mth.clamp(v + (mc.level.random.nextFloat() - 0.5f) * 0.06f, 0f, 1f);
        }
        // For 40 ticks after a find the needle is pinned to full, even with no target and even
        // without the counter held.
        if (clock - foundAt < 40) v = 1f;
        // The needle closes a quarter of the gap each tick, which smooths both the jitter and the
        // jump to 1.
        needle += (v - needle) * 0.25f;

        // The clicks speed up as the needle climbs, like a geiger counter finding something.
        if (holdingCounter(p) && (hasTarget || clock - foundAt < 40)) {
            // The click chance per tick is 0.02 at rest and 0.97 at a full needle. At needle 0.5
            // it is 0.02 + 0.95 * 0.25 ≈ 0.26.
            float chance = 0.02f + 0.95f * needle * needle;
            if (mc.level.random.nextFloat() < chance) {
                mc.level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(), KolkataRegistry.COUNTER_CLICK.get(),
                        SoundSource.PLAYERS, 0.35f + 0.25f * needle, 0.9f + mc.level.random.nextFloat() * 0.3f, false);
                ledAt = clock;
            }
        }
    }

    // ---- radar tracker pulse -----------------------------------------------

    /** Each blip: x, z, dy, kind, tick it was swept (<0 = not swept yet). */
    private static final List<float[]> BLIPS = new ArrayList<>();
    private static int pulseAt = -1_000;

    private static boolean holdingTracker(LocalPlayer p) {
        // Only inside the facility; with the HUD hidden, OgHud decides whether it is raised.
        if (OgCam.hudHidden()) return OgHud.trackerUp() && Kolkata.facility(p.getX());
        return TrailGearItem.holding(p, 2) && Kolkata.facility(p.getX());
    }

    /** Starts a sweep at once when the tracker is raised. */
    static void trackerRaised() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        pulseAt = clock;
        BLIPS.clear();
        // Seed the sweep from recent contacts only.
        for (int i = 0; i + 3 < contacts.length && clock - contactsAt <= 30; i += 4)
            BLIPS.add(new float[]{contacts[i], contacts[i + 1], contacts[i + 2], contacts[i + 3], -1});
        mc.level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(), KolkataRegistry.TRACKER_PULSE.get(),
                SoundSource.PLAYERS, 0.4f, 1f, false);
    }

    /** Fills an empty sweep that started just before these contacts arrived. */
    private static void freshSweep() {
        // The sweep is filled only within 6 ticks of a pulse and only if it is still empty, so a
        // sweep that already has blips is never overwritten mid-ring.
        if (clock - pulseAt < 6 && BLIPS.isEmpty()) {
            for (int i = 0; i + 3 < contacts.length; i += 4)
                BLIPS.add(new float[]{contacts[i], contacts[i + 1], contacts[i + 2], contacts[i + 3], -1});
        }
    }

    private static void trackerTick(Minecraft mc, LocalPlayer p) {
        if (!holdingTracker(p)) {
            BLIPS.clear();
            return;
        }
        // Contacts not refreshed for 30 ticks are dropped.
        if (clock - contactsAt > 30) contacts = new float[0];
        // A new pulse every 40 ticks.
        if (clock - pulseAt >= 40) {
            pulseAt = clock;
            mc.level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(), KolkataRegistry.TRACKER_PULSE.get(),
                    SoundSource.PLAYERS, 0.35f, 1f, false);
            BLIPS.clear();
            for (int i = 0; i + 3 < contacts.length; i += 4)
                BLIPS.add(new float[]{contacts[i], contacts[i + 1], contacts[i + 2], contacts[i + 3], -1});
        }
        // The ring grows about 1.67 blocks per tick and reaches 30 blocks at tick 18, the same
        // 18-tick span the drawn ring uses to cross the radar face.
        float ring = (clock - pulseAt) * 30f / 18f;
        // Ping each blip as the ring reaches it.
        for (float[] blip : BLIPS) {
            double d = Math.hypot(blip[0] - p.getX(), blip[1] - p.getZ());
            // Each blip pings once per sweep. The tick it was reached is stored, and trackerScreen
            // uses that tick to fade the blip.
            if (blip[4] < 0 && ring >= d) {
                blip[4] = clock;
                // near is 1 at the player and 0 at 30 blocks. Nearer blips ping louder and higher,
                // except kind 1, which always pings at a fixed low volume.
                float near = (float) (1 - d / 30.0);
                mc.level.playLocalSound(p.getX(), p.getEyeY(), p.getZ(), KolkataRegistry.TRACKER_PING.get(),
                        SoundSource.PLAYERS, blip[3] == 1 ? 0.12f : 0.3f + 0.3f * near, 0.8f + near * 0.9f, false);
            }
        }
    }

    private static void loops(Minecraft mc, boolean active) {
        LocalPlayer p = mc.player;
        // Rain is louder where MonsoonRain counts the camera as open.
        float rv = active && inCity(p)
                ? rainNow * (MonsoonRain.open(mc.level, mc.gameRenderer.getMainCamera()) ? 0.6f : 0.3f) : 0f;

        // A fresh loop is made only once the old one has actually stopped. While one is still
        // fading, it is reused and its target raised again.
        if (rv > 0.01f && (rainLoop == null || rainLoop.isStopped())) {
            rainLoop = new Loop(KolkataRegistry.RAIN_LOOP.get(), SoundSource.WEATHER);
            mc.getSoundManager().play(rainLoop);
        }
        if (rainLoop != null) rainLoop.target = rv;

        int want = active ? music : 0;
        if (want != musicPlaying) {
            // With only two music ids, want 0 or any unknown id leaves no music loop running.
            if (musicLoop != null) musicLoop.target = 0;
            // The old loop fades out on its own; a new one starts beside it.
            musicLoop = null;
            musicPlaying = want;
            SoundEvent musicSound = want == 1 ? KolkataRegistry.CHASE_LOOP.get()
                    : want == 2 ? KolkataRegistry.DREAD_LOOP.get() : null;
            if (musicSound != null) {
                musicLoop = new Loop(musicSound, SoundSource.MUSIC);
                musicLoop.target = want == 1 ? 0.8f : 0.55f;
                mc.getSoundManager().play(musicLoop);
            }
        }
    }

    private static void stopLoops() {
        if (rainLoop != null) rainLoop.target = 0;
        if (musicLoop != null) musicLoop.target = 0;
        musicLoop = null;
        musicPlaying = 0;
    }

    // ---- rendering ---------------------------------------------------------

    private static int beamOnAt = -1_000;

    private static void beam(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !inKolkata() || (mc.options.hideGui && !beamLit())) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Pending GUI draws are flushed first, because the raw buffers below change blend and
        // depth state directly.
        g.flush();

        Matrix4f m = g.pose().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        if (beamLit()) {
            float age = clock - beamOnAt;
            // Multiply the whole frame by a warm tint.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            quad(m, 0, 0, w, h, 0xFF, 0xF2, 0xDE, 0xFF);
            // The default blend must be restored before the cone, which relies on ordinary alpha
            // blending to darken.
            RenderSystem.defaultBlendFunc();
            // On a low battery the beam narrows and the dark around it deepens.
            float low = battery < 0.18f ? 0.25f : 0.0f;
            float jitter = (float) Math.sin(clock * 0.9) * 0.01f;
            // Below 18% battery the beam shrinks from about 0.42 to 0.345 of the screen width, and
            // its darkness rises from 0.62 to 0.87. It fades in over 4 ticks after switching on.
            cone(m, w, h, 0.42f + jitter - low * 0.30f, Math.min(1f, age / 4f) * (0.62f + low));
        }

        // alarm(): the wash swells and recedes on a sine, not a strobe.
        if (alarm) {
            // The sine is squared, so the wash goes from 0 to full and back twice per 40-tick
            // cycle and never goes negative.
            float t = (clock + delta.getGameTimeDeltaPartialTick(true)) / 40f * Mth.TWO_PI;
            float k = Mth.sin(t) * Mth.sin(t);
            quad(m, 0, 0, w, h, 0xC8, 0x0A, 0x00, Math.round(40 * k));
            edge(m, w, h, 0xAA, 0x00, 0x00, Math.round(110 * k));
        }

        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** Darkens the screen outside an elliptical beam around the centre. */
    private static void cone(Matrix4f m, int w, int h, float spread, float alpha) {
        float cx = w / 2f;
        float cy = h / 2f;
        float rx = w * spread;
        // Both radii scale with width, so the beam stays an ellipse 0.86 as tall as it is wide on
        // any aspect ratio.
        float ry = w * spread * 0.86f;
        // Clear inside, darkening outward.
        float[] rings = {0.55f, 1.0f, 1.55f, 3.0f};
        // The innermost ring is fully clear. Alpha then ramps 150, 235 and 250 times alpha across
        // rings 1.0, 1.55 and 3.0, where the outermost reaches past the screen corners.
        int[] alpha2 = {0, Math.round(150 * alpha), Math.round(235 * alpha), Math.round(250 * alpha)};
        ring(m, cx, cy, rx, ry, rings, alpha2, 4, 4, 6);
    }

    /** Concentric elliptical bands, alpha ramped from each ring to the next. */
    private static void ring(Matrix4f m, float cx, float cy, float rx, float ry, float[] rings, int[] alpha,
                             int red, int green, int blue) {
        int seg = 48;
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
        // rings and alpha must be the same length. Each pair of neighbouring rings makes one band
        // of 48 segments, each segment two triangles.
        for (int k = 0; k + 1 < rings.length; k++) {
            for (int i = 0; i < seg; i++) {
                float a0 = Mth.TWO_PI * i / seg;
                float a1 = Mth.TWO_PI * (i + 1) / seg;
                float ix0 = cx + Mth.cos(a0) * rx * rings[k];
                float iy0 = cy + Mth.sin(a0) * ry * rings[k];
                float ix1 = cx + Mth.cos(a1) * rx * rings[k];
                float iy1 = cy + Mth.sin(a1) * ry * rings[k];
                float ox0 = cx + Mth.cos(a0) * rx * rings[k + 1];
                float oy0 = cy + Mth.sin(a0) * ry * rings[k + 1];
                float ox1 = cx + Mth.cos(a1) * rx * rings[k + 1];
                float oy1 = cy + Mth.sin(a1) * ry * rings[k + 1];
                int ai = Mth.clamp(alpha[k], 0, 255);
                int ao = Mth.clamp(alpha[k + 1], 0, 255);
                bb.addVertex(m, ix0, iy0, 0).setColor(red, green, blue, ai);
                bb.addVertex(m, ox0, oy0, 0).setColor(red, green, blue, ao);
                bb.addVertex(m, ox1, oy1, 0).setColor(red, green, blue, ao);
                bb.addVertex(m, ix0, iy0, 0).setColor(red, green, blue, ai);
                bb.addVertex(m, ox1, oy1, 0).setColor(red, green, blue, ao);
                bb.addVertex(m, ix1, iy1, 0).setColor(red, green, blue, ai);
            }
        }
        MeshDraw.draw(bb);
    }

    private static void edge(Matrix4f m, int w, int h, int red, int green, int blue, int alpha) {
        float cx = w / 2f;
        float cy = h / 2f;
        ring(m, cx, cy, w * 0.55f, h * 0.60f, new float[]{0.75f, 1.0f, 1.8f}, new int[]{0, alpha / 2, alpha},
                red, green, blue);
    }

    private static void quad(Matrix4f m, int x0, int y0, int x1, int y1, int red, int green, int blue, int alpha) {
        // A zero alpha skips the draw, which covers the alarm's silent troughs.
        if (alpha <= 0) return;
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        bb.addVertex(m, x0, y1, 0).setColor(red, green, blue, Math.min(255, alpha));
        bb.addVertex(m, x1, y1, 0).setColor(red, green, blue, Math.min(255, alpha));
        bb.addVertex(m, x1, y0, 0).setColor(red, green, blue, Math.min(255, alpha));
        bb.addVertex(m, x0, y0, 0).setColor(red, green, blue, Math.min(255, alpha));
        MeshDraw.draw(bb);
    }

    private static final int TRACKER_R = 26;
    private static final int TRACKER_H = 70;

    /** The counter's dial: a needle over a semicircular scale, with a click LED and a label. */
    private static void counterDial(GuiGraphics g, Font font, float partial) {
        int w = 74, h = 46;
        int x = g.guiWidth() - w - 10;
        int y = g.guiHeight() - h - 34;
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xCC1E1A14); // rim
        g.fill(x, y, x + w, y + h, 0xFF3A342A); // body
        g.fill(x + 3, y + 3, x + w - 3, y + 30, 0xFFE8DEC4); // face
        // A semicircle of ticks; the top end is red.
        float cx = x + w / 2f;
        float cy = y + 28f;
        float r = 22f;
        for (int i = 0; i <= 10; i++) {
            float a = Mth.PI + i / 10f * Mth.PI;
            int c = (i >= 8) ? 0xFFB8261E : 0xFF3A342A;
            // Every fifth tick mark, at 0, 5 and 10, is drawn longer.
            float x0 = cx + Mth.cos(a) * (r - (i % 5 == 0 ? 5 : 3));
            float y0 = cy + Mth.sin(a) * (r - (i % 5 == 0 ? 5 : 3));
            float x1 = cx + Mth.cos(a) * r;
            float y1 = cy + Mth.sin(a) * r;
            line(g, x0, y0, x1, y1, c);
        }
        float v = Mth.lerp(partial, needleLast, needle);
        // Angles run from π to 2π. In screen space, with y pointing down, this sweeps the upper
        // half from left to right.
        float a = Mth.PI + Mth.clamp(v, 0f, 1f) * Mth.PI;
        line(g, cx, cy, cx + Mth.cos(a) * (r - 2f), cy + Mth.sin(a) * (r - 2f), 0xFF101010);
        g.fill(Math.round(cx) - 1, Math.round(cy) - 1, Math.round(cx) + 2, Math.round(cy) + 2, 0xFF101010);

        // The LED flashes with each click and blinks after a find.
        boolean led = (clock - ledAt < 2) || (clock - foundAt < 40 && clock / 3 % 2 == 0);
        g.fill(x + w - 10, y + 34, x + w - 5, y + 39, led ? 0xFFFF6A3A : 0xFF4A2A20);
        g.drawString(font, Component.translatable("hud.melmelix.og.counter"), x + 5, y + 33, 0xFFE8DEC4, false);
    }

    /** Minimum width and the height of the battery panel. */
    private static final int BATTERY_W = 70;
    private static final int BATTERY_H = 19;

    private static void disc(GuiGraphics g, int cx, int cy, int r, int c) {
        for (int dy = -r; dy <= r; dy++) {
            // Math.max guards the square root against a negative argument at the top and bottom
            // rows.
            int dx = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c);
        }
    }

    private static void circle(GuiGraphics g, int cx, int cy, int r, int c) {
        if (r <= 0) return;
        // Points are spaced by circumference, with at least 16 steps, and repeated pixels are
        // skipped so translucent colours are not stacked.
        int n = Math.max(16, r * 4);
        int lx = Integer.MIN_VALUE;
        int ly = 0;
        for (int i = 0; i <= n; i++) {
            float a = Mth.TWO_PI * i / n;
            int x = Math.round(cx + Mth.cos(a) * r);
            int y = Math.round(cy + Mth.sin(a) * r);
            if (x != lx || y != ly) {
                g.fill(x, y, x + 1, y + 1, c);
                lx = x;
                ly = y;
            }
        }
    }

    /** Whether the lamp beam is drawn. */
    private static boolean beamLit() {
        return (gearFlags & 8) != 0 && (gearFlags & 1) != 0 && (gearFlags & 0x20) != 0
                && (gearFlags & 2) == 0 && (gearFlags & 4) == 0; // lamp, on, held, neither bit 2 nor dead
    }

    private static Component batteryLabel() {
        boolean on = (gearFlags & 1) != 0;
        boolean dead = (gearFlags & 4) != 0;
        boolean blocked = (gearFlags & 0x10) != 0;
        boolean held = (gearFlags & 0x20) != 0;
        // Blocked takes precedence over dead, dead over stowed, and stowed over on or off.
        String key = blocked ? "blocked" : dead ? "dead" : !held ? "stowed" : on ? "on" : "off";
        return Component.translatable("hud.melmelix.og.flash." + key);
    }

    /** At least BATTERY_W, wider if the scaled label needs it. */
    private static int batteryWidth(Font font, Component label) {
        // The label is drawn at 0.75 scale, so its width is scaled to match, plus 7 pixels of
        // padding.
        return Math.max(BATTERY_W, (int) Math.ceil(font.width(label) * 0.75f) + 7);
    }

    /**
     * The lamp's battery panel in the bottom corner: a torch icon, ten charge cells and a small
     * status label. Drawn above the tracker's face when both are shown.
     */
    private static void batteryPanel(GuiGraphics g, Font font, Component label, int x0, int bottom, int bw) {
        boolean on = (gearFlags & 1) != 0;
        boolean dead = (gearFlags & 4) != 0;
        boolean blocked = (gearFlags & 0x10) != 0;
        boolean held = (gearFlags & 0x20) != 0;
        int right = x0 + bw;
        int y0 = bottom - BATTERY_H;
        int x = x0 + 3;
        int y = y0 + 3;
        int cells = 10;
        int cw = 4;
        int gap = 1;

        g.fill(x0, y0, right, bottom, 0x99_000000);
        // The torch icon: body, head and lens.
        int body = 0xFF6A6E74;
        int lens = on && held ? 0xFFFFE6A0 : dead ? 0xFF5A2A20 : 0xFF3A3A30;
        g.fill(x, y + 2, x + 8, y + 5, body);
        g.fill(x + 8, y + 1, x + 11, y + 6, 0xFF8A8E94);
        g.fill(x + 11, y + 2, x + 12, y + 5, lens);
        if (on && held) g.fill(x + 12, y + 2, x + 14, y + 5, 0x66FFE6A0); // glow in front of the lens

        // The charge: ten cells, each a slice of the remaining battery.
        int bx = x + 16;
        // The lit cell count is rounded, so 0.44 lights 4 cells and a battery at 0.05 or below
        // lights none.
        int lit = Math.round(Mth.clamp(battery, 0f, 1f) * cells);
        boolean blink = (clock / 5) % 2 == 0;
        for (int i = 0; i < cells; i++) {
            int c = i < lit
                    ? (battery < 0.18f ? (blink ? 0xFFE04030 : 0xFF702018) // low charge blinks
                    : battery < 0.45f ? 0xFFE0B030 : 0xFFF0E8C0)
                    : 0xFF2A2620;
            g.fill(bx + i * (cw + gap), y + 1, bx + i * (cw + gap) + cw, y + 6,
                    c);
        }
        // The status word, scaled down on its own line.
        int lc = blocked ? 0xFFE04030 : dead ? 0xFFE0A040 : on ? 0xFFFFE6A0 : 0xFFB0B0A8;
        g.pose().pushPose();
        g.pose().translate(x, y + 8, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, label, 0, 0, lc, true);
        g.pose().popPose();
    }

    /** The radar face with the swept blips, turned to the player's facing. */
    private static void trackerScreen(GuiGraphics g, Font font, LocalPlayer p, float partial, int x0, int bottom) {
        int r = TRACKER_R;
        int cx = x0 + 5 + r;
        int cy = bottom - 13 - r;

        g.fill(cx - r - 5, cy - r - 5, cx + r + 5, cy + r + 13, 0xCC101410); // backing
        disc(g, cx, cy, r + 2, 0xFF0A1A0E); // rim
        disc(g, cx, cy, r, 0xFF082210);
        // Range rings and two bearing lines.
        circle(g, cx, cy, r, 0x8040FF70);
        circle(g, cx, cy, r * 2 / 3, 0x3040FF70);
        circle(g, cx, cy, r / 3, 0x3040FF70);
        line(g, cx, cy, cx - r * 0.7f, cy - r * 0.7f, 0x3040FF70);
        line(g, cx, cy, cx + r * 0.7f, cy - r * 0.7f, 0x3040FF70);
        // The expanding pulse ring.
        float ringT = (clock - pulseAt + partial) / 18f;
        if (ringT >= 0f && ringT <= 1f) {
            int a = (int) (192 * (1f - ringT));
            // The ring's alpha goes from 192 down to 0 over the 18 ticks of its travel. It is
            // hidden outside that window.
            circle(g, cx, cy, Math.round(r * ringT), (a << 24) | 0x60FF90);
        }
        // Blips in the player's frame: the facing direction is up.
        float yaw = Mth.lerp(partial, p.yRotO, p.getYRot()) * Mth.DEG_TO_RAD;
        double nearest = Double.MAX_VALUE;
        for (float[] blip : BLIPS) {
            // Blips the ring has not reached yet are not drawn.
            if (blip[4] < 0) continue;
            double dx = blip[0] - p.getX();
            double dz = blip[1] - p.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // These rotate world dx and dz by the player's yaw so the facing direction points up
            // on the face.
            double fwd = -dx * Mth.sin(yaw) + dz * Mth.cos(yaw);
            double right = -dx * Mth.cos(yaw) - dz * Mth.sin(yaw);
            // Positions are scaled to 30 blocks. Anything farther is pinned to the rim along its
            // bearing.
            float k = (float) Math.min(1.0, d / 30.0);
            float px = (float) (cx + (d < 0.01 ? 0 : right / d) * k * r);
            float py = (float) (cy - (d < 0.01 ? 0 : fwd / d) * k * r);
            float age = (clock - blip[4] + partial) / 40f;
            // A swept blip fades, but never below 15% alpha, until the next pulse clears it.
            int alpha = Math.round(255 * Mth.clamp(1f - age * 0.85f, 0.15f, 1f));
            int kind = (int) blip[3];
            // Kind 1 is faint and small; kinds 0 and 2 are brighter and larger.
            int col = kind == 1 ? 0x5090C0A0 : kind == 0 ? 0xE0E0FFE0 : 0xD070FF90;
            // The fade can only lower each kind's base alpha, never raise it.
            col = (Math.min(alpha, col >>> 24) << 24) | (col & 0xFFFFFF);
            int s = kind == 0 ? 3 : kind == 1 ? 1 : 2;
            g.fill(Math.round(px) - s, Math.round(py) - s, Math.round(px) + s + 1, Math.round(py) + s + 1, col);
            // A vertical difference greater than 3 blocks adds a notch, above the blip for targets
            // higher up and below it for those lower down.
            if (kind != 1 && Math.abs(blip[2]) > 3) { // a notch above or below marks a height difference
                int dy = blip[2] > 0 ? -s - 3 : s + 2;
                g.fill(Math.round(px) - 1, Math.round(py) + dy, Math.round(px) + 2, Math.round(py) + dy + 1, col);
            }
            if (kind != 1) nearest = Math.min(nearest, d);
        }
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF60FF90); // the player, dead centre
        // Distance to the nearest blip other than kind 1.
        String read = nearest == Double.MAX_VALUE ? "--" : String.valueOf((int) Math.round(nearest));
        boolean close = nearest < 8;
        int rc = close ? (clock / 4 % 2 == 0 ? 0xFFFF6040 : 0xFFA03020) : 0xFF60FF90;
        g.pose().pushPose();
        g.pose().translate(cx - r, cy + r + 4, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, Component.translatable("hud.melmelix.og.tracker", read), 0, 0, rc, false);
        g.pose().popPose();
    }

    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int c) {
        int n = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
        for (int i = 0; i <= n; i++) {
            float t = n == 0 ? 0f : (float) i / n;
            int x = Math.round(Mth.lerp(t, x0, x1));
            int y = Math.round(Mth.lerp(t, y0, y1));
            g.fill(x, y, x + 1, y + 1, c);
        }
    }

    private static void gearHud(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !inKolkata() || mc.options.hideGui) return;

        float partial = delta.getGameTimeDeltaPartialTick(true);
        // The dial stays up for 60 ticks after a find, which is longer than the 40-tick needle pin
        // in counterTick.
        boolean counter = holdingCounter(p) && (hasTarget || clock - foundAt < 60);
        if (counter) counterDial(g, mc.font, partial);

        boolean tracker = holdingTracker(p);
        boolean lamp = (gearFlags & 8) != 0;
        if (!tracker && !lamp) return;
        Component batteryWords = lamp ? batteryLabel() : Component.empty();
        int bw = lamp ? batteryWidth(mc.font, batteryWords) : 0;
        int tw = tracker ? TRACKER_R + 36 : 0;
        // When the dial is shown, the stack is moved left by 86 pixels to clear it.
        int right = g.guiWidth() - 6 - (counter ? 86 : 0);
        int bottom = g.guiHeight() - 6;
        // Top of the stacked panels, checked against the ability bar for overlap.
        int top = bottom - (tracker ? TRACKER_H : 0) - (lamp ? BATTERY_H + (tracker ? 3 : 0) : 0);
        // Overlap is tested only against the bar's bottom and left edges, which assumes the bar
        // sits at or above these panels and to their left.
        boolean left = AbilityBarLayer.shownNow() && AbilityBarLayer.shownBottom > top - 2
                && AbilityBarLayer.shownLeft < right + 2;
        // Both panels move to the left margin when the ability bar is in the way.
        if (tracker) {
            trackerScreen(g, mc.font, p, partial, left ? 6 : right - tw, bottom);
            bottom -= TRACKER_H + 3;
        }
        if (lamp) batteryPanel(g, mc.font, batteryWords, left ? 6 : right - bw, bottom, bw);
    }
}

package com.melmelix.mischief.loki.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.chitauri.ChitauriRegistry;
import com.melmelix.mischief.loki.LokiBossEntity;
import com.melmelix.mischief.loki.LokiFlybyBeast;
import com.melmelix.mischief.loki.LokiNetwork;
import com.melmelix.mischief.loki.LokiRegistry;
import com.melmelix.mischief.loki.LokiStorm;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Client-side effects of the Loki fight, driven by the server: the music cues, the
 * blade storm, the Leviathan flyby and the camera tilt.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class LokiFxClient {

    /**
     * The music volume shared by the phase loops ({@link Loop} plays at this times its
     * fade level) and the one-shot stings.
     */
    private static final float MUSIC_VOLUME = 0.85F;

    // music
    /** the phase loop currently held, if any */
    private static Loop loop;
    /**
     * Cue number of a loop waiting to start after a sting, or 0 for none. It counts down in
     * pendingIn and is started from onTick.
     */
    private static int pendingCue;
    private static int pendingIn;
    /** ticks in a row with no Loki nearby; stops the loop once it runs long enough */
    private static int quiet;

    /**
     * One phase's looping track. It fades in when started and, once asked to fade,
     * fades out by the given step each tick and stops at silence.
     */
    static final class Loop extends AbstractTickableSoundInstance {
        /**
         * The cue number (1, 2 or 3) this loop plays. startLoop reads it to decide whether a new
         * request is the same track.
         */
        final int cue;
        /**
         * Starts near silence and rises by 0.025 per tick when not fading, so it reaches full
         * level in about 40 ticks, two seconds.
         */
        private float level = 0.02F;
        private boolean fading;
        /**
         * Overwritten by fade(). With a step of 0.02 a loop at full level falls silent in 50
         * ticks, and with 1.0 it goes silent on the next tick.
         */
        private float fadeStep = 0.025F;

        Loop(SoundEvent event, int cue) {
            super(event, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.cue = cue;
            // The track repeats until fade() runs it down. No fixed length ends it.
            this.looping = true;
            this.delay = 0;
            // Relative with no attenuation: the track plays at the same loudness wherever the
            // listener stands.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = this.y = this.z = 0.0;
            // start at the scaled volume so a briefly-ticking loop never blasts at full
            this.volume = level * MUSIC_VOLUME;
        }

        /** start fading out, losing this much level per tick */
        void fade(float toLevel) { fading = true; fadeStep = toLevel; }

        @Override
        public void tick() {
            if (fading) {
                // The level may fall below zero on the last step. Stopping at that point means a
                // negative volume is never set.
                if ((level -= fadeStep) <= 0.0F) { stop(); return; }
            } else {
                level = Math.min(1.0F, level + 0.025F);
            }
            // The volume is kept just above zero even while fading, so the sound system does not
            // drop the instance before stop() runs.
            volume = Math.max(0.001F, level * MUSIC_VOLUME);
        }
    }

    /**
     * Plays a music cue sent by the server. Any cue but off also stops the vanilla
     * music.
     */
    public static void music(int cue) {
        Minecraft mc = Minecraft.getInstance();
        // any cue means the fight is still going
        quiet = 0;
        // Cue numbers come from the server. Any number not listed here changes no music state, but
        // it still resets quiet and still stops the vanilla music.
        switch (cue) {
            case 0 -> { fadeLoop(0.02F); pendingCue = 0; }
            // the phase loops themselves
            case 1, 2, 3 -> startLoop(cue);
            // stings fade the held loop and queue the next phase's loop after a delay
            case 10 -> { fadeLoop(0.05F); sting(LokiRegistry.STING.get(), 1.0F); pendingCue = 1; pendingIn = 70; }
            // The delays shorten from sting to sting: 70, then 60, then 36 ticks before the next
            // loop comes in. The faster fades match the shorter gaps.
            case 11 -> { fadeLoop(0.06F); sting(LokiRegistry.RISE.get(), 1.0F); pendingCue = 2; pendingIn = 60; }
            case 13 -> { fadeLoop(0.08F); sting(LokiRegistry.RISE.get(), 1.15F); pendingCue = 3; pendingIn = 36; }
            // The defeat sting clears any queued loop, so no phase music comes back after the
            // fight ends.
            case 12 -> { fadeLoop(0.1F); pendingCue = 0; sting(LokiRegistry.DEFEAT.get(), 1.0F); }
        }
        // keep vanilla music out while a fight cue is active
        if (mc.player != null && cue != 0) mc.getMusicManager().stopPlaying();
    }

    /**
     * A one-shot sound that is not relative, placed at 0,0,0 with no attenuation, so it is heard
     * the same everywhere.
     */
    private static void sting(SoundEvent e, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(e.getLocation(),
                SoundSource.MUSIC, MUSIC_VOLUME, pitch, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    /** start the cue's loop, unless that loop is already playing and not fading */
    private static void startLoop(int cue) {
        pendingCue = 0;
        // If the same cue is already playing and not fading, this returns and the track does not
        // restart. If it is fading, a fresh instance replaces it.
        if (loop != null && loop.cue == cue && !loop.isStopped())
            if (!loop.fading) return;
        // Let go of the old loop before the new one is assigned. It fades over about 33 ticks
        // while the new loop fades in.
        fadeLoop(0.03F);  // a fast cut under the new loop, not a hard stop
        // Any cue other than 1 or 2 falls through to the frenzy track.
        SoundEvent e = cue == 1 ? LokiRegistry.MUSIC_ONE.get()
                : cue == 2 ? LokiRegistry.MUSIC_TWO.get() : LokiRegistry.MUSIC_FRENZY.get();
        loop = new Loop(e, cue);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    /** fade the held loop out. It is released at once either way. */
    private static void fadeLoop(float step) {
        // The reference is dropped right away. The fading instance keeps ticking in the sound
        // manager until it stops itself, so it can never be faded twice or restarted.
        if (loop != null) loop.fade(step);
        loop = null;
    }

    // ------------------------------------------- the blade storm
    /** one blade of the storm: where it lands, and a hash for its spin and bob */
    private record Blade(net.minecraft.world.phys.Vec3 at, int hash) {}

    /**
     * One storm's blades and the game tick it arrived on. Every timing is measured from start.
     */
    private static final class Wave {
        final net.minecraft.world.phys.Vec3 centre;
        final long start;
        final java.util.List<Blade> blades = new java.util.ArrayList<>();
        Wave(net.minecraft.world.phys.Vec3 centre, long start) { this.centre = centre; this.start = start; }
    }

    private static final java.util.List<Wave> WAVES = new java.util.ArrayList<>();

    /** a storm arrives: lay out its blades on floored ground */
    public static void storm(LokiNetwork.Storm m) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Wave w = new Wave(m.centre(), level.getGameTime());
        // A square of cells with sides of (2n+1). The pattern and the ground check decide which
        // cells get a blade.
        int n = LokiStorm.cells(m.reach());
        for (int a = -n; a <= n; a++)
            for (int b = -n; b <= n; b++) {
                // Seed, a and b fully decide the pattern, offset and hash. The layout is the same
                // on every client that gets the same message.
                if (!LokiStorm.blade(m.pattern(), m.seed(), m.reach(), a, b)) continue;
                net.minecraft.world.phys.Vec3 at = m.centre().add(LokiStorm.offset(m.seed(), a, b));
                // Blades with no floor under them are dropped, so nothing hangs in the air or
                // falls into a void.
                if (!LokiStorm.floored(level, m.centre(), at)) continue;
                w.blades.add(new Blade(at, LokiStorm.hash(m.seed(), a, b)));
            }
        WAVES.add(w);
    }

    /**
     * On the tick the blades land, burst glass and blue dust where each one strikes
     * (every other blade on low performance), and drop waves that are done.
     */
    private static void stormTick(net.minecraft.client.multiplayer.ClientLevel level) {
        long now = level.getGameTime();
        // The landing tick. It must stay equal to LAND in drawWave, or the particles will not line
        // up with the visual impact.
        final int LAND = 33;
        boolean low = LowPerf.on();
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            long t = now - w.start;
            // Runs on exactly one tick, so the burst happens once per wave. A wave that skips that
            // tick gets no burst.
            if (t == LAND) {
                net.minecraft.core.particles.BlockParticleOption glass = new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState());
                net.minecraft.core.particles.DustParticleOptions blue = new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.45F, 0.75F, 1.0F), 1.0F);
                int k = 0;
                for (Blade b : w.blades) {
                    // On low performance only blades at even positions in the list spawn
                    // particles, which halves the count.
                    if (low && (k++ & 1) == 1) continue;
                    level.addParticle(glass, b.at.x, b.at.y + 0.1, b.at.z,
                            (level.random.nextDouble() - 0.5) * 0.2, 0.15, (level.random.nextDouble() - 0.5) * 0.2);
                    level.addParticle(blue, b.at.x, b.at.y + 0.2, b.at.z, 0, 0.05, 0);
                }
            }
            // A wave is kept 4 ticks past landing and then dropped. A start time more than 40
            // ticks ahead of the clock, as after a time jump, is dropped as well.
            if (t > LAND + 4 || t < -40) it.remove();
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (WAVES.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Drawing only happens through LateGlow's deferred pass. It is skipped during the shader
        // shadow pass and when deferral is off.
        if (ShaderCompat.shadowPass() || !LateGlow.deferring()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        // A snapshot of the list, because the deferred lambda runs later and onTick may remove
        // waves in the meantime.
        java.util.List<Wave> waves = new java.util.ArrayList<>(WAVES);
        LateGlow.defer((pose, buffers) -> {
            VertexConsumer vc = buffers.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f m = pose.last().pose();
            for (Wave w : waves) drawWave(m, vc, w, (now - w.start) + partial, cam);
        });
    }

    /** the blades hovering, falling, and fading out after they land */
    private static void drawWave(Matrix4f m, VertexConsumer vc, Wave w, float t, Vec3 cam) {
        final int LAND = 33;
        // At LAND plus 1.5 the fade that starts at LAND has reached zero.
        if (t > LAND + 1.5F) return;                     // landed and faded out
        float appear = Mth.clamp(t / 6.0F, 0.0F, 1.0F);  // fade in over the first ticks
        // The fall runs over ticks 28 to 33. Squared, the 6-block drop starts slowly and ends
        // fast: at tick 30.5 it is 0.5 squared times 6, which is 1.5 blocks.
        float fall = t > 28 ? Mth.clamp((t - 28) / 5.0F, 0.0F, 1.0F) : 0.0F;
        float drop = fall * fall * 6.0F;   // ease into the ground
        for (var b : w.blades) {
            float x = (float) (b.at.x - cam.x), y0 = (float) (b.at.y - cam.y), z = (float) (b.at.z - cam.z);
            // Blades more than 80 blocks away on the horizontal are culled. Height is ignored.
            if (x * x + z * z > 80.0F * 80.0F) continue;
            // The low 6 bits of the hash offset each blade's bob phase, so the blades do not bob
            // in step. Bobbing stops once the fall begins.
            float bob = fall > 0 ? 0.0F : 0.08F * Mth.sin(t * 0.25F + (b.hash & 63));
            float y = y0 + 6.0F - drop + bob;
            // Bits 6 to 13 of the hash set a yaw between 0 and pi. Since the blade has two crossed
            // planes, half a turn covers every direction.
            float turn = ((b.hash >> 6) & 0xFF) / 255.0F * (float) Math.PI;
            float a = appear * (t > LAND ? Math.max(0.0F, 1.0F - (t - LAND) / 1.5F) : 1.0F);
            blade(m, vc, x, y, z, turn, a);
            // a mark on the ground under each blade, brightening as the fall nears
            float pulse = 0.35F + 0.65F * Mth.clamp(t / 28.0F, 0.0F, 1.0F);
            mark(m, vc, x, y0 + 0.03F, z, 0.32F, a * pulse);
        }
    }

    /** one crystal blade, drawn as two crossed planes */
    private static void blade(Matrix4f m, VertexConsumer vc, float x, float y, float z, float turn, float a) {
        float c = Mth.cos(turn), s = Mth.sin(turn);
        for (int k = 0; k < 2; k++) {   // two crossed planes: it reads from any angle
            // The second plane is the first turned by 90 degrees, (c,s) to (-s,c).
            float ux = k == 0 ? c : -s, uz = k == 0 ? s : c;
            float w = 0.13F, h = 0.95F;
            // the blade's facets
            diamond(m, vc, x, y, z, ux, uz, w, a);
            // a thin blue band across the blade at the top of its lower facet
            quad(m, vc, x - ux * 0.28F, y + h, z - uz * 0.28F, x + ux * 0.28F, y + h, z + uz * 0.28F,
                    x + ux * 0.28F, y + 1.03F, z + uz * 0.28F, x - ux * 0.28F, y + 1.03F, z - uz * 0.28F,
                    150, 200, 255, (int) (200 * a), 150, 200, 255, (int) (200 * a));
        }
    }

    /** a faceted crystal spire, one plane of it */
    private static void diamond(Matrix4f m, VertexConsumer vc, float x, float y, float z,
                                float ux, float uz, float w, float a) {
        // Alpha goes from 0 to 1 and scales the 0 to 255 colour alpha. The core stays brighter
        // than the edges.
        int core = (int) (235 * a), edge = (int) (120 * a);
        // lower facet, bright down its middle, darker at the sides
        quad(m, vc, x, y, z, x + ux * w, y + 0.75F, z + uz * w, x, y + 0.95F, z, x - ux * w, y + 0.75F, z - uz * w,
                220, 240, 255, core, 70, 140, 255, edge);
        // The tip sits above the lower facet, from 0.95 to 1.35, and is narrow with a half-width
        // of 0.05.
        quad(m, vc, x, y + 0.95F, z, x + ux * 0.05F, y + 1.15F, z + uz * 0.05F, x, y + 1.35F, z,
                x - ux * 0.05F, y + 1.15F, z - uz * 0.05F,
                120, 180, 255, edge, 90, 150, 255, edge);
    }

    /** a flat blue diamond on the ground under a blade */
    private static void mark(Matrix4f m, VertexConsumer vc, float x, float y, float z, float r, float a) {
        int al = (int) (140 * a);
        // The outer corners use a third of the centre alpha, so the mark fades toward its points.
        quad(m, vc, x, y, z - r, x + r, y, z, x, y, z + r, x - r, y, z, 120, 190, 255, al, 60, 120, 255, al / 3);
    }

    /**
     * A double-sided quad: corners 0 and 2 take the first colour, 1 and 3 the second,
     * then the same corners again in reverse order for the back face.
     */
    private static void quad(Matrix4f m, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             int r, int g, int b, int a, int r2, int g2, int b2, int a2) {
        // Both windings are emitted, so the quad shows from both sides whatever the culling of the
        // render type.
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z1).setColor(r2, g2, b2, a2);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a);
        vc.addVertex(m, x3, y3, z3).setColor(r2, g2, b2, a2);
        vc.addVertex(m, x3, y3, z3).setColor(r2, g2, b2, a2);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z1).setColor(r2, g2, b2, a2);
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a);
    }

    // --------------------------------------------------------------- the flyby beast
    /**
     * The Leviathan's flyby: a client-only entity flown along the path the server
     * sends, replacing any earlier one.
     */
    private static LokiFlybyBeast beast;
    private static int nextId;

    public static void flyby(LokiNetwork.Flyby m) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        try {
            if (beast != null && !beast.isRemoved()) beast.discard();
            LokiFlybyBeast b = new LokiFlybyBeast(ChitauriRegistry.LEVIATHAN.get(), level);
            // negative ids: never colliding with a server entity the level knows about
            b.setId(-1_509_949_440 - ((nextId++ & 0xFFFF) * 32));
            b.fly(m.a(), m.b(), m.c(), m.ticks());
            level.addEntity(b);
            beast = b;
        } catch (RuntimeException | LinkageError ex) {
            // If the entity cannot be created or added, the whole flyby is skipped rather than
            // failing the packet handler.
            beast = null;   // the flyby is only decoration; skip it if it cannot be made
        }
    }

    // --------------------------------------------------------------- camera tilt
    private static int tiltTicks, tiltAge;
    private static float tiltDeg;

    /** roll the camera over by the given degrees and back to level over the given ticks */
    public static void tilt(int ticks, float degrees) {
        // A non-positive tick count turns the tilt off. onAngles returns when tiltTicks is zero or
        // less.
        tiltTicks = Math.max(0, ticks);
        tiltAge = 0;
        tiltDeg = degrees;
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (tiltTicks <= 0 || tiltAge >= tiltTicks) return;
        // Partial ticks smooth the roll between client ticks.
        float t = (tiltAge + (float) event.getPartialTick()) / (float) tiltTicks;
        // tip over fast, recover slower: a turn that looks like one, not a wobble
        float k = t < 0.25F ? Mth.sin(t / 0.25F * (float) Math.PI / 2.0F)
                : Mth.cos((t - 0.25F) / 0.75F * (float) Math.PI / 2.0F);
        // Added to the existing roll, so it builds on any other roll effect. The clamp keeps the
        // curve from 0 to 1 at the ends.
        event.setRoll(event.getRoll() + tiltDeg * Mth.clamp(k, 0.0F, 1.0F));
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        // Leaving the level drops the storms, fades the music quickly and cancels any queued cue.
        if (level == null) {
            WAVES.clear();
            fadeLoop(0.2F);   // no level: fade out quickly
            pendingCue = 0;
            return;
        }
        if (tiltAge < tiltTicks) tiltAge++;
        // start a queued loop once its delay runs out
        if (pendingCue != 0 && --pendingIn <= 0) startLoop(pendingCue);
        stormTick(level);
        if (beast != null) {
            // The beast reference is released if it was removed or belongs to an older level.
            if (beast.isRemoved() || beast.level() != level) beast = null;
            else beast.catchUp();
        }
        if (loop != null || pendingCue != 0) {
            // Vanilla music keeps trying to start, so it is stopped every tick while a fight loop
            // is playing or queued.
            mc.getMusicManager().stopPlaying();
            // once a second: end the music after 10 seconds with no real Loki within 160 blocks
            if (mc.player == null || level.getGameTime() % 20L != 0) return;
            boolean near = false;
            for (Entity e : level.entitiesForRendering())
                if (e instanceof LokiBossEntity l && !l.isClone()
                        && l.distanceToSqr(mc.player) < 160.0 * 160.0) { near = true; break; }
            quiet = near ? 0 : quiet + 20;
            if (quiet >= 200) { fadeLoop(0.02F); pendingCue = 0; }
        }
    }

    /**
     * While a loop is playing, any other music that is not this mod's own is dropped.
     */
    @SubscribeEvent
    public static void onPlaySound(net.neoforged.neoforge.client.event.sound.PlaySoundEvent event) {
        net.minecraft.client.resources.sounds.SoundInstance s = event.getSound();
        if (s == null || s.getSource() != SoundSource.MUSIC) return;
        if (loop == null || loop.isStopped()) return;
        if ("melmelix".equals(s.getLocation().getNamespace())) return;
        // Clearing the sound cancels it. This mod's own namespace, including the stings, still
        // plays.
        event.setSound(null);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        WAVES.clear();
        // A step of 1.0 takes any level to zero or below on the next tick.
        if (loop != null) loop.fade(1.0F);   // leaving the world: silence at once
        loop = null;
        pendingCue = 0;
        tiltTicks = 0;
        // The beast is not discarded here. The level that holds it is being torn down on logout
        // anyway.
        beast = null;
    }
}

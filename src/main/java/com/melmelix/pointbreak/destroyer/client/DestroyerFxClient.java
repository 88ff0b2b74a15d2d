package com.melmelix.pointbreak.destroyer.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.pointbreak.destroyer.DestroyerEntity;
import com.melmelix.pointbreak.destroyer.DestroyerRegistry;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects for the Destroyer: its music loops and stings, the fading trail
 * cells, the impact pillars and the glow around Thor-marked entities.
 *
 * <p>Music plays on the {@code MUSIC} source while vanilla music is held off. When no
 * Destroyer has been nearby for a while the track fades and stops by itself.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class DestroyerFxClient {

    /**
     * Scales loops and stings alike, so a loop at full level matches a sting's loudness.
     */
    private static final float MUSIC_VOLUME = 0.85F;
    private static Loop loop;
    private static int pendingCue;
    private static int pendingIn;
    /** Ticks since a Destroyer was last seen nearby — the loop's retreat condition. */
    private static int quiet;

    private DestroyerFxClient() {}

    /** A looping track on the music source, with fade-in and fade-out. */
    static final class Loop extends AbstractTickableSoundInstance {
        final int cue;
        /**
         * Starts near silence and rises 0.025 per tick, reaching full level in about 40 ticks (two
         * seconds).
         */
        private float level = 0.02F;
        private boolean fading;
        private float fadeStep = 0.025F;

        Loop(SoundEvent event, int cue) {
            super(event, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.cue = cue;
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.volume = level * MUSIC_VOLUME;
        }

        void fade(float step) {
            fading = true;
            fadeStep = step;
        }

        @Override
        public void tick() {
            if (fading) {
                // With step 0.02 a loop at full level stops after 50 ticks; the 1F step used on
                // logout stops it on the next tick.
                level -= fadeStep;
                if (level <= 0) {
                    stop();
                    return;
                }
            } else {
                level = Math.min(1, level + 0.025F);
            }
            // The floor keeps the volume above zero while fading, so the sound engine does not
            // drop the instance before stop() runs.
            this.volume = Math.max(0.001F, level * MUSIC_VOLUME);
        }
    }

    /**
     * The Destroyer's music cues:
     * 0 silence · 1, 2, 3 loop tracks · 10, 11, 12 a sting followed by loop 1, 2 or 3 ·
     * 13 victory sting · 14 fade out.
     */
    public static void music(int cue) {
        Minecraft mc = Minecraft.getInstance();
        // Any cue, even silence, resets the retreat timer, so the music never retreats right after
        // the server sends a cue.
        quiet = 0;

        switch (cue) {
            case 0 -> {
                fadeLoop(0.02F);
                pendingCue = 0;
            }
            case 1, 2, 3 -> startLoop(cue);
            // pendingIn counts client ticks until the queued loop starts, giving the sting room to
            // play first: 150 ticks is 7.5 seconds.
            case 10 -> { fadeLoop(0.05F); sting(DestroyerRegistry.ARRIVE.get()); pendingCue = 1; pendingIn = 150; }
            case 11 -> { fadeLoop(0.06F); sting(DestroyerRegistry.WRATH.get()); pendingCue = 2; pendingIn = 70; }
            case 12 -> { fadeLoop(0.10F); sting(DestroyerRegistry.WORTHY.get()); pendingCue = 3; pendingIn = 150; }
            // The victory sting queues nothing, so no loop follows it.
            case 13 -> { fadeLoop(0.08F); pendingCue = 0; sting(DestroyerRegistry.VICTORY.get()); }
            case 14 -> { fadeLoop(0.05F); pendingCue = 0; }
            default -> {}
        }

        // Any cue other than silence stops the vanilla music track in progress.
        if (mc.player != null && cue != 0) {
            mc.getMusicManager().stopPlaying();
        }
    }

    private static void sting(SoundEvent e) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(e.getLocation(), SoundSource.MUSIC, MUSIC_VOLUME, 1F,
                        SoundInstance.createUnseededRandom(), false, 0,
                        SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    private static void startLoop(int cue) {
        pendingCue = 0;
        // Re-sending the cue of the loop already playing leaves it untouched instead of restarting
        // the track.
        if (loop != null && loop.cue == cue && !loop.isStopped() && !loop.fading) return;
        // The old loop fades out on its own while the new one fades in, so they cross-fade.
        fadeLoop(0.03F);
        var e = cue == 1 ? DestroyerRegistry.MUSIC_ONE.get()
                : cue == 2 ? DestroyerRegistry.MUSIC_TWO.get() : DestroyerRegistry.MUSIC_THREE.get();
        loop = new Loop(e, cue);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    private static void fadeLoop(float step) {
        if (loop != null) {
            loop.fade(step);
            // Once it is fading, the old instance is no longer tracked here and only stops itself;
            // a later fadeLoop cannot reach it.
            loop = null;
        }
    }

    // ── trail cells ───────────────────────────────────────────────────────
    private record Cell(BlockPos pos, long born) {}

    private static final List<Cell> CELLS = new ArrayList<>();

    /** Records trail blocks whose tops glow and fade over eight seconds. */
    public static void trail(List<BlockPos> cells) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        for (BlockPos p : cells) {
            // Capped at 1500 cells; blocks past the cap are dropped, not queued.
            if (CELLS.size() < 1500) CELLS.add(new Cell(p, now));
        }
    }

    // ── impact pillars ────────────────────────────────────────────────────
    private record Pillar(Vec3 at, long born, int ticks, float width, int style) {}

    private static final List<Pillar> PILLARS = new ArrayList<>();

    /** {@code style} 1 draws spinning rainbow ribbons, anything else a flickering lightning column. */
    public static void pillar(Vec3 at, int ticks, float width, int style) {
        ClientLevel level = Minecraft.getInstance().level;
        // At most eight pillars live at once; extra calls are ignored.
        if (level == null || PILLARS.size() >= 8) return;
        // At least one tick, so a zero or negative duration still shows the fade in and the
        // 10-tick fade out.
        PILLARS.add(new Pillar(at, level.getGameTime(), Math.max(1, ticks), width, style));
    }

    // ── Thor glow ─────────────────────────────────────────────────────────
    private static final Map<Integer, Long> THOR = new HashMap<>();

    /** Marks an entity as glowing for the given ticks; zero or less clears the mark. */
    public static void thor(int entityId, int ticks) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (ticks <= 0) {
            THOR.remove(entityId);
        } else {
            THOR.put(entityId, level.getGameTime() + ticks);
        }
    }

    /** Glow strength for an entity, fading out over its last two seconds. */
    public static float thorGlow(Entity e) {
        Long until = THOR.get(e.getId());
        if (until == null) return 0F;
        long left = until - e.level().getGameTime();
        // Full strength until 40 ticks remain, then linear: 20 ticks left gives 0.5.
        return left <= 0 ? 0F : Mth.clamp(left / 40F, 0F, 1F);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // The cheap emptiness check comes first, so nothing else is done in the common case of no
        // effects.
        if (CELLS.isEmpty() && PILLARS.isEmpty()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Nothing is drawn in a shader shadow pass, or when LateGlow is not deferring.
        if (ShaderCompat.shadowPass() || !LateGlow.deferring()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();

        // Snapshots, because the deferred drawing runs later and the tick handler may change the
        // live lists in the meantime.
        List<Cell> cells = new ArrayList<>(CELLS);
        List<Pillar> pillars = new ArrayList<>(PILLARS);
        LateGlow.defer((pose, buffers) -> {
            VertexConsumer vc = buffers.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f m = pose.last().pose();
            for (Cell c : cells) drawCell(m, vc, c, (now - c.born) + partial, cam);
            for (Pillar p : pillars) drawPillar(m, vc, p, (now - p.born) + partial, cam);
        });
    }

    /** One quad on top of the block, orange at first and deepening to red as it fades. */
    private static void drawCell(Matrix4f m, VertexConsumer vc, Cell c, float t, Vec3 cam) {
        // 160 ticks at 20 per second is eight seconds; k goes from 1 to 0 over that time.
        float k = 1F - Mth.clamp(t / 160F, 0F, 1F); // 8 s fade
        if (k <= 0F) return;
        float x0 = (float) (c.pos.getX() - cam.x), z0 = (float) (c.pos.getZ() - cam.z);
        // Raised 0.005 above the block top so the quad does not flicker against the block surface.
        float y = (float) (c.pos.getY() + 1.005 - cam.y);
        // Cells more than 96 blocks away horizontally are skipped; height is not checked.
        if (x0 * x0 + z0 * z0 > 96F * 96F) return;

        int r = 255;
        int g = (int) (50 + 150 * k * k);
        int b = (int) (15 + 55 * k * k * k);
        // Alpha stays at 190 until k drops below about 0.71, then fades linearly.
        int a = (int) (190 * Math.min(1F, k * 1.4F));
        float in = 0.02F;
        vc.addVertex(m, x0 + in, y, z0 + in).setColor(r, g, b, a);
        vc.addVertex(m, x0 + in, y, z0 + 1 - in).setColor(r, g, b, a);
        vc.addVertex(m, x0 + 1 - in, y, z0 + 1 - in).setColor(r, g, b, a);
        vc.addVertex(m, x0 + 1 - in, y, z0 + in).setColor(r, g, b, a);
    }

    private static final float[][] RAINBOW = {
            {1.0F, 0.25F, 0.30F}, {1.0F, 0.60F, 0.20F}, {1.0F, 0.95F, 0.35F},
            {0.35F, 1.0F, 0.50F}, {0.30F, 0.60F, 1.0F}, {0.70F, 0.40F, 1.0F}};

    private static void drawPillar(Matrix4f m, VertexConsumer vc, Pillar p, float t, Vec3 cam) {
        // Draws for ticks plus ten, the last ten being the fade out; in the first three ticks it
        // fades in.
        if (t > p.ticks + 10) return;
        float in = Mth.clamp(t / 3F, 0F, 1F);
        float out = 1F - Mth.clamp((t - p.ticks) / 10F, 0F, 1F);
        float k = in * out;
        Vec3 base = p.at.subtract(cam);
        Vec3 top = base.add(0, 160, 0);

        if (p.style == 1) {
            // Six rainbow ribbons spiralling around the column, plus a pale glow and a bright core.
            float spin = t * 0.15F;
            for (int i = 0; i < RAINBOW.length; i++) {
                // Spreads the ribbons evenly around the circle; 6.2831855 is two pi.
                float a = spin + i * Mth.TWO_PI / RAINBOW.length;
                Vec3 off = new Vec3(Mth.cos(a) * p.width * 0.55, 0, Mth.sin(a) * p.width * 0.55);
                float[] c = RAINBOW[i];
                RibbonDraw.ribbon(vc, m, base.add(off), top.add(off),
                        p.width * 0.32F, c[0], c[1], c[2], 0.55F * k);
            }
            RibbonDraw.ribbon(vc, m, base, top, p.width * 0.9F, 0.85F, 0.9F, 1F, 0.25F * k);
            RibbonDraw.ribbon(vc, m, base, top, p.width * 0.28F, 1F, 1F, 1F, 0.9F * k);
            return;
        }

        // Flickering blue glow, a jagged white lightning bolt up the column and a flash at its foot.
        float flick = 0.75F + 0.25F * Mth.sin(t * 2.7F) * Mth.sin(t * 1.3F + 1);
        RibbonDraw.ribbon(vc, m, base, top, p.width, 0.55F, 0.7F, 1F, 0.22F * k * flick);
        RibbonDraw.ribbon(vc, m, base, top, p.width * 0.45F, 0.75F, 0.88F, 1F, 0.5F * k * flick);
        int seg = LowPerf.on() ? 10 : 22;
        // The seed changes every two ticks, so the bolt shape jumps at that rate instead of every
        // frame.
        long seed = (long) (t * 0.5F);
        Vec3 prev = base;
        for (int i = 1; i <= seg; i++) {
            double h = 160.0 * i / seg;
            // Mixing seed and segment index gives each segment its own offset; two 10-bit fields,
            // scaled to -0.5..0.5, are the x and z jitter.
            long hs = (seed * 31 + i) * 0x9E3779B97F4A7C15L;
            double jx = ((hs >>> 11) & 0x3FF) / 1023.0 - 0.5;
            double jz = ((hs >>> 31) & 0x3FF) / 1023.0 - 0.5;
            // The last segment has no jitter, so the bolt ends on the column axis at height 160.
            double jit = i == seg ? 0 : p.width * 0.9;
            Vec3 q = base.add(jx * jit, h, jz * jit);
            RibbonDraw.ribbon(vc, m, prev, q, p.width * 0.13F, 1F, 1F, 1F, 0.95F * k);
            prev = q;
        }
        RibbonDraw.ribbon(vc, m, base.add(0, -0.2, 0), base.add(0, 1.6, 0),
                p.width * 2.2F, 0.7F, 0.85F, 1F, 0.45F * k * flick);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level, all effects and queued music are dropped; the loop fades quickly at 0.2
        // per tick.
        if (level == null) {
            CELLS.clear();
            PILLARS.clear();
            THOR.clear();
            fadeLoop(0.2F);
            pendingCue = 0;
            return;
        }
        long now = level.getGameTime();

        // Start the queued loop once its sting has had time to play.
        if (pendingCue != 0 && --pendingIn <= 0) startLoop(pendingCue);
        if (!CELLS.isEmpty()) {
            CELLS.removeIf(c -> now - c.born > 160 || now < c.born - 40); // 8 s, or the clock went backwards
            // Thin smoke rising off the fresher cells.
            if (now % 4 == 0 && !LowPerf.on()) {
                // Up to six random picks every four ticks; the same cell can come up twice, and
                // cells older than four seconds give no smoke.
                for (int i = 0; i < Math.min(6, CELLS.size()); i++) {
                    Cell c = CELLS.get(level.random.nextInt(CELLS.size()));
                    if (now - c.born < 80) {
                        level.addParticle(ParticleTypes.SMOKE,
                                c.pos.getX() + level.random.nextDouble(), c.pos.getY() + 1.05,
                                c.pos.getZ() + level.random.nextDouble(), 0, 0.02, 0);
                    }
                }
            }
        }
        // The two extra ticks over the draw window make sure the last faded frame has been drawn
        // before removal.
        PILLARS.removeIf(p -> now - p.born > p.ticks + 12 || now < p.born - 40); // or the clock went backwards
        // Sparks and pale blue dust around each glowing entity.
        if (!THOR.isEmpty()) {
            Iterator<Map.Entry<Integer, Long>> it = THOR.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                // Expired marks are removed while iterating, which is why an explicit Iterator is
                // used.
                if (e.getValue() <= now) { it.remove(); continue; }
                Entity who = level.getEntity(e.getKey());
                // Marks for entities not loaded on this client stay until they expire.
                if (who == null) continue;
                if (level.random.nextInt(LowPerf.on() ? 14 : 6) == 0) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            who.getX() + (level.random.nextDouble() - 0.5) * 0.8,
                            who.getY() + level.random.nextDouble() * 1.9,
                            who.getZ() + (level.random.nextDouble() - 0.5) * 0.8, 0, 0.02, 0);
                    if (level.random.nextInt(3) == 0) {
                        level.addParticle(new DustParticleOptions(
                                        new Vector3f(0.6F, 0.85F, 1F), 0.6F),
                                who.getX() + (level.random.nextDouble() - 0.5) * 0.6,
                                who.getY() + 0.4 + level.random.nextDouble() * 1.4,
                                who.getZ() + (level.random.nextDouble() - 0.5) * 0.6, 0, 0, 0);
                    }
                }
            }
        }
        if (loop != null || pendingCue != 0) {
            // Keep vanilla music silent while a Destroyer track is playing or queued.
            mc.getMusicManager().stopPlaying();
            // The nearness scan runs once a second, so quiet grows by 20 per pass; 200 is ten
            // seconds.
            if (mc.player == null || now % 20 != 0) return;
            // Fade out once no Destroyer has been within 160 blocks for ten seconds.
            boolean near = false;
            for (Entity e : level.entitiesForRendering()) {
                if (e instanceof DestroyerEntity
                        && e.distanceToSqr(mc.player) < 160.0 * 160.0) {
                    near = true;
                    break;
                }
            }
            quiet = near ? 0 : quiet + 20;
            // A queued loop is cancelled as well, otherwise it would start again after the fade.
            if (quiet >= 200) {
                fadeLoop(0.02F);
                pendingCue = 0;
            }
        }
    }

    /**
     * While the Destroyer's loop plays, every other music sound is cancelled. Our own
     * sounds pass — they carry the mod's namespace.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        var s = event.getSound();
        if (s == null || s.getSource() != SoundSource.MUSIC) return;
        // A stopped loop no longer blocks music, even before fadeLoop clears the field.
        if (loop == null || loop.isStopped()) return;
        // Stings and loops from this mod use the same source and must not cancel themselves.
        if ("melmelix".equals(s.getLocation().getNamespace())) return;
        event.setSound(null);
    }

    /** Clears all effects and stops the music when leaving the server. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CELLS.clear();
        PILLARS.clear();
        THOR.clear();
        if (loop != null) {
            loop.fade(1F);
            loop = null;
        }
        pendingCue = 0;
    }
}

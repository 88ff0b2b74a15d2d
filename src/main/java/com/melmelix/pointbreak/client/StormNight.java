package com.melmelix.pointbreak.client;

import com.melmelix.client.LowPerf;
import com.melmelix.pointbreak.PointbreakClientState;
import com.melmelix.pointbreak.PointbreakSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The storm's client side: it presses rain and thunder onto the client world, thickens and darkens
 * the fog over open ground, plays a looping wind, and drifts white ash around the player.
 *
 * <p>The time of day used for rendering is swung toward midnight as the storm builds; the real
 * game time is left untouched.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StormNight {

    private StormNight() {
    }

    private static final RandomSource RANDOM = RandomSource.create();

    private static float level;   // 0..1, eases in and out
    private static float omen;    // 0..1, the extra intensity when the second flag is on
    /**
     * −1 means "not yet read from the world".
     */
    private static float serverRain = -1f, serverThunder = -1f; // the world's own levels
    /**
     * −1 means nothing has been written, so the next read is taken as the world's own value.
     */
    private static float setRain = -1f, setThunder = -1f;       // what we last wrote

    private static Wind wind;

    /** The day-time to render with: pulled toward midnight by the storm level. */
    public static long dayTime(long real) {
        // ticking lets callers read the real time without the storm's shift, while code runs in a
        // tick.
        if (level <= 0.001f || ticking) return real;
        long d = Math.floorMod(real, 24000L);
        // Signed shortest distance to tick 18000 within ±12000; for example d = 6000 gives −12000
        // and d = 20000 gives −2000.
        long delta = Math.floorMod((18000L - d) + 12000L, 24000L) - 12000L;
        // Reaching full shift at level ≈ 0.87 (×1.15, clamped) means midnight arrives before the
        // storm has fully built.
        return real + (long) (delta * Mth.clamp(level * 1.15f, 0f, 1f));
    }

    public static float level() {
        return level;
    }

    /** While set, {@link #dayTime(long)} returns the real time unchanged. */
    public static boolean ticking;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // These counters tick here even with no world loaded, so they advance every client tick.
        PointbreakClientState.since++;
        if (PointbreakClientState.struggleTicks > 0) PointbreakClientState.struggleTicks--;
        if (mc.level == null || mc.player == null) {
            level = 0f;
            omen = 0f;
            return;
        }
        boolean on = PointbreakClientState.on(1);
        float want = on ? 1f : 0f;
        // Flag bit 8 only counts while the storm flag 1 is on too.
        float wantOmen = on && PointbreakClientState.on(8) ? 1f : 0f;
        level += (want - level) * (on ? 0.02f : 0.03f); // building slower than it lifts - dread, not a switch
        omen += (wantOmen - omen) * 0.02f;
        // Snaps to the end once within 0.002, so level does reach 0 exactly and weather() can hand
        // the weather back.
        if (Math.abs(level - want) < 0.002f) level = want;

        weather(mc);

        if (level > 0.01f) {
            // Starts a new loop if none exists, if it stopped itself, or if the sound engine
            // dropped it.
            if (wind == null || wind.isStopped() || !mc.getSoundManager().isActive(wind)) {
                wind = new Wind();
                mc.getSoundManager().play(wind);
            }
            grit(mc);
        }
    }

    private static void weather(Minecraft mc) {
        float rain = mc.level.getRainLevel(1f), thunder = mc.level.getThunderLevel(1f);
        // The world may already be storming - do not stomp a real storm. Follow changes others make.
        // A floor, not a target: pushing our own smoothed values back would harden a decaying wave.
        if (setRain < 0 || Math.abs(rain - setRain) > 1e-4f) serverRain = rain;
        if (setThunder < 0 || Math.abs(thunder - setThunder) > 1e-4f) serverThunder = thunder;

        if (level <= 0f) {                 // storm gone: return the weather to the world
            setThunder = -1f;
            setRain = -1f;
            return;
        }

        // Takes the max so a stronger real storm is never reduced; for example level 0.5 with
        // world rain 0.8 keeps 0.8.
        float r = Math.max(serverRain, level * 0.9f);
        float th = Math.max(serverThunder, level * (0.8f + 0.2f * omen));
        mc.level.setRainLevel(r);
        mc.level.setThunderLevel(th);
        setRain = mc.level.getRainLevel(1f); // read back: the setters clamp these to [0,1]
        setThunder = mc.level.getThunderLevel(1f);
    }

    private static void grit(Minecraft mc) {
        // In low-performance mode ash spawns on about one tick in three.
        if (LowPerf.on() && RANDOM.nextInt(3) != 0) return;
        // Truncated: under full intensity with no omen, up to 2 particles per tick, and up to 5
        // with full omen.
        int n = (int) (level * (2 + 3 * omen));
        for (int i = 0; i < n; i++) {
            double x = mc.player.getX() + RANDOM.nextGaussian() * 9,
                   y = mc.player.getY() + RANDOM.nextDouble() * 5,
                   z = mc.player.getZ() + RANDOM.nextGaussian() * 9;
            mc.level.addParticle(ParticleTypes.WHITE_ASH, x, y, z, 0.35 + 0.2 * omen, -0.02, 0.12);
        }
    }

    // --- the night ---

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (level <= 0.01f || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        // Only when the camera is not inside a fluid or powder snow.
        if (event.getType() != FogType.NONE) return;
        // Only ever pulls the far plane in, down to 150 blocks or 100 at full omen, in step with
        // level.
        float far = Mth.lerp(level, event.getFarPlaneDistance(),
            Math.min(event.getFarPlaneDistance(), 150f - 50f * omen));
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), far * 0.35f));
        // Cancelling is what makes the changed fog distances take effect.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (level <= 0.01f) return;
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        // The fog darkens toward a deep blue-grey.
        float k = level * (0.55f + 0.2f * omen);
        event.setRed(Mth.lerp(k, event.getRed(), 0.05f));
        event.setGreen(Mth.lerp(k, event.getGreen(), 0.065f));
        event.setBlue(Mth.lerp(k, event.getBlue(), 0.1f));
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        level = 0f;
        omen = 0f;
        setThunder = -1f;
        setRain = -1f;
        serverThunder = -1f;
        serverRain = -1f;
        // Shared client state is cleared on disconnect, so flags and countdowns from one server do
        // not carry over to the next.
        PointbreakClientState.reset();
    }

    /** The storm's moan. Tickable so it follows the player it wraps and quiets indoors. */
    static final class Wind extends AbstractTickableSoundInstance {
        Wind() {
            super(PointbreakSounds.STORM.get(), SoundSource.AMBIENT, RANDOM);
            this.looping = true;
            this.delay = 0;
            // Starts almost silent; tick() sets the real volume on the first update.
            this.volume = 0.01f;
            this.relative = true; // it is the world's weather; it stays with the player
            this.attenuation = Attenuation.NONE;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) {
                stop();
                return;
            }
            // Open ground hears it full; under a roof it is a memory of weather.
            float roof = mc.level.canSeeSky(mc.player.blockPosition().above()) ? 1f : 0.45f;
            volume = Math.max(0f, level * roof * (0.7f + 0.3f * omen));
            // Stopping here lets onClientTick start a fresh loop when the storm comes back.
            if (level < 0.01f) stop();
        }
    }
}

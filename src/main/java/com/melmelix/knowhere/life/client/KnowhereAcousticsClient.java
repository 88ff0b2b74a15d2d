package com.melmelix.knowhere.life.client;

import com.melmelix.client.arcade.ArcadeScreen;
import com.melmelix.client.arcade.Chiptune;
import com.melmelix.knowhere.KnowhereAcoustics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Per-sound volume factors for the arcade, casino and Jemiah soundscapes on Knowhere.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class KnowhereAcousticsClient {
    /** Lowest factor given to a sound that is already playing. */
    public static final float MUTED = 0.0001F;

    /** Ticks between safety-net re-applies of the sound setting. */
    private static final int REFRESH = 4;

    /** The radius, in blocks, within which the safety net keeps looking. */
    private static final double NEAR = 24.0;

    /** The sound just captured, awaiting its factor. Null once consumed. */
    private static SoundInstance starting;
    /** Whether the arcade screen was open on the previous tick. */
    private static boolean arcadeWas;
    /** Whether the player was near a soundscape on the previous tick. */
    private static boolean nearWas;
    /** Ticks remaining until the safety net looks again. */
    private static int refreshIn;

    private KnowhereAcousticsClient() {}

    /** Captures a newly-started sound for {@link #startFactor()} to answer. */
    public static void starting(final SoundInstance sound) {
        // Holds only one sound; a second capture before startFactor() runs replaces the first, so
        // each capture must be answered straight away.
        starting = sound;
    }

    /** The start-volume factor for the sound just captured, or 1.0 if there was none. */
    public static float startFactor() {
        final SoundInstance s = starting;
        if (s == null) return 1F;
        // Cleared before the factor is computed, so a throw or a later call cannot answer the same
        // sound twice; a second call without a new capture returns 1.0.
        starting = null;
        return factor(s, true);
    }

    /** Whether the arcade screen is open. */
    public static boolean arcadeOpen() {
        final Minecraft mc = Minecraft.getInstance();
        return mc.screen instanceof ArcadeScreen;
    }

    /**
     * The per-sound volume factor. A starting sound gets the raw factor; a playing one is never
     * taken below {@link #MUTED}.
     */
    public static float factor(final SoundInstance s, final boolean start) {
        float k;
        try {
            k = raw(s);
        } catch (final RuntimeException e) {
            // Acoustics must never throw into Minecraft's sound tick: on error, stay at vanilla.
            k = 1F;
        }
        // A starting sound may get exactly 0, while a playing one is kept at MUTED or above; for
        // example a raw 0 becomes 0.0001 once the sound is playing.
        return start ? k : Math.max(k, MUTED);
    }

    private static float raw(final SoundInstance s) {
        final Minecraft mc = Minecraft.getInstance();
        // While the arcade screen is open, everything but its chiptune and master sounds is silent.
        if (mc.screen instanceof ArcadeScreen
                && !(s instanceof Chiptune.Note)
                && s.getSource() != SoundSource.MASTER) return 0F;
        // Relative and unattenuated sounds carry no world position; leave them alone.
        if (s.isRelative()) return 1F;
        if (s.getAttenuation() == SoundInstance.Attenuation.NONE) return 1F;
        // Checked after the arcade rule, so an open arcade screen silences sounds even outside
        // Knowhere.
        if (!KnowhereMusic.inKnowhere()) return 1F;

        final double x = s.getX();
        final double y = s.getY();
        final double z = s.getZ();
        // The leak depends on where the camera is, not on the player entity, and is weighed
        // against the sound's own region.
        final Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
        // The arcade is tested first, so a sound whose position lies in both the arcade and
        // another soundscape takes the arcade leak.
        if (KnowhereAcoustics.inArcade(x, y, z))
            return (float) KnowhereAcoustics.arcadeLeak(ear.x, ear.y, ear.z);
        final boolean casino = KnowhereAcoustics.inCasino(x, y, z);
        if (!casino && !KnowhereAcoustics.inJemiah(x, y, z)) return 1F;
        return (float) (casino
                ? KnowhereAcoustics.casinoLeak(ear.x, ear.y, ear.z)
                : KnowhereAcoustics.jemiahLeak(ear.x, ear.y, ear.z));
    }

    /** Safety net: re-applies the setting on screen changes, and periodically while the player is near a soundscape. */
    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final boolean arcade = arcadeOpen();
        boolean near = false;
        if (mc.level != null && mc.player != null && KnowhereMusic.inKnowhere()) {
            final Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
            near = KnowhereAcoustics.nearAny(ear.x, ear.y, ear.z, NEAR);
        }
        // A change in either flag forces a refresh on this very tick, whatever the countdown says.
        boolean now = arcade != arcadeWas || near != nearWas;
        arcadeWas = arcade;
        nearWas = near;
        // The countdown runs only while near; after leaving, refreshIn keeps whatever value it
        // had, and the near flag flipping forces the next refresh anyway.
        if (near && --refreshIn <= 0) now = true;
        if (!now) return;
        // Any refresh, forced or periodic, restarts the countdown, so while near it re-applies at
        // most every REFRESH ticks.
        refreshIn = REFRESH;
        refresh(mc);
    }

    /** Re-applies the ambient source volume so playing sounds pick up fresh factors. */
    private static void refresh(final Minecraft mc) {
        // The stored ambient volume is written back unchanged; the call makes playing sounds
        // recompute their volume and so pick up new factors.
        mc.getSoundManager().updateSourceVolume(SoundSource.AMBIENT,
                mc.options.getSoundSourceVolume(SoundSource.AMBIENT));
    }
}

// Stand-in for the host's SoundManager: only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** Keeps what is playing and ticks the tickable sounds; no sound is heard. */
public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 1.0F, 1.0F, 1,
            Sound.Type.FILE, false, false, 16);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(
            ResourceLocation.withDefaultNamespace("intentionally_empty"), 1.0F, 1.0F, 1, Sound.Type.FILE, false, false, 16);

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private final Map<SoundSource, Float> volumes = new HashMap<>();

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        // Nothing ever adds to the registry, so this always gives null. The game looks up the
        // sound events loaded from resources.
        return registry.get(location);
    }

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        sound.resolve(this);
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void resume() {
    }

    public void updateSourceVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    /** Ticks the tickable sounds and drops the stopped and the one-shot ones. */
    public void tick() {
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) playing.remove(s);
            } else if (!s.isLooping()) {
                // A one-shot sound is dropped on the first tick after it starts. The game keeps it
                // until its audio has finished playing.
                playing.remove(s);
            }
        }
    }
}

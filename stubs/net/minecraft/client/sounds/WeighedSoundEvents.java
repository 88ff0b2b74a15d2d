// Stand-in for the host's WeighedSoundEvents: only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> sounds = new ArrayList<>();

    public void addSound(Sound sound) {
        sounds.add(sound);
    }

    public Sound getSound(RandomSource random) {
        return sounds.isEmpty() ? SoundManager.EMPTY_SOUND : sounds.get(random.nextInt(sounds.size()));
    }
}

// Stand-in for the host's EntityBoundSoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;

    public EntityBoundSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, Entity entity,
                                    long seed) {
        // The seed argument is ignored and the random is unseeded, unlike the game, which seeds
        // it. This stub also never moves with the entity or stops when the entity is removed.
        super(event, source, net.minecraft.util.RandomSource.create());
        this.volume = volume;
        this.pitch = pitch;
        this.entity = entity;
    }
}

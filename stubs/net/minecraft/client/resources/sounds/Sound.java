// Stand-in for the host's Sound: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    /**
     * Volume and pitch are fixed floats here, unlike Minecraft, where they are SampledFloat values
     * drawn from a RandomSource each time the sound is played.
     */
    private final float volume;
    private final float pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, float volume, float pitch, int weight, Type type, boolean stream,
                 boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public Type getType() {
        return type;
    }

    public boolean shouldStream() {
        return stream;
    }

    public boolean shouldPreload() {
        return preload;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}

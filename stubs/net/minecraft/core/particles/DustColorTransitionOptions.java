// Stand-in for the host's DustColorTransitionOptions: only the members this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f fromColor;
    private final Vector3f toColor;
    private final float scale;

    public DustColorTransitionOptions(Vector3f fromColor, Vector3f toColor, float scale) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        // Scale is stored unclamped here; the game clamps it to 0.01–4.
        this.scale = scale;
    }

    public Vector3f getFromColor() {
        return fromColor;
    }

    public Vector3f getToColor() {
        return toColor;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public ParticleType<DustColorTransitionOptions> getType() {
        return ParticleTypes.DUST_COLOR_TRANSITION;
    }
}

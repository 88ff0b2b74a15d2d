// Stand-in for the host's ParticleEngine: only the members this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Keeps the registered providers and the live particles, and ticks them. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/particles.png"));

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> factory) {
        // Every sprite request gives the same atlas sprite whatever the age, lifetime or random,
        // while the host's sprite set picks from the particle type's own sprites.
        providers.put(type, factory.create(new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                return atlas.getSprite(ResourceLocation.withDefaultNamespace("particle"));
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return atlas.getSprite(ResourceLocation.withDefaultNamespace("particle"));
            }
        }));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd,
                                                               double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, Minecraft.getInstance().level, x, y, z, xd, yd, zd);
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void tick() {
        particles.forEach(Particle::tick);
        particles.removeIf(p -> !p.isAlive());
    }

    /** Makes a provider from the sprites the engine hands it. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}

// Stand-in for the host's RegisterParticleProvidersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    private final Map<ParticleType<?>, SpriteParticleRegistration<?>> providers = new LinkedHashMap<>();

    public RegisterParticleProvidersEvent() {
    }

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
            SpriteParticleRegistration<T> registration) {
        // In this stub the factory is only recorded, while the real event hands it to the particle
        // engine, which makes the sprite set and builds the provider from it.
        providers.put(type, registration);
    }

    public Map<ParticleType<?>, SpriteParticleRegistration<?>> getProviders() {
        return providers;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}

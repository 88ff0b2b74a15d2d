/*
 * Registers two Earth-10005 particle types under the melmelix namespace through a deferred
 * register, which does nothing until register hands it the mod event bus.
 */
package com.melmelix.earth10005;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Earth-10005 particle types. */
public final class Earth10005Particles {
	private Earth10005Particles() {}

	public static final DeferredRegister<ParticleType<?>> PARTICLES =
			DeferredRegister.create(Registries.PARTICLE_TYPE, "melmelix");

	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DOOM_KIRBY =
			PARTICLES.register("doom_kirby", () -> new SimpleParticleType(true));

	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DOOM_PIXEL =
			PARTICLES.register("doom_pixel", () -> new SimpleParticleType(true));

	/**
	 * Call once with the mod event bus; the holders above resolve only after registration has run.
	 */
	public static void register(IEventBus modBus) {
		PARTICLES.register(modBus);
	}
}

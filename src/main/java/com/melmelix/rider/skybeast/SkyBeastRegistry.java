/*
 * Wires the skybeast content into the mod: a deferred entity register holding the fireball type, a
 * listener for the key packet and the server config file. register has to run on the mod event bus
 * before the registry and payload events fire, or none of these would attach.
 */
package com.melmelix.rider.skybeast;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the skybeast entity type, its payloads and its server config.
 */
public final class SkyBeastRegistry {
	private SkyBeastRegistry() {
	}

	/**
	 * Entries are created in the melmelix namespace.
	 */
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

	/**
	 * The hell leviathan's fire-immune fireball.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<HellFireballEntity>> FIREBALL =
			ENTITIES.register("hell_leviathan_fireball", () -> EntityType.Builder
					.<HellFireballEntity>of(HellFireballEntity::new, MobCategory.MISC)
					.sized(1.0F, 1.0F)
					.clientTrackingRange(10)
					.updateInterval(2)
					.fireImmune()
					.noSummon()
					.build("hell_leviathan_fireball"));

	public static void register(IEventBus modBus, ModContainer container) {
		ENTITIES.register(modBus);
		// The payload registration runs when the payload event fires, not at this call.
		modBus.addListener(SkyBeastNet::payloads);
		// Server configs load per world, so until then SkyBeastConfig.get returns its fallbacks.
		container.registerConfig(ModConfig.Type.SERVER, SkyBeastConfig.SPEC, "melmelix-skybeast-server.toml");
	}
}

/*
 * Collects the Destroyer's entity types and sound events in two deferred registers under the
 * "melmelix" namespace, each entry held as a lazy holder. Nothing is registered until
 * register(modBus) hands both registers to the mod bus. That call also adds the attribute listener
 * and two boss-name palettes. The attribute listener reads DESTROYER.get(), so it relies on the
 * holders already being bound.
 */
package com.melmelix.pointbreak.destroyer;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossNames;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the Destroyer boss, its prop entity, its sounds and its
 * boss-name palettes.
 */
public final class DestroyerRegistry {
	private DestroyerRegistry() {}

	/**
	 * Holds both entity types declared below; they are only created once this register is added to
	 * the mod bus.
	 */
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

	/**
	 * Every sound(...) call adds its entry here.
	 */
	public static final DeferredRegister<SoundEvent> SOUNDS =
			DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

	/** The boss. */
	public static final DeferredHolder<EntityType<?>, EntityType<DestroyerEntity>> DESTROYER =
			ENTITIES.register("destroyer", () -> EntityType.Builder.<DestroyerEntity>of(
					DestroyerEntity::new, MobCategory.MONSTER)
					.sized(2.2f, 5.3f)
					.eyeHeight(4.5f)
					.clientTrackingRange(10)
					.updateInterval(1)
					.fireImmune()
					.build("destroyer"));

	/** The props: never saved, never summoned by command. */
	public static final DeferredHolder<EntityType<?>, EntityType<DestroyerPropEntity>> PROP =
			ENTITIES.register("destroyer_prop", () -> EntityType.Builder.<DestroyerPropEntity>of(
					DestroyerPropEntity::new, MobCategory.MISC)
					.sized(1.0f, 1.0f)
					.clientTrackingRange(12)
					.updateInterval(1)
					.noSave()
					.noSummon()
					.fireImmune()
					.build("destroyer_prop"));

	/** Fight music, one track per phase. */
	public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ONE = sound("destroyer.music.one");
	public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_TWO = sound("destroyer.music.two");
	public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_THREE = sound("destroyer.music.three");

	/**
	 * One-off cues for the fight; each registry name is also the path of its sound id.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> ARRIVE = sound("destroyer.arrive");
	public static final DeferredHolder<SoundEvent, SoundEvent> WRATH = sound("destroyer.wrath");
	public static final DeferredHolder<SoundEvent, SoundEvent> WORTHY = sound("destroyer.worthy");
	public static final DeferredHolder<SoundEvent, SoundEvent> VICTORY = sound("destroyer.victory");
	public static final DeferredHolder<SoundEvent, SoundEvent> SLOWMO = sound("destroyer.slowmo");

	/**
	 * The supplier runs only when the register fires, so the event is built during registration
	 * and not when the class loads.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
		// Each sound id is namespaced through MelmeLixMod.id. A variable-range event scales
		// its audible distance with volume.
		return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
	}

	/**
	 * Meant to be called once with the mod bus, so that the holders resolve before any of them is
	 * read.
	 */
	public static void register(IEventBus modBus) {
		ENTITIES.register(modBus);
		SOUNDS.register(modBus);
		// Without an attribute supplier, the living Destroyer type cannot be spawned.
		modBus.addListener(DestroyerRegistry::attributes);

		// boss-name palettes for the two Destroyer titles
		BossNames.register("boss.melmelix.destroyer_wrath", new BossNames.Palette(0xC8B8B0, 0xFF4A1A));
		BossNames.register("boss.melmelix.destroyer_overload", new BossNames.Palette(0xFFE0C0, 0xFFFFFF));
	}

	private static void attributes(EntityAttributeCreationEvent event) {
		// The builder comes fresh from DestroyerEntity.attributes() and is built here, once, when
		// the event fires.
		event.put(DESTROYER.get(), DestroyerEntity.attributes().build());
	}
}

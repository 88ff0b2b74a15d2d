/*
 * Registers an entity type and spawn egg for each tribe, the sky manta with its egg, seven food
 * wares and the manta treat, then hooks camp population into the Realm and attaches event and
 * command listeners. Every item registered here is also appended to TAB, which fillTab later pours
 * into the main creative tab. tribe() inverts TYPES lazily with a cache. At runtime, onDeath costs
 * Mycel-Seer reputation, onLevelTick spawns mantas near players, and the melmelix peoples commands
 * report reputation and the realm pulse and find camps.
 */
package com.melmelix.quantum.realm.peoples;

import com.melmelix.quantum.realm.QuantumCamps;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.quantum.realm.creature.QuantumSpawner;
import com.melmelix.quantum.realm.fauna.RealmClock;
import com.melmelix.quantum.realm.fauna.RealmFaunaEntity;
import com.melmelix.quantum.realm.fauna.SkyMantaEntity;
import com.melmelix.registry.ModTabs;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/** Registers the tribes of the Quantum Realm, their wares, the sky manta and the related events and commands. */
public final class PeopleRegistry {
	private PeopleRegistry() {}

	/** Tribe → entity type. */
	public static final Map<Tribe, DeferredHolder<EntityType<?>, EntityType<TribefolkEntity>>> TYPES =
			new EnumMap<>(Tribe.class);
	/**
	 * Filled lazily by tribe(), including fallback entries for types that belong to no tribe, so
	 * repeat lookups skip the scan.
	 */
	private static final Map<EntityType<?>, Tribe> BY_TYPE = new ConcurrentHashMap<>();
	/**
	 * Insertion order is creative-tab order: each tribe's egg, the manta egg, the wares in
	 * registration order, then the manta treat.
	 */
	private static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

	public static DeferredHolder<EntityType<?>, EntityType<SkyMantaEntity>> SKY_MANTA;

	public static DeferredItem<Item> FACET_LOZENGE;
	public static DeferredItem<Item> WICK_OIL;
	public static DeferredItem<Item> QUANTUM_BROTH;
	public static DeferredItem<Item> DUSK_DRAUGHT;
	public static DeferredItem<Item> SPORE_POULTICE;
	public static DeferredItem<Item> GEL_FIZZ;
	public static DeferredItem<Item> QUILL_SKEWER;
	public static DeferredItem<Item> MANTA_TREAT;

	/**
	 * onLevelTick acts only when game time modulo this equals 137, so spawn attempts happen once
	 * per 400 ticks.
	 */
	public static final int MANTA_PERIOD = 400;        // 20s
	/**
	 * Any sky manta counted within this many blocks of a player blocks a new spawn for that
	 * player.
	 */
	public static final double MANTA_RANGE = 160.0;

	public static void register(IEventBus modBus) {
		for (Tribe t : Tribe.ALL) {
			// The supplier captures t and runs only when the deferred register fires, so each type
			// is sized from its tribe's width and height.
			DeferredHolder<EntityType<?>, EntityType<TribefolkEntity>> type = CreatureRegistry.ENTITIES.register(
					t.id, () -> EntityType.Builder
							.of(TribefolkEntity::new, MobCategory.MISC)
							.sized(t.width, t.height).clientTrackingRange(8).updateInterval(3).build(t.id));
			TYPES.put(t, type);
			// Tribes without an entry in PeopleData.EGG get grey and white egg colours.
			int[] egg = PeopleData.EGG.getOrDefault(t.id, new int[]{0x808080, 0xFFFFFF});
			TAB.add(CreatureRegistry.ITEMS.register(t.id + "_spawn_egg",
					() -> new DeferredSpawnEggItem(type, egg[0], egg[1], new Item.Properties())));
		}

		SKY_MANTA = CreatureRegistry.ENTITIES.register("sky_manta", () -> EntityType.Builder
				.of(SkyMantaEntity::new, MobCategory.CREATURE).sized(2.3f, 0.8f)
				.clientTrackingRange(10).updateInterval(2).build("sky_manta"));
		TAB.add(CreatureRegistry.ITEMS.register("sky_manta_spawn_egg",
				() -> new DeferredSpawnEggItem(SKY_MANTA, 0x8A3A28, 0xD8A888, new Item.Properties())));

		// Durations are in ticks, so 3600 is three minutes at 20 ticks per second; a chance of 1f
		// applies each effect on every meal.
		FACET_LOZENGE = ware("facet_lozenge", new FoodProperties.Builder()
				.nutrition(1).saturationModifier(0.2f).alwaysEdible().fast()
				.effect(new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), 1f)
				.effect(new MobEffectInstance(MobEffects.DIG_SPEED, 2400, 0), 1f).build());
		WICK_OIL = ware("wick_oil", new FoodProperties.Builder()
				.nutrition(0).saturationModifier(0f).alwaysEdible()
				.effect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600, 0), 1f)
				.effect(new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), 1f).build());
		// The bowl is handed back after eating, like vanilla stews.
		QUANTUM_BROTH = ware("quantum_broth", new FoodProperties.Builder()
				.nutrition(8).saturationModifier(0.8f).alwaysEdible()
				.effect(new MobEffectInstance(MobEffects.REGENERATION, 400, 0), 1f)
				.effect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0), 1f)
				.usingConvertsTo(Items.BOWL).build());
		DUSK_DRAUGHT = ware("dusk_draught", new FoodProperties.Builder()
				.nutrition(0).saturationModifier(0f).alwaysEdible()
				.effect(new MobEffectInstance(MobEffects.INVISIBILITY, 900, 0), 1f)
				.effect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 900, 1), 1f).build());
		SPORE_POULTICE = ware("spore_poultice", new FoodProperties.Builder()
				.nutrition(2).saturationModifier(0.3f).alwaysEdible().fast()
				.effect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1), 1f)
				.effect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 0), 1f).build());
		GEL_FIZZ = ware("gel_fizz", new FoodProperties.Builder()
				.nutrition(1).saturationModifier(0.1f).alwaysEdible()
				.effect(new MobEffectInstance(MobEffects.JUMP, 600, 1), 1f)
				.effect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600, 0), 1f).build());
		// Without alwaysEdible and effects, this one can be eaten only when hungry and only
		// restores food.
		QUILL_SKEWER = ware("quill_skewer", new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f).build());
		// Registered outside ware(), so it has no food properties and the default stack size, and
		// must be added to TAB by hand.
		MANTA_TREAT = CreatureRegistry.ITEMS.register("manta_treat", () -> new Item(new Item.Properties()));
		TAB.add(MANTA_TREAT);

		QuantumRealm.populateHooks.add(PeopleCamps::populate);

		// Attribute creation and creative tabs are mod-bus events; death, level tick and command
		// registration go on the game bus below.
		modBus.addListener(PeopleRegistry::attributes);
		modBus.addListener(PeopleRegistry::fillTab);

		NeoForge.EVENT_BUS.addListener(PeopleRegistry::onDeath);
		NeoForge.EVENT_BUS.addListener(PeopleRegistry::onLevelTick);
		NeoForge.EVENT_BUS.addListener(PeopleRegistry::commands);
	}

	/**
	 * Every ware stacks to 16 and joins the creative tab in call order.
	 */
	private static DeferredItem<Item> ware(String id, FoodProperties food) {
		DeferredItem<Item> item = CreatureRegistry.ITEMS.register(id, () -> new Item(
				new Item.Properties().food(food).stacksTo(16)));
		TAB.add(item);
		return item;
	}

	/** Cached reverse lookup from entity type to tribe; unknown types map to Facetborn. */
	public static Tribe tribe(EntityType<?> type) {
		// Calls get() on every holder, so this must run after entity registration has completed.
		Tribe t = BY_TYPE.get(type);
		if (t == null) {
			t = Tribe.FACETBORN;
			for (Map.Entry<Tribe, DeferredHolder<EntityType<?>, EntityType<TribefolkEntity>>> e : TYPES.entrySet()) {
				// Linear scan with no early exit; a type matching no tribe keeps the Facetborn
				// default, so for example the sky manta's type caches as FACETBORN.
				if (e.getValue().get() == type) t = e.getKey();
			}
			BY_TYPE.put(type, t);
		}
		return t;
	}

	// ---------------- attributes ----------------

	private static void attributes(EntityAttributeCreationEvent event) {
		// Each tribe's attributes come from its own health, damage, armor and speed fields via
		// TribefolkEntity.attributes.
		for (Tribe t : Tribe.ALL) {
			event.put(TYPES.get(t).get(), TribefolkEntity.attributes(t).build());
		}
		event.put(SKY_MANTA.get(), SkyMantaEntity.attributes().build());
	}

	private static void fillTab(BuildCreativeModeTabContentsEvent event) {
		// Tab keys are compared by reference, so only the main tab receives these items.
		if (event.getTabKey() == ModTabs.MAIN.getKey()) {
			for (DeferredItem<? extends Item> item : TAB) event.accept(item.get());
		}
	}

	// ---------------- simulation ----------------

	/** Killing non-hostile fauna in sight of a living Mycel-Seer costs reputation with the Mycel-Seers. */
	private static void onDeath(LivingDeathEvent event) {
		// Only non-hostile fauna killed directly by a player on the server side count.
		if (!(event.getEntity() instanceof RealmFaunaEntity f) || f.species().hostile()) return;
		if (!(event.getSource().getEntity() instanceof Player p) || p.level().isClientSide) return;
		// Searches 28 blocks sideways and 10 vertically around the victim; one living Mycel-Seer
		// witness is enough, and each such kill costs 2 reputation.
		boolean seen = !p.level().getEntitiesOfClass(TribefolkEntity.class,
				f.getBoundingBox().inflate(28.0, 10.0, 28.0),
				e -> e.tribe() == Tribe.MYCEL_SEER && e.isAlive()).isEmpty();
		if (seen) TribeRep.add(p, Tribe.MYCEL_SEER, -2);
	}

	/** Occasionally spawns a sky manta in the air near players in the Realm's open regions. */
	private static void onLevelTick(LevelTickEvent.Post event) {
		// For example, game time 537 gives 537 % 400 = 137 and passes, while 538 does not; the
		// doMobSpawning rule must also be on.
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !QuantumRealm.isLevel(level)
				|| level.getGameTime() % MANTA_PERIOD != 137L
				|| !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;

		for (ServerPlayer p : level.players()) {
			// Each non-spectator player rolls separately, with a one-in-five chance per attempt.
			if (p.isSpectator() || level.random.nextInt(5) != 0) continue;
			if (QuantumSpawner.count(level, SKY_MANTA.get(), p.blockPosition(), MANTA_RANGE) > 0) continue;
			// A random angle and a distance of 70 to 120 blocks; with angle 0 and distance 100 the
			// point lies 100 blocks along +x from the player.
			double a = level.random.nextDouble() * Math.PI * 2.0;
			double d = 70.0 + level.random.nextDouble() * 50.0;
			int x = (int) (p.getX() + Math.cos(a) * d);
			int z = (int) (p.getZ() + Math.sin(a) * d);
			// Chunk coordinates are block coordinates shifted right by 4, so unloaded chunks are
			// skipped; wildness is checked at height 64.
			if (!level.hasChunk(x >> 4, z >> 4) || !CreatureRegistry.wild(new BlockPos(x, 64, z))) continue;
			// Region enum names are matched as strings against the open regions where mantas may
			// appear.
			String region = QuantumRegions.at(x, z).name();
			if (!region.equals("GALE_REACH") && !region.equals("TIDAL_EXPANSE")
					&& !region.equals("FLOATING_MESAS") && !region.equals("SCARLET_WASTES")
					&& !region.equals("OSSUARY_SANDS") && !region.equals("ORB_SHOALS")
					&& !region.equals("DRIFT_ISLES") && !region.equals("QUICKSTEP_FLATS")) continue;
			int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			// Places the manta 18 blocks above the ground, or at 108 when the heightmap sits
			// within two blocks of the world floor, capped 20 below the build limit; ground 70
			// gives 88.
			int y = Math.min(level.getMaxBuildHeight() - 20,
					(ground > level.getMinBuildHeight() + 2 ? ground : 90) + 18);
			BlockPos at = new BlockPos(x, y, z);
			// Both the spawn block and the block two above it must be empty.
			if (!level.isEmptyBlock(at) || !level.isEmptyBlock(at.above(2))) continue;
			// One in four is a patrol ridden by a Duskveil.
			if (level.random.nextInt(4) == 0) {
				// The centre is lowered by the same 18 blocks used as altitude, so the patrol
				// starts exactly at the chosen point and circles within 36 blocks.
				PeopleSpawner.mantaPatrol(level, at.below(18), 36, 18, Tribe.DUSKVEIL);
			} else {
				SkyMantaEntity.spawn(level, at, level.random.nextFloat() * 360f);
			}
		}
	}

	// ---------------- commands ----------------

	private static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("melmelix")
				.then(Commands.literal("peoples")
						.then(Commands.literal("rep").executes((c) -> {
							// Throws a command failure when run by a non-player source such as the
							// console.
							ServerPlayer p = c.getSource().getPlayerOrException();
							for (Tribe t : Tribe.ALL) {
								c.getSource().sendSuccess(() -> Component.translatable("people.melmelix.rep.line",
										Component.translatable("entity.melmelix." + t.id),
										TribeRep.get(p, t),
										Component.translatable("people.melmelix.stance." + TribeRep.standing(p, t))),
										false);
							}
							return 1;
						}))
						.then(Commands.literal("pulse").executes((c) -> {
							// The percentage is the phase times 100, rounded; a phase of 0.374
							// prints 37.
							float ph = RealmClock.phase(c.getSource().getLevel());
							c.getSource().sendSuccess(() -> Component.translatable("people.melmelix.pulse",
									Component.translatable("people.melmelix.pulse." + RealmClock.name(ph)),
									Math.round(ph * 100)), false);
							return 1;
						}))
				.then(Commands.literal("camp").requires((s) -> s.hasPermission(2))
						.executes((c) -> camp(c.getSource(), null))
						.then(Commands.argument("people", StringArgumentType.word())
								.suggests((c, b) -> {
									// Only non-city tribes are suggested, but byId accepts any
									// tribe id and returns null for an unknown word, which camp
									// reports as any people.
									for (Tribe t : Tribe.ALL) if (!t.city) b.suggest(t.id);
									return b.buildFuture();
								})
								.executes((c) -> camp(c.getSource(),
										Tribe.byId(StringArgumentType.getString(c, "people"))))))));
	}

	private static int camp(CommandSourceStack src, Tribe tribe) {
		// A null tribe is reported as any people in the reply.
		QuantumCamps.Camp camp = PeopleCamps.nearest(tribe, src.getPosition().x, src.getPosition().z, 12);
		Component who = tribe == null ? Component.literal("any people")
				: Component.translatable("tribe.melmelix." + tribe.id);
		if (camp == null) {
			src.sendSuccess(() -> Component.translatable("people.melmelix.camp.none", who), false);
			// Returns 0 when nothing is found, so the command counts as producing no result.
			return 0;
		}
		Component found = Component.translatable("tribe.melmelix." + PeopleCamps.tribeOf(camp).id);
		// Horizontal distance only, truncated to whole blocks; the reported height is one above
		// the camp's y.
		int dist = (int) Math.hypot(camp.x() - src.getPosition().x, camp.z() - src.getPosition().z);
		src.sendSuccess(() -> Component.translatable("people.melmelix.camp.found",
				found, camp.x(), camp.y() + 1, camp.z(), dist), false);
		return 1;
	}
}

/*
 * Declares the trial entity types, wires their attribute sets and the trial network payloads onto
 * the mod event bus, and registers the boss-bar name palettes with BossNames. Everything happens
 * through register(modBus), which must be called once with the mod bus during mod construction.
 * After that, the registry events fill the deferred holders. Then the attribute event looks those
 * holders up through get(), so it relies on the entity types already being registered.
 */
package com.melmelix.asgard.trial;

import com.melmelix.asgard.trial.fx.ElementalCometEntity;
import com.melmelix.asgard.trial.fx.ElementalTornadoEntity;
import com.melmelix.bossfight.BossNames;
import com.melmelix.pointbreak.jotun.FrostHoundEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Entity types, attributes and boss-bar palettes of the trials. */
public final class TrialRegistry {

    private TrialRegistry() {}

    /**
     * Every holder below comes from this register under the "melmelix" namespace. A holder's get()
     * only resolves once this register has been attached to the mod bus and the entity-type
     * registry event has run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * The pegasus is a large 9 by 12.5 block mob. With updateInterval(1), its position is synced
     * every tick. noSummon keeps it out of the summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritPegasusEntity>> PEGASUS =
            ENTITIES.register("spirit_pegasus", () -> EntityType.Builder
                    .of(SpiritPegasusEntity::new, MobCategory.MISC)
                    .sized(9.0f, 12.5f)
                    .eyeHeight(11.0f)
                    .clientTrackingRange(12).updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("spirit_pegasus"));

    /**
     * Cerberus uses the same tracking, fire and summon settings as the pegasus, with a slightly
     * larger hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CerberusEntity>> CERBERUS =
            ENTITIES.register("cerberus", () -> EntityType.Builder
                    .of(CerberusEntity::new, MobCategory.MISC)
                    .sized(10.0f, 13.0f)
                    .eyeHeight(11.0f)
                    .clientTrackingRange(12).updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("cerberus"));

    /** Trial variant of the frost hound; uses FrostHoundEntity's attributes. */
    public static final DeferredHolder<EntityType<?>, EntityType<TrialFrostHoundEntity>> FROST_HOUND =
            ENTITIES.register("trial_frost_hound", () -> EntityType.Builder
                    .of(TrialFrostHoundEntity::new, MobCategory.MISC)
                    .sized(3.4f, 5.2f)
                    .eyeHeight(4.3f)
                    .clientTrackingRange(12).updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("trial_frost_hound"));

    /**
     * The spectator is player-sized and synced only every 10 ticks, so there are fewer updates for
     * an entity that moves little.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrialSpectatorEntity>> SPECTATOR =
            ENTITIES.register("trial_spectator", () -> EntityType.Builder
                    .of(TrialSpectatorEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.9f).eyeHeight(1.6f)
                    .clientTrackingRange(10).updateInterval(10)
                    .fireImmune().noSummon()
                    .build("trial_spectator"));

    /**
     * The warrior is a humanoid-sized mob synced every other tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrialWarriorEntity>> WARRIOR =
            ENTITIES.register("trial_warrior", () -> EntityType.Builder
                    .of(TrialWarriorEntity::new, MobCategory.MISC)
                    .sized(0.7f, 2.25f).eyeHeight(1.95f)
                    .clientTrackingRange(10).updateInterval(2)
                    .fireImmune().noSummon()
                    .build("trial_warrior"));

    /** Not saved with the world. */
    public static final DeferredHolder<EntityType<?>, EntityType<ElementalTornadoEntity>> TORNADO =
            ENTITIES.register("trial_tornado", () -> EntityType.Builder
                    .of(ElementalTornadoEntity::new, MobCategory.MISC)
                    .sized(3.0f, 3.0f)
                    .clientTrackingRange(16).updateInterval(2)
                    .fireImmune().noSummon().noSave()
                    .build("trial_tornado"));

    /** Not saved with the world. */
    public static final DeferredHolder<EntityType<?>, EntityType<ElementalCometEntity>> COMET =
            ENTITIES.register("trial_comet", () -> EntityType.Builder
                    .of(ElementalCometEntity::new, MobCategory.MISC)
                    .sized(2.4f, 2.4f)
                    .clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().noSave()
                    .build("trial_comet"));

    // Boss-bar name colours
    public static final BossNames.Palette P_PEGASUS =
            new BossNames.Palette(0x8CC8FF, 0xFF5A1F);
    public static final BossNames.Palette P_CERBERUS =
            new BossNames.Palette(0xB46CFF, 0xFF8C1A);
    public static final BossNames.Palette P_TRIAL =
            BossNames.Palette.of(0xE3B341);

    /**
     * Attaching ENTITIES first lets the holders bind during registry events. Both listeners take
     * events fired on the mod bus, not the game bus.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(TrialRegistry::attributes);
        modBus.addListener(TrialNetwork::register);

        // The first two keys are the translation keys of the pegasus and cerberus types registered
        // above. The third key names no entity type here.
        BossNames.register("entity.melmelix.spirit_pegasus", P_PEGASUS);
        BossNames.register("entity.melmelix.cerberus", P_CERBERUS);
        BossNames.register("boss.melmelix.trial_wave", P_TRIAL);
    }

    /**
     * Only five types get attribute sets; TORNADO and COMET get none. Any living entity type added
     * above needs its own put here too, or it cannot be created.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(PEGASUS.get(), SpiritPegasusEntity.attributes().build());
        event.put(CERBERUS.get(), CerberusEntity.attributes().build());
        event.put(WARRIOR.get(), TrialWarriorEntity.attributes().build());
        event.put(FROST_HOUND.get(), FrostHoundEntity.attributes().build());
        event.put(SPECTATOR.get(), TrialSpectatorEntity.attributes().build());
    }
}

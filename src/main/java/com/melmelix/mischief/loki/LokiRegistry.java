/*
 * Declares the deferred registers for items, entity types and sound events under the melmelix
 * namespace. It fills them with the staff item, the boss, its shot, the drop pod and seven sound
 * events, and adds a boss-name palette. register must be called with the mod event bus: it
 * attaches the three registers, listens for attribute creation to give the boss its attribute set,
 * and records the palette for three name keys.
 */
package com.melmelix.mischief.loki;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossNames;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Everything the Trickster's fight registers.
 */
public final class LokiRegistry {

    private LokiRegistry() {
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    public static final DeferredItem<Item> STAFF = ITEMS.register("trickster_staff",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * A 0.6 by 1.95 hitbox with eyes at 1.65. It is tracked by clients within 10 chunks, synced
     * every tick, and immune to fire. The attributes listener below supplies its attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LokiBossEntity>> LOKI =
            ENTITIES.register("loki_boss", () -> EntityType.Builder.of(LokiBossEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.65f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build("loki_boss"));

    /**
     * noSummon keeps this type out of the summon command, so shots come only from code.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LokiShotEntity>> SHOT =
            ENTITIES.register("loki_shot", () -> EntityType.Builder.<LokiShotEntity>of(LokiShotEntity::new, MobCategory.MISC)
                    .sized(0.35f, 0.35f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSummon()
                    .build("loki_shot"));

    /**
     * Not summonable, so pods come only from LokiPodEntity.launch, which sets the mark. Updates go
     * out every tick to clients within 12 chunks, matching the pod's per-tick position steps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LokiPodEntity>> POD =
            ENTITIES.register("loki_drop_pod", () -> EntityType.Builder.<LokiPodEntity>of(LokiPodEntity::new, MobCategory.MISC)
                    .sized(1.6f, 2.4f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .noSummon()
                    .fireImmune()
                    .build("loki_drop_pod"));

    // ---- music ----------------------------------------------------------

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ONE =
            sound("loki.music.one");

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_TWO =
            sound("loki.music.two");

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_FRENZY =
            sound("loki.music.frenzy");

    public static final DeferredHolder<SoundEvent, SoundEvent> STING =
            sound("loki.sting");

    public static final DeferredHolder<SoundEvent, SoundEvent> RISE =
            sound("loki.rise");

    public static final DeferredHolder<SoundEvent, SoundEvent> DEFEAT =
            sound("loki.defeat");

    public static final DeferredHolder<SoundEvent, SoundEvent> SLOWMO =
            sound("loki.slowmo");

    /**
     * The id is both the registry path and the sound location under MelmeLixMod.id, so the dotted
     * names above serve as both. Variable range means the audible distance follows the volume it
     * is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /** Boss bar name colours, shared by all three keys below. */
    public static final BossNames.Palette PALETTE =
            new BossNames.Palette(0x4CD964, 0xE3B341);

    /**
     * Each deferred register must be attached to the mod bus before registration runs, or its
     * holders never resolve. The three BossNames keys cover the entity's own name and two separate
     * boss bar keys, all with one palette.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        modBus.addListener(LokiRegistry::attributes);
        BossNames.register("entity.melmelix.loki_boss", PALETTE);
        BossNames.register("boss.melmelix.loki_unbound", PALETTE);
        BossNames.register("boss.melmelix.loki_mischief", PALETTE);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Runs on the mod bus when attribute creation fires, after the entity types are
        // registered, so LOKI.get() resolves here.
        event.put(LOKI.get(), LokiBossEntity.attributes().build());
    }
}

/*
 * Declares the mod's Ultron content through three deferred registers for items, entity types and
 * sound events, built as static fields when the class first loads. register() must be called with
 * the mod event bus. It hands the registers to the bus and adds two listeners: one supplies base
 * attributes for the four mob types once they exist, and one puts the three spawn eggs into the
 * main creative tab. It also pairs the Prime's entity name and four boss-name keys with one
 * two-color palette.
 */
package com.melmelix.ultron;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossNames;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers Ultron's entities, spawn eggs and sounds, and the palette used for
 * the Ultron Prime boss names.
 */
public final class UltronRegistry
{
    /**
     * Static fields initialize in source order, so each register must stay above the fields that
     * register into it. Moving one below its users would leave it null when those initializers
     * run. Entries are only queued here and become real when the bus fires registration.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * For the entity builders below, sized takes width then height in blocks, clientTrackingRange
     * is in chunks, and updateInterval is the tick gap between position updates sent to clients.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /**
     * Humanoid-sized box, 0.7 wide and 2.0 tall, with the eye height of 1.82 just below its top.
     * Like every type in this class it is fire-immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UltronBotEntity>> BOT =
            ENTITIES.register("ultron_bot", () -> EntityType.Builder
                    .of(UltronBotEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.0F).eyeHeight(1.82F).fireImmune()
                    .clientTrackingRange(10).updateInterval(2)
                    .build("ultron_bot"));

    /**
     * A wide, flat box (0.8 by 0.6) with eyes at 0.38. An updateInterval of 1 sends its position
     * every tick, against 2 for the bot and heavy.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UltronDroneEntity>> DRONE =
            ENTITIES.register("ultron_drone", () -> EntityType.Builder
                    .of(UltronDroneEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 0.6F).eyeHeight(0.38F).fireImmune()
                    .clientTrackingRange(10).updateInterval(1)
                    .build("ultron_drone"));

    /**
     * The largest box of the mobs, 1.5 wide by 3.1 tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UltronHeavyEntity>> HEAVY =
            ENTITIES.register("ultron_heavy", () -> EntityType.Builder
                    .of(UltronHeavyEntity::new, MobCategory.MONSTER)
                    .sized(1.5F, 3.1F).eyeHeight(2.55F).fireImmune()
                    .clientTrackingRange(10).updateInterval(2)
                    .build("ultron_heavy"));

    /**
     * noSummon keeps this type out of the summon command, and no spawn egg is made for it. Its
     * tracking range of 16 chunks is the widest here, so clients see it from farther away than the
     * other types' 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UltronPrimeEntity>> PRIME =
            ENTITIES.register("ultron_prime", () -> EntityType.Builder
                    .of(UltronPrimeEntity::new, MobCategory.MONSTER)
                    .sized(1.3F, 2.65F).eyeHeight(2.35F).fireImmune()
                    .clientTrackingRange(16).updateInterval(1)
                    .noSummon()
                    .build("ultron_prime"));

    /** Projectile; cannot be summoned by command. */
    public static final DeferredHolder<EntityType<?>, EntityType<UltronBolt>> BOLT =
            ENTITIES.register("ultron_bolt", () -> EntityType.Builder
                    .<UltronBolt>of(UltronBolt::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).fireImmune()
                    .clientTrackingRange(10).updateInterval(1)
                    .noSummon()
                    .build("ultron_bolt"));

    /**
     * Each egg takes the entity holder rather than the built type, so it can be created before the
     * type is resolved. The two ints are base and spot colors; all three eggs share the spot color
     * and differ only in base.
     */
    public static final DeferredItem<DeferredSpawnEggItem> BOT_EGG =
            ITEMS.register("ultron_bot_spawn_egg",
                    () -> new DeferredSpawnEggItem(BOT,
                            0x4E596F, 0xFF2416, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> DRONE_EGG =
            ITEMS.register("ultron_drone_spawn_egg",
                    () -> new DeferredSpawnEggItem(DRONE,
                            0x667489, 0xFF2416, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> HEAVY_EGG =
            ITEMS.register("ultron_heavy_spawn_egg",
                    () -> new DeferredSpawnEggItem(HEAVY,
                            0x2C3247, 0xFF2416, new Item.Properties()));

    /**
     * The registry name and the sound location both come from the same id string, so an id such as
     * "ultron.bot_step" must match the key in the sound definitions. Variable range means the
     * hearing distance follows the volume the sound is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id)
    {
        // Runs during class initialization for each sound field below, which is why SOUNDS has to
        // be declared above them.
        return SOUNDS.register(id, () -> SoundEvent
                .createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> BOT_STEP =
            sound("ultron.bot_step");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOT_SHOT =
            sound("ultron.bot_shot");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOT_CHARGE =
            sound("ultron.bot_charge");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOT_MELEE =
            sound("ultron.bot_melee");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOT_HURT =
            sound("ultron.bot_hurt");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOT_DEATH =
            sound("ultron.bot_death");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOT_VOICE =
            sound("ultron.bot_voice");

    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_HUM =
            sound("ultron.drone_hum");

    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_SHOT =
            sound("ultron.drone_shot");

    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_DIVE =
            sound("ultron.drone_dive");

    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_DEATH =
            sound("ultron.drone_death");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEAVY_STEP =
            sound("ultron.heavy_step");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEAVY_SLAM =
            sound("ultron.heavy_slam");

    /**
     * The field name and the id differ here: the registered id is "ultron.heavy_cannon_charge",
     * and that is the name sound definitions must use.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEAVY_CHARGE =
            sound("ultron.heavy_cannon_charge");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEAVY_CANNON =
            sound("ultron.heavy_cannon");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEAVY_HURT =
            sound("ultron.heavy_hurt");

    public static final DeferredHolder<SoundEvent, SoundEvent> HEAVY_DEATH =
            sound("ultron.heavy_death");

    public static final DeferredHolder<SoundEvent, SoundEvent> BLADE =
            sound("ultron.blade");

    public static final DeferredHolder<SoundEvent, SoundEvent> BLADE_SWING =
            sound("ultron.blade_swing");

    public static final DeferredHolder<SoundEvent, SoundEvent> BURST =
            sound("ultron.burst");

    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT =
            sound("ultron.flight");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBARD_MARK =
            sound("ultron.bombard_mark");

    public static final DeferredHolder<SoundEvent, SoundEvent> BOMBARD_HIT =
            sound("ultron.bombard_hit");

    public static final DeferredHolder<SoundEvent, SoundEvent> CAGE =
            sound("ultron.cage");

    public static final DeferredHolder<SoundEvent, SoundEvent> CAGE_BREAK =
            sound("ultron.cage_break");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLASH_START =
            sound("ultron.clash_start");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLASH_WIN =
            sound("ultron.clash_win");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLASH_FAIL =
            sound("ultron.clash_fail");

    public static final DeferredHolder<SoundEvent, SoundEvent> DEBRIS =
            sound("ultron.debris");

    public static final DeferredHolder<SoundEvent, SoundEvent> OVERLOAD =
            sound("ultron.overload");

    public static final DeferredHolder<SoundEvent, SoundEvent> LASER =
            sound("ultron.laser");

    public static final DeferredHolder<SoundEvent, SoundEvent> PHASE =
            sound("ultron.phase");

    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM =
            sound("ultron.alarm");

    public static final DeferredHolder<SoundEvent, SoundEvent> TRANSFER =
            sound("ultron.transfer");

    public static final DeferredHolder<SoundEvent, SoundEvent> IGNITE =
            sound("ultron.ignite");

    /**
     * Music ids carry an extra dotted segment, "ultron.music.", but they are registered the same
     * way as every other sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_FIGHT =
            sound("ultron.music.fight");

    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ASCENSION =
            sound("ultron.music.ascension");

    public static final DeferredHolder<SoundEvent, SoundEvent> PLASMA_CHARGE =
            sound("ultron.plasma_charge");

    public static final DeferredHolder<SoundEvent, SoundEvent> PLASMA_LANCE =
            sound("ultron.plasma_lance");

    public static final DeferredHolder<SoundEvent, SoundEvent> PLASMA_ORB =
            sound("ultron.plasma_orb");

    public static final DeferredHolder<SoundEvent, SoundEvent> PHASE_STRAFE =
            sound("ultron.phase_strafe");

    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_UP =
            sound("ultron.shield_up");

    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_HIT =
            sound("ultron.shield_hit");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLASH_IMPACT =
            sound("ultron.clash_impact");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLASH_SLOW =
            sound("ultron.clash_slow");

    public static final DeferredHolder<SoundEvent, SoundEvent> STRUGGLE =
            sound("ultron.struggle");

    public static final DeferredHolder<SoundEvent, SoundEvent> CORE_VENT =
            sound("ultron.core_vent");

    public static final DeferredHolder<SoundEvent, SoundEvent> AEGIS =
            sound("ultron.aegis");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLASH_LOCK =
            sound("ultron.clash_lock");

    public static final DeferredHolder<SoundEvent, SoundEvent> CLASH_SURGE =
            sound("ultron.clash_surge");

    public static final DeferredHolder<SoundEvent, SoundEvent> STEP_STEEL =
            sound("ultron.step_steel");

    /**
     * One two-color pair, handed to BossNames for each of the five keys listed in register().
     */
    public static final BossNames.Palette PALETTE =
            new BossNames.Palette(0xFF3A26, 0x8795A8);

    /**
     * Only static members; no instances.
     */
    private UltronRegistry()
    {
    }

    /**
     * Call once with the mod event bus, since registration, attribute creation and creative-tab
     * building all fire there.
     */
    public static void register(IEventBus modBus)
    {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // Each listener's event type comes from its method reference's parameter, so each fires
        // only for its own event.
        modBus.addListener(UltronRegistry::attributes);
        modBus.addListener(UltronRegistry::fillTab);

        // The entity's own translation key plus four boss-name keys, one per suffix, all receive
        // the same PALETTE.
        for (String key : new String[]{
                "entity.melmelix.ultron_prime",
                "boss.melmelix.ultron_prime.machine",
                "boss.melmelix.ultron_prime.legion",
                "boss.melmelix.ultron_prime.extinction",
                "boss.melmelix.ultron_prime.ascension"
        })
        {
            BossNames.register(key, PALETTE);
        }
    }

    /**
     * Supplies each living mob type's base attributes from its class's builder; a type left out
     * gets no default attributes. The bolt is not listed. get() is safe here because this event
     * fires after entity types are registered.
     */
    private static void attributes(EntityAttributeCreationEvent event)
    {
        event.put(BOT.get(), UltronBotEntity.attributes().build());
        event.put(DRONE.get(), UltronDroneEntity.attributes().build());
        event.put(HEAVY.get(), UltronHeavyEntity.attributes().build());
        event.put(PRIME.get(), UltronPrimeEntity.attributes().build());
    }

    /**
     * Fires once for every creative tab being built, but only the mod's main tab gets content, in
     * the order bot, drone, heavy. No egg exists for the Prime.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event)
    {
        if (event.getTabKey() == ModTabs.MAIN.getKey())
        {
            event.accept(BOT_EGG.get());
            event.accept(DRONE_EGG.get());
            event.accept(HEAVY_EGG.get());
        }
    }
}

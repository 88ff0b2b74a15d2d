/*
 * Declares the deferred entity types for casino tables (a seat, a bot and the poker table) and
 * attaches them to the mod bus. register(modBus) has to run before the registry events fire, and
 * the holders only resolve through get() after registration. All three types are noSave and
 * noSummon, so they are not written with chunks and cannot be summoned by command. Clients track
 * them within 8 chunks.
 */
package com.melmelix.knowhere.casino.table;

import com.melmelix.knowhere.casino.poker.PokerTableEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types for the casino tables: seats, bots and the poker table.
 */
public final class TableRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredHolder<EntityType<?>, EntityType<TableSeatEntity>> SEAT =
            ENTITIES.register("table_seat", () ->
                    EntityType.Builder.of(TableSeatEntity::new, MobCategory.MISC)
                            .sized(0.2f, 0.2f)
                            .noSave()
                            .noSummon()
                            .clientTrackingRange(8)
                            .build("table_seat"));

    public static final DeferredHolder<EntityType<?>, EntityType<TableBotEntity>> BOT =
            ENTITIES.register("table_bot", () ->
                    EntityType.Builder.of(TableBotEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.4f)
                            .noSave()
                            .noSummon()
                            .clientTrackingRange(8)
                            .build("table_bot"));

    /**
     * A wide, flat box over the table top, and updateInterval(5) sends its position updates every
     * 5 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PokerTableEntity>> POKER_TABLE =
            ENTITIES.register("poker_table", () ->
                    EntityType.Builder.of(PokerTableEntity::new, MobCategory.MISC).sized(3.3f, 0.35f)
                            .noSave().noSummon().clientTrackingRange(8).updateInterval(5)
                            .build("poker_table"));

    private TableRegistry() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(TableRegistry::attributes);
    }

    /**
     * The bot type must have its attribute set supplied through this event, or it cannot be
     * created as a living entity.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(BOT.get(), TableBotEntity.attributes().build());
    }
}

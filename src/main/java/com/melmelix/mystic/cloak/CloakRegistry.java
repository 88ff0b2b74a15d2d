/*
 * Registers the cloak item and the sentry entity type through deferred registers in the "melmelix"
 * namespace, and wires them onto the mod event bus. Calling register attaches both registers and
 * adds creative-tab filling, CloakNet's network setup and a server config file. It also binds the
 * cloak sentry gem ability to CloakSentry, so presses toggle the sentry and state queries read
 * whether it is detached.
 */
package com.melmelix.mystic.cloak;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Cloak registration; the detached sentry is owned directly here.
 */
public final class CloakRegistry {

    /**
     * Item register for the mod namespace; its entries resolve only after register attaches it to
     * the mod bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /**
     * One per stack, epic rarity and fire resistant; the supplier runs at registry time, so get()
     * works only after registration.
     */
    public static final DeferredItem<LevitationCloakItem> CLOAK_OF_LEVITATION =
            ITEMS.register("cloak_of_levitation", () -> new LevitationCloakItem(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .fireResistant()));

    /**
     * Entity-type register for the same namespace, attached to the bus alongside ITEMS.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** The detached cloak sentry. */
    public static final DeferredHolder<EntityType<?>, EntityType<CloakSentryEntity>> CLOAK_SENTRY =
            ENTITIES.register("cloak_sentry", () -> EntityType.Builder
                    .<CloakSentryEntity>of(CloakSentryEntity::new, MobCategory.MISC)
                    .sized(0.8F, 1.6F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("cloak_sentry"));

    /**
     * Never instantiated; the class only holds static registrations.
     */
    private CloakRegistry() {
    }

    /**
     * Both registers must be attached to the bus here, or their deferred entries never resolve.
     */
    public static void register(IEventBus modBus, ModContainer container) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(CloakRegistry::fillTab);
        modBus.addListener(CloakNet::register);
        // The server config type means these values load per world on the server side.
        container.registerConfig(ModConfig.Type.SERVER, CloakConfig.SPEC,
                "melmelix-cloak-server.toml");
        // Pressing toggles the sentry; state() reports 1 while it is detached.
        ServerAbilities.register(GemAbility.CLOAK_SENTRY, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // Passes CloakSentry.toggle's boolean straight back as the press result.
                return CloakSentry.toggle(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return CloakSentry.detached(player) ? 1 : 0;
            }
        });
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Events for every other tab are skipped, so the cloak appears only in the main tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(CLOAK_OF_LEVITATION.get());
        }
    }
}

/*
 * Declares one deferred register for entity types under the "melmelix" namespace and five holders,
 * each wrapping a builder lambda for one weapon entity. The lambdas run only once the register is
 * attached to the mod bus and the game fires entity-type registration, so the holders resolve only
 * after register(modBus) has been called. Every type is in the MISC category and marked noSummon,
 * and all but the flechette are fire immune. Four of them send position updates every tick, and
 * the 1×1 smoke cloud sends them every fifth tick.
 */
package com.melmelix.ironman.suitfx.weapons;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The entity types the suit weapons fire: blasts, flechettes, missiles, flares and smoke. */
public final class WeaponsRegistry {

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private WeaponsRegistry() {}

    /**
     * Static fields initialise in textual order, so this must stay above the holders, or their
     * ENTITIES.register calls would run against null; each name gets this namespace, so
     * "arc_blast" becomes melmelix:arc_blast.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /** A repulsor's arc blast ({@link ArcBlastEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<ArcBlastEntity>> ARC_BLAST =
            ENTITIES.register("arc_blast",
                    () -> EntityType.Builder.<ArcBlastEntity>of(ArcBlastEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(1)
                            .fireImmune().noSummon().build("arc_blast"));

    /** A wrist flechette ({@link FlechetteEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<FlechetteEntity>> FLECHETTE =
            ENTITIES.register("flechette",
                    () -> EntityType.Builder.<FlechetteEntity>of(FlechetteEntity::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f).clientTrackingRange(8).updateInterval(1)
                            .noSummon().build("flechette"));

    /** A shoulder mini Jericho ({@link MiniJerichoEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<MiniJerichoEntity>> MINI_JERICHO =
            ENTITIES.register("mini_jericho",
                    () -> EntityType.Builder.<MiniJerichoEntity>of(MiniJerichoEntity::new, MobCategory.MISC)
                            .sized(0.4f, 0.4f).clientTrackingRange(10).updateInterval(1)
                            .fireImmune().noSummon().build("mini_jericho"));

    /** A hip flare ({@link FlareEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<FlareEntity>> FLARE =
            ENTITIES.register("flare",
                    () -> EntityType.Builder.<FlareEntity>of(FlareEntity::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f).clientTrackingRange(8).updateInterval(1)
                            .fireImmune().noSummon().build("flare"));

    /** A smoke cloud ({@link SmokeCloudEntity}). */
    public static final DeferredHolder<EntityType<?>, EntityType<SmokeCloudEntity>> SMOKE_CLOUD =
            ENTITIES.register("smoke_cloud",
                    () -> EntityType.Builder.<SmokeCloudEntity>of(SmokeCloudEntity::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f).clientTrackingRange(8).updateInterval(5)
                            .fireImmune().noSummon().build("smoke_cloud"));

    /** Must be called on the mod bus during construction, before the registries freeze. */
    public static void register(IEventBus modBus) {
        // Attaching the register lets the registration event run every builder lambda above;
        // calling get() on a holder before that has happened fails.
        ENTITIES.register(modBus);
    }
}

/*
 * Registers the chapter's four entity types under the melmelix namespace through a deferred
 * register. register must be called with the mod event bus; it attaches the register and the
 * attribute listener to that bus. All four types are marked noSave, so none of them is written to
 * world saves. The attribute event gives attribute sets only to the boss and cast types; the prop,
 * a plain Entity, needs none.
 */
package com.melmelix.flashback.hellfire.ch6;

import com.melmelix.flashback.hellfire.story.StoryPerson;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Ch6Registry {

    private Ch6Registry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * clientTrackingRange is counted in chunks. updateInterval 1 sends position updates every
     * tick, which keeps scripted movement smooth on clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Ch6BossEntity>> BOSS = ENTITIES.register("hf_ch6_boss",
        () -> EntityType.Builder.of(Ch6BossEntity::new, MobCategory.MISC)
            .sized(3.2F, 5.2F)
            .clientTrackingRange(16)
            .updateInterval(1)
            .fireImmune()
            .noSave()
            .build("hf_ch6_boss"));

    /** Scene props: the helicopter and the cop car. */
    public static final DeferredHolder<EntityType<?>, EntityType<Ch6PropEntity>> PROP =
        ENTITIES.register("hf_ch6_prop",
            () -> EntityType.Builder.of(Ch6PropEntity::new, MobCategory.MISC)
                .sized(2.0F, 2.0F)
                .clientTrackingRange(20)
                .updateInterval(1)
                .fireImmune()
                .noSave()
                .build("hf_ch6_prop"));

    public static final DeferredHolder<EntityType<?>, EntityType<Ch6FxEntity>> FX =
        ENTITIES.register("hf_ch6_fx",
            () -> EntityType.Builder.of(Ch6FxEntity::new, MobCategory.MISC)
                .sized(0.5F, 0.5F)
                .clientTrackingRange(16)
                .updateInterval(1)
                .fireImmune()
                .noSave()
                .build("hf_ch6_fx"));

    /**
     * Unlike the other three types, CAST is not fire-immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CastEntity>> CAST =
        ENTITIES.register("hf_cast",
            () -> EntityType.Builder.of(CastEntity::new, MobCategory.MISC)
                .sized(0.6F, 1.8F)
                .clientTrackingRange(10)
                .updateInterval(1)
                .noSave()
                .build("hf_cast"));

    /**
     * Both calls must run on the mod bus before registration events fire. Otherwise the types and
     * their attributes are never registered.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(Ch6Registry::attributes);
    }

    /**
     * BOSS.get() and CAST.get() resolve here because entity types are registered before this event
     * is posted.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        event.put(BOSS.get(), Ch6BossEntity.attributes().build());
        event.put(CAST.get(), StoryPerson.attributes().build());
    }
}

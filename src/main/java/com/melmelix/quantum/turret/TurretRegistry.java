/*
 * Declares the turret's registry entries: a deferred entity type and three sounds under the
 * melmelix namespace, plus a key for the beam's damage type. register must be called with the mod
 * bus so the deferred registers fire. The holders here are read elsewhere: TurretDirector creates
 * turrets from CHRONO_TURRET and plays ALARM. register also binds TurretConfig.SPEC as a server
 * config file.
 */
package com.melmelix.quantum.turret;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Chronopolis turret's registrations: its entity type, sounds, damage type and server config.
 */
public final class TurretRegistry {

    private TurretRegistry() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * noSave keeps turrets out of chunk saves, and TurretDirector re-stands one per anchor every
     * 40 ticks while players are near, so none stay lost. The tracking range is counted in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChronoTurretEntity>> CHRONO_TURRET =
            ENTITIES.register("chrono_turret", () -> EntityType.Builder.of(ChronoTurretEntity::new, MobCategory.MISC)
                    .sized(5.0f, 6.4f)
                    .eyeHeight(5.0f)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .fireImmune()
                    .noSave()
                    .build("chrono_turret"));

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE = sound("chrono_turret.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIRE = sound("chrono_turret.fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM = sound("chrono_turret.alarm");

    /**
     * Each sound's registry name and its event location come from the same id; a variable-range
     * event is heard farther at higher volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id,
                () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /** The damage type of the turret's beam. */
    public static final ResourceKey<DamageType> BEAM =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("chrono_turret"));

    /** Hooks the deferred registers onto the mod bus and registers the server config. */
    public static void register(IEventBus modBus, ModContainer container) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        // Until this server config loads, TurretConfig.get returns the caller's defaults instead
        // of throwing.
        container.registerConfig(ModConfig.Type.SERVER, TurretConfig.SPEC,
                "melmelix-chrono-turrets-server.toml");
    }
}

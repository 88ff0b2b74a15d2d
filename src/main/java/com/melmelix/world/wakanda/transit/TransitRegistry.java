package com.melmelix.world.wakanda.transit;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The transit registrations: the maglev car entity and its sounds, plus the
 * {@link #client} bridge to client-only code.
 */
public final class TransitRegistry {
    private TransitRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

    /** The maglev car: 2.6 × 3.0, not summonable, fire-immune. */
    public static final DeferredHolder<EntityType<?>, EntityType<MaglevCarEntity>> MAGLEV_CAR =
        ENTITIES.register("maglev_car", () -> EntityType.Builder
            .<MaglevCarEntity>of(MaglevCarEntity::new, MobCategory.MISC)
            .sized(2.6F, 3.0F)
            .clientTrackingRange(16)
            .updateInterval(20)
            .noSummon()
            .fireImmune()
            .build("maglev_car"));

    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = sound("maglev_hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHOOSH = sound("maglev_whoosh");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHIME = sound("maglev_chime");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOORS = sound("maglev_doors");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEPART = sound("maglev_depart");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(id)));
    }

    /** Wires registries, network and server hooks onto the mod bus. */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        TransitNetwork.register(modBus);
        // Server hooks are registered here, not on the mod bus.
        TransitServer.register();
    }

    /** The client half of the transit code. */
    public interface Client {
        /** The decoded route for {@code line}, or null. */
        Route route(String line);
        /** The transit clock in ticks. */
        double clock(Level level, float partialTick);
        /** Client-side per-tick work for a car. */
        void carTick(MaglevCarEntity car);
    }

    /** The installed client bridge, or null when none is installed. */
    public static volatile Client client;

    /** A line's decoded route, or null without a client bridge. */
    static Route clientRoute(String line) {
        Client c = client;
        return c == null ? null : c.route(line);
    }

    /** The transit clock in ticks; the game time without a client bridge. */
    static double clientClock(Level level, float partialTick) {
        Client c = client;
        // Without a bridge the clock falls back to game time plus the partial tick, so timing
        // still advances on the server.
        return c == null ? level.getGameTime() + partialTick : c.clock(level, partialTick);
    }

    /** Per-tick client work for a car; no-op without a client bridge. */
    static void clientCarTick(MaglevCarEntity car) {
        Client c = client;
        if (c != null) c.carTick(car);
    }
}

package com.melmelix.space.station;

import com.melmelix.space.SpaceSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Extension points stations offer the rest of the mod. */
public final class StationHooks {
    private StationHooks() {}

    /** Fires after a station finishes building or rebuilding. */
    public static final List<BiConsumer<ServerLevel, Station>> AFTER_BUILD = new CopyOnWriteArrayList<>();

    /** Fire when an entity enters a station's hangar or leaves the station. */
    public static final List<BiConsumer<Entity, Station>> ENTERED_HANGAR = new CopyOnWriteArrayList<>();
    public static final List<BiConsumer<Entity, Station>> LEFT_STATION = new CopyOnWriteArrayList<>();

    /** Hangar-entry gate: a listener returns false to block an entity from a station's hangar. */
    public static final List<BiPredicate<Entity, Station>> MAY_ENTER_HANGAR =
            new CopyOnWriteArrayList<>();

    /** May {@code player} found a station at {@code body}? Defaults to always. */
    public static volatile BiPredicate<ServerPlayer, SpaceSystem.Body> CAN_FOUND_AT =
            (player, body) -> true;

}

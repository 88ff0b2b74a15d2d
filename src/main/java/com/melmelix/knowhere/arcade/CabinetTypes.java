/*
 * Keeps every arcade cabinet type in a map keyed by id, whose iteration follows registration
 * order. The constants at the bottom register themselves while the class initializes, so they are
 * present before any outside call to get or all returns. register rejects a repeated id, get looks
 * a type up, and all exposes the full set read-only.
 */
package com.melmelix.knowhere.arcade;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The arcade cabinet types, kept in registration order.
 */
public final class CabinetTypes {

    private CabinetTypes() {
    }

    /**
     * This field must stay above the constants: static fields initialize in text order, and
     * register would otherwise hit a null map.
     */
    private static final Map<String, CabinetType> TYPES = new LinkedHashMap<>();

    public static CabinetType register(CabinetType type) {
        // putIfAbsent returns the earlier entry for a taken id, so a duplicate throws and the
        // first type stays registered.
        if (TYPES.putIfAbsent(type.id(), type) != null) {
            throw new IllegalStateException("Duplicate arcade cabinet type " + type.id());
        }
        return type;
    }

    public static CabinetType get(String id) {
        // Returns null for an id that was never registered.
        return TYPES.get(id);
    }

    public static Collection<CabinetType> all() {
        // A read-only view over the live map, so it also shows types registered later.
        return Collections.unmodifiableCollection(TYPES.values());
    }

    public static final CabinetType BLOCKFALL = register(new CabinetType("blockfall", "blockfall", 9));
    public static final CabinetType MUNCHER_MAZE = register(new CabinetType("muncher_maze", "muncher_maze", 9));
    public static final CabinetType GOLEM_RAMPAGE = register(new CabinetType("golem_rampage", "golem_rampage", 9));
    public static final CabinetType PADDLE_BALL = register(new CabinetType("paddle_ball", "paddle_ball", 9));
    public static final CabinetType VOID_RAIDERS = register(new CabinetType("void_raiders", "void_raiders", 9));
    public static final CabinetType DOOM_QUEST = register(new CabinetType("doom_quest", "doom_quest", 10));
    public static final CabinetType BASTION_BREAKER = register(new CabinetType("bastion_breaker", "bastion_breaker", 9));
    public static final CabinetType MOB_BRAWLERS = register(new CabinetType("mob_brawlers", "mob_brawlers", 9));
    public static final CabinetType EMERALD_TRAIL = register(new CabinetType("emerald_trail", "emerald_trail", 9));
    public static final CabinetType ANGRY_CHICKENS = register(new CabinetType("angry_chickens", "angry_chickens", 9));
    public static final CabinetType VISIONQUEST = register(new CabinetType("visionquest", "visionquest", 10));

    // Machines without a game.
    public static final CabinetType NEBULA_RACER = register(new CabinetType("nebula_racer", null, 7));
    /**
     * A null game makes playable() false for these types.
     */
    public static final CabinetType ASTRO_DUEL = register(new CabinetType("astro_duel", null, 7));

    public static final CabinetType OUT_OF_ORDER = register(new CabinetType("out_of_order", null, 0));
}

package com.melmelix.space.adventure;

import com.melmelix.space.combat.Faction;
import com.melmelix.space.combat.Sectors;
import com.melmelix.space.combat.SpaceEncounters;
import com.melmelix.space.combat.SpaceLoot;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.ShipCargo;
import com.melmelix.space.ship.interior.ShipFaults;
import com.melmelix.space.ship.interior.ShipStations;
import com.melmelix.space.shipyard.ShipyardHooks;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The adventure pack's links into the space and shipyard packs: the mining hook,
 * faction loot, ambushes, scanner range, cargo and hull faults.
 */
public final class AdLinks {

    private AdLinks() {}

    private static boolean wired;

    // --------------------------------------------------------------------- wiring

    static synchronized void wire() {
        // Guards against a second call adding the mining hook and every loot entry twice;
        // synchronized so two callers cannot both pass the check.
        if (wired) return;
        wired = true;
        // The shipyard fires our mining beam.
        ShipyardHooks.MINING.add(AdMining::beam);
        // What each faction's wrecks yield.
        registerLoot();
    }

    // ----------------------------------------------------------------- hail ambush

    /**
     * Spawns a squad of the sector's faction aimed at the prey, or at its ship if it
     * is riding one. Returns whether any ship was spawned.
     */
    static boolean ambush(ServerLevel level, Vec3 at, int tier, ServerPlayer prey) {
        Faction f = Sectors.faction(at.x, at.z);
        // A mounted prey is hunted through its ship, so the squad aims at the hull rather than the
        // rider.
        Entity target = prey.getRootVehicle() instanceof SpaceshipEntity ship ? ship : prey;
        // Tier 3 gives a squad of strength 1 and tier 6 gives 4; anything at or below tier 3 is
        // held at 1 and anything above 6 at 4.
        int strength = Mth.clamp(tier - 2, 1, 4);
        return !SpaceEncounters.spawnSquad(level, at, f, strength, target, false).isEmpty();
    }

    // -------------------------------------------------------------- faction loot

    /** Resolves the item at call time; an unknown id yields an empty stack. */
    private static Supplier<ItemStack> stack(String id, int count) {
        return () -> {
            // The lookup waits until the loot is rolled, so the supplier can be built at wiring
            // time before items are registered.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            // The registry hands back air for an id it does not know, and that case becomes an
            // empty stack rather than a stack of air.
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, count);
        };
    }

    /** Faction loot, expressed against our own materials. */
    static void registerLoot() {
        // Pirates: salvage and iridium.
        SpaceLoot.register(Faction.PIRATE, stack(AdMaterials.SALVAGED_WIRING, 3),  8, 0);
        SpaceLoot.register(Faction.PIRATE, stack(AdMaterials.THRUSTER_COIL, 1),    6, 1);
        SpaceLoot.register(Faction.PIRATE, stack(AdMaterials.IRIDIUM_INGOT, 2),    4, 2);
        // Kree: composite and targeting hardware.
        SpaceLoot.register(Faction.KREE, stack(AdMaterials.KREE_COMPOSITE, 2),     8, 1);
        SpaceLoot.register(Faction.KREE, stack(AdMaterials.TARGETING_MATRIX, 1),   6, 1);
        SpaceLoot.register(Faction.KREE, stack(AdMaterials.GRAVITON_CRYSTAL, 1),   2, 3);
        // Chitauri: wiring and quantum filament.
        SpaceLoot.register(Faction.CHITAURI, stack(AdMaterials.SALVAGED_WIRING, 4), 6, 0);
        SpaceLoot.register(Faction.CHITAURI, stack(AdMaterials.QUANTUM_FILAMENT, 1), 2, 3);
    }

    // --------------------------------------------------------------- scanner range

    /**
     * How far a hull's active scanner reaches. Scales with rating, and with the
     * fitted radar.
     */
    public static double scanRange(Entity root) {
        if (root instanceof SpaceshipEntity ship) {
            // A rating 2 hull with a radar range of 300 reaches 2400 + 1400 + 600 = 4400 blocks.
            return 2400.0 + 700.0 * ship.rating() + ship.fit().radarRange() * 2.0;
        }
        // An entity that is not a ship, such as a player on foot, gets a flat 900.
        return 900.0;
    }

    // --------------------------------------------------------------- salvage stow

    /**
     * Try to stow a stack in the ship's cargo. Returns whatever did not fit, so the
     * caller can spill it rather than lose it.
     */
    public static ItemStack cargo(Entity ship, ItemStack stack) {
        // A non-ship or an empty stack passes straight back, so callers can always spill whatever
        // comes back.
        if (ship instanceof SpaceshipEntity s && !stack.isEmpty()) {
            return ShipCargo.insert(s, stack);
        }
        return stack;
    }

    /** Trips a fault in one of four bays, picked by {@code which}. */
    static void jolt(SpaceshipEntity ship, int which) {
        ShipStations.Bay[] bays = {
                ShipStations.Bay.SHIELD, ShipStations.Bay.ENGINE,
                ShipStations.Bay.REACTOR, ShipStations.Bay.WEAPONS };
        // floorMod keeps negative values in range, so -1 picks WEAPONS and 5 picks ENGINE.
        ShipFaults.trip(ship, bays[Math.floorMod(which, bays.length)]);
    }
}

/*
 * Lists the station upgrades and, for each one, its prerequisites, its material cost and the tier
 * or room number it stands for. Several queries work out their answers from each constant's
 * position in the declaration order, so the order below is part of the logic. available() checks a
 * set of owned upgrades against requires(). tierOf() reduces an owned set to a single tier number.
 * byOrdinal() turns an index back into a constant.
 */
package com.melmelix.space.station;

import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.workshop.Workshop;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.item.Items;

/**
 * A station's build upgrades: four tiers, the station computer, hangar,
 * workshop, six rooms and the shipyard.
 */
public enum Upgrade {
	/**
	 * The tier constants must stay first and the rooms must stay next to each other. Moving any
	 * constant changes what isTier(), tier(), isRoom(), roomIndex() and byOrdinal() return.
	 */
	TIER2,
	TIER3,
	TIER4,
	TIER5,
	STATION_COMPUTER,
	HANGAR,
	WORKSHOP,
	ROOM_1,
	ROOM_2,
	ROOM_3,
	ROOM_4,
	ROOM_5,
	ROOM_6,
	SHIPYARD;

	/** Base material cost. */
	public static final List<LabDesktop.Cost> BASE_COST = List.of(
			new LabDesktop.Cost(() -> Items.COBBLED_DEEPSLATE, 128),
			new LabDesktop.Cost(() -> Items.IRON_INGOT, 96),
			new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 64),
			new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 4));

	/** Translation key for this upgrade's name. */
	public String langKey() {
		// For example, ROOM_1 gives "gui.melmelix.station.upgrade.room_1". Locale.ROOT keeps the
		// lowercasing the same whatever the default locale is.
		return "gui.melmelix.station.upgrade." + name().toLowerCase(Locale.ROOT);
	}

	/**
	 * The check holds only while TIER2..TIER5 occupy ordinals 0..3.
	 */
	public boolean isTier() { return ordinal() <= TIER5.ordinal(); }
	/**
	 * The rooms occupy ordinals 7..12, so ROOM_3 (ordinal 9) gives roomIndex 9 - 7 = 2.
	 */
	public boolean isRoom() { return ordinal() >= ROOM_1.ordinal() && ordinal() <= ROOM_6.ordinal(); }
	/** ROOM_1..6 → 0..5; -1 otherwise. */
	public int roomIndex() { return isRoom() ? ordinal() - ROOM_1.ordinal() : -1; }

	/** The tier this upgrade grants (2..5), or 0 if it is not a tier. */
	public int tier() {
		// The ordinal is offset by 2, so TIER2 (ordinal 0) gives 2 and TIER5 (ordinal 3) gives 5.
		return isTier() ? ordinal() + 2 : 0;
	}

	/** Same as {@link #remote()}. */
	public boolean atLabComputer() {
		return remote();
	}

	/** True for TIER2 and STATION_COMPUTER. */
	public boolean remote() {
		// No other constant returns true here.
		return this == TIER2 || this == STATION_COMPUTER;
	}

	/**
	 * TIER2 is the only upgrade with no prerequisites, so every chain starts there. For example,
	 * SHIPYARD needs WORKSHOP, which needs HANGAR, which needs TIER2 and STATION_COMPUTER. A new
	 * EnumSet is built on each call, so callers may change the result.
	 */
	public Set<Upgrade> requires() {
		// The switch expression has no default branch. A new constant will not compile until it
		// gets a case here and in cost().
		return switch (this) {
			case TIER2 -> EnumSet.noneOf(Upgrade.class);
			case TIER3 -> EnumSet.of(TIER2);
			case TIER4 -> EnumSet.of(TIER3, STATION_COMPUTER);
			case TIER5 -> EnumSet.of(TIER4);
			case STATION_COMPUTER -> EnumSet.of(TIER2);
			case HANGAR -> EnumSet.of(TIER2, STATION_COMPUTER);
			case WORKSHOP -> EnumSet.of(HANGAR);
			case ROOM_1, ROOM_2 -> EnumSet.of(STATION_COMPUTER);
			case ROOM_3, ROOM_4 -> EnumSet.of(STATION_COMPUTER, TIER2);
			case ROOM_5, ROOM_6 -> EnumSet.of(STATION_COMPUTER, TIER3);
			case SHIPYARD -> EnumSet.of(WORKSHOP, TIER2);
		};
	}

	/** Not owned yet and every requirement is owned. */
	public boolean available(Set<Upgrade> have) {
		// For example, with have = {TIER2}, STATION_COMPUTER is available. TIER4 is not, because
		// it also needs TIER3.
		return !have.contains(this) && have.containsAll(requires());
	}

	/** The materials needed for this upgrade. */
	public List<LabDesktop.Cost> cost() {
		// Each Cost takes a supplier and a count. The item is fetched only when the supplier is
		// called, not when the list is built.
		return switch (this) {
			case TIER2 -> List.of(
					new LabDesktop.Cost(() -> Items.COBBLED_DEEPSLATE, 192),
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 128),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 96),
					new LabDesktop.Cost(() -> Items.GLASS, 16),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 16),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 8));
			case TIER3 -> List.of(
					new LabDesktop.Cost(() -> Items.COBBLED_DEEPSLATE, 256),
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 160),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 128),
					new LabDesktop.Cost(() -> Items.GLASS, 48),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 32),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 16));
			case TIER4 -> List.of(
					new LabDesktop.Cost(() -> Items.COBBLED_DEEPSLATE, 384),
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 256),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 256),
					new LabDesktop.Cost(() -> Items.GLASS, 96),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 64),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 32));
			case TIER5 -> List.of(
					new LabDesktop.Cost(() -> Items.COBBLED_DEEPSLATE, 512),
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 384),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 384),
					new LabDesktop.Cost(() -> Items.GLASS, 128),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 128),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 64),
					new LabDesktop.Cost(Workshop.ENERGY_CONVERTER::get, 8));
			case STATION_COMPUTER -> List.of(
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 48),
					new LabDesktop.Cost(() -> Items.GLASS, 24),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 32),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 24),
					new LabDesktop.Cost(() -> Items.REDSTONE, 16),
					new LabDesktop.Cost(Workshop.ENERGY_CONVERTER::get, 1));
			case HANGAR -> List.of(
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 320),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 256),
					new LabDesktop.Cost(() -> Items.COPPER_INGOT, 192),
					new LabDesktop.Cost(() -> Items.GLASS, 64),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 48),
					new LabDesktop.Cost(Workshop.ENERGY_CONVERTER::get, 4));
			case WORKSHOP -> List.of(
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 256),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 256),
					new LabDesktop.Cost(() -> Items.COPPER_INGOT, 256),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 96),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 64),
					new LabDesktop.Cost(Workshop.ENERGY_CONVERTER::get, 8));
			// All rooms cost the same.
			case ROOM_1, ROOM_2, ROOM_3, ROOM_4, ROOM_5, ROOM_6 -> List.of(
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 192),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 128),
					new LabDesktop.Cost(() -> Items.QUARTZ, 128),
					new LabDesktop.Cost(() -> Items.GLASS, 64),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 24),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 12));
			case SHIPYARD -> List.of(
					new LabDesktop.Cost(() -> Items.IRON_INGOT, 512),
					new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 384),
					new LabDesktop.Cost(() -> Items.COPPER_INGOT, 256),
					new LabDesktop.Cost(() -> Items.GLASS, 96),
					new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 128),
					new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 64),
					new LabDesktop.Cost(Workshop.ENERGY_CONVERTER::get, 12));
		};
	}

	/** The highest tier among the given upgrades, at least 1. */
	public static int tierOf(Set<Upgrade> have) {
		// Starting at 1 means an empty set, or a set with no tier upgrades, reports tier 1.
		int t = 1;
		// Non-tier upgrades return 0 from tier() and so never raise the result. For example,
		// {TIER2, TIER4, HANGAR} gives 4.
		for (Upgrade u : have) t = Math.max(t, u.tier());
		return t;
	}

	public static Upgrade byOrdinal(int i) {
		Upgrade[] all = values();
		// Only 0..13 map to a constant, one index for each of the 14 constants. Negative or larger
		// values return null instead of throwing.
		return i >= 0 && i < all.length ? all[i] : null;
	}
}

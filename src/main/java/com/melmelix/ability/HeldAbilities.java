package com.melmelix.ability;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.copter.ThanoscopterEntity;
import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.helicarrier.HubPeace;
import com.melmelix.mastery.Mastery;
import com.melmelix.quantum.belt.QuantumBar;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves which groups of selectable powers ("bars") a player is offered right now,
 * from held carriers, worn equipment and piloted vehicles.
 */
public final class HeldAbilities {

	/** Tint of the Mjolnir / Stormbreaker bars. */
	public static final int STORM_COLOR = 0x5AB4FF;

	/** The Stormbreaker's own bar. */
	private static final List<GemAbility> STORMBREAKER = List.of(
			GemAbility.STORM_BOLTS, GemAbility.THUNDER_CLEAVE, GemAbility.AXE_ORBIT, GemAbility.GOD_SLAM,
			GemAbility.STORMBREAKER_GOD, GemAbility.SUMMON_BIFROST);

	/** Granted by any Stormbreaker bar without being listed on it. */
	public static final List<GemAbility> STORMBREAKER_PASSIVES =
			List.of(GemAbility.THROW_STORMBREAKER, GemAbility.STORMBREAKER_FLIGHT, GemAbility.BRANCH_RECALL);

	public static final List<GemAbility> MJOLNIR_ARTS = List.of(
			GemAbility.UNWORTHY_PIN, GemAbility.LIGHTNING_FIST, GemAbility.LIGHTNING_STRIKE,
			GemAbility.MJOLNIR_CHARGE, GemAbility.MJOLNIR_SLAM, GemAbility.GOD_OF_THUNDER);

	/** Mjolnir's own bar, in display order. */
	public static final List<GemAbility> MJOLNIR = List.of(
			GemAbility.MJOLNIR_CHARGE, GemAbility.LIGHTNING_FIST, GemAbility.MJOLNIR_SLAM,
			GemAbility.LIGHTNING_STRIKE, GemAbility.GOD_OF_THUNDER, GemAbility.ASGARD_BIFROST);

	/** Granted by a Mjolnir bar without being listed on it. */
	public static final List<GemAbility> MJOLNIR_PASSIVES =
			List.of(GemAbility.THROW_MJOLNIR, GemAbility.MJOLNIR_FLIGHT, GemAbility.UNWORTHY_PIN);

	/** Tint of the piloted copter bar. */
	public static final int COPTER_COLOR = 0xFACC26;

	/** Tint of the eye bar. */
	public static final int EYE_COLOR = 0x2FD65A;

	/** Tint and abilities of the Mark 1 armor bar. */
	public static final int MARK1_COLOR = 0x7FD4FF;

	/** Which group a {@link Bar} is. */
	public enum Kind { STORMBREAKER, GAUNTLET, STONE, EYE, COPTER, MARK1, SUIT, SERUM, GAMMA, XGENE, QUANTUM, HULKBUSTER, RIDER, MYSTIC, PANTHER }

	public static final List<GemAbility> MARK1 = List.of(
			GemAbility.MARK1_HOVER, GemAbility.MARK1_FLAMETHROWER, GemAbility.MARK1_MISSILE,
			GemAbility.SUIT_FACEPLATE);

	/** Tint of the serum bar. */
	public static final int SERUM_COLOR = 0x2EA6D0;

	/** Tint of the gamma bar. */
	public static final int GAMMA_COLOR = 0xA6E22E;

	/** Tint and abilities of the quantum belt bar. */
	public static final int QUANTUM_COLOR = 0xD8343A;
	public static final List<GemAbility> QUANTUM = QuantumBar.ABILITIES;

	/** Tint of the rider contract bar. */
	public static final int RIDER_COLOR = 0xFF6A1A;

	/** Tint and abilities of the mystic ring bar. */
	public static final int MYSTIC_COLOR = 0xFFA526;
	public static final List<GemAbility> MYSTIC = List.of(
			GemAbility.MYSTIC_STANCE, GemAbility.SLING_DESTINATIONS, GemAbility.MYSTIC_SPELLBOOK);

	/** Tint of the panther bar. */
	public static final int PANTHER_COLOR = 0x9B5CFF;

	/**
	 * One group of selectable powers.
	 *
	 * @param kind    what family this bar belongs to
	 * @param gem     the stone this bar is, or null for non-stone bars
	 * @param source  the item the bar derives from, or {@link ItemStack}.EMPTY when there is none
	 * @param entries the abilities listed on the bar
	 */
	public record Bar(Kind kind, GemType gem, ItemStack source, List<GauntletData.Entry> entries) {}

	private HeldAbilities() {}

	/**
	 * The first held carrier (main hand before offhand), or EMPTY when none is held.
	 */
	public static ItemStack source(Player player) {
		List<ItemStack> sources = sources(player);
		return sources.isEmpty() ? ItemStack.EMPTY : sources.get(0);
	}

	/** Is this stack a carrier: a gauntlet, a Stormbreaker-type weapon, or a rod holding a stone? */
	private static boolean isSource(ItemStack stack) {
		return stack.getItem() instanceof GauntletItem
				|| stack.getItem() instanceof StormbreakerItem
				|| CosmiRodItem.stone(stack) != null;
	}

	/**
	 * Every held carrier: main hand first, then the offhand unless both hands hold the same
	 * carrier item.
	 */
	public static List<ItemStack> sources(Player player) {
		List<ItemStack> out = new java.util.ArrayList<>(2);
		net.minecraft.world.item.ItemStack main = player.getMainHandItem();
		net.minecraft.world.item.ItemStack off = player.getOffhandItem();
		if (isSource(main)) out.add(main);
		// The offhand is dropped only when it is the same carrier item as the main hand, so two
		// gauntlets yield one source while a gauntlet and a rod yield two.
		if (isSource(off) && !(isSource(main) && main.getItem() == off.getItem())) out.add(off);
		return out;
	}

	/** The offhand rod when both hands hold rods with different stones; EMPTY otherwise. */
	public static net.minecraft.world.item.ItemStack pairedRod(Player player) {
		net.minecraft.world.item.ItemStack main = player.getMainHandItem();
		net.minecraft.world.item.ItemStack off = player.getOffhandItem();
		com.melmelix.gauntlet.GemType a = com.melmelix.ronan.CosmiRodItem.stone(main);
		com.melmelix.gauntlet.GemType b = com.melmelix.ronan.CosmiRodItem.stone(off);
		return (a != null && b != null && a != b) ? off : net.minecraft.world.item.ItemStack.EMPTY;
	}

	/** Adds the unlocked abilities of {@code type} that require the {@code other} stone. */
	private static void combos(List<GauntletData.Entry> into, Player player,
							   ItemStack holder, GemType type, GemType other) {
		ItemStack gem = GauntletData.getGems(holder).get(type.ordinal());
		for (GemAbility ability : type.abilities()) {
			if (ability.requires() == other
					&& Mastery.unlocked(player, holder, type, ability)) {
				into.add(new GauntletData.Entry(type, ability, gem, type.shownColor()));
			}
		}
	}

	/**
	 * Every bar applicable right now, in display order.
	 */
	public static List<Bar> bars(Player player) {
		List<Bar> bars = new ArrayList<>();

		// A piloted copter comes first.
		ThanoscopterEntity copter =
				com.melmelix.copter.CopterAttack.piloted(player);
		// The copter bar always lists the craft and the attack toggle; missiles and the baby only
		// while attack mode is on.
		if (copter != null) {
			// The weapon entries are only offered in attack mode.
			List<GauntletData.Entry> entries = new ArrayList<>();
			entries.add(new GauntletData.Entry(null, GemAbility.THANOSCOPTER,
					net.minecraft.world.item.ItemStack.EMPTY, COPTER_COLOR));
			entries.add(new GauntletData.Entry(null, GemAbility.COPTER_ATTACK,
					net.minecraft.world.item.ItemStack.EMPTY, COPTER_COLOR));
			if (copter.attackMode()) {
				entries.add(new GauntletData.Entry(null, GemAbility.COPTER_MISSILES,
						net.minecraft.world.item.ItemStack.EMPTY, COPTER_COLOR));
				entries.add(new GauntletData.Entry(null, GemAbility.COPTER_BABY,
						net.minecraft.world.item.ItemStack.EMPTY, COPTER_COLOR));
			}
			bars.add(new Bar(Kind.COPTER, null, net.minecraft.world.item.ItemStack.EMPTY, entries));
		}

		// Each held carrier adds its own bars, main hand first.
		for (ItemStack stack : sources(player)) {
			// A plain Mjolnir offers no bar, and a weapon blocked by the core slot is skipped
			// before its type is checked.
			if (MjolnirItem.plain(stack)) continue;
			if (CoreSlot.blocksWeapon(player, stack)) continue;
			if (stack.getItem() instanceof MjolnirItem) {
				List<GauntletData.Entry> entries = new ArrayList<>();
				// Mjolnir reuses Kind.STORMBREAKER; grants tells Mjolnir and Stormbreaker apart by
				// the source item, not the kind.
				MJOLNIR.forEach(a -> entries.add(new GauntletData.Entry(null, a, stack, STORM_COLOR)));
				bars.add(new Bar(Kind.STORMBREAKER, null, stack, entries));
				continue;
			}

			if (stack.getItem() instanceof StormbreakerItem) {
				List<GauntletData.Entry> entries = new ArrayList<>();
				STORMBREAKER.forEach(a -> entries.add(new GauntletData.Entry(null, a, stack, STORM_COLOR)));
				bars.add(new Bar(Kind.STORMBREAKER, null, stack, entries));
				continue;
			}

			// A rod: its stone's abilities with the rod beam in place of the power beam; with a
			// paired rod in the offhand, both stones' combos and a second bar for the other stone.
			if (stack.getItem() instanceof com.melmelix.ronan.CosmiRodItem) {
				GemType type = com.melmelix.ronan.CosmiRodItem.stone(stack);
				List<GauntletData.Entry> entries = type == null
						? new ArrayList<>()
						: new ArrayList<>(GauntletData.abilitiesOf(stack, type, player));
				if (type != null) {
					GauntletData.Entry rod = new GauntletData.Entry(type, GemAbility.ROD_BEAM,
							com.melmelix.gauntlet.GauntletData.getGems(stack).get(type.ordinal()),
							type.shownColor());
					// The last POWER_BEAM wins; with none, the rod beam is appended at the end
					// instead of replacing anything.
					int at = -1;
					for (int i = 0; i < entries.size(); i++)
						if (entries.get(i).ability() == GemAbility.POWER_BEAM) at = i;
					if (at >= 0) entries.set(at, rod); else entries.add(rod);
				}
				net.minecraft.world.item.ItemStack pair =
						stack == player.getMainHandItem() ? pairedRod(player) : net.minecraft.world.item.ItemStack.EMPTY;
				GemType other = com.melmelix.ronan.CosmiRodItem.stone(pair);
				// Combos need both stones and distinct ones, since pairedRod returns EMPTY for
				// equal stones and stone(EMPTY) is expected to give null.
				if (type != null && other != null) {
					combos(entries, player, stack, type, other);
					// Each stone contributes its abilities that require the other, so a pair adds
					// combos from both directions onto the first bar.
					combos(entries, player, pair, other, type);
				}

				// The bar gets a copy, so the list later extended by exitPocket or the recall loop
				// is not the one abilitiesOf returned; the same holds for every new ArrayList
				// wrapped around a shared list below.
				if (!entries.isEmpty()) bars.add(new Bar(Kind.STONE, type, stack, new ArrayList<>(entries)));
				if (type != null && other != null) {
					// The paired stone's own abilities, without its beams.
					List<GauntletData.Entry> second = new ArrayList<>();
					for (GauntletData.Entry e : GauntletData.abilitiesOf(pair, other, player))
						if (e.ability() != GemAbility.POWER_BEAM
								&& e.ability() != GemAbility.ROD_BEAM) second.add(e);
					if (!second.isEmpty())
						bars.add(new Bar(Kind.STONE, other, pair, second));
				}
				continue;
			}

			// A gauntlet: its own bar first, then one bar per stone in BAR_ORDER.
			if (stack.getItem() instanceof GauntletItem) {
				int before = bars.size();
				List<GauntletData.Entry> own = GauntletData.gauntletAbilities(stack);
				if (!own.isEmpty()) bars.add(new Bar(Kind.GAUNTLET, null, stack, new ArrayList<>(own)));
				for (GemType type : GemType.BAR_ORDER) {
					List<GauntletData.Entry> entries = GauntletData.abilitiesOf(stack, type, player);
					if (entries.isEmpty()) continue;

					bars.add(new Bar(Kind.STONE, type, stack, new ArrayList<>(entries)));
				}
				// Comparing against the size before this gauntlet detects whether it added any
				// bar, so an empty gauntlet still shows one empty GAUNTLET bar.
				if (bars.size() == before) {
					// Nothing offered at all: the gauntlet still gets an empty bar.
					bars.add(new Bar(Kind.GAUNTLET, null, stack, new ArrayList<>()));
				}
				continue;
			}

		}

		List<GemAbility> eye = com.melmelix.eye.EyeAbilities.offered(player);
		if (!eye.isEmpty()) {
			ItemStack worn = com.melmelix.eye.EyeAbilities.worn(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			eye.forEach(a -> entries.add(new GauntletData.Entry(null, a, worn, EYE_COLOR)));
			bars.add(new Bar(Kind.EYE, null, worn, entries));
		}

		// The full, powered Mark 1 set.
		if (com.melmelix.ironman.suit.Mark1Armor.fullSet(player)
				&& com.melmelix.ironman.suit.Mark1Armor.powered(player)) {
			ItemStack chest = com.melmelix.ironman.suit.Mark1Armor.chest(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			boolean broken = com.melmelix.ironman.suitfx.SuitBreak.broken(player);
			// A broken suit still yields a Mark 1 bar, holding just the faceplate.
			MARK1.forEach(a -> {
				// A broken suit only offers the faceplate.
				if (!broken || a == GemAbility.SUIT_FACEPLATE)
					entries.add(new GauntletData.Entry(null, a, chest, MARK1_COLOR));
			});
			bars.add(new Bar(Kind.MARK1, null, chest, entries));
		}

		// The worn suit's abilities.
		List<GemAbility> suit = com.melmelix.ironman.suitfx.SuitFxHooks.bar(player);
		if (!suit.isEmpty()) {
			ItemStack chest = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST);
			List<GauntletData.Entry> entries = new ArrayList<>();
			suit.forEach(a -> entries.add(new GauntletData.Entry(null, a, chest, 0x62C8FF)));
			bars.add(new Bar(Kind.SUIT, null, chest, entries));
		}
		// Without a suit bar, a powered exo frame offers what it is able to do.
		if (suit.isEmpty() && com.melmelix.ironman.fab.ExoWorn.powered(player)) {
			// The frame bar's source is a fresh part stack, not the worn item.
			ItemStack frame = new ItemStack(com.melmelix.ironman.bench.BenchRegistry.part("exo_torso"));
			List<GauntletData.Entry> entries = new ArrayList<>();
			for (GemAbility a : com.melmelix.ironman.fab.ExoPowers.BAR) {
				// Every ability other than EXO_HOVER is gated by the blast check.
				boolean has = a == GemAbility.EXO_HOVER
						? com.melmelix.ironman.fab.ExoWorn.canHover(player)
						: com.melmelix.ironman.fab.ExoWorn.canBlast(player);
				if (has) entries.add(new GauntletData.Entry(null, a, frame, 0x6FD3FF));
			}
			if (!entries.isEmpty())
				bars.add(new Bar(Kind.SUIT, null, frame, entries));
		}

		// The serum in the core slot: every non-passive unlock.
		if (CoreSlot.serumWorn(player)) {
			ItemStack vial = CoreSlot.get(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			for (com.melmelix.serum.mastery.SerumUnlock u :
					com.melmelix.serum.mastery.SerumUnlock.values()) {
				// Passive unlocks are never listed; only active ones become entries.
				if (!u.passive()) entries.add(new GauntletData.Entry(null, u.ability, vial, SERUM_COLOR));
			}
			bars.add(new Bar(Kind.SERUM, null, vial, entries));
		}

		// The gamma unit in the core slot.
		if (CoreSlot.gammaWorn(player)) {
			ItemStack unit = CoreSlot.get(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			// Any nonzero phase counts as transformed.
			boolean formed = com.melmelix.gamma.GammaForm.phase(player) != 0;
			for (com.melmelix.gamma.mastery.GammaUnlock u :
					com.melmelix.gamma.mastery.GammaUnlock.values()) {
				if (u.passive()) continue;
				// Until transformed, only Transform is offered.
				if (formed || u == com.melmelix.gamma.mastery.GammaUnlock.TRANSFORM)
					entries.add(new GauntletData.Entry(null, u.ability, unit, GAMMA_COLOR));
			}
			bars.add(new Bar(Kind.GAMMA, null, unit, entries));
		}

		// A piloted Hulkbuster.
		if (com.melmelix.ironman.hulkbuster.HulkbusterPilot.piloting(player)) {
			List<GauntletData.Entry> entries = new ArrayList<>();
			com.melmelix.ironman.hulkbuster.HulkbusterAbilities.BAR.forEach(a ->
					entries.add(new GauntletData.Entry(null, a, ItemStack.EMPTY, 0xE8503A)));
			bars.add(new Bar(Kind.HULKBUSTER, null, ItemStack.EMPTY, entries));
		}

		// The worn X-Gene variant, tinted in its own color.
		com.melmelix.xgene.XGene.Variant xgene =
				com.melmelix.xgene.XGene.worn(player);
		if (xgene != null) {
			ItemStack vial = CoreSlot.get(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			for (GemAbility a : xgene.abilities())
				entries.add(new GauntletData.Entry(null, a, vial, xgene.color));
			bars.add(new Bar(Kind.XGENE, null, vial, entries));
		}

		if (QuantumBelt.worn(player)) {
			ItemStack belt = QuantumBelt.find(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			QUANTUM.forEach(a -> entries.add(new GauntletData.Entry(null, a, belt, QUANTUM_COLOR)));
			bars.add(new Bar(Kind.QUANTUM, null, belt, entries));
		}

		if (com.melmelix.rider.Rider.contractWorn(player)) {
			ItemStack contract = CoreSlot.get(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			com.melmelix.rider.RiderBar.ABILITIES.forEach(a ->
					entries.add(new GauntletData.Entry(null, a, contract, RIDER_COLOR)));
			bars.add(new Bar(Kind.RIDER, null, contract, entries));
		}

		if (com.melmelix.panther.Panther.worn(player)) {
			ItemStack herb = CoreSlot.get(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			for (com.melmelix.panther.PantherUnlock u :
					com.melmelix.panther.PantherUnlock.values()) {
				if (!u.passive())
					entries.add(new GauntletData.Entry(null, u.ability, herb, PANTHER_COLOR));
			}
			bars.add(new Bar(Kind.PANTHER, null, herb, entries));
		}

		// The mystic ring; the cloak adds its sentry.
		if (com.melmelix.mystic.Mystic.ring(player)) {
			ItemStack ring = CoreSlot.get(player);
			List<GauntletData.Entry> entries = new ArrayList<>();
			MYSTIC.forEach(a ->
					entries.add(new GauntletData.Entry(null, a, ring, MYSTIC_COLOR)));
			if (com.melmelix.mystic.Mystic.cloak(player))
				entries.add(new GauntletData.Entry(null, GemAbility.CLOAK_SENTRY, ring, MYSTIC_COLOR));
			bars.add(new Bar(Kind.MYSTIC, null, ring, entries));
		}

		// A bound pod gets its own bar holding the pod call, shown with the recall band.
		if (com.melmelix.ironman.pod.PodBond.hasBoundPod(player)) {
			ItemStack homeBand = new ItemStack(
					com.melmelix.ironman.suitfx.deploy.DeployRegistry.RECALL_BAND.get());
			List<GauntletData.Entry> entries = new ArrayList<>();
			entries.add(new GauntletData.Entry(null, GemAbility.SUIT_POD_CALL, homeBand, 0x62C8FF));
			bars.add(new Bar(Kind.SUIT, null, homeBand, entries));
		}

		// Bonded to Stormbreaker but no Stormbreaker bar present: offer its god form on a bar
		// of its own.
		if (StormLoyalty.bondId(player, Weapon.STORMBREAKER) != null) {
			boolean held = false;
			for (Bar bar : bars)
				held |= bar.kind() == Kind.STORMBREAKER && Weapon.of(bar.source()) == Weapon.STORMBREAKER;
			if (!held) {
				ItemStack axe = new ItemStack(Weapon.STORMBREAKER.item());
				List<GauntletData.Entry> entries = new ArrayList<>();
				entries.add(new GauntletData.Entry(null, GemAbility.STORMBREAKER_GOD,
						axe, STORM_COLOR));
				bars.add(new Bar(Kind.STORMBREAKER, null, axe, entries));
			}
		}

		// A weapon that is away offers its recall, on that weapon's bar if present or on a new one.
		for (Weapon weapon : Weapon.values()) {
			if (!StormLoyalty.isAway(player, weapon)) continue;
			GauntletData.Entry recall = new GauntletData.Entry(null,
					weapon == Weapon.MJOLNIR ? GemAbility.RECALL_MJOLNIR : GemAbility.RECALL_STORMBREAKER,
					ItemStack.EMPTY, STORM_COLOR);
			Bar own = null;
			// Only bars with a non-empty source can match, so the copter and Hulkbuster bars are
			// never reused for a recall.
			for (Bar bar : bars)
				if (bar.kind() == Kind.STORMBREAKER && !bar.source().isEmpty()
						&& Weapon.of(bar.source()) == weapon) { own = bar; break; }
			if (own == null) {
				// A fresh bar holds a new default weapon stack; entries is a mutable list because
				// recall and Axe Orbit are appended after creation.
				own = new Bar(Kind.STORMBREAKER, null, new ItemStack(weapon.item()), new ArrayList<>());
				bars.add(own);
			}
			// Mutates a bar already in the list; this relies on every STORMBREAKER bar having been
			// built with a mutable entries list.
			own.entries().add(recall);
			// An orbiting Stormbreaker also offers Axe Orbit.
			if (weapon == Weapon.STORMBREAKER
					&& com.melmelix.storm.ThrownStormbreaker.orbiting(player) != null)
				own.entries().add(new GauntletData.Entry(null,
						com.melmelix.gauntlet.GemAbility.AXE_ORBIT,
						net.minecraft.world.item.ItemStack.EMPTY, STORM_COLOR));
		}

		// Runs last so any bar added above can already supply Pocket Dimension and stop the
		// injection.
		exitPocket(player, bars);

		return bars;
	}

	/** Inside a pocket dimension, makes sure Pocket Dimension is offered so the player can leave:
	 *  if no bar lists it yet, every stone and gauntlet bar gets it. */
	private static void exitPocket(Player player, List<Bar> bars) {
		if (!com.melmelix.ability.stone.space.PocketDimension.isPocket(player.level())) return;
		for (Bar bar : bars)
			for (GauntletData.Entry e : bar.entries())
				if (e.ability() == GemAbility.POCKET_DIMENSION) return;
		// When no stone or gauntlet bar exists, nothing is added and the player is offered no
		// exit.
		for (Bar bar : bars) {
			if (bar.kind() != Kind.STONE && bar.kind() != Kind.GAUNTLET) continue;
			bar.entries().add(new GauntletData.Entry(GemType.SPACE, GemAbility.POCKET_DIMENSION,
					bar.source(), GemType.SPACE.shownColor()));
		}
	}

	/** The bar at index {@code bar}, wrapping around the available bars. Null only when there
	 *  are no bars. */
	public static Bar bar(Player player, int bar) {
		// Bars are rebuilt on every call, so an index stays stable only while the player's
		// equipment and state do not change.
		List<Bar> bars = bars(player);
		if (bars.isEmpty()) return null;

		// floorMod keeps negative indexes in range: with 3 bars, -1 selects index 2 and 4 selects
		// index 1.
		return bars.get(Math.floorMod(bar, bars.size()));
	}

	/** The entries of one bar, or an empty list when there are no bars. */
	public static List<GauntletData.Entry> list(Player player, int bar) {
		Bar b = bar(player, bar);

		// The returned list is the bar's own entries, not a copy.
		return b == null ? List.of() : b.entries();
	}

	/** Every entry of every bar in one flat list. */
	public static List<GauntletData.Entry> list(Player player) {
		List<GauntletData.Entry> out = new java.util.ArrayList<>();
		for (Bar bar : bars(player))
			out.addAll(bar.entries());
		return out;
	}

	/** True if {@code ability} is currently offered on a bar whose gates allow it. */
	public static boolean grants(Player player, GemAbility ability) {
		// An exempt ability ignores the wield check on every bar, but all other gates still apply.
		boolean exempt = com.melmelix.worthy.WeaponLock.exempt(ability);

		// Gates only skip a bar; another bar that lists the same ability can still grant it, and
		// the first passing match returns.
		for (Bar bar : bars(player)) {
			// Skip bars whose source cannot be wielded, or whose gates refuse this ability.
			if (!exempt && !com.melmelix.worthy.WeaponLock.canWield(player, bar.source()))
				continue;
			if (com.melmelix.earth10005.StoneSilence.mutes(player, bar))
				continue;
			if (com.melmelix.power.suppress.PowerSuppression.blocks(player, bar, ability))
				continue;
			if (bar.kind() == Kind.SUIT && com.melmelix.ironman.suitfx.SuitFxHooks.isOffline(player))
				continue;
			if (bar.kind() == Kind.SERUM
					&& com.melmelix.serum.mastery.SerumMastery.locks(player, ability)) continue;
			if (bar.kind() == Kind.GAMMA
					&& com.melmelix.gamma.mastery.GammaMastery.locks(player, ability)) continue;
			if (bar.kind() == Kind.PANTHER
					&& com.melmelix.panther.PantherMastery.locks(player, ability)) continue;
			// Without the suit on, the quantum bar only grants the suit itself.
			if (bar.kind() == Kind.QUANTUM && ability != GemAbility.QUANTUM_SUIT
					&& !QuantumBelt.suited(player)) continue;
			if (bar.kind() == Kind.QUANTUM
					&& com.melmelix.quantum.belt.QuantumBar.locked(player, ability)) continue;
			if (bar.kind() == Kind.RIDER
					&& com.melmelix.rider.RiderBar.refuses(player, ability)) continue;
			if (bar.kind() == Kind.STORMBREAKER) {
				// For a Mjolnir source this passes the Mjolnir weapon, so each weapon's own
				// mastery locks apply.
				if (com.melmelix.storm.mastery.WeaponMastery.locks(
						player, Weapon.of(bar.source()), ability))
					continue;
			}
			if (FlashbackPowers.forbids(player, ability) || HubPeace.mutes(player, ability))
				continue;
			for (GauntletData.Entry entry : bar.entries())
				if (entry.ability() == ability)
					return true;
			// Mjolnir bars also grant the Mjolnir passives.
			if (bar.kind() == Kind.STORMBREAKER && MJOLNIR_PASSIVES.contains(ability)
					&& bar.source().getItem() instanceof MjolnirItem)
				return true;
			// Every other Stormbreaker-kind bar grants the Stormbreaker passives.
			if (bar.kind() == Kind.STORMBREAKER && STORMBREAKER_PASSIVES.contains(ability)
					&& !(bar.source().getItem() instanceof MjolnirItem))
				return true;
		}
		return false;
	}
}

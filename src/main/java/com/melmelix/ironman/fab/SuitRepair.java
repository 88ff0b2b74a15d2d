package com.melmelix.ironman.fab;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.suitfx.SuitBreak;
import com.melmelix.ironman.workshop.AdvancedArcReactorItem;
import com.melmelix.ironman.workshop.ArcReactorItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Repairs worn suits on racks near the Research Computer, and worn arc reactors the player
 * carries. A suit repair bills {@link #SUIT_SHARE} of the design's bill scaled by its wear
 * (a flat tier-scaled bill when no design is found); a reactor repair costs up to
 * {@link #REACTOR_PALLADIUM} palladium pieces by how worn it is. In creative both are free.
 */
public final class SuitRepair {

	/** Share of the assembly bill charged for a fully worn suit. */
	public static final double SUIT_SHARE = 0.25;

	/** Palladium pieces charged for a fully worn reactor. */
	public static final int REACTOR_PALLADIUM = 4;

	/** The item the reactor repair costs. */
	public static final String PALLADIUM = "melmelix:palladium_piece";

	private SuitRepair() {}

	/** One racked suit with work for the computer operator. @param wear percent worn, 0..100. */
	public record Entry(
			BlockPos gantry,
			int slot,
			UUID design,
			String name,
			int mark,
			int wear,
			boolean broken,
			List<ItemCost> cost,
			List<SuitRefit.Option> refits) {

		/** A broken part, present wear, or a repair bill. */
		public boolean needsRepair() {
			// A suit with no wear and no broken part can still list here when it only has refit
			// options, so this tells the two apart.
			return broken || wear > 0 || !cost.isEmpty();
		}

		static void write(FriendlyByteBuf buf, Entry e) {
			buf.writeBlockPos(e.gantry);
			buf.writeVarInt(e.slot);
			buf.writeUUID(e.design);
			buf.writeUtf(e.name, 256);
			buf.writeVarInt(e.mark);
			buf.writeVarInt(e.wear);
			buf.writeBoolean(e.broken);
			buf.writeVarInt(e.cost.size());
			for (ItemCost c : e.cost) {
				buf.writeUtf(c.itemId(), 256);
				buf.writeVarInt(c.count());
			}
			buf.writeVarInt(e.refits.size());
			for (SuitRefit.Option o : e.refits) SuitRefit.Option.write(buf, o);
		}

		static Entry read(FriendlyByteBuf buf) {
			BlockPos gantry = buf.readBlockPos();
			int slot = buf.readVarInt();
			UUID design = buf.readUUID();
			String name = buf.readUtf(256);
			int mark = buf.readVarInt();
			int wear = buf.readVarInt();
			boolean broken = buf.readBoolean();
			// The cost list's initial capacity is capped at 64 so a bad count cannot force a large
			// allocation, yet every cost the writer sent is read, keeping the stream aligned;
			// refits are capped at MAX_OPTIONS, the most the writer offers.
			int n = buf.readVarInt();
			List<ItemCost> cost = new ArrayList<>(Math.min(n, 64));
			for (int i = 0; i < n; i++)
				cost.add(new ItemCost(buf.readUtf(256), buf.readVarInt()));
			int r = Math.min(buf.readVarInt(), SuitRefit.MAX_OPTIONS);
			List<SuitRefit.Option> refits = new ArrayList<>(r);
			for (int i = 0; i < r; i++) refits.add(SuitRefit.Option.read(buf));
			return new Entry(gantry, slot, design, name, mark, wear, broken, cost, refits);
		}
	}

	private static final Map<UUID, Object[]> BILLS =
		new ConcurrentHashMap<>();

	/** Caches a design's bill for as long as the same design object is looked up. */
	private static List<ItemCost> bill(SuitDesignData design) {
		Object[] hit = BILLS.get(design.id());
		// Hits only when the cached design is the same object, so a reloaded design is re-priced.
		if (hit != null && hit[0] == design) return (List<ItemCost>) hit[1];
		List<ItemCost> bill = design.costs().bill();
		// Past 512 entries the cache is cleared wholesale to bound memory.
		if (BILLS.size() > 512) BILLS.clear();
		BILLS.put(design.id(), new Object[] {design, bill});
		return bill;
	}

	/** Repair bill for a racked suit; empty when it has no wear and no broken part. */
	public static List<ItemCost> cost(MinecraftServer server, List<ItemStack> suit) {
		double wear = SuitBreak.wear(suit);
		// A suit with neither wear nor a broken part costs nothing, even if its design could not
		// be found.
		if (wear <= 0 && !SuitBreak.anyBroken(suit)) return List.of();
		CustomSuitData data = suit.size() < 4 ? null : CustomSuitItem.data(suit.get(1));
		SuitDesignData design = data == null ? null : SuitDesigns.find(server, data.designId());
		// Only built-in marks of 2 and up fall back to a default design; others use the flat bill.
		if (design == null && data != null && data.builtinMark() >= 2) {
			design = DefaultDesigns.of(data.builtinMark());
		}
		List<ItemCost> bill;
		if (design != null) {
			bill = bill(design);
		} else {
			// No design to price from: bill a flat rate scaled by the suit's tier.
			int t = data == null ? 1 : Math.max(1, (int) Math.round(data.tier()));
			bill = List.of(
				ItemCost.of("minecraft:iron_ingot", 32 * t),
				ItemCost.of("melmelix:titanium_ingot", 16 * t),
				ItemCost.of("melmelix:electronic_chip", 4 * t),
				ItemCost.of("melmelix:copper_wiring", 4 * t));
		}
		List<ItemCost> out = new ArrayList<>();
		// Wear is floored at 0.05, so a broken but unworn suit still bills 5% of the quarter
		// share; e.g. 32 iron at 0.5 wear bills 32 * 0.25 * 0.5 = 4.
		for (ItemCost c : ItemCost.scaled(bill, SUIT_SHARE * Math.max(0.05, wear))) {
			// Scaling can round small counts to zero, and those are dropped from the bill.
			if (c.count() > 0) out.add(c);
		}
		return out;
	}

	/** Racked suits within reach that are worn or have refit options. */
	public static List<Entry> entries(ServerPlayer player, BlockPos computer) {
		List<Entry> out = new ArrayList<>();
		ServerLevel level = player.serverLevel();
		// Gantries within 12 blocks of the computer; repair and refit recheck the same 144 squared
		// distance.
		for (SuitAssemblyGantryBlockEntity g : FabGantries.all(level, computer, 12.0)) {
			// Gantries mid-build are skipped, as repair and refit would refuse them anyway.
			if (g.build() != null) continue;
			List<List<ItemStack>> suits = g.suits();
			for (int i = 0; i < suits.size(); i++) {
				List<ItemStack> suit = suits.get(i);
				CustomSuitData data = suit.size() < 4 ? null : CustomSuitItem.data(suit.get(1));
				if (data == null) continue;
				boolean worn = SuitBreak.worn(suit);
				// A suit with refit options shows with or without wear.
				List<SuitRefit.Option> refits = SuitRefit.options(player, data);
				if (!worn && refits.isEmpty()) continue;
				out.add(new Entry(
					g.getBlockPos(),
					i,
					data.designId(),
					data.name(),
					data.builtinMark(),
					// Worn suits show at least 1%.
					worn ? Math.max(1, (int) Math.round(SuitBreak.wear(suit) * 100)) : 0,
					SuitBreak.anyBroken(suit),
					worn ? cost(player.server, suit) : List.of(),
					refits));
			}
		}
		return out;
	}

	static boolean atComputer(ServerPlayer player, BlockPos computer) {
		ServerLevel level = player.serverLevel();
		// 64 is 8 squared: the player must stand within 8 blocks of a powered, loaded, real
		// computer and not be a spectator.
		return !player.isSpectator()
			&& level.isLoaded(computer)
			&& player.distanceToSqr(computer.getCenter()) <= 64.0
			&& LabComputers.powered(level, computer)
			&& !Mirage.isMirageBlock(level, computer);
	}

	/** Pay the bill and repair every piece of one racked suit. */
	static void repair(ServerPlayer player, BlockPos computer, BlockPos gantryPos, int slot) {
		ServerLevel level = player.serverLevel();
		if (!atComputer(player, computer) || !level.isLoaded(gantryPos)) return;
		if (computer.distSqr(gantryPos) > 144.0) return;
		if (!(level.getBlockEntity(gantryPos) instanceof SuitAssemblyGantryBlockEntity gantry)
				|| Mirage.isMirageBlock(level, gantryPos)) return;
		if (gantry.build() != null) {
			FabGantry.say(player, "message.melmelix.fab.rack_busy", ChatFormatting.YELLOW);
			return;
		}

		// Re-read the rack; the menu's snapshot may be stale.
		List<List<ItemStack>> suits = gantry.suits();
		List<ItemStack> suit = slot >= 0 && slot < suits.size() ? suits.get(slot) : null;
		// The repair refuses a suit that is no longer worn, even one with a broken part, since
		// worn is re-checked here.
		if (suit == null || !SuitBreak.worn(suit)) {
			FabGantry.say(player, "message.melmelix.fab.rack_gone", ChatFormatting.RED);
			return;
		}
		List<ItemCost> cost = cost(player.server, suit);

		boolean free = player.getAbilities().instabuild;
		if (!free && !FabCosts.canPay(player.getInventory(), cost)) {
			FabGantry.say(player, "message.melmelix.fab.missing", ChatFormatting.RED);
			return;
		}

		// Take the bill, then mend.
		if (!free) {
			FabCosts.pay(player.getInventory(), cost);
			player.containerMenu.broadcastChanges();
		}
		// Each piece is mended and then the suit's state as a whole, before the gantry is told to
		// save and sync.
		for (ItemStack s : suit) SuitBreak.repair(s);
		SuitState.mendAll(suit);
		gantry.suitsChanged();

		BlockPos pos = gantry.getBlockPos();
		level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6F, 1.2F);
		level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.5F, 1.6F);
		player.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(),
			SoundSource.BLOCKS, 0.5F, 1.5F);
		CustomSuitData data = suit.size() < 4 ? null : CustomSuitItem.data(suit.get(1));
		FabGantry.say(player, "message.melmelix.fab.repaired", ChatFormatting.AQUA,
				data == null ? "" : data.name());
	}

	// ---- The reactor line -------------------------------------------------

	public static boolean reactorWorn(ItemStack s) {
		// Advanced reactors and undamageable ones never count as worn, so this line never repairs
		// them.
		return s.getItem() instanceof ArcReactorItem
			&& !(s.getItem() instanceof AdvancedArcReactorItem)
			&& s.isDamageableItem()
			&& s.getDamageValue() > 0;
	}

	/**
	 * The worn reactor the repair targets: the core slot's when worn, otherwise the first
	 * worn one in the inventory; {@link ItemStack#EMPTY} when none is worn.
	 */
	public static ItemStack reactor(Player player) {
		// The core slot's reactor wins over any in the inventory.
		ItemStack core = CoreSlot.get(player);
		if (reactorWorn(core)) return core;
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (reactorWorn(inv.getItem(i))) return inv.getItem(i);
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Palladium charged for a reactor repair: the worn fraction of
	 * {@link #REACTOR_PALLADIUM}, rounded up and at least one. Unworn costs nothing.
	 */
	public static int reactorCost(ItemStack reactor) {
		if (!reactorWorn(reactor)) return 0;
		// Max damage is floored at 1 so a zero never divides.
		double spent = (double) reactor.getDamageValue() / Math.max(1, reactor.getMaxDamage());
		// The epsilon keeps an exact fraction from rounding up a step; e.g. 50 of 100 damage costs
		// ceil(2) = 2, and 1 of 100 still costs 1.
		return Math.max(1, (int) Math.ceil(REACTOR_PALLADIUM * spent - 1e-6));
	}

	static void repairReactor(ServerPlayer player, BlockPos computer) {
		if (!atComputer(player, computer)) return;
		ItemStack reactor = reactor(player);
		if (reactor.isEmpty()) {
			FabGantry.say(player, "message.melmelix.fab.no_reactor", ChatFormatting.YELLOW);
			return;
		}
		List<ItemCost> cost = List.of(ItemCost.of(PALLADIUM, reactorCost(reactor)));
		boolean free = player.getAbilities().instabuild;
		if (!free && !FabCosts.canPay(player.getInventory(), cost)) {
			FabGantry.say(player, "message.melmelix.fab.missing", ChatFormatting.RED);
			return;
		}
		if (!free) FabCosts.pay(player.getInventory(), cost);
		// A reactor taken from the core slot is set back through it after the repair.
		boolean worn = reactor == CoreSlot.get(player);
		reactor.setDamageValue(0);
		if (worn) CoreSlot.set(player, reactor);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		player.serverLevel().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
				SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.7F, 1.4F);
		FabGantry.say(player, "message.melmelix.fab.reactor_repaired", ChatFormatting.AQUA);
	}
}

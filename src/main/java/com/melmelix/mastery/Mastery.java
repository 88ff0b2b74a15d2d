package com.melmelix.mastery;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.bossfight.Slayable;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GauntletMenu;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.Stones;
import com.melmelix.registry.ModComponents;
import com.melmelix.reset.OldUniverse;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.ronan.CosmiRodMenu;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Stone Mastery — per-stone XP earned from ability use, held abilities
 * and kills, stored on the stones in the carried Gauntlet or Cosmic Rod.
 * Abilities and passives unlock at the MasteryTrack thresholds; 6000 XP
 * masters a stone. A mastered Mind stone in a gauntlet masters the rest
 * of that gauntlet's stones. The whole track is gated by the stone
 * mastery world option.
 * <p>
 * Anti-spam rules:
 * <ul>
 *   <li><b>Rate cap</b> — capped awards draw from a rolling window per
 *       type; boss kills are uncapped.</li>
 *   <li><b>Toggles</b> — re-toggling the same ability inside 400 ticks
 *       awards nothing.</li>
 *   <li><b>Closed carrier</b> — XP never flows while a Gauntlet or Cosmic
 *       Rod menu is open.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Mastery {
	/** XP a full rolling window (1200 ticks) allows per stone type, before the rate option. */
	public static final int CAP_PER_MINUTE = 45;

	private static final int WINDOW = 1200;
	/** Minimum ticks between repeat awards for the same toggle ability. */
	private static final int TOGGLE_XP_GAP = 400;
	/** Held abilities (Rod beam) award 1 XP per this many ticks. */
	private static final int HOLD_XP_EVERY = 60;

	/** Per type: [window start tick, XP awarded in the current window]. */
	private static final Map<UUID, int[][]> WINDOWS = new HashMap<>();
	/** Per ability: when it last awarded toggle XP. */
	private static final Map<UUID, EnumMap<GemAbility, Long>> LAST_TOGGLE = new HashMap<>();
	/** Held-ability tick counters, per ability. */
	private static final Map<UUID, EnumMap<GemAbility, Integer>> HOLD_TICKS = new HashMap<>();

	private Mastery() {
	}

	/** Whether the stone-mastery track is switched on in this save. */
	public static boolean enabled(Player player) {
		if (player == null) return false;
		// On the client the option is read without a server, from the value the client holds.
		if (player.level().isClientSide) return Boolean.TRUE.equals(MasteryOptions.STONE_MASTERY.get());
		return enabled(player.getServer());
	}

	/** Server-side check; true when no server is given. */
	public static boolean enabled(MinecraftServer server) {
		return server == null || Boolean.TRUE.equals(MasteryOptions.STONE_MASTERY.get(server));
	}

	/** The training-speed option, as a multiplier percentage. */
	public static int rate(MinecraftServer server) {
		Integer r = server == null ? null : MasteryOptions.XP_RATE.get(server);
		return r == null ? 100 : r;
	}

	/** The stone type an ability belongs to, or null when no type lists it. */
	public static GemType ownerOf(GemAbility ability) {
		for (GemType type : GemType.values()) if (type.abilities().contains(ability)) return type;
		return null;
	}

	/** True for the creative gauntlet or a gauntlet whose Mind stone is mastered. */
	public static boolean fullyMastered(ItemStack holder) {
		return CreativeGauntletItem.is(holder) || mindMasters(holder, null);
	}

	/** Whether this gauntlet holds a mastered Mind stone. */
	public static boolean mindMasters(ItemStack holder, MinecraftServer server) {
		if (holder.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(holder)
				&& GauntletData.hasGem(holder, GemType.MIND))
			return masteredMind(GauntletData.getGems(holder).get(GemType.MIND.ordinal()), server);
		return false;
	}

	/** A full-XP Mind stone that is not from the old universe. */
	private static boolean masteredMind(ItemStack mind, MinecraftServer server) {
		return StoneXp.typeOf(mind) == GemType.MIND
				&& !OldUniverse.is(mind)
				&& StoneXp.get(mind, server) >= 6000;
	}

	/** Mastery XP of a stone type in this holder; 6000 when the holder is fully mastered. */
	public static int xp(ItemStack holder, GemType type, Player player) {
		// Creative gauntlets and gauntlets with a mastered Mind report 6000 whatever each stone
		// stores.
		if (fullyMastered(holder)) return 6000;
		ItemStack gem = GauntletData.getGems(holder).get(type.ordinal());
		// The client passes no server, so StoneXp reads the stone without a server.
		return StoneXp.get(gem, player != null && !player.level().isClientSide ? player.getServer() : null);
	}

	/** XP for UI/command reads, from the gauntlet or else the paired rod. -1 when not held. */
	public static int xp(Player player, GemType type) {
		ItemStack holder = Stones.gauntlet(player);
		if (holder.isEmpty() || !GauntletData.hasGem(holder, type)) {
			ItemStack pair = HeldAbilities.pairedRod(player);
			holder = !pair.isEmpty() && GauntletData.hasGem(pair, type) ? pair : ItemStack.EMPTY;
		}
		return holder.isEmpty() ? -1 : xp(holder, type, player);
	}

	/**
	 * Whether an ability may function. True unless mastery is on AND the
	 * ability's threshold is set AND the XP falls short. Client and server
	 * share this read.
	 */
	public static boolean unlocked(Player player, ItemStack holder, GemType type, GemAbility ability) {
		if (player == null || !enabled(player)) return true;
		int need = MasteryTrack.threshold(ability);
		// A threshold of 0 or less means always unlocked.
		return need <= 0 || xp(holder, type, player) >= need;
	}

	/** The same gate for a passive, read against its own stone type. */
	public static boolean unlocked(Player player, ItemStack holder, StonePassive passive) {
		if (player == null || !enabled(player)) return true;
		int need = MasteryTrack.threshold(passive);
		return need <= 0 || xp(holder, passive.type(), player) >= need;
	}

	/** Whether a passive may function — stone held AND its threshold met. */
	public static boolean passive(Player player, StonePassive passive) {
		if (!Stones.has(player, passive.type())) return false;
		ItemStack holder = Stones.gauntlet(player);
		if (holder.isEmpty() || !GauntletData.hasGem(holder, passive.type())) holder = sourceFor(player, passive.type());
		return unlocked(player, holder, passive);
	}

	/**
	 * The first carrier with gem slots holding this gem, in
	 * HeldAbilities.sources order, else the paired rod. EMPTY when none
	 * holds it.
	 */
	public static ItemStack sourceFor(Player player, GemType type) {
		for (ItemStack stack : HeldAbilities.sources(player)) {
			if (stack.has(ModComponents.GEM_SLOTS.get())
					&& GauntletData.hasGem(stack, type)) return stack;
		}
		ItemStack pair = HeldAbilities.pairedRod(player);
		if (!pair.isEmpty() && GauntletData.hasGem(pair, type)) return pair;
		return ItemStack.EMPTY;
	}

	/** XP draws only while no carrier's editor is open. */
	private static boolean editing(ServerPlayer player) {
		return player.containerMenu instanceof GauntletMenu
				|| player.containerMenu instanceof CosmiRodMenu;
	}

	/**
	 * Awards stone-type XP, scaled by the training-speed option.
	 * {@code capped} draws from the per-type rate window — boss kills pass
	 * {@code capped = false}. Returns the XP actually granted.
	 */
	public static int award(ServerPlayer player, GemType type, int base, boolean capped) {
		if (base <= 0 || player.isSpectator() || editing(player)) return 0;
		ItemStack holder = Mastery.sourceFor(player, type);
		if (holder.isEmpty() || Mastery.fullyMastered(holder)) return 0;

		MinecraftServer server = player.server;
		int rate = rate(server);
		// Every positive base gives at least 1 XP. At rate 10 a base of 3 rounds to 0 and is
		// raised to 1.
		int amount = Math.max(1, Math.round(base * rate / 100.0f));
		int[] window = null;
		if (capped) {
			int[][] all = WINDOWS.computeIfAbsent(player.getUUID(), id -> new int[GemType.COUNT][2]);
			window = all[type.ordinal()];
			int now = server.getTickCount();
			// A tick count below the stored start means the counter went backwards, so the window
			// restarts rather than waiting out a negative gap.
			if (now - window[0] >= WINDOW || now < window[0]) {
				window[0] = now;
				window[1] = 0;
			}
			// The cap scales with the rate option too. At rate 200 the cap is 90 per window; at
			// rate 10 it is round(4.5) = 5, and it never drops below 1.
			int cap = Math.max(1, Math.round(CAP_PER_MINUTE * rate / 100.0f));
			// Trims the grant to what the window has left. With 40 of 45 already drawn, a 12 XP
			// award becomes 5.
			amount = Math.min(amount, cap - window[1]);
			if (amount <= 0) return 0;
		}
		int[] change = {-1, -1};
		int add = amount;
		StoneXp.editGems(holder, gem -> {
			if (StoneXp.typeOf(gem) != type) return false;
			int before = StoneXp.get(gem, server);
			if (before >= 6000) {
				// Already mastered: no gain, only write an unstamped stone back so it gets stamped.
				if (!StoneXp.stamped(gem)) { StoneXp.set(gem, before); return true; }
				return false;
			}
			int after = Math.min(6000, before + add);
			StoneXp.set(gem, after);
			change[0] = before;
			change[1] = after;
			return true;
		});
		// change[0] stays -1 when no gem of this type gained XP, including a mastered stone that
		// was only stamped.
		if (change[0] < 0) return 0;
		// The window is charged with the XP actually gained, not the requested amount, so a stone
		// clipped at 6000 leaves the unused room in the window.
		if (window != null) window[1] += change[1] - change[0];
		announce(player, type, change[0], change[1]);
		return change[1] - change[0];
	}

	/** One message per unlock crossed, a mastery line at the cap. */
	private static void announce(ServerPlayer player, GemType type, int before, int after) {
		// The crossed unlocks are read even when mastery is off, but no message or sound is sent
		// then.
		var crossed = MasteryTrack.crossed(type, before, after);
		if (!enabled(player.server)) return;
		for (MasteryTrack.Unlock u : crossed) {
			player.displayClientMessage(Component.translatable(
					u.isPassive() ? "message.melmelix.mastery.unlocked_passive"
							: "message.melmelix.mastery.unlocked",
					type.displayName(), u.displayName()).withColor(type.color()), false);
		}
		if (after >= 6000 && before < 6000) {
			player.displayClientMessage(Component.translatable(
					"message.melmelix.mastery.mastered", type.displayName()).withColor(type.color()), false);
		}
		if (!crossed.isEmpty()) {
			player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.6f);
		}
	}

	// --- award sources -----------------------------------------------------

	/** A successful ability use of the player's own stone type. */
	public static void onUsed(ServerPlayer player, GemAbility ability) {
		GemType type = ownerOf(ability);
		if (type == null) return;
		int base;
		if (ability.isToggle()) {
			EnumMap<GemAbility, Long> last = LAST_TOGGLE.computeIfAbsent(player.getUUID(),
					id -> new EnumMap<>(GemAbility.class));
			long now = player.serverLevel().getGameTime();
			Long at = last.get(ability);
			// A stored time later than now means the game time went backwards, so the gap check is
			// skipped and XP is awarded.
			if (at != null && now - at < TOGGLE_XP_GAP && now >= at) return; // re-toggle spam
			last.put(ability, now);
			base = 2;
		} else {
			// A 400-tick cooldown gives 3 + 10 = 13 XP, and from 680 ticks upward the base stays
			// at 20.
			base = Math.min(20, 3 + ability.cooldownTicks() / 40); // longer cooldown, more XP
		}
		award(player, type, base, true);
		// Cross-stone abilities also feed the required stone at half, on its own window.
		GemType other = ability.requires();
		// The half share is at least 1, so a toggle with base 2 feeds the required stone 1.
		if (other != null && other != type) award(player, other, Math.max(1, base / 2), true);
	}

	/** Per-tick while a held ability is active (Rod beam). */
	public static void onHeld(ServerPlayer player, GemAbility ability) {
		GemType type = ownerOf(ability);
		if (type == null && ability == GemAbility.ROD_BEAM) {
			// Rod beam trains the stone of the first carried rod that has one.
			for (ItemStack stack : HeldAbilities.sources(player)) {
				GemType rod = CosmiRodItem.stone(stack);
				if (rod != null) { type = rod; break; }
			}
		}
		if (type == null) return;
		EnumMap<GemAbility, Integer> held = HOLD_TICKS.computeIfAbsent(player.getUUID(),
				id -> new EnumMap<>(GemAbility.class));
		// The counter keeps counting across separate holds and is only cleared at logout, so a
		// short hold can finish the count of an earlier one.
		int t = held.merge(ability, 1, Integer::sum);
		if (t % HOLD_XP_EVERY == 0) award(player, type, 1, true);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		if (victim.level().isClientSide) return;
		if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || killer == victim) return;

		// Base XP by victim kind; bosses feed every carried stone outside the rate windows.
		int base;
		boolean capped = true;
		if (victim instanceof Slayable) { base = 400; capped = false; }
		else if (victim.getType().is(Tags.EntityTypes.BOSSES)) { base = 200; capped = false; }
		else if (victim instanceof Player) base = 15;
		else if (victim instanceof Enemy) base = Math.min(12, 2 + Math.round(victim.getMaxHealth() / 10.0f));
		else if (victim instanceof Mob) base = 1;
		else return;
		for (GemType type : GemType.values()) {
			// Each carried stone type is awarded the full base, so a kill feeds every type at
			// once.
			if (!Mastery.sourceFor(killer, type).isEmpty()) Mastery.award(killer, type, base, capped);
		}
	}

	// --- masters -----------------------------------------------------------

	/** Masters one stone; true when its state changed. */
	private static boolean masterGem(ItemStack gem, MinecraftServer server) {
		if (StoneXp.typeOf(gem) == null) return false;
		// An unstamped stone is written even when its XP already reads 6000, so that it gets
		// stamped.
		if (StoneXp.stamped(gem) && StoneXp.get(gem, server) >= 6000) return false;
		StoneXp.set(gem, 6000);
		return true;
	}

	/** Stamps an unstamped stone with its starting XP; true when it wrote. */
	private static boolean stampGem(ItemStack gem, MinecraftServer server) {
		if (StoneXp.typeOf(gem) == null || StoneXp.stamped(gem)) return false;
		StoneXp.set(gem, StoneXp.startingXp(StoneXp.typeOf(gem), server));
		return true;
	}

	/** Masters every stone in the player's inventory, loose or socketed. */
	public static void masterCarried(ServerPlayer player, String messageKey) {
		sweep(player, true, messageKey);
	}

	/** With a mastered Mind socketed, masters every matching stone in the sockets. */
	public static void onSocketed(Container sockets) {
		// Slots are indexed by GemType ordinal, so a container with fewer slots than types is
		// skipped.
		if (sockets.getContainerSize() < GemType.COUNT) return;
		if (!masteredMind(sockets.getItem(GemType.MIND.ordinal()), null)) return;
		for (GemType type : GemType.values()) {
			ItemStack gem = sockets.getItem(type.ordinal());
			// Unstamped stones are rewritten even at full XP, which stamps them. A null server is
			// passed because a socket container has none.
			if (StoneXp.typeOf(gem) != type || StoneXp.stamped(gem) && StoneXp.get(gem, null) >= 6000) continue;
			StoneXp.set(gem, 6000);
		}
	}

	/** Once a second, stamps carried stones and lets mastered Minds master their gauntlets. */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| player.tickCount % 20 != 7 || player.isSpectator() || editing(player)) return;
		sweep(player, false, "message.melmelix.mastery.by_mind");
	}

	/**
	 * The one carried sweep: stamps every stone in the inventory, loose or
	 * socketed; masters all of them when {@code masterAll}, else only those
	 * in gauntlets with a mastered Mind.
	 */
	private static void sweep(ServerPlayer player, boolean masterAll, String messageKey) {
		MinecraftServer server = player.server;
		Inventory inv = player.getInventory();
		int mastered = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack stack = inv.getItem(i);
			if (stack.isEmpty()) continue;
			if (StoneXp.typeOf(stack) != null) {
				stampGem(stack, server);
				// One bit per type ordinal, so stones of the same type add up to a single message.
				if (masterAll && masterGem(stack, server)) mastered |= 1 << StoneXp.typeOf(stack).ordinal();
			} else if (!CreativeGauntletItem.is(stack)
					&& stack.has(ModComponents.GEM_SLOTS.get())) {
				// Read before the edit, so only a Mind that was already mastered before this sweep
				// counts.
				boolean six = mindMasters(stack, server);
				// [0] = mastered by masterAll (one line per type below);
				// [1] = mastered by the gauntlet's Mind (one shared line).
				int[] bits = {0, 0};
				StoneXp.editGems(stack, gem -> {
					boolean changed = stampGem(gem, server);
					if (masterAll || six) {
						if (masterGem(gem, server)) {
							bits[masterAll ? 0 : 1] |= 1 << StoneXp.typeOf(gem).ordinal();
							changed = true;
						}
					}
					return changed;
				});
				mastered |= bits[0];
				// A gauntlet mastered by its Mind gets one shared line, sent even when mastery is
				// switched off.
				if (bits[1] != 0) player.displayClientMessage(Component.translatable(
						"message.melmelix.mastery.by_six").withColor(0xC48CFF), false);
			}
		}
		if (mastered != 0 && enabled(server)) {
			for (GemType type : GemType.values()) if ((mastered & (1 << type.ordinal())) != 0) {
				player.displayClientMessage(Component.translatable(messageKey, type.displayName())
						.withColor(type.color()), false);
			}
		}
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		MasteryData.touch(event.getServer());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		// All three per-player maps are cleared together, so a player who logs back in starts with
		// a fresh window, toggle times and hold counts.
		WINDOWS.remove(id);
		LAST_TOGGLE.remove(id);
		HOLD_TICKS.remove(id);
	}
}

package com.melmelix.ironman.fab;

import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.GantryPartBlockEntity;
import com.melmelix.ironman.lab.gantry.GantryRegistry;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Entry points to the suit assembly gantry: finding it, its geometry, feeding it parts and
 * exoskeleton frames, and repairing or swapping parts on stored or worn suits.
 *
 * Feeding goes through {@link GantryAssembly} and {@link ExoBay}.
 */
public final class GantryApi {
	private GantryApi() {
	}

	// ---- Selectors ----

	/** Selects the suit worn by the player on the gantry's deck. */
	public static final int WORN = -1;
	/**
	 * Tool selectors; they are distinct from WORN, which selects a suit and not a tool.
	 */
	public static final int HAMMER = 0, WELD = 1, SOLDER = 2;

	// ---- Checks ----

	/** A gantry core or part block. */
	public static boolean isGantry(BlockState state) {
		return state.is(GantryRegistry.GANTRY.get()) || state.is(GantryRegistry.GANTRY_PART.get());
	}

	/**
	 * The CORE position for ANY block of the whole gantry, or {@code null} if it isn't part of one,
	 * isn't loaded, or its part has no linked core.
	 */
	@Nullable
	public static BlockPos core(Level level, @Nullable BlockPos any) {
		if (level == null || any == null || !level.isLoaded(any)) return null;
		// A core block resolves to itself; immutable() keeps callers from holding a mutable
		// cursor.
		if (level.getBlockEntity(any) instanceof SuitAssemblyGantryBlockEntity) return any.immutable();
		// A part counts only when its linked core is still a live gantry entity, so a part left
		// behind by a broken core gives null.
		if (level.getBlockEntity(any) instanceof GantryPartBlockEntity part
				&& part.core() != null
				&& level.getBlockEntity(part.core()) instanceof SuitAssemblyGantryBlockEntity)
			return part.core().immutable();
		return null;
	}

	/** The assembly gantry at {@code core}, or {@code null}. */
	@Nullable
	public static SuitAssemblyGantryBlockEntity at(Level level, @Nullable BlockPos core) {
		return level != null && core != null && level.isLoaded(core)
				&& level.getBlockEntity(core) instanceof SuitAssemblyGantryBlockEntity g ? g : null;
	}

	/** The first gantry found near {@code from}, within {@code range}, or {@code null}. */
	@Nullable
	public static SuitAssemblyGantryBlockEntity nearest(ServerLevel level, BlockPos from, double range) {
		List<SuitAssemblyGantryBlockEntity> all = FabGantries.all(level, from, range);
		// FabGantries decides the order, so this is the first gantry it returns, not necessarily
		// the closest one.
		return all.isEmpty() ? null : all.get(0);
	}

	// ---- Geometry ----

	/** The gantry's block footprint as local offsets (x,y,z). */
	public static int[][] footprint() {
		return GantryDesign.PARTS;
	}

	/** The intake as a LOCAL point. */
	public static final float INTAKE_X = -0.72F;
	public static final float INTAKE_Y = 0.735F;
	public static final float INTAKE_Z = -1.22F;

	/** The intake point in WORLD space, rotated by the gantry's own facing. */
	public static Vec3 intake(SuitAssemblyGantryBlockEntity g) {
		return GantryDesign.point(g.getBlockPos(), g.facing(),
				INTAKE_X, INTAKE_Y, INTAKE_Z);
	}

	/** The intake's yaw — the gantry's facing. */
	public static float intakeYaw(SuitAssemblyGantryBlockEntity g) {
		return g.facing().toYRot();
	}

	// ---- Feeding ----

	/** Can this gantry take this part at all right now? */
	public static boolean accepts(SuitAssemblyGantryBlockEntity g, ItemStack part) {
		if (g == null || part == null || part.isEmpty()) return false;
		if (ExoBay.isFrame(part)) return ExoBay.accepts(g, part);
		FabBuild b = g.build();
		// A non-part build is adopted as a part build first, so slotFor sees part slots; accepts
		// can therefore change gantry state on a server.
		if (b != null && !b.asParts() && g.getLevel() instanceof ServerLevel level)
			GantryAssembly.adopt(level.getServer(), g);
		return GantryAssembly.slotFor(g, part) >= 0;
	}

	/** Feeds one part or exoskeleton frame; returns how many were taken. */
	public static int offer(SuitAssemblyGantryBlockEntity g, ItemStack part, @Nullable ServerPlayer by, boolean arm) {
		// No parts are taken while the suit is being put on or the exoskeleton bay is in a scene.
		if (g == null || part == null || part.isEmpty() || busyScene(g)) return 0;
		if (ExoBay.isFrame(part)) {
			int taken = ExoBay.offer(g, part, by);
			// Only frame feeding syncs the build here; GantryAssembly.offer handles its own
			// updates.
			if (taken > 0) ExoBay.syncBuild(g);
			return taken;
		}
		return GantryAssembly.offer(g, part, by, arm);
	}

	/**
	 * Pipe feeding: insert one part stack and return the remainder.
	 */
	public static ItemStack acceptPart(ServerLevel level, BlockPos gantry, ItemStack part) {
		SuitAssemblyGantryBlockEntity g = at(level, core(level, gantry));
		// A null stack comes back as EMPTY, so callers always get a non-null remainder.
		if (g == null || part == null || part.isEmpty()) return part == null ? ItemStack.EMPTY : part;
		// offer may shrink the passed stack, so the same instance is returned as the remainder.
		offer(g, part, null, true);
		return part;
	}

	/** The part types of a part build not yet mounted. */
	public static List<String> missing(SuitAssemblyGantryBlockEntity g) {
		java.util.List<String> out = new java.util.ArrayList<>();
		FabBuild b = g == null ? null : g.build();
		// A racked build, or one that is not a part build, reports nothing missing.
		if (b == null || b.racked() || !b.asParts()) return out;
		java.util.List<SuitParts.Slot> slots = b.partList();
		for (int i = 0; i < slots.size(); i++)
			if (!b.partMounted(i)) out.add(slots.get(i).type().id);
		return out;
	}

	/** Whether the build is suiting up or the exoskeleton bay is in its scene. */
	private static boolean busyScene(SuitAssemblyGantryBlockEntity g) {
		FabBuild b = g.build();
		// Unlike busy(), this ignores animations, so feeding and repairs may go ahead during one.
		return (b != null && b.suitingUp()) || (g.getLevel() != null && g.exoBay().inScene(g.getLevel().getGameTime()));
	}

	/** The exoskeleton frames still to be fed. */
	public static List<String> missingFrames(SuitAssemblyGantryBlockEntity g) {
		List<String> out = new ArrayList<>();
		if (g == null) return out;
		for (SuitParts.Type t : g.exoBay().missing()) out.add(t.id);
		return out;
	}

	/** Suiting up, in a scene, or animating. */
	public static boolean busy(SuitAssemblyGantryBlockEntity g) {
		if (g == null || g.getLevel() == null) return false;
		FabBuild b = g.build();
		long now = g.getLevel().getGameTime();
		return (b != null && (b.suitingUp() || b.animating(now))) || g.exoBay().inScene(now) || g.exoBay().animating(now);
	}

	// ---- Repair ----

	/**
	 * One damaged part.
	 * {@code at} is the WORLD anchor point.
	 */
	public record Damaged(int slot, int part, String type, int damage, int step, Vec3 at) {
		public float fraction() {
			// Damage is a percentage: 50 gives 0.5, and destroyed() holds from 100 upward.
			return damage / 100f;
		}

		public boolean destroyed() {
			return damage >= 100;
		}
	}

	/**
	 * A non-spectator player on this gantry's deck wearing a custom suit chestplate, or {@code null}.
	 */
	@Nullable
	public static ServerPlayer onDeck(SuitAssemblyGantryBlockEntity g) {
		if (g == null || !(g.getLevel() instanceof ServerLevel level)) return null;
		// Only the first matching player is returned, so with several suited players on the deck
		// the server's player order chooses one.
		for (ServerPlayer p : level.players())
			if (!p.isSpectator() && FabGantry.onDeck(p, g) && CustomSuitItem.is(p.getItemBySlot(EquipmentSlot.CHEST)))
				return p;
		return null;
	}

	// ---- Suit-facing calls. A suit is chosen by slot: WORN for the player on the deck, otherwise an
	// index into the gantry's stored suits. ----

	/** The player's worn armour stacks, in {@link SuitRuntime#SLOTS} order. */
	static List<ItemStack> wornStacks(Player p) {
		List<ItemStack> out = new ArrayList<>(4);
		// Always four entries, nulls never; empty slots come back as empty stacks.
		for (EquipmentSlot slot : SuitRuntime.SLOTS) out.add(p.getItemBySlot(slot));
		return out;
	}

	/** The suit stacks for one slot, or {@code null}. */
	static List<ItemStack> suit(SuitAssemblyGantryBlockEntity g, int slot) {
		if (g == null) return null;
		if (slot == WORN) {
			ServerPlayer p = onDeck(g);
			return p == null ? null : wornStacks(p);
		}
		// Out-of-range indices give null, just as a missing deck player does for WORN.
		return slot >= 0 && slot < g.suits().size() ? g.suits().get(slot) : null;
	}

	/** Every damaged part across all slots, the worn suit first. */
	public static List<Damaged> damaged(SuitAssemblyGantryBlockEntity g) {
		List<Damaged> out = new ArrayList<>();
		if (g == null) return out;
		// The loop starts at WORN (-1), so the worn suit is listed before stored suits 0..n-1.
		for (int slot = WORN; slot < g.suits().size(); slot++) damaged(g, slot, out);
		return out;
	}

	/** The damaged parts for one slot only. */
	public static List<Damaged> damaged(SuitAssemblyGantryBlockEntity g, int slot) {
		List<Damaged> out = new ArrayList<>();
		damaged(g, slot, out);
		return out;
	}

	private static void damaged(SuitAssemblyGantryBlockEntity g, int slot, List<Damaged> out) {
		List<ItemStack> suit = suit(g, slot);
		if (suit == null) return;
		List<SuitState.Ref> parts = SuitState.parts(suit);
		for (int i = 0; i < parts.size(); i++) {
			SuitPartsData.Part p = parts.get(i).part();
			SuitParts.Type k = p.kind();
			// Undamaged parts and parts of unknown kind are skipped, so part indices in the
			// results can have gaps.
			if (p.damage() <= 0 || k == null) continue;
			float[] a = anchorLocal(k.region, p.n());
			out.add(new Damaged(slot, i, p.type(), p.percent(), k.repair,
					GantryDesign.point(g.getBlockPos(), g.facing(), a[0], a[1], a[2])));
		}
	}

	/**
	 * Repairs one part of the suit in {@code slot} and plays the repair effect. Returns {@code false}
	 * when the gantry is busy, the suit or part is missing, or nothing was repaired.
	 *
	 * @param by  whoever to tell about the repair, or {@code null}
	 */
	public static boolean repair(SuitAssemblyGantryBlockEntity g, int slot, int part, @Nullable ServerPlayer by, boolean arm) {
		List<ItemStack> suit = g == null || busyScene(g) ? null : suit(g, slot);
		if (suit == null) return false;
		List<SuitState.Ref> parts = SuitState.parts(suit);
		if (part < 0 || part >= parts.size()) return false;
		// The part is read before the repair so the effect and message use its kind and position.
		SuitPartsData.Part p = parts.get(part).part();
		if (!SuitState.repair(suit, part)) return false;
		changed(g, slot);
		GantryAssembly.repairFx(g, p.kind(), p.n(), false);
		// The effect still plays for a part with no kind, but no message is sent.
		if (by != null && p.kind() != null)
			FabGantry.say(by, "message.melmelix.gantry.part_repaired",
					ChatFormatting.GREEN, Component.translatable(p.kind().nameKey()));
		return true;
	}

	/**
	 * Repairs the first damaged, not destroyed part of {@code type} in one slot. Returns true only
	 * on a real repair.
	 */
	public static boolean repair(ServerLevel level, BlockPos gantry, int slot, String type) {
		SuitAssemblyGantryBlockEntity g = at(level, core(level, gantry));
		// Only the first matching part is tried; if its repair fails, the result is false even
		// when a later part would work.
		for (Damaged d : damaged(g, slot)) if (d.type().equals(type) && !d.destroyed()) return repair(g, slot, d.part(), null, true);
		return false;
	}

	/** Pit-stop duration in ticks, growing with damage (clamped to 0..100). */
	public static int pitStopTicks(int damage) {
		// Damage is clamped first: 0 gives 8 ticks, 50 gives 16, 100 or more gives 24.
		return 8 + Math.max(0, Math.min(100, damage)) * 16 / 100;
	}

	/**
	 * SWAP a part: take the part in this slot off and fit {@code with}, which must replace the old
	 * part's type and fit the suit's design. On success one of {@code with} is consumed.
	 *
	 * @return the part taken off (EMPTY when it was destroyed), or {@code null} when the swap was refused
	 */
	@Nullable
	public static ItemStack swap(SuitAssemblyGantryBlockEntity g, int slot, int part, ItemStack with, @Nullable ServerPlayer by) {
		List<ItemStack> suit = g == null || busyScene(g) ? null : suit(g, slot);
		GantryParts.Part fresh = GantryParts.read(with);
		if (suit == null || fresh == null) return null;
		List<SuitState.Ref> parts = SuitState.parts(suit);
		if (part < 0 || part >= parts.size()) return null;
		SuitPartsData.Part old = parts.get(part).part();
		// Suit data is read from index 1, the chestplate in SLOTS order; a one-stack suit gives no
		// data, so the swap is refused.
		CustomSuitData data = CustomSuitItem.data(suit.size() > 1 ? suit.get(1) : ItemStack.EMPTY);
		if (data == null || !SuitParts.replaces(fresh.type(), old.kind())
				|| !GantryParts.fits(fresh, data.designId()))
			return null;
		int crack = SuitState.swap(suit, part, fresh.tier());
		// A negative result from SuitState.swap means refusal, and the check comes before
		// with.shrink so nothing is consumed.
		if (crack < 0) return null;
		with.shrink(1);
		changed(g, slot);
		GantryAssembly.repairFx(g, old.kind(), old.n(), true);
		if (by != null)
			FabGantry.say(by, "message.melmelix.gantry.part_swapped",
					ChatFormatting.AQUA, Component.translatable(old.kind().nameKey()));
		if (old.destroyed()) return ItemStack.EMPTY;
		// An exoskeleton slot returns a part of the fitted type, not of the old kind, keeping the
		// old tier.
		return GantryParts.make(old.kind() == SuitParts.Type.EXOSKELETON ? fresh.type() : old.kind(), data, old.tier());
	}

	private static void changed(SuitAssemblyGantryBlockEntity g, int slot) {
		if (slot == WORN) {
			ServerPlayer p = onDeck(g);
			// A worn suit is changed on the player's stacks, so the inventory is marked dirty in
			// place of the gantry.
			if (p != null) p.getInventory().setChanged();
		} else g.suitsChanged();
	}

	// ---- Part anchors ----

	/**
	 * The local anchor point of part {@code n} in {@code region}; even {@code n} sit on the negative
	 * side, odd on the positive.
	 */
	public static float[] anchorLocal(int region, int n) {
		// Parity picks the side: n=0 gives -1, n=3 gives +1. Only regions 7-9 use it, and in 8 and
		// 9, n below 2 takes the first height.
		float side = (n & 1) == 0 ? -1F : 1F;
		// Every anchor height is lifted by this shared base offset of 0.375.
		float d = 0.375F;
		return switch (region) {
			case 1 -> new float[]{0F, d + 1.60F, -0.02F};
			case 2 -> new float[]{0F, d + 1.55F, 0.26F};
			case 3 -> new float[]{0F, d + 1.14F, 0.17F};
			case 4 -> new float[]{0.43F, d + 0.95F, 0F};
			case 5 -> new float[]{-0.13F, d + 0.52F, 0.14F};
			case 6 -> new float[]{0.13F, d + 0.12F, 0.16F};
			case 7 -> new float[]{side * 0.47F, d + 0.72F, 0.04F};
			case 8 -> new float[]{side * 0.36F, d + (n < 2 ? 1.42F : 1.30F), -0.06F};
			case 9 -> new float[]{side * 0.45F, d + (n < 2 ? 0.86F : 1.00F), 0.10F};
			case 10 -> new float[]{0.20F, d + 0.72F, 0.12F};
			case 11 -> new float[]{0F, d + 1.20F, 0.19F};
			default -> new float[]{0F, d + 1.00F, -0.17F};
		};
	}
}

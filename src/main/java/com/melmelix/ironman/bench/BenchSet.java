package com.melmelix.ironman.bench;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * One assembly, as data. A set is a title, an icon, a cost, and an ordered list of build
 * steps. What is built comes from {@link #finish}; steps aim with coordinates and may borrow
 * a piece model for their marker.
 */
public final class BenchSet {
	/** Bench kinds, as bits. */
	public static final int MAKESHIFT = 1;
	public static final int ADVANCED = 2;
	public static final int GANTRY = 4;
	public final String id;
	public final String titleKey;
	public final String group;
	/** Benches this set can be built on (bitmask). */
	public final int benches;
	/** The look the bench displays for the assembly; defaults to the id. */
	public final String look;
	/** Whether the set shows in the book. */
	public final boolean listed;
	/** Lang key shown when the set is locked. */
	public final String lockHint;
	/** The steps, in build order. Types mix freely. */
	public final List<BenchStep> steps;
	private final Supplier<ItemStack> icon;
	private final Cost cost;
	private final Available available;
	private final Available showLocked;
	private final Gate gate;
	private final BeatHook onBeat;
	private final Finish finish;

	private BenchSet(final Builder b) {
		id = b.id;
		titleKey = b.titleKey;
		group = b.group;
		benches = b.benches;
		look = b.look;
		listed = b.listed;
		lockHint = b.lockHint;
		showLocked = b.showLocked;
		// The steps are copied at build time, so steps added to the builder afterwards do not
		// reach this set.
		steps = List.copyOf(b.steps);
		icon = b.icon;
		cost = b.cost;
		available = b.available;
		gate = b.gate;
		onBeat = b.onBeat;
		finish = b.finish;
	}

	/** Starts a set with the given id. */
	public static Builder builder(final String id) {
		return new Builder(id);
	}

	/** registry id -> lang-key fragment ("minefactory:base" -> "minefactory.base"). */
	public static String key(final String id) {
		// Both ':' and '/' become '.', so "a:b/c" and "a.b.c" map to the same key.
		return id.replace(':', '.').replace('/', '.');
	}

	public Component title() {
		return Component.translatable(titleKey);
	}

	public ItemStack icon() {
		// A null supplier or a supplier that yields null both show as EMPTY, so callers never get
		// null.
		final ItemStack s = icon == null ? ItemStack.EMPTY : icon.get();
		return s == null ? ItemStack.EMPTY : s;
	}

	/** What building costs. Empty means free; a set with no declared cost is free too. */
	public List<ItemStack> cost(final ServerPlayer player, final CompoundTag context) {
		// A null context becomes a fresh empty tag, so a Cost never sees null; a null list from
		// the Cost reads as free.
		final List<ItemStack> c = cost == null ? null : cost.of(player, context == null ? new CompoundTag() : context);
		return c == null ? List.of() : c;
	}

	/** Whether this player can build the set on this bench. */
	public boolean available(final ServerPlayer player, final BenchHost host) {
		// Both the bench-kind bit and the extra check must pass; a set with benches 0 is never
		// available anywhere.
		return (benches & host.benchKind()) != 0
				&& (available == null || available.test(player, host));
	}

	/** Whether the set is shown as locked: on a bench that can build it and the
	 *  show-locked check passing. */
	public boolean shownLocked(final ServerPlayer player, final BenchHost host) {
		// With no show-locked check the set is never shown locked, whatever the bench.
		return showLocked != null
				&& (benches & host.benchKind()) != 0
				&& showLocked.test(player, host);
	}

	/** A reason to refuse starting a build, or null to allow. */
	public Component gate(final ServerPlayer player, final Level level, final BlockPos pos) {
		return gate == null ? null : gate.check(player, level, pos);
	}

	/** A beat was played; may return a message for the player. */
	public Component beat(final ServerPlayer player,
			final BenchHost host,
			final CraftSession session,
			final int step, final int beat, final int variant, final float quality) {
		return onBeat == null ? null : onBeat.beat(player, host, session, step, beat, variant, quality);
	}

	/** The last beat landed: produce the result, or empty. */
	public ItemStack finish(final ServerPlayer player, final ServerLevel level,
			final BlockPos pos, final CraftSession session) {
		// Both a missing finish hook and a hook returning null give EMPTY, which means no result.
		final ItemStack s = finish == null ? ItemStack.EMPTY : finish.done(player, level, pos, session);
		return s == null ? ItemStack.EMPTY : s;
	}

	public BenchStep step(final int i) {
		// Out-of-range indices, negative included, give null rather than throwing.
		return i >= 0 && i < steps.size() ? steps.get(i) : null;
	}

	/** The lang key of step `i`, or empty if there is no such step. */
	public String stepKey(final int i) {
		final BenchStep s = step(i);
		// Example: id "minefactory:base" with step "frame" gives
		// "bench.melmelix.step.minefactory.base.frame".
		return s == null ? "" : "bench.melmelix.step." + key(id) + "." + s.name;
	}

	/** Required beats across all steps (a wrap's turns counted), at least one. */
	public int totalBeats() {
		int n = 0;
		for (final BenchStep s : steps) {
			// Counts only required beats; optional ones are left out. A step of 3 targets with one
			// optional adds 2.
			n += Long.bitCount(s.requiredMask());
		}
		// Floored at one so progress fractions built on this never divide by zero, even when every
		// beat is optional.
		return Math.max(1, n);
	}

	@FunctionalInterface
	public interface Cost {
		List<ItemStack> of(ServerPlayer player, CompoundTag context);
	}

	@FunctionalInterface
	public interface Available {
		boolean test(ServerPlayer player, BenchHost host);
	}

	@FunctionalInterface
	public interface Gate {
		Component check(ServerPlayer player, Level level, BlockPos pos);
	}

	@FunctionalInterface
	public interface BeatHook {
		Component beat(ServerPlayer player, BenchHost host, CraftSession session,
				int step, int beat, int variant, float quality);
	}

	@FunctionalInterface
	public interface Finish {
		ItemStack done(ServerPlayer player, ServerLevel level, BlockPos pos, CraftSession session);
	}

	/** Fluent builder for a {@link BenchSet}. */
	public static final class Builder {
		private final String id;
		private String titleKey;
		private String group = "misc";
		private String look;
		private int benches = ADVANCED;
		private boolean listed = true;
		private final List<BenchStep> steps = new ArrayList<>();
		private Supplier<ItemStack> icon;
		private Cost cost;
		private Available available;
		private Available showLocked;
		private String lockHint;
		private Gate gate;
		private BeatHook onBeat;
		private Finish finish;

		private Builder(final String id) {
			this.id = id;
			// Set here, before title() can run; a title() call after this replaces it.
			titleKey = "bench.melmelix.set." + key(id);
			look = id;
		}

		/** Overrides the title lang key. */
		public Builder title(final String langKey) {
			titleKey = langKey;
			return this;
		}

		/** Group the set files under. */
		public Builder group(final String group) {
			this.group = group;
			return this;
		}

		/** The book tile. Resolved when asked for, not now: items may not exist yet
		 *  when this runs. */
		public Builder icon(final Supplier<ItemStack> icon) {
			this.icon = icon;
			return this;
		}

		/** Bench kinds this set can be built on (bitmask). Defaults to ADVANCED. */
		public Builder benches(final int kinds) {
			benches = kinds;
			return this;
		}

		/** The assembly displays. */
		public Builder look(final String look) {
			this.look = look;
			return this;
		}

		/** Present in the bench but absent from the book. */
		public Builder unlisted() {
			listed = false;
			return this;
		}

		/** What building costs. The context carries per-set inputs; no cost means free. */
		public Builder cost(final Cost cost) {
			this.cost = cost;
			return this;
		}

		/** Extra check for whether the set can be built. */
		public Builder available(final Available available) {
			this.available = available;
			return this;
		}

		/** Show a set the player cannot build yet: on the bench, locked, with a hint. */
		public Builder showLocked(final Available showLocked) {
			this.showLocked = showLocked;
			return this;
		}

		/** Lang key shown when the set is locked. */
		public Builder lockHint(final String langKey) {
			this.lockHint = langKey;
			return this;
		}

		/** The start preflight. Return a reason to refuse, null to allow. */
		public Builder gate(final Gate gate) {
			this.gate = gate;
			return this;
		}

		public Builder step(final BenchStep step) {
			// Checked when the step is added, so targets or turns added to the step later are not
			// seen; WRAP counts turns here, others count targets.
			if (step.beats() <= 0) {
				throw new IllegalStateException("step " + step.name + " of " + id + " has nothing to do");
			}
			steps.add(step);
			return this;
		}

		/** Called on each beat; may return a message for the player. */
		public Builder onBeat(final BeatHook hook) {
			onBeat = hook;
			return this;
		}

		/** Produce the result after the last beat. */
		public Builder finish(final Finish finish) {
			this.finish = finish;
			return this;
		}

		public BenchSet build() {
			// A set must have at least one step; totalBeats() and step lookups rely on it.
			if (steps.isEmpty()) {
				throw new IllegalStateException("set " + id + " has no steps");
			}
			return new BenchSet(this);
		}

		/** Build and register. */
		public BenchSet register() {
			// Registering an id that is already present replaces the earlier set.
			return BenchSets.register(build());
		}
	}

}

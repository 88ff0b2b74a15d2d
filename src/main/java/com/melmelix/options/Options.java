package com.melmelix.options;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * The options registry for mod {@code melmelix}.
 *
 * <p>A <b>section</b> is a titled page of the options screen, declared with {@link #section}. An
 * <b>entry</b> is one {@link Opt} (or {@link HeaderEntry}) added to a section with
 * {@code Options.bool(...)}, {@code Options.integer(...)}, {@code Options.color(...)},
 * {@code Options.choice(...)}, {@code Options.button(...)}, or {@code Options.header(...)}.
 * Duplicate section or entry ids are refused.
 *
 * <p>The latter half routes the two scopes: the world set ({@link #worldOptions()}) is what the
 * server snapshots, with {@link #receiveWorld} / {@link #resetWorld} as the client's side of it, and
 * the client set is handled locally by {@link #resetClient()} / {@link #pollClient()}.
 */
public final class Options {

	/**
	 * Shared with the rest of the package so that world-option failures are logged under the same
	 * logger.
	 */
	static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Hands out declaration indexes. entries() sorts on these, so rows come out in the order they
	 * were declared, across every section.
	 */
	private static final AtomicInteger INDEX = new AtomicInteger();
	/**
	 * Id lookup and the duplicate guard in one: putIfAbsent rejects a second entry with the same
	 * id even when two threads declare at once.
	 */
	private static final Map<String, OptionEntry> BY_ID = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so the loops in worldOptions, resetClient and pollClient never throw
	 * ConcurrentModificationException if a declaration happens during a loop.
	 */
	private static final List<OptionEntry> ENTRIES = new CopyOnWriteArrayList<>();
	private static final List<OptionSection> SECTIONS = new CopyOnWriteArrayList<>();

	private Options() {
	}

	/**
	 * Each call returns a new value, starting at 0, and never returns the same value twice.
	 */
	static int nextIndex() {
		return INDEX.getAndIncrement();
	}

	// ---------------------------------------------------------------- sections

	/**
	 * Declares a section. The {@code order} decides the page's place among the others.
	 *
	 * @throws IllegalStateException on a duplicate {@code id}
	 */
	public static synchronized OptionSection section(String id, int order, boolean opOnly) {
		// Synchronized, so the duplicate check and the add that follows cannot interleave with a
		// second declaration of the same id.
		for (OptionSection s : SECTIONS) {
			if (s.id.equals(id))
				throw new IllegalStateException("Duplicate options section " + id);
		}
		OptionSection s = new OptionSection(id, order, opOnly);
		SECTIONS.add(s);
		return s;
	}

	// ---------------------------------------------------------------- declaration

	/** Declares and returns a switch row. */
	public static BoolOpt bool(String id, OptionScope scope, OptionSection section, boolean defaultValue) {
		return add(new BoolOpt(id, scope, section, defaultValue));
	}

	/** Declares and returns a numeric row with the range {@code [min, max]}. */
	public static IntOpt integer(String id, OptionScope scope, OptionSection section, int defaultValue, int min, int max) {
		return add(new IntOpt(id, scope, section, defaultValue, min, max));
	}

	/** Declares and returns a colour row. */
	public static ColorOpt color(String id, OptionScope scope, OptionSection section, int defaultRgb) {
		return add(new ColorOpt(id, scope, section, defaultRgb));
	}

	/** Declares and returns a choice row. */
	public static ChoiceOpt choice(String id, OptionScope scope, OptionSection section, String defaultValue, String... choices) {
		return add(new ChoiceOpt(id, scope, section, defaultValue, choices));
	}

	/** Declares and returns an action row. */
	public static ButtonOpt button(String id, OptionScope scope, OptionSection section) {
		return add(new ButtonOpt(id, scope, section));
	}

	/** Declares and returns a non-option row that only names the options under it. */
	public static HeaderEntry header(String id, OptionSection section) {
		return add(new HeaderEntry(id, section));
	}

	private static <E extends OptionEntry> E add(E entry) {
		// The id is claimed before the list is touched, so a refused duplicate never reaches
		// ENTRIES.
		if (BY_ID.putIfAbsent(entry.id, entry) != null)
			throw new IllegalStateException("Duplicate option id " + entry.id);
		ENTRIES.add(entry);
		return entry;
	}

	// ------------------------------------------------------------------ lookup

	public static OptionEntry byId(String id) {
		// A null id returns null instead of reaching the map, because ConcurrentHashMap rejects
		// null keys.
		return id == null ? null : BY_ID.get(id);
	}

	/** The registered sections, sorted: by {@code order} first, then by {@code id}. */
	public static List<OptionSection> sections() {
		// A copy is sorted, so callers get a stable order and SECTIONS keeps its insertion order.
		// Ties on order fall back to id, for example two sections at order 100 sort
		// alphabetically.
		List<OptionSection> list = new ArrayList<>(SECTIONS);
		list.sort(Comparator.comparingInt((OptionSection s) -> s.order).thenComparing(s -> s.id));
		return list;
	}

	/** The registered entries of a section, in declaration order. */
	public static List<OptionEntry> entries(OptionSection section) {
		List<OptionEntry> list = new ArrayList<>();
		for (OptionEntry e : ENTRIES) {
			// Compared by identity, not by id: only the OptionSection instance returned by
			// section() matches.
			if (e.section == section)
				list.add(e);
		}
		list.sort(Comparator.comparingInt(e -> e.index));
		return list;
	}

	/**
	 * A new list on every call, in declaration order, holding only Opt entries with WORLD scope.
	 * Headers and client options are left out.
	 */
	public static List<Opt<?>> worldOptions() {
		List<Opt<?>> list = new ArrayList<>();
		for (OptionEntry e : ENTRIES) {
			if (e instanceof Opt<?> o && o.scope == OptionScope.WORLD)
				list.add(o);
		}
		return list;
	}

	public static <T> void setLocal(Opt<T> opt, T value) {
		opt.setClientLocal(value);
	}

	// ------------------------------------------------------------------ world set

	/** Applies a snapshot from the server; ids missing from it are passed on as {@code null}. */
	public static void receiveWorld(CompoundTag values) {
		// An id the server left out goes through the same null path as resetWorld, so each option
		// handles both cases alike.
		for (Opt<?> o : worldOptions())
			o.receiveWorld(values.contains(o.id) ? values.getString(o.id) : null);
	}

	public static void resetWorld() {
		for (Opt<?> o : worldOptions())
			o.receiveWorld(null);
	}

	// ------------------------------------------------------------------ client set

	/** Resets every client option, logging any that fail. */
	public static void resetClient() {
		// One failing option is logged and skipped, so the options after it are still reset.
		for (OptionEntry e : ENTRIES) {
			if (e instanceof Opt<?> o && o.scope == OptionScope.CLIENT) {
				try {
					o.resetClient();
				} catch (RuntimeException ex) {
					LOGGER.warn("Infinity Bound: couldn't reset option {}", o.id, ex);
				}
			}
		}
	}

	public static void pollClient() {
		for (OptionEntry e : ENTRIES) {
			if (e instanceof Opt<?> o && o.scope == OptionScope.CLIENT)
				o.pollClientBackend();
		}
	}
}

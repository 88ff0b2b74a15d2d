package com.melmelix.space.station;

import com.melmelix.space.SpaceSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All stations, with their upgrades, members and logs, kept in one
 * world-global save.
 */
public final class Stations extends SavedData {
	/** The dimension stations live in. */
	public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
			ResourceLocation.fromNamespaceAndPath("melmelix", "stations"));

	/**
	 * At most three stations per body, filling rentable slots 1..3.
	 */
	public static final int MAX_PER_BODY = 3;
	/**
	 * Two more than the cap so slots 0..4 fit one array; slot 0 and slot 4 are never handed out by
	 * freeSlot, only slots 1 through 3.
	 */
	public static final int SLOTS = MAX_PER_BODY + 2; // 1..3 rentable

	private static final String NAME = "melmelix_stations";
	/**
	 * Insertion-ordered, so all(), at() and save() list stations in the order they were added or
	 * loaded.
	 */
	private final Map<Integer, Station> byId = new LinkedHashMap<>();
	/**
	 * Never reused: creation only increments it, and load raises it past every saved id, so a
	 * removed station's id is not given out again.
	 */
	private int nextId;

	public static Stations get(MinecraftServer server) {
		// Stored on the overworld so there is one copy for the whole server, whichever dimension
		// asks.
		return server.overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(Stations::new, Stations::load, null), NAME);
	}

	public static boolean isStations(Level level) {
		// Reference comparison works because dimension keys are interned by the game.
		return level != null && level.dimension() == LEVEL;
	}

	public Collection<Station> all() { return Collections.unmodifiableCollection(byId.values()); }

	public Station byId(int id) { return byId.get(id); }

	/** Marks the save dirty after a station was changed directly. */
	void changed() { setDirty(); }

	/**
	 * First match in insertion order; an owner may hold stations on several bodies, so this picks
	 * whichever was added first.
	 */
	public Station byOwner(UUID owner) {
		for (Station s : byId.values()) if (s.owner().equals(owner)) return s;
		return null;
	}

	public Station byOwner(UUID owner, SpaceSystem.Body body) {
		for (Station s : byId.values()) if (s.owner().equals(owner) && s.body() == body) return s;
		return null;
	}

	public List<Station> ownedBy(UUID owner) {
		List<Station> out = new ArrayList<>();
		for (Station s : byId.values()) if (s.owner().equals(owner)) out.add(s);
		// Sorted by id so callers get a stable order independent of map order.
		out.sort(Comparator.comparingInt(Station::id));
		return out;
	}

	/** Stations at one body. */
	public List<Station> at(SpaceSystem.Body body) {
		List<Station> out = new ArrayList<>();
		for (Station s : byId.values()) if (s.body() == body) out.add(s);
		return out;
	}

	/** The station whose parcel contains this x/z anywhere in the world, or null. */
	public Station atPos(BlockPos pos) { return atPos(byId.values(), pos.getX() + 0.5, pos.getZ() + 0.5); }

	public Station atPos(double x, double z) { return atPos(byId.values(), x, z); }

	// Static versions over any station list.

	public static Station byOwner(Collection<Station> list, UUID owner) {
		for (Station s : list) if (s.owner().equals(owner)) return s;
		return null;
	}

	public static Station byOwner(Collection<Station> list, UUID owner, SpaceSystem.Body body) {
		for (Station s : list) if (s.owner().equals(owner) && s.body() == body) return s;
		return null;
	}

	public static List<Station> ownedBy(Collection<Station> list, UUID owner) {
		List<Station> out = new ArrayList<>();
		for (Station s : list) if (s.owner().equals(owner)) out.add(s);
		out.sort(Comparator.comparingInt(Station::id));
		return out;
	}

	public static List<Station> at(Collection<Station> list, SpaceSystem.Body body) {
		List<Station> out = new ArrayList<>();
		for (Station s : list) if (s.body() == body) out.add(s);
		return out;
	}

	public static Station atPos(Collection<Station> list, double x, double z) {
		// The station id is its plot's grid cell: x index plus 16 times z index.
		int id = grid((float) (x / 4096.0)) + 16 * grid((float) (z / 4096.0));
		for (Station s : list) if (s.id() == id && s.inPlot(x, z)) return s;
		return null;
	}

	/**
	 * Math.round of a float rounds half up, so a point exactly between two cells falls in the
	 * higher one.
	 */
	private static int grid(float coord) { return Math.round(coord); }

	/** The next free rentable slot (1..3) on a body, or -1 when full or not allowed. */
	public int freeSlot(SpaceSystem.Body body) {
		if (!Station.allowed(body)) return -1;
		List<Station> here = at(body);
		// Checked before scanning slots so a body at the cap returns -1 even if saved slots lie
		// outside 1..3.
		if (here.size() >= MAX_PER_BODY) return -1;
		boolean[] taken = new boolean[SLOTS];
		// Out-of-range slots from old saves are ignored rather than indexing past the array.
		for (Station s : here) if (s.slot() >= 0 && s.slot() < SLOTS) taken[s.slot()] = true;
		for (int i = 1; i <= MAX_PER_BODY; i++) if (!taken[i]) return i;
		return -1;
	}

	public Station sharedOrNull() { return shared(byId.values()); }

	/** The shared station in the list, or null. */
	public static Station shared(Collection<Station> list) {
		for (Station s : list) if (s.shared()) return s;
		return null;
	}

	/**
	 * The shared station, created on first use at Mega's body with Mega's
	 * upgrade layout.
	 */
	public Station shared(long time) {
		Station s = sharedOrNull();
		if (s == null) {
			// The id is taken from the same counter as ordinary stations, so it never collides
			// with them.
			s = new Station(nextId++, Mega.OWNER, "", Mega.BODY, 1, EnumSet.noneOf(Upgrade.class), "");
			s.setShared(true);
			// The layout is fixed from Mega's upgrades, not left empty like a new station.
			s.setUpgrades(MegaLayout.upgrades(0L));
			s.log(time, "gui.melmelix.station.log.found_derelict", "");
			// Added only after setup, so nothing sees a half-built shared station.
			byId.put(s.id(), s);
			setDirty();
		}
		return s;
	}

	/** Removes a station unless it is the shared one. */
	void retire(Station s) {
		// The shared station is kept; use remove to drop it as well.
		if (s.shared()) return;
		byId.remove(s.id());
		setDirty();
	}

	/** Every station except the shared one. */
	public List<Station> legacy() {
		List<Station> out = new ArrayList<>();
		for (Station s : byId.values()) if (!s.shared()) out.add(s);
		return out;
	}

	/**
	 * Builds a new station in the body's next free slot, or returns null if the
	 * owner already has one there or no slot is free.
	 */
	public Station create(UUID owner, String ownerName, SpaceSystem.Body body, long time) {
		// One station per owner per body, checked before a slot is picked.
		if (byOwner(owner, body) != null) return null;
		int slot = freeSlot(body);
		if (slot < 0) return null;
		Station s = new Station(nextId++, owner, ownerName, body, slot, EnumSet.noneOf(Upgrade.class), "");
		s.log(time, "gui.melmelix.station.log.built", "");
		byId.put(s.id(), s);
		setDirty();
		return s;
	}

	public void addUpgrade(Station s, Upgrade u, long time) {
		s.add(u);
		s.log(time, "gui.melmelix.station.log.upgraded", u.langKey());
		setDirty();
	}

	public void rename(Station s, String name) { s.setName(name); setDirty(); }

	/** The owner's last-known name. */
	public void ownerName(Station s, String name) {
		// Only dirties the save when the name really changed, since this may be called often.
		if (!s.ownerName().equals(name)) { s.setOwnerName(name); setDirty(); }
	}

	public void log(Station s, long time, String key, String arg) {
		s.log(time, key, arg);
		setDirty();
	}

	/**
	 * Records a station's built-plot mask as a rev-2 layout and clears the
	 * old v1 mask.
	 */
	void built(Station s, int mask) {
		s.builtMask = mask;
		s.builtRev = 2;
		// -1 marks the v1 mask as gone, so the rev-2 mask is the one that counts.
		s.v1Mask = -1;
		setDirty();
	}

	public boolean addMember(Station s, UUID id, String name) {
		boolean ok = s.addMember(id, name);
		if (ok) setDirty();
		return ok;
	}

	public boolean removeMember(Station s, UUID id) {
		boolean ok = s.removeMember(id);
		if (ok) setDirty();
		return ok;
	}

	/** Removes a station, shared or not. */
	public void remove(Station s) {
		byId.remove(s.id());
		setDirty();
	}

	/** Client-side copy of the station list. */
	private static volatile List<Station> client = List.of();

	public static List<Station> client() { return client; }

	/**
	 * Copied so later changes to the caller's list don't reach readers; the volatile field lets
	 * other threads see the new list at once.
	 */
	public static void setClient(java.util.List<Station> list) { client = java.util.List.copyOf(list); }

	/** Server reads the save; the client reads the mirror. */
	public static Collection<Station> view(Level level) {
		// Any level without a server, including null, falls back to the client mirror.
		if (level == null || level.isClientSide || level.getServer() == null) return client;
		return get(level.getServer()).all();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putInt("NextId", nextId);
		ListTag l = new ListTag();
		for (Station s : byId.values()) l.add(s.save());
		tag.put("Stations", l);
		return tag;
	}

	static Stations load(CompoundTag tag, HolderLookup.Provider registries) {
		Stations d = new Stations();
		// Saves without NextId read as 0; the loop below raises it past every loaded id.
		d.nextId = tag.getInt("NextId");
		for (Tag t : tag.getList("Stations", Tag.TAG_COMPOUND)) {
			Station s = Station.load((CompoundTag) t);
			d.byId.put(s.id(), s);
			// Guards against a stale NextId so new stations never reuse a loaded id.
			d.nextId = Math.max(d.nextId, s.id() + 1);
		}
		return d;
	}
}

package com.melmelix.space.ship.interior;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.ship.interior.gen.InteriorPlan;
import com.melmelix.space.site.SpaceMigration;
import com.melmelix.space.site.SpaceSites;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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
import net.minecraft.world.phys.Vec3;

/** Registry of ship interiors, one per owner and tier class, laid out on a slot grid in the ships dimension.
 * <p>Also remembers where each ship was last seen and which ship each player last boarded from.</p> */
public final class ShipInteriors extends SavedData {
    /** The dimension holding the ship interiors. */
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("melmelix", "ships"));

    public static final String OWNER_TAG = "melmelix_interior_owner";

    /** Slot pitch of the half interiors. */
    public static final int SPACING = 256;
    /** Slots per row, in X. */
    public static final int ROW = 64;
    /** Slot pitch of the wide interiors. */
    public static final int WIDE = 1024;
    /** Minimum gap between a plan's extent and its slot's edge. */
    public static final int MARGIN = 16;
    /** Y of every interior's origin. */
    public static final int ORIGIN_Y = 64;
    private static final String NAME = "melmelix_ship_interiors";

    /** The data of one interior. */
    public static final class Interior {
        private final int id;
        private final UUID owner;
        private final int tier;
        private final boolean wide;
        private final int slot;
        String ownerName;
        /** Plan version this interior was last built at, or -1 if never built. */
        int builtVersion = -1;

        Interior(int id, UUID owner, int tier, String ownerName, boolean wide, int slot) {
            this.id = id;
            this.owner = owner;
            this.tier = tier;
            this.ownerName = ownerName == null ? "" : ownerName;
            this.wide = wide;
            this.slot = slot;
        }

        /** True iff this interior sits on the 1024-block pitch. */
        public boolean wide() {
            return wide;
        }

        /** The slot number the origin is derived from: its index among wide interiors if {@link #wide}, among half interiors otherwise. */
        public int slot() {
            return slot;
        }

        /** Distance from the slot's centre to its edge. */
        public int reach() {
            // Half slots reach 128 blocks from their origin and wide slots reach 512.
            return (wide ? WIDE : SPACING) / 2;
        }

        /** The interior's id. */
        public int id() {
            return id;
        }

        /** The player whose interior this is. */
        public UUID owner() {
            return owner;
        }

        /** The tier class this interior was created for. */
        public int tier() {
            return tier;
        }

        /** The owner's name as last known. */
        public String ownerName() {
            return ownerName;
        }

        /** The interior's plan for its tier class. */
        public InteriorPlan.Plan plan() {
            return InteriorPlan.plan(tier);
        }

        /** The interior's origin; wide slots lie in rows toward negative Z, half slots toward positive Z. */
        public BlockPos origin() {
            // Wide rows start one pitch below Z 0 so that no wide slot, with its 512 reach,
            // overlaps the half field, which lies at Z -128 and up.
            return wide
                    ? new BlockPos((slot % ROW) * WIDE, ORIGIN_Y, -(slot / ROW + 1) * WIDE)
                    : new BlockPos((slot % ROW) * SPACING, ORIGIN_Y, (slot / ROW) * SPACING);
        }

        /** World position relative to this interior's origin. */
        public Vec3 local(Vec3 world) {
            BlockPos o = origin();
            return world.subtract(o.getX(), o.getY(), o.getZ());
        }

        /** A plan-local point, as a world position. */
        public Vec3 world(double x, double y, double z) {
            BlockPos o = origin();
            return new Vec3(o.getX() + x, o.getY() + y, o.getZ() + z);
        }
    }

    /** Last known place and state of a ship. */
    public static final class Link {
        final UUID ship;
        UUID owner;
        int tier;
        ResourceKey<Level> dim;
        Vec3 pos;
        float yaw;
        float pitch;
        boolean alive;
        long seen;

        Link(UUID ship, UUID owner, int tier, ResourceKey<Level> dim, Vec3 pos, float yaw, float pitch,
                boolean alive, long seen) {
            this.ship = ship;
            this.owner = owner;
            this.tier = tier;
            this.dim = dim;
            this.pos = pos;
            this.yaw = yaw;
            this.pitch = pitch;
            this.alive = alive;
            this.seen = seen;
        }

        public UUID ship() {
            return ship;
        }

        public UUID owner() {
            return owner;
        }

        public int tier() {
            return tier;
        }

        public ResourceKey<Level> dim() {
            return dim;
        }

        public Vec3 pos() {
            return pos;
        }

        public float yaw() {
            return yaw;
        }

        public float pitch() {
            return pitch;
        }

        /** True while the ship is present; false once it is gone. Its last position is kept either way. */
        public boolean alive() {
            return alive;
        }
    }

    private final Map<Integer, Interior> byId = new LinkedHashMap<>();
    private final Map<UUID, Link> links = new HashMap<>();
    private final Map<UUID, UUID> via = new HashMap<>();
    /** Half interiors by slot. */
    private final Map<Integer, Interior> oldSlots = new HashMap<>();
    /** Wide interiors by slot, on the 1024-block pitch. */
    private final Map<Integer, Interior> wideSlots = new HashMap<>();
    private int nextId;
    private int nextWide;

    /** Layout version; ship links in saves below it are migrated on load. */
    private static final int LAYOUT = 247;
    /** Slot version; saves below it have every interior moved to a fresh wide slot on load. */
    private static final int SLOTS = 272;

    public static ShipInteriors get(MinecraftServer server) {
        // The data is stored in the overworld's data storage, so one instance serves the whole
        // server whatever dimension asks for it.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ShipInteriors::new, ShipInteriors::load, null), ShipInteriors.NAME);
    }

    /** True iff {@code level} is the interiors dimension. */
    public static boolean isShips(Level level) {
        return level != null && level.dimension() == LEVEL;
    }

    public Collection<Interior> all() {
        return Collections.unmodifiableCollection(byId.values());
    }

    public Interior byId(int id) {
        return byId.get(id);
    }

    /** The tier class that decides which interior a tier maps to. */
    public static int cls(int tier) {
        return InteriorPlan.cls(tier);
    }

    public synchronized Interior find(UUID owner, int tier) {
        int t = cls(tier);
        for (Interior i : byId.values()) {
            // Interiors store their tier class, not the raw tier, so the lookup compares against
            // cls(tier).
            if (i.owner.equals(owner) && i.tier == t) {
                return i;
            }
        }
        return null;
    }

    public synchronized Interior getOrCreate(UUID owner, String ownerName, int tier) {
        Interior i = find(owner, tier);
        if (i == null) {
            // New interiors always go to the wide field; half slots only come from saves that were
            // already built.
            i = new Interior(freshId(), owner, cls(tier), ownerName, true, freshWide());
            add(i);
            setDirty();
        } else if (ownerName != null && !ownerName.isEmpty() && !ownerName.equals(i.ownerName)) {
            i.ownerName = ownerName;
            setDirty();
        }
        return i;
    }

    private int freshId() {
        // Skips ids already taken; nextId may lag behind them after loading, so this keeps new ids
        // unique.
        while (byId.containsKey(nextId)) {
            nextId++;
        }
        return nextId++;
    }

    /** The next free slot in the wide field. */
    private int freshWide() {
        // The same applies here: skip slots already in use so a new interior never lands on a
        // taken wide slot.
        while (wideSlots.containsKey(nextWide)) {
            nextWide++;
        }
        return nextWide++;
    }

    private void add(Interior i) {
        byId.put(i.id, i);
        (i.wide ? wideSlots : oldSlots).put(i.slot, i);
    }

    /** The interior whose slot contains this point, if any, in the half field or the wide one. */
    public synchronized Interior atPos(double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        if (bz < -512) {
            // Wide slots start at Z -1024 and reach 512 either side of their origin, so slot row 0
            // covers Z -1536 to -513 and the -512 cut divides the two fields. Example: z = -1600
            // gives floorDiv(-1088, 1024) = -2, so row 1.
            int col = Math.floorDiv(bx + 512, WIDE), row = -Math.floorDiv(bz + 512, WIDE) - 1;
            return col < 0 || col >= ROW || row < 0 ? null : wideSlots.get(row * ROW + col);
        }
        // Half slots are centred on their origin, so offsetting by 128 (half of SPACING) gives the
        // slot whose origin is nearest. Example: x = 300 gives floorDiv(428, 256) = 1, so column 1
        // with origin X 256.
        int col = Math.floorDiv(bx + 128, SPACING), row = Math.floorDiv(bz + 128, SPACING);
        if (col < 0 || col >= ROW || row < 0) {
            return null;
        }
        return oldSlots.get(row * ROW + col);
    }

    /** True iff {@code i}'s plan fits inside its slot with {@link #MARGIN} to spare, and between Y 0 and 128. */
    public static boolean fits(Interior i) {
        InteriorPlan.Grid g = i.plan().grid();
        int r = i.reach() - MARGIN;
        // The plan grid is taken relative to the origin, so each signed extent must stay within
        // the slot's reach less the margin. Example: a wide interior allows up to 512 - 16 = 496
        // blocks each way.
        return -g.minX <= r && g.maxX <= r
                && -g.minZ <= r && g.maxZ <= r
                && ORIGIN_Y + g.minY >= 0
                && ORIGIN_Y + g.maxY < 128;
    }

    /** Records that {@code i} now stands at {@code version} of its plan. */
    void built(Interior i, int version) {
        i.builtVersion = version;
        setDirty();
    }

    /* Remembered ships */
    public Link link(UUID ship) {
        return links.get(ship);
    }

    /** Records that {@code ship} was seen in {@code dim} at {@code pos}. */
    void see(UUID ship, UUID owner, int tier, ResourceKey<Level> dim, Vec3 pos, float yaw, float pitch, long time) {
        Link l = links.get(ship);
        if (l == null) {
            links.put(ship, new Link(ship, owner, tier, dim, pos, yaw, pitch, true, time));
        } else {
            l.owner = owner;
            l.tier = tier;
            l.dim = dim;
            l.pos = pos;
            l.yaw = yaw;
            l.pitch = pitch;
            l.alive = true;
            l.seen = time;
        }
        setDirty();
    }

    /** Marks {@code ship} as gone. Its last position is kept. */
    void gone(UUID ship) {
        Link l = links.get(ship);
        if (l != null && l.alive) {
            l.alive = false;
            setDirty();
        }
    }

    /* Player to ship links */

    /** The ship {@code player} last boarded from, if recorded. */
    public UUID via(UUID player) {
        return via.get(player);
    }

    void setVia(UUID player, UUID ship) {
        // Map.put returns the previous value, so the data is marked dirty only when the player's
        // ship actually changes, including the first time it is set.
        if (!ship.equals(via.put(player, ship))) {
            setDirty();
        }
    }

    /** The ship an exit from {@code interior} leads to: the player's last ship if it matches the interior and is alive, else the owner's matching ship, preferring alive and then most recently seen ones, else the player's last ship if it is the owner's. */
    public Link shipFor(Interior interior, UUID player) {
        UUID v = player == null ? null : via.get(player);
        Link l = v == null ? null : links.get(v);
        // The player's last ship is used only if it belongs to this interior's owner and tier
        // class and is still present; otherwise it falls through to the owner's best matching
        // ship.
        if (l != null && l.owner.equals(interior.owner) && cls(l.tier) == cls(interior.tier) && l.alive) {
            return l;
        }
        Link best = null;
        for (Link c : links.values()) {
            if (c.owner.equals(interior.owner) && cls(c.tier) == cls(interior.tier)) {
                // Present ships beat gone ones whatever their age; among ships in the same state,
                // the most recently seen wins.
                if (best == null || c.alive && !best.alive
                        || c.alive == best.alive && c.seen > best.seen) {
                    best = c;
                }
            }
        }
        // This last fallback ignores tier class, so an exit still leads to one of the owner's
        // ships when no link of the matching class is left.
        if (best == null && l != null && l.owner.equals(interior.owner)) {
            best = l;
        }
        return best;
    }

    /* Upkeep */

    /** Forgets gone ships unseen for longer than {@code maxAge}, unless some player is still linked to them. */
    void prune(long now, long maxAge) {
        List<UUID> drop = new ArrayList<>();
        for (Link l : links.values()) {
            // Links that some player still boarded from are kept, so shipFor can still resolve
            // that player's last ship.
            if (!l.alive && now - l.seen > maxAge && !via.containsValue(l.ship)) {
                drop.add(l.ship);
            }
        }
        if (!drop.isEmpty()) {
            drop.forEach(links::remove);
            setDirty();
        }
    }

    // ---- Persistence ----
    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("NextId", nextId);
        // The current layout and slot versions are always written, so a save loaded back later
        // runs no migration again.
        tag.putInt("Layout", LAYOUT);
        tag.putInt("Slots", SLOTS);
        tag.putInt("NextWide", nextWide);
        ListTag l = new ListTag();
        for (Interior i : byId.values()) {
            CompoundTag t = new CompoundTag();
            t.putInt("Id", i.id);
            t.putUUID("Owner", i.owner);
            t.putInt("Tier", i.tier);
            t.putString("OwnerName", i.ownerName);
            t.putInt("Built", i.builtVersion);
            t.putBoolean("Wide", i.wide);
            t.putInt("Slot", i.slot);
            l.add(t);
        }
        tag.put("Interiors", l);
        ListTag ll = new ListTag();
        for (Link k : links.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Ship", k.ship);
            t.putUUID("Owner", k.owner);
            t.putInt("Tier", k.tier);
            t.putString("Dim", k.dim.location().toString());
            t.putDouble("X", k.pos.x);
            t.putDouble("Y", k.pos.y);
            t.putDouble("Z", k.pos.z);
            t.putFloat("Yaw", k.yaw);
            t.putFloat("Pitch", k.pitch);
            t.putBoolean("Alive", k.alive);
            t.putLong("Seen", k.seen);
            ll.add(t);
        }
        tag.put("Links", ll);
        ListTag vl = new ListTag();
        for (Map.Entry<UUID, UUID> e : via.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", e.getKey());
            t.putUUID("Ship", e.getValue());
            vl.add(t);
        }
        tag.put("Via", vl);
        return tag;
    }

    static ShipInteriors load(CompoundTag tag, HolderLookup.Provider registries) {
        ShipInteriors d = new ShipInteriors();
        d.nextId = tag.getInt("NextId");
        d.nextWide = tag.getInt("NextWide");
        // Saves from an older layout or slot numbering are migrated below; mark dirty so the result is written back.
        boolean old = tag.getInt("Layout") < LAYOUT;
        boolean oldSlots = tag.getInt("Slots") < SLOTS;
        if (old || oldSlots) {
            d.setDirty();
        }
        // First pass: keep rows with an owner and move the id and wide slot counters past all of them,
        // so that fresh ids and slots handed out in the second pass never collide with a saved one.
        List<CompoundTag> rows = new ArrayList<>();
        for (Tag x : tag.getList("Interiors", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) x;
            if (t.hasUUID("Owner")) {
                rows.add(t);
                d.nextId = Math.max(d.nextId, t.getInt("Id") + 1);
                // Only counted for current saves, because old slot numbers were half-field ids and
                // say nothing about the wide field.
                if (!oldSlots && t.getBoolean("Wide")) {
                    d.nextWide = Math.max(d.nextWide, t.getInt("Slot") + 1);
                }
            }
        }
        for (CompoundTag t : rows) {
            int id = t.getInt("Id");
            int built = t.contains("Built") ? t.getInt("Built") : -1;
            // Under the old slot numbering every interior was a half one whose slot was its id.
            boolean wide = !oldSlots && t.getBoolean("Wide");
            int slot = oldSlots ? id : t.getInt("Slot");
            // A negative slot would give an origin outside the field that atPos can map back, so
            // it is handled like a clash.
            boolean clash = d.byId.containsKey(id)
                    || slot < 0 || (wide ? d.wideSlots : d.oldSlots).containsKey(slot);
            if (clash) {
                LogUtils.getLogger().warn(
                        "Ship interiors: interior {} (owner {}) shared an id or slot; given a fresh one",
                        id, t.getUUID("Owner"));
            }
            // Clashing interiors, and half ones never built, move to a fresh wide slot and are rebuilt.
            if (clash || !wide && built < 0) {
                // The id is replaced only when it is taken, so an interior that moved for its slot
                // alone keeps its id.
                if (d.byId.containsKey(id)) {
                    id = d.freshId();
                }
                wide = true;
                slot = d.freshWide();
                // A new slot holds no built interior, so the build version is reset and the
                // interior is rebuilt on its next use.
                built = -1;
                d.setDirty();
            }
            Interior i = new Interior(id, t.getUUID("Owner"), t.getInt("Tier"), t.getString("OwnerName"), wide, slot);
            i.builtVersion = built;
            d.add(i);
        }
        for (Tag x : tag.getList("Links", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) x;
            ResourceLocation dim = ResourceLocation.tryParse(t.getString("Dim"));
            // Rows with no ship id, no owner or an unreadable dimension are dropped, because a
            // Link needs all three.
            if (!t.hasUUID("Ship") || !t.hasUUID("Owner") || dim == null) {
                continue;
            }
            ResourceKey<Level> where = ResourceKey.create(Registries.DIMENSION, dim);
            Vec3 at = new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
            // Migration only runs for saves written before this layout version; otherwise the
            // stored dimension and position are used as they are.
            if (old) {
                if (where.equals(SpaceSystem.SPACE)) {
                    at = SpaceMigration.place(at);
                } else if (SpaceSites.isAsgardKey(where)) {
                    /* Links in an Asgard site are moved to space, keeping their position. */
                    where = SpaceSystem.SPACE;
                }
            }
            d.links.put(t.getUUID("Ship"), new Link(t.getUUID("Ship"), t.getUUID("Owner"), t.getInt("Tier"),
                    where, at,
                    t.getFloat("Yaw"), t.getFloat("Pitch"), t.getBoolean("Alive"), t.getLong("Seen")));
        }
        for (Tag x : tag.getList("Via", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) x;
            if (t.hasUUID("Player") && t.hasUUID("Ship")) {
                d.via.put(t.getUUID("Player"), t.getUUID("Ship"));
            }
        }
        return d;
    }
}

package com.melmelix.space.station;

import com.melmelix.space.SpaceSystem;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/**
 * A station in orbit around a planet. Each station owns its own plot of the Station dimension,
 * 1024x1024 by default; a shared station's plot grows to the megastructure envelope.
 */
public final class Station {
    // Station dimension plots are spaced far apart so two stations are never near each other.
    public static final int SPACING = 4096;
    public static final int ROW = 16;              // plots per row before wrapping to the next row
    public static final int ORIGIN_Y = 100;

    /** Plot half-extent of a personal station. */
    public static final int PLOT_HALF = 512;

    /** Construction log lines kept per station. */
    public static final int LOG_MAX = 8;

    /** Plan revision written to saves; saves without it carry their built mask as {@link #v1Mask}. */
    public static final int PLAN_VERSION = 2;

    /** Maximum number of co-owners besides the owner. */
    public static final int MEMBERS_MAX = 16;

    private final int id;
    private final UUID owner;
    private String ownerName;   // display only
    private final SpaceSystem.Body body;
    private final int slot;                       // 0 and 4 = the poles, 1-3 = equatorial slots
    private final EnumSet<Upgrade> upgrades;
    private String name;
    private final List<LogLine> log = new ArrayList<>();
    int builtMask = -1;   // highest plan mask built so far, -1 if none recorded
    int builtRev = PLAN_VERSION;
    /** Built mask carried over from a v1 plan while the station migrates; -1 when there is none. */
    int v1Mask = -1;

    /** A co-owner or guest: id and display name. */
    public record Member(UUID id, String name) {
        public static final StreamCodec<ByteBuf, Member> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Member::id, ByteBufCodecs.STRING_UTF8, Member::name, Member::new);
    }

    /** Co-owners: they may talk to the station and build from it, like the owner. */
    private final List<Member> members = new ArrayList<>();

    /** One construction log entry (see {@link #log()}); persisted and synced with the station. */
    public record LogLine(long time, String key, String arg) {
        public static final StreamCodec<ByteBuf, LogLine> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, LogLine::time,
                ByteBufCodecs.STRING_UTF8, LogLine::key,
                ByteBufCodecs.STRING_UTF8, LogLine::arg,
                LogLine::new);
    }

    public static final int GUESTS_MAX = 8;
    /** Shared mode: the plot grows to the megastructure envelope and one shared blueprint grows in it. */
    private boolean shared;
    /** Shared station integrity: bit i set = stage i repaired. Only meaningful when {@link #shared}. */
    private long repaired;
    /** Repaired mask last built, or -1 if none recorded. Shared stations only. */
    long builtRepaired = -1;
    int megaRev = 4;
    /** Per shared-stage progress: stageIndex → per-cell materials delivered so far. */
    private final Map<Integer, int[]> progress = new TreeMap<>();
    /** Per shared-stage, per-player contribution amounts (player → count). */
    final Map<Integer, Map<UUID, Integer>> shares = new HashMap<>();
    /** Contribution point totals per player. */
    private final Map<UUID, Contributor> contributors = new LinkedHashMap<>();
    /** Quarter claims: which owner holds each quarter (layout's quarter cell → Claim). */
    private final Map<Integer, Claim> quarters = new TreeMap<>();

    /** A claimed quarter in a shared station: its owner and the guests allowed to build there. */
    public record Claim(UUID owner, String ownerName, long since, List<Member> guests) {
        public static final StreamCodec<ByteBuf, Claim> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Claim::owner, ByteBufCodecs.STRING_UTF8, Claim::ownerName,
                ByteBufCodecs.VAR_LONG, Claim::since,
                Member.CODEC.apply(ByteBufCodecs.list(64)), Claim::guests, Claim::new);

        public boolean mayBuild(UUID id) {
            // Only the quarter's owner and its listed guests may build there; station co-owners
            // are not checked here.
            if (owner.equals(id)) return true;
            for (Member m : guests) if (m.id().equals(id)) return true;
            return false;
        }
    }
    /** A player's contribution points; sorted by points when sent. */
    public record Contributor(UUID id, String name, int points) {
        public static final StreamCodec<ByteBuf, Contributor> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Contributor::id, ByteBufCodecs.STRING_UTF8, Contributor::name,
                ByteBufCodecs.VAR_INT, Contributor::points, Contributor::new);
    }

    public Station(int id, UUID owner, String ownerName, SpaceSystem.Body body, int slot,
                   Set<Upgrade> upgrades, String name) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.body = body;
        this.slot = slot;
        // EnumSet.copyOf throws on an empty non-EnumSet collection, so the empty case is built
        // explicitly.
        this.upgrades = upgrades.isEmpty() ? EnumSet.noneOf(Upgrade.class) : EnumSet.copyOf(upgrades);
        this.name = name == null ? "" : name;
    }

    public int id() { return id; }
    public UUID owner() { return owner; }
    public String ownerName() { return ownerName; }
    void setOwnerName(String n) { this.ownerName = n == null ? "" : n; }
    public SpaceSystem.Body body() { return body; }
    public int slot() { return slot; }
    public String name() { return name; }
    void setName(String n) { this.name = n == null ? "" : n; }

    public Set<Upgrade> upgrades() { return Collections.unmodifiableSet(upgrades); }
    public boolean has(Upgrade u) { return upgrades.contains(u); }
    void add(Upgrade u) { upgrades.add(u); }
    void setUpgrades(Set<Upgrade> set) { upgrades.clear(); upgrades.addAll(set); }
    public int tier() { return Upgrade.tierOf(upgrades); }
    public int upgradeMask() { return mask(upgrades); }
    /** Mask for this station's blueprint: a shared station follows its repaired stages, a personal
     *  one its upgrades. Bit 30 marks shared, so the two modes never collide. */
    public int planMask() {
        // Bit 30 is set only in shared mode, so a shared plan mask is never equal to an upgrade
        // mask. The cast keeps only the low 32 bits of repaired, so stages 30 and up either touch
        // the marker bit or are dropped.
        return shared ? 0x4000_0000 | (int) repaired : mask(upgrades);
    }

    public List<Member> members() { return Collections.unmodifiableList(members); }
    /** Owner + co-owners. */
    public boolean isMember(UUID id) {
        if (owner.equals(id)) return true;
        for (Member m : members) if (m.id().equals(id)) return true;
        return false;
    }
    boolean addMember(UUID id, String name) {
        // The owner counts as a member, so the owner can never be added to the list. The cap
        // counts co-owners only.
        if (isMember(id) || members.size() >= MEMBERS_MAX) return false;
        members.add(new Member(id, name == null ? "" : name));
        return true;
    }
    boolean removeMember(UUID id) { return members.removeIf(m -> m.id().equals(id)); }
    /** Whether this station still carries a v1 built mask to migrate. */
    public boolean migrating() { return v1Mask >= 0; }

    public int builtMask() { return builtMask; }
    public boolean shared() { return shared; }
    void setShared(boolean b) { this.shared = b; }
    public long repaired() { return repaired; }
    /**
     * Stages outside 0..63 report false instead of shifting by a wrapped amount; 1L << 64 would
     * equal 1L << 0.
     */
    public boolean repaired(int stage) { return stage >= 0 && stage < 64 && (repaired & (1L << stage)) != 0; }
    void setRepaired(long mask) { this.repaired = mask; }

    /** Raw delivered-so-far counts for a shared stage. */
    public int[] progress(int stage) { return progress.get(stage); }
    Map<Integer, int[]> progressMap() { return progress; }

    public Collection<Contributor> contributors() { return Collections.unmodifiableCollection(contributors.values()); }
    public Contributor contributor(UUID id) { return contributors.get(id); }
    void addPoints(UUID id, String name, int pts) {
        Contributor c = contributors.get(id);
        // A null name keeps the previously stored name, or the empty string for a new contributor.
        // The points sum is not guarded against int overflow.
        contributors.put(id, new Contributor(id, name == null ? (c == null ? "" : c.name()) : name,
                (c == null ? 0 : c.points()) + pts));
    }

    public Map<Integer, Claim> quarters() { return Collections.unmodifiableMap(quarters); }
    /** The quarter an owner holds, or -1. */
    public int quartersOf(UUID id) {
        for (Map.Entry<Integer, Claim> e : quarters.entrySet()) if (e.getValue().owner().equals(id)) return e.getKey();
        return -1;
    }
    Map<Integer, Claim> quartersMap() { return quarters; }

    public List<LogLine> log() { return Collections.unmodifiableList(log); }

    /** Record a construction log entry, dropping the oldest beyond {@link #LOG_MAX}. */
    void log(long time, String key, String arg) {
        log.add(new LogLine(time, key, arg == null ? "" : arg));
        while (log.size() > LOG_MAX) log.remove(0);
    }

    public StationLayout layout() { return StationLayout.of(this); }

    /** This station's plot origin on its own Station-dimension plot. */
    public BlockPos plotOrigin() {
        return plotOrigin(id);
    }
    public static BlockPos plotOrigin(int id) {
        // Plots fill rows of ROW along x, then step along z. For example, id 17 gives x = 1 *
        // 4096, z = 1 * 4096. Negative ids would give negative offsets.
        return new BlockPos((id % ROW) * SPACING, ORIGIN_Y, (id / ROW) * SPACING);
    }

    /** Absolute dimension position of a plot-relative position. */
    public BlockPos abs(BlockPos rel) {
        return plotOrigin().offset(rel);
    }

    /** Whether an absolute dimension column lies on this station's plot. */
    public boolean inPlot(double x, double z) {
        BlockPos o = plotOrigin();
        int half = plotHalf();
        // Both edges are inclusive, so a personal plot covers 1025 columns per axis around the
        // origin.
        return Math.abs(x - o.getX()) <= half && Math.abs(z - o.getZ()) <= half;
    }

    /** Personal stations use the 1024² plot; shared stations at least the megastructure envelope. */
    public int plotHalf() {
        // Never smaller than the personal plot, even if the megastructure envelope is.
        return shared ? Math.max(PLOT_HALF, MegaLayout.plotHalf()) : PLOT_HALF;
    }

    /** A body a station can orbit: a solar body other than the sun, with at least 200 blocks
     *  between its atmosphere and its orbit limit. */
    public static boolean allowed(SpaceSystem.Body b) {
        // The 200-block margin is the same one orbitRadius keeps below the limit for ringed
        // bodies.
        return b != null && b.solar() && !b.isSun()
                && limit(b) - SpaceSystem.atmosphere(b) >= 200.0;
    }

    /** The outer bound a station must sit inside: the body's sphere of influence, reduced so it
     *  stays clear of every moon's own sphere of influence. */
    static double limit(SpaceSystem.Body b) {
        double lim = SpaceSystem.soi(b);
        for (SpaceSystem.Body m : b.moons()) {
            // Each moon's orbit radius minus its SOI can be smaller than the body's own SOI; the
            // smallest value across all moons wins.
            lim = Math.min(lim, m.orbitRadius - SpaceSystem.soi(m));
        }
        return lim;
    }

    /**
     * Orbit radius from the body's center: half the room between atmosphere and limit above the
     * atmosphere, clamped to 105..280 blocks, and pushed outside the ring of a ringed body.
     */
    public static double orbitRadius(SpaceSystem.Body b) {
        double atmo = SpaceSystem.atmosphere(b);
        double room = (limit(b) - atmo) * 0.5;
        // Example: with atmosphere 100 and limit 700, room is 300, which clamps to 280, so r is
        // 380. The lower clamp of 105 applies even when room is smaller, which can place r beyond
        // the limit.
        double r = atmo + Math.max(105.0, Math.min(280.0, room));
        if (b.hasRing()) {
            // Sit outside the outermost ring, but stay inside the limit.
            r = Math.max(r, Math.min(SpaceSystem.ringOuter(b) + 150.0, limit(b) - 200.0));
        }
        return r;
    }

    /**
     * Body-relative direction of a slot: slot 0 points up, slot 4 down, and the others lie in the
     * horizontal plane 120° apart, rotated per body so stations of different bodies don't line up.
     */
    public static Vec3 slotDirection(SpaceSystem.Body b, int slot) {
        if (slot == 0) return new Vec3(0, 1, 0);
        if (slot == 4) return new Vec3(0, -1, 0);
        // The 37° offset per body ordinal rotates each body's three equatorial slots differently.
        double a = Math.toRadians(b.ordinal() * 37.0 + (slot - 1) * 120.0);
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /** Where the station's origin sits in space at a given time. */
    public Vec3 spaceOrigin(double t) {
        // Shared stations ignore slot and orbitRadius; their position comes only from MegaLayout.
        if (shared) return SpaceSystem.position(body, t).add(MegaLayout.orbitOffset(body));

        double r = orbitRadius(body);
        // The two poles sit further out.
        r += slot == 0 ? 70 : slot == 4 ? 130 : 0;
        return SpaceSystem.position(body, t).add(slotDirection(body, slot).scale(r));
    }

    /** Plot ↔ space mapping. */
    public Vec3 toSpace(Vec3 dimPos, double t) {
        BlockPos o = plotOrigin();
        return spaceOrigin(t).add(dimPos.x - o.getX(), dimPos.y - o.getY(), dimPos.z - o.getZ());
    }

    public Vec3 toStation(Vec3 spacePos, double t) {
        Vec3 s = spaceOrigin(t);
        BlockPos o = plotOrigin();
        // This is the exact inverse of toSpace at the same t. Mixing times between the two shifts
        // the result by the body's motion.
        return new Vec3(spacePos.x - s.x + o.getX(), spacePos.y - s.y + o.getY(), spacePos.z - s.z + o.getZ());
    }

    /** Space position relative to the station origin at time t. */
    public Vec3 relOf(Vec3 spacePos, double t) {
        return spacePos.subtract(spaceOrigin(t));
    }

    public static int mask(Set<Upgrade> set) {
        int m = 0;
        // Upgrade ordinals must stay below 31. Bit 30 would collide with the shared marker in
        // planMask, and Java masks shift counts, so ordinal 32 maps onto bit 0.
        for (Upgrade u : set) m |= 1 << u.ordinal();
        return m;
    }

    public static EnumSet<Upgrade> unmask(int m) {
        EnumSet<Upgrade> s = EnumSet.noneOf(Upgrade.class);
        for (Upgrade u : Upgrade.values()) if ((m & (1 << u.ordinal())) != 0) s.add(u);
        return s;
    }

    // ── persistence ─────

    /** Persisted, including the construction log. */
    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Id", id);
        t.putUUID("Owner", owner);
        t.putString("OwnerName", ownerName);
        t.putString("Body", body.name());
        t.putInt("Slot", slot);
        t.putInt("Upgrades", upgradeMask());
        t.putString("Name", name);
        t.putInt("Built", builtMask);
        // "Plan" records the format this save was written with; builtRev records the revision the
        // built mask belongs to. load relies on both keys.
        t.putInt("PlanRev", builtRev);
        ListTag l = new ListTag();
        for (LogLine line : log) {
            CompoundTag c = new CompoundTag();
            c.putLong("T", line.time());
            c.putString("K", line.key());
            c.putString("A", line.arg());
            l.add(c);
        }
        t.put("Log", l);
        t.putInt("Plan", PLAN_VERSION);
        // This is written only while migrating; its absence on load means no v1 mask remains.
        if (v1Mask >= 0) t.putInt("V1Built", v1Mask);
        ListTag ml = new ListTag();
        for (Member m : members) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", m.id());
            c.putString("Name", m.name());
            ml.add(c);
        }
        t.put("Members", ml);
        if (shared) saveShared(t);
        return t;
    }

    private void saveShared(CompoundTag t) {
        t.putBoolean("Shared", true);
        t.putLong("Repaired", repaired);
        t.putLong("BuiltRepaired", builtRepaired);
        t.putInt("MegaRev", megaRev);
        ListTag pl = new ListTag();
        for (Map.Entry<Integer, int[]> e : progress.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putInt("Stage", e.getKey());
            c.putIntArray("Have", e.getValue());
            CompoundTag sh = new CompoundTag();
            // A stage with progress but no shares entry is saved with an empty Shares tag. Shares
            // with no progress entry are not saved at all.
            for (Map.Entry<UUID, Integer> s : shares.getOrDefault(e.getKey(), Map.of()).entrySet())
                sh.putInt(s.getKey().toString(), s.getValue());
            c.put("Shares", sh);
            pl.add(c);
        }
        t.put("Progress", pl);
        ListTag cl = new ListTag();
        for (Contributor c : contributors.values()) {
            CompoundTag x = new CompoundTag();
            x.putUUID("Id", c.id());
            x.putString("Name", c.name());
            x.putInt("Points", c.points());
            cl.add(x);
        }
        t.put("Contributors", cl);
        ListTag ql = new ListTag();
        for (Map.Entry<Integer, Claim> e : quarters.entrySet()) {
            Claim q = e.getValue();
            CompoundTag x = new CompoundTag();
            x.putInt("Slot", e.getKey());
            x.putUUID("Owner", q.owner());
            x.putString("Name", q.ownerName());
            x.putLong("Since", q.since());
            ListTag gl = new ListTag();
            for (Member m : q.guests()) {
                CompoundTag gc = new CompoundTag();
                gc.putUUID("Id", m.id());
                gc.putString("Name", m.name());
                gl.add(gc);
            }
            x.put("Guests", gl);
            ql.add(x);
        }
        t.put("Quarters", ql);
    }

    private void loadShared(CompoundTag t) {
        shared = true;
        repaired = t.getLong("Repaired");
        builtRepaired = t.contains("BuiltRepaired") ? t.getLong("BuiltRepaired") : -1;
        // without a stored revision, a station with a recorded built mask is on revision 1
        megaRev = t.contains("MegaRev") ? t.getInt("MegaRev") : (builtRepaired >= 0 ? 1 : 4);
        for (Tag e : t.getList("Progress", 10)) {
            CompoundTag c = (CompoundTag) e;
            int stage = c.getInt("Stage");
            progress.put(stage, c.getIntArray("Have"));
            CompoundTag sh = c.getCompound("Shares");
            Map<UUID, Integer> m = new HashMap<>();
            for (String k : sh.getAllKeys()) {
                // A share key that is not a valid UUID is skipped instead of failing the whole
                // load.
                try { m.put(UUID.fromString(k), sh.getInt(k)); } catch (IllegalArgumentException ignored) { }
            }
            shares.put(stage, m);
        }
        for (Tag e : t.getList("Contributors", 10)) {
            CompoundTag c = (CompoundTag) e;
            if (c.hasUUID("Id")) contributors.put(c.getUUID("Id"),
                    new Contributor(c.getUUID("Id"), c.getString("Name"), c.getInt("Points")));
        }
        for (Tag e : t.getList("Quarters", 10)) {
            CompoundTag c = (CompoundTag) e;
            // Claims without an owner UUID are dropped; a claim with no Guests list loads with no
            // guests.
            if (!c.hasUUID("Owner")) continue;
            List<Member> guests = new ArrayList<>();
            for (Tag g : c.getList("Guests", 10)) {
                CompoundTag gc = (CompoundTag) g;
                if (gc.hasUUID("Id")) guests.add(new Member(gc.getUUID("Id"), gc.getString("Name")));
            }
            quarters.put(c.getInt("Slot"), new Claim(c.getUUID("Owner"), c.getString("Name"),
                    c.getLong("Since"), guests));
        }
    }

    static Station load(CompoundTag t) {
        SpaceSystem.Body b;
        try { b = SpaceSystem.Body.valueOf(t.getString("Body")); }
        catch (IllegalArgumentException e) { b = SpaceSystem.Body.EARTH; }
        Station s = new Station(t.getInt("Id"), t.getUUID("Owner"), t.getString("OwnerName"), b,
                t.getInt("Slot"), unmask(t.getInt("Upgrades")), t.getString("Name"));
        // The built mask must be read before the plan check below, which may move it into v1Mask.
        s.builtMask = t.contains("Built") ? t.getInt("Built") : -1;
        // saves without a plan revision are treated as revision 1
        s.builtRev = t.contains("PlanRev") ? t.getInt("PlanRev") : 1;
        for (Tag e : t.getList("Log", 10)) {
            CompoundTag c = (CompoundTag) e;
            s.log.add(new LogLine(c.getLong("T"), c.getString("K"), c.getString("A")));
        }
        // Saves without a plan marker were built on the v1 plan: carry their built mask as the
        // v1 mask to migrate and start the current plan's built mask fresh.
        if (!t.contains("Plan")) {
            // A pre-plan save keeps its old mask only as v1Mask, and the current plan starts as
            // unbuilt.
            s.v1Mask = s.builtMask;
            s.builtMask = -1;
        } else if (t.contains("V1Built")) {
            s.v1Mask = t.getInt("V1Built");
        }

        for (Tag e : t.getList("Members", 10)) {
            CompoundTag c = (CompoundTag) e;
            if (c.hasUUID("Id")) s.members.add(new Member(c.getUUID("Id"), c.getString("Name")));
        }

        // Shared data loads last. loadShared only fills maps that are empty at this point, so it
        // runs once per station.
        if (t.getBoolean("Shared")) s.loadShared(t);
        return s;
    }

    // Network form of a station; shared-mode data is only sent for shared stations.
    public static final StreamCodec<ByteBuf, Station> CODEC = new StreamCodec<>() {
        @Override
        public Station decode(ByteBuf buf) {
            // The read order must match encode field for field; a field added to one side but not
            // the other misaligns everything after it.
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            UUID owner = UUIDUtil.STREAM_CODEC.decode(buf);
            String ownerName = ByteBufCodecs.STRING_UTF8.decode(buf);
            int bodyIndex = ByteBufCodecs.VAR_INT.decode(buf);
            SpaceSystem.Body[] bodies = SpaceSystem.Body.values();
            // An ordinal outside the enum falls back to EARTH rather than failing the decode.
            SpaceSystem.Body body = bodyIndex >= 0 && bodyIndex < bodies.length ? bodies[bodyIndex] : SpaceSystem.Body.EARTH;
            int slot = ByteBufCodecs.VAR_INT.decode(buf);
            int mask = ByteBufCodecs.VAR_INT.decode(buf);
            String name = ByteBufCodecs.STRING_UTF8.decode(buf);
            Station s = new Station(id, owner, ownerName, body, slot, unmask(mask), name);
            int n = ByteBufCodecs.VAR_INT.decode(buf);
            for (int i = 0; i < n; i++) s.log.add(LogLine.CODEC.decode(buf));
            int k = ByteBufCodecs.VAR_INT.decode(buf);
            for (int i = 0; i < k; i++) s.members.add(Member.CODEC.decode(buf));
            s.shared = ByteBufCodecs.BOOL.decode(buf);
            if (s.shared) {
                // Only shared stations carry the built mask over the network; a personal station
                // decoded here keeps builtMask at -1.
                s.builtMask = ByteBufCodecs.VAR_INT.decode(buf);
                s.repaired = ByteBufCodecs.VAR_LONG.decode(buf);
                int np = ByteBufCodecs.VAR_INT.decode(buf);
                for (int i = 0; i < np; i++) {
                    int stage = ByteBufCodecs.VAR_INT.decode(buf);
                    int len = ByteBufCodecs.VAR_INT.decode(buf);
                    // Each progress array keeps at most 64 cells; any further values are still
                    // read and dropped, so the buffer stays aligned for the fields that follow.
                    int[] have = new int[Math.min(len, 64)];
                    for (int j = 0; j < len; j++) {
                        int v = ByteBufCodecs.VAR_INT.decode(buf);
                        if (j < have.length) have[j] = v;
                    }
                    s.progress.put(stage, have);
                }
                int nc = ByteBufCodecs.VAR_INT.decode(buf);
                for (int i = 0; i < nc; i++) {
                    Contributor c = Contributor.CODEC.decode(buf);
                    s.contributors.put(c.id(), c);
                }
                int nq = ByteBufCodecs.VAR_INT.decode(buf);
                for (int i = 0; i < nq; i++) {
                    int q = ByteBufCodecs.VAR_INT.decode(buf);
                    s.quarters.put(q, Claim.CODEC.decode(buf));
                }
            }
            return s;
        }

        @Override
        public void encode(ByteBuf buf, Station s) {
            // The body is sent by ordinal, so reordering the Body enum changes which body a client
            // decodes.
            ByteBufCodecs.VAR_INT.encode(buf, s.id);
            UUIDUtil.STREAM_CODEC.encode(buf, s.owner);
            ByteBufCodecs.STRING_UTF8.encode(buf, s.ownerName);
            ByteBufCodecs.VAR_INT.encode(buf, s.body.ordinal());
            ByteBufCodecs.VAR_INT.encode(buf, s.slot);
            ByteBufCodecs.VAR_INT.encode(buf, s.upgradeMask());
            ByteBufCodecs.STRING_UTF8.encode(buf, s.name);
            ByteBufCodecs.VAR_INT.encode(buf, s.log.size());
            for (LogLine c : s.log) LogLine.CODEC.encode(buf, c);
            ByteBufCodecs.VAR_INT.encode(buf, s.members.size());
            for (Member m : s.members) Member.CODEC.encode(buf, m);
            ByteBufCodecs.BOOL.encode(buf, s.shared);
            if (s.shared) {
                ByteBufCodecs.VAR_INT.encode(buf, s.builtMask);
                ByteBufCodecs.VAR_LONG.encode(buf, s.repaired);
                ByteBufCodecs.VAR_INT.encode(buf, s.progress.size());
                for (Map.Entry<Integer, int[]> e : s.progress.entrySet()) {
                    ByteBufCodecs.VAR_INT.encode(buf, e.getKey());
                    ByteBufCodecs.VAR_INT.encode(buf, e.getValue().length);
                    for (int v : e.getValue()) ByteBufCodecs.VAR_INT.encode(buf, v);
                }
                // top 64 contributors only, by points
                List<Contributor> top = new ArrayList<>(s.contributors.values());
                // Sorted by points descending; ties keep their insertion order because List.sort
                // is stable.
                top.sort((a, b) -> Integer.compare(b.points(), a.points()));
                // Capping at 64 bounds packet size; the client only ever sees the leading
                // contributors, never the full map.
                if (top.size() > 64) top = top.subList(0, 64);
                ByteBufCodecs.VAR_INT.encode(buf, top.size());
                for (Contributor c : top) Contributor.CODEC.encode(buf, c);
                ByteBufCodecs.VAR_INT.encode(buf, s.quarters.size());
                for (Map.Entry<Integer, Claim> e : s.quarters.entrySet()) {
                    ByteBufCodecs.VAR_INT.encode(buf, e.getKey());
                    Claim.CODEC.encode(buf, e.getValue());
                }
            }
        }
    };
}

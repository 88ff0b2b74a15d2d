package com.melmelix.ability.stone.reality.mirage;

import com.melmelix.MelmeLixMod;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.casino.band.BandMusicianEntity;
import com.melmelix.knowhere.casino.band.BandRegistry;
import com.melmelix.knowhere.casino.band.BandScore;
import com.melmelix.knowhere.casino.bar.BarSpots;
import com.melmelix.knowhere.casino.poker.PokerGame;
import com.melmelix.knowhere.casino.poker.PokerTableEntity;
import com.melmelix.knowhere.casino.poker.PokerTables;
import com.melmelix.knowhere.casino.roulette.RouletteGame;
import com.melmelix.knowhere.casino.roulette.RouletteTable;
import com.melmelix.knowhere.casino.table.GameKind;
import com.melmelix.knowhere.casino.table.TableLobby;
import com.melmelix.knowhere.casino.table.TableSeatEntity;
import com.melmelix.knowhere.casino.table.TableSession;
import com.melmelix.knowhere.life.DwellerEntity;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.Summoned;
import com.melmelix.registry.ModSounds;
import com.melmelix.valkyrie.PegasusEntity;
import com.melmelix.valkyrie.ValkyrieEntity;
import com.melmelix.world.asgard.AsgardianEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Casino behaviour for mirage casts copied from Knowhere: venue tables, the bar, the band and
 *  idle patrons. */
public final class MirageMode {
    /** Multipliers that give each cast's tables their own id range. */
    public static final int POKER_BASE = 1000;
    public static final int ROULETTE_BASE = 1000;

    private MirageMode() {}

    /**
     * Wire one materialized entity for its role. False only for a poker table that matches no
     * registered table of this cast.
     */
    static boolean adapt(MirageCast c, Entity e) {
        if (e instanceof AsgardianEntity asgardian) {
            asgardian.markSummoned(false);
        } else if (e instanceof ValkyrieEntity valkyrie) {
            valkyrie.markSummoned();
        } else if (e instanceof PegasusEntity pegasus) {
            pegasus.markSummoned();
        } else if (Summoned.guarded(e.getType())
                && !MirageCast.isBoss(e) && !Summoned.is(e)) {
            // Guarded copies are marked as summoned; bosses and already-marked ones are left alone.
            Summoned.mark(e, false);
        }
        if (e instanceof NpcEntity npc) {
            Vec3 post = npc.post();
            // The post is kept only while it lies within a block of the cast's box; otherwise the
            // copy's current spot becomes its post.
            if (post == null || !c.inBox(post.x, post.y, post.z, 1.0)) {
                npc.setPost(e.position(), e.getYRot());
            }
        }
        if (e instanceof CastEntity castEntity) {
            // -1 clears any route, so the copy holds its post.
            castEntity.setRoute(-1);
            if (!castEntity.actor()) {
                castEntity.setPost(e.getX(), e.getY(), e.getZ(), e.getYRot());
            }
        }
        if (e instanceof DwellerEntity dweller) {
            // -1 clears the home.
            dweller.setHome(-1, 0, 200);
        }
        if (e instanceof BandMusicianEntity musician) {
            musician.setSong("", 0); // starts silent
        }
        if (e instanceof PokerTableEntity poker) {
            // A poker table that matches no registered table reports false; every other entity
            // reports true.
            return pokerIndex(c, poker);
        }
        return true;
    }

    /** Carry a source-frame position into this cast's world place. */
    public static Vec3 place(Entity e, Vec3 source) {
        MirageCast c = Mirage.castOf(e);
        return c != null && source != null ? c.toWorld(source) : source;
    }

    /** Knowhere's bar station moved into the bartender's cast, when the cast is a Knowhere copy. */
    public static BarSpots.Station station(Entity bartender, BarSpots.Station st) {
        MirageCast c = Mirage.castOf(bartender);
        if (c == null || st == null || !c.fromKnowhere()) { return st; }
        return new BarSpots.Station(c.toWorld(st.post()), c.yawToWorld(st.yaw()),
                c.toWorld(st.shelf()), c.yawToWorld(st.shelfYaw()), c.toWorld(st.tap()),
                c.yawToWorld(st.tapYaw()), c.toWorld(st.sink()), c.yawToWorld(st.sinkYaw()),
                c.toWorld(st.sinkBlock()), c.toWorld(st.well()), c.toWorld(st.counterFront()),
                st.bar());
    }

    /** Measured in the source frame: the counter spot of the stool on this bar nearest the
     * player (or the station's post). */
    public static Vec3 slideTarget(Entity bartender, ServerLevel level, BarSpots.Station st,
            ServerPlayer p) {
        MirageCast c = Mirage.castOf(bartender);
        if (c == null || !c.fromKnowhere()) { return BarSpots.slideTarget(level, st, p); }
        // The player is used only when it is in the same level; otherwise the station's post is
        // the reference point. Either one is taken into the source frame, because stools are
        // listed in source coordinates.
        Vec3 near = c.toSource(p != null && p.level() == level ? p.position() : st.post());
        BarSpots.Stool best = null;
        double bestD = Double.MAX_VALUE;
        for (BarSpots.Stool s : BarSpots.stools()) {
            double d = s.seat().distanceToSqr(near);
            // Only stools on the same bar compete; ties keep the first stool found.
            if (s.bar() == st.bar() && d < bestD) {
                bestD = d;
                best = s;
            }
        }
        // Without a stool the station's counter front is returned unchanged.
        return best == null ? st.counterFront() : c.toWorld(best.counter());
    }

    /** The bar stool at {@code pos} inside a mirror cast, moved into the world frame. */
    public static BarSpots.Stool stoolAt(net.minecraft.world.level.Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel sl)) {
            return null;
        }
        MirageCast c = Mirage.castAt(sl, pos);
        if (c == null || !c.fromKnowhere()) {
            return null;
        }
        BlockPos src = c.toSource(pos);
        for (BarSpots.Stool s : BarSpots.stools()) {
            int x = (int) Math.floor(s.seat().x);
            int z = (int) Math.floor(s.seat().z);
            // The seat height is lowered by 0.3 - 0.01 before flooring, so the slab's block row is
            // found; the check then accepts that row or the one below.
            int y = (int) Math.floor(s.seat().y + 0.3 - 0.01);
            if (src.getX() == x && src.getZ() == z && (src.getY() == y || src.getY() == y - 1)) {
                // no stool when the moved slab block is gone
                BlockPos slab = c.toWorld(new BlockPos(x, y, z));
                // The slab is checked in the world frame, since the moved block may be gone even
                // though the source stool exists.
                if (level.getBlockState(slab).isAir()) {
                    return null;
                }
                return new BarSpots.Stool(c.toWorld(s.seat()), c.yawToWorld(s.yaw()),
                        c.toWorld(s.standAt()), c.toWorld(s.counter()), s.bar());
            }
        }
        return null;
    }

    /** Card dealers talk; a roulette croupier only when its cast has a roulette table. */
    public static boolean talks(CastEntity e) {
        // Only card dealers talk at all; a dealer whose scene is roulette_croupier also needs a
        // roulette table registered for its cast.
        return e.role() == CastRole.CARD_DEALER
                && (!"roulette_croupier".equals(e.scene()) || rouletteOf(e) >= 0);
    }

    // ===== tables ===========================================================================

    /** A lobby table registered for a cast. */
    private record Table(MirageCast cast, GameKind kind, int source, int index, Vec3 center) {}

    private static final Map<Integer, Table> TABLES = new HashMap<>();
    private static int nextTable = 1;
    private static final double LISTEN = 48.0;
    private static final int RING = 30;

    /**
     * Register lobby tables for the poker and roulette tables a Knowhere copy contains.
     */
    static void begin(MirageCast c) {
        if (!c.fromKnowhere()) {
            return;
        }
        for (int t = 0; t < CasinoSpots.POKER_TABLES.length && t < CasinoSpots.POKER_SEATS.length; t++) {
            double[] s = CasinoSpots.POKER_TABLES[t];
            if (c.nearSource(s[0], s[1], s[2], 0)) {
                // Poker ids are 100 + POKER_BASE * n + t, where n is a per-process counter shared
                // with roulette; with n = 3 and t = 2 the id is 3102. The t term stays unique only
                // while there are fewer than POKER_BASE poker tables.
                int index = POKER_BASE * nextTable++ + t;
                Vec3 w = c.toWorld(s[0], s[1], s[2]);
                TableLobby.addTable(100 + index, GameKind.POKER, new double[] {w.x, w.y, w.z},
                        seats(c, CasinoSpots.POKER_SEATS[t]), PokerGame::new);
                TABLES.put(100 + index, new Table(c, GameKind.POKER, t, index, w));
            }
        }
        double[] r = CasinoSpots.ROULETTE_TABLE;
        if (c.nearSource(r[0], r[1], r[2], 0)) {
            // Roulette ids are 200 + ROULETTE_BASE * n, so with n = 4 the id is 4200. Each
            // registration takes a fresh n, so it never equals a poker id from another n.
            int id = 200 + ROULETTE_BASE * nextTable++;
            Vec3 w = c.toWorld(r[0], r[1], r[2]);
            TableLobby.addTable(id, GameKind.ROULETTE, new double[] {w.x, w.y, w.z},
                    seats(c, CasinoSpots.ROULETTE_SEATS), RouletteGame::new);
            TABLES.put(id, new Table(c, GameKind.ROULETTE, 0, id, w));
        }
    }

    /** Source-frame seats moved into the world frame. */
    private static double[][] seats(MirageCast c, double[][] from) {
        double[][] seats = new double[from.length][];
        for (int i = 0; i < from.length; i++) {
            double[] q = from[i].clone();
            Vec3 qw = c.toWorld(q[0], q[1], q[2]);
            q[0] = qw.x;
            q[1] = qw.y;
            q[2] = qw.z;
            if (q.length > 3) {
                q[3] = c.yawToWorld((float) q[3]);
            }
            seats[i] = q;
        }
        return seats;
    }

    /** Give a poker table entity the index of the cast's table it stands on, with a fresh state. */
    private static boolean pokerIndex(MirageCast c, PokerTableEntity e) {
        Vec3 src = c.toSource(e.position());
        for (Table r : TABLES.values()) {
            if (r.cast() == c && r.kind() == GameKind.POKER) {
                double[] s = CasinoSpots.POKER_TABLES[r.source()];
                // Within two blocks of the registered source-frame center (squared distance under
                // 4) counts as standing on that table.
                if (src.distanceToSqr(s[0], s[1], s[2]) < 4) {
                    e.setIndex(r.index());
                    // An empty tag drops any copied game state, so the mirage table starts from
                    // scratch under its new index.
                    e.setState(new CompoundTag());
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the id belongs to a mirage table. */
    public static boolean table(int tableId) {
        return TABLES.containsKey(tableId);
    }

    /** Whether a table lives in {@code level}; unknown ids count as Knowhere's. */
    public static boolean tableIn(int tableId, ServerLevel level) {
        Table r = TABLES.get(tableId);
        // Ids with no entry fall back to the knowhere dimension, so Knowhere's own tables answer
        // only there.
        return r != null ? r.cast().level == level
                : level.dimension().location().equals(MelmeLixMod.id("knowhere"));
    }

    /** Whether any mirage table lives in {@code level}. */
    public static boolean hasTables(ServerLevel level) {
        for (Table r : TABLES.values()) {
            if (r.cast().level == level) { return true; }
        }
        return false;
    }

    /**
     * The live poker table entity with the given index near its registered table, if that table
     * is in {@code level}.
     */
    public static PokerTableEntity pokerTable(ServerLevel level, int index) {
        // Poker tables are stored under 100 + index, so this reverses the key built in begin.
        Table r = TABLES.get(100 + index);
        if (r == null || r.kind() != GameKind.POKER || r.cast().level != level) {
            return null;
        }
        Vec3 c = r.center();
        List<PokerTableEntity> found = level.getEntitiesOfClass(PokerTableEntity.class,
                new AABB(c, c).inflate(2), e -> e.isAlive() && e.index() == index);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The id of the mirage poker table whose block is at {@code pos}, or -1. */
    public static int pokerTableAt(net.minecraft.world.level.Level level, BlockPos pos) {
        // The empty check avoids a cast lookup when no mirage tables exist.
        if (TABLES.isEmpty() || !(level instanceof ServerLevel sl)) {
            return -1;
        }
        MirageCast c = Mirage.castAt(sl, pos);
        int t = c == null ? -1 : PokerTables.tableAt(c.toSource(pos));
        for (Map.Entry<Integer, Table> e : TABLES.entrySet()) {
            Table r = e.getValue();
            // t is -1 when there is no cast or no table block at pos, so the loop then matches
            // nothing.
            if (t >= 0 && r.cast() == c && r.kind() == GameKind.POKER
                    && r.source() == t) {
                return e.getKey();
            }
        }
        return -1;
    }

    public static boolean roulette(int tableId) {
        Table r = TABLES.get(tableId);
        return r != null && r.kind() == GameKind.ROULETTE;
    }

    /** The id of the mirage roulette table whose block is at {@code pos}, or -1. */
    public static int rouletteAt(net.minecraft.world.level.Level level, BlockPos pos) {
        if (TABLES.isEmpty() || !(level instanceof ServerLevel sl)) {
            return -1;
        }
        MirageCast c = Mirage.castAt(sl, pos);
        // Each cast registers at most one roulette table, so the cast alone decides the id.
        return c != null && RouletteTable.isTableBlock(c.toSource(pos)) ? rouletteOf(c) : -1;
    }

    /** The roulette table id of the croupier's cast, or -1. */
    public static int rouletteOf(Entity croupier) {
        MirageCast c = Mirage.castOf(croupier);
        return c == null ? -1 : rouletteOf(c);
    }

    private static int rouletteOf(MirageCast c) {
        for (Map.Entry<Integer, Table> e : TABLES.entrySet()) {
            if (e.getValue().cast() == c && e.getValue().kind() == GameKind.ROULETTE) {
                return e.getKey();
            }
        }
        return -1;
    }

    /** A source-frame roulette position moved into the table's world frame. */
    public static Vec3 rouletteSpot(int tableId, double[] source) {
        Table r = TABLES.get(tableId);
        // An unknown id returns the source coordinates unmoved.
        return r == null ? new Vec3(source[0], source[1], source[2])
                : r.cast().toWorld(source[0], source[1], source[2]);
    }

    /** Whether the player is in the table's level and within {@code view} of its center. */
    public static boolean nearRoulette(ServerPlayer p, int tableId, double view) {
        Table r = TABLES.get(tableId);
        return r != null && p.level() == r.cast().level
                && p.position().distanceToSqr(r.center()) < view * view;
    }

    /** The live croupier among the table's cast, if the table is in {@code level}. */
    public static CastEntity rouletteCroupier(ServerLevel level, int tableId) {
        Table r = TABLES.get(tableId);
        if (r == null || r.cast().level != level) { return null; }
        for (Entity e : r.cast().creaturesNow()) {
            if (e instanceof CastEntity c && "roulette_croupier".equals(c.scene())
                    && c.isAlive()) { return c; }
        }
        return null;
    }

    /** Dismantle a cast's tables: abort running games, remove bots, unseat players and drop the
     * tables from the lobby; then drop the cast's band and patron state. */
    static void release(MirageCast c) {
        Iterator<Map.Entry<Integer, Table>> it = TABLES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Table> e = it.next();
            if (e.getValue().cast() != c) {
                continue;
            }
            int id = e.getKey();
            TableSession s = TableLobby.session(id);
            if (s != null) {
                // Running games are aborted before bots and players are removed, so the game never
                // runs with empty seats.
                if (s.running && s.game != null) {
                    s.game.abort(c.level, s);
                }
                for (int i = 0; i < s.seats.length; i++) {
                    if (s.seats[i] != null && s.seats[i].bot()) {
                        TableLobby.removeBot(c.level, s, i);
                    }
                }
                for (ServerPlayer p : s.players(c.level)) {
                    // Only players riding a seat of this table are dismounted; a seat belonging to
                    // another table is left alone.
                    if (p.getVehicle() instanceof TableSeatEntity seat && seat.table() == id) {
                        p.stopRiding();
                    }
                }
            }
            TableLobby.removeTable(id);
            // Removal goes through the iterator, so entries are dropped safely while the map is
            // walked.
            it.remove();
        }
        // Musicians are silenced only if the cast still had band state; patron state is cleared in
        // every case.
        boolean band = BANDS.remove(c) != null;
        for (Entity m : c.creaturesNow()) {
            if (band && m instanceof BandMusicianEntity bm) { bm.setSong("", 0); }
            PATRONS.remove(m.getUUID());
        }
    }

    // ===== upkeep ==========================================================================

    /**
     * Per-tick upkeep: run the band, animate patrons every 5 ticks, and clear a boss's target
     * when the mirage spares that player.
     */
    static void tick(MirageCast c) {
        // A dissolving cast gets no upkeep.
        if (c.dissolving) {
            return;
        }
        List<Entity> all = c.creaturesNow();
        band(c, all);
        long now = c.level.getGameTime();
        // Patrons are updated only on game ticks divisible by 5, so gesture lengths below are in
        // game ticks but are checked in steps of 5.
        if ((now % 5) == 0) {
            patrons(c, all, now);
        }
        for (Entity e : all) {
            if (e instanceof net.minecraft.world.entity.Mob mob
                    && MirageIllusion.isBoss(e) && mob.getTarget() instanceof net.minecraft.world.entity.player.Player p
                    && Mirage.spares(e, p)) {
                // A boss loses its target only when the mirage spares that player; other targets
                // stay.
                mob.setTarget(null);
            }
        }
    }

    // ===== the lounge band =========================================================

    private static final int APPLAUSE = 70;
    private static final int BREAK = 50;
    private static final int BREAK_SPREAD = 110;
    private static final int COUNT_IN_GAP = 10;

    private enum Phase {IDLE, PLAYING, APPLAUSE, BREAK}

    private static final class Band {
        Phase phase = Phase.IDLE;
        long phaseStart;
        long songStart;   // game time the song's tick 0 sounds
        int songIndex = -1;
        int cursor;
        int breakLength = BREAK;
        BandScore score;
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
    }

    /** Band state per cast. */
    private static final java.util.Map<MirageCast, Band> BANDS = new java.util.HashMap<>();

    /**
     * Run the cast's band: songs are played note by note from their scores to the players
     * within listening range of the stage; when nobody listens the band stops.
     */
    private static void band(MirageCast c, List<Entity> all) {
        // There is one slot per musician role, so roles must lie in 0 to 4; a second musician with
        // the same role is ignored.
        BandMusicianEntity[] by = new BandMusicianEntity[5];
        int n = 0;
        double x = 0, y = 0, z = 0;
        for (Entity e : all) {
            if (e instanceof BandMusicianEntity m && m.isAlive() && by[m.role()] == null) {
                by[m.role()] = m;
                x += m.getX(); y += m.getY(); z += m.getZ();
                n++;
            }
        }
        // A cast with no live musicians drops its band state, so a later band starts from IDLE
        // with a fresh queue.
        if (n == 0) {
            BANDS.remove(c);
            return;
        }
        // The stage is the average position of the musicians, raised one block.
        Vec3 stage = new Vec3(x / n, y / n + 1.0, z / n);
        Band b = BANDS.computeIfAbsent(c, k -> new Band());
        List<ServerPlayer> listeners = new ArrayList<>();
        for (ServerPlayer p : c.level.players()) {
            if (!p.isSpectator() && p.distanceToSqr(stage) < LISTEN * LISTEN) {
                listeners.add(p);
            }
        }
        long now = c.level.getGameTime();
        // no audience: stop and go idle
        if (listeners.isEmpty()) {
            if (b.phase != Phase.IDLE) {
                if (b.phase == Phase.PLAYING && b.songIndex >= 0) {
                    // An interrupted song goes back to the front of the queue, so it is replayed
                    // when listeners return.
                    b.queue.addFirst(b.songIndex); // replay the interrupted song next
                }
                b.phase = Phase.IDLE;
                b.score = null;
                for (BandMusicianEntity m : by) {
                    if (m != null) { m.setSong("", 0); }
                }
            }
            return;
        }
        switch (b.phase) {
            case IDLE -> start(c, b, by, now);
            case PLAYING -> play(c, b, by, stage, listeners, now);
            case APPLAUSE -> {
                if (now - b.phaseStart >= APPLAUSE) {
                    b.phase = Phase.BREAK;
                    b.phaseStart = now;
                    // Breaks last BREAK plus 0 to BREAK_SPREAD - 1 ticks, which is 50 to 159.
                    b.breakLength = BREAK + c.level.getRandom().nextInt(BREAK_SPREAD);
                }
            }
            case BREAK -> {
                if (now - b.phaseStart >= b.breakLength) {
                    start(c, b, by, now);
                }
            }
        }
    }

    private static void start(MirageCast c, Band b, BandMusicianEntity[] by, long now) {
        if (b.queue.isEmpty()) {
            int count = BandScore.SONGS.length;
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                order.add(i);
            }
            Collections.shuffle(order, new java.util.Random(c.level.getRandom().nextLong()));
            // Only the first song of the new shuffle is compared with the last one played.
            if (count > 1 && order.get(0) == b.songIndex) {
                order.add(order.remove(0)); // no back-to-back repeat across shuffles
            }
            b.queue.addAll(order);
        }
        Integer next = b.queue.pollFirst();
        // Polling cannot return null here because the queue was just refilled; the fallback to 0
        // covers an empty SONGS list.
        b.songIndex = next == null ? 0 : next;
        b.score = BandScore.get(BandScore.SONGS[b.songIndex]);
        if (b.score == null) { // missing score: take a break instead
            b.phase = Phase.BREAK;
            b.phaseStart = now;
            b.breakLength = BREAK;
            return;
        }
        b.phase = Phase.PLAYING;
        // The song's tick 0 is placed after a 10-tick gap plus four beats. With tpb 10 it sounds
        // 50 ticks from now.
        b.songStart = now + COUNT_IN_GAP + 4L * b.score.tpb; // one bar of count-in
        b.cursor = 0;
        for (BandMusicianEntity m : by) {
            if (m != null) {
                m.setSong(b.score.id, b.songStart);
            }
        }
        net.minecraft.network.chat.Component title =
                net.minecraft.network.chat.Component.translatable("message.melmelix.band.now_playing",
                        net.minecraft.network.chat.Component.translatable("band.melmelix.song."
                                + b.score.id));
        for (ServerPlayer p : c.level.players()) {
            // The title goes to players inside the cast's box, not to the listener list.
            if (c.inBox(p.getX(), p.getY(), p.getZ(), 0)) {
                p.displayClientMessage(title, true);
            }
        }
    }

    private static void play(MirageCast c, Band b, BandMusicianEntity[] by, Vec3 stage,
            List<ServerPlayer> listeners, long now) {
        BandScore score = b.score;
        long t = now - b.songStart;
        if (t < 0) {
            long before = -t;
            // Count-in clicks fall on whole beats up to four beats before tick 0. The beat one
            // beat before tick 0 is the louder one.
            if (before % score.tpb == 0 && before <= 4L * score.tpb) { // count-in beats
                send(c, listeners, source(by, 0, stage), NoteBlockInstrument.HAT.getSoundEvent(),
                        before == score.tpb ? 0.7f : 0.5f, pitch(20));
            }
            return;
        }
        int sent = 0;
        // The cursor always advances past due notes, including skipped or unknown ones, so a stall
        // never replays a backlog.
        while (b.cursor < score.tick.length && score.tick[b.cursor] <= t) {
            // notes more than 4 ticks late are skipped, and at most 48 are sent per tick
            if (t - score.tick[b.cursor] <= 4 && sent < 48) {
                Holder<SoundEvent> snd = instrument(score.inst[b.cursor]);
                if (snd != null) {
                    send(c, listeners, source(by, score.part[b.cursor], stage), snd,
                            score.vol[b.cursor], pitch(score.note[b.cursor]));
                    sent++;
                }
            }
            b.cursor++;
        }
        // After the last note there are RING more ticks to let notes ring out before the applause
        // starts.
        if (t >= score.length + RING) {
            b.phase = Phase.APPLAUSE;
            b.phaseStart = now;
            send(c, listeners, stage, BandRegistry.APPLAUSE, 0.9f, 1.0f);
            for (BandMusicianEntity m : by) {
                if (m != null) {
                    m.setSong("", 0);
                    // Musicians bow 20 ticks before the applause phase ends.
                    m.bow(now + APPLAUSE - 20);
                }
            }
        }
    }

    private static Vec3 source(BandMusicianEntity[] by, int part, Vec3 stage) {
        // A part outside the role slots, or an absent musician, falls back to the stage center.
        BandMusicianEntity m = part >= 0 && part < by.length ? by[part] : null;
        return m != null ? m.position().add(0, 1.1, 0) : stage;
    }

    /** Score note to playback pitch: note 12 plays at 1.0, doubling every 12 notes. */
    private static float pitch(int note) {
        // For example, note 24 gives 2.0 and note 0 gives 0.5.
        return (float) Math.pow(2.0, (note - 12) / 12.0);
    }

    private static Holder<SoundEvent> instrument(String name) {
        for (NoteBlockInstrument i : NoteBlockInstrument.values()) {
            // Only tunable instruments match, so untunable names give null and the note is
            // skipped.
            if (i.isTunable() && i.getSerializedName().equals(name)) {
                return i.getSoundEvent();
            }
        }
        return null;
    }

    /** Per-listener delivery with manual falloff: inside the cast's box the volume holds to 12
     * blocks and then fades to a floor of 0.2; outside it fades to nothing at 48 blocks. The sound
     * is placed at most 3 blocks from the ear, toward the source, with the gain raised to match. */
    private static void send(MirageCast c, List<ServerPlayer> listeners, Vec3 src,
            Holder<SoundEvent> sound, float volume, float pitch) {
        for (ServerPlayer p : listeners) {
            Vec3 ear = p.getEyePosition();
            double d = ear.distanceTo(src);
            boolean inside = c.inBox(p.getX(), p.getY(), p.getZ(), 0);
            float fall = inside
                    ? (d <= 12 ? 1f : (float) Math.max(0.2, 1.0 - (d - 12) / 25.0))
                    : (float) Math.max(0.0, 1.0 - d / 48.0);
            float gain = volume * fall;
            if (gain < 0.01f) {
                continue;
            }
            double r = Math.min(d, 3.0);
            // The d guard avoids dividing by zero when the ear sits on the source.
            Vec3 at = d < 0.001 ? src : ear.add(src.subtract(ear).scale(r / d));
            // The gain is divided by 1 - r/16 to make up for the client's own distance fade at r
            // blocks. At r = 3 that is a factor of about 1.23, capped at 1.0.
            float out = (float) Math.min(1.0, gain / (1.0 - r / 16.0));
            p.connection.send(new ClientboundSoundPacket(sound, SoundSource.RECORDS, at.x, at.y,
                    at.z, out, pitch, c.level.getRandom().nextLong()));
        }
    }

    // ===== casino patrons ==========================================================

    /** A patron's gesture state: the resting pose, when the current gesture ends and what
     * follows it. */
    private static final class Patron {
        final String rest;
        long until; // 0 = not mid-gesture
        /** 0 nothing, 1 jackpot roll, 2 wait before the jackpot roll. */
        int then;

        Patron(String rest) { this.rest = rest; }
    }

    private static final java.util.Map<UUID, Patron> PATRONS = new java.util.HashMap<>();

    /** The resting pose a gesture returns to. */
    private static String restOf(String pose) {
        return switch (pose) {
            case "sit_slots", "sit_lever" -> "sit_slots";
            case "sit_cards", "sit_chips" -> "sit_cards";
            case "sit_idle", "sit_drink", "sit_cheer" -> "sit_idle";
            // A waving patron rests with an empty pose key.
            case "wave" -> "";
            default -> pose;
        };
    }

    private static void patrons(MirageCast c, List<Entity> all, long now) {
        net.minecraft.util.RandomSource rnd = c.level.getRandom();
        for (Entity e : all) {
            if (e instanceof CastEntity p && p.role() == CastRole.PATRON && p.isAlive()) {
                // The rest pose is fixed from the pose the patron has when first seen; it does not
                // change later.
                Patron st = PATRONS.computeIfAbsent(p.getUUID(), u -> new Patron(restOf(p.poseKey())));
                if (st.until > 0) {
                    if (now >= st.until) { // the gesture ended: back to rest
                        st.until = 0;
                        p.setPoseKey(st.rest);
                        // then == 2 follows the lever pull: the pose goes back to rest, then the
                        // jackpot roll comes 18 ticks later.
                        if (st.then == 2) {
                            // wait 18 ticks before the jackpot roll
                            st.until = now + 18;
                            st.then = 1;
                            continue;
                        }
                        if (st.then == 1) {
                            st.then = 0; // one in five wins
                            // A winning roll chains into a 30-tick cheer; a losing one leaves the
                            // patron at rest.
                            if (rnd.nextInt(5) == 0) {
                                sound(c, p, ModSounds.CASINO_SLOT_CHIME.get(), 0.7f,
                                        0.95f + rnd.nextFloat() * 0.15f);
                                move(p, st, "sit_cheer", 30, 0, now);
                            }
                        }
                    }
                    continue;
                }
                switch (st.rest) {
                    case "sit_slots" -> {
                        if (rnd.nextInt(16) == 0) {
                            sound(c, p, ModSounds.CASINO_SLOT_SPIN.get(), 0.45f,
                                    0.9f + rnd.nextFloat() * 0.2f);
                            move(p, st, "sit_lever", 14, 2, now);
                        }
                    }
                    case "sit_cards" -> {
                        // Out of 90 rolls: 0 to 4 toss chips, 5 cheers, and the rest do nothing.
                        int r = rnd.nextInt(90);
                        if (r < 5) {
                            sound(c, p, ModSounds.CASINO_CHIPS.get(), 0.45f,
                                    0.9f + rnd.nextFloat() * 0.25f);
                            move(p, st, "sit_chips", 20, 0, now);
                        } else if (r == 5) {
                            sound(c, p, ModSounds.CASINO_CHEER.get(), 0.5f,
                                    0.95f + rnd.nextFloat() * 0.15f);
                            move(p, st, "sit_cheer", 30, 0, now);
                        }
                    }
                    case "sit_idle" -> {
                        if (rnd.nextInt(18) == 0) {
                            move(p, st, "sit_drink", 40, 0, now);
                        }
                    }
                    default -> {
                        // Patrons that are walking never wave.
                        if (!p.walking() && rnd.nextInt(60) == 0) { // standing: only a wave
                            move(p, st, "wave", 30, 0, now);
                        }
                    }
                }
            }
        }
    }

    private static void move(CastEntity p, Patron st, String pose, int ticks, int then, long now) {
        p.setPoseKey(pose);
        st.until = now + ticks;
        st.then = then;
    }

    private static void sound(MirageCast c, Entity e, SoundEvent s,
            float vol, float pitch) {
        // Sounds play 0.8 above the patron's feet and reach all nearby players; the null player
        // leaves out no one.
        c.level.playSound(null, e.getX(), e.getY() + 0.8, e.getZ(), s, SoundSource.NEUTRAL, vol, pitch);
    }
}

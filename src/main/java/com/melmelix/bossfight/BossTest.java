package com.melmelix.bossfight;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.ChamberEntity;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.chambers.MalekithFight;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.flight.Flight;
import com.melmelix.hydra.SkullDragonFight;
import com.melmelix.hydra.TesseractCave;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.item.SafeStacks;
import com.melmelix.knowhere.arcade.ArcadeBlocks;
import com.melmelix.pointbreak.destroyer.DestroyerArena;
import com.melmelix.pointbreak.destroyer.DestroyerFight;
import com.melmelix.power.SoulRealm;
import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.ronan.RonanFight;
import com.melmelix.sanctum.SanctumArena;
import com.melmelix.sanctum.SanctumLayout;
import com.melmelix.sanctum.SorcererEntity;
import com.melmelix.soulstone.SoulStoneFight;
import com.melmelix.svartalfheim.Convergence;
import com.melmelix.svartalfheim.ConvergenceRiftEntity;
import com.melmelix.westview.SealedStoneEntity;
import com.melmelix.westview.VisionQuest;
import com.melmelix.westview.WestviewArena;
import com.melmelix.westview.WestviewRealm;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.realm.MoragRealm;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.structure.IceCave;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Test runs of the end-game boss fights, one per boss at a time:
 *
 * {@code /melmelix boss <stone> <player>}
 *
 * <p>Some arenas are built in the {@link #LEVEL test dimension} and wiped again afterwards; the
 * other fights borrow their real realm and put back what the test changed. The player is
 * remembered where they stood and sent back there when the test ends, with the items and
 * experience a death in the test dimension would have cost them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BossTest {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The test dimension the built arenas stand in. */
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
            MelmeLixMod.id("boss_test"));

    // artifact sites a test may hold
    public static final String TESSERACT = "tesseract";
    public static final String SANCTUM = "sanctum";

    /** The orb's site. */
    public static final String ORB = "orb";

    /** The Vision Quest cabinet's name. */
    public static final String VISIONQUEST = "visionquest";

    /** bit flags for the last-seen state of an arena, kept in the flag entry's spare number. */
    private static final int WAS_DONE = 1;
    private static final int HAD_MALEKITH = 2;
    private static final int HAD_CHAMBER = 4;
    private static final int HAD_SORCERER = 8;

    // ---- placement in the test level ----------------------------------------------------------

    private static final int GRACE = 100;

    /** The height of every arena origin in the test dimension. */
    private static final int ORIGIN_Y = 80;

    /** Blocks between arena origins along +X. */
    private static final int SPACING = 2000;

    /** Block visits allowed per tick when wiping or building. */
    private static final int BUDGET = 40000;

    /**
     * Each boss has a stone name used in the command and flag, a fight id or id prefix, and
     * whether its arena is built in the test dimension.
     */
    public enum Boss {
        SPACE("space", "red_skull",    false, true),
        POWER("power", "ronan",        false, false),
        REALITY("reality", "malekith", false, false),
        TIME("time", "sanctum:",       true,  true),
        MIND("mind", "westview:",      true,  false),
        SOUL("soul", "soul_stone",     false, false),
        END("end", "skull_dragon",     false, false),
        DESTROYER("destroyer", "destroyer_test", false, true);

        public final String stone;

        /** The fight id, or the id prefix when {@code prefix} is set. */
        final String fight;
        final boolean prefix;

        /** Built inside this test dimension rather than slotted into the real world. */
        final boolean inVoid;

        Boss(String stone, String fight, boolean prefix, boolean inVoid) {
            this.stone = stone;
            this.fight = fight;
            this.prefix = prefix;
            this.inVoid = inVoid;
        }

        boolean owns(String id) { return prefix ? id.startsWith(fight) : id.equals(fight); }

        String flag() { return "boss_test_" + stone; }

        /** Whether this stone's fight is built in the test dimension. */
        public boolean inVoid() { return inVoid; }

        Component title() { return Component.translatable("boss_test.melmelix." + stone); }

        /** Fights that can no longer be started as a test. */
        boolean retired() { return this == SPACE || this == MIND; }
    }

    /**
     * Tickets of this type expire after 100 ticks unless refreshed.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("melmelix_boss_test",
            Comparator.comparingLong(ChunkPos::toLong), 100);

    // ---- the sessions in hand -----------------------------------------------------------------

    /** The stages a test session goes through. */
    private enum Phase { PREPARE, ARRIVE, TRIGGER, RUN, FINISH }

    private static final class Session {
        final Boss boss;
        final UUID player;
        CommandSourceStack source; // dropped after an abort has been reported
        Phase phase = Phase.PREPARE;
        int ticks;

        /** consecutive ticks the fight has been off since it was last seen on. */
        int off;

        /** how often restoring the borrowed realm has been retried. */
        int tries;

        /** the fight was seen running at some point in this session. */
        boolean seen;

        /** the test has changed the world and must put it back. */
        boolean touched;

        /** why the session is giving up. */
        String reason;

        /** the arena's origin in the test dimension ({@code null}: the fight runs in its real realm). */
        BlockPos origin;

        /** the void build's stage: 0 hold, 1 wipe, 2 clear entities, 3 build, 4 ready; 10-12 when finishing. */
        int step;

        int waited;

        /** the next X column of the arena, for slices built one tick at a time */
        int nextX;

        /** the block wipe in progress */
        Wipe wipe;

        /** the player died, logged out or left the test dimension during the fight. */
        boolean gone;

        /** a Vision Quest, started with the {@code visionquest} name instead of a stone. */
        boolean quest;

        Component title() {
            if (quest) return Component.translatable("boss_test.melmelix.visionquest");
            return boss.title();
        }

        /**
         * Void bosses get their fixed slot; others have no origin and borrow their real realm.
         */
        Session(Boss boss, UUID player) { this.boss = boss; this.player = player; this.origin = boss.inVoid ? slot(boss) : null; }
    }

    private static final Map<Boss, Session> SESSIONS = new EnumMap<>(Boss.class);

    /** the player being moved by the test, whose dimension travel is let through */
    private static UUID bypass;

    /** Tesseract-cave wall blocks broken while the tesseract is held, with their state and the game
     *  time they broke; they are put back after a delay. */
    private static final Map<BlockPos, Object[]> REGROW = new HashMap<>();

    /** Players to send back on the next server tick, and whether to do so wherever they are. */
    private static final Map<UUID, Boolean> SEND_BACK = new HashMap<>();

    private BossTest() {}

    public static boolean isTestLevel(Level level) {
        return level != null && LEVEL.equals(level.dimension());
    }

    public static boolean isTestLevel(ResourceKey<Level> dimension) { return LEVEL.equals(dimension); }

    // ---- a boss's tile, in the test dimension -------------------------------------------------

    /** The origin of {@code boss}'s arena in the test dimension. */
    public static BlockPos slot(Boss boss) { return new BlockPos(SPACING * (boss.ordinal() + 1), ORIGIN_Y, 0); }

    /** where the running session for {@code boss} has its arena, or null. */
    public static BlockPos origin(Boss boss) { Session s = SESSIONS.get(boss); return s == null ? null : s.origin; }

    private static ServerLevel testLevel(MinecraftServer server) { return server.getLevel(LEVEL); }

    private static ArtifactRegistry reg(MinecraftServer server) { return ArtifactRegistry.get(server.overworld()); }

    // ---- the arena flags ----------------------------------------------------------------------

    /** Whether {@code boss}'s test flag is set in the artifact registry. */
    public static boolean test(MinecraftServer server, Boss boss) {
        return server != null && reg(server).isPlaced(boss.flag());
    }

    /** {@link #test(MinecraftServer, Boss)} for a server-side level. */
    public static boolean test(Level level, Boss boss) {
        return level != null && !level.isClientSide && level.getServer() != null
                && test(level.getServer(), boss);
    }

    /** The boss whose fight a fight id is, or null. */
    public static Boss of(String fightId) {
        if (fightId == null) return null;
        for (Boss b : Boss.values()) if (b.owns(fightId)) return b;
        return null;
    }

    /** whether {@code boss} has a running session or a set test flag. */
    public static boolean testing(MinecraftServer server, Boss boss) {
        return SESSIONS.containsKey(boss) || test(server, boss);
    }

    /** whether this player is the subject of a running session. */
    public static boolean involved(ServerPlayer p) {
        for (Session s : SESSIONS.values()) if (s.player.equals(p.getUUID())) return true;
        return false;
    }

    /** does {@code fightId} belong to a boss whose test flag is set? */
    public static boolean isTestFight(MinecraftServer server, String fightId) {
        Boss b = of(fightId);
        return b != null && test(server, b);
    }

    /** whether {@code p} is a fighter in a running fight of a boss under test. */
    public static boolean inTestFight(ServerPlayer p) {
        for (String id : BossFights.ids()) {
            Boss b = of(id);
            BossFights.Fight f = BossFights.get(id);
            if (b != null && f != null && f.isFighter(p) && test(p.server, b)) return true;
        }
        return false;
    }

    // ---- the artifacts, held -------------------------------------------------------------------

    /** whether a test is holding the artifact of {@code site}. */
    public static boolean held(String site) {
        ArtifactRegistry r = ArtifactRegistry.get();
        return r != null && r.isPlaced("boss_held_" + site);
    }

    private static void hold(MinecraftServer server, String site, boolean on) {
        if (on) reg(server).placed("boss_held_" + site, Level.OVERWORLD, BlockPos.ZERO);
        else { reg(server).forget("boss_held_" + site); reg(server).forget("boss_release_" + site); }
    }

    /** mark a boss's test flag, and set the bits for what is there to be put back. */
    private static void flag(MinecraftServer server, Boss boss, int bits) {
        ArtifactRegistry r = reg(server);
        r.placed(boss.flag(), Level.OVERWORLD, BlockPos.ZERO);
        // The spare number on the flag's registry entry holds the bits recorded for restore. It is
        // written under the registry's lock and marked dirty so it is saved with the flag.
        synchronized (r) { r.entry(boss.flag()).claimedChunk = bits; r.setDirty(); }
    }

    private static int bits(MinecraftServer server, Boss boss) {
        var e = reg(server).all().get(boss.flag());
        // A missing entry or the Long.MIN_VALUE sentinel reads as no bits, so restore then treats
        // nothing as having been there before. Only the low 32 bits are kept by the cast, enough
        // for the four flags.
        return e == null || e.claimedChunk == Long.MIN_VALUE ? 0 : (int) e.claimedChunk;
    }

    // ---- the redirect -------------------------------------------------------------------------

    /** the real world has revealed {@code site}: a held artifact there is marked for release. */
    public static void naturalReveal(MinecraftServer server, String site) {
        if (held(site)) reg(server).placed("boss_release_" + site, Level.OVERWORLD, BlockPos.ZERO);
    }

    // ---- commands -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        List<String> names = new ArrayList<>();
        for (Boss b : Boss.values()) if (!b.retired()) names.add(b.stone);

        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("boss")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("stone", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(names, b))
                                .executes(ctx -> start(ctx.getSource(), StringArgumentType.getString(ctx, "stone"), null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> start(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "stone"),
                                                EntityArgument.getPlayer(ctx, "player")))))));
    }

    private static int start(CommandSourceStack source, String stone, ServerPlayer target) {
        // The Doomsday Earth has its own command, reached through this name.
        if ("doomsday".equals(stone.toLowerCase(Locale.ROOT)))
            return Earth10005.command(source, target != null ? target : source.getPlayer());
        if (target == null) { source.sendFailure(Component.translatable("commands.melmelix.boss.need_player")); return 0; }
        Boss boss = null;
        boolean quest = "visionquest".equals(stone.toLowerCase(Locale.ROOT));
        // The name visionquest selects MIND, whose retired check then refuses it.
        for (Boss b : Boss.values()) if (b.stone.equals(stone.toLowerCase(Locale.ROOT)) || (quest && b == Boss.MIND)) boss = b;
        if (boss == null) {
            source.sendFailure(Component.translatable("commands.melmelix.boss.unknown", stone));
            return 0;
        }
        if (boss.retired()) {
            source.sendFailure(Component.translatable("commands.melmelix.boss."
                    + (boss == Boss.MIND ? "retired_mind" : "retired"), stone));
            return 0;
        }

        MinecraftServer server = source.getServer();
        Component natural = naturalFight(server);
        if (natural != null) {
            // a real fight is running: no test starts beside it
            source.sendFailure(Component.translatable("commands.melmelix.boss.natural", natural));
            return 0;
        }
        // A set flag with no session means a lost session not yet adopted; it still blocks a new
        // test.
        if (SESSIONS.containsKey(boss) || test(server, boss)) {
            source.sendFailure(Component.translatable("commands.melmelix.boss.busy", boss.title()));
            return 0;
        }
        // one session per player
        for (Session s : SESSIONS.values()) if (s.player.equals(target.getUUID())) {
            source.sendFailure(Component.translatable("commands.melmelix.boss.already", target.getDisplayName()));
            return 0;
        }
        if (!target.isAlive() || BossFights.exempt(target)) {
            source.sendFailure(Component.translatable("commands.melmelix.boss.mode", target.getDisplayName()));
            return 0;
        }
        // already in the test level
        if (isTestLevel(target.level())) {
            source.sendFailure(Component.translatable("commands.melmelix.boss.already", target.getDisplayName()));
            return 0;
        }

        Session s = new Session(boss, target.getUUID());
        s.quest = quest;
        s.source = source;
        // The flag is set before the session is added, so a restart in PREPARE is adopted and
        // cleaned up.
        flag(server, boss, 0);
        SESSIONS.put(boss, s);
        source.sendSuccess(() -> Component.translatable("commands.melmelix.boss.preparing",
                s.title(), target.getDisplayName()), true);
        return 1;
    }

    /** the title of a real (non-test) fight that is running, or null. */
    private static Component naturalFight(MinecraftServer server) {
        for (String id : BossFights.ids()) {
            Boss b = of(id);
            // Any fight id not owned by a boss under test is a real fight, so it blocks every
            // test.
            if (b == null || !test(server, b)) return b == null ? Component.literal(id) : b.title();
        }
        if (SoulStoneFight.active(server) && !test(server, Boss.SOUL)) return Boss.SOUL.title();
        if (Convergence.holdsFight())             return Boss.REALITY.title();
        return null;
    }

    private static void tell(Session s, MinecraftServer server, Component line, boolean ok) {
        if (s.source != null) { if (ok) s.source.sendSuccess(() -> line, true); else s.source.sendFailure(line); }
        else LOGGER.info("Infinity Bound: {}", line.getString());
    }

    // ---- the engine ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // pick up tests whose sessions were lost (a restart) so they still get finished
        if (now % 100 == 7) adoptStale(server);
        // Once a second: release held artifacts and queue stray players in the test level.
        if (now % 20 == 3) { release(server); strays(server); }
        regrow(server);
        // Iterates a copy, because ticking a session can remove it from SESSIONS through done.
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            try { tick(server, s); }
            catch (RuntimeException e) {
                // an error while finishing ends the session; anywhere else it aborts into finishing
                LOGGER.error("Infinity Bound: the " + s.boss.stone + " test fight failed", e);
                // An error during FINISH ends the session at once, so a failing teardown cannot
                // loop; an error in any earlier phase goes through abort into FINISH so the world
                // is still put back.
                if (s.phase == Phase.FINISH) done(server, s); else { s.reason = "error"; abort(server, s); }
            }
        }
        if (!SEND_BACK.isEmpty())
            for (var e : new ArrayList<>(SEND_BACK.entrySet())) {
                // The entry is removed before sending, so a player whose send throws is not
                // retried every tick.
                SEND_BACK.remove(e.getKey());
                try { sendBack(server, e.getKey(), e.getValue()); }
                catch (RuntimeException ex) { LOGGER.error("Infinity Bound: couldn't send a player back from a test fight", ex); }
            }
    }

    /** finishing sessions for every boss whose test flag or stored arena outlived its session */
    private static void adoptStale(MinecraftServer server) {
        Store store = store(server);
        for (Boss b : Boss.values()) {
            if (SESSIONS.containsKey(b)) continue;
            // Adopts a boss whose flag is still set or whose built arena is still recorded, both
            // of which outlive a restart while SESSIONS does not.
            if (!test(server, b) && !store.arenas.contains(b.stone)) continue;
            // An adopted session has no known player: the all-zero UUID matches no online player,
            // so sendBack finds no one and the soul restore skips stranding.
            Session s = new Session(b, new UUID(0, 0));
            s.phase = Phase.FINISH;
            // Touched forces restore, because nothing says how far the lost session got.
            s.touched = true; // its state is unknown: restore what is there to restore
            SESSIONS.put(b, s);
        }
    }

    private static ServerPlayer player(MinecraftServer server, Session s) {
        return server.getPlayerList().getPlayer(s.player);
    }

    private static void tick(MinecraftServer server, Session s) {
        s.ticks++;
        switch (s.phase) {
            case PREPARE -> {
                boolean ready = prepare(server, s);
                if (s.reason != null) abort(server, s);
                else if (ready) { s.phase = Phase.ARRIVE; s.ticks = 0; }
                else if (s.ticks > 3600) { s.reason = "timeout"; abort(server, s); }
            }
            case ARRIVE -> {
                ServerPlayer p = player(server, s);
                if (p == null || !p.isAlive() || BossFights.exempt(p)) { s.reason = "player"; abort(server, s); return; }
                if (arrive(server, s, p)) {
                    p.sendSystemMessage(Component.translatable("message.melmelix.boss_test.begin",
                            s.title()).withStyle(ChatFormatting.LIGHT_PURPLE));
                    s.phase = Phase.TRIGGER; s.ticks = 0;
                    // leaving the old dimension on the way in doesn't count
                    s.gone = false;
                } else { if (s.reason == null) s.reason = "travel"; abort(server, s); }
            }
            case TRIGGER -> {
                ServerPlayer p = player(server, s);
                if (p == null || !p.isAlive() || s.gone) { s.reason = "player"; abort(server, s); return; }
                // Tickets are refreshed once a second; the ticket type expires after 100 ticks, so
                // refreshing every 20 keeps the chunks held.
                if (s.origin != null && s.ticks % 20 == 1) // keep the arena loaded
                    holdBox(testLevel(server), clearBox(testLevel(server), s.boss, s.origin));
                if (trigger(server, s, p)) {
                    s.phase = Phase.RUN; s.ticks = 0;
                    tell(s, server, Component.translatable("commands.melmelix.boss.started", p.getDisplayName(), s.title()), true);
                } else if (s.reason != null) abort(server, s);
                else if (s.ticks > 300) { s.reason = "trigger"; abort(server, s); }
            }
            case RUN -> {
                if (s.origin != null && s.ticks % 20 == 1) // keep the arena loaded
                    holdBox(testLevel(server), clearBox(testLevel(server), s.boss, s.origin));
                // in a built arena, the player leaving ends the test
                if (s.origin != null && s.gone) {
                    ServerPlayer p = player(server, s);
                    if (p != null) p.sendSystemMessage(Component.translatable("message.melmelix.boss_test.over", s.title()).withStyle(ChatFormatting.LIGHT_PURPLE));
                    // Marking seen makes done report "ended", as for a fight that ran, rather than
                    // treating it as an abort.
                    s.seen = true; // end like a fight, not an abort
                    s.phase = Phase.FINISH; s.ticks = 0;
                    return;
                }
                if (fightOn(server, s.boss)) { s.seen = true; s.off = 0; }
                // a short gap between stages doesn't end the test
                else if (s.seen ? ++s.off > 100 : s.ticks > 600) { s.phase = Phase.FINISH; s.ticks = 0; }
                // off is 1 only on the first tick off after being on, so the "over" message is
                // sent once per gap, even if the fight comes back on.
                if (s.seen && s.off == 1) { // the fight has just gone off
                    ServerPlayer p = player(server, s);
                    if (p != null) p.sendSystemMessage(Component.translatable("message.melmelix.boss_test.over",
                            s.title()).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            case FINISH -> {
                if (s.origin != null) { // the void teardown, one stage at a time
                    if (finishVoid(server, s)) done(server, s);
                    return;
                }
                // Restoring a borrowed realm is tried once a second.
                if (s.ticks % 20 != 1) return;
                boolean done;
                try { done = !s.touched || restore(server, s); }
                catch (RuntimeException e) {
                    LOGGER.error("Infinity Bound: couldn't put back the " + s.boss.stone + " test arena", e);
                    done = true; // give up rather than retry forever
                }
                // Up to 30 retries, about 30 seconds, before giving up and ending the session
                // anyway.
                if (!done && ++s.tries <= 30) return;
                // the soul test brings its player back in restore
                if (s.boss != Boss.SOUL) sendBack(server, s.player, false);
                done(server, s);
            }
        }
    }

    private static void abort(MinecraftServer server, Session s) {
        tell(s, server, Component.translatable("commands.melmelix.boss.failed", s.title(),
                Component.translatable("commands.melmelix.boss.reason." + s.reason)), false);
        // Clearing the source also makes tell fall back to the log for any later message.
        s.source = null; // no "ended" message after a failure
        s.phase = Phase.FINISH;
        s.ticks = 0;
    }

    private static void done(MinecraftServer server, Session s) {
        reg(server).forget(s.boss.flag());
        Store store = store(server);
        // Forgetting the stored arena here means a finished void session is not adopted again
        // after a restart.
        if (store.arenas.remove(s.boss.stone)) store.setDirty();
        SESSIONS.remove(s.boss);
        // After a Reality test the Convergence is quietened for 200 ticks.
        if (s.boss == Boss.REALITY) Convergence.hush(server, 200);
        if (s.source != null && s.seen)
            tell(s, server, Component.translatable("commands.melmelix.boss.ended", s.title()), true);
    }

    // ---- building arenas in the test dimension ------------------------------------------------

    /** the part of the test dimension {@code boss}'s arena is built in. */
    private static BoundingBox buildBox(Boss boss, BlockPos o) {
        if (boss == Boss.DESTROYER) return DestroyerArena.box(o);
        if (boss == Boss.SPACE) return IceCave.box(o);
        BoundingBox b = SanctumLayout.box(o);
        // The Sanctum's build box reaches 25 blocks below the origin, for ground under the layout.
        return new BoundingBox(b.minX(), o.getY() - 25, b.minZ(), b.maxX(), b.maxY(), b.maxZ());
    }

    /** the part of the test dimension that is held loaded and wiped around {@code boss}'s arena. */
    private static BoundingBox clearBox(ServerLevel level, Boss boss, BlockPos o) {
        if (boss == Boss.DESTROYER) {
            BoundingBox b = DestroyerArena.box(o);
            // Eight blocks of margin around the Destroyer arena and 40 above it, for what the
            // fight throws or builds above it.
            return new BoundingBox(b.minX() - 8, b.minY() - 4, b.minZ() - 8,
                    b.maxX() + 8, b.maxY() + 40, b.maxZ() + 8);
        }
        if (boss == Boss.SPACE) {
            BoundingBox b = IceCave.box(o);
            return new BoundingBox(b.minX() - 8, b.minY() - 8, b.minZ() - 8,
                    b.maxX() + 8, b.maxY() + 12, b.maxZ() + 8);
        }
        // Without a level the top defaults to 319; otherwise it reaches the level's top build
        // height, so the whole column above the Sanctum is wiped.
        int top = level == null ? 319 : level.getMaxBuildHeight() - 1;
        // Example with origin (10000, 80, 0): x 9956 to 10044, y 52 to top, z -20 to 72.
        return new BoundingBox(o.getX() - 44, o.getY() - 28, o.getZ() - 20,
                o.getX() + 44, top, o.getZ() + 72);
    }

    /** builds {@code clip}'s part of {@code boss}'s arena at {@code o}. */
    private static void buildPart(ServerLevel level, Boss boss, BlockPos o, BoundingBox clip) {
        if (boss == Boss.DESTROYER) DestroyerArena.build(level, o, clip);
        else if (boss == Boss.SPACE) {
            BoundingBox b = IceCave.box(o);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int x = Math.max(clip.minX(), b.minX()); x <= Math.min(clip.maxX(), b.maxX()); x++)
            for (int z = Math.max(clip.minZ(), b.minZ()); z <= Math.min(clip.maxZ(), b.maxZ()); z++)
            for (int y = Math.max(clip.minY(), b.minY()); y <= Math.min(clip.maxY(), b.maxY()); y++) {
                BlockState s = IceCave.at(x - o.getX(), y - o.getY(), z - o.getZ(), x, z);
                // Only changed blocks are written. Flags 2|16 send the change to clients without
                // neighbour updates, so building cannot set off physics on half-built parts.
                if (s != null && level.getBlockState(p.set(x, y, z)) != s) level.setBlock(p, s, 2 | 16);
            }
            IceCave.foundation(level, o, clip);
        } else SanctumLayout.build(level, o, clip);
    }

    /** puts tickets on the chunks under {@code b}. True once they are all entity-ticking. */
    private static boolean holdBox(ServerLevel level, BoundingBox b) {
        if (level == null) return false;
        boolean all = true;
        // Chunk coordinates are block coordinates shifted right by 4 (divided by 16 and rounded
        // down, also for negatives).
        for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++)
        for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++) {
            ChunkPos c = new ChunkPos(cx, cz);
            level.getChunkSource().addRegionTicket(TICKET, c, 2, c);
            // Readiness is tested at y 80 in each chunk's middle; this says whether entities tick
            // there, not whether every block is loaded.
            if (!level.isPositionEntityTicking(new BlockPos(c.getMiddleBlockX(), 80, c.getMiddleBlockZ())))
                all = false;
        }
        return all;
    }

    /** a block wipe, worked section by section over several ticks. */
    private static final class Wipe {
        final BoundingBox box;
        final Deque<int[]> sections = new ArrayDeque<>();

        Wipe(ServerLevel level, BoundingBox box) {
            // The box is clipped to the level's build height so no section outside the world is
            // queued.
            int y0 = Math.max(box.minY(), level.getMinBuildHeight());
            int y1 = Math.min(box.maxY(), level.getMaxBuildHeight() - 1);
            this.box = new BoundingBox(box.minX(), y0, box.minZ(), box.maxX(), y1, box.maxZ());
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++)
            for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) sections.add(new int[]{cx, sy, cz});
        }

        /** does some, and says whether that is all of it */
        boolean step(ServerLevel level) {
            int budget = BUDGET; // block visits this tick
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            BlockState air = Blocks.AIR.defaultBlockState();
            while (!sections.isEmpty() && budget > 0) {
                int[] s = sections.poll();
                LevelChunk chunk = level.getChunk(s[0], s[2]);
                int index = level.getSectionIndexFromSectionY(s[1]);
                // Each section costs 64 even when skipped, so a wide empty box still spreads over
                // ticks: 40000 / 64 is at most 625 empty sections per tick.
                budget -= 64; // charge for the section, however empty it is
                // A section index outside the chunk is skipped without work.
                if (index < 0 || index >= chunk.getSections().length) continue;
                if (chunk.getSection(index).hasOnlyAir()) continue;
                int x0 = Math.max(box.minX(), s[0] << 4);
                int x1 = Math.min(box.maxX(), (s[0] << 4) + 15);
                int z0 = Math.max(box.minZ(), s[2] << 4);
                int z1 = Math.min(box.maxZ(), (s[2] << 4) + 15);
                int y0 = Math.max(box.minY(), s[1] << 4);
                int y1 = Math.min(box.maxY(), (s[1] << 4) + 15);
                for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++)
                for (int y = y0; y <= y1; y++) {
                    if (!level.getBlockState(p.set(x, y, z)).isAir())
                        level.setBlock(p, air, 2 | 16);
                    // A section is always finished once started, so one tick may overrun the
                    // budget by up to 4096 block visits.
                    budget--;
                }
            }
            return sections.isEmpty();
        }
    }

    /** discards every non-player entity in and just around {@code b}. */
    private static void clearEntities(ServerLevel level, BoundingBox b) {
        AABB box = new AABB(b.minX() - 4, b.minY() - 4, b.minZ() - 4,
                b.maxX() + 5, b.maxY() + 5, b.maxZ() + 5);
        // Players are never discarded; passengers are ejected first so nothing rides a removed
        // entity.
        for (Entity e : level.getEntities((Entity) null, box, e -> !(e instanceof Player))) {
            e.ejectPassengers(); e.discard();
        }
    }

    /** PREPARE, for an arena built in the test dimension. True once it is built. */
    private static boolean prepareVoid(MinecraftServer server, Session s) {
        ServerLevel level = testLevel(server);
        if (level == null) { s.reason = "no_level"; return false; }
        if (s.step == 0) {
            // record the arena before the first write, so a lost session still gets it cleaned up
            Store store = store(server);
            if (store.arenas.add(s.boss.stone)) store.setDirty();
            s.touched = true;
        }
        BoundingBox clear = clearBox(level, s.boss, s.origin);
        // Stages 0 and 2 hold the box themselves; the others refresh tickets once a second.
        if (s.step != 0 && s.step != 2 && s.ticks % 20 == 1) holdBox(level, clear);
        switch (s.step) {
            case 0 -> { // load the ground, waiting at most 200 ticks
                boolean held = holdBox(level, clear);
                // Waits at most 200 ticks for the chunks, then wipes anyway.
                if (held || ++s.waited > 200) { s.step = 1; s.wipe = new Wipe(level, clear); }
            }
            case 1 -> { // wipe
                if (s.wipe.step(level)) { s.step = 2; s.waited = 0; }
            }
            case 2 -> { // clear the entities, then start building
                boolean held = holdBox(level, clear);
                // The same 200-tick wait before discarding entities; entities in chunks not yet
                // ticking would be missed.
                if (!held && ++s.waited <= 200) return false;
                clearEntities(level, clear);
                s.step = 3; s.nextX = buildBox(s.boss, s.origin).minX();
            }
            case 3 -> { // the build, sliced along X to a block budget per tick
                BoundingBox b = buildBox(s.boss, s.origin);
                // One X slice is Y span times Z span blocks. Example: a 60-high, 93-wide box gives
                // 5580 per slice, so 40000 / 5580 = 7 slices per tick.
                int perSlice = Math.max(1, b.getYSpan() * b.getZSpan());
                int slices = Math.max(1, BUDGET / perSlice);
                int x1 = Math.min(b.maxX(), s.nextX + slices - 1);
                buildPart(level, s.boss, s.origin, new BoundingBox(s.nextX, b.minY(), b.minZ(), x1, b.maxY(), b.maxZ()));
                s.nextX = x1 + 1;
                // Step 4 is reached the tick after the last slice, since this tick returns false.
                if (s.nextX > b.maxX()) s.step = 4;
                return false;
            }
            default -> {
                // Only the Sanctum needs an entity placed after the build.
                if (s.boss != Boss.TIME) return true;
                // the Sanctum needs its arena entity in place
                BlockPos arenaAt = s.origin.offset(SanctumLayout.ARENA);
                if (!ready(level, arenaAt)) return false;
                Vec3 a = Vec3.atBottomCenterOf(arenaAt);
                // An arena entity already there is kept, so repeated ticks don't add a second one.
                if (SanctumArena.find(level, a) == null) {
                    SanctumArena arena = new SanctumArena(ModEntities.SANCTUM_ARENA.get(), level);
                    arena.setOrigin(s.origin);
                    arena.moveTo(a.x, a.y, a.z, 0, 0);
                    level.addFreshEntity(arena);
                }
                return true;
            }
        }
        return false;
    }

    /** FINISH, for an arena built in the test dimension: call the fight off, send the player
     * back, wipe the arena. True when the session may end. */
    private static boolean finishVoid(MinecraftServer server, Session s) {
        ServerLevel level = testLevel(server);
        if (level == null) return true;
        BoundingBox clear = clearBox(level, s.boss, s.origin);
        // Entering FINISH from any build stage jumps to 10 and starts its wait afresh.
        if (s.step < 10) { s.step = 10; s.waited = 0; }
        switch (s.step) {
            case 10 -> { // call the fight off and send the player back
                if (s.ticks % 20 != 1) return false;
                // Waits up to 10 tries, about ten seconds, for the box to load before calling the
                // fight off anyway.
                if (!holdBox(level, clear) && ++s.waited < 10) return false;
                if (s.touched) try { restoreVoid(level, s); }
                    catch (RuntimeException e) { LOGGER.error("Infinity Bound: couldn't call off the " + s.boss.stone + " test fight", e); }
                // Items are moved out before the player is sent back and before the wipe, so the
                // wipe's entity clearing doesn't destroy them.
                keepItems(server, level, clear, s.player);
                sendBack(server, s.player, false);
                s.step = 11; s.wipe = new Wipe(level, clear);
                return false;
            }
            case 11 -> {
                if (s.ticks % 20 == 1) holdBox(level, clear);
                if (s.wipe.step(level)) { s.step = 12; s.waited = 0; }
                return false;
            }
            default -> {
                boolean held = holdBox(level, clear);
                // 200 ticks at most before clearing entities regardless.
                if (!held && ++s.waited < 200) return false;
                clearEntities(level, clear);
                // every player still in the dimension, except one another unfinished built-arena
                // session has, is sent back on the next tick
                for (ServerPlayer p : level.players()) {
                    Session o = sessionOf(p);
                    if (o != null && o != s && o.origin != null && o.phase != Phase.FINISH) continue;
                    SEND_BACK.putIfAbsent(p.getUUID(), false);
                }
                return true;
            }
        }
    }

    /** Items thrown by the tested player go into their return spot; with no spot, heavy items
     *  thrown by anyone are moved to the overworld spawn. The rest is left to be cleared. */
    private static void keepItems(MinecraftServer server, ServerLevel level, BoundingBox b, UUID player) {
        AABB box = new AABB(b.minX() - 4, b.minY() - 4, b.minZ() - 4,
                b.maxX() + 5, b.maxY() + 5, b.maxZ() + 5);
        Store store = store(server);
        Spot spot = store.returns.get(player);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box,
                e -> e.isAlive() && !e.getItem().isEmpty())) {
            CompoundTag t = new CompoundTag();
            item.saveWithoutId(t);
            // An item with no thrower is left to be cleared with the arena.
            if (!t.hasUUID("Thrower")) continue; // not thrown by anyone
            // With a return spot, only the tested player's items are kept; with none, any
            // thrower's heavy items go to spawn and the rest are cleared.
            if (spot == null || player.equals(t.getUUID("Thrower"))) {
                ItemStack stack = item.getItem().copy();
                if (spot != null) { item.discard(); spot.items.add(stack); store.setDirty(); }
                else if (item instanceof HeavyItemEntity) {
                    item.discard();
                    ServerLevel ow = server.overworld();
                    BlockPos spawn = ow.getSharedSpawnPos();
                    // The spawn chunk is loaded first so the heightmap reads real ground.
                    ow.getChunk(spawn);
                    int y = ow.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
                    HeavyItemEntity.dropNear(ow, new Vec3(spawn.getX() + 0.5, y + 0.5,
                            spawn.getZ() + 0.5), stack);
                }
            }
        }
    }

    /** end a void fight. */
    private static void restoreVoid(ServerLevel level, Session s) {
        if (s.boss == Boss.DESTROYER) DestroyerFight.testEnd(level.getServer());
        else if (s.boss == Boss.TIME) {
            Vec3 centre = SanctumLayout.arena(s.origin);
            SanctumArena a = SanctumArena.find(level, centre);
            if (a != null) a.endTest(false, false);
        }
    }

    // ---- the stones ---------------------------------------------------------------------------

    private static ServerLevel realm(MinecraftServer server, String id) {
        return server.getLevel(Realm.key(id));
    }

    /** PREPARE: true once the fight's place is ready for the player. */
    private static boolean prepare(MinecraftServer server, Session s) {
        if (s.origin != null) return prepareVoid(server, s);
        switch (s.boss) {
            case POWER -> {
                if (realm(server, "morag") == null) { s.reason = "no_level"; return false; }
                // hold the orb while the test runs, unless it is placed or claimed already
                if (!reg(server).isPlaced("orb") && !StoneQuests.orbClaimed(server)) hold(server, "orb", true);
                return true;
            }
            case REALITY -> {
                ServerLevel chambers = realm(server, "chambers");
                if (chambers == null) { s.reason = "no_level"; }
                return s.reason == null;
            }
            case MIND -> {
                if (realm(server, "westview") == null) { s.reason = "no_level"; return false; }
                return prepareMind(server, s);
            }
            case SOUL -> {
                if (server.getLevel(SoulRealm.KEY) == null) { s.reason = "no_level"; }
                return s.reason == null;
            }
            case END -> {
                s.reason = SkullDragonFight.testRefusal(server);
                return s.reason == null;
            }
            default -> { }
        }
        return true;
    }

    /** PREPARE for the mind stone: the Westview arena must be idle or done, free of a loose mind
     *  stone, and the Vision Quest cabinet must arm. */
    private static boolean prepareMind(MinecraftServer server, Session s) {
        ServerLevel w = realm(server, "westview");
        Vec3 centre = WestviewRealm.CENTRE;
        if (!ready(w, BlockPos.containing(centre))) return false;
        WestviewArena a = WestviewArena.find(w);
        if (a == null) return false;
        // A Westview arena in any other state is in use, and the test refuses to start.
        if (a.state() != WestviewArena.State.IDLE && a.state() != WestviewArena.State.DONE) { s.reason = "busy"; return false; }
        AABB arena = a.getBoundingBox().inflate(72);
        // A loose mind stone is a dropped mind-stone item not of the old universe, or any sealed
        // stone entity, within 72 blocks of the arena.
        boolean loose = !w.getEntitiesOfClass(Entity.class, arena,
                e -> e instanceof ItemEntity item
                        && (item.getItem().is(ModItems.MIND_STONE.get()) && !OldUniverse.is(item.getItem()))
                        || e instanceof SealedStoneEntity).isEmpty();
        if (loose) { s.reason = "loose_artifact"; return false; }
        if (ArcadeBlocks.cabinet("visionquest") == null) { s.reason = "no_cabinet"; return false; }
        // WAS_DONE records that the arena was already done, so restore returns it to that state
        // and not to idle.
        flag(server, s.boss, a.state() == WestviewArena.State.DONE ? WAS_DONE : 0);
        s.touched = true;
        a.testOpen();
        // The arena has been opened and the flag set before arming fails, so touched makes FINISH
        // put it back.
        if (!VisionQuest.arm(w, true)) { s.reason = "no_cabinet"; return false; }
        return true;
    }

    private static boolean send(ServerPlayer p, ServerLevel to, Vec3 at, float yaw, float pitch) {
        Flight.stop(p);
        // The previous bypass is saved and put back in finally, so nested moves keep the outer
        // player let through and an exception never leaves a stale bypass.
        UUID was = bypass;
        bypass = p.getUUID();
        try { RealmGuard.authorized(() -> p.teleportTo(to, at.x, at.y, at.z, Set.of(), yaw, pitch)); }
        finally { bypass = was; }
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        // Success means only that the player ended in the target level; the position is not
        // checked.
        return p.level() == to;
    }

    private static boolean send(ServerPlayer p, ServerLevel to, Vec3 at, float yaw) {
        return send(p, to, at, yaw, 0);
    }

    /** Runs {@code move} with {@code p}'s dimension travel let through, as {@link #send} does. */
    private static void carrying(ServerPlayer p, Runnable move) {
        // Same save-and-restore of bypass as send, for moves made by other code (banishing to or
        // bringing back from the soul realm).
        UUID was = bypass;
        bypass = p.getUUID();
        try { RealmGuard.authorized(move); }
        finally { bypass = was; }
    }

    /** The test's own trips are cancelled first and un-cancelled last, so listeners in between
     *  that skip cancelled events leave them alone. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravelFirst(EntityTravelToDimensionEvent event) {
        // Runs at the highest priority and cancels the test's own trip, so listeners that ignore
        // cancelled events skip it. The lowest-priority handler below un-cancels it, so the trip
        // goes ahead.
        if (bypass != null && event.getEntity().getUUID().equals(bypass))
            event.setCanceled(true);
    }

    /**
     * Receives cancelled events so it can clear the cancel set by onTravelFirst. It matches only
     * the player named in bypass, leaving other trips as the listeners left them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (bypass != null && event.getEntity().getUUID().equals(bypass))
            event.setCanceled(false);
    }

    /** remember where {@code p} stands; items kept in an earlier spot carry over. */
    private static void remember(MinecraftServer server, ServerPlayer p, ResourceKey<Level> arena) {
        Store store = store(server);
        Spot was = store.returns.get(p.getUUID());
        Spot spot = new Spot(p.level().dimension(), p.position(), p.getYRot(), p.getXRot(), arena);
        // Items kept from an earlier spot are carried over so a second test doesn't lose what the
        // first kept.
        if (was != null) spot.items.addAll(was.items);
        store.returns.put(p.getUUID(), spot);
        store.setDirty();
    }

    /** ARRIVE: move the player to the fight. */
    private static boolean arrive(MinecraftServer server, Session s, ServerPlayer p) {
        switch (s.boss) {
            case SPACE -> {
                ServerLevel t = testLevel(server);
                remember(server, p, LEVEL);
                return send(p, t, TesseractCave.arenaCentre(s.origin).add(0, 0, 2), 180);
            }
            case POWER -> {
                ServerLevel m = realm(server, "morag");
                int x = 0;
                int z = -2;
                // The chunk is loaded before reading the heightmap, so the landing height is real
                // ground.
                m.getChunk(x >> 4, z >> 4);
                int y = m.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                remember(server, p, m.dimension());
                return send(p, m, new Vec3(x + 0.5, y, z + 0.5), 0);
            }
            case REALITY -> {
                ServerLevel chambers = realm(server, "chambers");
                BlockPos land = Realm.byId("chambers").landing();
                remember(server, p, chambers.dimension());
                return send(p, chambers, Vec3.atBottomCenterOf(land), 180);
            }
            case TIME -> {
                ServerLevel t = testLevel(server);
                remember(server, p, LEVEL);
                Vec3 at = Vec3.atBottomCenterOf(s.origin.offset(0, 1, 15));
                return send(p, t, at, 0);
            }
            case MIND -> {
                ServerLevel w = realm(server, "westview");
                Realm realm = Realm.byId("westview");
                // Falls back to (0, 81, -14) when the realm has no record.
                BlockPos land = realm == null ? new BlockPos(0, 81, -14) : realm.landing();
                remember(server, p, w.dimension());
                return send(p, w, Vec3.atBottomCenterOf(land), 0);
            }
            case SOUL -> {
                s.touched = true;
                // The soul realm is reached through banish, not send; it counts as arrived only if
                // the player ends in the soul realm. No return spot is remembered for it.
                carrying(p, () -> SoulRealm.banish(p));
                return SoulRealm.isSoulRealm(p.level());
            }
            case END -> {
                ServerLevel end = server.getLevel(Level.END);
                Vec3 at = end == null ? null : SkullDragonFight.testLanding(end);
                if (at == null) { s.reason = "no_level"; return false; }
                remember(server, p, Level.END);
                return send(p, end, at, 180);
            }
            case DESTROYER -> {
                ServerLevel t = testLevel(server);
                remember(server, p, LEVEL);
                return send(p, t, DestroyerArena.landing(s.origin), 0);
            }
        }
        return false;
    }

    private static boolean ready(ServerLevel level, BlockPos at) {
        ChunkPos c = new ChunkPos(at);
        // Adds a ticket and reports entity ticking, so callers retry on later ticks until the
        // chunk is ready.
        level.getChunkSource().addRegionTicket(TICKET, c, 2, c);
        return level.isPositionEntityTicking(at);
    }

    /** TRIGGER: start the fight. */
    private static boolean trigger(MinecraftServer server, Session s, ServerPlayer p) {
        switch (s.boss) {
            case SPACE -> { s.reason = "retired"; return false; }
            case POWER -> {
                ServerLevel m = realm(server, "morag");
                BlockPos at = new BlockPos(0, 70, 6);
                if (!ready(m, at)) return false;
                s.touched = true; RonanFight.testArrive(m, p); return true;
            }
            case REALITY -> {
                // record whether Malekith and the chamber were already there, so restore leaves them
                ServerLevel chambers = realm(server, "chambers");
                if (!ready(chambers, BlockPos.containing(MalekithFight.HOME))) return false;
                MalekithEntity m = MalekithFight.boss(chambers);
                // Records what existed before the test, so restore removes only the Malekith and
                // chamber the test added.
                int bits = (m != null ? HAD_MALEKITH : 0) | (MalekithFight.chamber(chambers) != null ? HAD_CHAMBER : 0);
                flag(server, s.boss, bits);
                s.touched = true;
                // A failed spawn leaves the session in TRIGGER to retry until its 300-tick limit.
                if (m == null) { m = MalekithFight.spawn(chambers); if (m == null) return false; }
                m.engageNow();
                return true;
            }
            case TIME -> {
                ServerLevel t = testLevel(server);
                Vec3 centre = SanctumLayout.arena(s.origin);
                if (!isTestLevel(p.level()) || !ready(t, BlockPos.containing(centre))) return false;
                SanctumArena a = SanctumArena.find(t, centre);
                if (a == null) return false;
                if (a.state() != SanctumArena.State.IDLE) { s.reason = "busy"; return false; }
                s.touched = true;
                // use the sorcerer near the arena, or put one at home
                List<SorcererEntity> there = t.getEntitiesOfClass(SorcererEntity.class, a.getBoundingBox().inflate(72));
                SorcererEntity her;
                if (there.isEmpty()) {
                    her = SorcererEntity.atHome(t, a.home());
                    t.addFreshEntity(her);
                } else her = there.get(0);
                a.begin(her);
                // The start counts only if begin moved the arena out of idle.
                return a.state() != SanctumArena.State.IDLE;
            }
            case MIND -> {
                // the fight is started by the player at the cabinet
                p.sendSystemMessage(Component.translatable("message.melmelix.visionquest.cabinet")
                        .withStyle(ChatFormatting.AQUA));
                return true;
            }
            case SOUL -> {
                if (!SoulRealm.isSoulRealm(p.level())) { s.reason = "travel"; return false; }
                // two blocks ahead of the player
                Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
                // Yaw-only direction, so the point is two blocks ahead on level ground and 0.3 up.
                SoulStoneFight.begin(p, p.position().add(look.x * 2, 0.3, look.z * 2));
                return true;
            }
            case END -> {
                ServerLevel end = server.getLevel(Level.END);
                if (end == null || p.level() != end || !ready(end, BlockPos.ZERO.above(64))) return false;
                s.touched = true;
                return SkullDragonFight.testStart(end, p);
            }
            case DESTROYER -> {
                ServerLevel t = testLevel(server);
                if (!isTestLevel(p.level()) || !ready(t, s.origin)) return false;
                s.touched = true;
                return DestroyerFight.testStart(t, s.origin, p);
            }
        }
        return false;
    }

    /** whether {@code b}'s fight is running right now. */
    private static boolean fightOn(MinecraftServer server, Boss b) {
        // Any registered fight id owned by the boss counts as on; the switch covers fights tracked
        // outside BossFights.
        if (b == Boss.MIND && VisionQuest.engaged(server)) return true;
        for (String id : BossFights.ids()) if (b.owns(id)) return true;
        return switch (b) {
            case POWER -> { ServerLevel m = realm(server, "morag"); yield m != null && RonanFight.underWay(m); }
            case REALITY -> { ServerLevel c = realm(server, "chambers"); MalekithEntity m = c == null ? null : MalekithFight.boss(c);
                yield m != null && m.isAlive() && m.engaged(); }
            case SOUL -> { // the fight active, or the worm alive
                ServerLevel soul = server.getLevel(SoulRealm.KEY);
                yield SoulStoneFight.active(server) || (soul != null && SoulStoneFight.worm(soul) != null); }
            case END -> SkullDragonFight.engaged();
            // These report on only through BossFights or the Vision Quest.
            case TIME, SPACE, MIND, DESTROYER -> false;
        };
    }

    // ---- restoring ----------------------------------------------------------------------------

    /** FINISH, for a borrowed realm: call the fight off and put back what the test added. True when done. */
    private static boolean restore(MinecraftServer server, Session s) {
        int bits = bits(server, s.boss);
        switch (s.boss) {
            case POWER -> {
                ServerLevel m = realm(server, "morag");
                if (m == null) return true;
                if (!ready(m, new BlockPos(0, 70, 6))) return false;
                RonanFight.callOff(m, false);
                return true;
            }
            case REALITY -> {
                ServerLevel chambers = realm(server, "chambers");
                if (chambers == null) return true;
                if (!ready(chambers, BlockPos.containing(MalekithFight.HOME))) return false;
                MalekithFight.callOff(chambers, false);
                // close the rifts, unless a real fight holds the Convergence
                if (!Convergence.holdsFight())
                    for (ConvergenceRiftEntity r : chambers.getEntitiesOfClass(ConvergenceRiftEntity.class,
                            new AABB(MalekithFight.CENTRE, MalekithFight.CENTRE).inflate(120)))
                        r.close();
                if ((bits & HAD_MALEKITH) == 0)
                    for (Entity e : chambers.getEntitiesOfClass(MalekithEntity.class, new AABB(MalekithFight.CENTRE, MalekithFight.CENTRE).inflate(90)))
                        e.discard();
                if ((bits & HAD_CHAMBER) == 0)
                    for (Entity e : chambers.getEntitiesOfClass(ChamberEntity.class, new AABB(MalekithFight.CENTRE, MalekithFight.CENTRE).inflate(20)))
                        e.discard();
                return true;
            }
            case MIND -> {
                ServerLevel w = realm(server, "westview");
                if (w == null) return true;
                if (!ready(w, BlockPos.containing(WestviewRealm.CENTRE))) return false;
                WestviewArena a = WestviewArena.find(w);
                if (a == null) return false;
                a.endTest((bits & WAS_DONE) != 0);
                return true;
            }
            case SOUL -> {
                SoulStoneFight.fail(server, false);
                ServerPlayer p = player(server, s);
                if (p != null) {
                    if (SoulRealm.isSoulRealm(p.level()))
                        carrying(p, () -> SoulRealm.bringBack(p));
                } else if (!s.player.equals(new UUID(0, 0)))
                    SoulStoneFight.strand(server, s.player);
                return true;
            }
            case END -> { SkullDragonFight.testEnd(server); return true; }
            default -> { return true; }
        }
    }

    // ---- remembrance --------------------------------------------------------------------------

    /** where to return a player, and what a death in the test kept for them. */
    static final class Spot {
        final ResourceKey<Level> dim;
        final Vec3 pos;
        final float yaw, pitch;

        /** the dimension the test took the player to. */
        final ResourceKey<Level> arena;
        final List<ItemStack> items = new ArrayList<>();
        int xpLevel = -1;
        float xpProgress;
        Spot(ResourceKey<Level> dim, Vec3 pos, float yaw, float pitch, ResourceKey<Level> arena) {
            this.dim = dim; this.pos = pos; this.yaw = yaw; this.pitch = pitch; this.arena = arena;
        }
    }

    /** who to return where, and which built arenas still need cleaning up. */
    static final class Store extends SavedData {
        final Map<UUID, Spot> returns = new HashMap<>();
        final Set<String> arenas = new HashSet<>();

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            returns.forEach((id, s) -> {
                CompoundTag t = new CompoundTag();
                t.putUUID("Player", id);
                t.putString("Dim", s.dim.location().toString());
                t.putString("Arena", s.arena.location().toString());
                t.putDouble("X", s.pos.x); t.putDouble("Y", s.pos.y); t.putDouble("Z", s.pos.z);
                t.putFloat("Yaw", s.yaw); t.putFloat("Pitch", s.pitch);
                t.putInt("XpLevel", s.xpLevel); t.putFloat("XpProgress", s.xpProgress);
                ListTag items = new ListTag();
                for (ItemStack stack : s.items) SafeStacks.saveInto(items, stack, registries);
                t.put("Items", items);
                list.add(t);
            });
            tag.put("Returns", list);
            ListTag arenaList = new ListTag();
            for (String a : arenas) arenaList.add(StringTag.valueOf(a));
            tag.put("Arenas", arenaList);
            return tag;
        }

        static Store load(CompoundTag tag, HolderLookup.Provider registries) {
            Store s = new Store();
            // List type 10 is compound tags, 8 string tags.
            ListTag list = tag.getList("Returns", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                if (!t.hasUUID("Player")) continue;
                ResourceKey<Level> dim = key(t.getString("Dim"));
                ResourceKey<Level> arena = key(t.getString("Arena"));
                // Unparsable dimensions fall back to the overworld for the return and the test
                // level for the arena.
                Spot spot = new Spot(dim == null ? Level.OVERWORLD : dim,
                        new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")),
                        t.getFloat("Yaw"), t.getFloat("Pitch"),
                        arena == null ? LEVEL : arena);
                // -1 means no experience was kept; older saves without the key read as that.
                spot.xpLevel = t.contains("XpLevel") ? t.getInt("XpLevel") : -1;
                spot.xpProgress = t.getFloat("XpProgress");
                ListTag items = t.getList("Items", 10);
                for (int j = 0; j < items.size(); j++)
                    ItemStack.parse(registries, items.getCompound(j)).ifPresent(spot.items::add);
                s.returns.put(t.getUUID("Player"), spot);
            }
            ListTag arenaList = tag.getList("Arenas", 8);
            for (int i = 0; i < arenaList.size(); i++) s.arenas.add(arenaList.getString(i));
            return s;
        }

        private static ResourceKey<Level> key(String id) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            return rl == null ? null : ResourceKey.create(Registries.DIMENSION, rl);
        }
    }

    static Store store(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Store::new, Store::load, null), "melmelix_boss_test");
    }

    // ---- bringing players home ---------------------------------------------------------------

    /** Queue every living player in the test level who is not the subject of an unfinished
     *  built-arena session to be sent back. */
    private static void strays(MinecraftServer server) {
        ServerLevel level = testLevel(server);
        if (level == null || level.players().isEmpty()) return;
        for (ServerPlayer p : level.players()) {
            boolean testing = false;
            for (Session s : SESSIONS.values())
                if (s.origin != null && s.player.equals(p.getUUID()) && s.phase != Phase.FINISH) testing = true;
            // Dead players are left until respawn.
            if (testing || !p.isAlive()) continue;
            SEND_BACK.putIfAbsent(p.getUUID(), false);
        }
    }

    /** Put a player back where the test found them, or at the overworld spawn when that spot is
     *  gone or in the test level, and give back the items and experience kept for them.
     *  @param anywhere move them back even if they are no longer in the test's dimension. */
    private static void sendBack(MinecraftServer server, UUID id, boolean anywhere) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        // Dead or removed players are skipped; onRespawn queues them again once alive.
        if (p == null || p.isDeadOrDying() || p.isRemoved()) return;
        Store store = store(server);
        Spot spot = store.returns.get(id);
        boolean inTest = isTestLevel(p.level());
        if (spot == null) {
            // nothing to restore, but a player in the test level must still be taken out
            if (inTest) home(p);
            return;
        }
        // The spot is used once: removed before moving, so items and experience are never given
        // twice.
        store.returns.remove(id);
        store.setDirty();
        // A player who has since gone elsewhere is not moved, unless anywhere is set, but still
        // gets the items and experience.
        if (anywhere || inTest || p.level().dimension().equals(spot.arena)) {
            ServerLevel to = server.getLevel(spot.dim);
            // A saved spot inside the test level, or a level no longer loaded, sends the player to
            // spawn instead.
            if (to != null && !isTestLevel(to)) {
                to.getChunk(BlockPos.containing(spot.pos));
                send(p, to, spot.pos, spot.yaw, spot.pitch);
                p.sendSystemMessage(Component.translatable("message.melmelix.boss_test.returned")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else home(p);
        }
        // Items that don't fit the inventory are dropped at the player.
        for (ItemStack s : spot.items) if (!s.isEmpty() && !p.getInventory().add(s)) p.drop(s, false);
        // give back the experience only if the player has less than was kept
        if (spot.xpLevel >= 0 && (p.experienceLevel < spot.xpLevel
                || (p.experienceLevel == spot.xpLevel && p.experienceProgress < spot.xpProgress))) {
            p.setExperienceLevels(spot.xpLevel);
            // Progress is a fraction of the level; e.g. 0.5 with 40 points needed sets 20 points.
            p.setExperiencePoints(Math.round(spot.xpProgress * p.getXpNeededForNextLevel()));
        }
    }

    /** take {@code p} to the overworld spawn. */
    private static void home(ServerPlayer p) {
        ServerLevel ow = p.server.overworld();
        BlockPos spawn = ow.getSharedSpawnPos();
        ow.getChunk(spawn);
        int y = ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        send(p, ow, new Vec3(spawn.getX() + 0.5, y, spawn.getZ() + 0.5), p.getYRot(), 0);
    }

    // ---- the events that end a test -----------------------------------------------------------

    private static Session sessionOf(ServerPlayer p) {
        for (Session s : SESSIONS.values()) if (s.player.equals(p.getUUID())) return s;
        return null;
    }

    private static void gone(ServerPlayer p) {
        Session s = sessionOf(p);
        // Only built-arena sessions between ARRIVE and RUN can be ended by the player leaving.
        if (s != null && s.origin != null && s.phase != Phase.PREPARE && s.phase != Phase.FINISH) s.gone = true;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) gone(p);
    }

    /** A death in the test level drops nothing: the drops are kept in the player's return spot. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        // Lowest priority and skipping cancelled events, so other handlers decide first; only a
        // player with a return spot has drops kept.
        if (!(event.getEntity() instanceof ServerPlayer p) || !isTestLevel(p.level()) || event.isCanceled()) return;
        Store store = store(p.server);
        Spot spot = store.returns.get(p.getUUID());
        if (spot == null) return;
        for (ItemEntity item : event.getDrops()) if (!item.getItem().isEmpty()) spot.items.add(item.getItem().copy());
        store.setDirty();
        event.setCanceled(true);
    }

    /** Nor does it drop experience: the level and progress are kept in the return spot. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onXpDrop(LivingExperienceDropEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isTestLevel(p.level()) || event.isCanceled()
                || p.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        Store store = store(p.server);
        Spot spot = store.returns.get(p.getUUID());
        if (spot == null) return;
        spot.xpLevel = p.experienceLevel;
        spot.xpProgress = p.experienceProgress;
        store.setDirty();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End by conquering it is not a test death. The true value sends the player
        // back from wherever they respawned.
        if (event.getEntity() instanceof ServerPlayer p && !event.isEndConquered()
                && store(p.server).returns.containsKey(p.getUUID())) SEND_BACK.put(p.getUUID(), true);
    }

    /** A player logging in inside the test level, or with a return owed, is sent back unless a
     *  session still running has them. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && (isTestLevel(p.level()) || store(p.server).returns.containsKey(p.getUUID()))) {
            Session s = sessionOf(p);
            // A session past FINISH or none at all means nothing else will take them out.
            if (s == null || s.phase == Phase.FINISH) SEND_BACK.putIfAbsent(p.getUUID(), false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A queued send-back is dropped for a player logging out; onLogin queues them again.
        if (event.getEntity() instanceof ServerPlayer p) { gone(p); SEND_BACK.remove(p.getUUID()); }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && isTestLevel(event.getFrom())) gone(p);
    }

    // ---- releasing held artifacts ---------------------------------------------------------------

    /** Releases held artifacts once no test needs them: the tesseract and the sanctum when marked
     *  for release, and the orb once a player in Morag has come far enough in its quest. */
    private static void release(MinecraftServer server) {
        ArtifactRegistry r = reg(server);
        if (r.isPlaced("boss_release_tesseract") && !SESSIONS.containsKey(Boss.SPACE)) {
            server.overworld();
            hold(server, "tesseract", false);
        }
        if (r.isPlaced("boss_release_sanctum") && !SESSIONS.containsKey(Boss.TIME)) {
            var e = r.all().get("sanctum");
            if (e != null && e.pos != null) {
                ServerLevel ow = server.overworld();
                Vec3 centre = SanctumLayout.arena(e.pos);
                SanctumArena a = ready(ow, BlockPos.containing(centre)) ? SanctumArena.find(ow, centre) : null;
                if (a != null) {
                    hold(server, "sanctum", false);
                    // an idle arena with no sorcerer near it gets one at home
                    if (a.state() == SanctumArena.State.IDLE
                            && ow.getEntitiesOfClass(SorcererEntity.class,
                                    a.getBoundingBox().inflate(72)).isEmpty())
                        ow.addFreshEntity(SorcererEntity.atHome(ow, a.home()));
                }
            } else hold(server, "sanctum", false);
        }
        if (held("orb") && !SESSIONS.containsKey(Boss.POWER)) {
            ServerLevel m = realm(server, "morag");
            // With no Morag, or the orb already placed, the hold is simply dropped.
            if (m == null || r.isPlaced("orb")) { hold(server, "orb", false); return; }
            boolean sent = false;
            // Only players in survival or adventure with orb quest progress of 2 or more count.
            for (ServerPlayer p : m.players()) if (!p.isCreative() && !p.isSpectator() && StoneQuests.orb(p) >= 2) sent = true;
            BlockPos pedestal = MoragRealm.PEDESTAL;
            if (sent && m.isPositionEntityTicking(pedestal)) {
                Vec3 at = Vec3.atBottomCenterOf(pedestal).add(0, 1.35, 0); // above the pedestal
                // A new orb container is spawned only if none stands within 3 blocks, so repeated
                // releases don't stack them.
                if (m.getEntitiesOfClass(ContainerEntity.class, new AABB(pedestal).inflate(3),
                        c -> c.kind() == ContainerKind.ORB).isEmpty())
                    m.addFreshEntity(ContainerEntity.spawn(m, ContainerKind.ORB, at, true));
                r.placed("orb", m.dimension(), pedestal.above());
                hold(server, "orb", false);
            }
        }
    }

    // ---- the regrowth -------------------------------------------------------------------------

    // While the tesseract is held and no Space test runs, broken blocks of the ice cave's wall
    // grow back after a delay.

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || !held("tesseract") || SESSIONS.containsKey(Boss.SPACE)) return;
        BlockPos c = TesseractCave.centre(level);
        if (c != null && IceCave.inWall(c, event.getPos()))
            REGROW.put(event.getPos().immutable(), new Object[]{event.getState(), level.getGameTime()});
    }

    private static void regrow(MinecraftServer server) {
        if (REGROW.isEmpty()) return;
        ServerLevel ow = server.overworld();
        long now = ow.getGameTime();
        Iterator<Map.Entry<BlockPos, Object[]>> it = REGROW.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            long at = (long) e.getValue()[1];
            // An entry waits 100 ticks from the game time it broke; a time in the future (the
            // clock having gone back) counts as due at once, so an entry can never be stuck
            // waiting. Due entries are always dropped from the map, whether or not the block is
            // put back.
            if (now - at < 100 && now >= at) continue;
            it.remove();
            // Only an air block in a loaded chunk is refilled, and not while a Space test runs;
            // anything placed there since is left alone.
            if (!ow.hasChunkAt(e.getKey()) || !ow.getBlockState(e.getKey()).isAir()
                    || SESSIONS.containsKey(Boss.SPACE)) continue; // unloaded, filled, or under test
            BlockState s = (BlockState) e.getValue()[0];
            ow.setBlock(e.getKey(), s, 3);
            ow.playSound(null, e.getKey(), SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 0.6F, 1.4F);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All in-memory state is cleared with the server; the saved flags and store carry what a
        // restart needs.
        SESSIONS.clear();
        REGROW.clear();
        SEND_BACK.clear();
        bypass = null;
    }
}

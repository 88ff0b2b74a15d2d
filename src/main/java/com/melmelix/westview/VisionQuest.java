/*
 * Drives one static Run through CABINET, EMERGE, ULTRON and RETURN. The server tick handler
 * advances the run's tick counter and calls the current stage's tick method. arm creates a waiting
 * run. The arcade "ultron_defeated" callback or the gauntlet beam moves it on after a party vote,
 * ultronBeaten switches it to RETURN, and fail, cancel, cleared, the hand-off at WITCH_AT or
 * server stop end it. The run's roster and held spots are shared by the cutscene freeze, the
 * damage guard and the teleport lock. Without a run, the tick handler re-arms the cabinet while
 * the arena is idle, or sweeps tagged leftovers when there is no arena or it is done.
 */
package com.melmelix.westview;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.knowhere.arcade.ArcadeBlocks;
import com.melmelix.knowhere.arcade.ArcadeCabinetBlock;
import com.melmelix.knowhere.arcade.ArcadeServer;
import com.melmelix.network.ScreenFlashPayload;
import com.melmelix.party.PartyVote;
import com.melmelix.power.Aim;
import com.melmelix.power.Dust;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/// The Vision quest in Westview's barn.
///
/// Beating Ultron in the barn's arcade cabinet (or hitting the cabinet with
/// the gauntlet beam) starts the sequence:
///
/// * `EMERGE`: the screen fills with noise, red eyes appear and Ultron's body
///   grows out of the screen, then the fight starts.
/// * `ULTRON`: the fight itself, run by `WestviewArena`.
/// * `RETURN`: the cabinet shakes and crumbles to ash, the Mind Stone appears
///   where it stood and the house falls apart; then the arena takes over.
///
/// The arena is `WestviewArena`'s; this class talks to it through
/// `questScene` / `questUltron` / `questFell`.
@EventBusSubscriber(modid = "melmelix")
public final class VisionQuest {
    public static final String TAG = "melmelix.visionquest";

    /// The lower half of the quest cabinet; the upper half sits above it.
    public static final BlockPos CABINET = BlockPos.containing(WestviewRealm.VISION_HOME);

    /// Ticks a session must have been played before the win counts.
    public static final long MIN_PLAY = 600;
    /// Ticks since the Ultron battle began before the win counts.
    public static final long MIN_BOSS = 100;

    /**
     * Key in the arcade session's data holding the game time of the first "ultron_battle" report;
     * putIfAbsent keeps that earliest time, so MIN_BOSS is measured from when the player first
     * reached the boss.
     */
    private static final String BOSS_KEY = "vq_boss";

    // ---- EMERGE timeline (ticks) -----------------------------------------

    /// Screen noise starts.
    public static final int TAKEOVER_FROM = 10;
    /**
     * Red eyes flicker on the screen from here until EMERGE_FROM, ticks 25 to 49.
     */
    public static final int EYES_FROM = 25;
    /// Ultron's body appears at the screen.
    public static final int EMERGE_FROM = 50;
    /// He steps out of the screen.
    public static final int EMERGE_TO = 90;
    /// Screen flash, announcement, and the fight begins.
    public static final int FLASH_AT = 96;

    // ---- RETURN timeline (ticks) -----------------------------------------

    public static final int SHAKE_FROM = 20;
    /**
     * The crumble runs from tick 100 through CRUMBLE_FROM + CRUMBLE_TICKS (150) inclusive; the
     * shake that began after SHAKE_FROM stops just before 150.
     */
    public static final int CRUMBLE_FROM = 100;
    public static final int CRUMBLE_TICKS = 50;
    /// The Mind Stone appears.
    public static final int STONE_AT = 128;
    /// The house collapse begins.
    public static final int HOUSE_FROM = 165;
    /**
     * Last tick on which house blocks are released; every tick before it releases an even share of
     * what is left, so the list is empty by 235.
     */
    public static final int HOUSE_TO = 235;
    /// Leftover falling blocks are removed at this tick.
    public static final int HOUSE_CLEAR = 265;
    /// From here the arena takes over with the stone.
    public static final int WITCH_AT = 280;
    /// Cutscene hold length in ticks.
    private static final int HIDE = 5;

    /**
     * Colour sent in the ScreenFlashPayload to every present fighter at FLASH_AT.
     */
    public static final int FLASH_RGB = 0xFF5A1E;

    // ---- Particle colours ------------------------------------------------

    private static final Vector3f ASH = new Vector3f(0.36f, 0.31f, 0.27f);
    private static final Vector3f ASH_DARK = new Vector3f(0.20f, 0.17f, 0.15f);
    /**
     * Components are 0 to 1 RGB floats as DustParticleOptions expects; the screen noise starts in
     * WHITE_VISION and shifts to the two Ultron colours as the takeover thickens.
     */
    private static final Vector3f WHITE_VISION = new Vector3f(0.78f, 0.90f, 1.0f);
    private static final Vector3f ULTRON_RED = new Vector3f(1.0f, 0.15f, 0.08f);
    private static final Vector3f ULTRON_ORANGE = new Vector3f(1.0f, 0.42f, 0.10f);
    private static final Vector3f MIND_GOLD = new Vector3f(1.0f, 0.85f, 0.2f);

    /// Keeps the cabinet's chunk loaded while a committed run is going.
    private static final TicketType<ChunkPos> TICKET = TicketType.create(
            "melmelix_visionquest", Comparator.comparingLong(ChunkPos::toLong), 100);

    /**
     * Stage changes happen in three places: startEmerge sets EMERGE, emergeTick sets ULTRON at
     * FLASH_AT, and ultronBeaten sets RETURN.
     */
    public enum Stage { CABINET, EMERGE, ULTRON, RETURN }

    /// One in-flight run. One at a time: there is one cabinet in the barn.
    private static final class Run {
        final ServerLevel level;
        /**
         * A test run counts as engaged even while in CABINET; the tick handler turns it into a
         * normal run after more than 400 ticks with nobody alive within 72 blocks of the centre.
         */
        boolean test;
        Stage stage = Stage.CABINET;
        /**
         * Ticks in the current stage: set to 0 on every stage change, advanced once per server
         * tick and also by each cutscene skip step.
         */
        int ticks;
        /// Ticks without anyone around.
        int absent;
        /**
         * Party UUIDs in gather order, which also sets each player's spot; ultronBeaten appends
         * newcomers and nothing removes absent players.
         */
        final List<UUID> fighters = new ArrayList<>();
        /**
         * Spot each fighter is pinned to during a cutscene; a key here also makes the damage guard
         * cancel that player's damage in EMERGE and RETURN.
         */
        final Map<UUID, Vec3> held = new HashMap<>();
        /**
         * UUID of the body spawned at EMERGE_FROM, looked up by UUID every tick; null before it
         * spawns and again after ultronBeaten.
         */
        UUID ultron;
        /// The two halves of the cabinet as block-display stand-ins, so the
        /// shaking and crumbling is visible.
        Entity upper;
        /**
         * Null if the display could not be created or once it has crumbled.
         */
        Entity lower;
        Entity stone;
        /**
         * Rest position of the stone display; the bob is an offset from it, and the arena hand-off
         * uses it as the stone's position.
         */
        Vec3 stoneAt;
        /// House blocks still to fall.
        List<BlockPos> crumbling = new ArrayList<>();

        Run(ServerLevel level, boolean test) {
            this.level = level;
            this.test = test;
        }
    }

    /**
     * Callbacks that outlive a call, such as the vote gate and the cutscene skip, compare run == r
     * to check that the run they were made for is still the current one.
     */
    private static Run run;

    static {
        // Fighters can't teleport away during the emerge or the Ultron fight.
        TeleportLock.add(p -> {
            // Only roster members in the run's level are locked, and only in EMERGE and ULTRON;
            // during CABINET and RETURN the lock does not apply.
            var r = run;
            return r != null && (r.stage == Stage.EMERGE || r.stage == Stage.ULTRON) && p.level() == r.level
                    && r.fighters.contains(p.getUUID());
        });
    }

    private VisionQuest() {
    }

    /**
     * True for any run on this server, whatever its stage, test or not.
     */
    public static boolean active(MinecraftServer server) {
        var r = run;
        return r != null && r.level.getServer() == server;
    }

    /// True once the run has left `CABINET`, or while it is a test run.
    public static boolean engaged(MinecraftServer server) {
        var r = run;
        return r != null && r.level.getServer() == server && (r.stage != Stage.CABINET || r.test);
    }

    /**
     * Null when no run exists.
     */
    public static Stage stage() {
        var r = run;
        return r == null ? null : r.stage;
    }

    /// Whether this is either half of the quest cabinet while a run exists.
    public static boolean isFightCabinet(Level level, BlockPos pos) {
        var r = run;
        return r != null && level == r.level
                && (pos.equals(CABINET) || pos.equals(CABINET.above()));
    }

    /**
     * Westview is recognised by the realm's dimension key.
     */
    private static boolean westview(Level level) {
        return level.dimension().equals(Realm.key("westview"));
    }

    // ---- The cabinet -----------------------------------------------------

    /// Places the cabinet and starts a run waiting in `CABINET`. Returns false
    /// if the cabinet block is not registered.
    public static boolean arm(ServerLevel level, boolean test) {
        // Without a registered cabinet block there is nothing to place, so no run is created and
        // any existing run is left as it is.
        if (cabinetState(false) == null) {
            return false;
        }
        cleared(level); // leftovers from an earlier run
        // Remove leftover Vision bodies that are not free.
        for (var e : level.getEntities((Entity) null,
                new AABB(WestviewRealm.CENTRE, WestviewRealm.CENTRE).inflate(72.0),
                e -> e instanceof VisionEntity v && !v.free())) {
            // Vision bodies whose free() is true are kept; the box reaches 72 blocks around the
            // centre, the same radius the sweep uses.
            e.discard();
        }
        placeCabinet(level);
        // The single static slot is overwritten, so a run in another level is replaced without
        // being cleared.
        run = new Run(level, test);
        return true;
    }

    /// The arcade cabinet, lower half or upper, facing north.
    public static BlockState cabinetState(boolean upper) {
        // Looks the block up under the "visionquest" arcade id; a null here makes arm refuse and
        // placeCabinet do nothing.
        var block = ArcadeBlocks.cabinet("visionquest");
        if (block == null) {
            return null;
        }
        return block.get().defaultBlockState()
                .setValue(ArcadeCabinetBlock.FACING, Direction.NORTH)
                .setValue(ArcadeCabinetBlock.HALF, upper ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
    }

    private static void placeCabinet(ServerLevel level) {
        var lower = cabinetState(false);
        var upper = cabinetState(true);
        if (lower == null) {
            return;
        }
        // Block states are shared canonical instances, so identity comparison is enough to skip a
        // write when the half already has the right state.
        if (level.getBlockState(CABINET) != lower) {
            level.setBlock(CABINET, lower, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        }
        if (level.getBlockState(CABINET.above()) != upper) {
            level.setBlock(CABINET.above(), upper, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        }
        // Resent even when neither half changed, so clients holding a stale view of these two
        // blocks catch up.
        resync(level);
    }

    /// Resends both cabinet halves to every player in the level.
    private static void resync(ServerLevel level) {
        for (var p : level.players()) {
            p.connection.send(new ClientboundBlockUpdatePacket(level, CABINET));
            p.connection.send(new ClientboundBlockUpdatePacket(level, CABINET.above()));
        }
    }

    /**
     * Ends any run here, then removes both halves, upper first, only where an arcade cabinet block
     * still stands; anything else at those positions is left.
     */
    public static void disarm(ServerLevel level) {
        cleared(level);
        for (var p : new BlockPos[]{CABINET.above(), CABINET}) {
            if (level.getBlockState(p).getBlock() instanceof ArcadeCabinetBlock) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
            }
        }
    }

    /// Installs the arcade handlers on every server start.
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // register only adds arcade handlers; it is called once per server start from here.
        register();
    }

    public static void register() {
        // Stores the game time only the first time the boss is reported in a session, so a later
        // report cannot push the boss timer forward.
        ArcadeServer.on("visionquest", "ultron_battle", (player, session, value, text) ->
                session.data.putIfAbsent(BOSS_KEY, player.level().getGameTime()));
        ArcadeServer.on("visionquest", "ultron_defeated", VisionQuest::defeatedInGame);
    }

    // ---- Waking him ------------------------------------------------------

    /// Ultron beaten in the quest cabinet's game: after enough play and boss
    /// time, the nearby players are gathered and the emerge is put to a vote.
    private static void defeatedInGame(ServerPlayer player, ArcadeServer.Session session, int value, String text) {
        var r = run;
        // Only a win on the quest cabinet, in the run's level and dimension, while the run is
        // still waiting, can start the emerge.
        if (r == null || r.stage != Stage.CABINET
                || player.level() != r.level
                || !session.dimension.equals(r.level.dimension())
                || !session.cabinet.equals(CABINET)) {
            return;
        }
        long now = player.level().getGameTime();
        var boss = session.data.get(BOSS_KEY);
        // Both timers count. Example: a session begun at tick 900 with the boss reached at 1500
        // counts from tick 1600; a win at 1590 has 690 ticks of play but only 90 of boss time and
        // is ignored.
        if (now - session.startedTick < MIN_PLAY || boss == null || now - boss < MIN_BOSS) {
            return;
        }
        var fighters = gather(r);
        // The fighter check runs before session.once is called, so a win with nobody eligible
        // nearby does not reach it.
        if (fighters.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.visionquest.no_fighters")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!session.once("ultron_defeated")) {
            return;
        }
        Vec3 at = Vec3.atCenterOf(CABINET);
        for (var p : r.level.players()) {
            // 14 blocks squared, the same radius gather uses, so every player who could be
            // gathered has their screen closed.
            if (p.position().distanceToSqr(at) < 14 * 14) {
                p.closeContainer();
            }
        }
        emergeGated(player, r);
    }

    /// Starts the emerge once the party vote passes, if the run is still
    /// waiting and someone is still near the cabinet.
    private static void emergeGated(ServerPlayer player, Run r) {
        // The callback may run after the vote. It re-checks that this same run is still current
        // and waiting, and gathers again, since players may have left or died in the meantime.
        PartyVote.gate(player, PartyVote.WESTVIEW, () -> {
            if (run == r && r.stage == Stage.CABINET) {
                var now = gather(r);
                if (!now.isEmpty()) {
                    startEmerge(r, now);
                }
            }
        });
    }

    /// The gauntlet beam at the waiting cabinet: same as beating the game.
    /// True when the beam hit the cabinet.
    public static boolean beamed(ServerPlayer player, double range) {
        var r = run;
        if (r == null || r.stage != Stage.CABINET || player.level() != r.level
                || (!CreativeGauntletItem.is(player.getMainHandItem())
                && !CreativeGauntletItem.is(player.getOffhandItem()))) {
            return false;
        }
        // A miss, or a hit on any block other than a cabinet half, means the beam does not concern
        // the quest and the caller gets false.
        var hit = Aim.block(player, range);
        if (hit.getType() == HitResult.Type.MISS || !isFightCabinet(r.level, hit.getBlockPos())) {
            return false;
        }
        var fighters = gather(r);
        if (fighters.isEmpty()) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.visionquest.no_fighters")
                            .withStyle(ChatFormatting.RED), true);
            // Still true: the beam did hit the cabinet, it just starts nothing without fighters.
            return true;
        }
        // Close the cabinet screen for everyone near it.
        Vec3 at = Vec3.atCenterOf(CABINET);
        for (var p : r.level.players()) {
            if (p.position().distanceToSqr(at) < 14 * 14) {
                p.closeContainer();
            }
        }
        emergeGated(player, r);
        return true;
    }

    /// Every alive, non-exempt, non-dusting player within 14 blocks of the
    /// cabinet.
    private static List<ServerPlayer> gather(Run r) {
        var out = new ArrayList<ServerPlayer>();
        Vec3 at = Vec3.atCenterOf(CABINET);
        for (var p : r.level.players()) {
            // Distance is measured from the centre of the cabinet's lower block; exempt players
            // and players being dusted are left out.
            if (p.isAlive() && !BossFights.exempt(p)
                    && p.position().distanceToSqr(at) < 14 * 14 && !Dust.isDusting(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /// The living fighters, preserving the roster.
    private static List<ServerPlayer> fighters(Run r) {
        // Offline, dead, removed or off-level players are skipped but stay on the roster, so a
        // player who comes back counts again.
        var out = new ArrayList<ServerPlayer>();
        for (var id : r.fighters) {
            var p = r.level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && !p.isRemoved() && p.level() == r.level) {
                out.add(p);
            }
        }
        return out;
    }

    // ---- Skipping --------------------------------------------------------

    /// The EMERGE or RETURN cutscene, skippable by running its ticks ahead.
    public static CutsceneSkip.Scene skippableScene(MinecraftServer server) {
        // Only EMERGE and RETURN can be skipped; CABINET, ULTRON and foreign servers get null.
        var r = run;
        if (r == null || r.level.getServer() != server
                || (r.stage != Stage.EMERGE && r.stage != Stage.RETURN)) {
            return null;
        }
        Stage st = r.stage;
        // The validity check ties the scene to this run and this stage, so it stops once the stage
        // changes. Each step advances ticks and calls that stage's tick directly. The last
        // argument is WITCH_AT + 16 (296) for EMERGE and 500 for RETURN.
        return new CutsceneSkip.Scene("visionquest_" + st.name(), r.level,
                Vec3.atCenterOf(CABINET), () -> run == r && r.stage == st,
                () -> {
                    r.ticks++;
                    if (st == Stage.EMERGE) {
                        emergeTick(r);
                    } else {
                        returnTick(r);
                    }
                },
                st == Stage.EMERGE ? WITCH_AT + 16 : 500, () -> fighters(r));
    }

    // ---- EMERGE: the cabinet dies, Ultron walks out ----------------------

    private static void startEmerge(Run r, List<ServerPlayer> gathered) {
        var w = r.level;
        // The roster is rebuilt from the gathered list, so the previous party, test or not, is
        // dropped.
        r.fighters.clear();
        r.held.clear();
        r.ultron = null;
        for (int i = 0; i < gathered.size(); i++) {
            var p = gathered.get(i);
            r.fighters.add(p.getUUID());
            Vec3 at = spot(i, gathered.size());
            // Yaw 0 faces south (+Z) and pitch -8 tilts the view slightly upward.
            move(p, w, at, 0, -8);
            r.held.put(p.getUUID(), at);
            Cutscenes.hold(p, HIDE);
        }
        // If no arena is found here, the emerge still plays, but emergeTick fails the run at
        // FLASH_AT unless one is found by then.
        var arena = WestviewArena.find(w);
        if (arena != null) {
            arena.questScene();
        }
        r.stage = Stage.EMERGE;
        r.ticks = 0;
        r.absent = 0;
    }

    /// The cabinet screen's face.
    private static Vec3 screen() {
        // Just north of the lower block's north face (z - 0.02), 1.45 above its base, which is
        // within the upper block's height; the cabinet faces north.
        return new Vec3(CABINET.getX() + 0.5, CABINET.getY() + 1.45, CABINET.getZ() - 0.02);
    }

    private static void emergeTick(Run r) {
        var w = r.level;
        int t = r.ticks;
        var here = fighters(r);
        // With no roster member online, alive and in the level, the emerge fails at once; unlike
        // RETURN there is no grace period.
        if (here.isEmpty()) {
            fail(r);
            return;
        }
        holdAll(r, here);
        var a = WestviewArena.find(w);
        // Re-asserted every tick while the arena reports IDLE, so it stays in the quest scene for
        // the whole emerge.
        if (a != null && a.state() == WestviewArena.State.IDLE) {
            a.questScene(); // keep the arena in its quest scene
        }
        var rnd = w.random;
        Vec3 s = screen();

        // Screen noise, turning from white to red and thickening over time.
        if (t >= TAKEOVER_FROM && t < FLASH_AT) {
            // k ramps from 0 to 1 over ticks 10 to 50. Example: at t = 30, k = 0.5, so 3 + 3 = 6
            // noise particles spawn, each red or orange with chance 0.5, otherwise white.
            float k = Math.min(1f, (t - TAKEOVER_FROM) / 40f);
            int n = 3 + (int) (k * 7);
            for (int i = 0; i < n; i++) {
                double x = s.x + (rnd.nextDouble() - 0.5) * 0.8;
                double y = s.y + (rnd.nextDouble() - 0.5) * 0.7;
                var c = rnd.nextFloat() < k ? (rnd.nextBoolean() ? ULTRON_RED : ULTRON_ORANGE) : WHITE_VISION;
                w.sendParticles(new DustParticleOptions(c, 0.6f + rnd.nextFloat() * 0.5f),
                        x, y, s.z, 1, 0.02, 0.02, 0.0, 0.0);
                if (rnd.nextInt(3) == 0) {
                    w.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, s.z - 0.05, 1, 0.05, 0.05, 0.05, 0.3);
                }
            }
            // The sound interval shrinks from every 9 ticks to every 3: at k = 0.5 it is 9 - 3 =
            // 6.
            if (t % Math.max(3, 9 - (int) (k * 6)) == 0) {
                w.playSound(null, s.x, s.y, s.z,
                        rnd.nextBoolean() ? SoundEvents.LIGHTNING_BOLT_IMPACT : SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.HOSTILE, 0.35f + k * 0.3f, 1.6f + rnd.nextFloat() * 0.4f);
            }
        }
        if (t == TAKEOVER_FROM) {
            // The cabinet powers down.
            w.playSound(null, s.x, s.y, s.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 1.6f);
        }
        // Skipping about one tick in five makes the eyes flicker.
        if (t >= EYES_FROM && t < EMERGE_FROM && rnd.nextInt(5) != 0) {
            // Red eyes on the screen.
            for (double dx : new double[]{-0.16, 0.16}) {
                w.sendParticles(new DustParticleOptions(ULTRON_RED, 1.1f), s.x + dx, s.y + 0.12, s.z - 0.03,
                        2, 0.01, 0.01, 0.0, 0.0);
            }
        }
        if (t == EYES_FROM) {
            w.playSound(null, s.x, s.y, s.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0f, 0.5f);
            for (var p : here) {
                p.sendSystemMessage(Component.translatable("message.melmelix.visionquest.takeover")
                        .withStyle(ChatFormatting.RED));
            }
        }

        // Ultron's body appears, small, at the screen.
        if (t == EMERGE_FROM) {
            // Spawned with AI off, invulnerable and at 0.3 scale, marked with questBody and TAG;
            // all three states are lifted at FLASH_AT.
            VisionEntity u = new VisionEntity(ModEntities.VISION.get(), w);
            // Yaw 180 faces north, out of the north-facing screen.
            u.moveTo(s.x, CABINET.getY() + 0.9, s.z, 180f, 0f);
            u.setYHeadRot(180f);
            u.yBodyRot = 180f;
            u.questBody();
            u.addTag(TAG);
            u.setNoAi(true);
            u.setInvulnerable(true);
            scale(u, 0.3);
            w.addFreshEntity(u);
            r.ultron = u.getUUID();
            w.sendParticles(new DustParticleOptions(ULTRON_RED, 1.6f), s.x, s.y, s.z, 40, 0.3, 0.3, 0.05, 0.0);
            w.playSound(null, s.x, s.y, s.z, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 1.5f, 1.4f);
        }
        // Looked up again every tick; null if the body was never spawned, has gone or is not
        // loaded in this level.
        VisionEntity u = r.ultron == null || !(w.getEntity(r.ultron) instanceof VisionEntity v) ? null : v;
        // He grows to his own size and steps out of the screen.
        if (t > EMERGE_FROM && t <= EMERGE_TO && u != null) {
            // Example: at t = 70, k = 0.5, giving scale 0.65, 0.65 blocks north of the screen and
            // 0.45 above the block base. By t = 90 he is full size, 1.3 blocks out and at the
            // base.
            float k = (t - EMERGE_FROM) / (float) (EMERGE_TO - EMERGE_FROM);
            scale(u, 0.3 + 0.7 * k);
            double z = s.z - 1.3 * k;
            double y = CABINET.getY() + 0.9 * (1 - k);
            u.setPos(s.x, y, z);
            // Position is set directly each tick, so any motion is zeroed to keep him on the
            // scripted path.
            u.setDeltaMovement(Vec3.ZERO);
            if (t % 2 == 0) {
                w.sendParticles(new DustParticleOptions(rnd.nextBoolean() ? ULTRON_RED : ULTRON_ORANGE, 0.9f),
                        s.x, s.y, s.z, 6, 0.35, 0.3, 0.02, 0.0);
                w.sendParticles(ParticleTypes.ELECTRIC_SPARK, u.getX(), u.getY() + u.getBbHeight() * 0.5,
                        u.getZ(), 3, 0.3, 0.5, 0.3, 0.2);
            }
            if (t % 8 == 0) {
                w.playSound(null, s.x, s.y, s.z, SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 1, 1.5f);
            }
        } else if (t > EMERGE_TO && u != null) {
            // After EMERGE_TO he is only held still until the flash.
            u.setDeltaMovement(Vec3.ZERO);
        }
        if (t >= FLASH_AT) {
            // A missing body or a missing arena at the flash fails the run rather than starting a
            // fight without one.
            if (u == null || a == null) {
                fail(r);
                return;
            }
            for (var p : here) {
                PacketDistributor.sendToPlayer(p, new ScreenFlashPayload(FLASH_RGB, 15));
                p.sendSystemMessage(Component.translatable("message.melmelix.visionquest.ultron")
                        .withStyle(ChatFormatting.RED));
            }
            w.playSound(null, s.x, s.y, s.z, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3.0f, 1.3f);
            scale(u, 1.0);
            u.setNoAi(false);
            u.setInvulnerable(false);
            // No one is pinned during ULTRON; holdAll is not called there and the damage guard
            // ignores that stage.
            r.held.clear();
            r.stage = Stage.ULTRON;
            r.ticks = 0;
            // The arena runs the fight from here; ticks restart at 0 for ULTRON.
            a.questUltron(u);
        }
    }

    private static void scale(VisionEntity u, double s) {
        // SCALE may be missing from the entity's attributes; dimensions are refreshed either way
        // so the hitbox follows the size set here.
        var a = u.getAttribute(Attributes.SCALE);
        if (a != null) {
            a.setBaseValue(s);
        }
        u.refreshDimensions();
    }

    /**
     * Fails only when no roster member is present and no alive, non-exempt player is within 72
     * blocks of the centre, so other players nearby keep the fight going.
     */
    private static void ultronTick(Run r) {
        var here = fighters(r);
        if (here.isEmpty()
                && r.level.getPlayers(p -> p.isAlive()
                && !BossFights.exempt(p)
                && p.position().distanceToSqr(WestviewRealm.CENTRE) < 72 * 72).isEmpty()) {
            fail(r);
        }
    }

    /// Everyone is gone or dead: reset so it can be tried again.
    private static void fail(Run r) {
        // Without an arena, the cabinet is re-armed here directly, keeping the failed run's test
        // flag.
        var w = r.level;
        var a = WestviewArena.find(w);
        if (a != null) {
            a.reset(true);
        } else {
            arm(w, r.test);
        }
        if (run != null) { // only when the reset left a run armed
            // The message goes to everyone within 72 blocks of the centre, on the roster or not.
            for (var p : w.getPlayers(q -> q.position().distanceToSqr(WestviewRealm.CENTRE) < 72 * 72)) {
                p.sendSystemMessage(Component.translatable("message.melmelix.visionquest.failed")
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    /// Called by the arena when Ultron falls.
    public static void ultronBeaten(ServerLevel w) {
        var r = run;
        if (r == null || r.level != w) {
            return;
        }
        placeCabinet(w); // the cabinet comes back for the crumble
        // Re-gather the party: the same fighters plus anyone else nearby.
        var here = fighters(r);
        // Newcomers are alive, non-exempt players within 72 blocks of the centre; the contains
        // check keeps present fighters from being added twice, and each newcomer also joins the
        // roster.
        for (var p : w.getPlayers(q -> q.isAlive() && !BossFights.exempt(q)
                && q.position().distanceToSqr(WestviewRealm.CENTRE) < 72 * 72)) {
            if (!here.contains(p)) {
                here.add(p);
                r.fighters.add(p.getUUID());
            }
        }
        r.held.clear();
        // held is rebuilt from the combined list, so spots follow roster order with newcomers
        // last; pitch 10 tilts the view slightly downward.
        for (int i = 0; i < here.size(); i++) {
            var p = here.get(i);
            Vec3 at = spot(i, here.size());
            move(p, w, at, 0, 10);
            r.held.put(p.getUUID(), at);
            Cutscenes.hold(p, HIDE);
            p.sendSystemMessage(Component.translatable("message.melmelix.visionquest.won")
                    .withStyle(ChatFormatting.AQUA));
        }
        w.playSound(null, CABINET.getX() + 0.5, CABINET.getY() + 1, CABINET.getZ() + 0.5,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2, 0.7f);
        // With ultron null, cleared no longer discards Ultron's body for this run.
        r.ultron = null;
        r.stage = Stage.RETURN;
        r.ticks = 0;
        r.absent = 0;
    }

    /// Where the i'th of n fighters stands: rows of up to six, 1.2 apart,
    /// centred, in two ranks.
    private static Vec3 spot(int i, int n) {
        // Example: n = 8, i = 7 gives row 1 (z -3.5), inRow = min(6, 8 - 6) = 2 and x = 0.5 + (1 -
        // 0.5) * 1.2 = 1.1. Indices 12 to 17 map to the first rank again. x, y and z are absolute
        // world coordinates, with y fixed at 82.
        int row = (i / 6) % 2;
        int inRow = Math.min(6, n - i / 6 * 6);
        double x = 0.5 + ((i % 6) - (inRow - 1) / 2.0) * 1.2;
        return new Vec3(x, 82, row == 0 ? -0.5 : -3.5);
    }

    /**
     * Flight stops before the teleport, and motion and fall distance are reset after it, so the
     * player arrives still and any fall built up before the move does no damage.
     */
    private static void move(ServerPlayer p, ServerLevel to, Vec3 at, float yaw, float pitch) {
        Flight.stop(p);
        p.teleportTo(to, at.x, at.y, at.z, Set.of(), yaw, pitch);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0f;
    }

    /// Keeps held players at their spot, still and frozen in the cutscene.
    private static void holdAll(Run r, List<ServerPlayer> here) {
        for (var p : here) {
            // A fighter with no spot yet is pinned where they stand now.
            Vec3 at = r.held.computeIfAbsent(p.getUUID(), k -> p.position());
            // 0.04 is 0.2 blocks squared; smaller drift is left alone, so players are not
            // teleported every tick.
            if (p.position().distanceToSqr(at) > 0.04) {
                p.teleportTo(r.level, at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
            }
            p.setDeltaMovement(Vec3.ZERO);
            // hurtMarked has the server send the zeroed velocity to the client.
            p.hurtMarked = true;
            p.fallDistance = 0f;
            // Renewed every tick for HIDE ticks at a time.
            Cutscenes.hold(p, HIDE);
        }
    }

    // ---- RETURN: the cabinet crumbles, the stone appears, the house falls --

    private static void returnTick(Run r) {
        var w = r.level;
        int t = r.ticks;
        var here = fighters(r);
        // absent counts consecutive ticks with nobody present; more than 100 (five seconds at 20
        // ticks a second) goes through cancel rather than fail, so no failure message is sent.
        r.absent = here.isEmpty() ? r.absent + 1 : 0;
        if (r.absent > 100) {
            cancel(r); // everyone left
            return;
        }
        holdAll(r, here);
        var a = WestviewArena.find(w);
        if (a != null && a.state() == WestviewArena.State.IDLE) {
            a.questScene();
        }
        var rnd = w.random;
        double bx = CABINET.getX();
        double by = CABINET.getY();
        double bz = CABINET.getZ();

        // Swap the cabinet blocks for block displays so they can shake and crumble.
        if (t == SHAKE_FROM) {
            var lo = w.getBlockState(CABINET);
            var up = w.getBlockState(CABINET.above());
            // Only while the lower half is still a cabinet; otherwise no displays are made and the
            // shake and crumble play only their particles and sounds.
            if (lo.getBlock() instanceof ArcadeCabinetBlock) {
                w.setBlock(CABINET.above(), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                w.setBlock(CABINET, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                // Displays sit at the blocks' minimum corners, the positions the shake offsets
                // from; blockDisplay can return null, and later steps check for that.
                r.lower = blockDisplay(w, lo, CABINET);
                r.upper = up.getBlock() instanceof ArcadeCabinetBlock
                        ? blockDisplay(w, up, CABINET.above()) : null;
            }
        }
        // A growing shudder with sparks and crackling.
        int crumbleEnd = CRUMBLE_FROM + CRUMBLE_TICKS;
        if (t > SHAKE_FROM && t < crumbleEnd) {
            // Amplitude grows over 80 ticks. Example: at t = 60, k = 0.5 and amp = 0.06, so x and
            // z wander within ±0.06 and y within ±0.03.
            float k = Math.min(1f, (t - SHAKE_FROM) / 80f);
            double amp = 0.015 + 0.09 * k;
            for (var e : new Entity[]{r.lower, r.upper}) {
                if (e != null && !e.isRemoved()) {
                    // The upper display's base is one block above the lower's.
                    double base = e == r.upper ? by + 1 : by;
                    e.setPos(bx + (rnd.nextDouble() - 0.5) * 2 * amp,
                            base + (rnd.nextDouble() - 0.5) * amp,
                            bz + (rnd.nextDouble() - 0.5) * 2 * amp);
                }
            }
            int sparks = 2 + (int) (k * 6);
            for (int i = 0; i < sparks; i++) {
                double x = bx + 0.1 + rnd.nextDouble() * 0.8;
                double y = by + rnd.nextDouble() * 2;
                double z = bz - 0.05 + rnd.nextDouble() * 0.6;
                w.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 1, 0.05, 0.05, 0.05, 0.4);
                if (rnd.nextInt(3) == 0) {
                    w.sendParticles(new DustParticleOptions(
                            rnd.nextInt(4) == 0 ? ULTRON_RED : WHITE_VISION, 0.7f),
                            x, y, z, 1, 0.1, 0.1, 0.1, 0.0);
                }
            }
            // The interval shrinks from every 10 ticks to every 3.
            if (t % Math.max(3, 10 - (int) (k * 7)) == 0) {
                if (rnd.nextBoolean()) {
                    w.playSound(null, bx + 0.5, by + 1.2, bz + 0.5, SoundEvents.LIGHTNING_BOLT_IMPACT,
                            SoundSource.BLOCKS, 0.3f + k * 0.3f, 1.7f + rnd.nextFloat() * 0.3f);
                } else {
                    w.playSound(null, bx + 0.5, by + 1.2, bz + 0.5, SoundEvents.FIRE_EXTINGUISH,
                            SoundSource.BLOCKS, 0.4f, 1.6f + rnd.nextFloat() * 0.4f);
                }
            }
            // Descending beeps.
            if (t >= SHAKE_FROM + 52 && t < SHAKE_FROM + 80 && (t - SHAKE_FROM - 52) % 7 == 0) {
                float pitch = 1.2f - (t - SHAKE_FROM - 52) / 7 * 0.2f;
                w.playSound(null, bx + 0.5, by + 1.2, bz + 0.5,
                        SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 1.0f, pitch);
            }
        }
        // The cabinet crumbles to ash from the top down.
        if (t >= CRUMBLE_FROM && t <= crumbleEnd) {
            // cut drops from the top of the upper half (by + 2) to the base over 50 ticks.
            // Example: at t = 125, k = 0.5, so cut = by + 1 and 6 + 11 = 17 ash particles spawn
            // between cut and the top.
            float k = (t - CRUMBLE_FROM) / (float) CRUMBLE_TICKS;
            double cut = by + 2 * (1 - k);
            int count = 6 + (int) (k * 22);
            for (int i = 0; i < count; i++) {
                // The 0.15 floor keeps a thin band to spawn in at the start, when cut is still the
                // very top.
                double y = cut + rnd.nextDouble() * Math.max(0.15, (by + 2) - cut);
                double x = bx + 0.05 + rnd.nextDouble() * 0.9;
                double z = bz + 0.05 + rnd.nextDouble() * 0.9;
                // With a count of 0, sendParticles treats the offsets as a direction and the last
                // argument as speed, so each puff drifts instead of scattering.
                w.sendParticles(new DustParticleOptions(
                        rnd.nextFloat() < 0.6f ? ASH : ASH_DARK, 0.8f + rnd.nextFloat() * 0.7f),
                        x, y, z, 0, 0.04 + rnd.nextDouble() * 0.05, 0.03 + rnd.nextDouble() * 0.04,
                        (rnd.nextDouble() - 0.5) * 0.06, 1.0);
                if (rnd.nextInt(3) == 0) {
                    w.sendParticles(ParticleTypes.ASH, x, y, z, 1, 0.05, 0.05, 0.05, 0.0);
                }
            }
            if ((t - CRUMBLE_FROM) % 10 == 0) {
                w.playSound(null, bx + 0.5, by + 1, bz + 0.5, SoundEvents.SAND_BREAK,
                        SoundSource.BLOCKS, 1, 0.6f + k * 0.3f);
            }
            // cut falls below by + 1 once k passes 0.5, so the upper display goes at t = 126.
            if (cut < by + 1 && r.upper != null) {
                r.upper.discard();
                r.upper = null;
            }
            // The lower display goes on exactly the last crumble tick, with a final burst of ash.
            if (t == crumbleEnd && r.lower != null) {
                w.sendParticles(new DustParticleOptions(ASH, 1.4f), bx + 0.5, by + 0.2, bz + 0.5,
                        24, 0.35, 0.1, 0.35, 0.0);
                r.lower.discard();
                r.lower = null;
            }
        }

        // The Mind Stone appears where the cabinet stood and bobs there.
        if (t == STONE_AT) {
            r.stoneAt = new Vec3(bx + 0.5, by + 1.1, bz + 0.5);
            r.stone = stoneDisplay(w, r.stoneAt);
            w.sendParticles(ParticleTypes.FLASH, r.stoneAt.x, r.stoneAt.y, r.stoneAt.z, 1, 0, 0, 0, 0);
            w.playSound(null, r.stoneAt.x, r.stoneAt.y, r.stoneAt.z,
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2, 1.2f);
        }
        // Bobs ±0.08 around stoneAt with a period of about 52 ticks (2π / 0.12).
        if (t > STONE_AT && r.stone != null && !r.stone.isRemoved() && r.stoneAt != null) {
            r.stone.setPos(r.stoneAt.x, r.stoneAt.y + Math.sin(t * 0.12) * 0.08, r.stoneAt.z);
            if (t % 3 == 0) {
                w.sendParticles(new DustParticleOptions(MIND_GOLD, 0.6f),
                        r.stoneAt.x, r.stoneAt.y + 0.25, r.stoneAt.z, 2, 0.25, 0.25, 0.25, 0.0);
            }
            if (t % 11 == 0) {
                w.sendParticles(ParticleTypes.END_ROD, r.stoneAt.x, r.stoneAt.y + 0.25, r.stoneAt.z,
                        1, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // The house falls apart: the higher a block, the likelier it goes.
        if (t == HOUSE_FROM) {
            r.crumbling = new ArrayList<>();
            for (var p : MindArena.houseBlocks(w)) {
                // Heights count from y = 80: blocks below h = 2 stay, h 2 to 4 go with chance
                // 0.22, h 5 to 6 with 0.60, and h 7 and up with 0.92.
                int h = p.getY() - 80;
                double gone = h >= 7 ? 0.92 : h >= 5 ? 0.60 : 0.22;
                if (h >= 2 && rnd.nextDouble() < gone) {
                    r.crumbling.add(p);
                }
            }
            w.playSound(null, WestviewRealm.CENTRE.x, WestviewRealm.CENTRE.y + 4, WestviewRealm.CENTRE.z,
                    SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 3, 0.5f);
        }
        if (t > HOUSE_FROM && t <= HOUSE_TO && !r.crumbling.isEmpty()) {
            // Spreads what is left evenly over the ticks remaining through HOUSE_TO, with at least
            // one per tick. Example: 140 blocks at t = 166 leave 70 ticks, so 2 go now.
            int n = Math.max(1, r.crumbling.size() / Math.max(1, HOUSE_TO - t + 1));
            for (int i = 0; i < n && !r.crumbling.isEmpty(); i++) {
                var pos = r.crumbling.remove(0);
                var s = w.getBlockState(pos);
                // Blocks that are already air are skipped but still count toward this tick's n.
                if (s.isAir()) {
                    continue;
                }
                // fall turns the block into a falling entity, and disableDrop keeps it from
                // leaving an item.
                var f = FallingBlockEntity.fall(w, pos, s);
                f.disableDrop();
                // The blocks float up and away instead of falling.
                f.setNoGravity(true);
                f.setDeltaMovement((rnd.nextDouble() - 0.5) * 0.2,
                        0.06 + rnd.nextDouble() * 0.12, (rnd.nextDouble() - 0.5) * 0.2);
            }
            if (t % 15 == 0) {
                w.playSound(null, WestviewRealm.CENTRE.x, WestviewRealm.CENTRE.y + 4, WestviewRealm.CENTRE.z,
                        SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 2, 0.5f);
            }
        }
        // Every falling block within 72 blocks of the centre is removed here, not only those from
        // the house.
        if (t == HOUSE_CLEAR) {
            for (var e : w.getEntities((Entity) null,
                    new AABB(WestviewRealm.CENTRE, WestviewRealm.CENTRE).inflate(72),
                    e -> e instanceof FallingBlockEntity)) {
                w.sendParticles(new DustParticleOptions(ASH, 1.3f), e.getX(), e.getY() + 0.5, e.getZ(),
                        5, 0.3, 0.3, 0.3, 0.0);
                e.discard();
            }
        }

        // The hand-off waits until the arena reports QUEST; the stone display is discarded and the
        // run ends before the arena is told where the stone stood. If the arena never gets there,
        // the run is cancelled after tick 480.
        if (t >= WITCH_AT) {
            if (a != null && a.state() == WestviewArena.State.QUEST) {
                Vec3 at = r.stoneAt != null ? r.stoneAt : Vec3.atCenterOf(CABINET);
                if (r.stone != null) {
                    r.stone.discard();
                }
                run = null;
                // The arena takes over at the stone's position.
                a.questFell(at);
            } else if (t > 480) {
                cancel(r);
            }
        }
    }

    // ---- Display stand-ins -----------------------------------------------

    private static Entity blockDisplay(ServerLevel w, BlockState state, BlockPos at) {
        // A vanilla block_display built from NBT renders the cabinet's exact block state;
        // teleport_duration 2 has clients interpolate the per-tick jitter over two ticks. Returns
        // null if the entity cannot be created.
        var t = new CompoundTag();
        t.putString("id", "minecraft:block_display");
        t.put("block_state", NbtUtils.writeBlockState(state));
        t.putInt("teleport_duration", 2);
        var e = EntityType.create(t, w).orElse(null);
        if (e == null) {
            return null;
        }
        // A block display draws its block from its origin corner, so the block's minimum corner
        // puts it exactly where the block was.
        e.moveTo(at.getX(), at.getY(), at.getZ(), 0f, 0f);
        e.addTag(TAG);
        w.addFreshEntity(e);
        return e;
    }

    private static Entity stoneDisplay(ServerLevel w, Vec3 at) {
        // An item_display of the Mind Stone at 0.7 scale, fully lit and turning about its vertical
        // axis to face viewers; both rotations are identity quaternions. Returns null if the
        // entity cannot be created.
        var t = new CompoundTag();
        t.putString("id", "minecraft:item_display");
        t.put("item", new ItemStack(ModItems.MIND_STONE.get()).save(w.registryAccess()));
        t.putString("item_display", "fixed");
        t.putString("billboard", "vertical");
        t.putInt("teleport_duration", 3);
        var light = new CompoundTag();
        light.putInt("sky", 15);
        light.putInt("block", 15);
        t.put("brightness", light);
        var tf = new CompoundTag();
        tf.put("translation", floats(0, 0, 0));
        tf.put("left_rotation", floats(0, 0, 0, 1));
        tf.put("scale", floats(0.7f, 0.7f, 0.7f));
        tf.put("right_rotation", floats(0, 0, 0, 1));
        t.put("transformation", tf);
        var e = EntityType.create(t, w).orElse(null);
        if (e == null) {
            return null;
        }
        e.moveTo(at.x, at.y, at.z, 0f, 0f);
        e.addTag(TAG);
        w.addFreshEntity(e);
        return e;
    }

    /**
     * Packs the floats into an NBT list, the form the display transformation fields take.
     */
    private static ListTag floats(float... values) {
        var l = new ListTag();
        for (float v : values) {
            l.add(FloatTag.valueOf(v));
        }
        return l;
    }

    // ---- Lifecycle -------------------------------------------------------

    private static void cancel(Run r) {
        // Without an arena, the run is only cleared, not re-armed, and unlike fail no message goes
        // out.
        var a = WestviewArena.find(r.level);
        if (a != null) {
            a.reset(false);
        } else {
            cleared(r.level);
        }
    }

    /// Ends the run in this level and removes its entities; in Westview also
    /// removes any leftover entity carrying the quest tag.
    public static void cleared(ServerLevel level) {
        // Only a run in this level is ended; its Ultron body, block displays and stone are
        // discarded if still tracked.
        var r = run;
        if (r != null && r.level == level) {
            run = null;
            if (r.ultron != null && level.getEntity(r.ultron) instanceof VisionEntity u) {
                u.discard();
            }
            for (var e : new Entity[]{r.upper, r.lower, r.stone}) {
                if (e != null) {
                    e.discard();
                }
            }
        }
        // The sweep runs even when there was no run, catching tagged leftovers within 72 blocks of
        // the centre.
        if (westview(level)) {
            sweep(level);
        }
    }

    private static void sweep(ServerLevel level) {
        for (var e : level.getEntities((Entity) null,
                new AABB(WestviewRealm.CENTRE, WestviewRealm.CENTRE).inflate(72),
                e -> e.getTags().contains(TAG))) {
            e.discard();
        }
    }

    // ---- Ticking ---------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        var r = run;
        // A run drives its stages; without one the cabinet is re-armed now and
        // then while the arena is idle.
        if (r != null && r.level.getServer() == server) {
            // ticks advances before the stage method runs, so the first tick a stage handles here
            // sees ticks = 1.
            r.ticks++;
            // Outside CABINET, the region ticket of radius 3 around the cabinet's chunk is renewed
            // every 20 ticks; the ticket type lasts 100 ticks, so it lapses about five seconds
            // after renewals stop.
            if (r.ticks % 20 == 1 && r.stage != Stage.CABINET) {
                var c = new ChunkPos(CABINET);
                r.level.getChunkSource().addRegionTicket(TICKET, c, 3, c);
            }
            switch (r.stage) {
                case CABINET -> {
                    // A test run stops being a test after 20 seconds with
                    // nobody around.
                    if (r.test && r.ticks % 20 == 0) {
                        // absent moves in steps of 20 here: it first exceeds 400 after 21 empty
                        // checks, 420 ticks.
                        boolean anyone = !r.level.getPlayers(p -> p.isAlive()
                                && p.position().distanceToSqr(WestviewRealm.CENTRE) < 72 * 72).isEmpty();
                        r.absent = anyone ? 0 : r.absent + 20;
                        if (r.absent > 400) {
                            r.test = false;
                        }
                    }
                    // Resend the cabinet a few times early on.
                    if (r.ticks == 2 || r.ticks == 20 || r.ticks == 60) {
                        resync(r.level);
                    }
                }
                case EMERGE -> emergeTick(r);
                case ULTRON -> ultronTick(r);
                case RETURN -> returnTick(r);
            }
            return;
        }
        // Without a run, the check below happens once every 40 ticks.
        if (server.getTickCount() % 40 != 37) {
            return;
        }
        var w = server.getLevel(Realm.key("westview"));
        // Nothing happens unless Westview exists and the cabinet position is entity-ticking.
        if (w == null || !w.isPositionEntityTicking(CABINET)) {
            return;
        }
        var a = WestviewArena.find(w);
        if (a != null && a.state() == WestviewArena.State.IDLE) {
            // An idle arena gets a fresh cabinet and a waiting, non-test run; a DONE arena, or no
            // arena at all, only gets the tagged-entity sweep.
            arm(w, false);
        } else if (a == null || a.state() == WestviewArena.State.DONE) {
            sweep(w);
        }
    }

    // ---- Guards ----------------------------------------------------------

    /// Held players take no damage during the cutscenes, except damage that
    /// bypasses invulnerability.
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        var r = run;
        if (r == null || (r.stage != Stage.EMERGE && r.stage != Stage.RETURN)) {
            return;
        }
        // Any player with a held spot is covered, whether startEmerge, ultronBeaten or holdAll set
        // it.
        if (event.getEntity() instanceof ServerPlayer p
                && r.held.containsKey(p.getUUID())
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    /// Quest entities drop no experience.
    @SubscribeEvent
    public static void onXp(LivingExperienceDropEvent event) {
        // Covers every tagged entity, including Ultron's body, whatever the run's state.
        if (event.getEntity().getTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }

    /// Neither half of the cabinet can be broken while a run exists.
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Both halves are covered in the run's level during any stage, test run or not.
        if (event.getLevel() instanceof ServerLevel level && isFightCabinet(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /// Explosions in Westview leave the cabinet alone while a run exists.
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Only the block list is filtered, so the rest of the explosion still takes effect.
        if (event.getLevel() instanceof ServerLevel level && westview(level)) {
            event.getAffectedBlocks().removeIf(p -> isFightCabinet(level, p));
        }
    }

    /**
     * The static run holds a level of the stopped server; clearing it keeps it from outliving that
     * server.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        run = null;
    }
}

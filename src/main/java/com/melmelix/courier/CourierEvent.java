package com.melmelix.courier;

import com.melmelix.event.StoryEvents;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.ironman.raid.RaidQuest;
import com.melmelix.ironman.story.IronManProgress;
import com.melmelix.network.OpenScreenPayload;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.quest.WitherSlain;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.tonsberg.TonsbergVillage;
import com.melmelix.world.WorldCompat;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The Daily Bugle courier — the in-world hand-off of {@link NewspaperItem story papers}.
 *
 * <h2>How it delivers</h2>
 * The bot spawns at a safe spot, preferably out of the player's sight, walks to them, hands over
 * what it carries, and goes away. If the player cannot be reached the request waits and is retried.
 *
 * <h2>What it carries</h2>
 * <ul>
 *   <li>The story paper, requested through {@link StoryEvents}.</li>
 *   <li>The iron paper.</li>
 *   <li>The generator package.</li>
 *   <li>The raid paper.</li>
 * </ul>
 *
 * <h2>The contract</h2>
 * One run at a time. The story and iron papers are recorded per player once delivered.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CourierEvent {

    /** {@link StoryEvents} id of the story paper. */
    public static final String ID = "courier";
    /** {@link StoryEvents} id of the iron paper — see {@link #request}. */
    public static final String IRON_ID = "courier_iron";
    /** {@link StoryEvents} id of the generator package — see {@link #request}. */
    public static final String PACKAGE_ID = "courier_package";
    /** {@link StoryEvents} id of the raid paper — see {@link com.melmelix.ironman.raid.RaidQuest}. */
    public static final String RAID_ID = "courier_raid";

    /** What the courier is carrying — see {@link Job#kind()}. */
    static final int PAPER = 0;
    static final int IRON = 1;
    static final int PACKAGE = 2;
    static final int RAID = 3;

    /** Delay before the player who started the story is visited. */
    private static final int AFTER_TRIGGER = 200;
    /** A fresh login is no time to be woken by a bot at your elbow. */
    private static final int AFTER_LOGIN = 600;
    /** Overworld again after a trip elsewhere → give the arrival a moment. */
    private static final int AFTER_ARRIVAL = 400;
    /** Cooldown for a player after a failed or lost run. */
    private static final int AFTER_FAILURE = 300;
    /** Delay after the iron armour, and before a generator package is sent. */
    private static final int AFTER_ARMOUR = 900;

    /** A bot that keeps being not-found this long is abandoned (chunk unloaded, etc). */
    private static final int LOST = 200;
    /** A run this old is given over — the target is almost certainly gone. */
    private static final int MAX_JOB = 3600;

    /** Wanted but not yet deliverable: held this long before retrying is given up. */
    private static final int PENDING_LIFE = 1200;
    /** …but a paper does not linger past this. */
    private static final int PENDING_MAX = 12000;

    /** Spawn ring around the player — far enough that walking is a moment, not a voyage. */
    private static final double MIN_DIST = 12.0;
    private static final double MAX_DIST = 24.0;
    /** Feet this close below the top solid block still count as the surface. */
    private static final int SURFACE_TOLERANCE = 3;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** One thing in the air at a time, so it can never become a swarm. */
    record Job(UUID courier, UUID target, boolean test, boolean forced, long started, long[] seen, int kind) {}
    private record Pending(UUID target, boolean test, long until, long giveUp, int kind) {}

    private static Job job;
    private static Pending pending;
    private static final Map<UUID, Long> NOT_BEFORE = new HashMap<>();
    private static final Map<UUID, Integer> FAILURES = new HashMap<>();
    /** When each player's generator package becomes due. */
    private static final Map<UUID, Long> PACKAGE_AT = new HashMap<>();
    private static List<Item> diamondArmour;

    private CourierEvent() {}

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        StoryEvents.register(ID, CourierEvent::trigger);
        // The other deliveries share the same forced path, differing only in what is carried.
        StoryEvents.register(IRON_ID, (server, target, test) -> request(server, target, test, IRON));
        StoryEvents.register(PACKAGE_ID, (server, target, test) -> request(server, target, test, PACKAGE));
        StoryEvents.register(RAID_ID, (server, target, test) -> request(server, target, test, RAID));
        reset();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        reset();
    }

    private static void reset() {
        job = null;
        pending = null;
        NOT_BEFORE.clear();
        FAILURES.clear();
        PACKAGE_AT.clear();
    }

    // -- Story paper trigger (StoryEvents.register(ID, …)) ----------------------------------

    /** The story paper: force the bot to you, and — on a real request — mark the delivery as started. */
    private static void trigger(MinecraftServer server, ServerPlayer target, boolean test) {
        if (!test) {
            Data data = Data.get(server);
            if (data != null && !data.started) {
                data.started = true;
                data.setDirty();
            }
        }
        request(server, target, test, PAPER);
    }

    // -- Forced requests --------------------------------------------------------------------

    /** Sends the courier to the target now, or keeps the request pending until it can be sent. */
    private static void request(MinecraftServer server, ServerPlayer target, boolean test, int kind) {
        ServerLevel overworld = server.overworld();
        if (target == null) {
            List<ServerPlayer> there = overworld.players();
            target = there.isEmpty() ? null : there.get(0);
        }
        if (target == null) {
            LOGGER.info("Courier: no player in the overworld to send him to");
            return;
        }

        Job now = job;
        // Replacing a run discards its bot without calling finished(), so the old target gets no
        // cooldown and no lost message.
        if (now != null) { // one in the air at a time; a new request replaces the old run
            if (overworld.getEntity(now.courier()) instanceof CourierEntity c) c.discard();
            job = null;
        }

        long time = overworld.getGameTime();
        // Any waiting request is cleared even when this one cannot be sent. Only the newest
        // request is ever kept.
        pending = null; // a fresh request supersedes a waiting paper
        if (target.level() != overworld) {
            say(target, "event.melmelix.courier.overworld");
        } else if (!onSurface(target, overworld)) {
            say(target, "event.melmelix.courier.underground");
        } else {
            // Forced goes to this player now or waits — never somewhere else.
            if (visitable(target, overworld) && send(overworld, target, test, true, kind)) {
                say(target, "event.melmelix.courier.on_way");
                return;
            }
            // No spot found or the player cannot be visited right now; keep retrying.
            say(target, "event.melmelix.courier.searching");
        }
        // This line is reached on every path except a successful send, including when the player
        // is in another dimension.
        pending = new Pending(target.getUUID(), test, time + PENDING_LIFE, time + PENDING_MAX, kind);
    }

    private static void say(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
    }

    // -- Story start ------------------------------------------------------------------------

    private static void start(MinecraftServer server, ServerPlayer by) {
        if (StoryEvents.isDone(server, ID) || WorldCompat.flatOverworld(server)) return;
        Data data = Data.get(server);
        if (data == null || data.crypt) return;
        StoryEvents.markDone(server, ID);
        data.started = true;
        data.setDirty();
        if (by != null) NOT_BEFORE.put(by.getUUID(), server.overworld().getGameTime() + AFTER_TRIGGER);
    }

    // -- The lab's deliveries ---------------------------------------------------------------

    /** Holds back deliveries to this player for a while after the iron armour. */
    public static void ironArmour(ServerPlayer p) {
        MinecraftServer server = p.getServer();
        if (server == null || server.overworld() == null) return;
        long at = server.overworld().getGameTime() + AFTER_ARMOUR;
        // max keeps any longer hold that was already set, such as from a login.
        NOT_BEFORE.merge(p.getUUID(), at, Math::max);
    }

    // -- The demand set ---------------------------------------------------------------------

    /**
     * Does this player want an iron paper? Only once, only off a flat overworld, only with the
     * right quest-log marks, and only before any iron-man progress has been made.
     */
    static boolean wantsIron(ServerPlayer p, Data data) {
        if (data.receivedIron.contains(p.getUUID()) || WorldCompat.flatOverworld(p.server)) return false;
        int marks = QuestLog.marks(p);
        // The player's quest-log marks must include this bit and must have neither bit of the mask
        // below.
        if ((marks & 0x2000000) == 0) return false;
        if ((marks & 0xc000000) != 0) return false;
        IronManProgress.Rec rec = IronManProgress.of(p);
        // Any iron-man progress at all means the player is past needing the paper.
        return rec.flags == 0 && rec.picked == 0 && rec.placed == 0 && rec.suitPieces == 0;
    }

    /**
     * Does this player want the generator package? Once "box_of_scraps" is complete and the
     * generator piece is not yet had, the package becomes due {@link #AFTER_ARMOUR} ticks after
     * first being asked about.
     */
    static boolean wantsPackage(ServerPlayer p, long now) {
        if (LabProgress.has(p, 1)) return false;
        if (!QuestProgress.complete(p, "box_of_scraps")) return false;
        // The due time is recorded on the first call and kept until the package is handed over.
        // Asked at tick 5000, the package is due from tick 5900. This method therefore has a side
        // effect: merely checking it starts the clock.
        return PACKAGE_AT.computeIfAbsent(p.getUUID(), k -> now + AFTER_ARMOUR) <= now;
    }

    /**
     * The most urgent thing this player is owed, or {@code -1}: the iron paper, then the package,
     * then the raid paper, and the story paper last.
     */
    static int due(ServerPlayer p, Data data, long now) {
        if (StoryMode.off(p.server)) return -1;
        if (wantsIron(p, data)) return IRON;
        if (wantsPackage(p, now)) return PACKAGE;
        if (RaidQuest.paperDue(p)) return RAID;
        if (!WorldCompat.flatOverworld(p.server)
                && !data.received.contains(p.getUUID())
                && triggered(p) && stonesOpen(p)) return PAPER;
        return -1;
    }

    /** Always closed: the story paper is never sent, nor the story started, by the tick loop. */
    private static boolean stonesOpen(ServerPlayer p) {
        return false;
    }

    /** Whether this player has been handed the story paper. */
    public static boolean hadPaper(ServerPlayer p) {
        Data data = Data.get(p.getServer());
        return data != null && data.received.contains(p.getUUID());
    }

    /** Has the delivery quest been switched on, and is it still running? */
    public static boolean delivering(MinecraftServer server) {
        Data data = Data.get(server);
        return data != null && data.started && !data.crypt && !WorldCompat.flatOverworld(server);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.getServer() == null) return;
        MinecraftServer server = p.getServer();
        if (event.getTo() == Level.OVERWORLD)
            NOT_BEFORE.put(p.getUUID(), server.overworld().getGameTime() + AFTER_ARRIVAL);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.getServer() != null)
            NOT_BEFORE.put(p.getUUID(), p.getServer().overworld().getGameTime() + AFTER_LOGIN);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NOT_BEFORE.remove(event.getEntity().getUUID());
        FAILURES.remove(event.getEntity().getUUID());
    }

    // -- Progress counters ------------------------------------------------------------------

    /** Diamond armor, helmet to boots. */
    private static List<Item> diamondArmour() {
        if (diamondArmour == null)
            diamondArmour = List.of(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
                    Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS);
        return diamondArmour;
    }

    /** Has this player slain the Wither, or come by diamond armour? */
    private static boolean triggered(ServerPlayer p) {
        if (WitherSlain.has(p)) return true;
        if (!p.isCreative() && !p.isSpectator()) {
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++)
                if (!inv.getItem(i).isEmpty() && diamondArmour().contains(inv.getItem(i).getItem())) return true;
        }
        // Crafted and picked-up diamond armour only counts beyond what was gained outside survival.
        long total = 0;
        for (Item item : diamondArmour())
            total += p.getStats().getValue(Stats.ITEM_CRAFTED.get(item))
                    + p.getStats().getValue(Stats.ITEM_PICKED_UP.get(item));
        // Diamond armour counted while not in survival is subtracted this way, so only the excess
        // triggers. For example, 4 crafted plus 2 picked up against 5 counted outside survival
        // gives 6 > 5, which counts.
        return total > p.getData(ModAttachments.CREATIVE_NETHERITE.get());
    }

    // -- gathering -------------------------------------------------------------------

    /** Counts diamond armour gained while not in survival, so it is left out of {@link #triggered}. */
    private static void creativeNetherite(Player player, ItemStack stack) {
        // Counting happens only when WitherSlain.survival is false, which is the opposite of the
        // inventory check above.
        if (!(player instanceof ServerPlayer sp) || WitherSlain.survival(sp)) return;
        if (stack.isEmpty() || !diamondArmour().contains(stack.getItem())) return;
        sp.setData(ModAttachments.CREATIVE_NETHERITE.get(),
                sp.getData(ModAttachments.CREATIVE_NETHERITE.get()) + stack.getCount());
    }

    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        creativeNetherite(event.getEntity(), event.getCrafting());
    }

    @SubscribeEvent
    public static void onSmelted(PlayerEvent.ItemSmeltedEvent event) {
        creativeNetherite(event.getEntity(), event.getSmelting());
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        // Only the part that was actually taken is counted; any remainder left on the ground is
        // not.
        int extra = event.getOriginalStack().getCount() - event.getCurrentStack().getCount();
        if (extra > 0)
            creativeNetherite(event.getPlayer(), event.getOriginalStack().copyWithCount(extra));
    }

    // -- The loop ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        long now = overworld.getGameTime();
        // All the work runs once a second, at tick remainder 3. The other checks use multiples of
        // 20, 40 and 100 with the same remainder 3, so they line up with this gate.
        if (now % 20 != 3) return;
        // Anything thrown below is contained here so it cannot take the server tick down.
        try {
            Data data = Data.get(server);
            if (data == null) return;
            boolean flat = WorldCompat.flatOverworld(server);

            if (!flat && !data.crypt) watchCrypt(server, overworld, data);

            // Story start: the first player who qualifies starts it, once.
            if (!flat && !data.crypt && !StoryEvents.isDone(server, ID) && now % 40 == 3) {
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    if (triggered(p) && stonesOpen(p)) { start(server, p); break; }
                }
            }

            keepJob(overworld, now);
            // One dispatch every five seconds keeps the tick calm however many papers are wanted.
            if (job == null && now % 100 == 3) dispatch(server, overworld, data, now);
        } catch (RuntimeException e) {
            // Throw the run away and try again later.
            job = null;
            // Clearing both job and pending stops a failing request from being retried every tick.
            // A bot already spawned stays in the world.
            pending = null;
            LOGGER.error("Courier tick failed", e);
        }
    }

    private static void watchCrypt(MinecraftServer server, ServerLevel overworld, Data data) {
        BlockPos origin = TonsbergVillage.origin(overworld);
        if (origin == null) return;
        AABB cellar = TonsbergVillage.cellar(origin);
        for (ServerPlayer p : overworld.players()) {
            if (p.isSpectator() || !cellar.contains(p.position())) continue;
            data.crypt = true;
            data.setDirty();
            // Reaching the crypt ends the courier story.
            StoryEvents.markDone(server, ID);
            // One player in the cellar is enough to end the story for everyone.
            return; // one is enough
        }
    }

    /** Tracks the running courier: time it out when too old, drop it when it has been missing too long. */
    private static void keepJob(ServerLevel overworld, long now) {
        Job j = job;
        if (j == null) return;
        Entity e = overworld.getEntity(j.courier());
        if (e instanceof CourierEntity c && c.isAlive()) {
            // seen is a one-element array so this record, which is otherwise immutable, can carry
            // a last-seen tick that changes. retarget() passes the same array along.
            j.seen()[0] = now;
            // This fires about 3600 ticks after the spawn. Going through finished() applies the
            // usual cooldown and sends the forced-run message.
            if (now - j.started() > MAX_JOB) {
                c.discard(); // much too long — give up rather than walk forever
                finished(c, false);
            }
            return;
        }
        // The courier may be missing only because its chunk is unloaded. The run survives that for
        // LOST ticks after it was last seen before it is dropped and the target is cooled down.
        if (now - j.seen()[0] <= LOST) return; // give the chunk a moment to load again
        job = null;
        NOT_BEFORE.put(j.target(), now + AFTER_FAILURE);
    }

    private static void dispatch(MinecraftServer server, ServerLevel overworld, Data data, long now) {
        Pending want = pending;
        if (want != null) {
            ServerPlayer p = server.getPlayerList().getPlayer(want.target());
            if (p == null) { pending = null; return; }
            // A pending request ends when either deadline passes: until is the short retry window,
            // renewed while the player is underground; giveUp is the hard limit fixed at the first
            // request. For example, a request at tick 1000 waits until 2200 unless renewed, but
            // never past 13000.
            if (now > want.until() || now > want.giveUp()) {
                pending = null;
                say(p, "event.melmelix.courier.lost");
                return;
            }
            if (!onSurface(p, overworld)) {
                // Underground: wait until they are back on the surface.
                pending = new Pending(want.target(), want.test(), now + PENDING_LIFE, want.giveUp(), want.kind());
                return;
            }
            if (visitable(p, overworld) && send(overworld, p, want.test(), true, want.kind())) pending = null;
            return;
        }
        for (ServerPlayer p : overworld.players()) {
            // Players who are cooling down from a login, an arrival, the armour or a failure are
            // skipped until their time passes.
            if (NOT_BEFORE.getOrDefault(p.getUUID(), 0L) > now) continue;
            // The courier only brings the paper to players on the surface.
            if (!visitable(p, overworld) || !onSurface(p, overworld)) continue;
            int kind = due(p, data, now);
            if (kind < 0) continue;
            if (send(overworld, p, false, false, kind)) return; // one courier at a time
            // no spot found for this player → cool down and let the others have their turn
            NOT_BEFORE.put(p.getUUID(), now + AFTER_FAILURE);
        }
    }

    /** A player worth sending the courier to. Asleep, flying and airborne players are skipped. */
    static boolean visitable(ServerPlayer p, ServerLevel overworld) {
        return p.level() == overworld && p.isAlive() && !p.isSpectator() && !p.isSleeping()
                && !p.isFallFlying() && !p.getAbilities().flying
                && (p.onGround() || p.isPassenger()) && !p.isInLava();
    }

    /** True when the player is in a loaded overworld chunk and on the surface. */
    public static boolean onSurface(ServerPlayer p, ServerLevel overworld) {
        if (p.level() != overworld || overworld.dimension() != Level.OVERWORLD) return false;
        BlockPos feet = p.blockPosition();
        if (!overworld.hasChunkAt(feet)) return false;
        // Either the feet or the eyes seeing the sky is enough. Otherwise feet up to 3 blocks
        // below the heightmap top still count, for example under a tree or an overhang.
        if (overworld.canSeeSky(feet) || overworld.canSeeSky(BlockPos.containing(p.getEyePosition())))
            return true;
        int top = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.getX(), feet.getZ());
        return feet.getY() >= top - SURFACE_TOLERANCE;
    }

    // -- spawning ---------------------------------------------------------------------------

    private static boolean send(ServerLevel level, ServerPlayer p, boolean test, boolean forced, int kind) {
        int fails = FAILURES.getOrDefault(p.getUUID(), 0);
        CourierEntity courier = new CourierEntity(ModEntities.COURIER.get(), level);
        Vec3 at = findSpot(level, p, courier, fails);
        if (at == null) {
            FAILURES.put(p.getUUID(), fails + 1);
            return false;
        }
        // This turns the direction from the spot to the player into a yaw in degrees. The minus 90
        // is needed because yaw 0 faces +z while atan2 measures its angle from +x.
        float yaw = (float) (Mth.atan2(p.getZ() - at.z, p.getX() - at.x) * (180 / Math.PI)) - 90f;
        courier.moveTo(at.x, at.y, at.z, yaw, 0);
        courier.setYHeadRot(yaw);
        courier.setYBodyRot(yaw);
        courier.setup(p.getUUID(), test);
        courier.setItemSlot(EquipmentSlot.MAINHAND, carried(kind));
        if (!level.addFreshEntity(courier)) {
            FAILURES.put(p.getUUID(), fails + 1);
            return false;
        }
        FAILURES.remove(p.getUUID());
        long now = level.getGameTime();
        job = new Job(courier.getUUID(), p.getUUID(), test, forced, now, new long[]{now}, kind);
        return true;
    }

    /**
     * A spawn spot on the ring around the player. Spots out of sight are preferred, and the first
     * few of them must have a path to the player; after repeated failures no path checks are made.
     * A spot in sight is the last resort.
     */
    private static Vec3 findSpot(ServerLevel level, ServerPlayer p, CourierEntity probe, int fails) {
        RandomSource rnd = level.getRandom();
        // Centred on the direction opposite to where the player is looking.
        Vec3 look = p.getLookAngle();
        // Negating the look vector gives the bearing directly behind the player. Its x and z
        // components feed atan2 in the same order as the cos and sin used below.
        double base = Math.atan2(-look.z, -look.x);
        Vec3 unseen = null;
        Vec3 any = null;
        // After two failed searches for this player the path checks are skipped entirely, so the
        // first unseen spot is accepted at once. Pathfinding is the costly part, and it is the
        // part that keeps failing.
        int pathChecks = fails >= 2 ? 0 : 4;
        for (int i = 0; i < 48; i++) {
            double dist = MIN_DIST + rnd.nextDouble() * (MAX_DIST - MIN_DIST);
            // The first third of the attempts only looks behind the player.
            double spread = i < 16 ? Math.PI * 0.45 : Math.PI;
            double ang = base + (rnd.nextDouble() * 2 - 1) * spread;
            int x = Mth.floor(p.getX() + Math.cos(ang) * dist);
            int z = Mth.floor(p.getZ() + Math.sin(ang) * dist);
            BlockPos feet = surfaceFeet(level, x, z, p.getBlockY());
            if (feet == null) continue;
            Vec3 at = Vec3.atBottomCenterOf(feet);
            if (!roomFor(level, probe, at)) continue;
            if (!seen(level, p, at)) {
                if (pathChecks > 0) {
                    pathChecks--;
                    if (reachable(probe, at, p)) return at;
                }
                if (unseen == null) unseen = at;
                // This returns only once the path-check budget is spent. A spot that fails its
                // path check is still remembered as a fallback, and the search goes on looking for
                // a reachable one.
                if (pathChecks == 0 && unseen != null) return unseen;
            } else if (any == null) {
                any = at;
            }
        }
        return unseen != null ? unseen : any;
    }

    /** Safe surface standing spot for a loaded column inside the world border, or null. */
    private static BlockPos surfaceFeet(ServerLevel level, int x, int z, int playerY) {
        BlockPos column = new BlockPos(x, playerY, z);
        // An unloaded or non-ticking column cannot host a walking bot, so it is skipped before any
        // block is read.
        if (!level.getWorldBorder().isWithinBounds(column) || !level.hasChunkAt(column)
                || !level.isPositionEntityTicking(column)) return null;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The heightmap value is the first free block above the top, so it serves as the feet
        // position. Columns at the very bottom or top of the build range are rejected, leaving
        // room for a 2-block-tall body.
        if (y <= level.getMinBuildHeight() + 1 || y + 2 >= level.getMaxBuildHeight()) return null;
        // A surface more than ten blocks above or below the player is somewhere else, not near.
        if (Math.abs(y - playerY) > 10) return null;
        BlockPos feet = new BlockPos(x, y, z);
        return safe(level, feet) ? feet : null;
    }

    private static boolean roomFor(ServerLevel level, CourierEntity probe, Vec3 at) {
        return level.noCollision(probe, probe.getDimensions(probe.getPose()).makeBoundingBox(at));
    }

    private static boolean reachable(CourierEntity probe, Vec3 at, ServerPlayer target) {
        try {
            // The probe is the same, not yet spawned, entity that send() later places, so moving
            // it here has no effect on the world. Its navigation is stopped so that no path
            // survives into the real spawn.
            probe.moveTo(at.x, at.y, at.z, 0.0f, 0.0f);
            probe.setOnGround(true);
            Path path = probe.getNavigation().createPath(target.blockPosition(), 1);
            probe.getNavigation().stop();
            if (path == null) return false;
            if (path.canReach()) return true;
            Node end = path.getEndNode();
            // A partial path still counts when it ends within 3 blocks of the player, since 3
            // squared is 9.
            return end != null && end.asBlockPos().distSqr(target.blockPosition()) <= 9.0D;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A spot two to four blocks from the player, at about the player's own height, preferably out
     * of sight. Returns null when nothing fits. Nothing here pathfinds.
     */
    static Vec3 nearSpot(ServerLevel level, ServerPlayer p, CourierEntity c) {
        Vec3 look = p.getLookAngle();
        double base = Math.atan2(-look.z, -look.x);
        Vec3 any = null;
        for (int r = 2; r <= 4; r++) {
            for (int i = 0; i < 12; i++) {
                // Alternating to either side of the direction behind the player, 30 degrees a step.
                double ang = base + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * (Math.PI / 6);
                int x = Mth.floor(p.getX() + Math.cos(ang) * r);
                int z = Mth.floor(p.getZ() + Math.sin(ang) * r);
                BlockPos column = new BlockPos(x, p.getBlockY(), z);
                if (!level.hasChunkAt(column) || !level.isPositionEntityTicking(column)) continue;
                BlockPos feet = standable(level, column, p.getBlockY());
                if (feet == null || Math.abs(feet.getY() - p.getBlockY()) > 3) continue;
                Vec3 at = Vec3.atBottomCenterOf(feet);
                if (!roomFor(level, c, at)) continue;
                if (!seen(level, p, at)) return at;
                if (any == null) any = at;
            }
        }
        return any; // a visible spot beside the player still beats nothing
    }

    /**
     * The nearest safe standing height in this column, searching from {@code y0} outward, below
     * then above, up to eight blocks either way.
     */
    private static BlockPos standable(ServerLevel level, BlockPos column, int y0) {
        for (int d = 0; d <= 8; d++)
            for (int s = -1; s <= 1; s += 2) {
                int y = y0 + d * s;
                // Heights are kept strictly inside the build range with two blocks of headroom,
                // the same rule as in surfaceFeet.
                if (y <= level.getMinBuildHeight() || y + 2 >= level.getMaxBuildHeight()) continue;
                BlockPos feet = new BlockPos(column.getX(), y, column.getZ());
                if (safe(level, feet)) return feet;
                // At d = 0 both signs would test y0 twice, so the loop breaks after the first.
                if (d == 0) break;
            }
        return null;
    }

    private static boolean safe(ServerLevel level, BlockPos feet) {
        BlockState ground = level.getBlockState(feet.below());
        // The block underneath must have a sturdy top and be free of fluid or harm, and both the
        // feet and head blocks must be open.
        return ground.isFaceSturdy(level, feet.below(), Direction.UP)
                && ground.getFluidState().isEmpty() && !ground.is(Blocks.MAGMA_BLOCK)
                && !ground.is(BlockTags.CAMPFIRES) && !ground.is(Blocks.POWDER_SNOW)
                && open(level, feet) && open(level, feet.above());
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // No collision, no fluid, and nothing that hurts or traps.
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty()
                && !state.is(Blocks.POWDER_SNOW) && !state.is(Blocks.SWEET_BERRY_BUSH)
                && !state.is(Blocks.CACTUS) && !state.is(BlockTags.FIRE) && !state.is(Blocks.WITHER_ROSE);
    }

    /** Whether the player can see a head at this spot: it must be ahead of them and not blocked. */
    static boolean seen(ServerLevel level, ServerPlayer p, Vec3 feet) {
        Vec3 eye = p.getEyePosition();
        Vec3 head = feet.add(0.0, 1.6, 0.0);
        Vec3 to = head.subtract(eye);
        // A head that is at the eye itself counts as seen.
        if (to.lengthSqr() < 0.0001) return true;
        // Anything more than slightly behind the view direction counts as unseen without a
        // raycast. A dot product of -0.1 is about 96 degrees off the look vector.
        if (p.getLookAngle().dot(to.normalize()) < -0.1) return false;
        HitResult hit = level.clip(new ClipContext(eye, head, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS;
    }

    // -- the contract (see class doc) -------------------------------------------------------

    static boolean current(CourierEntity c) {
        Job j = job;
        if (j == null || !j.courier().equals(c.getUUID())) return false;
        // On a flat overworld only forced runs, packages and raid papers stay current.
        MinecraftServer server = c.getServer();
        // On a flat overworld only forced runs, packages and raid papers stay current. When there
        // is no server, the run stays current.
        return j.forced() || server == null || !WorldCompat.flatOverworld(server)
                || j.kind() == PACKAGE || j.kind() == RAID;
    }

    /** Whether this courier is the one of the running job. */
    static boolean ownedBy(CourierEntity c) {
        Job j = job;
        return j != null && j.courier().equals(c.getUUID());
    }

    /** What this courier brought — {@link #PAPER} when it has no running job. */
    static int kind(CourierEntity c) {
        Job j = job;
        // A courier that is not the current job's reports PAPER, so it carries and says the
        // story-paper items.
        return j != null && j.courier().equals(c.getUUID()) ? j.kind() : PAPER;
    }

    /** What the courier is holding for each kind of delivery. */
    static ItemStack carried(int kind) {
        return switch (kind) {
            case IRON -> NewspaperItem.iron();
            case PACKAGE -> ArcGenerators.makePackage();
            // The raid template has no bound player; handOver() makes the player's copy when it is
            // not a test.
            case RAID -> RaidQuest.paper(null); // unbound template; the player's copy is made at the hand-over
            default -> new ItemStack(ModItems.NEWSPAPER.get());
        };
    }

    /** What this courier is holding. */
    static ItemStack carried(CourierEntity c) {
        return carried(kind(c));
    }

    /** The translation key for a courier line; the package has its own lines. */
    static String line(CourierEntity c, String what) {
        return "event.melmelix.courier." + (kind(c) == PACKAGE ? "package." : "") + what;
    }

    /**
     * Gives the player what the courier carries, records a real delivery, and opens the paper's
     * screen when the player is calm.
     */
    static void handOver(CourierEntity c, ServerPlayer p) {
        int kind = kind(c);
        boolean iron = kind == IRON;
        // A real raid paper is made for the recipient.
        ItemStack paper = kind == RAID && !c.isTest() ? RaidQuest.paper(p.getUUID()) : carried(kind);
        // A full inventory drops the item at the player's feet rather than losing it.
        if (!p.getInventory().add(paper)) p.drop(paper, false);
        if (kind == PACKAGE) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.6f, 0.8f);
            if (!c.isTest()) LabProgress.mark(p, 1);
            // Clearing the due time lets a later package, if one is wanted again, start its delay
            // afresh.
            PACKAGE_AT.remove(p.getUUID());
            return;
        }
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.4f, 1.4f);
        if (kind == RAID) {
            if (!c.isTest()) RaidQuest.paperDelivered(p);
        } else if (!c.isTest()) {
            // Record the delivery only for a real run, not a test.
            Data data = Data.get(p.getServer());
            // setDirty only fires when the UUID is new, so a repeat delivery does not rewrite the
            // save.
            if (data != null && (iron ? data.receivedIron : data.received).add(p.getUUID()))
                data.setDirty();
        }
        if (iron) QuestLog.ironPaperGot(p);
        // A calm, unhurt, idle player gets the screen; anyone else has the copy to read whenever.
        boolean calm = p.hurtTime == 0 && p.tickCount - p.getLastHurtByMobTimestamp() > 100
                && p.containerMenu == p.inventoryMenu && p.isAlive();
        if (calm)
            PacketDistributor.sendToPlayer(p, new OpenScreenPayload(kind == RAID ? "daily_bugle_raid"
                    : (iron ? "daily_bugle_iron" : "daily_bugle")));
    }

    /**
     * The closest visitable player within {@link #MAX_DIST} who is due the same kind as this
     * courier carries, or null (always null for test runs).
     */
    static ServerPlayer nextNear(CourierEntity c) {
        int kind = kind(c);
        if (c.isTest() || c.getServer() == null) return null;
        Data data = Data.get(c.getServer());
        if (data == null || !(c.level() instanceof ServerLevel level)) return null;
        ServerPlayer best = null;
        double bestD = MAX_DIST * MAX_DIST;
        for (ServerPlayer p : level.players()) {
            double d = p.distanceToSqr(c);
            // due() is evaluated for every player, which may start a package timer as a side
            // effect.
            boolean due = due(p, data, level.getGameTime()) == kind;
            if (d < bestD && due && visitable(p, level)) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Moves an active run to the qualified player it actually approached. */
    static void retarget(CourierEntity c, ServerPlayer p) {
        Job j = job;
        if (j != null && j.courier().equals(c.getUUID()))
            job = new Job(j.courier(), p.getUUID(), j.test(), false, j.started(), j.seen(), j.kind());
    }

    /**
     * One exit for every run — deliver or abandon. Ignored for a courier that is not the running
     * job's; on a loss the target cools down for {@link #AFTER_FAILURE}, and the target of a forced
     * run is told the courier got lost.
     */
    static void finished(CourierEntity c, boolean delivered) {
        Job j = job;
        if (j == null || !j.courier().equals(c.getUUID())) return;
        job = null;
        // A delivered run, or a courier outside a server level, ends without a cooldown.
        if (delivered || !(c.level() instanceof ServerLevel level)) return;
        NOT_BEFORE.put(j.target(), level.getGameTime() + AFTER_FAILURE);
        ServerPlayer p = j.forced() && level.getServer() != null
                ? level.getServer().getPlayerList().getPlayer(j.target()) : null;
        if (p != null) p.sendSystemMessage(Component.translatable("event.melmelix.courier.lost")
                .withStyle(ChatFormatting.GRAY));
    }

    // -- persistence ------------------------------------------------------------------------

    static final class Data extends SavedData {
        private static final String NAME = "melmelix_courier";

        boolean started;
        boolean crypt;
        final Set<UUID> received = new LinkedHashSet<>();
        /** Players who have been handed the iron paper. */
        final Set<UUID> receivedIron = new LinkedHashSet<>();

        static Data get(MinecraftServer server) {
            if (server == null || server.overworld() == null) return null;
            return server.overworld().getDataStorage()
                    .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), NAME);
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("started", started);
            tag.putBoolean("crypt", crypt);
            ListTag list = new ListTag();
            for (UUID id : received) list.add(NbtUtils.createUUID(id));
            tag.put("received", list);
            ListTag iron = new ListTag();
            for (UUID id : receivedIron) iron.add(NbtUtils.createUUID(id));
            tag.put("received_iron", iron);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            data.started = tag.getBoolean("started");
            data.crypt = tag.getBoolean("crypt");
            // UUIDs are stored as int arrays. Malformed entries are skipped one by one so the rest
            // still load.
            ListTag list = tag.getList("received", Tag.TAG_INT_ARRAY);
            for (Tag t : list) {
                try {
                    data.received.add(NbtUtils.loadUUID(t));
                } catch (IllegalArgumentException ignored) {
                }
            }
            for (Tag t : tag.getList("received_iron", Tag.TAG_INT_ARRAY)) {
                try {
                    data.receivedIron.add(NbtUtils.loadUUID(t));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return data;
        }
    }
}

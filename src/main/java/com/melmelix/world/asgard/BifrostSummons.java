package com.melmelix.world.asgard;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.event.StoryEvents;
import com.melmelix.flight.Flight;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.quest.FreeRoam;
import com.melmelix.quest.QuestProgress;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModEntities;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormBondData;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.mastery.WeaponMastery;
import com.melmelix.storm.mastery.WeaponUnlock;
import com.melmelix.svartalfheim.ConvergenceHold;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.TeleportLock;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The Bifrost summons: a story event that strikes a Bifrost beam on a
 * qualifying player in the overworld, carries them to the Asgard gate and
 * lets Heimdall greet them with a few lines.
 *
 * <p>The summons rolls periodically once the road to Asgard has been reached
 * and Mjolnir's crater has been claimed, and can also be fired through the
 * {@code bifrost_summons} story event. A normal run happens once per player
 * ({@link ModAttachments#BIFROST_SUMMONED}); a test run does not set that mark.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BifrostSummons {
    /** The story event id. */
    public static final String EVENT = "bifrost_summons";
    /** The artifact registry key marking that the road to Asgard was reached. */
    public static final String REACHED = "asgard_mjolnir_bifrost";

    /** The roll cadence, in ticks. */
    public static final int CHECK_EVERY = 3600;
    /** Roughly one roll in this many finds the player. */
    public static final int CHANCE = 12;
    /** How long after a Mjolnir call an arrival in Asgard still counts as
     *  reaching it, in ticks. */
    private static final int CALL_WINDOW = 200;
    /** How long the beam may take to strike before the summons lapses. */
    private static final int STRIKE_TIMEOUT = 600;
    /** Beat between landing and Heimdall's first line. */
    private static final int GREET_DELAY = 50;
    /** Beat between Heimdall's lines. */
    private static final int LINE_GAP = 80;
    /** How long the first line waits for Heimdall to be found at his post. */
    private static final int GREET_PATIENCE = 240;
    /** Heimdall's lines ({@code message.melmelix.bifrost_summons.1}-n). */
    private static final int LINES = 3;

    /** Players who called Mjolnir, with the tick of the call. */
    private static final Map<UUID, Integer> CALLS = new HashMap<>();

    /** The summons in progress, one per player. */
    private static final Map<UUID, Summons> UNDER_WAY = new HashMap<>();

    /**
     * The state of one player's summons. next stays -1 until arrival; after that it is the tick
     * the next beat comes due.
     */
    private static final class Summons {
        final boolean test;
        /** The beam, kept to ask whether it has struck and to discard it. */
        final BifrostBeamEntity beam;
        /** Tick the summons began. */
        final int started;
        /** Tick Heimdall's next line comes due; -1 until the player arrives. */
        int next = -1;
        /** Lines spoken so far. */
        int line;
        /** Tick after which the first line no longer waits for Heimdall. */
        int giveUp;

        Summons(boolean test, BifrostBeamEntity beam, int started) {
            this.test = test;
            this.beam = beam;
            this.started = started;
        }
    }

    static {
        // The handler is registered when the class loads and again at every server start, so the
        // story event is in place for each server started in this process.
        StoryEvents.register(EVENT, BifrostSummons::trigger);
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private BifrostSummons() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Runs on each server start; registering the same id again relies on StoryEvents accepting
        // a repeat registration.
        StoryEvents.register(EVENT, BifrostSummons::trigger);
    }

    /** Mjolnir was just called: remember it until the road is reached. */
    public static void mjolnirCalled(ServerPlayer player) {
        // Calls are recorded only while the road is still unreached; afterwards they would have no
        // use.
        if (!reached(player.server)) CALLS.put(player.getUUID(), player.server.getTickCount());
    }

    /** Whether the road to Asgard has been reached in this world. */
    public static boolean reached(MinecraftServer server) {
        return ArtifactRegistry.get(server.overworld()).isPlaced(REACHED);
    }

    private static void markReached(MinecraftServer server) {
        if (!reached(server)) {
            ArtifactRegistry.get(server.overworld())
                    .placed(REACHED, BifrostAbility.ASGARD, BlockPos.ZERO);
        }
        // Calls matter only until the road is reached, so every pending call is dropped once it
        // is.
        CALLS.clear();
    }

    /** The player just arrived in Asgard: if it follows a recent Mjolnir
     *  call, the road counts as reached. */
    public static void arrived(ServerPlayer p) {
        Integer at = CALLS.remove(p.getUUID());
        // The arrival counts only within CALL_WINDOW ticks of the call. A call at tick 1000 counts
        // up to an arrival at 1200, but not at 1201. The call is removed either way, so one call
        // is good for one arrival.
        if (at != null && p.server.getTickCount() - at <= CALL_WINDOW) {
            markReached(p.server);
        }
    }

    /** Whether Mjolnir's crater has been claimed in this world. */
    public static boolean mjolnirClaimed(MinecraftServer server) {
        return MjolnirItem.craterClaimed(server);
    }

    /** Whether the player holds, is bound to, or has proven worthy of Mjolnir. */
    public static boolean gotMjolnir(ServerPlayer p) {
        // Registered holder of the Mjolnir artifact.
        var e = ArtifactRegistry.get(p.server.overworld()).all().get("mjolnir");
        // The artifact holder is matched by profile name, not by UUID.
        if (e != null && p.getGameProfile().getName().equals(e.holder)) return true;
        // Bound to Mjolnir.
        if (com.melmelix.storm.StormBondData.get(p.server)
                .get(com.melmelix.storm.Weapon.MJOLNIR.key(p.getUUID())) != null) {
            return true;
        }
        // Earned the "worthy" advancement.
        var worthy = p.server.getAdvancements().get(
                com.melmelix.MelmeLixMod.id("worthy"));
        if (worthy != null && p.getAdvancements()
                .getOrStartProgress(worthy).isDone()) {
            return true;
        }
        // Carries a Mjolnir that is not a plain one.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            // A plain Mjolnir in the inventory does not count.
            if (s.getItem() instanceof MjolnirItem && !MjolnirItem.plain(s)) return true;
        }
        return false;
    }

    private static boolean busy(ServerPlayer p) {
        if (Cutscenes.isHeld(p) || TeleportLock.locked(p)
                || ConvergenceHold.holds(p)) return true;
        for (String id : BossFights.ids()) {
            var f = BossFights.get(id);
            if (f != null && f.isFighter(p)) return true;
        }
        return BossFights.blocksTravel(p, BifrostAbility.ASGARD)
                || com.melmelix.ronan.RonanFight
                        .sealsTravel(p, BifrostAbility.ASGARD);
    }

    private static boolean free(ServerPlayer p) {
        return p.isAlive() && !p.isRemoved() && !p.isSleeping()
                && !UNDER_WAY.containsKey(p.getUUID())
                // Nothing is summoned out of the Soul Realm.
                && !com.melmelix.power.SoulRealm.isSoulRealm(p.level())
                && !busy(p)
                && p.server.getLevel(BifrostAbility.ASGARD) != null;
    }

    /** The player stands on open ground in the overworld, not flying or
     *  riding, with the sky visible above the eyes. */
    private static boolean outdoors(ServerPlayer p) {
        // A fall of up to 1 block still counts as standing. Creative and spectator players are
        // never summoned.
        return !p.isCreative() && !p.isSpectator()
                && p.level().dimension() == Level.OVERWORLD
                && !p.isPassenger() && !p.isVehicle()
                && p.onGround()
                && !(p.fallDistance > 1.0F)
                && !p.isFallFlying()
                && !p.getAbilities().flying
                && !Flight.isFlying(p)
                && p.level().canSeeSky(BlockPos.containing(p.getX(), p.getEyeY(), p.getZ()));
    }

    /** The world-side preconditions: the road to Asgard is reached and
     *  Mjolnir's crater is claimed. */
    private static boolean worldReady(MinecraftServer server) {
        return reached(server) && mjolnirClaimed(server);
    }

    /** The full normal-path test for one player. */
    public static boolean qualifies(ServerPlayer p) {
        // The once-per-player mark is checked first; a player who has it never qualifies on the
        // normal path. Free roam or an open "knowhere" chapter is required as well.
        return !p.getData(ModAttachments.BIFROST_SUMMONED.get())
                && Worthiness.atLeast(p, Gate.BIFROST)
                && !mjolnirBifrost(p)
                && outdoors(p) && free(p)
                && (FreeRoam.on(p.server) || QuestProgress.chapterOpen(p, "knowhere"));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!UNDER_WAY.isEmpty()) run(server);
        // Summons in progress advance every tick, but the roll and the housekeeping below run only
        // every CHECK_EVERY ticks. At 20 ticks a second that is every three minutes. A 1-in-CHANCE
        // roll then finds a qualifying player about every 36 minutes.
        if (server.getTickCount() % CHECK_EVERY != 0) return;

        if (!CALLS.isEmpty()) {
            int now = server.getTickCount();
            // This prunes calls older than the window, so calls whose player never arrived do not
            // pile up.
            CALLS.values().removeIf(at -> now - at > CALL_WINDOW);
        }
        // A player bound to Mjolnir standing in Asgard also counts as the
        // road being reached.
        if (!reached(server)) {
            ServerLevel asgard = server.getLevel(BifrostAbility.ASGARD);
            if (asgard != null) {
                for (ServerPlayer p : asgard.players()) {
                    if (StormBondData.get(server).get(
                            Weapon.MJOLNIR.key(p.getUUID())) != null) {
                        markReached(server);
                        break;
                    }
                }
            }
        }

        // Without both world preconditions no player is rolled for, however they qualify
        // themselves.
        if (!worldReady(server)) return;
        // The loop walks a copy, so changes to the live player list cannot disturb it.
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (qualifies(p) && p.getRandom().nextInt(CHANCE) == 0) {
                begin(p, false);
            }
        }
    }

    /** Story event entry point. {@code target} may be null to take the
     *  qualifying overworld player nearest to spawn. */
    private static void trigger(MinecraftServer server, ServerPlayer target, boolean test) {
        // Clears the event's done mark first, so the event can be fired again.
        StoryEvents.clearDone(server, EVENT);

        ServerPlayer who = target;
        if (who == null) {
            Vec3 spawn = Vec3.atCenterOf(server.overworld().getSharedSpawnPos());
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.level().dimension() == Level.OVERWORLD
                        && (test ? qualifiesForTest(p) : qualifies(p))) {
                    // Squared distance is enough for picking the nearest player and avoids a
                    // square root.
                    double d = p.position().distanceToSqr(spawn);
                    if (d < best) { best = d; who = p; }
                }
            }
            if (who == null) {
                LOGGER.info("Bifrost Summons: no player qualifies right now");
                return;
            }
        }
        // A named target skips qualifies() and qualifiesForTest(), including the outdoor check,
        // but must still be free. A player already under way is refused here.
        if (!free(who)) {
            who.displayClientMessage(
                    Component.translatable("message.melmelix.bifrost_summons.cannot")
                            .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Normal rolls never reach begin() while riding, because outdoors() excludes passengers. A
        // triggered target is dismounted here instead.
        who.stopRiding();
        begin(who, test);
    }

    /** A test run keeps the normal preconditions except the once-per-player
     *  mark and the chapter requirement. */
    private static boolean qualifiesForTest(ServerPlayer p) {
        return Worthiness.atLeast(p, Gate.BIFROST)
                && !mjolnirBifrost(p)
                && outdoors(p) && free(p);
    }

    /** A player with Mjolnir and the Bifrost mastery unlock needs no summons. */
    private static boolean mjolnirBifrost(ServerPlayer p) {
        return gotMjolnir(p) && WeaponMastery.unlocked(p, WeaponUnlock.M_BIFROST);
    }

    private static void begin(ServerPlayer p, boolean test) {
        ServerLevel level = p.serverLevel();
        BifrostBeamEntity beam = new BifrostBeamEntity(ModEntities.BIFROST_BEAM.get(), level);
        beam.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0.0F);
        // The beam comes down from the sky and targets the Asgard gate.
        Vec3 gate = BifrostAbility.asgardGate();
        beam.setup(BifrostBeamEntity.skyOrigin(p.getYRot()), false, p.getUUID(),
                BifrostAbility.ASGARD,
                gate.x, gate.y, gate.z);
        // The beam only strikes; the delivery is done here once it has struck.
        beam.strikeOnly();
        // If the beam cannot be spawned, nothing is recorded and no sound or message is played.
        if (!level.addFreshEntity(beam)) return;

        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 0.6F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.WEATHER, 0.8F, 0.8F);
        p.displayClientMessage(Component.translatable(
                "message.melmelix.bifrost_summons.strike")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
        // The summons is stored last, so an entry always has a spawned beam. This put is what
        // makes free() refuse the player until the summons ends.
        UNDER_WAY.put(p.getUUID(),
                new Summons(test, beam, p.server.getTickCount()));
    }

    private static void run(MinecraftServer server) {
        int now = server.getTickCount();
        var it = UNDER_WAY.entrySet().iterator();
        List<Runnable> later = new ArrayList<>();
        while (it.hasNext()) {
            var entry = it.next();
            Summons s = entry.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is offline or dead ends the summons here. The beam is left as it is.
            if (p == null || !p.isAlive()) { it.remove(); continue; }

            if (s.next < 0) {
                // The beam has not struck yet: wait, up to the timeout.
                if (!s.beam.hasStruck() && !s.beam.isRemoved()) {
                    // A beam that has neither struck nor been removed gets STRIKE_TIMEOUT ticks.
                    // For example, a summons started at tick 1000 is still waiting at 1600 and is
                    // dropped at 1601, with its beam discarded.
                    if (now - s.started > STRIKE_TIMEOUT) { s.beam.discard(); it.remove(); }
                    continue;
                }
                // Struck: carry the player only if still in the beam's level
                // and not otherwise occupied.
                if (p.level() != s.beam.level() || busy(p)) { it.remove(); continue; }
                // Arrival is deferred to after the loop, because arrive() teleports the player and
                // can remove this map's entry directly.
                later.add(() -> arrive(p, s));
                continue;
            }
            // A due beat that returns false ends the summons. This happens after the last line, or
            // once the player has left Asgard.
            if (now >= s.next && !greet(p, s, now)) it.remove();
        }
        // Arrivals run after the walk: deliver() teleports the player, which
        // must not happen while the map is being iterated.
        for (Runnable r : later) r.run();
    }

    /** Delivers the player to the Asgard gate and schedules Heimdall's lines.
     *  A normal run marks the player as summoned; a test run does not. */
    private static void arrive(ServerPlayer p, Summons s) {
        Vec3 gate = BifrostAbility.asgardGate();
        p.stopRiding();
        RealmGuard.authorized(() ->
                BifrostBeamEntity.deliver(p, BifrostAbility.ASGARD, gate.x, gate.y, gate.z));
        // The delivery may fail; only finish the summons if the player is in Asgard.
        if (!SpaceSites.inAsgard(p)) {
            UNDER_WAY.remove(p.getUUID());
            return;
        }
        // Only a normal run sets the mark that qualifies() checks, so test runs can repeat.
        if (!s.test) p.setData(ModAttachments.BIFROST_SUMMONED.get(), true);
        int now = p.server.getTickCount();
        s.next = now + GREET_DELAY;
        // With now at 5000, the first line is due at 5050, and it waits for Heimdall until 5290 at
        // the latest.
        s.giveUp = now + GREET_DELAY + GREET_PATIENCE;
    }

    /** One Heimdall beat. False ends the summons. */
    private static boolean greet(ServerPlayer p, Summons s, int now) {
        // All LINES lines spoken ends the summons.
        if (s.line >= LINES) return false;
        // Leaving Asgard between lines ends the summons.
        if (!SpaceSites.inAsgard(p)) return false;

        Component line = Component.translatable(
                "message.melmelix.bifrost_summons." + (s.line + 1))
                .withStyle(ChatFormatting.GOLD);
        NpcEntity heimdall = heimdall(p.serverLevel());
        if (heimdall != null) {
            // His head turns to the player as he speaks.
            heimdall.getLookControl().setLookAt(p, 30.0F, 30.0F);
        } else if (now < s.giveUp && s.line == 0) {
            // Only the first line waits for Heimdall, and only until giveUp.
            s.next = now + 20;
            return true;
        }

        p.displayClientMessage(line, true);
        // The last line also goes to chat, so it stays after the action-bar text fades.
        if (s.line == LINES - 1) p.sendSystemMessage(line);

        s.line++;
        s.next = now + LINE_GAP;
        return true;
    }

    /** A living Heimdall near the gate's home position, if that spot is loaded. */
    private static NpcEntity heimdall(ServerLevel level) {
        // The search covers 24 blocks each way around the home position, and only when that block
        // is loaded, so no chunk is loaded just to look.
        Vec3 home = GateEntity.home();
        if (!level.isLoaded(BlockPos.containing(home))) return null;
        List<NpcEntity> found = level.getEntitiesOfClass(NpcEntity.class,
                new AABB(BlockPos.containing(home)).inflate(24),
                n -> n.isAlive() && n.role() == NpcRole.HEIMDALL);
        // If several living Heimdalls are found, the first returned is used.
        return found.isEmpty() ? null : found.get(0);
    }

    /** A player who logs out loses the call and the summons; a beam that has
     *  not yet delivered is discarded. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        CALLS.remove(id);
        Summons s = UNDER_WAY.remove(id);
        // Only a beam that has not yet delivered is discarded. After arrival the beam is no longer
        // this summons' concern.
        if (s != null && s.next < 0 && !s.beam.isRemoved()) s.beam.discard();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are cleared when the server stops, so nothing carries into the next server
        // started in the same process.
        CALLS.clear();
        UNDER_WAY.clear();
    }
}

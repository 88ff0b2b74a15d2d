package com.melmelix.initiative;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.courier.CourierEvent;
import com.melmelix.flashback.Sessions;
import com.melmelix.flight.Flight;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.raid.RaidQuest;
import com.melmelix.kolkata.GammaTrail;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// The `the_initiative_call` controller. The flow:
///
///  1. While fewer than two steps are done, the chapter clock counts down;
///     at zero the Recruiter is sent to the player.
///  2. Below three steps, and not yet aboard, a pickup ride is started.
///  3. On the first arrival at the helicarrier the pilot greets the player.
@EventBusSubscriber(modid = "melmelix")
public final class Initiative {

    private Initiative() {
    }

    /**
     * One Minecraft day in ticks; the value a freshly armed chapter clock starts from.
     */
    public static final double DAY = 24000.0;

    /// Earliest server tick at which each player may next be visited.
    private static final Map<UUID, Integer> NOT_BEFORE = new ConcurrentHashMap<>();

    /// Hub greetings due: scheduled from the dimension change and spoken
    /// fifty ticks later from `look`.
    private static final Map<UUID, Integer> GREET_AT = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Counts each running player clock down at the level's raid rate.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getServer() == null) return;
        // Clocks pause while the level's tick rate is frozen or stepping, so they never run down
        // when the world isn't running.
        if (level.players().isEmpty() || !level.tickRateManager().runsNormally()) return;
        var server = level.getServer();
        // The rate is fetched lazily, at most once per level tick, and only when some player's
        // clock is still running.
        double rate = -1;
        for (ServerPlayer p : level.players()) {
            double clock = ChapterProgress.clock(server, p.getUUID());
            // Negative means withheld and zero means expired; the loop never touches either.
            if (clock <= 0) continue;
            if (rate < 0) rate = RaidQuest.rate(level);
            // Clamped so the clock lands exactly on zero, the value look treats as due.
            ChapterProgress.setClock(server, p.getUUID(), Math.max(0, clock - rate));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once a second, on tick 11 of every 20. Exceptions are caught so one player's
        // failure can't break the tick event for everyone.
        if (event.getEntity() instanceof ServerPlayer p
                && p.tickCount % 20 == 11 && !p.isSpectator()) {
            try {
                look(p);
            } catch (RuntimeException e) {
                LogUtils.getLogger().error("Initiative tick failed", e);
            }
        }
    }

    private static void look(ServerPlayer p) {
        MinecraftServer server = p.server;
        if (StoryMode.off(server)) return;
        // Any later progress bit implies bit 32.
        if (!ChapterProgress.has(p, 32L)
                && (ChapterProgress.flags(p) & 0x7fff_ffffc0L) != 0) {
            ChapterProgress.mark(p, 32L);
        }
        int steps = ChapterProgress.stepsSet(p, "the_initiative_call");
        int now = server.getTickCount();

        // Scheduled greetings.
        Integer greet = GREET_AT.get(p.getUUID());
        // Removed before greet runs, so a greeting that throws is not retried every second.
        if (greet != null && now >= greet) {
            GREET_AT.remove(p.getUUID());
            greet(p);
        }

        if (steps < 2) { // riding the clock
            double clock = ChapterProgress.clock(server, p.getUUID());
            if (clock < 0) { // withheld
                // A withheld clock is armed with a full day only once the lab flag is set; until
                // then the Recruiter never comes.
                if (LabProgress.has(p, 524288) || StoryMode.off(server)) {
                    ChapterProgress.setClock(server, p.getUUID(), DAY);
                }
                return;
            }
            if (clock > 0) return; // timer still running
            if (Recruiter.out(p)) return;
            // No entry counts as tick 0, meaning no wait.
            if (now < NOT_BEFORE.getOrDefault(p.getUUID(), 0)) return;
            if (!visitable(p)) return; // not now, another time
            // A successful send sets no wait; Recruiter.out blocks further visits while the
            // Recruiter is around. A failed send retries after 200 ticks, ten seconds.
            if (!Recruiter.send(p, false)) {
                // No clear spot this instant: try again soon.
                NOT_BEFORE.put(p.getUUID(), now + 200);
            }
            return;
        }
        if (steps < 3) { // riding the pickup
            // Once aboard, no ride is ever offered, even below step three.
            if (InitiativeData.arrived(server, p.getUUID())) return; // already aboard
            if (Pickup.active(p) || Recruiter.out(p)) return;
            if (now < NOT_BEFORE.getOrDefault(p.getUUID(), 0)) return;
            if (!visitable(p)) return;
            if (Pickup.start(p)) {
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.initiative.ride_inbound")
                        .withStyle(ChatFormatting.AQUA), true);
            }
            // The wait is set whether or not the ride started, so a failing start is retried at
            // most once a minute.
            pickupTried(p);
        }
    }

    /// A settled moment to be visited: on the surface in the overworld, on the
    /// ground, not flying, riding or held in a cutscene.
    static boolean visitable(ServerPlayer p) {
        // Every condition must hold at the same moment; the checks are cheap field reads, except
        // the surface test at the end.
        return p.level().dimension() == Level.OVERWORLD
                && p.isAlive()
                && !p.isSleeping()
                && !p.isFallFlying()
                && !p.getAbilities().flying
                && p.onGround()
                && !p.isInLava()
                && !p.isPassenger()
                && !Cutscenes.isHeld(p)
                && !Flight.isFlying(p)
                && CourierEvent.onSurface(p, p.serverLevel());
    }

    /// A ride was just started (or tried): retry no sooner than 1200 ticks.
    static void pickupTried(ServerPlayer p) {
        NOT_BEFORE.put(p.getUUID(), p.server.getTickCount() + 1200);
    }

    /// Waits the given number of ticks before the next visit.
    static void retryLater(ServerPlayer p, int ticks) {
        NOT_BEFORE.put(p.getUUID(), p.server.getTickCount() + ticks);
    }

    /// Drops any pending wait so the next look may act at once.
    static void clearWait(ServerPlayer p) {
        NOT_BEFORE.remove(p.getUUID());
    }

    /// Called after an admin moved a quest's progress; brings the clock, the
    /// Recruiter and the pickup ride in line with the new state.
    public static void adminMoved(ServerPlayer p, String quest, int done) {
        // Also forwards the move to GammaTrail, so every admin move reaches it, whichever quest it
        // concerns.
        if (p == null || p.server == null) return;
        MinecraftServer server = p.server;
        UUID id = p.getUUID();
        GammaTrail.adminMoved(p, quest, done);
        if ("village_under_fire".equals(quest)) {
            boolean won = LabProgress.has(p, 524288);
            int ch2 = ChapterProgress.stepsSet(p, "the_initiative_call");
            // Only a withheld clock is armed, so a clock already running keeps its remaining time.
            if (won && ch2 == 0 && ChapterProgress.clock(server, id) < 0) {
                // Won while the chapter still waits: arm the clock.
                ChapterProgress.setClock(server, id, DAY);
                clearWait(p);
            } else if (!won && ch2 == 0) {
                // Rolled back: withhold the clock and call the Recruiter back.
                ChapterProgress.setClock(server, id, -1);
                Recruiter.recall(p);
            }
            return;
        }
        if (!"the_initiative_call".equals(quest)) return;

        clearWait(p);
        // done 0 or less is a full reset: no Recruiter, no ride, and the clock restarts from a
        // full day or is withheld.
        if (done <= 0) { // reset
            Recruiter.recall(p);
            Pickup.cancel(p);
            // Armed only when the lab flag is set or story mode is off; withheld otherwise.
            boolean honest = LabProgress.has(p, 524288) || StoryMode.off(server);
            ChapterProgress.setClock(server, id, honest ? DAY : -1);
        } else if (done == 1) {
            Pickup.cancel(p);
            // Zero makes the Recruiter due on the next look if the player is visitable.
            ChapterProgress.setClock(server, id, 0);
        } else if (done == 2) {
            Recruiter.recall(p);
            ChapterProgress.setClock(server, id, 0); // ride will spawn
            // Cleared so the next hub crossing counts as the first and the greeting plays again.
            InitiativeData.setArrived(server, id, false);
        } else {
            Recruiter.recall(p);
            Pickup.cancel(p);
            ChapterProgress.setClock(server, id, 0);
        }
    }

    /// Remembers where a player left the overworld for the helicarrier on
    /// their own, outside a pickup, ride or session.
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (p.level().dimension() != Level.OVERWORLD || !Helicarrier.isLevel(event.getDimension())) return;
        // Trips made by pickup, while riding or in a session keep the earlier pickup spot.
        if (Pickup.active(p) || p.isPassenger() || Sessions.of(p) != null) return;
        InitiativeData.setPickup(p.server, p.getUUID(), p.position(), p.getYRot());
    }

    /// The hub crossing: marks the player as arrived and, on the first
    /// arrival before step three, schedules the greeting spoken from `look`.
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!Helicarrier.isLevel(event.getTo())) return;
        // Read before setArrived below; in the other order it would always be false.
        boolean first = !InitiativeData.arrived(p.server, p.getUUID());
        InitiativeData.setArrived(p.server, p.getUUID(), true);
        if (first && ChapterProgress.stepsSet(p, "the_initiative_call") < 3) {
            // The greeting is 50 ticks, 2.5 seconds, after the crossing. Look checks only once a
            // second, so it can come up to a second later.
            GREET_AT.put(p.getUUID(), p.server.getTickCount() + 50);
        }
    }

    /// The hub's first words to this player: the bridge hint, then the pilot's welcome.
    private static void greet(ServerPlayer p) {
        // Skipped if the player left the hub before the greeting came due.
        if (!Helicarrier.isLevel(p.level())) return; // left before the words arrived
        p.displayClientMessage(Component.translatable("message.melmelix.initiative.to_bridge")
                .withStyle(ChatFormatting.AQUA), true);
        // Without a pilot within 14 blocks, only the bridge hint is shown.
        CastEntity pilot = HubCrew.nearest(p.serverLevel(), p.position(), CastRole.PILOT, 14);
        if (pilot == null) return;
        CastTalk.play(p, pilot, List.of(
                CastTalk.Line.key("cast.melmelix.pilot.welcome.1"),
                CastTalk.Line.key("cast.melmelix.pilot.welcome.2")), null);
    }

    /// Shows the title and its `.sub` subtitle with packets.
    static void fanfare(ServerPlayer p, String titleKey) {
        // Fade in 10 ticks, hold 80, fade out 25: about 5.75 seconds in all.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(
                10, 80, 25));
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable(titleKey).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable(titleKey + ".sub").withStyle(ChatFormatting.YELLOW)));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A pending greeting is dropped on logout; the visit wait in NOT_BEFORE is kept.
        GREET_AT.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer p) Recruiter.recall(p);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Both maps hold server tick counts, which restart with a new server, so stale entries
        // would block visits or greet at the wrong time.
        NOT_BEFORE.clear();
        GREET_AT.clear();
    }
}

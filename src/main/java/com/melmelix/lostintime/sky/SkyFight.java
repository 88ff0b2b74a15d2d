package com.melmelix.lostintime.sky;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.Phases;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.SetBox;
import com.melmelix.lostintime.Pacing;
import com.melmelix.lostintime.StoryHold;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Shared helpers and event hooks for the sky arc of the flashback: per-session run state,
 * player holds, dialogue and pacing, the registration of the arc's phases, and an admin
 * test for the sky chase.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SkyFight {
    private SkyFight() {}

    /** Per-session scenario state; entities are remembered by id. */
    static final class Run {
        SessionStep step;
        /** The current scene tick; -1 before the first. */
        int t = -1;
        int real;
        boolean started, done;
        /** Throttle for repeated action-bar hints. */
        int hint;
        final java.util.Map<String, java.util.UUID> ids = new java.util.HashMap<>();
        /** Player foot positions to hold in place during camera scenes. */
        final java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> pins = new java.util.HashMap<>();
        final java.util.List<Object> extra = new java.util.ArrayList<>();
        Infiltration.Garrison garrison;
        Infiltration.Cells cells;
        ChaseRun chase;
        BomberFight.Fight fight;
        BomberBoarding.State board;
        /** The current step's sub-stage. */
        int stage;
    }

    /**
     * Keyed weakly so a run goes away once its session is no longer referenced elsewhere; server
     * stop clears it as well.
     */
    private static final java.util.Map<StorySession, Run> RUNS = new java.util.WeakHashMap<>();

    static Run run(StorySession s) {
        return RUNS.computeIfAbsent(s, k -> new Run());
    }

    /** The run, reset for a step entered fresh. */
    static Run fresh(StorySession s) {
        Run r = run(s);
        // Reset only when the session has moved to another step, so calling this on every tick
        // keeps the run's progress within one step. Ids and phase state survive the reset; only
        // timing, flags and pins start over.
        if (r.step != s.step()) {
            r.step = s.step();
            r.t = -1;
            r.real = 0;
            r.started = r.done = false;
            r.hint = 0;
            r.stage = 0;
            r.pins.clear();
        }
        return r;
    }

    /** A scenario entity by key, if the session remembers one and the level still has it. */
    static net.minecraft.world.entity.Entity get(StorySession s, String key) {
        java.util.UUID id = run(s).ids.get(key);
        net.minecraft.server.level.ServerLevel level = s.level();
        // Null when the key was never stored, the session has no level, or the entity has since
        // been removed from the level.
        return id == null || level == null ? null : level.getEntity(id);
    }

    static <T extends net.minecraft.world.entity.Entity> T put(StorySession s, String key, T e) {
        // The id goes into the run and the entity is also handed to the session, so both lookup
        // and session tracking see it.
        run(s).ids.put(key, e.getUUID());
        s.track(e);
        return e;
    }

    /* ----- presence, placement ----- */

    /** Whether the player stands inside the session-local box. */
    static boolean in(StorySession s, net.minecraft.server.level.ServerPlayer p, SetBox box) {
        return box.contains(s.local(p.position()));
    }

    /** The first present player inside the box, if any. */
    static net.minecraft.server.level.ServerPlayer anyIn(StorySession s, SetBox box) {
        for (net.minecraft.server.level.ServerPlayer p : s.present()) {
            if (in(s, p, box)) return p;
        }
        return null;
    }

    /** The average position of the present players, or the fallback when none are present. */
    static net.minecraft.world.phys.Vec3 centroid(StorySession s, net.minecraft.world.phys.Vec3 fb) {
        java.util.List<net.minecraft.server.level.ServerPlayer> all = s.present();
        // Guards the division below against an empty list. For example, players at x 0 and 10 give
        // x 5.
        if (all.isEmpty()) return fb;
        double x = 0, y = 0, z = 0;
        for (net.minecraft.server.level.ServerPlayer p : all) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        return new net.minecraft.world.phys.Vec3(x / all.size(), y / all.size(), z / all.size());
    }

    /** Whether entities tick at this position, so spawns there can wait until they do. */
    static boolean ready(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        return level != null && level.isPositionEntityTicking(
                net.minecraft.core.BlockPos.containing(at));
    }

    /** Scan from {@code up} blocks above down to {@code down} blocks below for a spot with two
     *  clear blocks over a solid one. Null when none is found or the scan reaches unloaded space. */
    static net.minecraft.world.phys.Vec3 ground(net.minecraft.server.level.ServerLevel level,
                                                net.minecraft.world.phys.Vec3 at, int up, int down) {
        net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(at);
        // Scans top-down, so the highest standing spot within the range wins. With up 3 and down
        // 5, nine heights are tried, from base+3 to base-5.
        for (int dy = up; dy >= -down; dy--) {
            net.minecraft.core.BlockPos feet = base.above(dy);
            // Unloaded space is reported as unknown, so the caller can scan again later.
            if (!level.isLoaded(feet)) return null;
            if (clear(level, feet) && clear(level, feet.above())
                    && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                // Keeps the caller's x and z exactly and takes only the found block height as y.
                return new net.minecraft.world.phys.Vec3(at.x, feet.getY(), at.z);
            }
        }
        return null;
    }

    static boolean clear(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getFluidState(p).isEmpty();
    }

    static float yawTo(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        // The constant converts radians to degrees. The 90 is subtracted because Minecraft yaw 0
        // faces +z rather than +x.
        return (float) (net.minecraft.util.Mth.atan2(to.z - from.z, to.x - from.x) * 57.2957763671875) - 90f;
    }

    static float pitchTo(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        // Negated because Minecraft pitch is positive when looking down.
        return (float) -(net.minecraft.util.Mth.atan2(to.y - from.y, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
    }

    /** Freeze the present players for a camera scene: hold their input, pin their feet where
     *  they first stood and, given a look point, turn them toward it when first pinned. */
    static void holdAll(StorySession s, Run r, net.minecraft.world.phys.Vec3 look) {
        net.minecraft.server.level.ServerLevel level = s.level();
        for (net.minecraft.server.level.ServerPlayer p : s.present()) {
            // The hold is renewed on every call, so the caller must keep calling each tick to
            // sustain it.
            Cutscenes.hold(p, 10);
            net.minecraft.world.phys.Vec3 pin = r.pins.get(p.getUUID());
            if (pin == null) {
                pin = p.position();
                r.pins.put(p.getUUID(), pin);
                if (look != null) {
                    net.minecraft.world.phys.Vec3 eye = pin.add(0, p.getEyeHeight(), 0);
                    p.teleportTo(level, pin.x, pin.y, pin.z, java.util.Set.of(),
                            yawTo(eye, look), net.minecraft.util.Mth.clamp(pitchTo(eye, look), -40f, 40f));
                }
            } else if (p.position().distanceToSqr(pin) > 0.09) {
                p.teleportTo(pin.x, pin.y, pin.z);
            }
            // Clears leftover velocity so a held player does not slide or fall between ticks.
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
    }

    static void releaseAll(StorySession s, Run r) {
        for (net.minecraft.server.level.ServerPlayer p : s.present()) Cutscenes.release(p);
        // Pins are cleared so the next hold records fresh positions and turns the players again.
        r.pins.clear();
    }

    /** An entity line through the floating dialogue, plus the StoryHold pad. */
    static <T extends net.minecraft.world.entity.Entity & com.melmelix.npc.Talker> void say(
            StorySession s, T who, String key, int ticks) {
        // A missing speaker skips the line entirely, including the hold pad.
        if (who == null) return;
        for (net.minecraft.server.level.ServerPlayer p : s.present()) {
            com.melmelix.npc.Dialogue.say(p, who,
                    net.minecraft.network.chat.Component.translatable(key), ticks);
            StoryHold.line(p, ticks);
        }
    }

    /** A caption-box line under a name tag, for a speaker with no entity. Holds like any line. */
    static void voice(StorySession s, String nameKey, String key, int ticks) {
        net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.translatable(nameKey);
        for (net.minecraft.server.level.ServerPlayer p : s.present()) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                    new com.melmelix.network.DialoguePayload(p.getId(), name,
                            net.minecraft.network.chat.Component.translatable(key), java.util.List.of(), ticks));
            StoryHold.line(p, ticks);
        }
    }

    /** A floating line without the StoryHold pad. */
    static <T extends net.minecraft.world.entity.Entity & com.melmelix.npc.Talker> void chatter(
            StorySession s, T who, String key, int ticks) {
        if (who == null) return;
        for (net.minecraft.server.level.ServerPlayer p : s.present()) {
            com.melmelix.npc.Dialogue.say(p, who,
                    net.minecraft.network.chat.Component.translatable(key), ticks);
        }
    }

    /** Advance the real tick count; true when the timeline maps it to a scene tick, which is
     *  then stored in the run. */
    static boolean pace(Run r, Pacing.Timeline tl) {
        // Real ticks always advance, even on ticks the timeline does not map, so r.t can lag
        // behind or skip.
        r.real++;
        int tick = tl.scene(r.real);
        if (tick < 0) return false;
        r.t = tick;
        return true;
    }

    /** The on-camera dwell for a line: read-time floor and timeline pad, with the final line
     *  held to the read floor alone. */
    static int show(Pacing.Timeline tl, int sceneTick, String key, int given) {
        int read = Pacing.readTicks(key);
        // The final line ignores both the given dwell and the timeline pad.
        if (tl.isLast(sceneTick)) return read;
        return Math.max(Math.max(given, tl.showAt(sceneTick)), read);
    }

    /** A speech timeline; see {@link Pacing}. */
    static Pacing.Timeline timeline(int end, int[] at, String[] keys) {
        return new Pacing.Timeline(end, at, keys);
    }

    static boolean inFor(StorySession s, net.minecraft.server.level.ServerPlayer p, SetBox box,
                         net.minecraft.world.entity.Entity speaker) {
        return Pacing.ready(s, p, box, speaker);
    }

    /* ----- stage bookkeeping ----- */

    static void tell(StorySession s, String key, Object... args) {
        for (net.minecraft.server.level.ServerPlayer p : s.present()) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(key, args), true);
        }
    }

    /** Throttled tell for messages sent on every tick: shown again only after the throttle
     *  has counted down. */
    static void hint(StorySession s, Run r, String key, Object... args) {
        // The counter is decremented on each suppressed call; once it reaches 0 the message is
        // sent and it resets to 80, so at most one message goes out per 81 calls.
        if (r.hint-- > 0) return;
        r.hint = 80;
        tell(s, key, args);
    }

    /** A session-local point in world coordinates. */
    static net.minecraft.world.phys.Vec3 at(StorySession s, net.minecraft.world.phys.Vec3 local) {
        return s.at(local.x, local.y, local.z);
    }

    /** The same, for a point local to the given area. */
    static net.minecraft.world.phys.Vec3 at(StorySession s, com.melmelix.flashback.FlashbackLayout.Area area,
                                            net.minecraft.world.phys.Vec3 local) {
        return s.at(area, local.x, local.y, local.z);
    }

    /** Set the session's respawn at a session-local point. */
    static void setRespawn(StorySession s, net.minecraft.world.phys.Vec3 local, float yaw) {
        s.setRespawn(local.x, local.y, local.z, yaw);
    }

    /* ----- lifecycle ----- */

    /** Registers the arc's phases before the server starts. */
    @SubscribeEvent
    public static void onAboutToStart(net.neoforged.neoforge.event.server.ServerAboutToStartEvent event) {
        Infiltration.register();
        SkyChase.register();
        BomberFight.register();
        CrashScene.register();
        TrainAmbush.register();
        WakeUp.register();
    }

    /** Registers the phase for a script step. */
    static void phase(SessionStep step, Phase phase) {
        Phases.register(step, phase);
    }

    /** Keeps the rider of a locked jet seated when the dismount comes from vanilla's sneak
     *  handling while the rider holds sneak. */
    @SubscribeEvent
    public static void onMount(net.neoforged.neoforge.event.entity.EntityMountEvent event) {
        // Acts only on the server and only when a player is dismounting a jet.
        if (!event.isDismounting() || !(event.getEntityBeingMounted() instanceof ChaseJetEntity jet)
                || !(event.getEntityMounting() instanceof net.minecraft.server.level.ServerPlayer p)
                || jet.level().isClientSide) return;
        if (jet.locked && !jet.isRemoved() && p.isAlive() && p.isShiftKeyDown()
                && vanillaSneakOff()) event.setCanceled(true);
    }

    private static final StackWalker WALKER = StackWalker.getInstance();

    /** Whether {@code rideTick} is among the top 24 frames of the current call stack. */
    private static boolean vanillaSneakOff() {
        // Cancels only dismounts that come from a frame named rideTick, so dismounts arranged by
        // the scenario itself still go through.
        return WALKER.walk(stream -> stream
                .limit(24L)
                .anyMatch(frame -> frame.getMethodName().equals("rideTick")));
    }

    /** Door clicks during the cells step go to {@link Infiltration}, which may consume them. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onRightClickBlock(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)
                || !com.melmelix.flashback.Flashback.isLevel(p.level())) return;
        com.melmelix.flashback.StorySession s = com.melmelix.flashback.Sessions.of(p);
        // A door click is cancelled only when it was both during CELLS and consumed by clickDoor.
        if (s != null && s.step() == com.melmelix.flashback.SessionStep.CELLS
                && Infiltration.clickDoor(s, p, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Scales turret damage to players by the turret's offense against that victim, unless blocked. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()
                || !(event.getSource().getEntity() instanceof BomberTurretEntity turret)) return;
        // Only player victims are scaled. A blocked hit keeps its original amount.
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player victim
                && !victim.isDamageSourceBlocked(event.getSource())) {
            event.setAmount(com.melmelix.power.HealthGuard.sane(event.getAmount() * turret.offenseFor(victim)));
        }
    }

    /* ----- admin: sky chase test ----- */

    /** Running admin chase tests by player, and where each player was before the test. */
    private static final java.util.Map<java.util.UUID, ChaseRun> TESTS = new java.util.HashMap<>();
    /**
     * Each array holds the dimension key, the position, and the yaw, in that order, as read back
     * in endTest.
     */
    private static final java.util.Map<java.util.UUID, Object[]> TEST_FROM = new java.util.HashMap<>();
    /** The layout slot the test chase is placed in. */
    static final int TEST_SLOT = 15;

    @SubscribeEvent
    public static void onCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        event.getDispatcher().register(com.melmelix.quest.QuestAdmin.under(
                com.mojang.brigadier.builder.LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal(
                        "lostintime")
                .requires(src -> src.hasPermission(2))
                .then(net.minecraft.commands.Commands.literal("chase")
                        .then(net.minecraft.commands.Commands.literal("test")
                                .executes(ctx -> chaseTest(ctx.getSource().getPlayerOrException()) ? 1 : 0)))));
    }

    private static boolean chaseTest(net.minecraft.server.level.ServerPlayer p) {
        // A player already inside a story session cannot start a test, and neither can one who
        // already has a test running.
        if (com.melmelix.flashback.Sessions.of(p) != null) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "commands.melmelix.sky.in_session"), false);
            return false;
        }
        if (TESTS.containsKey(p.getUUID())) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "commands.melmelix.sky.running"), false);
            return false;
        }
        net.minecraft.server.level.ServerLevel fb = p.server.getLevel(com.melmelix.flashback.Flashback.KEY);
        if (fb == null) return false;
        net.minecraft.world.phys.Vec3 at = com.melmelix.flashback.FlashbackLayout.world(
                com.melmelix.flashback.FlashbackLayout.Area.SKY, TEST_SLOT,
                com.melmelix.flashback.sets.hydra.HydraSpots.SKY_ANCHOR.x,
                com.melmelix.flashback.sets.hydra.HydraSpots.SKY_ANCHOR.y,
                com.melmelix.flashback.sets.hydra.HydraSpots.SKY_ANCHOR.z);
        // The origin is stored before the teleport, because the level check below is the only way
        // to tell whether the guarded teleport happened.
        TEST_FROM.put(p.getUUID(), new Object[]{p.level().dimension(), p.position(), p.getYRot()});
        com.melmelix.world.RealmGuard.authorized(
                () -> p.teleportTo(fb, at.x, at.y, at.z, java.util.Set.of(), 180f, 5f));
        if (p.level() != fb) { // the teleport did not happen
            TEST_FROM.remove(p.getUUID());
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "commands.melmelix.sky.blocked"), false);
            return false;
        }
        java.util.UUID id = p.getUUID();
        ChaseRun run = new ChaseRun(fb, at, java.util.List.of(id), true,
                () -> endTest(p.server, id),
                e -> {});
        TESTS.put(id, run);
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "commands.melmelix.sky.started"), false);
        return true;
    }

    private static void endTest(net.minecraft.server.MinecraftServer server, java.util.UUID id) {
        // Both maps are emptied before the player lookup, so an offline player leaves no entry
        // behind.
        ChaseRun run = TESTS.remove(id);
        if (run != null) run.end();
        Object[] from = TEST_FROM.remove(id);
        net.minecraft.server.level.ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null || from == null) return;
        @SuppressWarnings("unchecked")
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim =
                (net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>) from[0];
        net.minecraft.server.level.ServerLevel back = server.getLevel(dim);
        net.minecraft.world.phys.Vec3 pos = (net.minecraft.world.phys.Vec3) from[1];
        if (back != null) {
            com.melmelix.world.RealmGuard.authorized(
                    () -> p.teleportTo(back, pos.x, pos.y, pos.z, java.util.Set.of(), (float) from[2], 0f));
        }
        p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "commands.melmelix.sky.done"), false);
    }

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        if (TESTS.isEmpty()) return;
        for (java.util.Map.Entry<java.util.UUID, ChaseRun> e
                : new java.util.ArrayList<>(TESTS.entrySet())) {
            net.minecraft.server.level.ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            // A test whose player left or changed level is dropped without a return teleport.
            if (p == null || p.level() != e.getValue().level) {
                TESTS.remove(e.getKey());
                TEST_FROM.remove(e.getKey());
                e.getValue().end();
                continue;
            }
            e.getValue().tick();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // No return teleports happen here; all tests and runs are dropped.
        TESTS.clear();
        TEST_FROM.clear();
        RUNS.clear();
    }
}

package com.melmelix.svartalfheim;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.quest.Milestones;
import com.melmelix.world.realm.Realm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Convergence — a rift from the Overworld into the Chambers, reached
 * by no portal.
 *
 * It is called by a player who is ready for it while standing on solid
 * ground: the sky turns for everyone, and shortly after a rift opens at a
 * site found near the caller. Ready players who step into the rift are
 * carried to the Chambers' landing. The rift stays open for a while after
 * the first passing, or closes if no one enters in time, and the
 * Convergence then rests before it may be called again.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Convergence {

    /** Ticks after the call before the rift may open. */
    static final int RIFT_AFTER = 60;
    /** Ticks the open rift waits for a first passing. */
    static final int WAIT = 1_200;
    /** How long the mouth stands open once it has first been entered. */
    static final int HOLD = 160;
    /** Quiet ticks after a Convergence ends. */
    static final int COOLDOWN = 1_200;
    /** Ticks spent looking for a site before giving up. */
    static final int NO_GROUND = 600;
    /**
     * The ArtifactRegistry mark that Malekith has been beaten.
     */
    public static final String DEFEATED = "malekith_defeated";

    /** True while a Convergence is under way. */
    private static boolean active;
    /**
     * Game time of the call; the rift search and its give-up timing count from here.
     */
    private static long startedAt;
    /** Game time the rift first opened, or -1 while no site is found. */
    private static long openedAt = -1L;
    /** Game time of the first passing, or -1 if no one has gone through yet. */
    private static long firstIn = -1L;
    /** No Convergence begins before this game time. */
    private static long quietUntil;
    /** The player who called the Convergence. */
    private static UUID caller;
    /**
     * Rift ids are held so end can close them; they are cleared there and on server stop.
     */
    private static UUID overworldRift;
    private static UUID chambersRift;
    /**
     * Where the overworld rift opened; passings and pushes are measured from it.
     */
    private static Vec3 riftAt;
    /** Players being carried across to the Chambers. */
    private static final Set<UUID> PASSING = new HashSet<>();

    private Convergence() {}

    /** True for one carried across while the Convergence is on. */
    public static boolean passing(ServerPlayer p) {
        // Membership lasts from through until end, so the Chambers gate lets these players in only
        // while the Convergence is on.
        return PASSING.contains(p.getUUID());
    }

    public static boolean holdsFight() {
        return active;
    }

    /**
     * Keeps the Convergence from starting for at least the given ticks.
     * Quiet is only ever extended, never shortened.
     */
    public static void hush(net.minecraft.server.MinecraftServer server, int ticks) {
        // E.g. at time 1 000 with quiet until 2 000, hush(500) keeps 2 000.
        quietUntil = Math.max(quietUntil, server.overworld().getGameTime() + ticks);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        ServerLevel over = server.overworld();
        long now = over.getGameTime();

        if (!active) {
            // Checks for a caller only once a second while idle.
            if (now % 20L != 0L || now < quietUntil) return;
            // Not while Malekith's fight or a Reality boss test is running.
            if (BossFights.get("malekith") != null) return;
            if (com.melmelix.bossfight.BossTest
                    .testing(server, com.melmelix.bossfight.BossTest.Boss.REALITY)) return;
            boolean beaten = com.melmelix.world.ArtifactRegistry.get(over)
                    .isPlaced(DEFEATED);
            // At most one player starts it per check, the first one found in the list.
            for (ServerPlayer p : over.players()) {
                if (!p.isAlive() || p.isSpectator()) continue;
                if (AetherQuest.stage(p) != AetherQuest.READY) continue;
                if (BossTest.involved(p)) continue;
                // Malekith already beaten: only a player who may still claim
                // the Aether stone under the multiple-stones rule calls it;
                // anyone else is done with this part of the tale.
                if (beaten) {
                    boolean own = com.melmelix.stones.StoneRules.multiple(server)
                            && com.melmelix.stones.StoneClaims.mayClaim(p, Milestones.Artifact.AETHER);
                    if (!own) {
                        AetherQuest.set(p, AetherQuest.DONE);
                        if (com.melmelix.stones.StoneRules.multiple(server))
                            p.sendSystemMessage(net.minecraft.network.chat.Component
                                    .translatable("message.melmelix.convergence.past")
                                    .withStyle(net.minecraft.ChatFormatting.GRAY));
                        continue;
                    }
                    // The Chambers is regenerated, so it must be empty first.
                    ServerLevel ch = server.getLevel(Realm.key("chambers"));
                    // Waits while anyone is in the Chambers, since regenerating would rebuild it
                    // under them.
                    if (ch != null && !ch.players().isEmpty()) continue;
                    if (!p.onGround() || p.isInWater() || p.isInLava() || p.isPassenger()) continue;
                    // Regenerates only once the ground check has passed, just before the call
                    // begins.
                    if (ch != null) com.melmelix.world.Resets.regenChambers(server);
                    begin(server, p, now);
                    break;
                }
                // Called only from solid ground.
                if (!p.onGround() || p.isInWater() || p.isInLava() || p.isPassenger()) continue;
                begin(server, p, now);
                break;
            }
            return;
        }
        tick(server, over, now);
    }

    /** The caller starts the Convergence — across the whole Overworld. */
    private static void begin(net.minecraft.server.MinecraftServer server,
                              ServerPlayer p, long now) {
        active = true;
        startedAt = now;
        openedAt = -1L;
        firstIn = -1L;
        caller = p.getUUID();
        // Clears leftovers so no one from an earlier Convergence counts as passing.
        PASSING.clear();
        sky(server, true);
        for (ServerPlayer o : server.overworld().players())
            o.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.melmelix.convergence.begins")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED), true);
        server.overworld().playSound(null, p.getX(), p.getY(), p.getZ(),
                net.minecraft.sounds.SoundEvents.WITHER_SPAWN,
                net.minecraft.sounds.SoundSource.AMBIENT, 2.0f, 0.4f);
    }

    private static void tick(net.minecraft.server.MinecraftServer server,
                             ServerLevel over, long now) {
        ServerPlayer who = server.getPlayerList().getPlayer(caller);

        // ── The rift opens where the caller now stands ─────────────────
        if (openedAt < 0L) {
            // The caller left, died or changed dimension — it is over.
            if (who == null || who.level() != over || !who.isAlive()) {
                end(server, now);
                return;
            }
            // Look for a site once a second after the first delay.
            if (now - startedAt < RIFT_AFTER
                    || (now - startedAt - RIFT_AFTER) % 20L != 0L) return;
            ConvergenceSite.Site site = ConvergenceSite.find(over, who);
            if (site == null) {
                // Keep looking for a while, but not forever.
                if (now - startedAt >= RIFT_AFTER + NO_GROUND) {
                    who.sendSystemMessage(net.minecraft.network.chat.Component
                            .translatable("message.melmelix.convergence.no_ground")
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED));
                    end(server, now);
                }
                return;
            }
            riftAt = site.centre();
            ConvergenceRiftEntity rift =
                    ConvergenceRiftEntity.create(over, riftAt, site.yaw());
            over.addFreshEntity(rift);
            overworldRift = rift.getUUID();
            openedAt = now;
            over.playSound(null, riftAt.x, riftAt.y, riftAt.z,
                    net.minecraft.sounds.SoundEvents.END_PORTAL_SPAWN,
                    net.minecraft.sounds.SoundSource.AMBIENT, 3.0f, 0.6f);
            // Every ready player is told where it opened.
            for (ServerPlayer o : over.players())
                if (o.isAlive() && !o.isSpectator()
                        && AetherQuest.stage(o) == AetherQuest.READY)
                    tellWhere(o, riftAt);
            return;
        }

        // ── Ready players stepping into the rift are carried across ────
        if (firstIn < 0L || now - firstIn < HOLD) {
            // Copied because through teleports players out of the overworld while it is iterated.
            for (ServerPlayer p : List.copyOf(over.players())) {
                if (!p.isAlive() || p.isSpectator()) continue;
                if (AetherQuest.stage(p) != AetherQuest.READY) continue;
                if (BossTest.involved(p)) continue;
                double flat = Math.hypot(p.getX() - riftAt.x, p.getZ() - riftAt.z);
                // Height is measured from the middle of the body.
                double dy = (p.getY() + p.getBbHeight() * 0.5) - riftAt.y;
                // A cylinder 1.6 blocks in radius, 3.6 up or down from the rift's centre to the
                // body's middle.
                if (flat < 1.6 && Math.abs(dy) < 3.6f)
                    through(server, p, now);
            }
        }

        // ── Time is up — the rift closes ───────────────────────────────
        boolean timeUp = firstIn >= 0L
                ? now - firstIn >= HOLD
                : now - openedAt >= WAIT;
        if (timeUp) end(server, now);
    }

    /** Says that the rift has opened — and which way to turn. */
    private static void tellWhere(ServerPlayer p, Vec3 at) {
        double dx = at.x - p.getX();
        double dz = at.z - p.getZ();
        double flat = Math.hypot(dx, dz);
        // 3.6 is the same half-height used for the passing test.
        double up = (at.y - 3.6f) - p.getY();   // height of the rift's base above the feet

        // Already in the open close by and level with it — nothing to tell.
        if (ConvergenceSite.inTheOpen(p) && flat <= 9.0 && Math.abs(up) <= 4.0) return;

        // Right below it the rift is overhead; otherwise give a compass
        // direction and distance.
        Component msg;
        if (flat < 2.5) {
            msg = Component.translatable(
                    "message.melmelix.convergence.opened_overhead");
        } else {
            // atan2(dx, -dz) gives 0 for north (negative z) and 90 for east; dividing by 45 and
            // wrapping mod 8 picks a COMPASS slot, e.g. 100 degrees rounds to 2, "e".
            int i = Math.floorMod(
                    Math.round((float) (Math.toDegrees(Math.atan2(dx, -dz)) / 45.0)), 8);
            Component dir = Component.translatable(
                    "message.melmelix.convergence.dir." + COMPASS[i]);
            // Under cover, or well below it, the rift is reported as above.
            String key = (ConvergenceSite.inTheOpen(p) && !(up > 4.0))
                    ? "message.melmelix.convergence.opened_away"
                    : "message.melmelix.convergence.opened_above";
            // The distance is horizontal only, rounded to whole blocks.
            msg = Component.translatable(key, Math.round(flat), dir);
        }
        p.sendSystemMessage(msg.copy().withStyle(net.minecraft.ChatFormatting.DARK_RED));
    }

    /**
     * Order must follow clockwise from north in 45-degree steps to match the index above.
     */
    private static final String[] COMPASS = {
            "n", "ne", "e", "se", "s", "sw", "w", "nw"
    };

    private static void through(net.minecraft.server.MinecraftServer server,
                                ServerPlayer p, long now) {
        ServerLevel chambers = server.getLevel(Realm.key("chambers"));
        if (chambers == null) return;
        // The far rift is placed only on the first passing, so later passings reuse it.
        if (firstIn < 0L) {
            firstIn = now;
            // A matching rift opens at the Chambers' landing.
            var home = Realm.byId("chambers").landing();
            ConvergenceRiftEntity far =
                    ConvergenceRiftEntity.create(chambers,
                            new Vec3(home.getX() + 0.5, home.getY() + 3.3, home.getZ() + 3.5),
                            0.0f);
            chambers.addFreshEntity(far);
            chambersRift = far.getUUID();
        }
        // Added before the teleport because the Chambers gate checks passing during the travel.
        PASSING.add(p.getUUID());
        // exempt from the Chambers gate while it is on
        AetherQuest.set(p, AetherQuest.ENTERED);
        var home = Realm.byId("chambers").landing();
        com.melmelix.flight.Flight.stop(p);
        p.teleportTo(chambers, home.getX() + 0.5, home.getY(), home.getZ() + 0.5,
                180.0f, 0.0f);
        // A teleport that left the player behind is rolled back to READY so they can try again.
        if (p.level() != chambers) {
            // The teleport did not happen: undo the passing and push the
            // player back from the rift.
            PASSING.remove(p.getUUID());
            AetherQuest.set(p, AetherQuest.READY);
            // Pushed away so they do not meet the rift again at once; normalize gives no direction
            // when the player stands exactly at riftAt.
            p.setDeltaMovement(p.position().subtract(riftAt).normalize().scale(1.5));
            p.hurtMarked = true;
            return;
        }
        // Arrive at rest, with no fall damage carried over.
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.fallDistance = 0.0f;
        chambers.playSound(null, p.getX(), p.getY(), p.getZ(),
                net.minecraft.sounds.SoundEvents.PORTAL_TRAVEL,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 0.5f);
        p.displayClientMessage(net.minecraft.network.chat.Component
                .translatable("message.melmelix.convergence.through")
                .withStyle(net.minecraft.ChatFormatting.DARK_RED), true);
    }

    private static void end(net.minecraft.server.MinecraftServer server, long now) {
        // Close both rifts.
        if (overworldRift != null
                && server.overworld().getEntity(overworldRift) instanceof ConvergenceRiftEntity r)
            r.close();
        ServerLevel chambers = server.getLevel(Realm.key("chambers"));
        if (chambersRift != null && chambers != null
                && chambers.getEntity(chambersRift) instanceof ConvergenceRiftEntity r)
            r.close();
        // Retire runs even when the entity was not loaded to close.
        ConvergenceRiftEntity.retire(overworldRift);
        ConvergenceRiftEntity.retire(chambersRift);
        active = false;
        overworldRift = null;
        chambersRift = null;
        caller = null;
        PASSING.clear();
        // Every ending, by time-up, no ground or a lost caller, starts the same cooldown.
        quietUntil = now + COOLDOWN;
        sky(server, false);
    }

    private static void sky(net.minecraft.server.MinecraftServer server, boolean on) {
        PacketDistributor.sendToAllPlayers(
                new com.melmelix.network.ConvergencePayload(on));
    }

    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent
            .PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p)
            PacketDistributor.sendToPlayer(p,
                    new com.melmelix.network.ConvergencePayload(active));
    }

    @SubscribeEvent
    public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // All state lives in static fields, so it is reset here to keep it from carrying into the
        // next server run in the same process.
        active = false;
        openedAt = -1L;
        firstIn = -1L;
        // The quiet period is dropped, so a new server can start a Convergence at once.
        quietUntil = 0L;
        caller = null;
        overworldRift = null;
        chambersRift = null;
        PASSING.clear();
        ConvergenceRiftEntity.retireAll();
    }
}

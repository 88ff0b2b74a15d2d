package com.melmelix.space.galaxy;

import com.melmelix.npc.Dialogue;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The chart dealer in Knowhere.
 *
 * <p>He is kept standing at his post. When a player who has not yet received his chart has been
 * in the realm for a while outside the museum, he walks over, greets them in a few lines, charts
 * the way to Sombrero for them and grants station access, then walks back to his post.
 */
@EventBusSubscriber(modid = "melmelix")
public final class KnowhereDealer {
    private KnowhereDealer() {}

    /** His post in Knowhere. */
    public static final Vec3 POST = new Vec3(40.5, 125.0, 34.5);
    public static final float YAW = 180f;   // his facing at the post

    /**
     * Runs the greeting every tick, and every 100 ticks keeps exactly one live dealer at his post
     * while players are in Knowhere.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Returns early when Knowhere is not loaded, so neither the greeting nor the upkeep runs.
        net.minecraft.server.level.ServerLevel level =
                event.getServer().getLevel(Realm.key("knowhere"));
        if (level == null) return;
        try {
            welcome(level);
        } catch (RuntimeException e) {
            LOGGER.error("Infinity Bound: Knowhere's dealer lost his way", e);
            // Clearing the approach lets the next visitor check restart cleanly; the dealer may be
            // left wherever he stood.
            approach = null;   // drop a broken approach rather than retrying it every tick
        }
        // Upkeep runs once every 100 ticks, offset to 37 within each cycle.
        if (event.getServer().getTickCount() % 100 != 37) return;
        // Nothing to keep up with nobody here.
        if (level.players().isEmpty()) return;
        // Only touch him when his post is loaded and ticking.
        BlockPos at = BlockPos.containing(POST);
        // Both checks are needed: entities must be loaded so an existing dealer is seen, or a
        // duplicate would be spawned.
        if (!level.areEntitiesLoaded(ChunkPos.asLong(at))
                || !level.isPositionEntityTicking(at)) return;

        List<DealerEntity> found = new ArrayList<>();
        for (DealerEntity d : level.getEntities(GalaxyRegistry.DEALER.get(),
                DealerEntity::isAlive)) {
            found.add(d);
        }
        if (found.isEmpty()) {
            DealerEntity d = GalaxyRegistry.DEALER.get().create(level);
            if (d != null) {
                d.moveTo(POST.x, POST.y, POST.z, YAW, 0);
                d.setYHeadRot(YAW);
                d.setYBodyRot(YAW);
                level.addFreshEntity(d);
            }
            return;
        }
        // Keep only one; if one of them is mid-greeting, that is the one kept.
        if (approach != null) {
            // Sorts the dealer of the running approach to the front so he survives the discard
            // below.
            found.sort((x, y) -> Boolean.compare(y.getId() == approach.dealer, x.getId() == approach.dealer));
        }
        for (int i = 1; i < found.size(); i++) found.get(i).discard();
        DealerEntity d = found.get(0);
        // Mid-greeting: leave him where he is.
        if (approach != null && approach.dealer == d.getId()) return;
        // 1.5 is compared against a squared distance, so he is reset when more than about 1.22
        // blocks off his post.
        if (d.position().distanceToSqr(POST) > 1.5) {
            d.moveTo(POST.x, POST.y, POST.z, YAW, 0);
        }
    }

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /** The player data tag kept through death, and the flag in it set once he has handed over the chart. */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String GIFTED = "melmelix_dealer_chart";

    /** Prefix of the greeting's dialogue keys. */
    private static final String L = "dialogue.melmelix.dealer.welcome.";

    // ---------------------------------------------------------------------------- walking up

    /** Walking up to the player. */
    private static final int WALK = 0;
    /** Stopped at the player, greeting them. */
    private static final int TALK = 1;
    /** Walking back to his post. */
    private static final int BACK = 2;

    /** First beat of the greeting, spoken when he reaches the player. */
    private static final int INTRO = 1;

    /** The greeting in progress, or null. */
    private static Approach approach;
    /** The remaining beats of the greeting. */
    private static final int LINE2 = 2, GIVE = 3, STATION = 4, LINE4 = 5;

    private static final class Approach {
        final UUID player;
        final int dealer;
        int phase = WALK, t, beat, clock, freeAt;
        Approach(UUID player, int dealer) { this.player = player; this.dealer = dealer; }
    }

    /** The tick at which each player was first seen in the realm. */
    private static final java.util.Map<UUID, Integer> ARRIVED = new java.util.HashMap<>();
    /** Players he gave up walking to, and the tick before which he will not try them again. */
    private static final java.util.Map<UUID, Integer> WAIT = new java.util.HashMap<>();

    /** Has he already handed this player their chart? */
    public static boolean gifted(Player p) {
        return p.getPersistentData().getCompound(PERSISTED).getBoolean(GIFTED);
    }

    private static void markGifted(ServerPlayer p) {
        // getCompound returns a fresh tag when the key is absent, so the tag is put back to be
        // stored.
        CompoundTag root = p.getPersistentData();
        CompoundTag kept = root.getCompound(PERSISTED);
        kept.putBoolean(GIFTED, true);
        root.put(PERSISTED, kept);
    }

    /** Whether the point lies outside the museum's footprint. */
    private static boolean outOfMuseum(double x, double z) {
        // The museum is the box of |x| at most 19.5 and z from 16.5 to 57.5; the boundary counts
        // as inside.
        return Math.abs(x) > 19.5
                || z < 16.5
                || z > 57.5;
    }

    /**
     * Notice a visitor wandering outside the museum on their own, and walk over to them.
     */
    private static void welcome(net.minecraft.server.level.ServerLevel level) {
        int now = level.getServer().getTickCount();
        // With nobody here, giveUp homes him at once instead of leaving him walking.
        if (level.players().isEmpty()) {   // forget who has been where, for whoever walks in next
            ARRIVED.clear();
            if (approach != null) giveUp(level, false);
            return;
        }
        // While a greeting runs no other player is considered; only one approach exists at a time.
        if (approach != null) { step(level); return; }
        // Look for visitors once a second.
        if (now % 20 - 5 != 0) return;

        // Forget players who have left the realm.
        ARRIVED.keySet().removeIf(id ->
                level.getServer().getPlayerList().getPlayer(id) == null
                || level.getServer().getPlayerList().getPlayer(id).level() != level);

        // With story mode on he waits until the player has met the Collector; with it off, he
        // waits a little longer instead.
        boolean story = com.melmelix.quest.StoryMode.on(level.getServer());
        for (ServerPlayer p : level.players()) {
            // The first tick a player is seen is recorded once and kept until they leave the
            // realm.
            int since = ARRIVED.computeIfAbsent(p.getUUID(), k -> now);
            if (gifted(p)
                    || p.isSpectator() || !p.isAlive() || !p.onGround() || p.isPassenger()
                    || com.melmelix.cinema.SceneCam.playing(p)
                    || com.melmelix.bossfight.Cutscenes.isHeld(p)
                    || now < WAIT.getOrDefault(p.getUUID(), 0)) continue;
            if (!outOfMuseum(p.getX(), p.getZ())) continue;   // only outside the museum
            // They must have been in the realm for a while first.
            if (now - since < 100) continue;
            if (story) {
                if (!p.getData(com.melmelix.registry.ModAttachments.COLLECTOR_MET.get())) continue;
                // Not while the player is near the Collector.
                if (p.position().distanceToSqr(com.melmelix.knowhere.KnowhereRealm.COLLECTOR) < 16 * 16) continue;
            } else if (now - since < 160) continue;   // story off: a longer wait instead
            DealerEntity d = dealer(level);
            if (d == null) continue;
            start(level, d, p);
            // At most one player is chosen per check.
            return;
        }
    }

    private static DealerEntity dealer(ServerLevel level) {
        for (DealerEntity d : level.getEntities(GalaxyRegistry.DEALER.get(), DealerEntity::isAlive)) {
            return d;
        }
        return null;
    }

    private static void start(ServerLevel level, DealerEntity d, ServerPlayer p) {
        approach = new Approach(p.getUUID(), d.getId());
        // Let him walk while the approach runs; home() stops him again.
        d.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).setBaseValue(0.30);
        // Without a follow range this wide the navigation may not path to a player farther off.
        d.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE).setBaseValue(48);

        // If he is far away, put him down near the player first so the walk stays short.
        if (d.distanceTo(p) > 26f) {
            Vec3 spot = near(level, d, p);
            if (spot != null) d.moveTo(spot.x, spot.y, spot.z, d.getYRot(), 0);
        }
        d.getNavigation().moveTo(p, 1.0);
        say(approach, p, d, Component.translatable(L + "0"));
        level.playSound(null, d.getX(), d.getY(), d.getZ(), SoundEvents.VILLAGER_AMBIENT,
                SoundSource.NEUTRAL, 0.6f, 0.6f);
    }

    /**
     * A free spot outside the museum, 6 to 12 blocks from the player towards his post, with solid
     * ground beneath; null if there is none.
     */
    private static Vec3 near(ServerLevel level, DealerEntity d, ServerPlayer p) {
        Vec3 from = p.position();
        Vec3 dir = new Vec3(POST.x - from.x, 0, POST.z - from.z);
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.normalize();
        // Tries the farthest spot first, 12 blocks toward the post, closing in to 6; heights are
        // tried nearest the player's first.
        for (int r = 12; r >= 6; r--) {
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                Vec3 c = new Vec3(Math.floor(from.x + dir.x * r) + 0.5,
                                  Math.floor(from.y) + dy,
                                  Math.floor(from.z + dir.z * r) + 0.5);
                BlockPos below = BlockPos.containing(c).below();
                if (outOfMuseum(c.x, c.z)
                        && level.noCollision(d, d.getType().getDimensions().makeBoundingBox(c))
                        && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                    return c;
                }
            }
        }
        return null;   // nowhere to put him; he walks the whole way
    }

    /**
     * How long a line is held, in ticks: one second plus 1.2 ticks per character, and never less
     * than 50 ticks.
     */
    static int hold(Component line) {
        int chars = line == null ? 0 : line.getString().length();
        // For example, a 40-character line gives ceil(20 + 48) = 68 ticks; any line of 25
        // characters or fewer gets 50.
        return Math.max(50, (int) Math.ceil(20.0 + 1.2 * chars));
    }

    /**
     * Speak a line, and hold the next beat back until this one has had its time.
     */
    private static void say(Approach a, ServerPlayer p, DealerEntity d, Component line) {
        int ticks = hold(line);
        Dialogue.say(p, d, line, ticks);
        // clock counts only greeting ticks, so freeAt is compared against it, never the server
        // tick.
        a.freeAt = a.clock + ticks;   // the next beat waits for THIS one, not for a number of ticks
    }

    /** Advance the greeting by one tick. */
    private static void step(ServerLevel level) {
        Approach a = approach;
        a.t++;
        a.clock++;

        // The dealer is tracked by entity id, so a respawned dealer ends the greeting.
        Entity e = level.getEntity(a.dealer);
        if (!(e instanceof DealerEntity d) || !d.isAlive()) { approach = null; return; }

        ServerPlayer p = level.getServer().getPlayerList().getPlayer(a.player);
        boolean there = p != null && !p.hasDisconnected() && p.level() == level && p.isAlive();

        // If the player is gone, head home; on the way back he no longer needs them.
        if (a.phase != BACK && !there) { giveUp(level, false); return; }

        switch (a.phase) {
            case WALK -> {
                d.getLookControl().setLookAt(p, 30f, 30f);
                // A close player does not start the TALK until the opening line's hold is over.
                if (d.distanceTo(p) < 2.6f) {
                    d.getNavigation().stop();
                    // Begin the greeting once the line already spoken has had its time.
                    if (a.clock >= a.freeAt) {
                        a.phase = TALK;
                        a.beat = INTRO;
                        say(a, p, d, Component.translatable(L + "1"));
                    }
                } else if (a.t > 600) {
                    giveUp(level, true);   // too far for too long; ask them again in a minute
                } else if (a.t % 10 == 0) {
                    d.getNavigation().moveTo(p, 1.0);
                }
            }
            case TALK -> {
                // If the player walks off before the chart is given, follow them again.
                d.getLookControl().setLookAt(p, 30f, 30f);
                // After the gift is given he no longer follows, so the chart is never handed over
                // twice.
                if (d.distanceTo(p) > 9f && a.beat < GIVE) {
                    a.phase = WALK;
                    a.t = 0;
                    // Resetting to 0 makes the next arrival restart at INTRO and replay the lines
                    // before GIVE.
                    a.beat = 0;
                    return;   // says his piece again as he gets back
                }
                if (a.clock < a.freeAt) return;   // the line he is speaking is still up
                // Each beat plays exactly once, when the previous one has had its time.
                a.beat++;
                switch (a.beat) {
                    case LINE2 -> say(a, p, d, Component.translatable(L + "2"));
                    case GIVE -> give(level, d, p, a);
                    case STATION -> station(d, p, a);
                    case LINE4 -> say(a, p, d, Component.translatable(L + "4"));
                    // The greeting is over; walk home.
                    default -> {
                        a.phase = BACK;
                        a.t = 0;
                        d.getNavigation().moveTo(POST.x, POST.y, POST.z, 0.9);
                    }
                }
            }
            default -> {   // BACK
                // Also gives up on the walk home after 400 ticks and snaps him to the post.
                if (d.position().distanceToSqr(POST) < 1.5 * 1.5 || a.t > 400) {
                    home(d);
                    approach = null;
                } else if (a.t % 20 == 0) {
                    d.getNavigation().moveTo(POST.x, POST.y, POST.z, 0.9);
                }
            }
        }
    }

    /**
     * The gift: marks the player, charts every galaxy on the way to Sombrero for them and sends
     * the charts to the client.
     */
    private static void give(ServerLevel level, DealerEntity d, ServerPlayer p, Approach a) {
        // Marked before charting, so he will not pick this player again even if charting fails.
        markGifted(p);
        for (Galaxy g : JumpPoints.chartedWith(Galaxy.SOMBRERO)) {
            GalaxyCharts.chart(p, g, g == Galaxy.SOMBRERO);
        }
        GalaxyNetwork.sendCharted(p, Galaxy.SOMBRERO);
        say(a, p, d, Component.translatable(L + "3"));
    }

    /**
     * Grants station access, telling the player when it was newly granted.
     */
    private static void station(DealerEntity d, ServerPlayer p, Approach a) {
        d.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        say(a, p, d, Component.translatable(L + "5"));
        // The notice and sound only play when grant reports the access as new.
        if (com.melmelix.space.station.shuttle.StationAccess.grant(p, false)) {
            p.sendSystemMessage(Component.translatable("message.melmelix.dealer.station")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
    }

    /**
     * A player talking to him: starts the greeting for a player without the chart, or grants
     * station access to one who has the chart but not the access.
     *
     * @return {@code true} if he responded (so the interact can be cancelled).
     */
    static boolean talkedTo(ServerLevel level, DealerEntity d, ServerPlayer p) {
        if (!gifted(p)) {
            if (approach != null) return false;   // already on his way to someone
            start(level, d, p);
            return true;
        }
        if (!com.melmelix.space.station.shuttle.StationAccess.has(p)) {
            // Has the chart but not the station: grant it now.
            Component line = Component.translatable(L + "5");
            Dialogue.say(p, d, line, hold(line));
            com.melmelix.space.station.shuttle.StationAccess.grant(p, false);
            p.sendSystemMessage(Component.translatable("message.melmelix.dealer.station")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.5f, 1.4f);
            return true;
        }
        return false;   // has the chart, has the station: nothing more to say
    }

    /**
     * Abandon the greeting and send him back to his post. {@code later} also keeps him from
     * trying this player again for a minute.
     */
    private static void giveUp(ServerLevel level, boolean later) {
        Approach a = approach;
        // 1200 ticks is one minute from now.
        if (later) WAIT.put(a.player, level.getServer().getTickCount() + 1200);
        a.phase = BACK;
        a.t = 0;
        Entity e = level.getEntity(a.dealer);
        if (e instanceof DealerEntity d) {
            // With nobody in the realm he is put straight home, since the approach would otherwise
            // not be stepped.
            if (level.players().isEmpty()) {
                home(d);
                approach = null;
            } else {
                d.getNavigation().moveTo(POST.x, POST.y, POST.z, 0.9);
            }
        } else {
            approach = null;
        }
    }

    /** Puts him back at his post, facing out and standing still. */
    private static void home(DealerEntity d) {
        d.getNavigation().stop();
        d.moveTo(POST.x, POST.y, POST.z, YAW, 0);
        d.setYHeadRot(YAW);
        d.setYBodyRot(YAW);
        // Zero speed keeps him standing at the post; start raises it for the next approach.
        d.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
    }
}

package com.melmelix.pointbreak;

import com.melmelix.registry.ModEntities;
import com.melmelix.shield.ShieldAgentEntity;
import com.melmelix.shield.ShieldOutpost;
import com.melmelix.story.ChapterProgress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Point Break's reinforcements: while a player on the quest stays near the
 * crater, Shield agents are spawned around it, up to a per-player limit.
 * Agents whose player has left, with no one else near, are discarded again.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CraterGuard {

    /** Tag on every reinforcement; a second tag with ":" and the player's UUID names whom it was sent after. */
    static final String TAG = "melmelix_pb_reinforcement";

    /** Most live agents one player may have out at once. */
    static final int LIVE = 4;
    /** Most dispatches to one player per visit. */
    static final int CAP = 12;
    /** Ticks between dispatches (~7s), plus up to 60 random ticks. */
    private static final int GAP = 140;
    /** Ticks before the first dispatch of a visit. */
    private static final int FIRST = 60;
    /** Ticks away from the crater after which a visit starts over. */
    private static final int LEAVE = 1200;

    private CraterGuard() {
    }

    /** Whether the player's Point Break quest still calls for reinforcements. */
    static boolean questActive(ServerPlayer p) {
        // Bit 8 of the second progress flags, when set, stops reinforcements.
        long f = ChapterProgress.flags2(p);
        return PointbreakStory.open(p)
                && (f & 8L) == 0
                && !CraterHammer.taken(p)
                && !Perimeter.unseen(p)
                && !HammerStruggle.struggling(p);
    }

    /** Spawn offsets from the crater centre. */
    private static final int[][] FROM = {
            {0, 30}, {-27, 27}, {27, 27}, {-27, -27}, {27, -27}, {-30, 0}, {30, 0}};

    private static final class Visit {
        int spawned;
        long next;
        /** gameTime of the last check that found them at the crater. */
        long lastInside;
        boolean warned;
    }

    private static final Map<UUID, Visit> VISITS = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once a second, on an offset tick.
        if (server.getTickCount() % 20 != 9) {
            return;
        }
        BlockPos c = CraterHammer.centre(server);
        if (c == null) {
            // No crater: forget all visits.
            VISITS.clear();
            return;
        }
        net.minecraft.server.level.ServerLevel level = server.overworld();
        long now = level.getGameTime();
        boolean story = com.melmelix.quest.StoryMode.on(server);
        for (ServerPlayer p : level.players()) {
            if (!story || p.isSpectator() || p.isCreative()
                    || !p.isAlive() || !questActive(p) || HammerVision.watching(p)) {
                continue;
            }
            // At the crater: within 34 blocks horizontally and inside the vertical band.
            int out = Math.max(Math.abs(p.getBlockX() - c.getX()), Math.abs(p.getBlockZ() - c.getZ())) - 34;
            int dy = p.getBlockY() - c.getY();
            if (out > 0 || dy < -24 || dy > 48) {
                continue;
            }
            Visit v = VISITS.computeIfAbsent(p.getUUID(), k -> new Visit());
            // lastInside 0 also means "never inside" and is what a logout sets, so both start a
            // fresh visit.
            if (v.lastInside == 0 || now - v.lastInside > LEAVE) {
                // A fresh approach (or a long absence): a new allotment and a quick first dispatch.
                v.spawned = 0;
                v.next = now + FIRST;
                v.warned = false;
            }
            // Updated before the limits are checked, so a player who has hit CAP keeps the visit
            // alive and does not get a new allotment by lingering.
            v.lastInside = now;
            // The live count only includes agents tagged for this player inside the search box.
            if (v.spawned >= CAP || now < v.next || live(level, c, p.getUUID()) >= LIVE) {
                continue;
            }
            if (spawn(level, c, p)) {
                v.spawned++;
                // A failed spawn leaves next unchanged, so it is retried on the next one-second
                // check.
                v.next = now + GAP + level.getRandom().nextInt(60);
                if (!v.warned) {
                    // First dispatch only: the loudspeaker warning.
                    v.warned = true;
                    p.displayClientMessage(Component
                            .translatable("message.melmelix.shield.loudspeaker")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)
                            .append(" ").append(Component
                                    .translatable("message.melmelix.pointbreak.reinforcements")
                                    .withStyle(net.minecraft.ChatFormatting.RED)), true);
                    p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(),
                            SoundSource.HOSTILE, 1f, 0.5f);
                }
            }
        }
        // Every 10s: drop stale visits and discard agents no one is around for.
        if (server.getTickCount() % 200 == 9) {
            standDown(server, level, c, now);
        }
    }

    private static int live(net.minecraft.server.level.ServerLevel level, BlockPos c, UUID who) {
        String mine = TAG + ":" + who;
        return level.getEntitiesOfClass(ShieldAgentEntity.class,
                new AABB(c).inflate(74, 48, 74),
                e -> e.isAlive() && e.getTags().contains(mine)).size();
    }

    /** Places one agent at a random offset around the crater. False when the spot is not
     *  entity-ticking, lies more than 12 blocks above or below the centre, or is blocked. */
    private static boolean spawn(net.minecraft.server.level.ServerLevel level, BlockPos c, ServerPlayer p) {
        int[] from = FROM[level.getRandom().nextInt(FROM.length)];
        int x = c.getX() + from[0];
        int z = c.getZ() + from[1];
        // Checked at the centre's height before reading the heightmap, which is unreliable in
        // chunks not loaded for entities.
        if (!level.isPositionEntityTicking(new BlockPos(x, c.getY(), z))) {
            return false;
        }
        // The first free block above the surface; the agent needs this and the block above to be
        // air.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos at = new BlockPos(x, y, z);
        if (Math.abs(y - c.getY()) > 12
                || !level.getBlockState(at).isAir() || !level.getBlockState(at.above()).isAir()) {
            return false;
        }
        ShieldAgentEntity a = ModEntities.SHIELD_AGENT.get().create(level);
        if (a == null) {
            return false;
        }
        a.moveTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360f, 0);
        a.setPost(at);
        a.addTag(TAG);
        a.addTag(TAG + ":" + p.getUUID());
        level.addFreshEntity(a);
        // Makes Shield hostile to the player for 600 ticks (30 s).
        ShieldOutpost.provoke(p, 600);
        return true;
    }

    private static void standDown(MinecraftServer server, net.minecraft.server.level.ServerLevel level,
                                  BlockPos c, long now) {
        // Drops visits idle past LEAVE or whose player is offline; a logged-out player's visit
        // ends here.
        VISITS.entrySet().removeIf(e -> now - e.getValue().lastInside > LEAVE
                || server.getPlayerList().getPlayer(e.getKey()) == null);
        List<ShieldAgentEntity> all = level.getEntitiesOfClass(ShieldAgentEntity.class,
                new AABB(c).inflate(74, 48, 74), e -> e.getTags().contains(TAG));
        if (all.isEmpty()) {
            return;
        }
        boolean near = false;
        for (ServerPlayer p : level.players()) {
            // Anyone within 96 blocks of the centre, quest or not, keeps every agent.
            if (p.distanceToSqr(c.getX() + 0.5, c.getY(), c.getZ() + 0.5) < 96.0 * 96.0) {
                near = true;
                break;
            }
        }
        for (ShieldAgentEntity a : all) {
            // Kept while its player's visit lasts or anyone is near.
            UUID who = owner(a);
            // Untagged or unparsable agents are always discarded; owned ones only when their visit
            // is gone and nobody is near.
            if (who == null || !VISITS.containsKey(who) && !near) {
                a.discard();
            }
        }
    }

    private static UUID owner(net.minecraft.world.entity.Entity a) {
        for (String t : a.getTags()) {
            if (t.startsWith(TAG + ":")) {
                try {
                    // Takes the text after "TAG:", the owner's UUID.
                    return UUID.fromString(t.substring(TAG.length() + 1));
                } catch (IllegalArgumentException e) {
                    // A malformed owner tag counts as unowned, so stand-down discards the agent.
                    return null;
                }
            }
        }
        return null;
    }

    /** Clears one player's reinforcements, or all of them when {@code who} is null. */
    static void clear(MinecraftServer server, UUID who) {
        // With a null who, the filter below matches the base tag only, removing all
        // reinforcements.
        VISITS.remove(who);
        BlockPos c = CraterHammer.centre(server);
        if (c == null) {
            return;
        }
        String mine = TAG + ":" + who;
        for (ShieldAgentEntity a : server.overworld().getEntitiesOfClass(ShieldAgentEntity.class,
                new AABB(c).inflate(74, 48, 74),
                e -> who == null ? e.getTags().contains(TAG) : e.getTags().contains(mine))) {
            a.discard();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logout ends the visit: the next approach starts fresh.
        Visit v = VISITS.get(event.getEntity().getUUID());
        if (v != null) {
            // Sets lastInside to 0 or 1; either way the next approach counts as fresh, since 1
            // lies far more than LEAVE in the past.
            v.lastInside = Math.min(v.lastInside, 1);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        VISITS.clear();
    }
}

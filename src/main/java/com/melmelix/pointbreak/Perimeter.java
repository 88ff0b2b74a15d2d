package com.melmelix.pointbreak;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModEntities;
import com.melmelix.shield.ShieldAgentEntity;
import com.melmelix.shield.ShieldOutpost;
import com.melmelix.story.ChapterProgress;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Point Break perimeter around the crater hammer: storm ambience, searchlight and patrol
 * detection, and the infiltration check at the hammer's rest.
 *
 * Everything here is server-side; the client only renders from the ambience packets. With
 * story mode off none of this ticks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Perimeter {

    private Perimeter() {}

    /** Storm radius around the crater; the watch radius is where detection runs. */
    static final int STORM_R = 260;

    static final int WATCH_R = 64;

    /** Tag that marks our spawned sentries so we can retire them cleanly. */
    static final String PATROL_TAG = "melmelix_pb_patrol";

    // ------------------------------------------------------------------
    // Patrol routes: waypoint offsets from the crater centre.
    // ------------------------------------------------------------------

    private static final int[][][] ROUTES = {
        {{-19,19},{19,19},{19,-19},{-19,-19}},
        {{29,-10},{29,18},{12,29},{-12,29},{-29,18},{-29,-10}},
        {{-8,-29},{20,-29},{29,-27},{14,-14},{-14,-14},{-29,-27}},
    };

    // ------------------------------------------------------------------
    // Detection tuning.
    // ------------------------------------------------------------------

    /** Gain for standing in a searchlight. */
    private static final float LIT = 1.4f;

    /** Gain for being seen by an agent, doubled at close range. */
    private static final float SEEN = 0.55f;

    /** Drain rate while nothing sees you. */
    private static final float DRAIN = 0.30f;

    /** Game ticks away from the storm after which a visit starts fresh. */
    private static final int LEAVE = 20 * 60;

    /** Per-player visit state. Server thread only. */
    private static final class Visit {
        float suspicion;
        boolean alarmed;
        int sirens;
        long lastNear;
        boolean titled;
        int litFor;      // consecutive watched ticks spent in a searchlight
    }

    private static final Map<UUID, Visit> VISITS = new HashMap<>();

    /** UUIDs of the perimeter sentries we spawned, so they can be re-routed & cleared. */
    private static final List<UUID> PATROLS = new ArrayList<>();

    private static int patrolIdle;
    private static int boltIn = 60;

    // ------------------------------------------------------------------
    // Who is being watched
    // ------------------------------------------------------------------

    /** The quest storm is active for this player and the hammer has not been taken yet. */
    static boolean questStorm(ServerPlayer player) {
        long f2 = ChapterProgress.flags2(player);
        return PointbreakStory.open(player) && (f2 & 3L) != 0L && (f2 & 8L) == 0L && !CraterHammer.taken(player);
    }

    /**
     * A survival player in the quest storm who has not been spotted yet.
     */
    public static boolean unseen(ServerPlayer player) {
        if (player == null || player.isCreative() || player.isSpectator()) return false;
        if (!questStorm(player) || ChapterProgress.has2(player, 4L)) return false;
        Visit v = VISITS.get(player.getUUID());
        return v == null || !v.alarmed;
    }

    /**
     * True while the player should be left alone: unseen in the storm, struggling with or
     * watching the hammer, or a guest in the Interlude.
     */
    public static boolean spared(ServerPlayer player) {
        if (player == null || StoryMode.off(player.server)) return false;
        return unseen(player) || HammerStruggle.struggling(player)
                || HammerVision.watching(player) || Interlude.guest(player);
    }

    static boolean alarmed(ServerPlayer player) {
        Visit v = player == null ? null : VISITS.get(player.getUUID());
        return v != null && v.alarmed;
    }

    private static boolean near(ServerPlayer p, BlockPos centre, int r) {
        return p.level().dimension() == Level.OVERWORLD
                && Math.abs(p.getX() - centre.getX()) < r
                && Math.abs(p.getZ() - centre.getZ()) < r
                && Math.abs(p.getY() - centre.getY()) < 90;
    }

    // ------------------------------------------------------------------
    // The storm's tick (every 5)
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs on the post-tick phase, and only on ticks where now % 5 == 2, so each pass covers
        // five game ticks; the %10, %50 and %200 gates below also test for remainder 2, so they
        // land on the same passes.
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        if (now % 5 != 2 || StoryMode.off(server)) return;
        BlockPos centre = CraterHammer.centre(server);
        if (centre == null) return;

        ServerLevel overworld = server.overworld();
        long time = overworld.getGameTime();
        boolean anyStorm = false;
        boolean anyVisitor = false;

        for (ServerPlayer player : overworld.players()) {
            if (player.isSpectator()) continue;
            boolean quest = questStorm(player);
            boolean tease = Interlude.storming(player);

            if ((quest || tease) && near(player, centre, STORM_R)) {
                anyStorm = true;
                Visit visit = VISITS.computeIfAbsent(player.getUUID(), x -> new Visit());
                // lastNear of 0 marks a Visit that was just created. A gap longer than LEAVE (1200
                // game ticks) starts the visit fresh. titled is left alone here, so the storm
                // title still shows only once per login.
                if (visit.lastNear == 0L || time - visit.lastNear > LEAVE) {
                    // a visit after a long absence starts fresh
                    visit.suspicion = 0f;
                    visit.alarmed = false;
                    visit.sirens = 0;
                }
                visit.lastNear = time;

                // Interlude storming takes priority: when tease is true, the quest branch is
                // skipped entirely, and the player gets no title, lights, watch or infiltration
                // check, even if questStorm is also true.
                int mode = PointbreakClientState.STORM;
                if (tease) {
                    mode |= Interlude.omen(player) ? PointbreakClientState.OMEN : 0;
                } else {
                    if (!visit.titled) {
                        visit.titled = true;
                        TitleCard.show(player,
                                Component.translatable("message.melmelix.pointbreak.storm.title"),
                                Component.translatable("message.melmelix.pointbreak.storm.sub"), 120);
                        player.sendSystemMessage(Component.translatable(
                                "message.melmelix.pointbreak.storm")
                                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                    }
                    mode |= PointbreakClientState.LIGHTS;
                    // Only unseen survival players within WATCH_R (64) get watched. An alarmed
                    // player keeps the STEALTH bit but gains no more suspicion.
                    if (unseen(player) && near(player, centre, WATCH_R)) {
                        anyVisitor = true;
                        mode |= PointbreakClientState.STEALTH;
                        watch(player, visit, overworld, centre, time);
                    } else if (visit.alarmed) {
                        mode |= PointbreakClientState.STEALTH;
                    }
                    // now % 50 == 2 holds on every tenth pass, which is 50 ticks apart. With six
                    // sirens set by alarm, the siren repeats for about 300 ticks after the first
                    // blast.
                    if (visit.alarmed && visit.sirens > 0 && now % 50 == 2) {
                        visit.sirens--;
                        overworld.playSound(null, centre.getX() + 0.5, centre.getY() + 10,
                                centre.getZ() + 0.5, PointbreakSounds.ALARM.get(),
                                SoundSource.HOSTILE, 6f, 1.0f);
                    }
                    // The infiltration check runs whether or not the player is alarmed. The alarm
                    // state only decides whether the run counts as a ghost run.
                    through(player, visit, centre);
                }
                if (now % 10 == 2) {
                    PointbreakNetwork.send(player, new PointbreakNetwork.Ambience(
                            mode, centre.getX(), centre.getY(), centre.getZ(),
                            visit.suspicion, visit.alarmed));
                }
            } else if (now % 10 == 2 && VISITS.containsKey(player.getUUID())) {
                // leaving the storm's range turns the sky off for them
                PointbreakNetwork.send(player, new PointbreakNetwork.Ambience(0, 0, 0, 0, 0f, false));
            }
        }

        // Lightning only while someone is in the storm.
        if (anyStorm) bolts(overworld, centre);
        // This runs on every pass, even when nobody is in the storm, so that idle patrols can
        // count down and be retired.
        patrols(overworld, centre, anyVisitor);

        if (now % 200 == 2) {
            // An entry is pruned after 2 * LEAVE (2400 ticks) away from the storm, or once its
            // player is offline. Until then, a logout keeps the visit alive.
            VISITS.entrySet().removeIf(e -> time - e.getValue().lastNear > LEAVE * 2L
                    || server.getPlayerList().getPlayer(e.getKey()) == null);
        }
    }

    /** One watched tick: searchlights and agent sightings raise suspicion. */
    private static void watch(ServerPlayer player, Visit visit, ServerLevel level,
                              BlockPos centre, long time) {
        // A player already hostile with the outpost skips detection and goes straight to the alarm
        // on the first watched pass.
        if (ShieldOutpost.hostile(player)) {
            // already hostile with the outpost: straight to the alarm
            alarm(player, visit, level, centre);
            return;
        }

        boolean sneaking = player.isCrouching();
        float gain = 0f;

        // Searchlights only reach a player under open sky.
        boolean day = level.canSeeSky(BlockPos.containing(player.getEyePosition()));

        if (day) {
            // Searchlight radius is 3.6 blocks, or 2.88 when crouching. Only horizontal distance
            // is tested, with a vertical band of 20 blocks around the centre.
            double range = 3.6 * (sneaking ? 0.8 : 1.0);
            for (int i = 0; i < Searchlights.count(); i++) {
                double[] at = Searchlights.spot(i, time);
                double dx = player.getX() - (centre.getX() + 0.5 + at[0]);
                double dz = player.getZ() - (centre.getZ() + 0.5 + at[1]);
                if (dx * dx + dz * dz < range * range
                        && Math.abs(player.getY() - centre.getY()) < 20) {
                    // At most one searchlight counts per pass, because of the break.
                    gain += LIT;
                    break;
                }
            }
        }
        if (gain > 0f) {
            visit.litFor++;
            // The cue plays only on the first lit pass in a row. litFor resets as soon as the
            // player leaves the light.
            if (visit.litFor == 1) {
                player.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.HOSTILE, 0.6f, 1.6f);
            }
        } else {
            visit.litFor = 0;
        }

        // Agents see by line of sight within a forward cone; crouching halves their reach.
        // Anyone right next to an agent is seen regardless.
        double reach = sneaking ? 7 : 14;
        for (ShieldAgentEntity rod : level.getEntitiesOfClass(ShieldAgentEntity.class,
                player.getBoundingBox().inflate(reach, 6, reach), a -> a.isAlive())) {
            Vec3 look = Vec3.directionFromRotation(0, rod.getYHeadRot());
            Vec3 to = player.getEyePosition().subtract(rod.getEyePosition());
            double d = to.length();
            // Inside 2.5 blocks, an agent sees the player with no cone or sight check. Otherwise
            // the player must be within reach and inside a cone of about 60 degrees either side of
            // the head yaw; pitch is ignored because the look vector is built from yaw only.
            if (d < 2.5 || (d < reach && to.normalize().dot(look) > 0.5 && rod.hasLineOfSight(player))) {
                // Each agent adds its own gain. Within half of reach, an agent counts double, so
                // two close agents give 2 * 0.55 * 2 = 2.2.
                gain += SEEN * (d < reach * 0.5 ? 2f : 1f);
                rod.getLookControl().setLookAt(player, 20f, 20f);
            }
        }

        // Unseen ticks drain suspicion.
        if (gain > 0f) visit.suspicion = Math.min(1f, visit.suspicion + gain * 0.25f);
        else visit.suspicion = Math.max(0f, visit.suspicion - DRAIN * 0.25f);

        if (visit.suspicion >= 1f) alarm(player, visit, level, centre);
    }

    private static void alarm(ServerPlayer player, Visit visit, ServerLevel level, BlockPos centre) {
        // This guard makes the alarm one-shot per visit. It is cleared only by the fresh-visit
        // reset in onServerTick.
        if (visit.alarmed) return;
        visit.alarmed = true;
        visit.suspicion = 1f;
        visit.sirens = 6;
        // 20 * 60 is 1200 ticks of provocation, about one minute at 20 ticks per second.
        ShieldOutpost.provoke(player, 20 * 60);

        level.playSound(null, centre.getX() + 0.5, centre.getY() + 10, centre.getZ() + 0.5,
                PointbreakSounds.ALARM.get(), SoundSource.HOSTILE, 6f, 1.0f);
        ScreenFx.flash(player, 0xFF2020, 10);
        ScreenFx.shake(player, 8, 0.25f);
        player.displayClientMessage(Component.translatable("message.melmelix.shield.loudspeaker")
                .withStyle(ChatFormatting.GRAY)
                .append(" ")
                .append(Component.translatable("message.melmelix.pointbreak.alarm")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)), true);
        player.sendSystemMessage(Component.translatable("message.melmelix.pointbreak.alarm.hint")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Reaching the hammer's rest completes the infiltration. */
    private static void through(ServerPlayer player, Visit visit, BlockPos centre) {
        long f2 = ChapterProgress.flags2(player);
        // Once the 0x8000 flag is set, the infiltration never fires again, including on later
        // visits.
        if ((f2 & 0x8000L) != 0) return;
        BlockPos rest = CraterHammer.rest(player.server);
        if (rest == null) return;
        double dx = player.getX() - (rest.getX() + 0.5);
        double dz = player.getZ() - (rest.getZ() + 0.5);
        // The player must be within a horizontal circle of radius 9.5 around the rest block's
        // centre and within 6 blocks vertically.
        if (dx * dx + dz * dz > 9.5 * 9.5 || Math.abs(player.getY() - rest.getY()) > 6) return;
        infiltrated(player, !visit.alarmed);
    }

    /** Marks the infiltration once; a ghost run is one that never raised the alarm. */
    static void infiltrated(ServerPlayer player, boolean ghost) {
        // This also guards direct calls from outside through. 0x10000 is set only on the first,
        // ghost completion; a later alarmed completion cannot add it.
        if (ChapterProgress.has2(player, 0x8000L)) return;
        ChapterProgress.mark2(player,
                0x8000L | 0x2L | (ghost ? 0x10000L : 0L));
        TitleCard.show(player,
                Component.translatable("message.melmelix.pointbreak." + (ghost ? "ghost.title" : "through.title")),
                Component.translatable("message.melmelix.pointbreak." + (ghost ? "ghost.sub" : "through.sub")), 80);
        player.playNotifySound(SoundEvents.TRIDENT_THUNDER.value(), SoundSource.MASTER, 0.4f, 0.6f);
    }

    // ------------------------------------------------------------------
    // The sky above the crater
    // ------------------------------------------------------------------

    /** Visual-only lightning at a random spot 60 to 210 blocks from the centre. */
    private static void bolts(ServerLevel level, BlockPos centre) {
        // boltIn counts storm passes, not ticks. The reset value of 8 to 25 passes spaces strikes
        // 40 to 125 ticks apart.
        if (--boltIn > 0) return;
        boltIn = 8 + level.random.nextInt(18);
        double a = level.random.nextDouble() * Math.PI * 2;
        double r = 60 + level.random.nextDouble() * 150;
        int x = centre.getX() + (int) (Math.cos(a) * r);
        int z = centre.getZ() + (int) (Math.sin(a) * r);
        // Skips the strike rather than loading a chunk. The missed bolt is not retried until the
        // next countdown.
        if (!level.isLoaded(new BlockPos(x, centre.getY(), z))) return;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(x + 0.5, y, z + 0.5);
            bolt.setVisualOnly(true);   // no fire, no damage
            level.addFreshEntity(bolt);
        }
    }

    private static void patrols(ServerLevel level, BlockPos centre, boolean visitor) {
        // Patrols exist only while someone is sneaking in; after a while idle they are retired.
        if (!visitor) {
            if (PATROLS.isEmpty()) return;
            // The count only rises on passes with no visitor, so 240 passes (1200 ticks) pass
            // before retirement. Agents that are unloaded at that moment are not discarded, but
            // their UUIDs are still dropped.
            if (++patrolIdle > 20 * 12) {
                for (UUID id : PATROLS)
                    if (level.getEntity(id) instanceof ShieldAgentEntity a) a.discard();
                PATROLS.clear();
            }
            return;
        }
        patrolIdle = 0;

        if (PATROLS.isEmpty()) {
            // Clear leftover tagged patrols from an earlier run first.
            for (ShieldAgentEntity old : level.getEntitiesOfClass(ShieldAgentEntity.class,
                    new AABB(centre).inflate(64, 40, 64),
                    a -> a.getTags().contains(PATROL_TAG))) {
                old.discard();
            }
            for (int i = 0; i < ROUTES.length; i++) {
                int[] start = ROUTES[i][0];
                int x = centre.getX() + start[0];
                int z = centre.getZ() + start[1];
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // If the ground at the start point is more than 6 blocks off the crater level,
                // such as a cliff or canopy, the agent spawns one block above the centre height
                // instead.
                if (Math.abs(y - centre.getY()) > 6) y = centre.getY() + 1;
                ShieldAgentEntity rod = ModEntities.SHIELD_AGENT.get().create(level);
                if (rod == null) continue;
                rod.moveTo(x + 0.5, y, z + 0.5, level.random.nextFloat() * 360f, 0f);
                // post at the first waypoint to walk to
                rod.setPost(new BlockPos(centre.getX() + ROUTES[i][1][0], y, centre.getZ() + ROUTES[i][1][1]));
                // tag holds the route index and the leg being walked; leg 0 is the spawn point
                rod.addTag(PATROL_TAG);
                // The tag format is base:route:leg. The leg starts at 1 because the agent already
                // stands on waypoint 0.
                rod.addTag(PATROL_TAG + ":" + i + ":1");
                level.addFreshEntity(rod);
                PATROLS.add(rod.getUUID());
            }
            return;
        }

        // Keep them walking. An agent without a target heads for its waypoint;
        // an agent with a target keeps fighting.
        for (UUID id : PATROLS) {
            if (!(level.getEntity(id) instanceof ShieldAgentEntity rod) || !rod.isAlive()
                    || rod.getTarget() != null) continue;
            int route = -1, leg = 0;
            String tag = null;
            for (String t : rod.getTags())
                if (t.startsWith(PATROL_TAG + ":")) {
                    tag = t;
                    String[] p = t.split(":");
                    // The route index is clamped to guard against an out-of-range tag. A tag that
                    // is not numeric would throw here.
                    route = Mth.clamp(Integer.parseInt(p[1]), 0, ROUTES.length - 1);
                    leg = Integer.parseInt(p[2]);
                }
            if (route < 0) continue;
            int[][] r = ROUTES[route];
            int[] goal = r[Math.floorMod(leg, r.length)];
            double dx = rod.getX() - (centre.getX() + goal[0] + 0.5);
            double dz = rod.getZ() - (centre.getZ() + goal[1] + 0.5);
            // Arrival means within 3 blocks horizontally, since 9.0 is 3 squared.
            if (dx * dx + dz * dz < 9.0) {
                int next = Math.floorMod(leg + 1, r.length);
                rod.removeTag(tag);
                rod.addTag(PATROL_TAG + ":" + route + ":" + next);
                // the post follows the walker to its next waypoint
                int[] ng = r[next];
                rod.setPost(new BlockPos(centre.getX() + ng[0], (int) rod.getY(), centre.getZ() + ng[1]));
            }
            // an idle agent heads for its current waypoint
            int[] g = r[Math.floorMod(leg, r.length)];
            if (rod.getNavigation().isDone())
                rod.getNavigation().moveTo(centre.getX() + g[0] + 0.5, rod.getY(),
                        centre.getZ() + g[1] + 0.5, 0.7);
        }
    }

    /**
     * Drops all visit state, including titled, so the next visit starts fresh.
     */
    static void forget(java.util.UUID who) {
        VISITS.remove(who);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Visit v = VISITS.get(event.getEntity().getUUID());
        if (v != null) v.titled = false;   // show the storm title again on the next visit
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        VISITS.clear();
        PATROLS.clear();
        patrolIdle = 0;
    }
}

package com.melmelix.initiative;

import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.npc.Dialogue;
import com.melmelix.story.ChapterProgress;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The recruiter: a {@link CastRole#RECRUITER} cast entity (scene
 * {@code ch2:recruiter}) spawned near the player, preferably out of sight.
 *
 * <h3>The chase</h3>
 * <p>Phases per player: <b>approach</b> (walk up to the player, faster when
 * far) → <b>talk</b> (the first time a monologue, then the question) →
 * <b>asked</b> (waits for the answer, keeps attending the player) → on
 * accepting, {@link Pickup} starts and he walks away until unseen and far,
 * or 500 ticks. Stuck ~3 s while approaching = teleported near the player.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Recruiter {

    /** Cast scene tag of the recruiter entity. */
    public static final String SCENE = "ch2:recruiter";

    /**
     * Spawn ring for findSpot: each try picks a uniform distance in [12, 24) blocks from the
     * player.
     */
    private static final double MIN_DIST = 12;
    private static final double MAX_DIST = 24;
    /** Closer than this he stops and starts talking. */
    private static final double TALK_DIST = 3.2;
    /** Past this the player counts as gone and he approaches again. */
    private static final double LOST = 14;
    /**
     * Counted on job.ticks, which keeps running across phases; leaving TALK caps it at 1800, so a
     * returning chase gets at most 1800 more ticks.
     */
    private static final int GIVE_UP = 3600;   // 3 min of walking toward the player
    /**
     * Counted on phaseTicks, which ask() resets, so calling him over again restarts the full wait.
     */
    private static final int ANSWER_WAIT = 12000; // 10 min waiting for an answer
    /**
     * Upper bound on the walk-off in ticks; he may vanish earlier once unseen and more than 10
     * blocks away after tick 100.
     */
    private static final int WALK_OFF = 500;

    /**
     * A tick counts as still when he moved less than 0.2 blocks (squared distance 0.04) since the
     * previous tick; more than 60 such ticks in a row triggers the teleport.
     */
    private static final int STUCK = 60;   // ~3 s walking without covering ground

    private enum Phase { APPROACH, TALK, ASKED, WALK_OFF }

    private static final class Job {
        final UUID player;
        final CastEntity agent;
        /** Test run: no chapter progress, no retries. */
        final boolean test;
        Phase phase = Phase.APPROACH;
        int ticks;
        int phaseTicks;
        int stillTicks;
        boolean talked;
        Vec3 last;

        Job(UUID player, CastEntity agent, boolean test) {
            this.player = player;
            this.agent = agent;
            this.test = test;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one job; ticks iterate over a copy so
     * entries can be removed mid-loop.
     */
    private static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();
    /**
     * Entity UUIDs of recruiters spawned here; onJoin cancels any recruiter entity not in this
     * set, so an entity must be added before addFreshEntity.
     */
    private static final Set<UUID> AGENTS = ConcurrentHashMap.newKeySet();

    private Recruiter() {}

    // ==================================================================
    //  API
    // ==================================================================

    /** A recruiter is already out for this player. */
    public static boolean out(ServerPlayer player) {
        return player != null && JOBS.containsKey(player.getUUID());
    }

    /**
     * Spawns a recruiter at a spot found around the player and starts the chase.
     * {@code false} when the player is missing, already has one, is not in the
     * overworld, or no spot was found / the entity could not be added.
     *
     * @param test test run: no chapter progress and no retries
     */
    public static boolean send(ServerPlayer player, boolean test) {
        // Refusal order matters: a second send while one is out returns false instead of replacing
        // the job.
        if (player == null || out(player) || player.level().dimension() != Level.OVERWORLD) return false;
        ServerLevel level = player.serverLevel();
        // The entity is created at the player only to measure its collision box for the spot
        // search; it is not added to the level if no spot is found.
        var agent = CastEntity.spawn(level, CastRole.RECRUITER, 0, player.getX(), player.getY(), player.getZ(), 0F);
        Vec3 at = findSpot(level, player, agent);
        if (at == null) return false;
        // Faces the player.
        float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x)
                * (180 / Math.PI)) - 90F;
        agent.setPost(at.x, at.y, at.z, yaw);
        agent.setScene(SCENE);
        agent.setActor(true);
        // Registered before addFreshEntity because onJoin fires during the add and would otherwise
        // cancel it.
        AGENTS.add(agent.getUUID());
        if (!level.addFreshEntity(agent)) {
            AGENTS.remove(agent.getUUID());
            return false;
        }
        JOBS.put(player.getUUID(), new Job(player.getUUID(), agent, test));
        return true;
    }

    public static void recall(ServerPlayer player) {
        // Removing the job first means a following tick no longer sees it.
        Job job = player == null ? null : JOBS.remove(player.getUUID());
        if (job != null) {
            AGENTS.remove(job.agent.getUUID());
            CastTalk.stop(player);
            job.agent.discard();
        }
    }

    /** Answer handler for {@link CastDialogues}. */
    static final CastDialogues.Handler HANDLER = new CastDialogues.Handler() {
        @Override
        public void open(ServerPlayer player, CastEntity who) {
            Job job = JOBS.get(player.getUUID());
            // Identity check: only the entity tied to this player's job can run this player's
            // dialogue.
            if (job == null || job.agent != who) {
                // Someone else's recruiter: a short brush-off line.
                Component line = Component.translatable("cast.melmelix.recruiter.not_you");
                com.melmelix.npc.Dialogue.say(player, who, line, CastTalk.readTicks(line));
                return;
            }
            // Getting called over — he answers in person.
            if (job.phase == Phase.ASKED) ask(player, job, true);
            else if (job.phase == Phase.APPROACH && player.distanceToSqr(who) < 36) talk(player, job);
        }

        @Override
        public void choose(ServerPlayer player, CastEntity who, int option) {
            Job job = JOBS.get(player.getUUID());
            // Only option 0 (the single "yes") accepts; a choice during WALK_OFF is ignored so
            // accept() cannot run twice.
            if (job == null || job.agent != who || option != 0 || job.phase == Phase.WALK_OFF) return;
            accept(player, job);
        }
    };

    private static void talk(ServerPlayer player, Job job) {
        job.phase = Phase.TALK;
        job.phaseTicks = 0;
        job.agent.getNavigation().stop();
        // Progress step 1 is marked on every talk, including repeat visits.
        if (!job.test) ChapterProgress.mark(player, 1L);
        // A repeat talk skips the monologue and goes straight to the "ask_again" prompt.
        if (job.talked) {
            // Monologue already heard: straight to the question.
            ask(player, job, true);
            return;
        }
        job.talked = true;
        String k = "cast.melmelix.recruiter.";
        CastTalk.ask(player, job.agent,
                List.of(
                        CastTalk.Line.key(k + "1"),
                        CastTalk.Line.key(k + "2"),
                        CastTalk.Line.key(k + "3"),
                        CastTalk.Line.key(k + "4")),
                Component.translatable(k + "ask"),
                List.of(Component.translatable(k + "yes")));
    }

    private static void ask(ServerPlayer player, Job job, boolean again) {
        job.phase = Phase.ASKED;
        job.phaseTicks = 0;
        String k = "cast.melmelix.recruiter.";
        Dialogue.show(player, job.agent,
                Component.translatable(again ? k + "ask_again" : k + "ask"),
                List.of(Component.translatable(k + "yes")));
        job.agent.attend(player, 200);
    }

    private static void accept(ServerPlayer player, Job job) {
        if (!job.test) ChapterProgress.mark(player, 2L);
        Component line = Component.translatable("cast.melmelix.recruiter.ride");
        com.melmelix.npc.Dialogue.say(player, job.agent, line, CastTalk.readTicks(line));
        job.agent.attend(player, 80);
        // Pickup is started without checking its result; the recruiter walks off either way.
        Pickup.start(player);
        Initiative.pickupTried(player);
        job.phase = Phase.WALK_OFF;
        job.phaseTicks = 0;
    }

    // ==================================================================
    //  Per-tick chase
    // ==================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) return;
        var server = event.getServer();
        // Copy so that end() and removals can change JOBS during the loop.
        for (Job job : List.copyOf(JOBS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(job.player);
            if (job.agent.isRemoved()) {
                JOBS.remove(job.player);
                AGENTS.remove(job.agent.getUUID());
                continue;
            }
            // Player offline or in another dimension ends the job; only a job that was not yet
            // accepted schedules a retry.
            if (player == null || player.level() != job.agent.level()) {
                if (job.phase == Phase.WALK_OFF && player != null) {
                    end(job, player);   // already accepted; nothing to retry
                } else {
                    end(job, player);
                    // The Initiative arm may try again later.
                    if (player != null && !job.test) Initiative.retryLater(player, 1200);
                }
                continue;
            }
            job.ticks++;
            job.phaseTicks++;
            tick(player, job);
        }
    }

    private static void tick(ServerPlayer player, Job job) {
        var agent = job.agent;
        double dist = Math.sqrt(agent.distanceToSqr(player));
        switch (job.phase) {
            case APPROACH -> {
                // job.ticks counts the whole job, so time spent in earlier phases also counts
                // toward giving up.
                if (job.ticks > GIVE_UP) {
                    end(job, player);
                    if (!job.test) Initiative.retryLater(player, 1200);
                    return;
                }
                // The 2.5-block height limit keeps him from starting to talk through a floor or
                // ledge.
                if (dist < TALK_DIST && Math.abs(agent.getY() - player.getY()) < 2.5) {
                    agent.face(player.getX(), player.getEyeY(), player.getZ());
                    talk(player, job);
                    return;
                }
                // Re-path toward the player every 10 ticks, faster when far.
                if ((job.ticks + 3) % 10 == 0) {
                    agent.walkTo(player.getX(), player.getY(), player.getZ(), dist > 16 ? 1.3 : 0.9);
                }
                // Stuck ~3 s → teleport to a spot near the player.
                if (job.last != null && job.last.distanceToSqr(agent.position()) < 0.04) job.stillTicks++;
                else job.stillTicks = 0;
                job.last = agent.position();
                // No teleport when already within one block of talking range, since he is nearly
                // there.
                if (job.stillTicks > STUCK && dist > TALK_DIST + 1) {
                    Vec3 near = nearSpot(player.serverLevel(), player, agent);
                    if (near != null) {
                        agent.getNavigation().stop();
                        agent.teleportTo(near.x, near.y, near.z);
                    }
                    job.stillTicks = 0;
                }
            }
            case TALK -> {
                // Monologue over: wait for the answer if the player stayed, else chase again.
                if (!CastTalk.talkingTo(player, agent)) {
                    // job.phase is always TALK inside this case.
                    if (dist < LOST && job.talked && job.phase == Phase.TALK) {
                        job.phase = Phase.ASKED;
                        job.phaseTicks = 0;
                    } else {
                        job.phase = Phase.APPROACH;
                        // Capping instead of resetting keeps the give-up clock running; a job that
                        // has been out long gets at most 1800 more ticks.
                        job.ticks = Math.min(job.ticks, 1800);
                    }
                }
            }
            case ASKED -> {
                if (job.phaseTicks > ANSWER_WAIT) {
                    end(job, player);
                    if (!job.test) Initiative.retryLater(player, 2400);
                    return;
                }
                if (dist > LOST) {
                    // The player walked off mid-question: back to the chase.
                    job.phase = Phase.APPROACH;
                    // Unlike leaving TALK, walking off mid-question fully resets the give-up
                    // clock.
                    job.ticks = 0;
                    return;
                }
                // Refreshes the 60-tick attend every 40 ticks so it never lapses while waiting.
                if (job.phaseTicks % 40 == 0) agent.attend(player, 60);
            }
            case WALK_OFF -> {
                // Waits 3 s so the "ride" line and the 80-tick attend play before he turns away.
                if (job.phaseTicks == 60) {
                    // 24 blocks further along the line from the player through him; normalize()
                    // yields zero if they share a position, so he stays put.
                    Vec3 away = agent.position().add(agent.position().subtract(player.position()).normalize().scale(24));
                    agent.walkTo(away.x, away.y, away.z, 0.8);
                }
                // Gone when unseen and far away, or when the walk's up.
                if (job.phaseTicks > WALK_OFF || (job.phaseTicks > 100
                        && !seen(player.serverLevel(), player, agent.position()) && dist > 10)) {
                    end(job, player);
                }
            }
        }
    }

    private static void end(Job job, ServerPlayer player) {
        JOBS.remove(job.player);
        AGENTS.remove(job.agent.getUUID());
        if (player != null) CastTalk.stop(player);
        job.agent.discard();
    }

    /**
     * Keeps out recruiter entities that are not tracked by a running job
     * (e.g. ones loaded back from a save).
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side joins are filtered.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof CastEntity agent)) return;
        if (SCENE.equals(agent.scene()) && !AGENTS.contains(agent.getUUID())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        JOBS.clear();
        AGENTS.clear();
    }

    // ==================================================================
    //  The scan
    // ==================================================================

    /** A ground spot 12-24 blocks away with free head height, preferring one the player can't see. */
    private static Vec3 findSpot(ServerLevel level, ServerPlayer player, CastEntity probe) {
        var rnd = level.getRandom();
        Vec3 look = player.getLookAngle();
        // Angle pointing directly behind the player, in the same atan2(z, x) convention used for
        // the offsets below.
        double in = Math.atan2(-look.z, -look.x);
        Vec3 any = null;
        for (int i = 0; i < 48; i++) {
            double dist = MIN_DIST + rnd.nextDouble() * (MAX_DIST - MIN_DIST);
            // First 16 tries stay within about ±81° of behind; the rest cover the full circle.
            double cone = i < 16 ? 1.413716694115407 : Math.PI; // first tries favour behind the player (~81°)
            double ang = in + (rnd.nextDouble() * 2 - 1) * cone;
            int x = Mth.floor(player.getX() + Math.cos(ang) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(ang) * dist);
            BlockPos feet = surfaceFeet(level, x, z, player.getBlockY());
            if (feet == null) continue;
            Vec3 vec = Vec3.atBottomCenterOf(feet);
            if (!level.noCollision(probe, probe.getDimensions(probe.getPose()).makeBoundingBox(vec))) continue;
            // The first unseen spot wins at once; a seen one is kept only as a fallback.
            if (!seen(level, player, vec)) return vec;
            if (any == null) any = vec;
        }
        return any; // rather a spot in sight than none
    }

    /** Ground-level stand {@code feet} over the heightmap column, if within a
     *  10-block Y band of the player's feet and chunk-safe. */
    private static BlockPos surfaceFeet(ServerLevel level, int x, int z, int playerFeetY) {
        BlockPos probe = new BlockPos(x, playerFeetY, z);
        // Rejects spots outside the border or in chunks that are not loaded and entity-ticking, so
        // the spawned entity can move and the lookups load nothing.
        if (!level.getWorldBorder().isWithinBounds(probe) || !level.hasChunkAt(probe)
                || !level.isPositionEntityTicking(probe)) return null;
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Keeps room for the two-block column and stays within 10 blocks of the player's height.
        if (topY <= level.getMinBuildHeight() + 1
                || topY + 2 >= level.getMaxBuildHeight()
                || Math.abs(topY - playerFeetY) > 10) return null;
        BlockPos feet = new BlockPos(x, topY, z);
        return safe(level, feet) ? feet : null;
    }

    /** A standing spot 2-4 blocks from the player, preferring one the player can't see. */
    private static Vec3 nearSpot(ServerLevel level, ServerPlayer player, CastEntity agent) {
        Vec3 look = player.getLookAngle();
        double in = Math.atan2(-look.z, -look.x);
        Vec3 any = null;
        for (int r = 2; r <= 4; r++) {
            for (int i = 0; i < 12; i++) {
                // Alternating sides, widening in 30° steps.
                double ang = in + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 0.5235987755982988;
                int x = Mth.floor(player.getX() + Math.cos(ang) * r);
                int z = Mth.floor(player.getZ() + Math.sin(ang) * r);
                BlockPos column = new BlockPos(x, player.getBlockY(), z);
                if (!level.hasChunkAt(column) || !level.isPositionEntityTicking(column)) continue;
                // Search up and down from the player's feet level.
                BlockPos feet = null;
                // Tries y, y+1, y−1, y+2, y−2 … up to ±3; dy = 0 checks the same block twice.
                for (int dy = 0; dy <= 3 && feet == null; dy++) {
                    for (int s = 1; s >= -1; s -= 2) {
                        BlockPos f = column.above(dy * s);
                        if (safe(level, f)) {
                            feet = f;
                            break;
                        }
                    }
                }
                if (feet == null) continue;
                Vec3 vec = Vec3.atBottomCenterOf(feet);
                if (!level.noCollision(agent, agent.getDimensions(agent.getPose()).makeBoundingBox(vec))) continue;
                if (!seen(level, player, vec)) return vec;
                if (any == null) any = vec;
            }
        }
        return any;
    }

    /** Open column over solid ground (no fluid, magma, campfires or powder snow). */
    private static boolean safe(ServerLevel level, BlockPos feet) {
        BlockState ground = level.getBlockState(feet.below());
        if (!ground.isFaceSturdy(level, feet.below(), Direction.UP)
                || !ground.getFluidState().isEmpty()
                || ground.is(Blocks.MAGMA_BLOCK)
                || ground.is(BlockTags.CAMPFIRES)
                || ground.is(Blocks.POWDER_SNOW)) return false;
        // Two free blocks cover the recruiter's standing height.
        return open(level, feet) && open(level, feet.above());
    }

    /** Walk-through terrain: air-like (grass, plants) but no hazards. */
    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty()
                && state.getFluidState().isEmpty()
                && !state.is(Blocks.POWDER_SNOW)
                && !state.is(Blocks.SWEET_BERRY_BUSH)
                && !state.is(Blocks.CACTUS)
                && !state.is(BlockTags.FIRE)
                && !state.is(Blocks.WITHER_ROSE);
    }

    /** Can the player see a spot 1.6 blocks up from its feet? (eye ray) */
    private static boolean seen(ServerLevel level, ServerPlayer player, Vec3 feet) {
        Vec3 eye = player.getEyePosition();
        Vec3 head = feet.add(0, 1.6, 0);
        Vec3 to = head.subtract(eye);
        // Eye practically at the spot counts as seen.
        if (to.lengthSqr() < 1.0E-4) return true;
        // In his FOV at all? (roughly ±95°)
        if (player.getLookAngle().dot(to.normalize()) < -0.1) return false;
        // Block.VISUAL ignores shapes that don't block sight.
        var hit = level.clip(new ClipContext(eye, head, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS;
    }
}

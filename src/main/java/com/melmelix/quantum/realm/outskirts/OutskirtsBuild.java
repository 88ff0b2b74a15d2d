package com.melmelix.quantum.realm.outskirts;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.QuantumShape;
import com.melmelix.quest.StoryMode;
import com.melmelix.rider.lucifer.Lucifer;
import com.melmelix.rider.quest.RiderQuest;
import com.melmelix.rider.quest.RiderTalk;
import com.melmelix.rider.quest.StoryLuciferEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Builds the outskirts places in the quantum realm when a player comes
 * near, patches places built at an older revision, keeps their residents
 * at their spots, and raises or dismisses the story Lucifer at the caldera.
 * Build jobs run in bounded batches over server ticks; finished places are
 * remembered in world-saved data.
 */
@EventBusSubscriber(modid = "melmelix")
public final class OutskirtsBuild {
    public static final String TAVERN = "tavern";

    private OutskirtsBuild() {
    }

    static final String[] PLACES =
            {TAVERN, "brokenspur", "redgulch", "pyres_rest", "hellmaw", "caldera"};
    /** Extra reach beyond a site's radius at which building starts. */
    static final int NEAR = 72;
    /** Blocks visited per job per tick. */
    static final int BUDGET = 48_000;
    /** Current build revision; places recorded below it get patched. */
    static final int REV = 3;

    static {
        RiderTalk.init();
    }

    private static final Map<String, Job> JOBS = new HashMap<>();
    private static final Set<String> OPENED = new HashSet<>();

    /** A deferred action, run on the server tick it is due. */
    private record Task(int at, Runnable run) {
    }

    private static final List<Task> TASKS = new ArrayList<>();

    private static void later(MinecraftServer server, int ticks, Runnable run) {
        TASKS.add(new Task(server.getTickCount() + ticks, run));
    }

    /** Built places, remembered in the quantum realm's saved data. */
    static final class Built extends SavedData {
        final Set<String> built = new HashSet<>();
        /** Places whose residents have been spawned once. */
        final Set<String> peopled = new HashSet<>();
        /** Build revision per place. */
        final Map<String, Integer> rev = new HashMap<>();
        /** Where each place was built (x<<32 | z&0xFFFFFFFF). */
        final Map<String, Long> at = new HashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            built.forEach(s -> list.add(StringTag.valueOf(s)));
            ListTag crowds = new ListTag();
            peopled.forEach(s -> crowds.add(StringTag.valueOf(s)));
            tag.put("built", list);
            tag.put("peopled", crowds);
            CompoundTag revs = new CompoundTag();
            rev.forEach(revs::putInt);
            tag.put("rev", revs);
            CompoundTag spots = new CompoundTag();
            at.forEach(spots::putLong);
            tag.put("at", spots);
            return tag;
        }

        static Built read(CompoundTag tag, HolderLookup.Provider registries) {
            Built b = new Built();
            for (Tag t : tag.getList("built", 8)) b.built.add(t.getAsString());
            for (Tag t : tag.getList("peopled", 8)) b.peopled.add(t.getAsString());
            CompoundTag revs = tag.getCompound("rev");
            for (String k : revs.getAllKeys()) b.rev.put(k, revs.getInt(k));
            CompoundTag spots = tag.getCompound("at");
            for (String k : spots.getAllKeys()) b.at.put(k, spots.getLong(k));
            return b;
        }
    }

    static Built data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Built::new, Built::read, null), "melmelix_outskirts");
    }

    public static boolean built(MinecraftServer server, String place) {
        ServerLevel level = QuantumRealm.level(server);
        return level != null && data(level).built.contains(place);
    }

    /** Built and at the current revision. */
    public static boolean ready(MinecraftServer server, String place) {
        ServerLevel level = QuantumRealm.level(server);
        return level != null && current(data(level), place);
    }

    private static boolean current(Built data, String place) {
        if (!data.built.contains(place)) return false;
        OutskirtsPlan plan = OutskirtsBuild.plan(place);
        // A plan with no sealed boxes has nothing to patch, so any recorded revision counts as
        // current. A place built before revisions were recorded reads as revision 1.
        return plan == null || plan.sealed.isEmpty()
                || data.rev.getOrDefault(place, 1) >= REV;
    }

    /** The tavern plan, placed at the terrain's estimated ground height. */
    public static OutskirtsPlan tavern() {
        int ground = QuantumShape.groundEstimate(
                RiderQuest.TAVERN_X, RiderQuest.TAVERN_Z);
        return OutskirtsPlans.tavern(RiderQuest.TAVERN_X, ground,
                RiderQuest.TAVERN_Z, 1);
    }

    /** Any outskirt place's plan by id. */
    public static OutskirtsPlan plan(String place) {
        return TAVERN.equals(place) ? tavern() : OutskirtsPlans.of(place);
    }

    /** A build in progress, filled column by column over several ticks. */
    static final class Job {
        final String place;
        final OutskirtsPlan plan;
        /** Only rewrite the blocks inside the plan's sealed boxes. */
        final boolean patch;
        int col;

        Job(String place, OutskirtsPlan plan, boolean patch) {
            this.place = place;
            this.plan = plan;
            this.patch = patch;
        }
    }

    private static void begin(ServerLevel level, String place, boolean patch) {
        OutskirtsPlan plan = plan(place);
        if (plan == null) return;
        // Load every chunk the grid spans fully before any placement.
        for (int cx = plan.x0 >> 4; cx <= (plan.x0 + plan.w - 1) >> 4; cx++) {
            for (int cz = plan.z0 >> 4; cz <= (plan.z0 + plan.d - 1) >> 4; cz++) {
                level.getChunk(cx, cz, ChunkStatus.FULL, true);
            }
        }
        JOBS.put(place, new Job(place, plan, patch));
    }

    /** @return true when the whole grid has been placed */
    private static boolean step(ServerLevel level, Job job) {
        OutskirtsPlan p = job.plan;
        int budget = p.w * p.d;
        int done = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Columns run in x-major order: col 0..d-1 is the first x, so col = lx * d + lz. For w =
        // 10 and d = 4, col 13 is lx 3, lz 1. The loop stops when the grid is done or when this
        // tick's budget is used up.
        while (job.col < budget && done < BUDGET) {
            int lx = job.col / p.d;
            int lz = job.col % p.d;
            int x = p.x0 + lx;
            int z = p.z0 + lz;
            // A patch writes only into columns that cross a sealed box's x/z range. Everything
            // else in a patch keeps whatever blocks stand there.
            if (!job.patch || sealedColumn(p, x, z)) {
                for (int y = p.y0; y < p.y0 + p.h; y++) {
                    int code = p.at(x, y, z);
                    // -1 leaves the world block untouched; 0 writes air.
                    if (code == -1) continue;
                    // Patches touch only the sealed boxes.
                    if (job.patch && !p.inSealed(x, y, z)) continue;
                    BlockState state = code == 0 ? air : QuantumRealmBlocks.state(code);
                    // An unknown code is written as air rather than skipped, so the cell is still
                    // cleared.
                    if (state == null) state = air;
                    // Only write blocks that differ from what is there.
                    mp.set(x, y, z);
                    // Comparing first avoids rewriting unchanged blocks and sending needless
                    // updates.
                    if (!level.getBlockState(mp).equals(state)) {
                        // No neighbour updates are sent here, so fences and bars keep stale
                        // connections until join runs after the job.
                        level.setBlock(mp, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
                // The budget counts visited blocks, not writes. A placed column costs its full
                // height, so a 48-block-tall plan fits 1000 columns per tick.
                done += p.h;
            } else {
                // A column that a patch skips still costs 4, so a large grid with few sealed boxes
                // still spreads over several ticks instead of scanning all at once.
                done += 4;
            }
            job.col++;
        }
        return job.col >= budget;
    }

    private static boolean sealedColumn(OutskirtsPlan p, int x, int z) {
        for (int[] s : p.sealed) {
            // A sealed box is stored as {minX, minY, minZ, maxX, maxY, maxZ}, inclusive. Only the
            // x and z bounds are tested here.
            if (x >= s[0] && x <= s[3] && z >= s[2] && z <= s[5]) return true;
        }
        return false;
    }

    /** Recompute the connections of the plan's fences and bars. */
    static void join(ServerLevel level, OutskirtsPlan p) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = p.x0; x < p.x0 + p.w; x++) {
            for (int z = p.z0; z < p.z0 + p.d; z++) {
                for (int y = p.y0; y < p.y0 + p.h; y++) {
                    int code = p.at(x, y, z);
                    // Only cells planned with these two codes are revisited. The world block is
                    // then checked again, because it may differ from the plan.
                    if (code != 83 && code != 43) continue;
                    mp.set(x, y, z);
                    BlockState state = level.getBlockState(mp);
                    if (state.is(Blocks.DARK_OAK_FENCE) || state.is(Blocks.IRON_BARS)) {
                        BlockState joined = Block.updateFromNeighbourShapes(state, level, mp);
                        // Reference inequality is enough: an unchanged shape returns the same
                        // state instance, so nothing is written.
                        if (joined != state) {
                            level.setBlock(mp, joined, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        }
                    }
                }
            }
        }
    }

    /** Moves players stuck inside a sealed box to the first exit point
     *  the plan has. */
    private static void unstick(ServerLevel level, OutskirtsPlan p) {
        for (ServerPlayer player : level.players()) {
            BlockPos at = player.blockPosition();
            if (!p.inSealed(at.getX(), at.getY(), at.getZ())
                    || level.noCollision(player)) continue;
            for (String point : new String[]{"arena.out", "trigger.run",
                    "trigger.street", "trigger.enter"}) {
                int[] spot = p.point(point);
                if (spot != null) {
                    player.teleportTo(spot[0] + 0.5, spot[1], spot[2] + 0.5);
                    break;
                }
            }
        }
    }

    /** Records a completed job; a patch reopens the trials, a fresh build
     *  sets chest loot and spawns the residents. */
    private static void finish(ServerLevel level, Job job) {
        Built builds = data(level);
        builds.built.add(job.place);
        // The recorded origin is replaced with this plan's, so builtHere later compares against it
        // directly.
        builds.rev.put(job.place, REV);
        builds.at.put(job.place, spot(job.plan));
        builds.setDirty();
        join(level, job.plan);
        // A patch keeps the existing chests and residents. It only frees trapped players and
        // reopens gates.
        if (job.patch) {
            unstick(level, job.plan);
            // Reopen gates unless a trial is running there.
            if (!OutskirtsTrials.busy(job.place)) {
                OutskirtsTrials.openAll(level, job.plan);
            }
            return;
        }
        for (int[] c : job.plan.chests) {
            BlockPos cp = new BlockPos(c[0], c[1], c[2]);
            // Loot is set only where a chest actually stands; a chest point with another block is
            // skipped.
            if (level.getBlockState(cp).is(Blocks.CHEST)) {
                RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), cp,
                        ResourceKey.create(Registries.LOOT_TABLE,
                                MelmeLixMod.id("chests/outskirts/" + job.place)));
            }
        }
        people(level, job.place, job.plan, true);
        // The trials were just opened through the fresh population, so the tick loop must not open
        // them again for this place.
        OPENED.add(job.place);
    }

    /** Packs a plan's origin x and z into one long. */
    static long spot(OutskirtsPlan p) {
        // The z value is masked to its low 32 bits, so a negative z cannot sign-extend over x. For
        // x0 = 1, z0 = -1 the result is 0x00000001FFFFFFFF.
        return ((long) p.x0 << 32) | (p.z0 & 0xFFFFFFFFL);
    }

    /** Whether this plan is the one built at the place. With a recorded
     *  origin, compares it; otherwise samples the topmost planned block of
     *  a grid of columns, counting only those above ground. Fewer than
     *  eight samples, or at least half matching, counts as built here,
     *  and the origin is then recorded. Unloaded chunks count as here. */
    static boolean builtHere(ServerLevel level, Built data, String place) {
        OutskirtsPlan p = plan(place);
        if (p == null) return true;
        Long marked = data.at.get(place);
        // Once an origin is recorded, the decision rests only on whether the plan's origin has
        // moved.
        if (marked != null) return marked == spot(p);
        // The sample stride grows with the square root of the area, so the sample count stays near
        // 160. For a 64x64 plan it is sqrt(4096/160) = 5, giving 13 x 13 = 169 columns. The stride
        // is never below 1.
        int rolls = Math.max(1, (int) Math.sqrt((double) p.w * p.d / 160.0));
        int registered = 0, landed = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = p.x0; x < p.x0 + p.w; x += rolls) {
            for (int z = p.z0; z < p.z0 + p.d; z += rolls) {
                // If any sampled column is unloaded, the place is judged built here without
                // recording the origin, so a later check samples again.
                if (!level.hasChunk(x >> 4, z >> 4)) return true;
                // Topmost non-air planned block of the column.
                for (int y = p.y0 + p.h - 1; y >= p.y0; y--) {
                    int code = p.at(x, y, z);
                    if (code == -1 || code == 0) continue;
                    BlockState want = QuantumRealmBlocks.state(code);
                    // A code with no block state stops the column without counting it.
                    if (want == null) break;
                    // Blocks at or one above the estimated ground are skipped, because terrain
                    // could match them by chance. Only raised blocks count toward the vote.
                    if (y > QuantumShape.groundEstimate(x, z) + 1) {
                        registered++;
                        if (level.getBlockState(mp.set(x, y, z)).is(want.getBlock())) {
                            landed++;
                        }
                    }
                    break;
                }
            }
        }
        // Too few raised samples cannot decide, so under eight counts as built here. Otherwise a
        // tie counts too: 10 of 20 matching passes.
        boolean here = registered < 8 || landed * 2 >= registered;
        if (here) {
            data.at.put(place, spot(p));
            data.setDirty();
        }
        return here;
    }

    /** Drop a place's record so it gets built again. */
    static void forget(Built data, String place) {
        data.built.remove(place);
        data.peopled.remove(place);
        data.rev.remove(place);
        data.at.remove(place);
        data.setDirty();
        // Removing from OPENED lets gates be reopened after the rebuild.
        OPENED.remove(place);
    }

    /** Spawns the plan's residents and moves strays back to their spots.
     *  Outlaws are spawned only on the place's first population; other
     *  residents are spawned whenever none of their type is near. */
    static void people(ServerLevel level, String place, OutskirtsPlan p, boolean firstTime) {
        Built data = data(level);
        // The firstTime argument is not read. Only the saved peopled set decides whether outlaws
        // spawn.
        boolean raise = !data.peopled.contains(place);
        for (OutskirtsPlan.Npc n : p.npcs) {
            EntityType<OutskirtsFolkEntity> type = OutskirtsRegistry.folkType(n.kind());
            if (type == null) continue;
            boolean outlaw = n.kind().equals("outlaw");
            // Outlaws are spawned once and never topped up, so killed outlaws stay gone.
            if (outlaw && !raise) continue;
            BlockPos at = BlockPos.containing(n.x(), n.y(), n.z());
            // Residents in unloaded chunks are skipped now and retried on the next ten-second
            // check.
            if (!level.isLoaded(at)) continue;
            if (!outlaw) {
                boolean present = false;
                for (OutskirtsFolkEntity e : level.getEntitiesOfClass(
                        OutskirtsFolkEntity.class, new net.minecraft.world.phys.AABB(at).inflate(10.0))) {
                    if (e.getType() != type) continue;
                    present = true;
                    // Only the first nearby resident of the same type is returned to its spot.
                    // More than 2 blocks away (squared distance 4) counts as strayed.
                    if (e.distanceToSqr(n.x(), n.y(), n.z()) > 4.0) e.moveTo(n.x(), n.y(), n.z(), n.yaw(), 0.0f);
                    break;
                }
                if (present) continue;
            }
            OutskirtsFolkEntity npc = type.create(level);
            if (npc == null) continue;
            npc.moveTo(n.x(), n.y(), n.z(), n.yaw(), 0.0f);
            npc.setYHeadRot(n.yaw());
            npc.setYBodyRot(n.yaw());
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
            npc.home(at);
            level.addFreshEntity(npc);
        }
        if (raise) {
            data.peopled.add(place);
            data.setDirty();
        }
    }

    /** With story mode off: any non-spectator without a contract.
     *  Otherwise: players on the Lucifer step who have not both signed
     *  and finished Hellfire. */
    static boolean wantsLucifer(ServerPlayer player) {
        // A player or server that is null falls through to the story-mode check.
        if (player != null && player.server != null && StoryMode.off(player.server)) {
            return !player.isSpectator() && !Lucifer.hasContract(player);
        }
        return RiderQuest.has(player, "rq.lucifer")
                && (!RiderQuest.has(player, "rq.signed") || !hellfireDone(player));
    }

    /** Whether the player finished Hellfire; false if the check fails. */
    private static boolean hellfireDone(ServerPlayer player) {
        try {
            // Any runtime or linkage failure in the Hellfire check counts as not done, which keeps
            // Lucifer wanted.
            return Hellfire.done(player);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** The living Lucifer near this point that is not leaving, if any. */
    public static StoryLuciferEntity lucifer(ServerLevel level, int[] lucifer) {
        for (StoryLuciferEntity e : level.getEntitiesOfClass(StoryLuciferEntity.class,
                new net.minecraft.world.phys.AABB(lucifer[0], lucifer[1] - 4, lucifer[2],
                        lucifer[0] + 1, lucifer[1] + 4, lucifer[2] + 1).inflate(24.0))) {
            if (e.isAlive() && !e.leaving()) return e;
        }
        return null;
    }

    /** Spawns Lucifer at the point, facing the given player (or a fixed
     *  yaw without one), and holds him there. Null if the entity could
     *  not be created. */
    public static StoryLuciferEntity raise(ServerLevel level, int[] lucifer, ServerPlayer toward) {
        StoryLuciferEntity e = OutskirtsRegistry.LUCIFER.get().create(level);
        if (e == null) return null;
        float yaw = toward == null ? 180.0f
                : (float) Math.toDegrees(Math.atan2(toward.getZ() - (lucifer[2] + 0.5),
                        toward.getX() - (lucifer[0] + 0.5))) - 90.0f;
        // Move to safe footing nearby if the point itself is not standable.
        net.minecraft.world.phys.Vec3 spot =
                new net.minecraft.world.phys.Vec3(lucifer[0] + 0.5, lucifer[1], lucifer[2] + 0.5);
        if (!com.melmelix.world.wakanda.SafeSpawn.standable(level, spot)) {
            // Searches within 3 blocks for standable footing.
            spot = com.melmelix.world.wakanda.SafeSpawn.find(level, spot, 3.0, 0, false);
        }
        e.moveTo(spot.x, spot.y, spot.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.hold();
        level.addFreshEntity(e);
        return e;
    }

    /** Eruption effects at the plan's lucifer point, followed by Lucifer
     *  appearing and starting his intro with the player. */
    public static void erupt(ServerLevel level, ServerPlayer player, OutskirtsPlan p) {
        int[] at = p.point("lucifer");
        if (at == null) return;
        double x = at[0] + 0.5, y = at[1], z = at[2] + 0.5;
        java.util.UUID who = player.getUUID();
        com.melmelix.cinema.ScreenFx.shake(player, 90, 0.35f);
        level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.WARDEN_EMERGE,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.5f);
        // Twelve growing bursts, six ticks apart.
        for (int i = 0; i < 12; i++) {
            final int grow = i;
            // Bursts are due at ticks 0, 6, ..., 66; every third one is an explosion.
            later(level.getServer(), i * 6, () -> {
                double r = 0.4 + grow * 0.08;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                        x, y + 0.2, z, 12 + grow * 2, r, 0.2, r, 0.0);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        x, y + 0.5, z, 30, r, 1.5 + grow * 0.2, r, 0.06);
                level.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                        x, y + 1.0, z, 6, r, 0.5, r, 0.05);
                if (grow % 3 == 0) {
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                            x, y + 1.0, z, 1, 0, 0, 0, 0);
                    level.playSound(null, x, y, z,
                            net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                            net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.5f);
                } else {
                    level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.LAVA_POP,
                            net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.6f);
                }
            });
        }
        // After the bursts: raise Lucifer if needed and start his intro.
        later(level.getServer(), 76, () -> {
            ServerPlayer who2 = level.getServer().getPlayerList().getPlayer(who);
            StoryLuciferEntity risen = lucifer(level, at);
            if (risen == null) risen = raise(level, at, who2);
            level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.BLAZE_SHOOT,
                    net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.4f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    x, y + 1.0, z, 120, 0.6, 2.0, 0.6, 0.1);
            if (risen != null && who2 != null) {
                com.melmelix.rider.quest.RiderTalk.luciferIntro(risen, who2);
            }
        });
    }

    /** Runs due tasks and build jobs; once a second, starts or patches
     *  builds near players, keeps residents in place and manages Lucifer. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!TASKS.isEmpty()) {
            int now = server.getTickCount();
            List<Task> due = new ArrayList<>();
            // Due tasks are collected first and run afterwards, so a task that schedules another
            // does not modify the list during the removeIf.
            TASKS.removeIf(t -> {
                if (t.at <= now) { due.add(t); return true; }
                return false;
            });
            for (Task t : due) {
                // A failing task is logged and does not stop the tasks after it or the rest of the
                // tick.
                try { t.run.run(); } catch (RuntimeException ex) {
                    com.mojang.logging.LogUtils.getLogger()
                            .warn("Outskirts task failed", ex);
                }
            }
        }
        ServerLevel level = QuantumRealm.level(server);
        if (level == null) return;
        if (!JOBS.isEmpty()) {
            // A copy is iterated because finished jobs are removed from the map during the loop.
            for (Job job : new ArrayList<>(JOBS.values())) {
                if (step(level, job)) {
                    JOBS.remove(job.place);
                    finish(level, job);
                }
            }
        }

        // Offset 11 makes this check run once a second without landing on tick 0; the ten-second
        // check uses the same offset.
        if (server.getTickCount() % 20 != 11 || level.players().isEmpty()) return;
        Built data = data(level);
        // Residents are checked every ten seconds.
        boolean tenSec = server.getTickCount() % 200 == 11;
        for (String place : PLACES) {
            double cx, cz, reach;
            OutskirtsPlan p = null;
            if (TAVERN.equals(place)) {
                cx = RiderQuest.TAVERN_X;
                cz = RiderQuest.TAVERN_Z;
                reach = 92;
            } else {
                QuantumOutskirts.Site site = QuantumOutskirts.site(place);
                cx = site.x();
                cz = site.z();
                // Hellmaw starts building 70 blocks farther out than other sites.
                reach = site.r() + NEAR + ("hellmaw".equals(place) ? 70 : 0);
            }
            ServerPlayer near = null;
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator()
                        && Math.hypot(player.getX() - cx, player.getZ() - cz) < reach) {
                    near = player;
                    break;
                }
            }
            if (near == null) continue;
            // A record that doesn't match what stands there is dropped,
            // so the place gets built again.
            if (data.built.contains(place) && !JOBS.containsKey(place)
                    && !builtHere(level, data, place)) {
                forget(data, place);
            }
            if (!data.built.contains(place)) {
                if (!JOBS.containsKey(place)) begin(level, place, false);
            } else if (!current(data, place)) {
                // Older revision: patch the sealed boxes in place.
                if (!JOBS.containsKey(place)) begin(level, place, true);
            } else {
                // OPENED is memory only, so gates are reopened once per place after each server
                // start.
                if (!OPENED.contains(place)) {
                    OPENED.add(place);
                    p = plan(place);
                    if (p != null && !OutskirtsTrials.busy(place)) {
                        OutskirtsTrials.openAll(level, p);
                    }
                }
                if (tenSec) {
                    OutskirtsPlan pp = p == null ? plan(place) : p;
                    if (pp != null) people(level, place, pp, false);
                }
            }
        }

        // Lucifer: raised when a player who wants him is close to the
        // caldera point, sent away when nobody near wants him any more.
        OutskirtsPlan caldera = OutskirtsPlans.of("caldera");
        int[] cal = caldera == null ? null : caldera.point("lucifer");
        if (cal == null || !data.built.contains("caldera")) return;
        ServerPlayer nearest = null;
        boolean anyone = false;
        for (ServerPlayer player : level.players()) {
            double d = Math.hypot(player.getX() - cal[0], player.getZ() - cal[2]);
            if (d < 64) {
                anyone = true;
                if (d < 48 && wantsLucifer(player)) nearest = player;
            }
        }
        StoryLuciferEntity present = lucifer(level, cal);
        // No raise happens while any task is pending, so an eruption in progress is not preempted
        // by a second Lucifer.
        if (nearest != null && present == null && TASKS.isEmpty()) {
            StoryLuciferEntity risen = raise(level, cal, nearest);
            // With story mode off he greets the player on arrival.
            if (risen != null && com.melmelix.quest.StoryMode.off(server)) {
                net.minecraft.network.chat.Component arrive =
                        net.minecraft.network.chat.Component.translatable(
                                "dialogue.melmelix.lucifer.arrive");
                com.melmelix.npc.Dialogue.line(nearest,
                        risen.to(nearest).speakerName(), arrive,
                        com.melmelix.rider.lucifer.LuciferEncounters.readTicks(arrive));
            }
        } else if (nearest == null && present != null
                // With players still near the caldera, check only every ten seconds.
                && (!anyone || server.getTickCount() % 200 == 11)) {
            boolean story = false;
            for (ServerPlayer player : level.players()) {
                // Wanting is checked again over all players within 64 blocks of the entity itself,
                // not of the point.
                if (player.distanceToSqr(present) < 64 * 64 && wantsLucifer(player)) story = true;
            }
            if (!story) present.leave();
        }
    }

    /** Clear the in-memory state when the server stops. */
    @SubscribeEvent
    public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // These statics outlive a server in one JVM, so they are cleared to keep jobs and tasks
        // from leaking into the next world.
        JOBS.clear();
        OPENED.clear();
        TASKS.clear();
    }
}

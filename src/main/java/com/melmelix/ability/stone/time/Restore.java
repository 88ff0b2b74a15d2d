/*
 * Rebuilds broken terrain around the aimed point while the player holds the ability. A cast
 * gathers three kinds of work: positions logged by RestoreLog, bulk sections and raised blocks
 * from RestoreBulk. It also mends items and worn anvils and starts revivals right away. The work
 * is stored as one Job per player in JOBS, and the server tick works through it within per-tick
 * budgets. Raised blocks are lowered first, then bulk cells are placed, and logged entries are
 * placed only once the bulk layer is finished, paid for in dropped items or the inventory. A job
 * continues only while HOLDING has an entry for its player; releasing ends the job and starts a
 * cooldown based on how long the ability was held.
 */
package com.melmelix.ability.stone.time;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.power.Aim;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * RESTORE, a Time Stone ability. It rebuilds broken blocks around the aimed
 * point from the record {@link RestoreLog} kept of them, paid for in the items
 * they dropped, and spread over ticks by the limits below. Worn anvils and
 * damaged items in range are mended as well.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Restore {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private Restore() {}

    /**
     * Distance for the block aim; on a miss the cast centres on the player's own block position
     * instead.
     */
    public static final double REACH = 48.0;
    /**
     * One radius shared by the log search, the bulk search, mending and revivals.
     */
    public static final double RADIUS = 56.0;
    /**
     * Caps successful placements per tick, separately for raised blocks and logged entries;
     * entries that fail do not count against it, so one tick may pass over many failing entries.
     */
    public static final int PER_TICK = 48;
    /**
     * Upper bound handed to RestoreLog.around on how many logged positions one cast collects.
     */
    public static final int MAX_BLOCKS = 4096;

    /** Limits for the bulk section layer. */
    public static final int BULK_PER_TICK = 1536;
    /**
     * Caps bulk cells examined per tick, whether they are placed, skipped or blocked, so sparse
     * sections cannot stall a tick.
     */
    public static final int BULK_CHECKS = 16384;
    /**
     * 2400 ticks, which is two minutes at 20 ticks a second; the job is ended on the tick its
     * counter first exceeds this.
     */
    public static final int MAX_TICKS = 20 * 120;
    /**
     * Reach handed to RestoreBulk.sections, separate from and wider than RADIUS.
     */
    public static final double BULK_REACH = 160.0;

    /** A running restore, worked off a little each tick. */
    private static final class Job {
        /**
         * Key into JOBS and HOLDING; the player is looked up again by this id each tick.
         */
        final UUID player;
        final ServerLevel level;
        /**
         * Logged positions sorted bottom-up; each array holds every entry at one position, and
         * element 0 drives the restore.
         */
        final List<RestoreLog.Entry[]> todo;
        /**
         * Cube used to find dropped items that can pay for blocks: the cast radius plus three.
         */
        final AABB area;
        final List<RestoreBulk.Section> bulk;
        final List<RestoreBulk.Raised> raised;
        /**
         * Covers every bulk section cube plus one block, used to find entities that would be
         * trapped by a placed block.
         */
        final AABB bulkArea;
        int next, restored, unpaid, blocked;
        /**
         * section and cell form the cursor into the bulk list, raisedNext the cursor into raised,
         * and ticks counts ticks worked against MAX_TICKS.
         */
        int section, cell, raisedNext, ticks;

        Job(UUID player, ServerLevel level, List<RestoreLog.Entry[]> todo, AABB area,
                List<RestoreBulk.Section> bulk, List<RestoreBulk.Raised> raised, AABB bulkArea) {
            this.player = player;
            this.level = level;
            this.todo = todo;
            this.area = area;
            this.bulk = bulk;
            this.raised = raised;
            this.bulkArea = bulkArea;
        }

        boolean bulkDone() {
            return section >= bulk.size();
        }

        /**
         * True once every cursor has passed its list, even when some items were skipped or blocked
         * rather than restored.
         */
        boolean done() {
            return next >= todo.size() && bulkDone() && raisedNext >= raised.size();
        }
    }

    /**
     * At most one job per player; a cast is refused while an entry exists.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    /** Held since this tick — the hold time meters the cooldown. */
    private static final Map<UUID, Integer> HOLDING = new HashMap<>();

    /**
     * Hooks hold, release and state into the ability system; hold starts a cast, release ends it,
     * and state reports 1 while a hold is recorded.
     */
    public static void register() {
        ServerAbilities.register(GemAbility.RESTORE, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                // Acts only when a hold begins and the ability is off cooldown.
                if (!started || !ServerAbilities.isReady(player, GemAbility.RESTORE))
                    return;
                // The start tick is recorded before casting and dropped if the cast fails, so a
                // later release finds nothing and starts no cooldown.
                HOLDING.put(player.getUUID(), player.server.getTickCount());
                if (!cast(player))
                    HOLDING.remove(player.getUUID());
            }

            @Override
            public void release(ServerPlayer player) {
                stop(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return HOLDING.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    // ---------------- the cast ----------------

    private static boolean cast(ServerPlayer player) {
        // A second cast while a job runs is refused.
        if (JOBS.containsKey(player.getUUID())) {
            TimeFx.tell(player, "restore.busy");
            return false;
        }
        ServerLevel level = player.serverLevel();
        // Refused in the mod's own dimensions and for players who may not build.
        if (RealmGuard.modDimension(level.dimension()) || !player.mayBuild()) {
            TimeFx.tell(player, "restore.refused");
            return false;
        }

        BlockHitResult hit = Aim.block(player, REACH);
        BlockPos centre = hit.getType() == HitResult.Type.MISS ? player.blockPosition() : hit.getBlockPos();
        double radius = RADIUS;

        List<RestoreLog.Entry[]> found = RestoreLog.around(level, centre, radius, MAX_BLOCKS);
        // Positions whose first entry's spot is no longer air, liquid or fire are dropped, since
        // something already stands there.
        found.removeIf(e -> !open(level.getBlockState(BlockPos.of(e[0].pos))));
        List<RestoreBulk.Section> bulk = RestoreBulk.sections(level, centre, radius, BULK_REACH);
        List<RestoreBulk.Raised> raised = RestoreBulk.raisedAround(level, centre, radius, bulk);
        // BlockState instances are shared, so != tests for the exact state that was placed; raised
        // blocks replaced since then are left out.
        raised.removeIf(r -> level.getBlockState(BlockPos.of(r.pos)) != r.placed);
        // Sums bulk cells and grows bulkArea over each section's 16-block cube; section x 2 covers
        // block x from 32 to 48.
        int cells = 0;
        AABB bulkArea = new AABB(centre);
        for (RestoreBulk.Section s : bulk) {
            cells += s.count;
            bulkArea = bulkArea.minmax(new AABB(s.sx() << 4, s.sy() << 4, s.sz() << 4,
                    (s.sx() << 4) + 16, (s.sy() << 4) + 16, (s.sz() << 4) + 16));
        }
        // Also mend worn items and anvils, and start any revivals in range.
        int mended = mend(player, level, centre, radius);
        int revived = Revive.begin(player, level, centre, radius);

        // With nothing to rebuild, the cast still succeeds if a revival began or something was
        // mended; otherwise it fails, so no cooldown follows.
        if (found.isEmpty() && cells == 0 && raised.isEmpty()) {
            if (revived > 0) {
                level.playSound(null, centre, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2f, 0.6f);
                ringArea(level, centre, radius);
                return true;
            }
            if (mended > 0) {
                level.playSound(null, centre, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4f, 0.5f);
                TimeFx.tell(player, "restore.mended", mended);
                return true;
            }
            TimeFx.tell(player, "restore.nothing");
            return false;
        }

        // Rebuild from the bottom up.
        found.sort((a, b) -> {
            int ya = BlockPos.getY(a[0].pos);
            int yb = BlockPos.getY(b[0].pos);
            return ya != yb ? Integer.compare(ya, yb) : 0;
        });
        // The job is stored and worked by onServerTick from the next server tick on.
        JOBS.put(player.getUUID(),
                new Job(player.getUUID(), level, found, new AABB(centre).inflate(radius + 3), bulk, raised,
                        bulkArea.inflate(1)));

        level.playSound(null, centre, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, centre, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.4f, 0.5f);
        TimeFx.ring(level, centre.getX() + .5, centre.getY() + 1.1, centre.getZ() + .5,
                Math.min(radius, 8.0), 48, 0);
        ringArea(level, centre, radius);
        // Reports the total queued: logged positions, bulk cells and raised blocks.
        TimeFx.tell(player, "restore.started", found.size() + cells + raised.size());
        return true;
    }

    /**
     * The second ring argument scales with the radius and is capped at 240; a radius of 56 gives
     * 168.
     */
    private static void ringArea(ServerLevel level, BlockPos centre, double radius) {
        TimeFx.ring(level, centre.getX() + .5, centre.getY() + 1.1, centre.getZ() + .5,
                radius, (int) Math.min(240, radius * 3), 0);
    }

    /**
     * Repairs held items, dropped items and worn anvils in range; returns how
     * many were mended.
     */
    private static int mend(ServerPlayer player, ServerLevel level, BlockPos centre, double radius) {
        // Held items are mended in place; each stack that changes counts as one.
        int n = 0;
        for (ItemStack held : List.of(player.getMainHandItem(), player.getOffhandItem()))
            n += mendStack(held);
        // Dropped items are searched in a cube; anvils below are further limited to a sphere.
        AABB box = new AABB(centre).inflate(radius);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
            ItemStack s = item.getItem();
            if (mendStack(s) > 0) {
                // Hand the entity a fresh stack so the change is synced.
                item.setItem(s.copy());
                n++;
                TimeFx.motes(level, item, 6, 1.0f);
            }
        }
        Predicate<BlockState> worn = st -> st.is(Blocks.CHIPPED_ANVIL) || st.is(Blocks.DAMAGED_ANVIL);
        // Radius rounded up to whole blocks, and the vertical range is clipped to the level's
        // build height.
        int r = (int) Math.ceil(radius);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int minY = Math.max(level.getMinBuildHeight(), centre.getY() - r);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, centre.getY() + r);
        // Only sections that may hold a worn anvil are walked.
        for (int cx = (centre.getX() - r) >> 4; cx <= (centre.getX() + r) >> 4; cx++) {
            for (int cz = (centre.getZ() - r) >> 4; cz <= (centre.getZ() + r) >> 4; cz++) {
                // getChunkNow gives null for chunks that are not loaded; these are skipped rather
                // than loaded.
                net.minecraft.world.level.chunk.LevelChunk chunk =
                        level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null)
                    continue;
                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    net.minecraft.world.level.chunk.LevelChunkSection section =
                            chunk.getSection(chunk.getSectionIndexFromSectionY(sy));
                    // Empty sections, and sections whose palette cannot contain a worn anvil, are
                    // skipped without reading their blocks.
                    if (section.hasOnlyAir() || !section.maybeHas(worn))
                        continue;
                    for (int i = 0; i < 4096; i++) {
                        // The index packs x in bits 0-3, z in bits 4-7 and y in bits 8-11; i =
                        // 0x123 gives lx 3, lz 2, ly 1.
                        int lx = i & 15, ly = i >> 8 & 15, lz = i >> 4 & 15;
                        BlockState state = section.getBlockState(lx, ly, lz);
                        if (!worn.test(state))
                            continue;
                        at.set(cx << 4 | lx, sy << 4 | ly, cz << 4 | lz);
                        // Anvils outside the sphere, or where the player may not interact, are
                        // left worn.
                        if (at.distSqr(centre) > radius * radius || !level.mayInteract(player, at))
                            continue;
                        if (StoryProtection.protectedAt(level, at))
                            continue;
                        // Keep the facing of the worn anvil.
                        level.setBlock(at, Blocks.ANVIL.defaultBlockState()
                                .setValue(AnvilBlock.FACING, state.getValue(AnvilBlock.FACING)),
                                Block.UPDATE_ALL);
                        level.sendParticles(new DustParticleOptions(TimeFx.GREEN, 1.0f),
                                at.getX() + .5, at.getY() + .8, at.getZ() + .5, 10, .4, .3, .4, 0);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Returns 1 only when damage was reset to zero; empty, undamageable or undamaged stacks give
     * 0.
     */
    private static int mendStack(ItemStack s) {
        if (s.isEmpty() || !s.isDamageableItem() || !s.isDamaged())
            return 0;
        s.setDamageValue(0);
        return 1;
    }

    /**
     * Air, liquids and fire count as open: spaces a restored block may replace.
     */
    private static boolean open(BlockState now) {
        return now.isAir() || now.getBlock() instanceof LiquidBlock
                || now.getBlock() instanceof BaseFireBlock;
    }

    // ---------------- the work, time-sliced ----------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty())
            return;
        // Iterates a copy because jobs are removed from JOBS during the loop.
        for (Job job : new ArrayList<>(JOBS.values())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(job.player);
            // An abandoned job is dropped without finish, so no summary message or mastery award
            // follows.
            if (player == null || player.serverLevel() != job.level || !HOLDING.containsKey(job.player)) {
                // Left the server, the level or the stone: the rebuild is abandoned.
                JOBS.remove(job.player);
                continue;
            }
            job.ticks++;
            int lowered = 0;
            // Raised blocks are lowered every tick alongside the bulk work; lower returns 1 only
            // on success, so skipped ones do not use up the budget.
            while (job.raisedNext < job.raised.size() && lowered < PER_TICK)
                lowered += lower(job, player, job.raised.get(job.raisedNext++));
            if (!job.bulkDone())
                bulkTick(job, player);
            // Logged entries start only after the bulk layer is finished.
            if (job.bulkDone()) {
                // Dropped items in the area that can pay for blocks.
                List<ItemEntity> lying = job.level.getEntitiesOfClass(ItemEntity.class, job.area, Entity::isAlive);
                int placed = 0;
                while (job.next < job.todo.size() && placed < PER_TICK) {
                    RestoreLog.Entry[] at = job.todo.get(job.next++);
                    int r = restore(job, player, at, lying);
                    if (r > 0)
                        placed++;
                }
            }
            // The job is removed from JOBS but HOLDING stays, so a later release only sets the
            // cooldown and finish is not run twice.
            if (job.done() || job.ticks > MAX_TICKS) {
                JOBS.remove(job.player);
                finish(player, job);
            }
        }
    }

    /**
     * Puts back the original block where a raised block still stands.
     */
    private static int lower(Job job, ServerPlayer player, RestoreBulk.Raised r) {
        ServerLevel level = job.level;
        BlockPos pos = BlockPos.of(r.pos);
        if (r.done || !level.isLoaded(pos))
            return 0;
        // Something else stands there now; leave it.
        if (level.getBlockState(pos) != r.placed) {
            r.done = true;
            return 0;
        }
        if (!level.mayInteract(player, pos) || StoryProtection.protectedAt(level, pos)
                || Mirage.isMirageBlock(level, pos)) {
            job.blocked++;
            return 0;
        }
        level.setBlock(pos, r.original, Block.UPDATE_ALL);
        r.done = true;
        job.restored++;
        // Particles every third success keep the effect light.
        if (job.restored % 3 == 0)
            level.sendParticles(new DustParticleOptions(TimeFx.GREEN, .9f),
                    pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, 3, .35, .35, .35, 0);
        return 1;
    }

    /**
     * Works through the bulk sections, placing recorded blocks into open cells
     * within the per-tick limits.
     */
    private static void bulkTick(Job job, ServerPlayer player) {
        ServerLevel level = job.level;
        // Living entities in the area that a solid block must not be placed into.
        List<LivingEntity> blockers = level.getEntitiesOfClass(LivingEntity.class, job.bulkArea,
                e -> e.isAlive() && !e.isSpectator());
        int placed = 0;
        int checks = 0;
        while (!job.bulkDone() && placed < BULK_PER_TICK && checks < BULK_CHECKS) {
            RestoreBulk.Section s = job.bulk.get(job.section);
            // Each section has 4096 cells; a section with no cells left is skipped, and this step
            // does not count as a check.
            if (job.cell >= 4096 || s.count <= 0) {
                job.section++;
                job.cell = 0;
                continue;
            }
            int i = job.cell++;
            checks++;
            BlockState state = s.state(i);
            // A null state means the section holds no recorded block for this cell.
            if (state == null)
                continue;
            BlockPos pos = s.pos(i);
            if (!level.isLoaded(pos))
                continue;
            BlockState now = level.getBlockState(pos);
            // A cell already holding the recorded state is cleared without counting as restored.
            if (now == state) {
                s.clear(i); // already in place
                continue;
            }
            if (!open(now) || !level.mayInteract(player, pos)
                    || StoryProtection.protectedAt(level, pos) || obstructed(level, pos, state, blockers)
                    || Mirage.isMirageBlock(level, pos)) {
                job.blocked++;
                continue;
            }
            // Liquids get full updates so they flow; solids only notify clients.
            int flags = state.getBlock() instanceof LiquidBlock ? Block.UPDATE_ALL : Block.UPDATE_CLIENTS;
            // The snapshot is taken before setBlock so the placement event sees the prior state.
            net.neoforged.neoforge.common.util.BlockSnapshot snapshot =
                    net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
            if (!level.setBlock(pos, state, flags)) {
                job.blocked++;
                continue;
            }
            if (net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, snapshot, net.minecraft.core.Direction.UP)) {
                // A cancelled placement event puts the earlier state back.
                level.setBlock(pos, now, Block.UPDATE_CLIENTS); // placement was cancelled; undo it
                job.blocked++;
                continue;
            }
            s.clear(i);
            placed++;
            job.restored++;
            double x = pos.getX() + .5, y = pos.getY() + .5, z = pos.getZ() + .5;
            // Effects are throttled by the shared restored counter: dust every 24th, block
            // particles every 40th for non-fluids, and a place sound every 160th.
            if (job.restored % 24 == 0)
                level.sendParticles(new DustParticleOptions(TimeFx.GREEN, 1.2f), x, y, z, 3, .4, .4, .4, 0);
            if (job.restored % 40 == 0 && state.getFluidState().isEmpty())
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), x, y, z, 4, .3, .3, .3, 0);
            if (job.restored % 160 == 0)
                level.playSound(null, pos, state.getSoundType(level, pos, player).getPlaceSound(),
                        SoundSource.BLOCKS, .8f, .8f);
        }
    }

    /** Whether a living entity stands inside the block's collision box. */
    private static boolean obstructed(ServerLevel level, BlockPos pos, BlockState state,
            List<LivingEntity> blockers) {
        // Uses the bounding box of the whole collision shape; a state with no collision shape
        // never counts as obstructed.
        if (blockers.isEmpty())
            return false;
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty())
            return false;
        AABB box = shape.bounds().move(pos);
        for (LivingEntity e : blockers) {
            if (e.getBoundingBox().intersects(box))
                return true;
        }
        return false;
    }

    /** Restores one logged position if its cost can be paid. */
    private static int restore(Job job, ServerPlayer player, RestoreLog.Entry[] at,
            List<ItemEntity> lying) {
        ServerLevel level = job.level;
        RestoreLog.Entry first = at[0];
        BlockPos pos = BlockPos.of(first.pos);
        BlockState now = level.getBlockState(pos);
        if (first.done || !level.isLoaded(pos)
                || !open(now)
                || !level.mayInteract(player, pos)
                || StoryProtection.protectedAt(level, pos)
                // No entity may stand where the block goes.
                || !level.isUnobstructed(first.state, pos, CollisionContext.empty())
                || Mirage.isMirageBlock(level, pos)) {
            job.blocked++;
            return 0;
        }

        Map<Item, Integer> cost = cost(level, first, pos);
        // Creative players skip the payment check, but pay below still takes matching dropped
        // items from them, only not inventory items.
        if (!cost.isEmpty() && !player.isCreative() && !canPay(cost, first.ledger, lying, player.getInventory())) {
            job.unpaid++;
            return 0;
        }

        // Two-half blocks skip neighbour shape updates while being set.
        int flags = first.state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                ? 2 | 16
                : Block.UPDATE_ALL;
        net.neoforged.neoforge.common.util.BlockSnapshot snapshot =
                net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, first.state, flags)) {
            job.blocked++;
            return 0;
        }
        if (net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, snapshot, net.minecraft.core.Direction.UP)) {
            // The placement event was cancelled, so the earlier state is put back with full
            // updates.
            level.setBlock(pos, now, Block.UPDATE_ALL);
            job.blocked++;
            return 0;
        }

        if (!cost.isEmpty())
            pay(cost, first.ledger, lying, player.isCreative() ? null : player.getInventory());
        // A shared ledger is reduced by what was charged and may still owe for other positions;
        // merge with negatives keeps the remainder.
        if (first.ledger != null && first.ledger.shared) {
            for (Map.Entry<Item, Integer> c : cost.entrySet())
                first.ledger.owed.merge(c.getKey(), -c.getValue(), Integer::sum);
        } else if (first.ledger != null) {
            // An unshared ledger is settled in full.
            first.ledger.owed.clear();
        }
        // All entries at this position are restored together.
        for (RestoreLog.Entry e : at)
            e.done = true;
        // Marking every entry at the position done keeps any of them from restoring the spot
        // again.
        job.restored++;
        double x = pos.getX() + .5, y = pos.getY() + .5, z = pos.getZ() + .5;
        // Effects are throttled by the restored counter: dust on even counts, block particles
        // every third, a sound when the count leaves remainder 1 on division by 6.
        if (job.restored % 2 == 0)
            level.sendParticles(new DustParticleOptions(TimeFx.GREEN, .9f), x, y, z, 3, .35, .35, .35, 0);
        if (job.restored % 3 == 0)
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, first.state), x, y, z, 4, .3, .3, .3, 0);
        if (job.restored % 6 == 1)
            level.playSound(null, pos, first.state.getSoundType(level, pos, player).getPlaceSound(),
                    SoundSource.BLOCKS, .6f, .8f);
        return 1;
    }

    /** Items owed for restoring this entry. */
    private static Map<Item, Integer> cost(ServerLevel level, RestoreLog.Entry e, BlockPos pos) {
        Map<Item, Integer> cost = new HashMap<>();
        RestoreLog.Ledger l = e.ledger;
        if (l == null)
            return cost;
        if (!l.shared) {
            for (Map.Entry<Item, Integer> o : l.owed.entrySet())
                if (o.getValue() > 0)
                    cost.put(o.getKey(), o.getValue());
            return cost;
        }
        // Charge the block's drops, capped by what the ledger still owes.
        for (ItemStack s : Block.getDrops(e.state, level, pos, null)) {
            if (s.isEmpty())
                continue;
            int n = Math.min(l.owed.getOrDefault(s.getItem(), 0) - cost.getOrDefault(s.getItem(), 0), s.getCount());
            if (n > 0)
                cost.merge(s.getItem(), n, Integer::sum);
        }
        Item self = e.state.getBlock().asItem();
        // If no drop matched a debt, one of the block's own item is charged when the ledger owes
        // it.
        if (cost.isEmpty() && l.owed.getOrDefault(self, 0) > 0)
            cost.put(self, 1);
        return cost;
    }

    /**
     * An empty cost passes. For each item, live matching dropped entities are counted first, then
     * inventory slots until the need is met.
     */
    private static boolean canPay(Map<Item, Integer> cost, RestoreLog.Ledger ledger,
            List<ItemEntity> lying, Inventory inv) {
        for (Map.Entry<Item, Integer> c : cost.entrySet()) {
            int have = 0;
            Item item = c.getKey();
            for (ItemEntity e : sources(ledger, lying)) {
                if (e.isAlive() && e.getItem().is(item))
                    have += e.getItem().getCount();
            }
            for (int i = 0; i < inv.getContainerSize() && have < c.getValue(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(item))
                    have += s.getCount();
            }
            if (have < c.getValue())
                return false;
        }
        return true;
    }

    /** Takes the cost, preferring dropped items over the inventory. */
    private static void pay(Map<Item, Integer> cost, RestoreLog.Ledger ledger, List<ItemEntity> lying,
            Inventory inv) {
        for (Map.Entry<Item, Integer> c : cost.entrySet()) {
            int need = c.getValue();
            Item item = c.getKey();
            // Sources give the ledger's own drops first; a fully used entity is discarded, a
            // partly used one gets a fresh, shrunk stack.
            for (ItemEntity e : sources(ledger, lying)) {
                if (need <= 0)
                    break;
                if (!e.isAlive() || !e.getItem().is(item))
                    continue;
                ItemStack s = e.getItem();
                int take = Math.min(need, s.getCount());
                need -= take;
                if (take >= s.getCount()) {
                    e.discard();
                } else {
                    ItemStack rest = s.copy();
                    rest.shrink(take);
                    e.setItem(rest);
                }
            }
            // A null inventory, as for creative players, leaves any remainder uncharged.
            if (inv != null) {
                for (int i = 0; i < inv.getContainerSize() && need > 0; i++) {
                    ItemStack s = inv.getItem(i);
                    if (s.is(item)) {
                        int take = Math.min(need, s.getCount());
                        s.shrink(take);
                        need -= take;
                    }
                }
                inv.setChanged();
            }
        }
    }

    /**
     * Without recorded drops the nearby items are used directly; otherwise the ledger's drops lead
     * and duplicates from lying are left out.
     */
    private static List<ItemEntity> sources(RestoreLog.Ledger ledger, List<ItemEntity> lying) {
        if (ledger == null || ledger.drops.isEmpty())
            return lying;
        // The block's own drops first, then whatever else lies nearby.
        List<ItemEntity> all = new ArrayList<>(ledger.drops.size() + lying.size());
        all.addAll(ledger.drops);
        for (ItemEntity e : lying)
            if (!ledger.drops.contains(e))
                all.add(e);
        return all;
    }

    // ---------------- ending ----------------

    /** Cooldown bounds, in ticks. */
    public static final int MIN_COOLDOWN = 200, MAX_COOLDOWN = 20 * 60;

    /**
     * A missing start tick means no cast succeeded for this hold, so there is nothing to end and
     * no cooldown.
     */
    private static void stop(ServerPlayer player) {
        Integer start = HOLDING.remove(player.getUUID());
        if (start == null)
            return;
        // A job still running when the hold ends is finished here; one already finished by the
        // tick handler is gone from JOBS.
        Job job = JOBS.remove(player.getUUID()); // halts the rebuild mid-work
        if (job != null)
            finish(player, job);
        // Cooldown is twice the hold time, within bounds.
        int ran = player.server.getTickCount() - start;
        ServerAbilities.startCooldown(player, GemAbility.RESTORE,
                Math.max(MIN_COOLDOWN, Math.min(MAX_COOLDOWN, ran * 2)));
    }

    /**
     * Reports totals. restored includes lowered raised blocks and bulk cells, and reaching 64
     * earns Time mastery.
     */
    private static void finish(ServerPlayer player, Job job) {
        if (job.unpaid > 0)
            TimeFx.tell(player, "restore.done_unpaid", job.restored, job.unpaid);
        else
            TimeFx.tell(player, "restore.done", job.restored);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        if (job.restored >= 64)
            Mastery.award(player, GemType.TIME, 8, true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops the job and the hold without a summary or a cooldown.
        JOBS.remove(event.getEntity().getUUID());
        HOLDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The static maps would outlive the server, so they are emptied when it stops.
        JOBS.clear();
        HOLDING.clear();
    }
}

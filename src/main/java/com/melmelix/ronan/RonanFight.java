package com.melmelix.ronan;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.PocketRelics;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossGriefing;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.flight.Flight;
import com.melmelix.network.MoragSkyPayload;
import com.melmelix.party.PartyData;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.QuestLog;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.stones.EncounterLock;
import com.melmelix.stones.StoneClaims;
import com.melmelix.stones.StoneRules;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.Resets;
import com.melmelix.world.realm.MoragVault;
import com.melmelix.world.realm.RealmNoise;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Ronan's fight in Morag: the grounds snapshot, the storm that holds fighters
 * in, the raid before it, and the orb that summons him.
 * <p>
 * State lives in the Morag world's {@link SavedData}, so the column snapshot
 * and the fight state survive restarts.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RonanFight {
    private RonanFight() {
    }

    /** Centre of the grounds. */
    public static final int ARENA_X = 0;
    public static final int ARENA_Z = 6;

    /** Radius of the grounds disc. */
    public static final double DISC_R = 14.0;

    /** Radius of the storm that holds fighters in. */
    public static final double STORM_R = 21.0;
    private static Vec3 stormAt;

    /** How high above the centre the storm reaches, and how far below. */
    public static final double STORM_CEILING = 40.0;
    public static final double STORM_FLOOR = 12.0;
    public static final int LIFT = 32;

    public static final String RAIDER_TAG = "melmelix_raider";

    /** Registry key set once Ronan is beaten. */
    public static final String DONE = "ronan_done";
    /** Boss-fight key. */
    public static final String FIGHT = "ronan";

    /** Ronan's offense scaling and its cap. */
    public static final double RONAN_OFFENSE = 0.65;
    public static final double RONAN_OFFENSE_CAP = 4.0;
    /** The celestial's, in the same way. */
    public static final double CELESTIAL_OFFENSE = 1.25;
    public static final double CELESTIAL_OFFENSE_CAP = 5.0;

    /** Radius of the boss fight around the arena. */
    public static final double FIGHT_R = 72.0;

    /** Encounter lock for the orb, held inside Morag. */
    public static final EncounterLock LOCK = EncounterLock.of("orb")
            .inside(p -> isMorag(p.serverLevel()));

    /**
     * Arriving in a Morag whose fight is done, in a multiple world, regenerates
     * it for a new claim - but only if nobody outside the player's party is there.
     */
    @SubscribeEvent
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only survival players arriving in Morag can start a regeneration.
        if (!(event.getEntity() instanceof ServerPlayer p) || !MORAG_ID.equals(event.getTo().location())
                || p.isCreative() || p.isSpectator()) {
            return;
        }
        ServerLevel level = p.serverLevel();
        if (!isMorag(level) || !StoneRules.multiple(p.server) || !ArtifactRegistry.get(level).isPlaced(DONE)
                || data(level).active || !StoneClaims.mayClaim(p, Milestones.Artifact.ORB)) {
            return;
        }
        for (ServerPlayer o : level.players()) {
            // Any survival or adventure player from outside the party blocks the regeneration.
            if (o != p && !o.isCreative() && !o.isSpectator()
                    && !PartyData.get(p.server).sameParty(o.getUUID(), p.getUUID())) {
                return;
            }
        }
        try {
            if (Resets.regenMorag(p.server)) {
                p.displayClientMessage(Component.translatable("message.melmelix.stones.morag_renewed")
                        .withStyle(ChatFormatting.GOLD), true);
            }
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().error("Infinity Bound: Morag couldn't be made ready again", e);
        }
    }

    /** Travel into Morag is refused while the orb's lock is held by someone else. */
    @SubscribeEvent
    public static void onTravelIn(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && MORAG_ID.equals(event.getDimension().location())
                && !BossFights.exempt(p) && !LOCK.free(p)) {
            event.setCanceled(true);
            LOCK.busy(p);
        }
    }

    private static final ResourceLocation MORAG_ID = MelmeLixMod.id("morag");
    /** Ticks the active fight has gone without any boss around. */
    private static int absent;

    static boolean isMorag(ServerLevel level) {
        return level.dimension().location().equals(MORAG_ID);
    }

    /**
     * Saved state of the fight and the snapshot of the grounds.
     */
    public static final class Data extends SavedData {
        /** Flattened per column: x, z, bottom y, height. */
        int[] columns = new int[0];
        /** How many blocks the grounds have been lifted. */
        int offset;
        /** Ground height at the centre when the snapshot was taken. */
        int surface;
        /** Where we put pillars, so we can take them away. */
        long[] pillars = new long[0];
        /** Ronan has the orb, and it is dropped back if the fight is called off. */
        boolean orbTaken;
        /** A fight is under way. */
        boolean active;
        /** The celestial phase is on. */
        boolean celestial;

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putIntArray("Columns", columns);
            tag.putInt("Offset", offset);
            tag.putInt("Surface", surface);
            tag.putLongArray("Pillars", pillars);
            tag.putBoolean("OrbTaken", orbTaken);
            tag.putBoolean("Active", active);
            tag.putBoolean("Celestial", celestial);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.columns = tag.getIntArray("Columns");
            d.offset = tag.getInt("Offset");
            d.surface = tag.getInt("Surface");
            d.pillars = tag.getLongArray("Pillars");
            d.orbTaken = tag.getBoolean("OrbTaken");
            d.active = tag.getBoolean("Active");
            d.celestial = tag.getBoolean("Celestial");
            return d;
        }
    }

    public static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "melmelix_ronan");
    }

    public static Vec3 centre(ServerLevel level) {
        Data d = data(level);
        // Once a snapshot exists, the centre height follows the raised grounds; until then it is
        // read from the world.
        int y = d.columns.length > 0 ? d.surface + d.offset : groundY(level, ARENA_X, ARENA_Z);
        return new Vec3(ARENA_X + 0.5, y + 1, ARENA_Z + 0.5);
    }

    /** The ground at (x, z): the topmost motion-blocking block, leaves aside. */
    static int groundY(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /** The rim of the grounds at this angle - a ragged five-lobed circle. */
    private static double edge(double x, double z) {
        double a = Math.atan2(z, x);
        // The five-lobed wave shifts the rim by up to 1.2 blocks either way, and the noise term
        // takes up to a further 2 off it.
        return DISC_R + 1.2 * Math.sin(a * 5 + 0.7)
                - RealmNoise.fbm(x, z, 7.0, 2, 91L) * 2.0;
    }

    /** Take the snapshot of the grounds. */
    public static void capture(ServerLevel level) {
        Data d = data(level);
        // A snapshot already taken is kept, so capturing again while the grounds are raised would
        // not save the raised blocks as the ground.
        if (d.columns.length > 0) {
            return; // Already taken.
        }
        List<Integer> cols = new ArrayList<>();
        // Scans a square two blocks wider than the disc, because edge() can push the rim out by up
        // to 1.2 blocks; for DISC_R 14 that gives r = 16.
        int r = (int) Math.ceil(DISC_R + 2);
        d.surface = groundY(level, ARENA_X, ARENA_Z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Distances are taken to the block centres, hence the half-block shift.
                double dist = Math.hypot(dx + 0.5, dz + 0.5);
                double e = edge(dx + 0.5, dz + 0.5);
                if (dist > e) {
                    continue; // Outside the grounds.
                }
                int x = ARENA_X + dx;
                int z = ARENA_Z + dz;
                int top = groundY(level, x, z);
                // Take in whatever stands on the top block, up to four high.
                int above = top;
                // Walks up at most four blocks over non-air, so plants and small builds on the
                // ground are moved with it.
                while (above < top + 4 && !level.getBlockState(new BlockPos(x, above + 1, z)).isAir()) {
                    above++;
                }
                // Deeper at the middle, shallower and ragged at the rim.
                double depth = 3 + (e - dist) * 0.65
                        + RealmNoise.fbm(x, z, 5.0, 2, 92L) * 3.0;
                // With e - dist = 10 and no noise, depth is 3 + 6.5 = 9.5, so the column reaches
                // from 10 blocks below the top block up to the top block or whatever stands on it.
                int bottom = (int) Math.floor(top - depth);
                cols.add(x);
                cols.add(z);
                cols.add(bottom);
                // The height covers everything from the bottom up to the highest block found above
                // the ground, both ends included.
                cols.add(above - bottom + 1);
            }
        }
        d.columns = cols.stream().mapToInt(Integer::intValue).toArray();
        d.offset = 0;
        d.setDirty();
    }

    /**
     * Raise, or lower, the grounds one block. Blocks move in place; what stands
     * on the grounds is carried up with them.
     */
    public static void step(ServerLevel level, int dir) {
        Data d = data(level);
        // Nothing to move without a snapshot, and the grounds are never lowered below where they
        // were captured.
        if (d.columns.length == 0 || (dir < 0 && d.offset <= 0)) {
            return;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int[] c = d.columns;
        for (int i = 0; i < c.length; i += 4) {
            // Each column entry is four ints (x, z, bottom y, height); the live bottom is the
            // saved bottom plus the current offset, so a column saved at bottom 60 sits at 63
            // after three raises.
            int x = c[i], z = c[i + 1], base = c[i + 2] + d.offset, n = c[i + 3];
            BlockState[] col = new BlockState[n];
            for (int j = 0; j < n; j++) {
                col[j] = level.getBlockState(p.set(x, base + j, z));
            }
            if (dir > 0) {
                // Shift the column up one, from the top down; only changed blocks are set.
                for (int j = n; j >= 0; j--) {
                    BlockState want = j == 0 ? Blocks.AIR.defaultBlockState() : col[j - 1];
                    // At j = n the slot above the column is outside the snapshot, so its current
                    // state is read from the world.
                    BlockState have = j < n ? col[j] : level.getBlockState(p.set(x, base + n, z));
                    if (want != have) {
                        level.setBlock(p.set(x, base + j, z), want,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            } else {
                // Going bottom up, j = -1 writes the old bottom block one lower and j = n - 1
                // clears the old top, so the column ends one block down with air above it.
                for (int j = -1; j < n; j++) {
                    BlockState want = j + 1 < n ? col[j + 1] : Blocks.AIR.defaultBlockState();
                    BlockState have = j >= 0 ? col[j] : level.getBlockState(p.set(x, base - 1, z));
                    if (want != have) {
                        level.setBlock(p.set(x, base + j, z), want,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
        // Whoever stands on the grounds is kept from fall damage, and carried
        // up one block when they rise.
        Vec3 mid = new Vec3(ARENA_X + 0.5, d.surface + d.offset, ARENA_Z + 0.5);
        // The box is three blocks wider than the disc and ten blocks tall each way around the
        // grounds' current height; the distance check below then narrows it to a circle.
        AABB box = new AABB(mid, mid).inflate(DISC_R + 3, 10, DISC_R + 3);
        for (Entity e : level.getEntities((Entity) null, box,
                candidate -> !(candidate instanceof ShockwaveEntity)
                        && !(candidate instanceof PowerMissileEntity))) {
            if (Math.hypot(e.getX() - mid.x, e.getZ() - mid.z) > DISC_R + 2.5) {
                continue; // Not on the grounds.
            }
            if (e.getY() < mid.y - 14) {
                continue; // Too far below the grounds.
            }
            // Fall damage is cleared on every step, lowering included, so riding the grounds down
            // never counts as a fall.
            e.fallDistance = 0;
            if (dir > 0) {
                if (e instanceof ServerPlayer sp) {
                    // A teleport so the client follows the move.
                    sp.teleportTo(sp.getX(), sp.getY() + 1, sp.getZ());
                } else {
                    // Entities other than players are moved by position only; the carry up is
                    // applied after the blocks under them have already risen.
                    e.setPos(e.getX(), e.getY() + 1, e.getZ());
                }
            }
        }
        // The offset changes only after the blocks and entities have moved, because the loops
        // above read the old base.
        d.offset += dir;
        // Lowered all the way back to zero, the snapshot is dropped so the next capture reads the
        // ground afresh.
        if (d.offset == 0 && dir < 0) {
            d.columns = new int[0];
        }
        d.setDirty();
    }

    /** Undo every raise and drop every pillar. */
    public static void restore(ServerLevel level) {
        Data d = data(level);
        // Pillars go first, before any block moves, because their saved positions are absolute and
        // would no longer match once the columns are shifted back down.
        clearPillars(level);
        if (d.columns.length == 0) {
            return;
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int[] c = d.columns;
        int off = d.offset;
        // At offset zero the blocks already sit where they were captured, so only the snapshot is
        // forgotten.
        if (off > 0) {
            for (int i = 0; i < c.length; i += 4) {
                int x = c[i], z = c[i + 1], base = c[i + 2], n = c[i + 3];
                BlockState[] col = new BlockState[n];
                for (int j = 0; j < n; j++) {
                    col[j] = level.getBlockState(p.set(x, base + off + j, z));
                }
                // Runs over n + off slots: the first n get the column's blocks moved back down,
                // and the off slots that the raise left above are cleared to air. With off 3 and n
                // 8, eleven blocks are set.
                for (int j = 0; j < n + off; j++) {
                    level.setBlock(p.set(x, base + j, z),
                            j < n ? col[j] : Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        d.columns = new int[0];
        d.offset = 0;
        d.setDirty();
    }

    /**
     * The hammer strike: pillars burst up around {@code at} (only where boss
     * griefing is allowed), and everything close by is thrown up and hurt.
     */
    public static void raise(ServerLevel level, Vec3 at, LivingEntity by, float damage) {
        Data d = data(level);
        // Pillars already standing stay on the list.
        List<Long> placed = new ArrayList<>();
        for (long l : d.pillars) {
            placed.add(l);
        }
        // Without griefing the loop below is empty.
        int r = BossGriefing.allowed(level) ? 3 : -1;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double dist = Math.hypot(dx, dz);
                // A radius of 2.7 keeps a rounded patch of roughly 5x5 with the corners cut off.
                if (dist > 2.7) {
                    continue;
                }
                int x = (int) Math.floor(at.x) + dx;
                int z = (int) Math.floor(at.z) + dz;
                // The ground under (x, z), searched from a little above the strike down.
                int top = Integer.MIN_VALUE;
                // Looks for ground from three blocks above the strike down to six below, so
                // strikes on uneven ground still find a surface; a column with no full block in
                // that range gets no pillar.
                for (int y = (int) Math.floor(at.y) + 3; y >= (int) Math.floor(at.y) - 6; y--) {
                    BlockPos q = new BlockPos(x, y, z);
                    if (level.getBlockState(q).isCollisionShapeFullBlock(level, q)) {
                        top = y;
                        break;
                    }
                }
                if (top == Integer.MIN_VALUE) {
                    continue;
                }
                BlockState topState = level.getBlockState(new BlockPos(x, top, z));
                // Three in the middle, two on the rim.
                int h = dist < 1.5 ? 3 : 2;
                for (int k = 1; k <= h; k++) {
                    BlockPos q = new BlockPos(x, top + k, z);
                    // Only blocks that can be replaced, such as air or grass, are overwritten, and
                    // only positions actually placed are recorded for removal.
                    if (level.getBlockState(q).canBeReplaced()) {
                        // Coarse dirt under a cap of the ground's own top block.
                        level.setBlock(q, k == h ? topState
                                : Blocks.COARSE_DIRT.defaultBlockState(),
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        placed.add(q.asLong());
                    }
                }
            }
        }
        d.pillars = placed.stream().mapToLong(Long::longValue).toArray();
        d.setDirty();

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3.2, 3, 3.2),
                candidate -> candidate != by && candidate.isAlive())) {
            // The vertical speed is set outright, not added, so every entity hit is thrown up the
            // same amount whatever it was doing.
            e.setDeltaMovement(e.getDeltaMovement().x, 1.6, e.getDeltaMovement().z);
            e.hurtMarked = true;
            // Clearing invulnerableTime lets the strike hit even right after other damage.
            e.invulnerableTime = 0;
            e.hurt(level.damageSources().mobAttack(by), damage);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.7F, 0.2F, 1.0F), 2.0F),
                at.x, at.y + 1, at.z, 50, 1.5, 1, 1.5, 0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.COARSE_DIRT.defaultBlockState()), at.x, at.y + 1, at.z, 60, 1.5, 0.8, 1.5, 0.2);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ROOTED_DIRT_BREAK,
                SoundSource.HOSTILE, 3, 0.5F);
    }

    public static void clearPillars(ServerLevel level) {
        Data d = data(level);
        if (d.pillars.length == 0) {
            return;
        }
        for (long l : d.pillars) {
            BlockPos q = BlockPos.of(l);
            level.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        d.pillars = new long[0];
        d.setDirty();
    }

    // ------------------------------------------------------------------
    // The fight
    // ------------------------------------------------------------------

    /** The fight's Ronan, if one is around. */
    private static RonanEntity ronan(ServerLevel level) {
        Vec3 c = new Vec3(ARENA_X, 70, ARENA_Z);
        // Only Ronans that are not free() belong to the fight; if there are several, the first one
        // found is used.
        List<RonanEntity> all = level.getEntitiesOfClass(RonanEntity.class,
                new AABB(c, c).inflate(160, 200, 160), r -> !r.free());
        return all.isEmpty() ? null : all.get(0);
    }

    private static boolean hasOrb(Player p) {
        for (ItemStack s : p.getInventory().items) {
            if (s.is(ModItems.ORB.get())) {
                return true;
            }
        }
        return p.getOffhandItem().is(ModItems.ORB.get());
    }

    static boolean takeOrb(Player p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(ModItems.ORB.get())) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Sealing Morag: while the fight or the raid is on, fighters and the
    // orb's bearer cannot leave.
    // ------------------------------------------------------------------

    /** Server tick at which the fight or the raid last held Morag sealed. */
    private static int sealedAt = Integer.MIN_VALUE;

    private static boolean hordeOn;
    private static int hordeLooked = Integer.MIN_VALUE;
    /** Raiders found by the last scan, to be added to the fight. */
    private static final List<LivingEntity> hordeNew = new ArrayList<>();
    /** When each player was last warned, in game time. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    /** The raid's own boss bar. */
    private static ServerBossEvent raidBar;
    private static int raidTotal;

    /**
     * Whether the raid is on: Morag has collapsed, Ronan is not yet beaten, and
     * the vault is still collapsing or raiders are still alive. Looked up at most
     * every ten ticks.
     */
    private static boolean horde(ServerLevel level, int now) {
        // A result is reused for under ten ticks. The now >= hordeLooked check makes a tick count
        // that went backwards trigger a fresh scan.
        if ((long) now - hordeLooked < 10 && now >= hordeLooked) {
            return hordeOn;
        }
        hordeLooked = now;
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        hordeOn = false;
        if (!registry.isPlaced("morag_collapse") || registry.isPlaced(DONE)) {
            endRaidBar();
            return false;
        }
        Vec3 front = new Vec3(ARENA_X, 70, ARENA_Z);
        List<LivingEntity> raiders = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(front, front).inflate(160, 80, 160),
                e -> e.isAlive() && e.getTags().contains(RAIDER_TAG));
        // Every scan puts all living raiders here, not only the ones that are new; onTick adds
        // each one as a minion again and then empties the list.
        hordeNew.clear();
        hordeNew.addAll(raiders);
        // The raid stays on while the vault is still collapsing, even before any raider is found.
        hordeOn = MoragVault.collapsing(level) || !raiders.isEmpty();
        raidBar(level, raiders.size(), front);
        return hordeOn;
    }

    /** Keeps the raid bar's progress and its players up to date. */
    private static void raidBar(ServerLevel level, int left, Vec3 front) {
        if (left <= 0) {
            endRaidBar();
            return;
        }
        if (raidBar == null) {
            raidBar = new TintedBossEvent(Component.translatable("boss.melmelix.raiders"),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
            raidTotal = 0;
        }
        // raidTotal is the largest count seen, so progress only falls as raiders die: at a peak of
        // 20 with 5 left, the bar shows 0.25.
        raidTotal = Math.max(raidTotal, left);
        raidBar.setProgress(Math.max(0, Math.min(1, (float) left / raidTotal)));
        // Goes over a copy, because removing players changes the bar's own set.
        for (ServerPlayer p : new ArrayList<>(raidBar.getPlayers())) {
            if (p.isRemoved() || p.level() != level) {
                raidBar.removePlayer(p);
            }
        }
        for (ServerPlayer p : level.players()) {
            boolean near = !p.isSpectator()
                    && Math.hypot(p.getX() - front.x, p.getZ() - front.z) < 160;
            if (near && !raidBar.getPlayers().contains(p)) {
                raidBar.addPlayer(p);
            } else if (!near && raidBar.getPlayers().contains(p)) {
                raidBar.removePlayer(p);
            }
        }
    }

    private static void endRaidBar() {
        if (raidBar != null) {
            raidBar.removeAllPlayers();
            raidBar = null;
        }
        raidTotal = 0;
    }

    /**
     * @return true if this player may not leave Morag for {@code to}.
     */
    public static boolean sealsTravel(ServerPlayer p, ResourceKey<Level> to) {
        if (BossFights.exempt(p) || !p.isAlive() || !isMorag(p.serverLevel())) {
            return false;
        }
        // Travel within Morag itself is never sealed.
        if (to == p.level().dimension()) {
            return false;
        }
        // The orb holds its bearer even when that player is not a fighter and no fight is going.
        if (orbSeals(p)) {
            return true;
        }
        // Within two ticks of the last seal, the fight's fighters stay.
        int now = p.server.getTickCount();
        // sealedAt is refreshed every tick while the fight or raid is on, so a gap of more than
        // two ticks means the seal has lapsed. A tick count below sealedAt counts as not sealed.
        if (now < sealedAt || (long) now - sealedAt > 2) {
            return false;
        }
        BossFights.Fight f = BossFights.get(FIGHT);
        return f != null && f.in(p.level()) && f.isFighter(p);
    }

    /**
     * Whether the orb holds this player in Morag: Morag has collapsed, Ronan is
     * not yet beaten, this is no test run, and they carry the orb.
     */
    public static boolean orbSeals(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (BossFights.exempt(p) || !isMorag(level)) {
            return false;
        }
        var registry = ArtifactRegistry.get(level);
        // Ronan's defeat is checked both in Morag's registry and in the server-wide milestone, so
        // either one ends the orb's hold.
        return registry.isPlaced("morag_collapse")
                && !registry.isPlaced(DONE)
                && !Milestones.bossDown(level.getServer(), Milestones.Artifact.ORB)
                && !BossTest.test(level, BossTest.Boss.POWER)
                && bearsOrb(p);
    }

    /** The orb, in the inventory, on the cursor, in pocket relics, or inside anything that carries. */
    static boolean bearsOrb(Player p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (orbIn(inv.getItem(i))) {
                return true;
            }
        }
        if (orbIn(p.containerMenu.getCarried())) {
            return true;
        }
        if (p instanceof ServerPlayer sp) {
            for (ItemStack s : PocketRelics.of(sp)) {
                if (orbIn(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean orbIn(ItemStack s) {
        if (s.isEmpty()) {
            return false;
        }
        if (s.is(ModItems.ORB.get())) {
            return true;
        }
        // Looks only one level down: an orb inside a container that is itself inside another item
        // is not found.
        var box = s.get(DataComponents.CONTAINER);
        if (box != null) {
            for (ItemStack in : box.nonEmptyItems()) {
                if (in.is(ModItems.ORB.get())) {
                    return true;
                }
            }
        }
        var bundle = s.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (ItemStack in : bundle.items()) {
                if (in.is(ModItems.ORB.get())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Refuse a portal exit, with the reason in plain words. */
    public static boolean denyTravel(ServerPlayer p, ResourceKey<Level> to) {
        if (!sealsTravel(p, to)) {
            return false;
        }
        tell(p, sealedKey(p));
        return true;
    }

    /** The seal can come from the orb or from the fight, and each is said as itself. */
    private static String sealedKey(ServerPlayer p) {
        if (orbSeals(p)) {
            return "message.melmelix.ronan.orb_sealed";
        }
        return "message.melmelix.ronan.sealed";
    }

    private static void tell(ServerPlayer p, String key) {
        long now = p.serverLevel().getGameTime();
        Long last = TOLD.get(p.getUUID());
        // A clock that ran backwards counts as long ago.
        if (last == null || now - last >= 30 || now < last) {
            TOLD.put(p.getUUID(), now);
            p.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && sealsTravel(p, event.getDimension())) {
            event.setCanceled(true);
            tell(p, sealedKey(p));
        }
    }

    // ------------------------------------------------------------------
    // The storm: fighters are held inside it.
    // ------------------------------------------------------------------

    /** Server tick the storm was last held; it counts as on for two ticks after. */
    private static int stormTick = Integer.MIN_VALUE;

    private static boolean stormOn(ServerLevel level) {
        int now = level.getServer().getTickCount();
        // The storm counts as on for the tick it was held and the two ticks after, so a brief gap
        // between holds does not drop it.
        return stormAt != null && now >= stormTick && (long) now - stormTick <= 2;
    }

    /** Keeps every fighter inside the storm around {@code c}. */
    static void holdInStorm(ServerLevel level, RonanEntity r, Vec3 c) {
        stormAt = c;
        stormTick = level.getServer().getTickCount();
        BossFights.Fight f = BossFights.get(FIGHT);
        if (f == null) {
            return;
        }
        for (ServerPlayer p : level.players()) {
            if (BossFights.exempt(p) || !p.isAlive() || !f.isFighter(p)) {
                continue;
            }
            hold(level, p, c, r);
        }
    }

    /**
     * Pushes a fighter back in at the wall or the ceiling, or brings them back
     * onto the island if they are far outside.
     */
    private static void hold(ServerLevel level, ServerPlayer p, Vec3 c, RonanEntity r) {
        double dx = p.getX() - c.x, dz = p.getZ() - c.z, d = Math.hypot(dx, dz);
        // The wall sits 1.5 blocks inside the storm's radius, so fighters are turned back before
        // they reach the visible edge.
        double wall = STORM_R - 1.5;
        double top = c.y + STORM_CEILING;
        // Far out means more than 12 below the centre, more than DISC_R + 11 = 25 blocks out, or
        // more than 8 above the ceiling; pushing would not bring such players back, so they are
        // teleported instead.
        if (p.getY() < c.y - 12 || d > DISC_R + 11 || p.getY() > top + 8) {
            // Far out: straight back onto the island.
            Vec3 to = onIsland(level, c, dx, dz, d);
            Flight.setBoost(p, false);
            p.teleportTo(level, to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot());
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            p.fallDistance = 0;
            surge(level, p, r, 4.0f);
            return;
        }
        Vec3 v = p.getDeltaMovement();
        // A boosting flier is caught a tick ahead: the outward and upward parts
        // of their motion are taken away before they reach the wall or ceiling.
        if (Flight.boosting(p)) {
            // The point checked is two ticks of current motion ahead.
            Vec3 next = p.position().add(v.scale(2));
            boolean rim = Math.hypot(next.x - c.x, next.z - c.z) > wall - 1;
            boolean high = next.y > (c.y + STORM_CEILING) - 2;
            if (rim || high) {
                Flight.setBoost(p, false);
                // out is the speed straight away from the centre; taking out * (dx/d, dz/d) away
                // removes only that part and leaves the sideways motion. Near the exact centre
                // there is no outward direction, so out is 0.
                double out = d < 1.0e-3 ? 0 : (v.x * dx + v.z * dz) / d;
                double nx = v.x, ny = v.y, nz = v.z;
                if (rim && out > 0) {
                    nx -= out * dx / d;
                    nz -= out * dz / d;
                }
                if (high && ny > 0) {
                    ny = 0;
                }
                v = new Vec3(nx, ny, nz);
                p.setDeltaMovement(v);
                p.hurtMarked = true;
            }
        }
        if (d > wall) {
            Flight.setBoost(p, false);
            // (ux, uz) points back toward the centre. At the centre itself the direction is
            // undefined, so +z is used.
            double ux = d < 1.0e-3 ? 0 : -dx / d, uz = d < 1.0e-3 ? 1 : -dz / d;
            // Well past the wall: set back just inside it first.
            if (d > STORM_R + 0.5) {
                // The teleport puts the player one block inside the wall, at 18.5 blocks with
                // STORM_R 21, before the inward push is applied.
                p.teleportTo(level, c.x - ux * (wall - 1), p.getY(), c.z - uz * (wall - 1),
                        Set.of(), p.getYRot(), p.getXRot());
            }
            p.setDeltaMovement(ux * 1.3, 0.45, uz * 1.3);
            p.hurtMarked = true;
            p.fallDistance = 0;
            surge(level, p, r, 2.0f);
        }
        if (p.getY() > top) {
            Flight.setBoost(p, false);
            // Well above the ceiling: set back below it first.
            if (p.getY() > top + 2) {
                p.teleportTo(level, p.getX(), top - 3, p.getZ(),
                        Set.of(), p.getYRot(), p.getXRot());
            }
            // The sideways speed is cut to 30% and the player is sent down, so they drop back
            // under the ceiling.
            p.setDeltaMovement(v.x * 0.3, -0.8, v.z * 0.3);
            p.hurtMarked = true;
            p.fallDistance = 0;
            surge(level, p, r, 2.0f);
        }
    }

    /**
     * A spot on the ground eight blocks out from the centre toward the player,
     * or just above the centre if that ground is more than six blocks off in height.
     */
    private static Vec3 onIsland(ServerLevel level, Vec3 c, double dx, double dz, double d) {
        double ux = d < 1.0e-3 ? 0 : dx / d, uz = d < 1.0e-3 ? 1 : dz / d;
        double k = 8;
        double x = c.x + ux * k, z = c.z + uz * k;
        int y = groundY(level, (int) Math.floor(x), (int) Math.floor(z)) + 1;
        // If the ground there is more than six blocks higher or lower than the centre, the player
        // is put just above the centre so they never land in a pit or on a ledge.
        if (Math.abs(y - c.y) > 6) {
            return c.add(0, 0.5, 0);
        }
        return new Vec3(x, y, z);
    }

    /** When each player was last struck by the storm, in game time. */
    private static final Map<UUID, Long> SURGED = new ConcurrentHashMap<>();
    private static boolean skyClear;

    private static void surge(ServerLevel level, ServerPlayer p, RonanEntity r,
                              float damage) {
        // The particles every time; the rest at most every ten ticks.
        level.sendParticles(new DustParticleOptions(new Vector3f(0.6F, 0.12F, 1.0F), 2.0F),
                p.getX(), p.getY() + 1, p.getZ(), 24, 0.6, 0.8, 0.6, 0.0);
        long now = level.getGameTime();
        Long last = SURGED.get(p.getUUID());
        // A game time that went backwards counts as long ago, as in tell().
        if (last != null && now - last < 10 && now >= last) {
            return;
        }
        SURGED.put(p.getUUID(), now);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.getX(), p.getY() + 1, p.getZ(),
                30, 0.5, 0.8, 0.5, 0.3);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 1, p.getZ(),
                8, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.6F, 0.5F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.7F, 1.5F);
        if (damage > 0) {
            p.hurt(r != null ? level.damageSources().indirectMagic(r, r)
                    : level.damageSources().magic(), damage);
        }
        tell(p, "message.melmelix.ronan.storm");
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // Creative, spectator and other exempt players can still teleport out.
        if (!(event.getEntity() instanceof ServerPlayer p) || !isMorag(p.serverLevel())
                || !stormOn(p.serverLevel()) || BossFights.exempt(p)) {
            return;
        }
        // Commands are left alone.
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            return;
        }
        BossFights.Fight f = BossFights.get(FIGHT);
        if (f == null || !f.isFighter(p)) {
            return;
        }
        Vec3 c = stormAt;
        // Allowed targets use the same wall as hold(); the lower limit is 12 below the centre, the
        // same as STORM_FLOOR, and the upper limit is the ceiling.
        double d = Math.hypot(event.getTargetX() - c.x, event.getTargetZ() - c.z);
        if (d <= STORM_R - 1.5
                && event.getTargetY() >= c.y - STORM_FLOOR
                && event.getTargetY() <= c.y + STORM_CEILING) {
            return;
        }
        // A fighter's teleport out of the storm is refused.
        event.setCanceled(true);
        // A refused teleport gives the storm's effects without damage.
        surge(p.serverLevel(), p, ronan(p.serverLevel()), 0.0f);
    }

    private static int skySent = Integer.MIN_VALUE;

    /** Sends the sky state when it changes, and again every 40 ticks. */
    private static void syncSky(ServerLevel level, boolean clear, int now) {
        // The sky state is sent again every 40 ticks even when it has not changed, so players who
        // join or arrive get it. A tick count below skySent also forces a send.
        if (clear == skyClear && (long) now - skySent < 40 && now >= skySent) {
            return;
        }
        skyClear = clear;
        skySent = now;
        for (ServerPlayer p : level.players()) {
            PacketDistributor.sendToPlayer(p, new MoragSkyPayload(clear));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These are statics, not saved data, so they are reset here when the server stops; without
        // that, a world loaded next in the same process would start with them.
        sealedAt = Integer.MIN_VALUE;
        hordeOn = false;
        hordeLooked = Integer.MIN_VALUE;
        hordeNew.clear();
        endRaidBar();
        skyClear = false;
        skySent = Integer.MIN_VALUE;
        stormAt = null;
        stormTick = Integer.MIN_VALUE;
        TOLD.clear();
        SURGED.clear();
        DIED_WITH_ORB.clear();
    }

    // ------------------------------------------------------------------
    // The tick: keeping the fight, the raid, and Ronan's arrival
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isMorag(level)) {
            return;
        }
        Data d = data(level);
        int now = level.getServer().getTickCount();
        // The celestial is looked up only when its phase is on; until then the sky is sent as not
        // torn.
        CelestialEntity awake = d.active && d.celestial ? CelestialFight.celestial(level) : null;
        syncSky(level, awake != null && awake.skyTorn(), now);
        if (d.active) {
            RonanEntity r = ronan(level);
            CelestialEntity c = awake;
            // The fight is kept around a fixed centre at y 70, not the raised grounds.
            BossFights.Fight f = BossFights.keep(FIGHT, level, new Vec3(ARENA_X + 0.5, 70, ARENA_Z + 0.5), FIGHT_R)
                    .boss(r)
                    .offense(r, RONAN_OFFENSE, RONAN_OFFENSE_CAP)
                    .groupScaled();
            if (d.celestial) {
                f.wholeDimension()
                        .boss(c)
                        .offense(c, CELESTIAL_OFFENSE, CELESTIAL_OFFENSE_CAP);
            }
            sealedAt = now;
            // During the fight the raid bar is removed, so only the fight's boss bars are shown.
            endRaidBar();
            // With no boss around for too long, the fight is reset.
            absent = r == null && c == null ? absent + 1 : 0;
            if (absent > 60) {
                fullReset(level);
            }
            // While the fight is active the snapshot is not restored and no summon is tried.
            return;
        } else if (horde(level, now)) {
            // The raid is a fight of its own: its raiders join as minions.
            BossFights.Fight f = BossFights.keep(FIGHT, level,
                            new Vec3(ARENA_X + 0.5, 70, ARENA_Z + 0.5), FIGHT_R)
                    .groupScaled();
            for (LivingEntity raider : hordeNew) {
                f.minion(raider);
            }
            hordeNew.clear();
            sealedAt = now;
        } else {
            BossFights.end(FIGHT);
            endRaidBar();
        }

        // The snapshot goes back in once the grounds are out of play.
        if (d.columns.length > 0 && level.hasChunkAt(new BlockPos(ARENA_X, 70, ARENA_Z))) {
            restore(level);
        }
        // After the fight is called off, the cooldown holds back summoning, but the fight's end
        // and the restore above still run each tick.
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // The summon check runs once a second, and never while a fight Ronan is present.
        if (level.getGameTime() % 20L != 0 || ronan(level) != null) {
            return;
        }
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        if (registry.isPlaced(DONE) || !registry.isPlaced("morag_collapse")) {
            return;
        }
        // Not while the vault is still collapsing.
        if (MoragVault.collapsing(level)) {
            return;
        }
        Vec3 front = new Vec3(ARENA_X, 70, ARENA_Z);
        // Nor while raiders are still alive.
        boolean raiders = !level.getEntitiesOfClass(LivingEntity.class,
                new AABB(front, front).inflate(160, 80, 160),
                e -> e.isAlive() && e.getTags().contains(RAIDER_TAG)).isEmpty();
        if (raiders) {
            return;
        }
        // The first survival player near the arena with the orb summons Ronan.
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative()
                    || p.position().distanceToSqr(front) >= 70.0 * 70.0) {
                continue;
            }
            if (hasOrb(p)) {
                arrive(level, p);
                return;
            }
        }
    }

    /** No natural, generated, patrol or reinforcement spawns in Morag while the fight is on. */
    @SubscribeEvent
    public static void onSpawn(FinalizeSpawnEvent event) {
        if (!(event.getLevel().getLevel() instanceof ServerLevel level) || !isMorag(level)
                || !data(level).active) {
            return;
        }
        MobSpawnType type = event.getSpawnType();
        if (type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION
                || type == MobSpawnType.PATROL || type == MobSpawnType.REINFORCEMENT) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Clear the wild grounds so the fight has room: every hostile mob nearby goes (discarded, no
     * drops). Raiders and named, persistent or owned mobs stay.
     */
    private static void clearWild(ServerLevel level) {
        Vec3 front = new Vec3(ARENA_X, 70, ARENA_Z);
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(front, front).inflate(200, 120, 200),
                e -> e instanceof Enemy
                        && !(e instanceof RonanEntity) && !(e instanceof CelestialEntity)
                        && !e.getTags().contains(RAIDER_TAG)
                        && !e.hasCustomName() && !e.isPersistenceRequired()
                        && !(e instanceof OwnableEntity o && o.getOwnerUUID() != null))) {
            level.sendParticles(ParticleTypes.POOF, m.getX(), m.getY() + 0.5, m.getZ(),
                    6, 0.3, 0.3, 0.3, 0.02);
            m.discard();
        }
    }

    /** Summons Ronan for a test run. */
    public static void testArrive(ServerLevel level, ServerPlayer p) {
        arrive(level, p).testArrival();
    }

    /** Is Ronan's fight under way in this level? */
    public static boolean underWay(ServerLevel level) {
        return data(level).active;
    }

    private static RonanEntity arrive(ServerLevel level, ServerPlayer p) {
        Data d = data(level);
        // He drops in seven blocks from the player, toward the arena, facing them.
        Vec3 toArena = new Vec3(ARENA_X + 0.5 - p.getX(), 0, ARENA_Z + 0.5 - p.getZ());
        // A player within two blocks of the centre has no clear direction to it, so -z is used.
        Vec3 dir = toArena.lengthSqr() < 4 ? new Vec3(0, 0, -1) : toArena.normalize();
        // DISC_R - 7 = 7 blocks from the player toward the centre.
        int x = (int) Math.floor(p.getX() + dir.x * (DISC_R - 7));
        int z = (int) Math.floor(p.getZ() + dir.z * (DISC_R - 7));
        int y = groundY(level, x, z) + 1;

        RonanEntity ronan = new RonanEntity(ModEntities.RONAN.get(), level);
        // atan2 gives the angle from the spawn spot to the player; taking off 90 degrees turns it
        // into Minecraft's yaw, where 0 faces +z, so he faces the player.
        float yaw = (float) (Math.atan2(p.getZ() - (z + 0.5), p.getX() - (x + 0.5)) * 180 / Math.PI) - 90;
        // He starts 26 blocks above the ground and drops in.
        ronan.moveTo(x + 0.5, y + 26, z + 0.5, yaw, 0);
        ronan.setYHeadRot(yaw);
        ronan.yBodyRot = yaw;
        ronan.arriveFor(p);
        level.addFreshEntity(ronan);
        clearWild(level);

        // The fight is marked active only after Ronan has been added; arrive() is not called from
        // anywhere that checks active first.
        d.active = true;
        d.setDirty();
        absent = 0;
        // Announced to everyone in Morag.
        level.playSound(null, x, y, z, SoundEvents.WITHER_SPAWN,
                SoundSource.HOSTILE, 3.0f, 0.6f);
        for (ServerPlayer pl : level.players()) {
            pl.sendSystemMessage(Component.translatable("message.melmelix.ronan.arrive")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        return ronan;
    }

    /** Ticks after a withdrawal before Ronan can be summoned again. */
    private static int cooldown;

    /** Call the fight off, dropping the orb back if Ronan had it. */
    public static void callOff(ServerLevel level, boolean announce) {
        callOff(level, announce, true);
    }

    /** @param give whether the orb is dropped back; a test run never drops it. */
    private static void callOff(ServerLevel level, boolean announce, boolean give) {
        Data d = data(level);
        String withdraws = d.celestial ? "message.melmelix.celestial.withdraws"
                : "message.melmelix.ronan.withdraws";
        RonanEntity r = ronan(level);
        // Ronan leaves, and everything of his fight with him.
        Vec3 c = new Vec3(ARENA_X, 70, ARENA_Z);
        for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(160, 200, 160),
                candidate -> candidate instanceof RonanEntity ro && !ro.free()
                        || candidate instanceof ShockwaveEntity
                        || candidate instanceof PowerMissileEntity
                        || candidate instanceof EvokerFangs)) {
            e.discard();
        }
        for (CelestialEntity cel : level.getEntities(ModEntities.CELESTIAL.get(),
                candidate -> !candidate.free())) {
            cel.discard();
        }
        for (CelestialMeteorEntity m : level.getEntities(ModEntities.CELESTIAL_METEOR.get(),
                candidate -> true)) {
            m.release();
        }
        // The celestial and its meteors are cleared and the flag dropped before restore(), so the
        // grounds go back down after everything is gone.
        CelestialFight.cleanUp(level);
        d.celestial = false;
        restore(level);
        boolean test = BossTest.test(level, BossTest.Boss.POWER);
        // Dropped if the saved flag says Ronan has the orb or the live Ronan holds it, so it comes
        // back after a restart too.
        if (give && !test && (d.orbTaken || (r != null && r.holdsOrb()))) {
            // The orb goes to the fixed spot at the rim, not where Ronan stood.
            dropOrb(level);
        }
        d.orbTaken = false;
        d.active = false;
        d.setDirty();
        BossFights.end(FIGHT);
        // 200 ticks is about ten seconds before another summon.
        cooldown = 200;
        if (announce) {
            for (ServerPlayer p : level.players()) {
                p.sendSystemMessage(Component.translatable(withdraws).withStyle(ChatFormatting.DARK_PURPLE));
            }
        }
    }

    /** The orb back on the ground fourteen blocks south of the centre, never despawning. */
    private static void dropOrb(ServerLevel level) {
        // The drop spot is fourteen blocks south of the centre, at the disc's rim.
        int y = groundY(level, ARENA_X, ARENA_Z + 14) + 1;
        ItemEntity item = new ItemEntity(level, ARENA_X + 0.5, y + 0.5, ARENA_Z + 14.5,
                new ItemStack(ModItems.ORB.get()));
        // Unlimited lifetime, so an orb left on the ground never despawns.
        item.setUnlimitedLifetime();
        item.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(item);
    }

    /**
     * Ronan is beaten: settle the milestone, quests and locks, and mark the
     * fight done.
     */
    public static void won(ServerLevel level) {
        won(level, "message.melmelix.ronan.won");
    }

    /** @param message the victory message sent to everyone in Morag. */
    public static void won(ServerLevel level, String message) {
        Data d = data(level);
        // Only the pillars are removed here; the raised grounds are restored by onTick once active
        // is false.
        clearPillars(level);
        CelestialFight.releaseChunk(level);
        d.celestial = false;
        d.active = false;
        d.orbTaken = false;
        d.setDirty();
        // A test run only ends the fight.
        if (BossTest.test(level, BossTest.Boss.POWER)) {
            BossFights.end(FIGHT);
            return;
        }
        Milestones.bossDefeated(level.getServer(), Milestones.Artifact.ORB);
        // The worthiness credit is tied to the celestial victory message, so only a win through
        // that message counts.
        if ("message.melmelix.celestial.won".equals(message)) {
            Worthiness.bossFight(level.getServer(), FIGHT, "celestial");
        }
        QuestLog.slainBy(level.getServer(), FIGHT, "ronan");
        BossFights.end(FIGHT);
        LOCK.releaseAll(level.getServer());
        // The done marker is set here; onArrive checks it before regenerating Morag for a new
        // claim.
        ArtifactRegistry.get(level).placed(DONE, level.dimension(), new BlockPos(ARENA_X, 70, ARENA_Z));
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable(message).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * A fighter walks away from the fight in Morag. Returns whether they were
     * one of its fighters.
     */
    public static boolean abandon(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel morag) || !isMorag(morag)) {
            return false;
        }
        BossFights.Fight f = BossFights.get(FIGHT);
        if (f == null || !f.in(morag) || !f.isFighter(p)) {
            return false;
        }
        if (data(morag).active) {
            left(p, morag);
        } else {
            // Before Ronan has come: if nobody else is near, the orb is taken
            // from them and Morag reset.
            Vec3 c = new Vec3(ARENA_X, 70, ARENA_Z);
            // Before Ronan comes, spectators do not count as others; after, in left(), it is
            // exempt players who do not count.
            boolean others = morag.players().stream().anyMatch(o -> o != p
                    && !o.isSpectator() && o.isAlive()
                    && o.position().distanceToSqr(c) < 140.0 * 140.0);
            if (!others && !BossTest.test(morag, BossTest.Boss.POWER)) {
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                    if (p.getInventory().getItem(i).is(ModItems.ORB.get())) {
                        // Every slot holding the orb is emptied, whatever the stack size. Orbs in
                        // containers, on the cursor or in pocket relics are left.
                        p.getInventory().setItem(i, ItemStack.EMPTY);
                    }
                }
                fullReset(morag);
            }
        }
        return true;
    }

    /**
     * A player left the fight: their orb is taken (not on a test run), and the
     * fight resets if nobody else is still in it.
     */
    private static void left(ServerPlayer p, ServerLevel morag) {
        if (!data(morag).active) {
            return;
        }
        if (!BossTest.test(morag, BossTest.Boss.POWER)) {
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                if (p.getInventory().getItem(i).is(ModItems.ORB.get())) {
                    p.getInventory().setItem(i, ItemStack.EMPTY);
                }
            }
        }
        Vec3 c = new Vec3(ARENA_X, 70, ARENA_Z);
        // In the celestial phase the fight spans the whole dimension.
        boolean whole = data(morag).celestial;
        // A player still fighting on after falling counts as others, so their teammates can
        // finish.
        boolean others = BossFights.fightsOn(FIGHT, p) || morag.players().stream()
                .anyMatch(o -> o != p && o.isAlive() && !BossFights.exempt(o)
                        && (whole || o.position().distanceToSqr(c) < 140.0 * 140.0));
        if (!others) {
            fullReset(morag);
        }
    }

    /**
     * Reset Morag and the orb. A test run is only called off.
     */
    private static void fullReset(ServerLevel level) {
        if (BossTest.test(level, BossTest.Boss.POWER)) {
            // A test run is called off without dropping an orb, and Morag is not reset.
            callOff(level, false, false);
            absent = 0;
            return;
        }
        Resets.orb(level.getServer());
        absent = 0;
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !event.getFrom().location().equals(MelmeLixMod.id("morag"))) {
            return;
        }
        ServerLevel morag = p.server.getLevel(event.getFrom());
        if (morag != null) {
            left(p, morag);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isMorag(p.serverLevel())) {
            return;
        }
        // During a fight, moved away from the grounds first so they do not log
        // back in inside it.
        if (data(p.serverLevel()).active) {
            // The spot is in front of the grounds on the south side, 14 blocks out from z 0,
            // facing north toward them.
            int y = groundY(p.serverLevel(), ARENA_X, -14) + 1;
            p.teleportTo(p.serverLevel(), ARENA_X + 0.5, y, -13.5,
                    Set.of(), 180, 0);
            p.fallDistance = 0;
        }
        // The teleport comes before left(), so the player is already away from the grounds when
        // they are counted.
        left(p, p.serverLevel());
    }

    // ------------------------------------------------------------------
    // Dying with the orb: it is taken on respawn outside Morag and dropped
    // back in Morag.
    // ------------------------------------------------------------------

    private static final Set<UUID> DIED_WITH_ORB = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Noted here; the orb is taken on respawn.
        if (event.getEntity() instanceof ServerPlayer p
                && isMorag(p.serverLevel()) && orbSeals(p)) {
            DIED_WITH_ORB.add(p.getUUID());
        }
        if (!(event.getEntity() instanceof ServerPlayer dead)
                || !isMorag(dead.serverLevel()) || !data(dead.serverLevel()).active) {
            return;
        }
        RonanEntity r = ronan(dead.serverLevel());
        // A death far from Ronan, 90 blocks or more, does not affect the fight.
        if (r == null || r.distanceToSqr(dead) < 90 * 90) {
            // While the fight goes on with others, the fallen stay part of it;
            // otherwise it is called off.
            if (BossFights.fightsOn(FIGHT, dead)) {
                BossFights.fellFightingOn(dead);
            } else {
                callOff(dead.serverLevel(), true);
            }
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !DIED_WITH_ORB.remove(p.getUUID())
                || event.isEndConquered() || isMorag(p.serverLevel())) {
            return;
        }
        ServerLevel morag = p.server.getLevel(
                ResourceKey.create(Registries.DIMENSION, MORAG_ID));
        if (morag == null || BossFights.exempt(p)) {
            return;
        }
        boolean had = false;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(ModItems.ORB.get())) {
                p.getInventory().setItem(i, ItemStack.EMPTY);
                had = true;
            }
        }
        if (had) {
            // One orb is dropped however many stacks were cleared.
            dropOrb(morag);
            p.displayClientMessage(Component.translatable("message.melmelix.ronan.orb_left")
                    .withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /** Put the fight back to the start, forgetting that it was won. */
    public static void reset(ServerLevel level) {
        // Called off without dropping the orb, and with no message.
        callOff(level, false, false);
        Data d = data(level);
        d.orbTaken = false;
        d.setDirty();
        ArtifactRegistry.get(level).forget(DONE);
        // The cooldown is cleared, so Ronan can be summoned again straight away.
        cooldown = 0;
    }
}

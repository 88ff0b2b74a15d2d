/*
 * Runs the Morag vault sequence in the Morag dimension. A lever click records a slide in SLIDING:
 * players first need the fight lock and a party vote, while other entities skip both. The level
 * tick then moves the door wall one column per step until the vault is open. Every 20 ticks
 * watchOrb checks the open vault's pedestal; once no orb is found there or held, it marks the
 * registry, starts the COLLAPSING countdown and sends the first raider wave. Each countdown tick
 * drops ceiling blocks, and at the midpoint a second wave arrives with a Warden.
 */
package com.melmelix.world.realm;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossTest;
import com.melmelix.party.PartyVote;
import com.melmelix.ronan.RonanFight;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Morag vault: the lever slides the vault door open, and taking the Orb
 * from the pedestal starts a timed collapse with two raider waves, the
 * second one joined by a Warden.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MoragVault {

    private MoragVault() {}

    private static final ResourceLocation MORAG_ID = MelmeLixMod.id("morag");
    private static boolean isMorag(ServerLevel l) { return l.dimension().location().equals(MORAG_ID); }

    /**
     * The door counts as closed while the block at x=2 is still brick, and the slide only turns it
     * to air on its last step (k=4). So closed() stays true during the slide, and callers also
     * check SLIDING.
     */
    private static boolean closed(ServerLevel l) {
        return l.getBlockState(new BlockPos(2, 71, 57)).is(Blocks.CHISELED_STONE_BRICKS);
    }

    /** Lever use: opens the vault door after the party vote for the Ronan fight. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isMorag(level)) return;
        if (!event.getPos().equals(MoragRealm.LEVER)) return;
        // Returning here means no fight lock is claimed and no vote starts for a door that is
        // already moving or open.
        if (SLIDING.containsKey(level) || !closed(level)) return;
        // This runnable is run directly for non-player entities and handed to the vote for
        // players. It only records step 0 and plays the start sounds; onTick makes the block
        // changes.
        Runnable open = () -> {
            if (SLIDING.containsKey(level) || !closed(level)) return; // re-check at commit
            SLIDING.put(level, 0);
            BlockPos door = new BlockPos(0, 73, 57);
            level.playSound(null, door, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 2.0F, 0.4F);
            level.playSound(null, door, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 2.0F, 0.5F);
        };
        // If the lock is already held, busy reports it to that player and no vote starts.
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Claim the fight lock before the vote starts.
            if (!RonanFight.LOCK.claim(sp)) { RonanFight.LOCK.busy(sp); return; }
            // The gate receives the open runnable instead of running it here, so the door opens
            // only when PartyVote invokes it, possibly later; that is why open checks its
            // conditions again.
            PartyVote.gate(sp, PartyVote.RONAN, open);
        } else {
            // Any other entity that triggers the lever opens the door without a lock or a vote.
            open.run();
        }
    }

    /** The stone slide: the door opens one block per step (sound = feedback). */
    private static final java.util.Map<ServerLevel, Integer> SLIDING = new java.util.HashMap<>();
    /**
     * The slide advances only on game ticks divisible by 10, so its five steps (k=0 to 4) take
     * about 50 ticks. SLIDING holds the next step index per level.
     */
    private static final int STEP_TICKS = 10;

    /**
     * Remaining collapse ticks per level. onTick runs one collapse step for every value from 400
     * down to 0, which is 401 ticks, then removes the entry.
     */
    private static final java.util.Map<ServerLevel, Integer> COLLAPSING = new java.util.HashMap<>();
    public  static final int COLLAPSE_TICKS = 400;

    public static boolean collapsing(ServerLevel level) { return COLLAPSING.containsKey(level); }

    /** Clears the slide and collapse state of the level. */
    public static void reset(ServerLevel level) {
        // Only the in-memory state is cleared. The morag_collapse registry entry stays, so
        // watchOrb will not start another collapse while it remains.
        SLIDING.remove(level);
        COLLAPSING.remove(level);
    }

    /** Poll the pedestal: once the open vault's orb is gone, the collapse starts. */
    private static void watchOrb(ServerLevel level) {
        // There is nothing to watch while the door is closed or still sliding, or while a collapse
        // is already counting down.
        if (COLLAPSING.containsKey(level) || closed(level) || SLIDING.containsKey(level)) return;
        var reg = com.melmelix.world.ArtifactRegistry.get(level);
        // An unloaded pedestal chunk is skipped, so the entity search below cannot come back empty
        // merely because the chunk is absent.
        if (reg.isPlaced("morag_collapse") || !level.hasChunkAt(MoragRealm.PEDESTAL)) return;
        // No collapse while the orb is counted as held.
        if (BossTest.held("orb")) return;
        // The orb counts as still present if any ORB container entity lies within 3 blocks of the
        // pedestal's block box.
        if (!level.getEntitiesOfClass(com.melmelix.container.ContainerEntity.class,
                new net.minecraft.world.phys.AABB(MoragRealm.PEDESTAL).inflate(3),
                c -> c.kind() == com.melmelix.container.ContainerKind.ORB).isEmpty()) return;
        // Recorded in the registry, so the collapse starts only once.
        reg.placed("morag_collapse", level.dimension(), MoragRealm.PEDESTAL);
        // The countdown starts at 400. The sounds and the red action-bar message (the true flag)
        // announce the start to every player in the level.
        COLLAPSING.put(level, COLLAPSE_TICKS);
        BlockPos mid = new net.minecraft.core.BlockPos(0, 74, 48);
        level.playSound(null, mid, net.minecraft.sounds.SoundEvents.WARDEN_EMERGE,
                net.minecraft.sounds.SoundSource.BLOCKS, 4.0F, 0.5F);
        level.playSound(null, mid, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 4.0F, 0.4F);
        for (ServerPlayer p : level.players())
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.melmelix.morag.collapse")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
        // Wave 0 spawns together with the collapse; onTick sends wave 1 when 200 ticks are left.
        raiders(level, 0);
    }

    /** Raider entity pool by wave (0 = opening, 1 = larger party + Warden). */
    private static void raiders(ServerLevel level, int wave) {
        var P = net.minecraft.world.entity.EntityType.PILLAGER;
        var V = net.minecraft.world.entity.EntityType.VINDICATOR;
        var E = net.minecraft.world.entity.EntityType.EVOKER;
        var R = net.minecraft.world.entity.EntityType.RAVAGER;
        var W = net.minecraft.world.entity.EntityType.WITCH;
        var I = net.minecraft.world.entity.EntityType.ILLUSIONER;
        // Any wave other than 0 gets the 12-mob party, but only wave 1 adds the Warden.
        var party = wave == 0
                ? new net.minecraft.world.entity.EntityType<?>[]{P, P, P, P, V, V, V, E, W, R}
                : new net.minecraft.world.entity.EntityType<?>[]{P, P, P, V, V, V, V, E, E, I, W, R};
        var r = level.getRandom();
        for (int i = 0; i < party.length; i++) {
            // Spread the party evenly along an arc.
            double a = Math.PI * (0.15 + 0.7 * i / (party.length - 1.0));
            // Angles run from 0.15π to 0.85π. For the first of ten mobs, a=0.15π gives
            // x=round(-0.891*26)=-23 and z=22-round(0.454*22)-(0..3), so z is 9 to 12. The last
            // mob mirrors it at x=23, and the arc's middle comes nearest z=0, minus up to 3.
            spawnClear(level, party[i],
                    (int) Math.round(-Math.cos(a) * 26),
                    22 - (int) Math.round(Math.sin(a) * 22) - r.nextInt(4),
                    net.minecraft.world.entity.MobSpawnType.EVENT);
        }
        if (wave == 1) // the second wave brings a Warden
            spawnClear(level, net.minecraft.world.entity.EntityType.WARDEN,
                    0, -6, net.minecraft.world.entity.MobSpawnType.TRIGGERED);
    }

    /** Walks outward rings around (x, z) until a non-colliding, dry,
     *  solid-floored spot is found; spawns nothing if none exists. */
    private static void spawnClear(ServerLevel level,
            net.minecraft.world.entity.EntityType<?> type, int x, int z,
            net.minecraft.world.entity.MobSpawnType why) {
        // One mob is created and moved from spot to spot; if no spot passes, it is never added to
        // the level.
        Entity e = type.create(level);
        // Types that are not a Mob cannot be finalized, so nothing spawns for them.
        if (!(e instanceof net.minecraft.world.entity.Mob mob)) return;
        // Ring 0 tests the centre once and ring n tests 8n evenly spaced points, so at most 289
        // spots within 8 blocks are tried.
        for (int ring = 0; ring <= 8; ring++)
            for (int k = 0; k < Math.max(1, ring * 8); k++) {
                double a = ring == 0 ? 0 : 2 * Math.PI * k / (ring * 8);
                int px = x + (int) Math.round(Math.cos(a) * ring);
                int pz = z + (int) Math.round(Math.sin(a) * ring);
                if (pz > 23 && Math.abs(px) <= 19) continue; // keep out of the inner area
                level.getChunk(px >> 4, pz >> 4); // make sure the chunk is loaded
                // MOTION_BLOCKING gives the first free y above the topmost blocking block, so y-1
                // is the surface block that must be solid.
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, px, pz);
                if (!level.getBlockState(new BlockPos(px, y - 1, pz)).isSolid()) continue;
                mob.moveTo(px + 0.5, y, pz + 0.5, 180, 0);
                // A spot is kept only if the mob's box there collides with no blocks or entities
                // and touches no liquid.
                if (level.noCollision(mob) && !level.containsAnyLiquid(mob.getBoundingBox())) {
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), why, null);
                    // Persistence keeps the raiders from despawning when players move away, and
                    // the tag marks them as spawned by this vault.
                    mob.setPersistenceRequired();
                    mob.addTag("melmelix_raider");
                    level.addFreshEntity(mob);
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            px + 0.5, y + 1, pz + 0.5, 10, 0.4, 0.6, 0.4, 0.02);
                    return;
                }
            }
    }

    /** One collapse step: in three random columns the lowest overhanging
     *  block falls as an entity, with periodic rumble sounds. */
    private static void collapse(ServerLevel level, int left) {
        var r = level.getRandom();
        // Each of three random columns (x from -14 to 14, z from 29 to 69) drops at most one
        // block: the lowest one between y=72 and 83 that has air beneath it.
        for (int i = 0; i < 3; i++) {
            int x = -14 + r.nextInt(29), z = 29 + r.nextInt(41);
            for (int y = 72; y < 84; y++) {
                BlockPos below = new BlockPos(x, y - 1, z);
                BlockPos at = new BlockPos(x, y, z);
                var state = level.getBlockState(at);
                // Fluids, blocks with block entities and unbreakable blocks (negative destroy
                // speed) stay in place.
                if (level.getBlockState(below).isAir() && !state.isAir() && state.getFluidState().isEmpty()
                        && !state.hasBlockEntity() && state.getDestroySpeed(level, at) >= 0) {
                    net.minecraft.world.entity.item.FallingBlockEntity falling =
                            net.minecraft.world.entity.item.FallingBlockEntity.fall(level, at, state);
                    // The falling block deals 2 damage per block fallen, capped at 30.
                    falling.setHurtsEntities(2.0F, 30);
                    level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                    net.minecraft.core.particles.ParticleTypes.FALLING_DUST, state),
                            x + 0.5, y, z + 0.5, 12, 1.2, 0.2, 1.2, 0);
                    break;
                }
            }
        }
        // With left counting down from 400, rumbles play every 15 ticks and the crash every 40.
        // The crash fires on the first tick because 400 is a multiple of 40 but not of 15, and
        // both play at left=0.
        if (left % 15 == 0) {
            BlockPos at = new net.minecraft.core.BlockPos(r.nextInt(25) - 12, 74, 28 + r.nextInt(40));
            level.playSound(null, at, r.nextBoolean()
                            ? net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK
                            : net.minecraft.sounds.SoundEvents.BASALT_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 3.0F, 0.5F);
        }
        if (left % 40 == 0) { // occasional louder crash
            BlockPos at = new net.minecraft.core.BlockPos(0, 76, 48);
            level.playSound(null, at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 2.5F, 0.4F);
        }
    }

    @SubscribeEvent
    public static void onTick(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isMorag(level)) return;
        // watchOrb runs once every 20 game ticks.
        if (level.getGameTime() % 20 == 0) watchOrb(level);
        // The collapse step and the slide below are independent and can both run on the same tick.
        Integer left = COLLAPSING.get(level);
        if (left != null) {
            collapse(level, left);
            if (left == 200) { // halfway through the collapse: second wave
                raiders(level, 1);
                for (ServerPlayer p : level.players())
                    p.displayClientMessage(net.minecraft.network.chat.Component
                            .translatable("message.melmelix.morag.wave")
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED), true);
            }
            // The step for left=0 still runs before the entry is removed.
            if (left <= 0) COLLAPSING.remove(level);
            else COLLAPSING.put(level, left - 1);
        }
        // Steps happen only on ticks divisible by STEP_TICKS, so the first step can come up to 10
        // ticks after the door is opened.
        if (!SLIDING.containsKey(level) || level.getGameTime() % STEP_TICKS != 0) return;
        int k = SLIDING.get(level); // each step shifts the wall one block along +x
        int z = 57;
        for (int y = 71; y <= 75; y++) {
            // For k=0 the column at x=-2 becomes air and x=3 becomes brick. After k=4 the wall
            // that spanned x=-2..2 stands at x=3..7, leaving that gap open for y=71..75. Flag 3
            // notifies neighbours and sends the change to clients.
            level.setBlock(new BlockPos(-2 + k, y, z), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(3 + k, y, z), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 3);
        }
        BlockPos door = new BlockPos(k, 73, z);
        level.playSound(null, door, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 2.0F, 0.35F);
        // Step 4 is the last. Removing the entry makes closed() false and the slide finished, so
        // watchOrb begins checking the pedestal.
        if (k == 4) {
            level.playSound(null, door, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1.5F, 0.4F);
            level.playSound(null, door, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5F, 0.6F);
            SLIDING.remove(level);
        } else SLIDING.put(level, k + 1);
    }
}

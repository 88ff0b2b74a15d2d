package com.melmelix.chambers;

import com.melmelix.MelmeLixMod;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.stones.StoneAwards;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.svartalfheim.ConvergenceRiftEntity;
import com.melmelix.westview.WitchOrbEntity;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.realm.RealmNoise;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

/**
 * Server-side control of the Malekith fight in the Chambers dimension: holding everyone to the
 * arena, crumbling and collapsing the room, resetting it, handing out the rewards and opening
 * the rift home afterwards.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MalekithFight {

    private MalekithFight() {}

    /** Centre of the arena. */
    public static final Vec3 CENTRE = new Vec3(0.0, 66.0, 0.0);

    /** Radius the fight is held to; see {@link #bound}. */
    public static final double ARENA_R = 23.0;

    /** Where Malekith is placed when spawned. */
    public static final Vec3 HOME = new Vec3(0.5, 65.0, -12.5);

    /** Id of this fight with {@link BossFights}. */
    public static final String FIGHT = "malekith";

    private static final Map<ServerLevel, List<BlockPos>> CRUMBLING = new HashMap<>();
    private static final Map<UUID, Integer> DEBRIS = new HashMap<>();

    /**
     * When each entity was last warned at the edge of the arena, so the warning goes out at most
     * once every 15 ticks rather than on every tick they are pushed back.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    /** Whether the torn-room check has run since the server started. */
    private static boolean checked;
    private static int absent;

    static {
        // No teleporting away from an engaged Malekith.
        TeleportLock.add(p -> {
            MalekithEntity m = boss(p.serverLevel());
            // Only counts within 70 blocks of the centre, so players elsewhere in the Chambers
            // keep the use of teleports.
            return m != null && m.engaged() && p.position().distanceToSqr(CENTRE) < 70 * 70;
        });
    }

    /** Whether the level is the Chambers dimension. */
    public static boolean isChambers(Level level) {
        return level.dimension().location().equals(CHAMBERS_ID);
    }

    private static final ResourceLocation CHAMBERS_ID =
            MelmeLixMod.id("chambers");

    /**
     * Returns the first Malekith found inside an 80 by 60 by 80 box around the centre, or null
     * outside the Chambers or when there is none.
     */
    public static MalekithEntity boss(ServerLevel level) {
        // Only looks in the Chambers, and only around the arena.
        if (!isChambers(level)) return null;
        List<MalekithEntity> all = level.getEntitiesOfClass(MalekithEntity.class,
                new AABB(CENTRE, CENTRE).inflate(80, 60, 80), m -> !m.free());
        return all.isEmpty() ? null : all.get(0);
    }

    public static ChamberEntity chamber(ServerLevel level) {
        // Looks only close to the arena centre.
        List<ChamberEntity> all = level.getEntitiesOfClass(ChamberEntity.class,
                new AABB(CENTRE, CENTRE).inflate(16));
        return all.isEmpty() ? null : all.get(0);
    }

    public static List<ServerPlayer> fighters(ServerLevel level) {
        // Living, non-spectator players within 60 blocks of the centre. The same test is written
        // out again in onDeath and left.
        return level.getPlayers(p -> p.isAlive() && !p.isSpectator()
                && p.position().distanceToSqr(CENTRE) < 60 * 60);
    }

    // ---- The walls -----------------------------------------------------------------

    /**
     * Radius of the floor's outer edge at (x, z): a wavy ring of about 25.5 blocks, roughened
     * with noise.
     */
    public static double edge(double x, double z) {
        double a = Math.atan2(z, x); // 0 = east, + = south (world axes)
        // The sine gives four lobes of 1.5 blocks each way, and the noise term, centred by
        // subtracting 0.5, adds up to about 1.5 more. The edge therefore lies roughly between 22.5
        // and 28.5 blocks out.
        return 25.5 + 1.5 * Math.sin(a * 4 + 0.6) + (RealmNoise.fbm(x, z, 7, 2, 61) - 0.5) * 3.0;
    }

    /** Blocks that survive the crumble. */
    private static boolean stays(int x, int y, int z) {
        // Measures from the block's middle, for example block (3, 4) lies 5.70 blocks out.
        double d = Math.hypot(x + 0.5, z + 0.5);
        if (y <= 64) return d <= edge(x + 0.5, z + 0.5);                 // the floor inside the edge
        if (y == 65 && d <= 8.5) return true;                            // the raised ring in the middle
        // This is a 4 by 4 column spanning x and z from -2 to 1. Anything above y 65 outside it is
        // always removed.
        return x >= -2 && x <= 1 && z >= -2 && z <= 1 && y <= 77;        // the central column
    }

    /**
     * Queue every block of the room that does not stay, layer by layer and shuffled within each
     * layer, for {@link #crumbleTick} to remove.
     */
    public static void startCrumble(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        Realm realm = Realm.byId("chambers");
        int r = 34;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = realm.minY(); y <= realm.maxY(); y++) {
            List<BlockPos> layer = new ArrayList<>();
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (stays(x, y, z)) continue;
                    if (!level.getBlockState(p.set(x, y, z)).isAir()) layer.add(p.immutable());
                }
            }
            // The seed is y * 31 as a long, so the multiplication cannot overflow for any level
            // height.
            Collections.shuffle(layer, new Random(y * 31L));
            // Layers are appended bottom-up and crumbleTick removes from the end of the list, so
            // the top of the room goes first. Each layer is shuffled with a seed from its y, so
            // the same room always crumbles in the same order.
            out.addAll(layer); // taken from the end, so the highest layers go first
        }
        CRUMBLING.put(level, out);
        level.playSound(null, CENTRE.x, CENTRE.y + 10, CENTRE.z, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 4f, 0.4f);
    }

    /** Removes a share of the queued blocks so that the queue is empty after {@code ticksLeft} ticks. */
    public static void crumbleTick(ServerLevel level, int ticksLeft) {
        List<BlockPos> list = CRUMBLING.get(level);
        if (list == null || list.isEmpty()) return;
        // Removes size/ticksLeft entries this tick, at least one, and everything once ticksLeft is
        // 1 or less. With 900 queued and 30 ticks left that is 30 a tick, so the queue drains on
        // time as long as ticksLeft counts down by one per call.
        int n = ticksLeft <= 1 ? list.size() : Math.max(1, list.size() / ticksLeft);
        int from = list.size() - n;
        int debris = 0;
        for (int i = list.size() - 1; i >= from; i--) {
            BlockPos pos = list.remove(i);
            BlockState s = level.getBlockState(pos);
            if (s.isAir()) continue;
            // A few blocks with an open side become floating debris; the rest simply vanish.
            if (debris < 6 && DEBRIS.size() < 360 && level.random.nextInt(14) == 0 && open(level, pos)) {
                FallingBlockEntity f = FallingBlockEntity.fall(level, pos, s);
                f.disableDrop();
                f.setNoGravity(true); // drifts; debrisTick moves and removes it
                f.setDeltaMovement((level.random.nextDouble() - .5) * 0.12,
                        0.05 + level.random.nextDouble() * 0.12,
                        (level.random.nextDouble() - .5) * 0.12);
                // Each piece drifts for 50 to 99 ticks before debrisTick removes it.
                DEBRIS.put(f.getUUID(), 50 + level.random.nextInt(50));
                debris++;
            } else {
                // Flag 18 is 2 | 16: the change is sent to clients, and neighbour shape updates
                // are skipped. This stops the blocks around a removed one from reacting while the
                // room is emptied.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
            }
        }
        if (level.getGameTime() % 12 == 0)
            level.playSound(null, CENTRE.x, CENTRE.y + 8, CENTRE.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 4f, 0.5f);
        // Dropping the empty list tells the rest of the class that no crumble is running in this
        // level.
        if (list.isEmpty()) CRUMBLING.remove(level);
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (level.getBlockState(pos.relative(d)).isAir()) return true;
        }
        return false;
    }

    /** Moves the floating debris and removes each piece in a puff of red dust when its time runs out. */
    private static void debrisTick(ServerLevel level) {
        if (DEBRIS.isEmpty()) return;
        List<UUID> gone = new ArrayList<>();
        for (Map.Entry<UUID, Integer> e : DEBRIS.entrySet()) {
            Entity f = level.getEntity(e.getKey());
            // The countdown is worked out before the null check, so a piece whose entity is no
            // longer loaded is dropped without being decremented.
            int left = e.getValue() - 1;
            if (f == null) { gone.add(e.getKey()); continue; }
            f.setDeltaMovement(f.getDeltaMovement().scale(0.98).add(0, 0.004, 0)); // damped, with a slight upward drift
            if (left <= 0) {
                level.sendParticles(new DustParticleOptions(new Vector3f(0.7f, 0.04f, 0.08f), 1.5f),
                        f.getX(), f.getY() + 0.5, f.getZ(), 6, .3, .3, .3, 0);
                f.discard();
                gone.add(e.getKey());
            } else e.setValue(left);
        }
        // Keys are collected first and removed afterwards, because removing from DEBRIS inside the
        // entry loop would throw a ConcurrentModificationException.
        gone.forEach(DEBRIS::remove);
    }

    /** Whether the room has been torn open: the blocks at (0, 74, -30) and (0, 74, 30) are both air. */
    public static boolean torn(ServerLevel level) {
        return level.getBlockState(new BlockPos(0, 74, -30)).isAir()
                && level.getBlockState(new BlockPos(0, 74, 30)).isAir();
    }

    // ---- The act ------------------------------------------------------------------

    /**
     * Put the Chamber back the way it was: stop any crumbling, remove the debris and falling
     * blocks, rebuild the room and lift fighters out of any blocks they are stuck in.
     */
    public static void restore(ServerLevel level) {
        CRUMBLING.remove(level);
        // The debris is discarded before DEBRIS is cleared. A falling block with no gravity would
        // otherwise float on in the rebuilt room.
        for (UUID id : DEBRIS.keySet()) {
            Entity f = level.getEntity(id);
            if (f != null) f.discard();
        }
        DEBRIS.clear();
        for (Entity e : level.getEntities((Entity) null,
                new AABB(CENTRE, CENTRE).inflate(60),
                e -> e instanceof FallingBlockEntity)) e.discard();
        Realm realm = Realm.byId("chambers");
        int r = 34;
        // The rebuild covers the same 34-block square as startCrumble, so every block that
        // crumbled is put back.
        realm.rebuild(level, -r, realm.minY(), -r, r, realm.maxY(), r, false);
        for (ServerPlayer p : fighters(level)) {
            // Each player is lifted one block at a time, at most 20 times, until they no longer
            // collide. A player buried deeper than that is left where they end up.
            for (int i = 0; i < 20 && !level.noCollision(p); i++)
                p.teleportTo(level, p.getX(), p.getY() + 1, p.getZ(), Set.of(), p.getYRot(), p.getXRot());
        }
    }

    // ---- The boundary --------------------------------------------------------------

    /**
     * Keep players and Malekith's allies inside the arena: anyone past the edge is put back just
     * inside it, anyone who fell below y 58 is put back onto the floor.
     */
    public static void bound(ServerLevel level) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(CENTRE, CENTRE).inflate(60, 50, 60),
                e -> e.isAlive() && (e instanceof ServerPlayer || MalekithEntity.ally(e))
                        && !(e instanceof MalekithEntity))) {
            if (e instanceof ServerPlayer sp && (sp.isSpectator() || TeleportLock.exempt(sp))) continue;
            double dx = e.getX() - CENTRE.x, dz = e.getZ() - CENTRE.z;
            double d = Math.hypot(dx, dz);
            boolean fell = e.getY() < 58;
            // The check is horizontal only. Height matters only through the fall test, so anyone
            // above the floor inside the ring is left alone.
            if (d <= ARENA_R && !fell) continue;
            Vec3 to;
            if (fell) to = new Vec3(0.5, 66.0, 9.5); // back onto the floor
            else {
                // Places the entity 0.7 blocks inside the ring along the same bearing. At d = 30
                // this gives k = 22.3 / 30 ≈ 0.743. d cannot be zero here because d > ARENA_R in
                // this branch.
                double k = (ARENA_R - 0.7) / d;
                to = new Vec3(CENTRE.x + dx * k, e.getY(), CENTRE.z + dz * k);
            }
            if (e instanceof ServerPlayer sp) sp.teleportTo(level, to.x, to.y, to.z, Set.of(), sp.getYRot(), sp.getXRot());
            else e.teleportTo(to.x, to.y, to.z);
            // Push them inward so their momentum doesn't carry them straight back out.
            Vec3 in = new Vec3(-dx, 0, -dz).normalize();
            e.setDeltaMovement(in.x * 0.6, 0.25, in.z * 0.6);
            // hurtMarked makes the server send the new velocity to a player's client. Without it,
            // a player's movement would ignore the push.
            e.hurtMarked = true;
            // Clearing fallDistance stops the teleport from turning the fall into fall damage.
            e.fallDistance = 0;
            // Warn at most once every 15 ticks.
            long now = level.getGameTime();
            Long last = WARNED.get(e.getUUID());
            // WARNED is only reset when the server stops, so entries for entities that have since
            // gone remain in the map until then.
            if (last != null && now - last <= 15) continue;
            WARNED.put(e.getUUID(), now);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.06f, 0.12f), 1.6f),
                    e.getX(), e.getY() + 1, e.getZ(), 30, .4, .8, .4, 0.02);
            level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 1f, .6f);
            if (e instanceof ServerPlayer sp)
                sp.displayClientMessage(Component.translatable("message.melmelix.chambers.aether_bound")
                        .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    // ---- The sweep and the closing of it ------------------------------------------

    /** Removes orbs, frost shards, falling blocks and Malekith's allies around the arena. */
    public static void sweep(ServerLevel level) {
        for (Entity e : level.getEntities((Entity) null,
                new AABB(CENTRE, CENTRE).inflate(80, 60, 80),
                e -> e instanceof WitchOrbEntity || e instanceof MagicOrbEntity
                        || e instanceof FrostShardEntity
                        || e instanceof FallingBlockEntity
                        || e instanceof LivingEntity l && MalekithEntity.ally(l) && !(e instanceof MalekithEntity)))
            e.discard();
        // Clearing DEBRIS here is safe because every debris piece is a FallingBlockEntity and was
        // discarded just above.
        DEBRIS.clear(); // the debris went with the falling blocks
    }

    /** Ends the fight: removes the boss, clears and restores the room, settles the chamber and spawns a fresh Malekith. */
    public static void callOff(ServerLevel level, boolean announce) {
        MalekithEntity m = boss(level);
        if (m != null) {
            m.release();
            m.discard();
        }
        sweep(level);
        // sweep and restore run before spawn, so the fresh boss appears in a cleared, rebuilt
        // room. Its allies from the old fight are already gone by then.
        restore(level);
        ChamberEntity c = chamber(level);
        // If no chamber entity exists, a new one is spawned; if one exists, it is settled with
        // surge(false).
        if (c == null) level.addFreshEntity(ChamberEntity.create(level));
        else c.surge(false);
        spawn(level);
        // absent is reset so the new Malekith is not called off again at once by a count left over
        // from the old fight.
        absent = 0;
        BossFights.end(FIGHT);
        if (announce) {
            for (ServerPlayer p : level.players())
                p.sendSystemMessage(Component.translatable("message.melmelix.chambers.reset")
                        .withStyle(ChatFormatting.DARK_RED));
        }
    }

    // ---- Spawn, and the end --------------------------------------------------------

    /** Spawns an armed Malekith at {@link #HOME}. */
    public static MalekithEntity spawn(ServerLevel level) {
        MalekithEntity m = ModEntities.MALEKITH.get().create(level);
        if (m != null) {
            m.moveTo(HOME.x, HOME.y, HOME.z, 0, 0);
            m.arm();
            level.addFreshEntity(m);
        }
        return m;
    }

    public static void won(ServerLevel level) {
        if (BossTest.test(level, BossTest.Boss.REALITY)) {
            // A boss test: only settle the chamber and end the fight.
            ChamberEntity c = chamber(level);
            if (c != null) c.surge(false);
            absent = 0;
            BossFights.end(FIGHT);
            return;
        }
        // Quest stage 6 for fighters at stage 5 or more, or for everyone with story mode off.
        for (ServerPlayer p : fighters(level)) {
            // With story mode on, players below stage 5 keep their stage unchanged.
            if (StoryMode.off(p.server) || AetherQuest.stage(p) >= 5)
                AetherQuest.set(p, 6);
        }
        ArtifactRegistry.get(level)
                .placed("malekith_defeated", level.dimension(),
                        BlockPos.containing(CENTRE));
        ChamberEntity c = chamber(level);
        List<ServerPlayer> el = StoneAwards.eligible(
                Milestones.Artifact.AETHER, fighters(level));
        if (c != null) {
            c.surge(false);
            // Unsealing happens only when there is someone to receive the Aether. Otherwise the
            // room collapses instead.
            if (!el.isEmpty()) c.unseal();
        }
        if (el.isEmpty()) {
            // Nobody to give the Aether to: bring the room down.
            collapse(level);
        } else {
            StoneAwards.handOthers(
                    Milestones.Artifact.AETHER, el,
                    () -> new ItemStack(ModItems.AETHER.get()));
        }
        absent = 0;
        Worthiness.bossFight(level.getServer(), FIGHT, "malekith");
        BossFights.end(FIGHT);
    }

    /** Starts a 500-tick collapse of the room's ceiling. */
    public static void collapse(ServerLevel level) {
        COLLAPSING.put(level, 500);
        level.playSound(null, CENTRE.x, CENTRE.y + 8, CENTRE.z, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 4f, 0.4f);
        for (ServerPlayer p : level.players())
            p.displayClientMessage(Component.translatable("message.melmelix.chambers.collapse")
                    .withStyle(ChatFormatting.DARK_RED), true);
    }

    private static final Map<ServerLevel, Integer> COLLAPSING = new HashMap<>();

    /** Ticks in a row with no players in the level. */
    private static int emptyFor;

    /** The rift that takes players home once the chamber has gone dark. */
    private static UUID returnRift;

    private static void collapseTick(ServerLevel level) {
        Integer left = COLLAPSING.get(level);
        if (left != null) {
            // The entry is only removed on the tick after the countdown reaches 0. The collapse
            // therefore spans 501 ticks.
            if (left <= 0) {
                COLLAPSING.remove(level);
            } else {
                COLLAPSING.put(level, left - 1);
                // Every third tick, two ceiling blocks are dropped, at 3 to 20 blocks from the
                // centre.
                if (left % 3 == 0) {
                    for (int i = 0; i < 2; i++) {
                        double a = level.random.nextDouble() * Math.PI * 2;
                        double d = 3 + level.random.nextDouble() * (ARENA_R - 6);
                        BlockPos top = BlockPos.containing(Math.cos(a) * d, 86, Math.sin(a) * d);
                        // Drop the first solid block found with air beneath it.
                        for (int k = 0; k < 14; k++) {
                            BlockState s = level.getBlockState(top);
                            if (!s.isAir() && level.getBlockState(top.below()).isAir() && !s.is(Blocks.BARRIER)) {
                                FallingBlockEntity f = FallingBlockEntity.fall(level, top, s);
                                f.disableDrop();
                                f.setHurtsEntities(2f, 6); // hurts whoever it lands on
                                break;
                            }
                            top = top.below();
                        }
                    }
                }
                if (left % 20 == 0) {
                    level.playSound(null, CENTRE.x, CENTRE.y + 10, CENTRE.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 4f, 0.4f);
                    level.playSound(null, CENTRE.x, CENTRE.y + 10, CENTRE.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1f, 0.4f);
                }
                level.sendParticles(ParticleTypes.ASH, CENTRE.x, CENTRE.y + 14, CENTRE.z, 20, 14, 4, 14, 0);
            }
        }
        // Keep a return rift while the chamber is dark or closing; close it once the level has
        // been empty for over 100 ticks.
        ChamberEntity c = chamber(level);
        // The return rift exists only while the chamber is DARK or CLOSING, and never during a
        // REALITY boss test.
        boolean open = c != null && (c.state() == ChamberEntity.State.DARK || c.state() == ChamberEntity.State.CLOSING)
                && !BossTest.testing(level.getServer(), BossTest.Boss.REALITY);
        BlockPos land = Realm.byId("chambers").landing();
        Vec3 at = new Vec3(land.getX() + 0.5, land.getY() + 3.3, land.getZ() + 3.5);
        ConvergenceRiftEntity rift = returnRift == null ? null
                : level.getEntity(returnRift) instanceof ConvergenceRiftEntity r ? r : null;
        emptyFor = level.players().isEmpty() ? emptyFor + 1 : 0;
        // A stored rift that can no longer be found is retired by id. The reference is then
        // cleared so that a new rift can be made.
        if (rift == null && returnRift != null) { ConvergenceRiftEntity.retire(returnRift); returnRift = null; }
        // A new rift is made only on a tick with players in the level, because emptyFor is 0
        // exactly then.
        if (open && rift == null && emptyFor == 0) {
            rift = ConvergenceRiftEntity.create(level, at, 0f);
            level.addFreshEntity(rift); returnRift = rift.getUUID();
        }
        if (rift == null) return;
        if (emptyFor > 100 || !open) { rift.close(); returnRift = null; return; }
        if (!rift.isOpen()) return;
        // The player list is copied because home() moves players out of this level while the loop
        // runs.
        for (ServerPlayer p : List.copyOf(level.players())) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (Math.hypot(p.getX() - at.x, p.getZ() - at.z) < 1.6
                    && Math.abs((p.getY() + p.getBbHeight() * 0.5) - at.y) < 3.0) home(p);
        }
    }

    /** Sends the player to their overworld respawn point, or else to the world spawn. */
    private static void home(ServerPlayer p) {
        ServerLevel over = p.server.overworld();
        BlockPos at = p.getRespawnDimension() == Level.OVERWORLD && p.getRespawnPosition() != null
                ? p.getRespawnPosition() : over.getSharedSpawnPos();
        double y = BifrostAbility.surfaceY(over, at.getX() + 0.5, at.getZ() + 0.5);
        // Max keeps the player from landing below the surface, or below the respawn point itself.
        p.teleportTo(over, at.getX() + 0.5, Math.max(y, at.getY()), at.getZ() + 0.5, p.getYRot(), 0f);
        p.fallDistance = 0;
        over.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, .4f, .6f);
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isChambers(level)) return;
        debrisTick(level);
        collapseTick(level);

        // Once per server run, a torn room is reset.
        if (!checked) {
            // checked is set before torn runs, so the reset happens at most once per server run,
            // even if callOff runs.
            checked = true;
            if (torn(level)) {
                callOff(level, false);
                return;
            }
        }

        MalekithEntity m = boss(level);
        if (m != null && m.isAlive() && m.engaged()) {
            // The fight is renewed every tick while Malekith is engaged. It ends as soon as he is
            // missing, dead or disengaged.
            BossFights.keep(FIGHT, level, CENTRE, ARENA_R)
                    .wholeDimension().boss(m)
                    .offense(0.66, 5.0).groupScaled();
        } else {
            BossFights.end(FIGHT);
        }
        if (m != null && m.isAlive() && m.engaged()) {
            absent = fighters(level).isEmpty() ? absent + 1 : 0;
            // The absent counter is only updated while Malekith is engaged. It keeps its value
            // otherwise, until callOff or won resets it.
            if (absent > 100) callOff(level, false); // nobody in the arena for over 100 ticks
        }
    }

    /** A player dying mid-fight ends it if nobody else is left; otherwise the others fight on. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        if (!isChambers(level)) return;
        MalekithEntity m = boss(level);
        // No reset happens during stage 4.
        if (m == null || !m.engaged() || m.stage() == MalekithEntity.STAGE_FALLEN) return;
        // The dying player is excluded by identity, since they may still count as alive while the
        // event fires.
        boolean others = level.getPlayers(o -> o != p && o.isAlive() && !o.isSpectator()
                && o.position().distanceToSqr(CENTRE) < 60 * 60).size() > 0;
        if (!others) {
            callOff(level, true);
        } else {
            BossFights.fellFightingOn(p);
        }
    }

    /** Players take no damage while Malekith is in stage 2 or 4. */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        if (!isChambers(level)) return;
        MalekithEntity m = boss(level);
        if (m != null && (m.stage() == MalekithEntity.STAGE_PAUSE || m.stage() == MalekithEntity.STAGE_FALLEN))
            event.setCanceled(true);
    }

    // ---- Leaving the world -----------------------------------------------------------

    /** A player leaving ends the fight if no other fighter remains in the arena. */
    private static void left(ServerPlayer p, ServerLevel level) {
        MalekithEntity m = boss(level);
        if (m == null || !m.engaged()) return;
        // Unlike onDeath, the others here are not filtered for spectators. Instead, players for
        // which BossFights.exempt is true are left out.
        boolean others = level.players().stream().anyMatch(o -> o != p && o.isAlive()
                && !BossFights.exempt(o)
                && o.position().distanceToSqr(CENTRE) < 60 * 60);
        if (!others) callOff(level, false);
    }

    /** Leaving the Chambers counts as leaving the fight. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The event is fired after the move, so the Chambers level is looked up from the from key
        // rather than taken from the player.
        if (!event.getFrom().location().equals(MelmeLixMod.id("chambers"))) return;
        ServerLevel level = p.server.getLevel(event.getFrom());
        if (level != null) left(p, level);
    }

    /**
     * Logging out mid-fight counts as leaving it. Disconnecting does not fire the dimension
     * change event, so it is handled here.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        if (!isChambers(level)) return;
        left(p, level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All of this state is static and keyed by level objects and UUIDs. Clearing it keeps a
        // later server start in the same JVM from seeing stale levels or entity ids.
        checked = false;
        absent = 0;
        CRUMBLING.clear();
        DEBRIS.clear();
        WARNED.clear();
        COLLAPSING.clear();
        returnRift = null;
        emptyFor = 0;
    }
}

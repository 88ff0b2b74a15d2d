package com.melmelix.lostintime;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.Stash;
import com.melmelix.flashback.StorySession;
import com.melmelix.hydra.TesseractCave;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.structure.IceCave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class FrozenOnIce {
    private FrozenOnIce() {}

    enum Mode { IDLE, DRESSED, CLOSED, REACHING, AWAY, LEGACY }

    /** Which beat of the cave the world is on right now. */
    static Mode mode = Mode.IDLE;

    /** Players held in the reach, with the position each one started from. */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> REACH = new HashMap<>();

    private static int reachT;
    /** Ticks the cave has sat with no one on the story in it, for any mode that waits. */
    private static int emptyFor;

    /** Players who went to the past from the cave. */
    private static final java.util.Set<UUID> GONE = new HashSet<>();

    /** Whether the saved dressing has been checked since the server started. */
    private static boolean checked;

    /** Server tick at which each player was last told they were turned back. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /** The echo the dress created, which the stray sweep spares. null when there is none. */
    private static UUID echoId;

    private static final int REACH_TICKS = 64;

    /** How far the party is lifted off the ice during the reach. */
    private static final double LIFT = 0.4;

    /** Screen flash colours for the reach. */
    private static final int BLUE = 0x3D8BFF;
    private static final int PALE = 0x9FD4FF;
    private static final int WHITE = 0xDDF2FF;

    /** Chapter flag bits. */
    private static final long ICE_OPENED = 0x100L;
    private static final long ICE_ENTERED = 0x200L;
    private static final long ICE_DOWN = 0x400L;
    private static final long FROZEN_DONE = 0x800L;

    /** Prop kind of the echo. */
    static final int ECHO = 1;

    // who the stage is for

    /** On the chapter with all three steps done, not finished, and not in a session. */
    public static boolean eligible(ServerPlayer p) {
        if (p == null || p.isSpectator() || Sessions.of(p) != null) return false;
        long f = ChapterProgress.flags(p);
        if ((f & FROZEN_DONE) != 0) return false;
        if (StoryMode.off(p.server)) return false;
        return ChapterProgress.stepsSet(p, "frozen_on_ice") == 3
                && QuestProgress.chapterOpen(p, "frozen_on_ice");
    }

    /** On the chapter with the ice opened and not yet finished. */
    static boolean onMission(ServerPlayer p) {
        if (p == null || p.isSpectator() || Sessions.of(p) != null) return false;
        long f = ChapterProgress.flags(p);
        return (f & ICE_OPENED) != 0 && (f & FROZEN_DONE) == 0
                && !StoryMode.off(p.server)
                && QuestProgress.chapterOpen(p, "frozen_on_ice");
    }

    /** Players carrying either kept-out flag, outside creative and spectator, are turned back from the cave. */
    static boolean keptOut(ServerPlayer p) {
        long f = ChapterProgress.flags(p);
        // Mask 0x6000000000 tests two chapter flag bits together; either one set is enough.
        return (f & 0x6000000000L) != 0
                && !p.isCreative() && !p.isSpectator() && !StoryMode.off(p.server);
    }

    // where the cave is, and what is in it

    /** The cave's centre in a non-flat overworld, or null. */
    static BlockPos centre(ServerLevel level) {
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD
                || com.melmelix.world.WorldCompat.flatOverworld(level.getServer())) return null;
        return TesseractCave.centre(level);
    }

    static boolean inCave(BlockPos c, net.minecraft.world.phys.Vec3 at) {
        return IceCave.box(c).isInside(BlockPos.containing(at));
    }

    /** The low part of the cave, near the floor and short of the mouth. */
    static boolean lower(BlockPos c, net.minecraft.world.phys.Vec3 at) {
        // The floor lies 24 below the centre, so lower covers the first six blocks above it, and z
        // stays short of one block past the mouth.
        return inCave(c, at) && at.y <= c.getY() - 24 + 6
                && at.z < c.getZ() + IceCave.MOUTH.getZ() + 1;
    }

    /** In the cave's open air, short of the entrance. */
    static boolean interior(BlockPos c, net.minecraft.world.phys.Vec3 at) {
        if (!inCave(c, at)) return false;
        int dx = net.minecraft.util.Mth.floor(at.x) - c.getX();
        int dy = net.minecraft.util.Mth.floor(at.y) - c.getY();
        int dz = net.minecraft.util.Mth.floor(at.z) - c.getZ();
        // Anything within two blocks of the entrance's x offset, or further, is treated as
        // outside, even if it is open air.
        if (dx >= IceCave.ENTRANCE.getX() - 2) return false;
        var s = IceCave.at(dx, dy, dz, net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z));
        return s != null && s.isAir();
    }

    /** A standing spot just outside the entrance. */
    static net.minecraft.world.phys.Vec3 outside(ServerLevel level, BlockPos c) {
        BlockPos mouth = c.offset(IceCave.ENTRANCE);
        return Story.standable(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(mouth.offset(7, 0, 0)), 3);
    }

    /** Two blocks into the mouth. */
    static net.minecraft.world.phys.Vec3 justInside(BlockPos c) {
        return net.minecraft.world.phys.Vec3.atBottomCenterOf(c.offset(IceCave.MOUTH).offset(0, 0, -2));
    }

    /** Two blocks along z from the arena's centre. */
    static net.minecraft.world.phys.Vec3 returnSpot(BlockPos c) {
        return TesseractCave.arenaCentre(c).add(0, 0, 2);
    }

    /** Spreads later players around the return spot, each made safe to stand on. */
    static net.minecraft.world.phys.Vec3 returnSpot(ServerLevel level, BlockPos c, int i) {
        var mid = returnSpot(c);
        var want = i == 0 ? mid
                : mid.add(Math.cos(i * 1.3) * 1.6, 0, Math.sin(i * 1.3) * 1.6 + 0.8);
        return Stash.safeSpot(level, want);
    }

    // the plug

    public static boolean wallClaimed(ServerLevel level, BlockPos c) {
        // The wall counts as claimed whenever the stage is past IDLE; the block position is not
        // checked.
        return mode != Mode.IDLE && level.dimension() == net.minecraft.world.level.Level.OVERWORLD;
    }

    public static boolean claimsBreak(net.minecraft.server.level.ServerPlayer p, ServerLevel level, BlockPos c) {
        if (p == null || level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return false;
        // Only an eligible player can dress the wall; once it is dressed, every break is claimed.
        if (mode == Mode.IDLE && (!eligible(p) || !dress(level, c))) return false;
        if (mode == Mode.DRESSED && eligible(p)) {
            breakOpen(level, c);
        } else if (mode == Mode.DRESSED) {
            p.displayClientMessage(Component.translatable("message.melmelix.lostintime.ice_holds")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        }
        // Every mode other than IDLE reaches here, so once the stage is up every break at the wall
        // is claimed, including by those told the ice holds.
        return true;
    }

    /** The seal's block in world coordinates. */
    private static BlockPos seal(BlockPos c) {
        return c.offset(IceCave.SEAL);
    }

    static boolean wallBroken(ServerLevel level, BlockPos c) {
        return level.getBlockState(seal(c).above()).isAir();
    }

    /** Whether the block is part of the plug: a ball around the seal plus a chute
     *  down to the floor, limited to the cave wall. */
    static boolean hollow(BlockPos c, BlockPos p) {
        BlockPos seal = seal(c);
        int floor = c.getY() - 24;
        double dx = p.getX() - seal.getX();
        double dy = p.getY() - seal.getY();
        double dz = p.getZ() - seal.getZ();
        // Ball of radius 3.3 about the seal, plus a vertical column of radius 2.4 running down to
        // the floor, 24 below the centre, kept to dz at least -2.5 so it does not reach back
        // behind the seal.
        boolean ball = dx * dx + dy * dy + dz * dz <= 3.3 * 3.3;
        boolean chute = dx * dx + dz * dz <= 2.4 * 2.4
                && p.getY() >= floor && dz >= -2.5;
        return (ball || chute) && IceCave.inWall(c, p);
    }

    private static Iterable<BlockPos> hollowArea(BlockPos c) {
        BlockPos seal = seal(c);
        int floor = c.getY() - 24;
        // The iterated box spans 4 each way around the seal and down to the floor, enclosing both
        // the 3.3 ball and the 2.4 chute; hollow() then picks the real plug blocks.
        return BlockPos.betweenClosed(
                seal.offset(-4, floor - seal.getY(), -4),
                seal.offset(4, 4, 4));
    }

    /** Clears the plug, with particles and sounds if asked. */
    static void crumble(ServerLevel level, BlockPos c, boolean effects) {
        for (BlockPos p : hollowArea(c)) {
            if (!hollow(c, p) || level.getBlockState(p).isAir()) continue;
            if (effects) level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK, level.getBlockState(p)),
                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
            level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
        if (effects) {
            BlockPos s = seal(c);
            level.playSound(null, s, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 3.0F, 0.5F);
            level.playSound(null, s, net.minecraft.sounds.SoundEvents.POWDER_SNOW_BREAK,
                    net.minecraft.sounds.SoundSource.BLOCKS, 3.0F, 0.6F);
            level.playSound(null, s, net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 2.0F, 1.4F);
        }
    }

    /** Puts the plug back from the cave template. */
    static void rebuildPlug(ServerLevel level, BlockPos c) {
        for (BlockPos p : hollowArea(c)) {
            if (!hollow(c, p)) continue;
            int dx = p.getX() - c.getX();
            int dy = p.getY() - c.getY();
            int dz = p.getZ() - c.getZ();
            var s = IceCave.at(dx, dy, dz, p.getX(), p.getZ());
            // Only blocks that differ from the template are set, so rebuilding an intact plug
            // sends no block updates.
            if (s != null && level.getBlockState(p) != s) level.setBlock(p, s, 3);
        }
    }

    private static boolean someoneInHollow(ServerLevel level, BlockPos c) {
        BlockPos s = seal(c);
        var box = new net.minecraft.world.phys.AABB(s).inflate(4, 6, 4);
        return !level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, box).isEmpty();
    }

    // the dress — silent

    /** Fills the plug, puts the echo in the ice, says nothing.
     *  Refuses, with nothing touched, when the wall is already broken and anything
     *  living is standing around the seal. Returns whether it dressed. */
    static boolean dress(ServerLevel level, BlockPos c) {
        if (mode != Mode.IDLE) return false;
        boolean broken = wallBroken(level, c);
        // A broken wall is only refilled when nothing living stands around the seal, so rebuilding
        // the plug cannot close ice over an entity; the refusal returns before any saved state is
        // changed.
        if (broken && someoneInHollow(level, c)) return false;
        CaveData d = CaveData.get(level);
        // wasBroken records the wall as found, so putBack can leave it the way it was.
        d.wasBroken = broken;
        d.hidReal = false;
        // Old floating containers and props go before the new echo is placed, so the later sweep
        // finds exactly one echo with the claimed id.
        retireSealed(level, c);
        if (broken) rebuildPlug(level, c);
        // Clear any props left in the cave before the new echo goes in.
        discardEchoes(level, c);
        StoryPropEntity echo = StoryPropEntity.create(level, FrozenOnIce.ECHO,
                Vec3.atCenterOf(seal(c)).subtract(0, 0.35, 0));
        claimEcho(echo);
        level.addFreshEntity(echo);
        d.dressed = true;
        d.setDirty();
        mode = Mode.DRESSED;
        emptyFor = 0;
        return true;
    }

    /** Removes floating tesseract containers near the seal. */
    static void retireSealed(ServerLevel level, BlockPos c) {
        net.minecraft.world.phys.Vec3 seal = net.minecraft.world.phys.Vec3.atCenterOf(seal(c));
        for (var e : level.getEntitiesOfClass(com.melmelix.container.ContainerEntity.class,
                new net.minecraft.world.phys.AABB(seal, seal).inflate(3), candidate ->
                candidate.kind() == com.melmelix.container.ContainerKind.TESSERACT && candidate.isNoGravity())) {
            e.discard();
        }
    }

    /** Removes every story prop in and around the cave box and forgets the claimed echo. */
    static void discardEchoes(ServerLevel level, BlockPos c) {
        echoId = null;
        for (var e : level.getEntitiesOfClass(StoryPropEntity.class,
                net.minecraft.world.phys.AABB.of(IceCave.box(c)).inflate(8))) {
            e.discard();
        }
    }

    /** The echo the dress formed, so the sweep can spare it. */
    static void claimEcho(StoryPropEntity echo) {
        echoId = echo.getUUID();
    }

    /** Any echo in the box other than this stage's own is a stray. */
    private static void sweepStrays(ServerLevel level, BlockPos c) {
        var box = net.minecraft.world.phys.AABB.of(IceCave.box(c)).inflate(8);
        for (var e : level.getEntitiesOfClass(StoryPropEntity.class, box)) {
            if (e.kind() == FrozenOnIce.ECHO && !e.getUUID().equals(echoId)) e.discard();
        }
        FrozenLegacy.sweepStrays(level, box);
    }

    /** Undresses and resets the cave, wherever the beat had got to. Safe to run
     *  more than once; also runs on the first tick after startup. */
    static void putBack(ServerLevel level, BlockPos c) {
        // The key set is copied before walking it so the map can be cleared afterwards; players
        // who are offline are skipped, as they have no body to release.
        for (UUID id : new ArrayList<>(REACH.keySet())) {
            if (level.getServer().getPlayerList().getPlayer(id) instanceof ServerPlayer p) {
                unsuspend(p);
                Cutscenes.release(p);
            }
        }
        REACH.clear();
        GONE.clear();
        FrozenLegacy.clear(level, c);
        TesseractCave.ch3Barrier(level, c, false);
        discardEchoes(level, c);
        CaveData d = CaveData.get(level);
        // hidReal is checked first and wins over wasBroken; either hidReal or an unbroken original
        // wall ends with the plug rebuilt, and only a wall that was broken before the dress is
        // crumbled again, quietly.
        if (d.hidReal) {
            rebuildPlug(level, c);
        } else if (d.wasBroken) {
            crumble(level, c, false);
        } else {
            rebuildPlug(level, c); // the wall was whole before the dress
        }
        d.dressed = false;
        d.hidReal = false;
        d.wasBroken = false;
        d.setDirty();
        mode = Mode.IDLE;
        emptyFor = 0;
    }

    // closing the stage

    /** Raises the barrier. Players who belong are moved just inside unless they are
     *  already down below; everyone else outside creative and spectator is sent out. */
    static void close(ServerLevel level, BlockPos c, java.util.function.Predicate<ServerPlayer> belongs) {
        TesseractCave.ch3Barrier(level, c, true);
        net.minecraft.world.phys.Vec3 out = null;
        for (ServerPlayer p : level.players()) {
            // Only players in the open interior or down below are handled; anyone elsewhere in the
            // box, such as inside the wall, is left alone.
            if (!interior(c, p.position()) && !lower(c, p.position())) continue;
            if (belongs.test(p)) {
                // Belonging players already down below stay put so the party forming at the echo
                // is not pulled back up.
                if (lower(c, p.position())) continue;
                net.minecraft.world.phys.Vec3 in = justInside(c);
                p.teleportTo(level, in.x, in.y, in.z, java.util.Set.of(), 180.0F, p.getXRot());
                level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.4F, 0.75F, 1.0F), 1.4F),
                        in.x, in.y + 1, in.z, 30, 0.4, 0.8, 0.4, 0.0);
                continue;
            }
            if (p.isCreative() || p.isSpectator()) continue;
            // The outside spot is looked up once and shared by every player sent out.
            if (out == null) out = outside(level, c);
            p.teleportTo(level, out.x, out.y, out.z, java.util.Set.of(), -90.0F, 0.0F);
            p.displayClientMessage(Component.translatable("message.melmelix.lostintime.cave_sealed")
                    .withStyle(net.minecraft.ChatFormatting.DARK_AQUA), true);
        }
        CaveData d = CaveData.get(level);
        d.dressed = true;
        d.setDirty();
    }

    /** Breaks the plug open and closes the cave around the eligible players. */
    private static void breakOpen(ServerLevel level, BlockPos c) {
        crumble(level, c, true);
        // The ice under the echo is gone; let it fall.
        for (var e : level.getEntitiesOfClass(StoryPropEntity.class,
                new net.minecraft.world.phys.AABB(seal(c)).inflate(3))) {
            if (e.kind() == FrozenOnIce.ECHO) e.setNoGravity(false);
        }
        close(level, c, FrozenOnIce::eligible);
        mode = Mode.CLOSED;
        emptyFor = 0;
    }

    // the tap

    static void touch(ServerPlayer p, StoryPropEntity echo) {
        if (!(p.level() instanceof ServerLevel level)
                || level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        BlockPos c = centre(level);
        if (c == null) return;

        if (mode == Mode.DRESSED) {
            p.displayClientMessage(Component.translatable("message.melmelix.lostintime.in_the_ice")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return;
        }
        if (mode != Mode.CLOSED || !eligible(p) || !lower(c, p.position())) return;

        // The party is every eligible player inside the cave; all of them have to be down below.
        List<ServerPlayer> mine = new ArrayList<>();
        List<ServerPlayer> down = new ArrayList<>();
        for (ServerPlayer o : level.players()) {
            // The party is gathered afresh on each tap, so a player who joined the cave later must
            // also be down before the reach starts.
            if (!eligible(o) || !(interior(c, o.position()) || lower(c, o.position()))) continue;
            mine.add(o);
            if (lower(c, o.position())) down.add(o);
        }
        // The reach waits until every eligible player in the cave is down below; the tapping
        // player alone cannot start it.
        if (down.size() < mine.size()) {
            // Tell the whole party how many are down so far.
            net.minecraft.network.chat.Component wait = Component.translatable(
                    "message.melmelix.lostintime.wait_down", down.size(), mine.size())
                    .withStyle(net.minecraft.ChatFormatting.AQUA);
            for (ServerPlayer o : mine) o.displayClientMessage(wait, true);
            return;
        }
        startReach(level, c, down, echo);
    }

    // the reach

    /** Holds the whole party where they stand, lights the echo and starts the reach. */
    private static void startReach(ServerLevel level, BlockPos c, List<ServerPlayer> who, StoryPropEntity echo) {
        mode = Mode.REACHING;
        reachT = 0;
        REACH.clear();
        for (ServerPlayer p : who) {
            REACH.put(p.getUUID(), p.position());
            // Held for the whole reach from the start.
            Cutscenes.hold(p, REACH_TICKS + 20);
            p.setNoGravity(true);
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
        echo.setBright(true);
        Vec3 at = echo.position();
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.EVOKER_PREPARE_ATTACK,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    /** Gives gravity back and clears the fall distance. */
    private static void unsuspend(ServerPlayer p) {
        p.setNoGravity(false);
        p.fallDistance = 0;
    }

    /** One tick of the reach: the party held just off the ice, flashing and shaking
     *  as it builds, with a line of dust from the echo to each of them, ending in a
     *  white flash. Then {@link #away}. */
    private static void tickReach(ServerLevel level, BlockPos c) {
        int t = reachT++;
        // k runs from 0 to 1 over the 64 reach ticks and scales the shake and the pitch of the
        // mid-reach sounds.
        float k = net.minecraft.util.Mth.clamp(t / (float) REACH_TICKS, 0, 1);
        // Eased over the first sixteen ticks, so the lift sweeps rather than steps.
        float lift = net.minecraft.util.Mth.clamp(t / 16.0F, 0, 1);
        // Smoothstep 3x² − 2x³ on the 0..1 ramp: at tick 8 it is 0.5, so the lift is 0.2 of the
        // 0.4 blocks.
        lift = lift * lift * (3 - 2 * lift);

        List<ServerPlayer> here = new ArrayList<>();
        int i = 0;
        for (var it = REACH.entrySet().iterator(); it.hasNext(); i++) {
            var en = it.next();
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(en.getKey());
            if (p == null || p.level() != level || !p.isAlive()) {
                // Gone from the dimension, the game or alive: let go of them.
                if (p != null) unsuspend(p);
                it.remove();
                continue;
            }
            here.add(p);
            Cutscenes.hold(p, 20);
            // The lift adds to the saved start so it never accumulates; each player's bob is
            // offset by 7 ticks per place in the map so they sway out of step.
            var want = en.getValue().add(0, LIFT * lift + 0.05 * Math.sin((t + i * 7) * 0.3), 0);
            p.setNoGravity(true);
            p.fallDistance = 0;
            // Teleporting only when more than 0.05 blocks off keeps packets down while still
            // pinning the player.
            if (want.distanceToSqr(p.position()) > 0.05 * 0.05) {
                p.teleportTo(level, want.x, want.y, want.z, java.util.Set.of(), p.getYRot(), p.getXRot());
            }
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            // Makes the client pick up the cleared velocity.
            p.hurtMarked = true;

            // Flashes alternate blue and pale, every ten ticks and then every six.
            int every = t < 30 ? 10 : 6;
            // Flashes stop before tick 58, where the final white flash takes over; each lasts one
            // tick less than the gap, so they never overlap.
            if (t % every == 0 && t < 58) {
                ScreenFx.flash(p, (t / every) % 2 == 0 ? BLUE : PALE, every - 1);
            }
            // The shake grows as the reach goes on.
            if (t % 10 == 0) ScreenFx.shake(p, 12, 0.25F + 1.2F * k);

            if ((t + i) % 3 == 0) level.sendParticles(
                    new net.minecraft.core.particles.DustParticleOptions(
                            new org.joml.Vector3f(0.35F, 0.7F, 1.0F), 1.1F),
                    p.getX(), p.getY() + 1, p.getZ(), 5, 0.4, 0.7, 0.4, 0.0);
            if ((t + i) % 9 == 0) level.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    p.getX(), p.getY() + 1, p.getZ(), 4, 0.3, 0.6, 0.3, 0.15);
            if (t == 58) {
                ScreenFx.flash(p, WHITE, 40);
                p.playNotifySound(net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.5F);
            }
        }
        // A line of dust from the echo to each held player.
        StoryPropEntity echo = null;
        for (var e : level.getEntitiesOfClass(StoryPropEntity.class,
                net.minecraft.world.phys.AABB.of(IceCave.box(c)))) {
            if (e.kind() == FrozenOnIce.ECHO) { echo = e; break; }
        }
        if (echo != null && t % 2 == 0) {
            net.minecraft.world.phys.Vec3 from = echo.position().add(0, 0.4, 0);
            for (ServerPlayer p : here) {
                net.minecraft.world.phys.Vec3 to = p.position().add(0, 1.0, 0);
                for (int s = 1; s <= 6; s++) {
                    // Six dots at fractions 1/7 to 6/7, shifted by a quarter step on a four-tick
                    // cycle, so the line appears to crawl toward the player.
                    net.minecraft.world.phys.Vec3 at = from.lerp(to, (s + (t % 4) * 0.25) / 7.0);
                    level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                            new org.joml.Vector3f(0.5F, 0.8F, 1.0F), 0.7F),
                            at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0.0);
                }
            }
        }

        if (t == 20 || t == 44) {
            net.minecraft.world.phys.Vec3 at = echo == null
                    ? net.minecraft.world.phys.Vec3.atCenterOf(seal(c)) : echo.position();
            level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.BEACON_AMBIENT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.5F + k);
        }

        // If everyone dropped out the reach ends without sending anyone, and the cave stays closed
        // for another tap.
        if (here.isEmpty()) {
            // Nobody is left to hold; back to the closed cave.
            REACH.clear();
            mode = Mode.CLOSED;
            return;
        }
        // At tick 64 the reach hands over; REACH_TICKS is counted from the first tick of the
        // reach.
        if (t >= REACH_TICKS) away(level, c, here);
    }

    /** Ends the reach and sends the party into the past session. */
    private static void away(ServerLevel level, BlockPos c, List<ServerPlayer> who) {
        REACH.clear();
        for (ServerPlayer p : who) unsuspend(p);

        // Each player gets their own return spot in the arena.
        Map<UUID, Stash.Return> back = new HashMap<>();
        // Index order decides the spread: the first player lands on the centre spot and each later
        // one on a point 1.6 blocks out.
        for (int i = 0; i < who.size(); i++) {
            back.put(who.get(i).getUUID(),
                    new Stash.Return(net.minecraft.world.level.Level.OVERWORLD, returnSpot(level, c, i), 180));
        }
        StorySession s = Sessions.start(who, SessionStep.BROOKLYN_ARRIVE,
                p -> back.getOrDefault(p.getUUID(), new Stash.Return(
                        net.minecraft.world.level.Level.OVERWORLD, returnSpot(c), 180)));
        // On failure no flags are set and the echo stays, only dimmed, so the party can tap again.
        if (s == null) {
            // No session could start: release everyone and dim the echo.
            for (ServerPlayer p : who) {
                Cutscenes.release(p);
                p.displayClientMessage(Component.translatable("message.melmelix.lostintime.past_busy")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            for (var e : level.getEntitiesOfClass(StoryPropEntity.class,
                    net.minecraft.world.phys.AABB.of(IceCave.box(c)))) {
                e.setBright(false);
            }
            mode = Mode.CLOSED;
            return;
        }
        GONE.clear();
        for (ServerPlayer p : who) {
            // FROZEN_DONE is only set once a session has started, and GONE records who left so
            // their return keeps the stage up.
            ChapterProgress.mark(p, FROZEN_DONE);
            GONE.add(p.getUUID());
        }
        discardEchoes(level, c);
        mode = Mode.AWAY;
        emptyFor = 0;
    }

    // ticks

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;

        // This runs on the first overworld tick after startup; checked is reset when the server
        // stops, so each start takes down a dressing saved by the previous run.
        if (!checked) {
            checked = true;
            // A dressing saved from an earlier run is taken down once after startup.
            CaveData d = CaveData.get(level);
            if (d.dressed) {
                BlockPos c = centre(level);
                if (c != null) putBack(level, c);
                else { // no cave to put back
                    d.dressed = false;
                    d.setDirty();
                }
            }
        }

        // The reach runs every tick; everything else every ten ticks.
        if (mode == Mode.REACHING) {
            BlockPos c = centre(level);
            // Without a cave the reach cannot run; held players are dropped from the map and the
            // stage goes idle at once.
            if (c == null) { REACH.clear(); mode = Mode.IDLE; return; }
            tickReach(level, c);
            return;
        }

        if (level.getGameTime() % 10 != 0) return;
        BlockPos c = centre(level);
        if (c == null) return;
        boolean anyMission = false;
        // Stray floating containers are only cleared while idle, every 200 ticks, and only when
        // the seal's chunk is loaded so the lookup does not force it in.
        if (mode == Mode.IDLE && level.getGameTime() % 200 == 0
                && level.isLoaded(seal(c))) retireSealed(level, c);
        boolean near = false;

        for (ServerPlayer p : level.players()) {
            net.minecraft.world.phys.Vec3 at = p.position();
            // Only players within 110 blocks of the cave count.
            if (at.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(c)) > 110 * 110) continue;
            near = true;
            steps(p, c);

            // A player on the mission inside the cave keeps the stage up, as does
            // one of the party that went away while they are back in the cave.
            boolean mine = onMission(p)
                    && (interior(c, at) || lower(c, at) || mode == Mode.DRESSED && inCave(c, at))
                    || mode == Mode.AWAY && GONE.contains(p.getUUID()) && inCave(c, at);
            anyMission |= mine;
            if (mine && mode == Mode.IDLE) {
                dress(level, c);
            } else if (mode == Mode.IDLE && FrozenLegacy.belongs(p)
                    && (interior(c, at) || lower(c, at))) {
                FrozenLegacy.dress(level, c);
            }
            if (keptOut(p) && interior(c, at) && !FrozenLegacy.belongs(p)) turnBack(level, c, p);
        }

        // Only sweep for strays while someone is near.
        if (near && level.getGameTime() % 20 == 0) sweepStrays(level, c);

        switch (mode) {
            case DRESSED, CLOSED, AWAY -> {
                // With nobody on the story in it for a while, the cave puts itself back.
                emptyFor = anyMission ? 0 : emptyFor + 10;
                // Waits are in ticks counted ten at a time: 200 ticks while dressed, 60 once
                // closed, 20 after the party went away, since emptyFor only grows by 10 per
                // ten-tick pass.
                int wait = mode == Mode.DRESSED ? 200 : mode == Mode.CLOSED ? 60 : 20;
                // In AWAY the stage also puts itself back once GONE is empty and 20 ticks have
                // been counted, so a session that claimed nobody does not leave the cave waiting.
                if (emptyFor >= wait || mode == Mode.AWAY && emptyFor >= 20 && GONE.isEmpty()) putBack(level, c);
            }
            case LEGACY -> FrozenLegacy.tick(level, c);
            default -> {}
        }
    }

    private static void steps(ServerPlayer p, BlockPos c) {
        long f = ChapterProgress.flags(p);
        if ((f & ICE_OPENED) == 0 || (f & FROZEN_DONE) != 0) return;
        if ((f & ICE_ENTERED) == 0) {
            net.minecraft.world.phys.Vec3 mouth = Vec3.atCenterOf(c.offset(IceCave.ENTRANCE));
            if (p.position().distanceToSqr(mouth) < 24 * 24 || interior(c, p.position())) {
                ChapterProgress.mark(p, ICE_ENTERED);
                f |= ICE_ENTERED;
            }
        }
        if ((f & ICE_ENTERED) != 0 && (f & ICE_DOWN) == 0 && lower(c, p.position()))
            ChapterProgress.mark(p, ICE_DOWN);
    }

    /** Sends a kept-out player back outside, telling them at most once every 60 ticks. */
    private static void turnBack(ServerLevel level, BlockPos c, ServerPlayer p) {
        net.minecraft.world.phys.Vec3 was = p.position();
        net.minecraft.world.phys.Vec3 out = outside(level, c);
        p.teleportTo(level, out.x, out.y, out.z, java.util.Set.of(), -90.0F, p.getXRot());
        level.sendParticles(p, new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(0.4F, 0.75F, 1.0F), 1.4F),
                true, was.x, was.y + 1, was.z, 30, 0.5, 0.8, 0.5, 0.0);
        int now = level.getServer().getTickCount();
        Integer last = TOLD.get(p.getUUID());
        // The now < last test catches a tick counter that restarted below the stored value, so the
        // message is not held back indefinitely after a restart of the count; otherwise a player
        // is told again only once more than 60 ticks have passed.
        if (last == null || now - last > 60 || now < last) {
            TOLD.put(p.getUUID(), now);
            p.displayClientMessage(Component.translatable("message.melmelix.lostintime.nothing_here")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            p.playNotifySound(net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.4F);
        }
    }

    // leaving

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Only players still held have gravity given back; the reach tick would otherwise
            // release them later.
            if (REACH.remove(p.getUUID()) != null) unsuspend(p);
            TOLD.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && REACH.remove(p.getUUID()) != null) {
            unsuspend(p);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        mode = Mode.IDLE;
        echoId = null;
        REACH.clear();
        TOLD.clear();
        reachT = 0;
        emptyFor = 0;
        checked = false;
        GONE.clear();
    }

    // diagnostics

    static String status(ServerLevel level) {
        BlockPos c = centre(level);
        CaveData d = CaveData.get(level);
        return "mode=" + mode
                + " cave=" + (c == null ? "none" : c.toShortString())
                + " hidReal=" + d.hidReal + " wasBroken=" + d.wasBroken
                + " wall=" + (c == null ? "?" : wallBroken(level, c) ? "broken" : "whole")
                + " reaching=" + REACH.size()
                + " legacy=" + FrozenLegacy.status();
    }

    /** Dresses the cave now, if there is a cave and the stage is idle. */
    static boolean forceDress(ServerLevel level) {
        BlockPos c = centre(level);
        return c != null && dress(level, c);
    }

    static boolean forceReset(ServerLevel level) {
        BlockPos c = centre(level);
        if (c == null) return false;
        putBack(level, c);
        return true;
    }

    static final class CaveData extends SavedData {
        private static final String NAME = "melmelix_ch3_cave";

        /** The dressing is up. */
        boolean dressed;
        /** Checked first when putting the cave back: the plug is rebuilt. */
        boolean hidReal;
        /** The wall was already broken when the dress went up. */
        boolean wasBroken;

        static CaveData get(ServerLevel any) {
            return any.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(CaveData::new, CaveData::read, null), NAME);
        }

        private static CaveData read(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
            CaveData d = new CaveData();
            d.dressed = tag.getBoolean("dressed");
            d.hidReal = tag.getBoolean("hid_real");
            d.wasBroken = tag.getBoolean("was_broken");
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
            tag.putBoolean("dressed", this.dressed);
            tag.putBoolean("hid_real", this.hidReal);
            tag.putBoolean("was_broken", this.wasBroken);
            return tag;
        }
    }

    /** The echo in or near the cave, or null. */
    static StoryPropEntity echo(ServerLevel level, BlockPos c) {
        for (var e : level.getEntitiesOfClass(StoryPropEntity.class,
                net.minecraft.world.phys.AABB.of(IceCave.box(c)).inflate(4))) {
            if (e.kind() == FrozenOnIce.ECHO) return e;
        }
        return null;
    }
}

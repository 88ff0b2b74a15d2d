/*
 * Runs a timed crawl through a planned iron duct, with up to sixteen copies of the duct laid side
 * by side in the world, one per slot. A player standing in the hatch gets a free slot; the duct is
 * rebuilt if needed and the player is faded into the first path cell. Each tick, tick() finds
 * their position along the path and advances a pursuing front that wrecks cells behind them. The
 * run ends in one of three ways: the player reaches the end and surfaces in the closet, the front
 * catches them and they go back to the entrance, or they leave the duct. A damaged slot is marked
 * in DIRTY and re-laid from the plan when its run is released.
 */
package com.melmelix.kolkata;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.kolkata.plan.VentPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The vent crawl. A hatch drops the player into an iron duct to crawl
 * along a planned path while a crushing front follows behind them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class VentCrawl {

    /**
     * Prefix for every translation key this class sends; the suffixes used are enter, inside,
     * crush, out and caught.
     */
    private static final String M = "message.melmelix.kv.";

    private VentCrawl() {}

    // Front tuning, in cells per tick.
    static final double FRONT_SPEED   = 0.11;
    /**
     * FRONT_SPEED and FRONT_CATCHUP are added to the front's position each tick, so a front that
     * has fallen far behind closes the gap about 45% faster.
     */
    static final double FRONT_CATCHUP = 0.16; // when it is more than FRONT_GAP behind
    /**
     * Gap in path cells beyond which crush() switches to FRONT_CATCHUP. With the player at 30 and
     * the front at 19, the gap is 11 and the front moves to 19.16.
     */
    static final double FRONT_GAP     = 9;
    /**
     * When the front wakes it is placed this many cells behind the player's current progress, but
     * never below cell 0.
     */
    static final double FRONT_START   = 11;   // how far behind the player it wakes
    /**
     * The player is caught once the front is closer than this many cells, as long as the front has
     * moved past 0.5.
     */
    static final double CATCH         = 0.45;

    /**
     * Phases advance ENTERING to CRAWL, then to CAUGHT or EXITING. The last three end in
     * release().
     */
    enum Phase { ENTERING, CRAWL, CAUGHT, EXITING }

    static final class Run {
        /**
         * Index from 0 to 15 choosing which copy of the duct this run uses. Also indexes DIRTY and
         * BUILT.
         */
        final int slot;
        /**
         * Stays ENTERING until the entry fade callback moves the player into the duct.
         */
        Phase phase = Phase.ENTERING;
        /**
         * Tick counter, reset to 0 on each phase change. tick() compares it against each phase's
         * timeout.
         */
        int t;
        double progress;    // cells down the path, server-truth
        double best;        // furthest we have got
        double front = -1;  // -1 till it wakes
        int crushed = -1;   // last cell turned to garbage
        /**
         * Value of t at which the next random ambient sound plays. ambient() moves it forward
         * after each one.
         */
        int nextAmbient = 60;
        /**
         * Ticks since the front woke. Used to space out its sounds and screen shakes.
         */
        int crushT;

        Run(int slot) { this.slot = slot; }
    }

    /**
     * Active runs keyed by player UUID. At most one per player, and slots are unique because
     * freeSlot() skips slots that are in use.
     */
    private static final java.util.Map<UUID, Run> RUNS = new java.util.HashMap<>();
    /**
     * Set whenever a slot's blocks are changed away from the plan. Cleared only by build().
     */
    private static final boolean[] DIRTY = new boolean[16];
    /**
     * Whether a slot has been laid since the server started. Until it has, start() always builds
     * the slot first.
     */
    private static final boolean[] BUILT = new boolean[16];

    /** Whether the player has dropped into the hatch shaft. */
    static boolean atHatch(ServerPlayer p) {
        // Offsets are measured from the hatch shaft's axis. The player must be within 0.8 blocks
        // of it horizontally and between 0.2 and 8 blocks below the reference height.
        double x = p.getX() - 6144.0 - 83.5;
        double z = p.getZ() - -7.5;
        double y = p.getY() - 62.0;
        return Math.abs(x) < 0.8 && Math.abs(z) < 0.8 && y < -0.2 && y > -8;
    }

    /** Where a caught player is put back. */
    static Vec3 entrance() {
        return new Vec3(6227.5, 62.0, -5.5);
    }

    /** The closet you surface into. */
    static Vec3 closet() {
        return new Vec3(6227.5, 36.0, -7.5);
    }

    // --- world<->cell mapping ---

    static BlockPos world(int slot, int x, int y, int z) {
        // Maps plan coordinates to world coordinates. x and y use fixed offsets; z comes from the
        // slot's origin, which keeps the duct copies apart.
        return new BlockPos(5824 + x, 30 + y, VentPlan.originZ(slot) + z);
    }

    /**
     * Centre of path cell i, raised 0.3 above the block's floor. start() subtracts the 0.3 again
     * so the player lands on the floor.
     */
    static Vec3 center(int slot, int i) {
        int[] c = VentPlan.cell(i);
        BlockPos b = world(slot, c[0], c[1], c[2]);
        return new Vec3(b.getX() + 0.5, b.getY() + 0.3, b.getZ() + 0.5);
    }

    /**
     * The d & 3 mask wraps any integer, including negatives, into 0 to 3. Order is clockwise: 5
     * gives EAST and -1 gives WEST. dent() depends on this order to pick sideways faces.
     */
    private static Direction dir(int d) {
        return switch (d & 3) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    /** What a planned block is made of. */
    static BlockState state(int code) {
        // Turns a plan code's material into a block state. Materials 4 and 9 share one block, and
        // any unlisted material becomes plain deepslate.
        return switch (VentPlan.material(code)) {
            case 1 -> Blocks.AIR.defaultBlockState();
            case 3 -> Blocks.IRON_BLOCK.defaultBlockState();
            case 4, 9 -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case 5 -> Blocks.WAXED_WEATHERED_COPPER_GRATE.defaultBlockState();
            case 6 -> Blocks.SEA_LANTERN.defaultBlockState();
            case 7 -> Blocks.LADDER.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, dir(VentPlan.facing(code)));
            case 8 -> Blocks.IRON_BARS.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.CrossCollisionBlock.EAST, true)
                    .setValue(net.minecraft.world.level.block.CrossCollisionBlock.WEST, true);
            // A decal's facing value of 15 means it lies facing UP; any other value goes through
            // dir().
            case 10 -> KolkataRegistry.DECAL.get().defaultBlockState()
                    .setValue(DecalBlock.FACING,
                            VentPlan.facing(code) == 15 ? Direction.UP : dir(VentPlan.facing(code)))
                    .setValue(DecalBlock.KIND, VentPlan.kind(code));
            default -> Blocks.DEEPSLATE.defaultBlockState();
        };
    }

    /** Lay the whole vent, clean. Forces the chunks and sets every plan
     *  cell that differs from the plan. */
    static void build(ServerLevel level, int slot) {
        // a and b are the world corners of the plan's bounding box for this slot.
        BlockPos a = world(slot, VentPlan.BX0, VentPlan.BY0, VentPlan.BZ0);
        BlockPos b = world(slot, VentPlan.BX1, VentPlan.BY1, VentPlan.BZ1);
        // Loads every chunk the box touches to FULL status before writing, so setBlock never hits
        // an unloaded chunk.
        for (int cx = a.getX() >> 4; cx <= b.getX() >> 4; cx++) {
            for (int cz = a.getZ() >> 4; cz <= b.getZ() >> 4; cz++) {
                level.getChunk(cx, cz, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
            }
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = VentPlan.BX0; x <= VentPlan.BX1; x++) {
            for (int y = VentPlan.BY0; y <= VentPlan.BY1; y++) {
                for (int z = VentPlan.BZ0; z <= VentPlan.BZ1; z++) {
                    BlockState want = state(VentPlan.at(x, y, z));
                    // Converts plan coordinates to world coordinates by offsetting from corner a,
                    // which gives the same result as world(slot, x, y, z).
                    m.set(a.getX() - VentPlan.BX0 + x,
                            a.getY() - VentPlan.BY0 + y,
                            a.getZ() - VentPlan.BZ0 + z);
                    // Block states are shared instances, so a reference comparison is enough. Only
                    // cells that differ are written, which makes rebuilding an intact duct cheap.
                    if (level.getBlockState(m) != want) level.setBlock(m, want, 18);
                }
            }
        }
        DIRTY[slot] = false;
        BUILT[slot] = true;
    }

    /**
     * Returns the lowest slot no run holds, or -1 when all 16 are in use.
     */
    private static int freeSlot() {
        boolean[] used = new boolean[16];
        for (Run r : RUNS.values()) used[r.slot] = true;
        for (int s = 0; s < 16; s++) if (!used[s]) return s;
        return -1;
    }

    /** Drop the player in. Re-stamps the duct first if it is damaged or
     *  not yet built. */
    static boolean start(ServerLevel level, ServerPlayer p) {
        // A player already in a run cannot start another one.
        if (RUNS.containsKey(p.getUUID())) return false;
        int slot = freeSlot();
        // All slots are busy: no run is made and the player stays at the hatch.
        if (slot < 0) return false;
        Run r = new Run(slot);
        // The run is registered before the fade. If the player triggers the hatch again in the
        // meantime, the containsKey check above turns them away.
        RUNS.put(p.getUUID(), r);

        // Rebuilding happens here, before the player is moved in, so they never enter a duct
        // wrecked by an earlier run.
        if (DIRTY[slot] || !BUILT[slot]) build(level, slot);

        // the drop: message, trapdoor sound, fade into the duct
        p.displayClientMessage(Component.translatable(M + "enter").withStyle(ChatFormatting.GRAY), true);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.8f, 0.7f);
        Fade.fade(java.util.List.of(p), 12, 18, 26, 0,
                () -> {
                    // The run is checked by identity, so a stale callback does nothing if this run
                    // was released, or released and replaced, during the fade.
                    Run now = RUNS.get(p.getUUID());
                    if (now != r || p.hasDisconnected() || !Kolkata.isLevel(p.level())) return;
                    // Crawling pose is set before the teleport so the player fits the one-block
                    // duct on arrival. onPlayerTick keeps it set afterwards.
                    p.setPose(net.minecraft.world.entity.Pose.SWIMMING);
                    KolkataTrip.put(p, level, center(slot, 0).subtract(0, 0.3, 0), -90f, 20f);
                    r.phase = Phase.CRAWL;
                    r.t = 0;
                    p.sendSystemMessage(Component.translatable(M + "inside")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                });
        return true;
    }

    /** Per-tick update of all crawls. Only when {@code upper} is set do
     *  players standing in the hatch start a crawl. */
    static void tick(ServerLevel level, java.util.List<ServerPlayer> here, boolean upper) {
        // Only a call with upper set can start crawls. Spectators, players already being moved by
        // KolkataTrip, and players already in a run are skipped.
        if (upper) {
            for (ServerPlayer p : here) {
                if (!p.isSpectator() && !KolkataTrip.moving(p)
                        && !RUNS.containsKey(p.getUUID()) && atHatch(p)) {
                    start(level, p);
                }
            }
        }
        // With no runs there is nothing to advance, so the lookup map is not built.
        if (RUNS.isEmpty()) return;
        Map<UUID, ServerPlayer> byId = new HashMap<>();
        for (ServerPlayer p : here) byId.put(p.getUUID(), p);

        // Iterates over a copy because release() removes entries from RUNS during the loop.
        for (Map.Entry<UUID, Run> e : new ArrayList<>(RUNS.entrySet())) {
            ServerPlayer p = byId.get(e.getKey());
            Run r = e.getValue();
            // A run whose player is not in the given list is ended at once, which rebuilds its
            // slot if it is dirty.
            if (p == null) { release(level, e.getKey()); continue; }
            r.t++;
            switch (r.phase) {
                // ENTERING times out after 120 ticks, in case the fade callback never moved the
                // player in.
                case ENTERING -> { if (r.t > 120) release(level, e.getKey()); }
                case CRAWL -> crawl(level, p, r);
                case CAUGHT -> { if (r.t > 60) release(level, e.getKey()); }
                case EXITING -> { if (r.t > 120) release(level, e.getKey()); }
            }
        }
    }

    /** Where the player is on the path, by projecting their position onto
     *  the cell under them and its successor. */
    static double progress(Run r, ServerPlayer p) {
        // Finds the plan cell containing the player. Adding 0.1 to the height keeps a player
        // standing exactly on a block's top from flooring into the block below.
        int bx = net.minecraft.util.Mth.floor(p.getX()) - 5824;
        // if the cell at the feet is not on the path, try the row below
        int by = net.minecraft.util.Mth.floor(p.getY() + 0.1) - 30;
        int bz = net.minecraft.util.Mth.floor(p.getZ()) - VentPlan.originZ(r.slot);
        int i = VentPlan.indexOf(bx, by, bz);
        if (i < 0) i = VentPlan.indexOf(bx, by - 1, bz);
        // -1 means the player is not on the path. crawl() then keeps the last known progress.
        if (i < 0) return -1;
        // The last cell has no successor to project onto, so its whole index is returned.
        if (i + 1 >= VentPlan.length()) return i;
        int[] c = VentPlan.cell(i), n = VentPlan.cell(i + 1);
        double fx = p.getX() - (5824 + c[0] + 0.5);
        double fy = p.getY() - (30 + c[1]);
        double fz = p.getZ() - (VentPlan.originZ(r.slot) + c[2] + 0.5);
        // Dot product of the player's offset from the cell's reference point with the unit step to
        // the next cell. The result is clamped to ±0.5 so neighbouring cells hand over smoothly.
        // For example, 0.3 blocks past centre along that step in cell 5 gives 5.3.
        double f = fx * (n[0] - c[0]) + fy * (n[1] - c[1]) + fz * (n[2] - c[2]);
        return i + net.minecraft.util.Mth.clamp(f, -0.5, 0.5);
    }

    private static void crawl(ServerLevel level, ServerPlayer p, Run r) {
        // left this run's duct: let go once any teleport has settled
        if (VentPlan.slotAt(p.getX(), p.getY(), p.getZ()) != r.slot) {
            // The t > 5 delay and the moving check stop the run from being released while an entry
            // teleport has not yet placed the player.
            if (r.t > 5 && !KolkataTrip.moving(p)) release(level, p.getUUID());
            return;
        }
        double pr = progress(r, p);
        if (pr >= 0) {
            r.progress = pr;
            // best never decreases, so crawling back does not re-arm or delay the front's wake-up.
            r.best = Math.max(r.best, pr);
        }

        RandomSource rnd = level.getRandom();
        ambient(level, p, r, rnd);

        // wake the front
        if (r.front < 0 && r.best >= 24.0) {
            r.front = Math.max(0, r.progress - FRONT_START);
            r.crushed = (int) Math.floor(r.front) - 1;
            r.crushT = 0;
            Vec3 f = center(r.slot, (int) r.front);
            sound(p, SoundEvents.ANVIL_LAND, f, 3f, 0.5f);
            sound(p, LabSounds.ROAR.get(), f, 3f, 0.8f);
            sound(p, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, f, 3f, 0.55f);
            ScreenFx.shake(p, 28, 0.7f);
            p.displayClientMessage(Component.translatable(M + "crush",
                    Component.keybind("key.sprint")).withStyle(ChatFormatting.RED), true);
        }

        // Runs on the same tick the front wakes, so it moves and may crush its first cell at once.
        if (r.front >= 0) crush(level, p, r, rnd);

        // The exit triggers 1.3 cells before the end. The phase changes immediately, so crawl(),
        // and with it the front, stops running for this run.
        if (r.progress >= VentPlan.length() - 1.3) {
            r.phase = Phase.EXITING;
            r.t = 0;
            Vec3 g = center(r.slot, VentPlan.length() - 1);
            sound(p, SoundEvents.IRON_TRAPDOOR_OPEN, g, 1f, 0.6f);
            sound(p, SoundEvents.CHAIN_FALL, g, 1f, 0.7f);
            Fade.fade(java.util.List.of(p), 10, 14, 30, 0,
                    () -> {
                        // Same identity check as on entry. A player caught or released during the
                        // fade is not moved to the closet.
                        if (RUNS.get(p.getUUID()) != r || p.hasDisconnected() || !Kolkata.isLevel(p.level())) return;
                        KolkataTrip.put(p, level, closet(), -90f);
                        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                                SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.4f, 0.6f);
                        p.displayClientMessage(Component.translatable(M + "out")
                                .withStyle(ChatFormatting.GRAY), true);
                        release(level, p.getUUID());
                    });
        }
    }

    // --- ambience while nothing follows yet ---

    private static void ambient(ServerLevel level, ServerPlayer p, Run r, RandomSource rnd) {
        // ash sifting down through the grates near the player
        if (r.t % 4 == 0) {
            // Every fourth tick, ash falls at each grate cell within 10 cells of the player,
            // clipped to the path's bounds.
            int near = (int) Math.round(r.progress);
            for (int i = Math.max(0, near - 10); i <= Math.min(VentPlan.length() - 1, near + 10); i++) {
                if (!VentPlan.grate(i)) continue;
                Vec3 c = center(r.slot, i);
                level.sendParticles(p, ParticleTypes.WHITE_ASH, false,
                        c.x, c.y + 0.55, c.z, 2, 0.18, 0.25, 0.18, 0.0);
            }
        }
        // Random sounds stop once the front is awake. Until then they come 70 to 159 ticks apart.
        if (r.front >= 0 || r.t < r.nextAmbient) return;
        r.nextAmbient = r.t + 70 + rnd.nextInt(90);
        double a = rnd.nextDouble() * Math.PI * 2;
        double d = 9 + rnd.nextDouble() * 9;
        // Sound source is 9 to 18 blocks away at a random horizontal angle and up to 2 blocks
        // above or below, so it seems to come from the surrounding ducts.
        Vec3 at = p.position().add(Math.cos(a) * d, -2 + rnd.nextDouble() * 4, Math.sin(a) * d);
        switch (rnd.nextInt(4)) {
            case 0 -> sound(p, KolkataRegistry.GROWL.get(), at, 1.1f, 0.7f + rnd.nextFloat() * 0.2f);
            case 1 -> sound(p, KolkataRegistry.DUCT_THUD.get(), at, 1.2f, 0.6f + rnd.nextFloat() * 0.2f);
            case 2 -> sound(p, SoundEvents.IRON_DOOR_CLOSE, at, 0.8f, 0.5f);
            default -> sound(p, SoundEvents.CHAIN_FALL, at, 0.7f, 0.5f + rnd.nextFloat() * 0.2f);
        }
    }

    // --- it is coming ---

    private static void crush(ServerLevel level, ServerPlayer p, Run r, RandomSource rnd) {
        r.crushT++;
        // gap is measured before the front moves. The catch test at the end of crush() uses this
        // same value.
        double gap = r.progress - r.front;
        r.front = Math.min(VentPlan.length() - 1,
                r.front + (gap > FRONT_GAP ? FRONT_CATCHUP : FRONT_SPEED));

        // turn cells to garbage as it crosses them
        while (r.crushed + 1 <= Math.floor(r.front)
                && r.crushed + 1 < VentPlan.length() - 1
                && r.crushed + 1 <= r.progress - 0.6) {
            r.crushed++;
            crushCell(level, p, r, r.crushed, rnd);
        }

        // how near is it
        Vec3 f = center(r.slot, Math.max(0, (int) Math.floor(r.front)));
        if (r.crushT % 24 == 0) {
            sound(p, SoundEvents.IRON_GOLEM_DAMAGE, f, 1.6f, 0.5f);
            sound(p, SoundEvents.BEACON_DEACTIVATE, f, 1.4f, 0.5f);
        }
        if (r.crushT % 50 == 10) {
            sound(p, rnd.nextBoolean() ? LabSounds.ROAR.get() : KolkataRegistry.GROWL.get(),
                    f, 2.4f, 0.75f + rnd.nextFloat() * 0.15f);
        }
        // the vent rings as it walks through it
        if (r.crushT % 6 == 0) {
            // Shake gets stronger as the gap shrinks. Gap 5 gives 0.45, gap 2 is capped at 0.6,
            // and gap 11 is raised to the 0.12 floor.
            float s = (float) net.minecraft.util.Mth.clamp(0.75 - gap * 0.06, 0.12, 0.6);
            ScreenFx.shake(p, 8, s);
            level.sendParticles(p, new net.minecraft.core.particles.BlockParticleOption(
                    ParticleTypes.FALLING_DUST, Blocks.DEEPSLATE.defaultBlockState()),
                    false, p.getX(), p.getY() + 0.9, p.getZ(), 3, 0.3, 0.05, 0.3, 0.0);
        }

        // front > 0.5 stops a front that woke at cell 0 from catching a player still near the
        // start on its first ticks.
        if (gap < CATCH && r.front > 0.5) caught(level, p, r);
    }

    private static void crushCell(ServerLevel level, ServerPlayer p, Run r, int i, RandomSource rnd) {
        int[] c = VentPlan.cell(i);
        BlockPos at = world(r.slot, c[0], c[1], c[2]);
        // Marked dirty before any block changes, so release() or end() will re-lay this slot.
        DIRTY[r.slot] = true;

        // the duct becomes whatever is crushing it
        Direction face = dir(rnd.nextInt(4));
        // Path cell becomes a damaged anvil about a third of the time or a chipped one otherwise,
        // or an open iron trapdoor. Each has a random horizontal facing.
        level.setBlock(at, rnd.nextBoolean()
                ? (rnd.nextInt(3) == 0 ? Blocks.CHIPPED_ANVIL : Blocks.DAMAGED_ANVIL)
                        .defaultBlockState().setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, face)
                : Blocks.IRON_TRAPDOOR.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN, true)
                        .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, face), 18);

        // torn sides
        for (Direction d : Direction.values()) {
            BlockPos n = at.relative(d);
            int code = VentPlan.at(c[0] + d.getStepX(), c[1] + d.getStepY(), c[2] + d.getStepZ());
            int mat = VentPlan.material(code);
            // Only neighbours the plan makes of materials 3, 4, 5 or 9 are replaced with rubble.
            // Plan cells of any other material are left as they are.
            if (mat == 3 || mat == 4 || mat == 9 || mat == 5) {
                level.setBlock(n, (rnd.nextBoolean() ? Blocks.CRACKED_DEEPSLATE_TILES : Blocks.COBBLED_DEEPSLATE)
                        .defaultBlockState(), 18);
            }
        }

        // walkway sinks; walls dent ahead (never at the last cell)
        sag(level, r, i + 1);
        dent(level, r, i + 2, rnd);

        Vec3 v = Vec3.atCenterOf(at);
        level.sendParticles(p, new net.minecraft.core.particles.BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.IRON_BLOCK.defaultBlockState()),
                false, v.x, v.y, v.z, 18, 0.35, 0.35, 0.35, 0.1);
        level.sendParticles(p, ParticleTypes.ELECTRIC_SPARK, false, v.x, v.y, v.z, 6, 0.3, 0.3, 0.3, 0.2);
        level.sendParticles(p, ParticleTypes.LARGE_SMOKE, false, v.x, v.y, v.z, 2, 0.2, 0.2, 0.2, 0.01);
        sound(p, SoundEvents.ANVIL_LAND, v, 1.5f, 0.45f + rnd.nextFloat() * 0.2f);
        // Crash sounds are layered by cell index. Every 2nd, 3rd and 5th crushed cell adds more,
        // so cell 30 plays all of them.
        if (i % 2 == 0) sound(p, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, v, 1.3f, 0.5f + rnd.nextFloat() * 0.2f);
        if (i % 3 == 0) {
            sound(p, SoundEvents.CHAIN_BREAK, v, 1.0f, 0.5f);
            sound(p, SoundEvents.DEEPSLATE_BREAK, v, 1.2f, 0.6f);
        }
        if (i % 5 == 0) sound(p, KolkataRegistry.DUCT_THUD.get(), v, 1.8f, 0.6f);
    }

    /** The cell is trodden into the step under it: a top-half trapdoor. */
    private static void sag(ServerLevel level, Run r, int i) {
        if (i >= VentPlan.length() - 1) return;
        int[] c = VentPlan.cell(i);
        // Only cells whose fifth plan entry is zero and that are not grates can sag. The fourth
        // entry gives the trapdoor's facing.
        if (c[4] != 0 || VentPlan.grate(i)) return; // only the plain floor sags
        BlockPos at = world(r.slot, c[0], c[1], c[2]);
        BlockState s = level.getBlockState(at);
        // An open cell or one holding a decal, including a dent from an earlier crush, can sag.
        // Any other block is left alone.
        if (!s.isAir() && !s.is(KolkataRegistry.DECAL.get())) return;
        DIRTY[r.slot] = true;
        level.setBlock(at, Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.HALF,
                        net.minecraft.world.level.block.state.properties.Half.TOP)
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, dir(c[3])), 18);
    }

    /** The duct bows before the collapse: a dent decal on one side. */
    private static void dent(ServerLevel level, Run r, int i, RandomSource rnd) {
        // Only plan cells whose fifth entry is zero and which are still empty in the world get a
        // dent.
        if (i >= VentPlan.length() - 1) return;
        int[] c = VentPlan.cell(i);
        if (c[4] != 0) return; // only plain cells dent
        BlockPos at = world(r.slot, c[0], c[1], c[2]);
        if (!level.getBlockState(at).isAir()) return;
        DIRTY[r.slot] = true;
        // Adding 1 or 3 to the cell's facing gives a quarter turn either way in dir()'s clockwise
        // order, so the dent lands on one side wall.
        Direction side = dir(c[3] + (rnd.nextBoolean() ? 1 : 3));
        level.setBlock(at, KolkataRegistry.DECAL.get().defaultBlockState()
                .setValue(DecalBlock.FACING, side)
                .setValue(DecalBlock.KIND, 14), 18);
    }

    /**
     * Enters CAUGHT with t reset. If the fade callback never runs, tick() releases the run after
     * 60 ticks.
     */
    private static void caught(ServerLevel level, ServerPlayer p, Run r) {
        r.phase = Phase.CAUGHT;
        r.t = 0;
        Vec3 v = p.position();
        sound(p, SoundEvents.ANVIL_DESTROY, v, 2f, 0.5f);
        sound(p, SoundEvents.PLAYER_HURT, v, 1f, 0.8f);
        sound(p, LabSounds.ROAR.get(), v, 2.5f, 0.7f);
        ScreenFx.flash(p, 0x6A0000, 8);
        ScreenFx.shake(p, 10, 1f);
        Fade.fade(java.util.List.of(p), 4, 30, 30, 0,
                () -> {
                    // Same identity check as the other fades, so a player who left or was released
                    // keeps their state and position.
                    if (RUNS.get(p.getUUID()) != r || p.hasDisconnected() || !Kolkata.isLevel(p.level())) return;
                    // restore the player before sending them back to the entrance
                    p.setHealth(p.getMaxHealth());
                    p.removeAllEffects();
                    p.clearFire();
                    p.getFoodData().setFoodLevel(20);
                    KolkataTrip.put(p, level, entrance(), 180f, 35f);
                    p.displayClientMessage(Component.translatable(M + "caught")
                            .withStyle(ChatFormatting.DARK_RED), true);
                    // Released after the teleport, so the slot is rebuilt with the player already
                    // out of the duct.
                    release(level, p.getUUID());
                });
    }

    /** Let a player out of the path and rebuild the duct behind them. */
    static void release(ServerLevel level, UUID id) {
        Run r = RUNS.remove(id);
        // If the level is null the slot is not rebuilt now. DIRTY stays set, so the next start()
        // or end() rebuilds it.
        if (r != null && level != null && DIRTY[r.slot]) build(level, r.slot);
    }

    private static void sound(ServerPlayer p, net.minecraft.sounds.SoundEvent e,
                              Vec3 at, float vol, float pitch) {
        // sent only to this player's client, so players in other ducts
        // hear nothing
        Holder<net.minecraft.sounds.SoundEvent> h = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(e);
        // Seed comes from the player's random source. Each packet is played on the HOSTILE
        // channel.
        p.connection.send(new ClientboundSoundPacket(h, SoundSource.HOSTILE,
                at.x, at.y, at.z, vol, pitch, p.getRandom().nextLong()));
    }

    // --- held in the path ---

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!Kolkata.isLevel(p.level()) || p.isSpectator()) return;
        // Applies to any non-spectator inside any slot's duct in this level, whether or not they
        // have a run.
        if (!VentPlan.inVent(p.getX(), p.getY(), p.getZ())) return;
        // keep the player crawling while inside the duct
        if (p.getPose() != net.minecraft.world.entity.Pose.SWIMMING) {
            p.setPose(net.minecraft.world.entity.Pose.SWIMMING);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Ends the departing player's run and rebuilds their slot if it was damaged.
        release(p.server.getLevel(Kolkata.KEY), p.getUUID());
    }

    /**
     * Drops every run without teleporting anyone, then rebuilds each dirty slot when a level is
     * given.
     */
    static void end(ServerLevel level) {
        RUNS.clear();
        if (level != null) {
            for (int s = 0; s < 16; s++) {
                if (DIRTY[s]) build(level, s);
            }
        }
    }

    static boolean anyone() { return !RUNS.isEmpty(); }
    static boolean crawling(ServerPlayer p) { return RUNS.containsKey(p.getUUID()); }
    /**
     * True if any slot is damaged or any run is still active. onServerStopping uses it to decide
     * whether end() has work to do.
     */
    static boolean dirty() {
        for (boolean d : DIRTY) if (d) return true;
        return !RUNS.isEmpty();
    }

    /** Server closing: end all crawls, rebuild damaged ducts and forget
     *  which slots were built. */
    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        if (dirty()) end(event.getServer().getLevel(Kolkata.KEY));
        // Clearing BUILT forces each slot to be rebuilt on first use after the next start, even
        // though its blocks may already match the plan.
        java.util.Arrays.fill(BUILT, false);
    }

    /**
     * One line: the run count, then each run's slot, phase, progress and front, with -1.0 shown
     * for a front that has not woken.
     */
    static String status() {
        StringBuilder sb = new StringBuilder("vent crawls " + RUNS.size());
        for (Run r : RUNS.values()) {
            sb.append(" [slot ").append(r.slot).append(' ').append(r.phase)
                    .append(String.format(" at %.1f front %.1f]", r.progress, r.front));
        }
        return sb.toString();
    }

    /** Start a crawl for the player on demand. */
    static boolean force(ServerLevel level, ServerPlayer p) {
        // Skips the hatch position, spectator, moving and upper checks that tick() makes. start()
        // still rejects a player already in a run or a server with no free slot.
        return start(level, p);
    }
}

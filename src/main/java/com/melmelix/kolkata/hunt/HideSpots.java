package com.melmelix.kolkata.hunt;

import com.melmelix.kolkata.maze.MazePlan;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.HuntRooms;
import com.melmelix.kolkata.plan.KolkataCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Hiding spots: entering, peeking, leaving and breaking open.
 *
 * Occupants, peeks and broken doors are runtime state only; the blocks just
 * mirror it through their OCCUPIED and OPEN properties.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HideSpots {

    /** Ticks a broken spot stays broken. 400 is twenty seconds. */
    public static final int BROKEN_TICKS = 400;

    /**
     * 0.3 squared is the 0.09 tolerance in tick: a hidden player is teleported back only after
     * drifting more than 0.3 blocks from the inside point.
     */
    private static final double HOLD = 0.3;

    private HideSpots() {
    }

    /**
     * IN and WHERE mirror each other: a spot maps to its occupant and the occupant back to the
     * spot. Every path that removes one side also removes the other, so one player holds at most
     * one spot and one spot at most one player.
     */
    private static final Map<BlockPos, UUID> IN = new HashMap<>();
    private static final Map<UUID, BlockPos> WHERE = new HashMap<>();
    /** Everyone currently peeking out, and the tick each started. */
    private static final Map<UUID, Long> PEEK = new HashMap<>();
    /** Each player's last peek toggle, see {@link #PEEK_TOGGLE}. */
    private static final Map<UUID, Long> PEEK_TOGGLED = new HashMap<>();

    /** Minimum ticks after the last toggle before a peek can start again. */
    private static final int PEEK_TOGGLE = 4;

    /** Farthest distance at which a peeking player can be seen. */
    public static final double PEEK_SEEN_RANGE = 6.0;

    /** Half the viewer's field of view, as a cosine: 0.5 is 60 degrees either side. */
    private static final double PEEK_SEEN_COS = 0.5;

    /** Broken spots and the tick they close again. */
    private static final Map<BlockPos, Long> BROKEN = new HashMap<>();

    /**
     * While false, no one can enter a spot; players already hidden are stepped out by setEnabled.
     */
    private static boolean enabled = true;
    /**
     * Counts calls to tick; peek toggles and broken timers compare against it, so it must advance
     * once per tick for the limits to mean ticks.
     */
    private static long clock;

    /** Every spot in room 0 as a block position. */
    public static List<BlockPos> all(ServerLevel level) {
        // The level is not used; this is the room 0 list.
        return all(0);
    }

    /** Every spot in a room as a block position. */
    public static List<BlockPos> all(int room) {
        List<BlockPos> out = new ArrayList<>();
        for (int[] s : HuntPlan.SPOTS) {
            out.add(HuntGround.pos(room, s[0], s[1], s[2]));
        }
        return out;
    }

    /** The plan entry a spot position belongs to, null when it belongs to nothing.
     *  Entries of other rooms are returned shifted by the room's z offset; room 0
     *  also matches the maze spots. */
    static int[] spot(BlockPos pos) {
        int room = HuntGround.roomOf(pos);
        int dz = HuntRooms.dz(room);
        for (int[] s : HuntPlan.SPOTS) {
            if (HuntGround.pos(room, s[0], s[1], s[2]).equals(pos)) {
                // Room 0 returns the shared plan array itself, so callers must not modify the
                // result.
                if (dz == 0) return s;
                int[] copy = s.clone();
                copy[2] += dz;
                return copy;
            }
        }
        // Maze spots are matched only in room 0 and are returned uncopied.
        if (room == 0) {
            for (int[] s : MazePlan.SPOTS) {
                if (HuntGround.pos(0, s[0], s[1], s[2]).equals(pos)) return s;
            }
        }
        return null;
    }

    /** The lower block of a spot, whichever half was clicked. */
    static BlockPos base(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof HideSpotBlock
                && s.getValue(HideSpotBlock.HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }
        return pos;
    }

    /** Spot kind from the plan, or -1. */
    public static int kind(ServerLevel level, BlockPos pos) {
        int[] s = spot(base(level, pos));
        return s == null ? -1 : s[3];
    }

    /**
     * The point in front of a spot, taken from the plan. The bottom center of the
     * block when it is not a spot.
     */
    public static Vec3 front(BlockPos pos) {
        int[] s = spot(pos);
        return s == null ? Vec3.atBottomCenterOf(pos) : HuntGround.w(HuntPlan.spotFront(s));
    }

    /** Where the occupant is held inside a spot. */
    static Vec3 inside(int[] s) {
        // Kind 0 holds the occupant at y 6, every other kind at y 9.
        double y = s[3] == 0 ? 6 : 9;
        return new Vec3(6144 + s[0] + 0.5, y, s[2] + 0.5);
    }

    /** Where a player steps out, just in front of the spot's face. */
    static Vec3 outside(int[] s) {
        int fc = s[4];
        // Kind 0 steps the player out one block from the face, the others 1.1 blocks, always
        // landing at y 9.
        double d = s[3] == 0 ? 1.0 : 1.1;
        return new Vec3(6144 + s[0] + 0.5 + KolkataCodes.dx(fc) * d, 9, s[2] + 0.5 + KolkataCodes.dz(fc) * d);
    }

    /** Yaw for a spot's facing code. */
    private static float yaw(int facing) {
        // Adding 2 and masking with 3 turns the facing code half round, e.g. 0 becomes 2 and 3
        // becomes 1, so the player faces out of the spot rather than into it.
        return Direction.from2DDataValue((facing + 2) & 3).toYRot();
    }

    public static boolean isHidden(Player p) {
        return p != null && WHERE.containsKey(p.getUUID());
    }

    /** True while a hidden player is peeking out of their spot. */
    public static boolean isPeeking(Player p) {
        // Both maps are checked, so a stale peek entry with no hiding spot does not count.
        return p != null && PEEK.containsKey(p.getUUID()) && WHERE.containsKey(p.getUUID());
    }

    /** The eye position of a peeking player, offset out of the spot. Null when the
     *  player is not peeking. */
    public static Vec3 peekEye(Player p) {
        if (!isPeeking(p)) return null;
        int[] s = spot(WHERE.get(p.getUUID()));
        if (s == null) return null;
        return inside(s)
            .add(0, p.getEyeHeight(), 0)
            .add(HideSpotBlock.peekOffset(s[3], s[4], 1.0));
    }

    /** Can this peeking player be seen by this viewer?
     *
     *  Three tests, cheapest first: range, the viewer's field of view, and a clear
     *  line of sight. */
    public static boolean peekSeenBy(Player p, LivingEntity viewer) {
        Vec3 head = peekEye(p);
        if (head == null || viewer == null || viewer.level() != p.level()) return false;
        Vec3 eye = viewer.getEyePosition();
        Vec3 to = head.subtract(eye);
        double d = to.length();
        if (d > PEEK_SEEN_RANGE) return false;
        // The angle test is skipped when the eyes almost coincide, since the direction would be
        // undefined; at 0.5 anything more than 60 degrees off the view line is unseen.
        if (d > 0.001 && viewer.getViewVector(1.0F).dot(to.scale(1.0 / d)) < PEEK_SEEN_COS) return false;
        BlockHitResult hit = p.level().clip(new ClipContext(eye, head,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        // A hit within 0.8 blocks of the head still counts as seen, so the spot's own block around
        // the peeking eye does not hide it.
        return hit.getType() == HitResult.Type.MISS
            || hit.getLocation().distanceToSqr(head) < 0.8 * 0.8;
    }

    /** Start or stop peeking out of the spot. Starting is rate-limited by
     *  {@link #PEEK_TOGGLE}. */
    static void peek(ServerPlayer p, boolean on) {
        UUID id = p.getUUID();
        BlockPos pos = WHERE.get(id);
        // Ignored when not hidden or when the request matches the current state, so repeats
        // neither restart the timer nor replay sounds.
        if (pos == null || on == PEEK.containsKey(id)) return;
        Long last = PEEK_TOGGLED.get(id);
        // Only starting is limited: with PEEK_TOGGLE 4, a toggle at tick 100 allows a new peek
        // from tick 104; stopping is always allowed.
        if (on && last != null && clock - last < PEEK_TOGGLE) return;
        // The toggle is recorded before the state change, so stopping also pushes back the next
        // allowed start.
        PEEK_TOGGLED.put(id, clock);
        ServerLevel level = p.serverLevel();
        int[] s = spot(pos);
        if (on) PEEK.put(id, clock); else PEEK.remove(id);
        // A broken spot keeps its own state.
        if (s == null || BROKEN.containsKey(pos)) return;
        setState(level, pos, true, on);
        boolean hatch = s[3] == 0 || s[3] == 1;
        level.playSound(null, pos,
            on ? (hatch ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_DOOR_OPEN)
               : (hatch ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.IRON_DOOR_CLOSE),
            SoundSource.BLOCKS, on ? 0.22F : 0.18F, on ? 0.5F + level.getRandom().nextFloat() * 0.08F : 0.75F);
    }

    /** The spot a player is in, or null. */
    public static BlockPos spotOf(Player p) {
        return p == null ? null : WHERE.get(p.getUUID());
    }

    /** The player sitting in a spot, if any. */
    public static ServerPlayer occupant(ServerLevel level, BlockPos pos) {
        UUID id = IN.get(base(level, pos));
        return id != null && level.getPlayerByUUID(id) instanceof ServerPlayer sp ? sp : null;
    }

    /** True while a spot is broken open and must not be entered. */
    public static boolean isBroken(ServerLevel level, BlockPos pos) {
        return BROKEN.containsKey(base(level, pos));
    }

    public static void setEnabled(ServerLevel level, boolean on) {
        enabled = on;
        // Iterates over a copy because leave removes entries from WHERE.
        if (!on) for (UUID id : new ArrayList<>(WHERE.keySet())) {
            if (level.getPlayerByUUID(id) instanceof ServerPlayer sp) leave(sp, true);
        }
    }

    static void use(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.serverLevel();
        BlockPos mine = WHERE.get(p.getUUID());
        // Stepping out takes priority over whether the clicked spot is free or even a spot.
        if (mine != null) {
            // Already hidden: using a spot again steps out.
            leave(p, true);
            return;
        }
        int[] s = spot(pos);
        if (s == null || !enabled || p.isSpectator()) return;
        // Broken is checked before taken so a stale occupant in a broken spot reports as broken.
        if (BROKEN.containsKey(pos)) {
            p.displayClientMessage(Component.translatable("hunt.melmelix.spot_broken"), true);
            return;
        }
        if (IN.containsKey(pos)) {
            p.displayClientMessage(Component.translatable("hunt.melmelix.spot_taken"), true);
            return;
        }
        enter(level, p, pos, s);
    }

    private static void enter(ServerLevel level, ServerPlayer p, BlockPos pos, int[] s) {
        // Maps are filled before the teleport so tick and the interact handlers already treat the
        // player as hidden.
        IN.put(pos, p.getUUID());
        WHERE.put(p.getUUID(), pos);
        setState(level, pos, true, false);
        Vec3 in = inside(s);
        p.stopRiding();
        p.setDeltaMovement(Vec3.ZERO);
        p.setShiftKeyDown(false);
        // Face out of the spot: kind 0 looks up, the others nearly level.
        p.connection.teleport(in.x, in.y, in.z, yaw(s[4]), s[3] == 0 ? -55 : 5);
        p.fallDistance = 0;
        float pitch = 0.8f + level.getRandom().nextFloat() * 0.2f;
        level.playSound(null, pos, s[3] == 0 || s[3] == 1
            ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.IRON_DOOR_CLOSE,
            SoundSource.BLOCKS, 0.35f, pitch);
        HideNetwork.hidden(p, s[3], s[4]);
    }

    /**
     * Take a player out of their spot. {@code step} moves them out in front of
     * it; when false they are not moved.
     */
    public static void leave(ServerPlayer p, boolean step) {
        // The peek is dropped even when the player was not hidden, which clears stale peek
        // entries.
        PEEK.remove(p.getUUID());
        BlockPos pos = WHERE.remove(p.getUUID());
        if (pos == null) return;
        IN.remove(pos);
        ServerLevel level = p.serverLevel();
        int[] s = spot(pos);
        // A broken spot keeps its open state until tick closes it.
        if (!BROKEN.containsKey(pos)) setState(level, pos, false, false);
        if (step && s != null) {
            Vec3 out = outside(s);
            p.connection.teleport(out.x, out.y, out.z, p.getYRot(), p.getXRot());
            level.playSound(null, pos, s[3] == 0 || s[3] == 1
                ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_DOOR_OPEN,
                SoundSource.BLOCKS, 0.35f, 0.9f);
        }
        HideNetwork.hidden(p, -1, 0);
    }

    /**
     * Break a spot open: whoever is inside is taken out where they are, the door
     * is flung off, and the spot is broken for {@link #BROKEN_TICKS}.
     *
     * @return the player who was inside, or null
     */
    public static ServerPlayer breakOpen(ServerLevel level, BlockPos at) {
        BlockPos pos = base(level, at);
        int[] s = spot(pos);
        if (s == null) return null;
        ServerPlayer who = occupant(level, pos);
        if (who != null) {
            leave(who, false);
        } else {
            // No player present: drop any stale occupant entry.
            UUID gone = IN.remove(pos);
            if (gone != null) {
                WHERE.remove(gone);
                PEEK.remove(gone);
            }
        }
        // The timer restarts on every break, so breaking an already broken spot extends it by
        // BROKEN_TICKS.
        BROKEN.put(pos, clock + BROKEN_TICKS);
        setState(level, pos, false, true);
        // The door comes off and flies out of the spot.
        int fc = s[4];
        Vec3 out = new Vec3(KolkataCodes.dx(fc), 0, KolkataCodes.dz(fc));
        BlockState piece = (s[3] == 2 || s[3] == 3)
            ? Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.from2DDataValue((fc + 2) & 3))
            : Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.FACING, Direction.from2DDataValue((fc + 2) & 3));
        // Kind 0 flings its door from directly above; other kinds from above and one block toward
        // the facing the door uses.
        BlockPos from = s[3] == 0 ? pos.above() : pos.above().relative(Direction.from2DDataValue((fc + 2) & 3));
        Vec3 push = s[3] == 0
            ? new Vec3(out.x * 0.35, 0.65, out.z * 0.35)
            : out.scale(0.7).add(0, 0.35, 0);
        HuntGround.fling(level, from, piece, push, 22);
        Vec3 c = Vec3.atCenterOf(pos);
        // Event 2001 plays the block breaking effect for the spot's current state.
        level.levelEvent(2001, pos, Block.getId(level.getBlockState(pos)));
        level.playSound(null, pos, s[3] == 3
            ? SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR : SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
            SoundSource.HOSTILE, 1.6f, 0.6f);
        level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8f, 0.5f);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y, c.z, 6, 0.4, 0.4, 0.4, 0.01);
        return who;
    }

    /**
     * Close a spot and clear it. A player still in it is stepped out first.
     */
    public static void reset(ServerLevel level, BlockPos at) {
        BlockPos pos = base(level, at);
        ServerPlayer who = occupant(level, pos);
        if (who != null) leave(who, true);
        BROKEN.remove(pos);
        UUID gone = IN.remove(pos);
        // Covers an occupant who is offline, which leave cannot reach.
        if (gone != null) WHERE.remove(gone);
        setState(level, pos, false, false);
    }

    public static void resetAll(ServerLevel level) {
        for (BlockPos pos : all(level)) reset(level, pos);
        // Also clears broken spots in room 0 that are not in the plan list, such as maze spots.
        BROKEN.keySet().removeIf(p -> HuntGround.roomOf(p) == 0);
    }

    public static void resetAll(ServerLevel level, int room) {
        for (BlockPos pos : all(room)) reset(level, pos);
        BROKEN.keySet().removeIf(p -> HuntGround.roomOf(p) == room);
    }

    /** Write a spot's two states, touching blocks only when they changed. */
    private static void setState(ServerLevel level, BlockPos pos, boolean occupied, boolean open) {
        for (BlockPos b : new BlockPos[]{pos, pos.above()}) {
            BlockState st = level.getBlockState(b);
            if (!(st.getBlock() instanceof HideSpotBlock)) continue;
            BlockState want = st.setValue(HideSpotBlock.OCCUPIED, occupied).setValue(HideSpotBlock.OPEN, open);
            if (want != st) level.setBlock(b, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    static void tick(ServerLevel level) {
        clock++;

        if (!BROKEN.isEmpty()) {
            for (Map.Entry<BlockPos, Long> e : new ArrayList<>(BROKEN.entrySet())) {
                // An expired spot that is still occupied stays broken and is retried every tick
                // until it empties.
                if (clock < e.getValue()) continue;
                if (IN.containsKey(e.getKey())) continue; // still occupied
                BROKEN.remove(e.getKey());
                setState(level, e.getKey(), false, false);
                level.playSound(null, e.getKey(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.3f, 0.7f);
            }
        }

        if (WHERE.isEmpty()) return;
        for (Map.Entry<UUID, BlockPos> e : new ArrayList<>(WHERE.entrySet())) {
            Player pl = level.getPlayerByUUID(e.getKey());
            // Offline, dead or spectating occupants are released without teleport; the client is
            // told only when the player is still present.
            if (!(pl instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()) {
                IN.remove(e.getValue());
                WHERE.remove(e.getKey());
                PEEK.remove(e.getKey());
                if (!BROKEN.containsKey(e.getValue())) setState(level, e.getValue(), false, false);
                if (pl instanceof ServerPlayer sp) HideNetwork.hidden(sp, -1, 0);
                continue;
            }
            // Sneaking is the way out of a spot.
            if (p.isShiftKeyDown()) {
                leave(p, true);
                continue;
            }
            int[] s = spot(e.getValue());
            if (s == null) {
                leave(p, false);
                continue;
            }
            // Held in place inside the spot, with no fall damage building up.
            Vec3 in = inside(s);
            p.fallDistance = 0;
            if (p.position().distanceToSqr(in) > 0.09) {
                p.connection.teleport(in.x, in.y, in.z, p.getYRot(), p.getXRot());
            }
            p.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Resets all runtime state, including the clock, so stored broken and toggle ticks from before
     * must not survive it.
     */
    static void clear() {
        IN.clear();
        WHERE.clear();
        PEEK.clear();
        PEEK_TOGGLED.clear();
        BROKEN.clear();
        enabled = true;
        clock = 0;
    }

    /** Using a block or an item while hidden steps out instead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // HIGH priority runs this before normal listeners, and cancelling stops the click from
        // reaching the block or item.
        if (!(event.getEntity() instanceof ServerPlayer p) || !isHidden(p)) return;
        leave(p, true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isHidden(p)) return;
        leave(p, true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}

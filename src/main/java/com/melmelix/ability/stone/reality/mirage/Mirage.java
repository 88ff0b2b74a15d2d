package com.melmelix.ability.stone.reality.mirage;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.mind.Puppet;
import com.melmelix.ability.stone.reality.RealityFx;
import com.melmelix.ability.submenu.SubMenuHandler;
import com.melmelix.ability.submenu.SubMenuOption;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.earth10005.StoneSilence;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.Mastery;
import com.melmelix.power.Aim;
import com.melmelix.power.PowerUp;
import com.melmelix.time.TimeScale;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Reality Mirage: capture a region and lay it back down elsewhere as a temporary build.
 * From the wheel an empty slot starts a capture: tap to mark two corners (Shift cancels,
 * up to 48 blocks away), scroll to set the height, tap again to scan. The scan runs over
 * several ticks and the scene is packed in the background into one of eight slots.
 * Picking a saved slot (or tapping when idle) casts it where the player stands, turned to
 * the player's facing; scrolling changes how much of it is shown, and tapping again
 * dissolves it. Players who hold forever get the big box and builds without a time limit.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Mirage {
    private Mirage() {}

    public static final int SLOTS = 8;
    // default capture box, in blocks; players who hold forever (see holdsForever) get the big one
    public static final int MAX_X = 200, MAX_Y = 200, MAX_Z = 200, MAX_VOLUME = 4_000_000;
    public static final int BIG_MAX_X = 500, BIG_MAX_Y = 500,
            BIG_MAX_Z = 500, BIG_MAX_VOLUME = 125_000_000;
    // largest packed scene, for the default and the big box
    public static final int MAX_SCENE_BYTES = 24 << 20,
            BIG_MAX_SCENE_BYTES = 160 << 20;
    // how far a corner can be picked
    public static final double PICK_RANGE = 48;
    // viewers within this horizontal distance are shown a build
    public static final double VIEW_RANGE = 192;
    // viewers beyond this horizontal distance stop getting a build's updates
    public static final double FORGET_RANGE = 256;
    // cast lifetime and cooldowns, in ticks
    public static final int DURATION = 2400, COOLDOWN = 600, COOLDOWN_MASTERED = 300;
    /** Scan budget in cells, for the default and the big box. */
    public static final int SCAN_CELLS = 131072, BIG_SCAN_CELLS = 524288;
    /** Time budget of one scan step. */
    public static final long SCAN_NANOS = 10_000_000;
    /** Ticks an untouched capture waits before it is cancelled. */
    public static final int CAPTURE_IDLE = 1200;
    /** Block-entity and entity NBT caps, per item and in total. */
    public static final int BE_NBT_CAP = 32 << 10, BE_TOTAL_CAP = 4_000_000;
    public static final int ENTITY_NBT_CAP = 16 << 10, MAX_ENTITIES = 256;
    public static final int BIG_BE_TOTAL_CAP = 16_000_000,
            BIG_MAX_ENTITIES = 1024;
    public static final float COVER_MIN = 0.1f, COVER_STEP = 0.1f;
    /** Capture stages: 1 wants corner A, 2 wants corner B, 3 waits for confirmation, 4 is scanning. */
    public static final int STAGE_OFF = 0, STAGE_A = 1, STAGE_B = 2, STAGE_CONFIRM = 3, STAGE_SCAN = 4;
    // players within this distance of a scan see it
    private static final double SCAN_SEEN = 64.0;
    private static final int XP_CAPTURE = 8;
    private static final int XP_CAST = 4;
    private static final int CRIMSON = 0xE0262C;

    static int maxX(boolean big) {
        return big ? BIG_MAX_X : MAX_X;
    }

    static int maxY(boolean big) {
        return big ? BIG_MAX_Y : MAX_Y;
    }

    static int maxZ(boolean big) {
        return big ? BIG_MAX_Z : MAX_Z;
    }

    static long maxVolume(boolean big) {
        return big ? BIG_MAX_VOLUME : MAX_VOLUME;
    }

    static int scanCells(boolean big) {
        return big ? BIG_SCAN_CELLS : SCAN_CELLS;
    }

    static int beTotalCap(boolean big) {
        return big ? BIG_BE_TOTAL_CAP : BE_TOTAL_CAP;
    }

    static int maxEntities(boolean big) {
        return big ? BIG_MAX_ENTITIES : MAX_ENTITIES;
    }

    /**
     * One player's capture in progress: the slot it fills, its corners and the lift the
     * wheel gave it. Nothing about it is saved across a restart, and READY is never
     * touched: a failed or cancelled capture costs nothing.
     */
    private static final class Capture {
        final int cell;
        final ResourceKey<Level> dim;
        int stage = STAGE_A;
        BlockPos cornerA;

        BlockPos cornerB;

        int lift;

        long touched;

        Capture(int cell, ResourceKey<Level> dim, long now) {
            this.cell = cell;
            this.dim = dim;
            this.touched = now;
        }
    }

    /** Captures and running scans, by player id. A scan is stepped over the following ticks (see {@link #tickScan}). */
    private static final Map<UUID, Capture> CAPTURES = new HashMap<>();
    private static final Map<UUID, MirageSnapshot> SCANS = new HashMap<>();
    /** The one build a player has up, by player id. */
    private static final Map<UUID, MirageCast> ACTIVE = new HashMap<>();
    /** Every build, by its tag, so an illusioned mob can find its build. */
    private static final Map<String, MirageCast> BY_ID = new HashMap<>();
    /** One stable wire id per build, kept for the build's whole life: Begin and End must agree. */
    private static final Map<MirageCast, Integer> NET = new HashMap<>();
    private static final Map<UUID, Long> READY = new HashMap<>();
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    private static int nextId = 1;

    /** A scan that finished, packing on {@link Util#backgroundExecutor()} until the scene is ready. */
    private record Finishing(
            int cell, int sx, int sy, int sz,
            CompletableFuture<CompoundTag> scene) {
    }

    /**
     * A cast of a large scene: decoded, rotated and journalled off the main thread,
     * then laid once the work is done.
     */
    private record Loading(int slot, CompoundTag stored, int rot, BlockPos origin, boolean forever, UUID id,
            ServerLevel level, CompletableFuture<Decoded> work) {
    }

    /** The decoded scene, its bytes and the journal sidecar written for it. */
    private record Decoded(MirageSnapshot.Scene scene, byte[] data, String sidecar) {
    }

    private static final Map<UUID, Finishing> FINISHING = new HashMap<>();
    private static final Map<UUID, Loading> LOADING = new HashMap<>();

    public static void register() {
        ServerAbilities.register(GemAbility.REALITY_MIRAGE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return tap(player);
            }

            @Override
            public void action(ServerPlayer player, int action) {
                wheel(player, action);
            }

            /** 1 while a build is up, a capture is open or work is pending; else 0. */
            @Override
            public int state(ServerPlayer player) {
                UUID id = player.getUUID();
                return ACTIVE.containsKey(id) || CAPTURES.containsKey(id) || busy(id) ? 1 : 0;
            }
        });
        SubMenus.register(GemAbility.REALITY_MIRAGE, new SubMenuHandler() {
            @Override
            public List<SubMenuOption> options(ServerPlayer player) {
                return Mirage.options(player);
            }

            @Override
            public void select(ServerPlayer player, int index, SubMenuOption option) {
                pick(player, index, option.key());
            }

            /** The wheel's Delete key: forget a saved capture. Empty (capture) slots have nothing to delete. */
            @Override
            public void remove(ServerPlayer player, int index, SubMenuOption option) {
                delete(player, index, option.key());
            }

            @Override
            public void opened(ServerPlayer player) {
                sendThumbs(player);
            }
        });
    }

    /** True while any background work for this player is running or waiting: scan, finish, or load. */
    private static boolean busy(UUID id) {
        return SCANS.containsKey(id) || FINISHING.containsKey(id) || LOADING.containsKey(id);
    }

    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("message.melmelix.mirage." + key, args), true);
    }

    private static void sayGrey(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("message.melmelix.mirage." + key, args)
                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }

    private static void refreshState(ServerPlayer player) {
        ServerAbilities.sync(player, GemAbility.REALITY_MIRAGE, 0);
    }

    /** The cast cooldown: shortened by mastery, then scaled by {@link ServerAbilities#scaledCooldown}. */
    static int cooldown(ServerPlayer player) {
        int base = Math.round(Mth.lerp(RealityFx.mastery(player), (float) COOLDOWN, (float) COOLDOWN_MASTERED));
        return ServerAbilities.scaledCooldown(player, GemAbility.REALITY_MIRAGE, base);
    }

    /* =========================== ability tap ================================= */

    private static boolean tap(ServerPlayer player) {
        UUID id = player.getUUID();

        // capture in progress: the tap places the next corner, or confirms (Shift cancels)
        final Capture c = CAPTURES.get(id);
        if (c != null) {
            if (player.isShiftKeyDown())
                cancelCapture(player, true);
            else
                advance(player, c);
            return true;
        }
        // a scan, finish or load is running: let the current work land
        if (busy(id)) {
            sayGrey(player, "busy");
            return false;
        }

        MirageCast a = ACTIVE.get(id);
        if (a != null) {
            if (a.dissolving) {
                sayGrey(player, "ending");
                return false;
            }
            end(a, false);
            return true;
        }

        // idle: tapping casts the last used slot
        final Integer last = LAST.get(id);
        if (last != null && MirageScenes.scene(player.server, id, last) != null)
            return cast(player, last);
        sayGrey(player, "hint");
        return false;
    }

    /**
     * The scroll: during a capture (from corner B on) it moves the lift; with a build up
     * it steps the build's coverage.
     */
    private static void wheel(ServerPlayer player, int action) {
        final int d = action == 1 ? 1 : action == 2 ? -1 : 0;
        if (d == 0)
            return;
        final UUID id = player.getUUID();
        final Capture c = CAPTURES.get(id);
        if (c != null) {
            if (c.stage < STAGE_B)
                return;

            c.touched = now(player.server);

            if (c.stage == STAGE_CONFIRM) {
                // both corners set: the top may sink to the lower corner and rise to the height limit
                final int lo = Math.min(c.cornerA.getY(), c.cornerB.getY());
                final int hi = Math.max(c.cornerA.getY(), c.cornerB.getY());
                // The top may sink until the box is one block tall (lift lo - hi puts the top at
                // the lower corner) and rise until the height is the limit: with corners at y 60
                // and 64 and a limit of 200, the lift runs from -4 to 195, so the height runs from
                // 1 to 200.
                c.lift = Mth.clamp(c.lift + d, lo - hi, lo - hi + maxY(holdsForever(player)) - 1);
                final int[] s = size(c.cornerA, c.cornerB, c.lift);
                say(player, "height", s[1], s[0], s[1], s[2]);
            } else {
                final int limit = maxY(holdsForever(player));
                // Before corner B is placed the box is not known yet, so the lift is only held
                // within plus or minus the height limit; advance clamps it again once corner B
                // lands.
                c.lift = Mth.clamp(c.lift + d, -limit, limit);
            }

            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35f, 1.2f + 0.02f * Mth.clamp(c.lift, -20, 20));
            sendCapture(player, c);
            return;
        }
        final MirageCast a = ACTIVE.get(id);
        if (a != null && !a.dissolving) {
            // coverage in tenths, from COVER_MIN to the full reach
            final float was = a.coverage;
            // Rounding to tenths keeps repeated float steps from drifting, so 0.1 plus nine steps
            // lands on exactly 1.0 and the clamp to COVER_MIN and 1 holds.
            a.coverage = Mth.clamp(Math.round((a.coverage + d * COVER_STEP) * 10f) / 10f, COVER_MIN, 1f);
            // Only a real change moves the target radius and plays the sound; scrolling past
            // either end still reports the coverage.
            if (a.coverage != was) {
                a.targetRadius = a.coverage * a.reach;
                a.level.playSound(null, a.cx, a.cy + 1, a.cz, SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS, 0.5f, 0.6f + 0.8f * a.coverage);
            }
            say(player, "coverage", Math.round(a.coverage * 100));
        }
    }

    /** Size of the box between two corners, with the top raised or lowered by the lift. */
    static int[] size(BlockPos a, BlockPos b, int lift) {
        int lo = Math.min(a.getY(), b.getY());
        int top = Math.max(a.getY(), b.getY()) + lift;

        return new int[] {
                Math.abs(a.getX() - b.getX()) + 1,
                Math.max(1, top - lo + 1),
                Math.abs(a.getZ() - b.getZ()) + 1
        };
    }

    /** Whether a box of this size fits the default or the big limits. */
    public static boolean fits(int[] size, boolean big) {
        return size[0] <= maxX(big) && size[1] <= maxY(big)
                && size[2] <= maxZ(big)
                && size[1] >= 1 && (long) size[0] * size[1] * size[2] <= maxVolume(big);
    }

    /** Tells the player why a box does not fit: the volume when every side fits, otherwise the sides. */
    private static void tooBig(ServerPlayer player, int[] size, boolean big) {
        // The volume message is chosen only when every side fits, so a box with one side too long
        // always gets the per-side message, even when its volume is also over.
        if ((long) size[0] * size[1] * size[2] > maxVolume(big)
                && size[0] <= maxX(big)
                && size[1] <= maxY(big)
                && size[2] <= maxZ(big)) {

            player.displayClientMessage(Component.translatable("message.melmelix.mirage.too_many",
                    size[0], size[1], size[2], maxVolume(big)).withStyle(ChatFormatting.RED), true);
        } else {
            player.displayClientMessage(Component.translatable("message.melmelix.mirage.too_big",
                    size[0], size[1], size[2], maxX(big), maxY(big), maxZ(big)).withStyle(ChatFormatting.RED), true);
        }
    }

    /* ============================ capture ==================================== */

    private static void startCapture(ServerPlayer player, int cell) {
        UUID id = player.getUUID();
        // A new capture is refused while a scan, packing or load is running, so one player never
        // has two pieces of work racing for a slot.
        if (busy(id)) {
            sayGrey(player, "busy");
            return;
        }
        Capture c = new Capture(cell, player.level().dimension(), now(player.server));
        CAPTURES.put(id, c);
        sendCapture(player, c);
        say(player, "capture_start", cell + 1);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 0.8f, 1.3f);
        refreshState(player);
    }

    /**
     * A tap during capture: the first places corner A, the second corner B, and the one
     * after that starts the scan.
     */
    private static void advance(ServerPlayer player, Capture c) {
        // Any tap, even one that misses, counts as activity and holds off the idle cancel.
        c.touched = now(player.server);
        if (c.stage == STAGE_CONFIRM) {
            startScan(player, c);
            return;
        }
        final BlockHitResult hit = Aim.block(player, PICK_RANGE);
        if (hit.getType() == HitResult.Type.MISS) {
            sayGrey(player, "no_block", (int) PICK_RANGE);
            return;
        }
        final BlockPos at = hit.getBlockPos().immutable();
        final ServerLevel level = player.serverLevel();
        if (c.stage == STAGE_A) {
            c.cornerA = at;
            // Placing corner A resets the lift, so the height of an earlier box does not carry
            // over.
            c.lift = 0;
            c.stage = STAGE_B;
            say(player, "corner_a");
        } else {
            final int[] dims = size(c.cornerA, at, c.lift);
            final boolean forever = holdsForever(player);
            // Corner B is checked against the limits before it is stored; when it is refused the
            // capture stays in STAGE_B and the player can pick again.
            if (!fits(dims, forever)) {
                tooBig(player, dims, forever);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.5f, 0.6f);
                return;
            }
            c.cornerB = at;
            c.stage = STAGE_CONFIRM;

            // keep the lift within what the confirmed box allows
            final int lo = Math.min(c.cornerA.getY(), c.cornerB.getY());
            final int hi = Math.max(c.cornerA.getY(), c.cornerB.getY());
            // Corner B can change the height range the lift allows, so the lift is clamped again
            // to the confirmed box.
            c.lift = Mth.clamp(c.lift, lo - hi, lo - hi + maxY(forever) - 1);

            final int[] sized = size(c.cornerA, c.cornerB, c.lift);
            say(player, "corner_b", sized[0], sized[1], sized[2]);
        }
        level.playSound(null, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, c.stage == STAGE_B ? 1f : 1.4f);
        level.sendParticles(new DustColorTransitionOptions(RealityFx.RED, RealityFx.DARK, 1.1f),
                at.getX() + 0.5, at.getY() + 1.05, at.getZ() + 0.5, 14, 0.35, 0.1, 0.35, 0);
        sendCapture(player, c);
    }

    /** Drop a player's capture. {@code told} tells the player and plays the cancel sound. */
    private static void cancelCapture(ServerPlayer player, boolean told) {
        // Only an open capture is dropped and reported, so calling this with no capture sends
        // nothing.
        if (CAPTURES.remove(player.getUUID()) != null) {
            MirageNetwork.send(player, new MirageNetwork.CaptureMsg(
                    STAGE_OFF, 0, 0L, 0L, 0));
            if (told) {
                sayGrey(player, "cancelled");
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 0.6f, 1.6f);
            }
            refreshState(player);
        }
    }

    /** The capture state, down to the client: the stage, the corners and the lift of the box to draw. */
    private static void sendCapture(ServerPlayer player, Capture c) {
        MirageNetwork.send(player, new MirageNetwork.CaptureMsg(
                c.stage,
                c.cell,
                c.cornerA == null ? 0L : c.cornerA.asLong(),
                c.cornerB == null ? 0L : c.cornerB.asLong(),
                c.lift,
                holdsForever(player)));
    }

    private static void startScan(ServerPlayer player, Capture c) {
        final ServerLevel level = player.serverLevel();
        // A capture confirmed in a different dimension from where it was started is cancelled, so
        // corners picked in one level are never scanned in another.
        if (!level.dimension().equals(c.dim)) {
            cancelCapture(player, true);
            return;
        }
        // the size locked in at confirm
        final int[] dims = size(c.cornerA, c.cornerB, c.lift);
        final boolean forever = holdsForever(player);
        if (!fits(dims, forever)) {
            tooBig(player, dims, forever);
            return;
        }
        final BlockPos min = new BlockPos(
                Math.min(c.cornerA.getX(), c.cornerB.getX()), Math.min(c.cornerA.getY(), c.cornerB.getY()),
                Math.min(c.cornerA.getZ(), c.cornerB.getZ()));
        // max is built from min and the size, not from the corners, so the lift is what sets the
        // top.
        final BlockPos max = min.offset(dims[0] - 1, dims[1] - 1, dims[2] - 1);
        // the nearest point of the box to the player's eyes must be within reach
        final double nx = Mth.clamp(player.getX(),
                min.getX(), max.getX() + 1.0);
        final double ny = Mth.clamp(player.getEyeY(),
                min.getY(), max.getY() + 1.0);
        final double nz = Mth.clamp(player.getZ(),
                min.getZ(), max.getZ() + 1.0);
        // The reach test is 52 blocks from the nearest point of the box, a little past PICK_RANGE,
        // so a player who picked a corner at full range and stepped a short way can still confirm.
        if (player.getEyePosition().distanceToSqr(nx, ny, nz) > 52 * 52) {
            sayGrey(player, "too_far");
            return;
        }
        // The capture facing is stored with the snapshot; cast later turns the build by the
        // difference between this and the caster's facing.
        final int facing = Direction.fromYRot(player.getYRot()).get2DDataValue();
        final MirageSnapshot snap = new MirageSnapshot(level, player.getUUID(), c.cell, min, max,
                facing, forever);
        // The capture is removed before the scan is stored, so the player is in only one of
        // CAPTURES and SCANS at a time.
        CAPTURES.remove(player.getUUID());
        SCANS.put(player.getUUID(), snap);

        MirageNetwork.send(player, new MirageNetwork.CaptureMsg(
                STAGE_SCAN, c.cell, min.asLong(), max.asLong(), 0));
        final MirageNetwork.ScanMsg scan = new MirageNetwork.ScanMsg(
                min.asLong(), max.asLong(), snap.ticks());
        final Vec3 mid = new Vec3((min.getX() + max.getX() + 1) / 2.0,
                (min.getY() + max.getY() + 1) / 2.0, (min.getZ() + max.getZ() + 1) / 2.0);
        for (ServerPlayer p : level.players())
            if (p.position().distanceToSqr(mid) < SCAN_SEEN * SCAN_SEEN || p == player)
                MirageNetwork.send(p, scan);
        level.playSound(null, mid.x, min.getY() + 0.5, mid.z,
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 0.9f, 0.8f);
        say(player, "scanning");
        refreshState(player);
    }

    /**
     * One tick of a scan: step it within its time budget and show the progress. When it is
     * done the scene is compressed on {@link Util#backgroundExecutor()}. A scan whose owner
     * left or changed level is dropped.
     */
    private static void tickScan(MinecraftServer server, UUID id, MirageSnapshot snap) {
        final ServerPlayer player = server.getPlayerList().getPlayer(id);
        // The level is compared by identity: a scan whose owner logged out or moved level is
        // dropped without packing anything.
        if (player == null || player.level() != snap.level) {
            SCANS.remove(id);
            if (player != null) {
                MirageNetwork.send(player, new MirageNetwork.CaptureMsg(
                        STAGE_OFF, 0, 0L, 0L, 0));
                refreshState(player);
            }
            return;
        }
        snap.step(snap.cellsPerTick(),
                System.nanoTime() + SCAN_NANOS);
        final ServerLevel level = snap.level;
        final double y = snap.min.getY() + Math.min(snap.layer(), snap.sy);
        final double cx = snap.min.getX() + snap.sx / 2.0, cz = snap.min.getZ() + snap.sz / 2.0;
        // dust across the footprint at the layer being scanned
        final int count = Mth.clamp(snap.sx * snap.sz / 24, 8, 70);
        level.sendParticles(new DustColorTransitionOptions(RealityFx.RED, RealityFx.DARK, 1f),
                cx, y, cz, count, snap.sx / 3.0, 0.05, snap.sz / 3.0, 0);
        if (level.getGameTime() % 5 == 0)
            level.playSound(null, cx, y, cz, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 0.7f, 0.7f + 0.9f * snap.progress());
        if (!snap.done())
            return;
        SCANS.remove(id);

        MirageNetwork.send(player, new MirageNetwork.CaptureMsg(
                STAGE_OFF, 0, 0L, 0L, 0));
        // A scan that comes out too detailed ends here, before any packing, and its slot is left
        // as it was.
        if (snap.tooDetailed()) {
            sayGrey(player, "too_detailed");
            refreshState(player);
            return;
        }
        // The blob, meta, size flag and cell are read on the main thread before the background
        // task starts; the task then works only on these locals.
        final CompoundTag blob = snap.blob();
        final CompoundTag meta = snap.meta(snap.cell);
        final boolean big = snap.big;
        final int cell = snap.cell;
        final CompletableFuture<CompoundTag> work = CompletableFuture.supplyAsync(() -> {
            byte[] data;
            try {
                data = MirageSnapshot.compress(blob);
            } catch (IOException | RuntimeException e) {
                return null;
            }
            // A scene bigger than the cap for its box fails like a compression error: the task
            // returns null and tickFinishing reports it.
            if (data.length > (big ? BIG_MAX_SCENE_BYTES : MAX_SCENE_BYTES))
                return null;
            // Scenes over 4 MiB go to their own file and only the file name stays in the tag; a
            // failed write fails the whole capture.
            if (data.length > 4 << 20) {
                final String file = MirageScenes.writeFile(server, id, cell, meta.getString("Id"), data);
                if (file == null)
                    return null;
                meta.putString("DataFile", file);
            } else {
                // small scenes are kept inline in the scene tag
                meta.putByteArray("Data", data);
            }
            return meta;
        }, Util.backgroundExecutor());
        FINISHING.put(id, new Finishing(cell, snap.sx, snap.sy, snap.sz, work));
        level.playSound(null, cx, y, cz, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.9f, 1.5f);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, cx, y, cz, 40,
                snap.sx / 3.0, 0.3, snap.sz / 3.0, 0.02);
        refreshState(player);
    }

    /**
     * Land a background-packed scene: store it in its slot and award the xp.
     * A scene that failed to pack is only reported.
     */
    private static void tickFinishing(MinecraftServer server, UUID id, Finishing f) {
        // The future is polled each tick rather than waited on, so the server thread never blocks
        // on packing.
        if (!f.scene().isDone())
            return;
        FINISHING.remove(id);
        CompoundTag scene;
        try {
            // getNow on a future that ended in an exception throws, so an unexpected failure is
            // caught and reported like a null scene.
            scene = f.scene().getNow(null);
        } catch (RuntimeException e) {
            scene = null;
        }
        final ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (scene == null) {
            if (player != null) {
                sayGrey(player, "failed");
                refreshState(player);
            }
            return;
        }
        // The scene is saved even when its owner has logged out; only the messages and xp need the
        // player online.
        MirageScenes.put(server, id, f.cell(), scene);
        LAST.put(id, f.cell());
        if (player == null)
            return;

        player.displayClientMessage(Component.translatable("message.melmelix.mirage.captured",
                f.cell() + 1, f.sx(), f.sy(), f.sz()).withColor(CRIMSON), true);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1, 0.7f);
        Mastery.award(player, GemType.REALITY, XP_CAPTURE, true);

        // the wheel fills up.
        SubMenus.sync(player, GemAbility.REALITY_MIRAGE);
        sendThumbs(player);
        refreshState(player);
    }

    /* ================================ cast =================================== */

    /** The live build with this tag, or null. */
    static MirageCast cast(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** The live builds in a level. */
    static List<MirageCast> casts(ServerLevel level) {
        if (BY_ID.isEmpty())
            return List.of();
        final List<MirageCast> out = new ArrayList<>(2);
        for (MirageCast c : BY_ID.values())
            if (c.level == level)
                out.add(c);
        return out;
    }

    /** The build that has laid this cell, or null. */
    static MirageCast castAt(ServerLevel level, BlockPos pos) {
        if (BY_ID.isEmpty())
            return null;
        for (MirageCast c : BY_ID.values())
            if (c.level == level && c.appliedCell(pos) >= 0)
                return c;
        return null;
    }

    /** Full mastery and a power level of at least 6 (see {@link PowerUp#allowed}): the big box and no time limit. */
    static boolean holdsForever(ServerPlayer player) {
        return RealityFx.mastery(player) >= 1f && PowerUp.allowed(player) >= 6;
    }

    private static boolean cast(ServerPlayer player, int slot) {
        final UUID id = player.getUUID();
        final MinecraftServer server = player.server;
        final CompoundTag scene = MirageScenes.scene(server, id, slot);
        if (scene == null)
            return false;
        // The slot is looked up before the busy check, so an empty slot returns false without a
        // message.
        if (busy(id)) {
            sayGrey(player, "busy");
            return false;
        }
        // a scene captured with the big box needs the player to still hold forever
        final boolean forever = holdsForever(player);
        final int sx = scene.getInt("SX"), sy = scene.getInt("SY"), sz = scene.getInt("SZ");
        // A box within the default limits casts for anyone; a bigger one needs the player to hold
        // forever now, not just at capture.
        if (!forever && !fits(new int[] {
                sx, sy, sz
        }, false)) {
            sayGrey(player, "needs_unlimited", MAX_X, MAX_Y, MAX_Z);
            return false;
        }
        final long left = READY.getOrDefault(id, 0L) - now(server);
        // Players who hold forever skip the cooldown; end also sets their READY to 0.
        if (left > 0 && !forever) {
            // Ticks are rounded up to whole seconds: 21 ticks left shows as 2.
            sayGrey(player, "cooling", (left + 19) / 20);
            return false;
        }
        // one build at a time: an old one is ended first
        final MirageCast old = ACTIVE.get(id);
        if (old != null) {
            // A build already dissolving is not ended again; either way this cast is refused and
            // the player taps again once it is gone.
            if (!old.dissolving)
                end(old, false);
            sayGrey(player, "ending");
            return false;
        }
        final byte[] data = MirageScenes.data(server, scene);
        // Missing, empty or over-cap data is treated as a damaged scene before anything is touched
        // in the world.
        if (data == null || data.length == 0 || data.length > BIG_MAX_SCENE_BYTES) {
            sayGrey(player, "damaged");
            return false;
        }
        // Casting drops any open capture without a message, so the wheel never shows a box beside
        // the build.
        cancelCapture(player, false);
        // turn the build from its capture facing to the player's facing
        final int rot = Math.floorMod(Direction.fromYRot(player.getYRot()).get2DDataValue()
                - scene.getInt("Facing"), 4);
        final BlockPos floor = standingOn(player);
        final ServerLevel level = player.serverLevel();
        if (!MirageWorld.regionOk(level, player, floor)) {
            sayGrey(player, "protected");
            return false;
        }
        final UUID mirageId = UUID.randomUUID();
        // This uses the same 4 MiB threshold as packing, so a scene that was big enough for its
        // own file is also decoded off the main thread.
        if (data.length > 4 << 20) {
            // large scenes are decoded and journalled off the main thread; tickLoading lays them
            final Rotation turn = MirageCast.ROTATIONS[rot];
            final CompletableFuture<Decoded> work = CompletableFuture.supplyAsync(() -> {
                final MirageSnapshot.Scene decoded =
                        MirageSnapshot.Scene.decode(level, data, turn);
                if (decoded == null)
                    return new Decoded(null, data, null);
                return new Decoded(decoded, data,
                        MirageJournal.writeSidecar(server, mirageId, data));
            }, Util.backgroundExecutor());
            // The floor, rotation and forever flag are fixed at the tap; the build goes down there
            // even if the player walks away.
            LOADING.put(id, new Loading(slot, scene, rot, floor, forever, mirageId, level, work));
            say(player, "loading", slot + 1);
            refreshState(player);
            return true;
        }
        final MirageSnapshot.Scene decoded = MirageSnapshot.Scene.decode(
                level, data, MirageCast.ROTATIONS[rot]);
        return lay(player, slot, scene, rot, floor, forever, decoded, data, mirageId, null);
    }

    /** A large cast whose background work is done: lay it, or drop its journal sidecar. */
    private static void tickLoading(MinecraftServer server, UUID id, Loading l) {
        if (!l.work().isDone())
            return;
        LOADING.remove(id);
        Decoded d;
        try {
            d = l.work().getNow(null);
        } catch (RuntimeException e) {
            d = null;
        }
        final ServerPlayer player = server.getPlayerList().getPlayer(id);
        // give up if decoding failed, the player is gone, moved, died, or already has a build up
        if (d == null || d.scene() == null || d.sidecar() == null || player == null
                || player.serverLevel() != l.level()
                || player.isDeadOrDying() || ACTIVE.containsKey(id)) {
            // When d is not null but has no sidecar, dropSidecar is called with null.
            if (d != null)
                MirageJournal.dropSidecar(server, d.sidecar());
            if (player != null) {
                sayGrey(player, "damaged");
                refreshState(player);
            }
            return;
        }
        if (!lay(player, l.slot(), l.stored(), l.rot(), l.origin(), l.forever(),
                d.scene(), d.data(), l.id(), d.sidecar())) {
            MirageJournal.dropSidecar(server, d.sidecar());
            refreshState(player);
        }
    }

    /** Lay a decoded scene and run the cast (the sounds, the puff, the xp). False when it could not be laid. */
    private static boolean lay(ServerPlayer player, int slot, CompoundTag scene, int rot,
            BlockPos floor, boolean forever, MirageSnapshot.Scene decoded, byte[] data, UUID mirageId, String sidecar) {
        final UUID id = player.getUUID();
        final ServerLevel level = player.serverLevel();
        final MirageCast c = MirageCast.create(player, slot, scene, rot, floor, floor.getY(),
                forever, DURATION, decoded, data, mirageId, sidecar);
        // create returning null means nothing was laid, so there is nothing to restore.
        if (c == null) {
            sayGrey(player, "damaged");
            return false;
        }
        // two builds in one level may not overlap
        for (MirageCast other : BY_ID.values()) {
            // Overlap is tested only after the build is laid, because its box comes from create; a
            // clash is undone at once with restoreAll.
            if (other.level == level && overlap(other.geo, c.geo)) {
                c.restoreAll();
                // put back what was laid; the scene stays in its slot
                sayGrey(player, "overlap");
                return false;
            }
        }

        ACTIVE.put(id, c);
        BY_ID.put(c.tag, c);
        // Each build's wire id is taken once from a counter that only goes up and is kept in NET
        // until drop, so its Begin and End messages carry the same number.
        NET.put(c, nextId++);
        LAST.put(id, slot);
        // The build is registered in ACTIVE, BY_ID and NET before begin and before viewers are
        // shown, so lookups by tag already find it.
        MirageMode.begin(c);

        // show it to everyone already around
        for (ServerPlayer p : level.players())
            if (horizontal(p.position(), c.cx, c.cz) < VIEW_RANGE)
                show(c, p);

        final double x = c.cx, y = c.cy, z = c.cz;
        level.playSound(null, x, y + 1, z, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.5f, 0.6f);
        level.playSound(null, x, y + 1, z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.3f, 0.55f);
        level.playSound(null, x, y + 1, z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1, 0.5f);
        level.playSound(null, x, y + 1, z, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.35f, 1.8f);
        RealityFx.puff(level, player.position().add(0, 1, 0), 30, 0.8);
        say(player, forever ? "cast_forever" : "cast", slot + 1);

        Mastery.award(player, GemType.REALITY, XP_CAST, true);

        refreshState(player);
        // the wheel shows which slot is up
        SubMenus.sync(player, GemAbility.REALITY_MIRAGE);
        return true;
    }

    /** Where to set a build down: the block stood on when grounded, else the block below the player. */
    static BlockPos standingOn(ServerPlayer player) {
        return player.onGround()
                ? player.getOnPos().immutable()
                : player.blockPosition().below();
    }

    /** Whether two builds' bounding boxes overlap. */
    private static boolean overlap(MirageCast.Geo a, MirageCast.Geo b) {
        return a.minX <= b.maxX && a.maxX >= b.minX
                && a.minZ <= b.maxZ && a.maxZ >= b.minZ
                && a.minY <= b.maxY && a.maxY >= b.minY;
    }

    private static double horizontal(Vec3 a, double x, double z) {
        double dx = a.x - x, dz = a.z - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Send a build's begin and current state to one viewer. */
    private static void show(MirageCast c, ServerPlayer p) {
        // A build already dropped from NET is shown with wire id 0.
        final int net = NET.getOrDefault(c, 0);
        // the remaining life rides the packet, so a late viewer sees the real time left
        final long now = c.level.getGameTime();
        final int left = c.forever ? -1
                : (int) Mth.clamp(c.ends - now, 0, Integer.MAX_VALUE);
        MirageNetwork.send(p, new MirageNetwork.BeginMsg(
                net, c.ownerEntityId, c.cx, c.cy, c.cz,
                c.geo.minX, c.geo.minY, c.geo.minZ, c.geo.maxX, c.geo.maxY, c.geo.maxZ,
                c.sweepYaw, c.reach, left, c.forever ? 0 : DURATION));
        MirageNetwork.send(p, new MirageNetwork.StateMsg(
                net, c.front, c.back, c.radius, c.dissolving));
        // Every viewer who was sent a Begin is remembered, so drop and the range sweep can send
        // the matching End.
        c.viewers.add(p.getUUID());
    }

    /**
     * Take a build down: at once, or by dissolving. The first call plays the sounds and
     * starts the owner's cooldown; the build is dropped once it has finished.
     */
    private static void end(MirageCast c, boolean instant) {
        final MinecraftServer server = c.level.getServer();
        // Only the first call, made while the build is not yet dissolving, sets the cooldown and
        // plays the sounds; later calls just push the dissolve or restore along.
        final boolean first = !c.dissolving;
        if (instant) {
            c.restoreAll();
        } else {
            c.dissolve();
        }
        if (first) {
            if (!instant) {
                c.level.playSound(null, c.cx, c.cy + 1, c.cz, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.4f, 0.5f);
                c.level.playSound(null, c.cx, c.cy + 1, c.cz, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2f, 0.6f);
                c.level.playSound(null, c.cx, c.cy + 1, c.cz, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.0f, 0.5f);
            }

            final ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
            if (owner != null) {
                // A forever owner's READY becomes 0, so they can cast again at once.
                READY.put(c.owner, c.forever ? 0 : now(server) + cooldown(owner));
                if (!instant)
                    sayGrey(owner, "ended");
                SubMenus.sync(owner, GemAbility.REALITY_MIRAGE);
            } else {
                // With the owner offline the mastery cooldown cannot be read, so the full base
                // COOLDOWN applies.
                READY.put(c.owner, now(server) + COOLDOWN);
            }
        }
        // A dissolve that has not finished leaves the build registered; tickActive calls drop once
        // its tick reports it is over.
        if (c.finished())
            drop(c);
    }

    /** Unregister a build and tell its viewers it is gone. */
    private static void drop(MirageCast c) {
        // The two-argument removes take out only this build, never a newer one stored under the
        // same owner or tag.
        ACTIVE.remove(c.owner, c);
        BY_ID.remove(c.tag, c);
        final Integer net = NET.remove(c);
        final MinecraftServer server = c.level.getServer();
        for (UUID v : c.viewers)
            MirageNetwork.send(server.getPlayerList().getPlayer(v),
                    new MirageNetwork.EndMsg(net == null ? 0 : net));

        c.viewers.clear();
        final ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
        if (owner != null) {
            refreshState(owner);
            SubMenus.sync(owner, GemAbility.REALITY_MIRAGE);
        }
    }

    /** One tick of one live build: its time limit, its own tick, the state to viewers, and the viewer list. */
    private static void tickActive(MinecraftServer server, MirageCast c) {
        final ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
        // An owner who is offline, in another level or dying counts as gone, and the build is
        // ended.
        final boolean gone = owner == null || owner.level() != c.level || owner.isDeadOrDying();

        final long now = c.level.getGameTime();
        if (!c.dissolving) {
            // once a second: an owner who no longer holds forever puts the build back on the normal clock
            if (c.forever && owner != null && (now % 20) == 0 && !holdsForever(owner)) {
                c.forever = false;
                c.copyBosses = false;
                c.ends = now + DURATION;
                // restate the life to the viewers
                for (UUID v : c.viewers) {
                    final ServerPlayer p = server.getPlayerList().getPlayer(v);
                    if (p != null)
                        show(c, p);
                }
            }
            if (gone || now >= c.ends)
                end(c, false);
        }
        boolean over;
        try {
            // The build ticks even while it dissolves; a gone owner is passed as null.
            over = c.tick(gone ? null : owner);
        } catch (RuntimeException e) {
            // a build that fails while working puts everything back
            LogUtils.getLogger().error("Reality Mirage: failed while working; putting it all back", e);
            c.restoreAll();
            over = true;
        }

        // changed state goes to the viewers
        final Integer net = NET.get(c);
        // State goes out only when front, back or radius changed since the last send, so a quiet
        // build sends nothing each tick.
        if (net != null && (c.front != c.sentFront || c.back != c.sentBack || c.radius != c.sentRadius)) {
            c.sentFront = c.front;
            c.sentBack = c.back;
            c.sentRadius = c.radius;
            final MirageNetwork.StateMsg msg = new MirageNetwork.StateMsg(
                    net, c.front, c.back, c.radius, c.dissolving);
            for (UUID v : c.viewers)
                MirageNetwork.send(server.getPlayerList().getPlayer(v), msg);
        }
        if (over) {
            drop(c);
            return;
        }
        if (server.getTickCount() % 10 == 0) {
            // viewers who left, changed level or went out of range are told the build ended
            c.viewers.removeIf(v -> {
                final ServerPlayer p = server.getPlayerList().getPlayer(v);
                final boolean far = p == null || p.level() != c.level
                        || horizontal(p.position(), c.cx, c.cz) > FORGET_RANGE;
                // Only online players get an End; one who left is simply dropped from the list.
                if (far && p != null && net != null)
                    MirageNetwork.send(p, new MirageNetwork.EndMsg(net));

                return far;
            });
            for (ServerPlayer p : c.level.players())
                if (!c.viewers.contains(p.getUUID()) && horizontal(p.position(), c.cx, c.cz) < VIEW_RANGE)
                    show(c, p);

            if (!c.dissolving && (now % 60) == 0)
                c.level.playSound(null, c.cx, c.cy + 1, c.cz,
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.35f, 0.5f);
        }
    }

    /* ============================ the wheel ================================== */

    /** One wheel option per slot: a saved scene, or an empty slot that starts a capture. */
    private static List<SubMenuOption> options(ServerPlayer player) {
        final List<SubMenuOption> out = new ArrayList<>();
        final UUID id = player.getUUID();
        final MirageCast up = ACTIVE.get(id);
        // The cooldown shown is never below 0; a slot whose build is up shows none.
        final long cd = Math.max(0, READY.getOrDefault(id, 0L) - now(player.server));

        for (int i = 0; i < SLOTS; i++) {
            final CompoundTag s = MirageScenes.scene(player.server, id, i);
            if (s == null) {
                // Keys starting with "e" mark an empty slot; pick and delete tell the two kinds
                // apart by this first letter.
                out.add(new SubMenuOption("e" + i,
                        Component.translatable("submenu.melmelix.reality_mirage.capture", i + 1),
                        ItemStack.EMPTY, 0, 0x5A5A5A, ""));
                continue;
            }
            // slot, size, where it was captured and on which day
            Component name = Component.translatable("submenu.melmelix.reality_mirage.scene",
                    i + 1, s.getInt("SX"), s.getInt("SY"), s.getInt("SZ"), s.getInt("X"), s.getInt("Z"),
                    s.getLong("Day"));
            final boolean isUp = up != null && up.slot == i;
            if (isUp)
                name = Component.translatable("submenu.melmelix.reality_mirage.up", name);
            out.add(new SubMenuOption(key(i, s), name, icon(s),
                    isUp ? 0 : (int) Math.min(Integer.MAX_VALUE, cd), isUp ? 0xFFFFFF : CRIMSON, ""));
        }
        return out;
    }

    /** A new capture in the slot is a new key, so a stale thumbnail never matches it. */
    private static String key(int slot, CompoundTag scene) {
        return "s" + slot + ":" + scene.getString("Id");
    }

    private static ItemStack icon(CompoundTag scene) {
        final ResourceLocation rl = ResourceLocation.tryParse(scene.getString("Icon"));
        // An icon name that cannot be parsed, or that names no item, shows as a grass block.
        final Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
        return item == Items.AIR ? new ItemStack(Items.GRASS_BLOCK) : new ItemStack(item);
    }

    private static void pick(ServerPlayer player, int index, String key) {
        // Silence, frozen time and a puppet block choices from the wheel; a tap goes through tap,
        // which does not run these checks.
        if (StoneSilence.refuses(player, GemAbility.REALITY_MIRAGE)
                || TimeScale.frozen(player)
                || Puppet.blocks(player, GemAbility.REALITY_MIRAGE))
            return;
        if (key.startsWith("e")) {
            startCapture(player, index);
            return;
        }
        final MirageCast up = ACTIVE.get(player.getUUID());
        // Choosing the slot whose build is up dissolves it rather than casting again.
        if (up != null && up.slot == index) {
            end(up, false);
            return;
        }
        cast(player, index);
    }

    /** The wheel's Delete key: forget a saved capture. */
    private static void delete(ServerPlayer player, int index, String key) {
        // Only a saved slot can be deleted; an empty slot or a slot already cleared does nothing.
        if (!key.startsWith("s") || MirageScenes.scene(player.server, player.getUUID(), index) == null)
            return;

        MirageScenes.put(player.server, player.getUUID(), index, null);
        // When the slot tapped last is deleted, an idle tap no longer points at it.
        if (Integer.valueOf(index).equals(LAST.get(player.getUUID())))
            LAST.remove(player.getUUID());
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.9f, 1.2f);
        RealityFx.puff(player.serverLevel(), player.position().add(0, 1.2, 0), 12, 0.4);
        sayGrey(player, "deleted", index + 1);
        sendThumbs(player);
    }

    /** Send the thumbnails of every saved scene to the player. */
    private static void sendThumbs(ServerPlayer player) {
        final List<MirageNetwork.Thumb> thumbs = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            final CompoundTag s = MirageScenes.scene(player.server, player.getUUID(), i);
            if (s != null)
                thumbs.add(new MirageNetwork.Thumb(key(i, s), s.getIntArray("Thumb")));
        }
        MirageNetwork.send(player, new MirageNetwork.ThumbsMsg(thumbs));
    }

    /* ============================= ticking ================================== */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        // scans, then finished packing, then loads, then live builds
        if (!SCANS.isEmpty())
            for (Map.Entry<UUID, MirageSnapshot> e : new ArrayList<>(SCANS.entrySet()))
                tickScan(server, e.getKey(), e.getValue());
        if (!FINISHING.isEmpty())
            for (Map.Entry<UUID, Finishing> e : new ArrayList<>(FINISHING.entrySet()))
                tickFinishing(server, e.getKey(), e.getValue());
        if (!LOADING.isEmpty())
            for (Map.Entry<UUID, Loading> e : new ArrayList<>(LOADING.entrySet()))
                tickLoading(server, e.getKey(), e.getValue());
        if (!ACTIVE.isEmpty())
            for (MirageCast c : new ArrayList<>(ACTIVE.values()))
                tickActive(server, c);

        MirageJournal.tick(server.getTickCount());
        // every 10 ticks: drop captures of players who left, changed dimension or stayed idle too long
        if (server.getTickCount() % 10 != 0)
            return;
        if (!CAPTURES.isEmpty()) {
            long now = now(server);
            for (Map.Entry<UUID, Capture> e : new ArrayList<>(CAPTURES.entrySet())) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                // Offline players are removed without a message, since there is no one to send it
                // to.
                if (p == null) {
                    CAPTURES.remove(e.getKey());
                    continue;
                }
                if (!p.level().dimension().equals(e.getValue().dim)
                        || now - e.getValue().touched > CAPTURE_IDLE)
                    cancelCapture(p, true);
            }
        }
    }

    /** Ends the player's build and forgets their capture and scan. */
    private static void forget(ServerPlayer player) {
        final UUID id = player.getUUID();
        final MirageCast c = ACTIVE.get(id);
        if (c != null && !c.dissolving)
            end(c, false);
        CAPTURES.remove(id);
        // FINISHING and LOADING are left alone: a packed scene still lands in its slot, and a load
        // that is done checks its player again.
        SCANS.remove(id);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            forget(p);
            // LAST is cleared only on logout; a change of dimension keeps the slot an idle tap
            // casts.
            LAST.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            forget(p);
            MirageNetwork.send(p, new MirageNetwork.CaptureMsg(
                    STAGE_OFF, 0, 0L, 0L, 0));
            refreshState(p);
        }
    }

    /** Put every build back before the world closes, then clear all state. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        for (MirageCast c : new ArrayList<>(ACTIVE.values()))
            try {
                c.restoreAll();
            } catch (RuntimeException e) {
                // one build failing does not stop the others; its journal restores it on the next start
                LogUtils.getLogger().error("Reality Mirage: couldn't put a Mirage back on"
                        + " stopping (its journal will on the next start)", e);
            }
        CAPTURES.clear();
        SCANS.clear();
        FINISHING.clear();
        LOADING.clear();
        ACTIVE.clear();
        BY_ID.clear();
        NET.clear();
        // Cooldowns live only in memory and start fresh after a restart.
        READY.clear();
        LAST.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MirageJournal.stopped();
    }

    /** Recover builds left in the world by journals, then tidy the scene files. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Journals are recovered before the scene files are tidied.
        MirageJournal.recoverAll(event.getServer());
        MirageScenes.tidy(event.getServer());
    }

    /** An overworld save is reported to the journal with the tick it happened on. */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        // Only the overworld's save is reported, so the journal gets one save tick for each world
        // save.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            MirageJournal.saved(level.getServer().getTickCount());
        }
    }

    /* ============================ public surface ============================== */

    /** Whether a build has laid this block. Only server levels have builds. */
    public static boolean isMirageBlock(Level level, BlockPos pos) {
        return level instanceof ServerLevel sl && castAt(sl, pos) != null;
    }

    /** Whether {@link MirageWorld} is swapping blocks right now. */
    public static boolean swapping() {
        return MirageWorld.swapping;
    }

    /** Whether the player has a build up. */
    public static boolean isUp(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /** True for a server-side entity that belongs to a build. */
    public static boolean isMirage(Entity e) {
        return e != null && !e.level().isClientSide && MirageIllusion.idOf(e) != null;
    }

    public static boolean isMirage(Level level, BlockPos pos) {
        return isMirageBlock(level, pos);
    }

    /** Whether a point lies inside a build's box, on a column it covers. */
    public static boolean isMirage(Level level, Vec3 at) {
        if (!(level instanceof ServerLevel sl) || BY_ID.isEmpty())
            return false;

        for (MirageCast c : BY_ID.values())
            if (c.level == sl && c.inBox(at.x, at.y, at.z, 0) && c.columnOn((int) Math.floor(at.x), (int) Math.floor(at.z)))
                return true;
        return false;
    }

    /**
     * Whether a mirage boss leaves this player alone: when its build is gone, or the
     * player owns it, is in another level, or is outside its box.
     */
    public static boolean spares(Entity boss, Player p) {
        // Null players or bosses, client-side entities and non-bosses are never spared.
        if (!(boss != null && p != null) || boss.level().isClientSide || !MirageIllusion.isBoss(boss))
            return false;

        final MirageCast c = cast(MirageIllusion.idOf(boss));
        if (c == null)
            return true;

        // Outside the box means more than half a block beyond it; the owner is always spared.
        return p.getUUID().equals(c.owner) || p.level() != c.level || !c.inBox(p.getX(), p.getY(), p.getZ(), 0.5);
    }

    /** The entity with this id that belongs to a build, or null. */
    public static Entity creature(MinecraftServer server, int entityId) {
        for (MirageCast c : BY_ID.values()) {
            final Entity e = c.level.getEntity(entityId);
            // An entity whose id matches in a build's level is returned only when it carries that
            // build's tag; entity ids are only unique within a level.
            if (e != null && c.tag.equals(MirageIllusion.idOf(e)))
                return e;
        }
        return null;
    }

    /** The build a server-side entity belongs to, or null. */
    static MirageCast castOf(Entity e) {
        return e == null || e.level().isClientSide ? null : cast(MirageIllusion.idOf(e));
    }
}

/*
 * Runs one server-side round of the maze pursuit from static state shared by every method: the
 * clock, the loader bitmask `mask`, the knocked-clutter bitmask, tracked canister entities and a
 * per-player `PlayerState` map. `start` clears any earlier round, rebuilds the world blocks and
 * spawns canisters. `tick` then drives player bookkeeping, `MazeAI`, the kill sequence, canister
 * accounting, steam, the bait alarm and the blast countdown. Event handlers intercept tosses,
 * pickups and right-clicks and turn them into loader, hazard and noise actions. Progress runs from
 * three bays, to the main valve, to `startBait`, to `tankHit` on every tank, to `blast`, and then
 * `blastTick` hands players and beast to `BeastHunt.mazeGas`.
 */
package com.melmelix.kolkata.maze;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.BeastHunt;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataPalette;
import com.melmelix.kolkata.TrailGearItem;
import com.melmelix.kolkata.hunt.GasChambers;
import com.melmelix.kolkata.hunt.HideSpotBlock;
import com.melmelix.kolkata.hunt.HideSpots;
import com.melmelix.kolkata.hunt.HuntRegistry;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.KolkataCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3f;

/**
 * The maze pursuit.
 *
 * <p>The beast hunts by sound ({@link MazeAI}). Players carry gas canisters from the
 * racks to the three bay loaders and then the main valve; loading all four starts the
 * bait in the lab, and breaking every gas tank there ends the maze with a blast.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class MazeGame {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private MazeGame() {}

    /**
     * Every translatable key passed to `tell` or `displayClientMessage` is this prefix plus a
     * suffix such as "intro" or "loader_full".
     */
    static final String MESSAGE_PREFIX = "message.melmelix.kolkata.maze.";
    /** Persistent-data key remembering which bays a player has seen loaded. */
    public static final String SAVE_KEY = "melmelix_maze_loaded";
    /** Loader index of the main valve. */
    public static final int MAIN = 3;
    /** All four loaded. */
    public static final int ALL = 0b1111;
    /** The three bays the main valve needs. */
    public static final int MAZE_ALL = 0b111;

    /** Hazard cooldowns and steam duration, in ticks. */
    static final int SHOCK_COOL = 30 * 20, STEAM_COOL = 25 * 20, STEAM_LEN = 40;
    /**
     * Half-width in blocks, on x and on z, of the box `inHazard` tests around a hazard's middle;
     * the vertical half-height there is 3.
     */
    static final double HAZARD_REACH = 3.4;
    /**
     * Both are tick counts used as divisors: holding breath drains 1/150 per tick, so a full
     * breath lasts 150 ticks, and breathing refills 1/90 per tick, so an empty breath recovers in
     * 90 ticks.
     */
    static final float BREATH_HOLD = 7.5f * 20, BREATH_BACK = 4.5f * 20;
    /**
     * Ticks after a respawn during which the player is left out of the list the AI may hunt.
     */
    static final int GRACE = 11 * 20;
    /**
     * Intro length in ticks (70); `tick` makes the beast vanish at clock 40 (INTRO - 30), and
     * `start` gives grace until clock 130 (INTRO + 60).
     */
    static final int INTRO = 3 * 20 + 10;
    /**
     * Ticks after the bait starts before `alarm` sends the beast into the hub.
     */
    static final int ALARM = 10 * 20;
    /** How long a canister can be missing before another is put on a rack. */
    static final int LOST_AFTER = 10 * 20;
    /** Loudness of a sprinting step. */
    static final float SPRINT_LOUD = 2.2f;
    /** Ticks between sprint step noises. */
    static final int SPRINT_EVERY = 6;

    /**
     * Gates every event handler, `tick`, `noise` and `respawn`; it is cleared by `stopAll`, by
     * `blastTick` when the maze ends, and on server stop.
     */
    private static boolean enabled;
    /**
     * Refreshed on every tick; `stopAll` leaves it set, and only server stop clears it.
     */
    private static ServerLevel level;
    private static GammaBeastEntity beast;
    private static MazeAI beastAi;
    /**
     * Ticks since `start`, counted only on ticks that pass the enabled check; every cooldown,
     * grace period and throttle in this class is stamped against it.
     */
    private static int clock;
    /** Bitmask of loaded bays (see {@link MazePlan#LOADERS}); bit 3 is the main valve. */
    private static int mask;
    /** Clock tick the bait started at; -1 = not yet. */
    private static int baitAt = -1;
    /** Clock tick of the final blast; -1 = not yet. */
    private static int blastAt = -1;
    /**
     * Ticks a canister has been unaccounted for; it grows by 20 per `accountCanisters` call,
     * because that call runs once every 20 ticks.
     */
    private static int missingT;
    /**
     * Bit n is set once `CLUTTER` entry n has been knocked over; it is passed to `MazePlan.cell`
     * so `setPlan` writes the knocked version, and a long holds up to 64 entries.
     */
    private static long knocked;

    /**
     * Per hazard index, the clock tick from which its control may fire again; zero means ready at
     * once.
     */
    private static final int[] HAZ_READY = new int[64];
    /**
     * Per hazard index, the last clock tick on which `steam` still puffs and can stun; -1 keeps it
     * off.
     */
    private static final int[] STEAM_UNTIL = new int[64];
    /**
     * Canister item entities lying in the world; entries are dropped when picked up or loaded, and
     * removed entities are pruned by `accountCanisters`.
     */
    private static final List<ItemEntity> CANS = new ArrayList<>();
    /**
     * Keyed by UUID and filled lazily by `stateOf`; `stopAll` clears it, so every player starts a
     * new round with fresh breath and no checkpoint.
     */
    private static final Map<UUID, PlayerState> playerStates = new HashMap<>();
    /** The player being killed, and the tick the kill started. */
    private static UUID victim;
    /**
     * -1 means no kill is running; `caught` refuses while it is 0 or more, so only one kill plays
     * at a time.
     */
    private static int killAt = -1;
    /**
     * Tracks whether the main box currently shows the dressed blocks, so `stopAll` knows to strip
     * it back to facility blocks.
     */
    private static boolean mainDressed;

    /**
     * Per-player bookkeeping. The timestamps start at -100 so the first throttle check in
     * `passedBy`, `seenBy` and `chargeTell` passes, since clock is already 1 or more by then.
     */
    static final class PlayerState {
        /**
         * Fraction of breath left, kept within 0 to 1 by `players`.
         */
        float breath = 1f;
        boolean holding;
        /**
         * `graceUntil` is a clock tick; `noiseCd` counts ticks down to the next allowed footstep
         * noise; the `*At` fields are clock stamps of the last message of that kind.
         */
        int graceUntil, noiseCd, seenAt = -100, passedAt = -100, chargeTellAt = -100;
        /**
         * Position from the previous `players` pass, used to work out horizontal speed per tick;
         * null until the first pass.
         */
        Vec3 last;
        /** Last loader this player filled; where they respawn. */
        int checkpoint = -1;
        /** The hide spot they're in, so entering and leaving are noticed once. */
        BlockPos hidIn;
    }

    /**
     * Creates the state on first request, so any call, including from `hud` or `respawn`,
     * registers the player.
     */
    private static PlayerState stateOf(ServerPlayer p) {
        return playerStates.computeIfAbsent(p.getUUID(), k -> new PlayerState());
    }

    public static boolean active() { return enabled; }

    // ---------------------------------------------------------------- lifecycle

    public static void start(ServerLevel level, List<ServerPlayer> here, Entity e) {
        // A new round always clears the previous one first; if `e` is not the beast, the game is
        // left stopped.
        stopAll(level);
        if (!(e instanceof GammaBeastEntity g)) return;
        MazeBuild.finish(level);
        enabled = true;
        MazeGame.level = level;
        beast = g;
        beastAi = new MazeAI(level, g);
        clock = 0;
        blastAt = -1;
        baitAt = -1;
        knocked = 0;
        // Zero means every hazard is ready from the first tick, because clock starts at 0.
        Arrays.fill(HAZ_READY, 0);
        Arrays.fill(STEAM_UNTIL, -1);
        g.setMode(GammaBeastEntity.Mode.CINEMATIC);
        g.ghost(false);
        // Carry forward the bays a returning player already loaded; a full set comes
        // back as only the three bays, so the main valve has to be loaded again.
        mask = 0;
        // Example: saves of 0b0011 and 0b0101 combine to 0b0111, so the main valve is open at
        // once; a combined 0b1111 drops to 0b0111 on the next line.
        for (ServerPlayer p : here) {
            mask |= p.getPersistentData().getInt(SAVE_KEY) & ALL;
        }
        if ((mask & ALL) == ALL) mask = MAZE_ALL;
        // Runs after `mask` is known, so loader columns and the main box show the bays carried
        // forward.
        resetBlocks(level);
        HideSpots.setEnabled(level, true);
        // No batons in the maze.
        for (ServerPlayer p : here) {
            // A count of -1 removes every matching stack, including any in the 2x2 crafting grid.
            p.getInventory().clearOrCountMatchingItems(st -> st.is(HuntRegistry.BATON.get()), -1,
                p.inventoryMenu.getCraftSlots());
        }
        for (ServerPlayer p : here) {
            PlayerState s = stateOf(p);
            // Sets grace to clock 130, so no one can be hunted until 60 ticks after the intro
            // vanish.
            s.graceUntil = INTRO + 60;
            TrailGearItem.give(p, 2);
            p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }
        // Spawns only after `mask` is final, so only `4 - loadedCount()` canisters appear.
        spawnCanisters(level);
        g.playAction(BruteAction.ENRAGED_ROAR, 1f);
        level.playSound(null, g.getX(), g.getY(), g.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3f, 0.6f);
        for (ServerPlayer p : here) ScreenFx.shake(p, 30, 1.2f);
        // While the AI is in INTRO, `tick` returns early except for the vanish beat at clock 40.
        beastAi.go(MazeAI.State.INTRO);
        tell(here, "intro", ChatFormatting.DARK_RED);
        hudAll(here);
    }

    /**
     * Works with a null level too; then only the in-memory state below is cleared.
     */
    public static void stopAll(ServerLevel level) {
        if (level != null) {
            for (ItemEntity c : CANS) c.discard();
            for (ServerPlayer p : level.players()) {
                takeCanisters(p);
                // Sends every player in the level an inactive state with zeroed values.
                MazeNet.state(p, false, 0, false, 1f, false, 0, 0);
                p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
            // `mask` and `knocked` are zeroed before `resetBlocks`, so the plan written back shows
            // unloaded bays and upright clutter; this only happens if a round was running.
            if (enabled) {
                mask = 0;
                knocked = 0;
                resetBlocks(level);
                resetSpots(level);
            }
            // Restores the real facility blocks inside the main box.
            if (mainDressed) dressMain(level, false);
        }
        CANS.clear();
        playerStates.clear();
        enabled = false;
        beast = null;
        beastAi = null;
        victim = null;
        killAt = -1;
    }

    // ---------------------------------------------------------------- world shaping

    /** Rebuild the loaders, clutter and main valve from {@link MazePlan}. */
    private static void resetBlocks(ServerLevel level) {
        // Every loader column, every clutter cell at y 9, and then the main box are rewritten from
        // the current `mask` and `knocked`.
        for (int n = 0; n < MazePlan.LOADERS.size(); n++) applyLoader(level, n);
        for (int n = 0; n < MazePlan.CLUTTER.size(); n++) {
            int[] c = MazePlan.CLUTTER.get(n);
            setPlan(level, c[0], 9, c[1]);
        }
        mainLamp(level);
    }

    private static void resetSpots(ServerLevel level) {
        for (BlockPos s : spots()) HideSpots.reset(level, s);
    }

    /**
     * Plan x plus 6144 gives world x. The block depends on `mask` and `knocked`, so the same cell
     * can change as the round goes on. A write happens only when the state differs and the palette
     * gives a non-null state, and the flags send the change to clients without neighbour shape
     * updates.
     */
    private static void setPlan(ServerLevel level, int px, int y, int pz) {
        BlockPos p = new BlockPos(6144 + px, y, pz);
        BlockState want = KolkataPalette.state(MazePlan.cell(mask, knocked, px, y, pz));
        if (want != null && level.getBlockState(p) != want) level.setBlock(p, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    /** Re-apply one loader's three-wide column of blocks from the plan. */
    private static void applyLoader(ServerLevel level, int n) {
        int[] l = MazePlan.LOADERS.get(n);
        // Covers x from `l[0]-1` to `l[0]+1` and y from 9 to 13 at z `l[2]`: 15 cells per loader.
        for (int dx = -1; dx <= 1; dx++) for (int y = 9; y <= 13; y++) setPlan(level, l[0] + dx, y, l[2]);
    }

    private static void mainLamp(ServerLevel level) { dressMain(level, true); }

    /** 2 = main valve loaded, 1 = the three bays loaded, 0 = otherwise. */
    static int mainState() {
        // Bit 3 is checked first: mask 0b1000 gives 2, 0b0111 gives 1, and 0b0101 gives 0.
        return (mask & 0b1000) != 0 ? 2 : (mask & MAZE_ALL) == MAZE_ALL ? 1 : 0;
    }

    /** @param dressed false strips every cell to its real facility block (exit teardown). */
    private static void dressMain(ServerLevel level, boolean dressed) {
        // Set before the writes, so `stopAll` sees whether the box was last dressed.
        mainDressed = dressed;
        int st = mainState();
        int[] b = MazePlan.MAIN_BOX;
        // Reads `MAIN_BOX` as min x, y, z at indices 0 to 2 and max x, y, z at 3 to 5, both ends
        // inclusive.
        for (int px = b[0]; px <= b[3]; px++) for (int y = b[1]; y <= b[4]; y++) for (int z = b[2]; z <= b[5]; z++) {
            int wx = 6144 + px;
            // When `mainCell` gives NONE, or when stripping, the cell falls back to the facility
            // block at that world position.
            int code = dressed ? MazePlan.mainCell(st, px, y, z) : KolkataCodes.NONE;
            if (code == KolkataCodes.NONE) code = FacilityPlan.at(wx, y, z);
            BlockState want = KolkataPalette.state(code);
            BlockPos p = new BlockPos(wx, y, z);
            // Cells in unloaded chunks are left alone.
            if (want != null && level.isLoaded(p) && level.getBlockState(p) != want)
                level.setBlock(p, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    // ---------------------------------------------------------------- canisters

    public static boolean isCanister(ItemStack s) { return s != null && s.is(HuntRegistry.GAS_CANISTER.get()); }

    /**
     * Checks both hands and the main inventory list; armour slots are not checked.
     */
    public static boolean carrying(Player p) {
        if (isCanister(p.getMainHandItem()) || isCanister(p.getOffhandItem())) return true;
        for (ItemStack s : p.getInventory().items) if (isCanister(s)) return true;
        return false;
    }

    /**
     * Removes every canister stack, crafting grid included.
     */
    private static void takeCanisters(ServerPlayer p) {
        p.getInventory().clearOrCountMatchingItems(MazeGame::isCanister, -1, p.inventoryMenu.getCraftSlots());
    }

    /** How many of the four loaders are filled. */
    private static int loadedCount() { return Integer.bitCount(mask & ALL); }

    /** Put one canister on a rack for every loader still empty. */
    private static void spawnCanisters(ServerLevel level) {
        // Tracked ground canisters count toward `want`, and racks fill from index 0. Example: two
        // bays loaded and no canisters tracked gives racks 0 and 1.
        int want = 4 - loadedCount();
        for (int k = 0; k < MazePlan.RACKS.size() && CANS.size() < want; k++) spawnAt(level, k);
    }

    private static void spawnAt(ServerLevel level, int rack) {
        int[] r = MazePlan.RACKS.get(rack);
        // Centred on the rack block at y 9.6, with zero velocity.
        ItemEntity it = new ItemEntity(level, 6144 + r[0] + 0.5, 9.6, r[1] + 0.5,
            new ItemStack(HuntRegistry.GAS_CANISTER.get()), 0, 0, 0);
        // An unlimited lifetime stops it from despawning; no pickup delay lets it be grabbed at
        // once.
        it.setUnlimitedLifetime();
        it.setNoPickUpDelay();
        // Tags the entity as a maze canister.
        it.addTag("melmelix_maze_canister");
        level.addFreshEntity(it);
        CANS.add(it);
    }

    /** If fewer than four canisters are accounted for long enough, put a new one on a free rack. */
    private static void accountCanisters(ServerLevel level, List<ServerPlayer> here) {
        // Picked-up or discarded entities drop out before counting.
        CANS.removeIf(Entity::isRemoved);
        // Canisters on the ground, plus loaded bays, plus one for each player who is carrying.
        int count = CANS.size() + loadedCount();
        for (ServerPlayer p : here) if (carrying(p)) count++;
        // Once the bait has started, no replacement is ever made; a full count resets the timer.
        if (count >= 4 || baitAt >= 0) { missingT = 0; return; }
        // The tenth short check in a row reaches 200 and goes on to spawn, about 200 ticks after
        // the loss.
        if ((missingT += 20) < LOST_AFTER) return;
        missingT = 0;
        // Put one on an empty rack, not on top of whatever is left.
        for (int k = 0; k < MazePlan.RACKS.size(); k++) {
            int[] r = MazePlan.RACKS.get(k);
            Vec3 at = new Vec3(6144 + r[0] + 0.5, 9, r[1] + 0.5);
            boolean busy = false;
            for (ItemEntity c : CANS) if (c.position().distanceTo(at) < 2) busy = true;
            if (busy) continue;
            spawnAt(level, k);
            tell(here, "canister_back", ChatFormatting.GRAY);
            return;
        }
    }

    /** Dropping a canister sets it down in front of the player with a clatter the beast can hear. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onToss(ItemTossEvent event) {
        Player p = event.getPlayer();
        // Only canister tosses by server players during a round are handled; everything else is
        // left to the game.
        if (!enabled || p.level().isClientSide || !(p instanceof ServerPlayer sp)) return;
        if (!isCanister(event.getEntity().getItem())) return;
        // The toss is cancelled and a still canister is built here in its place.
        event.setCanceled(true);
        ServerLevel level = sp.serverLevel();
        // Drop in front of the player, not at their feet.
        Vec3 f = Vec3.directionFromRotation(0, sp.getYRot()).scale(0.6);
        ItemEntity it = new ItemEntity(level, sp.getX() + f.x, sp.getY() + 0.2, sp.getZ() + f.z,
            new ItemStack(HuntRegistry.GAS_CANISTER.get()), 0, 0, 0);
        it.setUnlimitedLifetime();
        // A 20-tick pickup delay keeps it from being picked straight back up.
        it.setPickUpDelay(20);
        it.addTag("melmelix_maze_canister");
        level.addFreshEntity(it);
        CANS.add(it);
        level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.5f, 1.6f);
        level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.CHAIN_FALL, SoundSource.PLAYERS, 0.9f, 0.7f);
        // A dropped canister is louder to the beast than a pickup, which makes 0.5.
        noise(sp.position(), 1.2f);
        // Not carrying any more; `players` puts slowness back next tick if another canister is
        // still held.
        sp.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        if (!enabled || !isCanister(event.getItemEntity().getItem())) return;
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        // One canister at a time.
        if (carrying(p) || p.isSpectator()) {
            event.setCanPickup(TriState.FALSE);
            return;
        }
        // Stops tracking it, so `accountCanisters` counts it as carried instead.
        CANS.remove(event.getItemEntity());
        noise(p.position(), 0.5f);
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
            SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.9f, 0.6f);
        // `true` shows the message on the action bar; the drop keybind is passed as its argument.
        p.displayClientMessage(
            Component.translatable(MESSAGE_PREFIX + "picked", Component.keybind("key.drop"))
                .withStyle(ChatFormatting.GOLD),
            true);
    }

    // ---------------------------------------------------------------- blocks

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only clicks in the maze level during a round are handled.
        if (!enabled || !(event.getEntity() instanceof ServerPlayer p) || p.level() != level) return;
        // Hidden players can't use anything.
        if (HideSpots.isHidden(p)) return;

        BlockPos pos = event.getPos();
        // No climbing into a hide spot while carrying a canister.
        if (carrying(p) && p.level().getBlockState(pos).getBlock() instanceof HideSpotBlock) {
            p.displayClientMessage(
                Component.translatable(MESSAGE_PREFIX + "hide_carry", Component.keybind("key.drop"))
                    .withStyle(ChatFormatting.GRAY),
                true);
            cancel(event);
            return;
        }
        // Plan coordinates; world x minus 6144.
        int px = pos.getX() - 6144, y = pos.getY(), pz = pos.getZ();

        // Hazard controls.
        for (int k = 0; k < MazePlan.HAZARDS.size(); k++) {
            int[] h = MazePlan.HAZARDS.get(k);
            // A hazard control is the single block at `h[3]`, `h[4]`, `h[5]`.
            if (px == h[3] && y == h[4] && pz == h[5]) {
                fireHazard(p, k);
                cancel(event);
                return;
            }
        }
        // Bay loaders.
        for (int n = 0; n < MazePlan.LOADERS.size(); n++) {
            int[] l = MazePlan.LOADERS.get(n);
            // Any block in the loader's 3x3 x/z footprint, from y 9 to 13, counts as using it.
            if (Math.abs(px - l[0]) <= 1 && Math.abs(pz - l[2]) <= 1 && y >= 9 && y <= 13) {
                useLoader(p, n);
                cancel(event);
                return;
            }
        }
        // The main valve counts as loader 3.
        int[] v = HuntPlan.VALVE;
        // The valve reaches only up to y 12, one block lower than the bay loaders.
        if (Math.abs(px - v[0]) <= 1 && Math.abs(pz - v[2]) <= 1 && y >= 9 && y <= 12) {
            useLoader(p, 3);
            cancel(event);
            return;
        }
        // Doors in the maze make noise.
        if (p.level().getBlockState(pos).getBlock() instanceof DoorBlock && MazePlan.region(px, pz)) noise(Vec3.atCenterOf(pos), 0.75f);
    }

    /**
     * Reports SUCCESS, so the click counts as handled instead of passing on to the block.
     */
    private static void cancel(PlayerInteractEvent.RightClickBlock event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void useLoader(ServerPlayer p, int n) {
        List<ServerPlayer> here = BeastHunt.mazePresent();
        // Checked in order: already loaded, then main valve locked, then carrying; each failure
        // only shows a message.
        if ((mask >> n & 1) != 0) {
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "loader_full").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The message gets how many bays are loaded and the total of 3.
        if (n == 3 && (mask & MAZE_ALL) != MAZE_ALL) {
            p.displayClientMessage(
                Component.translatable(MESSAGE_PREFIX + "main_locked", Integer.bitCount(mask & MAZE_ALL), 3)
                    .withStyle(ChatFormatting.RED),
                true);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.DISPENSER_FAIL, SoundSource.BLOCKS, 0.8f, 0.6f);
            return;
        }
        if (!carrying(p)) {
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "loader_empty").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The canister is consumed and the carry slowness removed before the bit is set.
        takeCanisters(p);
        p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // `mainLamp` redresses the main box, because `mainState` may have changed.
        mask |= 1 << n;
        mainLamp(level);

        // Where the loading sounds come from.
        Vec3 at;
        if (n == 3) {
            int[] v = HuntPlan.VALVE;
            at = new Vec3(6144 + v[0] + 0.5, v[1], v[2] + 0.5);
        } else {
            // Redraws the bay column in its loaded state; the valve has no column.
            applyLoader(level, n);
            int[] l = MazePlan.LOADERS.get(n);
            at = new Vec3(6144 + l[0] + 0.5, l[1], l[2] + 0.5);
            // The loaded bay becomes this player's respawn point.
            stateOf(p).checkpoint = n;
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.4f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.4f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0f, 0.5f);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.5, at.z, 12, 0.3, 0.3, 0.3, 0.03);
        noise(at, 1.4f);
        // Every present player stores the mask, so whoever returns can restore it through `start`.
        for (ServerPlayer q : here) q.getPersistentData().putInt(SAVE_KEY, mask & ALL);

        int c = loadedCount();
        // Runs when the load just made completes the three bays, never for the valve itself.
        if (n != 3 && (mask & MAZE_ALL) == MAZE_ALL) {
            // All three bays loaded: the main valve opens up.
            int[] v = HuntPlan.VALVE;
            Vec3 m = new Vec3(6144 + v[0] + 0.5, v[1], v[2] + 0.5);
            level.playSound(null, m.x, m.y, m.z, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1.6f, 0.6f);
            level.playSound(null, m.x, m.y, m.z, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.4f, 0.7f);
            level.sendParticles(ParticleTypes.CLOUD, m.x - 0.6, m.y - 0.5, m.z, 10, 0.2, 0.3, 0.6, 0.02);
        }
        // With the valve shut until the bays are full, c == 3 after a bay load means all three
        // bays; the arguments are the count, 4 and the loader's name.
        tell(
            here,
            n == 3 ? "main_loaded" : c == 3 ? "three_loaded" : "loaded",
            ChatFormatting.GREEN,
            c,
            4,
            p.getDisplayName());
        hudAll(here);
        // All four loaded: the bait begins.
        if ((mask & ALL) == ALL) startBait(here);
    }

    // ---------------------------------------------------------------- hazards

    private static void fireHazard(ServerPlayer p, int k) {
        // `h[0] == 1` marks a shock hazard, anything else is steam; `h[1]` and `h[2]` give the
        // middle through `cx` and `cz`, and `h[3..5]` the control block.
        int[] h = MazePlan.HAZARDS.get(k);
        boolean shock = h[0] == 1;
        Vec3 ctrl = new Vec3(6144 + h[3] + 0.5, h[4] + 0.5, h[5] + 0.5);
        // The seconds left are rounded up: 21 ticks left gives (21 + 19) / 20 = 2.
        if (clock < HAZ_READY[k]) {
            p.displayClientMessage(
                Component.translatable(MESSAGE_PREFIX + "hazard_charging", (HAZ_READY[k] - clock + 19) / 20)
                    .withStyle(ChatFormatting.GRAY),
                true);
            level.playSound(null, ctrl.x, ctrl.y, ctrl.z, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6f, 0.6f);
            return;
        }
        // The cooldown starts on firing: 600 ticks for shock, 500 for steam.
        HAZ_READY[k] = clock + (shock ? SHOCK_COOL : STEAM_COOL);
        // The hazard's middle is taken at floor level, y 9.
        Vec3 mid = new Vec3(6144.0 + MazePlan.cx(h[1]), 9, MazePlan.cz(h[2]));
        level.playSound(null, ctrl.x, ctrl.y, ctrl.z, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1f, 0.5f);
        if (shock) {
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.BLOCKS, 1.6f, 1.4f);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2f, 2f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y + 0.2, mid.z, 90, 1.6, 0.2, 1.6, 0.4);
        } else {
            // Steam lasts 40 ticks, during which `steam` keeps puffing and can stun on later
            // ticks.
            STEAM_UNTIL[k] = clock + STEAM_LEN;
            level.playSound(null, mid.x, mid.y + 3, mid.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 2f, 0.4f);
        }
        noise(ctrl, 1.3f);
        // Stun the beast if it is standing in the hazard.
        if (beast != null && beastAi != null && beastAi.stunnable() && inHazard(beast.position(), mid)) {
            beastAi.stunned(shock, ctrl);
            List<ServerPlayer> here = BeastHunt.mazePresent();
            tell(here, shock ? "stun_shock" : "stun_steam", ChatFormatting.GOLD);
            shakeNear(mid, 16, 16, 0.8f);
        }
        // Players caught in it are hit too.
        for (ServerPlayer q : BeastHunt.mazePresent()) {
            if (!inHazard(q.position(), mid)) continue;
            ScreenFx.shake(q, 14, 1f);
            ScreenFx.flash(q, shock ? 0xA0C8FF : 0xFFFFFF, 6);
            q.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, false));
        }
    }

    /**
     * Open box test: |dx| < 3.4, |dz| < 3.4 and |dy| < 3 from the middle.
     */
    private static boolean inHazard(Vec3 at, Vec3 mid) {
        return Math.abs(at.x - mid.x) < HAZARD_REACH && Math.abs(at.z - mid.z) < HAZARD_REACH && Math.abs(at.y - mid.y) < 3;
    }

    // ---------------------------------------------------------------- tick

    public static void tick(ServerLevel level, List<ServerPlayer> here) {
        // Does nothing unless a round is running with a beast and AI.
        if (!enabled || beastAi == null || beast == null) return;
        // The clock advances before anything else, so every stamp written this tick uses the new
        // value.
        clock++;
        MazeGame.level = level;
        // If the beast entity is gone, a new one is spawned at the first lair at y 26; a new AI
        // carries over menace and bait, starts vanished with 140 state ticks, and the rest of this
        // tick is skipped. If the spawn fails, the next tick tries again.
        if (beast.isRemoved()) {
            int[] l = MazePlan.LAIRS[0];
            Entity n = BeastHunt.mazeRespawnBeast(level, new Vec3(6144 + l[0] + 0.5, 26, l[1] + 0.5));
            if (!(n instanceof GammaBeastEntity g)) return;
            MazeAI was = beastAi;
            beast = g;
            beastAi = new MazeAI(level, g);
            beastAi.menace = was.menace;
            beastAi.bait = was.bait;
            beastAi.vanish();
            beastAi.stateTicks = 140;
            return;
        }
        // During the intro, only the vanish beat at clock 40 runs; the hunt logic waits.
        if (beastAi.state == MazeAI.State.INTRO) {
            if (clock == INTRO - 30) {
                for (ServerPlayer p : here) ScreenFx.flash(p, 0, 24);
                level.playSound(null, beast.getX(), beast.getY() + 3, beast.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2f, 0.5f);
                beastAi.vanish();
                beastAi.stateTicks = 40;
                tell(here, "goal", ChatFormatting.GOLD);
            }
            return;
        }

        // Only players past their grace period, alive, and inside the play area can be hunted.
        List<ServerPlayer> eligible = new ArrayList<>();
        for (ServerPlayer p : here) {
            PlayerState s = stateOf(p);
            // Players in grace, spectators and the current kill victim are never offered to the AI
            // as targets.
            if (clock < s.graceUntil || p.isSpectator() || p.getUUID().equals(victim)) continue;
            if (inPlay(p)) eligible.add(p);
        }
        // `players` runs before `beastAi.tick`, so noises made this tick reach the AI first.
        players(level, here);
        beastAi.tick(here, eligible);
        // Advances the grab kill only while one is running.
        if (killAt >= 0) killTick(level, here);

        // Once every 20 ticks; `accountCanisters` relies on this rate for its 20-tick increment.
        if (clock % 20 == 0) {
            accountCanisters(level, here);
            hudAll(here);
        }

        // Environment.
        steam(level);
        // The alarm runs from bait start until the blast; after that only `blastTick` runs.
        if (baitAt >= 0 && blastAt < 0) alarm(level, here);
        if (blastAt >= 0) blastTick(level, here);
    }

    /** Somewhere the room's behaviour is defined: the playable footprint. */
    static boolean inPlay(ServerPlayer p) {
        // Plan x from 186 to 373, z from -79 to 78 inclusive, and y strictly between 0 and 24.
        double px = p.getX() - 6144.0;
        return px >= 186 && px <= 373 && p.getZ() >= -79 && p.getZ() <= 78 && p.getY() > 0 && p.getY() < 24;
    }

    /** Whether the player is in the darkened part of the running maze. */
    public static boolean darkAt(Player p) {
        // Narrower than `inPlay`: x starts at 214 and y lies strictly between 4 and 20; it is
        // false outside a round or outside the Kolkata level.
        if (!enabled || p == null || !Kolkata.isLevel(p.level())) return false;
        double px = p.getX() - 6144.0;
        return px >= 214 && px <= 373 && p.getZ() >= -79 && p.getZ() <= 78 && p.getY() > 4 && p.getY() < 20;
    }

    private static void players(ServerLevel level, List<ServerPlayer> here) {
        // Game time, not `clock`, sets the 40-tick trail gear pulse.
        long gt = level.getGameTime();
        for (ServerPlayer p : here) {
            PlayerState s = stateOf(p);
            Vec3 now = p.position();
            // Horizontal blocks moved since the previous tick; 0 on a player's first pass.
            double sp = s.last == null ? 0 : Math.hypot(now.x - s.last.x, now.z - s.last.z);
            s.last = now;

            boolean carry = carrying(p);
            if (carry) {
                // Carrying a canister: no sprinting, and slowed.
                p.setSprinting(false);
                MobEffectInstance cur = p.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                // Slowness II for 40 ticks is renewed when under 10 ticks remain, so it doesn't
                // lapse while carrying; a longer current effect, such as hazard slowness, is left
                // alone.
                if (cur == null || cur.getDuration() < 10) p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false, false));
                // Keep the canister in the selected slot.
                if (!isCanister(p.getMainHandItem())) holdCanister(p);
            }

            // Footstep noise.
            if (s.noiseCd > 0) s.noiseCd--;
            boolean hidden = HideSpots.isHidden(p);
            // Hidden or airborne players make no steps. A sprint over 0.15 blocks per tick is
            // loudness 2.2 every 6 ticks; a walk over 0.08 without crouching is 0.45 when carrying
            // or 0.30 otherwise, every 12 ticks; crouching is silent.
            if (!hidden && s.noiseCd == 0 && p.onGround()) {
                if (p.isSprinting() && sp > 0.15) {
                    noise(now, SPRINT_LOUD);
                    s.noiseCd = SPRINT_EVERY;
                } else if (!p.isCrouching() && sp > 0.08) {
                    noise(now, carry ? 0.45f : 0.30f);
                    s.noiseCd = 12;
                }
            }
            // Holding the trail gear pulses a faint noise every 40 game ticks.
            if (TrailGearItem.holding(p, 2) && gt % 40 == 0) noise(now, 0.3f);

            // Walking (not crouching) through clutter knocks it over.
            if (!p.isCrouching() && sp > 0.09 && clock % 2 == 0) {
                for (int n = 0; n < MazePlan.CLUTTER.size(); n++) {
                    if ((knocked >> n & 1) != 0) continue;
                    int[] c = MazePlan.CLUTTER.get(n);
                    double dx = now.x - (6144 + c[0] + 0.5), dz = now.z - (c[1] + 0.5);
                    // Already knocked entries are skipped, so each clutter piece falls and makes
                    // noise only once per round.
                    if (dx * dx + dz * dz < 1.3 * 1.3 && Math.abs(now.y - 9) < 1.5) knock(level, n, p);
                }
            }

            // Dropping into (or standing up out of) a hiding spot.
            BlockPos spot = HideSpots.spotOf(p);
            // Entering a spot tells the AI once; if the beast is within 10 blocks, a soft noise
            // comes from the spot.
            if (spot != null && s.hidIn == null) {
                s.hidIn = spot;
                beastAi.hid(p, spot, here);
                if (beast.distanceTo(p) < 10) noise(Vec3.atCenterOf(spot), 0.25f);
            } else if (spot == null && s.hidIn != null) {
                // Leaving a spot also stops breath-holding.
                s.hidIn = null;
                s.holding = false;
            }

            // Holding breath drains it; running out ends in a gasp.
            if (spot != null && s.holding) {
                s.breath = Math.max(0, s.breath - 1f / BREATH_HOLD);
                if (s.breath <= 0) {
                    s.holding = false;
                    gasp(level, p, spot);
                }
            } else s.breath = Math.min(1, s.breath + 1f / BREATH_BACK);

            // HUD updates every 4 ticks per player.
            if (clock % 4 == 0) hud(p);
        }
    }

    /** Swap the first canister in the inventory into the selected hotbar slot. */
    private static void holdCanister(ServerPlayer p) {
        // Finds the first canister in the main inventory list and swaps it with the selected
        // hotbar slot; if the only canister is in the offhand, nothing moves.
        Inventory inv = p.getInventory();
        int from = -1;
        for (int k = 0; k < inv.items.size(); k++) {
            if (isCanister(inv.items.get(k))) { from = k; break; }
        }
        if (from < 0 || from == inv.selected) return;
        ItemStack sel = inv.items.get(inv.selected);
        inv.items.set(inv.selected, inv.items.get(from));
        inv.items.set(from, sel);
        // Pushes the swapped slots to the client.
        p.inventoryMenu.broadcastChanges();
    }

    private static void knock(ServerLevel level, int n, ServerPlayer p) {
        // The bit is set before `setPlan`, so the knocked block is what gets written.
        knocked |= 1L << n;
        int[] c = MazePlan.CLUTTER.get(n);
        setPlan(level, c[0], 9, c[1]);
        Vec3 at = new Vec3(6144 + c[0] + 0.5, 9.5, c[1] + 0.5);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.7f, 0.8f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_FALL, SoundSource.BLOCKS, 1f, 0.6f);
        level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 6, 0.3, 0.2, 0.3, 0.02);
        noise(at, 1f);
        p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "knocked").withStyle(ChatFormatting.RED), true);
    }

    private static void gasp(ServerLevel level, ServerPlayer p, BlockPos spot) {
        // The gasp is heard at the player's eyes but the beast's noise comes from the spot, and
        // the AI is told which player and spot gave it away.
        level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.PLAYER_BREATH, SoundSource.PLAYERS, 1.4f, 0.7f);
        level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.PLAYER_HURT_DROWN, SoundSource.PLAYERS, 1f, 0.8f);
        noise(Vec3.atCenterOf(spot), 1f);
        beastAi.gasp(p, spot);
        p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "gasp").withStyle(ChatFormatting.RED), true);
    }

    /** Start or stop holding breath; only works while hidden and with breath left. */
    static void breath(ServerPlayer p, boolean hold) {
        // Holding needs the player hidden with more than 0.05 breath; letting go always works.
        if (!enabled) return;
        PlayerState s = stateOf(p);
        boolean was = s.holding;
        s.holding = hold && HideSpots.isHidden(p) && s.breath > 0.05f;
        if (s.holding && !was) p.serverLevel().playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.PLAYER_BREATH, SoundSource.PLAYERS, 0.2f, 1.3f);
    }

    /**
     * Reads without creating state, so it is false for players the round hasn't seen.
     */
    public static boolean holdingBreath(ServerPlayer p) {
        PlayerState s = playerStates.get(p.getUUID());
        return s != null && s.holding && s.breath > 0;
    }

    // ---------------------------------------------------------------- the engine's hands

    static void passedBy(ServerPlayer p) {
        // Shows the message at most once per 100 ticks per player.
        PlayerState s = stateOf(p);
        if (clock - s.passedAt > 100) {
            s.passedAt = clock;
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "passed").withStyle(ChatFormatting.GRAY), true);
        }
    }

    static void seenBy(ServerPlayer p) {
        PlayerState s = stateOf(p);
        // At most once per 60 ticks; the curse sound goes as a packet to this player alone.
        if (clock - s.seenAt <= 60) return;
        s.seenAt = clock;
        ScreenFx.flash(p, 0x600000, 6);
        p.connection.send(new ClientboundSoundPacket(
            Holder.direct(SoundEvents.ELDER_GUARDIAN_CURSE), SoundSource.HOSTILE,
            p.getX(), p.getEyeY(), p.getZ(), 0.45f, 0.6f, p.getRandom().nextLong()));
    }

    static void chargeTell(ServerPlayer p) {
        PlayerState s = stateOf(p);
        // At most once per 80 ticks per player.
        if (clock - s.chargeTellAt > 80) {
            s.chargeTellAt = clock;
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "charge_tell").withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Every noise source in the class goes through here; noises are dropped when no round or AI is
     * running.
     */
    public static void noise(Vec3 at, float loud) {
        if (enabled && beastAi != null) beastAi.hear(at, loud);
    }

    /** Shake the screens of maze players within {@code r} of {@code at}, weaker further out. */
    public static void shakeNear(Vec3 at, double r, int ticks, float strength) {
        // Strength falls from full at the centre to 0.4 at the edge: r 16, d 8 gives 1 - 0.3 =
        // 0.7.
        if (level == null) return;
        for (ServerPlayer p : BeastHunt.mazePresent()) {
            double d = p.position().distanceTo(at);
            if (d < r) ScreenFx.shake(p, ticks, strength * (float) (1 - d / r * 0.6));
        }
    }

    // ---------------------------------------------------------------- steam

    private static void steam(ServerLevel level) {
        for (int k = 0; k < MazePlan.HAZARDS.size(); k++) {
            // Steam runs through clock tick `STEAM_UNTIL[k]` inclusive.
            if (STEAM_UNTIL[k] < clock) continue;
            int[] h = MazePlan.HAZARDS.get(k);
            Vec3 mid = new Vec3(6144.0 + MazePlan.cx(h[1]), 9, MazePlan.cz(h[2]));
            level.sendParticles(ParticleTypes.CLOUD, mid.x, mid.y + 3.6, mid.z, 18, 1.6, 0.2, 1.6, 0.06);
            level.sendParticles(ParticleTypes.WHITE_SMOKE, mid.x, mid.y + 1.5, mid.z, 24, 1.6, 1.4, 1.6, 0.02);
            // While steam lasts, it can stun the beast again on any tick it walks in, if the AI
            // allows it.
            if (beast != null && beastAi != null && beastAi.stunnable() && inHazard(beast.position(), mid)) {
                beastAi.stunned(false, new Vec3(6144 + h[3] + 0.5, h[4], h[5] + 0.5));
                tell(BeastHunt.mazePresent(), "stun_steam", ChatFormatting.GOLD);
            }
        }
    }

    // ---------------------------------------------------------------- death & respawn

    /** The beast has caught {@code p}: start the grab kill. */
    static void caught(ServerPlayer p) {
        // Ignored outside a round, during another kill, or with no beast.
        if (!enabled || killAt >= 0 || beast == null) return;
        List<ServerPlayer> here = BeastHunt.mazePresent();
        // Pull the victim out of any hide spot.
        HideSpots.leave(p, false);
        // A carried canister is dropped where they were caught, with a small upward velocity, and
        // tracked again.
        if (carrying(p)) {
            // Drop the carried canister where they were caught.
            takeCanisters(p);
            ItemEntity it = new ItemEntity(level, p.getX(), p.getY() + 0.3, p.getZ(),
                new ItemStack(HuntRegistry.GAS_CANISTER.get()), 0, 0.1, 0);
            it.setUnlimitedLifetime();
            it.addTag("melmelix_maze_canister");
            level.addFreshEntity(it);
            CANS.add(it);
        }
        // From here the victim is kept off the eligible list and `killTick` runs each tick.
        victim = p.getUUID();
        killAt = clock;
        beastAi.killing(p);
        beast.face(p.position());
        beast.playAction(BruteAction.GRAB_KILL, 1f);
        beast.grab(p);
        BeastHunt.mazeKill(p);
        // The others get an action bar notice; the victim doesn't.
        for (ServerPlayer q : here) if (q != p) q.displayClientMessage(
            Component.translatable(MESSAGE_PREFIX + "caught_other", p.getDisplayName()).withStyle(ChatFormatting.DARK_RED), true);
    }

    private static void killTick(ServerLevel level, List<ServerPlayer> here) {
        // Ticks since the grab began.
        int t = clock - killAt;
        BeastHunt.mazeKillBeats(level, here);
        ServerPlayer v = null;
        for (ServerPlayer p : here) if (p.getUUID().equals(victim)) v = p;
        // The beast lets go at tick 57, before the kill ends.
        if (t == Math.round(57f)) beast.release();
        // Finishes at `mazeCatchLen() - 12`, or early once tick 5 has passed if the victim is no
        // longer present.
        if (t != BeastHunt.mazeCatchLen() - 12 && !(v == null && t > 5)) return;
        ServerPlayer vv = v;
        killAt = -1;
        beast.release();
        // The victim is faded out and `respawn` runs as the fade callback; the kill state is
        // cleared right away, so another catch can start during the fade.
        if (vv != null) Fade.fade(List.of(vv), 12, 30, 30, 0, () -> respawn(vv));
        victim = null;
        beastAi.killed(here);
    }

    /** Runs while the screen is faded out. */
    static void respawn(ServerPlayer p) {
        // If the round ended during the fade, the player is left where they are.
        if (!enabled) return;
        PlayerState s = stateOf(p);
        p.setHealth(p.getMaxHealth());
        p.removeAllEffects();
        BeastHunt.mazeShown(p, false);
        Vec3 at = checkpoint(p);
        // A bay checkpoint before the bait faces yaw 180; the lab and the landing face 90.
        BeastHunt.mazePut(p, at, s.checkpoint >= 0 && baitAt < 0 ? 180f : 90f);
        // A new grace of 220 ticks from now.
        s.graceUntil = clock + GRACE;
        s.breath = 1f;
        p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "respawn").withStyle(ChatFormatting.GRAY), true);
        Fade.holdThrough(List.of(p), 20);
    }

    /** Where {@code p} comes back to: the lab during the bait, else the last bay they loaded, else the landing. */
    public static Vec3 checkpoint(ServerPlayer p) {
        PlayerState s = p == null ? null : playerStates.get(p.getUUID());
        // During the bait, every player returns to the lab, spread along z by entity id: id 5
        // gives 5 % 3 - 1 = 1, so z 30.5.
        if (baitAt >= 0) return new Vec3(6354.5, 9, 29.5 + (p != null ? p.getId() % 3 - 1 : 0));
        if (s != null && s.checkpoint >= 0) {
            int[] l = MazePlan.LOADERS.get(s.checkpoint);
            // Two blocks out from the loader.
            int dz = l[3] == 2 ? 2 : -2;
            return new Vec3(6144 + l[0] + 0.5, 9, l[2] + 0.5 + dz);
        }
        // With no checkpoint, the player returns to the first lab landing.
        double[] d = HuntPlan.LAB_LANDING[0];
        return new Vec3(6144.0 + d[0], 9, d[1]);
    }

    // ---------------------------------------------------------------- the bait

    private static void startBait(List<ServerPlayer> here) {
        // Setting `baitAt` also stops canister respawns and turns on `alarm` in `tick`.
        baitAt = clock;
        // Broken chambers from an earlier bait are restored first.
        if (GasChambers.brokenCount() > 0) GasChambers.reset(level);
        // Tell the AI whether anyone is in its sight as the bait starts.
        boolean seen = false;
        for (ServerPlayer p : here) if (beastAi.sees(p, here)) seen = true;
        beastAi.startBait(here, seen);
        tell(here, "bait", ChatFormatting.GOLD);
        // Saving ALL means a later `start` restores the three bays but not the valve.
        for (ServerPlayer p : here) p.getPersistentData().putInt(SAVE_KEY, ALL);
    }

    private static void alarm(ServerLevel level, List<ServerPlayer> here) {
        // The horn sounds every 30 ticks during the first 800 ticks of the bait.
        int t = clock - baitAt;
        Vec3 lab = GasChambers.lab().getCenter();
        if (t % 30 == 0 && t <= 40 * 20) level.playSound(null, lab.x, lab.y, lab.z, SoundEvents.RAID_HORN.value(), SoundSource.BLOCKS, 0.7f, 0.9f);
        // Gas particles over each chamber.
        if (t % 8 == 0) for (int i = 0; i < GasChambers.count(); i++) {
            Vec3 c = GasChambers.centre(i);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.72f, 0.86f, 0.22f), 1.2f),
                c.x, c.y + 2, c.z, 4, 0.5, 1, 0.5, 0);
        }
        // After the alarm delay the beast comes into the hub.
        if (t == ALARM) {
            // At tick 200, the beast is made to vanish if it isn't already away, then sent into
            // the hub.
            if (!beastAi.away()) beastAi.vanish();
            beastAi.enterHub();
            tell(here, "coming", ChatFormatting.DARK_RED);
        }
        // After the beast arrives, a hint repeats every 400 ticks.
        if (t > ALARM && t % 400 == 0) tell(here, "bait_hint", ChatFormatting.GRAY);
    }

    /** A gas tank was hit; breaking the last one sets off the blast. */
    static void tankHit(int idx) {
        // Ignored after the blast or for a tank already broken.
        if (!enabled || level == null || blastAt >= 0) return;
        if (GasChambers.isBroken(idx)) return;
        GasChambers.broken(level, idx);
        List<ServerPlayer> here = BeastHunt.mazePresent();
        Vec3 c = GasChambers.centre(idx);
        shakeNear(c, 24, 20, 1.4f);
        // The last tank triggers the blast in place of the small tank explosion.
        if (GasChambers.brokenCount() >= GasChambers.count()) {
            blast();
            return;
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2f, 1.3f);
        level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 3, 0.8, 0.8, 0.8, 0);
        tell(here, "tank_one", ChatFormatting.GOLD);
    }

    /** All tanks broken: explode at the beast and knock it down. */
    static void blast() {
        // Runs at most once per round, since `blastAt` is set on the next line.
        if (!enabled || blastAt >= 0 || level == null) return;
        blastAt = clock;
        List<ServerPlayer> here = BeastHunt.mazePresent();
        // Marks every chamber broken, which also covers calls from `cheatAll` or elsewhere that
        // skip `tankHit`.
        for (int i = 0; i < GasChambers.count(); i++) GasChambers.broken(level, i);
        Vec3 b = beast.position();
        level.playSound(null, b.x, b.y, b.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4f, 0.6f);
        level.playSound(null, b.x, b.y, b.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4f, 0.9f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, b.x + 1, b.y + 1.5, b.z, 2, 0.5, 0.5, 0.5, 0);
        level.sendParticles(ParticleTypes.FLAME, b.x + 1, b.y + 1.5, b.z, 80, 1.5, 1.5, 1.5, 0.15);
        for (ServerPlayer p : here) {
            ScreenFx.flash(p, 0xFFF0C0, 10);
            ScreenFx.shake(p, 40, 2.2f);
        }
        beast.ghost(false);
        beast.playAction(BruteAction.STUN_BLAST, 1f);
        // Set the beast back along its lunge direction, kept inside the lab.
        Vec3 dir = beastAi != null && beastAi.lungeDir != null ? beastAi.lungeDir : new Vec3(1, 0, 0);
        AABB lab = GasChambers.lab().deflate(1.2, 0, 1.2);
        // The beast is moved 2.5 blocks against its lunge and clamped inside the lab shrunk by 1.2
        // on x and z; for direction (1,0,0), atan2(0,1) = 0 gives yaw -90.
        double bx = Mth.clamp(b.x - dir.x * 2.5, lab.minX, lab.maxX);
        double bz = Mth.clamp(b.z - dir.z * 2.5, lab.minZ, lab.maxZ);
        beast.place(bx, 9, bz, (float) (Mth.atan2(dir.z, dir.x) * (180 / Math.PI)) - 90);
        BeastHunt.mazeBlastShot(here);
        tell(here, "blast", ChatFormatting.GOLD);
    }

    private static void blastTick(ServerLevel level, List<ServerPlayer> here) {
        int t = clock - blastAt;
        // Gas is refilled every 4 ticks until the handoff.
        if (t % 4 == 0) GasChambers.fillGas(level);
        // The handoff comes 46 ticks after the blast.
        if (t < 46) return;
        // End the maze and hand the players and the beast over to the gas sequence.
        for (ServerPlayer p : here) {
            MazeNet.state(p, false, 0, false, 1f, false, 0, 0);
            p.getPersistentData().remove(SAVE_KEY);
        }
        // Local copies, because the fields are nulled before `mazeGas` receives them.
        ServerLevel l = level;
        GammaBeastEntity g = beast;
        // With `enabled` false, later ticks and handlers return early; maze blocks are not reset.
        enabled = false;
        for (ItemEntity c : CANS) c.discard();
        CANS.clear();
        for (ServerPlayer p : here) {
            takeCanisters(p);
            p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }
        // The blocks are not reset here; the gas sequence takes over the room.
        beastAi = null;
        beast = null;
        // Players, level and beast go to the gas sequence.
        BeastHunt.mazeGas(l, here, g);
    }

    // ---------------------------------------------------------------- hud & messages

    private static void hudAll(List<ServerPlayer> here) { for (ServerPlayer p : here) hud(p); }

    /**
     * Nearness bands are under 10 blocks for 3, under 18 for 2, under 28 for 1, and 0 when the
     * beast is away or farther.
     */
    private static void hud(ServerPlayer p) {
        PlayerState s = stateOf(p);
        int near = 0;
        if (beast != null && beastAi != null && !beastAi.away()) {
            double d = beast.distanceTo(p);
            near = d < 10 ? 3 : d < 18 ? 2 : d < 28 ? 1 : 0;
        }
        // Bit 1 means the bait is on, bit 2 that this player is the AI target, bit 4 that the AI's
        // sight of them is above 0.15.
        int flags = (baitAt >= 0 ? 1 : 0)
            | (beastAi != null && p.getUUID().equals(beastAi.target) ? 2 : 0)
            | (beastAi != null && beastAi.sight.getOrDefault(p.getUUID(), 0f) > 0.15f ? 4 : 0);
        MazeNet.state(p, true, mask & ALL, carrying(p), s.breath, HideSpots.isHidden(p), near, flags);
    }

    /**
     * `false` sends to chat, not the action bar.
     */
    private static void tell(List<ServerPlayer> who, String key, ChatFormatting c, Object... args) {
        for (ServerPlayer p : who) p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + key, args).withStyle(c), false);
    }

    private static List<BlockPos> spotCache;
    /**
     * Built once from `MazePlan.SPOTS`, shifting x by 6144, and reused for the life of the server.
     */
    static List<BlockPos> spots() {
        if (spotCache == null) {
            List<BlockPos> out = new ArrayList<>();
            for (int[] s : MazePlan.SPOTS) out.add(new BlockPos(6144 + s[0], s[1], s[2]));
            spotCache = out;
        }
        return spotCache;
    }

    /** Same as {@link #checkpoint}. */
    public static Vec3 respawnSpot(ServerPlayer p) { return checkpoint(p); }

    // ---------------------------------------------------------------- housekeeping

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Network state is always forgotten; during a round, the player's canisters are removed
        // without a drop, so `accountCanisters` replaces them after its delay.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        MazeNet.forget(p);
        if (!enabled) return;
        takeCanisters(p);
        HideSpots.leave(p, false);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears memory only; no blocks or entities in the world are touched.
        CANS.clear();
        playerStates.clear();
        enabled = false;
        beast = null;
        beastAi = null;
        level = null;
        victim = null;
        killAt = -1;
    }

    // ---------------------------------------------------------------- debug menu

    public static String status() {
        // One-line summary for the debug menu; the loaded mask is printed in binary.
        if (!enabled || beastAi == null) return "maze: off";
        return "maze: " + beastAi.state + " menace=" + String.format("%.2f", beastAi.menace)
            + " loaded=" + Integer.toBinaryString(mask) + " cans=" + CANS.size()
            + " node=" + beastAi.here();
    }

    /** Debug: mark all four loaded and start the bait. */
    public static void cheatAll(List<ServerPlayer> here) {
        // Marks all four loaded, rebuilds the blocks, removes loose canisters, and starts the
        // bait, which also saves ALL to each player.
        if (!enabled) return;
        mask = ALL;
        resetBlocks(level);
        for (ItemEntity c : CANS) c.discard();
        CANS.clear();
        startBait(here);
    }
}

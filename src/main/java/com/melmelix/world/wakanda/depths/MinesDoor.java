package com.melmelix.world.wakanda.depths;

import com.melmelix.cinema.TitleCard;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModItems;
import com.melmelix.ultron.chain.MinesLink;
import com.melmelix.ultron.chain.UltronChain;
import com.melmelix.world.wakanda.city.CityRegistry;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The mines' door on the surface level: a wall of plates, panels, trim and a
 * central light that is rebuilt while players are near, cannot be broken outside
 * creative or blown up, and lets a player into the mines when clicked or stood in.
 * A refused player gets a short remark, at most once per {@link #TELL_GAP} ticks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MinesDoor {

    private MinesDoor() {}

    static final String KD = "message.melmelix.depths.door.";

    /** The door's v coordinate along the approach. */
    static final int DOOR_V = 1;
    /** The door spans -HALF..HALF across the approach. */
    static final int HALF = 7;
    /** Height of the door's column at |u| above the sill. */
    static int rise(int absU) { return absU <= 4 ? 11 : absU <= 6 ? 10 : 8; }
    /** Mind quest stage set when entering with the tracker outside story mode. */
    public static final int MIND_DOOR = 5;
    /** Ticks between repeated remarks to a refused player. */
    private static final int TELL_GAP = 50;

    /**
     * Remembers, per player UUID, the server tick of the last remark; cleared only when the server
     * stops.
     */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /** The block at column u, dy above the sill: plates on the frame, the light down the middle, trim every third row, panels elsewhere. */
    static BlockState part(int u, int dy) {
        // Frame test comes first, so the outer columns and each column's top row are plates even
        // at u 0 or on a row divisible by three.
        int absU = Math.abs(u);
        if (absU == HALF || dy == rise(absU)) return DepthsRegistry.PLATE.get().defaultBlockState();
        if (u == 0) return DepthsRegistry.LIGHT.get().defaultBlockState();
        if (dy % 3 == 0) return CityRegistry.TRIM.get().defaultBlockState();
        return DepthsRegistry.PANEL.get().defaultBlockState();
    }

    /** Whether this position is part of the door on the mines' surface level. */
    static boolean isDoor(ServerLevel level, BlockPos pos) {
        if (!MinesLink.ready() || !MinesLink.isSurface(level)) return false;
        // The block centre is mapped into u and v and floored, so a block counts by the cell its
        // centre falls in.
        int u = (int) Math.floor(MinesLink.u(pos.getX() + 0.5));
        int v = (int) Math.floor(MinesLink.v(pos.getZ() + 0.5));
        // The sill sits at y 90; dy runs from 1 up to the column's rise, for example 1..11 at |u|
        // 3 and 1..8 at |u| 7.
        int dy = pos.getY() - 90;
        return v == DOOR_V && Math.abs(u) <= HALF && dy >= 1 && dy <= rise(Math.abs(u));
    }

    /** Writes the door's blocks back where they are missing or changed. Only air, replaceable
     *  blocks and door blocks are overwritten, and it stops at the first unloaded block. */
    static void keep(ServerLevel level) {
        for (int u = -HALF; u <= HALF; u++) {
            for (int dy = 1; dy <= rise(Math.abs(u)); dy++) {
                BlockPos b = MinesLink.block(u, 90 + dy, DOOR_V);
                // Returns rather than skipping, so blocks after the first unloaded one wait for a
                // later pass.
                if (!level.isLoaded(b)) return;
                BlockState want = part(u, dy);
                BlockState have = level.getBlockState(b);
                // Any other block standing in the door's place is left alone; only air,
                // replaceable blocks and door blocks are overwritten.
                if (have != want && (have.isAir() || have.canBeReplaced() || isDoorBlock(have))) {
                    level.setBlock(b, want, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private static boolean isDoorBlock(BlockState s) {
        return s.is(DepthsRegistry.PLATE.get()) || s.is(DepthsRegistry.PANEL.get())
                || s.is(DepthsRegistry.LIGHT.get()) || s.is(CityRegistry.TRIM.get());
    }

    /** Why a player may not pass, or null when the way is open to them. */
    static String refusal(ServerPlayer p) {
        // Creative alone is not enough; permission level 2 is also needed to pass unconditionally.
        if (p.isCreative() && p.hasPermissions(2)) return null;
        // A player with vd.home passes before the chain check, so they never need a free chain
        // slot.
        if (DepthsQuest.has(p, "vd.home")) return null;
        if (!UltronChain.free(p)) return "busy";
        if (StoryMode.on(p.server)) {
            if (!DepthsQuest.open(p)) return "sealed";
            // In story mode the tracker is never checked; the entrance state or vd.awakening
            // decides instead.
            return DepthsEntrance.ready(p) || DepthsQuest.has(p, "vd.awakening") ? null : "guard";
        }
        // Outside story mode the tracker is required first, then either qm.core or vd.gate.
        if (!carriesCompass(p)) return "compass";
        return QuantumQuest.has(p, "qm.core") || DepthsQuest.has(p, "vd.gate")
            ? null : "factory";
    }

    public static boolean carriesCompass(ServerPlayer p) {
        return p.getInventory().contains(s -> s.is(ModItems.COGNITIVE_TRACKER.get()));
    }

    /** Tries to open for the player: refuses with a remark, or sends them into the mines. */
    static void knock(ServerPlayer p) {
        String why = refusal(p);
        // The chain is claimed only once every other check passes; a failed claim is reported as
        // busy like any other refusal.
        if (why == null && !DepthsQuest.has(p, "vd.home") && !UltronChain.claim(p)) why = "busy";
        if (why != null) {
            // No remark for the guard refusal while standing at the entrance.
            if (why.equals("guard") && DepthsEntrance.atDoor(p)) return;
            // With TELL_GAP 50, a player refused at tick 100 hears nothing more until tick 150,
            // although knocks every 5 ticks keep arriving.
            int now = p.server.getTickCount();
            Integer last = TOLD.get(p.getUUID());
            if (last == null || now - last >= TELL_GAP) {
                TOLD.put(p.getUUID(), now);
                // 'busy' uses the chain's wording; the rest use the door's keys.
                Component line = why.equals("busy") ? UltronChain.busyLine(p)
                    : Component.translatable(KD + why);
                // Shown on the action bar, not in chat, so repeated remarks do not flood the log.
                p.displayClientMessage(line.copy().withStyle(ChatFormatting.GOLD), true);
                p.playNotifySound(SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 0.6f);
            }
            return;
        }
        // Outside story mode, entering with the tracker advances the mind quest.
        if (StoryMode.off(p.server) && carriesCompass(p) && p.getData(ModAttachments.MIND_QUEST.get()) < MIND_DOOR) {
            p.setData(ModAttachments.MIND_QUEST.get(), MIND_DOOR);
            QuestProgress.dirty(p);
        }
        ServerLevel level = p.serverLevel();
        BlockPos at = MinesLink.block(0, 92, DOOR_V);
        level.playSound(null, at, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.4f, 0.5f);
        level.playSound(null, at, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.4f);
        if (StoryMode.off(p.server)) {
            p.displayClientMessage(Component.translatable(KD + "open_compass")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        // If entering fails the claim taken above is given back, so the player is not left busy.
        if (!MinesLink.enter(p)) UltronChain.release(p);
    }

    /** Marks the approach near the door and knocks for players standing in its threshold. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs every fifth tick, with an offset of 2 so it does not fall on the same tick as other
        // five-tick checks.
        if (p.tickCount % 5 != 2 || !p.isAlive() || p.isSpectator()
            || !MinesLink.ready() || !MinesLink.isSurface(p.level())) return;
        double u = MinesLink.u(p.getX()), v = MinesLink.v(p.getZ()), y = p.getY();
        // A cheap bounding box in u and v before the site lookup below.
        if (v < -74 || v > 3 || Math.abs(u) > 48) return;
        if (DepthsQuest.open(p) && !DepthsQuest.has(p, "vd.approach")
                && DepthsSite.onApproach(900.0 + u, y, 1216.0 + v)) {
            DepthsQuest.mark(p, "vd.approach");
            TitleCard.card(p, Component.translatable("message.melmelix.depths.card.depths"),
                Component.translatable("message.melmelix.depths.card.depths.sub"), 90);
            if (StoryMode.on(p.server)) DepthsQuest.say(p, "guard", "approach.1", 90);
            DepthsQuest.objective(p, "gate");
        }
        // Standing in the door's threshold.
        if (v >= DOOR_V - 1.6 && v < DOOR_V + 0.4
            && Math.abs(u) <= HALF + .5 && y >= 89.0 && y <= 101.0) {
            knock(p);
        }
    }

    /** Clicking the door knocks; the click itself is cancelled. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
            || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!isDoor(level, event.getPos())) return;
        // Cancelled for both hands, so the off hand cannot place or use an item on the door; only
        // the main hand knocks.
        event.setCanceled(true);
        if (event.getHand() == InteractionHand.MAIN_HAND) knock(p);
    }

    /** Only creative players can break the door. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isDoor(level, event.getPos())) return;
        // A null player, such as a break without a player, is cancelled like a survival one.
        if (event.getPlayer() != null && event.getPlayer().isCreative()) return;
        event.setCanceled(true);
    }

    /** No explosion reaches the door. */
    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Checked once here so the per-block removal below does no work in other levels.
        if (!MinesLink.ready() || !MinesLink.isSurface(level)) return;
        event.getAffectedBlocks().removeIf(b -> isDoor(level, b));
    }

    /** Every 40 ticks the door is kept intact while any player is within 64 blocks of the gate. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Every 40 ticks at offset 17; returns early when the link is not set up yet.
        if (server.getTickCount() % 40 != 17 || !MinesLink.ready()) return;
        ServerLevel level = MinesLink.surface(server);
        BlockPos g = MinesLink.gate();
        if (level == null || g == null) return;
        for (ServerPlayer p : level.players()) {
            // 64 blocks measured from the gate block's centre; a single nearby player is enough to
            // rebuild once.
            if (p.distanceToSqr(g.getX() + .5, g.getY(), g.getZ() + .5) < 64 * 64) {
                // A failure is logged rather than thrown into the server tick.
                try { keep(level); } catch (RuntimeException e) {
                    LogUtils.getLogger().warn(
                        "Infinity Bound: the mines' door couldn't be kept", e);
                }
                // Stops after the first nearby player so the door is rebuilt at most once per
                // pass.
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) { TOLD.clear(); }
}

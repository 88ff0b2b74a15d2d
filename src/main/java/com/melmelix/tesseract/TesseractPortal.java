package com.melmelix.tesseract;

import com.melmelix.container.ContainerItem;
import com.melmelix.container.ContainerKind;
import com.melmelix.power.SoulRealm;
import com.melmelix.quest.StoneQuests;
import com.melmelix.registry.ModBlocks;
import com.melmelix.registry.ModEntities;
import com.melmelix.rift.RiftEntity;
import com.melmelix.ronan.RonanFight;
import com.melmelix.svartalfheim.ConvergenceHold;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.realm.Realm;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Tesseract portal to Knowhere.
 * <p>
 * Using a Tesseract on a reinforced deepslate frame in an Ancient City fills the opening inside the
 * frame with a portal sheet. While a player is near, the sheet is repaired periodically; stepping
 * through it leads to Knowhere, with a rift back home placed at the arrival spot.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TesseractPortal {

    private static final int SEARCH = 22;
    private static final int MAX_BLOCKS = 4000;
    private static final int MAX_FILL = 3000;

    /** Registry names for the portal and the rift home in Knowhere. */
    static final String PORTAL = "tesseract_portal";
    private static final String AWAY = "tesseract_away";

    /** Game time until which each player cannot cross again. */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    private TesseractPortal() {}

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        ItemStack held = event.getItemStack();
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(held.getItem() instanceof ContainerItem c)
                || c.kind() != ContainerKind.TESSERACT
                || !level.getBlockState(event.getPos()).is(Blocks.REINFORCED_DEEPSLATE)) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        BlockPos pos = event.getPos();

        // The Knowhere gate is broken: the Tesseract is spent.
        if (KnowhereGate.broken(level.getServer())) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.tesseract.spent").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Only inside an Ancient City, the Deep Dark, or the Knowhere portal biome.
        boolean city = level.structureManager()
                .getStructureWithPieceAt(pos, h -> h.is(BuiltinStructures.ANCIENT_CITY)).isValid()
                || level.getBiome(pos).is(Biomes.DEEP_DARK)
                || level.getBiome(pos).is(WorldCompat.KNOWHERE_PORTAL);
        if (!city) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.tesseract.not_city"), true);
            return;
        }
        if (level.getServer().getLevel(Realm.key("knowhere")) == null) return;

        // The connected reinforced deepslate frame, within SEARCH of the clicked block.
        Set<BlockPos> frame = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        todo.add(pos);
        frame.add(pos);
        // The frame can grow slightly past MAX_BLOCKS, because the size is only checked once each
        // block's full 3x3x3 neighbourhood has been added.
        while (!todo.isEmpty() && frame.size() < MAX_BLOCKS) {
            BlockPos p = todo.poll();
            // Diagonal neighbours count, so frame blocks that touch only at an edge or a corner
            // still join one frame.
            for (BlockPos n : BlockPos.betweenClosed(
                    p.offset(-1, -1, -1), p.offset(1, 1, 1))) {
                if (Math.abs(n.getX() - pos.getX()) > SEARCH
                        || Math.abs(n.getY() - pos.getY()) > SEARCH
                        || Math.abs(n.getZ() - pos.getZ()) > SEARCH) continue;
                if (frame.contains(n) || !level.getBlockState(n).is(Blocks.REINFORCED_DEEPSLATE)) continue;
                // betweenClosed reuses a single mutable position, so each found position is copied
                // before it is stored.
                BlockPos im = n.immutable();
                frame.add(im);
                todo.add(im);
            }
        }

        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0;
        int x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (BlockPos p : frame) {
            x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
        }

        // The frame's thinner horizontal extent is the sheet's normal; the sheet spans the other two.
        boolean normalX = (x1 - x0) < (z1 - z0);
        Direction.Axis axis = normalX ? Direction.Axis.Z : Direction.Axis.X;
        int mid = normalX ? (x0 + x1) / 2 : (z0 + z1) / 2;

        // An air cell to start from, searched up and down from the frame's centre.
        BlockPos start = null;
        int cy = (y0 + y1) / 2;
        int ca = normalX ? (z0 + z1) / 2 : (x0 + x1) / 2;
        // The search tries the middle row first, then one row above and one below, and so on,
        // stopping at the first air cell in the frame's middle column.
        for (int dy = 0; dy <= (y1 - y0) / 2 && start == null; dy++) for (int sgn : new int[]{1, -1}) {
            BlockPos cell = normalX ? new BlockPos(mid, cy + sgn * dy, ca) : new BlockPos(ca, cy + sgn * dy, mid);
            if (level.getBlockState(cell).isAir()) { start = cell; break; }
        }
        if (start == null) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.tesseract.no_opening"), true);
            return;
        }

        // Flood the air in the sheet's plane within the frame's bounds, stopping past MAX_FILL.
        int a0 = normalX ? z0 : x0, a1 = normalX ? z1 : x1;
        Set<BlockPos> fill = new HashSet<>();
        todo.clear();
        todo.add(start);
        fill.add(start);
        boolean open = false;
        while (!todo.isEmpty()) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.values()) {
                if (d.getAxis() == (normalX ? Direction.Axis.X : Direction.Axis.Z)) continue;
                BlockPos n = p.relative(d);
                if (fill.contains(n) || !level.getBlockState(n).isAir()) continue;
                int a = normalX ? n.getZ() : n.getX();
                // Air leading out of the frame's bounds marks the opening as leaky, but the cell
                // is not added, so the sheet stays inside the bounding box.
                if (n.getY() < y0 || n.getY() > y1 || a < a0 || a > a1) { open = true; continue; }
                fill.add(n);
                todo.add(n);
            }
            // Stopping here leaves fill just above MAX_FILL, which is exactly the condition
            // checked below.
            if (fill.size() > MAX_FILL) { open = true; break; }
        }
        // An opening too large to fill is refused.
        if (open && fill.size() > MAX_FILL) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.tesseract.no_opening"), true);
            return;
        }

        BlockState sheet = ModBlocks.TESSERACT_PORTAL.get().defaultBlockState()
                .setValue(TesseractPortalBlock.AXIS, axis);
        // Flags 2 | 16 send the change to clients but skip neighbour shape updates, so placing one
        // sheet block does not break the sheet blocks placed next to it.
        for (BlockPos p : fill) level.setBlock(p, sheet, 2 | 16);

        // Centre of the filled opening.
        Vec3 centre = Vec3.atCenterOf(start);
        double sx = 0, sy = 0, sz = 0;
        for (BlockPos p : fill) { sx += p.getX() + 0.5; sy += p.getY() + 0.5; sz += p.getZ() + 0.5; }
        centre = new Vec3(sx / fill.size(), sy / fill.size(), sz / fill.size());
        // Record where the portal is and which way it faces, for repair and the exit lookup.
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        // The stored position is the block holding the average point, and for an oddly shaped
        // opening it may not be a sheet block itself.
        registry.placed(PORTAL, level.dimension(), BlockPos.containing(centre));
        // The facing is stored as "x" or "z" in the holder field; repair, the tick handler and
        // exitFrom all read it back in this form.
        registry.entry(PORTAL).holder = normalX ? "x" : "z";
        registry.setDirty();
        // Running repair right away also walls any gap the fill left at the frame edge.
        repair(level, BlockPos.containing(centre), normalX);
        level.playSound(null, centre.x, centre.y, centre.z,
                SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 2.0f, 1.2f);
        level.playSound(null, centre.x, centre.y, centre.z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0f, 1.5f);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.tesseract.opened").withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Retrace the sheet: relight air inside the bounds of the sheet blocks found near {@code c},
     * then wall every gap around the sheet with reinforced deepslate. Only loaded chunks are touched.
     */
    static void repair(ServerLevel level, BlockPos c, boolean normalX) {
        // Repair only looks at chunks that are already loaded and never loads one; if the centre
        // chunk is not loaded, it does nothing.
        if (!level.isLoaded(c)) return;
        BlockState sheet = ModBlocks.TESSERACT_PORTAL.get().defaultBlockState()
                .setValue(TesseractPortalBlock.AXIS, normalX
                        ? Direction.Axis.Z : Direction.Axis.X);
        // The sheet blocks still standing in the portal's plane, and their bounds.
        int plane = normalX ? c.getX() : c.getZ();
        int ca = normalX ? c.getZ() : c.getX();
        Set<BlockPos> lit = new HashSet<>();
        int a0 = Integer.MAX_VALUE, a1 = Integer.MIN_VALUE, y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
        // The scan covers a 45 by 45 square in the stored plane, SEARCH blocks each way from c.
        for (int a = ca - SEARCH; a <= ca + SEARCH; a++) for (int y = c.getY() - SEARCH; y <= c.getY() + SEARCH; y++) {
            BlockPos p = normalX ? new BlockPos(plane, y, a) : new BlockPos(a, y, plane);
            if (!level.isLoaded(p) || !level.getBlockState(p).is(ModBlocks.TESSERACT_PORTAL.get())) continue;
            lit.add(p);
            a0 = Math.min(a0, a); a1 = Math.max(a1, a); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
        }
        if (lit.isEmpty()) return;

        ArrayDeque<BlockPos> todo = new ArrayDeque<>(lit);
        // The cap counts the blocks that were already lit, so a sheet at MAX_FILL or larger is not
        // refilled at all.
        while (!todo.isEmpty() && lit.size() < MAX_FILL) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.values()) {
                if (d.getAxis() == (normalX ? Direction.Axis.X : Direction.Axis.Z)) continue;
                BlockPos n = p.relative(d);
                int a = normalX ? n.getZ() : n.getX();
                // Refilling stays inside the bounds of the surviving sheet, so if the outer rows
                // are lost they are not rebuilt.
                if (n.getY() < y0 || n.getY() > y1 || a < a0 || a > a1) continue;
                if (lit.contains(n) || !level.isLoaded(n) || !level.getBlockState(n).isAir()) continue;
                level.setBlock(n, sheet, 2 | 16);
                lit.add(n);
                todo.add(n);
            }
        }
        // Anything around the sheet that is neither frame nor sheet becomes frame.
        for (BlockPos p : lit) for (int da = -1; da <= 1; da++) for (int dy = -1; dy <= 1; dy++) {
            BlockPos n = normalX ? p.offset(0, dy, da) : p.offset(da, dy, 0);
            if (lit.contains(n) || !level.isLoaded(n)) continue;
            BlockState s = level.getBlockState(n);
            if (s.is(Blocks.REINFORCED_DEEPSLATE) || s.is(ModBlocks.TESSERACT_PORTAL.get())) continue;
            // Flag 2 only: no neighbour updates.
            level.setBlock(n, Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), 2);
        }
    }

    /** Every 100 ticks: repairs the portal if a player is within 64 blocks of it. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // The remainder 37 offsets this repair from other work that runs on multiples of 100; any
        // value below 100 keeps the every-100-ticks rate.
        if (server.getTickCount() % 100 != 37) return;
        // Only the one PORTAL entry, read from the overworld's registry, is tracked, so there is
        // at most one repaired portal at any time.
        ArtifactRegistry.Entry e = ArtifactRegistry.get(server.overworld()).all().get(PORTAL);
        if (e == null || e.pos == null || e.dimension == null) return;
        ServerLevel level = server.getLevel(e.dimension);
        if (level != null && level.isLoaded(e.pos) && level.hasNearbyAlivePlayer(
                e.pos.getX() + 0.5, e.pos.getY() + 0.5, e.pos.getZ() + 0.5, 64)) {
            repair(level, e.pos, "x".equals(e.holder));
        }
    }

    /**
     * Sends the player through the portal to Knowhere, placing a one-way rift home at the arrival
     * spot if none is there yet.
     */
    static void enter(ServerPlayer player) {
        ServerLevel here = player.serverLevel();
        long now = here.getGameTime();
        Long until = COOLDOWN.get(player.getUUID());
        // A missing entry means the player has never crossed; the cooldown ends exactly at the
        // stored tick. A stored tick more than 60 ahead comes from another world and is ignored.
        if ((until == null || now >= until || until - now > 60)
                && !TeleportLock.locked(player)
                && !RonanFight.denyTravel(player, null)
                && !ConvergenceHold.deny(player, null)) {
            ServerLevel knowhere = here.getServer().getLevel(Realm.key("knowhere"));
            if (knowhere != null && !KnowhereGate.broken(here.getServer())) {
                // This sets a 60-tick cooldown, which is three seconds at 20 ticks per second.
                COOLDOWN.put(player.getUUID(), now + 60);
                // Six blocks off the Knowhere landing.
                Vec3 spot = Vec3.atBottomCenterOf(Realm.byId("knowhere").landing()).add(6, 0, 0);
                ArtifactRegistry registry = ArtifactRegistry.get(here);
                // The arrival chunk is loaded first so the rift and the teleport find it ready.
                knowhere.getChunkAt(BlockPos.containing(spot));
                // One AWAY rift is kept at a time; its return point is the player's position when
                // it was made, and later crossers reuse it.
                if (!registry.isPlaced(AWAY)) {
                    RiftEntity rift = new RiftEntity(ModEntities.RIFT.get(), knowhere);
                    rift.setPos(spot.x, spot.y, spot.z);
                    rift.setDestination(here.dimension(), player.getX(), player.getY(), player.getZ());
                    rift.setMode(2);
                    rift.setFacing(player.getYRot());
                    knowhere.addFreshEntity(rift);
                    registry.placed(AWAY, knowhere.dimension(), BlockPos.containing(spot));
                }
                // Arrival is 2.8 blocks along +z from the rift.
                Vec3 exit = spot.add(0, 0, 2.8);
                here.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.5f, 1.4f);
                StoneQuests.throughPortal(player, () ->
                        SoulRealm.permitted(() ->
                                player.teleportTo(knowhere, exit.x, exit.y, exit.z,
                                        Set.of(), player.getYRot(), player.getXRot())));
                // Fall distance is cleared so that falling into the portal does no harm on
                // arrival.
                player.resetFallDistance();
            }
        }
    }

    /** Whether the Tesseract artifact has been destroyed. */
    public static boolean tesseractGone(ServerLevel any) {
        ArtifactRegistry.Entry e = ArtifactRegistry.get(any).all().get("tesseract");
        return e != null && e.state == ArtifactRegistry.State.DESTROYED;
    }

    /** Called when a player comes back through the rift home. */
    public static void returned(ServerLevel level, ServerPlayer player) {
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        registry.forget(AWAY);
        // The same 60-tick cooldown as in enter keeps a returning player from being sent straight
        // back.
        COOLDOWN.put(player.getUUID(), level.getGameTime() + 60);
        KnowhereGate.returned(level, player);
        // With the Tesseract destroyed, the portal closes.
        if (tesseractGone(level)) close(level);
    }

    /** Removes the portal sheet and forgets the portal's registry entry. */
    public static void close(ServerLevel any) {
        ArtifactRegistry registry = ArtifactRegistry.get(any);
        ArtifactRegistry.Entry e = registry.all().get(PORTAL);
        if (e == null || e.pos == null) return;
        ServerLevel level = any.getServer().getLevel(e.dimension);
        if (level == null) return;
        BlockPos c = e.pos;
        // The centre chunk is loaded so the portal can close while no one is near it.
        level.getChunkAt(c);
        // The box of side 2*SEARCH+1 matches the repair scan around the stored centre; sheet
        // blocks outside it are not removed.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-SEARCH, -SEARCH, -SEARCH),
                c.offset(SEARCH, SEARCH, SEARCH))) {
            if (level.getBlockState(p).is(ModBlocks.TESSERACT_PORTAL.get()))
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2 | 16);
        }
        level.playSound(null, c.getX(), c.getY(), c.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2.0f, 0.8f);
        registry.forget(PORTAL);
    }

    /**
     * Where the way home crosses to: standing room on solid floor just off either face of the
     * portal, searched downward; otherwise three blocks out from its centre. Without a portal,
     * the spot where the Knowhere gate broke, or the world spawn.
     */
    public static Vec3 exitFrom(ServerLevel from) {
        ArtifactRegistry.Entry e = ArtifactRegistry.get(from).all().get(PORTAL);
        if (e == null || e.pos == null) {
            BlockPos was = KnowhereGate.brokenAt(from);
            return Vec3.atBottomCenterOf(was != null ? was : from.getSharedSpawnPos());
        }
        Vec3 centre = Vec3.atCenterOf(e.pos);
        from.getChunkAt(e.pos);
        // The sheet's normal, as stored when the portal was opened ("x" or "z").
        Vec3 normal = "x".equals(e.holder) ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
        // Both faces are tried, with +normal first, at distances 2.5, 3.5, 4.5 and 5.5 from the
        // centre.
        for (int side : new int[] { 1, -1 }) for (double out = 2.5; out <= 6; out += 1.0) {
            Vec3 at = centre.add(normal.scale(side * out));
            BlockPos.MutableBlockPos p = BlockPos.containing(at).mutable();
            // This scans down at most 24 blocks for a sturdy floor with two clear blocks above it.
            for (int dy = 0; dy < 24; dy++) {
                BlockPos below = p.below();
                if (from.getBlockState(below).isFaceSturdy(from, below, Direction.UP)
                        && from.getBlockState(p).getCollisionShape(from, p).isEmpty()
                        && from.getBlockState(p.above()).getCollisionShape(from, p.above()).isEmpty())
                    return Vec3.atBottomCenterOf(p);
                p.move(0, -1, 0);
            }
        }
        // If neither face has standing room, the fallback of three blocks along +normal is
        // returned without any check.
        return centre.add(normal.scale(3));
    }
}

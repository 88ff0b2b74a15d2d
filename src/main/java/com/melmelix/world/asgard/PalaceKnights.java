/*
 * Keeps the Asgard palace stocked with knights and furnishes the soldiers' quarters. Every 40
 * ticks in Asgard, onTick walks the cached group table. For each group not yet recorded in the
 * ArtifactRegistry whose area is loaded, muster tops its tagged knights up to the group count
 * under the palace-wide CAP and, for quarters groups, hangs shield and weapon frames. The group is
 * then recorded, so it musters only once. reset discards tagged knights and frames in the palace
 * box and forgets the records; rebuild regenerates the quarters' blocks first, then calls reset.
 */
package com.melmelix.world.asgard;

import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.asgard.gen.AsgardGenerator;
import com.melmelix.world.asgard.gen.PalacePieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class PalaceKnights {

    /**
     * Put on every knight; muster counts it against CAP and reset discards by it. Each knight also
     * gets TAG plus "." plus its group id, so a group counts only its own.
     */
    public static final String TAG = "melmelix.palace_knight";
    /**
     * Put on every frame this class hangs, so reset can discard them.
     */
    public static final String FRAME_TAG = "melmelix.quarters_frame";
    /**
     * Prefix of the registry keys, one per group id, that mark a group as mustered.
     */
    private static final String KEY = "asgard_palace_knights_v1/";

    /** Global head count over the palace region — despawning or dying frees a slot for a fresh knight. */
    public static final int CAP = 64;

    /**
     * One knight post: centre x/z, head count, roam radius handed to each knight, facing yaw, and
     * room, which is 0–3 for north quarters, 4–7 for south and -1 for posts without furniture.
     */
    record Group(String id, double x, double z, int count, int roam, float yaw, int room) {}

    /**
     * Built on the first call to groups() and reused afterwards.
     */
    private static List<Group> groups;

    private PalaceKnights() {}

    static List<Group> groups() {
        if (groups != null) return groups;
        List<Group> g = new ArrayList<>();
        // Indices 0–3 act as min x, max x, min z and max z of the quarters, as rebuild's filter
        // uses them.
        int[] bounds = PalacePieces.quarters();
        for (int room = 0; room < 4; room++) {
            // Rooms sit 17 blocks apart; room 2, for example, centres at bounds[0] + 42.5.
            double cx = bounds[0] + room * 17 + 8.5;
            // North rooms hold 2, 3, 2, 3 knights and south rooms 3, 2, 3, 2, so the quarters hold
            // 20; with the other posts the table totals 40, below CAP.
            g.add(new Group("quarters_n" + room, cx, bounds[2] + 31 + 0.5, 2 + room % 2, 12, 0f, room));
            g.add(new Group("quarters_s" + room, cx, bounds[3] - 31 + 0.5, 3 - room % 2, 12, 180f, 4 + room));
        }
        // Gallery.
        g.add(new Group("gallery_w", -98.5, 14.5, 2, 14, -90f, -1));
        g.add(new Group("gallery_e", -62.5, 14.5, 2, 14, 90f, -1));
        // Corridor.
        g.add(new Group("corridor_w", -33.5, 14.5, 1, 8, 90f, -1));
        g.add(new Group("corridor_e", 34.5, 14.5, 1, 8, -90f, -1));
        // The Throne Room's four corners.
        g.add(new Group("throne_nw", -13.5, 60.5, 1, 16, 0f, -1));
        g.add(new Group("throne_ne", 14.5, 60.5, 1, 16, 180f, -1));
        g.add(new Group("throne_sw", -13.5, 132.5, 1, 16, 180f, -1));
        g.add(new Group("throne_se", 14.5, 132.5, 1, 16, 0f, -1));
        // Passage ends.
        g.add(new Group("passage_w", -37.5, -32.5, 1, 6, 90f, -1));
        g.add(new Group("passage_e", 38.5, -32.5, 1, 6, -90f, -1));
        // Training Hall.
        g.add(new Group("training_w", -90.5, -60.5, 4, 12, 90f, -1));
        g.add(new Group("training_e", -65.5, -60.5, 4, 12, -90f, -1));
        groups = g;
        return g;
    }

    /** The whole palace region — the knight count and the reset are bounded to it. */
    private static AABB palace() {
        return new AABB(-120.0, 111.0, -110.0, 121.0, 155.0, 210.0);
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Runs once per 40 game ticks, at phase 19, and only in the Asgard dimension.
        if (level.getGameTime() % 40 != 19 || !level.dimension().equals(BifrostAbility.ASGARD)) return;
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        for (Group g : groups()) {
            String key = KEY + g.id();
            // A mustered group stays skipped until reset forgets its key; a group whose area is
            // not loaded is retried on a later pass.
            if (registry.isPlaced(key) || !loaded(level, g)) continue;
            muster(level, g);
            registry.placed(key, level.dimension(), BlockPos.containing(g.x(), 115, g.z()));
        }
    }

    /** Whether the group's roam area is entity-ticking and has its entities loaded, so existing
     *  knights there are seen before more are sent. */
    private static boolean loaded(ServerLevel level, Group g) {
        // Samples a 3×3 grid at the centre and ±r on each axis; roam 12 gives r = 16, so points 16
        // blocks out must be ready too.
        int r = g.roam() + 4;
        for (int dx = -r; dx <= r; dx += r) {
            for (int dz = -r; dz <= r; dz += r) {
                BlockPos p = BlockPos.containing(g.x() + dx, 115, g.z() + dz);
                if (!level.isPositionEntityTicking(p) || !level.areEntitiesLoaded(ChunkPos.asLong(p))) return false;
            }
        }
        return true;
    }

    private static void muster(ServerLevel level, Group g) {
        String own = TAG + "." + g.id();
        // Count what's already out there before sending more, by tag.
        AABB near = new AABB(g.x(), 115, g.z(), g.x(), 115, g.z()).inflate(g.roam() + 14, 8, g.roam() + 14);
        // The search box reaches roam + 14 blocks out on x and z and 8 up and down around y 115;
        // only this group's own knights inside it count as present.
        int have = level.getEntitiesOfClass(AsgardianEntity.class, near, e -> e.getTags().contains(own)).size();
        int total = level.getEntitiesOfClass(AsgardianEntity.class, palace(), e -> e.getTags().contains(TAG)).size();
        // Starts from the knights already present, so only missing ones spawn, and stops once the
        // palace-wide total reaches CAP.
        for (int i = have; i < g.count() && total < CAP; i++, total++) {
            // Spreads knights 2.5 blocks apart along x, centred on the post: count 3 gives offsets
            // -2.5, 0 and 2.5.
            double dx = (i - (g.count() - 1) / 2.0) * 2.5;
            Vec3 at = new Vec3(g.x() + dx, 115.07, g.z());
            // A blocked offset falls back to the centre without checking the centre.
            if (!clear(level, at)) at = new Vec3(g.x(), 115.07, g.z());
            AsgardianEntity knight = AsgardianEntity.create(level, AsgardianEntity.Kind.KNIGHT, at, g.yaw(), g.roam());
            knight.addTag(TAG);
            knight.addTag(own);
            level.addFreshEntity(knight);
        }
        // Runs on every muster of a quarters group; frame skips positions that already hold a
        // frame, so repeats add nothing.
        if (g.room() >= 0) furnish(level, g.room());
    }

    /** Whether the spawn block has at most a thin floor and the block above it is free. */
    private static boolean clear(ServerLevel level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        VoxelShape floor = level.getBlockState(p).getCollisionShape(level, p);
        // A floor up to 0.1 high still counts as clear.
        return (floor.isEmpty() || floor.max(Direction.Axis.Y) <= 0.1)
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
    }

    /** Bunks get one shield frame per side, the rack gets weapons — invisible, fixed frames. */
    private static void furnish(ServerLevel level, int room) {
        int[] bounds = PalacePieces.quarters();
        // Rooms 0–3 measure inward from min z and rooms 4–7 from max z, so the two rows mirror
        // each other.
        boolean north = room < 4;
        int rx0 = bounds[0] + (room % 4) * 17;
        int base = 115;
        int bunk = 0;
        // Shields alternate blue/green.
        for (int dz = 2; dz <= 17; dz += 5) {
            int z = north ? bounds[2] + dz : bounds[3] - dz;
            // Four bunks at dz 2, 7, 12 and 17 each get a frame on both side walls, two blocks up.
            // Adding room to the bunk counter flips the colours between neighbouring rooms: room 0
            // starts blue, room 1 green.
            frame(level, new BlockPos(rx0 + 1, base + 2, z), Direction.EAST, shield(bunk++ + room));
            frame(level, new BlockPos(rx0 + 16, base + 2, z), Direction.WEST, shield(bunk++ + room));
        }
        net.minecraft.world.item.Item[] arms = {Items.IRON_SWORD, Items.BOW, Items.IRON_AXE,
                Items.STONE_SWORD, Items.CROSSBOW, Items.STONE_AXE, Items.IRON_SWORD, Items.SHIELD};
        int i = 0;
        // The eight rack slots (dz 26 to 29, heights 2 then 1) take the eight arms once each in
        // order. The shield lands last, at dz 29 height 1, dyed by room + 1, the opposite colour
        // to the room's first bunk shield.
        for (int dz = 26; dz <= 29; dz++) {
            int z = north ? bounds[2] + dz : bounds[3] - dz;
            for (int k = 2; k >= 1; k--) {
                Item armItem = arms[i++ % arms.length];
                ItemStack arm = armItem == Items.SHIELD ? shield(room + 1) : new ItemStack(armItem);
                frame(level, new BlockPos(rx0 + 1, base + k, z), Direction.EAST, arm);
            }
        }
    }

    /** A shield dyed blue for even numbers, green for odd. */
    private static ItemStack shield(int n) {
        ItemStack stack = new ItemStack(Items.SHIELD);
        stack.set(DataComponents.BASE_COLOR, n % 2 == 0 ? DyeColor.BLUE : DyeColor.GREEN);
        return stack;
    }

    private static void frame(ServerLevel level, BlockPos pos, Direction facing, ItemStack item) {
        // Skip if a frame is already there.
        if (!level.getEntitiesOfClass(ItemFrame.class, new AABB(pos)).isEmpty()) return;
        ItemFrame itemFrame = new ItemFrame(level, pos, facing);
        // A frame that would not stay on its wall is dropped rather than spawned.
        if (!itemFrame.survives()) return;
        itemFrame.setItem(item, false);
        // Fixed and Invisible are set by saving the frame to a tag, editing it and loading it
        // back.
        CompoundTag nbt = itemFrame.saveWithoutId(new CompoundTag());
        nbt.putBoolean("Fixed", true);
        nbt.putBoolean("Invisible", true);
        itemFrame.load(nbt);
        itemFrame.addTag(FRAME_TAG);
        level.addFreshEntity(itemFrame);
    }

    /** Regenerates the quarters' blocks, then resets the knights and frames. */
    public static Component rebuild(net.minecraft.server.MinecraftServer server) {
        ServerLevel level = server.getLevel(BifrostAbility.ASGARD);
        Component name = Component.translatable("commands.melmelix.reset.quarters");
        // Without a loaded Asgard level there is nothing to rebuild.
        if (level == null) return Component.translatable("commands.melmelix.reset.not_generated", name);
        int[] bounds = PalacePieces.quarters();
        int y0 = 114;
        // Covers one block below the floor at 115 up to bounds[4] blocks above it.
        int y1 = 115 + bounds[4];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Walks every chunk overlapping the quarters; >> 4 floors negative coordinates too, so x =
        // -1 maps to chunk -1.
        for (int cx = bounds[0] >> 4; cx <= bounds[1] >> 4; cx++)
            for (int cz = bounds[2] >> 4; cz <= bounds[3] >> 4; cz++) {
                // Loads the chunk before the generator's blocks are written into it.
                level.getChunk(cx, cz);
                AsgardGenerator.generateChunk((x, y, z, mat) -> {
                    // The generator emits a whole chunk; only positions inside the quarters box
                    // are kept.
                    if (x < bounds[0] || x > bounds[1] || y < y0 || y > y1 || z < bounds[2] || z > bounds[3]) return;
                    pos.set(x, y, z);
                    BlockState want = AsgardBlocks.get(mat);
                    // Only differing blocks are written; flags 18 combine 2 (send to clients) with
                    // 16, which skips neighbour shape updates.
                    if (level.getBlockState(pos) != want) level.setBlock(pos, want, 18);
                }, cx, cz);
            }
        // Clears the knights and frames and drops their records, so later ticks re-create them.
        reset(level);
        return Component.translatable("commands.melmelix.reset.done", name,
                (bounds[0] + bounds[1]) / 2, 115, 14);
    }

    /** Removes the palace knights and quarters frames and forgets their placements so they muster again. */
    public static void reset(ServerLevel level) {
        // Removes entities with either tag anywhere in the palace box, including knights of posts
        // outside the quarters.
        level.getEntities((Entity) null, palace(),
                e -> e.getTags().contains(TAG) || e.getTags().contains(FRAME_TAG)).forEach(Entity::discard);
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        // Forgets every group, so onTick musters each one again once its area is loaded.
        for (Group g : groups()) registry.forget(KEY + g.id());
    }
}

/*
 * Runs the Tønsberg church-cellar encounter on the server. A once-a-second overworld tick reads
 * the site origin from the artifact registry. It spawns a tagged Hydra squad when a player comes
 * near an uncleared cellar, and sets the squad calm or alert by whether a non-creative player
 * stands inside. The death handler records the cleared flag when the last tagged soldier falls,
 * and read() needs that flag before it reveals the tesseract site and sends the book screen with
 * the entrance from entrance(), which caches its answer in static fields. reset() wipes the flag,
 * the entities and the blocks and rebuilds the church.
 */
package com.melmelix.tonsberg;

import com.melmelix.MelmeLixMod;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.hydra.TesseractCave;
import com.melmelix.network.OpenScreenPayload;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.QuestProgress;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.IceCave;
import com.melmelix.world.structure.IceFormationPiece;
import com.melmelix.world.structure.QuestSites;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Tønsberg church and its cellar. A squad of Hydra soldiers waits in
 * the cellar, calm until a player steps inside. Once all of them are dead
 * the site counts as cleared and the Old Man can be read to open the
 * journal, which points at the tesseract formation's entrance.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TonsbergVillage {

    /**
     * Artifact-registry key whose stored position is the village origin that every local-to-world
     * conversion starts from.
     */
    public static final String KEY = "tonsberg";
    /**
     * Registry flag marking the cellar as cleared; set by onDeath, checked by onTick, onDeath and
     * read, and forgotten by reset.
     */
    public static final String CLEARED = "tonsberg_cleared";
    /**
     * Entity tag carried by every squad soldier; soldiers() and reset() find the squad only
     * through it, so it must be added before the entity joins the level.
     */
    public static final String SOLDIER_TAG = "melmelix_tonsberg";

    /** The tesseract formation structure, used to locate the cave entrance. */
    private static final ResourceKey<Structure> FORMATION =
            ResourceKey.create(Registries.STRUCTURE, MelmeLixMod.id("tesseract_formation"));

    /**
     * No instances; all state here is static.
     */
    private TonsbergVillage() {
    }

    /**
     * The church is the second entry of TonsbergLayout.PARTS; its rotation also sets the soldiers'
     * yaw.
     */
    private static TonsbergLayout.Part church() {
        return TonsbergLayout.PARTS[1];
    }

    /**
     * Null until the registry holds the village entry; every caller treats null as no site and
     * returns early.
     */
    public static BlockPos origin(ServerLevel level) {
        ArtifactRegistry.Entry entry = ArtifactRegistry.get(level).find(KEY);
        return entry == null ? null : entry.pos;
    }

    /**
     * True from the moment onDeath records the flag until reset() forgets it.
     */
    public static boolean cleared(ServerLevel level) {
        return ArtifactRegistry.get(level).isPlaced(CLEARED);
    }

    /**
     * Converts church-local coordinates to world coordinates through the church part and the
     * origin.
     */
    public static BlockPos world(BlockPos origin, int lx, int ly, int lz) {
        return TonsbergBlocks.world(church(), origin, lx, ly, lz);
    }

    /** Where the Old Man stands. */
    public static BlockPos oldManCell(BlockPos origin) {
        int[] oldMan = TonsbergLayout.OLD_MAN;
        return world(origin, oldMan[0], oldMan[1], oldMan[2]);
    }

    /** The cellar's interior as a world box. */
    public static AABB cellar(BlockPos origin) {
        // CELLAR holds two corners as six local coordinates, x y z then x y z.
        int[] cellarCorners = TonsbergLayout.CELLAR;
        BlockPos corner1 = world(origin, cellarCorners[0], cellarCorners[1], cellarCorners[2]);
        BlockPos corner2 = world(origin, cellarCorners[3], cellarCorners[4], cellarCorners[5]);
        // Rotation can swap which corner is lower, so min and max are taken per axis, and +1 makes
        // the far blocks inclusive: corners (10,60,5) and (3,63,8) give the box (3,60,5) to
        // (11,64,9).
        return new AABB(
                Math.min(corner1.getX(), corner2.getX()), Math.min(corner1.getY(), corner2.getY()),
                Math.min(corner1.getZ(), corner2.getZ()),
                Math.max(corner1.getX(), corner2.getX()) + 1,
                Math.max(corner1.getY(), corner2.getY()) + 1,
                Math.max(corner1.getZ(), corner2.getZ()) + 1);
    }

    /**
     * Living squad members within 24 blocks of the cellar, so soldiers that chase a player out
     * still count; dead or untagged Hydra soldiers are ignored.
     */
    private static List<HydraSoldierEntity> soldiers(ServerLevel level, AABB cellar) {
        return level.getEntitiesOfClass(HydraSoldierEntity.class, cellar.inflate(24.0),
                s -> s.isAlive() && s.getTags().contains(SOLDIER_TAG));
    }

    /**
     * Once a second: spawn the squad when a player comes near and the cellar
     * is not cleared yet, and keep it calm unless a non-creative player is
     * inside the cellar.
     */
    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        // Only the server overworld, once per 20 ticks at offset 7, and never in a flat overworld.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % 20 != 7
                || WorldCompat.flatOverworld(level.getServer())) {
            return;
        }
        BlockPos origin = origin(level);
        if (origin == null) {
            return;
        }
        AABB cellar = cellar(origin);
        Vec3 mid = cellar.getCenter();
        // While the cellar centre is not entity-ticking, the squad is neither spawned nor
        // adjusted.
        if (!level.isPositionEntityTicking(BlockPos.containing(mid))) {
            return;
        }
        // Players within 44 blocks of the cellar's centre count as near.
        boolean near = false;
        boolean inside = false;
        for (ServerPlayer p : level.players()) {
            // Spectators neither trigger spawning nor wake the squad.
            if (p.isSpectator()) {
                continue;
            }
            // Compares squared distance against 44² = 1936, avoiding a square root.
            if (p.position().distanceToSqr(mid) < 44.0 * 44.0) {
                near = true;
            }
            // The half-block margin counts a player standing right on the cellar edge; creative
            // players can be inside without waking the squad.
            if (!p.isCreative() && cellar.inflate(0.5).contains(p.position())) {
                inside = true;
            }
        }
        List<HydraSoldierEntity> squad = soldiers(level, cellar);
        // Spawns only when no tagged soldier is alive nearby, so a partial squad is never topped
        // up; once cleared, the flag stops any respawn until reset.
        if (squad.isEmpty() && near && !cleared(level)) {
            spawnSquad(level, origin);
            // Queried again so the fresh soldiers get their calm state in this same pass.
            squad = soldiers(level, cellar);
        }
        for (HydraSoldierEntity s : squad) {
            // calm() equal to inside means the state is wrong, calm with a player inside or alert
            // with none; only then is setCalm called.
            if (s.calm() == inside) {
                s.setCalm(!inside);
            }
        }
    }

    private static void spawnSquad(ServerLevel level, BlockPos origin) {
        int rot = church().rot();
        for (int[] soldier : TonsbergLayout.SOLDIERS) {
            BlockPos at = world(origin, soldier[0], soldier[1], soldier[2]);
            HydraSoldierEntity s = new HydraSoldierEntity(ModEntities.HYDRA_SOLDIER.get(), level);
            Vec3 v = Vec3.atBottomCenterOf(at);
            // Every soldier gets the same yaw, derived from the church rotation.
            float yaw = TonsbergBlocks.yaw(1, rot);
            s.moveTo(v.x, v.y, v.z, yaw, 0.0f);
            s.setYHeadRot(yaw);
            // Tagged before addFreshEntity so the next soldiers() query already sees this soldier.
            s.addTag(SOLDIER_TAG);
            s.post(v);
            level.addFreshEntity(s);
        }
    }

    /**
     * When the last soldier of the squad dies, record the cleared flag,
     * tell nearby players and ring a bell sound in the cellar.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only tagged squad soldiers dying in the server overworld matter.
        if (!(event.getEntity() instanceof HydraSoldierEntity dead)
                || !dead.getTags().contains(SOLDIER_TAG)
                || !(dead.level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) {
            return;
        }
        BlockPos origin = origin(level);
        // Already cleared: no second message or sound.
        if (origin == null || cleared(level)) {
            return;
        }
        AABB cellar = cellar(origin);
        // Any other living squad member ends the check; the dying soldier is skipped in case it is
        // still listed.
        for (HydraSoldierEntity s : soldiers(level, cellar)) {
            if (s != dead) {
                return; // others still stand
            }
        }
        ArtifactRegistry.get(level).placed(CLEARED, Level.OVERWORLD, origin);
        Vec3 mid = cellar.getCenter();
        // With true the text shows on the action bar, for players within 24 blocks of the cellar.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, cellar.inflate(24.0))) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.tonsberg.cleared").withStyle(ChatFormatting.GOLD), true);
        }
        // A null player makes the sound audible to everyone nearby.
        level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.BELL_RESONATE,
                SoundSource.BLOCKS, 0.8f, 0.8f);
    }

    /**
     * Reading the Old Man: once the cellar is cleared and the chapter is
     * open, marks the journal read, reveals the tesseract site and opens
     * the book screen with the formation's entrance.
     */
    public static void read(ServerPlayer player, OldManEntity man) {
        // Expects a server-side call; the cast fails on a client level.
        ServerLevel level = (ServerLevel) man.level();
        BlockPos origin = origin(level);
        // Without a site or before clearing, the player gets the red blocked message.
        if (origin == null || !cleared(level)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.tonsberg.blocked").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Chapter not open: returns silently, with no journal change and no screen.
        if (!QuestProgress.chapterOpen(player, "odins_jewel")) {
            return;
        }
        QuestLog.journalRead(player);
        QuestSites.reveal(level.getServer(), "tesseract");
        BlockPos at = entrance(level.getServer().overworld(), man.blockPosition());
        // The payload is 'tonsberg_book:' plus x:y:z, so entrance (120,45,-300) gives
        // 'tonsberg_book:120:45:-300', and '?:?:?' goes out when no entrance is known.
        String where = at == null ? "?:?:?" : at.getX() + ":" + at.getY() + ":" + at.getZ();
        PacketDistributor.sendToPlayer(player,
                new OpenScreenPayload("tonsberg_book:" + where));
        level.playSound(null, man.getX(), man.getY() + 0.5, man.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0f, 0.9f);
    }

    // ============================================================
    // The tesseract formation's entrance.

    private static BlockPos cachedEntrance;
    /**
     * Last computed entrance and the packed chunk it belongs to, with Long.MIN_VALUE meaning no
     * chunk yet; being static, the pair is shared by all calls.
     */
    private static long cachedClaim = Long.MIN_VALUE;

    /**
     * The tesseract formation's entrance. Tries the known cave centre, then
     * the quest site, then the claimed chunk's structure start (searching for
     * the nearest formation if no chunk is claimed yet); falls back to the
     * surface at the chunk middle. The result is cached per claimed chunk.
     */
    public static BlockPos entrance(ServerLevel overworld, BlockPos from) {
        // A flat overworld has no formation, so there is no entrance.
        if (WorldCompat.flatOverworld(overworld.getServer())) {
            return null;
        }
        BlockPos cave = TesseractCave.centre(overworld);
        // Cave-centre and quest-site answers are returned directly and never cached.
        if (cave != null) {
            return cave.offset(IceCave.ENTRANCE);
        }
        QuestSites.Site site = QuestSites.site("tesseract");
        if (site != null && site.centre != null) {
            return site.centre.offset(IceCave.ENTRANCE);
        }
        Holder<Structure> formation = overworld.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .getHolder(FORMATION).orElse(null);
        if (formation == null) {
            return null;
        }
        ChunkPos claim = ArtifactRegistry.claimedChunk("tesseract");
        if (claim == null) {
            // Searches up to 100 chunks around from, including chunks already explored; the claim
            // is then read again, and a claim present by then wins over the found position.
            Pair<BlockPos, Holder<Structure>> found = overworld.getChunkSource().getGenerator()
                    .findNearestMapStructure(overworld, HolderSet.direct(formation),
                            from, 100, false);
            claim = ArtifactRegistry.claimedChunk("tesseract");
            if (claim == null && found != null) {
                claim = new ChunkPos(found.getFirst());
            }
            if (claim == null) {
                return null;
            }
        }
        // Cache hit only when the claimed chunk matches the cached one.
        if (claim.toLong() == cachedClaim && cachedEntrance != null) {
            return cachedEntrance;
        }
        BlockPos result = null;
        // Loads the chunk to at least STRUCTURE_STARTS, which is enough to read its structure
        // start.
        ChunkAccess chunk = overworld.getChunk(claim.x, claim.z, ChunkStatus.STRUCTURE_STARTS, true);
        StructureStart start = chunk == null ? null : chunk.getStartForStructure(formation.value());
        if (start != null && start.isValid()) {
            for (StructurePiece piece : start.getPieces()) {
                // The first IceFormationPiece found is used.
                if (piece instanceof IceFormationPiece) {
                    BoundingBox b = piece.getBoundingBox();
                    // Centre is the piece box minimum plus (34,28,34): a box starting at
                    // (1000,20,-500) gives (1034,48,-466), then the entrance offset is added.
                    BlockPos centre = new BlockPos(
                            b.minX() + 34,
                            b.minY() + 28,
                            b.minZ() + 34);
                    result = centre.offset(IceCave.ENTRANCE);
                    break;
                }
            }
        }
        if (result == null) {
            // No formation piece found: fall back to the surface at the
            // chunk middle.
            int x = claim.getMiddleBlockX();
            int z = claim.getMiddleBlockZ();
            // Loads the chunk fully so the heightmap read below is filled in.
            overworld.getChunk(claim.x, claim.z);
            result = new BlockPos(x, overworld.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x, z), z);
        }
        // Fallback results are cached too, so the same claim keeps returning the surface point.
        cachedClaim = claim.toLong();
        cachedEntrance = result;
        return result;
    }

    /**
     * Resets the site: forgets the cleared flag, removes the Old Man, the
     * squad and items in the cellar, rebuilds the church and places a fresh
     * Old Man.
     */
    public static Component reset(MinecraftServer server) {
        ServerLevel level = server.overworld();
        BlockPos origin = origin(level);
        // The flag is forgotten even when there is no origin, in which case null is returned.
        ArtifactRegistry.get(level).forget(CLEARED);
        if (origin == null) {
            return null;
        }
        TonsbergLayout.Part part = church();
        BoundingBox box = TonsbergBlocks.box(part, origin);
        // Loads every chunk that overlaps the church footprint before entities are searched and
        // blocks rebuilt; >>4 turns block x/z into chunk x/z, so x 100..140 gives chunks 6..8.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
        AABB cellar = cellar(origin);
        // The search box reaches 20 blocks below the church and is widened by 24, catching
        // soldiers and Old Men that wandered off; loose items go only when inside the cellar
        // itself.
        AABB all = new AABB(box.minX(), box.minY() - 20, box.minZ(),
                box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
        for (Entity entity : level.getEntities((Entity) null, all.inflate(24.0),
                other -> other instanceof OldManEntity
                        || other.getTags().contains(SOLDIER_TAG)
                        || other instanceof ItemEntity && cellar.contains(other.position()))) {
            entity.discard();
        }
        // The rebuild spans the church footprint over the full build height, one block inside the
        // top and bottom limits.
        BoundingBox whole = new BoundingBox(box.minX(), level.getMinBuildHeight() + 1, box.minZ(),
                box.maxX(), level.getMaxBuildHeight() - 1, box.maxZ());
        TonsbergBlocks.build(level, part, origin, whole, 18);
        // A fresh Old Man replaces any removed above.
        level.addFreshEntity(OldManEntity.atRest(level, origin));
        BlockPos at = oldManCell(origin);
        // The reply reports the Old Man cell taken from the layout.
        return Component.translatable("commands.melmelix.reset.done", "Tønsberg",
                at.getX(), at.getY(), at.getZ());
    }
}

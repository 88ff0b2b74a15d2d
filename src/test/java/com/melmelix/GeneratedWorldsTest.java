/*
 * Integration tests that drive a running server through Host and check that the worlds come out as
 * their generators and spawners place them. Each test moves the shared player, runs commands or
 * ticks the server, then reads back blocks, loaded chunks, entities or command output. Command
 * replies are matched as translation keys with the start of their argument lists, not as rendered
 * text. Most tests start by standing the player at a spot of their own. A finally block then sends
 * it back to the overworld start or restores its mode, so the next test begins from a known place.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melmelix.earth10005.DoomEntity;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataPalette;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.latveria.DoomstadtMuralEntity;
import com.melmelix.latveria.Earth828;
import com.melmelix.network.DialogueChoicePayload;
import com.melmelix.registry.ModItems;
import com.melmelix.space.titan.TitanCity;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.valkyrie.PegasusEntity;
import com.melmelix.valkyrie.ValkyrieEntity;
import com.melmelix.valkyrie.ValkyrieFerry;
import com.melmelix.world.asgard.gen.AsgardLayout;
import com.melmelix.world.seamless.Seamless;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.WakandaFeature;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.region.WakandaRegions;
import com.melmelix.world.wakanda.region.gen.Blk;
import com.melmelix.world.wakanda.region.gen.Site;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The worlds are generated: the realms' own ground, the overworld's sites and biomes. */
class GeneratedWorldsTest {

    /**
     * Calls Host.player() on every use rather than keeping a field, so after a dimension change
     * the tests read whatever player Host reports at that moment.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    /** The first block that is not air under the player's feet, looking at most 16 blocks down; null if none. */
    private static BlockPos ground() {
        // Starts one block below the feet, so the block the player stands in is never counted; a
        // player at y 70 has y 69 down to y 54 checked.
        BlockPos at = p().blockPosition().below();
        // Sixteen steps, each moving one block lower after the check, so the deepest block read is
        // 16 below the feet.
        for (int i = 0; i < 16; i++, at = at.below()) {
            if (!p().level().getBlockState(at).isAir()) return at;
        }
        // Null tells the caller nothing solid lies within reach; the caller turns it into a failed
        // assertNotNull whose message names the player's position.
        return null;
    }

    @Test
    void eachRealmIsEnteredOnItsOwnGround() {
        // Each row pairs the command that sends the player into a realm with the one that brings
        // it back; a null second entry means no return command is run for that row.
        String[][] trips = {
                {"melmelix bureau visit Dev", "melmelix bureau leave"},
                {"melmelix quantum enter", "melmelix quantum leave"},
                {"melmelix world 828", "melmelix world overworld"},
                {"melmelix prime go", null},
        };
        for (String[] trip : trips) {
            // Every trip starts from the same overworld spot, so where an earlier row left the
            // player cannot change where the next command runs from.
            Host.standAt(-13000, -9000, 1);
            Host.run(trip[0]);
            try {
                // The message is the command itself, so a failure names the realm that left the
                // player in the overworld or with nothing under it.
                assertNotEquals(Level.OVERWORLD, p().level().dimension(), trip[0]);
                assertNotNull(ground(), trip[0] + ": the ground under " + p().blockPosition());
            } finally {
                // Runs even when an assertion fails, so one broken realm does not leave the player
                // inside it for the remaining rows and later tests.
                if (trip[1] != null) Host.run(trip[1]);
            }
        }
        Host.standAt(-13000, -9000, 1);
        // Wakanda is checked apart from the loop, and more strictly: only the single block right
        // under the feet is read, not the 16-block search ground() does.
        Host.run("wakanda");
        // Wakanda's own ground stands high above the overworld's, right under the player's feet.
        assertFalse(p().level().getBlockState(p().blockPosition().below()).isAir(), "under " + p().blockPosition());
        // No leave command is run for Wakanda; standing the player at the start spot again is the
        // only reset here.
        Host.standAt(-13000, -9000, 1);
    }

    @Test
    void wakandasLevelStandsOnItsBaseRockAwayFromTheDepths() {
        // Read from the server's level directly, with no player in Wakanda, so the blocks come
        // from whatever of the level is loaded or generated for the reads.
        ServerLevel wakanda = Host.server().getLevel(Wakanda.KEY);
        int min = wakanda.getMinBuildHeight();
        // Samples one column at x 200, z 200 every eighth layer from the level's lowest build
        // height up to y 0; with a minimum of -64 that reads -64, -56 and so on up to 0, nine
        // blocks.
        for (int y = min; y <= 0; y += 8) {
            BlockPos at = new BlockPos(200, y, 200);
            // The expected state comes from WakandaFeature.baseState for the same y and minimum,
            // so the test follows that function rather than a fixed list of blocks.
            assertEquals(WakandaFeature.baseState(y, min), wakanda.getBlockState(at), at.toString());
        }
        // Above the sampled depths the same column must be plain stone at y 20.
        assertEquals(Blocks.STONE.defaultBlockState(), wakanda.getBlockState(new BlockPos(200, 20, 200)));
    }

    @Test
    void locateStructureFindsTonsbergInTheOverworld() {
        Host.standAt(-13200, -9000, 1);
        // The reply must carry the found key with the structure id as the first argument; the
        // coordinates that follow are not checked.
        String out = Host.run("melmelix locate structure melmelix:tonsberg");
        assertTrue(out.contains("commands.melmelix.mind_locate.found [melmelix:tonsberg"), out);
    }

    @Test
    void theTesseractIsNotRefusedInTheDeepDark() {
        Host.standAt(-13400, -9000, 1);
        // Drops the player to y -30 in this overworld column, so the biome search below runs from
        // deep under the surface.
        p().teleportTo(Host.overworld(), -13400.5, -30, -9000.5, 0f, 0f);
        String found = Host.run("melmelix locate biome minecraft:deep_dark");
        // Pulls x, y and z out of the chat.coordinates argument list; each may be negative, as the
        // optional minus sign in the pattern allows.
        Matcher m = Pattern.compile("chat\\.coordinates \\[(-?\\d+), (-?\\d+), (-?\\d+)]").matcher(found);
        assertTrue(m.find(), found);
        // The test fails at the assertTrue above before this line if the reply held no
        // coordinates.
        BlockPos frame = new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        try {
            // Flag 3 updates neighbours and sends the change to clients; the reinforced deepslate
            // gives the tesseract a block to be used on inside the deep dark.
            p().serverLevel().setBlock(frame, Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), 3);
            // Host.capture collects the messages the use sends, so the test can tell one refusal
            // key from another.
            String out = Host.capture(() -> Host.useOn(new ItemStack(ModItems.TESSERACT.get()), frame));
            // The reply must lack the not_city key and carry the no_opening key, so the deep dark
            // is not turned away as the wrong place.
            assertFalse(out.contains("message.melmelix.tesseract.not_city"), out);
            assertTrue(out.contains("message.melmelix.tesseract.no_opening"), out);
        } finally {
            // Sends the player back to the surface start whatever the assertions did.
            Host.standAt(-13400, -9000, 1);
        }
    }

    @Test
    void theChunksAroundThePlayerAndATicketLoadSoDoomstadtsDoctorAndMuralAppear() {
        Host.standAt(-13600, -9000, 1);
        // The player goes to Earth-828, so the overworld chunks checked later are held only by the
        // ticket and not by the player.
        Host.run("melmelix world 828");
        // A portal ticket in the overworld, with no player there, loads the chunks within its radius.
        Seamless.warm(Host.overworld(), -14400.5, 80, -9000.5, 2);
        try {
            // The seat and the mural stand 6-7 chunks from the arrival; nothing here reads them. Once
            // the chunks are in, the next 40-tick check puts the Doctor and the mural there.
            Host.tick(10);
            // Ticks on to the next multiple of 40 of the server's tick count; if the count is 1234
            // after the ten ticks, 1234 % 40 is 34, so 6 more ticks land on 1240.
            Host.tick(40 - Host.server().getTickCount() % 40);
            ServerLevel level = p().serverLevel();
            // The seat's chunk must be loaded in the player's level first, or the entity searches
            // below could not find anything.
            assertTrue(level.hasChunkAt(BlockPos.containing(Earth828.seat())), "the seat's chunk");
            // The box is the seat point grown by 1 each way, 2 blocks across, and the filter keeps
            // only a Doctor whose seated flag is set.
            assertFalse(level.getEntitiesOfClass(DoomEntity.class, new AABB(Earth828.seat(), Earth828.seat()).inflate(1),
                    DoomEntity::seated).isEmpty(), "the seated Doctor");
            assertFalse(level.getEntitiesOfClass(DoomstadtMuralEntity.class,
                    new AABB(DoomstadtMuralEntity.spot(), DoomstadtMuralEntity.spot()).inflate(1), e -> true).isEmpty(),
                    "the mural");
            // The ticket's chunk is taken from the block under the warm point: -14400.5 and
            // -9000.5 floor to -14401 and -9001.
            ChunkPos ticket = new ChunkPos(new BlockPos(-14401, 80, -9001));
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Each of the 25 chunks must be loaded in the overworld; the message names the
                    // offset that is not.
                    assertTrue(Host.overworld().hasChunk(ticket.x + dx, ticket.z + dz), dx + ", " + dz);
                }
            }
        } finally {
            // Sends the player back to the overworld even if a check failed, so later tests start
            // there.
            Host.run("melmelix world overworld");
        }
    }

    @Test
    void locateBiomeFromTheSurfaceFindsTheDeepDarkBelow() {
        Host.standAt(-13800, -9000, 1);
        // No teleport down first, unlike the tesseract test: the search runs from the surface
        // spot.
        String found = Host.run("melmelix locate biome minecraft:deep_dark");
        Matcher m = Pattern.compile("chat\\.coordinates \\[(-?\\d+), (-?\\d+), (-?\\d+)]").matcher(found);
        assertTrue(m.find(), found);
        // Group 2 is y; the found spot must lie below y 0 even though the search began at the
        // surface.
        assertTrue(Integer.parseInt(m.group(2)) < 0, found);
    }

    @Test
    void theFerrysRiderFliesWithItsPegasus() {
        ServerLevel asgard = Host.server().getLevel(BifrostAbility.ASGARD);
        // Puts the player in Asgard at y 106, 12.5 blocks west of x 0 and 2.5 blocks south of the
        // plaza's z line.
        p().teleportTo(asgard, -12.5, 106, AsgardLayout.get().plazaZ + 2.5, 0f, 0f);
        p().setGameMode(GameType.CREATIVE);
        try {
            // The ferry's pair takes its post on the level's 100-tick check.
            List<ValkyrieEntity> ferry = List.of();
            // At most three rounds; each looks for the ferry's first valkyrie within 16 blocks
            // and, if none is there, ticks to the next multiple of 100 of the level's game time,
            // e.g. 70 ticks from game time 4530.
            for (int i = 0; i < 3 && ferry.isEmpty(); i++) {
                ferry = asgard.getEntitiesOfClass(ValkyrieEntity.class, new AABB(p().blockPosition()).inflate(16),
                        v -> v.isFerry() && v.slot() == ValkyrieFerry.SLOT0 && !v.isPassenger());
                if (ferry.isEmpty()) Host.tick((int) (100 - asgard.getGameTime() % 100));
            }
            assertFalse(ferry.isEmpty(), "the ferry's valkyrie");
            Host.interact(ferry.get(0));
            // Sends choice 0 for that valkyrie's entity id, as a client picking the first dialogue
            // answer would, and one tick lets the server act on it.
            PacketDistributor.sendToServer(new DialogueChoicePayload(ferry.get(0).getId(), 0));
            Host.tick(1);
            Entity mount = p().getVehicle();
            // String.valueOf keeps the message readable when the player has no vehicle.
            assertTrue(mount instanceof PegasusEntity, String.valueOf(mount));
            Vec3 start = mount.position();
            Host.tick(20);
            // Over 20 ticks the mount must move more than 5 blocks while the player stays within 4
            // of it, so it flies with its rider on it.
            assertTrue(mount.position().distanceTo(start) > 5, "the pegasus flies: " + mount.position());
            assertTrue(p().position().distanceTo(mount.position()) < 4, p().position() + " on " + mount.position());
        } finally {
            // Dismount, survival and the start spot are restored for the tests that follow.
            p().stopRiding();
            p().setGameMode(GameType.SURVIVAL);
            Host.standAt(-13000, -9000, 1);
        }
    }

    @Test
    void theCitiesBuildWhatTheirPlansPutThere() {
        // Kolkata's banyan court: the props standing 4.6 to 9 from the trunk (23, -24) are not
        // taken over by the court's plants.
        ServerLevel kolkata = Host.server().getLevel(Kolkata.KEY);
        // Each row is x, z and the second argument given to KolkataCodes.prop; every prop is read
        // at y 64.
        int[][] props = {{18, -18, 1}, {17, -28, 1}, {29, -29, 3}};
        for (int[] c : props) {
            // The expected block comes from KolkataPalette for the prop's code, so the test
            // follows the palette rather than naming blocks itself.
            assertEquals(KolkataPalette.state(KolkataCodes.prop(24, c[2])),
                    kolkata.getBlockState(new BlockPos(c[0], 64, c[1])), c[0] + ", " + c[1]);
        }
        // Titan's domes keep the blossom tree planted at their centre, crown and all.
        ServerLevel titan = Host.server().getLevel(TitanCity.DIMENSION);
        // The dome's centre lies 196 blocks from the origin at -128 degrees; cos gives about
        // -120.67 and sin about -154.45, and floor rounds toward negative to -121 and -155.
        int dx = (int) Math.floor(Math.cos(Math.toRadians(-128)) * 196);
        int dz = (int) Math.floor(Math.sin(Math.toRadians(-128)) * 196);
        int leaves = 0;
        // Counts cherry leaves in a 13 by 13 box around that centre from y 78 to 86; more than 20
        // shows the crown stands.
        for (int y = 78; y <= 86; y++) {
            for (int x = dx - 6; x <= dx + 6; x++) {
                for (int z = dz - 6; z <= dz + 6; z++) {
                    if (titan.getBlockState(new BlockPos(x, y, z)).is(Blocks.CHERRY_LEAVES)) leaves++;
                }
            }
        }
        assertTrue(leaves > 20, "the dome's tree crown: " + leaves);
        // Asgard: the city's floor is the street level its plaza is graded to, and the hearth in
        // the royal chambers' north wall is built, not opened into a balcony arch.
        ServerLevel asgard = Host.server().getLevel(BifrostAbility.ASGARD);
        // Both the plaza's z line and the city's floor height are read from AsgardLayout, so the
        // test follows the layout's values.
        int plazaZ = AsgardLayout.get().plazaZ;
        BlockPos floor = new BlockPos(-30, AsgardLayout.cityFloor(), plazaZ);
        // The floor block must be solid with air right above it, so the plaza is graded to
        // cityFloor, neither buried nor sunk.
        assertFalse(asgard.getBlockState(floor).isAir(), "the plaza at " + floor);
        assertTrue(asgard.getBlockState(floor.above()).isAir(), "over the plaza at " + floor);
        // The campfire and the stone bricks one block up and one block north of it must both be
        // there; an opening in the wall would leave air in their place.
        assertTrue(asgard.getBlockState(new BlockPos(52, 115, -171)).is(Blocks.CAMPFIRE), "the hearth's fire");
        assertEquals(Blocks.STONE_BRICKS, asgard.getBlockState(new BlockPos(52, 116, -172)).getBlock(), "the firebox");
        // Wakanda: the Jabari village's fire pit stands 22 blocks before its hall.
        ServerLevel wakanda = Host.server().getLevel(Wakanda.KEY);
        // Takes the first Jabari stronghold among the sites WakandaRegions lays out for this
        // world's seed; orElseThrow fails the test if the map holds none.
        Site jabari = WakandaRegions.sites(WakandaMap.get(wakanda.getSeed())).stream()
                .filter(s -> s.kind() == Site.Kind.JABARI_STRONGHOLD).findFirst().orElseThrow();
        // Steps 22 blocks from the site along its direction, scaling Blk's per-direction x and z
        // offsets; the y given here is replaced by atY in the scan.
        BlockPos pit = new BlockPos(jabari.x() + Blk.dx(jabari.dir()) * 22, 0,
                jabari.z() + Blk.dz(jabari.dir()) * 22);
        boolean fire = false;
        // Scans up from y 60 to 259 and stops at the first campfire, since the ground height at
        // the pit is not fixed by the test.
        for (int y = 60; y < 260 && !fire; y++) fire = wakanda.getBlockState(pit.atY(y)).is(Blocks.CAMPFIRE);
        assertTrue(fire, "the campfire at " + pit);
    }

    @Test
    void aDroppedInfinityStoneLiesAsItsOwnHeavyItem() {
        Host.standAt(-14000, -9000, 2);
        p().drop(new ItemStack(ModItems.SOUL_STONE.get()), true);
        try {
            // Items within 8 blocks of the player's block are searched.
            AABB near = new AABB(p().blockPosition()).inflate(8);
            List<ItemEntity> lying = p().serverLevel().getEntitiesOfClass(ItemEntity.class, near,
                    e -> e.getItem().is(ModItems.SOUL_STONE.get()));
            // Exactly one soul stone must lie there, and it must be a HeavyItemEntity rather than
            // a plain ItemEntity.
            assertEquals(1, lying.size());
            assertTrue(lying.get(0) instanceof HeavyItemEntity, String.valueOf(lying.get(0)));
        } finally {
            // Discards every soul stone item near the player even if an assertion failed, so later
            // tests do not count this one.
            p().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(p().blockPosition()).inflate(8),
                    e -> e.getItem().is(ModItems.SOUL_STONE.get())).forEach(Entity::discard);
        }
    }
}

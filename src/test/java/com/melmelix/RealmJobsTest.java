/*
 * Runs end-to-end checks on a live test server reached through Host, covering the Bifrost, the
 * Asgard realms, Wakanda's transit, generation, citizens and depths, the Bureau, Westview,
 * Earth-10005 and Earth-828. Most tests move the player to their own spot with Host.standAt, act
 * through commands, payloads or direct calls, and then assert on captured chat keys, the player's
 * dimension or block states. Because the player and world carry over from test to test, many tests
 * restore game mode, held item, dimension, spawned entities or stored data in a finally block. The
 * site-generation tests plan over a synthetic Ground and draw into a map, with no level involved.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.loom.AtomizeMotes;
import com.melmelix.bureau.loom.LoomAtomize;
import com.melmelix.bureau.loom.LoomShape;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.latveria.Earth828;
import com.melmelix.network.DialogueChoicePayload;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.power.PowerBlast;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModBlocks;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.space.SpaceSystem;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.westview.MindGate;
import com.melmelix.westview.RockFormationEntity;
import com.melmelix.world.RealmGenerations;
import com.melmelix.world.asgard.BifrostDestinations;
import com.melmelix.world.asgard.wizard.ElfWizardEntity;
import com.melmelix.world.realm.MoragRealm;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.wakanda.Region;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.WakandaShield;
import com.melmelix.world.wakanda.depths.DepthsGen;
import com.melmelix.world.wakanda.depths.DepthsRegistry;
import com.melmelix.world.wakanda.depths.DepthsSite;
import com.melmelix.world.wakanda.depths.vision.VisionBody;
import com.melmelix.world.wakanda.depths.vision.VisionBodyEntity;
import com.melmelix.world.wakanda.people.CitizenEntity;
import com.melmelix.world.wakanda.people.CitizenKind;
import com.melmelix.world.wakanda.people.CitizenSpawns;
import com.melmelix.world.wakanda.region.gen.Blk;
import com.melmelix.world.wakanda.region.gen.Ground;
import com.melmelix.world.wakanda.region.gen.Plan;
import com.melmelix.world.wakanda.region.gen.RegionGen;
import com.melmelix.world.wakanda.region.gen.Site;
import com.melmelix.world.wakanda.region.gen.Spawn;
import com.melmelix.world.wakanda.transit.MaglevCarEntity;
import com.melmelix.world.wakanda.transit.Route;
import com.melmelix.world.wakanda.transit.TransitNet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The other worlds: Asgard, Wakanda, the Bureau, Westview, Earth-10005 and Earth-828 (jobs 37-39, 57, 58, 61, 71). */
class RealmJobsTest {

    /**
     * Shorthand for Host's player; tests call it afresh each time rather than keeping the
     * reference.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    @Test
    void job37_theBifrostKeyCallsHeimdallsBeamToAsgard() {
        // Each test stands at its own x along z -7000 (-7000 here, -7200, -7400 and so on
        // elsewhere), which keeps their nearby-entity searches apart.
        BlockPos at = Host.standAt(-7000, -7000, 2);
        p().setGameMode(GameType.CREATIVE);
        // Mjolnir mastery 10 and Mjolnir in the main hand are set up before the ability is sent,
        // and both the item and game mode are reset in the finally block.
        Host.run("melmelix mastery mjolnir set 10");
        p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MJOLNIR.get()));
        try {
            // The ability is sent by its enum ordinal, as a client payload would be, and
            // Host.capture returns the chat text produced meanwhile so the Heimdall message key
            // can be looked for.
            String out = Host.capture(() -> PacketDistributor.sendToServer(
                    new UseAbilityPayload(GemAbility.ASGARD_BIFROST.ordinal())));
            // Beams within 8 blocks of the stand spot are collected and discarded before the
            // asserts, so a failing assert still leaves none behind; exactly one must have
            // appeared.
            List<BifrostBeamEntity> beams = p().serverLevel().getEntitiesOfClass(BifrostBeamEntity.class,
                    new AABB(at).inflate(8));
            beams.forEach(BifrostBeamEntity::discard);
            assertTrue(out.contains("message.melmelix.bifrost.heimdall"), out);
            assertEquals(1, beams.size());
        } finally {
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job37_theElfWizardsWaresIncludeAWardBook() {
        BlockPos at = Host.standAt(-8800, -7000, 2);
        p().setGameMode(GameType.SURVIVAL);
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The wizard stands two blocks east of the player, at yaw 90.
        ElfWizardEntity wizard = ElfWizardEntity.create(p().serverLevel(), Vec3.atBottomCenterOf(at.east(2)), 90f);
        p().serverLevel().addFreshEntity(wizard);
        try {
            Host.interact(wizard);
            // Choosing the dialogue's first option (index 0) should open a merchant screen; the
            // one tick lets the server act on the payload.
            PacketDistributor.sendToServer(new DialogueChoicePayload(wizard.getId(), 0));
            Host.tick(1);
            // String.valueOf prints whichever menu is open if the cast check fails.
            assertTrue(p().containerMenu instanceof MerchantMenu, String.valueOf(p().containerMenu));
            assertTrue(((MerchantMenu) p().containerMenu).getOffers().stream()
                    .anyMatch(o -> o.getResult().is(Items.ENCHANTED_BOOK)), "a ward book among the wares");
        } finally {
            p().closeContainer();
            wizard.discard();
        }
    }

    @Test
    void job37_aMobCarriedFromOneRealmIntoAnotherIsLetIn() {
        ServerLevel svartalfheim = Host.server().getLevel(Realm.key("svartalfheim"));
        ServerLevel morag = Host.server().getLevel(Realm.key("morag"));
        // Svartalfheim moves on a generation, so its counter no longer matches Morag's.
        do RealmGenerations.bump(svartalfheim, "svartalfheim");
        while (RealmGenerations.current(svartalfheim, "svartalfheim") == RealmGenerations.current(morag, "morag"));
        // The zombie starts at 0.5, 120, 0.5 and keeps those coordinates on the way into Morag.
        Zombie zombie = EntityType.ZOMBIE.create(svartalfheim);
        zombie.moveTo(0.5, 120, 0.5, 0f, 0f);
        svartalfheim.addFreshEntity(zombie);
        Entity moved = zombie.changeDimension(new DimensionTransition(morag, new Vec3(0.5, 120, 0.5), Vec3.ZERO,
                0f, 0f, DimensionTransition.DO_NOTHING));
        try {
            // The returned entity must be the one Morag's level holds under its UUID, meaning the
            // crossing between realms of differing generations was not refused.
            assertSame(moved, morag.getEntity(moved.getUUID()), "the zombie in Morag");
        } finally {
            moved.discard();
        }
    }

    @Test
    void job37_moragsTempleStandsOnRockNotOverAPit() {
        ServerLevel morag = Host.server().getLevel(Realm.key("morag"));
        // Five blocks below MoragRealm.G at x 0, z 40 must not be air.
        BlockPos under = new BlockPos(0, MoragRealm.G - 5, 40);
        assertFalse(morag.getBlockState(under).isAir(), "under the temple's floor at " + under);
    }

    @Test
    void job38_wakandaTakesAnOperatorToTheNation() {
        Host.standAt(-7200, -7000, 1);
        // The first command must report the trip; info must then show the nation's overworld
        // origin from WakandaPlace and a "| site " part, which appears when the player is within
        // the nation.
        String out = Host.run("wakanda");
        assertTrue(out.contains("command.melmelix.wakanda.went"), out);
        String info = Host.run("wakanda info");
        assertTrue(info.contains("Wakanda: overworld " + WakandaPlace.ox() + ", " + WakandaPlace.oz()), info);
        assertTrue(info.contains("| site "), "the player stands in the nation: " + info);
    }

    @Test
    void job38_wakandasJungleGrowsTheHostsTrees() {
        // Five ticks after the goto, a box 65 wide, 49 tall and 65 deep around the player (about
        // 207,000 positions) is scanned for at least one jungle log.
        Host.run("wakanda goto -2000 1500");
        Host.tick(5);
        BlockPos at = p().blockPosition();
        int logs = 0;
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-32, -16, -32), at.offset(32, 32, 32)))
            if (p().serverLevel().getBlockState(pos).is(Blocks.JUNGLE_LOG)) logs++;
        assertTrue(logs > 0, "jungle logs around " + at);
    }

    @Test
    void job38_aMaglevCarsRiderWhosePassHasRunOutRidesIntoTheShieldToTheNextStop() {
        Host.standAt(-7200, -7000, 1);
        p().setGameMode(GameType.SURVIVAL);
        p().setHealth(p().getMaxHealth());
        Host.run("wakanda");
        assertTrue(WakandaShield.up(Host.server()), "the shield is up: story mode on, the place ready");
        ServerLevel level = p().serverLevel();
        // The search for a departure starts 601 ticks from now, so boarding happens only after the
        // pass has lapsed.
        long passOver = level.getGameTime() + 601;
        // peek stays null until the network exists; up to 400 ticks are allowed, and if it never
        // appears the next line fails with a NullPointerException.
        for (int i = 0; i < 400 && TransitNet.peek(level.getSeed()) == null; i++) Host.tick(1);
        // Stop coordinates are read from the network after moved is applied with this level's
        // WakandaPlace offsets.
        TransitNet n = TransitNet.peek(level.getSeed()).moved(WakandaPlace.dx(level), WakandaPlace.dz(level));
        Route w = n.route("W");
        int west = w.stopIndex("station_west");
        TransitNet.TStop stop = n.stop("station_west");
        // Once the pass from `wakanda` has run out, the last tick a W train stands there with its doors wide open.
        long at = passOver - 1;
        // Route.state is computed from the tick and train index alone, so future ticks can be
        // checked without running them; the scan has no upper bound and ends at the first match.
        for (boolean open = false; !open; ) {
            at++;
            for (int tr = 0; tr < w.trains; tr++)
                open |= w.state(at, tr).stop == west && w.state(at, tr).doors >= 1 && w.state(at + 1, tr).doors < 1;
        }
        p().teleportTo(level, stop.x(), stop.deckY() + 1, stop.z(), 0f, 0f);
        // Ticks exactly up to `at`; the long difference is cast to int.
        Host.tick((int) (at - level.getGameTime()));
        // A zero-size box at the stop is widened by 40 on every side; only open-doored W cars
        // qualify, and orElseThrow fails the test if none is there.
        MaglevCarEntity car = level.getEntitiesOfClass(MaglevCarEntity.class,
                new AABB(stop.x(), stop.deckY(), stop.z(), stop.x(), stop.deckY(), stop.z()).inflate(40),
                c -> c.line().equals("W") && c.doorsOpen()).stream().findFirst().orElseThrow();
        try {
            assertTrue(Host.capture(() -> Host.interact(car)).contains("message.melmelix.maglev.boarded"));
            // While the car is between stops (stop < 0) or still at station_west, for at most 600
            // ticks, the player must stay its passenger each tick; the loop ends on arrival at
            // another stop.
            for (int i = 0; i < 600 && (car.state.stop < 0 || car.state.stop == west); i++) {
                Host.tick(1);
                assertSame(car, p().getVehicle(), "seated after " + i + " ticks at " + p().position());
            }
            // The next stop reached must be W0, with the player inside the shield measured from
            // the nation's origin and at full health.
            assertEquals("W0", w.stopIds[car.state.stop]);
            assertTrue(WakandaShield.inside(p().getX() - WakandaPlace.ox(), p().getZ() - WakandaPlace.oz()));
            assertEquals(p().getMaxHealth(), p().getHealth());
        } finally {
            // Dismounts and stands the player far off, whether or not the asserts passed.
            p().stopRiding();
            Host.standAt(-5000, -5000, 1);
        }
    }

    @Test
    void job38_wakandaLeaveTypedWhileSeatedInAMaglevCarPutsThePlayerHomeRidingNothing() {
        Host.standAt(-7200, -7000, 1);
        p().setGameMode(GameType.SURVIVAL);
        Host.run("wakanda");
        ServerLevel level = p().serverLevel();
        for (int i = 0; i < 400 && TransitNet.peek(level.getSeed()) == null; i++) Host.tick(1);
        TransitNet n = TransitNet.peek(level.getSeed()).moved(WakandaPlace.dx(level), WakandaPlace.dz(level));
        Route w = n.route("W");
        int west = w.stopIndex("station_west");
        TransitNet.TStop stop = n.stop("station_west");
        // A tick a while off when a W train stands at station_west with its doors open.
        long at = level.getGameTime() + 40;
        // Unlike the previous test, any tick with an open W train at station_west qualifies here,
        // since the player leaves before the car moves.
        for (boolean open = false; !open; ) {
            at++;
            for (int tr = 0; tr < w.trains; tr++) open |= w.state(at, tr).stop == west && w.state(at, tr).doors >= 1;
        }
        p().teleportTo(level, stop.x(), stop.deckY() + 1, stop.z(), 0f, 0f);
        Host.tick((int) (at - level.getGameTime()));
        MaglevCarEntity car = level.getEntitiesOfClass(MaglevCarEntity.class,
                new AABB(stop.x(), stop.deckY(), stop.z(), stop.x(), stop.deckY(), stop.z()).inflate(40),
                c -> c.line().equals("W") && c.doorsOpen()).stream().findFirst().orElseThrow();
        try {
            assertTrue(Host.capture(() -> Host.interact(car)).contains("message.melmelix.maglev.boarded"));
            // leave is typed while seated; one tick later the player must be riding nothing and
            // stand at the centre of the overworld shared spawn, to within 1e-6 on x and z.
            Host.run("wakanda leave");
            Host.tick(1);
            BlockPos home = Host.overworld().getSharedSpawnPos();
            assertFalse(p().isPassenger(), "riding " + p().getVehicle());
            assertEquals(home.getX() + 0.5, p().getX(), 1e-6, "home at " + home + ", the player at " + p().position());
            assertEquals(home.getZ() + 0.5, p().getZ(), 1e-6, "home at " + home + ", the player at " + p().position());
        } finally {
            p().stopRiding();
            Host.standAt(-5000, -5000, 1);
        }
    }

    /** Ground of height h(x, z), dry. */
    private static Ground ground(java.util.function.IntBinaryOperator h) {
        // Every query takes its height from h, reports NO_WATER, gives -64 as the lowest y and
        // answers no region.
        return new Ground() {
            public int height(int x, int z) { return h.applyAsInt(x, z); }
            public int water(int x, int z) { return Ground.NO_WATER; }
            public int minY() { return -64; }
            public Region region(int x, int z) { return null; }
        };
    }

    /** The site's plan drawn chunk by chunk, as the generator does; what it leaves unset is the ground's. */
    private static Map<BlockPos, Blk> drawn(Plan plan) {
        Map<BlockPos, Blk> out = new HashMap<>();
        // Block bounds shift right by 4 to give chunk indexes, inclusive at both ends; x from 950
        // to 1050 gives chunks 59 through 65, seven columns.
        for (int cx = plan.bounds().x0() >> 4; cx <= plan.bounds().x1() >> 4; cx++)
            for (int cz = plan.bounds().z0() >> 4; cz <= plan.bounds().z1() >> 4; cz++)
                RegionGen.generateChunk((x, y, z, b) -> out.put(new BlockPos(x, y, z), b), List.of(plan), cx, cz);
        return out;
    }

    @Test
    void job38_theNationsSitesPutTheirVillagersInTheOpen() {
        // All ground stands at height 70, so anything undrawn at or below 70 counts as solid.
        Ground flat = ground((x, z) -> 70);
        for (Site.Kind kind : new Site.Kind[] {Site.Kind.QUARRY_TOWN, Site.Kind.WAYSTATION, Site.Kind.WATCH_TREE, Site.Kind.GREAT_MOUND_MINE})
            for (int dir = 0; dir < 4; dir++) {
                // Each kind is planned at 1000, 1000 facing all four directions with a seed that
                // varies by direction; the great mound mine gets 430 where the others get 90.
                Plan plan = RegionGen.plan(new Site(kind, "t", 1000, 1000, kind == Site.Kind.GREAT_MOUND_MINE ? 430 : 90, dir, 12345L + dir), flat);
                Map<BlockPos, Blk> blocks = drawn(plan);
                for (Spawn s : plan.spawns) {
                    // Only spawns whose kind begins with "villager" are checked.
                    if (!s.kind().startsWith("villager")) continue;
                    BlockPos feet = BlockPos.containing(s.x(), s.y(), s.z());
                    // Both the foot block and the block above must be open.
                    for (BlockPos at : List.of(feet, feet.above())) {
                        Blk b = blocks.get(at);
                        // An undrawn position counts as open only above y 70; a drawn one must be
                        // air or a block whose base name ends in "_carpet".
                        assertTrue(b == null ? at.getY() > 70 : b.isAir() || b.base.endsWith("_carpet"),
                                kind + " facing " + dir + ": " + s.kind() + " stands in " + (b == null ? "the ground" : b) + " at " + at);
                    }
                }
            }
    }

    @Test
    void job38_professionEntriesPlacedOffTheNationsMapSometimesBringAChild() {
        ServerLevel nether = Host.server().getLevel(Level.NETHER);
        // Sixty farmer entries, each on its own stone pad, in a level that holds no Wakanda map.
        for (int i = 0; i < 60; i++) {
            // Pads sit 16 apart along x from -9000, so the sixtieth is at -8056, inside the search
            // box of x -9010 to -8030.
            BlockPos at = new BlockPos(-9000 + i * 16, 120, -9000);
            // Each pad spans 5 by 5 with stone at y 119 and air at y 120 and 121, where the entry
            // is placed.
            for (BlockPos b : BlockPos.betweenClosed(at.offset(-2, -1, -2), at.offset(2, 1, 2)))
                nether.setBlock(b, b.getY() < at.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            CitizenSpawns.place(nether, "villager:farmer", at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f);
        }
        List<CitizenEntity> placed = nether.getEntitiesOfClass(CitizenEntity.class, new AABB(-9010, 110, -9010, -8030, 130, -8990));
        // The outcome is random; the test passes when at least one of the placed citizens is a
        // child.
        long children = placed.stream().filter(c -> c.kind() == CitizenKind.CHILD).count();
        placed.forEach(CitizenEntity::discard);
        assertTrue(children > 0, "no child among " + placed.size() + " placed");
    }

    @Test
    void job38_theHerbSanctuarysSkyHoleLeavesTheHeartHerbOnItsDais() {
        // The dome is dug into a hill whose top lies less than 14 above its crown, so the sky-hole is cut.
        Ground hill = ground((x, z) -> 64 + (int) Math.max(0, 30 - Math.hypot(x - 1000, z - 1000)));
        Plan plan = RegionGen.plan(new Site(Site.Kind.HERB_SANCTUARY, "t", 1000, 1000, 70, 0, 777L), hill);
        // With the 68 measured 26 blocks north, the floor is 69, so the andesite dais is expected
        // at 70, the heart herb at 71 and air at 72.
        int floor = hill.height(1000, 1000 - 26) + 1;
        Map<BlockPos, Blk> blocks = drawn(plan);
        assertEquals(Blk.of("polished_andesite"), blocks.get(new BlockPos(1000, floor + 1, 1000)));
        assertEquals(Blk.of("melmelix:heart_herb"), blocks.get(new BlockPos(1000, floor + 2, 1000)));
        assertEquals(Blk.of("air"), blocks.get(new BlockPos(1000, floor + 3, 1000)), "the sky-hole above it");
    }

    @Test
    void job39_wakandaResetAskedThenConfirmedClosesTheDepthsUntilCancelled() {
        Host.run("melmelix wakanda reset");
        // Asking first and then confirming must report no players taken out; cancelling runs in
        // finally and is asserted there too, so the depths reopen for later tests.
        String out = Host.run("melmelix wakanda reset confirm");
        try {
            assertTrue(out.contains("Wakanda reset confirmed: 0 player(s) taken out"), out);
        } finally {
            assertTrue(Host.run("melmelix wakanda reset cancel").contains("Wakanda reset cancelled"));
        }
    }

    @Test
    void job39_theHeartsConduitIsBuiltInTheChunkOfItsSouthernBends() {
        ServerLevel wakanda = Host.server().getLevel(Wakanda.KEY);
        // At u -70 the conduit across the heart floor bends out to v 210, in the chunk of v 208..223.
        BlockPos at = new BlockPos(900 - 70, -99, 1216 + 210);
        // Generation is requested for that column before its block is read.
        DepthsGen.ensure(wakanda, at.getX(), at.getZ(), 0);
        assertTrue(wakanda.getBlockState(at).is(DepthsRegistry.CONDUIT.get()), wakanda.getBlockState(at).toString());
    }

    @Test
    void job39_theVisionsBodyMarksTheTickItsStageChanged() {
        ServerLevel wakanda = Host.server().getLevel(Wakanda.KEY);
        double[] at = DepthsSite.visionBody();
        // The body's x and z are floored and shifted to a chunk index, and that chunk is loaded
        // before the body is staged.
        wakanda.getChunk((int) Math.floor(at[0]) >> 4, (int) Math.floor(at[2]) >> 4);
        try {
            VisionBody.stage(wakanda, 2);
            VisionBodyEntity body = VisionBody.ensure(wakanda);
            assertEquals(2, body.stage());
            // The stamp keeps only the low 30 bits of game time; a time of 2^30 + 5 is stamped as
            // 5.
            assertEquals((int) (wakanda.getGameTime() & 0x3FFF_FFFFL), body.since(), "the change is stamped for the renderer");
        } finally {
            // Resets the vision body even when an assert fails.
            VisionBody.reset(wakanda);
        }
    }

    @Test
    void job57_bureauVisitAndLeave() {
        Host.standAt(-7400, -7000, 1);
        String out = Host.run("melmelix bureau visit");
        try {
            assertTrue(out.contains("message.melmelix.bureau.visit [Dev]"), out);
            assertTrue(Bureau.isLevel(p().level()));
        } finally {
            // Leaving runs in finally; the assert after it checks that the player really left the
            // Bureau.
            Host.run("melmelix bureau leave");
        }
        assertFalse(Bureau.isLevel(p().level()));
    }

    @Test
    void job58_theMindGateLetsACreativeOperatorIntoWestview() {
        BlockPos at = Host.standAt(-7600, -7000, 1);
        p().setGameMode(GameType.CREATIVE);
        try {
            // Waits 61 ticks before reaching the gate, the same wait the other mind gate tests
            // use.
            Host.tick(61);
            p().serverLevel().setBlock(at, ModBlocks.MIND_GATE_PORTAL.get().defaultBlockState(), 3);
            // A zero move still runs the entity's inside-block checks, which gives the portal
            // block placed at the player's feet its chance to act.
            p().move(MoverType.SELF, Vec3.ZERO);
            assertTrue(MindGate.isWestview(p().level().dimension()));
        } finally {
            p().setGameMode(GameType.SURVIVAL);
            Host.standAt(-7600, -7000, 1);
        }
    }

    @Test
    void job58_westviewsRockFormationBurstsBesideAZombieAndHurtsIt() {
        BlockPos at = Host.standAt(-7700, -7000, 12).east(8);
        ServerLevel level = p().serverLevel();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // With AI off, the zombie stays where the rock is aimed.
        zombie.setNoAi(true);
        zombie.moveTo(Vec3.atBottomCenterOf(at));
        level.addFreshEntity(zombie);
        RockFormationEntity rock = new RockFormationEntity(ModEntities.ROCK_FORMATION.get(), level);
        // The rock starts 4 blocks east of and 1 above the zombie, with a lump drawn from the
        // level's random.
        rock.setup(zombie.position().add(4, 1, 0), RockFormationEntity.lump(level.random, false));
        level.addFreshEntity(rock);
        try {
            rock.launch(zombie.position());
            Host.tick(20);
            assertTrue(rock.isRemoved(), "the rock burst");
            assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "health " + zombie.getHealth());
            // The rock's blast breaks no blocks.
            assertTrue(level.getBlockState(at.below()).is(Blocks.STONE));
        } finally {
            zombie.discard();
            rock.discard();
        }
    }

    @Test
    void job58_theMindGateLetsASurvivalPlayerOdinSentIntoWestview() {
        BlockPos at = Host.standAt(-8300, -7000, 1);
        // The player's quest value is saved, set to SENT for the test and restored in finally.
        int was = p().getData(ModAttachments.MIND_QUEST.get());
        p().setData(ModAttachments.MIND_QUEST.get(), MindGate.SENT);
        try {
            Host.tick(61);
            // entityInside is called directly for the portal at the stand spot instead of moving
            // the player into it.
            ModBlocks.MIND_GATE_PORTAL.get().defaultBlockState().entityInside(p().level(), at, p());
            assertTrue(MindGate.isWestview(p().level().dimension()));
            // Passing through moves the quest value on from SENT to ENTERED.
            assertEquals(MindGate.ENTERED, p().getData(ModAttachments.MIND_QUEST.get()));
        } finally {
            p().setData(ModAttachments.MIND_QUEST.get(), was);
            Host.standAt(-8300, -7000, 1);
        }
    }

    @Test
    void job57_thePowerStonesCraterBreaksStoneButNotInTheSealedBureau() {
        BlockPos at = Host.standAt(-7900, -7000, 4).east(2);
        // A power-4 blast two blocks east of the player must break the stone below it in the
        // overworld.
        PowerBlast.terrain(p().serverLevel(), p(), Vec3.atBottomCenterOf(at), 4.0f, false);
        assertTrue(p().serverLevel().getBlockState(at.below()).isAir(), "the stone under the blast is broken");
        Host.run("melmelix bureau visit");
        try {
            ServerLevel bureau = p().serverLevel();
            BlockPos c = p().blockPosition();
            // Every state in an 11-block cube around the player in the Bureau (1331 blocks) is
            // recorded, then compared in the same iteration order after a second blast.
            List<BlockState> before = new ArrayList<>();
            for (BlockPos pos : BlockPos.betweenClosed(c.offset(-5, -5, -5), c.offset(5, 5, 5)))
                before.add(bureau.getBlockState(pos));
            PowerBlast.terrain(bureau, p(), p().position(), 4.0f, false);
            int i = 0;
            for (BlockPos pos : BlockPos.betweenClosed(c.offset(-5, -5, -5), c.offset(5, 5, 5)))
                assertEquals(before.get(i++), bureau.getBlockState(pos), pos.toString());
        } finally {
            Host.run("melmelix bureau leave");
        }
    }

    @Test
    void job61_theDoomsdayBossNameCrossesToEarth10005AndBack() {
        Host.standAt(-7800, -7000, 1);
        // The same command runs twice: the first call enters Earth-10005, the second brings the
        // player out.
        Host.run("melmelix boss doomsday Dev");
        try {
            assertTrue(Earth10005.isLevel(p().level()));
        } finally {
            Host.run("melmelix boss doomsday Dev");
        }
        assertFalse(Earth10005.isLevel(p().level()));
    }

    @Test
    void job71_world828TakesThePlayerToDoomstadtAndOverworldBringsThemBack() {
        BlockPos from = Host.standAt(-8000, -7000, 1);
        Host.run("melmelix world 828");
        assertTrue(Earth828.isLevel(p().level()));
        Host.run("melmelix world overworld");
        assertEquals(Level.OVERWORLD, p().level().dimension());
        // Coming back must return the player to the exact block they left from.
        assertEquals(from, p().blockPosition());
    }

    // ---- the rules

    @Test
    void theBifrostGoesToHostDimensionsAndNamedRealmsButNeverToASun() {
        assertTrue(BifrostDestinations.allowed(Level.NETHER));
        assertTrue(BifrostDestinations.allowed(ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id("asgard"))));
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            if (b.isSun()) assertFalse(BifrostDestinations.allowed(b.dimension()), b.name());
        }
        // A null key is refused as well.
        assertFalse(BifrostDestinations.allowed(null));
    }

    @Test
    void wakandaConfirmWithoutAskingIsRefused() {
        // Confirming without a prior ask must be refused; job39's test cancels its reset in
        // finally, so no pending request should remain from it.
        String out = Host.run("melmelix wakanda reset confirm");
        assertTrue(out.contains("Ask first: /melmelix wakanda reset"), out);
    }

    @Test
    void theMindGateIsClosedToASurvivalPlayer() {
        BlockPos at = Host.standAt(-8200, -7000, 1);
        Host.tick(61);
        // A survival player with no quest value set must get the closed message and stay outside
        // Westview.
        String out = Host.capture(() -> ModBlocks.MIND_GATE_PORTAL.get().defaultBlockState().entityInside(p().level(), at, p()));
        assertTrue(out.contains("message.melmelix.mind_gate.closed"), out);
        assertFalse(MindGate.isWestview(p().level().dimension()));
    }

    @Test
    void bureauLeaveOutsideTheBureauIsRefused() {
        String out = Host.run("melmelix bureau leave");
        // Leaving while not in the Bureau is refused with its own message key.
        assertTrue(out.contains("message.melmelix.bureau.not_there [Dev]"), out);
    }

    @Test
    void world828IsOpenToEveryPlayerNotOnlyOperators() {
        Host.standAt(-8400, -7000, 1);
        // runAsNonOp must still carry the player to Earth-828, and back to the overworld
        // afterwards.
        Host.runAsNonOp("melmelix world 828");
        try {
            assertTrue(Earth828.isLevel(p().level()));
        } finally {
            Host.runAsNonOp("melmelix world overworld");
        }
        assertEquals(Level.OVERWORLD, p().level().dimension());
    }

    @Test
    void job57_aPlayerTheLoomGripsWhoLeavesTheBureauIsNotKilledOnTheNextVisit() {
        Host.standAt(-8600, -7000, 1);
        Host.run("melmelix bureau visit");
        try {
            // Standing at x 0.5, y 41 at LoomShape.PLAT_Z inside the Bureau is where the Loom
            // grips the player after one tick.
            p().teleportTo(p().serverLevel(), 0.5, 41, LoomShape.PLAT_Z + 0.5, 0f, 0f);
            Host.tick(1);
            assertTrue(LoomAtomize.gripped(p()));
            Host.run("melmelix bureau leave");
            // Waits AtomizeMotes.FLY plus 5 ticks outside, then visits again; two ticks in, the
            // player must still be alive and inside the Bureau.
            Host.tick(AtomizeMotes.FLY + 5);
            Host.run("melmelix bureau visit");
            Host.tick(2);
            assertTrue(Bureau.isLevel(p().level()));
            assertTrue(p().isAlive(), "killed by a grip from the last visit");
        } finally {
            Host.run("melmelix bureau leave");
        }
    }
}

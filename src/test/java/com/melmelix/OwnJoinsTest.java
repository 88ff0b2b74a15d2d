/*
 * Tests how the mod's parts join up in play, each run against the shared host player and server.
 * Most follow one pattern: set up a spot or a quest state, then drive it with commands, block
 * uses, entity interactions, sent payloads or ticks. The test then asserts on world state or on
 * message keys in captured output. A finally block restores the player's place, mode, data or
 * quest marks so later tests start from the usual state. Three tests instead sweep data: loot
 * tables and their JSON files, and every block in the mod's namespace, for tool needs and block
 * loot tables.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.client.ClientEvents;
import com.melmelix.ironman.lab.generator.ArcBlueprintBlockEntity;
import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.ironman.lab.generator.ArcPattern;
import com.melmelix.mischief.wreck.ChitauriWreckPiece;
import com.melmelix.mischief.wreck.PalladiumOre;
import com.melmelix.network.DialogueSkipPayload;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.chronopolis.ChronopolisGen;
import com.melmelix.quantum.realm.construct.ConstructGen;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;
import com.melmelix.quantum.realm.peoples.Tribe;
import com.melmelix.quantum.realm.survival.SurvivalRegistry;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModItems;
import com.melmelix.rider.quest.RiderQuest;
import com.melmelix.ronan.RonanEntity;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.civ.CivWorld;
import com.melmelix.space.planet.content.PlanetContent;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.story.ChapterProgress;
import com.melmelix.ultron.chain.MinesLink;
import com.melmelix.ultron.chain.UltronChain;
import com.melmelix.westview.MindGate;
import com.melmelix.world.asgard.AsgardianEntity;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.depths.DepthsCast;
import com.melmelix.world.wakanda.depths.DepthsRegistry;
import com.melmelix.world.wakanda.depths.DepthsSite;
import com.melmelix.world.wakanda.people.CitizenEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Joins and slips of the mod's own code found by use (issues 27 and 32). */
class OwnJoinsTest {

    private static ServerPlayer p() {
        return Host.player();
    }

    @Test
    void aPlayerWhoLeavesDuringTheHammerVisionIsRecoveredWhenTheyLogInAgain() {
        // The name-based UUID rebuilds the same profile for Alex on every run. Alex is made
        // directly and joined through the player list.
        PlayerList list = Host.server().getPlayerList();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)), "Alex");
        ServerPlayer alex = new ServerPlayer(Host.server(), Host.overworld(), profile);
        // Alex is placed at a far-off spot before joining.
        alex.teleportTo(Host.overworld(), -9600.5, 100, -9000.5, 0f, 0f);
        list.placeNewPlayer(alex);
        try {
            Host.run("melmelix quest pointbreak vision Alex");
            // 140 ticks give the vision time to start and set its flag before the check.
            Host.tick(140);
            assertTrue(alex.getPersistentData().getBoolean("melmelix_pb_vision"), "the vision flags its watcher");
            // Removing Alex and placing him again plays out a logout and a login on the same
            // player object. After the login, the flag and the invisibility must be gone.
            list.remove(alex);
            list.placeNewPlayer(alex);
            assertFalse(alex.getPersistentData().getBoolean("melmelix_pb_vision"));
            assertFalse(alex.hasEffect(MobEffects.INVISIBILITY), "the login lifts the vision's invisibility");
        } finally {
            // Removing Alex in the finally keeps a second player from staying in the list, which
            // would affect the single-player checks elsewhere.
            list.remove(alex);
        }
    }

    @Test
    void theDialogueSkipFastForwardsRonansSplitScene() {
        // Waits up to 1200 ticks (120 steps of 10) for any boss fight still running from an
        // earlier test to end, before this test starts its own.
        for (int i = 0; i < 120 && !BossFights.ids().isEmpty(); i++) Host.tick(10);
        ServerLevel morag = Host.server().getLevel(Realm.key("morag"));
        // Lays stone at y 69 over x -24 to 24 and z -18 to 30, so the fight area has solid ground
        // under y 70.
        for (int x = -24; x <= 24; x++) {
            for (int z = -18; z <= 30; z++) morag.setBlock(new BlockPos(x, 69, z), Blocks.STONE.defaultBlockState(), 3);
        }
        Host.run("melmelix boss power Dev");
        try {
            RonanEntity ronan = null;
            // Each tick, for up to 400 ticks, looks for Ronan within 64 blocks of (0, 70, 6) until
            // he exists and has reached the fight stage.
            for (int i = 0; i < 400 && (ronan == null || ronan.stage() != RonanEntity.STAGE_FIGHT); i++) {
                Host.tick(1);
                List<RonanEntity> found = morag.getEntitiesOfClass(RonanEntity.class, new AABB(0, 70, 6, 0, 70, 6).inflate(64));
                ronan = found.isEmpty() ? null : found.get(0);
            }
            assertNotNull(ronan);
            // His health reaches half: the split scene starts and he says its line.
            ronan.setHealth(ronan.getMaxHealth() / 2 - 1);
            Host.tick(4);
            assertEquals(RonanEntity.STAGE_SPLIT, ronan.stage());
            int id = ronan.getId();
            // The skip names Ronan by his entity id. One tick later he must have run through the
            // split and reached the power stage.
            Host.capture(() -> PacketDistributor.sendToServer(new DialogueSkipPayload(id)));
            Host.tick(1);
            assertEquals(RonanEntity.STAGE_POWER, ronan.stage(), "the skip ran the split to its end");
        } finally {
            // Walking out of Morag calls the fight off and ends the test run.
            Host.standAt(-9800, -9000, 1);
            // Then waits up to 1000 ticks for the power boss test to report finished, so later
            // boss tests are not blocked.
            for (int i = 0; i < 100 && BossTest.testing(Host.server(), BossTest.Boss.POWER); i++) Host.tick(10);
        }
    }

    @Test
    void patternBlocksRightClickedAtTheSheetBuildTheArcGenerator() {
        BlockPos at = Host.standAt(-10000, -9000, 6);
        // The blueprint is used on the block under the standing spot. The sheet's block entity is
        // then found at that spot and asked how the pattern is fitted, giving an origin and a
        // rotation.
        Host.useOn(new ItemStack(ArcGenerators.BLUEPRINT_ITEM.get()), at.below());
        ArcPattern.Fit fit = ArcBlueprintBlockEntity.in(p().level()).stream()
                .filter(be -> be.getBlockPos().equals(at)).findFirst().orElseThrow().fit();
        // A pattern block set by hand above the layer being built is refused.
        BlockPos high = ArcPattern.at(fit.origin(), fit.rot(), ArcPattern.ENTRIES.getLast());
        p().level().setBlock(high, Blocks.BLUE_STAINED_GLASS.defaultBlockState(), 3);
        // The event is posted straight to the NeoForge bus so its cancel flag can be read. The
        // block is cleared again afterwards, so it does not count as placed.
        BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(p().level(), high,
                Blocks.BLUE_STAINED_GLASS.defaultBlockState(), BlockSnapshot.create(p().level().dimension(), p().level(), high), p());
        assertTrue(NeoForge.EVENT_BUS.post(place).isCanceled());
        p().level().setBlock(high, Blocks.AIR.defaultBlockState(), 3);
        // The player looks down at the sheet's lowest open cell and uses a stack of its block.
        p().setShiftKeyDown(true);
        try {
            // Each pass finds the first entry whose cell does not yet hold a fitting block. The
            // player is moved two blocks above that cell, looking straight down (pitch 90), and
            // uses a full stack of the entry's block. The loop stops when every cell fits or after
            // 60 uses.
            for (int uses = 0; uses < 60; uses++) {
                ArcPattern.Entry open = ArcPattern.ENTRIES.stream().filter(e -> !ArcPattern.fits(
                        p().level().getBlockState(ArcPattern.at(fit.origin(), fit.rot(), e)), e.kind())).findFirst().orElse(null);
                if (open == null) break;
                BlockPos cell = ArcPattern.at(fit.origin(), fit.rot(), open);
                p().teleportTo(p().serverLevel(), cell.getX() + 0.5, cell.getY() + 2, cell.getZ() + 0.5, 0f, 90f);
                Host.use(new ItemStack(ArcPattern.block(open.kind()), 64));
            }
        } finally {
            p().setShiftKeyDown(false);
            Host.standAt(-10000, -9020, 1);
        }
        // The cell at the MASTER offset from the fit origin must now hold the generator block,
        // which shows the structure formed.
        BlockState master = p().level().getBlockState(fit.origin().offset(ArcPattern.MASTER));
        assertTrue(master.is(ArcGenerators.GENERATOR.get()), "formed: " + master);
    }

    @Test
    void theMinesDoorRefusesAfterAConfirmedResetAndLetsInAfterCancel() {
        BlockPos door = MinesLink.block(0, 92, 1);
        p().setGameMode(GameType.CREATIVE);
        try {
            // The player stands 2.5 blocks on the -z side of the door, facing +z (yaw 0), within
            // reach of it.
            p().teleportTo(Host.overworld(), door.getX() + 0.5, 91, door.getZ() - 2.5, 0f, 0f);
            // A reset takes two commands, the request and its confirm. Once confirmed, using the
            // door must not take the player into Wakanda.
            Host.run("melmelix wakanda reset");
            Host.run("melmelix wakanda reset confirm");
            Host.useBlock(ItemStack.EMPTY, door);
            assertFalse(Wakanda.isLevel(p().level()), "closed until the restart");
            // Cancelling the pending reset must open the door again.
            Host.run("melmelix wakanda reset cancel");
            Host.useBlock(ItemStack.EMPTY, door);
            assertTrue(Wakanda.isLevel(p().level()));
        } finally {
            p().setGameMode(GameType.SURVIVAL);
            Host.standAt(-10200, -9000, 1);
            UltronChain.release(p());
        }
    }

    @Test
    void aRealmSeedIsPlantedOnRealmSoil() {
        BlockPos at = Host.standAt(-10400, -9000, 1);
        // The soil is two blocks east of the standing spot and one down, turned into realm turf.
        // The seeds are used on it, and the crop must appear in the block above.
        BlockPos soil = at.east(2).below();
        p().level().setBlock(soil, QuantumRealmBlocks.GLINT_TURF.get().defaultBlockState(), 3);
        Host.useOn(new ItemStack(SurvivalRegistry.GLOWGRAIN_SEEDS.get()), soil);
        assertTrue(p().level().getBlockState(soil.above()).is(SurvivalRegistry.GLOWGRAIN_CROP.get()));
    }

    @Test
    void theRedgulchAmbushSpawnsItsMaraudersAndHoundsAroundThePlayer() {
        // The Rider chapter stands at its second trial: stranded in the realm, the first trial won.
        ChapterProgress.setMark(p(), "qm.stranded");
        // Marks each step of the first trial as done, which leaves the second trial as the next
        // one.
        for (String step : new String[] {RiderQuest.BAR, RiderQuest.HOODED, RiderQuest.S1}) RiderQuest.mark(p(), step);
        Host.run("melmelix quantum enter");
        try {
            String out = Host.run("melmelix quantum goto redgulch");
            // The ambush message may come with the goto or later, so up to 20 more five-tick steps
            // are added to the output.
            for (int i = 0; i < 20 && !out.contains("message.melmelix.rq.trial.ambush"); i++) out += Host.tick(5);
            assertTrue(out.contains("message.melmelix.rq.trial.ambush"), out);
            Host.tick(20);
            // Counts mobs tagged for the trial within 20 blocks sideways and 64 up or down; there
            // must be five.
            List<Mob> ring = p().level().getEntitiesOfClass(Mob.class, p().getBoundingBox().inflate(20, 64, 20),
                    m -> m.getTags().contains("melmelix_outskirts_trial"));
            assertEquals(5, ring.size(), "three marauders and two hounds");
            assertFalse(RiderQuest.has(p(), RiderQuest.AMBUSH), "not won while they stand");
        } finally {
            // Leaving the realm calls the ambush off and takes its mobs away.
            ChapterProgress.clearMarks(Host.server(), p().getUUID(), "rq.");
            ChapterProgress.clearMarks(Host.server(), p().getUUID(), "qm.stranded");
            Host.run("melmelix quantum leave");
            Host.tick(20);
        }
    }

    @Test
    void theFoundrysLandingAndChamberAreBuiltWhereSitesGotoLands() {
        Host.run("melmelix quantum enter");
        try {
            // Visits both sites in turn. At each, the player's feet must be inside the foundry, in
            // air, with a solid block below them.
            for (String site : new String[] {"foundry_landing", "foundry_chamber"}) {
                Host.run("melmelix quantum sites goto " + site);
                BlockPos feet = p().blockPosition();
                assertTrue(FoundrySite.inFoundry(p().getX(), p().getY(), p().getZ()), site + " at " + feet);
                assertTrue(p().level().getBlockState(feet).isAir(), site + ": room to stand at " + feet);
                assertFalse(p().level().getBlockState(feet.below()).isAir(), site + ": a floor under " + feet);
            }
            // The reactor's floor lies below y -64, within the realm.
            BlockPos floor = new BlockPos(FoundrySite.x(FoundrySite.XU), FoundrySite.XF, FoundrySite.z(FoundrySite.XV));
            assertFalse(p().level().getBlockState(floor).isAir(), "the reactor's floor at " + floor);
        } finally {
            Host.run("melmelix quantum leave");
        }
    }

    @Test
    void inStoryModeOdinAsksAboutTheMadeTrackerAndSendsThePlayerOn() throws Exception {
        BlockPos at = Host.standAt(-10600, -9000, 3);
        AsgardianEntity odin = AsgardianEntity.create(p().level(), AsgardianEntity.Kind.ODIN,
                Vec3.atBottomCenterOf(at.east(2)), 90f, 0);
        p().serverLevel().addFreshEntity(odin);
        // The player's mind-quest value is saved, set to TRACKER_MADE for the test, and restored
        // in the finally.
        int was = p().getData(ModAttachments.MIND_QUEST.get());
        p().setData(ModAttachments.MIND_QUEST.get(), MindGate.TRACKER_MADE);
        try {
            Host.interact(odin);
            // A server run has no client to show the menu: its options are read where Odin builds them.
            Method options = AsgardianEntity.class.getDeclaredMethod("odinOptions", ServerPlayer.class);
            options.setAccessible(true);
            // The option's index in the list is the answer that choose takes below.
            int ask = ((List<?>) options.invoke(null, p())).indexOf("ask_tracker");
            assertTrue(ask >= 0, "Odin's menu has no tracker question");
            String out = Host.capture(() -> odin.choose(p(), ask));
            assertTrue(out.contains("message.melmelix.mind_gate.sent"), out);
            // The chosen option must both send the message and advance the attachment to SENT.
            assertEquals(MindGate.SENT, p().getData(ModAttachments.MIND_QUEST.get()));
        } finally {
            p().setData(ModAttachments.MIND_QUEST.get(), was);
            odin.discard();
        }
    }

    @Test
    void wakandasDepthsLabIsBuiltWithItsCaptives() {
        ServerLevel wakanda = Host.server().getLevel(Wakanda.KEY);
        // The player walks into the lab, by its banner.
        double[] by = DepthsSite.banner();
        p().teleportTo(wakanda, by[0] + 2, by[1], by[2], 0f, 0f);
        try {
            assertFalse(wakanda.getBlockState(p().blockPosition().below()).isAir(), "the lab floor");
            // 60 ticks give the captives time to appear. Every captive DepthsSite lists must then
            // be found, tagged, within 64 blocks.
            Host.tick(60);
            List<CitizenEntity> captives = wakanda.getEntitiesOfClass(CitizenEntity.class, p().getBoundingBox().inflate(64),
                    e -> e.getTags().contains(DepthsCast.CAPTIVE));
            assertEquals(DepthsSite.captives().length, captives.size());
            assertTrue(p().isAlive());
        } finally {
            Host.standAt(-10800, -9000, 1);
        }
    }

    @Test
    void aPlayerFlyingAtMarsLandsOnItUnhurt() {
        ServerLevel space = Host.server().getLevel(SpaceSystem.SPACE);
        // shell is the radius of Mars's atmosphere. r starts 80 blocks outside it and drops by 4
        // each tick while above shell - 40, which gives at most 30 steps (offsets 80 down to -36).
        double shell = SpaceSystem.atmosphere(SpaceSystem.Body.MARS);
        float health = p().getHealth();
        try {
            // The player flies at Mars along its height, from the sun's side, four blocks a tick.
            for (double r = shell + 80; r > shell - 40; r -= 4) {
                // Mars's position is recomputed from the game time at each step, and the player is
                // placed r blocks along -x from it.
                Vec3 mars = SpaceSystem.position(SpaceSystem.Body.MARS, space.getGameTime());
                p().teleportTo(space, mars.x - r, mars.y, mars.z, 0f, 0f);
                Host.tick(1);
                // Leaving the space level means the landing happened, so the loop stops there.
                if (p().level() != space) break;
            }
            assertEquals(SpaceSystem.Body.MARS.dimension(), p().level().dimension());
            // Health must be no lower than it was before the flight.
            assertTrue(p().getHealth() >= health, "no harm from below the world: " + p().getHealth());
        } finally {
            Host.standAt(-11000, -9000, 1);
        }
    }

    @Test
    void theWornLatverianMasksHeadModelIsMade() {
        ItemStack mask = new ItemStack(ModItems.LATVERIAN_MASK.get());
        // The client's registration of item extensions, as a client run fires it.
        if (IClientItemExtensions.of(mask) == IClientItemExtensions.DEFAULT) {
            ClientEvents.clientExtensions(new RegisterClientExtensionsEvent());
        }
        // A null default model is passed; the mask's own extension must still return a model.
        HumanoidModel<?> model = IClientItemExtensions.of(mask).getHumanoidArmorModel(p(), mask, EquipmentSlot.HEAD, null);
        assertNotNull(model);
    }

    @Test
    void everyLootTableTheCodeNamesIsInTheDataPackAndRollsItems() {
        // Keys come from several sources: code constants, a fixed list of chest paths, one camp
        // per tribe that is not a city, five tiers each of derelict, engine, beacon cache and
        // rescue tables, and one per planet loot plan.
        List<ResourceKey<LootTable>> keys = new ArrayList<>(List.of(ConstructGen.LOOT, ChronopolisGen.LOOT,
                ChitauriWreckPiece.LOOT, CivWorld.loot()));
        List<String> paths = new ArrayList<>();
        for (String path : List.of("quantum/lumari", "quantum/spindle", "quantum/scrapjaw", "quantum/vault", "outskirts/tavern",
                "outskirts/brokenspur", "outskirts/redgulch", "outskirts/pyres_rest", "outskirts/hellmaw", "outskirts/caldera",
                "chitauri_prime/foundry", "chitauri_prime/vault", "chitauri_prime/ship", "chitauri_prime/base",
                "derelict_kree", "derelict_chitauri", "derelict_ancient")) paths.add("chests/" + path);
        for (Tribe t : Tribe.ALL) if (!t.city) paths.add("chests/realm_camp_" + t.id);
        // Tiers 1 to 5 with four tables each add 20 keys.
        for (int t = 1; t <= 5; t++) {
            paths.addAll(List.of("chests/derelict_t" + t, "chests/derelict_engine_t" + t, "chests/beacon_cache_t" + t,
                    "gameplay/rescue_t" + t));
        }
        for (String path : paths) keys.add(ResourceKey.create(Registries.LOOT_TABLE, MelmeLixMod.id(path)));
        for (int i = 0; i < Plan.Loot.values().length; i++) keys.add(PlanetContent.lootTable(i));
        LootParams params = new LootParams.Builder(Host.overworld())
                .withParameter(LootContextParams.ORIGIN, Vec3.ZERO).create(LootContextParamSets.CHEST);
        for (ResourceKey<LootTable> key : keys) {
            // An unknown key yields LootTable.EMPTY, which the not-same check catches.
            LootTable table = Host.server().reloadableRegistries().getLootTable(key);
            assertNotSame(LootTable.EMPTY, table, "no table " + key.location());
            // Each item the table names is one this run has.
            String file = "/data/melmelix/loot_table/" + key.location().getPath() + ".json";
            JsonObject json = JsonParser.parseReader(new InputStreamReader(OwnJoinsTest.class.getResourceAsStream(file)))
                    .getAsJsonObject();
            for (JsonElement pool : json.getAsJsonArray("pools")) {
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonElement name = entry.getAsJsonObject().get("name");
                    // Entries without a name field are skipped. Every named entry must be an item
                    // registered in this run.
                    if (name != null) {
                        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(name.getAsString())), file + ": " + name);
                    }
                }
            }
            // One roll with chest parameters at the origin must produce at least one item.
            assertFalse(table.getRandomItems(params).isEmpty(), key.location() + " rolls nothing");
        }
    }

    @Test
    void theModsBlocksThatNeedTheRightToolDropToAPickaxe() {
        BlockPos at = Host.standAt(-11200, -9000, 3).east(2);
        ItemStack pickaxe = new ItemStack(Items.DIAMOND_PICKAXE);
        List<String> need = new ArrayList<>();
        List<String> wrong = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Only the mod's blocks that require a correct tool are listed, and each must be
            // harvestable with a diamond pickaxe.
            if (!id.getNamespace().equals(MelmeLixMod.MOD_ID) || !block.defaultBlockState().requiresCorrectToolForDrops()) continue;
            need.add(id.toString());
            if (!pickaxe.isCorrectToolForDrops(block.defaultBlockState())) wrong.add(id.toString());
        }
        // An empty list would make the pickaxe check pass trivially, so at least one such block
        // must exist.
        assertFalse(need.isEmpty());
        assertTrue(wrong.isEmpty(), "no tool is right for " + wrong);
        // A survival player breaks a Depths deposit by hand, then with the pickaxe.
        p().setGameMode(GameType.SURVIVAL);
        BlockState deposit = DepthsRegistry.DEPOSIT.get().defaultBlockState();
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // harvest breaks the given state at the spot and returns the drops. By hand a deposit must
        // drop nothing; with the pickaxe it must drop exactly one deposit item.
        assertTrue(QuantumJobsTest.harvest(at, deposit).isEmpty(), "a deposit by hand");
        p().setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        List<ItemStack> drops = QuantumJobsTest.harvest(at, deposit);
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(1, QuantumJobsTest.count(drops, DepthsRegistry.DEPOSIT.get().asItem()), drops.toString());
    }

    @Test
    void eachOfTheModsBlocksWithAnItemHasALootTableThatGivesItsDrop() {
        BlockPos at = Host.standAt(-11400, -9000, 3).east(2);
        List<String> none = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Blocks with no item form are skipped. Every other block must have a loot table at
            // blocks/ plus its path.
            if (!id.getNamespace().equals(MelmeLixMod.MOD_ID) || block.asItem() == Items.AIR) continue;
            ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, id.withPath(p -> "blocks/" + p));
            if (Host.server().reloadableRegistries().getLootTable(key) == LootTable.EMPTY) none.add(id.toString());
        }
        assertTrue(none.isEmpty(), "no loot table for " + none);
        // A survival player breaks palladium ore with a diamond pickaxe, then a double porewood slab.
        p().setGameMode(GameType.SURVIVAL);
        p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        // Palladium ore broken with a diamond pickaxe must give one RAW item and no ore block
        // item.
        List<ItemStack> ore = QuantumJobsTest.harvest(at, PalladiumOre.ORE.get().defaultBlockState());
        assertEquals(List.of(1, 0), List.of(QuantumJobsTest.count(ore, PalladiumOre.RAW.get()),
                QuantumJobsTest.count(ore, PalladiumOre.ORE_ITEM.get())), ore.toString());
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        SlabBlock slab = SurvivalRegistry.POREWOOD.slab.get();
        // The slab is broken with an empty hand in its double state, which must drop two slab
        // items.
        List<ItemStack> two = QuantumJobsTest.harvest(at, slab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.DOUBLE));
        assertEquals(2, QuantumJobsTest.count(two, slab.asItem()), two.toString());
    }
}

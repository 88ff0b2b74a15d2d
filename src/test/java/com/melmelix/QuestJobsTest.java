/*
 * Exercises the mod's quest, story-chapter and admin-command behaviour on a live server through
 * the shared Host helper. Most tests run a command as text and search the reply for a translation
 * key with its bracketed arguments, or for a plain message. Others call quest, trip and world
 * methods directly, advance the server a set number of ticks and then check the outcome. The tests
 * share the one player returned by p(), so the state they change (game mode, position, inventory,
 * stored progress, open trips or sessions) is mostly undone in finally blocks, often with extra
 * ticks so an ending fade completes before the next test. A group of movement tests builds small
 * stone courses at far-off coordinates and checks that the siege's actors and vanilla villagers
 * climb slabs, steps and stairs, stay out of blocks and ditch faces, and stop at a drop.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.asgard.trial.TrialArena;
import com.melmelix.asgard.trial.TrialData;
import com.melmelix.asgard.trial.TrialFrostHoundEntity;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataPalette;
import com.melmelix.kolkata.KolkataTrip;
import com.melmelix.kolkata.hunt.C4;
import com.melmelix.kolkata.hunt.HideSpots;
import com.melmelix.kolkata.hunt.HuntGround;
import com.melmelix.kolkata.maze.MazeGame;
import com.melmelix.kolkata.maze.MazePlan;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.kolkata.plan.VentPlan;
import com.melmelix.lostintime.StoryPropEntity;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quest.AbilityBook;
import com.melmelix.quest.QuestBook;
import com.melmelix.registry.ModAttachments;
import com.melmelix.siege.SiegeActorEntity;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.siege.SiegeRegistry;
import com.melmelix.siege.SiegeSets;
import com.melmelix.siege.plan.LandsPlan;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.structure.IceCave;
import com.melmelix.world.structure.QuestSites;
import com.melmelix.worthy.Worthiness;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Quests, story chapters and their admin commands (jobs 7, 17, 18, 40-42, 46, 52, 56, 60, 62). */
class QuestJobsTest {

    /**
     * Reads the player from Host at each call instead of holding it in a field, so every use gets
     * whatever Host.player() returns at that moment, including after teleports and level changes.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    @Test
    void job07_questNextMovesTheRoadAndStatusNamesTheCurrentQuest() {
        // Only the translation key is matched, not rendered text, so the check does not depend on
        // the language files; the reply shows a translatable message as its key followed by its
        // arguments in brackets.
        String out = Host.run("melmelix quest next");
        assertTrue(out.contains("commands.melmelix.quest.set"), out);
        String status = Host.run("melmelix quest status");
        // The opening bracket after the key shows the status message carried arguments, which is
        // where the current quest is named.
        assertTrue(status.contains("commands.melmelix.quest.current ["), status);
    }

    @Test
    void job07_worthinessSetIsReadBackAsStored() {
        String out = Host.run("melmelix worthiness set 300");
        // Read back from storage rather than from the reply, so a reply that reported 300 without
        // storing it fails here.
        assertEquals(300, Worthiness.stored(p()));
        // The reply's arguments are the player's name and the value just set.
        assertTrue(out.contains("commands.melmelix.worthy.set [Dev, 300]"), out);
    }

    @Test
    void job07_raiseToReachesItsTargetAfterTheValueWasSetLower() {
        // From 0 the first raiseTo lifts the value to 300; setting 100 then puts it below that
        // earlier target, and the second raiseTo must still land exactly on 500, so raiseTo has to
        // work from the value stored now.
        Host.run("melmelix worthiness set 0");
        Worthiness.raiseTo(p(), 300);
        Host.run("melmelix worthiness set 100");
        Worthiness.raiseTo(p(), 500);
        assertEquals(500, Worthiness.stored(p()));
    }

    @Test
    void job17_raidPaperIsGivenAndStatusReportsTheFreshRecord() {
        // countItem counts by item type, not by this player's paper stack, so the before/after
        // difference of one is what shows a paper was given, whatever the player already held.
        int before = p().getInventory().countItem(com.melmelix.ironman.raid.RaidQuest.paper(p().getUUID()).getItem());
        Host.run("melmelix quest raid paper");
        assertEquals(before + 1, p().getInventory().countItem(
                com.melmelix.ironman.raid.RaidQuest.paper(p().getUUID()).getItem()));
        String status = Host.run("melmelix quest raid status");
        // The status reply names the player first, and the comma shows further fields of the raid
        // record follow.
        assertTrue(status.contains("commands.melmelix.raidquest.status [Dev,"), status);
    }

    @Test
    void job18_chapter5LocatorGivesTheSignalLocator() {
        var item = com.melmelix.quantum.story.StoryRegistry.SIGNAL_LOCATOR.get();
        // Counted before and after because the player may already hold locators from earlier runs.
        int before = p().getInventory().countItem(item);
        String out = Host.run("melmelix chapter5 locator");
        assertEquals(before + 1, p().getInventory().countItem(item));
        assertTrue(out.contains("message.melmelix.quantum.locator_given"), out);
    }

    @Test
    void job18_aCallsFollowUpCanPlaceTheNextCall() {
        // The lambda is the first call's follow-up and places a second call on the same channel,
        // so Comms.busy after the first call's deadline checks that the follow-up ran and its call
        // took hold.
        Comms.call(p(), "banner", 2, () -> Comms.call(p(), "banner", 2, "comms.melmelix.quantum.first.2"),
                "comms.melmelix.quantum.first.1");
        // Past the first call's deadline (one line: 260 + 60 ticks) its follow-up has placed the next call.
        Host.tick(330);
        assertTrue(Comms.busy(p()), "the follow-up's call is live");
        // Hanging up ends the live second call so it does not carry into later tests.
        Comms.hangUp(p());
    }

    @Test
    void job40_trialUnlockLiftsTheLockout() {
        TrialData.get(Host.server()).lock(p().getUUID());
        // Checking the lockout is positive first makes sure the unlock below has something to
        // lift.
        assertTrue(TrialData.get(Host.server()).lockLeft(p().getUUID()) > 0);
        String out = Host.run("melmelix trial unlock");
        assertEquals(0, TrialData.get(Host.server()).lockLeft(p().getUUID()));
        assertTrue(out.contains("trial.melmelix.unlocked"), out);
    }

    @Test
    void job40_theTrialsHoundDiesToASwordAndStageTwoEnds() {
        // Fetched up front so the frost and arena checks read Asgard's blocks and entities, not
        // whatever level the player is in.
        ServerLevel asgard = Host.server().getLevel(BifrostAbility.ASGARD);
        // Creative, so the foes leave the player be and only the hound's own health decides.
        p().setGameMode(GameType.CREATIVE);
        Host.run("melmelix trial start");
        try {
            // Past the fade and Odin's intro into stage 1, skipped, then through stage 2's opening of frost and giants.
            Host.tick(320);
            Host.run("melmelix trial skip");
            Host.tick(320);
            // A cell of the arena floor that stage 2's frost turns to blue ice; its state marks
            // the stage's start and, once put back, its end.
            BlockPos frost = new BlockPos(0, 46, 355);
            assertTrue(asgard.getBlockState(frost).is(Blocks.BLUE_ICE));
            // The giants down, the hound breaks in at the south gate and comes out.
            asgard.getEntitiesOfClass(FrostGiantEntity.class, TrialArena.box()).forEach(g -> g.kill());
            Host.tick(75);
            // getFirst throws NoSuchElementException if no hound is in the arena box by now, which
            // fails the test.
            TrialFrostHoundEntity hound = asgard.getEntitiesOfClass(TrialFrostHoundEntity.class, TrialArena.box()).getFirst();
            // Health is cut to 3 so a few netherite sword hits kill it whatever its maximum health
            // is.
            hound.setHealth(3f);
            p().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
            // At most four swings, 11 ticks apart so each comes after the brief hurt immunity the
            // previous hit leaves; the loop stops as soon as the hound is dead.
            for (int i = 0; i < 4 && hound.isAlive(); i++) {
                p().attack(hound);
                Host.tick(11);
            }
            assertFalse(hound.isAlive(), "health " + hound.getHealth());
            // With no foe left stage 2 ends, putting the frozen arena back.
            assertFalse(asgard.getBlockState(frost).is(Blocks.BLUE_ICE));
        } finally {
            // Runs even when an assertion fails: the sword is taken back, the trial ended and
            // given 80 ticks to wind down, then the player is moved off and returned to survival.
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Host.run("melmelix trial end");
            Host.tick(80);
            Host.standAt(-16000, -16000, 1);
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job41_aFlashbackSessionStartsAtAStepAndEnds() {
        // The player is moved to a spot of this test's own before the session starts.
        Host.standAt(-1500, -2000, 1);
        String out = Host.run("melmelix quest flashback start shop");
        try {
            // The started reply gives 1 as its first argument.
            assertTrue(out.contains("commands.melmelix.flashback.started [1, "), out);
            String status = Host.run("melmelix quest flashback status");
            // The status must carry both the player's name and the step name given to start.
            assertTrue(status.contains("commands.melmelix.flashback.status [Dev, ") && status.contains(", shop, "), status);
        } finally {
            Host.run("melmelix quest flashback end");
            // The session is checked gone only after these 100 ticks, so an end that completes
            // over several ticks still passes.
            Host.tick(100);
        }
        assertNull(Sessions.of(p()));
    }

    @Test
    void job42_hellfireShowStartsAndStops() {
        Host.standAt(-2000, -2000, 2);
        Host.run("hellfire start");
        try {
            // Checked inside try so the stop command runs even if the show failed to start.
            assertTrue(Hellfire.active(p()));
        } finally {
            Host.run("hellfire stop");
        }
        assertFalse(Hellfire.active(p()));
    }

    @Test
    void job46_kolkataTripStartsAndEnds() {
        String out = Host.run("melmelix quest kolkata start");
        try {
            // This command's replies are plain text rather than translation keys; 1 is the count
            // the reply reports.
            assertTrue(out.contains("Kolkata trip started for 1."), out);
            assertTrue(KolkataTrip.member(p()));
        } finally {
            // Ended at once, before the start fade has played out.
            Host.run("melmelix quest kolkata end");
        }
        assertFalse(KolkataTrip.member(p()));
        // Ended during its fade, the trip stashes no one's things and takes no one to Kolkata afterwards.
        String late = Host.tick(400);
        assertFalse(late.contains("kolkata.stashed") || Kolkata.isLevel(p().level()), late);
    }

    @Test
    void job46_theVentCrawlsBoxIsAsHighAsTheDuctAndTheCrawlerStandsAgainAfterTheTrip() {
        Host.run("melmelix quest kolkata start");
        try {
            // 40 ticks carry the player through the start fade into Kolkata before the facility
            // move is asked for.
            Host.tick(40);
            Host.run("melmelix quest kolkata goto facility");
            // 120 ticks let the move to the facility settle before the crawl is forced.
            Host.tick(120);
            String out = Host.run("melmelix quest kolkata dread crawl");
            assertTrue(out.contains("Done."), out);
            Host.tick(40); // the drop into the duct, after its fade
            // The swimming pose is the low pose whose box is 0.6 high, against 1.8 standing, the
            // height the duct allows.
            assertEquals(Pose.SWIMMING, p().getPose());
            assertEquals(0.6, p().getBbHeight(), 1e-6);
            // The duct's first row runs east: crawled along it, the player gets past its first cells.
            double x = p().getX();
            // Thirty ticks of 0.2-block pushes east ask for 6 blocks; more than 4 must be covered,
            // so up to 2 blocks lost to collisions in the duct is tolerated.
            for (int i = 0; i < 30; i++) {
                p().move(MoverType.SELF, new Vec3(0.2, 0.0, 0.0));
                Host.tick(1);
            }
            assertTrue(p().getX() - x > 4.0, "crawled " + (p().getX() - x));
        } finally {
            Host.run("melmelix quest kolkata end");
            Host.tick(40); // the flight home, after its fade
        }
        // After the trip ends, pose and box must be back to standing, 1.8 high.
        assertEquals(Pose.STANDING, p().getPose());
        assertEquals(1.8, p().getBbHeight(), 1e-6);
    }

    @Test
    void job46_fromWhereACaughtCrawlerIsPutBackForwardIntoTheHatchDropsThePlayerDownItsLadderIntoAVentCrawl() {
        Host.run("melmelix quest kolkata start");
        try {
            Host.tick(40);
            Host.run("melmelix quest kolkata goto facility");
            Host.tick(120);
            // Put back as a caught crawler is (VentCrawl.entrance), facing the hatch 2 blocks north: forward into it, then let go.
            p().teleportTo(p().serverLevel(), 6227.5, 62.0, -5.5, 180f, 0f);
            for (int i = 0; i < 20; i++) {
                // travel takes input relative to facing, so z = 1 is a forward push, given each
                // tick for 20 ticks.
                p().travel(new Vec3(0, 0, 1));
                Host.tick(1);
            }
            // Then up to 80 ticks with no input for the drop down the ladder, stopping as soon as
            // the player is inside the vent.
            for (int i = 0; i < 80 && !VentPlan.inVent(p().getX(), p().getY(), p().getZ()); i++) {
                p().travel(Vec3.ZERO);
                Host.tick(1);
            }
            assertTrue(VentPlan.inVent(p().getX(), p().getY(), p().getZ()), "at " + p().position());
            assertEquals(Pose.SWIMMING, p().getPose());
        } finally {
            Host.run("melmelix quest kolkata end");
            Host.tick(40); // the flight home, after its fade
        }
    }

    @Test
    void job46_theDropKeyWhileCarryingAMazeCanisterSetsItDownAheadAndTheCarrierCanHide() {
        Host.run("melmelix quest kolkata start");
        try {
            Host.tick(40);
            Host.run("melmelix quest kolkata goto facility");
            Host.tick(120);
            Host.run("melmelix quest kolkata stage maze");
            // Polled one tick at a time for up to 600 ticks, so the test goes on as soon as the
            // maze starts rather than after a fixed wait.
            for (int i = 0; i < 600 && !MazeGame.active(); i++) Host.tick(1);
            Host.tick(100); // the maze's intro
            ServerLevel level = p().serverLevel();
            // Maze canisters are picked out by their entity tag inside this box; getFirst throws
            // if there is none, failing the test.
            AABB maze = new AABB(6144 + 186, 0, -79, 6144 + 373, 24, 78);
            ItemEntity rack = level.getEntitiesOfClass(ItemEntity.class, maze, e -> e.getTags().contains("melmelix_maze_canister")).getFirst();
            // Standing on the rack's canister entity for 2 ticks gives the pickup time; carrying
            // shows both in MazeGame and as a slowdown effect.
            p().teleportTo(level, rack.getX(), rack.getY(), rack.getZ(), 0f, 0f);
            Host.tick(2);
            assertTrue(MazeGame.carrying(p()) && p().hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "the rack's canister not picked up");
            // drop(false) is the drop key's single-item action; here it must set the canister down
            // and lift the slowdown.
            p().drop(false); // the drop key
            // The expected spot is 0.6 blocks ahead along the player's yaw at level pitch; the
            // check box around it allows 0.3 sideways and 0.5 up or down, and exactly one canister
            // must be there.
            Vec3 ahead = p().position().add(Vec3.directionFromRotation(0, p().getYRot()).scale(0.6));
            assertFalse(MazeGame.carrying(p()));
            assertFalse(p().hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "still slowed");
            assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(ahead, ahead).inflate(0.3, 0.5, 0.3),
                    e -> e.getTags().contains("melmelix_maze_canister")).size(), "no canister set down ahead");
            // The first hide spot's three coordinates give the block to use; using it with an
            // empty hand must hide the player now that nothing is carried.
            int[] s = MazePlan.SPOTS.getFirst();
            Host.useBlock(ItemStack.EMPTY, HuntGround.pos(0, s[0], s[1], s[2]));
            assertTrue(HideSpots.isHidden(p()));
        } finally {
            Host.run("melmelix quest kolkata end");
            Host.tick(40); // the flight home, after its fade
        }
    }

    @Test
    void job46_aBlownChargeWallLeavesItsWholeRubbleSpillAsThePlanDrawsIt() {
        Host.run("melmelix quest kolkata start");
        try {
            Host.tick(40);
            Host.run("melmelix quest kolkata goto facility");
            Host.tick(120);
            ServerLevel level = p().serverLevel();
            // The layout is laid before any detonation so the cells the plan draws exist to
            // compare.
            HuntGround.ensureLayout(level);
            try {
                // Walls are blown one at a time by index, each checked right after its detonation
                // against the plan's current state, which includes the walls already blown.
                for (int i = 0; i < C4.walls(); i++) {
                    C4.detonate(level, 0, i, null);
                    int[] w = HuntPlan.C4_WALLS.get(i);
                    // w[0] and w[2] are the wall's x and z, and w[3] is the facing code that
                    // steers the spill's rows and sideways offsets.
                    int fc = w[3];
                    // The spill runs three rows out in front of the wall, two cells to each side.
                    for (int along = 1; along <= 3; along++) for (int across = -2; across <= 2; across++) for (int y = HuntPlan.F; y <= HuntPlan.F + 1; y++) {
                        // Rows along run 1 to 3 out and offsets across run -2 to 2 over two
                        // heights, 3 × 5 × 2 = 30 cells per wall.
                        int px = w[0] + KolkataCodes.dx(fc) * along + KolkataCodes.dz(fc) * across;
                        int pz = w[2] + KolkataCodes.dz(fc) * along + KolkataCodes.dx(fc) * across;
                        // The expected code comes from the plan itself, given the current door,
                        // smashed, caved and broken states, so the world is compared with what the
                        // plan draws after the blast.
                        int code = HuntPlan.cell(HuntGround.door, HuntGround.SMASHED[0], HuntGround.CAVED[0], HuntGround.broken, px, y, pz);
                        // NONE marks a cell the plan leaves undrawn, so whatever the world holds
                        // there is not checked.
                        if (code == KolkataCodes.NONE) continue;
                        assertEquals(KolkataPalette.state(code), level.getBlockState(HuntGround.pos(0, px, y, pz)),
                                "wall " + i + " at " + px + ", " + y + ", " + pz);
                    }
                }
            } finally {
                // Inner finally: rubble still falling in the hunt region is discarded so none
                // lands after the test, and the reset follows even if a comparison failed.
                level.getEntitiesOfClass(FallingBlockEntity.class, HuntGround.box(0, HuntPlan.REGION), e -> true).forEach(e -> e.discard());
                C4.reset(level);
            }
        } finally {
            // The outer finally ends the trip after the inner cleanup, so both run in that order
            // whatever fails.
            Host.run("melmelix quest kolkata end");
            Host.tick(40); // the flight home, after its fade
        }
    }

    @Test
    void job46_theDreadCascadeForcedByCommandPutsTheCorridorLampsOut() {
        Host.run("melmelix quest kolkata start");
        try {
            Host.tick(40);
            Host.run("melmelix quest kolkata goto facility");
            Host.tick(120);
            String out = Host.run("melmelix quest kolkata dread cascade");
            // Done. is the reply to a forced dread action.
            assertTrue(out.contains("Done."), out);
            Host.tick(10); // five fixtures' turns, at one every 2 ticks
            String status = Host.run("melmelix quest kolkata dread status");
            // After the cascade the dread status must no longer show a held count of 0.
            assertFalse(status.contains(", held 0,"), status);
        } finally {
            Host.run("melmelix quest kolkata end");
            Host.tick(40); // the flight home, after its fade
        }
    }

    @Test
    void job46_aStackTossedInKolkataWithEverySlotFullIsNotLost() {
        Host.run("melmelix quest kolkata start");
        try {
            Host.tick(40);
            // Confirms the 40 ticks brought the player into Kolkata before the toss is tried.
            assertTrue(Kolkata.isLevel(p().level()));
            // Slots 0 to 35 are the hotbar and main inventory; full stone stacks leave no room for
            // diamonds.
            for (int i = 0; i < 36; i++) p().getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            // The tossed stack was never in the inventory, so the drop itself must place it
            // somewhere.
            p().drop(new ItemStack(Items.DIAMOND, 3), true);
            // The diamonds count as kept whether in the inventory or lying as item entities within
            // 4 blocks; those entities are discarded as they are counted so they do not linger.
            int kept = p().getInventory().countItem(Items.DIAMOND);
            for (ItemEntity e : p().serverLevel().getEntitiesOfClass(ItemEntity.class, p().getBoundingBox().inflate(4)))
                if (e.getItem().is(Items.DIAMOND)) { kept += e.getItem().getCount(); e.discard(); }
            assertEquals(3, kept, "tossed diamonds kept");
        } finally {
            Host.run("melmelix quest kolkata end");
            Host.tick(40); // the flight home, after its fade
        }
    }

    @Test
    void theSunsGoingDownStageJumpsTheEndingSceneToTheSurface() {
        // Moves the player to this test's own spot before the trip begins.
        Host.standAt(-9600, -9000, 1);
        Host.run("melmelix quest kolkata start");
        try {
            Host.tick(40);
            Host.run("melmelix quest kolkata goto door");
            // 300 ticks for the move to the door, longer than the 120 used for the facility.
            Host.tick(300);
            // Stage q4 and 40 ticks put the trip where the ending scene's stage can be jumped to.
            Host.run("melmelix quest kolkata stage q4");
            Host.tick(40);
            String out = Host.run("melmelix quest stage sgd.surface");
            assertTrue(out.contains("Jumped."), out);
        } finally {
            Host.run("melmelix quest kolkata end");
            Host.tick(40); // the flight home, after its fade
        }
    }

    @Test
    void job52_pointbreakToldSetsItsChapterMark() {
        String out = Host.run("melmelix quest pointbreak told");
        // The stored mark is checked before the reply, so a reply without the mark set fails.
        assertTrue(ChapterProgress.has2(p(), 1L));
        assertTrue(out.contains("commands.melmelix.pointbreak.done"), out);
    }

    @Test
    void job56_lostInTimeCaveStatusReportsTheCave() {
        String out = Host.run("melmelix quest lostintime cave status");
        // Only the key and an opening bracket are needed; the bracket shows the status came with
        // arguments.
        assertTrue(out.contains("commands.melmelix.lostintime.status ["), out);
    }

    @Test
    void job56_breakingTheIceWallAtTheSealClosesTheCave() {
        p().setGameMode(GameType.SURVIVAL);
        p().setHealth(p().getMaxHealth());
        // The quest site is revealed first so its centre can be read and the cave's mouth and seal
        // found as offsets from it.
        QuestSites.reveal(Host.server(), "tesseract");
        BlockPos c = QuestSites.centre(Host.server(), "tesseract");
        // Completing quests 1 and 2 and setting frozen_on_ice to step 3 gives the progress at
        // which the cave must read DRESSED, which is asserted before the seal is touched.
        Host.run("melmelix quest complete 1");
        Host.run("melmelix quest complete 2");
        ChapterProgress.adminSet(p(), "frozen_on_ice", 3);
        try {
            BlockPos m = c.offset(IceCave.MOUTH);
            // Adding 0.5 on x and z stands the player in the middle of the mouth cell.
            p().teleportTo(Host.overworld(), m.getX() + 0.5, m.getY(), m.getZ() + 0.5, 0f, 0f);
            // 20 ticks for the cave to respond to the player at its mouth.
            Host.tick(20);
            assertTrue(Host.run("melmelix quest lostintime cave status").contains("mode=DRESSED"));
            // The mod claims the break (canceled) and crumbles the plug itself.
            assertFalse(Host.breakBlock(c.offset(IceCave.SEAL).above()));
            String out = Host.run("melmelix quest lostintime cave status");
            // After the break the cave must report both a closed mode and a broken wall.
            assertTrue(out.contains("mode=CLOSED") && out.contains("wall=broken"), out);
        } finally {
            // Undone in reverse order of the setup, whatever the assertions did.
            Host.run("melmelix quest lostintime cave reset");
            ChapterProgress.adminSet(p(), "frozen_on_ice", 0);
            Host.run("melmelix quest reset 2");
            Host.run("melmelix quest reset 1");
        }
    }

    @Test
    void job56_theEchoFreedByBreakingTheSealFallsFasterEachTick() {
        // Same setup as the sealing test above.
        p().setGameMode(GameType.SURVIVAL);
        p().setHealth(p().getMaxHealth());
        QuestSites.reveal(Host.server(), "tesseract");
        BlockPos c = QuestSites.centre(Host.server(), "tesseract");
        Host.run("melmelix quest complete 1");
        Host.run("melmelix quest complete 2");
        ChapterProgress.adminSet(p(), "frozen_on_ice", 3);
        try {
            BlockPos m = c.offset(IceCave.MOUTH);
            p().teleportTo(Host.overworld(), m.getX() + 0.5, m.getY(), m.getZ() + 0.5, 0f, 0f);
            Host.tick(20);
            assertTrue(Host.run("melmelix quest lostintime cave status").contains("mode=DRESSED"));
            assertFalse(Host.breakBlock(c.offset(IceCave.SEAL).above()));
            // The freed echo is taken as the first story prop within 3 blocks of the seal;
            // getFirst fails the test if none was spawned.
            StoryPropEntity echo = Host.overworld().getEntitiesOfClass(StoryPropEntity.class,
                    new AABB(c.offset(IceCave.SEAL)).inflate(3), e -> true).getFirst();
            double y0 = echo.getY();
            Host.tick(4);
            double y4 = echo.getY();
            Host.tick(4);
            // Gravity adds up: the second four ticks drop it more than twice as far as the first.
            assertTrue(y4 - echo.getY() > 2 * (y0 - y4), "fell " + (y0 - y4) + " then " + (y4 - echo.getY()));
        } finally {
            Host.run("melmelix quest lostintime cave reset");
            ChapterProgress.adminSet(p(), "frozen_on_ice", 0);
            Host.run("melmelix quest reset 2");
            Host.run("melmelix quest reset 1");
        }
    }

    @Test
    void job60_siegeMarkSetsTheStageThatStatusReads() {
        // ORDER[2] is the third mark; the command takes it without its first three characters,
        // while status prints it whole.
        String mark = SiegeQuest.ORDER[2];
        Host.run("siege mark " + mark.substring(3));
        String out = Host.run("siege status");
        assertTrue(out.contains("Chapter 7: " + mark), out);
    }

    @Test
    void job60_theVisionsChasmStaysOpenUnderItsBridge() {
        // The chasm of the vision's lands crosses the road at z -726; ten blocks under the bridge's deck is open.
        int z = -726, x = (int) Math.round(LandsPlan.pathX(z)), y = (int) Math.floor(LandsPlan.pathY(z)) - 10;
        BlockState s = SiegeSets.MEMORY.at(x, y, z);
        // A null from at is accepted as open, the same as air.
        assertTrue(s == null || s.isAir(), x + " " + y + " " + z + ": " + s);
    }

    @Test
    void job60_aCitizenSentToWalkAwayGetsOverASlabAStepAndTheSandstoneStairs() {
        // A strip of floor going north with a bottom slab, a chiseled sandstone step and a stair
        // placed as the siege's builders place them (their default states).
        BlockPos at = Host.standAt(-27300, -27300, 1).east(3);
        ServerLevel level = p().serverLevel();
        // A stone floor 3 wide and 16 long under the course; the obstacles sit 3, 6 and 9 blocks
        // north and the goal 12.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -14; dz <= 1; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
        }
        level.setBlock(at.north(3), Blocks.SMOOTH_SANDSTONE_SLAB.defaultBlockState(), 3);
        level.setBlock(at.north(6), Blocks.CHISELED_SANDSTONE.defaultBlockState(), 3);
        level.setBlock(at.north(9), Blocks.SMOOTH_SANDSTONE_STAIRS.defaultBlockState(), 3);
        // Default states must be bottom-half and dry, so the slab's top and the stair's lower step
        // are 0.5 above the floor.
        assertEquals(Half.BOTTOM, level.getBlockState(at.north(9)).getValue(StairBlock.HALF));
        assertFalse(level.getBlockState(at.north(9)).getValue(StairBlock.WATERLOGGED));
        assertFalse(level.getBlockState(at.north(3)).getValue(SlabBlock.WATERLOGGED));
        SiegeActorEntity citizen = SiegeRegistry.ACTOR.get().create(level);
        citizen.kind(SiegeActorEntity.CIVILIAN);
        // Yaw 180 faces the citizen north, along the course.
        citizen.place(Vec3.atBottomCenterOf(at), 180f);
        level.addFreshEntity(citizen);
        Vec3 goal = Vec3.atBottomCenterOf(at.north(12));
        citizen.walk(goal, 1.0);
        try {
            // The heights it stands at with its box over the slab's and over the stair's column.
            Set<Double> slab = new TreeSet<>(), stair = new TreeSet<>();
            // Up to 400 ticks, stopping once the citizen is no longer walking.
            for (int i = 0; i < 400 && citizen.walking(); i++) {
                Host.tick(1);
                // A height is recorded only while grounded with the box over the block's column,
                // stretched one block up and down; the TreeSet keeps each height once.
                if (citizen.onGround() && citizen.getBoundingBox().intersects(new AABB(at.north(3)).inflate(0, 1, 0))) slab.add(citizen.getY());
                if (citizen.onGround() && citizen.getBoundingBox().intersects(new AABB(at.north(9)).inflate(0, 1, 0))) stair.add(citizen.getY());
            }
            assertFalse(citizen.walking(), "stalled at " + citizen.position());
            // A squared distance under 1.2 puts it within about 1.1 blocks of the goal.
            assertTrue(citizen.position().distanceToSqr(goal) < 1.2, citizen.position().toString());
            // Only the slab's top: the citizen never stood at floor height with its box over the
            // slab, nor any higher.
            assertEquals(Set.of(at.getY() + 0.5), slab);
            // Exactly both stair heights, the lower step at 0.5 and the top at 1.0.
            assertEquals(Set.of(at.getY() + 0.5, at.getY() + 1.0), stair);
        } finally {
            citizen.discard();
        }
    }

    @Test
    void villagersSentByTheirNavigationFromAnyStartGetUpAStepAndSlidePastAPostsCorner() {
        // As the siege's citizens (job 60), Wakanda's and Knowhere's folk walk: a floor with a one-block
        // stone step from 2 blocks north in lanes 0-9, and a 2-high post at (12, -5).
        BlockPos at = Host.standAt(-27320, -27300, 1);
        ServerLevel level = p().serverLevel();
        // Floor 18 wide and 11 long; lanes 0 to 9 also get a one-block layer from 3 north onwards,
        // which is the step.
        for (int dx = -1; dx <= 16; dx++) {
            for (int dz = -9; dz <= 1; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            for (int dz = -9; dz <= -3 && dx <= 9; dz++) level.setBlock(at.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 3);
        }
        // A post two blocks high on the floor beyond the step's lanes.
        BlockPos post = at.offset(12, 0, -5);
        level.setBlock(post, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(post.above(), Blocks.STONE.defaultBlockState(), 3);
        // Ten villagers, each in its lane from a start 0.13 further on, sent to the top of the step at speed 0.6;
        // one sent from (0.8, 0.5) to (4.2, 5.0) of the post's cell taken as (2, 2), a line that grazes its corner.
        List<Villager> villagers = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            Villager villager = EntityType.VILLAGER.create(level);
            // Lane i starts 0.13 × i further north, from 0.5 in lane 0 to -0.67 in lane 9, so each
            // meets the step's edge at a different offset.
            if (i < 10) villager.moveTo(at.getX() + i + 0.5, at.getY(), at.getZ() + 0.5 - 0.13 * i, 180f, 0f);
            else villager.moveTo(post.getX() - 1.2, at.getY(), post.getZ() - 1.5, 0f, 0f);
            level.addFreshEntity(villager);
            // The goal's y is one above the floor, on top of the step.
            if (i < 10) villager.getNavigation().moveTo(at.getX() + i + 0.5, at.getY() + 1, at.getZ() - 6.5, 0.6);
            else villager.getNavigation().moveTo(post.getX() + 2.2, at.getY(), post.getZ() + 3.0, 0.6);
            villagers.add(villager);
        }
        try {
            // The post's two cells, shrunk by 1.0E-4 so merely touching a face does not count as
            // inside.
            AABB postBox = new AABB(post).expandTowards(0, 1, 0).deflate(1.0E-4);
            for (int i = 0; i < 200; i++) {
                Host.tick(1);
                // Checked every tick for 200 ticks, so even a brief overlap fails.
                assertFalse(villagers.get(10).getBoundingBox().intersects(postBox), "inside the post at " + villagers.get(10).position());
            }
            // All eleven navigations must have finished.
            for (Villager villager : villagers) assertTrue(villager.getNavigation().isDone(), "stalled at " + villager.position());
            // Lanes 0 to 9 must all end on top of the step, at floor height + 1.
            for (int i = 0; i < 10; i++) assertEquals(at.getY() + 1.0, villagers.get(i).getY(), villagers.get(i).position().toString());
        } finally {
            villagers.forEach(Villager::discard);
        }
    }

    @Test
    void aVillagerSentByItsNavigationPastARoofsEdgeStopsAtTheDrop() {
        // As PrimeWar's hive squads on the Foundry's roof (job 35) and Knowhere's dwellers on its tiers (job 47):
        // a roof 10 blocks above a floor, its edge 5 blocks east; the goal is on the floor 12 blocks past the edge.
        BlockPos at = Host.standAt(-27400, -27300, 1);
        ServerLevel level = p().serverLevel();
        // The floor 10 below spans 21 blocks east; the roof at -1 covers only dx -2 to 4, so its
        // edge is the east face of dx 4.
        for (int dx = -2; dx <= 18; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.setBlock(at.offset(dx, -11, dz), Blocks.STONE.defaultBlockState(), 3);
                if (dx <= 4) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        Villager villager = EntityType.VILLAGER.create(level);
        villager.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(villager);
        // The goal is 17.5 east at floor level, 10 down, so any path to it leaves the roof.
        villager.getNavigation().moveTo(at.getX() + 17.5, at.getY() - 10, at.getZ() + 0.5, 0.6);
        try {
            Host.tick(200);
            // Still exactly at the roof's height after 200 ticks.
            assertEquals(at.getY(), villager.getY(), "off the roof at " + villager.position());
        } finally {
            villager.discard();
        }
    }

    @Test
    void job60_citizensSentAcrossADitchClimbOutAtItsFarFaceNotThroughIt() {
        // A stone floor going north with a ditch two blocks wide and one deep at 5-6 blocks on, in lanes 0-7.
        BlockPos at = Host.standAt(-27340, -27300, 1);
        ServerLevel level = p().serverLevel();
        for (int dx = -1; dx <= 8; dx++) {
            for (int dz = -16; dz <= 1; dz++) {
                // Stone at -2 everywhere and at -1 except rows 5 and 6 north, which leaves the
                // ditch.
                level.setBlock(at.offset(dx, -2, dz), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(at.offset(dx, -1, dz), (dz == -5 || dz == -6 ? Blocks.AIR : Blocks.STONE).defaultBlockState(), 3);
            }
        }
        // The far box covers the -1 layer from the ditch's far face, row 7 north, to row 16,
        // across x -1 to 8, shrunk by 1.0E-3.
        AABB far = new AABB(at.offset(-1, -1, -7)).expandTowards(9, 0, -9).deflate(1.0E-3);
        List<SiegeActorEntity> citizens = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            SiegeActorEntity citizen = SiegeRegistry.ACTOR.get().create(level);
            citizen.kind(SiegeActorEntity.CIVILIAN);
            // Starts stagger 0.11 per lane, from 0 in lane 0 to 0.77 in lane 7.
            citizen.place(new Vec3(at.getX() + i + 0.5, at.getY(), at.getZ() + 0.5 - 0.11 * i), 180f);
            level.addFreshEntity(citizen);
            // Each goal is 13.5 north in the citizen's own lane, across the ditch.
            citizen.walk(new Vec3(at.getX() + i + 0.5, at.getY(), at.getZ() - 13.5), 0.7);
            citizens.add(citizen);
        }
        try {
            for (int t = 0; t < 300; t++) {
                Host.tick(1);
                for (SiegeActorEntity citizen : citizens) {
                    AABB box = citizen.getBoundingBox();
                    // Fails if a citizen overlaps the far face's layer while its feet are more
                    // than 0.61 below the floor's top, that is, pushed into the face from the
                    // ditch instead of climbing out over it.
                    assertFalse(box.intersects(far) && box.minY < at.getY() - 0.61, "in the ditch's far side at " + citizen.position());
                }
            }
            // Each must end more than 12 blocks north, past the ditch.
            for (SiegeActorEntity citizen : citizens) assertTrue(citizen.getZ() < at.getZ() - 12, "stalled at " + citizen.position());
        } finally {
            citizens.forEach(SiegeActorEntity::discard);
        }
    }

    @Test
    void job22_villagersOfStepOneGrazingAChestAtAnEdgeOrUnderACeilingNeverEnterABlock() {
        // As the realm's tribefolk (step height 1.0): three sent north past a chest that their box grazes by
        // 0.05, 0.15 and 0.25; one set on a stone block with its centre 0.1 past its edge; one jumping under
        // a plank ceiling 0.05 above its head.
        BlockPos at = Host.standAt(-27360, -27300, 1);
        ServerLevel level = p().serverLevel();
        // Floor 14 wide and 10 long.
        for (int dx = -1; dx <= 12; dx++) for (int dz = -8; dz <= 1; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
        // Chests at 1, 4 and 7 east, 4 north; a stone block at 10 east level with the start; a
        // plank 2 up at 10 east, 4 north.
        List<BlockPos> blocks = List.of(at.offset(1, 0, -4), at.offset(4, 0, -4), at.offset(7, 0, -4), at.offset(10, 0, 0), at.offset(10, 2, -4));
        for (int i = 0; i < 5; i++) level.setBlock(blocks.get(i), (i < 3 ? Blocks.CHEST : i == 3 ? Blocks.STONE : Blocks.OAK_PLANKS).defaultBlockState(), 3);
        List<Villager> villagers = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Villager villager = EntityType.VILLAGER.create(level);
            // Step height 1.0 is set on each villager.
            villager.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0);
            BlockPos b = blocks.get(i);
            // A villager box is 0.6 wide, so centres 0.25, 0.15 and 0.05 short of the chest's west
            // edge put the box 0.05, 0.15 and 0.25 into its column.
            if (i < 3) villager.moveTo(b.getX() - 0.25 + 0.1 * i, at.getY(), at.getZ() + 0.5, 180f, 0f);
            else villager.moveTo(b.getX() - 0.1, b.getY() + (i == 3 ? 1 : -2), b.getZ() + 0.5, 180f, 0f);
            level.addFreshEntity(villager);
            // Only the first three are given a path.
            if (i < 3) villager.getNavigation().moveTo(villager.getX(), at.getY(), at.getZ() - 7.5, 0.6);
            // Only villager 4 is set jumping.
            villager.setJumping(i == 4);
            villagers.add(villager);
        }
        try {
            for (int t = 0; t < 100; t++) {
                Host.tick(1);
                for (int i = 0; i < 5; i++) {
                    // Checked against the whole cell shrunk by 1.0E-4, not the chest's smaller
                    // shape, so any entry into the cell counts.
                    AABB block = new AABB(blocks.get(i)).deflate(1.0E-4);
                    assertFalse(villagers.get(i).getBoundingBox().intersects(block), "villager " + i + " inside at " + villagers.get(i).position());
                }
            }
            // Villager 3 must still stand on the stone's top after 100 ticks.
            assertEquals(at.getY() + 1.0, villagers.get(3).getY(), "fell off the edge");
        } finally {
            villagers.forEach(Villager::discard);
        }
    }

    @Test
    void job62_initiativeClockIsSetAndCountsDown() {
        Host.run("melmelix quest initiative clock 1200");
        String out = Host.run("melmelix quest initiative status");
        // The remaining ticks are pulled from the status text with a regex.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("clock (\\d+) ticks").matcher(out);
        assertTrue(m.find(), out);
        int left = Integer.parseInt(m.group(1));
        // Between 1101 and 1200: up to 99 ticks may have run between the two commands, but the
        // clock must be set and not above its start.
        assertTrue(left <= 1200 && left > 1100, out);
    }

    // ---- the rules the quest jobs rest on

    @Test
    void questAdvanceRefusesAStepPastTheEndAndAMissingChapter() {
        // n is the step count of chapter 1's first quest; asking for n + 2 must be refused with n
        // + 1 in the reply, e.g. with 5 steps the command asks for 7 and the reply names 6.
        int n = QuestBook.CHAPTERS.get(0).quests().get(0).steps().size();
        String past = Host.run("melmelix quest advance 1 1 " + (n + 2));
        assertTrue(past.contains("commands.melmelix.quest.bad_step [" + (n + 1) + "]"), past);
        // One past the last chapter number.
        int missing = QuestBook.CHAPTERS.size() + 1;
        String none = Host.run("melmelix quest advance " + missing + " 1 1");
        assertTrue(none.contains("commands.melmelix.quest.no_chapter [" + missing + "]"), none);
    }

    @Test
    void questBackAtTheFirstStepOfTheRoadIsRefused() {
        // Puts the road at its first step so back has nowhere to go.
        Host.run("melmelix quest advance 1 1 1");
        String out = Host.run("melmelix quest back");
        assertTrue(out.contains("commands.melmelix.quest.at_start"), out);
    }

    @Test
    void storyModeOnIsOnlyInformativeWhileStoryIsOn() {
        // Story mode is expected already on, so on only reports that; off answers with a
        // confirmation request.
        String out = Host.run("melmelix storymode on");
        assertTrue(out.contains("commands.melmelix.storymode.already_on"), out);
        String off = Host.run("melmelix storymode off");
        assertTrue(off.contains("commands.melmelix.storymode.confirm"), off);
    }

    @Test
    void worthinessIsClampedBetweenZeroAndTheCap() {
        Host.run("melmelix worthiness set 50");
        // Removing far more than is stored must stop at 0, not go negative; setting far above the
        // cap must store the cap.
        String out = Host.run("melmelix worthiness remove 1000000");
        assertEquals(0, Worthiness.stored(p()));
        assertTrue(out.contains("commands.melmelix.worthy.set [Dev, 0]"), out);
        Host.run("melmelix worthiness set 1000000");
        assertEquals(Worthiness.max(Host.server()), Worthiness.stored(p()));
        // Reset to 0 for later tests.
        Host.run("melmelix worthiness set 0");
    }

    @Test
    void questCommandsNeedOperatorLevel() {
        // Run without operator rights, the reply must not carry the status key.
        String out = Host.runAsNonOp("melmelix quest status");
        assertFalse(out.contains("commands.melmelix.quest.status"), out);
    }

    @Test
    void siegeMarkRefusesAnUnknownMark() {
        String out = Host.run("siege mark bogus");
        assertTrue(out.contains("Unknown Chapter 7 mark: bogus"), out);
    }

    @Test
    void flashbackStartRefusesTheEndStepAndUnknownNamesAndStatusWithoutASessionSaysNone() {
        // Without a session the status says none; end and an unknown name are both refused as
        // start steps.
        assertTrue(Host.run("melmelix quest flashback status").contains("commands.melmelix.flashback.none [Dev, "));
        assertTrue(Host.run("melmelix quest flashback start end").contains("commands.melmelix.flashback.bad_step"));
        assertTrue(Host.run("melmelix quest flashback start nowhere").contains("commands.melmelix.flashback.bad_step"));
    }

    @Test
    void pointbreakUnknownActionNamesTheStage() {
        String out = Host.run("melmelix quest pointbreak nosuch");
        assertTrue(out.contains("commands.melmelix.quest.no_stage [nosuch]"), out);
    }

    // ---- the BeastHunt phases (Kolkata quest 3)

    @Test
    void beastHuntStageJumpNeedsATripInTheFacility() {
        // Without a trip the jump is refused; the one reply covers both that and an unknown stage.
        String out = Host.run("melmelix quest kolkata stage hunt");
        assertTrue(out.contains("Not on a trip in the facility (or no such stage)."), out);
    }

    @Test
    void beastHuntHitsStageStartsWithThreeHits() {
        Host.run("melmelix quest kolkata start");
        try {
            // No ticks pass between start, goto and the stage jump here, and the jump must still
            // report Jumped.
            Host.run("melmelix quest kolkata goto facility");
            String jump = Host.run("melmelix quest kolkata stage hits");
            assertTrue(jump.contains("Jumped."), jump);
            String status = Host.run("melmelix quest kolkata status");
            // The hits stage must begin with 3 hits on the status.
            assertTrue(status.contains(", hits 3,"), status);
        } finally {
            Host.run("melmelix quest kolkata end");
        }
    }

    @Test
    void beastHuntRoomSizeIsShownInStatusAndASecondTripIsRefused() {
        // Room size is set with no trip open and must show in status straight away.
        Host.run("melmelix quest kolkata roomsize 3");
        assertTrue(Host.run("melmelix quest kolkata status").contains("room size 3"));
        Host.run("melmelix quest kolkata start");
        try {
            // A second start while the first trip runs must be refused.
            String again = Host.run("melmelix quest kolkata start");
            assertTrue(again.contains("A trip is already in Kolkata"), again);
        } finally {
            Host.run("melmelix quest kolkata end");
        }
    }

    @Test
    void job41_aFlashbackStartThatOpensNoSessionLeavesTheQuestProgressAsItWas() {
        // The step counts of six chapter quests are taken before the attempt and compared after
        // it.
        List<String> quests = List.of("frozen_on_ice", "kid_from_brooklyn", "attack_on_tonsberg",
                "infiltration", "high_altitude_showdown", "frozen_legacy");
        List<Integer> before = new ArrayList<>();
        for (String q : quests) before.add(ChapterProgress.stepsSet(p(), q));
        // On a Kolkata trip the player is held by another story, so the session does not open.
        Host.run("melmelix quest kolkata start");
        try {
            // The flashback must reply full and open no session.
            String out = Host.run("melmelix quest flashback start cells");
            assertTrue(out.contains("message.melmelix.flashback.full"), out);
            assertNull(Sessions.of(p()));
            List<Integer> after = new ArrayList<>();
            for (String q : quests) after.add(ChapterProgress.stepsSet(p(), q));
            // Lists compare element by element in order, so any quest whose step count changed
            // fails.
            assertEquals(before, after);
        } finally {
            Host.run("melmelix quest kolkata end");
        }
    }

    /** Whether the known words of {@link AbilityBook#known} hold the page's slot of the ability. */
    private static boolean known(List<Long> words, AbilityBook.Page page, GemAbility ability) {
        // bit is the slot's bit index; word 0 is passed over, so bit b lives in word 1 + b / 64 at
        // position b mod 64, e.g. bit 70 is bit 6 of word 2.
        int bit = AbilityBook.SLOTS.get(AbilityBook.slot(page, ability)).bit();
        int word = 1 + (bit >> 6);
        // A word past the list's end reads as not known instead of throwing.
        return word < words.size() && (words.get(word) & (1L << (bit & 63))) != 0L;
    }

    @Test
    void aSuitBoostLearnedInAWornMarkThreeIsKnownOnTheMarkThreePageAndNotOnMarkTwos() {
        Host.standAt(-9700, -9700, 1);
        // Both attachment values are saved so the finally block can put them back.
        List<Long> words = p().getData(ModAttachments.ABILITY_SLOT_WORDS.get());
        int pages = p().getData(ModAttachments.ABILITY_PAGES.get());
        EquipmentSlot[] armour = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        try {
            // Cleared slot words start the test with nothing learned.
            p().setData(ModAttachments.ABILITY_SLOT_WORDS.get(), List.of());
            // pieces() is taken in head, chest, legs, feet order to match the armour array.
            for (int i = 0; i < 4; i++) p().setItemSlot(armour[i], new ItemStack(MarkSuit.MARK3.pieces().get(i)));
            // The core slot gets the advanced arc reactor alongside the worn suit.
            CoreSlot.set(p(), new ItemStack(Workshop.ADVANCED_ARC_REACTOR.get()));
            // 41 ticks pass with the suit worn before the known words are read.
            Host.tick(41);
            List<Long> now = AbilityBook.known(p());
            // The boost must be on the Mark 3 page and absent from Mark 2's, so learning is kept
            // per page.
            assertTrue(known(now, AbilityBook.Page.MARK3, GemAbility.SUIT_BOOST), "boost on the Mark 3 page: " + now);
            assertFalse(known(now, AbilityBook.Page.MARK2, GemAbility.SUIT_BOOST), "boost on the Mark 2 page: " + now);
        } finally {
            // Restored whatever happens: armour and core emptied, and both attachments put back.
            for (EquipmentSlot s : armour) p().setItemSlot(s, ItemStack.EMPTY);
            CoreSlot.set(p(), ItemStack.EMPTY);
            p().setData(ModAttachments.ABILITY_SLOT_WORDS.get(), words);
            p().setData(ModAttachments.ABILITY_PAGES.get(), pages);
        }
    }
}

package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.melmelix.client.DialogueScreen;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.computer.LabSeatEntity;
import com.melmelix.ironman.lab.computer.client.LabDesktopScreen;
import com.melmelix.ironman.lab.generator.ArcGeneratorData;
import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.npc.NpcEntity;
import com.melmelix.options.ModOptions;
import com.melmelix.options.client.OptionsClient;
import com.melmelix.power.ModRules;
import com.melmelix.panther.PantherNet;
import com.melmelix.panther.PantherRegistry;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.asgard.HeimdallDialogue;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.fml.startup.MixinLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The host's client: none on a server run; on a client run, the client's own player and level. */
class HostClientTest {

    @Test
    void onAServerRunHeimdallsBifrostScreenReachesNoClient() {
        ServerPlayer p = Host.player();
        BlockPos at = Host.standAt(-14600, -14600, 2);
        NpcEntity heimdall = ModEntities.HEIMDALL.get().create(p.serverLevel());
        heimdall.moveTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        p.serverLevel().addFreshEntity(heimdall);
        int was = Worthiness.stored(p);
        Worthiness.set(p, Gate.BIFROST.of(p));
        try {
            // He grants the permit and sends the Bifrost screen, which no client is there to open.
            Host.interact(heimdall);
            assertTrue(HeimdallDialogue.hasPermit(p));
        } finally {
            HeimdallDialogue.usePermit(p);
            Worthiness.set(p, was);
            heimdall.discard();
        }
    }

    @Test
    void onAClientRunTheClientsOwnPlayerReceivesItsPayloads() throws Exception {
        String out = clientRun();
        assertTrue(out.contains("[client run] the server player's: true, in minecraft:overworld"), out);
        assertTrue(out.contains("[client run] mastery xp 37.0 on the client's player, 0.0 on the server's"), out);
        assertTrue(out.contains("[client run] after quantum enter: melmelix:quantum_realm, true, ticked true"), out);
    }

    @Test
    void onAClientRunThePlayerSeatedAtAPoweredLabDeskRidesItsSeatAndTheDeskTurnsTheView() throws Exception {
        String out = clientRun("desk");
        assertTrue(out.contains("[client run] seated: true, the desk open true, facing the monitors true"), out);
        assertTrue(out.contains("[client run] stood up: riding false, the desk open false"), out);
    }

    @Test
    void onAClientRunAskingEitriAboutTheForgeOpensTheForgeMenu() throws Exception {
        String out = clientRun("forge");
        assertTrue(out.contains("[client run] talking true, after ask_forge: ForgeMenuScreen"), out);
    }

    @Test
    void onAClientRunTheInventorysGearOpensTheOptionsAndAWorldOptionChangesOnTheServer() throws Exception {
        String out = clientRun("options");
        assertTrue(out.contains("[client run] after the gear: OptionsScreen"), out);
        assertTrue(out.contains("[client run] sent true, the server's flipped true"), out);
    }

    @Test
    void onAClientRunAClientOptionFlippedOnTheOptionsScreenIsSavedInTheConfigFolderOfAFreshGameFolder() throws Exception {
        Path game = Files.createTempDirectory("melmelix-game").resolve("game");
        String out = clientRun("saved", game.toString());
        Path saved = game.resolve("config").resolve("melmelix-options-client.properties");
        assertTrue(Files.isRegularFile(saved) && Files.readString(saved).contains("quest_toasts=false"), out);
    }

    @Test
    void onAClientRunLowPerformanceModeSwitchedOnOnTheOptionsScreenIsOnWhenTheGameStartsAgainReadFromItsConfigFile() throws Exception {
        Path game = Files.createTempDirectory("melmelix-game").resolve("game");
        String out = clientRun("performance", game.toString()) + clientRun("performance", game.toString());
        assertTrue(out.contains("[client run] low performance mode false") && out.contains("[client run] low performance mode true")
                && Files.readString(game.resolve("config").resolve("melmelix-client.toml")).contains("lowPerformanceMode = true"), out);
    }

    @Test
    void onAClientRunAGauntletWheelPickByItsKeyAndANumberKeyIsSavedInTheConfigFolderOfAFreshGameFolder() throws Exception {
        Path game = Files.createTempDirectory("melmelix-game").resolve("game");
        String out = clientRun("pick", game.toString());
        Path saved = game.resolve("config").resolve("melmelix-gauntlet-wheel.properties");
        assertTrue(Files.isRegularFile(saved) && Files.readString(saved).contains("=mind"), out);
    }

    @Test
    void job04_onAClientRunTheMindStonesLocateKeyTypedAStructureIdAndEnterRunsTheLocateAndClosesTheChat() throws Exception {
        String out = clientRun("locate");
        assertTrue(out.contains("[client run] ChatScreen, the locate's answer reached the player true, the chat closed true"), out);
    }

    @Test
    void onAClientRunStoryModeSwitchedOffOnTheOptionsScreenIsOffOnTheServerOnceItsConfirmationsYesIsClicked() throws Exception {
        String out = clientRun("story");
        assertTrue(out.contains("[client run] after no: OptionsScreen, the server's story mode on true"), out);
        assertTrue(out.contains("[client run] after yes: OptionsScreen, the server's story mode off true"), out);
    }

    @Test
    void onAClientRunANameTypedAfterTheSlingRingsSaveClickSavesTheDestination() throws Exception {
        String out = clientRun("ring");
        assertTrue(out.contains("[client run] SlingRingScreen, saved as home true"), out);
    }

    @Test
    void onAClientRunAnAttackClickThrowsTheRaisedVibraniumShield() throws Exception {
        String out = clientRun("shield");
        assertTrue(out.contains("[client run] thrown true"), out);
    }

    @Test
    void onAClientRunTheClientsCopyOfTheRiddenSteedKnowsItsOwnerAndItsRiderShiftsItsGear() throws Exception {
        String out = clientRun("steed");
        assertTrue(out.contains("[client run] the client's steed is its own true"), out);
        assertTrue(out.contains("[client run] its gear 2"), out);
    }

    @Test
    void onAClientRunAShiftScrollWithTheResizingQuantumBeltShrinksThePlayerAndKeepsTheHotbarSlot() throws Exception {
        String out = clientRun("belt");
        assertTrue(out.contains("[client run] sneaking true, shrunk true, the hotbar slot kept true"), out);
    }

    @Test
    void onAClientRunThePigAheadIsInTheClientsLevelAndTheStoneAndThePigAreLookedAtAndTheLeftButtonHitsThePig() throws Exception {
        String out = clientRun("sight");
        assertTrue(out.contains("[client run] the pig seen true, looking at the stone true"), out);
        assertTrue(out.contains("[client run] looking at the pig true"), out);
        assertTrue(out.contains("[client run] the left button hurt the server's pig true"), out);
        assertTrue(out.contains("[client run] the pig gone true"), out);
    }

    @Test
    void onAClientRunAnAttackClickSeatedAtASlotMachineSpinsItForItsStakeOfGold() throws Exception {
        String out = clientRun("slots");
        assertTrue(out.contains("[client run] seated true, gold 20, after the click 10"), out);
    }

    @Test
    void onAClientRunTheScanKeyHeldAtAPigLocksThePantherOntoItOnTheClientAndTheServer() throws Exception {
        String out = clientRun("lock");
        assertTrue(out.contains("[client run] locked on the client true, on the server true"), out);
    }

    @Test
    void onAClientRunThePanthersLockEasesTheViewTowardTheLockedPigFrameByFrame() throws Exception {
        String out = clientRun("aim");
        assertTrue(out.contains("[client run] the aim assist turned the view onto the pig true, the server's player's too true"), out);
    }

    @Test
    void onAClientRunAUseClickWithTheBookOfSpellsOpensTheGrimoireOnTheClient() throws Exception {
        String out = clientRun("book");
        assertTrue(out.contains("[client run] after the use click: GrimoireScreen"), out);
    }

    @Test
    void onAClientRunLettingGoOfTheUseButtonLowersTheShieldAndTheHotbarAndInventoryKeysWork() throws Exception {
        String out = clientRun("keys");
        assertTrue(out.contains("[client run] raised true, lowered on the server true, slot 1 on the server true, InventoryScreen"), out);
    }

    @Test
    void onAClientRunAStarfighterAndAFlyingAntRiddenWithTheForwardKeyHeldMoveOnTheServer() throws Exception {
        String out = clientRun("steer");
        assertTrue(out.contains("[client run] aboard the ship true, the server's ship moved true"), out);
        assertTrue(out.contains("[client run] on the ant true, the server's ant moved true"), out);
    }

    @Test
    void onAClientRunTheNaniteMicroscopesScreenStaysOpenAndTheWheelTurnsItsFocus() throws Exception {
        String out = clientRun("microscope");
        assertTrue(out.contains("[client run] sample true, open after ticks true, focus turned true"), out);
    }

    @Test
    void onAClientRunADragUpWithTheLeftButtonHeldRaisesTheNaniteMicroscopesFocus() throws Exception {
        String out = clientRun("drag");
        assertTrue(out.contains("[client run] focus raised by the drag true"), out);
    }

    @Test
    void onAClientRunTheMouseTurnsThePlayerAndPointsTheOpenGauntletWheelWhileTheViewStays() throws Exception {
        String out = clientRun("wheel");
        assertTrue(out.contains("[client run] with no screen the mouse turned the player true"), out);
        assertTrue(out.contains("[client run] the wheel open true, pointed at the other option true, the view kept true"), out);
    }

    @Test
    void onAClientRunTheHellChainsFirstAttackClickWhipsAndALaterOneWhipsAgain() throws Exception {
        String out = clientRun("whip");
        assertTrue(out.contains("[client run] first click whips true, a later click whips true"), out);
    }

    @Test
    void onAClientRunAGauntletTheServerGivesIsInTheClientsHandAndItsUseClickOpensItsSocketsOnTheClient() throws Exception {
        String out = clientRun("sync");
        assertTrue(out.contains("[client run] held true, the server's menu true, GauntletScreen, the client's socket holds the stone true"), out);
        assertTrue(out.contains("[client run] the click on the socket took the stone on the server true"), out);
        assertTrue(out.contains("[client run] closed by the server true"), out);
        assertTrue(out.contains("[client run] reopened, then closed by Escape on the server true"), out);
    }

    @Test
    void onAClientRunAWreckChestUseClickedWithAnEmptyHandShowsItsLootInTheChestScreen() throws Exception {
        String out = clientRun("chest");
        assertTrue(out.contains("[client run] ContainerScreen, its slots hold the loot true"), out);
    }

    @Test
    void onAClientRunAShrunkSuitedPlayerHoldingJumpChargesTheShrunkLeap() throws Exception {
        String out = clientRun("shrunk");
        assertTrue(out.contains("[client run] the client's scale 0.5, charging true, the server's charge started true"), out);
    }

    @Test
    void onAClientRunTheRiddenSkyBeastsCopyBecomesEmpoweredAndTheUseButtonSendsItsFlameKey() throws Exception {
        String out = clientRun("skybeast");
        assertTrue(out.contains("[client run] riding the beast true, empowered on the client true, flaming on the server true"), out);
    }

    @Test
    void onAClientRunThePenanceTurnsTheCastersViewOnTheClientAndTheServersPlayerTakesIt() throws Exception {
        String out = clientRun("penance");
        assertTrue(out.contains("[client run] staring true, the view turned true, the server's player's the same true"), out);
    }

    @Test
    void onAClientRunTheVibraniumShieldsChargeCarriesItsBearerOnTheClientAndTheServer() throws Exception {
        String out = clientRun("charge");
        assertTrue(out.contains("[client run] charging true, the server's bearer carried ahead true"), out);
    }

    @Test
    void onAClientRunTheHellChainsLassoThrownAtTheQuantumLeviathanLaunchesThePlayerOntoIt() throws Exception {
        String out = clientRun("lasso");
        assertTrue(out.contains("[client run] the chain's launch carried the player onto the beast on the server true, on the client true"), out);
    }

    @Test
    void onAClientRunGammaWalkedIntoAWallGrabsItAndClimbs() throws Exception {
        String out = clientRun("climb");
        assertTrue(out.contains("[client run] stopped at the wall true, climbing true, the server's player rose true"), out);
    }

    @Test
    void onAClientRunGammasBlindMassPunchIntoAWallBreaksPartOfIt() throws Exception {
        String out = clientRun("punch");
        assertTrue(out.contains("[client run] blind true, the wall broken true"), out);
    }

    @Test
    void onAClientRunACreativePlayerFlyingInTheHulkbusterKeepsItsFlightOnTheClient() throws Exception {
        String out = clientRun("creative");
        assertTrue(out.contains("[client run] piloting on the client true, creative on the client true, its flight kept true"), out);
    }

    @Test
    void onAClientRunABlockfallCabinetsHighScoreIsKeptInTheWorldFolder() throws Exception {
        String out = clientRun("arcade");
        assertTrue(out.contains("[client run] ArcadeScreen, the world folder's scores hold its blockfall high score true"), out);
    }

    @Test
    void onAClientRunTheWorldsOwnerNotAnOperatorFlipsAWorldRuleOnTheOptionsScreen() throws Exception {
        String out = clientRun("owner");
        assertTrue(out.contains("[client run] not an operator, the server's powerstone rule flipped true"), out);
    }

    @Test
    void onAClientRunXPressedAndLetGoAgainAndAgainHardDropsBlockfallsPiecesUntilTheGameIsOver() throws Exception {
        String out = clientRun("blockfall");
        assertTrue(out.contains("[client run] ArcadeScreen OVER after X pressed and let go"), out);
    }

    @Test
    void onAClientRunTheSneakKeySneaksOnceAWorkbenchsScreenIsLeftByEscape() throws Exception {
        String out = clientRun("bench");
        assertTrue(out.contains("[client run] BenchScreen, after Escape sneaking on the client true, on the server true"), out);
    }

    @Test
    void onAClientRunASneakingPlayerOnFlatGroundIs1Point5TallAndWalksAboutAThirdAsFastAsWithoutSneaking() throws Exception {
        String out = clientRun("sneakwalk");
        assertTrue(out.contains("[client run] 1.5 tall on the client true, on the server true; about 0.3 as fast true"), out);
    }

    @Test
    void onAClientRunWHeldIntoALadderOrAVineOnAWallClimbsItTheSneakKeyHoldsOnAndLetGoThePlayerSlidesDownUnhurt() throws Exception {
        String out = clientRun("ladder");
        for (String on : List.of("ladder", "vine"))
            assertTrue(out.contains("[client run] the " + on + " climbed on the client true, on the server true; held by the sneak key true; "
                    + "let go slid at most 0.15 a tick true, down true, unhurt true"), out);
    }

    @Test
    void job46_onAClientRunTheDreadCrawlCrawlsAlongTheDuct0Point6TallTwiceAsFarWithTheSprintKeyAndTheTripsEndStandsThePlayerUp() throws Exception {
        String out = clientRun("vent");
        assertTrue(out.contains("[client run] in the duct true, 0.6 tall on the client true, on the server true; past its first cells true, "
                + "about twice as far with the sprint key true; after the end standing on the client true, on the server true"), out);
    }

    @Test
    void job46_onAClientRunForwardIntoTheKolkataHatchFromWhereACaughtCrawlerIsPutBackDropsThePlayerDownItsLadderIntoTheDuct() throws Exception {
        String out = clientRun("hatch");
        assertTrue(out.contains("[client run] in the duct on the client true, on the server true, 0.6 tall on both true"), out);
    }

    @Test
    void job28_onAClientRunTheVanguardsLadderTakesThePlayerUpToTheUpperTurretStationWhichAnswersAUseClick() throws Exception {
        String out = clientRun("turretladder");
        assertTrue(out.contains("[client run] up the ladder on the client true, on the server true; the station looked at true, its answer true"), out);
    }

    @Test
    void job34_onAClientRunWHeldFromEuropasVaultSideGalleryIntoTheWayUpsLadderClimbsItOutOfTheVault() throws Exception {
        String out = clientRun("europa");
        assertTrue(out.contains("[client run] out of the vault on the client true, on the server true; never below the ladder's foot on the client true, on the server true"), out);
    }

    @Test
    void onAClientRunATamedSaddledHorseMountedByAUseClickGoesAheadWithWHeldAndTurnsWithItsRider() throws Exception {
        String out = clientRun("horse");
        assertTrue(out.contains("[client run] riding true, 3 blocks ahead true, facing its rider's turned yaw true"), out);
    }

    @Test
    void onAClientRunATamedSaddledHorseRiddenByAUseClickLeapsWhenTheJumpKeyHeld10TicksIsLetGo() throws Exception {
        String out = clientRun("leap");
        assertTrue(out.contains("[client run] riding true, risen above half a block true"), out);
    }

    @Test
    void onAClientRunASaddleUseClickedOnATamedHorseSaddlesItAndIsUsedUp() throws Exception {
        String out = clientRun("saddle");
        assertTrue(out.contains("[client run] saddled true, on the client true, the saddle used up true, riding false"), out);
    }

    @Test
    void job22_onAClientRunATamedSaddledQuantumAntRiddenWithWHeldIntoAWall8HighClimbsIt() throws Exception {
        String out = clientRun("antclimb");
        assertTrue(out.contains("[client run] tamed true, saddled true, riding true; risen 8 on the server true, on the client true"), out);
    }

    @Test
    void job22_onAClientRunATamedQuantumAntWhoseOwnerStandsOnAWall8HighClimbsItAndWalksOnToWithin3AndAHalf() throws Exception {
        String out = clientRun("antfollow");
        assertTrue(out.contains("[client run] tamed true; on the wall's top true, within 3.5 of its owner true, on the client true"), out);
    }

    @Test
    void job22_onAClientRunAPlayerStandingOnADriftingIslandMovesWithItOnBothSides() throws Exception {
        String out = clientRun("island");
        assertTrue(out.contains("[client run] standing on a drifting island: moved with it on the client true, on the server true, on its ground true"), out);
    }

    @Test
    void onAClientRunALitHellMountRiddenIntoLavaWalksOnItsSurface() throws Exception {
        String out = clientRun("lava");
        assertTrue(out.contains("[client run] riding true, lit on the client true, in the lava true, at its surface true"), out);
    }

    @Test
    void onAClientRunALitHorseRiddenIntoLavaLeapsOnAFullJumpThereAndWalksOutOntoTheShore() throws Exception {
        String out = clientRun("shore");
        assertTrue(out.contains("[client run] riding true, in the lava true, risen above half a block true, on the shore true"), out);
    }

    @Test
    void job43_onAClientRunTheHellCycleRiddenOverADropOf7AndRiddenAgainOnTheFlatRunsOnTheGroundAtItsFullPace() throws Exception {
        String out = clientRun("cycledrop");
        assertTrue(out.contains("[client run] riding true, off true, down the drop true, riding again true; on the ground on the client true, on the server true; "
                + "at its full pace on the client true, on the server true"), out);
    }

    @Test
    void job43_onAClientRunTheHellCycleRiddenWithWAndSprintHeldOffADropOf3AndOf7LandsWithin15TicksAndUpAStepOneHighAndRunsOnAtItsPace() throws Exception {
        String out = clientRun("cycleland");
        for (int drop : new int[] {3, 7})
            assertTrue(out.contains("[client run] off a drop of " + drop + ": riding true; on the ground within 15 ticks of leaving the top on the client true, "
                    + "on the server true; runs on at about 0.75 a tick on the client true, on the server true"), out);
        assertTrue(out.contains("[client run] into a step one high: riding true; up on it on the client true, on the server true; "
                + "runs on at about 0.75 a tick on the client true, on the server true"), out);
    }

    @Test
    void onAClientRunASurvivorTakenIntoTheSoulRealmStandsOnItsGround() throws Exception {
        String out = clientRun("soul");
        assertTrue(out.contains("[client run] in the realm true, alive true, above y 3.5 true"), out);
    }

    @Test
    void onAClientRunAnAttackClickAtAPigStandingInWaterHitsThePig() throws Exception {
        String out = clientRun("water");
        assertTrue(out.contains("[client run] the pig in the water hit true"), out);
    }

    @Test
    void onAClientRunASurvivalPlayerDropped12BlocksOntoStoneIsHurtByItsFallAndIntoWaterOneBlockDeepIsNot() throws Exception {
        String out = clientRun("fall");
        assertTrue(out.contains("[client run] fall event true, hurt true, into water one block deep hurt false"), out);
    }

    @Test
    void onAClientRunAStarfighterItsPilotPutInLandingModeTouchesDownOnTheFloor() throws Exception {
        String out = clientRun("land");
        assertTrue(out.contains("[client run] landing mode true, touched down true, on the ground true, on the floor true"), out);
    }

    @Test
    void job27_onAClientRunAStarfightersSecondPassengerIsAtItsSeatOnTheServerEveryTickOfItsFlight() throws Exception {
        String out = clientRun("passenger");
        assertTrue(out.contains("[client run] the villager in the second seat true, the ship flown true; the villager at its seat every tick true"), out);
    }

    @Test
    void job21_onAClientRunQuantumEnterInSurvivalSinksThePlayerSlowlyOntoTheRealmsGroundUnhurt() throws Exception {
        String out = clientRun("realm");
        assertTrue(out.contains("[client run] in the realm true, sinking slowly true, landed true, unhurt true"), out);
    }

    @Test
    void job55_onAClientRunTheSprintAndForwardKeysHeldSprintTheClientsPlayerAndTheServersFasterThanWalkingAndLetGoBothStop() throws Exception {
        String out = clientRun("sprint");
        assertTrue(out.contains("[client run] sprinting on the client true, on the server true; let go, on the client false, on the server false; faster than walking on the client true, on the server true"), out);
    }

    @Test
    void job33_onAClientRunAWalkLetGoOnTheAsteroidsIceCoastsSeveralTimesAsFarAsOnStoneWhereItKeepsItsPace() throws Exception {
        String out = clientRun("ice");
        assertTrue(out.contains("[client run] walked on stone at its pace true; let go on the ice, coasted over 4 times as far as on stone on the client true, on the server true"), out);
    }

    @Test
    void job33_onAClientRunAPlayerPut1Point5AboveABeaconsAndADerelictsDeckInTheirGravityBoxesIsOnItWithin40TicksAndWeightlessAgainInOpenSpace() throws Exception {
        String out = clientRun("deck");
        for (String kind : List.of("beacon", "derelict"))
            assertTrue(out.contains("[client run] at the " + kind + ": on the deck within 40 ticks on the client true, on the server true; "
                    + "weightless again in open space on the client true, on the server true"), out);
    }

    @Test
    void job33_onAClientRunASurvivalPlayerWhoWalksWithWOntoALiveConduitIsShockedOnTheServer() throws Exception {
        String out = clientRun("conduit");
        assertTrue(out.contains("[client run] walked onto the live conduit: shocked true"), out);
    }

    @Test
    void job33_onAClientRunTheAttackKeyHeldInSurvivalOnALiveConduitShocksThePlayerAndBreaksItAndOnANaniteFormationLeavesANaniteScar() throws Exception {
        String out = clientRun("conduitbreak");
        assertTrue(out.contains("[client run] the conduit's hit shocks true, broken true, the pickaxe worn 1; the formation leaves a nanite scar true"), out);
    }

    @Test
    void job55_onAClientRunASneakPressKeepsTheSerumStancesSprintOnBothSidesAndStartsTheShieldSlideWhichHurtsAndTripsAZombie() throws Exception {
        String out = clientRun("slide");
        assertTrue(out.contains("[client run] sprinting on the client true, on the server true; after the sneak press, on the client true, on the server true; "
                + "sliding true, the zombie hurt true, tripped true; forward let go, on the client false, on the server false"), out);
    }

    @Test
    void job55_onAClientRunAPlayerWhoseFoodTheServerSetTo5HasFood5OnTheClientAndDoesNotSprintWithTheSprintKey() throws Exception {
        String out = clientRun("hungry");
        assertTrue(out.contains("[client run] food on the client 5, sprinting on the client false, on the server false"), out);
    }

    @Test
    void job55_onAClientRunTheHelmetsResultClickedWithLeftShiftHeldOnTheKeyboardMovesBothHelmetsIntoTheInventoryAndEmptiesTheGrid() throws Exception {
        String out = clientRun("shiftcraft");
        assertTrue(out.contains("[client run] the crafting screen open true, the helmet shown true; after the shift-click 2 helmets in the inventory, "
                + "none on the cursor true, the grid empty true"), out);
    }

    @Test
    void job55_onAClientRunTheSuperSoldierHelmetShiftClickedInTheInventoryScreenGoesToTheEmptyHeadSlotAndBackAndAChestplateOutOfTheOffHandToTheEmptyChest() throws Exception {
        String out = clientRun("wear");
        assertTrue(out.contains("the helmet to the head true, back into the inventory true")
                && out.contains("a chestplate out of the off hand to the chest true"), out);
    }

    @Test
    void job72_onAClientRunTheEyeOfAgamottoShiftClickedInTheInventoryScreenGoesToTheFreeChestSlotAndWithTheChestTakenToTheAccessorySlot() throws Exception {
        String out = clientRun("wear");
        assertTrue(out.contains("the Eye to the chest true") && out.contains("the chest taken, the Eye to the accessory slot true"), out);
    }

    @Test
    void job72_onAClientRunAnElytraInTheCapeSlotUnderAChestplateGlidesForwardOnBothSidesWhenTheJumpKeyIsPressedInTheAirAndLandingTheJackpotSceneOrTheTurretsHoldEndsIt() throws Exception {
        String out = clientRun("glide");
        String glides = "glides on the client true, on the server true, forward true, sinking far less than a fall true, the elytra worn true, "
                + "landing ends it true";
        assertTrue(out.contains("cape: " + glides) && out.contains("chest: " + glides)
                && out.contains("none: glides on the client false, on the server false")
                && out.contains("broken: glides on the client false, on the server false")
                && out.contains("jackpot: glides on the client true, on the server true, the jackpot's scene true ends it on the client within 3 ticks true")
                && out.contains("turrets: glides on the client true, on the server false, the hold ends it on the client within 5 ticks true")
                && out.contains("after the hold: " + glides), out);
    }

    @Test
    void job11_onAClientRunASneakPressFlyingAMark8BlocksUpLookingSteeplyDownStartsTheNoseDiveWhichLands() throws Exception {
        String out = clientRun("dive");
        assertTrue(out.contains("[client run] flying true, diving on the client true, on the server true, landed true"), out);
    }

    @Test
    void job54_onAClientRunASneakPressFlyingStormbreaker8BlocksUpLookingSteeplyDownStartsTheNoseDiveWhichLands() throws Exception {
        String out = clientRun("stormdive");
        assertTrue(out.contains("[client run] flying true, diving on the client true, on the server true, landed true"), out);
    }

    @Test
    void job54_onAClientRunAMjolnirFlightsBoostComesBackAfterANoseDiveWhileSprintIsHeld() throws Exception {
        String out = clientRun("boostdive");
        assertTrue(out.contains("[client run] flying true, boosting on the client true, on the server true; diving on the client true, on the server true; "
                + "pulled out on the client true, on the server true; boosting again on the client true, on the server true"), out);
    }

    @Test
    void onAClientRunAPlayerGivenAMotionThatHasLandedIsNotLiftedByALaterHurt() throws Exception {
        String out = clientRun("motion");
        assertTrue(out.contains("[client run] landed true, lifted by the hurt false"), out);
    }

    @Test
    void job14_onAClientRunASuitCaseOpenedWithTheSneakHeldOnPlaysItsWholeUnfoldWhileASneakPressedAgainFastForwardsIt() throws Exception {
        String out = clientRun("caseheld");
        assertTrue(out.contains("[client run] worn with the sneak held on true, its whole unfold true; pressed again true, fast-forwarded true"), out);
    }

    @Test
    void job38_onAClientRunASurvivalPlayerWhosePassHasRunOutBoardsAMaglevCarAtStationWestByTheUseKeyAndRidesItIntoTheShieldToW0() throws Exception {
        String out = clientRun("maglev");
        assertTrue(out.contains("[client run] the pass run out true, boarded by the use key true; never unseated true, inside the shield true, at W0 true"), out);
    }

    @Test
    void job60_onAClientRunTheUseKeyAtTheSiegeJetFromTheHangarsSidePastTheHangarsLightBlocksStartsItsFlight() throws Exception {
        String out = clientRun("jet");
        assertTrue(out.contains("[client run] the crosshair on the jet true, its flight started true"), out);
    }

    @Test
    void job60_onAClientRunBannerInTheHelicarrierLabTalksBeforeSiegeMarkBackAndIsNoLongerCopiedToTheClientAfterIt() throws Exception {
        String out = clientRun("banner");
        assertTrue(out.contains("[client run] before the mark: copied true, picked true, talks true; after siege mark back: copied false, picked false, talks false"), out);
    }

    @Test
    void job69_onAClientRunTheAttackKeyHeldOnDirtWithTheVibraniumShieldRaisedLeavesItAndWithAPickaxeBreaksIt() throws Exception {
        String out = clientRun("dirt");
        assertTrue(out.contains("[client run] with the shield raised the dirt stays true, the shield still raised true; with a pickaxe it breaks true"), out);
    }

    @Test
    void job43_onAClientRunARiderOfTheHellCycleAtLevel5IsAtItsSeatOnTheServerEveryTick() throws Exception {
        String out = clientRun("cycleseat");
        assertTrue(out.contains("[client run] at level 5 true, riding true; the server's player at its seat every tick true"), out);
    }

    @Test
    void job43_onAClientRunTheHamaxeManifestedIsInTheClientsHandAndTheAttackKeyHeldBreaksStoneWithinAFewTicks() throws Exception {
        String out = clientRun("hamaxe");
        assertTrue(out.contains("[client run] the server's slot 1 true, the client's true, the hamaxe in the client's hand true; "
                + "the stone broken within 10 ticks true"), out);
    }

    @Test
    void job02_onAClientRunTheCutsceneSkipsSavedByOneClientStartReachTheServerAtTheNextStartsLogin() throws Exception {
        Path game = Files.createTempDirectory("melmelix-game").resolve("game");
        String out = clientRun("skips", game.toString()) + clientRun("skips", game.toString());
        assertTrue(out.contains("[client run] at the login the server skips the forge cutscene false, the gantry false")
                && out.contains("[client run] at the login the server skips the forge cutscene true, the gantry true"), out);
    }

    @Test
    void job04_onAClientRunAnIllusoryAppleClickedIntoTheInventoryScreensCraftGridLeavesItOnBothSidesByTheNextTick() throws Exception {
        String out = clientRun("illusion");
        assertTrue(out.contains("[client run] in the grid at the click 2 on the client; a tick later 0 on the server, 0 on the client"), out);
    }

    @Test
    void job46_onAClientRunQDropsOneOfTheSelectedStackThrownByThePlayerAndOverItsSlotInTheInventoryScreenOneMore() throws Exception {
        String out = clientRun("drop");
        assertTrue(out.contains("[client run] after Q: 4 apples on the server, 4 on the client, 1 apple thrown by the player true; "
                + "Q over their slot in the inventory: 3 on the server"), out);
    }

    /** The tests' host is a server run, so a client run is the launcher's in a JVM of its own. */
    private static String clientRun(String... args) throws Exception {
        List<String> line = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx2g", "-Dmelmelix.gameDir=" + System.getProperty("melmelix.gameDir", "run"), "-cp", System.getProperty("java.class.path"),
                ClientRun.class.getName()));
        line.addAll(List.of(args));
        Process run = new ProcessBuilder(line).redirectErrorStream(true).start();
        run.getOutputStream().close();
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!run.waitFor(60, TimeUnit.SECONDS)) run.destroyForcibly();
        return out;
    }

    /**
     * A client run: once the player has joined, the server sends it its Panther mastery; with "desk",
     * the player sits at a powered lab desk and stands up again; with "forge", it asks Eitri about his forge;
     * with "options", it clicks the gear on its inventory and asks the server to flip a world option; with "saved", in
     * the game folder given (not made yet), it does so, then types "quest" in the options' search and clicks its switch; with
     * "story", it opens the options screen by the gear, searches Story Mode and clicks its row, then No on the confirmation,
     * and again, then Yes; with "ring", it wears the sling ring and opens its destinations by a use click with the sneak key held,
     * clicks Save, types "home" and presses Enter; with
     * "shield", it raises the Vibranium shield and clicks attack; with "steed", it mounts its Hellfire Steed and asks for
     * its second gear; with "belt", it holds the sneak key with the quantum belt suited and resizing and scrolls down;
     * with "sight", it sees a pig come and go and looks at a stone block and at the pig;
     * with "slots", it sits at a slot machine with gold and clicks attack; with "lock", it wears the Panther's herb with
     * its senses on and holds the scan key at a pig; with "aim", it does so, then stays locked a second of ticks; with
     * "book", it clicks use with the book of spells in hand; with
     * "keys", it holds and lets go of the use button with the Vibranium shield, then presses hotbar key 2 and the inventory key;
     * with "steer", it places and boards a starfighter by use clicks and holds W and jump, then rides a Flying Ant with W;
     * with "microscope", it clicks use at a nanite microscope with a vial, then empty-handed, and turns the wheel on its
     * screen; with "drag", that and then drags up on the screen with the left button held; with "wheel", it moves the
     * mouse with no screen, then holds the gauntlet wheel's key with a gauntlet of two stones and moves the mouse
     * away from the option the wheel opened on; with "whip", it clicks attack twice with the hell chain;
     * with "sync", the server gives it a gauntlet with the Space Stone seated, it use-clicks it and clicks the stone's socket,
     * then the server closes the menu; it opens it again and presses Escape; with "chest", it use-clicks a wreck's chest;
     * with "shrunk", suited with the quantum belt and shrunk to half by the server, it holds the jump key; with "skybeast",
     * flame on, it is put on a Quantum Leviathan (its hell form, the Sky Beast) and holds the use button once it has changed;
     * with "penance", creative and flame on, it casts the judgement stare at a zombie ahead while looking 20 degrees aside;
     * with "charge", it raises the Vibranium shield with the use button and presses the sprint key; with "lasso", flame on,
     * it spins the hell chain with the use button held, looking at a Quantum Leviathan ahead, and lets go; with "climb",
     * in Gamma's form, it holds W toward a stone wall; with "punch", in Gamma's form, it throws a Mass Punch at a
     * cobblestone wall ahead with no one to home on; with "creative", creative and flying, it steps into a Hulkbuster suit;
     * with "pick", in the game folder given, it presses the gauntlet wheel's key with a gauntlet of two stones, then number key 2;
     * with "locate", with a gauntlet whose Mind Stone has Locate unlocked, it presses Locate's ability key, types a structure id
     * into the chat line the key opens, a letter too many taken back by Backspace, and presses Enter;
     * with "arcade", it use-clicks a Blockfall cabinet ahead, presses Enter, X (a hard drop), Escape and Q; with "blockfall",
     * it does so, presses Enter, then presses and lets go of X until the game is over; with "owner", no longer an operator
     * (a world without cheats), it opens the options by the gear, searches the Power Stone's rule and clicks its switch;
     * with "bench", it use-clicks a makeshift workbench ahead, presses Escape, and half a second later holds the sneak key;
     * with "sneakwalk", survival, it holds W, then the sneak key and W; with "ladder", survival, it holds W into a ladder
     * on a stone wall, holds the sneak key and lets go of W, then lets go, and so at a vine on the wall; with "vent", on the Kolkata trip in the facility, the
     * dread crawl drops it into the duct, where it holds W, then W and the sprint key, then the trip is ended;
     * with "hatch", so, put where a caught crawler is put back, it holds W toward the hatch and lets go; with "turretladder",
     * in the vanguard's interior, it holds W toward the ladder up to the upper turret station, turns round, steps off and use-clicks it;
     * with "europa", survival with an oxygen tank in the slot, in Europa's vault's side gallery facing the way up's ladder, it holds W;
     * with "horse", it use-clicks a tamed saddled horse ahead with an empty hand, holds W 40 ticks, lets go and moves the mouse;
     * with "leap", it use-clicks such a horse, holds the jump key 10 ticks and lets go; with "saddle", it use-clicks a tamed
     * horse with no saddle ahead with a saddle in hand; with "antclimb", creative, it use-clicks a Quantum ant ahead with a
     * Prism Shard, a saddle and an empty hand, and holds W toward a stone wall 8 high; with "antfollow", so, it use-clicks
     * the ant with a Prism Shard only and is put on the wall's top; with "lava", creative, the contract
     * worn and flame on, it use-clicks such a horse and holds W toward a lava pool ahead; with "shore", so, it rides into a
     * short lava pool, holds the jump key 10 ticks there and lets go, then holds W toward the pool's far shore;
     * with "cycledrop", creative, the contract worn, it summons the hell cycle by its key, rides it by a use click with W and
     * the sprint key held over a drop of 7, gets off by the sneak key as it comes down and rides it again on the flat; with
     * "cycleland", so, it rides the cycle by a use click with W and the sprint key held along each of three stone runs, off a
     * drop of 3, off a drop of 7 and into a step one high, and gets off by the sneak key;
     * with "performance", in the game folder given, it opens the options by the gear and searches Low Performance Mode,
     * then clicks its switch if it is off;
     * with "soul", survival, it is taken into the Soul Realm as the sacrifice takes its survivor; with "water", it clicks
     * attack at a pig standing in water 2 blocks ahead (as the Soul Realm's worm swims); with "fall", survival, it is
     * dropped 12 blocks onto stone, then into water one block deep; with "land", it places and boards a starfighter by use clicks, holds jump to rise, lets go
     * and presses the ship's land key; with "realm", survival, it types `melmelix quantum enter`; with "motion", survival,
     * the server gives it a motion of (0.5, 0.9, 0) and, once it has landed, hurts it by 1 (magic); with "sprint", survival,
     * it holds W, then W and the sprint key, and lets go; with "slide", survival with the serum's stance at mastery 35, it
     * holds W and the sprint key toward a zombie, presses the sneak key and lets go of W; with "hungry", survival, its food set
     * to 5 by the server, it holds W and the sprint key; with "dive", in a flying Mark 8 blocks up looking steeply down, it
     * presses the sneak key; with "stormdive", so, flying Stormbreaker (use-clicked) instead of the Mark; with "boostdive",
     * flying Mjolnir 34 blocks up and boosting with W and the sprint key held, it dives by a sneak press looking steeply down
     * and pulls out by looking up; with "caseheld", Mark 5 folded into its case, it opens the case by a use click with the sneak
     * key held and holds it on, then folds it again and opens it so, lets go of the sneak key and presses it again; with
     * "ice", survival, it holds W for 20 ticks and lets go on stone, then on the asteroids' ice; with "deck", survival with an
     * oxygen tank in the slot, in space, it types `ibadventure goto beacon`, is put 1.5 above a deck in the beacon's gravity box
     * and then back in open space, and so after `ibadventure goto derelict`; with "maglev", survival, it types `wakanda`, is put
     * on station_west's deck, and once its pass has run out, turns its view onto a line W car standing there and use-clicks it;
     * with "jet", Chapter 6's hx.escape set, it types `siege mark briefed` and `melmelix quest helicarrier tp`, is put 3.6 from its
     * siege jet on the hangar's side, looks at the jet's middle and presses the use key; with "banner", so and recruited by the
     * director, it looks at Banner in the Helicarrier's lab and presses the use key, then types `siege mark back` and does so again;
     * with "conduit", survival, it holds W 20 ticks on a stone floor toward a live conduit laid in it 4 ahead; with "island",
     * survival, it types `melmelix quantum enter` and is put on the top of a drift island near it; with "dirt", survival, it
     * holds the attack key on dirt ahead with the Vibranium shield raised by the use button, cooling down,
     * then with a pickaxe; with "cycleseat", so as "cycleland", it rides the hell cycle at level 5 with W and the sprint key
     * held; with "skips", in the game folder given, it tells whether the server has its cutscene skips after the login's tick
     * and switches them on on the options screen; with "drop", 5 apples in hand, it presses Q, then opens its inventory
     * and presses Q over their slot; with "shiftcraft", survival, it use-clicks a crafting table ahead whose grid the server
     * fills with two of each of the Super Soldier helmet's items in its pattern, presses left Shift, clicks the result and
     * lets go of Shift; with "passenger", so as "steer", it boards a starfighter with a villager put in its second seat and
     * flies it with W and jump held; with "hamaxe", survival, the contract worn, the Rider's mastery at its top and flame on, a
     * gauntlet in its selected slot, it manifests the hamaxe, then holds the attack key on stone ahead;
     * with "illusion", two golden apples of an ended mirage cast in its inventory, it clicks them into the inventory screen's craft grid;
     * with "wear", survival, it opens its inventory with E and, left Shift held, clicks cobblestone, bread, the Super Soldier helmet
     * (and then the head slot), an elytra, the Eye of Agamotto and a shield, then the Eye and an elytra with the chest taken, an empty slot,
     * and an iron chestplate in the off hand with the chest free; with "glide", survival, 40 blocks up over a stone floor, it
     * presses the jump key in the air, keeps looking level 30 ticks, then looks 10 degrees down till it stands: an iron chestplate worn
     * and an elytra in the cape slot, an elytra worn, the chestplate alone, the chestplate and an elytra at one point left, and an elytra
     * worn in the quantum turrets' hold (started as a turret's hit starts it, then waited out on the floor) and after it;
     * then, an elytra worn, it presses the jump key in the air and the casino jackpot's scene starts as the slot machine starts it.
     */
    public static final class ClientRun {
        public static void main(String[] args) throws Exception {
            if (!(ClientRun.class.getClassLoader() instanceof MixinLoader)) {
                // As the launcher's main does: the game and the mod again, through the loader with the client's mixins.
                System.setProperty("fml.dist", "client");
                ClassLoader loader = new MixinLoader(ClientRun.class.getClassLoader());
                Thread.currentThread().setContextClassLoader(loader);
                Class.forName(ClientRun.class.getName(), true, loader).getMethod("main", String[].class)
                        .invoke(null, (Object) args);
                return;
            }
            if (args.length > 1) System.setProperty("melmelix.gameDir", args[1]);
            Launcher l = Launcher.start(Dist.CLIENT);
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer me = mc.player;
            if (args.length > 0) {
                if (args[0].equals("forge")) forge(l, mc);
                else if (args[0].equals("options")) options(l, mc);
                else if (args[0].equals("saved")) saved(l, mc);
                else if (args[0].equals("story")) story(l, mc);
                else if (args[0].equals("ring")) ring(l, mc);
                else if (args[0].equals("shield")) shield(l, mc);
                else if (args[0].equals("steed")) steed(l, mc);
                else if (args[0].equals("belt")) belt(l, mc);
                else if (args[0].equals("sight")) sight(l, mc);
                else if (args[0].equals("slots")) slots(l, mc);
                else if (args[0].equals("lock")) lock(l, mc);
                else if (args[0].equals("aim")) aim(l, mc);
                else if (args[0].equals("book")) book(l, mc);
                else if (args[0].equals("keys")) keys(l, mc);
                else if (args[0].equals("steer")) steer(l, mc);
                else if (args[0].equals("microscope")) microscope(l, mc);
                else if (args[0].equals("drag")) drag(l, mc);
                else if (args[0].equals("wheel")) wheel(l, mc);
                else if (args[0].equals("whip")) whip(l, mc);
                else if (args[0].equals("sync")) sync(l, mc);
                else if (args[0].equals("chest")) chest(l, mc);
                else if (args[0].equals("shrunk")) shrunk(l, mc);
                else if (args[0].equals("skybeast")) skybeast(l, mc);
                else if (args[0].equals("penance")) penance(l, mc);
                else if (args[0].equals("charge")) charge(l, mc);
                else if (args[0].equals("lasso")) lasso(l, mc);
                else if (args[0].equals("climb")) climb(l, mc);
                else if (args[0].equals("punch")) punch(l, mc);
                else if (args[0].equals("creative")) creative(l, mc);
                else if (args[0].equals("pick")) pick(l, mc);
                else if (args[0].equals("locate")) locate(l, mc);
                else if (args[0].equals("arcade")) arcade(l, mc);
                else if (args[0].equals("owner")) owner(l, mc);
                else if (args[0].equals("blockfall")) blockfall(l, mc);
                else if (args[0].equals("bench")) bench(l, mc);
                else if (args[0].equals("sneakwalk")) sneakwalk(l, mc);
                else if (args[0].equals("ladder")) ladder(l, mc);
                else if (args[0].equals("vent")) vent(l, mc);
                else if (args[0].equals("hatch")) hatch(l, mc);
                else if (args[0].equals("turretladder")) turretladder(l, mc);
                else if (args[0].equals("europa")) europa(l, mc);
                else if (args[0].equals("horse")) horse(l, mc);
                else if (args[0].equals("leap")) leap(l, mc);
                else if (args[0].equals("saddle")) saddle(l, mc);
                else if (args[0].equals("antclimb")) antclimb(l, mc);
                else if (args[0].equals("antfollow")) antfollow(l, mc);
                else if (args[0].equals("lava")) lava(l, mc);
                else if (args[0].equals("shore")) shore(l, mc);
                else if (args[0].equals("cycledrop")) cycledrop(l, mc);
                else if (args[0].equals("cycleland")) cycleland(l, mc);
                else if (args[0].equals("performance")) performance(l, mc);
                else if (args[0].equals("soul")) soul(l, mc);
                else if (args[0].equals("water")) water(l, mc);
                else if (args[0].equals("conduitbreak")) conduitBreak(l, mc);
                else if (args[0].equals("fall")) fall(l, mc);
                else if (args[0].equals("land")) land(l, mc);
                else if (args[0].equals("realm")) realm(l, mc);
                else if (args[0].equals("motion")) motion(l, mc);
                else if (args[0].equals("sprint")) sprint(l, mc);
                else if (args[0].equals("slide")) slide(l, mc);
                else if (args[0].equals("hungry")) hungry(l, mc);
                else if (args[0].equals("dive")) dive(l, mc, false);
                else if (args[0].equals("stormdive")) dive(l, mc, true);
                else if (args[0].equals("boostdive")) boostdive(l, mc);
                else if (args[0].equals("caseheld")) caseheld(l, mc);
                else if (args[0].equals("ice")) ice(l, mc);
                else if (args[0].equals("deck")) deck(l, mc);
                else if (args[0].equals("maglev")) maglev(l, mc);
                else if (args[0].equals("jet")) jet(l, mc);
                else if (args[0].equals("banner")) banner(l, mc);
                else if (args[0].equals("conduit")) conduit(l, mc);
                else if (args[0].equals("island")) island(l, mc);
                else if (args[0].equals("dirt")) dirt(l, mc);
                else if (args[0].equals("cycleseat")) cycleseat(l, mc);
                else if (args[0].equals("skips")) skips(l, mc);
                else if (args[0].equals("drop")) drop(l, mc);
                else if (args[0].equals("illusion")) illusion(l, mc);
                else if (args[0].equals("shiftcraft")) shiftcraft(l, mc);
                else if (args[0].equals("passenger")) passenger(l, mc);
                else if (args[0].equals("hamaxe")) hamaxe(l, mc);
                else if (args[0].equals("wear")) wear(l, mc);
                else if (args[0].equals("glide")) glide(l, mc);
                else desk(l, mc, me);
                l.stop();
                return;
            }
            System.out.println("[client run] the server player's: " + (me.getId() == l.player.getId()
                    && me.getUUID().equals(l.player.getUUID()) && me.position().equals(l.player.position())
                    && mc.level.getEntity(me.getId()) == me) + ", in " + mc.level.dimension().location());
            PacketDistributor.sendToPlayer(l.player, new PantherNet.MasteryXp(37f, -1));
            System.out.println("[client run] mastery xp " + me.getData(PantherRegistry.XP) + " on the client's player, "
                    + l.player.getData(PantherRegistry.XP) + " on the server's");
            int[] ticks = {0};
            NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> { if (e.getEntity() == me) ticks[0]++; });
            l.run("melmelix quantum enter");
            l.tick(5);
            System.out.println("[client run] after quantum enter: " + mc.level.dimension().location() + ", "
                    + me.position().equals(l.player.position()) + ", ticked " + (ticks[0] >= 5));
            l.stop();
        }

        /** The belt suited and resizing (its core slot reaches the client); the sneak key pressed, then the wheel turned down. */
        private static void belt(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.quantum.belt.BeltRegistry.QUANTUM_BELT.get()));
            com.melmelix.quantum.belt.QuantumBelt.setSuited(l.player, true);
            com.melmelix.quantum.belt.QuantumBelt.setResizing(l.player, true);
            int slot = mc.player.getInventory().selected;
            mc.keyboardHandler.keyPress(0L, mc.options.keyShift.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(2);
            mc.mouseHandler.onScroll(0L, 0.0, -1.0);
            l.tick(40);
            System.out.println("[client run] sneaking " + l.player.isShiftKeyDown() + ", shrunk "
                    + (com.melmelix.quantum.resize.Resize.scale(l.player) < 1.0f) + ", the hotbar slot kept "
                    + (mc.player.getInventory().selected == slot));
        }

        /** The player on a stone floor 15 blocks long at a place of its own, facing as given, as Host.standAt does on a server run. */
        private static BlockPos standAt(Launcher l, float yRot, float xRot) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14900, 100, -14900);
            for (int dz = -7; dz <= 7; dz++) level.setBlock(at.offset(0, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yRot, xRot);
            return at;
        }

        /** The client's player turned to look at the point. */
        private static void lookAt(Minecraft mc, net.minecraft.world.phys.Vec3 at) {
            net.minecraft.world.phys.Vec3 to = at.subtract(mc.player.getEyePosition());
            mc.player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            mc.player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, Math.hypot(to.x, to.z))));
        }

        /** A pig {@code dz} blocks south of the place. */
        private static net.minecraft.world.entity.animal.Pig pig(Launcher l, BlockPos at, int dz) {
            net.minecraft.world.entity.animal.Pig pig = net.minecraft.world.entity.EntityType.PIG.create(l.player.serverLevel());
            pig.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + dz + 0.5, 0f, 0f);
            l.player.serverLevel().addFreshEntity(pig);
            return pig;
        }

        /** A pig 6 blocks ahead comes into the client's level; a stone 3 blocks ahead, then the pig 2 ahead, are looked at. */
        private static void sight(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f), stone = at.offset(0, 1, 3);
            l.player.serverLevel().setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
            net.minecraft.world.entity.animal.Pig pig = pig(l, at, 6);
            l.tick(2);
            System.out.println("[client run] the pig seen " + (mc.level.getEntity(pig.getId()) instanceof net.minecraft.world.entity.animal.Pig)
                    + ", looking at the stone " + (mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult b
                    && b.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK && b.getBlockPos().equals(stone)));
            pig.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            mc.player.setXRot(30f);
            l.tick(2);
            System.out.println("[client run] looking at the pig " + (mc.crosshairPickEntity != null
                    && mc.crosshairPickEntity == mc.level.getEntity(pig.getId()) && mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY));
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            System.out.println("[client run] the left button hurt the server's pig " + (pig.getHealth() < pig.getMaxHealth()));
            pig.discard();
            l.tick(2);
            System.out.println("[client run] the pig gone " + (mc.level.getEntity(pig.getId()) == null));
        }

        /**
         * Locked onto a pig 6 blocks ahead, the view level as the player stood, so 10 degrees above the pig's middle;
         * a second more of ticks at the host's 20 a second, each with its frame, and the view is on the pig.
         */
        private static void aim(Launcher l, Minecraft mc) throws InterruptedException {
            net.minecraft.world.entity.animal.Pig pig = lock(l, mc);
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                l.tick(1);
            }
            net.minecraft.world.phys.Vec3 to = mc.level.getEntity(pig.getId()).getBoundingBox().getCenter()
                    .subtract(mc.player.getEyePosition()).normalize();
            System.out.println("[client run] the aim assist turned the view onto the pig "
                    + (Math.toDegrees(Math.acos(Math.min(1.0, to.dot(mc.player.getViewVector(1f))))) < 2.0)
                    + ", the server's player's too " + (l.player.getXRot() == mc.player.getXRot()));
        }

        /** The Panther's herb worn and its senses turned on by the ability's payload; the scan key held at a pig ahead. */
        private static net.minecraft.world.entity.animal.Pig lock(Launcher l, Minecraft mc) {
            net.minecraft.world.entity.animal.Pig pig = pig(l, standAt(l, 0f, 0f), 6);
            com.melmelix.accessory.CoreSlot.set(l.player, com.melmelix.panther.PantherRegistry.herb());
            // Past the server's first three seconds, whose long ticks (Asgard's knights muster, the space station is built)
            // would outlast the 3 seconds in which the client forgets the senses' state unless it is resent.
            l.tick(60);
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.PANTHER_SENSES.ordinal()));
            l.tick(2);
            mc.keyboardHandler.keyPress(0L, com.melmelix.ironman.suitfx.hud.client.HaloKeys.SCAN.getKey().getValue(), 0,
                    org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(15);
            System.out.println("[client run] locked on the client " + (com.melmelix.panther.client.PantherLockClient.locked()
                    && com.melmelix.panther.client.PantherLockClient.target() == mc.level.getEntity(pig.getId()))
                    + ", on the server " + (com.melmelix.panther.PantherLock.target(l.player) == pig));
            return pig;
        }

        /** A starfighter placed ahead and boarded by use clicks, flown with W and jump held; then a Flying Ant called and ridden with W. */
        private static void steer(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = board(l, mc);
            net.minecraft.world.entity.Entity ship = l.player.getVehicle();
            net.minecraft.world.phys.Vec3 was = ship == null ? null : ship.position();
            int up = mc.options.keyUp.getKey().getValue(), jump = mc.options.keyJump.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(20);
            System.out.println("[client run] aboard the ship " + (ship instanceof com.melmelix.space.ship.SpaceshipEntity)
                    + ", the server's ship moved " + (ship != null && ship.position().distanceTo(was) > 1.0));
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.player.stopRiding();
            ship.discard();
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(com.melmelix.quantum.belt.BeltRegistry.QUANTUM_BELT.get()));
            com.melmelix.quantum.belt.QuantumBelt.setSuited(l.player, true);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            l.tick(2);
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.ANT_MOUNT.ordinal()));
            l.tick(1);
            net.minecraft.world.entity.Entity ant = l.player.getVehicle();
            was = ant == null ? null : ant.position();
            l.tick(20);
            System.out.println("[client run] on the ant " + (ant instanceof com.melmelix.quantum.antman.FlyingAntEntity)
                    + ", the server's ant moved " + (ant != null && ant.position().distanceTo(was) > 1.0));
        }

        /** A nanite microscope ahead; a use click with a vial puts the sample on, an empty-handed one opens its screen. */
        private static void microscope(Launcher l, Minecraft mc) throws Exception {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14900, 100, -14900), scope = at.offset(0, 0, 2);
            level.setBlock(scope, com.melmelix.nanotech.NanoRegistry.NANITE_MICROSCOPE.get().defaultBlockState(), 3);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 30f);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(
                        com.melmelix.nanotech.NanoRegistry.NANITE_VIAL.get()));
            }
            l.tick(1);
            mc.options.keyUse.click();
            l.tick(2);
            boolean sample = level.getBlockEntity(scope) instanceof com.melmelix.nanotech.MicroscopeBlockEntity be && be.hasSample();
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            }
            mc.options.keyUse.click();
            l.tick(5);
            boolean open = mc.screen instanceof com.melmelix.nanotech.client.MicroscopeScreen;
            mc.mouseHandler.onScroll(0L, 0.0, 5.0);
            var focus = com.melmelix.nanotech.client.MicroscopeScreen.class.getDeclaredField("focus");
            focus.setAccessible(true);
            System.out.println("[client run] sample " + sample + ", open after ticks " + open + ", focus turned "
                    + (open && focus.getFloat(mc.screen) != 0.5f));
        }

        /** The microscope's screen open; the left button pressed, the cursor moved 40 pixels up, the button let go. */
        private static void drag(Launcher l, Minecraft mc) throws Exception {
            microscope(l, mc);
            var focus = com.melmelix.nanotech.client.MicroscopeScreen.class.getDeclaredField("focus");
            focus.setAccessible(true);
            float was = focus.getFloat(mc.screen);
            int left = org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
            double x = mc.getWindow().getWidth() / 2.0, y = mc.getWindow().getHeight() / 2.0;
            mc.mouseHandler.onMove(0L, x, y);
            mc.mouseHandler.onPress(0L, left, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onMove(0L, x, y - 40);
            mc.mouseHandler.onPress(0L, left, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] focus raised by the drag " + (focus.getFloat(mc.screen) > was));
        }

        /**
         * The mouse moved right and down with no screen; then, with a gauntlet with the Space and Mind Stones seated in
         * hand, the wheel's key held and the mouse moved 40 pixels up or down, away from the option the wheel opened on.
         */
        private static void wheel(Launcher l, Minecraft mc) throws Exception {
            standAt(l, 0f, 0f);
            l.tick(1);
            double x = mc.getWindow().getWidth() / 2.0, y = mc.getWindow().getHeight() / 2.0;
            mc.mouseHandler.onMove(0L, x, y);
            mc.mouseHandler.onMove(0L, x + 40, y + 20);
            l.tick(1);
            System.out.println("[client run] with no screen the mouse turned the player "
                    + (mc.player.getYRot() > 0f && mc.player.getXRot() > 0f));
            net.minecraft.world.item.ItemStack gauntlet = new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.GAUNTLET.get());
            gauntlet.set(com.melmelix.registry.ModComponents.GEM_SLOTS.get(), net.minecraft.world.item.component.ItemContainerContents
                    .fromItems(List.of(new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.SPACE_STONE.get()),
                            new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.MIND_STONE.get()))));
            l.player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
            l.tick(1);
            int r = com.melmelix.client.GauntletWheel.KEY.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, r, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(2);
            boolean open = com.melmelix.client.GauntletWheel.isOpen();
            var hovered = com.melmelix.client.GauntletWheel.class.getDeclaredField("hovered");
            hovered.setAccessible(true);
            int was = hovered.getInt(null);
            float yRot = mc.player.getYRot(), xRot = mc.player.getXRot();
            mc.mouseHandler.onMove(0L, x + 40, y + 20 + (was == 0 ? 40 : -40));
            l.tick(1);
            System.out.println("[client run] the wheel open " + open + ", pointed at the other option " + (hovered.getInt(null) != was)
                    + ", the view kept " + (mc.player.getYRot() == yRot && mc.player.getXRot() == xRot));
            mc.keyboardHandler.keyPress(0L, r, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
        }

        /** A gauntlet with the Space and Mind Stones seated in hand; the wheel's key pressed, then number key 2. */
        private static void pick(Launcher l, Minecraft mc) {
            net.minecraft.world.item.ItemStack gauntlet = new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.GAUNTLET.get());
            gauntlet.set(com.melmelix.registry.ModComponents.GEM_SLOTS.get(), net.minecraft.world.item.component.ItemContainerContents
                    .fromItems(List.of(new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.SPACE_STONE.get()),
                            new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.MIND_STONE.get()))));
            l.player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
            l.tick(1);
            for (net.minecraft.client.KeyMapping k : List.of(com.melmelix.client.GauntletWheel.KEY, mc.options.keyHotbarSlots[1])) {
                mc.keyboardHandler.keyPress(0L, k.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(1);
            }
        }

        /**
         * A gauntlet in hand whose Mind Stone has the XP Locate asks; Locate's ability key pressed, then "melmelix:tonsbergg"
         * typed into the chat line it opens, the last letter taken back by Backspace, and Enter.
         */
        private static void locate(Launcher l, Minecraft mc) {
            standAt(l, 0f, 0f);
            net.minecraft.world.item.ItemStack mind = new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.MIND_STONE.get());
            com.melmelix.mastery.StoneXp.set(mind, com.melmelix.mastery.MasteryTrack.threshold(com.melmelix.gauntlet.GemAbility.LOCATE));
            net.minecraft.world.item.ItemStack gauntlet = new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.GAUNTLET.get());
            gauntlet.set(com.melmelix.registry.ModComponents.GEM_SLOTS.get(), net.minecraft.world.item.component.ItemContainerContents
                    .fromItems(List.of(net.minecraft.world.item.ItemStack.EMPTY, mind)));
            l.player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
            l.tick(1);
            int slot = com.melmelix.client.GauntletWheel.list(mc.player, com.melmelix.client.ClientState.bar()).stream()
                    .map(e -> e.ability()).toList().indexOf(com.melmelix.gauntlet.GemAbility.LOCATE);
            int key = com.melmelix.client.ModKeys.ABILITY[slot].getKey().getValue();
            mc.keyboardHandler.keyPress(0L, key, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            mc.keyboardHandler.keyPress(0L, key, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            String screen = mc.screen == null ? null : mc.screen.getClass().getSimpleName();
            for (char c : "melmelix:tonsbergg".toCharArray()) mc.screen.charTyped(c, 0);
            String out = Host.capture(() -> {
                mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(2);
            });
            System.out.println("[client run] " + screen + ", the locate's answer reached the player "
                    + out.contains("[" + l.player.getGameProfile().getName() + "] commands.melmelix.mind_locate.found [melmelix:tonsberg,")
                    + ", the chat closed " + (mc.screen == null));
        }

        /**
         * A Blockfall cabinet opened as {@link #cabinet} does; Enter starts the game, X hard-drops the first piece, Escape
         * pauses and Q quits, which keeps the score.
         */
        private static void arcade(Launcher l, Minecraft mc) throws Exception {
            String screen = cabinet(l, mc);
            for (int key : new int[] {org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_X,
                    org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, org.lwjgl.glfw.GLFW.GLFW_KEY_Q}) {
                mc.keyboardHandler.keyPress(0L, key, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                // The game steps by the real time between frames.
                Thread.sleep(50);
                l.tick(1);
            }
            Path file = l.server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("melmelix").resolve("arcade_scores.properties");
            System.out.println("[client run] " + screen + ", the world folder's scores hold its blockfall high score "
                    + (Files.isRegularFile(file) && Files.readString(file).contains(mc.player.getUUID() + ".blockfall.hi=")));
        }

        /** A Blockfall cabinet opened as {@link #cabinet} does; Enter starts the game, then X is pressed and let go until it is over. */
        private static void blockfall(Launcher l, Minecraft mc) throws Exception {
            String screen = cabinet(l, mc);
            mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            var state = com.melmelix.client.arcade.ArcadeScreen.class.getDeclaredField("state");
            state.setAccessible(true);
            int n = 0;
            while (n < 100 && mc.screen != null && !String.valueOf(state.get(mc.screen)).equals("OVER")) {
                mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_X, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_X, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                n++;
                Thread.sleep(20);
                l.tick(1);
            }
            System.out.println("[client run] " + screen + " " + (mc.screen == null ? null : state.get(mc.screen))
                    + " after X pressed and let go " + n + " times");
        }

        /** A Blockfall cabinet (both halves) two blocks ahead, looked at and use-clicked; gives the screen opened. */
        private static String cabinet(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 20f);
            net.minecraft.world.level.block.state.BlockState cabinet = com.melmelix.knowhere.arcade.ArcadeBlocks.cabinet(
                    com.melmelix.knowhere.arcade.CabinetTypes.BLOCKFALL.id()).get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, net.minecraft.core.Direction.NORTH);
            l.player.serverLevel().setBlock(at.south(2), cabinet, 3);
            l.player.serverLevel().setBlock(at.south(2).above(), cabinet.setValue(com.melmelix.knowhere.arcade.ArcadeCabinetBlock.HALF,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
            l.tick(3);
            mc.options.keyUse.click();
            l.tick(3);
            return mc.screen == null ? null : mc.screen.getClass().getSimpleName();
        }

        /** The contract worn, flame on, the hell chain summoned into the hand on both sides; two attack clicks 40 ticks apart. */
        private static void whip(Launcher l, Minecraft mc) {
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            com.melmelix.rider.Rider.setFlameOn(l.player, true, false);
            com.melmelix.rider.chain.ChainManifest.toggle(l.player);
            net.minecraft.world.item.ItemStack chain = l.player.getInventory().items.stream()
                    .filter(com.melmelix.rider.chain.ChainManifest::isChain).findFirst().orElseThrow();
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, chain.copy());
            }
            l.tick(1);
            mc.options.keyAttack.click();
            l.tick(2);
            boolean first = com.melmelix.rider.chain.ChainWhip.busy(l.player);
            l.tick(40);
            mc.options.keyAttack.click();
            l.tick(2);
            System.out.println("[client run] first click whips " + first + ", a later click whips "
                    + com.melmelix.rider.chain.ChainWhip.busy(l.player));
        }

        /** A gauntlet with the Space Stone seated added to the server player's inventory only; a use click in the air. */
        private static void sync(Launcher l, Minecraft mc) {
            net.minecraft.world.item.ItemStack gauntlet = new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.GAUNTLET.get());
            gauntlet.set(com.melmelix.registry.ModComponents.GEM_SLOTS.get(), net.minecraft.world.item.component.ItemContainerContents
                    .fromItems(List.of(new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.SPACE_STONE.get()))));
            l.player.getInventory().add(gauntlet);
            mc.player.setXRot(-90f);
            l.tick(1);
            boolean held = mc.player.getMainHandItem().is(com.melmelix.registry.ModItems.GAUNTLET.get());
            mc.options.keyUse.click();
            l.tick(2);
            System.out.println("[client run] held " + held + ", the server's menu " + (l.player.containerMenu instanceof com.melmelix.gauntlet.GauntletMenu)
                    + ", " + (mc.screen == null ? null : mc.screen.getClass().getSimpleName()) + ", the client's socket holds the stone "
                    + mc.player.containerMenu.getSlot(0).getItem().is(com.melmelix.registry.ModItems.SPACE_STONE.get()));
            net.minecraft.world.inventory.Slot socket = mc.player.containerMenu.getSlot(0);
            if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> s)
                s.mouseClicked(s.getGuiLeft() + socket.x + 8, s.getGuiTop() + socket.y + 8, 0);
            l.tick(1);
            System.out.println("[client run] the click on the socket took the stone on the server "
                    + l.player.containerMenu.getCarried().is(com.melmelix.registry.ModItems.SPACE_STONE.get()));
            l.player.closeContainer();
            l.tick(1);
            System.out.println("[client run] closed by the server " + (mc.screen == null && mc.player.containerMenu == mc.player.inventoryMenu));
            mc.options.keyUse.click();
            l.tick(2);
            mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            System.out.println("[client run] reopened, then closed by Escape on the server " + (l.player.containerMenu == l.player.inventoryMenu));
        }

        /** The quantum belt suited, the server's player shrunk to 0.5 on a stone floor; the jump key held 8 ticks. */
        private static void shrunk(Launcher l, Minecraft mc) {
            standAt(l, 0f, 0f);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.quantum.belt.BeltRegistry.QUANTUM_BELT.get()));
            com.melmelix.quantum.belt.QuantumBelt.setSuited(l.player, true);
            com.melmelix.quantum.resize.QuantumSize.set(l.player, 0.5f);
            l.tick(3);
            mc.keyboardHandler.keyPress(0L, mc.options.keyJump.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(8);
            System.out.println("[client run] the client's scale " + mc.player.getScale() + ", charging "
                    + com.melmelix.quantum.antman.client.ShrunkLeapClient.charging() + ", the server's charge started "
                    + (com.melmelix.quantum.antman.GiantGrab.kind(l.player) == 5));
        }

        /** The contract worn, flame on; a Quantum Leviathan beside the player mounts it; 75 ticks later the use button is held. */
        private static void skybeast(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            com.melmelix.rider.Rider.setFlameOn(l.player, true, false);
            com.melmelix.quantum.realm.creature.QuantumLeviathanEntity beast =
                    com.melmelix.quantum.realm.creature.CreatureRegistry.QUANTUM_LEVIATHAN.get().create(l.player.serverLevel());
            beast.moveTo(at.getX() + 0.5, at.getY() + 2, at.getZ() + 3.5, 0f, 0f);
            l.player.serverLevel().addFreshEntity(beast);
            beast.mountRider(l.player);
            l.tick(75);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(2);
            System.out.println("[client run] riding the beast " + (mc.player.getVehicle() instanceof
                    com.melmelix.quantum.realm.creature.QuantumLeviathanEntity c && c.getId() == beast.getId())
                    + ", empowered on the client " + (mc.player.getVehicle() instanceof
                    com.melmelix.quantum.realm.creature.QuantumLeviathanEntity c && c.empowered())
                    + ", flaming on the server " + beast.flaming());
        }

        /** Creative, the contract worn, flame on, a zombie 3 blocks ahead, the view 20 degrees aside; the judgement stare cast. */
        private static void penance(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 20f, 0f);
            // Creative, past the story's locks on the rider's moves.
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            com.melmelix.rider.Rider.setFlameOn(l.player, true, false);
            net.minecraft.world.entity.monster.Zombie zombie = net.minecraft.world.entity.EntityType.ZOMBIE.create(l.player.serverLevel());
            zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 3.5, 180f, 0f);
            l.player.serverLevel().addFreshEntity(zombie);
            l.tick(2);
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.JUDGEMENT_STARE.ordinal()));
            l.tick(30);
            System.out.println("[client run] staring " + (com.melmelix.rider.judgement.client.PenanceClient.role() == 1)
                    + ", the view turned " + (Math.abs(mc.player.getYRot() - 20f) > 2f) + ", the server's player's the same "
                    + (l.player.getYRot() == mc.player.getYRot()));
        }

        /**
         * The contract worn, flame on, the hell chain in hand, a Quantum Leviathan 16 blocks ahead looked at; the use button
         * held a second to spin the chain, then let go to throw it; the chain hooks the beast and launches the player at its seat.
         */
        /** Gamma's form taken by its ability; then W held toward a stone wall 5 blocks ahead for 40 ticks. */
        private static void climb(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f);
            for (int dx = -2; dx <= 2; dx++) for (int dy = 0; dy < 14; dy++)
                l.player.serverLevel().setBlock(at.offset(dx, dy, 5), Blocks.STONE.defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.gamma.GammaRegistry.GAMMA_CONTAINMENT_UNIT.get()));
            l.tick(2);
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.GAMMA_TRANSFORM.ordinal()));
            l.tick(90);
            double y = l.player.getY();
            mc.keyboardHandler.keyPress(0L, mc.options.keyUp.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(40);
            System.out.println("[client run] stopped at the wall " + (l.player.getBoundingBox().maxZ <= at.getZ() + 5)
                    + ", climbing " + com.melmelix.gamma.climb.client.ClimbClient.climbing()
                    + ", the server's player rose " + (l.player.getY() - y > 2.0));
        }

        /** Gamma's form taken by its ability; then its Mass Punch thrown with no one ahead at a cobblestone wall 6 blocks ahead. */
        private static void punch(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f);
            List<BlockPos> wall = new ArrayList<>();
            for (int dx = -2; dx <= 2; dx++) for (int dy = 0; dy < 8; dy++) wall.add(at.offset(dx, dy, 6));
            for (BlockPos b : wall) l.player.serverLevel().setBlock(b, Blocks.COBBLESTONE.defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.gamma.GammaRegistry.GAMMA_CONTAINMENT_UNIT.get()));
            l.tick(2);
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.GAMMA_TRANSFORM.ordinal()));
            l.tick(90);
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.GAMMA_MASS_PUNCH.ordinal()));
            l.tick(60);
            System.out.println("[client run] blind " + l.player.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                    l.player.getBoundingBox().inflate(24), e -> e != l.player).isEmpty() + ", the wall broken "
                    + wall.stream().anyMatch(b -> !l.player.serverLevel().getBlockState(b).is(Blocks.COBBLESTONE)));
        }

        /** A Hulkbuster suit ahead, at full hull; the player, creative and flying, steps into it. */
        private static void creative(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.ironman.hulkbuster.HulkbusterEntity suit =
                    com.melmelix.ironman.hulkbuster.HulkbusterRegistry.HULKBUSTER.get().create(l.player.serverLevel());
            suit.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 3.5, 0f, 0f);
            suit.setDurability(6000f);
            l.player.serverLevel().addFreshEntity(suit);
            l.tick(1);
            com.melmelix.ironman.hulkbuster.HulkbusterPilot.enter(l.player, suit);
            l.player.getAbilities().flying = true;
            l.tick(3);
            System.out.println("[client run] piloting on the client " + (com.melmelix.ironman.hulkbuster.client.HulkbusterPilotClient.own() != null)
                    + ", creative on the client " + mc.player.isCreative() + ", its flight kept " + mc.player.getAbilities().flying);
        }

        private static void lasso(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, -15f);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            com.melmelix.rider.Rider.setFlameOn(l.player, true, false);
            com.melmelix.rider.chain.ChainManifest.toggle(l.player);
            net.minecraft.world.item.ItemStack chain = l.player.getInventory().items.stream()
                    .filter(com.melmelix.rider.chain.ChainManifest::isChain).findFirst().orElseThrow();
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, chain.copy());
            }
            com.melmelix.quantum.realm.creature.QuantumLeviathanEntity beast =
                    com.melmelix.quantum.realm.creature.CreatureRegistry.QUANTUM_LEVIATHAN.get().create(l.player.serverLevel());
            beast.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 16.5, 0f, 0f);
            l.player.serverLevel().addFreshEntity(beast);
            l.tick(1);
            int right = org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            mc.mouseHandler.onPress(0L, right, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(20);
            mc.mouseHandler.onPress(0L, right, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(30);
            System.out.println("[client run] the chain's launch carried the player onto the beast on the server " + (l.player.getVehicle() == beast)
                    + ", on the client " + (mc.player.getVehicle() != null && mc.player.getVehicle().getId() == beast.getId()));
        }

        /** The Vibranium shield in hand on both sides, on a stone floor; the use button held, then the sprint key pressed. */
        private static void charge(Launcher l, Minecraft mc) {
            standAt(l, 0f, 0f);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(
                        com.melmelix.vibranium.VibraniumShields.VIBRANIUM_SHIELD.get()));
            }
            l.tick(1);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(3);
            double z = l.player.getZ();
            int sprint = mc.options.keySprint.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(8);
            System.out.println("[client run] charging " + com.melmelix.vibranium.client.ShieldChargeClient.charging()
                    + ", the server's bearer carried ahead " + (l.player.getZ() - z > 3.0));
        }

        /** A chest of the Chitauri wreck's table 2 blocks ahead, looked at and use-clicked with an empty hand. */
        private static void chest(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 180f, 30f);
            level.setBlock(at.north(2), Blocks.CHEST.defaultBlockState(), 3);
            ((net.minecraft.world.level.block.entity.ChestBlockEntity) level.getBlockEntity(at.north(2)))
                    .setLootTable(com.melmelix.mischief.wreck.ChitauriWreckPiece.LOOT, 35L);
            l.player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            l.tick(2);
            mc.options.keyUse.click();
            l.tick(3);
            System.out.println("[client run] " + (mc.screen == null ? null : mc.screen.getClass().getSimpleName())
                    + ", its slots hold the loot " + mc.player.containerMenu.slots.stream().limit(27).anyMatch(s -> s.hasItem()));
        }

        /** A tamed saddled horse 2 blocks ahead on a stone floor 72 blocks long, use-clicked with an empty hand; W held 40 ticks, then the mouse moved. */
        private static void horse(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            for (int dz = 8; dz <= 72; dz++) level.setBlock(at.offset(0, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            net.minecraft.world.entity.animal.horse.Horse horse = net.minecraft.world.entity.EntityType.HORSE.create(level);
            horse.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            horse.setTamed(true);
            horse.equipSaddle(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SADDLE), null);
            level.addFreshEntity(horse);
            l.player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            l.tick(2);
            mc.options.keyUse.click();
            l.tick(2);
            double z = horse.getZ();
            int up = mc.options.keyUp.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(40);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            boolean ahead = horse.getZ() - z >= 3.0;
            double x = mc.getWindow().getWidth() / 2.0, y = mc.getWindow().getHeight() / 2.0;
            mc.mouseHandler.onMove(0L, x, y);
            mc.mouseHandler.onMove(0L, x + 200, y);
            l.tick(2);
            System.out.println("[client run] riding " + (l.player.getVehicle() == horse) + ", 3 blocks ahead " + ahead
                    + ", facing its rider's turned yaw " + (mc.player.getYRot() > 10f && Math.abs(horse.getYRot() - mc.player.getYRot()) < 0.01f));
        }

        /** A tamed saddled horse 2 blocks ahead, use-clicked with an empty hand (so ridden on both sides); null if not ridden. */
        private static net.minecraft.world.entity.animal.horse.Horse ride(Launcher l, Minecraft mc, BlockPos at) {
            ServerLevel level = l.player.serverLevel();
            net.minecraft.world.entity.animal.horse.Horse horse = net.minecraft.world.entity.EntityType.HORSE.create(level);
            horse.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            horse.setTamed(true);
            horse.equipSaddle(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SADDLE), null);
            level.addFreshEntity(horse);
            l.player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            l.tick(2);
            mc.options.keyUse.click();
            l.tick(5);
            return l.player.getVehicle() == horse && mc.player.isPassenger() ? horse : null;
        }

        /** A tamed saddled horse ridden; the jump key held 10 ticks and let go; the server's horse's height over 20 ticks. */
        private static void leap(Launcher l, Minecraft mc) {
            net.minecraft.world.entity.animal.horse.Horse horse = ride(l, mc, standAt(l, 0f, 20f));
            double y = horse == null ? 0 : horse.getY(), top = y;
            int jump = mc.options.keyJump.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(10);
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            for (int i = 0; i < 20 && horse != null; i++) {
                l.tick(1);
                top = Math.max(top, horse.getY());
            }
            System.out.println("[client run] riding " + (horse != null) + ", risen above half a block " + (top - y > 0.5)
                    + " (" + (top - y) + ")");
        }

        /** A tamed horse with no saddle 2 blocks ahead, use-clicked with a saddle in hand on both sides. */
        private static void saddle(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            net.minecraft.world.entity.animal.horse.Horse horse = net.minecraft.world.entity.EntityType.HORSE.create(level);
            horse.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            horse.setTamed(true);
            level.addFreshEntity(horse);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SADDLE));
            }
            l.tick(2);
            mc.options.keyUse.click();
            l.tick(5);
            System.out.println("[client run] saddled " + horse.isSaddled() + ", on the client "
                    + (mc.level.getEntity(horse.getId()) instanceof net.minecraft.world.entity.animal.horse.Horse h && h.isSaddled())
                    + ", the saddle used up " + l.player.getMainHandItem().isEmpty() + ", riding " + l.player.isPassenger());
        }

        /** Creative; a Quantum ant 2 blocks ahead, a stone wall 8 high (and 8 deep) 5 blocks ahead on ground as wide; the ant looked at and use-clicked with a Prism Shard, a saddle and an empty hand; facing ahead, W held 60 ticks. */
        private static void antclimb(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            for (int dx = -2; dx <= 2; dx++) for (int dy = -1; dy < 8; dy++) for (int dz = dy < 0 ? -7 : 5; dz <= 12; dz++) level.setBlock(at.offset(dx, dy, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.quantum.realm.creature.QuantumAntEntity ant = com.melmelix.quantum.realm.creature.CreatureRegistry.QUANTUM_ANT.get().create(level);
            ant.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            level.addFreshEntity(ant);
            l.tick(2);
            for (net.minecraft.world.item.ItemStack held : List.of(new net.minecraft.world.item.ItemStack(com.melmelix.quantum.realm.creature.CreatureRegistry.PRISM_SHARD.get()),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SADDLE), net.minecraft.world.item.ItemStack.EMPTY)) {
                for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) p.setItemInHand(InteractionHand.MAIN_HAND, held.copy());
                lookAt(mc, mc.level.getEntity(ant.getId()).getBoundingBox().getCenter());
                mc.options.keyUse.click();
                l.tick(3);
            }
            mc.player.setYRot(0f);
            double y = ant.getY();
            int up = mc.options.keyUp.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(60);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] tamed " + ant.tame() + ", saddled " + ant.isSaddled() + ", riding " + (l.player.getVehicle() == ant && mc.player.isPassenger())
                    + "; risen 8 on the server " + (ant.getY() - y >= 8.0) + ", on the client " + (mc.player.getVehicle() != null && mc.player.getVehicle().getY() - y >= 8.0)
                    + " (" + (ant.getY() - y) + ")");
        }

        /** Creative; so, the ant only tamed by a use click with a Prism Shard, then the player put on the wall's top 8 ahead: up to 200 ticks. */
        private static void antfollow(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            for (int dx = -2; dx <= 2; dx++) for (int dy = -1; dy < 8; dy++) for (int dz = dy < 0 ? -7 : 5; dz <= 12; dz++) level.setBlock(at.offset(dx, dy, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.quantum.realm.creature.QuantumAntEntity ant = com.melmelix.quantum.realm.creature.CreatureRegistry.QUANTUM_ANT.get().create(level);
            ant.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            level.addFreshEntity(ant);
            l.tick(2);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) p.setItemInHand(InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(com.melmelix.quantum.realm.creature.CreatureRegistry.PRISM_SHARD.get()));
            lookAt(mc, mc.level.getEntity(ant.getId()).getBoundingBox().getCenter());
            mc.options.keyUse.click();
            l.tick(3);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY() + 8, at.getZ() + 10.5, 0f, 0f);
            for (int t = 0; t < 200 && ant.distanceTo(l.player) >= 3.5; t++) l.tick(1);
            System.out.println("[client run] tamed " + ant.tame() + "; on the wall's top " + (ant.getY() >= at.getY() + 8 && ant.onGround())
                    + ", within 3.5 of its owner " + (ant.distanceTo(l.player) < 3.5) + ", on the client "
                    + (mc.level.getEntity(ant.getId()) != null && mc.level.getEntity(ant.getId()).distanceTo(mc.player) < 3.5)
                    + " (" + ant.distanceTo(l.player) + ")");
        }

        /**
         * Creative, the contract worn, flame on; a tamed saddled horse ridden (so lit); a lava pool 3 deep from 4 to 40 blocks
         * ahead, over stone; W held 15 ticks, then let go 35 ticks: the server's horse at the lava's top, not sunk to its floor.
         */
        private static void lava(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            for (int dx = -2; dx <= 2; dx++) for (int dz = 4; dz <= 40; dz++) {
                level.setBlock(at.offset(dx, -4, dz), Blocks.STONE.defaultBlockState(), 3);
                for (int dy = -3; dy <= -1; dy++) level.setBlock(at.offset(dx, dy, dz), Blocks.LAVA.defaultBlockState(), 3);
            }
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            com.melmelix.rider.Rider.setFlameOn(l.player, true, false);
            net.minecraft.world.entity.animal.horse.Horse horse = ride(l, mc, at);
            boolean lit = horse != null && com.melmelix.rider.hellmount.HellMount.isHellfire(mc.player.getVehicle());
            int up = mc.options.keyUp.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(15);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(35);
            boolean in = horse != null && horse.getZ() > at.getZ() + 5 && horse.getZ() < at.getZ() + 40;
            System.out.println("[client run] riding " + (horse != null && l.player.getVehicle() == horse) + ", lit on the client " + lit
                    + ", in the lava " + in + ", at its surface " + (horse != null && horse.getY() > at.getY() - 0.5)
                    + " (y " + (horse == null ? 0 : horse.getY() - at.getY()) + ")");
        }

        /**
         * As "lava", with the lava 4 to 24 blocks ahead and a stone shore from 25 to 34 at the ground's height; W held 3 ticks
         * and let go 30; in the lava, the jump key held 10 ticks and let go (the server's horse's height over 20 ticks);
         * then W held up to 40 ticks: the server's horse on the shore, standing on its top.
         */
        private static void shore(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            for (int dx = -2; dx <= 2; dx++) for (int dz = 4; dz <= 34; dz++) {
                level.setBlock(at.offset(dx, -4, dz), Blocks.STONE.defaultBlockState(), 3);
                for (int dy = -3; dy <= -1; dy++) level.setBlock(at.offset(dx, dy, dz), (dz <= 24 ? Blocks.LAVA : Blocks.STONE).defaultBlockState(), 3);
            }
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            com.melmelix.rider.Rider.setFlameOn(l.player, true, false);
            net.minecraft.world.entity.animal.horse.Horse horse = ride(l, mc, at);
            int up = mc.options.keyUp.getKey().getValue(), jump = mc.options.keyJump.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(3);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(30);
            double y = horse == null ? 0 : horse.getY(), top = y;
            boolean in = horse != null && horse.getZ() > at.getZ() + 5 && horse.getZ() < at.getZ() + 24 && y < at.getY();
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(10);
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            for (int i = 0; i < 20 && horse != null; i++) {
                l.tick(1);
                top = Math.max(top, horse.getY());
            }
            boolean out = false;
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            for (int i = 0; i < 40 && horse != null && !out; i++) {
                l.tick(1);
                out = horse.getZ() > at.getZ() + 25.7 && Math.abs(horse.getY() - at.getY()) < 1.0E-6;
            }
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] riding " + (horse != null && l.player.getVehicle() == horse) + ", in the lava " + in
                    + ", risen above half a block " + (top - y > 0.5) + ", on the shore " + out + " (rose " + (top - y)
                    + ", at dz " + (horse == null ? 0 : horse.getZ() - at.getZ()) + " dy " + (horse == null ? 0 : horse.getY() - at.getY()) + ")");
        }

        /** Creative, the contract worn; the hell cycle summoned by its key (the bar scrolled to it): the cycle, or null. */
        private static com.melmelix.rider.cycle.HellCycleEntity cycle(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            l.player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            l.tick(2);
            List<com.melmelix.gauntlet.GemAbility> bar = com.melmelix.client.GauntletWheel.list(mc.player, com.melmelix.client.ClientState.bar())
                    .stream().map(e -> e.ability()).toList();
            int slot = bar.indexOf(com.melmelix.gauntlet.GemAbility.HELL_CYCLE);
            // The ability keys take the bar's window of 5, scrolled down to the cycle's slot.
            for (int i = 0; i < slot - 4; i++) com.melmelix.client.ModKeys.SCROLL_DOWN.click();
            l.tick(1);
            int key = com.melmelix.client.ModKeys.ABILITY[slot - com.melmelix.client.ClientState.scroll(bar.size())].getKey().getValue();
            mc.keyboardHandler.keyPress(0L, key, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            mc.keyboardHandler.keyPress(0L, key, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            com.melmelix.rider.cycle.HellCycleEntity cycle = com.melmelix.rider.cycle.CycleSummon.current(l.player);
            if (cycle == null) System.out.println("[client run] no cycle (slot " + slot + ")");
            return cycle;
        }

        /**
         * Creative, the contract worn; the hell cycle summoned by its key and put 2 blocks ahead, 5 from the edge of a drop of 7
         * onto a stone floor; ridden by a use click with W and the sprint key held 40 ticks, over the drop; let go, and 5 ticks
         * later, as it comes down, the sneak key pressed (off the cycle); the player put 2.5 blocks behind it, facing it; ridden
         * again by a use click, W and the sprint key held 40 ticks on the flat: its pace over the last 10 ticks and its ground
         * flag, on both sides.
         */
        private static void cycledrop(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            for (int dx = -3; dx <= 3; dx++) for (int dz = -7; dz <= 120; dz++) level.setBlock(at.offset(dx, dz <= 7 ? -1 : -8, dz), Blocks.STONE.defaultBlockState(), 3);
            com.melmelix.rider.cycle.HellCycleEntity cycle = cycle(l, mc);
            if (cycle == null) return;
            cycle.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            l.tick(30);
            mc.options.keyUse.click();
            l.tick(3);
            boolean riding = l.player.getVehicle() == cycle && mc.player.isPassenger();
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            int sneak = mc.options.keyShift.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(40);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(5);
            mc.keyboardHandler.keyPress(0L, sneak, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(3);
            mc.keyboardHandler.keyPress(0L, sneak, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(5);
            boolean off = l.player.getVehicle() == null && !mc.player.isPassenger();
            boolean down = cycle.getZ() > at.getZ() + 8 && cycle.getY() == at.getY() - 7 && cycle.onGround();
            net.minecraft.world.entity.Entity mine = mc.level.getEntity(cycle.getId());
            l.player.teleportTo(level, cycle.getX(), cycle.getY(), cycle.getZ() - 2.5, 0f, 20f);
            l.tick(3);
            mc.options.keyUse.click();
            l.tick(3);
            boolean again = l.player.getVehicle() == cycle && mc.player.isPassenger();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(30);
            double z = mine == null ? 0 : mine.getZ(), theirs = cycle.getZ();
            boolean ground = mine != null, serverGround = true;
            for (int i = 0; i < 10; i++) {
                l.tick(1);
                ground &= mine != null && mine.onGround();
                serverGround &= cycle.onGround();
            }
            double pace = mine == null ? 0 : (mine.getZ() - z) / 10, serverPace = (cycle.getZ() - theirs) / 10;
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] riding " + riding + ", off " + off + ", down the drop " + down + ", riding again " + again + "; on the ground on the client "
                    + ground + ", on the server " + serverGround + "; at its full pace on the client " + (pace > 0.7) + ", on the server " + (serverPace > 0.7)
                    + " (" + pace + ", " + serverPace + " a tick)");
        }

        /**
         * Creative, the contract worn, the hell cycle summoned by its key; three stone runs side by side, flat for 20 blocks ahead
         * of the cycle and then a drop of 3, a drop of 7 or a step one high: on each the cycle put 2 blocks ahead of the player,
         * ridden by a use click with W and the sprint key held until it is 12 blocks past the run's end (at most 200 ticks) and
         * 10 ticks more, then got off by the sneak key: the ticks from leaving the top to the ground, or its height on the step,
         * and its pace and ground flag over those last 10 ticks, on both sides.
         */
        private static void cycleland(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            int[] drops = {3, 7, -1};
            for (int i = 0; i < 3; i++) for (int dx = -2; dx <= 2; dx++) for (int dz = -7; dz <= 150; dz++)
                level.setBlock(at.offset(10 + 10 * i + dx, dz <= 22 ? -1 : -1 - drops[i], dz), Blocks.STONE.defaultBlockState(), 3);
            com.melmelix.rider.cycle.HellCycleEntity cycle = cycle(l, mc);
            if (cycle == null) return;
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            int sneak = mc.options.keyShift.getKey().getValue();
            for (int i = 0; i < 3; i++) {
                BlockPos run = at.offset(10 + 10 * i, 0, 0);
                l.player.teleportTo(level, run.getX() + 0.5, run.getY(), run.getZ() + 0.5, 0f, 20f);
                cycle.moveTo(run.getX() + 0.5, run.getY(), run.getZ() + 2.5, 0f, 0f);
                l.tick(30);
                mc.options.keyUse.click();
                l.tick(3);
                boolean riding = l.player.getVehicle() == cycle && mc.player.isPassenger();
                net.minecraft.world.entity.Entity mine = mc.level.getEntity(cycle.getId());
                if (mine == null) {
                    System.out.println("[client run] no cycle on the client");
                    return;
                }
                net.minecraft.world.entity.Entity[] sides = {mine, cycle};
                int[] left = {-1, -1}, landed = {-1, -1};
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                for (int t = 0; t < 200 && mine.getZ() < run.getZ() + 35; t++) {
                    l.tick(1);
                    for (int s = 0; s < 2; s++) {
                        if (left[s] < 0 && sides[s].getY() < run.getY() - 1e-3) left[s] = t;
                        if (left[s] >= 0 && landed[s] < 0 && sides[s].onGround()) landed[s] = t;
                    }
                }
                double z = mine.getZ(), theirs = cycle.getZ();
                boolean ground = true, serverGround = true;
                for (int t = 0; t < 10; t++) {
                    l.tick(1);
                    ground &= mine.onGround();
                    serverGround &= cycle.onGround();
                }
                double pace = (mine.getZ() - z) / 10, serverPace = (cycle.getZ() - theirs) / 10;
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                String runs = "; runs on at about 0.75 a tick on the client " + (ground && Math.abs(pace - 0.75) < 0.05) + ", on the server "
                        + (serverGround && Math.abs(serverPace - 0.75) < 0.05) + " (" + pace + ", " + serverPace + " a tick, on the ground "
                        + ground + ", " + serverGround;
                if (drops[i] > 0)
                    System.out.println("[client run] off a drop of " + drops[i] + ": riding " + riding + "; on the ground within 15 ticks of leaving the top on the client "
                            + (landed[0] >= 0 && landed[0] - left[0] <= 15) + ", on the server " + (landed[1] >= 0 && landed[1] - left[1] <= 15) + runs
                            + "; left the top at tick " + left[0] + ", " + left[1] + ", landed at " + landed[0] + ", " + landed[1] + ")");
                else
                    System.out.println("[client run] into a step one high: riding " + riding + "; up on it on the client " + (Math.abs(mine.getY() - run.getY() - 1) < 1e-3)
                            + ", on the server " + (Math.abs(cycle.getY() - run.getY() - 1) < 1e-3) + runs + "; up " + (mine.getY() - run.getY()) + ", "
                            + (cycle.getY() - run.getY()) + ")");
                mc.keyboardHandler.keyPress(0L, sneak, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(3);
                mc.keyboardHandler.keyPress(0L, sneak, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                l.tick(5);
            }
        }

        /** The book of spells in hand; a use click in the air. */
        private static void book(Launcher l, Minecraft mc) {
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(
                        com.melmelix.mystic.MysticRegistry.BOOK_OF_SPELLS.get()));
            }
            mc.player.setXRot(-90f);
            l.tick(1);
            mc.options.keyUse.click();
            l.tick(1);
            System.out.println("[client run] after the use click: " + (mc.screen == null ? null : mc.screen.getClass().getSimpleName()));
        }

        /** The Vibranium shield in hand on both sides, looking up; the use button held and let go; then two keys pressed. */
        private static void keys(Launcher l, Minecraft mc) {
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.getInventory().selected = 0;
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(
                        com.melmelix.vibranium.VibraniumShields.VIBRANIUM_SHIELD.get()));
            }
            mc.player.setXRot(-90f);
            l.tick(1);
            int right = org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            mc.mouseHandler.onPress(0L, right, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(3);
            boolean raised = l.player.isUsingItem();
            mc.mouseHandler.onPress(0L, right, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(3);
            boolean lowered = !l.player.isUsingItem();
            for (net.minecraft.client.KeyMapping k : List.of(mc.options.keyHotbarSlots[1], mc.options.keyInventory)) {
                mc.keyboardHandler.keyPress(0L, k.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.keyboardHandler.keyPress(0L, k.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                l.tick(3);
            }
            System.out.println("[client run] raised " + raised + ", lowered on the server " + lowered + ", slot 1 on the server "
                    + (l.player.getInventory().selected == 1) + ", " + (mc.screen == null ? null : mc.screen.getClass().getSimpleName()));
        }

        /** A slot machine; the player, in survival with 20 gold, sits at it and clicks attack. */
        private static void slots(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos base = new BlockPos(-14900, 100, -14900);
            level.setBlock(base, com.melmelix.knowhere.casino.slots.SlotRegistry.MACHINE.get().defaultBlockState(), 3);
            l.player.teleportTo(level, base.getX() + 0.5, base.getY(), base.getZ() - 1.5, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_INGOT, 20));
            com.melmelix.knowhere.SlotMachine.use(l.player, base);
            l.tick(2);
            int gold = l.player.getInventory().countItem(net.minecraft.world.item.Items.GOLD_INGOT);
            mc.options.keyAttack.click();
            l.tick(2);
            System.out.println("[client run] seated " + mc.player.isPassenger() + ", gold " + gold + ", after the click "
                    + l.player.getInventory().countItem(net.minecraft.world.item.Items.GOLD_INGOT));
        }

        /** The player summons its Hellfire Steed and mounts it; the client's copy knows its owner. */
        private static void steed(Launcher l, Minecraft mc) {
            com.melmelix.rider.steed.SteedSummon.toggle(l.player);
            l.tick(40);
            com.melmelix.rider.steed.SteedSummon.current(l.player).interact(l.player, net.minecraft.world.InteractionHand.MAIN_HAND);
            l.tick(2);
            System.out.println("[client run] the client's steed is its own "
                    + (mc.player.getVehicle() instanceof com.melmelix.rider.steed.HellfireSteedEntity s && s.isOwner(mc.player)));
            PacketDistributor.sendToServer(new com.melmelix.rider.steed.SteedNet.MountLevelPayload(2));
            l.tick(2);
            System.out.println("[client run] its gear " + com.melmelix.rider.steed.SteedSummon.current(l.player).speedLevel());
        }

        /** The Vibranium shield raised on both sides; an attack click throws it. */
        private static void shield(Launcher l, Minecraft mc) {
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                        new net.minecraft.world.item.ItemStack(com.melmelix.vibranium.VibraniumShields.VIBRANIUM_SHIELD.get()));
                p.startUsingItem(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
            mc.options.keyAttack.click();
            l.tick(2);
            System.out.println("[client run] thrown " + (!l.player.isUsingItem() && l.player.getMainHandItem().isEmpty()));
        }

        /**
         * The inventory's options gear clicked (the cursor moved onto it, the left button pressed); then a world option
         * flipped through the options client.
         */
        private static void options(Launcher l, Minecraft mc) {
            mc.setScreen(new InventoryScreen(mc.player));
            for (Object c : List.copyOf(mc.screen.children())) {
                if (c instanceof AbstractWidget w && w.getMessage().getContents() instanceof TranslatableContents t
                        && t.getKey().equals("gui.melmelix.options.gear")) {
                    double scale = mc.getWindow().getGuiScale();
                    mc.mouseHandler.onMove(0L, (w.getX() + 1) * scale, (w.getY() + 1) * scale);
                    mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                }
            }
            System.out.println("[client run] after the gear: " + (mc.screen == null ? null : mc.screen.getClass().getSimpleName()));
            GameRules rules = l.player.serverLevel().getGameRules();
            boolean before = rules.getBoolean(ModRules.POWERSTONE_DESTRUCTIVE);
            boolean sent = OptionsClient.request(ModOptions.POWERSTONE_DESTRUCTIVE, !before, true);
            l.tick(2);
            System.out.println("[client run] sent " + sent + ", the server's flipped "
                    + (rules.getBoolean(ModRules.POWERSTONE_DESTRUCTIVE) != before));
        }

        /** The options opened by the gear; "quest" typed in their search and the quest toasts' switch clicked. */
        private static void saved(Launcher l, Minecraft mc) {
            options(l, mc);
            for (char c : "quest".toCharArray()) mc.screen.charTyped(c, 0);
            click(mc, "options.on");
            System.out.println("[client run] quest toasts " + ModOptions.QUEST_TOASTS.get());
        }

        /** The options opened by the gear and Low Performance Mode searched; its switch clicked if it is off. */
        private static void performance(Launcher l, Minecraft mc) {
            mc.setScreen(new InventoryScreen(mc.player));
            click(mc, "gui.melmelix.options.gear");
            for (char c : "low_performance".toCharArray()) mc.screen.charTyped(c, 0);
            System.out.println("[client run] low performance mode " + ModOptions.LOW_PERFORMANCE_MODE.get());
            click(mc, "options.off");
        }

        /**
         * On the options screen, opened by the inventory's gear, Story Mode searched and its row's button clicked, then
         * the confirmation's No; the same again, then its Yes.
         */
        private static void story(Launcher l, Minecraft mc) {
            mc.setScreen(new InventoryScreen(mc.player));
            click(mc, "gui.melmelix.options.gear");
            for (char c : "story_mode".toCharArray()) mc.screen.charTyped(c, 0);
            for (String answer : List.of("gui.no", "gui.yes")) {
                click(mc, "options.on");
                click(mc, answer);
                l.tick(2);
                System.out.println("[client run] after " + answer.substring(4) + ": " + (mc.screen == null ? null
                        : mc.screen.getClass().getSimpleName()) + ", the server's story mode "
                        + (answer.equals("gui.no") ? "on " + com.melmelix.quest.StoryMode.on(l.player.getServer())
                        : "off " + com.melmelix.quest.StoryMode.off(l.player.getServer())));
            }
        }

        /**
         * The player deopped, as the owner of a world without cheats is, and a second of ticks for the server's world
         * options and rights to reach the client; then the options opened by the inventory's gear, the Power Stone's
         * rule searched and its row's switch clicked.
         */
        private static void owner(Launcher l, Minecraft mc) {
            l.player.getServer().getPlayerList().deop(l.player.getGameProfile());
            l.tick(20);
            mc.setScreen(new InventoryScreen(mc.player));
            click(mc, "gui.melmelix.options.gear");
            for (char c : "powerstone_destructive".toCharArray()) mc.screen.charTyped(c, 0);
            GameRules rules = l.player.getServer().getGameRules();
            boolean before = rules.getBoolean(ModRules.POWERSTONE_DESTRUCTIVE);
            click(mc, before ? "options.on" : "options.off");
            l.tick(2);
            System.out.println("[client run] not an operator, the server's powerstone rule flipped "
                    + (rules.getBoolean(ModRules.POWERSTONE_DESTRUCTIVE) != before));
        }

        /** The sling ring worn and in hand, a use click with the sneak key held, then Save clicked, "home" typed and Enter. */
        private static void ring(Launcher l, Minecraft mc) {
            standAt(l, 0f, 0f);
            net.minecraft.world.item.ItemStack ring = new net.minecraft.world.item.ItemStack(com.melmelix.mystic.MysticRegistry.SLING_RING.get());
            com.melmelix.accessory.CoreSlot.set(l.player, ring.copy());
            l.player.setItemInHand(InteractionHand.MAIN_HAND, ring);
            l.tick(2);
            mc.keyboardHandler.keyPress(0L, mc.options.keyShift.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(2);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(3);
            String screen = mc.screen == null ? null : mc.screen.getClass().getSimpleName();
            click(mc, "gui.melmelix.sling.save");
            for (char c : "home".toCharArray()) mc.screen.charTyped(c, 0);
            mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(3);
            System.out.println("[client run] " + screen + ", saved as home " + com.melmelix.mystic.portal.PortalManager
                    .destinations(l.player).stream().anyMatch(d -> d.name().equals("home")));
        }

        /** A makeshift workbench two blocks ahead use-clicked and its screen left by Escape; after the camera's way back, sneak held. */
        private static void bench(Launcher l, Minecraft mc) throws Exception {
            BlockPos at = standAt(l, 0f, 30f);
            l.player.serverLevel().setBlock(at.south(2), com.melmelix.ironman.workshop.Workshop.WORKBENCH.get().defaultBlockState(), 3);
            l.tick(2);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(3);
            String screen = mc.screen == null ? null : mc.screen.getClass().getSimpleName();
            mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            // The bench's camera takes 0.4 s of real time to come back.
            Thread.sleep(500);
            mc.keyboardHandler.keyPress(0L, mc.options.keyShift.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(3);
            System.out.println("[client run] " + screen + ", after Escape sneaking on the client " + mc.player.isShiftKeyDown()
                    + ", on the server " + l.player.isShiftKeyDown());
        }

        /** Survival on a stone floor: W held 20 ticks; back at the start, the sneak key and W held 20 ticks. */
        private static void sneakwalk(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14900, 100, -14900);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 30; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            int up = mc.options.keyUp.getKey().getValue(), shift = mc.options.keyShift.getKey().getValue();
            double[] went = new double[2];
            for (int i = 0; i < 2; i++) {
                l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
                if (i == 1) mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(5);
                double z = mc.player.getZ();
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(20);
                went[i] = mc.player.getZ() - z;
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            }
            float client = mc.player.getBbHeight(), server = l.player.getBbHeight();
            mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] 1.5 tall on the client " + (client == 1.5F) + ", on the server " + (server == 1.5F)
                    + "; about 0.3 as fast " + (Math.abs(went[1] / went[0] - 0.3) < 0.05) + " (walked " + went[0] + ", sneaking " + went[1] + ")");
        }

        /**
         * Survival, a stone wall 2 blocks south with a ladder of 6 on it and, 3 blocks east, a vine of 6: at each, W held 45
         * ticks, then the sneak key pressed and W let go for 25 ticks, then the sneak key let go for 60 ticks.
         */
        private static void ladder(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14800, 100, -14900);
            for (int dx = -2; dx <= 5; dx++) for (int dz = -2; dz <= 1; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            for (int dx = -1; dx <= 4; dx++) for (int dy = 0; dy < 8; dy++) level.setBlock(at.offset(dx, dy, 2), Blocks.STONE.defaultBlockState(), 3);
            for (int dy = 0; dy < 6; dy++) {
                level.setBlock(at.offset(0, dy, 1), Blocks.LADDER.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LadderBlock.FACING, net.minecraft.core.Direction.NORTH), 3);
                level.setBlock(at.offset(3, dy, 1), Blocks.VINE.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.SOUTH, true), 3);
            }
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            int up = mc.options.keyUp.getKey().getValue(), shift = mc.options.keyShift.getKey().getValue();
            for (int i = 0; i < 2; i++) {
                l.player.setHealth(l.player.getMaxHealth());
                l.player.teleportTo(level, at.getX() + 0.5 + 3 * i, at.getY(), at.getZ() + 0.5, 0f, 0f);
                l.tick(5);
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(45);
                boolean client = mc.player.getY() > at.getY() + 4.0, server = l.player.getY() > at.getY() + 4.0;
                mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                l.tick(5);
                double held = mc.player.getY();
                l.tick(20);
                boolean holds = mc.player.getY() == held && l.player.getY() == held;
                mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                double fastest = 0.0;
                for (int t = 0; t < 60; t++) {
                    double y = mc.player.getY(), ys = l.player.getY();
                    l.tick(1);
                    fastest = Math.max(fastest, Math.max(y - mc.player.getY(), ys - l.player.getY()));
                }
                System.out.println("[client run] the " + (i == 0 ? "ladder" : "vine") + " climbed on the client " + client + ", on the server "
                        + server + "; held by the sneak key " + holds + "; let go slid at most 0.15 a tick " + (fastest <= 0.15 + 1e-9)
                        + ", down " + (mc.player.getY() == at.getY() && l.player.getY() == at.getY()) + ", unhurt "
                        + (l.player.getHealth() == l.player.getMaxHealth()) + " (held at " + held + ", slid " + fastest + ")");
            }
        }

        /**
         * On the Kolkata trip, in the facility once the trip's scene has played, dropped into the vent's duct by the dread crawl
         * (facing along it): W held 40 ticks, then W and the sprint key 40 ticks; let go, the trip ended.
         */
        private static void vent(Launcher l, Minecraft mc) {
            l.run("melmelix quest kolkata start");
            l.tick(40);
            l.run("melmelix quest kolkata goto facility");
            l.tick(20);
            // The trip's scene holds the player's input until it has played.
            for (int t = 0; t < 400 && com.melmelix.cinema.client.SceneCamClient.playing(); t++) l.tick(1);
            l.run("melmelix quest kolkata dread crawl");
            l.tick(60);
            boolean in = com.melmelix.kolkata.plan.VentPlan.inVent(mc.player.getX(), mc.player.getY(), mc.player.getZ());
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            double x = mc.player.getX();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(40);
            double crawled = mc.player.getX() - x;
            boolean client = mc.player.getBbHeight() == 0.6F, server = l.player.getBbHeight() == 0.6F;
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(40);
            double sprinted = mc.player.getX() - x - crawled;
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.run("melmelix quest kolkata end");
            l.tick(60);
            System.out.println("[client run] in the duct " + in + ", 0.6 tall on the client " + client + ", on the server " + server
                    + "; past its first cells " + (crawled > 2.0) + ", about twice as far with the sprint key " + (sprinted > crawled * 1.7
                    && sprinted < crawled * 2.7) + "; after the end standing on the client " + (mc.player.getBbHeight() == 1.8F)
                    + ", on the server " + (l.player.getBbHeight() == 1.8F) + " (crawled " + crawled + ", with the sprint key " + sprinted + ")");
        }

        /**
         * On the Kolkata trip, in the facility once the trip's scene has played, put where a caught crawler is put back (facing
         * the hatch 2 blocks north): W held 20 ticks, let go; the trip ended.
         */
        private static void hatch(Launcher l, Minecraft mc) {
            l.run("melmelix quest kolkata start");
            l.tick(40);
            l.run("melmelix quest kolkata goto facility");
            l.tick(20);
            for (int t = 0; t < 400 && com.melmelix.cinema.client.SceneCamClient.playing(); t++) l.tick(1);
            l.player.teleportTo(l.player.serverLevel(), 6227.5, 62.0, -5.5, 180f, 0f);
            l.tick(5);
            int up = mc.options.keyUp.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(20);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            for (int t = 0; t < 80 && !com.melmelix.kolkata.plan.VentPlan.inVent(mc.player.getX(), mc.player.getY(), mc.player.getZ()); t++) l.tick(1);
            l.tick(5);
            boolean client = com.melmelix.kolkata.plan.VentPlan.inVent(mc.player.getX(), mc.player.getY(), mc.player.getZ());
            boolean server = com.melmelix.kolkata.plan.VentPlan.inVent(l.player.getX(), l.player.getY(), l.player.getZ());
            boolean low = mc.player.getBbHeight() == 0.6F && l.player.getBbHeight() == 0.6F;
            String at = mc.player.position().toString();
            l.run("melmelix quest kolkata end");
            l.tick(60);
            System.out.println("[client run] in the duct on the client " + client + ", on the server " + server + ", 0.6 tall on both "
                    + low + " (at " + at + ")");
        }

        /**
         * In the vanguard's interior, on the deck a step south of the ladder up to the upper turret station, facing it: W held
         * 80 ticks; turned round looking down, W held 10 ticks; a use click.
         */
        private static void turretladder(Launcher l, Minecraft mc) {
            l.run("melmelix shipinterior enter vanguard");
            l.tick(40);
            com.melmelix.space.ship.interior.ShipInteriors.Interior in = com.melmelix.space.ship.interior.ShipInteriors.get(l.server)
                    .atPos(l.player.getX(), l.player.getY(), l.player.getZ());
            net.minecraft.world.phys.Vec3 foot = in.world(-3.5, 1, 5.5);
            l.player.teleportTo(l.player.serverLevel(), foot.x, foot.y, foot.z, 180f, 0f);
            l.tick(5);
            int up = mc.options.keyUp.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(80);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            double client = in.local(mc.player.position()).y, server = in.local(l.player.position()).y;
            mc.player.setYRot(0f);
            mc.player.setXRot(45f);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(10);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            boolean looked = mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit
                    && hit.getBlockPos().equals(BlockPos.containing(in.world(-4, 6, 6)));
            String out = Host.capture(() -> {
                mc.options.keyUse.click();
                l.tick(2);
            });
            l.run("melmelix shipinterior leave");
            System.out.println("[client run] up the ladder on the client " + (client > 5.9) + ", on the server " + (server > 5.9)
                    + "; the station looked at " + looked + ", its answer " + out.contains("message.melmelix.ship_interior.no_ship")
                    + " (up to y " + client + ", " + server + ")");
        }

        /**
         * Survival with an oxygen tank in the slot, in Europa's vault's side gallery two cells from the way up's ladder (at
         * (-18, 19) on the trench level), facing it: W held 200 ticks.
         */
        private static void europa(Launcher l, Minecraft mc) {
            com.melmelix.space.planet.content.gen.Poi vault = com.melmelix.space.planet.content.gen.PoiCatalog.byId("europa_vault");
            int trench = vault.floor() - 28;
            int x = com.melmelix.space.planet.content.gen.Plan.wx(vault, -18, 19), z = com.melmelix.space.planet.content.gen.Plan.wz(vault, -18, 19);
            int top = Math.max(trench + 6, com.melmelix.space.planet.gen.PlanetTerrain.height(vault.body().name(), x, z));
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            net.minecraft.world.item.ItemStack tank = new net.minecraft.world.item.ItemStack(LabComputerRegistry.OXYGEN_TANK.get());
            com.melmelix.ironman.lab.computer.OxygenTankItem.setAir(tank, 300);
            com.melmelix.accessory.AccessorySlot.set(l.player, tank);
            l.player.teleportTo(l.server.getLevel(com.melmelix.space.planet.Planets.EUROPA), com.melmelix.space.planet.content.gen.Plan.wx(vault, -18, 21) + 0.5,
                    trench + 1, com.melmelix.space.planet.content.gen.Plan.wz(vault, -18, 21) + 0.5, 0f, 0f);
            l.tick(20);
            double client = mc.player.getY(), server = l.player.getY();
            int up = mc.options.keyUp.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            for (int t = 0; t < 200; t++) {
                l.tick(1);
                client = Math.min(client, mc.player.getY());
                server = Math.min(server, l.player.getY());
            }
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] out of the vault on the client " + (mc.player.getY() >= top + 1) + ", on the server "
                    + (l.player.getY() >= top + 1) + "; never below the ladder's foot on the client " + (client >= trench + 1)
                    + ", on the server " + (server >= trench + 1) + " (at y " + mc.player.getY() + ", " + l.player.getY() + ", lowest "
                    + client + ", " + server + ", the foot " + (trench + 1) + ", the exit room " + (top + 1) + ")");
        }

        /** Survival, taken into the Soul Realm as the sacrifice takes its survivor; 100 ticks later. */
        private static void soul(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            com.melmelix.power.SoulRealm.banish(l.player);
            l.tick(100);
            System.out.println("[client run] in the realm " + com.melmelix.power.SoulRealm.isSoulRealm(l.player.level())
                    + ", alive " + l.player.isAlive() + ", above y 3.5 " + (l.player.getY() > 3.5) + " (y " + l.player.getY() + ")");
        }

        /**
         * Survival with an iron pickaxe; the attack key held on a live conduit 2 blocks ahead until it breaks, then let
         * go; back at the spot (its shocks push the player away), held on a nanite formation put there.
         */
        private static void conduitBreak(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f), ahead = at.offset(0, 1, 2);
            ServerLevel level = l.player.serverLevel();
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.setHealth(l.player.getMaxHealth());
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
            }
            level.setBlock(ahead, com.melmelix.space.adventure.AdRegistry.LIVE_CONDUIT.get().defaultBlockState(), 3);
            l.tick(3);
            mc.options.keyAttack.setDown(true);
            float health = l.player.getHealth();
            int conduit = 0;
            while (conduit < 200 && !level.getBlockState(ahead).isAir()) {
                l.tick(1);
                conduit++;
                if (conduit == 2) health = l.player.getHealth();
            }
            mc.options.keyAttack.setDown(false);
            int wear = l.player.getMainHandItem().getDamageValue();
            l.tick(20);
            standAt(l, 0f, 0f);
            level.setBlock(ahead, com.melmelix.nanotech.NanoRegistry.NANITE_FORMATION.get().defaultBlockState(), 3);
            l.tick(2);
            mc.options.keyAttack.setDown(true);
            int formation = 0;
            while (formation < 200 && level.getBlockState(ahead).is(com.melmelix.nanotech.NanoRegistry.NANITE_FORMATION.get())) {
                l.tick(1);
                formation++;
            }
            mc.options.keyAttack.setDown(false);
            System.out.println("[client run] the conduit's hit shocks " + (health < l.player.getMaxHealth()) + ", broken "
                    + (conduit < 200) + ", the pickaxe worn " + wear + "; the formation leaves a nanite scar "
                    + level.getBlockState(ahead).is(com.melmelix.nanotech.NanoRegistry.NANITE_SCAR.get())
                    + " (health " + health + ", broken at ticks " + conduit + " and " + formation + ")");
        }

        /** A pig 2 blocks ahead standing in water, looked at from above and clicked with attack. */
        private static void water(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 30f);
            for (int dz = 1; dz <= 3; dz++) l.player.serverLevel().setBlock(at.offset(0, 0, dz), Blocks.WATER.defaultBlockState(), 3);
            net.minecraft.world.entity.animal.Pig pig = pig(l, at, 2);
            l.tick(10);
            mc.options.keyAttack.click();
            l.tick(2);
            System.out.println("[client run] the pig in the water hit " + (pig.getHealth() < pig.getMaxHealth()));
        }

        /** Survival, 12 blocks over the stone floor; its client lets it fall. */
        private static void fall(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.setHealth(l.player.getMaxHealth());
            boolean[] fell = {false};
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingFallEvent e) -> fell[0] |= e.getEntity() == l.player);
            l.player.teleportTo(l.player.serverLevel(), at.getX() + 0.5, at.getY() + 12, at.getZ() + 0.5, 0f, 0f);
            l.tick(60);
            float onStone = l.player.getHealth();
            // Then 12 blocks into water one block deep on the stone, 3 blocks aside.
            l.player.serverLevel().setBlock(at.offset(0, 0, 3), Blocks.WATER.defaultBlockState(), 3);
            l.player.setHealth(l.player.getMaxHealth());
            l.player.teleportTo(l.player.serverLevel(), at.getX() + 0.5, at.getY() + 12, at.getZ() + 3.5, 0f, 0f);
            l.tick(60);
            System.out.println("[client run] fall event " + fell[0] + ", hurt " + (onStone < l.player.getMaxHealth())
                    + ", into water one block deep hurt " + (l.player.getHealth() < l.player.getMaxHealth())
                    + " (y " + l.player.getY() + ", health " + onStone + ", then " + l.player.getHealth() + ")");
        }

        /** A starfighter placed and boarded as with "steer", risen with jump held, then put in landing mode by its pilot's land key. */
        private static void land(Launcher l, Minecraft mc) {
            BlockPos at = board(l, mc);
            com.melmelix.space.ship.SpaceshipEntity ship = (com.melmelix.space.ship.SpaceshipEntity) l.player.getVehicle();
            int jump = mc.options.keyJump.getKey().getValue(), land = com.melmelix.space.ship.client.SpaceshipClient.LAND.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(15);
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            double risen = ship.getY() - at.getY();
            mc.keyboardHandler.keyPress(0L, land, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, land, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            boolean mode = ship.landingState() == com.melmelix.space.ship.ShipLanding.MODE;
            int t = 0;
            while (t < 300 && ship.landingState() != 0) {
                l.tick(1);
                t++;
            }
            System.out.println("[client run] landing mode " + mode + ", touched down " + (ship.landingState() == 0)
                    + ", on the ground " + ship.onGround() + ", on the floor " + (ship.getY() - at.getY() < 0.1)
                    + " (risen " + risen + ", y " + ship.getY() + " after " + t + " ticks)");
        }

        /** Survival at full health, {@code melmelix quantum enter} typed; 20 ticks later, then once on the ground. */
        private static void realm(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.setHealth(l.player.getMaxHealth());
            l.run("melmelix quantum enter");
            double top = l.player.getY();
            l.tick(20);
            double sunk = top - l.player.getY();
            int t = 0;
            while (t < 200 && !l.player.onGround()) {
                l.tick(1);
                t++;
            }
            l.tick(5);
            System.out.println("[client run] in the realm " + com.melmelix.quantum.realm.QuantumRealm.isLevel(l.player.level())
                    + ", sinking slowly " + (sunk < 4.0) + ", landed " + l.player.onGround()
                    + ", unhurt " + (l.player.getHealth() == l.player.getMaxHealth())
                    + " (sunk " + sunk + " in 20 ticks, landed after " + (20 + t) + ", health " + l.player.getHealth() + ")");
        }

        /**
         * Survival, `melmelix quantum enter`; once a drift island is near, put on the middle of the top of its widest part; 20 ticks
         * to settle, then 40 ticks: how far the player moved on both sides and the island.
         */
        private static void island(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.setHealth(l.player.getMaxHealth());
            l.run("melmelix quantum enter");
            com.melmelix.quantum.realm.islands.DriftIslandEntity island = null;
            for (int t = 0; t < 200 && island == null; t++) {
                l.tick(1);
                island = l.player.serverLevel().getEntitiesOfClass(com.melmelix.quantum.realm.islands.DriftIslandEntity.class,
                        l.player.getBoundingBox().inflate(150)).stream().min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(l.player))).orElse(null);
            }
            if (island == null) {
                System.out.println("[client run] no drift island (at " + l.player.position() + " in " + l.player.level().dimension().location() + ")");
                return;
            }
            net.minecraft.world.phys.AABB top = null;
            for (net.minecraft.world.entity.Entity part : island.getParts()) {
                net.minecraft.world.phys.AABB b = part.getBoundingBox();
                if (((com.melmelix.quantum.realm.islands.DriftIslandPart) part).solid() && (top == null || b.getXsize() * b.getZsize() > top.getXsize() * top.getZsize())) top = b;
            }
            net.minecraft.world.phys.Vec3 on = new net.minecraft.world.phys.Vec3(top.getCenter().x, top.maxY, top.getCenter().z);
            l.player.teleportTo(l.player.serverLevel(), on.x, on.y, on.z, 0f, 0f);
            l.tick(20);
            net.minecraft.world.phys.Vec3 mine = mc.player.position(), theirs = l.player.position(), was = island.position();
            l.tick(40);
            net.minecraft.world.phys.Vec3 moved = mc.player.position().subtract(mine), theirMove = l.player.position().subtract(theirs),
                    drift = island.position().subtract(was);
            System.out.println("[client run] standing on a drifting island: moved with it on the client " + (moved.distanceTo(drift) < 0.1)
                    + ", on the server " + (theirMove.distanceTo(drift) < 0.1) + ", on its ground " + mc.player.onGround() + " (moved " + moved
                    + ", " + theirMove + "; the island " + drift + "; put on its top at " + on + ")");
        }

        /** Survival on a stone floor; the server gives it a motion of (0.5, 0.9, 0); 60 ticks later a hurt of 1 (magic). */
        private static void motion(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14900, 100, -14900);
            for (int dx = -2; dx <= 12; dx++) for (int dz = -2; dz <= 2; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.tick(2);
            l.player.setDeltaMovement(0.5, 0.9, 0.0);
            l.player.hurtMarked = true;
            l.tick(60);
            boolean landed = l.player.onGround();
            l.player.hurt(l.player.damageSources().magic(), 1.0F);
            double top = 0.0;
            for (int i = 0; i < 20; i++) {
                l.tick(1);
                top = Math.max(top, l.player.getY() - at.getY());
            }
            System.out.println("[client run] landed " + landed + ", lifted by the hurt " + (top > 0.5) + " (risen " + top + ")");
        }

        /** Survival on a stone floor: W held 20 ticks; back at the start, W and the sprint key held 20 ticks, then let go. */
        private static void sprint(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14900, 100, -14900);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 30; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            double[] went = new double[4];
            for (int i = 0; i < 2; i++) {
                l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
                l.tick(5);
                double z = mc.player.getZ(), theirs = l.player.getZ();
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                if (i == 1) mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(20);
                went[i] = mc.player.getZ() - z;
                went[i + 2] = l.player.getZ() - theirs;
                if (i == 0) {
                    mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                    l.tick(10);
                }
            }
            boolean client = mc.player.isSprinting(), server = l.player.isSprinting();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            System.out.println("[client run] sprinting on the client " + client + ", on the server " + server + "; let go, on the client "
                    + mc.player.isSprinting() + ", on the server " + l.player.isSprinting() + "; faster than walking on the client "
                    + (went[1] > went[0] * 1.2) + ", on the server " + (went[3] > went[2] * 1.2) + " (walked " + went[0] + ", sprinted " + went[1] + ")");
        }

        /** Survival: W held for 20 ticks on a stone floor and let go, then so on a floor of the asteroids' slippery ice. */
        private static void ice(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            int up = mc.options.keyUp.getKey().getValue();
            net.minecraft.world.level.block.state.BlockState[] floors = {Blocks.STONE.defaultBlockState(),
                    com.melmelix.space.adventure.AdRegistry.ASTEROID_ICE.get().defaultBlockState()};
            double pace = 0.0;
            double[] coast = new double[4];
            for (int i = 0; i < 2; i++) {
                BlockPos at = new BlockPos(-14900 + 10 * i, 100, -14900);
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 30; dz++) level.setBlock(at.offset(dx, -1, dz), floors[i], 3);
                l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
                l.tick(5);
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(19);
                double z = mc.player.getZ();
                l.tick(1);
                if (i == 0) pace = mc.player.getZ() - z;
                z = mc.player.getZ();
                double theirs = l.player.getZ();
                mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                l.tick(60);
                coast[i] = mc.player.getZ() - z;
                coast[i + 2] = l.player.getZ() - theirs;
            }
            System.out.println("[client run] walked on stone at its pace " + (Math.abs(pace - 0.1 / (1 - 0.546)) < 1e-3)
                    + "; let go on the ice, coasted over 4 times as far as on stone on the client " + (coast[1] > 4 * coast[0])
                    + ", on the server " + (coast[3] > 4 * coast[2]) + " (pace " + pace + "; on the client " + coast[0] + ", " + coast[1]
                    + ", on the server " + coast[2] + ", " + coast[3] + ")");
        }

        /**
         * Survival with an oxygen tank in the slot, in space at Asgard; `ibadventure goto beacon`, then `goto derelict`: 40 ticks
         * after each, put 1.5 above the deck spot nearest the site's centre (a sturdy top with room to stand, the player weighted
         * there and 1.5 above it), 40 ticks, then back where goto put it in open space, 10 ticks: the ticks to the deck and the
         * gravity in open space, on both sides.
         */
        private static void deck(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            net.minecraft.world.item.ItemStack tank = new net.minecraft.world.item.ItemStack(LabComputerRegistry.OXYGEN_TANK.get());
            com.melmelix.ironman.lab.computer.OxygenTankItem.setAir(tank, 300);
            com.melmelix.accessory.AccessorySlot.set(l.player, tank);
            ServerLevel space = l.server.getLevel(com.melmelix.space.SpaceSystem.SPACE);
            l.player.teleportTo(space, 0.5, 117, -29.5, 0f, 0f);
            l.tick(20);
            for (String kind : List.of("beacon", "derelict")) {
                l.run("ibadventure goto " + kind);
                net.minecraft.world.phys.Vec3 open = l.player.position();
                l.tick(40);
                List<com.melmelix.space.adventure.AdSites.Site> sites = new ArrayList<>();
                com.melmelix.space.adventure.AdSites.near(open.x, open.z, 1000.0, sites);
                com.melmelix.space.adventure.AdSites.Site site = sites.stream().filter(s -> s.kind().id().equals(kind))
                        .min(java.util.Comparator.comparingDouble(s -> s.distanceTo(open.x, open.y, open.z))).orElse(null);
                net.minecraft.world.phys.AABB box = site == null ? null : com.melmelix.space.adventure.AdGravity.box(site);
                BlockPos deck = null;
                if (box != null) for (BlockPos b : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                    double x = b.getX() + 0.5, y = b.getY() + 1, z = b.getZ() + 0.5;
                    if (space.getBlockState(b).isFaceSturdy(space, b, net.minecraft.core.Direction.UP)
                            && space.noCollision(l.player, new net.minecraft.world.phys.AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 3.3, z + 0.3))
                            && com.melmelix.space.site.SpaceSites.weighted(x, y, z) && com.melmelix.space.site.SpaceSites.weighted(x, y + 1.5, z)
                            && (deck == null || b.distToCenterSqr(site.centre()) < deck.distToCenterSqr(site.centre())))
                        deck = b.immutable();
                }
                if (deck == null) {
                    System.out.println("[client run] no deck at the " + kind + " (" + site + ", " + box + ")");
                    continue;
                }
                int top = deck.getY() + 1;
                l.player.teleportTo(space, deck.getX() + 0.5, top + 1.5, deck.getZ() + 0.5, 0f, 0f);
                int[] on = {-1, -1};
                for (int t = 1; t <= 40; t++) {
                    l.tick(1);
                    if (on[0] < 0 && mc.player.onGround() && Math.abs(mc.player.getY() - top) < 1e-3) on[0] = t;
                    if (on[1] < 0 && l.player.onGround() && Math.abs(l.player.getY() - top) < 1e-3) on[1] = t;
                }
                double gravity = mc.player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.GRAVITY),
                        serverGravity = l.player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.GRAVITY);
                double y = mc.player.getY() - top, serverY = l.player.getY() - top;
                l.player.teleportTo(space, open.x, open.y, open.z, 0f, 0f);
                l.tick(10);
                double weight = mc.player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.GRAVITY),
                        serverWeight = l.player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.GRAVITY);
                System.out.println("[client run] at the " + kind + ": on the deck within 40 ticks on the client " + (on[0] > 0) + ", on the server "
                        + (on[1] > 0) + "; weightless again in open space on the client " + (weight == 0.0) + ", on the server " + (serverWeight == 0.0)
                        + " (on the deck after " + on[0] + ", " + on[1] + " ticks, at " + y + ", " + serverY + " above it, gravity " + gravity + ", "
                        + serverGravity + "; in open space " + com.melmelix.space.site.SpaceSites.open(l.player) + ", gravity " + weight + ", " + serverWeight
                        + "; the deck " + space.getBlockState(deck).getBlock() + " at " + deck.toShortString() + ")");
            }
        }

        /** Survival at full health on a stone floor with a derelict's live conduit laid in it 4 ahead: W held 20 ticks and let go. */
        private static void conduit(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-15000, 100, -15000);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 12; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(at.offset(0, -1, 4), com.melmelix.space.adventure.AdRegistry.LIVE_CONDUIT.get().defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            l.tick(5);
            l.player.setHealth(l.player.getMaxHealth());
            float was = l.player.getHealth();
            int up = mc.options.keyUp.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(20);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(5);
            System.out.println("[client run] walked onto the live conduit: shocked " + (l.player.getHealth() < was) + " (health on the server "
                    + was + " to " + l.player.getHealth() + ", " + (l.player.getZ() - at.getZ() - 0.5) + " walked)");
        }

        /**
         * Survival on a stone floor 90 blocks long, the serum worn at mastery 35 and its stance on; W and the sprint key held
         * toward a zombie 30 blocks ahead until it is 8 blocks ahead; the sneak key pressed, and a second later let go with W.
         */
        private static void slide(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14900, 100, -14900);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 90; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.serum.SerumRegistry.SUPER_SOLDIER_SERUM.get()));
            com.melmelix.serum.mastery.SerumMastery.set(l.player, 0.35f * com.melmelix.serum.mastery.SerumMastery.MAX, false);
            // The chunks within the view distance (8 chunks) of the way to the zombie generated, and the server past its first
            // three seconds, whose long ticks (Asgard's knights muster, the space station is built): these, or new chunks, between
            // the stance's switch and the sneak press would outlast the 3 seconds in which the client forgets the stance unless
            // it is resent.
            net.minecraft.world.level.ChunkPos from = new net.minecraft.world.level.ChunkPos(at), to = new net.minecraft.world.level.ChunkPos(at.offset(0, 0, 30));
            for (int x = from.x - 8; x <= to.x + 8; x++) for (int z = from.z - 8; z <= to.z + 8; z++) level.getChunk(x, z);
            l.tick(60);
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.SERUM_COMBAT.ordinal()));
            net.minecraft.world.entity.monster.Zombie zombie = net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
            zombie.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 30.5, 180f, 0f);
            zombie.setNoAi(true);
            level.addFreshEntity(zombie);
            l.tick(5);
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            int shift = mc.options.keyShift.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            int t = 0;
            while (t < 100 && zombie.getZ() - mc.player.getZ() > 8.0) {
                l.tick(1);
                t++;
            }
            boolean client = mc.player.isSprinting(), server = l.player.isSprinting();
            double speed = mc.player.getZ() - mc.player.zo;
            mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            boolean clientKept = mc.player.isSprinting();
            l.tick(1);
            boolean serverKept = l.player.isSprinting(), sliding = com.melmelix.serum.moves.agility.ShieldSlide.sliding(l.player);
            l.tick(20);
            boolean hurt = zombie.getHealth() < zombie.getMaxHealth();
            boolean tripped = zombie.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
            mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            System.out.println("[client run] sprinting on the client " + client + ", on the server " + server + "; after the sneak press, on the client "
                    + clientKept + ", on the server " + serverKept + "; sliding " + sliding + ", the zombie hurt " + hurt + ", tripped " + tripped
                    + "; forward let go, on the client " + mc.player.isSprinting() + ", on the server " + l.player.isSprinting()
                    + " (" + speed + " blocks a tick after " + t + " ticks, the zombie's health " + zombie.getHealth() + ")");
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
        }

        /** Survival on a stone floor, its food set to 5 by the server; W and the sprint key held 20 ticks. */
        private static void hungry(Launcher l, Minecraft mc) {
            BlockPos at = new BlockPos(-14900, 100, -14900);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 30; dz++) l.player.serverLevel().setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.teleportTo(l.player.serverLevel(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.getFoodData().setFoodLevel(5);
            l.tick(2);
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(20);
            System.out.println("[client run] food on the client " + mc.player.getFoodData().getFoodLevel() + ", sprinting on the client "
                    + mc.player.isSprinting() + ", on the server " + l.player.isSprinting());
        }

        /**
         * Survival in a full Mark 7 with a charged reactor, flying by the suit (with {@code storm}, worthy and flying
         * Stormbreaker by a use click) 8 blocks above a stone floor, looking down 85 degrees; the sneak key pressed, then
         * held until the dive lands (or 100 ticks).
         */
        private static void dive(Launcher l, Minecraft mc, boolean storm) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            boolean flying;
            if (storm) {
                Worthiness.set(l.player, Gate.STORMBREAKER.of(l.player));
                for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                    p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(
                            com.melmelix.registry.ModItems.STORMBREAKER.get()));
                }
                l.tick(1);
                mc.options.keyUse.click();
                l.tick(2);
                flying = com.melmelix.flight.Flight.isFlying(l.player);
            } else {
                com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                        com.melmelix.ironman.workshop.Workshop.ADVANCED_ARC_REACTOR.get()));
                List<net.minecraft.world.item.Item> pieces = com.melmelix.ironman.suit.MarkSuit.MARK7.pieces();
                net.minecraft.world.entity.EquipmentSlot[] slots = com.melmelix.ironman.fab.SuitRuntime.SLOTS;
                for (int i = 0; i < 4; i++) l.player.setItemSlot(slots[i], new net.minecraft.world.item.ItemStack(pieces.get(i)));
                l.tick(2);
                flying = com.melmelix.ironman.suitfx.flight.SuitFlight.start(l.player);
            }
            l.player.teleportTo(level, at.getX() + 0.5, at.getY() + 8, at.getZ() + 0.5, 0f, 85f);
            l.tick(5);
            flying &= storm ? com.melmelix.client.flight.FlightClient.flying(mc.player)
                    : com.melmelix.ironman.suitfx.flight.client.SuitFlightClient.flying(mc.player);
            mc.keyboardHandler.keyPress(0L, mc.options.keyShift.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            boolean client = com.melmelix.client.flight.NoseDiveClient.diving(mc.player);
            l.tick(1);
            boolean server = com.melmelix.flight.NoseDive.diving(l.player);
            int t = 0;
            while (t < 100 && !com.melmelix.client.flight.NoseDiveClient.recentlyLanded()) {
                l.tick(1);
                t++;
            }
            System.out.println("[client run] flying " + flying + ", diving on the client " + client + ", on the server " + server
                    + ", landed " + com.melmelix.client.flight.NoseDiveClient.recentlyLanded() + " (after " + t + " ticks, y "
                    + (l.player.getY() - at.getY()) + ")");
        }

        /**
         * Survival, worthy and flying Mjolnir (the use button held 30 ticks and let go) 34 blocks above a stone floor, W and
         * the sprint key held 10 ticks; looking down 85 degrees, the sneak key pressed; 4 ticks into the dive, the look raised
         * level (the pull-out), and 5 ticks later, the sprint key still held, the boost read on both sides.
         */
        private static void boostdive(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            // Worthy of Mjolnir: past its binding, and the hammer moment come.
            Worthiness.set(l.player, Gate.BINDING.of(l.player));
            com.melmelix.story.ChapterProgress.mark2(l.player, Worthiness.UNLOCK_FLAGS2);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(
                        com.melmelix.registry.ModItems.MJOLNIR.get()));
            }
            l.tick(1);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(30);
            mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY() + 34, at.getZ() + 0.5, 0f, 0f);
            l.tick(2);
            boolean flying = com.melmelix.flight.Flight.isFlying(l.player) && com.melmelix.client.flight.FlightClient.flying(mc.player);
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            int shift = mc.options.keyShift.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(10);
            boolean client = com.melmelix.client.flight.FlightClient.boosting(mc.player);
            boolean server = com.melmelix.flight.Flight.state(l.player).boost();
            mc.player.setXRot(85f);
            l.tick(1);
            mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            l.tick(1);
            mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            boolean diving = com.melmelix.client.flight.NoseDiveClient.diving(mc.player);
            l.tick(1);
            boolean divingThere = com.melmelix.flight.NoseDive.diving(l.player);
            l.tick(3);
            mc.player.setXRot(0f);
            l.tick(1);
            boolean out = !com.melmelix.client.flight.NoseDiveClient.diving(mc.player);
            l.tick(1);
            boolean outThere = !com.melmelix.flight.NoseDive.diving(l.player);
            l.tick(4);
            System.out.println("[client run] flying " + flying + ", boosting on the client " + client + ", on the server " + server
                    + "; diving on the client " + diving + ", on the server " + divingThere + "; pulled out on the client " + out
                    + ", on the server " + outThere + "; boosting again on the client " + com.melmelix.client.flight.FlightClient.boosting(mc.player)
                    + ", on the server " + com.melmelix.flight.Flight.state(l.player).boost() + " (" + mc.player.getDeltaMovement().length()
                    + " blocks a tick, y " + (l.player.getY() - at.getY()) + ")");
        }

        /**
         * Mark 5 worn with an advanced arc reactor and folded into its case ahead; the case use-clicked with the sneak key held,
         * held on till the suit is worn; folded again, use-clicked so, the sneak key let go 2 ticks later and pressed again.
         */
        private static void caseheld(Launcher l, Minecraft mc) {
            standAt(l, 0f, 45f);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(com.melmelix.ironman.workshop.Workshop.ADVANCED_ARC_REACTOR.get()));
            l.player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
            int shift = mc.options.keyShift.getKey().getValue();
            List<net.minecraft.world.entity.EquipmentSlot> armour = List.of(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET);
            List<net.minecraft.world.item.Item> mark5 = com.melmelix.ironman.suit.MarkSuit.MARK5.pieces();
            int[] took = new int[2];
            boolean[] worn = new boolean[2];
            for (int i = 0; i < 2; i++) {
                for (int k = 0; k < 4; k++) l.player.setItemSlot(armour.get(k), new net.minecraft.world.item.ItemStack(mark5.get(k)));
                l.tick(5);
                com.melmelix.ironman.suitfx.deploy.SuitCaseFold.foldUp(l.player);
                l.tick(100);
                mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(2);
                mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.mouseHandler.onPress(0L, org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                int t = 0;
                for (; t < 300 && l.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).isEmpty(); t++) {
                    if (i == 1 && t == 2) mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                    if (i == 1 && t == 4) mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                    l.tick(1);
                }
                mc.keyboardHandler.keyPress(0L, shift, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                took[i] = t;
                worn[i] = t < 300 && t > 0;
            }
            System.out.println("[client run] worn with the sneak held on " + worn[0] + ", its whole unfold " + (took[0] >= 130)
                    + "; pressed again " + worn[1] + ", fast-forwarded " + (took[1] < 100) + " (worn after " + took[0] + " and " + took[1] + " ticks)");
        }

        /**
         * Survival at full health, `wakanda`, then put on station_west's deck; once its pass has run out (over 600 ticks after
         * `wakanda`) and a line W car stands there with its doors wide open, it turns its view onto the car and use-clicks it,
         * and rides until the train stands at W0 (at most 2000 ticks): seated every tick on both sides, inside the shield, health.
         */
        private static void maglev(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.setHealth(l.player.getMaxHealth());
            l.run("wakanda");
            int from = l.server.getTickCount();
            ServerLevel level = l.player.serverLevel();
            for (int i = 0; i < 400 && com.melmelix.world.wakanda.transit.TransitNet.peek(level.getSeed()) == null; i++) l.tick(1);
            com.melmelix.world.wakanda.transit.TransitNet n = com.melmelix.world.wakanda.transit.TransitNet.peek(level.getSeed())
                    .moved(com.melmelix.world.wakanda.WakandaPlace.dx(level), com.melmelix.world.wakanda.WakandaPlace.dz(level));
            com.melmelix.world.wakanda.transit.Route w = n.route("W");
            int west = List.of(w.stopIds).indexOf("station_west"), w0 = List.of(w.stopIds).indexOf("W0");
            com.melmelix.world.wakanda.transit.TransitNet.TStop stop = n.stop("station_west");
            // The first moment, past the pass, that a train of line W stands at station_west with its doors wide open; the
            // player on the stop's deck.
            int wait = Math.max(20, 620 - (l.server.getTickCount() - from));
            boolean stands = false;
            for (; !stands && wait < 8000; wait += stands ? 0 : 1)
                for (int tr = 0; tr < w.trains; tr++) {
                    com.melmelix.world.wakanda.transit.Route.State st = w.state(level.getGameTime() + wait, tr);
                    stands |= st.stop == west && st.doors >= 1;
                }
            l.player.teleportTo(level, stop.x(), stop.deckY() + 1, stop.z(), 0f, 0f);
            l.tick(wait);
            boolean run = l.server.getTickCount() - from > 600;
            com.melmelix.world.wakanda.transit.MaglevCarEntity car = level.getEntitiesOfClass(com.melmelix.world.wakanda.transit.MaglevCarEntity.class,
                    l.player.getBoundingBox().inflate(40), c -> c.line().equals("W") && c.doorsOpen()).stream()
                    .min(java.util.Comparator.comparingDouble(c -> c.distanceToSqr(l.player))).orElse(null);
            if (car == null) {
                System.out.println("[client run] no car at station_west (at " + l.player.position() + ", waited " + wait + ")");
                return;
            }
            lookAt(mc, car.getBoundingBox().getCenter());
            l.tick(1);
            mc.options.keyUse.click();
            l.tick(3);
            if (l.player.getVehicle() instanceof com.melmelix.world.wakanda.transit.MaglevCarEntity on) car = on;
            boolean boarded = l.player.getVehicle() == car && mc.player.isPassenger(), seated = boarded;
            int t = 0;
            for (; boarded && t < 2000 && w.state(level.getGameTime(), car.train()).stop != w0; t++) {
                l.tick(1);
                seated &= l.player.getVehicle() == car && mc.player.isPassenger();
            }
            com.melmelix.world.wakanda.transit.TransitNet.TStop end = n.stop("W0");
            double away = Math.hypot(l.player.getX() - end.x(), l.player.getZ() - end.z());
            System.out.println("[client run] the pass run out " + run + ", boarded by the use key " + boarded + "; never unseated " + seated
                    + ", inside the shield " + com.melmelix.world.wakanda.WakandaShield.inside(l.player.getX() - com.melmelix.world.wakanda.WakandaPlace.ox(),
                    l.player.getZ() - com.melmelix.world.wakanda.WakandaPlace.oz()) + ", at W0 " + (w.state(level.getGameTime(), car.train()).stop == w0 && away < 20)
                    + " (after " + t + " ticks, " + away + " from it; on the car on the client " + (mc.player.getVehicle() != null) + ", "
                    + Math.hypot(l.player.getX() - car.getX(), l.player.getZ() - car.getZ()) + " from it; health " + l.player.getHealth() + ")");
        }

        /**
         * Chapter 6's hx.escape set, `siege mark briefed` and `melmelix quest helicarrier tp`; 40 ticks later, put on the line from
         * the hangar's spot (where the ride back sets a player down) to its siege jet, 3.6 from the jet, looking at the jet's middle
         * (the hangar's light blocks between), it presses the use key: the crosshair and the flight on the server.
         */
        private static void jet(Launcher l, Minecraft mc) {
            com.melmelix.story.ChapterProgress.setMark(l.player, "hx.escape");
            l.run("siege mark briefed");
            l.run("melmelix quest helicarrier tp");
            l.tick(40);
            ServerLevel level = l.player.serverLevel();
            com.melmelix.siege.SiegeJetEntity jet = level.getEntitiesOfClass(com.melmelix.siege.SiegeJetEntity.class,
                    l.player.getBoundingBox().inflate(100)).stream().findFirst().orElse(null);
            if (jet == null) {
                System.out.println("[client run] no jet (at " + l.player.position() + ")");
                return;
            }
            net.minecraft.world.phys.Vec3 hangar = com.melmelix.siege.SiegeFlight.hangarSpot(), middle = jet.getBoundingBox().getCenter();
            net.minecraft.world.phys.Vec3 at = jet.position().add(hangar.subtract(jet.position()).normalize().scale(3.6));
            l.player.teleportTo(level, at.x, at.y, at.z, 0f, 0f);
            l.tick(2);
            lookAt(mc, middle);
            l.tick(1);
            boolean onJet = mc.hitResult instanceof net.minecraft.world.phys.EntityHitResult e && e.getEntity().getId() == jet.getId();
            String seen = String.valueOf(mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult b ? level.getBlockState(b.getBlockPos()).getBlock()
                    + " at " + b.getBlockPos().toShortString() : mc.hitResult == null ? null : mc.hitResult.getType());
            mc.options.keyUse.click();
            l.tick(3);
            System.out.println("[client run] the crosshair on the jet " + onJet + ", its flight started " + com.melmelix.siege.SiegeFlight.flying(l.player)
                    + " (riding it " + (l.player.getVehicle() == jet) + "; the crosshair on " + (onJet ? "the jet" : seen) + ", from "
                    + l.player.position() + ")");
        }

        /**
         * Chapter 6's hx.escape set and recruited by the director (so Banner is wanted aboard), `melmelix quest helicarrier tp`;
         * once Banner stands at his post in the lab, put 2.5 from him looking at him, it presses the use key; then it types
         * `siege mark back` and, 10 ticks later, looks at him again and presses the use key: his copy, the crosshair and his talk.
         */
        private static void banner(Launcher l, Minecraft mc) {
            com.melmelix.story.ChapterProgress.setMark(l.player, "hx.escape");
            com.melmelix.story.ChapterProgress.mark(l.player, 0x7000000000000000L);
            l.run("melmelix quest helicarrier tp");
            l.tick(20);
            ServerLevel hub = l.server.getLevel(com.melmelix.helicarrier.Helicarrier.KEY);
            l.player.teleportTo(hub, 15.0, 125, 3.5, -90f, 0f);
            com.melmelix.cast.CastEntity banner = null;
            for (int t = 0; t < 400 && (banner = com.melmelix.kolkata.BannerAboard.doctor(hub)) == null; t++) l.tick(1);
            if (banner == null) {
                System.out.println("[client run] no Banner (at " + l.player.position() + " in " + hub.dimension().location() + ")");
                return;
            }
            com.melmelix.cast.CastEntity who = banner;
            boolean[] copied = new boolean[2], picked = new boolean[2], talks = new boolean[2];
            for (int i = 0; i < 2; i++) {
                if (i == 1) {
                    com.melmelix.cast.CastTalk.stop(l.player);
                    l.run("siege mark back");
                    l.tick(10);
                }
                who.setPos(17.5, 125, 3.5);
                l.player.teleportTo(hub, 15.0, 125, 3.5, -90f, 0f);
                l.tick(2);
                lookAt(mc, who.getBoundingBox().getCenter());
                l.tick(1);
                copied[i] = mc.level.getEntity(who.getId()) != null;
                picked[i] = mc.crosshairPickEntity != null && mc.crosshairPickEntity.getId() == who.getId();
                // Aimed again where the client shows him, as he may have walked on in that tick.
                net.minecraft.world.entity.Entity seen = mc.level.getEntity(who.getId());
                if (seen != null) lookAt(mc, seen.getBoundingBox().getCenter());
                mc.options.keyUse.click();
                l.tick(2);
                talks[i] = com.melmelix.cast.CastTalk.talkingTo(l.player, who);
            }
            System.out.println("[client run] before the mark: copied " + copied[0] + ", picked " + picked[0] + ", talks " + talks[0]
                    + "; after siege mark back: copied " + copied[1] + ", picked " + picked[1] + ", talks " + talks[1]);
        }

        /**
         * Survival, dirt 2 ahead at eye height; the Vibranium shield in hand on both sides, raised by the use button held, then
         * cooling down 100 ticks (as after a throw); the attack key held 40 ticks; both let go, a pickaxe in hand, the attack key held until the dirt breaks
         * (at most 40 ticks).
         */
        private static void dirt(Launcher l, Minecraft mc) {
            BlockPos at = standAt(l, 0f, 0f), ahead = at.offset(0, 1, 2);
            ServerLevel level = l.player.serverLevel();
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            level.setBlock(ahead, Blocks.DIRT.defaultBlockState(), 3);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(
                        com.melmelix.vibranium.VibraniumShields.VIBRANIUM_SHIELD.get()));
            }
            l.tick(3);
            mc.options.keyUse.setDown(true);
            l.tick(3);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.getCooldowns().addCooldown(com.melmelix.vibranium.VibraniumShields.VIBRANIUM_SHIELD.get(), 100);
            }
            mc.options.keyAttack.setDown(true);
            l.tick(40);
            boolean stays = level.getBlockState(ahead).is(Blocks.DIRT), raised = l.player.isUsingItem() && mc.player.isUsingItem();
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
            l.tick(3);
            l.player.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
            l.tick(3);
            mc.options.keyAttack.setDown(true);
            int t = 0;
            while (t < 40 && level.getBlockState(ahead).is(Blocks.DIRT)) {
                l.tick(1);
                t++;
            }
            mc.options.keyAttack.setDown(false);
            System.out.println("[client run] with the shield raised the dirt stays " + stays + ", the shield still raised " + raised
                    + "; with a pickaxe it breaks " + (t < 40) + " (at tick " + t + ")");
        }

        /**
         * Creative, the contract worn, the hell cycle summoned by its key and put 2 ahead on a long stone run; ridden by a use
         * click, shifted to level 5, W and the sprint key held 40 ticks: the server's player's greatest distance from the
         * client's, which its vehicle sets at its seat, after each tick.
         */
        private static void cycleseat(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = standAt(l, 0f, 20f);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -7; dz <= 150; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            com.melmelix.rider.cycle.HellCycleEntity cycle = cycle(l, mc);
            if (cycle == null) return;
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 20f);
            cycle.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 0f, 0f);
            l.tick(30);
            mc.options.keyUse.click();
            l.tick(3);
            boolean riding = l.player.getVehicle() == cycle && mc.player.isPassenger();
            PacketDistributor.sendToServer(new com.melmelix.rider.steed.SteedNet.MountLevelPayload(5));
            l.tick(2);
            int up = mc.options.keyUp.getKey().getValue(), sprint = mc.options.keySprint.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            double gap = 0;
            for (int t = 0; t < 40; t++) {
                l.tick(1);
                gap = Math.max(gap, l.player.position().distanceTo(mc.player.position()));
            }
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            mc.keyboardHandler.keyPress(0L, sprint, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] at level 5 " + (cycle.speedLevel() == 5) + ", riding " + riding
                    + "; the server's player at its seat every tick " + (gap < 1e-3) + " (greatest gap " + gap + ", "
                    + (cycle.getZ() - at.getZ()) + " travelled)");
        }

        /**
         * In the game folder given: after the login's tick, whether the server has the forge's and the gantry's cutscene
         * skips; then each switched on on the options screen, opened by the inventory's gear, if it is off.
         */
        private static void skips(Launcher l, Minecraft mc) {
            l.tick(1);
            System.out.println("[client run] at the login the server skips the forge cutscene " + com.melmelix.forge.ForgeSkip.skips(l.player)
                    + ", the gantry " + com.melmelix.ironman.fab.SuitUp.skips(l.player));
            for (String option : List.of("skip_forge_cutscene", "skip_gantry_animation")) {
                mc.setScreen(new InventoryScreen(mc.player));
                click(mc, "gui.melmelix.options.gear");
                for (char c : option.toCharArray()) mc.screen.charTyped(c, 0);
                click(mc, "options.off");
            }
            mc.setScreen(null);
            l.tick(1);
        }

        /**
         * 5 apples in the selected slot on both sides; Q pressed and let go: the selected stack on both sides and the apples thrown by
         * the player; then the inventory opened, the cursor put on their slot and Q pressed and let go.
         */
        private static void drop(Launcher l, Minecraft mc) {
            standAt(l, 0f, 0f);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.APPLE, 5));
            }
            l.tick(2);
            int q = mc.options.keyDrop.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, q, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, q, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(1);
            int client = mc.player.getMainHandItem().getCount();
            l.tick(2);
            long thrown = l.player.serverLevel().getEntities(net.minecraft.world.entity.EntityType.ITEM, l.player.getBoundingBox().inflate(8),
                    e -> e.getItem().is(net.minecraft.world.item.Items.APPLE) && e.getOwner() == l.player).stream()
                    .mapToInt(e -> e.getItem().getCount()).sum();
            String after = "[client run] after Q: " + l.player.getMainHandItem().getCount() + " apples on the server, " + client
                    + " on the client, " + thrown + " apple thrown by the player " + (thrown == 1);
            mc.setScreen(new InventoryScreen(mc.player));
            int selected = mc.player.getInventory().selected;
            for (net.minecraft.world.inventory.Slot slot : mc.player.inventoryMenu.slots) {
                if (slot.container == mc.player.getInventory() && slot.getContainerSlot() == selected) onSlot(mc, slot);
            }
            mc.keyboardHandler.keyPress(0L, q, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, q, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            System.out.println(after + "; Q over their slot in the inventory: " + l.player.getMainHandItem().getCount() + " on the server");
        }

        /** Two golden apples of an ended mirage cast in the inventory; on the inventory screen, clicked onto the craft grid's first cell. */
        private static void illusion(Launcher l, Minecraft mc) {
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player)) {
                net.minecraft.world.item.ItemStack apples = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLDEN_APPLE, 2);
                net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, apples,
                        t -> t.putString(com.melmelix.ability.stone.reality.mirage.MirageIllusion.KEY, "ended-cast"));
                p.getInventory().setItem(12, apples);
            }
            l.tick(2);
            mc.setScreen(new InventoryScreen(mc.player));
            for (net.minecraft.world.inventory.Slot slot : List.of(mc.player.inventoryMenu.getSlot(12), mc.player.inventoryMenu.getSlot(1))) {
                onSlot(mc, slot);
                mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            }
            int clicked = mc.player.inventoryMenu.getSlot(1).getItem().getCount();
            l.tick(1);
            System.out.println("[client run] in the grid at the click " + clicked + " on the client; a tick later "
                    + l.player.inventoryMenu.getSlot(1).getItem().getCount() + " on the server, " + mc.player.inventoryMenu.getSlot(1).getItem().getCount() + " on the client");
        }

        /**
         * Survival; a crafting table ahead use-clicked; the server lays two of each of the Super Soldier helmet's items in its
         * pattern ("LBL", "L L" in the grid's lower rows); left Shift pressed on the keyboard, the cursor put on the result, the
         * left button pressed and let go, Shift let go: the helmets in the server's inventory, its cursor and grid.
         */
        private static void shiftcraft(Launcher l, Minecraft mc) {
            BlockPos table = standAt(l, 0f, 30f).offset(0, 0, 2);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.serverLevel().setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
            l.tick(2);
            mc.options.keyUse.click();
            l.tick(2);
            boolean open = mc.screen instanceof net.minecraft.client.gui.screens.inventory.CraftingScreen;
            net.minecraft.world.inventory.AbstractContainerMenu menu = l.player.containerMenu;
            for (int cell : new int[] {4, 6, 7, 9}) menu.getSlot(cell).set(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.LEATHER, 2));
            menu.getSlot(5).set(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BLUE_DYE, 2));
            l.tick(1);
            boolean shown = open && ((net.minecraft.client.gui.screens.inventory.CraftingScreen) mc.screen).getMenu().getSlot(0).getItem()
                    .is(com.melmelix.serum.armor.SuperSoldierArmor.HELMET.get());
            mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            if (open) {
                onSlot(mc, ((net.minecraft.client.gui.screens.inventory.CraftingScreen) mc.screen).getMenu().getSlot(0));
                mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            }
            mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            boolean empty = true;
            for (int cell = 1; cell <= 9; cell++) empty &= menu.getSlot(cell).getItem().isEmpty();
            System.out.println("[client run] the crafting screen open " + open + ", the helmet shown " + shown + "; after the shift-click "
                    + l.player.getInventory().countItem(com.melmelix.serum.armor.SuperSoldierArmor.HELMET.get()) + " helmets in the inventory, "
                    + "none on the cursor " + menu.getCarried().isEmpty() + ", the grid empty " + empty);
        }

        /**
         * Survival, the inventory emptied and opened with E; each stack laid in the server's main inventory (or bread in hotbar
         * slot 5, menu slot 41), then its slot clicked with left Shift held on the keyboard: the other slot it changed on the server.
         */
        private static void wear(Launcher l, Minecraft mc) {
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            l.player.getInventory().clearContent();
            mc.keyboardHandler.keyPress(0L, mc.options.keyInventory.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, mc.options.keyInventory.getKey().getValue(), 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            l.tick(2);
            net.minecraft.world.inventory.InventoryMenu menu = l.player.inventoryMenu;
            int acc = com.melmelix.accessory.AccessorySlot.index(menu);
            int cape = com.melmelix.accessory.CapeSlot.index(menu);
            java.util.function.BiFunction<net.minecraft.world.item.Item, Integer, Integer> shift = (item, from) -> {
                if (item != null && !menu.getSlot(from).hasItem()) menu.getSlot(from).set(new net.minecraft.world.item.ItemStack(item));
                List<net.minecraft.world.item.ItemStack> had = new ArrayList<>();
                for (net.minecraft.world.inventory.Slot slot : menu.slots) had.add(slot.getItem().copy());
                l.tick(1);
                mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                onSlot(mc, mc.player.inventoryMenu.getSlot(from));
                mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                mc.keyboardHandler.keyPress(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                l.tick(1);
                int moved = -1;
                for (int i = 0; i < menu.slots.size(); i++) {
                    if (i != from && !net.minecraft.world.item.ItemStack.matches(had.get(i), menu.getSlot(i).getItem())) moved = i;
                }
                return moved;
            };
            int cobble = shift.apply(net.minecraft.world.item.Items.COBBLESTONE, 12);
            int bread = shift.apply(net.minecraft.world.item.Items.BREAD, 41);
            int head = shift.apply(com.melmelix.serum.armor.SuperSoldierArmor.HELMET.get(), 20);
            int back = shift.apply(null, 5);
            int elytra = shift.apply(net.minecraft.world.item.Items.ELYTRA, 21);
            menu.getSlot(6).set(net.minecraft.world.item.ItemStack.EMPTY);
            int eye = shift.apply(com.melmelix.registry.ModItems.EYE_OF_AGAMOTTO.get(), 22);
            int shield = shift.apply(net.minecraft.world.item.Items.SHIELD, 23);
            int eyeTaken = shift.apply(com.melmelix.registry.ModItems.EYE_OF_AGAMOTTO.get(), 24);
            int elytraTaken = shift.apply(net.minecraft.world.item.Items.ELYTRA, 25);
            int empty = shift.apply(null, 30);
            menu.getSlot(6).set(net.minecraft.world.item.ItemStack.EMPTY);
            menu.getSlot(45).set(net.minecraft.world.item.ItemStack.EMPTY);
            int offHand = shift.apply(net.minecraft.world.item.Items.IRON_CHESTPLATE, 45);
            System.out.println("[client run] the inventory screen open " + (mc.screen instanceof InventoryScreen) + "; cobblestone to the hotbar "
                    + (cobble >= 36 && cobble <= 44) + "; bread to the main inventory " + (bread >= 9 && bread <= 35)
                    + "; the helmet to the head " + (head == 5) + ", back into the inventory " + (back >= 9 && back <= 44 && !menu.getSlot(5).hasItem())
                    + "; the elytra to the chest " + (elytra == 6) + "; the Eye to the chest " + (eye == 6) + "; the shield to the off hand " + (shield == 45)
                    + "; the chest taken, the Eye to the accessory slot " + (eyeTaken == acc) + ", the elytra to the cape slot " + (elytraTaken == cape)
                    + "; an empty slot changes nothing " + (empty == -1 && menu.getCarried().isEmpty())
                    + "; a chestplate out of the off hand to the chest " + (offHand == 6));
        }

        private static void glide(Launcher l, Minecraft mc) throws Exception {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14700, 100, -14700);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -2; dz <= 400; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            int jump = mc.options.keyJump.getKey().getValue();
            StringBuilder said = new StringBuilder("[client run]");
            for (String worn : List.of("cape", "chest", "none", "broken", "turrets", "after the hold", "jackpot")) {
                net.minecraft.world.item.ItemStack elytra = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ELYTRA);
                if (worn.equals("broken")) elytra.setDamageValue(elytra.getMaxDamage() - 1);
                l.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, List.of("chest", "jackpot", "turrets", "after the hold").contains(worn) ? elytra
                        : new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_CHESTPLATE));
                com.melmelix.accessory.CapeSlot.set(l.player, worn.equals("cape") || worn.equals("broken") ? elytra : net.minecraft.world.item.ItemStack.EMPTY);
                l.player.setHealth(20f);
                l.player.teleportTo(level, at.getX() + 0.5, at.getY() + 40, at.getZ() + 0.5, 0f, 0f);
                l.tick(2);
                if (worn.equals("turrets")) {
                    // The turrets' hold, started as a turret's hit starts it, stops the glide on the server each tick.
                    java.lang.reflect.Method knockDown = com.melmelix.quantum.turret.TurretDirector.class.getDeclaredMethod("knockDown", ServerPlayer.class, long.class);
                    knockDown.setAccessible(true);
                    knockDown.invoke(null, l.player, l.player.level().getGameTime());
                }
                mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                l.tick(1);
                boolean client = mc.player.isFallFlying();
                mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                l.tick(1);
                said.append(" ").append(worn).append(": glides on the client ").append(client).append(", on the server ").append(l.player.isFallFlying());
                if (worn.equals("jackpot")) {
                    // The jackpot's scene, started as the slot machine starts it, stops the glide on the server.
                    boolean started = com.melmelix.knowhere.CasinoJackpot.start(l.player);
                    for (int t = 0; t < 3 && mc.player.isFallFlying(); t++) l.tick(1);
                    said.append(", the jackpot's scene ").append(started).append(" ends it on the client within 3 ticks ").append(!mc.player.isFallFlying());
                } else if (worn.equals("turrets")) {
                    // The server starts the glide from the press and the hold stops it in that tick; then the hold runs out on the floor.
                    for (int t = 2; t < 5 && mc.player.isFallFlying(); t++) l.tick(1);
                    said.append(", the hold ends it on the client within 5 ticks ").append(!mc.player.isFallFlying());
                    l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
                    l.tick(62);
                } else if (client) {
                    net.minecraft.world.phys.Vec3 from = mc.player.position();
                    l.tick(30);
                    double forward = mc.player.getZ() - from.z, sank = from.y - mc.player.getY();
                    mc.player.setXRot(10f);
                    for (int t = 0; t < 400 && !mc.player.onGround(); t++) l.tick(1);
                    l.tick(2);
                    said.append(", forward ").append(forward > 5.0).append(", sinking far less than a fall ").append(sank < 10.0)
                            .append(", the elytra worn ").append(elytra.getDamageValue() > 0).append(", landing ends it ")
                            .append(mc.player.onGround() && !mc.player.isFallFlying() && !l.player.isFallFlying())
                            .append(String.format(" (%.1f ahead, %.1f down, landed %.0f on, health %.0f)", forward, sank, mc.player.getZ() - from.z,
                                    l.player.getHealth()));
                }
                said.append(";");
            }
            System.out.println(said);
        }

        /** Creative on a stone floor of its own; a starfighter placed ahead and boarded by use clicks; the floor's place. */
        private static BlockPos board(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            BlockPos at = new BlockPos(-14900, 100, -14900);
            for (int dx = -5; dx <= 5; dx++) for (int dz = -1; dz <= 12; dz++) level.setBlock(at.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            l.player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            l.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
            for (net.minecraft.world.entity.player.Player p : List.of(l.player, mc.player))
                p.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(com.melmelix.space.ship.Ships.STARFIGHTER_ITEM.get()));
            // The teleport reaches the client on its next tick; then it looks down.
            l.tick(1);
            mc.player.setXRot(25f);
            l.tick(1);
            mc.options.keyUse.click();
            l.tick(2);
            mc.player.setXRot(0f);
            l.tick(1);
            mc.options.keyUse.click();
            l.tick(2);
            return at;
        }

        /**
         * Creative; a starfighter placed ahead and boarded by use clicks, as with "steer", a villager put in its second seat; W
         * and jump held 100 ticks: the villager's greatest distance from its seat (where the ship sets it) after each tick.
         */
        private static void passenger(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            board(l, mc);
            if (!(l.player.getVehicle() instanceof com.melmelix.space.ship.SpaceshipEntity ship)) {
                System.out.println("[client run] not aboard a ship");
                return;
            }
            net.minecraft.world.entity.npc.Villager villager = net.minecraft.world.entity.EntityType.VILLAGER.create(level);
            villager.moveTo(ship.getX(), ship.getY(), ship.getZ(), 0f, 0f);
            level.addFreshEntity(villager);
            villager.startRiding(ship, true);
            boolean seated = ship.seatIndex(villager) == 1;
            net.minecraft.world.phys.Vec3 was = ship.position();
            int up = mc.options.keyUp.getKey().getValue(), jump = mc.options.keyJump.getKey().getValue();
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
            double gap = 0;
            for (int t = 0; t < 100; t++) {
                l.tick(1);
                net.minecraft.world.phys.Vec3 seat = ship.position().add(ship.seatOffset(ship.seatIndex(villager), ship.getYRot(), ship.getXRot(), ship.bank(1f)));
                gap = Math.max(gap, villager.position().distanceTo(seat));
            }
            mc.keyboardHandler.keyPress(0L, up, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            mc.keyboardHandler.keyPress(0L, jump, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
            System.out.println("[client run] the villager in the second seat " + seated + ", the ship flown " + (ship.position().distanceTo(was) > 10.0)
                    + "; the villager at its seat every tick " + (gap < 1e-3) + " (greatest gap " + gap + ", " + ship.position().distanceTo(was)
                    + " flown, the villager riding " + (villager.getVehicle() == ship) + ")");
        }

        /**
         * Survival, the contract worn, the Rider's mastery at its top, flame on; a gauntlet in the selected slot 0 on both sides;
         * the hamaxe chosen in the hell chain's sub-menu and manifested (into slot 1, which the server selects); then the attack
         * key held on stone ahead: the selected slot on both sides, the client's main-hand item and the ticks the stone takes.
         */
        private static void hamaxe(Launcher l, Minecraft mc) {
            BlockPos ahead = standAt(l, 0f, 0f).offset(0, 1, 2);
            ServerLevel level = l.player.serverLevel();
            l.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            com.melmelix.accessory.CoreSlot.set(l.player, new net.minecraft.world.item.ItemStack(
                    com.melmelix.rider.RiderRegistry.DEVILS_CONTRACT.get()));
            l.player.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.GAUNTLET.get()));
            l.run("melmelix mastery rider master");
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.FLAME_ON.ordinal()));
            l.tick(40);
            PacketDistributor.sendToServer(new com.melmelix.network.SubMenuActionPayload(com.melmelix.gauntlet.GemAbility.MANIFEST_CHAIN.ordinal(),
                    com.melmelix.ability.submenu.SubMenus.SELECT, com.melmelix.rider.tools.HellTools.HAMAXE, "hamaxe"));
            PacketDistributor.sendToServer(new com.melmelix.network.UseAbilityPayload(com.melmelix.gauntlet.GemAbility.MANIFEST_CHAIN.ordinal()));
            l.tick(com.melmelix.rider.tools.HellTools.FORGE_TICKS + 3);
            boolean server = l.player.getInventory().selected == 1 && com.melmelix.rider.tools.HellTools.isHamaxe(l.player.getMainHandItem());
            boolean client = mc.player.getInventory().selected == 1;
            boolean held = com.melmelix.rider.tools.HellTools.isHamaxe(mc.player.getMainHandItem());
            level.setBlock(ahead, Blocks.STONE.defaultBlockState(), 3);
            l.tick(1);
            mc.options.keyAttack.setDown(true);
            int t = 0;
            while (t < 60 && level.getBlockState(ahead).is(Blocks.STONE)) {
                l.tick(1);
                t++;
            }
            mc.options.keyAttack.setDown(false);
            System.out.println("[client run] the server's slot 1 " + server + ", the client's " + client + ", the hamaxe in the client's hand " + held
                    + "; the stone broken within 10 ticks " + (t <= 10) + " (at tick " + t + ", the client's slot " + mc.player.getInventory().selected
                    + ", holding " + mc.player.getMainHandItem() + ")");
        }

        /** The cursor moved onto a slot of the open container screen. */
        private static void onSlot(Minecraft mc, net.minecraft.world.inventory.Slot slot) {
            net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen = (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.screen;
            double scale = mc.getWindow().getGuiScale();
            mc.mouseHandler.onMove(0L, (screen.getGuiLeft() + slot.x + 1) * scale, (screen.getGuiTop() + slot.y + 1) * scale);
        }

        /** The cursor moved onto the open screen's widget labelled by {@code key}, the left button pressed and let go. */
        private static void click(Minecraft mc, String key) {
            for (Object c : List.copyOf(mc.screen.children())) {
                if (c instanceof AbstractWidget w && w.getMessage().getContents() instanceof TranslatableContents t
                        && t.getKey().equals(key)) {
                    double scale = mc.getWindow().getGuiScale();
                    mc.mouseHandler.onMove(0L, (w.getX() + 1) * scale, (w.getY() + 1) * scale);
                    mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0);
                    mc.mouseHandler.onPress(0L, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0);
                    return;
                }
            }
        }

        /** Eitri beside the player; it talks to him and presses ask_forge on the dialogue screen. */
        private static void forge(Launcher l, Minecraft mc) {
            ServerLevel level = l.player.serverLevel();
            l.player.teleportTo(level, -14800.5, 100, -14800.5, 0f, 0f);
            NpcEntity eitri = ModEntities.EITRI.get().create(level);
            eitri.moveTo(-14798.5, 100, -14800.5, 0f, 0f);
            level.addFreshEntity(eitri);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(l.player, InteractionHand.MAIN_HAND, eitri));
            eitri.interact(l.player, InteractionHand.MAIN_HAND);
            boolean talking = mc.screen instanceof DialogueScreen;
            for (Object c : mc.screen.children()) {
                if (c instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t
                        && t.getKey().equals("dialogue.melmelix.ask_forge")) b.onPress();
            }
            l.tick(2);
            System.out.println("[client run] talking " + talking + ", after ask_forge: "
                    + (mc.screen == null ? null : mc.screen.getClass().getSimpleName()));
        }

        /** A formed desk lit by an arc generator; the player uses it twice (forms, then sits), then stands up. */
        private static void desk(Launcher l, Minecraft mc, LocalPlayer me) {
            ServerLevel level = l.player.serverLevel();
            BlockPos tower = new BlockPos(-14700, 100, -14700);
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) level.setBlock(tower.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            }
            BlockPos core = tower.offset(0, 0, -3);
            level.setBlock(core, ArcGenerators.GENERATOR.get().defaultBlockState(), 3);
            ArcGeneratorData.get(level).put(core, core, 0, true, l.player.getUUID());
            level.setBlock(tower, LabComputerRegistry.LAB_COMPUTER.get().defaultBlockState(), 3);
            for (BlockPos m : List.of(tower.east(), tower.west(), tower.east().above(), tower.west().above())) {
                level.setBlock(m, LabComputerRegistry.LAB_MONITOR.get().defaultBlockState(), 3);
            }
            // Facing north from two blocks south, so the desk faces the player and the chair is just south.
            l.player.teleportTo(level, tower.getX() + 0.5, tower.getY(), tower.getZ() + 2.5, 180f, 0f);
            LabComputers.use(level, tower, l.player);
            // Looking east, away from the monitors, when it sits down.
            l.player.setYRot(-90f);
            LabComputers.use(level, tower, l.player);
            l.tick(3);
            System.out.println("[client run] seated: " + (me.getVehicle() instanceof LabSeatEntity seat
                    && seat.getId() == l.player.getVehicle().getId()) + ", the desk open "
                    + (mc.screen instanceof LabDesktopScreen) + ", facing the monitors "
                    + (me.getVehicle() != null && me.getYRot() == me.getVehicle().getYRot() && me.getXRot() == 8f));
            l.player.stopRiding();
            l.tick(1);
            System.out.println("[client run] stood up: riding " + me.isPassenger() + ", the desk open "
                    + (mc.screen instanceof LabDesktopScreen));
        }
    }
}

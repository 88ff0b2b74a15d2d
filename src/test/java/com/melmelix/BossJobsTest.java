/*
 * Exercises boss fights, parties, cutscene skipping and related encounters on a running server
 * reached through Host, which runs commands and returns their output text, advances ticks and
 * supplies the one player every test acts as. Commands are checked by the untranslated message
 * keys in their output. Waits are bounded loops of Host.tick that stop early once a condition
 * holds, so a stuck state fails an assertion instead of hanging the run. Running fights, boss test
 * sessions, offered scenes, party data and the player's position and game mode all carry over from
 * test to test, so each test undoes its changes in a finally block.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.chambers.AetherCrystalEntity;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.cinema.SceneSkips;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.mischief.MischiefTrip;
import com.melmelix.network.CutsceneSkipInputPayload;
import com.melmelix.party.PartyData;
import com.melmelix.power.SoulRealm;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.melmelix.quantum.conqueror.ConquerorRegistry;
import com.melmelix.rider.lucifer.LuciferEntity;
import com.melmelix.ronan.RonanEntity;
import com.melmelix.soulstone.SoulStoneFight;
import com.melmelix.soulstone.forms.SoulBlocks;
import com.melmelix.soulstone.forms.SoulForms;
import com.melmelix.soulstone.forms.SoulMalekithEntity;
import com.melmelix.soulstone.forms.SoulMorph;
import com.melmelix.ultron.ascended.AscendedBoss;
import com.melmelix.ultron.ascended.AscendedUltronEntity;
import com.melmelix.ultron.ascended.EchoEntity;
import com.melmelix.world.realm.Realm;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Bosses, parties, scenes and encounters (jobs 8, 9, 26, 36, 44, 50, 59, 63). */
class BossJobsTest {

    /**
     * Looked up through Host on every use, so each test acts on whatever player object Host
     * reports at that moment, including after a respawn.
     */
    private static ServerPlayer p() {
        return Host.player();
    }

    @Test
    void job08_partyCreateMakesTheLeadersPartyAndLeaveEndsIt() {
        // The reply holds translation keys rather than rendered text, so the check matches the
        // key.
        String out = Host.run("party create");
        assertTrue(out.contains("message.melmelix.party.created"), out);
        // The party is looked up by the player's UUID in the server's party data, read fresh on
        // each call.
        assertNotNull(PartyData.get(Host.server()).partyOf(p().getUUID()));
        Host.run("party leave");
        assertNull(PartyData.get(Host.server()).partyOf(p().getUUID()));
    }

    @Test
    void job08_theEndTestSkullDragonHoldsItsHeight() {
        // A real fight (the orb raid) blocks every test fight: it runs its course first.
        for (int i = 0; i < 120 && !BossFights.ids().isEmpty(); i++) Host.tick(10);
        // The command only answers that the fight is preparing; the dragon appears some ticks
        // later, which is why the next loop waits for it.
        String out = Host.run("melmelix boss end Dev");
        assertTrue(out.contains("commands.melmelix.boss.preparing"), out);
        ServerLevel end = Host.server().getLevel(Level.END);
        try {
            // Waits at most 30 rounds of 10 ticks; if no dragon has appeared by then, getFirst
            // throws on the empty list and the test fails there.
            for (int i = 0; i < 30 && end.getDragons().isEmpty(); i++) Host.tick(10);
            EnderDragon d = end.getDragons().getFirst();
            assertTrue(SkullDragon.isTest(d));
            // A hundred ticks later the Y must still sit at 128 to within 1.0E-6, so the dragon
            // has neither sunk nor climbed.
            Host.tick(100);
            assertEquals(128.0, d.getY(), 1.0E-6, "it flies at its height, not falling");
            assertTrue(d.isAlive());
            assertEquals(d.getMaxHealth(), d.getHealth(), "not hurt by fell_out_of_world");
        } finally {
            // The dragons are discarded first, then the END test session gets up to 600 ticks to
            // wind down so it does not block the next test.
            end.getDragons().forEach(EnderDragon::discard);
            for (int i = 0; i < 60 && BossTest.testing(Host.server(), BossTest.Boss.END); i++) Host.tick(10);
        }
    }

    @Test
    void job08_ronansBarHoldsThePlayerNearHimAndNotFarAway() throws ReflectiveOperationException {
        for (int i = 0; i < 120 && !BossFights.ids().isEmpty(); i++) Host.tick(10);
        // Fetched before the command so the entity search below can run in Morag from the first
        // tick.
        ServerLevel morag = Host.server().getLevel(Realm.key("morag"));
        Host.run("melmelix boss power Dev");
        try {
            RonanEntity ronan = null;
            // Polls one tick at a time for up to 400 ticks; the box is a single point at (0, 70,
            // 6) inflated by 64, a cube 128 blocks wide, searched afresh each tick until the boss
            // is found in his fight stage.
            for (int i = 0; i < 400 && (ronan == null || ronan.stage() != RonanEntity.STAGE_FIGHT); i++) {
                Host.tick(1);
                List<RonanEntity> found = morag.getEntitiesOfClass(RonanEntity.class, new AABB(0, 70, 6, 0, 70, 6).inflate(64));
                ronan = found.isEmpty() ? null : found.get(0);
            }
            assertNotNull(ronan);
            // The bar is read from a private field by name, so renaming that field makes this line
            // throw NoSuchFieldException.
            Field field = RonanEntity.class.getDeclaredField("bossBar");
            field.setAccessible(true);
            ServerBossEvent bar = (ServerBossEvent) field.get(ronan);
            assertTrue(bar.getPlayers().contains(p()), "near him, Dev is on his bar");
            Vec3 near = p().position();
            // Moved 303 blocks along x at the same height; one tick later the bar must already
            // have dropped the player, so membership is expected to be updated every tick.
            p().teleportTo(ronan.getX() + 303, p().getY(), ronan.getZ());
            Host.tick(1);
            assertFalse(bar.getPlayers().contains(p()), "303 blocks away he is off it");
            // Returning to the saved spot must put the player back on the same bar object within
            // one tick.
            p().teleportTo(near.x, near.y, near.z);
            Host.tick(1);
            assertTrue(bar.getPlayers().contains(p()), "back, he is on it again");
        } finally {
            // Walking out of Morag calls the fight off and ends the test run.
            Host.standAt(-9800, -9000, 1);
            // Waits up to 100 rounds of 10 ticks for the POWER session to report that it has
            // ended.
            for (int i = 0; i < 100 && BossTest.testing(Host.server(), BossTest.Boss.POWER); i++) Host.tick(10);
        }
    }

    @Test
    void job09_holdingSneakFastForwardsAWatchedScene() {
        // A one-element array lets the step lambda change the counter from inside.
        int[] steps = {0};
        // The scene stays valid until 1000 steps have run, and each step bumps the counter, so the
        // counter shows exactly how far the scene was driven.
        CutsceneSkip.Scene scene = new CutsceneSkip.Scene(this, Host.overworld(), p().position(),
                () -> steps[0] < 1000, () -> steps[0]++, 1200, () -> List.of(p()));
        SceneSkips.offer(scene);
        try {
            // Sent with true now and with false in the finally block, so the hold lasts from here
            // until release.
            PacketDistributor.sendToServer(new CutsceneSkipInputPayload(true, false));
            Host.tick(5);
            // After 5 ticks of holding no step may have run; after 10 more, at least one must
            // have.
            assertEquals(0, steps[0], "no skip before the hold is long enough");
            Host.tick(10);
            assertTrue(steps[0] > 0, "the scene ran ahead");
        } finally {
            // Releasing the input and clearing offered scenes keeps this scene from being driven
            // in a later test.
            PacketDistributor.sendToServer(new CutsceneSkipInputPayload(false, false));
            SceneSkips.clear();
        }
    }

    @Test
    void job26_theConquerorTempersAHugeBlow() {
        ServerLevel level = Host.overworld();
        // The spawn egg must produce the very entity type the registry holds, checked by identity.
        assertSame(ConquerorRegistry.CONQUEROR.get(), ConquerorRegistry.CONQUEROR_EGG.get().getDefaultType());
        ConquerorEntity c = ConquerorRegistry.CONQUEROR.get().create(level);
        c.moveTo(p().getX() + 4, p().getY(), p().getZ(), 0f, 0f);
        level.addFreshEntity(c);
        try {
            // A million damage in one hit must leave the entity alive yet below its maximum
            // health.
            c.hurt(p().damageSources().playerAttack(p()), 1_000_000f);
            assertTrue(c.isAlive(), "a single blow never kills outright");
            assertTrue(c.getHealth() < c.getMaxHealth(), "but it does hurt");
        } finally {
            // Discarded in finally so a failed assertion does not leave the entity in the
            // overworld.
            c.discard();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void job36_aPhantomBrokenInAscendedUltronsVisionLeavesTheOthersOnTheirStations() throws ReflectiveOperationException {
        Host.standAt(-1600, -1000, 30);
        Host.run("ultron_ua ascended here");
        ServerLevel level = p().serverLevel();
        AscendedUltronEntity boss = AscendedBoss.boss(level);
        assertNotNull(boss);
        try {
            // Past his descent (which held Dev for its scene), he begins the Vision on Dev, as his moves do.
            Object brain = boss.brain();
            // Setting the private intro counter to -1 and releasing the player's cutscene hold
            // puts the brain past its descent before the Vision is started through reflection.
            Field intro = brain.getClass().getDeclaredField("intro");
            intro.setAccessible(true);
            intro.setInt(brain, -1);
            Cutscenes.release(p());
            Method vision = brain.getClass().getDeclaredMethod("beginVision", LivingEntity.class);
            vision.setAccessible(true);
            vision.invoke(brain, p());
            // Thirteen ticks give the Vision time to place at least three phantoms.
            Host.tick(13);
            Field field = brain.getClass().getDeclaredField("phantoms");
            field.setAccessible(true);
            // Copied so the indexes below stay fixed even if the brain's own list changes during
            // later ticks.
            List<EchoEntity> phantoms = new ArrayList<>((List<EchoEntity>) field.get(brain));
            assertTrue(phantoms.size() >= 3, "phantoms " + phantoms.size());
            Vec3 was = phantoms.get(1).station;
            // A single point of player damage must be enough to remove the first phantom.
            phantoms.get(0).hurt(p().damageSources().playerAttack(p()), 1f);
            Host.tick(1);
            assertTrue(phantoms.get(0).isRemoved(), "Dev's blow broke the first phantom");
            // The second phantom's station may drift less than one block after the first breaks.
            assertTrue(phantoms.get(1).station.distanceTo(was) < 1.0, "the next one keeps its station");
        } finally {
            // Aborting in finally tears the boss down even when an assertion failed.
            AscendedBoss.abort(level);
        }
    }

    @Test
    void job44_luciferAppearsBeforeThePlayer() {
        Host.standAt(-1000, -1000, 26);
        String out = Host.run("melmelix lucifer");
        // Searches 30 blocks around the player's block for the summoned entity.
        List<LuciferEntity> found = p().serverLevel().getEntitiesOfClass(LuciferEntity.class,
                new AABB(p().blockPosition()).inflate(30));
        try {
            assertTrue(out.contains("commands.melmelix.lucifer.appeared [Dev]"), out);
            assertEquals(1, found.size());
        } finally {
            found.forEach(LuciferEntity::discard);
        }
    }

    @Test
    void job50_mischiefVisitTakesThePlayerToTheCityAndLeaveBringsThemBack() {
        Host.standAt(-1200, -1000, 1);
        String out = Host.run("melmelix mischief visit");
        try {
            assertTrue(out.contains("commands.melmelix.mischief.visit [Dev]"), out);
            // A hundred ticks are allowed for the trip to complete before arrival is checked.
            Host.tick(100);
            assertTrue(MischiefTrip.here(p()), "arrived once the fade is dark");
        } finally {
            // Leaving runs in finally, with another 100 ticks to finish, so a failed check still
            // brings the player back; the check after the block only runs if the trip succeeded.
            Host.run("melmelix mischief leave");
            Host.tick(100);
        }
        assertFalse(MischiefTrip.here(p()));
    }

    @Test
    void job59_theWormFightBeginsForASurvivorInTheSoulRealm() {
        ServerLevel soul = Host.server().getLevel(SoulRealm.KEY);
        Vec3 back = p().position();
        ServerLevel from = p().serverLevel();
        // Teleports to the middle of the block at (0, 5, 0) in the soul realm, keeping the old
        // level and position for the return.
        p().teleportTo(soul, 0.5, 5, 0.5, 0f, 0f);
        try {
            SoulStoneFight.begin(p(), SoulStoneFight.CENTRE);
            assertTrue(SoulStoneFight.active(Host.server()));
            assertEquals(p().getUUID(), SoulStoneFight.fighter(Host.server()));
            assertNotNull(SoulStoneFight.worm(soul));
        } finally {
            // The fight is ended before the trip back, and the check after the block confirms it
            // no longer reports active.
            SoulStoneFight.fail(Host.server(), false);
            SoulRealm.permitted(() -> p().teleportTo(from, back.x, back.y, back.z, 0f, 0f));
        }
        assertFalse(SoulStoneFight.active(Host.server()));
    }

    @Test
    void job59_soulMalekithIsStunnedWhenTheFeedingCrystalsBreak() {
        Host.standAt(-1400, -1000, 1);
        // Creative, Dev is exempt: the form fights no one while the crystals are broken.
        p().setGameMode(GameType.CREATIVE);
        // Spawned 10 blocks above and 12 along z from the player.
        SoulMalekithEntity m = (SoulMalekithEntity) SoulForms.spawn(p().serverLevel(), SoulForms.Form.MALEKITH,
                p().position().add(0, 10, 12), null);
        try {
            // Waits up to 400 ticks for the form's morph to finish before any damage is dealt.
            for (int i = 0; i < 400 && SoulMorph.morphing(m.morph()); i++) Host.tick(1);
            // Dev's blows take him down to half health, where his first ultimate begins.
            for (int i = 0; i < 2400 && m.mode() != MalekithEntity.MODE_CHARGE; i++) {
                // One hit of 1000 per tick, for at most 2400 ticks, until the mode switches to the
                // charge.
                m.hurt(p().damageSources().playerAttack(p()), 1000f);
                Host.tick(1);
            }
            assertEquals(MalekithEntity.MODE_CHARGE, m.mode(), "below half health he charges his ultimate");
            // Each crystal takes 100,000 damage; forty ticks later the form must report itself
            // stunned.
            for (AetherCrystalEntity c : m.crystals()) c.hurt(p().damageSources().playerAttack(p()), 100_000f);
            Host.tick(40);
            assertTrue(m.stunned(), "the broken ultimate leaves him stunned");
        } finally {
            // Crystals and form are discarded and survival mode restored, since the game mode
            // persists into later tests.
            m.crystals().forEach(AetherCrystalEntity::discard);
            m.discard();
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void job63_theSanctumBossTestIsPreparedAndRefusesASecondStart() {
        // In the stand-in Morag's vault reads as robbed at start, so the orb raid (a real fight)
        // runs its course first; a real fight blocks every test fight.
        for (int i = 0; i < 120 && !BossFights.ids().isEmpty(); i++) Host.tick(10);
        String out = Host.run("melmelix boss time Dev");
        assertTrue(out.contains("commands.melmelix.boss.preparing"), out);
        assertTrue(BossTest.testing(Host.server(), BossTest.Boss.TIME));
        // A second request while the TIME session runs must be answered as busy.
        String again = Host.run("melmelix boss time Dev");
        assertTrue(again.contains("commands.melmelix.boss.busy"), again);
        // A creative player is exempt: the session gives up and tears down.
        p().setGameMode(GameType.CREATIVE);
        try {
            // Waits up to 400 rounds of 10 ticks for the session to end before restoring survival
            // mode.
            for (int i = 0; i < 400 && BossTest.testing(Host.server(), BossTest.Boss.TIME); i++) Host.tick(10);
        } finally {
            p().setGameMode(GameType.SURVIVAL);
        }
    }

    // ---- the rules

    @Test
    void bossCommandRefusesAnUnknownStoneAndARetiredOne() {
        assertTrue(Host.run("melmelix boss nosuch Dev").contains("commands.melmelix.boss.unknown [nosuch]"));
        assertTrue(Host.run("melmelix boss space Dev").contains("commands.melmelix.boss.retired [space]"));
        // A retired Mind stone gets its own key, with no stone name in brackets after it.
        assertTrue(Host.run("melmelix boss visionquest Dev").contains("commands.melmelix.boss.retired_mind"));
    }

    @Test
    void partyRefusesASecondPartyAndLeavingNone() {
        Host.run("party create");
        try {
            // Creating a second party while in one is refused; leaving in finally guarantees the
            // next line runs with no party.
            assertTrue(Host.run("party create").contains("message.melmelix.party.already"));
        } finally {
            Host.run("party leave");
        }
        assertTrue(Host.run("party leave").contains("message.melmelix.party.none"));
    }

    @Test
    void aSceneThatIsNoLongerValidIsNeverRun() {
        int[] steps = {0};
        // The validity check is false from the start, so even the 15 ticks of holding that drove
        // the scene in the sneak test must run no steps.
        SceneSkips.offer(new CutsceneSkip.Scene(this, Host.overworld(), p().position(),
                () -> false, () -> steps[0]++, 1200, () -> List.of(p())));
        try {
            PacketDistributor.sendToServer(new CutsceneSkipInputPayload(true, false));
            Host.tick(15);
            assertEquals(0, steps[0]);
        } finally {
            PacketDistributor.sendToServer(new CutsceneSkipInputPayload(false, false));
            SceneSkips.clear();
        }
    }

    @Test
    void aSoulFormNeverOverwritesAChestPutWhereItsBlockStood() {
        ServerLevel level = p().serverLevel();
        BlockPos at = p().blockPosition().above(4).east(3);
        SoulBlocks blocks = new SoulBlocks();
        try {
            // Cleared first so the first place lands on air and succeeds; after a chest is set
            // there, place must return false and leave it.
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            assertTrue(blocks.place(level, at, Blocks.ORANGE_CONCRETE.defaultBlockState(), 0));
            level.setBlockAndUpdate(at, Blocks.CHEST.defaultBlockState());
            assertFalse(blocks.place(level, at, Blocks.ORANGE_CONCRETE.defaultBlockState(), 0));
            assertTrue(level.getBlockState(at).is(Blocks.CHEST), "the player's chest stays");
        } finally {
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void theWormFightDoesNotBeginOutsideTheSoulRealm() {
        // Called with the player outside the soul realm, so begin must leave the fight inactive.
        SoulStoneFight.begin(p(), SoulStoneFight.CENTRE);
        assertFalse(SoulStoneFight.active(Host.server()));
    }

    @Test
    void mischiefLeaveWhenNotThereIsRefused() {
        // The player is not in the city, so leaving is refused with the player's name in the
        // reply.
        String out = Host.run("melmelix mischief leave");
        assertTrue(out.contains("commands.melmelix.mischief.not_there [Dev]"), out);
    }

    @Test
    void anotherPlayersBuiltArenaTestGoesOnWhenDevsTestEnds() {
        for (int i = 0; i < 120 && !BossFights.ids().isEmpty(); i++) Host.tick(10);
        PlayerList list = Host.server().getPlayerList();
        // nameUUIDFromBytes gives the same UUID from the same name every run, so the second player
        // is stable across runs.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)), "Alex");
        ServerPlayer alex = new ServerPlayer(Host.server(), Host.overworld(), profile);
        // Placed at the position before joining the player list, so the player enters the
        // overworld there.
        alex.teleportTo(Host.overworld(), -9400.5, 100, -9000.5, 0f, 0f);
        list.placeNewPlayer(alex);
        ServerLevel test = Host.server().getLevel(BossTest.LEVEL);
        try {
            Host.standAt(-9200, -9000, 1);
            String out = Host.run("melmelix boss destroyer Alex");
            assertTrue(out.contains("commands.melmelix.boss.preparing"), out);
            out = Host.run("melmelix boss time Dev");
            assertTrue(out.contains("commands.melmelix.boss.preparing"), out);
            // Waits up to 400 rounds of 10 ticks until both players have been moved into the test
            // level.
            for (int i = 0; i < 400 && (alex.level() != test || p().level() != test); i++) Host.tick(10);
            assertSame(test, alex.level(), "Alex is taken to his arena");
            assertSame(test, p().level(), "Dev is taken to his");
            Host.tick(40);
            // Dev's test ends: the Sanctum's fight downs him within those ticks, or he walks out; either wipes his arena.
            Host.standAt(-9200, -9000, 1);
            // Up to 100 rounds of 10 ticks for the host player's TIME session to end.
            for (int i = 0; i < 100 && BossTest.testing(Host.server(), BossTest.Boss.TIME); i++) Host.tick(10);
            assertFalse(BossTest.testing(Host.server(), BossTest.Boss.TIME), "Dev's test is over");
            Host.tick(5);
            // Five ticks after that, the second player must still be in the test level with the
            // DESTROYER session running.
            assertEquals(BossTest.LEVEL, alex.level().dimension(), "Alex is still in his test's arena, not sent home");
            assertTrue(BossTest.testing(Host.server(), BossTest.Boss.DESTROYER), "Alex's test goes on");
        } finally {
            // The second player is sent home only if still in the test level, then both sessions
            // get time to end before the player leaves the server's list.
            if (alex.level() == test) alex.respawnIn(Host.overworld(), -9400.5, 100, -9000.5, 0f, 0f);
            for (int i = 0; i < 100 && BossTest.testing(Host.server(), BossTest.Boss.DESTROYER); i++) Host.tick(10);
            for (int i = 0; i < 100 && BossTest.testing(Host.server(), BossTest.Boss.TIME); i++) Host.tick(10);
            list.remove(alex);
            // The Sanctum's fight downed Dev.
            if (!p().isAlive()) p().respawn();
        }
    }
}

/*
 * Wires the factory's client side at mod setup: it registers the fixture block-entity renderer, a
 * hangar HUD layer below the hotbar and the station computer's factory tab, and stores client
 * handlers in static slots of common classes. Synced factory state lands in FactoryClientState,
 * and the per-fixture tick reads it back to animate each fixture. A fixture that isn't a building
 * station eases its docking clamps and, in a cradle bay, drives a hanging rig over the hull being
 * built; a building station drives a pad rig with crane, welder head and sparks.
 */
package com.melmelix.space.factory.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.space.factory.BuildPlan;
import com.melmelix.space.factory.BuildRig;
import com.melmelix.space.factory.Factory;
import com.melmelix.space.factory.FactoryNetwork;
import com.melmelix.space.factory.FixtureBlockEntity;
import com.melmelix.space.factory.HangarBays;
import com.melmelix.space.factory.HangarStorageNetwork;
import com.melmelix.space.factory.RigSparks;
import com.melmelix.space.factory.RigState;
import com.melmelix.space.factory.ShipBlueprint;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Upgrade;
import com.melmelix.space.station.client.StationComputerTabs;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Mod-bus wiring for the factory's client duties. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FactoryClient {

    private FactoryClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(Factory.FIXTURE_BE.get(), FixtureRenderer::new);
    }

    @SubscribeEvent
    public static void guiLayers(RegisterGuiLayersEvent event) {
        event.registerBelow(VanillaGuiLayers.HOTBAR,
                MelmeLixMod.id("hangar_hint"), new HangarHud());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Each assignment fills a static callback slot on a common class, so those classes reach
        // client code only through these handlers.
        FactoryNetwork.clientSync = FactoryClientState::receive;
        FactoryNetwork.clientOpen = FactoryClient::open;
        FixtureBlockEntity.clientHook = FactoryClient::tickFixture;
        HangarStorageNetwork.clientLift = HangarDoors::receive;
        HangarStorageNetwork.clientBay = HangarBayScreen::open;
        // Registered on the main thread.
        event.enqueueWork(() -> StationComputerTabs.register("factory",
                Component.translatable("gui.melmelix.station.tab.factory"), 30,
                s -> s.has(Upgrade.WORKSHOP), FactoryTab::new));
    }

    private static void open(FactoryNetwork.Open m) {
        Minecraft mc = Minecraft.getInstance();
        // An already open factory screen for the same station is kept rather than replaced by a
        // fresh one.
        if (mc.screen instanceof FactoryScreen f && f.station() == m.station()) return;
        mc.setScreen(new FactoryScreen(m.station(), m.pos()));
    }

    /**
     * When the position maps to no known station, s and sync are null, and only the clamp easing
     * or the idle pad rig runs.
     */
    private static void tickFixture(Level level, BlockPos pos, BlockState state, FixtureBlockEntity be) {
        Station s = FixtureRenderer.station(pos);
        FactoryNetwork.Sync sync = s == null ? null : FactoryClientState.get(s.id());
        double t = level.getGameTime();
        boolean low = LowPerf.on();
        // Smoke rises at 0.02 + 0.02 * size per tick with a random sideways drift under 0.01
        // either way; size 1 gives 0.04.
        RigSparks.Smoke smoke = (x, y, z, size) -> level.addParticle(ParticleTypes.SMOKE,
                pos.getX() + x, pos.getY() + y, pos.getZ() + z,
                (level.random.nextDouble() - 0.5) * 0.02, 0.02 + 0.02 * size,
                (level.random.nextDouble() - 0.5) * 0.02);
        if (!state.is((Block) Factory.BUILDING_STATION.get())) {
            // Saved before the clamp moves, so the two fields hold this tick's and last tick's
            // values.
            be.clampO = be.clamp;
            // Clamps close while a ship is docked in the bay and not launching.
            int bay = s == null ? -1 : FixtureRenderer.bayOf(s, pos);
            boolean closed = sync != null && sync.docked(bay) >= 0 && sync.launching(bay) < 0;
            // Moves at most 0.07 per tick, so a full close from 0 to 1 takes 15 ticks.
            be.clamp = Mth.approach(be.clamp, closed ? 1f : 0f, 0.07f);
            // Only a cradle bay of a known station gets a rig.
            if (s == null || bay < 0 || !HangarBays.isCradle(s, bay)) return;
            HangarBays.Dock dock = HangarBays.dock(s, bay);
            // A missing rig, or a pad rig left from a building station, is replaced with a hanging
            // cradle rig sized to the bay.
            if (be.rig == null || !be.rig.hanging) be.rig = RigState.cradle(dock.halfW(), dock.halfL(), 16.1);
            RigState rig = be.rig;
            // Only the bay the build site maps to shows the hull.
            boolean here = sync != null && sync.site() >= 0 && HangarBays.cradleBay(s, sync.site()) == bay;
            ShipBlueprint bp = here ? ShipBlueprint.byOrdinal(sync.blueprint()) : null;
            // Stays null for a t1 hull or an unreadable mesh as well, since CradleShips.plan
            // returns null then.
            BuildPlan plan = bp == null ? null : CradleShips.plan(bp);
            if (bp != null) {
                ShipTier.Size size = bp.tier().size();
                rig.setShip(size.length(), size.span(), size.height());
            } else rig.setShip(0, 0, 0);
            // A plan implies here, so sync is non-null; p is the running stage's 0-1 fraction, or
            // -1 while idle.
            float p = plan == null || sync.running() < 0 ? -1f : FactoryClientState.stageProgress(s.id(), 0f);
            rig.tick(plan, sync == null ? -1 : sync.done(), p, t);
            rig.emit(t, low, null, smoke);
            return;
        }
        // The mirror of the cradle swap: a hanging rig is replaced with a pad rig.
        if (be.rig == null || be.rig.hanging) be.rig = RigState.pad();
        RigState rig = be.rig;
        ShipBlueprint bp = sync == null ? null : ShipBlueprint.byOrdinal(sync.blueprint());
        boolean work = s != null && FixtureRenderer.padBuild(bp, sync) && sync.running() >= 0;
        float p = work ? FactoryClientState.stageProgress(s.id(), 0f) : -1f;
        // Defaults to 0 here, whereas the cradle path passes -1 when there is no sync.
        int done = sync == null ? 0 : sync.done();
        rig.tick(work ? PAD : null, done, p, t);
        if (s != null) {
            double[] room = FixtureRenderer.room(s), axis = FixtureRenderer.gantryAxis(s, room);
            int half = s.layout().factoryPadHalf();
            // An idle crane gets -1 for both stage and progress; the hook's fourth value is read
            // as a flag above 0.5.
            double[] hook = BuildRig.crane(work ? done : -1, work ? p : -1f, t, half, room[4]);
            double[] weld = work ? BuildRig.weldTarget(done, p, t) : null;
            // The gantry axis packs a flag (first value above 0.5) and an integer second value
            // truncated from a double.
            double[] head = FixtureRenderer.welderHead(weld, axis[0] > 0.5, (int) axis[1], half, room[4]);
            rig.tickCrane(hook, hook[3] > 0.5, head);
            rig.emit(t, low, null, smoke);
            // Sparks only while the welder head is at the weld.
            if (weld != null && rig.welder.dist(head) < 0.3)
                rig.sparks.emit(0, weld, new double[] {0, 1, 0}, 1, rig.random, t, 99, low, smoke);
        }
    }

    /**
     * Built once when the class loads and shared by every working pad fixture's tick.
     */
    private static final BuildPlan PAD = BuildPlan.pad();
}

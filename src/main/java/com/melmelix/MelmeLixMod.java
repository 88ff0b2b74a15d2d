/*
 * Serves as the mod's entry point: the loader builds MelmeLixMod once, passing in the mod event
 * bus and this mod's container, and the constructor wires everything up in a single pass in the
 * written order. It first registers four config specs, three server and one client, three of them
 * under their own file names. Then it hands the bus to each feature area's registration hook, ten
 * of which also receive the container, and runs four static init calls. It registers the shared
 * registers, hooks network setup onto the bus, and ends with three bootstrap calls. The static id
 * helper gives other code one place to build names in the mod's namespace.
 */
package com.melmelix;

import com.melmelix.asgard.trial.TrialRegistry;
import com.melmelix.bureau.interior.HqInteriorRegistry;
import com.melmelix.bureau.loom.LoomPlan;
import com.melmelix.cast.CastRegistry;
import com.melmelix.earth10005.Earth10005Particles;
import com.melmelix.earth10005.Earth10005Sounds;
import com.melmelix.earth10005.LatverianMask;
import com.melmelix.flashback.FlashbackRegistry;
import com.melmelix.flashback.sets.hydra.HydraSetsRegistry;
import com.melmelix.flashback.sets.war.WarSetsRegistry;
import com.melmelix.gamma.GammaRegistry;
import com.melmelix.gamma.beast.BeastRegistry;
import com.melmelix.gamma.moves.GammaM1Config;
import com.melmelix.gauntlet.StoneBoosts;
import com.melmelix.helicarrier.interior.HubInteriorRegistry;
import com.melmelix.helicarrier.world.HubWorldRegistry;
import com.melmelix.initiative.InitiativeRegistry;
import com.melmelix.ironman.accelerator.AcceleratorRegistry;
import com.melmelix.ironman.bench.BenchRegistry;
import com.melmelix.ironman.fab.FabRegistry;
import com.melmelix.ironman.hulkbuster.HulkbusterRegistry;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.gantry.GantryRegistry;
import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.ironman.lab.supe.SupeRegistry;
import com.melmelix.ironman.raid.RaidRegistry;
import com.melmelix.ironman.raid.vehicle.RaidVehicles;
import com.melmelix.ironman.research.ResearchNodes;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.melmelix.ironman.suitfx.deploy.DeployRegistry;
import com.melmelix.ironman.suitfx.weapons.WeaponsRegistry;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.ironman.workshop.arms.ArmRegistry;
import com.melmelix.knowhere.arcade.ArcadeBlocks;
import com.melmelix.knowhere.arcade.ArcadeSign;
import com.melmelix.knowhere.casino.band.BandRegistry;
import com.melmelix.knowhere.casino.bar.BarRegistry;
import com.melmelix.knowhere.casino.props.CasinoProps;
import com.melmelix.knowhere.casino.roulette.RouletteRegistry;
import com.melmelix.knowhere.casino.slots.SlotRegistry;
import com.melmelix.knowhere.casino.table.TableRegistry;
import com.melmelix.knowhere.life.LifeRegistry;
import com.melmelix.knowhere.restaurant.JemiahRegistry;
import com.melmelix.kolkata.KolkataRegistry;
import com.melmelix.kolkata.hunt.HuntRegistry;
import com.melmelix.latveria.DoomstadtBlocks;
import com.melmelix.lostintime.LostInTimeRegistry;
import com.melmelix.lostintime.sky.SkyFightRegistry;
import com.melmelix.mischief.accel.MischiefRegistry;
import com.melmelix.mischief.chitauri.ChitauriRegistry;
import com.melmelix.mischief.loki.LokiRegistry;
import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.mystic.MysticRegistry;
import com.melmelix.mystic.arts.Arts;
import com.melmelix.mystic.cloak.CloakRegistry;
import com.melmelix.nanotech.NanoRegistry;
import com.melmelix.network.Network;
import com.melmelix.npc.beam.BeamNpcs;
import com.melmelix.options.ModOptions;
import com.melmelix.panther.PantherRegistry;
import com.melmelix.panther.cultivate.HerbCultivation;
import com.melmelix.pointbreak.PointbreakSounds;
import com.melmelix.pointbreak.destroyer.DestroyerRegistry;
import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.power.ModRules;
import com.melmelix.quantum.QuantumRegistry;
import com.melmelix.quantum.antman.AntManRegistry;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.conqueror.ConquerorRegistry;
import com.melmelix.quantum.realm.QuantumBiomes;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.chronopolis.ChronoRegistry;
import com.melmelix.quantum.realm.city.CityRegistry;
import com.melmelix.quantum.realm.construct.ConstructRegistry;
import com.melmelix.quantum.realm.construct.foundry.FoundryRegistry;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.quantum.realm.flora.FloraBlocks;
import com.melmelix.quantum.realm.islands.DriftIslands;
import com.melmelix.quantum.realm.survival.SurvivalRegistry;
import com.melmelix.quantum.resize.Resize;
import com.melmelix.quantum.trap.TrapRegistry;
import com.melmelix.quantum.turret.TurretRegistry;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModBlocks;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModFeatures;
import com.melmelix.registry.ModItems;
import com.melmelix.registry.ModMenus;
import com.melmelix.registry.ModSounds;
import com.melmelix.registry.ModStructures;
import com.melmelix.registry.ModTabs;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.hellmount.HellMount;
import com.melmelix.rider.moves.RiderEffects;
import com.melmelix.rider.skybeast.SkyBeastRegistry;
import com.melmelix.rider.steed.SteedRegistry;
import com.melmelix.serum.SerumRegistry;
import com.melmelix.setpiece.SetPieceRegistry;
import com.melmelix.siege.SiegeRegistry;
import com.melmelix.space.adventure.AdRegistry;
import com.melmelix.space.chitauri.PrimeRegistry;
import com.melmelix.space.civ.CivRegistry;
import com.melmelix.space.combat.CombatRegistry;
import com.melmelix.space.depot.DepotRegistry;
import com.melmelix.space.factory.Factory;
import com.melmelix.space.fuel.Oil;
import com.melmelix.space.galaxy.GalaxyRegistry;
import com.melmelix.space.mars.people.MarsPeopleRegistry;
import com.melmelix.space.planet.PlanetWorld;
import com.melmelix.space.planet.content.ContentRegistry;
import com.melmelix.space.ship.Ships;
import com.melmelix.space.ship.interior.InteriorRegistry;
import com.melmelix.space.shipyard.ShipyardRegistry;
import com.melmelix.space.station.StationRegistry;
import com.melmelix.space.station.shuttle.ShuttleRegistry;
import com.melmelix.space.titan.TitanWorld;
import com.melmelix.space.titan.people.TitanPeopleRegistry;
import com.melmelix.storm.armor.ThunderArmor;
import com.melmelix.storm.mastery.WeaponMastery;
import com.melmelix.ultron.UltronRegistry;
import com.melmelix.uru.UruGear;
import com.melmelix.valkyrie.ValkyrieGear;
import com.melmelix.vibranium.VibraniumShields;
import com.melmelix.watcher.WatcherRegistry;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.depths.DepthsRegistry;
import com.melmelix.world.wakanda.people.PeopleRegistry;
import com.melmelix.world.wakanda.region.RegionRegistry;
import com.melmelix.world.wakanda.transit.TransitRegistry;
import com.melmelix.xgene.XGeneRegistry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(MelmeLixMod.MOD_ID)
public class MelmeLixMod {
    public static final String MOD_ID = "melmelix";

    /**
     * Builds a namespaced id, e.g. id("lab") gives "melmelix:lab". The path must be a valid
     * resource path (lowercase letters, digits, '_', '-', '.', '/'), or ResourceLocation rejects
     * it.
     */
    public static ResourceLocation id(String path) {
        // fromNamespaceAndPath checks both parts and throws ResourceLocationException on a bad
        // one, so a path with an uppercase letter, such as id("Lab"), fails at this call rather
        // than producing an id.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * NeoForge passes the mod event bus, which carries lifecycle and registry events rather than
     * gameplay events, and this mod's container, which owns the config registrations below. Every
     * step in the body runs once, top to bottom, so the order of the lines is the order in which
     * configs, hooks and listeners are attached.
     */
    public MelmeLixMod(IEventBus modBus, ModContainer container) {
        // Main server config.
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        // Hulkbuster move config: a server file and a client file.
        container.registerConfig(ModConfig.Type.SERVER, HulkbusterMovesConfig.SERVER,
            "melmelix-hulkbuster-server.toml");
        // Registered as ModConfig.Type.CLIENT, so this file is loaded only on a physical client
        // and a dedicated server never reads it. The SERVER specs above and below are loaded per
        // world instead. The explicit file names keep each spec in its own TOML file rather than
        // sharing one default file.
        container.registerConfig(ModConfig.Type.CLIENT, HulkbusterMovesConfig.CLIENT,
            "melmelix-hulkbuster-client.toml");
        // Gamma M1 server config.
        container.registerConfig(ModConfig.Type.SERVER, GammaM1Config.SPEC,
            "melmelix-gamma-m1-server.toml");

        // Registration block: each call hands the mod bus to one registry or feature hook, in the
        // order shown. Blocks are attached first, and the shared registers for items, components,
        // menus, entities, features, tabs, attachments, structures and sounds come only after
        // every feature hook and the four init calls. A new hook placed anywhere in this run is
        // attached in that same relative order.
        ModBlocks.BLOCKS.register(modBus);
        ArcadeBlocks.register(modBus);
        ArcadeSign.register(modBus);
        Workshop.register(modBus);
        Ships.register(modBus);
        CombatRegistry.register(modBus);
        Oil.register(modBus);
        Factory.register(modBus);
        ShipyardRegistry.register(modBus);
        AdRegistry.register(modBus);
        TitanPeopleRegistry.register(modBus);
        TitanWorld.register(modBus);
        PlanetWorld.register(modBus);
        MarsPeopleRegistry.register(modBus);
        DepotRegistry.register(modBus);
        ContentRegistry.register(modBus);
        CivRegistry.register(modBus);
        GalaxyRegistry.register(modBus);
        StationRegistry.register(modBus);
        ShuttleRegistry.register(modBus);
        InteriorRegistry.register(modBus);
        ArcGenerators.register(modBus);
        GantryRegistry.register(modBus);
        LabComputerRegistry.register(modBus);
        SupeRegistry.register(modBus);
        ResearchNodes.register(modBus);
        WreckRegistry.register(modBus);
        PrimeRegistry.register(modBus);
        DoomstadtBlocks.register(modBus);
        AcceleratorRegistry.register(modBus);
        TrapRegistry.register(modBus);
        NanoRegistry.register(modBus);
        VibraniumShields.register(modBus);
        FabRegistry.register(modBus);
        BenchRegistry.register(modBus);
        ArmRegistry.register(modBus);
        WeaponsRegistry.register(modBus);
        DeployRegistry.register(modBus);
        RaidRegistry.register(modBus);
        RaidVehicles.register(modBus);
        BeamNpcs.register(modBus);
        SerumRegistry.register(modBus);
        GammaRegistry.register(modBus);
        XGeneRegistry.register(modBus);
        QuantumRegistry.register(modBus);
        QuantumRealmBlocks.register(modBus);
        FloraBlocks.register(modBus);
        SurvivalRegistry.register(modBus);
        QuantumBiomes.register(modBus);
        BeltRegistry.register(modBus);
        Resize.register(modBus);
        CreatureRegistry.register(modBus);
        DriftIslands.register(modBus);
        ChronoRegistry.register(modBus);
        ConstructRegistry.register(modBus);
        FoundryRegistry.register(modBus);
        CityRegistry.register(modBus);
        ConquerorRegistry.register(modBus);
        // From here through Wakanda.register, ten hooks take the container as well as the bus;
        // every other hook in this block takes the bus alone.
        TurretRegistry.register(modBus, container);
        AntManRegistry.register(modBus);
        HulkbusterRegistry.register(modBus);
        RiderRegistry.register(modBus);
        PantherRegistry.register(modBus);
        HerbCultivation.register(modBus);
        UltronRegistry.register(modBus);
        MysticRegistry.register(modBus, container);
        Arts.register(modBus, container);
        CloakRegistry.register(modBus, container);
        ChainRegistry.register(modBus, container);
        SteedRegistry.register(modBus, container);
        SkyBeastRegistry.register(modBus, container);
        HellMount.register(modBus, container);
        RiderEffects.register(modBus, container);
        Wakanda.register(modBus, container);
        RegionRegistry.register(modBus);
        // Written fully qualified because the imported CityRegistry is the one from
        // com.melmelix.quantum.realm.city, registered earlier. Java cannot import two types with
        // the same simple name, so this second registry, from the Wakanda city package, is named
        // by its package instead.
        com.melmelix.world.wakanda.city.CityRegistry.register(modBus);
        PeopleRegistry.register(modBus);
        TransitRegistry.register(modBus);
        SiegeRegistry.register(modBus);
        WatcherRegistry.register(modBus);
        DepthsRegistry.register(modBus);
        WeaponMastery.register(modBus);
        ThunderArmor.register(modBus);
        BeastRegistry.register(modBus);
        DestroyerRegistry.register(modBus);
        CastRegistry.register(modBus);
        SetPieceRegistry.register(modBus);
        HubWorldRegistry.register(modBus);
        HubInteriorRegistry.register(modBus);
        InitiativeRegistry.register(modBus);
        FlashbackRegistry.register(modBus);
        WarSetsRegistry.register(modBus);
        HydraSetsRegistry.register(modBus);
        LostInTimeRegistry.register(modBus);
        SkyFightRegistry.register(modBus);
        KolkataRegistry.register(modBus);
        HuntRegistry.register(modBus);
        PointbreakSounds.register(modBus);
        Earth10005Sounds.register(modBus);
        Earth10005Particles.register(modBus);
        JotunRegistry.register(modBus);
        LoomPlan.register(modBus);
        HqInteriorRegistry.register(modBus);
        MischiefRegistry.register(modBus);
        ChitauriRegistry.register(modBus);
        LokiRegistry.register(modBus);
        TrialRegistry.register(modBus);
        BarRegistry.register(modBus);
        BandRegistry.register(modBus);
        TableRegistry.register(modBus);
        SlotRegistry.register(modBus);
        RouletteRegistry.register(modBus);
        CasinoProps.register(modBus);
        JemiahRegistry.register(modBus);
        LifeRegistry.register(modBus);
        // These four init() calls take neither the bus nor the container, and they run after all
        // the feature hooks above. Whatever they do therefore happens before UruGear's armor
        // materials and ModItems.ITEMS are attached to the bus on the following lines.
        ValkyrieGear.init();
        LatverianMask.init();
        Mark1Armor.init();
        MarkSuit.init();
        // UruGear exposes its armor-material register as a field, and it is attached here ahead of
        // ModItems.ITEMS.
        UruGear.ARMOR_MATERIALS.register(modBus);
        // Items, components, menus, entities, features, attachments and sounds are registered
        // through a public field on each holder class, while ModTabs and ModStructures go through
        // a register method instead.
        ModItems.ITEMS.register(modBus);
        ModComponents.COMPONENTS.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModFeatures.FEATURES.register(modBus);
        ModTabs.register(modBus);
        ModAttachments.ATTACHMENTS.register(modBus);
        ModStructures.register(modBus);
        ModSounds.SOUNDS.register(modBus);

        // Network::register is passed as a method reference; addListener works out the event type
        // from that method's single parameter, so the method needs to declare exactly one concrete
        // event type or the call fails while the mod is being constructed.
        modBus.addListener(Network::register);
        // Three bootstrap calls run last, once every registration hook above has been attached to
        // the bus; none of them takes the bus or the container.
        ModRules.init();
        ModOptions.bootstrap();
        StoneBoosts.liftHealthCeiling();
    }
}

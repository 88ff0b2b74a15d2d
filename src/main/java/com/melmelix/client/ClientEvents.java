/*
 * Hooks the mod's client side into NeoForge's mod event bus. Each static handler answers one
 * registration event by handing the framework its key mappings, item property functions, item
 * render extensions, extra models, player layers, menu screens, entity renderers, tint handlers,
 * sky effects or HUD layers. ClientEvents itself has no fields, and the framework calls the
 * handlers in its own event order, not in file order. clientSetup also stores client callbacks in
 * static hooks on shared classes (Vishanti, BeamCut), so those classes can ask about client state
 * through a plain function. Several item extensions build their renderer or model on first use and
 * keep it in a field of that extension instance.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.client.AetherFxRenderer;
import com.melmelix.client.flight.FlightClient;
import com.melmelix.client.flight.FlightOverlay;
import com.melmelix.earth10005.client.LatverianMaskModel;
import com.melmelix.eye.Vishanti;
import com.melmelix.ironman.suitfx.flight.client.SuitFlightClient;
import com.melmelix.item.CapeItem;
import com.melmelix.power.BeamCut;
import com.melmelix.registry.ModBlocks;
import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;
import com.melmelix.registry.ModMenus;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.soulstone.client.SoulBoltRenderer;
import com.melmelix.soulstone.client.SoulFlashLayer;
import com.melmelix.soulstone.client.SoulFxRenderer;
import com.melmelix.soulstone.client.SoulStoneRenderer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** All client-side registrations: keys, item render overrides, screens, entity layers. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientEvents {

    /**
     * Only the static handlers are used; the bus calls them on the annotated class, so no instance
     * is ever needed.
     */
    private ClientEvents() {}

    /**
     * Mappings must be registered through this event to be bound and shown in the controls screen.
     * Registering the same mapping twice elsewhere would duplicate it.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(ModKeys.SCROLL_UP);
        event.register(ModKeys.SCROLL_DOWN);
        event.register(ModKeys.SCROLL_HOLD);
        event.register(ModKeys.BAR_PREV);
        event.register(ModKeys.BAR_NEXT);
        event.register(ModKeys.CUTSCENE_CAMERA);
        // Every entry of ModKeys.ABILITY is registered, so adding a mapping to that collection is
        // enough to make it live.
        for (KeyMapping key : ModKeys.ABILITY) event.register(key);
    }

    /**
     * The hook assignments and init calls run straight away on the event's thread. The
     * ItemProperties work is queued with enqueueWork because property registration has to run on
     * the main thread, after the item registry objects can be resolved.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Installs a client predicate on the shared Vishanti class: for a player p, it asks
        // ClientFx whether the fixed flag value 8192 is set for that player.
        Vishanti.clientCheck = p -> ClientFx.has(p, 8192);
        // Each flight client sets itself up once here, before any flight input or rendering can
        // run.
        FlightClient.init();
        SuitFlightClient.init();
        // Method references rather than direct calls let BeamCut read client flags and clash
        // points through function fields it holds.
        BeamCut.clientFlags = ClientFx::flags;
        BeamCut.clientClash = ClientDuels::clashPoint;
        // Uru bow pull animation predicates.
        event.enqueueWork(() -> {
            // Resolving the item inside the queued task keeps the registry lookup on the main
            // thread during setup.
            Item bow = ModItems.URU_BOW.get();
            ItemProperties.register(bow, ResourceLocation.withDefaultNamespace("pull"), (stack, level, entity, seed) -> {
                // The comparison is by reference, so pull only advances for the exact stack the
                // entity is using; an equal copy in another slot reads 0.
                if (entity == null || entity.getUseItem() != stack) return 0f;
                // Elapsed use ticks divided by 20. With a use duration of 100 and 90 ticks
                // remaining, 10 ticks have passed, giving 0.5. A lambda registered this way is
                // clamped to 0 to 1 by the default call, so 30 ticks (1.5) reads as 1.
                return (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / 20f;
            });
            // 1 only while the entity is actively using this very stack, by reference, which lets
            // the model switch to its pulling variants.
            ItemProperties.register(bow, ResourceLocation.withDefaultNamespace("pulling"), (stack, level, entity, seed) ->
                    entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1f : 0f);
        });
        // Needle angle for the temporal compass and the cognitive tracker.
        event.enqueueWork(() -> ItemProperties.register(ModItems.TEMPORAL_COMPASS.get(),
                ResourceLocation.withDefaultNamespace("angle"), TemporalCompassNeedle.create()));
        // create() is called once per item, so the compass and the tracker each get their own
        // function instance for the angle property.
        event.enqueueWork(() -> ItemProperties.register(ModItems.COGNITIVE_TRACKER.get(),
                ResourceLocation.withDefaultNamespace("angle"), TemporalCompassNeedle.create()));
        // Eye of Agamotto model state.
        event.enqueueWork(() -> ItemProperties.register(ModItems.EYE_OF_AGAMOTTO.get(),
                MelmeLixMod.id("eye_state"), (stack, level, entity, seed) ->
                        com.melmelix.eye.EyeItem.state(stack)));
        // Infinity Gauntlet: bitmask of inserted gems, one bit per gem type.
        event.enqueueWork(() -> ItemProperties.register(ModItems.GAUNTLET.get(),
                MelmeLixMod.id("gems"), new ClampedItemPropertyFunction() {
            // The mask runs above 1, so the value is not clamped.
            @Override
            public float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                // Routing call straight to unclampedCall skips the default 0 to 1 clamp, so model
                // overrides can match mask values above 1.
                return unclampedCall(stack, level, entity, seed);
            }

            @Override
            public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                // Each gem sets the bit at its enum ordinal. Gems at ordinals 0 and 2 give 1 | 4 =
                // 5; no gems give 0. Reordering GemType constants changes every mask value the
                // gauntlet model overrides are keyed on.
                int mask = 0;
                for (com.melmelix.gauntlet.GemType t : com.melmelix.gauntlet.GemType.values()) {
                    if (com.melmelix.gauntlet.GauntletData.hasGem(stack, t)) mask |= 1 << t.ordinal();
                }
                // The int mask becomes a float. That conversion is exact for masks below 2^24,
                // which holds while there are fewer than 24 gem types.
                return mask;
            }
        }));
        // Orientation: 1 when the gauntlet is held in the left hand.
        event.enqueueWork(() -> ItemProperties.register(ModItems.GAUNTLET.get(),
                MelmeLixMod.id("left_hand"), (stack, level, entity, seed) -> {
            // With no entity, such as a stack shown without a holder, the gauntlet uses its
            // default orientation.
            if (entity == null) return 0f;
            // Reference checks on both hands mean a stack that is only equal, not the same object,
            // counts as not held.
            boolean offhand = entity.getOffhandItem() == stack;
            boolean worn = offhand || entity.getMainHandItem() == stack;
            if (!worn) return 0f;
            boolean leftArm = entity.getMainArm() == HumanoidArm.LEFT;
            // Traces: right-dominant holder with the gauntlet in the offhand gives true != false,
            // so 1. Left-dominant holder with it in the main hand gives false != true, so 1.
            // Left-dominant holder with it in the offhand gives true != true, so 0.
            return (offhand != leftArm) ? 1f : 0f; // offhand XOR left-dominant
        }));
    }

    /**
     * Each registerItem call binds one extension instance to the listed items. Any field in an
     * extension is therefore shared by every stack of those items.
     */
    @SubscribeEvent
    public static void clientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Empty until the first render request, then reused for all later requests on this
            // extension.
            private StormbreakerRenderer renderer;

            @Override
            @SuppressWarnings("removal")
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on first request rather than at registration, and reused after that. Both
                // this branch and the Mjolnir one use StormbreakerRenderer.
                if (renderer == null) renderer = new StormbreakerRenderer();
                return renderer;
            }
        }, ModItems.STORMBREAKER.get());
        event.registerItem(new IClientItemExtensions() {
            private StormbreakerRenderer renderer;

            @Override
            @SuppressWarnings("removal")
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The same renderer class as Stormbreaker, built with the constructor flag set to
                // true for Mjolnir.
                if (renderer == null) renderer = new StormbreakerRenderer(true);
                return renderer;
            }
        }, ModItems.MJOLNIR.get());
        // One GauntletClientExtensions instance serves both the normal and the creative gauntlet.
        event.registerItem(new GauntletClientExtensions(),
                ModItems.GAUNTLET.get(), ModItems.CREATIVE_GAUNTLET.get());
        event.registerItem(new IClientItemExtensions() {
            // Built once and handed back for every wearer, so the same model object is used for
            // all entities wearing the mask.
            private HumanoidModel<LivingEntity> mask;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // Only the head slot gets the custom mask model; any other slot keeps the model
                // the game passed in.
                if (slot != EquipmentSlot.HEAD) return original;
                // The model is made from the part tree that LatverianMaskModel.helmet() returns,
                // on the first head-slot request.
                if (mask == null) mask = new HumanoidModel<>(LatverianMaskModel.helmet());
                return mask;
            }
        }, ModItems.LATVERIAN_MASK.get());
        // Cosmi-Rod: custom renderer, pointing arm pose while a stone is set and the rod blend is active.
        event.registerItem(new IClientItemExtensions() {
            // Same lazy pattern as the Stormbreaker extensions: null until the first request.
            private CosmiRodRenderer renderer;

            @Override
            @SuppressWarnings("removal")
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new CosmiRodRenderer();
                return renderer;
            }

            @Override
            public net.minecraft.client.model.HumanoidModel.ArmPose getArmPose(
                    LivingEntity entity, net.minecraft.world.InteractionHand hand, ItemStack stack) {
                // Pointing pose needs both a stone in the rod and a positive blend from
                // ClientFx.rodBlend, called with 0f as its second argument. Returning null leaves
                // the arm pose to the default handling.
                return CosmiRodItem.stone(stack) != null
                        && ClientFx.rodBlend(entity, 0f) > 0f
                        ? GauntletPose.point() : null;
            }
        }, ModItems.COSMI_ROD.get());
    }

    /** Extra models the custom renderers draw. */
    @SubscribeEvent
    public static void additionalModels(ModelEvent.RegisterAdditional event) {
        // These models belong to no item or block, so they must be named here to be loaded and
        // baked before the custom renderers look them up.
        event.register(StormbreakerRenderer.BODY);
        event.register(StormbreakerRenderer.MJOLNIR_BODY);
        // OrcSmithRenderer draws its Mjolnir head and haft as separate models, so both parts are
        // registered.
        event.register(OrcSmithRenderer.MJOLNIR_HEAD);
        event.register(OrcSmithRenderer.MJOLNIR_HAFT);
        event.register(CosmiRodRenderer.BODY);
        // Every model that GauntletRenderer.allModels() yields is registered, so new gauntlet
        // models only need adding to that list.
        for (var model : GauntletRenderer.allModels()) event.register(model);
    }

    /** Attach our custom render layers to player renderers. */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // getSkins covers each player model variant, so every player model type receives the same
        // layers.
        for (PlayerSkin.Model skin : event.getSkins()) {
            // The pattern check skips any skin renderer that is not a PlayerRenderer. Layers are
            // drawn in the order they are added, so the aura goes first and accessories last.
            if (event.getSkin(skin) instanceof PlayerRenderer pr) {
                pr.addLayer(new LightningAuraLayer(pr));
                pr.addLayer(new PowerLayer(pr));
                pr.addLayer(new EyeAmuletLayer(pr));
                pr.addLayer(new AccessoryLayer(pr));
            }
        }
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each menu type from the registry is paired with the screen constructor the client opens
        // for it.
        event.register(ModMenus.GAUNTLET.get(), GauntletScreen::new);
        event.register(ModMenus.COSMI_ROD.get(), CosmiRodScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every entity type needs a renderer registered here, or the client fails to render it.
        // Constructors are passed as factories and are only called when the framework builds its
        // renderers.
        event.registerEntityRenderer(ModEntities.BIFROST_BEAM.get(), BifrostBeamRenderer::new);
        event.registerEntityRenderer(ModEntities.BIFROST_MARK.get(), BifrostMarkRenderer::new);
        event.registerEntityRenderer(ModEntities.STORM_BOLT.get(), StormBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.RIFT.get(), RiftRenderer::new);
        event.registerEntityRenderer(ModEntities.HEAVY_ITEM.get(), HeavyItemRenderer::new);
        event.registerEntityRenderer(ModEntities.THROWN_STORMBREAKER.get(), ThrownStormbreakerRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_HOLE.get(), BlackHoleRenderer::new);
        event.registerEntityRenderer(ModEntities.METEOR.get(), MeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.METEOR_HALF.get(), MeteorHalfRenderer::new);
        event.registerEntityRenderer(ModEntities.GIANT_MOON.get(), GiantMoonRenderer::new);
        event.registerEntityRenderer(ModEntities.PURPLE_STORM.get(), PurpleStormRenderer::new);
        event.registerEntityRenderer(ModEntities.CONTAINER.get(), ContainerRenderer::new);
        event.registerEntityRenderer(ModEntities.FORGE.get(), ForgeRenderer::new);
        event.registerEntityRenderer(ModEntities.GATE.get(), GateRenderer::new);
        event.registerEntityRenderer(ModEntities.CHAMBER.get(), ChamberRenderer::new);
        event.registerEntityRenderer(ModEntities.MALEKITH.get(), MalekithRenderer::new);
        // Aether hounds are built through the static create factory rather than a constructor.
        event.registerEntityRenderer(ModEntities.AETHER_HOUND.get(), AetherHoundRenderer::create);
        event.registerEntityRenderer(ModEntities.FROST_SHARD.get(), FrostShardRenderer::new);
        event.registerEntityRenderer(ModEntities.LIGHT_PILLAR.get(), LightPillarRenderer::new);
        event.registerEntityRenderer(ModEntities.VISION.get(), VisionRenderer::new);
        event.registerEntityRenderer(ModEntities.MIND_STONE_CORE.get(), MindStoneCoreRenderer::new);
        event.registerEntityRenderer(ModEntities.ROCK_FORMATION.get(), RockFormationRenderer::new);
        event.registerEntityRenderer(ModEntities.SEALED_STONE.get(), SealedStoneRenderer::new);
        event.registerEntityRenderer(ModEntities.WITCH_ORB.get(), WitchOrbRenderer::new);
        // The four undead types share UndeadRenderer and differ only by a name string and a
        // boolean passed to its constructor.
        event.registerEntityRenderer(ModEntities.UNDEAD_VISION.get(), c -> new UndeadRenderer<>(c, "undead_vision", false));
        event.registerEntityRenderer(ModEntities.UNDEAD_MALEKITH.get(), c -> new UndeadRenderer<>(c, "undead_malekith", false));
        event.registerEntityRenderer(ModEntities.UNDEAD_SORCERER.get(), c -> new UndeadRenderer<>(c, "undead_ancient_one", true));
        event.registerEntityRenderer(ModEntities.ZOMBIE_THANOS.get(), c -> new UndeadRenderer<>(c, "zombie_thanos", false));
        event.registerEntityRenderer(ModEntities.DAMNED_SOUL.get(), DamnedSoulRenderer::new);
        event.registerEntityRenderer(ModEntities.ULTRON_SENTRY.get(), UltronSentryRenderer::new);
        event.registerEntityRenderer(ModEntities.ULTRON_ORB.get(), UltronOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.RONAN.get(), RonanRenderer::new);
        event.registerEntityRenderer(ModEntities.HYDRA_SOLDIER.get(), HydraSoldierRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIELD_AGENT.get(), ShieldAgentRenderer::new);
        // Both Tonsberg types share VillagerFolkRenderer.
        event.registerEntityRenderer(ModEntities.TONSBERG_FOLK.get(), VillagerFolkRenderer::new);
        event.registerEntityRenderer(ModEntities.TONSBERG_CHILD.get(), VillagerFolkRenderer::new);
        event.registerEntityRenderer(ModEntities.OLD_MAN.get(), OldManRenderer::new);
        event.registerEntityRenderer(ModEntities.COURIER.get(), CourierRenderer::new);
        event.registerEntityRenderer(ModEntities.BULLET.get(), BulletRenderer::new);
        event.registerEntityRenderer(ModEntities.SPATIAL_BARRIER.get(), SpatialBarrierRenderer::new);
        event.registerEntityRenderer(ModEntities.SHOCKWAVE.get(), ShockwaveRenderer::new);
        event.registerEntityRenderer(ModEntities.POWER_MISSILE.get(), PowerMissileRenderer::new);
        event.registerEntityRenderer(ModEntities.CELESTIAL.get(), CelestialRenderer::new);
        event.registerEntityRenderer(ModEntities.CELESTIAL_METEOR.get(), CelestialMeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_STONE_WORM.get(), SoulStoneRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_FX.get(), SoulFxRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_BOLT.get(), SoulBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.WANDA.get(), WandaRenderer::new);
        event.registerEntityRenderer(ModEntities.MAGIC_ORB.get(), MagicOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.SORCERER_SUPREME.get(), SorcererRenderer::new);
        event.registerEntityRenderer(ModEntities.SORCERER_CLONE.get(), SorcererCloneRenderer::new);
        // NoopRenderer draws nothing, so the mirror realm entity exists in the world without a
        // visible model; the two arena types below use it too.
        event.registerEntityRenderer(ModEntities.MIRROR_REALM.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.QUAKE_WAVE.get(), QuakeWaveRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRROR_FORMATION.get(), MirrorFormationRenderer::new);
        event.registerEntityRenderer(ModEntities.GOLD_BEAM.get(), GoldBeamRenderer::new);
        event.registerEntityRenderer(ModEntities.ASTRAL_BODY.get(), AstralBodyRenderer::new);
        event.registerEntityRenderer(ModEntities.DARK_RIFT.get(), DarkRiftRenderer::new);
        event.registerEntityRenderer(ModEntities.SPACER.get(), SpacerRenderer::new);
        event.registerEntityRenderer(ModEntities.ASGARDIAN.get(), AsgardianRenderer::new);
        event.registerEntityRenderer(ModEntities.ORC_SMITH.get(), OrcSmithRenderer::new);
        event.registerEntityRenderer(ModEntities.ELF_WIZARD.get(), ElfWizardRenderer::new);
        event.registerEntityRenderer(ModEntities.VALKYRIE.get(), ValkyrieRenderer::new);
        event.registerEntityRenderer(ModEntities.DARK_ELF.get(), DarkElfRenderer::new);
        event.registerEntityRenderer(ModEntities.AETHER_CRYSTAL.get(), AetherCrystalRenderer::new);
        event.registerEntityRenderer(ModEntities.AETHER_FX.get(), AetherFxRenderer::new);
        // SoulFormRenderers receives the event itself and registers its own renderers here, in the
        // middle of the list.
        com.melmelix.soulstone.forms.client.SoulFormRenderers.register(event);
        event.registerEntityRenderer(ModEntities.CONVERGENCE_RIFT.get(), ConvergenceRiftRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_BOLT.get(), RedBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.PEGASUS.get(), PegasusRenderer::new);
        event.registerEntityRenderer(ModEntities.THANOSCOPTER.get(), com.melmelix.copter.client.ThanoscopterRenderer::new);
        event.registerEntityRenderer(ModEntities.COSMIC_BOLT.get(), com.melmelix.copter.client.CosmicBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.COPTER_MISSILE.get(), com.melmelix.copter.client.CopterMissileRenderer::new);
        event.registerEntityRenderer(ModEntities.BABY_TITAN.get(), com.melmelix.copter.client.BabyTitanRenderer::new);
        event.registerEntityRenderer(ModEntities.VALKYRIE_SPEAR.get(), ValkyrieSpearRenderer::new);
        event.registerEntityRenderer(ModEntities.ASGARD_MAP.get(), AsgardMapRenderer::new);
        event.registerEntityRenderer(ModEntities.RELIC_DISPLAY.get(), RelicDisplayRenderer::new);
        event.registerEntityRenderer(ModEntities.PALACE_PROP.get(), PalacePropRenderer::new);
        event.registerEntityRenderer(ModEntities.SPECIMEN.get(), SpecimenRenderer::new);
        event.registerEntityRenderer(ModEntities.SANCTUM_ARENA.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.WESTVIEW_ARENA.get(), NoopRenderer::new);
        // Eitri, Heimdall, Red Skull and the Collector all use the shared NpcRenderer.
        event.registerEntityRenderer(ModEntities.EITRI.get(), NpcRenderer::new);
        event.registerEntityRenderer(ModEntities.HEIMDALL.get(), NpcRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_SKULL.get(), NpcRenderer::new);
        event.registerEntityRenderer(ModEntities.COLLECTOR.get(), NpcRenderer::new);
        event.registerEntityRenderer(ModEntities.COLLECTOR_MACHINE.get(), CollectorMachineRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_SKULL_BOSS.get(), RedSkullBossRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRROR_DOME.get(), MirrorDomeRenderer::new);
    }

    /** Item tints: gauntlet glow, dyed capes, the Bifröst item and untinted spawn eggs. */
    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // GauntletGlow::color supplies the tint for both gauntlet items through one handler.
        event.register(GauntletGlow::color,
                ModItems.GAUNTLET.get(), ModItems.CREATIVE_GAUNTLET.get());
        // Layer 0 takes the cape's stored color with the alpha byte forced to 0xFF, so a color of
        // 0x3366CC becomes 0xFF3366CC. Any other layer returns -1, which means no tint.
        event.register((stack, tintIndex) -> tintIndex == 0
                        ? 0xFF000000 | CapeItem.color(stack) : -1,
                ModItems.CAPE.get(), ModItems.CLOAK.get(), ModItems.HOODED_CAPE.get());
        // Bifröst: fixed tint on layer 0.
        event.register((stack, tintIndex) -> tintIndex == 0 ? 0xFFC9B4FF : -1,
                ModItems.BIFROST.get());
        // Spawn eggs draw their sprites untinted.
        event.register((stack, tintIndex) -> -1,
                com.melmelix.quantum.realm.creature.CreatureRegistry.PUFFER_EGG.get(),
                com.melmelix.quantum.realm.creature.CreatureRegistry.SHARDBACK_EGG.get(),
                com.melmelix.quantum.realm.creature.CreatureRegistry.EEL_EGG.get(),
                com.melmelix.quantum.realm.creature.CreatureRegistry.RAY_EGG.get(),
                com.melmelix.quantum.realm.creature.CreatureRegistry.WRAITH_EGG.get(),
                com.melmelix.quantum.realm.creature.CreatureRegistry.LUMARI_EGG.get(),
                com.melmelix.quantum.realm.creature.CreatureRegistry.SPINDLE_EGG.get(),
                com.melmelix.quantum.realm.creature.CreatureRegistry.SCRAPJAW_EGG.get(),
                com.melmelix.ultron.UltronRegistry.BOT_EGG.get(),
                com.melmelix.ultron.UltronRegistry.DRONE_EGG.get(),
                com.melmelix.ultron.UltronRegistry.HEAVY_EGG.get());
    }

    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // Layer 0 of a Bifröst block is tinted by its position through BifrostColors.at, so
        // neighbouring blocks can differ in color. Other layers stay untinted.
        event.register((state, level, pos, tintIndex) -> tintIndex == 0
                        ? BifrostColors.at(pos) : -1,
                ModBlocks.BIFROST.get());
    }

    @SubscribeEvent
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Each dimension effects id is registered once with its own effects instance.
        event.register(MelmeLixMod.id("asgard"), new AsgardSkyEffects());
        event.register(MelmeLixMod.id("soul"), new SoulSkyEffects());
        // Nidavellir reuses AsgardSkyEffects through a separate instance.
        event.register(MelmeLixMod.id("nidavellir"), new AsgardSkyEffects());
        event.register(MelmeLixMod.id("morag"), new MoragSkyEffects());
        event.register(MelmeLixMod.id("chambers"), new ChambersSkyEffects());
        event.register(MelmeLixMod.id("vormir"), new VormirSkyEffects());
        event.register(MelmeLixMod.id("svartalfheim"), new SvartalfheimSkyEffects());
        event.register(MelmeLixMod.id("westview"), new WestviewSkyEffects());
        event.register(MelmeLixMod.id("knowhere"), new KnowhereSkyEffects());
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // registerBelowAll puts the time tint beneath every other layer, so the HUD and all
        // flashes draw over it.
        event.registerBelowAll(MelmeLixMod.id("time_tint"), new TimeTintLayer());
        // Above-all layers are added in call order, so each later one draws over the earlier ones.
        // The glitch and icing overlays therefore sit above the flashes and the ability bar.
        event.registerAboveAll(MelmeLixMod.id("westview_flash"), new WestviewFlashLayer());
        event.registerAboveAll(MelmeLixMod.id("power_flash"), new PowerFlashLayer());
        event.registerAboveAll(MelmeLixMod.id("aether_flash"), new AetherFlashLayer());
        event.registerAboveAll(MelmeLixMod.id("soul_stone_flash"), new SoulFlashLayer());
        event.registerAboveAll(MelmeLixMod.id("mirror_glass"), new MirrorOverlay());
        event.registerAboveAll(MelmeLixMod.id("ability_bar"), new AbilityBarLayer());
        // Placed directly above the vanilla hotbar rather than at the top, so later above-all
        // overlays can cover the counter.
        event.registerAbove(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("health_counter"), new HealthCounterLayer());
        event.registerAboveAll(MelmeLixMod.id("bifrost_travel"), new BifrostTravelOverlay());
        // This overlay uses the ID constant held in TimeJourneyOverlay rather than an id built
        // here.
        event.registerAboveAll(TimeJourneyOverlay.ID, new TimeJourneyOverlay());
        event.registerAboveAll(MelmeLixMod.id("glitch"), new GlitchOverlay());
        // The flight overlay sits just beneath the hotbar, so the hotbar draws over it.
        event.registerBelow(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("flight"), new FlightOverlay());
        // Registered last among the above-all layers, so icing draws on top of every overlay added
        // before it.
        event.registerAboveAll(MelmeLixMod.id("suit_icing"),
                new com.melmelix.ironman.suitfx.flight.client.IcingOverlay());
    }
}

/*
 * Declares the Depths blocks, a block item for each, and the vision body entity type in NeoForge
 * deferred registers, and wires them to the mod event bus. Every block field passes through add,
 * either directly or via simple, which registers its item and appends the holder to ALL. When the
 * creative tab is built, fillTab walks ALL in declaration order. The registers create nothing
 * until register has attached them to the mod bus, and the get calls in fillTab depend on that.
 * Terminal is the one custom block class; on the server it passes a right-click to DepthsQuest.
 */
package com.melmelix.world.wakanda.depths;

import com.melmelix.quantum.realm.city.CityBlocks;
import com.melmelix.registry.ModTabs;
import com.melmelix.world.wakanda.depths.vision.VisionBodyEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocks, block items and entity types of the Depths. Every block registered here also gets a
 * block item and is listed in the main creative tab.
 */
public final class DepthsRegistry {

    /**
     * All three registers use the mod namespace, so every id below becomes "melmelix:<name>".
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");
    /**
     * In this class ITEMS is filled only by add, which gives it exactly one simple block item per
     * block.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melmelix");
    /**
     * Holds only VISION_BODY in this class.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    // Must be initialised before the block fields below, which add themselves to it.
    private static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    /**
     * The class holds only static registrations, so it is never instantiated.
     */
    private DepthsRegistry() {}

    // --- metal materials ---------------------------------------------------------------------
    public static final DeferredBlock<Block> PLATE = simple("depths_plate", metal(MapColor.COLOR_GRAY));
    /**
     * Same as PLATE in every property; the two differ only by id.
     */
    public static final DeferredBlock<Block> PANEL = simple("depths_panel", metal(MapColor.COLOR_GRAY));
    public static final DeferredBlock<Block> FLOOR = simple("depths_floor", metal(MapColor.COLOR_BLACK));
    /**
     * Light level 3 is added on top of the shared metal properties, without changing hardness or
     * sound.
     */
    public static final DeferredBlock<Block> MACHINE = simple("depths_machine",
            metal(MapColor.COLOR_GRAY).lightLevel(state -> 3));
    /**
     * The later strength call replaces the one set in metal. Hardness drops from 3.5 to 2.0 and
     * resistance from 9.0 to 6.0, while the tool requirement and netherite sound stay.
     */
    public static final DeferredBlock<Block> WRECK = simple("depths_wreck",
            metal(MapColor.COLOR_BLACK).strength(2.0F, 6.0F));

    // --- light-giving metal ------------------------------------------------------------------
    public static final DeferredBlock<Block> CHANNEL = simple("depths_channel",
            metal(MapColor.COLOR_CYAN).lightLevel(state -> 10));
    /**
     * This block is still built from metal, so it needs the correct tool to drop. The strength,
     * glass sound and full light level 15 override or extend that base.
     */
    public static final DeferredBlock<Block> LIGHT = simple("depths_light",
            metal(MapColor.COLOR_LIGHT_BLUE).strength(1.5F, 6.0F).sound(SoundType.GLASS).lightLevel(state -> 15));
    /**
     * Gives light level 7, which sits between CHANNEL's 10 and MACHINE's 3.
     */
    public static final DeferredBlock<Block> CONDUIT = simple("depths_conduit",
            metal(MapColor.COLOR_BLUE).lightLevel(state -> 7));

    // --- emissive blocks ---------------------------------------------------------------------
    public static final DeferredBlock<Block> DEPOSIT = simple("depths_deposit",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(4.5F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.AMETHYST).lightLevel(state -> 12)
                    .emissiveRendering((s, l, p) -> true));
    /**
     * emissiveRendering returning true makes the block render fully bright in every state,
     * whatever the light around it.
     */
    public static final DeferredBlock<Block> CORE = simple("depths_core",
            metal(MapColor.COLOR_LIGHT_BLUE).strength(2.5F, 9.0F).sound(SoundType.GLASS).lightLevel(state -> 15)
            .emissiveRendering((s, l, p) -> true));
    /**
     * A SNOW map colour with full light and emissive rendering, on the otherwise unchanged metal
     * base.
     */
    public static final DeferredBlock<Block> HOT = simple("depths_hot",
            metal(MapColor.SNOW).lightLevel(state -> 15).emissiveRendering((s, l, p) -> true));
    /**
     * This block is registered through add instead of simple, because simple always builds a plain
     * Block and this needs TransparentBlock::new. It keeps the see-through rules from glassy but
     * takes metal-like strength 3/9 and netherite sound.
     */
    public static final DeferredBlock<TransparentBlock> GRATE = add(BLOCKS.registerBlock("depths_grate",
            TransparentBlock::new, glassy(MapColor.COLOR_GRAY).strength(3.0F, 9.0F).sound(SoundType.NETHERITE_BLOCK)));

    // --- transparent -------------------------------------------------------------------------
    public static final DeferredBlock<TransparentBlock> GLASS = add(BLOCKS.registerBlock("depths_glass",
            TransparentBlock::new, glassy(MapColor.COLOR_LIGHT_BLUE)));
    /** Unbreakable, immovable field block without loot. */
    public static final DeferredBlock<TransparentBlock> FIELD = add(BLOCKS.registerBlock("depths_field",
            TransparentBlock::new, glassy(MapColor.COLOR_CYAN).strength(-1.0F, 3600000.0F)
                    .lightLevel(state -> 8)
                    .noLootTable()
                    .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));

    /** The lift block: no collision, no loot, and pistons cannot move it. */
    public static final DeferredBlock<CityBlocks.Lift> LIFT = add(BLOCKS.registerBlock("depths_lift",
            CityBlocks.Lift::new,
            glassy(MapColor.COLOR_LIGHT_BLUE).noCollission().lightLevel(state -> 9).strength(0.3F, 3600000.0F)
                    .noLootTable().pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)));

    // --- machinery and stone -----------------------------------------------------------------
    public static final DeferredBlock<Terminal> TERMINAL = add(BLOCKS.registerBlock("depths_terminal",
            Terminal::new, metal(MapColor.GOLD).lightLevel(state -> 9)));
    /**
     * The block is an AmethystClusterBlock given 7 and 3 as its shape sizes. PushReaction.DESTROY
     * makes a piston break it instead of moving it, and noOcclusion keeps it from hiding
     * neighbouring faces.
     */
    public static final DeferredBlock<AmethystClusterBlock> CRYSTAL = add(BLOCKS.registerBlock("depths_crystal",
            p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).forceSolidOn().noOcclusion()
                    .sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(state -> 11)
                    .pushReaction(PushReaction.DESTROY)));
    /**
     * An amethyst-sounding stone that needs the correct tool, with a dimmer light of 6.
     */
    public static final DeferredBlock<Block> GEODE = simple("depths_geode",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(3.0F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.AMETHYST).lightLevel(state -> 6));
    /**
     * The only stone here with no light level; it relies on deepslate-tile sound and a 3/8
     * strength.
     */
    public static final DeferredBlock<Block> GLYPH = simple("depths_glyph",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).strength(3.0F, 8.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE_TILES));
    /**
     * The toughest block in the list at strength 5/12, and also lit at 13 and emissive.
     */
    public static final DeferredBlock<Block> HEARTSTONE = simple("depths_heartstone",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(5.0F, 12.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.ANCIENT_DEBRIS).lightLevel(state -> 13)
                    .emissiveRendering((s, l, p) -> true));

    /** The vision body entity type. */
    public static final DeferredHolder<EntityType<?>, EntityType<VisionBodyEntity>> VISION_BODY =
            ENTITIES.register("vision_body", () -> EntityType.Builder
                    .<VisionBodyEntity>of(VisionBodyEntity::new, MobCategory.MISC)
                    .sized(0.8F, 2.0F)
                    .clientTrackingRange(12)
                    .updateInterval(10)
                    .fireImmune()
                    .build("vision_body"));

    /**
     * Builds a fresh Properties on every call, so each caller can chain further setters without
     * affecting other blocks. Hardness 3.5, resistance 9, a correct tool needed for drops, and
     * netherite sound form the base.
     */
    private static BlockBehaviour.Properties metal(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).strength(3.5F, 9.0F)
                .requiresCorrectToolForDrops().sound(SoundType.NETHERITE_BLOCK);
    }

    /**
     * The base for see-through blocks: hardness 1, resistance 6, glass sound. noOcclusion lets the
     * faces of neighbouring blocks render through it.
     */
    private static BlockBehaviour.Properties glassy(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).strength(1.0F, 6.0F).sound(SoundType.GLASS)
                .noOcclusion()
                // See-through blocks: no mob spawns, no redstone conduction, no suffocation,
                // no view blocking.
                .isValidSpawn((s, l, p, e) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }

    /**
     * Returns the same holder it was given, so a field initialiser can wrap a registerBlock call
     * in it. Because ALL is appended in field order, that order is also the order in the creative
     * tab.
     */
    private static <B extends Block> DeferredBlock<B> add(DeferredBlock<B> b) {
        ITEMS.registerSimpleBlockItem(b);
        ALL.add(b);
        return b;
    }

    /**
     * A shortcut for plain Block instances; any custom block class has to call add with its own
     * factory instead.
     */
    private static DeferredBlock<Block> simple(String id, BlockBehaviour.Properties p) {
        return add(BLOCKS.registerBlock(id, Block::new, p));
    }

    /**
     * Hands all three deferred registers to the mod bus so their entries are created during
     * registration. It also subscribes fillTab to the creative tab event.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(DepthsRegistry::fillTab);
    }

    /** Put every block item in the main creative tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for every creative tab, and items are added only when the tab being
        // built is the mod's main tab.
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            for (var b : ALL) {
                // accept takes the block itself; its item form is the block item that add
                // registered.
                event.accept(b.get());
            }
        }
    }

    /** The terminal block: use is handed to DepthsQuest on the server; the client sees a success. */
    public static class Terminal extends Block {
        public Terminal(BlockBehaviour.Properties p) {
            super(p);
        }

        /**
         * Runs when a player uses the block and no held item has taken the interaction.
         */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // The quest is called only on the logical server, and only for a real ServerPlayer, so
            // the client and any non-server player do nothing here.
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                DepthsQuest.terminal(sp);
            }
            // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
            // server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }
}

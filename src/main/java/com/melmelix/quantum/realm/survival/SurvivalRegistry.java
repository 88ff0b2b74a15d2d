/*
 * Declares the quantum realm's survival blocks and items as static entries on two deferred
 * registers under the melmelix namespace, so loading the class queues every entry before register
 * attaches the registers to the mod event bus. Small public subclasses of vanilla blocks let
 * entries be built from plain constructor lambdas, and WoodSet builds a nine-block family from one
 * name, colour, sound, set type and wood type. Most blocks go through the block helper, which also
 * adds a plain block item, while doors, crops and torches register their own item types or none.
 * Crops and their seed or produce items refer to each other only through suppliers that run at
 * registration time. register also adds a creative-tab listener and the realm ore populate hook.
 */
package com.melmelix.quantum.realm.survival;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.registry.ModTabs;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Survival blocks, foods and materials of the quantum realm, kept in one
 * registry (wood sets, sprouts, ores, crops, lighting and foods).
 */
public final class SurvivalRegistry {

    /**
     * Only static registrations live here, so the class is never instantiated.
     */
    private SurvivalRegistry() {}

    /**
     * Must stay above every entry below: static fields initialise top to bottom, and the WoodSet
     * constructions and block calls further down use BLOCKS and ITEMS while the class loads, so
     * declaring them lower would leave them null at that point.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    /**
     * Items share the namespace and often the same id as their block, which works because blocks
     * and items live in separate registries.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    // =========================================================================
    // Helper subclasses
    // =========================================================================

    public static final class RealmStair extends StairBlock {
        /**
         * base is the state the stairs are modelled on; WoodSet passes the default state of its
         * own planks.
         */
        public RealmStair(net.minecraft.world.level.block.state.BlockState base, BlockBehaviour.Properties p) {
            super(base, p);
        }
    }

    public static final class RealmDoor extends DoorBlock {
        public RealmDoor(BlockSetType type, BlockBehaviour.Properties p) { super(type, p); }
    }

    public static final class RealmTrapdoor extends TrapDoorBlock {
        public RealmTrapdoor(BlockSetType type, BlockBehaviour.Properties p) { super(type, p); }
    }

    public static final class RealmButton extends ButtonBlock {
        /**
         * 30 is the number of ticks the button stays pressed before it releases, 1.5 seconds at 20
         * ticks per second.
         */
        public RealmButton(BlockSetType type, BlockBehaviour.Properties p) { super(type, 30, p); }
    }

    public static final class RealmPlate extends PressurePlateBlock {
        public RealmPlate(BlockSetType type, BlockBehaviour.Properties p) { super(type, p); }
    }

    public static final class RealmGate extends FenceGateBlock {
        public RealmGate(WoodType type, BlockBehaviour.Properties p) { super(type, p); }
    }

    public static final class RealmTorch extends TorchBlock {
        /**
         * particle is what the torch shows above its flame; LUMEN_TORCH and LUMEN_WALL_TORCH both
         * pass END_ROD.
         */
        public RealmTorch(SimpleParticleType particle, BlockBehaviour.Properties p) { super(particle, p); }
    }

    public static final class RealmWallTorch extends WallTorchBlock {
        public RealmWallTorch(SimpleParticleType particle, BlockBehaviour.Properties p) { super(particle, p); }
    }

    public static final class RealmLantern extends LanternBlock {
        public RealmLantern(BlockBehaviour.Properties p) { super(p); }
    }

    // =========================================================================
    // Wood sets
    // =========================================================================

    /** Full block set for a wood: planks, slab, stairs, fence, gate, door, trapdoor, button, plate. */
    public static final class WoodSet {
        /**
         * Id prefix for every block in the set, so porewood yields porewood_planks, porewood_slab,
         * porewood_door and so on.
         */
        public final String name;
        public final DeferredBlock<Block> planks;
        public final DeferredBlock<SlabBlock> slab;
        public final DeferredBlock<RealmStair> stairs;
        public final DeferredBlock<FenceBlock> fence;
        public final DeferredBlock<RealmGate> gate;
        public final DeferredBlock<RealmDoor> door;
        public final DeferredBlock<RealmTrapdoor> trapdoor;
        public final DeferredBlock<RealmButton> button;
        public final DeferredBlock<RealmPlate> plate;

        /**
         * Runs its registrations immediately, so constructing a set from a static field queues
         * nine blocks and nine items while the class loads; constructing two sets with the same
         * name would register duplicate ids.
         */
        WoodSet(String name, MapColor mapColor, SoundType sound, BlockSetType setType, WoodType woodType) {
            this.name = name;
            // Each block gets its own fresh properties instance.
            Supplier<BlockBehaviour.Properties> wood = () -> BlockBehaviour.Properties.of()
                    .mapColor(mapColor)
                    .instrument(NoteBlockInstrument.BASS)
                    .strength(2.0F, 3.0F)
                    .sound(sound)
                    .ignitedByLava();
            // Later calls such as strength(3.0F), forceSolidOn and noOcclusion change the builder
            // they are called on, which is why each entry asks the supplier for its own instance
            // instead of sharing one.
            planks = block(name + "_planks", Block::new, wood.get());
            slab = block(name + "_slab", SlabBlock::new, wood.get());
            // The factory reads planks only when the registry builds the stairs, after the planks
            // queued just above have been created; calling planks.get() directly in this
            // constructor would fail because nothing is registered yet.
            stairs = block(name + "_stairs",
                    p -> new RealmStair(planks.get().defaultBlockState(), p), wood.get());
            // forceSolidOn makes the fence and its gate count as solid blocks, unlike the default
            // for non-full shapes.
            fence = block(name + "_fence", FenceBlock::new, wood.get().forceSolidOn());
            gate = block(name + "_fence_gate", p -> new RealmGate(woodType, p), wood.get().forceSolidOn());
            // The door bypasses block() so its item is a DoubleHighBlockItem, which places both
            // halves. strength(3.0F) sets hardness and resistance both to 3.0, replacing the set's
            // 2.0 hardness; noOcclusion keeps neighbouring faces drawn through its gaps, and
            // DESTROY breaks it instead of moving it when a piston pushes.
            door = BLOCKS.registerBlock(name + "_door",
                    p -> new RealmDoor(setType, p),
                    wood.get().strength(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY));
            ITEMS.register(name + "_door",
                    () -> new DoubleHighBlockItem(door.get(), new Item.Properties()));
            // Passing never to isValidSpawn stops every mob type from spawning on top of the
            // trapdoor.
            trapdoor = block(name + "_trapdoor",
                    p -> new RealmTrapdoor(setType, p),
                    wood.get().strength(3.0F).noOcclusion().isValidSpawn(SurvivalRegistry::never));
            // Button and plate build their properties from scratch rather than from the wood
            // supplier, so both get strength 0.5 and no collision; the button also has no map
            // colour, no instrument and does not catch fire from lava.
            button = block(name + "_button", p -> new RealmButton(setType, p),
                    BlockBehaviour.Properties.of()
                            .noCollission().strength(0.5F).sound(sound).pushReaction(PushReaction.DESTROY));
            plate = block(name + "_pressure_plate", p -> new RealmPlate(setType, p),
                    BlockBehaviour.Properties.of()
                            .mapColor(mapColor).forceSolidOn().instrument(NoteBlockInstrument.BASS)
                            .noCollission().strength(0.5F).sound(sound).ignitedByLava()
                            .pushReaction(PushReaction.DESTROY));
        }
    }

    /** Registers a block plus its standard item. */
    private static <T extends Block> DeferredBlock<T> block(
            String id, Function<BlockBehaviour.Properties, T> factory, BlockBehaviour.Properties props) {
        // The block and its simple block item are registered under the same id.
        DeferredBlock<T> b = BLOCKS.registerBlock(id, factory, props);
        ITEMS.registerSimpleBlockItem(b);
        return b;
    }

    /**
     * Each WoodSet below registers its blocks and items as soon as the class loads, reusing the
     * vanilla crimson or cherry set and wood types for sounds and behaviour.
     */
    public static final WoodSet POREWOOD = new WoodSet("porewood",
            MapColor.TERRACOTTA_BROWN, SoundType.NETHER_WOOD, BlockSetType.CRIMSON, WoodType.CRIMSON);
    public static final WoodSet POLLENWOOD = new WoodSet("pollenwood",
            MapColor.COLOR_YELLOW, SoundType.CHERRY_WOOD, BlockSetType.CHERRY, WoodType.CHERRY);

    // =========================================================================
    // Sprouts
    // =========================================================================

    private static BlockBehaviour.Properties sprout(MapColor mapColor, SoundType sound) {
        // Sprouts have no collision, break instantly and receive random ticks; OffsetType.NONE
        // keeps each sprout centred in its block instead of randomly shifted.
        return BlockBehaviour.Properties.of()
                .mapColor(mapColor).noCollission().randomTicks().instabreak()
                .sound(sound).pushReaction(PushReaction.DESTROY)
                .offsetType(BlockBehaviour.OffsetType.NONE);
    }

    /**
     * The Kind passed in selects which variant RealmSproutBlock builds; the id names the sprout
     * while the Kind names the variant.
     */
    public static final DeferredBlock<RealmSproutBlock> PORE_SPORE =
            block("pore_spore", p -> new RealmSproutBlock(p, RealmSproutBlock.Kind.PORECAP),
                    sprout(MapColor.TERRACOTTA_ORANGE, SoundType.FUNGUS));
    public static final DeferredBlock<RealmSproutBlock> POLLEN_SEED =
            block("pollen_seed", p -> new RealmSproutBlock(p, RealmSproutBlock.Kind.POLLEN_CROWN),
                    sprout(MapColor.COLOR_YELLOW, SoundType.GRASS));
    public static final DeferredBlock<RealmSproutBlock> TUBE_SPORE =
            block("tube_spore", p -> new RealmSproutBlock(p, RealmSproutBlock.Kind.TUBE_THICKET),
                    sprout(MapColor.TERRACOTTA_YELLOW, SoundType.FUNGUS));

    // =========================================================================
    // Experience-dropping void ores
    // =========================================================================

    private static BlockBehaviour.Properties ore() {
        // Hardness 4.5 and blast resistance 3.0 match the tougher void stone;
        // requiresCorrectToolForDrops means mining without a suitable tool drops nothing.
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                .strength(4.5F, 3.0F)
                .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE);
    }

    /**
     * UniformInt.of(0, 2) drops 0, 1 or 2 experience, with both bounds inclusive, while
     * ConstantInt.of(0) on copper, iron and gold drops none.
     */
    public static final DeferredBlock<DropExperienceBlock> VOID_COAL_ORE =
            block("void_coal_ore", p -> new DropExperienceBlock(UniformInt.of(0, 2), p), ore());
    public static final DeferredBlock<DropExperienceBlock> VOID_COPPER_ORE =
            block("void_copper_ore", p -> new DropExperienceBlock(ConstantInt.of(0), p), ore());
    public static final DeferredBlock<DropExperienceBlock> VOID_IRON_ORE =
            block("void_iron_ore", p -> new DropExperienceBlock(ConstantInt.of(0), p), ore());
    public static final DeferredBlock<DropExperienceBlock> VOID_GOLD_ORE =
            block("void_gold_ore", p -> new DropExperienceBlock(ConstantInt.of(0), p), ore());
    /**
     * The light function ignores the state, so redstone ore always glows at level 3 and diamond
     * ore below at level 2.
     */
    public static final DeferredBlock<DropExperienceBlock> VOID_REDSTONE_ORE =
            block("void_redstone_ore", p -> new DropExperienceBlock(UniformInt.of(1, 5), p),
                    ore().lightLevel(s -> 3));
    public static final DeferredBlock<DropExperienceBlock> VOID_LAPIS_ORE =
            block("void_lapis_ore", p -> new DropExperienceBlock(UniformInt.of(2, 5), p), ore());
    public static final DeferredBlock<DropExperienceBlock> VOID_DIAMOND_ORE =
            block("void_diamond_ore", p -> new DropExperienceBlock(UniformInt.of(3, 7), p),
                    ore().lightLevel(s -> 2));

    // =========================================================================
    // Crops and their seed items
    // =========================================================================

    private static BlockBehaviour.Properties crop(MapColor mapColor) {
        // Shared crop properties: no collision, instant break, random ticks for RealmCropBlock,
        // crop sounds, and broken rather than moved by pistons.
        return BlockBehaviour.Properties.of()
                .mapColor(mapColor).noCollission().randomTicks().instabreak()
                .sound(SoundType.CROP).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Glowgrain is a plain item; planting goes through GLOWGRAIN_SEEDS instead.
     */
    public static final DeferredItem<Item> GLOWGRAIN =
            ITEMS.registerSimpleItem("glowgrain");

    /**
     * ItemNameBlockItem places the crop block while keeping the item's own name. Qualifying with
     * SurvivalRegistry lets these lambdas name crop fields declared further down; the suppliers
     * only run at registration, after class loading has assigned them.
     */
    public static final DeferredItem<Item> GLOWGRAIN_SEEDS = ITEMS.register("glowgrain_seeds",
            () -> new ItemNameBlockItem(SurvivalRegistry.GLOWGRAIN_CROP.get(), new Item.Properties()));
    /**
     * Ember tuber and starpod are both eaten and planted, carrying food properties while placing
     * their crop.
     */
    public static final DeferredItem<Item> EMBER_TUBER = ITEMS.register("ember_tuber",
            () -> new ItemNameBlockItem(SurvivalRegistry.EMBER_TUBER_CROP.get(),
                    new Item.Properties().food(SurvivalFoods.EMBER_TUBER)));
    public static final DeferredItem<Item> STARPOD = ITEMS.register("starpod",
            () -> new ItemNameBlockItem(SurvivalRegistry.STARPOD_CROP.get(),
                    new Item.Properties().food(SurvivalFoods.STARPOD)));
    public static final DeferredItem<Item> AEROLILY_SEEDS = ITEMS.register("aerolily_seeds",
            () -> new ItemNameBlockItem(SurvivalRegistry.AEROLILY_CROP.get(), new Item.Properties()));

    /**
     * Crops use registerBlock directly and get no block item, since the items above place them.
     * The item is handed over as a supplier because block entries are built before item entries.
     * Light is 6 only when AGE equals 3 and 0 at every other age.
     */
    public static final DeferredBlock<RealmCropBlock> GLOWGRAIN_CROP = BLOCKS.registerBlock("glowgrain_crop",
            p -> new RealmCropBlock(p, GLOWGRAIN_SEEDS::get), crop(MapColor.COLOR_CYAN)
                    .lightLevel(s -> s.getValue(RealmCropBlock.AGE) == 3 ? 6 : 0));
    public static final DeferredBlock<RealmCropBlock> EMBER_TUBER_CROP = BLOCKS.registerBlock("ember_tuber_crop",
            p -> new RealmCropBlock(p, EMBER_TUBER::get), crop(MapColor.COLOR_ORANGE));
    /**
     * Starpod and aerolily crops glow at 7 at AGE 3, one level above glowgrain, and at 0
     * otherwise.
     */
    public static final DeferredBlock<RealmCropBlock> STARPOD_CROP = BLOCKS.registerBlock("starpod_crop",
            p -> new RealmCropBlock(p, STARPOD::get), crop(MapColor.COLOR_PURPLE)
                    .lightLevel(s -> s.getValue(RealmCropBlock.AGE) == 3 ? 7 : 0));
    public static final DeferredBlock<RealmCropBlock> AEROLILY_CROP = BLOCKS.registerBlock("aerolily_crop",
            p -> new RealmCropBlock(p, AEROLILY_SEEDS::get), crop(MapColor.COLOR_LIGHT_BLUE)
                    .lightLevel(s -> s.getValue(RealmCropBlock.AGE) == 3 ? 7 : 0));

    // =========================================================================
    // Lighting
    // =========================================================================

    public static final DeferredBlock<RealmTorch> LUMEN_TORCH =
            BLOCKS.registerBlock("lumen_torch", p -> new RealmTorch(ParticleTypes.END_ROD, p),
                    BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(s -> 14)
                            .sound(SoundType.FROGLIGHT).pushReaction(PushReaction.DESTROY));
    /**
     * The standing and wall torches get no items of their own; both give light 14 in every state
     * and break when pushed.
     */
    public static final DeferredBlock<RealmWallTorch> LUMEN_WALL_TORCH =
            BLOCKS.registerBlock("lumen_wall_torch", p -> new RealmWallTorch(ParticleTypes.END_ROD, p),
                    BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(s -> 14)
                            .sound(SoundType.FROGLIGHT).pushReaction(PushReaction.DESTROY));
    /**
     * One item places either torch: Direction.DOWN is the attachment side of the standing form, so
     * clicking the top of a block places LUMEN_TORCH and clicking a wall face places
     * LUMEN_WALL_TORCH.
     */
    public static final DeferredItem<net.minecraft.world.item.StandingAndWallBlockItem> LUMEN_TORCH_ITEM =
            ITEMS.register("lumen_torch",
                    () -> new net.minecraft.world.item.StandingAndWallBlockItem(LUMEN_TORCH.get(),
                            LUMEN_WALL_TORCH.get(), new Item.Properties(), Direction.DOWN));
    /**
     * Light 15 in every state; noOcclusion lets neighbouring faces show around the lantern's
     * smaller shape, and pistons break it.
     */
    public static final DeferredBlock<RealmLantern> BULB_LANTERN = block("bulb_lantern", RealmLantern::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .forceSolidOn().strength(1.0F).sound(SoundType.FROGLIGHT)
                    .lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.DESTROY));

    // =========================================================================
    // Air Gardens
    // =========================================================================

    public static final DeferredBlock<AirGardens.AirGardenBlock> AIR_GARDEN =
            block("air_garden", AirGardens.AirGardenBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .strength(1.0F).sound(SoundType.MOSS).lightLevel(s -> 9));

    // =========================================================================
    // Foods + dish items
    // =========================================================================

    public static final DeferredItem<Item> RAW_GRAZER_HAUNCH =
            food("raw_grazer_haunch", SurvivalFoods.RAW_HAUNCH);
    /**
     * Raw and cooked pairs all go through food(), so they use the default stack size of 64.
     */
    public static final DeferredItem<Item> COOKED_GRAZER_HAUNCH =
            food("cooked_grazer_haunch", SurvivalFoods.COOKED_HAUNCH);
    public static final DeferredItem<Item> RAW_STRIDER_DRUMSTICK =
            food("raw_strider_drumstick", SurvivalFoods.RAW_DRUMSTICK);
    public static final DeferredItem<Item> ROAST_STRIDER_DRUMSTICK =
            food("roast_strider_drumstick", SurvivalFoods.ROAST_DRUMSTICK);
    public static final DeferredItem<Item> RAW_SHELLMEAT =
            food("raw_shellmeat", SurvivalFoods.RAW_SHELLMEAT);
    public static final DeferredItem<Item> COOKED_SHELLMEAT =
            food("cooked_shellmeat", SurvivalFoods.COOKED_SHELLMEAT);
    public static final DeferredItem<Item> RAW_TIDE_FILLET =
            food("raw_tide_fillet", SurvivalFoods.RAW_FILLET);
    public static final DeferredItem<Item> COOKED_TIDE_FILLET =
            food("cooked_tide_fillet", SurvivalFoods.COOKED_FILLET);
    public static final DeferredItem<Item> BAKED_EMBER_TUBER =
            food("baked_ember_tuber", SurvivalFoods.BAKED_TUBER);
    public static final DeferredItem<Item> SPORE_BREAD =
            food("spore_bread", SurvivalFoods.SPORE_BREAD);

    /**
     * Bowl dishes such as stew and chowder stack to 1, while STARPOD_JELLY below stacks to 16.
     */
    public static final DeferredItem<Item> GRAZER_STEW = ITEMS.register("grazer_stew",
            () -> new Item(new Item.Properties().stacksTo(1).food(SurvivalFoods.GRAZER_STEW)));
    public static final DeferredItem<Item> TIDEFIN_SKEWER =
            food("tidefin_skewer", SurvivalFoods.TIDEFIN_SKEWER);
    public static final DeferredItem<Item> STARPOD_JELLY = ITEMS.register("starpod_jelly",
            () -> new Item(new Item.Properties().stacksTo(16).food(SurvivalFoods.STARPOD_JELLY)));
    public static final DeferredItem<Item> EMBER_HASH =
            food("ember_hash", SurvivalFoods.EMBER_HASH);
    /**
     * Unlike the other dishes, the broth uses SurvivalFoods.BrothItem rather than a plain Item.
     */
    public static final DeferredItem<SurvivalFoods.BrothItem> BREATHROOT_BROTH = ITEMS.register("breathroot_broth",
            () -> new SurvivalFoods.BrothItem(new Item.Properties().stacksTo(1).food(SurvivalFoods.BREATHROOT_BROTH)));
    public static final DeferredItem<Item> STRIDER_PLATTER =
            food("strider_platter", SurvivalFoods.STRIDER_PLATTER);
    public static final DeferredItem<Item> SHELLMEAT_CHOWDER = ITEMS.register("shellmeat_chowder",
            () -> new Item(new Item.Properties().stacksTo(1).food(SurvivalFoods.SHELLMEAT_CHOWDER)));
    public static final DeferredItem<Item> POLLEN_TRAIL_MIX =
            food("pollen_trail_mix", SurvivalFoods.POLLEN_TRAIL_MIX);

    /**
     * The food properties are captured by the supplier and read when the registry builds the item.
     */
    private static DeferredItem<Item> food(String id, net.minecraft.world.food.FoodProperties food) {
        return ITEMS.register(id, () -> new Item(new Item.Properties().food(food)));
    }

    /**
     * Matches the shape isValidSpawn expects and returns false for every state, position and
     * entity type, so any block using it refuses all spawns.
     */
    private static boolean never(net.minecraft.world.level.block.state.BlockState state,
                                 net.minecraft.world.level.BlockGetter level,
                                 net.minecraft.core.BlockPos pos,
                                 net.minecraft.world.entity.EntityType<?> type) {
        return false;
    }

    /**
     * Call once with the mod event bus during mod construction. Touching BLOCKS runs this class's
     * static initialisers first, so every entry above is queued before the registers attach.
     * RealmOres::populate is appended to the realm's shared populateHooks list.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(SurvivalRegistry::fillTab);
        QuantumRealm.populateHooks.add(RealmOres::populate);
    }

    /**
     * Called for every creative tab, but only the MAIN tab receives items. Every ITEMS entry is
     * added, including block, seed and torch items, in the order getEntries returns them, which
     * follows the order the entries were registered.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            for (net.neoforged.neoforge.registries.DeferredHolder<Item, ? extends Item> it : ITEMS.getEntries()) {
                event.accept(it.get());
            }
        }
    }
}

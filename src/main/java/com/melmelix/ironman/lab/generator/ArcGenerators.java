package com.melmelix.ironman.lab.generator;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.workshop.CarBatteryBlockEntity;
import com.melmelix.registry.ModTabs;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration and shared server logic for the ARC Generator: the build materials, the formed
 * generator blocks, the blueprint, the related items and block entities, plus the helpers that
 * form a generator from its {@link ArcPattern} and answer whether a position is powered.
 *
 * <p>The set of known generators lives in {@link ArcGeneratorData}.
 */
public final class ArcGenerators {

    private ArcGenerators() {
    }

    /** Radius in blocks of a lit generator's powered field. */
    public static final double RANGE = 200.0;

    /** Guards {@link #tryForm} against re-entrant calls. */
    static boolean busy;

    // ---- Registries ---------------------------------------------------------------------

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melmelix");

    // Build materials.
    public static final DeferredBlock<PalladiumBlock> PALLADIUM_BLOCK = BLOCKS.register("palladium_block",
            () -> new PalladiumBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5.0f, 6.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)));
    public static final DeferredBlock<RedIronBlock> RED_IRON_BLOCK = BLOCKS.register("red_iron_block",
            () -> new RedIronBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED).strength(5.0f, 6.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)));

    // The formed generator: the core block and its part blocks. Neither has a loot table.
    public static final DeferredBlock<ArcGeneratorCoreBlock> GENERATOR =
            BLOCKS.register("arc_generator", () -> new ArcGeneratorCoreBlock(formed(15)));
    public static final DeferredBlock<ArcGeneratorBlock> GENERATOR_PART =
            BLOCKS.register("arc_generator_part", () -> new ArcGeneratorBlock(formed(12)));

    /** The blueprint block: no collision, no occlusion, destroyed when pushed. */
    public static final DeferredBlock<ArcBlueprintBlock> BLUEPRINT =
            BLOCKS.register("arc_generator_blueprint", () -> new ArcBlueprintBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE).strength(0.5f).sound(SoundType.WOOL)
                    .noCollission().noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final DeferredItem<BlockItem> BLUEPRINT_ITEM =
            ITEMS.register("arc_generator_blueprint", () -> new BlockItem(BLUEPRINT.get(),
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                        TooltipFlag advanced) {
                    tooltip.add(Component.translatable("item.melmelix.arc_generator_blueprint.tooltip")
                            .withStyle(ChatFormatting.GRAY));
                }
            });

    public static final DeferredItem<BlockItem> PALLADIUM_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(PALLADIUM_BLOCK);
    public static final DeferredItem<BlockItem> RED_IRON_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(RED_IRON_BLOCK);

    public static final DeferredItem<ArcGeneratorEggItem> GENERATOR_EGG =
            ITEMS.register("arc_generator_spawn_egg",
                    () -> new ArcGeneratorEggItem(new Item.Properties().stacksTo(64).rarity(Rarity.EPIC)));

    public static final DeferredItem<StarkPackageItem> STARK_PACKAGE =
            ITEMS.register("stark_package",
                    () -> new StarkPackageItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    // ---- Block entities -----------------------------------------------------------------

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArcGeneratorBlockEntity>> GENERATOR_BE =
            BLOCK_ENTITIES.register("arc_generator", () -> BlockEntityType.Builder
                    .of(ArcGeneratorBlockEntity::new, GENERATOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArcBlueprintBlockEntity>> BLUEPRINT_BE =
            BLOCK_ENTITIES.register("arc_generator_blueprint", () -> BlockEntityType.Builder
                    .of(ArcBlueprintBlockEntity::new, BLUEPRINT.get()).build(null));

    private static BlockBehaviour.Properties formed(int light) {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED).strength(55.0f, 3_600_000.0f)
                .requiresCorrectToolForDrops().sound(SoundType.METAL)
                .noOcclusion().noLootTable().pushReaction(PushReaction.BLOCK)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)
                .isValidSpawn((s, l, p, ent) -> false)
                .lightLevel(s -> s.getValue(ArcGeneratorBlock.LIT) ? light : 0);
    }

    public static void register(IEventBus modBus) {
        // Let car batteries hand their use action to a nearby generator.
        CarBatteryBlockEntity.otherUse = ArcGenerators::batteryUse;

        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(ArcGenerators::fillTab);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == ModTabs.MAIN.getKey()) {
            event.accept(STARK_PACKAGE.get());
            event.accept(BLUEPRINT_ITEM.get());
            event.accept(PALLADIUM_BLOCK_ITEM.get());
            event.accept(RED_IRON_BLOCK_ITEM.get());
            event.accept(GENERATOR_EGG.get());
        }
    }

    // ---- Shared server logic ------------------------------------------------------------

    /** A new Stark Package stack. */
    public static ItemStack makePackage() {
        return new ItemStack(STARK_PACKAGE.get());
    }

    /**
     * Whether any lit generator within {@link #RANGE} covers {@code pos} in {@code level}. A core
     * in an unloaded chunk counts as still there. A loaded entry whose core block is gone (and is
     * not a Mirage block) is removed from the registry.
     */
    public static boolean powers(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        ArcGeneratorData data = ArcGeneratorData.get(level);
        for (ArcGeneratorData.Gen gen : data.all()) {
            if (!gen.lit) continue;
            if (gen.master.distSqr(pos) > RANGE * RANGE) continue;
            if (level.isLoaded(gen.master)) {
                if (level.getBlockState(gen.master).getBlock() instanceof ArcGeneratorCoreBlock
                        || Mirage.isMirageBlock(level, gen.master)) return true; // real core or a Mirage block
                data.remove(gen.master);
                continue;
            }
            return true; // unloaded core: assume it's still there and still powered
        }
        return false;
    }

    /**
     * Whether {@code player} owns a lit generator in any of the server's levels.
     */
    public static boolean activeOwnedBy(ServerLevel level, UUID player) {
        if (level == null || player == null) return false;
        for (ServerLevel lvl : level.getServer().getAllLevels()) {
            for (ArcGeneratorData.Gen gen : ArcGeneratorData.get(lvl).all()) {
                if (gen.lit && player.equals(gen.owner)) return true;
            }
        }
        return false;
    }

    // ---- Pattern interaction ------------------------------------------------------------

    /**
     * Right-click with an empty main hand on a pattern block: try to form the generator. If it
     * doesn't form, the player is told how many blocks of the best matching placement are
     * still missing.
     */
    static InteractionResult clicked(Level level, BlockPos pos, Player player) {
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.CONSUME;
        }
        if (tryForm(server, pos, sp)) return InteractionResult.CONSUME;
        ArcPattern.Fit loose = ArcPattern.best(server, pos);
        if (loose != null) {
            int missing = ArcPattern.ENTRIES.size() - ArcPattern.score(server, loose);
            sp.displayClientMessage(Component.translatable(
                            "message.melmelix.arc_generator.missing", missing)
                    .withStyle(ChatFormatting.GRAY), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Use of a car battery that is hooked to a generator within 16 blocks: sneaking with an
     * empty hand unhooks it, anything else goes to
     * {@link ArcGeneratorBlockEntity#pressBattery}. Returns whether a generator handled it.
     */
    static boolean batteryUse(Player player, CarBatteryBlockEntity battery) {
        if (!(battery.getLevel() instanceof ServerLevel level)
                || !(player instanceof ServerPlayer sp)) return false;
        BlockPos batteryPos = battery.getBlockPos();
        for (ArcGeneratorData.Gen gen : ArcGeneratorData.get(level).near(batteryPos, 16.0)) {
            if (!(level.getBlockEntity(gen.master) instanceof ArcGeneratorBlockEntity core)) continue;
            int hook = core.hookOf(batteryPos);
            if (hook < 0) continue;
            if (sp.isSecondaryUseActive() && sp.getMainHandItem().isEmpty()) {
                core.unhook(hook);
                sp.displayClientMessage(Component.translatable(
                        "message.melmelix.arc_generator.unhooked")
                        .withStyle(ChatFormatting.GRAY), true);
            } else {
                core.pressBattery(sp, hook);
            }
            return true;
        }
        return false;
    }

    /**
     * The car battery near {@code player} whose cables the player is holding, or null. Scans a
     * cube of radius 7 around the player's block position.
     */
    public static CarBatteryBlockEntity heldCables(Level level, Player player) {
        int r = (int) Math.ceil(6.0) + 1;
        BlockPos at = player.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    cursor.set(at.getX() + x, at.getY() + y, at.getZ() + z);
                    // Only loaded positions are checked, so the scan never loads chunks.
                    if (level.isLoaded(cursor) && level.getBlockEntity(cursor) instanceof CarBatteryBlockEntity b
                            && player.getUUID().equals(b.holder())) return b;
                }
        return null;
    }

    /**
     * Try to form a generator from a complete pattern containing {@code clicked}. Returns
     * whether it formed.
     */
    public static boolean tryForm(ServerLevel level, BlockPos clicked, ServerPlayer player) {
        if (busy) return false; // re-entrancy guard
        if (ArcPattern.kindOf(level.getBlockState(clicked)) == 0) return false; // not a pattern block
        if (Mirage.isMirageBlock(level, clicked)) return false;
        ArcPattern.Fit fit = ArcPattern.findComplete(level, clicked);
        if (fit == null) return false;
        return ArcGeneratorBlockEntity.form(level, fit, player);
    }
}

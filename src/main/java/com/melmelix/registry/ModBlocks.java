/*
 * Registers the mod's blocks in one DeferredRegister.Blocks under the "melmelix" namespace. Each
 * field is a DeferredBlock handle whose block exists only after registration has run, so other
 * code reads it through the handle rather than building blocks itself. Most entries are plain
 * blocks made by registerSimpleBlock from a copy of a vanilla block's properties, adjusted for
 * light, occlusion or loot. Blocks with their own classes are built inside a supplier, so the
 * constructor runs at registration time. The entries given strength(-1.0f, 3_600_000.0f) cannot be
 * broken in survival and do not give way to explosions.
 */
package com.melmelix.registry;

import com.melmelix.asgardforge.UruAnvilBlock;
import com.melmelix.chambers.RuneBlock;
import com.melmelix.tesseract.TesseractPortalBlock;
import com.melmelix.westview.MindGatePortalBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's own blocks: the Uru metals, the Asgardian palette, the realm scenery (Bifrost, cosmic
 * falls and mist, the celestial vault) and the portal sheets. The ids are the field names in lower
 * case; the block items of the placeable ones live in {@link ModItems}.
 */
public final class ModBlocks {
    /**
     * Static fields initialize in textual order, so this register has to stay the first field.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melmelix");

    // =====================================================================
    // Uru metallurgy
    // =====================================================================
    public static final DeferredBlock<Block> URU_BLOCK = BLOCKS.registerSimpleBlock("uru_block",
            BlockBehaviour.Properties.ofFullCopy(Blocks.NETHERITE_BLOCK));
    /**
     * The ore copies ancient debris, so its hardness, blast resistance and sound come from that
     * block, while the other Uru blocks copy the netherite block.
     */
    public static final DeferredBlock<Block> URU_ORE = BLOCKS.registerSimpleBlock("uru_ore",
            BlockBehaviour.Properties.ofFullCopy(Blocks.ANCIENT_DEBRIS));
    /**
     * The bricks copy the same netherite properties as uru_block and differ only in id and
     * texture.
     */
    public static final DeferredBlock<Block> URU_BRICKS = BLOCKS.registerSimpleBlock("uru_bricks",
            BlockBehaviour.Properties.ofFullCopy(Blocks.NETHERITE_BLOCK));
    /** Faces the player who places it; the forge pieces lay it facing north. */
    public static final DeferredBlock<UruAnvilBlock> URU_ANVIL = BLOCKS.register("uru_anvil",
            () -> new UruAnvilBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.ANVIL).noOcclusion()));

    // =====================================================================
    // Asgardian construction palette
    // =====================================================================
    public static final DeferredBlock<Block> ASGARDIAN_STONE = BLOCKS.registerSimpleBlock("asgardian_stone",
            BlockBehaviour.Properties.ofFullCopy(Blocks.QUARTZ_BLOCK));
    /**
     * All three gold variants copy the gold block, so they mine and sound the same and differ only
     * in id and look.
     */
    public static final DeferredBlock<Block> ASGARDIAN_GOLD = BLOCKS.registerSimpleBlock("asgardian_gold",
            BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK));
    /**
     * The fluted gold shares the gold block's properties and is registered as its own id.
     */
    public static final DeferredBlock<Block> ASGARDIAN_GOLD_FLUTED = BLOCKS.registerSimpleBlock(
            "asgardian_gold_fluted", BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK));
    /**
     * The tiles copy smooth quartz, while the other palette stone copies the quartz block.
     */
    public static final DeferredBlock<Block> ASGARDIAN_TILES = BLOCKS.registerSimpleBlock("asgardian_tiles",
            BlockBehaviour.Properties.ofFullCopy(Blocks.SMOOTH_QUARTZ));
    /**
     * The lambda ignores the state, so the lamp always gives light 15, the highest level.
     */
    public static final DeferredBlock<Block> ASGARDIAN_LAMP = BLOCKS.registerSimpleBlock("asgardian_lamp",
            BlockBehaviour.Properties.ofFullCopy(Blocks.GLOWSTONE).lightLevel(state -> 15));
    /**
     * noOcclusion keeps the faces of neighbouring blocks drawn behind the window instead of culled
     * against it.
     */
    public static final DeferredBlock<Block> ASGARDIAN_WINDOW = BLOCKS.registerSimpleBlock("asgardian_window",
            BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).noOcclusion());
    /**
     * Light 10 makes it glow dimmer than the lamp and the keystone, which both give 15.
     */
    public static final DeferredBlock<Block> RADIANT_GOLD = BLOCKS.registerSimpleBlock("radiant_gold",
            BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK).lightLevel(state -> 10));
    /** The rainbow bridge; its colour is tinted per position on the client. */
    public static final DeferredBlock<Block> BIFROST = BLOCKS.registerSimpleBlock("bifrost",
            BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).lightLevel(state -> 12));
    /**
     * Copies the quartz block like the plain stone, but always gives the full light level of 15.
     */
    public static final DeferredBlock<Block> HIMINBJORG_KEYSTONE = BLOCKS.registerSimpleBlock(
            "himinbjorg_keystone", BlockBehaviour.Properties.ofFullCopy(Blocks.QUARTZ_BLOCK)
                    .lightLevel(state -> 15));

    // =====================================================================
    // Realm scenery
    // =====================================================================
    /** The falls off Asgard's rim: no collision, nothing drops. */
    public static final DeferredBlock<Block> COSMIC_FALLS = BLOCKS.registerSimpleBlock("cosmic_falls",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noCollission().noOcclusion()
                    .noLootTable().lightLevel(state -> 7).replaceable());
    /** The mist at the bottom of the falls. */
    public static final DeferredBlock<Block> COSMIC_MIST = BLOCKS.registerSimpleBlock("cosmic_mist",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_MAGENTA).noCollission().noOcclusion()
                    .noLootTable().lightLevel(state -> 5).replaceable());
    /**
     * A destroy time of -1 makes the block unbreakable in survival, and the resistance of
     * 3,600,000 keeps explosions from breaking it. noLootTable means nothing drops if it is
     * removed some other way.
     */
    public static final DeferredBlock<Block> CELESTIAL_VAULT = BLOCKS.registerSimpleBlock("celestial_vault",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(-1.0f, 3_600_000.0f)
                    .noLootTable().lightLevel(state -> 4));
    /**
     * Set up like the vault, but with a purple map colour and light 9 instead of 4.
     */
    public static final DeferredBlock<Block> CELESTIAL_NEBULA = BLOCKS.registerSimpleBlock("celestial_nebula",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(-1.0f, 3_600_000.0f)
                    .noLootTable().lightLevel(state -> 9));

    // =====================================================================
    // Nidavellir forge
    // =====================================================================
    public static final DeferredBlock<Block> FORGE_FIRE = BLOCKS.registerSimpleBlock("forge_fire",
            BlockBehaviour.Properties.ofFullCopy(Blocks.MAGMA_BLOCK).lightLevel(state -> 15).noLootTable());
    /**
     * Built by registerSimpleBlock as a plain Block, so it takes magma's hardness and sound from
     * the copy but none of the magma block's own class behaviour. The map colour is changed to
     * cyan, light is fixed at 15 and it drops nothing.
     */
    public static final DeferredBlock<Block> MYSTIC_FIRE = BLOCKS.registerSimpleBlock("mystic_fire",
            BlockBehaviour.Properties.ofFullCopy(Blocks.MAGMA_BLOCK).mapColor(MapColor.COLOR_CYAN)
                    .lightLevel(state -> 15).noLootTable());
    /**
     * Copies polished deepslate and always gives light 8. Unlike the rune stone below, it has no
     * lit state and can be mined.
     */
    public static final DeferredBlock<Block> FORGE_RUNE = BLOCKS.registerSimpleBlock("forge_rune",
            BlockBehaviour.Properties.ofFullCopy(Blocks.POLISHED_DEEPSLATE).lightLevel(state -> 8));

    // =====================================================================
    // Chambers
    // =====================================================================
    /** Lights up while the chamber's trial runs ({@link RuneBlock#LIT}). */
    public static final DeferredBlock<RuneBlock> RUNE_STONE = BLOCKS.register("rune_stone",
            () -> new RuneBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_BRICKS)
                    .strength(-1.0f, 3_600_000.0f).noLootTable().pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(RuneBlock.LIT) ? 10 : 0)));

    // =====================================================================
    // Portal sheets
    // =====================================================================
    /** The Tesseract's portal sheet, laid along an axis ({@link TesseractPortalBlock#AXIS}). */
    public static final DeferredBlock<TesseractPortalBlock> TESSERACT_PORTAL = BLOCKS.register("tesseract_portal",
            () -> new TesseractPortalBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion()
                    .strength(-1.0f, 3_600_000.0f).noLootTable().sound(SoundType.GLASS)
                    .lightLevel(state -> 11).pushReaction(PushReaction.BLOCK)));
    /** The Mind Gate's portal, drawn by its block entity. */
    public static final DeferredBlock<MindGatePortalBlock> MIND_GATE_PORTAL = BLOCKS.register("mind_gate_portal",
            () -> new MindGatePortalBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion()
                    .strength(-1.0f, 3_600_000.0f).noLootTable().lightLevel(state -> 11)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Only static handles live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private ModBlocks() {}
}

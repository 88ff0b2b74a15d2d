/*
 * Creates and registers the portal block entity type, the structure type and the structure piece
 * type when the mod bus fires RegisterEvent, and stores each one in a static field for other code
 * to read. Each lambda runs only for its matching registry, so a field stays null until that
 * registry's registration has run.
 */
package com.melmelix.westview;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the mind gate portal block entity, structure type and structure piece type.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class MindGateRegistry {

    public static BlockEntityType<MindGatePortalBlockEntity> PORTAL_BE;
    public static StructureType<MindGateStructure> STRUCTURE;
    public static StructurePieceType PIECE;

    private MindGateRegistry() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // This needs the portal block to be registered already, since get() resolves it;
            // build(null) passes no data-fixer type.
            PORTAL_BE = BlockEntityType.Builder.of(
                    MindGatePortalBlockEntity::new, ModBlocks.MIND_GATE_PORTAL.get()).build(null);
            helper.register(MelmeLixMod.id("mind_gate_portal"), PORTAL_BE);
        });
        event.register(Registries.STRUCTURE_TYPE, helper -> {
            // A structure type only supplies a codec, so a lambda that returns the structure's
            // codec is enough.
            STRUCTURE = () -> MindGateStructure.CODEC;
            helper.register(MelmeLixMod.id("mind_gate"), STRUCTURE);
        });
        event.register(Registries.STRUCTURE_PIECE, helper -> {
            // The cast selects the contextless piece type, whose load takes only the saved tag. It
            // shares the id mind_gate with the structure type, which is allowed because the two
            // registries are separate.
            PIECE = (StructurePieceType.ContextlessType) MindGatePiece::new;
            helper.register(MelmeLixMod.id("mind_gate"), PIECE);
        });
    }
}

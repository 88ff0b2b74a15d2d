/*
 * Queues the mod's structure types, and the piece types their generated pieces are saved under, in
 * two deferred registers under the "melmelix" namespace. Each structure type is a lambda returning
 * its structure class's codec, which reads structure definitions from data. Each piece type is a
 * contextless loader built from a piece constructor. register attaches both registers to the mod
 * event bus and must run before registration fires.
 */
package com.melmelix.registry;

import com.melmelix.world.structure.CraterPiece;
import com.melmelix.world.structure.CraterStructure;
import com.melmelix.world.structure.IceFormationPiece;
import com.melmelix.world.structure.IceFormationStructure;
import com.melmelix.world.structure.RareCraterStructure;
import com.melmelix.world.structure.SanctumPiece;
import com.melmelix.world.structure.SanctumStructure;
import com.melmelix.world.structure.TonsbergPiece;
import com.melmelix.world.structure.TonsbergStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's structure types and structure piece types.
 */
public final class ModStructures {
    /**
     * Structure types and piece types live in different game registries. The same name, such as
     * crater, can appear in both without clashing.
     */
    public static final DeferredRegister<StructureType<?>> TYPES =
        DeferredRegister.create(Registries.STRUCTURE_TYPE, "melmelix");
    public static final DeferredRegister<StructurePieceType> PIECES =
        DeferredRegister.create(Registries.STRUCTURE_PIECE, "melmelix");

    /**
     * The outer lambda is the register's supplier. The inner one implements StructureType, whose
     * single method returns CraterStructure.CODEC, so the type holds no other state.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<CraterStructure>> CRATER =
        TYPES.register("crater", () -> () -> CraterStructure.CODEC);
    /**
     * The cast picks StructurePieceType.ContextlessType, whose load takes only the saved tag.
     * CraterPiece::new must therefore accept that tag, and the interface's default method supplies
     * the variant that takes a context.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> CRATER_PIECE =
        PIECES.register("crater", () -> (StructurePieceType.ContextlessType) CraterPiece::new);

    // Rare Mjolnir crater; registers no piece type of its own.
    public static final DeferredHolder<StructureType<?>, StructureType<RareCraterStructure>> CRATER_RARE =
        TYPES.register("mjolnir_crater_rare", () -> () -> RareCraterStructure.CODEC);

    // Ice formation structure type + its piece.
    public static final DeferredHolder<StructureType<?>, StructureType<IceFormationStructure>> ICE_FORMATION =
        TYPES.register("ice_formation", () -> () -> IceFormationStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ICE_FORMATION_PIECE =
        PIECES.register("ice_formation", () -> (StructurePieceType.ContextlessType) IceFormationPiece::new);

    // Sanctum structure type + its piece.
    public static final DeferredHolder<StructureType<?>, StructureType<SanctumStructure>> SANCTUM =
        TYPES.register("sanctum", () -> () -> SanctumStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SANCTUM_PIECE =
        PIECES.register("sanctum", () -> (StructurePieceType.ContextlessType) SanctumPiece::new);

    // Tonsberg structure type + its piece.
    public static final DeferredHolder<StructureType<?>, StructureType<TonsbergStructure>> TONSBERG =
        TYPES.register("tonsberg", () -> () -> TonsbergStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TONSBERG_PIECE =
        PIECES.register("tonsberg", () -> (StructurePieceType.ContextlessType) TonsbergPiece::new);

    private ModStructures() {}

    /**
     * Both registers need the same mod bus, and a register left unattached keeps its holders
     * unbound. Calling this a second time fails, because a register can be attached to only one
     * bus.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
    }
}

// Stand-in for the host's BlockStateParser: only the members this mod calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Optional;

/** Reads a block state text such as "minecraft:oak_stairs[facing=east,half=top]". */
public class BlockStateParser {
    public record BlockResult(BlockState blockState) {
    }

    /**
     * allowNbt is ignored and a trailing {...} part is not read here. The game parses block entity
     * data when it is allowed.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt)
            throws CommandSyntaxException {
        String spec = text.trim();
        int open = spec.indexOf('[');
        String idText = open < 0 ? spec : spec.substring(0, open);
        ResourceLocation id = ResourceLocation.tryParse(idText);
        Block block = id == null ? null
                : blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value()).orElse(null);
        if (block == null) {
            throw fail("Unknown block type '" + idText + "'", text);
        }
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            int close = spec.indexOf(']', open);
            if (close < 0) {
                throw fail("Expected closing ] for block state properties", text);
            }
            // A property named twice just takes the later value here. The game rejects a property
            // that is set more than once.
            for (String pair : spec.substring(open + 1, close).split(",")) {
                if (pair.isBlank()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
                String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
                Property<?> property = null;
                for (Property<?> p : state.getProperties()) {
                    if (p.getName().equals(name)) {
                        property = p;
                    }
                }
                if (property == null) {
                    throw fail("Block " + id + " does not have property '" + name + "'", text);
                }
                state = with(state, property, value, text);
            }
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
            String text) throws CommandSyntaxException {
        Optional<T> v = property.getValue(value);
        if (v.isEmpty()) {
            throw fail("Block property '" + property.getName() + "' does not accept '" + value + "'", text);
        }
        return state.setValue(property, v.get());
    }

    private static CommandSyntaxException fail(String message, String text) {
        // The error always points at the start of the text, since the new reader's cursor is 0.
        // The game reports the position where parsing failed.
        return CommandSyntaxException.of(message, new StringReader(text));
    }
}

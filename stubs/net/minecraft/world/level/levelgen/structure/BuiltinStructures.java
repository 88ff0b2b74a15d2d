// Stand-in for the host's BuiltinStructures: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltinStructures {
    public static final ResourceKey<Structure> ANCIENT_CITY =
            ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("ancient_city"));
}

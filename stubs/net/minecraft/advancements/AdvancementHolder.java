// Stand-in for the host's AdvancementHolder: only the members this mod calls.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

// An advancement by id with the names of its criteria.
public record AdvancementHolder(ResourceLocation id, List<String> criteria) {
}

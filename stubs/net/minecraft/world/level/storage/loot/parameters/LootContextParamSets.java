// Stand-in for the host's LootContextParamSets: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}

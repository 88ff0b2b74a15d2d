// Stand-in for the host's LootContextParams: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}

// Stand-in for the host's LootContextParamSets: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest");
    public static final LootContextParamSet GIFT = new LootContextParamSet("gift");
    public static final LootContextParamSet BLOCK = new LootContextParamSet("block");
    public static final LootContextParamSet ENTITY = new LootContextParamSet("entity");
}

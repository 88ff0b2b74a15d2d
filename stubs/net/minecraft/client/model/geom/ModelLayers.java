// Stand-in for the host's ModelLayers: only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation CAMEL = main("camel");
    public static final ModelLayerLocation DONKEY = main("donkey");
    public static final ModelLayerLocation HORSE = main("horse");
    public static final ModelLayerLocation LLAMA = main("llama");
    public static final ModelLayerLocation MULE = main("mule");
    public static final ModelLayerLocation PIG = main("pig");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = new ModelLayerLocation(vanilla("player"), "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = new ModelLayerLocation(vanilla("player"), "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation SKELETON_HORSE = main("skeleton_horse");
    public static final ModelLayerLocation STRIDER = main("strider");
    public static final ModelLayerLocation TRADER_LLAMA = main("trader_llama");
    public static final ModelLayerLocation WOLF = main("wolf");
    public static final ModelLayerLocation ZOMBIE_HORSE = main("zombie_horse");

    /**
     * Unlike the public ModelLayers, whose register step adds each location to a set of all layers
     * and throws on a duplicate, this builds the location without recording it or checking for
     * duplicates.
     */
    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(vanilla(name), "main");
    }

    private static ResourceLocation vanilla(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }
}

// Stand-in for the host's ModelManager: only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

/** Models by location; every location nobody put a model for gives the empty missing model. */
public class ModelManager {
    private final BakedModel missing = new BakedModel() { };
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel getMissingModel() {
        return missing;
    }

    public Map<ModelResourceLocation, BakedModel> models() {
        return models;
    }
}

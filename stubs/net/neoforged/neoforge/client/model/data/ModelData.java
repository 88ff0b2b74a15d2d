// Stand-in for the host's ModelData: only the members this mod calls.
package net.neoforged.neoforge.client.model.data;

/** Extra per-block data handed to a model; the stand-in has none. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}

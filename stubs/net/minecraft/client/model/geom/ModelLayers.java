// Stand-in for the host's ModelLayers: only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}

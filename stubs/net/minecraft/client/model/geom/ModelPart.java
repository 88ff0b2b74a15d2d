// Stand-in for the host's ModelPart: only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}

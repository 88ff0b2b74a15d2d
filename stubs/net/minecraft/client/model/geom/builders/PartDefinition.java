// Stand-in for the host's PartDefinition: only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}

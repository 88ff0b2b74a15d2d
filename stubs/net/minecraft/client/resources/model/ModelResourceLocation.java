// Stand-in for the host's ModelResourceLocation: only the members this mod calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}

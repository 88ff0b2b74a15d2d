// Stand-in for the host's ModelManager: only the members this mod calls.
package net.minecraft.client.resources.model;

public class ModelManager {
}

// Stand-in for the host's ResourceManager: only the members this mod calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}

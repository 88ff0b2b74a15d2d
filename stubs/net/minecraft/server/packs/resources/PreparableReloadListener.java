// Stand-in for the host's PreparableReloadListener: only the members this mod calls.
package net.minecraft.server.packs.resources;

/** Something told when the resources are (re)loaded. */
public interface PreparableReloadListener {
    void onReload(ResourceManager manager);
}

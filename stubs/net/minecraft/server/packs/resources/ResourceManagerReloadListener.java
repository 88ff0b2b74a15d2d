// Stand-in for the host's ResourceManagerReloadListener: only the members this mod calls.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void onReload(ResourceManager manager) {
        onResourceManagerReload(manager);
    }
}

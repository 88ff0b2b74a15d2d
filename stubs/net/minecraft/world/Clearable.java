// Stand-in for the host's Clearable: only the members this mod calls.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.clearContent();
        }
    }
}

// Stand-in for the host's BookViewScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class BookViewScreen {
    public static class BookAccess {
    }
}

// Stand-in for the host's AdvancementsScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementsScreen {
}

// Stand-in for the host's VanillaGuiLayers: only the members this mod calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}

// Stand-in for the host's IConfigScreenFactory: only the members this mod calls.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}

// Stand-in for the host's CommandSourceStack: only the members this mod calls.
package net.minecraft.commands;

public class CommandSourceStack {
}

// Stand-in for the host's EntityArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}

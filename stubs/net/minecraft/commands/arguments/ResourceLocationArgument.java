// Stand-in for the host's ResourceLocationArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}

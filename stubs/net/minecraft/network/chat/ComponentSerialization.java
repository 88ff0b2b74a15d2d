// Stand-in for the host's ComponentSerialization: only the members this mod calls.
package net.minecraft.network.chat;

public class ComponentSerialization {
}

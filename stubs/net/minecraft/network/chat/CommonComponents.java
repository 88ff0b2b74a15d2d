// Stand-in for the host's CommonComponents: only the members this mod calls.
package net.minecraft.network.chat;

public class CommonComponents {
}

// Stand-in for the host's FormattedText: only the members this mod calls.
package net.minecraft.network.chat;

public class FormattedText {
}

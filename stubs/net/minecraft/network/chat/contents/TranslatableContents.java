// Stand-in for the host's TranslatableContents: only the members this mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}

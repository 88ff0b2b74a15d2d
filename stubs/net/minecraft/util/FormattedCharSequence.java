// Stand-in for the host's FormattedCharSequence: only the members this mod calls.
package net.minecraft.util;

public class FormattedCharSequence {
}

// Stand-in for the host's EnumProxy: only the members this mod calls.
package net.neoforged.fml.common.asm.enumextension;

public class EnumProxy<T> {
}

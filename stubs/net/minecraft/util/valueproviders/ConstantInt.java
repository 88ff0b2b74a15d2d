// Stand-in for the host's ConstantInt: only the members this mod calls.
package net.minecraft.util.valueproviders;

public class ConstantInt {
}

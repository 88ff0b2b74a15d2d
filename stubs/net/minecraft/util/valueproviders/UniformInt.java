// Stand-in for the host's UniformInt: only the members this mod calls.
package net.minecraft.util.valueproviders;

public class UniformInt {
}

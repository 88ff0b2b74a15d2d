// Stand-in for the host's IMenuTypeExtension: only the members this mod calls.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}

// Stand-in for the host's ModConfigSpec: only the members this mod calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}

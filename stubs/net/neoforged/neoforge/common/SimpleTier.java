// Stand-in for the host's SimpleTier: only the members this mod calls.
package net.neoforged.neoforge.common;

public class SimpleTier {
}

// Stand-in for the host's DamageContainer: only the members this mod calls.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    public static class Reduction {
    }
}

// Stand-in for the host's Lighting: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {
    }

    public static void setupForEntityInInventory() {
    }

    public static void setupLevel() {
    }

    public static void setupNetherLevel() {
    }
}

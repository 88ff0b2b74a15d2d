// Stand-in for the host's AttackIndicatorStatus: only the members this mod calls.
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF, CROSSHAIR, HOTBAR
}

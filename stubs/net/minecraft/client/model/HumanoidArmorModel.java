// Stand-in for the host's HumanoidArmorModel: only the members this mod calls.
package net.minecraft.client.model;

public class HumanoidArmorModel {
}

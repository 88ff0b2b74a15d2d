// Stand-in for the host's HumanoidModel: only the members this mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
    public static class ArmPose {
    }
}

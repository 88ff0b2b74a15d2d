// Stand-in for the host's IArmPoseTransformer: only the members this mod calls.
package net.neoforged.neoforge.client;

public class IArmPoseTransformer {
}

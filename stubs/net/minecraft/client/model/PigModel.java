// Stand-in for the host's PigModel: only the members this mod calls.
package net.minecraft.client.model;

public class PigModel {
}

// Stand-in for the host's ChestedHorseModel: only the members this mod calls.
package net.minecraft.client.model;

public class ChestedHorseModel {
}

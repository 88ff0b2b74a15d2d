// Stand-in for the host's LlamaModel: only the members this mod calls.
package net.minecraft.client.model;

public class LlamaModel {
}

// Stand-in for the host's ModelData: only the members this mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}

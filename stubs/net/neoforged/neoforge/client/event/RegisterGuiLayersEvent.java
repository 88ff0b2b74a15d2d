// Stand-in for the host's RegisterGuiLayersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Keeps the HUD layers in drawing order: vanilla ones (by name) and the mod's, placed around them. */
public class RegisterGuiLayersEvent extends Event {
    public record Entry(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<Entry> layers = new ArrayList<>();

    /** Starts with the built-in layers (VanillaGuiLayers.ORDER; their layer is null: drawing does nothing). */
    public RegisterGuiLayersEvent() {
        for (ResourceLocation name : VanillaGuiLayers.ORDER) layers.add(new Entry(name, null));
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(0, id, layer);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other), id, layer);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other) + 1, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(layers.size(), id, layer);
    }

    public List<Entry> getLayers() {
        return layers;
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(name)) return i;
        throw new IllegalArgumentException("No GUI layer named " + name);
    }

    private void insert(int at, ResourceLocation id, LayeredDraw.Layer layer) {
        for (Entry e : layers) {
            if (e.name().equals(id)) throw new IllegalArgumentException("GUI layer " + id + " registered twice");
        }
        layers.add(at, new Entry(id, layer));
    }
}

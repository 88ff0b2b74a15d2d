// Stand-in for the host's I18n: only the members this mod calls.
package net.minecraft.client.resources.language;

public class I18n {
}

// Stand-in for the host's RegisterBrewingRecipesEvent: only the members this mod calls.
package net.neoforged.neoforge.event.brewing;

public class RegisterBrewingRecipesEvent {
}

package com.melmelix.quantum.realm.fauna;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * One species' ecology, as data.
 *
 * @param id the species this ecology describes
 * @param social how it groups: 'S' solitary, anything else keeps company
 * @param graze the pasture it grazes (a realm graze-tag key), or null
 * @param prey species it hunts, by id (may be empty)
 * @param partner the species id this one bonds with, or null
 * @param bond the kind of bond with its partner, '-' for none
 * @param home where it makes its home
 * @param cycle when it is about, as read by {@link RealmClock#awake(char, float)}
 * @param migrates whether it moves on over time
 * @param react how it reacts to others
 */
public record FaunaEcology(String id, char social, String graze, String[] prey, String partner,
        char bond, char home, char cycle, boolean migrates, char react) {

    /** The fallback for a species without an entry. */
    public static final FaunaEcology PLAIN =
            new FaunaEcology("", 'S', null, new String[]{}, null, '-', 'N', 'A', false, 'A');

    /**
     * Linear scan of the prey list; the lists here hold at most two ids. A null species returns
     * false, since equals is called on the stored id.
     */
    public boolean hunts(String species) {
        for (String p : prey) {
            if (p.equals(species)) {
                return true;
            }
        }
        return false;
    }

    /** Whether it keeps company with its own kind. */
    public boolean sociable() {
        // Only 'S' counts as solitary; every other code, including unknown ones, is treated as
        // sociable.
        return social != 'S';
    }

    /**
     * Spacing by social code: 'H' 6 blocks, 'W' 3 blocks, anything else (including 'S', 'P' and
     * 'F') 8 blocks.
     */
    public double spread() {
        return social == 'H' ? 6.0 : (social == 'W' ? 3.0 : 8.0);
    }

    /** The vegetation tag this species grazes, or null if it does not graze. */
    public TagKey<Block> grazeTag() {
        // Builds a new key each call: graze "ember" gives the block tag realm_graze/ember in the
        // mod namespace.
        return graze == null ? null : TagKey.create(Registries.BLOCK,
                MelmeLixMod.id("realm_graze/" + graze));
    }
}

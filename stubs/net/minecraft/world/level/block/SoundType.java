// Stand-in for the host's SoundType: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Each sound event is built on first use from "block." plus the lower-cased name and the kind, and
 * then kept in its field, whereas the game's SoundType holds the events passed to its public
 * constructor. Where the game reuses other sounds, such as CROP stepping with the grass sounds,
 * this stub still names its own. The stub also has no fall sound.
 */
public class SoundType {
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F, "amethyst");
    public static final SoundType AMETHYST_CLUSTER = new SoundType(1.0F, 1.0F, "amethyst_cluster");
    public static final SoundType ANCIENT_DEBRIS = new SoundType(1.0F, 1.0F, "ancient_debris");
    public static final SoundType ANVIL = new SoundType(0.3F, 1.0F, "anvil");
    public static final SoundType AZALEA = new SoundType(1.0F, 1.0F, "azalea");
    public static final SoundType BASALT = new SoundType(1.0F, 1.0F, "basalt");
    public static final SoundType BONE_BLOCK = new SoundType(1.0F, 1.0F, "bone_block");
    public static final SoundType CALCITE = new SoundType(1.0F, 1.0F, "calcite");
    public static final SoundType CANDLE = new SoundType(1.0F, 1.0F, "candle");
    public static final SoundType CHERRY_WOOD = new SoundType(1.0F, 1.0F, "cherry_wood");
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F, "copper");
    public static final SoundType COPPER_GRATE = new SoundType(1.0F, 1.0F, "copper_grate");
    public static final SoundType CORAL_BLOCK = new SoundType(1.0F, 1.0F, "coral_block");
    public static final SoundType CROP = new SoundType(1.0F, 1.0F, "crop");
    public static final SoundType DEEPSLATE = new SoundType(1.0F, 1.0F, "deepslate");
    public static final SoundType DEEPSLATE_TILES = new SoundType(1.0F, 1.0F, "deepslate_tiles");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType(1.0F, 1.0F, "deepslate_bricks");
    public static final SoundType FROGLIGHT = new SoundType(1.0F, 1.0F, "froglight");
    public static final SoundType FUNGUS = new SoundType(1.0F, 1.0F, "fungus");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "glass");
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, "grass");
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, "gravel");
    public static final SoundType HONEY_BLOCK = new SoundType(1.0F, 1.0F, "honey_block");
    public static final SoundType LODESTONE = new SoundType(1.0F, 1.0F, "lodestone");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "metal");
    public static final SoundType MOSS = new SoundType(1.0F, 1.0F, "moss");
    public static final SoundType MUD_BRICKS = new SoundType(1.0F, 1.0F, "mud_bricks");
    public static final SoundType NETHERITE_BLOCK = new SoundType(1.0F, 1.0F, "netherite_block");
    public static final SoundType NETHERRACK = new SoundType(1.0F, 1.0F, "netherrack");
    public static final SoundType NETHER_SPROUTS = new SoundType(1.0F, 1.0F, "nether_sprouts");
    public static final SoundType NETHER_WOOD = new SoundType(1.0F, 1.0F, "nether_wood");
    public static final SoundType NYLIUM = new SoundType(1.0F, 1.0F, "nylium");
    public static final SoundType POLISHED_DEEPSLATE = new SoundType(1.0F, 1.0F, "polished_deepslate");
    public static final SoundType ROOTED_DIRT = new SoundType(1.0F, 1.0F, "rooted_dirt");
    public static final SoundType SAND = new SoundType(1.0F, 1.0F, "sand");
    public static final SoundType STEM = new SoundType(1.0F, 1.0F, "stem");
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "stone");
    public static final SoundType TUFF = new SoundType(1.0F, 1.0F, "tuff");
    public static final SoundType VINE = new SoundType(1.0F, 1.0F, "vine");
    public static final SoundType WART_BLOCK = new SoundType(1.0F, 1.0F, "wart_block");
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, "wood");
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, "wool");

    private final float volume;
    private final float pitch;
    private final String name;
    private SoundEvent breakSound;
    private SoundEvent stepSound;
    private SoundEvent placeSound;
    private SoundEvent hitSound;

    private SoundType(float volume, float pitch, String name) {
        this.volume = volume;
        this.pitch = pitch;
        this.name = name;
    }

    /**
     * With the name "metal" and kind "break" this gives the id block.metal.break in the default
     * namespace.
     */
    private SoundEvent event(String kind) {
        return SoundEvent.createVariableRangeEvent(
                ResourceLocation.withDefaultNamespace("block." + name.toLowerCase(Locale.ROOT) + "." + kind));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        if (breakSound == null) {
            breakSound = event("break");
        }
        return breakSound;
    }

    public SoundEvent getStepSound() {
        if (stepSound == null) {
            stepSound = event("step");
        }
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        if (placeSound == null) {
            placeSound = event("place");
        }
        return placeSound;
    }

    public SoundEvent getHitSound() {
        if (hitSound == null) {
            hitSound = event("hit");
        }
        return hitSound;
    }
}

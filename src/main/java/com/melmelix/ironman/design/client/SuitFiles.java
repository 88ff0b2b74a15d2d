package com.melmelix.ironman.design.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melmelix.ironman.design.SuitDesignCodecs;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitTextures;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The on-disk form of a suit design: {@code .minecraft/melmelix/suits/<name>/}, holding three files — a JSON
 * manifest and the two texture layers as PNGs.
 */
public final class SuitFiles {
    static final Logger LOGGER = LoggerFactory.getLogger("MelmeLix/SuitFiles");

    /** Pretty-printed so the manifest stays readable. */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /** The manifest's file name. */
    public static final String JSON = "design.json";
    /** Outer layer texture. */
    public static final String LAYER_1 = "layer_1.png";
    /** Inner layer texture. */
    public static final String LAYER_2 = "layer_2.png";

    private SuitFiles() {}

    /**
     * The folder that suits live in, creating it on first use. Not per-world: it sits in the game directory.
     */
    public static Path folder() {
        // Resolved against the game directory, so every world and server shares one suits folder.
        Path p = Minecraft.getInstance().gameDirectory.toPath().resolve("melmelix").resolve("suits");
        try {
            // A failure is only logged. Later reads and writes then fail on their own.
            Files.createDirectories(p);
        } catch (IOException e) {
            LOGGER.warn("Infinity Bound: couldn't make {}", p, e);
        }
        return p;
    }

    /**
     * Turns a design name into a folder name. Letters, digits, spaces and a few separators survive; the rest becomes
     * {@code _}. Trailing dots are removed, the result is cut to 48 characters, and an empty result becomes "suit".
     */
    public static String safeName(String name) {
        StringBuilder b = new StringBuilder();
        for (char c : (name == null ? "" : name).toCharArray()) {
            // Path separators, colons and other characters outside the set become '_', so the name
            // cannot reach outside the suits folder. A dot run such as ".." still passes this
            // step.
            b.append(Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.' ? c : '_');
        }
        String s = b.toString().trim();
        // Trailing dots are stripped.
        while (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.length() > 48) {
            // Trimming after the cut can leave the name shorter than 48 characters. It can also
            // leave a trailing dot, because dots are not stripped again.
            s = s.substring(0, 48).trim();
        }
        return s.isEmpty() ? "suit" : s;
    }

    /**
     * Writes {@code design} out as a folder and returns it.
     *
     * @throws IOException when anything could not be written.
     */
    public static Path export(SuitDesignData design) throws IOException {
        Path root = folder();
        String base = safeName(design.name());
        // An existing folder of the same name gets a numbered sibling rather than being overwritten.
        Path dir = root.resolve(base);
        // For example, "Mark" taken leads to "Mark (2)", then "Mark (3)". Because the check and
        // the creation are separate steps, a folder created in between would be reused.
        for (int n = 2; Files.exists(dir); n++) {
            dir = root.resolve(base + " (" + n + ")");
        }
        Files.createDirectories(dir);

        JsonElement json = SuitDesignCodecs.FILE_CODEC
                .encodeStart(JsonOps.INSTANCE, SuitDesignCodecs.SuitFile.of(design))
                .getOrThrow(IOException::new);
        Files.writeString(dir.resolve(JSON), GSON.toJson(json), StandardCharsets.UTF_8);
        Files.write(dir.resolve(LAYER_1), design.textures().png(0));
        Files.write(dir.resolve(LAYER_2), design.textures().png(1));
        return dir;
    }

    /** Every complete suit folder in the suits folder, sorted. */
    public static List<Path> list() {
        List<Path> out = new ArrayList<>();
        Path root = folder();
        try (Stream<Path> s = Files.list(root)) {
            s.filter(Files::isDirectory)
                    // A folder missing one of the three files is not a suit.
                    .filter(p -> Files.isRegularFile(p.resolve(JSON))
                            && Files.isRegularFile(p.resolve(LAYER_1))
                            && Files.isRegularFile(p.resolve(LAYER_2)))
                    .sorted()
                    .forEach(out::add);
        } catch (IOException e) {
            LOGGER.warn("Infinity Bound: couldn't list {}", root, e);
        }
        return out;
    }

    /** The name a folder's design carries, without reading the whole design. */
    public static String nameOf(Path dir) {
        try {
            JsonElement json = JsonParser.parseString(Files.readString(dir.resolve(JSON), StandardCharsets.UTF_8));
            if (json.isJsonObject() && json.getAsJsonObject().has("name")) {
                // A "name" that is not a string primitive throws from getAsString and falls back
                // to the folder name.
                return json.getAsJsonObject().get("name").getAsString();
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable manifest falls back to the folder's own name.
        }
        return dir.getFileName().toString();
    }

    /**
     * Reads a folder back into a new design with a fresh id, owned by the current player.
     *
     * @throws IllegalArgumentException with a translation key for any way this can fail.
     */
    public static SuitDesignData read(Path dir) {
        if (!Files.isRegularFile(dir.resolve(JSON))
                || !Files.isRegularFile(dir.resolve(LAYER_1))
                || !Files.isRegularFile(dir.resolve(LAYER_2))) {
            throw new IllegalArgumentException("suit.melmelix.file.missing");
        }
        byte[] png1, png2;
        String text;
        try {
            // Each PNG is capped at 256 KiB and the manifest at 1 MiB before anything is read into
            // memory.
            if (Files.size(dir.resolve(LAYER_1)) > 262144L
                    || Files.size(dir.resolve(LAYER_2)) > 262144L
                    || Files.size(dir.resolve(JSON)) > 1048576L) {
                // This throw is not an IOException, so it passes through the catch below
                // unchanged.
                throw new IllegalArgumentException("suit.melmelix.file.too_big");
            }
            png1 = Files.readAllBytes(dir.resolve(LAYER_1));
            png2 = Files.readAllBytes(dir.resolve(LAYER_2));
            text = Files.readString(dir.resolve(JSON), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure after the checks above, for example a file deleted in between, is
            // reported as missing.
            throw new IllegalArgumentException("suit.melmelix.file.missing", e);
        }

        SuitTextures textures;
        try {
            // Constructor failures are relabelled with the bad-PNG key, so every failure from this
            // method carries a translation key.
            textures = new SuitTextures(png1, png2);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("suit.melmelix.file.bad_png", e);
        }

        SuitDesignCodecs.SuitFile file;
        try {
            Optional<SuitDesignCodecs.SuitFile> parsed = SuitDesignCodecs.FILE_CODEC
                    .parse(JsonOps.INSTANCE, JsonParser.parseString(text))
                    .resultOrPartial(error -> LOGGER.warn("Infinity Bound: {} in {}: {}", JSON, dir, error));
            file = parsed.orElseThrow(() -> new IllegalArgumentException("suit.melmelix.file.bad_json"));
        } catch (RuntimeException e) {
            // parseString throws on text that is not JSON at all; the codec returns an error for text that is, but is not a suit.
            throw new IllegalArgumentException("suit.melmelix.file.bad_json", e);
        }

        // Owned by the player opening it, or by nobody when there is no player.
        Minecraft mc = Minecraft.getInstance();
        UUID owner = mc.player != null ? mc.player.getUUID() : SuitDesignData.NOBODY;
        // A blank or absent name in the manifest falls back to the folder name.
        String name = file.name() != null && !file.name().isBlank() ? file.name() : dir.getFileName().toString();
        // A fresh random id means reading the same folder twice gives two distinct designs, and
        // the file cannot choose the id.
        return file.toDesign(UUID.randomUUID(), owner, textures)
                .toBuilder()
                .name(name)
                .build();
    }
}

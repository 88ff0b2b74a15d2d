// Stand-in for the host's launcher: loads the mods named by META-INF/neoforge.mods.toml as the host
// would, starts a server with one level per dimension and one op player, and runs each line of standard
// input as that player's command. With --client it also builds the client side and fires its events.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The host's part: mod loading, a server with one player, and a console for that player's commands. */
public final class Launcher {
    /** Packages of the host stand-in itself, never scanned for the mod's annotations. */
    private static final List<String> HOST = List.of("net/minecraft/", "net/neoforged/", "com/mojang/");

    public final Dist dist;
    public final List<ModContainer> mods = new ArrayList<>();
    public final List<Object> modObjects = new ArrayList<>();
    public MinecraftServer server;
    public ServerPlayer player;

    private Launcher(Dist dist) {
        this.dist = dist;
    }

    public static void main(String[] args) throws Exception {
        boolean client = Arrays.asList(args).contains("--client");
        if (!(Launcher.class.getClassLoader() instanceof MixinLoader)) {
            // As the host does, the game and the mods are loaded again through the loader that applies mixins.
            System.setProperty("fml.dist", client ? "client" : "server");
            ClassLoader loader = new MixinLoader(Launcher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Class.forName(Launcher.class.getName(), true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
            return;
        }
        Launcher launcher = start(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            launcher.run(line);
        }
        launcher.stop();
    }

    /** Loads the mods for the side, fires the mod-bus events, starts the server and logs in the player. */
    public static Launcher start(Dist dist) throws Exception {
        Launcher l = new Launcher(dist);
        FMLEnvironment.dist = dist;
        // As the host's loader does, the game folder and its config folder are made before any mod loads.
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        l.loadMods();
        l.fireModEvents();
        if (dist == Dist.CLIENT) ClientStart.start(l);
        l.startServer();
        return l;
    }

    /** Runs one line as the player's command, then ticks the server once. */
    public void run(String command) {
        System.out.println("> " + command);
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        tick(1);
    }

    /** Ticks the server (and on a client, the client) the given number of times. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> false);
            if (dist == Dist.CLIENT) ClientStart.tick();
        }
    }

    /** Logs the player out and stops the server, with the stopping and stopped events. */
    public void stop() {
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        System.out.println("Server stopped");
    }

    // ---- mod loading ----

    private void loadMods() throws Exception {
        ClassLoader loader = Launcher.class.getClassLoader();
        Map<String, String> ids = new LinkedHashMap<>();
        Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                ids.putAll(modIds(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        if (ids.isEmpty()) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames(loader)) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (Throwable e) {
                System.out.println("[launcher] skipped " + name + ": " + e);
            }
        }
        for (Map.Entry<String, String> mod : ids.entrySet()) {
            IEventBus modBus = new EventBus("mod:" + mod.getKey());
            ModContainer container = new ModContainer(mod.getKey(), mod.getValue(), modBus);
            ModList.get().add(container);
            mods.add(container);
            for (Class<?> c : classes) {
                Mod m = c.getAnnotation(Mod.class);
                if (m != null && m.value().equals(mod.getKey()) && onSide(m.dist())) {
                    modObjects.add(construct(c, modBus, container));
                    System.out.println("[launcher] constructed " + c.getName());
                }
            }
            int subscribers = 0;
            for (Class<?> c : classes) {
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                if (s == null || !onSide(s.value())) continue;
                if (!s.modid().isEmpty() && !s.modid().equals(mod.getKey())) continue;
                (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                subscribers++;
            }
            System.out.println("[launcher] " + mod.getKey() + ": " + subscribers + " event bus subscribers");
        }
    }

    private boolean onSide(Dist[] sides) {
        return Arrays.asList(sides).contains(dist);
    }

    private static Object construct(Class<?> c, IEventBus bus, ModContainer container) throws Exception {
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            Object[] args = new Object[k.getParameterCount()];
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> p = k.getParameterTypes()[i];
                if (p == IEventBus.class) args[i] = bus;
                else if (p == ModContainer.class) args[i] = container;
                else if (p == Dist.class) args[i] = FMLEnvironment.dist;
                else fits = false;
            }
            if (fits) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new IllegalStateException("No constructor of " + c.getName() + " takes the mod bus and container");
    }

    /** The modId and displayName of each [[mods]] entry. */
    static Map<String, String> modIds(String toml) {
        Map<String, String> ids = new LinkedHashMap<>();
        Pattern key = Pattern.compile("^\\s*(modId|displayName)\\s*=\\s*\"([^\"]*)\"");
        boolean inMods = false;
        String id = null;
        for (String line : toml.split("\n")) {
            String t = line.strip();
            if (t.startsWith("[")) {
                inMods = t.equals("[[mods]]");
                id = null;
                continue;
            }
            Matcher m = key.matcher(t);
            if (!inMods || !m.find()) continue;
            if (m.group(1).equals("modId")) ids.put(id = m.group(2), m.group(2));
            else if (id != null) ids.put(id, m.group(2));
        }
        return ids;
    }

    /** Every class on the class path outside the host's packages. */
    private static Set<String> classNames(ClassLoader loader) throws IOException, URISyntaxException {
        Set<String> names = new LinkedHashSet<>();
        List<String> mixins = mixinPackages(loader);
        for (String path : resources(loader, "")) {
            if (!path.endsWith(".class") || path.equals("module-info.class")) continue;
            if (HOST.stream().anyMatch(path::startsWith) || mixins.stream().anyMatch(path::startsWith)) continue;
            names.add(path.substring(0, path.length() - 6).replace('/', '.'));
        }
        return names;
    }

    /** The packages of the mods' mixin configs: mixin classes are never loaded as classes of their own. */
    private static List<String> mixinPackages(ClassLoader loader) throws IOException {
        List<String> out = new ArrayList<>();
        for (String config : MixinService.configs()) {
            try (InputStream in = loader.getResourceAsStream(config)) {
                if (in == null) continue;
                String pkg = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("package").getAsString();
                out.add(pkg.replace('.', '/') + "/");
            }
        }
        return out;
    }

    /**
     * The paths under a prefix in every class path entry that holds the mods' toml (a folder or a jar),
     * e.g. "data/" for the data packs.
     */
    static List<String> resources(ClassLoader loader, String prefix) throws IOException, URISyntaxException {
        List<String> out = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources("META-INF/neoforge.mods.toml");
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (url.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.startsWith(prefix) && !name.endsWith("/")) out.add(name);
                }
            } else {
                Path root = Path.of(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile)
                            .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                            .filter(p -> p.startsWith(prefix))
                            .forEach(out::add);
                }
            }
        }
        return out;
    }

    // ---- mod-bus events ----

    private void post(Event event) {
        for (ModContainer c : mods) c.getEventBus().post(event);
    }

    private void fireModEvents() {
        // The host's own blocks and items are in their registries before any mod's.
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        // Registries in the host's order: blocks, then items, then the rest as the mods asked for them.
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(DeferredRegister.registryKeysInUse());
        keys.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (ResourceKey<? extends Registry<?>> key : keys) {
            post(new RegisterEvent(key, registry(key)));
        }
        for (ModContainer c : mods) {
            for (ModConfig config : c.getConfigs()) c.getEventBus().post(new ModConfigEvent.Loading(config));
        }
        post(new EntityAttributeCreationEvent());
        post(new RegisterSpawnPlacementsEvent());
        post(new RegisterPayloadHandlersEvent());
        post(new FMLCommonSetupEvent());
        System.out.println("[launcher] registered " + keys.size() + " registries of the mods");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> registry(ResourceKey<? extends Registry<?>> key) {
        return BuiltInRegistries.registry((ResourceKey) key);
    }

    private static int rank(ResourceKey<? extends Registry<?>> key) {
        if (key.equals(Registries.BLOCK)) return 0;
        if (key.equals(Registries.ITEM)) return 1;
        return 2;
    }

    // ---- the server ----

    private void startServer() throws Exception {
        // As the host does, a client plays its own world on an integrated server, the client's single-player server.
        // The player it logs in is the client's own player, the integrated server's single-player owner.
        Path world = Files.createTempDirectory("melmelix-world");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server = dist == Dist.CLIENT ? new IntegratedServer(world, profile) : new MinecraftServer(world);
        if (dist == Dist.CLIENT) Minecraft.getInstance().setSingleplayerServer((IntegratedServer) server);
        DataPacks.load(server);
        Set<ResourceLocation> dims = new LinkedHashSet<>(List.of(
                ResourceLocation.withDefaultNamespace("overworld"),
                ResourceLocation.withDefaultNamespace("the_nether"),
                ResourceLocation.withDefaultNamespace("the_end")));
        Pattern dim = Pattern.compile("data/([^/]+)/dimension/(.+)\\.json");
        for (String path : resources(Launcher.class.getClassLoader(), "data/")) {
            Matcher m = dim.matcher(path);
            if (m.matches()) dims.add(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)));
        }
        for (ResourceLocation id : dims) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            server.addLevel(key, DataPacks.level(server, key));
        }
        System.out.println("[launcher] " + dims.size() + " levels");
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        net.minecraft.world.level.block.entity.BrewingStandBlockEntity.recipes = NeoForge.EVENT_BUS.post(new RegisterBrewingRecipesEvent()).getBuilder().getRecipes();
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.getPlayerList().op(profile);
        player = new ServerPlayer(server, server.overworld(), profile);
        // The player comes into the world standing at its spawn.
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        // As the host's login does, the client has its level and player before the player's login event.
        if (dist == Dist.CLIENT) ClientStart.join(player);
        server.getPlayerList().placeNewPlayer(player);
        if (dist == Dist.CLIENT) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn());
        System.out.println("[launcher] Dev joined the game; type commands, or stop");
    }
}

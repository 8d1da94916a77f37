/*
 * Tests ConfigLoader against a JUnit temporary directory and the app.yml test resource: seeding a
 * missing file, mapping YAML keys onto bean fields, loading untyped maps, dumping edited beans,
 * and choosing between custom converters. Most tests pass a path that does not exist yet, so the
 * constructor first copies the resource there. Load and dump are then called on the same loader,
 * and a later load reads what dump wrote. Failures in seeding or loading are expected to surface
 * as ActionException.
 */
package com.quameria.config;

import com.quameria.java.bean.ActionException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigLoaderTest {

    /**
     * JUnit creates a fresh directory for each test, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    /**
     * FAST has a constant-specific body, so its runtime class is an anonymous subclass of Mode;
     * the reload check after dump still expects Mode.FAST.
     */
    enum Mode { SLOW, FAST { /* constant-specific body */ } }

    /**
     * baseId is inherited, and the tests expect it to load and dump as base_id like a field
     * declared on AppConfig.
     */
    static class Base {
        long baseId;
    }

    static class Server {
        String host;
        int port;
    }

    /**
     * KIND is static, and the dump test expects its value never to appear in the written file.
     */
    static class AppConfig extends Base {
        static final String KIND = "app";
        String name;
        String note;
        int maxSize;
        Mode mode;
        Server server;
        List<Server> servers;
        Set<String> tags;
        Map<Integer, String> codes;
        int[] ports;
    }

    /**
     * timeout has no annotation and takes the type converter added to the loader, while delay and
     * mode carry field converters that take precedence over it.
     */
    static class Timings {
        Duration timeout;
        @Converter(SecondsConverter.class)
        Duration delay;
        @Converter(OrdinalConverter.class)
        Mode mode;
    }

    /**
     * Maps a Duration to whole seconds and back, e.g. YAML 2 becomes PT2S and PT3S is written as
     * 3; the seconds are cast to int.
     */
    static class SecondsConverter extends BaseConverter<Duration, Integer> {
        @Override
        protected Integer serialize(Field field, Duration value) {
            return (int) value.getSeconds();
        }

        @Override
        protected Duration deserialize(Field field, Integer yamlValue) {
            return Duration.ofSeconds(yamlValue);
        }
    }

    /**
     * Stores a Mode as its ordinal, so 1 reads as FAST; an integer outside 0..1 makes
     * Mode.values() indexing throw ArrayIndexOutOfBoundsException.
     */
    static class OrdinalConverter extends BaseConverter<Mode, Integer> {
        @Override
        protected Integer serialize(Field field, Mode value) {
            return value.ordinal();
        }

        @Override
        protected Mode deserialize(Field field, Integer yamlValue) {
            return Mode.values()[yamlValue];
        }
    }

    /**
     * Only deserialize is overridden; the test expects one minute to be written as PT1M, the ISO
     * form that Duration.parse reads back.
     */
    static class IsoDurationConverter extends StringConverter<Duration> {
        @Override
        protected Duration deserialize(Field field, String yamlValue) {
            return Duration.parse(yamlValue);
        }
    }

    /**
     * The only constructor takes an int, and loading into this type is expected to end in
     * ActionException.
     */
    static class NoDefaultConstructor {
        NoDefaultConstructor(int ignored) {
        }
    }

    /**
     * Returns a path inside the temporary directory whose file may not exist yet, which makes the
     * loader seed it from the resource.
     */
    private String disk(String name) {
        return dir.resolve(name).toString();
    }

    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void seedsMissingFileFromResourceAndKeepsExistingOne() throws IOException {
        // Neither folder exists, so the constructor must create them before copying the resource.
        Path seeded = dir.resolve("new/folder/app.yml");
        new ConfigLoader<>("app.yml", seeded.toString(), AppConfig.class);
        assertEquals(Files.readString(Path.of("src/test/resources/app.yml")), Files.readString(seeded));

        // An existing file is expected to stay unchanged rather than be replaced by the resource.
        Path existing = write("existing.yml", "name: mine\n");
        new ConfigLoader<>("app.yml", existing.toString(), AppConfig.class);
        assertEquals("name: mine\n", Files.readString(existing));

        // A missing classpath resource is expected to fail in the constructor, before any load.
        assertThrows(ActionException.class, () -> new ConfigLoader<>("missing.yml", disk("m.yml"), AppConfig.class));
    }

    @Test
    void loadsBeanFromJavaAndSnakeCaseKeys() {
        // The test expects keys to match fields either by Java name or in snake_case, e.g.
        // max_size to maxSize.
        AppConfig config = new ConfigLoader<>("app.yml", disk("app.yml"), AppConfig.class).load();
        assertEquals("demo", config.name);
        assertEquals(42, config.maxSize);
        assertEquals(Mode.FAST, config.mode);
        assertEquals(7, config.baseId);
        assertEquals("localhost", config.server.host);
        assertEquals(8080, config.server.port);
        assertEquals(2, config.servers.size());
        assertEquals("b", config.servers.get(1).host);
        // The test expects the resource tag list x, y, x to collapse into the set {x, y}.
        assertEquals(Set.of("x", "y"), config.tags);
        // Map keys are expected to be converted into Integer keys to match the declared field
        // type.
        assertEquals(Map.of(1, "one", 2, "two"), config.codes);
        assertArrayEquals(new int[] { 1, 2, 3 }, config.ports);
    }

    @Test
    @SuppressWarnings("unchecked")
    void loadsAndDumpsPlainMapsWithoutTypeAndNullFromEmptyFile() throws IOException {
        // Passing null as the type makes load return the plain YAML structure of maps, lists and
        // scalars.
        ConfigLoader<Object> loader = new ConfigLoader<>("app.yml", disk("app.yml"), null);
        Map<String, Object> raw = (Map<String, Object>) loader.load();
        assertEquals("demo", raw.get("name"));
        // Without a Set field to target, the duplicate x stays in the list.
        assertEquals(List.of("x", "y", "x"), raw.get("tags"));
        raw.put("name", "renamed");
        loader.dump();
        assertEquals("renamed", ((Map<?, ?>) loader.load()).get("name"));

        write("empty.yml", "");
        // An empty file is expected to load as null rather than an empty object.
        assertNull(new ConfigLoader<>("app.yml", disk("empty.yml"), Object.class).load());
    }

    @Test
    void dumpsChangedBeanInSnakeCase() throws IOException {
        ConfigLoader<AppConfig> loader = new ConfigLoader<>("app.yml", disk("app.yml"), AppConfig.class);
        AppConfig config = loader.load();
        config.maxSize = 64;
        // The test expects a null field to be left out of the dump entirely.
        config.server = null;
        config.servers.get(0).port = 9;
        loader.dump();

        String text = Files.readString(dir.resolve("app.yml"));
        assertTrue(text.contains("max_size: 64\n"), text);
        assertTrue(text.contains("base_id: 7\n"), text);
        assertTrue(text.contains("note: ''\n"), text);
        // Nested beans in a list are expected to dump in block style with four-space indentation.
        assertTrue(text.contains("servers:\n    -   host: a\n        port: 9\n"), text);
        assertFalse(text.contains("\nserver:"), text);
        assertFalse(text.contains(AppConfig.KIND), text);

        AppConfig reloaded = loader.load();
        assertEquals(64, reloaded.maxSize);
        assertEquals(9, reloaded.servers.get(0).port);
        assertEquals(Mode.FAST, reloaded.mode);
    }

    @Test
    void fieldConverterWinsOverTypeConverter() throws IOException {
        // Each value exercises one converter path: PT5S via the type converter, 2 via
        // SecondsConverter and 1 via OrdinalConverter.
        write("timings.yml", "timeout: PT5S\ndelay: 2\nmode: 1\n");
        ConfigLoader<Timings> loader = new ConfigLoader<>("app.yml", disk("timings.yml"), Timings.class);
        loader.addConverter(Duration.class, new IsoDurationConverter());
        Timings timings = loader.load();
        assertEquals(Duration.ofSeconds(5), timings.timeout);
        // Although Duration has a type converter, the field annotation wins, so 2 reads as two
        // seconds rather than being parsed as ISO text.
        assertEquals(Duration.ofSeconds(2), timings.delay);
        assertEquals(Mode.FAST, timings.mode);

        timings.timeout = Duration.ofMinutes(1);
        timings.delay = Duration.ofSeconds(3);
        loader.dump();
        // The expected text shows each field written back through the same converter that read it.
        assertEquals("timeout: PT1M\ndelay: 3\nmode: 1\n", Files.readString(dir.resolve("timings.yml")));
    }

    @Test
    void loadErrorsEndInActionException() throws IOException {
        // The flow sequence is never closed, so the YAML cannot be parsed and load is expected to
        // throw ActionException.
        write("bad.yml", "name: [unclosed\n");
        ConfigLoader<AppConfig> malformed = new ConfigLoader<>("app.yml", disk("bad.yml"), AppConfig.class);
        assertThrows(ActionException.class, malformed::load);

        ConfigLoader<NoDefaultConstructor> noDefault =
                new ConfigLoader<>("app.yml", disk("app.yml"), NoDefaultConstructor.class);
        assertThrows(ActionException.class, noDefault::load);
    }
}

/*
 * Drives a plugin server through ServerHarness to check Vault charging: renders and gives are paid
 * for, refused without leaving anything behind when the player cannot pay, free with the bypass
 * permission, and still allowed with a warning when there is no provider. The update tests check
 * that a newer version is logged and told to joining players with the notify permission, and that
 * versions compare by number.
 */
package com.example.imagetopainting;

import static com.example.imagetopainting.ServerHarness.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vault charges and the update check, through the stand-in server. */
class EconomyAndUpdateTest {
    @TempDir
    Path dir;
    ServerHarness server;
    HttpServer http;

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    /**
     * Every test gets a 400x300 logo.png; the boolean goes to start(), and the no-provider test
     * below passes false.
     */
    private ServerHarness started(boolean vault, String... config) throws Exception {
        server = new ServerHarness(dir).config(config);
        server.image("logo.png", 400, 300);
        return server.start(vault);
    }

    @Test
    void rendersAndGivesAreChargedPerTileWhenThePlayerCanPay() throws Exception {
        started(true, "enabled: false", "enabled: true");
        // Starting from 100, a 2x2 render costs 40.00, ten per tile as the expected messages show;
        // giving the same four tiles costs 40.00 again, which leaves 20.
        assertHas(server.run("balance 100", "/itp render logo logo.png 2 2 fill"), "Charged 40.00 money.", "Created render logo");
        assertHas(server.run("/itp give logo", "inventory"), "Charged 40.00 money.", "Balance: 20.0");
        // With 20 left, a 3x3 render (90.00) and another give (40.00) are both refused, the
        // balance stays 20, and only the first render is listed.
        String refused = server.run("/itp render poster logo.png 3 3 fill", "/itp give logo", "inventory", "itp list");
        assertHas(refused, "Not enough money for this operation (90.00).", "Not enough money for this operation (40.00).",
                "Balance: 20.0", "Stored renders (1):");
        // Neither refused operation may leave items in the inventory or a second stored render on
        // disk.
        assertFalse(refused.contains("slot 4:"));
        assertFalse(new File(server.data, "cache/renders/2").exists());
        // The bypass permission makes the same give free: the tiles are handed out, no Charged
        // line appears and the balance is unchanged.
        String free = server.run("perm +imagetopainting.economy.bypass", "/itp give logo", "inventory");
        assertHas(free, "Gave 4 map tiles", "slot 7:", "Balance: 20.0");
        assertFalse(free.contains("Charged"));
    }

    @Test
    void withoutAProviderTheWarningIsSentAndNothingCharged() throws Exception {
        started(false, "enabled: false", "enabled: true");
        assertHas(server.run("/itp render logo logo.png 1 1 fill"),
                "Economy is enabled but Vault has no economy provider; no charge was made.", "Created render logo");
    }

    private void answer(String version) throws Exception {
        http = ServerHarness.http(new Object[] {"/latest", 200, "application/json",
                ("{\"id\":1,\"name\":\"" + version + "\"}").getBytes()});
    }

    @Test
    void aNewerVersionIsLoggedAndToldToNotifiedPlayersWhoJoin() throws Exception {
        answer("1.1.0");
        started(true, "http://127.0.0.1:9/latest", ServerHarness.url(http, "/latest"));
        assertHas(server.all(), "ImageToPainting 1.0.0 is out of date. Latest: 1.1.0");
        assertHas(server.run("join"), "A new version is available: 1.1.0");
        // Without the notify permission a join gets no notice; after that, turning the check off
        // and reloading keeps joins quiet even once the permission is back.
        assertFalse(server.run("perm -imagetopainting.update.notify", "join").contains("new version"));
        server.config("http://127.0.0.1:9/latest", ServerHarness.url(http, "/latest"), "enabled: true\n  url", "enabled: false\n  url");
        assertFalse(server.run("perm +imagetopainting.update.notify", "itp reload", "join").contains("new version"));
    }

    @Test
    void anEqualVersionIsUpToDateAndVersionsCompareByNumber() throws Exception {
        answer("1.0");
        started(true, "http://127.0.0.1:9/latest", ServerHarness.url(http, "/latest"));
        assertHas(server.all(), "ImageToPainting is up to date (1.0.0).");
        assertFalse(server.run("join").contains("new version"));
        http.stop(0);
        // A latest version of "1.10" must rank above "1.9" by number, equal "1.10.0" despite the
        // extra zero, and rank below "1.11".
        answer("1.10");
        server.config("http://127.0.0.1:9/latest", ServerHarness.url(http, "/latest"));
        UpdateChecker checker = new UpdateChecker((JavaPlugin) new JavaPluginLoader(Bukkit.getServer())
                .loadPlugin(new File("target/classes")));
        checker.runAsyncAndCacheLatest();
        server.run("inventory");
        assertTrue(checker.isOutdated("1.9"));
        assertFalse(checker.isOutdated("1.10.0"));
        assertFalse(checker.isOutdated("1.11"));
    }
}

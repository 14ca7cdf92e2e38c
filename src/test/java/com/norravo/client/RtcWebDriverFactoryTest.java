package com.norravo.client;

import java.io.File;
import java.net.MalformedURLException;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

import static com.norravo.client.TestSupport.assertEachHeals;
import static com.norravo.client.TestSupport.headless;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RtcWebDriverFactoryTest {

    @BeforeAll
    static void backend() throws Exception {
        TestSupport.startBackend();
    }

    @Test
    void chromeFactoryReturnsHealingDriver() throws Exception {
        assertEachHeals(() -> RtcWebDriverFactory.createChromeDriver(headless()));
    }

    @Test
    void gridDriversHealOnARemoteEnd() throws Exception {
        // chromedriver itself is a W3C remote end, as a grid node is.
        ChromeDriverService service = ChromeDriverService.createDefaultService();
        service.start();
        try {
            String url = service.getUrl().toString();
            DesiredCapabilities capabilities = new DesiredCapabilities();
            capabilities.merge(headless());
            assertEachHeals(() -> RtcWebDriverFactory.createGridDriver(url, capabilities),
                () -> RtcWebDriverFactory.createChromeGridDriver(url, headless()));
        } finally {
            service.stop();
        }
        assertThrows(MalformedURLException.class, () -> RtcWebDriverFactory.createGridDriver("localhost:4444", "chrome"));
    }

    @Test
    void firefoxAndEdgeGridDriversHealOnTheStandIn() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process remoteEnd = new ProcessBuilder("stubs/browser-driver-stub", "--port", String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(new File("target/browser-driver-stub.log")).start();
        try {
            TestSupport.waitForPort(port);
            String url = "http://127.0.0.1:" + port;
            // The stand-in asks chromedriver for Chromium whatever the browser name.
            assertEachHeals(() -> RtcWebDriverFactory.createFirefoxGridDriver(url, new FirefoxOptions()),
                () -> RtcWebDriverFactory.createEdgeGridDriver(url, new EdgeOptions()),
                () -> RtcWebDriverFactory.createGridDriver(url, "safari"));
        } finally {
            remoteEnd.destroy();
        }
    }
}

package com.norravo.client;

import java.io.File;
import java.net.MalformedURLException;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

import static com.norravo.client.TestSupport.assertHeals;
import static com.norravo.client.TestSupport.headless;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RtcWebDriverFactoryTest {

    @BeforeAll
    static void backend() throws Exception {
        TestSupport.startBackend();
    }

    @Test
    void chromeFactoryReturnsHealingDriver() {
        WebDriver driver = RtcWebDriverFactory.createChromeDriver(headless());
        try {
            assertHeals(driver);
        } finally {
            driver.quit();
        }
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
            for (WebDriver driver : new WebDriver[] {RtcWebDriverFactory.createGridDriver(url, capabilities),
                    RtcWebDriverFactory.createChromeGridDriver(url, headless())}) {
                try {
                    assertHeals(driver);
                } finally {
                    driver.quit();
                }
            }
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
            for (WebDriver driver : new WebDriver[] {RtcWebDriverFactory.createFirefoxGridDriver(url, new FirefoxOptions()),
                    RtcWebDriverFactory.createEdgeGridDriver(url, new EdgeOptions())}) {
                try {
                    assertHeals(driver);
                } finally {
                    driver.quit();
                }
            }
        } finally {
            remoteEnd.destroy();
        }
    }
}

package com.norravo.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.util.Properties;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Shared test setup: the healing-backend stand-in from stubs/, started once per test run on the
 * port and key of rtc-test.properties, and a page whose button id has moved on from "login-btn".
 */
final class TestSupport {

    static final String PAGE = "data:text/html,<button id='login-button'>Log in</button>"
        + "<p class='note'>one</p><p class='note'>two</p>";

    private static Process backend;

    static synchronized void startBackend() throws Exception {
        if (backend == null) {
            Properties config = new Properties();
            try (InputStream input = TestSupport.class.getClassLoader().getResourceAsStream("rtc-test.properties")) {
                config.load(input);
            }
            int port = URI.create(config.getProperty("rtc.api.url")).getPort();
            backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/HealingBackendStub.java", String.valueOf(port), config.getProperty("rtc.api.key"))
                .redirectErrorStream(true).redirectOutput(new File("target/healing-backend.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
            waitForPort(port);
            RtcIntegration.initialize("rtc-test.properties");
        }
    }

    static void waitForPort(int port) throws InterruptedException {
        for (int tries = 0; tries < 150; tries++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    static ChromeOptions headless() {
        return new ChromeOptions().addArguments("--headless=new", "--no-sandbox");
    }

    /** Opens PAGE and finds the button through its stale id. */
    static void assertHeals(WebDriver driver) {
        assertInstanceOf(RtcWebDriver.class, driver);
        driver.get(PAGE);
        assertEquals("Log in", driver.findElement(By.id("login-btn")).getText());
    }

    /** Starts each driver in turn, checks that it heals, and quits it. */
    static void assertEachHeals(Start... starts) throws Exception {
        for (Start start : starts) {
            WebDriver driver = start.start();
            try {
                assertHeals(driver);
            } finally {
                driver.quit();
            }
        }
    }

    interface Start {
        WebDriver start() throws Exception;
    }

    /** RtcConfig's loaded settings, for tests that change one and put it back. */
    static Properties settings() throws Exception {
        RtcConfig.getProperty("rtc.api.url");
        return (Properties) field(RtcConfig.class, "rtcProperties").get(null);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

package com.norravo.client;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;

import static com.norravo.client.TestSupport.assertEachHeals;
import static com.norravo.client.TestSupport.assertHeals;
import static com.norravo.client.TestSupport.headless;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RtcConfigTest {

    @BeforeAll
    static void backend() throws Exception {
        TestSupport.startBackend();
        // Firefox, Edge and Safari run on the stand-in driver, which drives headless Chromium.
        for (String browser : new String[] {"gecko", "edge", "safari"}) {
            System.setProperty("webdriver." + browser + ".driver", "stubs/browser-driver-stub");
        }
    }

    @Test
    void chromeFactoriesReturnHealingDrivers() throws Exception {
        // HEADLESS is unset here, so the parameterless factory starts a headless browser.
        assertEachHeals(RtcConfig::createChromeDriver, () -> RtcConfig.createChromeDriver(headless()));
    }

    @Test
    void firefoxEdgeAndSafariFactoriesReturnHealingDrivers() throws Exception {
        assertEachHeals(RtcConfig::createFirefoxDriver, RtcConfig::createEdgeDriver, RtcConfig::createSafariDriver);
    }

    @Test
    void wrappedDriversEachSearchTheirOwnBrowser() {
        WebDriver first = RtcConfig.wrapDriver(new ChromeDriver(headless()));
        WebDriver second = RtcWebDriverFactory.wrapWebDriver(new ChromeDriver(headless()));
        try {
            assertHeals(first);
            second.get("data:text/html,<title>second</title><a id='logout-link'>Log out</a>");
            assertEquals("second", second.getTitle());
            assertEquals("Log out", second.findElement(By.id("logout-lnk")).getText());
            assertEquals("Log in", first.findElement(By.id("login-btn")).getText());
        } finally {
            first.quit();
            second.quit();
        }
    }

    @Test
    void settingsFallBackToBuiltInDefaultsWithoutAFile() {
        assertEquals("http://localhost:8080/api/rtc", RtcConfig.getProperty("rtc.api.url"));
        assertNull(RtcConfig.getProperty("rtc.browser.type"));
        assertEquals("chrome", RtcConfig.getProperty("rtc.browser.type", "chrome"));
        assertTrue(RtcConfig.isHealingEnabled());
    }

    @Test
    void createWebDriverFollowsTheSettings() throws Exception {
        Properties settings = TestSupport.settings();
        try {
            settings.setProperty("rtc.browser.type", "Chrome");
            assertEachHeals(RtcConfig::createWebDriver);

            settings.setProperty("rtc.browser.type", "opera");
            assertThrows(IllegalArgumentException.class, RtcConfig::createWebDriver);

            settings.setProperty("rtc.browser.type", "chrome");
            settings.setProperty("rtc.browser.grid.enabled", "true");
            settings.setProperty("rtc.browser.grid.url", "http://127.0.0.1:1/wd/hub");
            assertThrows(RuntimeException.class, RtcConfig::createWebDriver);
        } finally {
            settings.remove("rtc.browser.type");
            settings.remove("rtc.browser.grid.enabled");
            settings.remove("rtc.browser.grid.url");
        }
    }

    @Test
    void healingCanBeTurnedOff() throws Exception {
        Properties settings = TestSupport.settings();
        WebDriver driver = RtcConfig.createChromeDriver(headless());
        try {
            settings.setProperty("rtc.healing.enabled", "no");
            assertFalse(RtcConfig.isHealingEnabled());
            driver.get(TestSupport.PAGE);
            assertThrows(NoSuchElementException.class, () -> driver.findElement(By.id("login-btn")));
        } finally {
            settings.setProperty("rtc.healing.enabled", "true");
            driver.quit();
        }
    }
}

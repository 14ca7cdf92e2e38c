package com.norravo.client;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;

import static com.norravo.client.TestSupport.headless;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RtcIntegrationTest {

    private static WebDriver driver;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startBackend();
        driver = RtcConfig.createChromeDriver(headless());
        driver.get(TestSupport.PAGE);
    }

    @AfterAll
    static void stop() {
        driver.quit();
    }

    @Test
    void unhealableLocatorsEndInTheOriginalException() throws Exception {
        NoSuchElementException nothingAlike = assertThrows(NoSuchElementException.class,
            () -> driver.findElement(By.id("zzqqxxww")));
        assertTrue(nothingAlike.getMessage().contains("zzqqxxww"));

        Field key = TestSupport.field(RtcIntegration.class, "rtcApiKey");
        Object rightKey = key.get(null);
        key.set(null, "wrong-key");
        try {
            assertThrows(NoSuchElementException.class, () -> driver.findElement(By.id("login-btn")));
        } finally {
            key.set(null, rightKey);
        }
    }

    @Test
    void findElementsOnAWrappedDriver() {
        assertEquals(2, driver.findElements(By.className("note")).size());
        assertTrue(driver.findElements(By.className("missing")).isEmpty());
    }

    @Test
    void directCallsHealForACallersOwnDriver() {
        // rtc-test.properties, read by TestSupport through initialize(configFile), points at the stand-in.
        WebDriver plain = new ChromeDriver(headless());
        try {
            plain.get(TestSupport.PAGE);
            RtcIntegration.setDriver(plain);
            assertEquals("Log in", RtcIntegration.findElement(By.id("login-btn")).getText());
            assertEquals(2, RtcIntegration.findElements(By.cssSelector(".note")).size());
        } finally {
            plain.quit();
        }
    }

    @Test
    void parseHealedLocatorReadsEachForm() {
        assertEquals(By.id("a"), RtcIntegration.parseHealedLocator("id:a", "css", "x"));
        assertEquals(By.className("b"), RtcIntegration.parseHealedLocator("class:b", "id", "x"));
        assertEquals(By.cssSelector("a > b"), RtcIntegration.parseHealedLocator("css:a > b", "id", "x"));
        assertEquals(By.xpath("//a"), RtcIntegration.parseHealedLocator("xpath://a", "id", "x"));
        assertEquals(By.name("n"), RtcIntegration.parseHealedLocator("name:n", "id", "x"));
        assertEquals(By.linkText("Go on"), RtcIntegration.parseHealedLocator("linktext:Go on", "id", "x"));
        assertEquals(By.partialLinkText("Go"), RtcIntegration.parseHealedLocator("partiallinktext:Go", "id", "x"));
        assertEquals(By.tagName("p"), RtcIntegration.parseHealedLocator("tagname:p", "id", "x"));
        // Bare XPath and CSS, quoted and with line breaks as a model may answer
        assertEquals(By.xpath("(//a)[2]"), RtcIntegration.parseHealedLocator(" \"(//a)[2]\"\n", "id", "x"));
        assertEquals(By.cssSelector("#main"), RtcIntegration.parseHealedLocator("'#main'", "id", "x"));
        assertEquals(By.cssSelector(".card"), RtcIntegration.parseHealedLocator("`.card`", "id", "x"));
        assertEquals(By.cssSelector("input[type=text]"), RtcIntegration.parseHealedLocator("input[type=text]", "id", "x"));
        assertEquals(By.cssSelector(".error-banner"), RtcIntegration.parseHealedLocator(".error-banner", "id", "x"));
        // Otherwise the failed locator's strategy
        assertEquals(By.id("login"), RtcIntegration.parseHealedLocator("login", "ID", "x"));
        assertEquals(By.linkText("Sign in"), RtcIntegration.parseHealedLocator("Sign in", "linktext", "x"));
        assertEquals(By.cssSelector("div"), RtcIntegration.parseHealedLocator("div", "unknown", "x"));
        // Answers that read as errors
        assertNull(RtcIntegration.parseHealedLocator("Element not found on the page", "id", "x"));
        assertNull(RtcIntegration.parseHealedLocator("Error: no such element", "id", "x"));
        assertNull(RtcIntegration.parseHealedLocator("id:" + "a".repeat(100), "id", "x"));
    }
}

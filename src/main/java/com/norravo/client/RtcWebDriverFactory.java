package com.norravo.client;

import java.net.MalformedURLException;
import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariOptions;

/**
 * RtcWebDriverFactory - Factory class for creating RTC-enabled WebDriver instances
 * 
 * This factory provides convenient methods to create WebDriver instances with RTC locator healing
 * for different browser types. It follows the factory pattern to simplify driver creation.
 * 
 * Usage:
 *   WebDriver driver = RtcWebDriverFactory.createChromeDriver(options);
 *   WebDriver driver = RtcWebDriverFactory.createFirefoxDriver();
 */
public class RtcWebDriverFactory {

    // Factory methods for different browsers

    public static WebDriver createChromeDriver(ChromeOptions options) {
        ChromeDriver chromeDriver = new ChromeDriver(options);
        return new RtcWebDriver(chromeDriver);
    }

    public static WebDriver createChromeDriver() {
        // Default options: no headless flag and no window size, unlike
        // RtcConfig.createChromeDriver(), which reads HEADLESS.
        ChromeDriver chromeDriver = new ChromeDriver();
        return new RtcWebDriver(chromeDriver);
    }

    public static WebDriver createFirefoxDriver(FirefoxOptions options) {
        FirefoxDriver firefoxDriver = new FirefoxDriver(options);
        return new RtcWebDriver(firefoxDriver);
    }

    public static WebDriver createFirefoxDriver() {
        // Default options with no headless flag, unlike RtcConfig.createFirefoxDriver().
        FirefoxDriver firefoxDriver = new FirefoxDriver();
        return new RtcWebDriver(firefoxDriver);
    }

    public static WebDriver createEdgeDriver(EdgeOptions options) {
        EdgeDriver edgeDriver = new EdgeDriver(options);
        return new RtcWebDriver(edgeDriver);
    }

    public static WebDriver createEdgeDriver() {
        // Default options with no headless flag, unlike RtcConfig.createEdgeDriver().
        EdgeDriver edgeDriver = new EdgeDriver();
        return new RtcWebDriver(edgeDriver);
    }

    public static WebDriver createSafariDriver(SafariOptions options) {
        SafariDriver safariDriver = new SafariDriver(options);
        return new RtcWebDriver(safariDriver);
    }

    public static WebDriver createSafariDriver() {
        SafariDriver safariDriver = new SafariDriver();
        return new RtcWebDriver(safariDriver);
    }

    /**
     * Wrap an existing WebDriver with RTC healing capabilities
     * Useful when you have an existing WebDriver instance and want to add healing
     * 
     * @param driver Existing WebDriver instance
     * @return WebDriver with RTC healing capabilities
     */
    public static WebDriver wrapWebDriver(WebDriver driver) {
        // Same as RtcConfig.wrapDriver. The browser session is the one owned by the given driver.
        return new RtcWebDriver(driver);
    }

    /**
     * Create RemoteWebDriver for Selenium Grid with RTC healing
     * 
     * @param gridUrl Selenium Grid hub URL (e.g., "http://localhost:4444/wd/hub")
     * @param capabilities DesiredCapabilities for the remote browser
     * @return WebDriver with RTC healing capabilities
     * @throws MalformedURLException if grid URL is invalid
     */
    public static WebDriver createGridDriver(String gridUrl, DesiredCapabilities capabilities) throws MalformedURLException {
        // new URL throws the checked MalformedURLException for a bad address, whereas RtcConfig's
        // grid path wraps every failure in a RuntimeException. Session errors from the hub still
        // propagate unchecked.
        RemoteWebDriver remoteDriver = new RemoteWebDriver(new URL(gridUrl), capabilities);
        return new RtcWebDriver(remoteDriver);
    }

    /**
     * Create RemoteWebDriver for Chrome on Grid with RTC healing
     * 
     * @param gridUrl Selenium Grid hub URL
     * @param options ChromeOptions for the remote browser
     * @return WebDriver with RTC healing capabilities
     * @throws MalformedURLException if grid URL is invalid
     */
    public static WebDriver createChromeGridDriver(String gridUrl, ChromeOptions options) throws MalformedURLException {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        // merge copies the options' capabilities, including their browser name, so no separate
        // setBrowserName call is needed.
        capabilities.merge(options);
        return createGridDriver(gridUrl, capabilities);
    }

    /**
     * Create RemoteWebDriver for Firefox on Grid with RTC healing
     * 
     * @param gridUrl Selenium Grid hub URL
     * @param options FirefoxOptions for the remote browser
     * @return WebDriver with RTC healing capabilities
     * @throws MalformedURLException if grid URL is invalid
     */
    public static WebDriver createFirefoxGridDriver(String gridUrl, FirefoxOptions options) throws MalformedURLException {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities.merge(options);
        return createGridDriver(gridUrl, capabilities);
    }

    /**
     * Create RemoteWebDriver for Edge on Grid with RTC healing
     * 
     * @param gridUrl Selenium Grid hub URL
     * @param options EdgeOptions for the remote browser
     * @return WebDriver with RTC healing capabilities
     * @throws MalformedURLException if grid URL is invalid
     */
    public static WebDriver createEdgeGridDriver(String gridUrl, EdgeOptions options) throws MalformedURLException {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities.merge(options);
        return createGridDriver(gridUrl, capabilities);
    }

    /**
     * Create RemoteWebDriver with browser name string on Grid
     * 
     * @param gridUrl Selenium Grid hub URL
     * @param browserName Browser name (e.g., "chrome", "firefox", "edge")
     * @return WebDriver with RTC healing capabilities
     * @throws MalformedURLException if grid URL is invalid
     */
    public static WebDriver createGridDriver(String gridUrl, String browserName) throws MalformedURLException {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        // Only the browser name is sent, so no browser arguments such as a headless flag reach the
        // grid.
        capabilities.setBrowserName(browserName);
        return createGridDriver(gridUrl, capabilities);
    }
}

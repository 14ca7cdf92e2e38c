package com.norravo.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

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
 * RTC Configuration and Integration Utility
 * 
 * Creates WebDriver instances wrapped with RTC locator healing, reading
 * configuration from rtc-config.properties.
 * 
 * Features:
 * - RTC locator healing for local and grid drivers
 * - Configurable through rtc-config.properties
 * - Works with Chrome, Firefox, Edge and Safari
 * 
 * Configuration (rtc-config.properties):
 * rtc.api.url=http://localhost:8080/api/rtc
 * rtc.api.key=your-api-key-here
 * rtc.healing.enabled=true
 * rtc.healing.timeout=30
 * rtc.healing.retry.count=1
 */
public class RtcConfig {
    
    /**
     * Filled lazily by loadRtcConfig and non-null afterwards, so the file is read at most once per
     * class loader.
     */
    private static Properties rtcProperties;
    private static boolean initialized = false;
    
    /**
     * Creates a Chrome WebDriver with RTC locator healing support.
     * Headless mode is controlled by the HEADLESS environment variable (default true).
     * 
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createChromeDriver() {
        ChromeOptions options = new ChromeOptions();
        
        // Set headless mode if specified
        String headless = System.getenv().getOrDefault("HEADLESS", "true");
        // An unset HEADLESS means headless. Any value other than "true" in any case, such as "1"
        // or "yes", starts a visible browser.
        if (headless.equalsIgnoreCase("true")) {
            // Chrome takes "--headless=new", while Firefox and Edge below take plain "--headless".
            options.addArguments("--headless=new");
        }
        
        // Additional browser options
        options.addArguments("--window-size=1366,768");
        options.addArguments("--disable-gpu");
        options.addArguments("--no-sandbox");
        
        WebDriver driver = new ChromeDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Creates a Chrome WebDriver with custom options and RTC locator healing support
     * 
     * @param options ChromeOptions for customizing the browser
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createChromeDriver(ChromeOptions options) {
        // The given options are used as they are: no HEADLESS check, and no window-size or sandbox
        // flags are added.
        WebDriver driver = new ChromeDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Creates a Firefox WebDriver with RTC locator healing support
     * 
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createFirefoxDriver() {
        FirefoxOptions options = new FirefoxOptions();
        
        // Set headless mode if specified
        String headless = System.getenv().getOrDefault("HEADLESS", "true");
        if (headless.equalsIgnoreCase("true")) {
            options.addArguments("--headless");
        }
        
        WebDriver driver = new FirefoxDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Creates a Firefox WebDriver with custom options and RTC locator healing support
     * 
     * @param options FirefoxOptions for customizing the browser
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createFirefoxDriver(FirefoxOptions options) {
        WebDriver driver = new FirefoxDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Creates an Edge WebDriver with RTC locator healing support
     * 
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createEdgeDriver() {
        EdgeOptions options = new EdgeOptions();
        
        // Set headless mode if specified
        String headless = System.getenv().getOrDefault("HEADLESS", "true");
        if (headless.equalsIgnoreCase("true")) {
            options.addArguments("--headless");
        }
        
        WebDriver driver = new EdgeDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Creates an Edge WebDriver with custom options and RTC locator healing support
     * 
     * @param options EdgeOptions for customizing the browser
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createEdgeDriver(EdgeOptions options) {
        WebDriver driver = new EdgeDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Creates a Safari WebDriver with RTC locator healing support
     * 
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createSafariDriver() {
        SafariOptions options = new SafariOptions();
        WebDriver driver = new SafariDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Creates a Safari WebDriver with custom options and RTC locator healing support
     * 
     * @param options SafariOptions for customizing the browser
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createSafariDriver(SafariOptions options) {
        WebDriver driver = new SafariDriver(options);
        return new RtcWebDriver(driver);
    }
    
    /**
     * Wraps an existing WebDriver instance with RTC locator healing support
     * 
     * @param driver The existing WebDriver instance to wrap
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver wrapDriver(WebDriver driver) {
        return new RtcWebDriver(driver);
    }
    
    /**
     * Loads RTC locator healing configuration from rtc-config.properties
     * 
     * @return Properties object containing RTC locator configuration
     */
    private static Properties loadRtcConfig() {
        // Only the null check guards loading, so once an object exists the file is never read
        // again, even after a failed first attempt.
        if (rtcProperties == null) {
            rtcProperties = new Properties();
            
            // Looked up at the classpath root. Try-with-resources closes the stream after loading.
            try (InputStream input = RtcConfig.class.getClassLoader()
                    .getResourceAsStream("rtc-config.properties")) {
                
                if (input != null) {
                    rtcProperties.load(input);
                    System.out.println("✅ RTC configuration loaded successfully");
                } else {
                    // Defaults apply only when the file is absent. A file that exists but omits a
                    // key leaves that key unset.
                    System.out.println("⚠️ RTC config file not found. Using default configuration.");
                    // Set default configuration
                    rtcProperties.setProperty("rtc.api.url", "http://localhost:8080/api/rtc");
                    rtcProperties.setProperty("rtc.api.key", "your-api-key-here");
                    rtcProperties.setProperty("rtc.healing.enabled", "true");
                    rtcProperties.setProperty("rtc.healing.timeout", "30");
                    rtcProperties.setProperty("rtc.healing.retry.count", "1");
                    rtcProperties.setProperty("rtc.logging.level", "INFO");
                    rtcProperties.setProperty("rtc.logging.healing", "true");
                }
                
            } catch (IOException e) {
                // The Properties object is kept as loaded so far and, being non-null, is not
                // reloaded on later calls.
                System.err.println("❌ Error loading RTC configuration: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        return rtcProperties;
    }
    
    /**
     * Gets RTC locator configuration property value
     * 
     * @param key The property key
     * @return The property value
     */
    public static String getProperty(String key) {
        // Returns null when the key is absent, including keys missing from a file that was found.
        loadRtcConfig();
        return rtcProperties.getProperty(key);
    }
    
    /**
     * Gets RTC locator configuration property value with default
     * 
     * @param key The property key
     * @param defaultValue The default value if key not found
     * @return The property value or default
     */
    public static String getProperty(String key, String defaultValue) {
        loadRtcConfig();
        return rtcProperties.getProperty(key, defaultValue);
    }
    
    /**
     * Checks if RTC locator healing is enabled
     * 
     * @return true if RTC locator healing is enabled
     */
    public static boolean isHealingEnabled() {
        // A missing key counts as enabled. Any value other than "true", ignoring case, disables
        // healing.
        return "true".equalsIgnoreCase(getProperty("rtc.healing.enabled", "true"));
    }
    
    /**
     * Creates a WebDriver based on configuration (supports both local and grid execution).
     * Reads the browser type and execution mode from configuration and creates the appropriate driver.
     * 
     * @return WebDriver instance with RTC locator healing enabled
     */
    public static WebDriver createWebDriver() {
        loadRtcConfig();
        
        // None of the rtc.browser.* keys are among the built-in defaults, so these fallbacks apply
        // whenever the key is absent.
        String browserType = rtcProperties.getProperty("rtc.browser.type", "chrome");
        // Boolean.parseBoolean accepts only "true", ignoring case, so "yes" or "1" leave the grid
        // off.
        boolean gridEnabled = Boolean.parseBoolean(rtcProperties.getProperty("rtc.browser.grid.enabled", "false"));
        String gridUrl = rtcProperties.getProperty("rtc.browser.grid.url", "http://localhost:4444/wd/hub");
        // This path takes headless mode from rtc.browser.headless and ignores the HEADLESS
        // environment variable used by the parameterless factories.
        boolean headless = Boolean.parseBoolean(rtcProperties.getProperty("rtc.browser.headless", "true"));
        
        System.out.println("🔧 Creating WebDriver - Browser: " + browserType + ", Grid: " + gridEnabled + ", Headless: " + headless);
        
        if (gridEnabled) {
            return createGridWebDriver(browserType, gridUrl, headless);
        } else {
            return createLocalWebDriver(browserType, headless);
        }
    }
    
    /**
     * Creates a local WebDriver based on browser type and headless mode
     */
    private static WebDriver createLocalWebDriver(String browserType, boolean headless) {
        // Matching ignores case, so "Chrome" works. Any other name throws IllegalArgumentException
        // before a browser starts. The Safari branch ignores the headless flag.
        switch (browserType.toLowerCase()) {
            case "chrome":
                ChromeOptions chromeOptions = new ChromeOptions();
                if (headless) {
                    chromeOptions.addArguments("--headless=new");
                }
                chromeOptions.addArguments("--window-size=1366,768");
                chromeOptions.addArguments("--disable-gpu");
                chromeOptions.addArguments("--no-sandbox");
                WebDriver chromeDriver = new ChromeDriver(chromeOptions);
                return new RtcWebDriver(chromeDriver);
                
            case "firefox":
                FirefoxOptions firefoxOptions = new FirefoxOptions();
                if (headless) {
                    firefoxOptions.addArguments("--headless");
                }
                WebDriver firefoxDriver = new FirefoxDriver(firefoxOptions);
                return new RtcWebDriver(firefoxDriver);
                
            case "edge":
                EdgeOptions edgeOptions = new EdgeOptions();
                if (headless) {
                    edgeOptions.addArguments("--headless");
                }
                WebDriver edgeDriver = new EdgeDriver(edgeOptions);
                return new RtcWebDriver(edgeDriver);
                
            case "safari":
                SafariOptions safariOptions = new SafariOptions();
                WebDriver safariDriver = new SafariDriver(safariOptions);
                return new RtcWebDriver(safariDriver);
                
            default:
                throw new IllegalArgumentException("Unsupported browser type: " + browserType);
        }
    }
    
    /**
     * Creates a grid WebDriver based on browser type and headless mode
     */
    private static WebDriver createGridWebDriver(String browserType, String gridUrl, boolean headless) {
        try {
            // The browser name goes to the grid exactly as configured, while the option branches
            // below match ignoring case. For "safari" or any other name, only the browser name is
            // sent.
            DesiredCapabilities capabilities = new DesiredCapabilities();
            
            // Set browser name
            capabilities.setBrowserName(browserType);
            
            // Set browser-specific options
            if ("chrome".equalsIgnoreCase(browserType)) {
                ChromeOptions chromeOptions = new ChromeOptions();
                if (headless) {
                    // This grid Chrome path passes "--headless", whereas the local Chrome path
                    // passes "--headless=new".
                    chromeOptions.addArguments("--headless");
                }
                chromeOptions.addArguments("--window-size=1366,768");
                chromeOptions.addArguments("--disable-gpu");
                chromeOptions.addArguments("--no-sandbox");
                capabilities.merge(chromeOptions);
            } else if ("firefox".equalsIgnoreCase(browserType)) {
                FirefoxOptions firefoxOptions = new FirefoxOptions();
                if (headless) {
                    firefoxOptions.addArguments("--headless");
                }
                capabilities.merge(firefoxOptions);
            } else if ("edge".equalsIgnoreCase(browserType)) {
                EdgeOptions edgeOptions = new EdgeOptions();
                if (headless) {
                    edgeOptions.addArguments("--headless");
                }
                capabilities.merge(edgeOptions);
            }
            
            // Create RemoteWebDriver
            WebDriver driver = new RemoteWebDriver(URI.create(gridUrl).toURL(), capabilities);
            
            return new RtcWebDriver(driver);
            
        } catch (Exception e) {
            // A malformed grid URL, an unreachable hub and a refused session all surface as this
            // unchecked RuntimeException, with the cause attached.
            throw new RuntimeException("Failed to create grid WebDriver", e);
        }
    }
}

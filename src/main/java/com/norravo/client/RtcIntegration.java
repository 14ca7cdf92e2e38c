package com.norravo.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * RTC Smart Driver Integration
 * 
 * - Direct HTTP API calls to the RTC healing backend
 * - Falls back to the original exception when healing fails
 */
public class RtcIntegration {
    
    /**
     * Shared static state: one driver and one API endpoint serve every caller in the JVM.
     */
    private static String rtcApiUrl;
    private static String rtcApiKey;
    private static HttpClient httpClient;
    private static ObjectMapper objectMapper;
    private static WebDriver driver;
    private static boolean initialized = false;
    
    /**
     * Initialize with RTC Smart Driver HTTP API
     */
    public static void initialize() {
        initialize("rtc-config.properties");
    }
    
    /**
     * Initialize with custom config file
     */
    public static void initialize(String configFile) {
        // Only the first successful call reads a config file. Later calls return here, even with a
        // different file name.
        if (initialized) {
            return;
        }
        
        try {
            // Load configuration
            Properties config = new Properties();
            // This class reads the file on its own, separately from RtcConfig. A missing file is
            // not an error and leaves the fallbacks below in effect.
            try (InputStream input = RtcIntegration.class.getClassLoader().getResourceAsStream(configFile)) {
                if (input != null) {
                    config.load(input);
                }
            }
            
            // Get RTC Smart Driver configuration
            rtcApiUrl = config.getProperty("rtc.api.url", "http://localhost:8080/api/rtc");
            // The fallback key here is "test-key", which differs from the default RtcConfig sets
            // when the file is missing.
            rtcApiKey = config.getProperty("rtc.api.key", "test-key");
            
            // Setup HTTP client
            httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
            
            objectMapper = new ObjectMapper();
            
            // Set only after setup completes, so an IOException leaves it false and the next call
            // tries again.
            initialized = true;
            System.out.println("✅ RTC Smart Driver HTTP integration initialized");
            
        } catch (IOException e) {
            System.err.println("❌ Failed to initialize RTC Smart Driver: " + e.getMessage());
        }
    }
    
    /**
     * Set the WebDriver instance
     */
    public static void setDriver(WebDriver webDriver) {
        // Must be called before findElement or findElements, which use this field without a null
        // check.
        driver = webDriver;
        if (!initialized) {
            initialize();
        }
    }
    
    /**
     * Find element with RTC Smart Driver healing (HTTP API).
     * Tries the original locator first, then falls back to RTC healing.
     */
    public static WebElement findElement(By by) {
        if (!initialized) {
            initialize();
        }
        
        // Only NoSuchElementException starts healing. Any other exception from the driver
        // propagates unchanged.
        try {
            // First try the original locator
            return driver.findElement(by);
        } catch (NoSuchElementException e) {
            System.out.println("🔧 Locator failed, attempting RTC healing: " + by);
            
            // If fails, try RTC healing via HTTP API
            try {
                String strategy = extractStrategy(by);
                String locator = extractLocator(by);
                
                // Null means no usable answer. The helper logs the problem and returns null
                // instead of throwing.
                String healedLocator = callRtcHealingApi(strategy, locator);
                if (healedLocator != null && !healedLocator.isEmpty()) {
                    System.out.println("✅ Locator healed: " + by + " → " + healedLocator);
                    
                    // Parse the healed locator and use it
                    By healedBy = parseHealedLocator(healedLocator, strategy, locator);
                    if (healedBy != null) {
                        // A NoSuchElementException from the healed locator is caught below, so the
                        // caller still sees the original exception, not one for the healed
                        // locator.
                        return driver.findElement(healedBy);
                    } else {
                        System.err.println("❌ Failed to parse healed locator: " + healedLocator);
                    }
                }
            } catch (Exception healingException) {
                System.err.println("❌ RTC healing failed: " + healingException.getMessage());
            }
            
            // If healing fails, throw original exception
            throw e;
        }
    }
    
    /**
     * Find elements; returns an empty list if the lookup throws
     */
    public static List<WebElement> findElements(By by) {
        if (!initialized) {
            initialize();
        }
        
        try {
            // Any exception yields an empty list, the same result as a locator that matches
            // nothing.
            return driver.findElements(by);
        } catch (Exception e) {
            System.out.println("🔧 Elements not found, attempting RTC healing: " + by);
            return new ArrayList<>();
        }
    }
    
    /**
     * Call RTC Smart Driver HTTP API for locator healing
     */
    private static String callRtcHealingApi(String strategy, String locator) {
        // getPageSource returns the whole current page, so the request body grows with the page
        // size.
        try {
            // 1. Capture current DOM snippet
            String domSnippet = driver.getPageSource();
            
            // 2. Prepare healing payload
            Map<String, Object> requestData = new HashMap<>();
            requestData.put("strategy", strategy);           // xpath, id, css, etc.
            requestData.put("locator", locator);             // the locator that failed
            requestData.put("domSnippet", domSnippet);       // Send DOM after error
            // These context fields are fixed strings, identical on every request.
            requestData.put("testCaseName", "Automated Test"); // Test case name for AI context
            requestData.put("failureReason", "Element not found"); // Why the locator failed
            requestData.put("testStep", "Find element");     // Current test step
            requestData.put("testIntent", "interact");       // Type of interaction (click, type, etc.)
            requestData.put("elementPurpose", "interactive element"); // Purpose of the element
            
            String requestBody = objectMapper.writeValueAsString(requestData);
            
            // 3. Send to healing backend with authentication
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(rtcApiUrl + "/heal-locator"))
                .header("Content-Type", "application/json")
                .header("X-API-Key", rtcApiKey)  // Authentication header (no Bearer prefix)
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .timeout(Duration.ofSeconds(30))
                .build();
            
            // Blocks the calling thread for up to the 30-second request timeout, after up to 10
            // seconds to connect.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            
            // Only status 200 is accepted. Any other code, including other 2xx codes, ends healing
            // with null.
            if (response.statusCode() != 200) {
                System.err.println("❌ RTC API error: " + response.statusCode() + " - " + response.body());
                return null;
            }
            
            // 4. Parse response - the healed locator comes back ready to use
            JsonNode jsonResponse = objectMapper.readTree(response.body());
            // A response without "healed_locator", or an object form without a "locator" field,
            // gives null.
            if (jsonResponse.has("healed_locator")) {
                JsonNode healedLocatorNode = jsonResponse.get("healed_locator");
                
                // Handle both object format {locator, ...} and direct string
                if (healedLocatorNode.isObject()) {
                    // Extract the actual locator from the object
                    if (healedLocatorNode.has("locator")) {
                        return healedLocatorNode.get("locator").asText();
                    }
                } else {
                    // Direct string format
                    return healedLocatorNode.asText();
                }
            }
            
            return null;
            
        } catch (Exception e) {
            System.err.println("❌ RTC API call failed: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Extract strategy from By locator
     */
    private static String extractStrategy(By by) {
        // Relies on Selenium's By.toString format; for example, By.id("login") prints "By.id:
        // login". Unrecognized forms are reported as "css".
        if (by.toString().startsWith("By.id:")) {
            return "id";
        } else if (by.toString().startsWith("By.className:")) {
            return "class";
        } else if (by.toString().startsWith("By.cssSelector:")) {
            return "css";
        } else if (by.toString().startsWith("By.xpath:")) {
            return "xpath";
        } else if (by.toString().startsWith("By.name:")) {
            return "name";
        } else if (by.toString().startsWith("By.linkText:")) {
            return "linktext";
        } else if (by.toString().startsWith("By.partialLinkText:")) {
            return "partiallinktext";
        } else if (by.toString().startsWith("By.tagName:")) {
            return "tagname";
        }
        return "css"; // default
    }
    
    /**
     * Extract locator value from By locator
     */
    private static String extractLocator(By by) {
        String byString = by.toString();
        // Remove the "By.strategy:" prefix
        int colonIndex = byString.indexOf(": ");
        return byString.substring(colonIndex + 2);
    }
    
    /**
     * Parse healed locator and create appropriate By object.
     * Accepts prefixed locator strings such as "id:new-id", "css:.new-class", "xpath://new-xpath".
     */
    public static By parseHealedLocator(String healedLocator, String originalStrategy, String originalLocatorValue) {
        // Clean and validate the healed locator
        String cleanLocator = healedLocator.trim()
            .replaceAll("\\n", "")  // Remove newlines
            .replaceAll("\\r", "")  // Remove carriage returns
            .replaceAll("^\"|\"$", "")  // Remove quotes
            .replaceAll("^'|'$", "")    // Remove single quotes
            .replaceAll("^`|`$", "")    // Remove backticks
            .replaceAll("^\\s+", "")    // Remove leading whitespace
            .replaceAll("\\s+$", "");   // Remove trailing whitespace
        
        // The cleaning above removes newlines anywhere but strips quotes only as one character at
        // each end. Any answer over 100 characters, starting with "error:", or containing a listed
        // phrase anywhere, is rejected; a real selector such as ".error-banner" is kept.
        if (cleanLocator.length() > 100 || cleanLocator.toLowerCase().contains("unable to find") || 
            cleanLocator.toLowerCase().contains("does not exist") || cleanLocator.toLowerCase().startsWith("error:") ||
            cleanLocator.toLowerCase().contains("cannot find") || cleanLocator.toLowerCase().contains("not found")) {
            System.err.println("⚠️ AI returned error message instead of locator: " + cleanLocator);
            return null;
        }
        
        // Handle prefixed locator strings
        if (cleanLocator.startsWith("id:")) {
            // Each substring offset equals its prefix length ("id:" is 3, "partiallinktext:" is
            // 16), so a changed prefix needs its offset changed too.
            return By.id(cleanLocator.substring(3));
        } else if (cleanLocator.startsWith("class:")) {
            return By.className(cleanLocator.substring(6));
        } else if (cleanLocator.startsWith("css:")) {
            return By.cssSelector(cleanLocator.substring(4));
        } else if (cleanLocator.startsWith("xpath:")) {
            return By.xpath(cleanLocator.substring(6));
        } else if (cleanLocator.startsWith("name:")) {
            return By.name(cleanLocator.substring(5));
        } else if (cleanLocator.startsWith("linktext:")) {
            return By.linkText(cleanLocator.substring(9));
        } else if (cleanLocator.startsWith("partiallinktext:")) {
            return By.partialLinkText(cleanLocator.substring(16));
        } else if (cleanLocator.startsWith("tagname:")) {
            return By.tagName(cleanLocator.substring(8));
        } else if (cleanLocator.startsWith("//") || cleanLocator.startsWith("(//")) {
            // XPath format without "xpath:" prefix
            return By.xpath(cleanLocator);
        } else if (cleanLocator.startsWith("#")) {
            // CSS ID selector
            return By.cssSelector(cleanLocator);
        } else if (cleanLocator.startsWith(".")) {
            // CSS class selector
            return By.cssSelector(cleanLocator);
        } else if (cleanLocator.contains("[") && cleanLocator.contains("]")) {
            // CSS attribute selector
            return By.cssSelector(cleanLocator);
        } else {
            // Fallback: use original strategy with the healed locator
            switch (originalStrategy.toLowerCase()) {
                // Reached only for answers with no known prefix, no leading "//", "(//", "#" or
                // ".", and no bracket pair. The labels match what extractStrategy returns, so the
                // failed locator's strategy is reused.
                case "id":
                    return By.id(cleanLocator);
                case "class":
                    return By.className(cleanLocator);
                case "css":
                    return By.cssSelector(cleanLocator);
                case "xpath":
                    return By.xpath(cleanLocator);
                case "name":
                    return By.name(cleanLocator);
                case "linktext":
                    return By.linkText(cleanLocator);
                case "partiallinktext":
                    return By.partialLinkText(cleanLocator);
                case "tagname":
                    return By.tagName(cleanLocator);
                default:
                    return By.cssSelector(cleanLocator);
            }
        }
    }
}

package com.norravo.client;

import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * RtcWebDriver - WebDriver wrapper with RTC locator healing
 * 
 * Element lookups go through RtcIntegration, which tries the given locator first and asks the
 * RTC healing backend for a new locator when it fails. Every other call acts on the wrapped driver.
 * 
 * Usage:
 *   WebDriver driver = new RtcWebDriver(new ChromeDriver(options));
 *   driver.findElement(By.id("login-button"));
 */
public class RtcWebDriver implements WebDriver {

    private final WebDriver driver;

    public RtcWebDriver(WebDriver driver) {
        this.driver = driver;
    }

    @Override
    public WebElement findElement(By by) {
        if (!RtcConfig.isHealingEnabled()) {
            return driver.findElement(by);
        }
        // RtcIntegration keeps one static driver, so hand it this wrapper's own before each lookup.
        RtcIntegration.setDriver(driver);
        return RtcIntegration.findElement(by);
    }

    @Override
    public List<WebElement> findElements(By by) {
        if (!RtcConfig.isHealingEnabled()) {
            return driver.findElements(by);
        }
        RtcIntegration.setDriver(driver);
        return RtcIntegration.findElements(by);
    }

    @Override
    public void get(String url) {
        driver.get(url);
    }

    @Override
    public String getCurrentUrl() {
        return driver.getCurrentUrl();
    }

    @Override
    public String getTitle() {
        return driver.getTitle();
    }

    @Override
    public String getPageSource() {
        return driver.getPageSource();
    }

    @Override
    public void close() {
        driver.close();
    }

    @Override
    public void quit() {
        driver.quit();
    }

    @Override
    public Set<String> getWindowHandles() {
        return driver.getWindowHandles();
    }

    @Override
    public String getWindowHandle() {
        return driver.getWindowHandle();
    }

    @Override
    public TargetLocator switchTo() {
        return driver.switchTo();
    }

    @Override
    public Navigation navigate() {
        return driver.navigate();
    }

    @Override
    public Options manage() {
        return driver.manage();
    }
}

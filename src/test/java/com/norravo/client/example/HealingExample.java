package com.norravo.client.example;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import com.norravo.client.RtcConfig;

/**
 * Example: a stale locator healed by the RTC backend.
 * 
 * Start the healing backend first (see README), then run: mvn -q test-compile exec:java
 */
public class HealingExample {

    public static void main(String[] args) {
        WebDriver driver = RtcConfig.createWebDriver();
        try {
            driver.get("data:text/html,<button id='login-button'>Log in</button>");
            // The page says "login-button"; the test still says "login-btn".
            System.out.println(driver.findElement(By.id("login-btn")).getText());
        } finally {
            driver.quit();
        }
    }
}

package com.jp.shotdocs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/**
 * The start: launches the app's launcher activity as Android would, lets it settle, and writes a
 * picture of the screen to target/screen.png.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        startApp();
        File png = new File("target/screen.png");
        screenshot(main, png);
        assertTrue(current() instanceof HomeListAct);
    }
}

/*
 * Goes through Host in a fixed order: launch, idleFor(1000) so the startup work runs first, then
 * the text description and the PNG, so both show the screen as it stands after that wait.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

// The start command's example (README): launches the app with Robolectric as the Android
// system, prints the player screen and saves a screenshot of it.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        host.idleFor(1000);
        System.out.println();
        System.out.print(host.describeScreen());
        File screenshot = host.screenshot("target/player-screen.png");
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}

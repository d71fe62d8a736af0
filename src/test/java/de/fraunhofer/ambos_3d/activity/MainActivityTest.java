/*
 * Checks that the package's launch intent opens the menu and that the menu asks for write access
 * to external storage straight away. It also checks that each of the menu's four buttons opens the
 * expected screen.
 */
package de.fraunhofer.ambos_3d.activity;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static de.fraunhofer.ambos_3d.Screens.click;
import static de.fraunhofer.ambos_3d.Screens.follow;
import static de.fraunhofer.ambos_3d.Screens.grantStorage;
import static de.fraunhofer.ambos_3d.Screens.start;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMenuThatAsksForStorageAndOpensTheFourScreens() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.fraunhofer.ambos_3d");
        MainActivity menu = start(MainActivity.class, launch);
        // Only the write permission is requested, as a one-element array.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);
        grantStorage();

        // The same menu serves all four clicks; follow clears whatever each click started, so
        // every check sees only its own screen.
        click(menu, "Neuer Auftrag");
        follow(menu, OrderNameAndNumber.class);
        click(menu, "Bestehende Aufträge");
        follow(menu, ExistingOrderChoice.class);
        click(menu, "Arbeitsplätze verwalten");
        follow(menu, AddServer.class);
        click(menu, "Arbeitsplatz einrichten");
        follow(menu, EditWorkplace.class);
    }
}

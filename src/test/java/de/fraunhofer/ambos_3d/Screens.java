/*
 * Drives the app's screens in Robolectric tests the way a user would. start builds an activity
 * through its lifecycle, follow takes the intent a screen has just sent and starts its target, and
 * click, type, select and items read and change the views on a screen. Each action that can post
 * work idles the main looper afterwards, so listeners and follow-up steps have run before the
 * caller checks anything. fromMenu chains these steps: menu, storage grant, button, then the next
 * screen.
 */
package de.fraunhofer.ambos_3d;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import de.fraunhofer.ambos_3d.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs screens as a user does: starts an activity from the intent the app sent, clicks buttons by
 * their text.
 */
public final class Screens {

    private Screens() {}

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through creation, start, resume and making it visible, so its
        // views exist and can be searched and clicked when this returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the screen that the given one opened last, which must be of the given class; forgets the others. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Null here means the screen started nothing; the assertion below reports that with its
        // own message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Clearing keeps the queue empty for the next follow on this screen, so a later call only
        // sees what was opened after this one.
        shadowOf(from).clearNextStartedActivities();
        return start(expected, intent);
    }

    /** Opens the menu, grants storage as the user would, and opens the screen behind a menu button. */
    public static <T extends Activity> T fromMenu(String button, Class<T> expected) {
        // The menu is started without any intent.
        MainActivity menu = start(MainActivity.class, null);
        // The grant comes after start, so the menu has already made its own permission request at
        // start-up.
        grantStorage();
        click(menu, button);
        return follow(menu, expected);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void click(Activity activity, String text) {
        Button button = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        // Click handlers may post work to the main looper; idling runs that work before the caller
        // asserts or follows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    public static void select(Activity activity, int id, int position) {
        ((AdapterView<?>) activity.findViewById(id)).setSelection(position);
        // Idling lets anything the selection posts run before the caller reads the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The entries that a list or spinner shows. */
    public static List<String> items(Activity activity, int id) {
        Adapter adapter = ((AdapterView<?>) activity.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        // A view with no adapter yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    private static Button find(View view, String text) {
        // The search is depth-first, and the first button whose whole text equals the label wins,
        // so of two buttons with the same text the earlier one in the view tree is clicked.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Exercises the workplace screens against a local HTTP server from WorkplaceServer: managing
 * stored servers, choosing an order and a server with its preview image, drawing boxes on that
 * preview with touch events, assigning components to boxes and sending the result. Ion loads the
 * preview asynchronously and answers on the main looper, so await idles that looper until a
 * condition holds. Tests that need a reachable server call startServer first; the @After method
 * stops it, and the @Before method empties Ion's bitmap cache. drawBoxes chains the box screens
 * and returns the assignment screen for the last test.
 */
package de.fraunhofer.ambos_3d.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.activity.ui.MySurfaceView;
import de.fraunhofer.ambos_3d.model.Box;
import de.fraunhofer.ambos_3d.model.FillerSlide;
import de.fraunhofer.ambos_3d.model.Hose;
import de.fraunhofer.ambos_3d.model.Order;
import de.fraunhofer.ambos_3d.model.SavingString;
import de.fraunhofer.ambos_3d.model.Screw;
import de.fraunhofer.ambos_3d.model.Workplace;
import workplace.WorkplaceServer;

import static de.fraunhofer.ambos_3d.Screens.click;
import static de.fraunhofer.ambos_3d.Screens.follow;
import static de.fraunhofer.ambos_3d.Screens.fromMenu;
import static de.fraunhofer.ambos_3d.Screens.items;
import static de.fraunhofer.ambos_3d.Screens.select;
import static de.fraunhofer.ambos_3d.Screens.text;
import static de.fraunhofer.ambos_3d.Screens.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Servers, preview image, boxes, assigning and sending. */
@RunWith(RobolectricTestRunner.class)
public class WorkplaceScreensTest {

    /**
     * Null in tests that never start a server; stopServer checks for that.
     */
    private HttpServer server;
    private Path received;

    private void startServer() throws Exception {
        // Each start gets a new temporary folder, where the server puts what the app sends; the
        // last test reads it back from there.
        received = Files.createTempDirectory("received");
        server = WorkplaceServer.start("127.0.0.1", 5000, Paths.get("stubs/workplace/preview.png"), received);
    }

    /**
     * Runs before each test; Ion's default instance is shared, so its bitmap cache is emptied here
     * rather than being left to the new application.
     */
    @Before
    public void forgetLoadedImages() {
        // a new test is a new app process: no image in Ion's memory
        Ion.getDefault(RuntimeEnvironment.getApplication()).getBitmapCache().clear();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing the port for the next test's server.
        if (server != null) server.stop(0);
    }

    /** Ion answers on the main looper: idle it until the app has what it waited for. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds with a 50 ms sleep each, so about 30 seconds plus idle time before
        // the final check; the sleep gives background work time to post its answer.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checking again after the loop turns a timeout into a failure instead of letting the test
        // carry on.
        assertTrue(done.getAsBoolean());
    }

    private static Set<String> storedServers() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SERVERS", Context.MODE_PRIVATE)
                .getStringSet("url", Collections.<String>emptySet());
    }

    private static void addServer(AddServer screen, String name, String address) {
        type(screen, R.id.name_edit, name);
        type(screen, R.id.address_edit, address);
        click(screen, "Hinzufügen");
    }

    /** Presses OK on the error dialog that is showing. */
    private static void confirmError() {
        // Takes the latest alert dialog Robolectric recorded; if that dialog was already
        // dismissed, the isShowing check fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Fehler", shadowOf(dialog).getTitle());
        // Only the neutral button is pressed to close the error.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertErrorShownAndNothingChanged(Set<String> before) {
        confirmError();
        assertEquals(before, storedServers());
    }

    @Test
    public void serversAreAddedPickedEditedDeletedAndKept() {
        AddServer screen = fromMenu("Arbeitsplätze verwalten", AddServer.class);
        addServer(screen, "Platz 1", "127.0.0.1");
        addServer(screen, "Platz 2", "10.0.0.2");
        assertEquals(new HashSet<>(asList("Platz 1|http://127.0.0.1", "Platz 2|http://10.0.0.2")), storedServers());

        select(screen, R.id.add_server_spinner, items(screen, R.id.add_server_spinner).indexOf("Platz 2"));
        assertEquals("Platz 2", text(screen, R.id.name_edit));
        assertEquals("10.0.0.2", text(screen, R.id.address_edit));
        // Selecting a server fills both fields; changing the address and pressing Ändern updates
        // that entry in the stored set.
        type(screen, R.id.address_edit, "10.0.0.3");
        click(screen, "Ändern");
        // The spinner is read again before each selection, since renaming changes its entries.
        select(screen, R.id.add_server_spinner, items(screen, R.id.add_server_spinner).indexOf("Platz 2"));
        type(screen, R.id.name_edit, "Platz 3");
        click(screen, "Ändern");
        Set<String> stored = new HashSet<>(asList("Platz 1|http://127.0.0.1", "Platz 3|http://10.0.0.3"));
        assertEquals(stored, storedServers());

        // 300 is out of range for an IPv4 part, so the add must fail with the error dialog and
        // leave the set unchanged.
        addServer(screen, "Platz 4", "10.0.0.300");
        assertErrorShownAndNothingChanged(stored);
        // A name that is already stored is refused, whatever the address.
        addServer(screen, "Platz 3", "10.0.0.4");
        assertErrorShownAndNothingChanged(stored);
        select(screen, R.id.add_server_spinner, items(screen, R.id.add_server_spinner).indexOf("Platz 1"));
        // Renaming another entry to an existing name is refused the same way.
        type(screen, R.id.name_edit, "Platz 3");
        click(screen, "Ändern");
        assertErrorShownAndNothingChanged(stored);

        select(screen, R.id.add_server_spinner, items(screen, R.id.add_server_spinner).indexOf("Platz 1"));
        click(screen, "Löschen");
        assertEquals(Collections.singleton("Platz 3|http://10.0.0.3"), storedServers());
        // Reopening reads the set back from preferences; the only entry is shown first, and its
        // address fills the field.
        screen = fromMenu("Arbeitsplätze verwalten", AddServer.class);
        assertEquals(asList("Platz 3"), items(screen, R.id.add_server_spinner));
        assertEquals("10.0.0.3", text(screen, R.id.address_edit));
    }

    private static void storeOrder() throws Exception {
        // Only the names are set; the assignment screen later lists the components by these names.
        Hose hose = new Hose();
        hose.setName("Schlauch 6 mm");
        Screw screw = new Screw();
        screw.setName("Schraube M4");
        Order order = new Order("Pumpe", "4711", "Kunde A", new FillerSlide(1));
        order.setComponents(asList(hose, screw));
        SavingString file = new SavingString();
        // The file is named after the order, "Pumpe.json", so the choice screen lists "Pumpe".
        file.setFileNameForOrder(order.getOrderName());
        file.writeToFile(new ObjectMapper().writeValueAsString(order));
    }

    /** A stored order and the server at 127.0.0.1, then the workplace choice up to the loaded (or failed) preview. */
    private static EditWorkplace workplaceWithPreview() throws Exception {
        storeOrder();
        addServer(fromMenu("Arbeitsplätze verwalten", AddServer.class), "Platz 1", "127.0.0.1");
        EditWorkplace choice = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        // The wait ends when the first server's preview is either cached or marked unreachable, so
        // both the reachable and the unreachable tests can use this helper.
        await(() -> choice.Servers[0].imageCached || choice.Servers[0].unreachable);
        return choice;
    }

    @Test
    public void chosenOrderServerAndLoadedPreviewGoToTheBoxSetup() throws Exception {
        startServer();
        EditWorkplace choice = workplaceWithPreview();
        assertEquals(asList("Pumpe"), items(choice, R.id.editace_spinner_order));
        assertEquals(asList("Platz 1"), items(choice, R.id.editace_spinner_choose_workplace));
        // The preview shown must be the same bitmap object kept on the server entry.
        Bitmap preview = ((BitmapDrawable) ((ImageView) choice.findViewById(R.id.editace_imagepreview)).getDrawable()).getBitmap();
        assertTrue(choice.Servers[0].imageCached);
        assertSame(choice.Servers[0].preview, preview);

        // opened again, the screen gets the image from memory at once
        choice = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        // There is no await here: the reopened screen must report imageCached at once, from Ion's
        // memory.
        assertTrue(choice.Servers[0].imageCached);

        click(choice, "Weiter");
        EditWorkplaceBoxSetup setup = follow(choice, EditWorkplaceBoxSetup.class);
        assertEquals("Platz 1|http://127.0.0.1", setup.getIntent().getStringExtra(EditWorkplace.SERVER));
        assertEquals("Pumpe", new ObjectMapper().readValue(
                setup.getIntent().getStringExtra(EditWorkplace.EXTRA_ORDER), Order.class).getOrderName());
        File stored = new File(setup.getFilesDir(), setup.getIntent().getStringExtra(EditWorkplace.BITMAP));
        // Only the height is compared between the saved file and the shown preview.
        assertEquals(preview.getHeight(), BitmapFactory.decodeFile(stored.getPath()).getHeight());
    }

    @Test
    public void unreachableServerShowsTheErrorImageAndStillLeadsOn() throws Exception {
        // No server is started here, so the load fails and the helper returns once unreachable is
        // set.
        EditWorkplace choice = workplaceWithPreview();
        assertTrue(choice.Servers[0].unreachable);
        ImageView preview = (ImageView) choice.findViewById(R.id.editace_imagepreview);
        // The error drawable takes the place of the preview, and Weiter still leads to the box
        // setup.
        assertEquals(R.drawable.error, shadowOf(preview.getDrawable()).getCreatedFromResId());
        click(choice, "Weiter");
        follow(choice, EditWorkplaceBoxSetup.class);
    }

    @Test
    public void noStoredOrderOrNoServerLeadsBackToTheMenu() throws Exception {
        // A server exists but no order is stored, so the screen must show an error and return to
        // the menu.
        addServer(fromMenu("Arbeitsplätze verwalten", AddServer.class), "Platz 1", "127.0.0.1");
        EditWorkplace choice = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        confirmError();
        follow(choice, MainActivity.class);
        // The screen finishes itself as it opens the menu.
        assertTrue(choice.isFinishing());

        // commit writes synchronously, so the next screen sees no servers.
        RuntimeEnvironment.getApplication().getSharedPreferences("SERVERS", Context.MODE_PRIVATE).edit().clear().commit();
        // Now an order exists but no server does, and this must end the same way.
        storeOrder();
        choice = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        confirmError();
        follow(choice, MainActivity.class);
        assertTrue(choice.isFinishing());
    }

    /** Touches the view with one finger per x,y pair; pointer ids are the pair's index. */
    private static void touch(MySurfaceView view, int action, float... xy) {
        // Coordinates come in x,y pairs, so 6 floats give 3 pointers; an odd trailing value is
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal list positions, so a finger keeps its id across the events of a gesture as
            // long as it keeps its place in the arguments.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the pointer arrays, obtain takes meta state, button state, x and y precision of 1,
        // device id, edge flags, source and flags, all of them 0 except the precisions.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void drag(MySurfaceView view, float fromX, float fromY, float toX, float toY) {
        // A drag is one pointer going down, a single move straight to the end point, and lifting
        // there.
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Checks a box against the view rectangle it was drawn as, scaled into the preview image. */
    private static void assertBox(Box box, int id, int x1, int y1, int width, int height, MySurfaceView view, Bitmap image) {
        // Image pixels per view pixel, times 1.1: a 640-wide image in a 320-wide view gives 2 ×
        // 1.1 = 2.2, so an x1 of 20 becomes round(44.0) = 44.
        double scaleWidth = image.getWidth() / (double) view.getWidth() * 1.1;
        double scaleHeight = image.getHeight() / (double) view.getHeight() * 1.1;
        assertBox(box, id, Math.round(x1 * scaleWidth), Math.round(y1 * scaleHeight),
                Math.round(width * scaleWidth), Math.round(height * scaleHeight), 0);
    }

    private static void assertBox(Box box, int id, long x1, long y1, long width, long height, int pixels) {
        assertEquals(id, box.getBoxID());
        // pixels is the allowed difference; the view-based overload passes 0, so rounding must
        // match exactly.
        assertEquals(x1, box.getX1(), pixels);
        assertEquals(y1, box.getY1(), pixels);
        assertEquals(width, box.getWidth(), pixels);
        assertEquals(height, box.getHeight(), pixels);
    }

    /** The workplace choice with the stand-in, then boxes drawn, moved and deleted on the preview. */
    private SetBoxComponent drawBoxes() throws Exception {
        startServer();
        EditWorkplace choice = workplaceWithPreview();
        click(choice, "Weiter");
        EditWorkplaceBoxSetup setup = follow(choice, EditWorkplaceBoxSetup.class);
        MySurfaceView view = (MySurfaceView) setup.findViewById(R.id.edittup_surfaceView);
        // what the display does after layout: Robolectric draws no view by itself
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        // A 100 by 80 box from 20,20, then cleared with "Alle löschen" to check that the list
        // empties.
        drag(view, 20, 20, 120, 100);
        click(setup, "Alle löschen");
        assertEquals(0, view.getWorkplace().getBoxes().size());

        // Drawn again: the first box, 100 by 80 at 20,20.
        drag(view, 20, 20, 120, 100);
        drag(view, 20, 250, 60, 290);    // smaller than 50x50: dropped
        // two fingers at once, the second one going down at 250,220, drawing up and left, and lifted first
        touch(view, MotionEvent.ACTION_DOWN, 130, 20);
        // The pointer index shifted into the action marks the second pointer as the one going
        // down, while the event still carries both fingers.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 20, 250, 220);
        // The first finger moves to 230,100 and the second to 150,120, above and to the left of
        // where it went down, so the second finger's box spans 150..250 by 120..220.
        touch(view, MotionEvent.ACTION_MOVE, 230, 100, 150, 120);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 100, 150, 120);
        // The first finger's box spans 130..230 by 20..100; the 40 by 40 drag was dropped, so
        // three boxes remain.
        touch(view, MotionEvent.ACTION_UP, 230, 100);
        assertEquals(3, view.getWorkplace().getBoxes().size());

        click(setup, "Verschieben");
        // 200,170 is the centre of the 100 by 100 box at 150,120; centring that box on 100,250
        // puts its corner at 50,200, as assertBox expects below.
        drag(view, 200, 170, 100, 250);  // the second finger's box, centred under the finger
        click(setup, "Löschen");
        // A tap at 180,60 falls inside 130..230 by 20..100, the first finger's box, so in delete
        // mode that box is removed.
        drag(view, 180, 60, 180, 60);    // the box drawn beside the first
        click(setup, "Neue Box");

        // Boxes are stored in the pixels of the preview file saved by the setup screen, so that
        // image supplies the scale.
        Bitmap image = BitmapFactory.decodeFile(new File(setup.getFilesDir(), "currentPreview2.jpg").getPath());
        List<Box> boxes = view.getWorkplace().getBoxes();
        assertEquals(2, boxes.size());
        // The two remaining boxes carry ids 0 and 1, in drawing order.
        assertBox(boxes.get(0), 0, 20, 20, 100, 80, view, image);
        assertBox(boxes.get(1), 1, 50, 200, 100, 100, view, image);

        click(setup, "Fertig");
        SetBoxComponent assign = follow(setup, SetBoxComponent.class);
        Workplace handedOn = new ObjectMapper().readValue(
                assign.getIntent().getStringExtra(SetBoxComponent.EXTRA_WORKPLACE), Workplace.class);
        // Compared as JSON strings, so every box and field handed on must match what the setup
        // view held.
        assertEquals(new ObjectMapper().writeValueAsString(view.getWorkplace()), new ObjectMapper().writeValueAsString(handedOn));
        // the next screen shows the same boxes, however often it is laid out; its view is less
        // high, so back in image coordinates they may differ by a pixel
        List<Box> shown = ((MySurfaceView) assign.findViewById(R.id.setboxcomp_surfaceView)).getWorkplace().getBoxes();
        assertEquals(2, shown.size());
        for (int i = 0; i < 2; i++) {
            Box box = handedOn.getBoxes().get(i);
            assertBox(shown.get(i), i, box.getX1(), box.getY1(), box.getWidth(), box.getHeight(), 1);
        }
        return assign;
    }

    @Test
    public void boxesAreAssignedAndTheWorkplaceIsSentToItsServer() throws Exception {
        SetBoxComponent assign = drawBoxes();
        // Each box is listed by getName, "Box" plus its id, and each component by its name.
        assertEquals(asList("Box0", "Box1"), items(assign, R.id.setboxcomp_boxselect));
        assertEquals(asList("Schlauch 6 mm", "Schraube M4"), items(assign, R.id.setboxcomp_compselect));

        select(assign, R.id.setboxcomp_boxselect, 1);
        select(assign, R.id.setboxcomp_compselect, 0);
        // Assigning removes the pair from both lists: Box1 gets "Schlauch 6 mm", which leaves Box0
        // and "Schraube M4".
        click(assign, "Zuordnen");
        assertEquals(asList("Box0"), items(assign, R.id.setboxcomp_boxselect));
        assertEquals(asList("Schraube M4"), items(assign, R.id.setboxcomp_compselect));
        click(assign, "Zuordnen");
        click(assign, "Zuordnen");       // nothing left to assign
        // Both lists are empty after the second assignment.
        assertEquals(0, items(assign, R.id.setboxcomp_boxselect).size());
        // Resetting undoes every assignment and refills both lists.
        click(assign, "Zurücksetzen");
        assertEquals(asList("Box0", "Box1"), items(assign, R.id.setboxcomp_boxselect));
        assertEquals(asList("Schlauch 6 mm", "Schraube M4"), items(assign, R.id.setboxcomp_compselect));

        select(assign, R.id.setboxcomp_boxselect, 1);
        select(assign, R.id.setboxcomp_compselect, 1);
        // Only this pair is assigned before sending: Box1 with component index 1, "Schraube M4".
        click(assign, "Zuordnen");
        click(assign, "Senden");
        File sent = received.resolve("1234.json").toFile();
        // Sending runs asynchronously, so the wait ends only once the server has written 1234.json
        // and the screen is finishing.
        await(() -> sent.exists() && assign.isFinishing());
        follow(assign, MainActivity.class);

        ObjectMapper mapper = new ObjectMapper();
        File written = new File(new SavingString().getStorageDir("AMBOS3D"), "currentWorkplace.json");
        // Compared as JSON trees, so field order does not matter: the copy kept as
        // currentWorkplace.json in AMBOS3D must equal what was sent.
        assertEquals(mapper.readTree(written), mapper.readTree(sent));
        Workplace workplace = mapper.readValue(sent, Workplace.class);
        // Only the assigned box is sent, with id 1 and component index 1, and the workplace
        // carries the server's name.
        assertEquals(1, workplace.getBoxes().size());
        assertEquals(1, workplace.getBoxes().get(0).getBoxID());
        assertEquals(1, workplace.getBoxes().get(0).getComponentID());
        assertEquals("Pumpe", workplace.getOrder().getOrderName());
        assertEquals("Platz 1", workplace.getName());
    }
}

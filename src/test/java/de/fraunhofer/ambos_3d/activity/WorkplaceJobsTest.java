package de.fraunhofer.ambos_3d.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.Order;
import workplace.WorkplaceServer;

import static de.fraunhofer.ambos_3d.Screens.click;
import static de.fraunhofer.ambos_3d.Screens.follow;
import static de.fraunhofer.ambos_3d.Screens.fromMenu;
import static de.fraunhofer.ambos_3d.Screens.items;
import static de.fraunhofer.ambos_3d.Screens.newOrder;
import static de.fraunhofer.ambos_3d.Screens.select;
import static de.fraunhofer.ambos_3d.Screens.text;
import static de.fraunhofer.ambos_3d.Screens.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 8 to 10: servers, preview image, boxes, assigning and sending. */
@RunWith(RobolectricTestRunner.class)
public class WorkplaceJobsTest {

    private HttpServer server;
    private Path received;

    private void startServer() throws Exception {
        received = Files.createTempDirectory("received");
        server = WorkplaceServer.start("127.0.0.1", 5000, Paths.get("stubs/workplace/preview.png"), received);
    }

    @Before
    public void forgetLoadedImages() {
        // a new test is a new app process: no image in Ion's memory
        Ion.getDefault(RuntimeEnvironment.getApplication()).getBitmapCache().clear();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Ion answers on the main looper: idle it until the app has what it waited for. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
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
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Fehler", shadowOf(dialog).getTitle());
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
        type(screen, R.id.address_edit, "10.0.0.3");
        click(screen, "Ändern");
        select(screen, R.id.add_server_spinner, items(screen, R.id.add_server_spinner).indexOf("Platz 2"));
        type(screen, R.id.name_edit, "Platz 3");
        click(screen, "Ändern");
        Set<String> stored = new HashSet<>(asList("Platz 1|http://127.0.0.1", "Platz 3|http://10.0.0.3"));
        assertEquals(stored, storedServers());

        addServer(screen, "Platz 4", "10.0.0.300");
        assertErrorShownAndNothingChanged(stored);
        addServer(screen, "Platz 3", "10.0.0.4");
        assertErrorShownAndNothingChanged(stored);
        select(screen, R.id.add_server_spinner, items(screen, R.id.add_server_spinner).indexOf("Platz 1"));
        type(screen, R.id.name_edit, "Platz 3");
        click(screen, "Ändern");
        assertErrorShownAndNothingChanged(stored);

        select(screen, R.id.add_server_spinner, items(screen, R.id.add_server_spinner).indexOf("Platz 1"));
        click(screen, "Löschen");
        assertEquals(Collections.singleton("Platz 3|http://10.0.0.3"), storedServers());
        screen = fromMenu("Arbeitsplätze verwalten", AddServer.class);
        assertEquals(asList("Platz 3"), items(screen, R.id.add_server_spinner));
        assertEquals("10.0.0.3", text(screen, R.id.address_edit));
    }

    /** A stored order and a server, then job 8 up to the loaded preview. */
    private static EditWorkplace workplaceWithPreview(String address) throws Exception {
        click(newOrder("Pumpe", "4711", "Kunde A"), "Speichern");
        addServer(fromMenu("Arbeitsplätze verwalten", AddServer.class), "Platz 1", address);
        EditWorkplace choice = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        await(() -> choice.Servers[0].imageCached || choice.Servers[0].unreachable);
        return choice;
    }

    @Test
    public void chosenOrderServerAndLoadedPreviewGoToTheBoxSetup() throws Exception {
        startServer();
        EditWorkplace choice = workplaceWithPreview("127.0.0.1");
        assertEquals(asList("Pumpe"), items(choice, R.id.editace_spinner_order));
        assertEquals(asList("Platz 1"), items(choice, R.id.editace_spinner_choose_workplace));
        Bitmap preview = ((BitmapDrawable) ((ImageView) choice.findViewById(R.id.editace_imagepreview)).getDrawable()).getBitmap();
        assertTrue(choice.Servers[0].imageCached);
        assertSame(choice.Servers[0].preview, preview);

        // opened again, the screen gets the image from memory at once
        EditWorkplace again = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        assertTrue(again.Servers[0].imageCached);

        click(choice, "Weiter");
        EditWorkplaceBoxSetup setup = follow(choice, EditWorkplaceBoxSetup.class);
        assertEquals("Platz 1|http://127.0.0.1", setup.getIntent().getStringExtra(EditWorkplace.SERVER));
        assertEquals("Pumpe", new ObjectMapper().readValue(
                setup.getIntent().getStringExtra(EditWorkplace.EXTRA_ORDER), Order.class).getOrderName());
        File stored = new File(setup.getFilesDir(), setup.getIntent().getStringExtra(EditWorkplace.BITMAP));
        assertEquals(preview.getHeight(), BitmapFactory.decodeFile(stored.getPath()).getHeight());
    }

    @Test
    public void unreachableServerShowsTheErrorImageAndStillLeadsOn() throws Exception {
        EditWorkplace choice = workplaceWithPreview("127.0.0.1");
        assertTrue(choice.Servers[0].unreachable);
        ImageView preview = (ImageView) choice.findViewById(R.id.editace_imagepreview);
        assertEquals(R.drawable.error, shadowOf(preview.getDrawable()).getCreatedFromResId());
        click(choice, "Weiter");
        follow(choice, EditWorkplaceBoxSetup.class);
    }

    @Test
    public void noStoredOrderOrNoServerLeadsBackToTheMenu() throws Exception {
        addServer(fromMenu("Arbeitsplätze verwalten", AddServer.class), "Platz 1", "127.0.0.1");
        EditWorkplace choice = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        confirmError();
        follow(choice, MainActivity.class);
        assertTrue(choice.isFinishing());

        RuntimeEnvironment.getApplication().getSharedPreferences("SERVERS", Context.MODE_PRIVATE).edit().clear().commit();
        click(newOrder("Pumpe", "4711", "Kunde A"), "Speichern");
        choice = fromMenu("Arbeitsplatz einrichten", EditWorkplace.class);
        confirmError();
        follow(choice, MainActivity.class);
        assertTrue(choice.isFinishing());
    }
}

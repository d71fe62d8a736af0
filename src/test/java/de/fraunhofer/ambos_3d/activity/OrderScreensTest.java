/*
 * Walks the order screens as a user would: fills the name step, picks a filler slide and
 * components in their own screens, saves, then reopens, changes and deletes stored orders. Each
 * screen hands the order on as JSON in its intent, and orderOf parses that JSON. Saved orders are
 * read back from the AMBOS3D folder on external storage that SavingString writes to. newOrder and
 * chooseFillerSlide build on Screens and return the step-2 screen the app opened, so tests can
 * chain them.
 */
package de.fraunhofer.ambos_3d.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Component;
import de.fraunhofer.ambos_3d.model.FillerSlide;
import de.fraunhofer.ambos_3d.model.Hose;
import de.fraunhofer.ambos_3d.model.Order;
import de.fraunhofer.ambos_3d.model.SavingString;
import de.fraunhofer.ambos_3d.model.Screw;
import de.fraunhofer.ambos_3d.model.Workplace;

import static de.fraunhofer.ambos_3d.Screens.click;
import static de.fraunhofer.ambos_3d.Screens.follow;
import static de.fraunhofer.ambos_3d.Screens.fromMenu;
import static de.fraunhofer.ambos_3d.Screens.grantStorage;
import static de.fraunhofer.ambos_3d.Screens.items;
import static de.fraunhofer.ambos_3d.Screens.select;
import static de.fraunhofer.ambos_3d.Screens.text;
import static de.fraunhofer.ambos_3d.Screens.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New order, filler slide, components, save, existing orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    /**
     * Shared by every test, both to read order JSON from intents and files and to write orders in
     * the app's format.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private static File orderFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AMBOS3D");
    }

    private Order orderOf(android.app.Activity screen) throws Exception {
        // The order travels as a JSON string in the OrderFillerAndParts.EXTRA_ORDER extra of the
        // intent that started the screen, so this returns exactly what the previous screen handed
        // on.
        return mapper.readValue(screen.getIntent().getStringExtra(OrderFillerAndParts.EXTRA_ORDER), Order.class);
    }

    /** A new order from the menu, up to step 2. */
    private static OrderFillerAndParts newOrder(String name, String id, String client) {
        // fromMenu also grants storage, so a later save in the same test does not ask again unless
        // the test denies it.
        OrderNameAndNumber step1 = fromMenu("Neuer Auftrag", OrderNameAndNumber.class);
        type(step1, R.id.editep1_txt_ordername, name);
        type(step1, R.id.editep1_txt_ordernumber, id);
        type(step1, R.id.editep1_txt_orderauthor, client);
        click(step1, "Weiter");
        return follow(step1, OrderFillerAndParts.class);
    }

    /**
     * Position is the index in the filler slide spinner; the tests below show that index 1 appears
     * in step 2 as "Füllschieber: 2" and is named "Füllschieber groß".
     */
    private static OrderFillerAndParts chooseFillerSlide(OrderFillerAndParts step2, int position) {
        click(step2, "Füllschieber");
        FillerSlideChoice choice = follow(step2, FillerSlideChoice.class);
        select(choice, R.id.editide_spinner_fillerslide, position);
        click(choice, "Übernehmen");
        return follow(choice, OrderFillerAndParts.class);
    }

    @Test
    public void newOrderShowsInStep2AndBackToStep1KeepsIt() {
        OrderFillerAndParts step2 = newOrder("Pumpe", "4711", "Kunde A");
        // Step 2 lists four lines for the order itself and shows "nicht gesetzt" while no filler
        // slide has been chosen.
        assertEquals(asList("Auftragsname: Pumpe", "ID-Nummer: 4711", "Auftraggeber: Kunde A",
                "Füllschieber: nicht gesetzt"), items(step2, R.id.ordeils_list));

        // Going back must refill step 1 from the order it is handed, not open it blank.
        click(step2, "Schritt 1");
        OrderNameAndNumber step1 = follow(step2, OrderNameAndNumber.class);
        assertEquals("Pumpe", text(step1, R.id.editep1_txt_ordername));
        assertEquals("4711", text(step1, R.id.editep1_txt_ordernumber));
        assertEquals("Kunde A", text(step1, R.id.editep1_txt_orderauthor));
    }

    @Test
    public void pickedFillerSlideIsSetOnTheOrderAndStep2ShowsItsId() throws Exception {
        OrderFillerAndParts step2 = chooseFillerSlide(newOrder("Pumpe", "4711", "Kunde A"), 1);
        assertEquals("Füllschieber: 2", items(step2, R.id.ordeils_list).get(3));
        // Checks both the id shown in the list and the slide object set on the order that is
        // passed on.
        assertEquals("Füllschieber groß", orderOf(step2).getFillerSlide().getFillerSlideName());
    }

    @Test
    public void componentsAreAddedDeletedAndHandedToStep2() throws Exception {
        OrderFillerAndParts step2 = newOrder("Pumpe", "4711", "Kunde A");
        click(step2, "Komponenten");
        ComponentsToPick pick = follow(step2, ComponentsToPick.class);
        // Assigning cannot be switched on before any component has been added.
        assertFalse(pick.findViewById(R.id.editder_button_assigning).isEnabled());

        // a hose: quantity 2, on the filler slide at place 3, in a box, packed first
        select(pick, R.id.editder_spinner_partsgrp, 2);
        // Group index 2 offers two hoses; element index 1 picks "Schlauch 8 mm".
        assertEquals(asList("Schlauch 6 mm", "Schlauch 8 mm"), items(pick, R.id.editder_spinner_element));
        select(pick, R.id.editder_spinner_element, 1);
        // The spinner positions become the stored numbers: quantity position 2 shows as "Anzahl:
        // 2", place 3 becomes fillerSlidePlace 3, and packing position 1 becomes "Packreihenfolge:
        // 1".
        select(pick, R.id.editder_spinner_quantity_component, 2);
        // The box is ticked by a click, as a user would, before the place is chosen.
        pick.findViewById(R.id.editder_checkbox_on_fillerslide).performClick();
        select(pick, R.id.editder_spinner_fillerslide_place, 3);
        ((CheckBox) pick.findViewById(R.id.editder_checkbox_in_box)).setChecked(true);
        select(pick, R.id.editder_spinner_packing_order, 1);
        click(pick, "Hinzufügen");
        // Each add restarts the picking screen with the updated list, so the variable must be
        // replaced by the new screen.
        pick = follow(pick, ComponentsToPick.class);

        // a screw with "choose" left in the number spinners, and a place picked but the box unchecked
        select(pick, R.id.editder_spinner_partsgrp, 4);
        pick.findViewById(R.id.editder_checkbox_on_fillerslide).performClick();
        select(pick, R.id.editder_spinner_fillerslide_place, 2);
        // The second click unticks the box again, so the test later expects the screw's place to
        // be 0 even though position 2 was picked.
        pick.findViewById(R.id.editder_checkbox_on_fillerslide).performClick();
        click(pick, "Hinzufügen");
        pick = follow(pick, ComponentsToPick.class);

        // a manual, then deleted again
        select(pick, R.id.editder_spinner_partsgrp, 3);
        click(pick, "Hinzufügen");
        pick = follow(pick, ComponentsToPick.class);
        // With the hose, the screw and the manual added, the screen counts three components in the
        // order.
        assertEquals("3", ((android.widget.TextView) pick.findViewById(
                R.id.editder_txt_dynamic_quantity_component_in_order)).getText().toString());
        ListView list = (ListView) pick.findViewById(R.id.ordeils_list);
        // Index 2 is the manual, the third entry; with the toggle off, clicking it must start
        // nothing.
        shadowOf(list).performItemClick(2);
        assertEquals(null, shadowOf(pick).getNextStartedActivity());
        ((ToggleButton) pick.findViewById(R.id.editder_toggle_assigning)).setChecked(true);
        // With assigning on, the same click deletes that entry and restarts the screen, leaving
        // two lines.
        shadowOf(list).performItemClick(2);
        pick = follow(pick, ComponentsToPick.class);
        assertEquals(asList(
                "Komponente: Schlauch 8 mm, Anzahl: 2, Füllschieber: ja, In Box: ja, Packreihenfolge: 1",
                "Komponente: Schraube M4, Anzahl: 0, Füllschieber: nein, In Box: nein, Packreihenfolge: 0"),
                items(pick, R.id.ordeils_list));

        click(pick, "Fertig");
        step2 = follow(pick, OrderFillerAndParts.class);
        // Six lines: the four order lines plus one line per component.
        assertEquals(6, items(step2, R.id.ordeils_list).size());
        List<Component> components = orderOf(step2).getComponents();
        assertTrue(components.get(0) instanceof Hose);
        assertEquals(3, components.get(0).getFillerSlidePlace());
        assertTrue(components.get(1) instanceof Screw);
        assertEquals(0, components.get(1).getFillerSlidePlace());
        // The count kept on the order matches the two components left after the delete.
        assertEquals(2, orderOf(step2).getNumComponents());
    }

    @Test
    public void savingWritesTheOrderFileOnceStoragePermissionIsGranted() throws Exception {
        // Filler slide position 0 and parts group 1 give a component that must come back from the
        // saved file as a Hosenipple.
        OrderFillerAndParts step2 = chooseFillerSlide(newOrder("Pumpe 2", "4711", "Kunde A"), 0);
        click(step2, "Komponenten");
        ComponentsToPick pick = follow(step2, ComponentsToPick.class);
        select(pick, R.id.editder_spinner_partsgrp, 1);
        click(pick, "Hinzufügen");
        pick = follow(pick, ComponentsToPick.class);
        click(pick, "Fertig");
        step2 = follow(pick, OrderFillerAndParts.class);

        File file = new File(orderFolder(), "Pumpe 2.json");
        // With the permission denied, the click must only request it and write nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(step2, "Speichern");
        assertFalse(file.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(step2).getLastRequestedPermission().requestedPermissions[0]);

        // the user grants it: the save runs without a second click
        grantStorage();
        // Robolectric shows no system dialog, so the callback is called directly, with the request
        // code from CheckAndSetPermission and a grant, as the system would call it after the user
        // agrees.
        step2.onRequestPermissionsResult(CheckAndSetPermission.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A save ends by opening the menu.
        follow(step2, MainActivity.class);
        Order saved = mapper.readValue(FileUtils.readFileToString(file, "UTF-8"), Order.class);
        // Comparing the serialised strings checks every field of the saved order against the order
        // step 2 held, without relying on equals in the model classes.
        assertEquals(mapper.writeValueAsString(orderOf(step2)), mapper.writeValueAsString(saved));
        // The class name shows that the JSON keeps the concrete component type, so a Hosenipple is
        // not read back as its base type.
        assertEquals("de.fraunhofer.ambos_3d.model.Hosenipple", saved.getComponents().get(0).getClass().getName());
    }

    @Test
    public void existingOrdersAreListedShownChangedAndDeleted() throws Exception {
        // Alpha gets filler slide index 1 and Beta none; each save writes "<name>.json" into the
        // order folder.
        click(chooseFillerSlide(newOrder("Alpha", "1", "Kunde A"), 1), "Speichern");
        click(newOrder("Beta", "2", "Kunde B"), "Speichern");
        // A workplace file in the same folder must not appear in the order list, since only two
        // names are expected below.
        Workplace workplace = new Workplace();
        workplace.setOrder(new Order());
        SavingString other = new SavingString();
        other.setFileNameForOrder("currentWorkplace");
        other.writeToFile(mapper.writeValueAsString(workplace));

        ExistingOrderChoice choice = fromMenu("Bestehende Aufträge", ExistingOrderChoice.class);
        List<String> names = items(choice, R.id.existro_spinner_order_select);
        // The list order is not fixed, so the names are checked as a set and then looked up by
        // index.
        assertEquals(2, names.size());
        assertTrue(names.containsAll(asList("Alpha", "Beta")));
        select(choice, R.id.existro_spinner_order_select, names.indexOf("Alpha"));
        assertEquals(asList("Auftragsname: Alpha", "ID-Nummer: 1", "Auftraggeber: Kunde A", "Füllschieber: 2"),
                items(choice, R.id.ordeils_list));

        // a changed name keeps the chosen filler slide
        click(choice, "Ändern");
        // Ändern opens step 1 filled from the selected stored order.
        OrderNameAndNumber step1 = follow(choice, OrderNameAndNumber.class);
        assertEquals("Alpha", text(step1, R.id.editep1_txt_ordername));
        assertEquals("1", text(step1, R.id.editep1_txt_ordernumber));
        type(step1, R.id.editep1_txt_ordername, "Gamma");
        click(step1, "Weiter");
        // After the rename, step 2 still shows Alpha's filler slide.
        assertEquals("Füllschieber: 2", items(follow(step1, OrderFillerAndParts.class), R.id.ordeils_list).get(3));

        choice = fromMenu("Bestehende Aufträge", ExistingOrderChoice.class);
        names = items(choice, R.id.existro_spinner_order_select);
        select(choice, R.id.existro_spinner_order_select, names.indexOf("Beta"));
        // Deleting removes the file at once and restarts the choice screen.
        click(choice, "Löschen");
        assertFalse(new File(orderFolder(), "Beta.json").exists());
        choice = follow(choice, ExistingOrderChoice.class);
        // Only Alpha is left, because the renamed order was never saved and so no Gamma file
        // exists.
        assertEquals(asList("Alpha"), items(choice, R.id.existro_spinner_order_select));
        click(choice, "Fertig");
        // Fertig returns to the menu.
        follow(choice, MainActivity.class);
    }

    @Test
    public void changingWithNoStoredOrderOrMissingFieldsLeavesThemBlank() throws Exception {
        ExistingOrderChoice choice = fromMenu("Bestehende Aufträge", ExistingOrderChoice.class);
        // With no stored order the spinner is empty, yet Ändern still opens step 1 with blank
        // fields rather than failing.
        assertEquals(0, items(choice, R.id.existro_spinner_order_select).size());
        click(choice, "Ändern");
        OrderNameAndNumber step1 = follow(choice, OrderNameAndNumber.class);
        assertEquals("", text(step1, R.id.editep1_txt_ordername));
        assertEquals("", text(step1, R.id.editep1_txt_ordernumber));
        assertEquals("", text(step1, R.id.editep1_txt_orderauthor));

        // a stored order without ID number and client
        SavingString file = new SavingString();
        file.setFileNameForOrder("Pumpe");
        // The order is built with a null ID number and a null client; step 1 must show these as
        // empty text.
        file.writeToFile(mapper.writeValueAsString(new Order("Pumpe", null, null, new FillerSlide(1))));
        // A fresh choice screen is needed so that the file written after the first screen opened
        // is listed.
        choice = fromMenu("Bestehende Aufträge", ExistingOrderChoice.class);
        click(choice, "Ändern");
        step1 = follow(choice, OrderNameAndNumber.class);
        assertEquals("Pumpe", text(step1, R.id.editep1_txt_ordername));
        assertEquals("", text(step1, R.id.editep1_txt_ordernumber));
        assertEquals("", text(step1, R.id.editep1_txt_orderauthor));
    }
}

/*
 * Builds the component list of an Order one entry at a time. The order travels between instances
 * of this activity as a JSON string in the EXTRA_ORDER extra, written and read with a Jackson
 * ObjectMapper. Adding or deleting a component changes the list, serializes the whole order,
 * finishes this instance and starts a new one, whose onCreate parses the string and shows one line
 * per component. The parts-group spinner chooses the element list and the component subclass, and
 * addMoreComponents fills that component from the other spinners and checkboxes. done passes the
 * finished order on to OrderFillerAndParts under the same key.
 */
package de.fraunhofer.ambos_3d.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.Component;
import de.fraunhofer.ambos_3d.model.Hose;
import de.fraunhofer.ambos_3d.model.Hosenipple;
import de.fraunhofer.ambos_3d.model.Manual;
import de.fraunhofer.ambos_3d.model.Order;
import de.fraunhofer.ambos_3d.model.Screw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComponentsToPick extends AppCompatActivity {
    private static final String TAG = ComponentsToPick.class.getSimpleName();
    /**
     * Extra key used both for restarting this activity and for handing the order to
     * OrderFillerAndParts.
     */
    public static final String EXTRA_ORDER = "de.fraunhofer.ambos_3d.ORDER";

    private ObjectMapper mapper;
    /**
     * Replaced by the parsed order when an extra is present. newComponentList is then set to its
     * components field, so adds and removes on that list change newOrder directly, and serializing
     * newOrder picks them up.
     */
    private Order newOrder;
    private List<Component> newComponentList;
    private ArrayAdapter<String> displayComponentsDetails;
    /**
     * Backing list of the ListView adapter. It must be changed in place, because the adapter keeps
     * this same object.
     */
    private List<String> displaySelectedComponents;
    /**
     * The object addComponentToList fills; the parts-group listener replaces it with a subclass
     * instance.
     */
    private Component current_component;

    private Spinner spinner_element;
    private Spinner spinner_quantity;
    private CheckBox checkbox_on_fillerslide;
    private Spinner spinner_fillerslide_place;
    private CheckBox checkbox_in_box;
    private Spinner spinner_packing_order;
    private ToggleButton deleteComponentToggleButton;
    private Button addComponentButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mapper = new ObjectMapper();
        newOrder = new Order();
        newComponentList = new ArrayList<>();
        current_component = new Component();


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_components_to_pick);

        // erstellt Listview und Adapter für die Komponentenliste
        displaySelectedComponents = new ArrayList<>();
        displayComponentsDetails = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, displaySelectedComponents);
        ListView localListView;
        localListView = (ListView) findViewById(R.id.ordeils_list);
        localListView.setAdapter(displayComponentsDetails);
        localListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks delete an entry only while the toggle button is checked; otherwise they
                // do nothing.
                if(deleteComponentToggleButton.isChecked()){
                    deleteComponentFromList(position);
                }
            }
        });

        //only shows if the order has been sent from a previous activity
        if (getIntent().hasExtra(EXTRA_ORDER)) {
            String newOrderString = getIntent().getStringExtra(EXTRA_ORDER);
            try {
                // A parse failure is only printed; newOrder keeps the empty Order from above and
                // that order is shown.
                newOrder = mapper.readValue(newOrderString, Order.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            makeStringForList(newOrder);
        }
        newComponentList = newOrder.components;
        // Counts list entries, not summed quantities.
        String numberOfPartsInOrder = Integer.toString(newComponentList.size());
        TextView numberOfPartsInOrderView = (TextView) findViewById(R.id.editder_txt_dynamic_quantity_component_in_order);
        numberOfPartsInOrderView.setText(numberOfPartsInOrder);


        // get all elements in xml files
        Spinner spinner_partsgrp = (Spinner) findViewById(R.id.editder_spinner_partsgrp);
        spinner_element = (Spinner) findViewById(R.id.editder_spinner_element);
        spinner_quantity = (Spinner) findViewById(R.id.editder_spinner_quantity_component);
        checkbox_on_fillerslide = (CheckBox) findViewById(R.id.editder_checkbox_on_fillerslide);
        spinner_fillerslide_place = (Spinner) findViewById(R.id.editder_spinner_fillerslide_place);
        checkbox_in_box = (CheckBox) findViewById(R.id.editder_checkbox_in_box);
        spinner_packing_order = (Spinner) findViewById(R.id.editder_spinner_packing_order);
        addComponentButton = (Button) findViewById(R.id.editder_button_assigning);
        deleteComponentToggleButton = (ToggleButton) findViewById(R.id.editder_toggle_assigning);

        // initialize adapters and spinner
        ArrayAdapter<CharSequence> adapter_partsgrp = ArrayAdapter.createFromResource(this,
                R.array.parts_grp, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapter_quantity= ArrayAdapter.createFromResource(this,
                R.array.quantity_component, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapter_fillerslide_place = ArrayAdapter.createFromResource(this,
                R.array.fillerslide_place, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> adapter_packing_order = ArrayAdapter.createFromResource(this,
                R.array.packing_order, android.R.layout.simple_spinner_item);

        adapter_partsgrp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter_quantity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter_fillerslide_place.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter_packing_order.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // spinner_element gets its adapter from the parts-group listener, and
        // spinner_fillerslide_place gets one only when the filler slide checkbox is checked.
        spinner_partsgrp.setAdapter(adapter_partsgrp);
        spinner_partsgrp.setOnItemSelectedListener(new SpinnerPartsgrpListener());
        spinner_quantity.setAdapter(adapter_quantity);
        spinner_packing_order.setAdapter(adapter_packing_order);

        // Android reports the initial selection to the listener, so SpinnerPartsgrpListener runs
        // for whichever group sits at position 0.
        spinner_partsgrp.setSelection(0);
        spinner_quantity.setSelection(0);
        spinner_fillerslide_place.setSelection(0);
        spinner_packing_order.setSelection(0);

        // listener for the filler slide checkbox
        checkbox_on_fillerslide.setOnClickListener(new CheckboxOnFillerSlide());

        // =========== End onCreate =================
    }


    /**
     * Copies the current widget values into the given component and appends it by reference to
     * newComponentList, and with it to newOrder.
     */
    public void addComponentToList(Component component){
        component.setName((String) spinner_element.getSelectedItem());

        int spinner_quantity_pos = spinner_quantity.getSelectedItemPosition();
        String[] spinner_quantity_possible_value = getResources().getStringArray(R.array.quantity_component);
        int spinner_quantity_value;
        // Position 0 counts as no choice and gives 0. Any other position is parsed from the
        // resource entry, e.g. the text "5" gives 5, so every entry past index 0 must be an
        // integer string or Integer.valueOf throws NumberFormatException.
        if(spinner_quantity.getSelectedItemPosition()!=0){
            spinner_quantity_value = Integer.valueOf(spinner_quantity_possible_value[spinner_quantity_pos]);
        } else {
            spinner_quantity_value = 0;
        }
        component.setQuantity(spinner_quantity_value);

        component.setWithinFillerSlide(checkbox_on_fillerslide.isChecked());

        int spinner_fillerslide_place_pos = spinner_fillerslide_place.getSelectedItemPosition();
        String[] spinner_fillerslide_place_possible_value = getResources().getStringArray(R.array.fillerslide_place);
        int spinner_fillerslide_place_value;
        // The place is read only while the checkbox is checked; otherwise it is 0 whatever the
        // spinner shows. The same rule holds for position 0 and integer entries as with quantity.
        if((component.getWithinFillerSlide()) && (spinner_fillerslide_place.getSelectedItemPosition()!=0)){
            spinner_fillerslide_place_value = Integer.valueOf(spinner_fillerslide_place_possible_value[spinner_fillerslide_place_pos]);
        } else {
            spinner_fillerslide_place_value = 0;
        }
        component.setFillerSlidePlace(spinner_fillerslide_place_value);

        component.setWithinBox(checkbox_in_box.isChecked());

        int spinner_packing_order_pos = spinner_packing_order.getSelectedItemPosition();
        String[] spinner_packing_order_possible_value = getResources().getStringArray(R.array.packing_order);
        int spinner_packing_order_value;
        // Same rule for packing order: position 0 gives 0 and other entries are parsed as
        // integers.
        if(spinner_packing_order.getSelectedItemPosition()!=0){
            spinner_packing_order_value = Integer.valueOf(spinner_packing_order_possible_value[spinner_packing_order_pos]);
        } else {
            spinner_packing_order_value = 0;
        }
        component.setPackingOrder(spinner_packing_order_value);

        newComponentList.add(component);
    }

    /**
     * The ListView position equals the list index because makeStringForList adds one line per
     * component in list order. If serialization fails, the entry is gone from memory but the
     * screen is not refreshed.
     */
    private void deleteComponentFromList(int positionOfComponentToDelete) {
        Intent intent = new Intent(ComponentsToPick.this, ComponentsToPick.class);
        newComponentList.remove(positionOfComponentToDelete);
        try {
            String newOrderString =  mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            // finish() before startActivity lets the new instance, carrying the changed order,
            // replace this one instead of stacking on it.
            finish();
            startActivity(intent);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void makeStringForList(Order order){
        // Cleared first so a second call does not duplicate lines.
        displaySelectedComponents.clear();
        if (order.components.size() != 0) {
            for(Component component : order.components){
                displaySelectedComponents.add(  getString(R.string.component) + ": " +
                        component.getName() + ", " +
                                getString(R.string.quantity) + ": " +
                                component.getQuantity() + ", " +
                                getString(R.string.fillerslide) + ": " +
                                component.isWithinFillerSlideString() + ", " +
                                getString(R.string.in_box) + ": " +
                                component.isWithinBoxString() + ", " +
                                getString(R.string.pack_order) + ": " +
                                component.getPackingOrder());
            }
        }
        // Required because the backing list was changed behind the adapter's back.
        displayComponentsDetails.notifyDataSetChanged();
    }


    public void done(View view) {
        // Sets the order's components from the working list before it is serialized.
        newOrder.setComponents(newComponentList);
        Log.d(TAG, "numComponents: " +Integer.toString(newOrder.getNumComponents())+ " components in list: "+Integer.toString(newComponentList.size()));
        // This activity is not finished, so going back from OrderFillerAndParts returns here.
        Intent intent = new Intent(ComponentsToPick.this, OrderFillerAndParts.class);
        try {
            String newOrderString =  mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            startActivity(intent);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds current_component with the current widget values, then restarts with the serialized
     * order. The restart resets every spinner to position 0 and gives a fresh Component for the
     * next entry.
     */
    public void addMoreComponents(View view) {
        Intent intent = new Intent(ComponentsToPick.this, ComponentsToPick.class);
        addComponentToList(current_component);
        try {
            String newOrderString =  mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            finish();
            startActivity(intent);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void backToMainActivity(View view) {
        // return to previous activity
        finish();
    }

    /**
     * Attaches a new place adapter on every click that leaves the box checked, which resets the
     * place selection to the first entry. Unchecking keeps the adapter, but addComponentToList
     * then ignores the place.
     */
    private class CheckboxOnFillerSlide implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Is the view now checked?
            boolean checked = ((CheckBox) v).isChecked();
            if (checked) {
                ArrayAdapter<CharSequence> adapter_fillerslide_place = ArrayAdapter.createFromResource(ComponentsToPick.this, R.array.fillerslide_place, android.R.layout.simple_spinner_item);
                adapter_fillerslide_place.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_fillerslide_place.setAdapter(adapter_fillerslide_place);
            }
        }
    }


    /**
     * Matches the selected text against group string resources. Each known group loads its element
     * array into spinner_element, creates the matching component subclass and enables the add
     * button. The choose-group text disables the button, and any other text changes nothing.
     */
    private class SpinnerPartsgrpListener implements android.widget.AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String partsgroup = (String) parent.getItemAtPosition(position);

            if (getResources().getString(R.string.parts_grp_choose_grp).equals(partsgroup)) {
                addComponentButton.setEnabled(false);
            }
            if (getResources().getString(R.string.parts_grp_misc).equals(partsgroup)) {
                ArrayAdapter<CharSequence> adapter_element = ArrayAdapter.createFromResource(ComponentsToPick.this,
                        R.array.misc_array, android.R.layout.simple_spinner_item);
                adapter_element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_element.setAdapter(adapter_element);
                // The misc group is represented by a Hosenipple instance.
                current_component = new Hosenipple();
                addComponentButton.setEnabled(true);
            }
            if (getResources().getString(R.string.parts_grp_hose).equals(partsgroup)) {
                ArrayAdapter<CharSequence> adapter_element = ArrayAdapter.createFromResource(ComponentsToPick.this,
                        R.array.hose_array, android.R.layout.simple_spinner_item);
                adapter_element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_element.setAdapter(adapter_element);
                current_component = new Hose();
                addComponentButton.setEnabled(true);
            }
            if (getResources().getString(R.string.parts_grp_manual).equals(partsgroup)) {
                ArrayAdapter<CharSequence> adapter_element = ArrayAdapter.createFromResource(ComponentsToPick.this,
                        R.array.manual_array, android.R.layout.simple_spinner_item);
                adapter_element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_element.setAdapter(adapter_element);
                current_component = new Manual();
                addComponentButton.setEnabled(true);
            }
            if (getResources().getString(R.string.parts_grp_screw).equals(partsgroup)) {
                ArrayAdapter<CharSequence> adapter_element = ArrayAdapter.createFromResource(ComponentsToPick.this,
                        R.array.screw_array, android.R.layout.simple_spinner_item);
                adapter_element.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_element.setAdapter(adapter_element);
                current_component = new Screw();
                addComponentButton.setEnabled(true);
            }
        }


        public void onNothingSelected(AdapterView<?> parent) {
        }

    }
}

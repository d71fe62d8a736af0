/*
 * Lists the stored orders, shows the details of the selected one, and lets the user change, delete
 * or confirm it. onCreate reads each .json file in the AMBOS3D storage directory into an Order,
 * but only when storage permission is already granted, and fills parallel name and order lists
 * that back the order spinner. Choosing an entry copies that order into newOrder and rebuilds the
 * detail list through makeStringForList. change sends newOrder as JSON to OrderNameAndNumber,
 * delete removes the file named after the selected entry and restarts this activity, and done
 * returns to MainActivity with newOrder.
 */
package de.fraunhofer.ambos_3d.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Component;
import de.fraunhofer.ambos_3d.model.Order;
import de.fraunhofer.ambos_3d.model.SavingString;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ExistingOrderChoice extends AppCompatActivity {
    private Spinner spinnerOrderSelect;
    /**
     * The adapter wraps displaySelectedOrder itself, so lines added through either object land in
     * the same list shown by the ListView.
     */
    private ArrayAdapter<String> displayOrderDetails;//ArrayAdapter verwaltet die Ausgewählten Komponenten
    private List<String> displaySelectedOrder;//Liste der Ausgewählten Komponenten
    private List<String> orderNameListForSpinner;
    /**
     * Filled in step with orderNameListForSpinner, so spinner position i maps to
     * orderListForSpinner.get(i).
     */
    private List<Order> orderListForSpinner;
    private ListView localListView;             //Listenansicht
    private String tempOrderString;             //temorärer JSON String
    private SavingString savingString;                //Klasse für Speichern
    private HashMap<String, Order> orderMap;            //Temporäre Map für den Auftrag
    private Order newOrder;                       //Neuer Auftrag
    private ObjectMapper mapper = new ObjectMapper();   //JackSon ObjektMapper
    //Intent für die nächste Activity
    public static final String EXTRA_ORDER = "de.fraunhofer.ambos_3d.ORDER";
    private static final String TAG = ExistingOrderChoice.class.getSimpleName();//Tag, wird für die Log-datei benötigt


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_order_choice);
        newOrder = new Order();
        orderMap = new HashMap<>();//Neue Map anlegen
        orderNameListForSpinner = new ArrayList<>(); //Liste für den Spinner mit den Aufträgen
        orderListForSpinner = new ArrayList<>();
        displaySelectedOrder = new ArrayList<>();//Liste für die zusammengestellte Komponenten
        displayOrderDetails = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,displaySelectedOrder);//Leere adapter öffnen
        localListView = (ListView) findViewById(R.id.ordeils_list); //lokale listView holen
        localListView.setAdapter(displayOrderDetails); //lokales adapter ListView übergeben

        savingString = new SavingString();//Speichern String holen
        File baseDir = savingString.getStorageDir("AMBOS3D");

        //Sicherheitsabfrage Permission wegen Android ab version 6
        CheckAndSetPermission oCheckAndSetPermission = new CheckAndSetPermission(this);
        // Without permission only the request is made: no order is read and the spinner gets no
        // adapter until the activity is created again.
        if (!oCheckAndSetPermission.hasPermission()) {
            oCheckAndSetPermission.requestPermission();
        } else {

        if (baseDir.isDirectory()) {
            for (File file : baseDir.listFiles(JSON_FILTER)) {
                // Reset so that a file which could not be read does not reparse the previous
                // file's text.
                tempOrderString = "";
                try {
                    tempOrderString = FileUtils.readFileToString(file,"UTF-8");
                } catch (IOException e) {
                                    Log.e(TAG, "Could not read file.", e);
                }
                Order tempOrder;
                try {
                   tempOrder = mapper.readValue(tempOrderString, Order.class);
                } catch (Exception e) {
                    Log.e(TAG, "Could not parse file " + file.getName(), e);
                    continue;
                }
                        // A repeated order name overwrites its orderMap entry, while both lists
                        // keep every parsed order.
                        String tempOrderName = tempOrder.getOrderName();
                orderMap.put(tempOrderName,tempOrder);
                orderNameListForSpinner.add(tempOrderName);
                orderListForSpinner.add(tempOrder);
            }
        }

        //Auswahlfeld Auftrag und dazugehörige Komponenten
        spinnerOrderSelect = (Spinner)findViewById(R.id.existro_spinner_order_select);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapterOrderSelect = new ArrayAdapter(this, android.R.layout.simple_spinner_item, orderNameListForSpinner);
        // Specify the layout to use when the list of choices appears
        adapterOrderSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerOrderSelect.setOnItemSelectedListener(new SpinnerOrderSelectListener());
        spinnerOrderSelect.setAdapter(adapterOrderSelect);
        // Selecting position 0 lets the listener show the first order's details and make it
        // newOrder.
        spinnerOrderSelect.setSelection(0);
        }
    }

    /**
     * Setzt den ausgewählten Auftrag für diese Activity
     */
    private void setSelectedOrderToNewOrder(Order order){
        // newOrder is what change, delete and done serialize into their intents.
        newOrder = order;

    }

    private class SpinnerOrderSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView,int position, long id) {
            // Both calls take the same list entry, so the details shown always belong to newOrder.
            makeStringForList(orderListForSpinner.get(position));
            setSelectedOrderToNewOrder(orderListForSpinner.get(position));
        }
        @Override
        public void onNothingSelected(AdapterView<?> parentView) {

        }
    }

    /**
     * Clears the list and adds name, ID number and client, then a filler slide line, then one line
     * per component with quantity, filler-slide and box flags and packing order; an order with two
     * components yields six lines.
     */
    private void makeStringForList(Order order){
        displaySelectedOrder.clear();
        displaySelectedOrder.add(getString(R.string.order_name) + ": " +order.orderName);
        displaySelectedOrder.add(getString(R.string.id_number)+ ": " + order.orderIDNumber);
        displaySelectedOrder.add(getString(R.string.client)+ ": " + order.orderClient);
        // A null filler slide gets a placeholder line instead of an ID.
        if(order.fillerSlide != null){
            displayOrderDetails.add(getString(R.string.fillerslide)+": "+ order.fillerSlide.getFillerSlideID());}
        else{
            displayOrderDetails.add(getString(R.string.filler_slide_not_set));}



        // order.components must not be null; an empty list adds no component lines.
        if(order.components.size() != 0 ){
            for(Component component: order.components){
                displaySelectedOrder.add(getString(R.string.component) +": "+component.getName()+", "+getString(R.string.quantity) +": "+component.getQuantity()+", "+ getString(R.string.fillerslide)+": "+component.isWithinFillerSlideString()+", "+ getString(R.string.in_box)+": "+component.isWithinBoxString()+", "+ getString(R.string.pack_order)+": "+component.getPackingOrder());
            }
        }

        // Lines were added straight to displaySelectedOrder, which bypasses the adapter's own
        // notifications, so the ListView is refreshed here.
        displayOrderDetails.notifyDataSetChanged();//ListView über geänderte Daten informieren

    }
    /**
     * finish() only marks this activity to end, so startActivity on the next line still runs and
     * OrderNameAndNumber receives newOrder.
     */
    public void change(View v){
        Intent  intent = new Intent(this, OrderNameAndNumber.class); //intent für OrderNameAndNumber
        try {
            String newOrderString = mapper.writeValueAsString(newOrder);//Die Auftragsobjekt wird in String umgewandelt
            intent.putExtra(EXTRA_ORDER, newOrderString);
            finish();
            startActivity(intent);//starte die nächste Activity
        } catch (JsonProcessingException e) {
            e.printStackTrace();//Fehlermeldungen ausgeben
        } catch (IOException e) {
            Log.e("Exception", "change fail: " + e.toString());
        }
    }
    /**
     * Deletes the file whose name is the selected spinner entry plus ".json", e.g. entry "Pumpe"
     * removes "Pumpe.json"; a file under another name holding that order is kept.
     */
    public void delete(View v){
        Intent  intent = new Intent(this, ExistingOrderChoice.class); //intent für Neustart dieser Activity

        try {
            savingString = new SavingString();//Speichern String holen
            File baseDir = savingString.getStorageDir("AMBOS3D");

            //Sicherheitsabfrage Permission wegen Android ab version 6
            CheckAndSetPermission oCheckAndSetPermission = new CheckAndSetPermission(this);
            // Without permission the method returns before deleting anything and without
            // restarting.
            if (!oCheckAndSetPermission.hasPermission()) {
                oCheckAndSetPermission.requestPermission();
                return;
            }


                if (baseDir.isDirectory()) {
                    for (File file : baseDir.listFiles(JSON_FILTER)) {
                        if (file.getName().equals(spinnerOrderSelect.getSelectedItem() + ".json")) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                Log.e(TAG, "Could not delete file.", e);
                            }
                        }
                    }
                }
        }catch (Exception e) {
            Log.e("Exception", "delete fail: " + e.toString());
        }
        // Starting this activity again re-reads the directory, so the deleted order no longer
        // appears in the spinner.
        try {
            String newOrderString = mapper.writeValueAsString(newOrder);//Die Auftragsobjekt wird in String umgewandelt
            intent.putExtra(EXTRA_ORDER, newOrderString);
            finish();
            startActivity(intent);//starte diese Activity neu
        } catch (JsonProcessingException e) {
            e.printStackTrace();//Fehlermeldungen ausgeben
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends newOrder as JSON to MainActivity and ends this activity.
     */
    public void done(View v){
        Intent  intent = new Intent(this, MainActivity.class); //intent für MainActivity
        try {
            String newOrderString = mapper.writeValueAsString(newOrder);//Die Auftragsobjekt wird in String umgewandelt
            intent.putExtra(EXTRA_ORDER, newOrderString);
            finish();
            startActivity(intent);//starte die MainActivity
        } catch (JsonProcessingException e) {
            e.printStackTrace();//Fehlermeldungen ausgeben
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void backToMainActivity(View v){
        finish();
    }

    private static final FilenameFilter JSON_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Case-sensitive: only names ending in lower-case ".json" are accepted.
            if (name.endsWith(".json")) {

                return true;
            } else {

                return false;
            }
        }
    };
}

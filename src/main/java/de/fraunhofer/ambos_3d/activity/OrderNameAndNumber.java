/*
 * First step of the order editor: three text fields for name, ID number and client, plus a summary
 * list of the whole order. When an order arrives as JSON, its values prefill the fields and clear
 * orderWasEmpty. editNewOrderStep2 then either builds a new Order from the fields or copies them
 * into the received one, encodes it and replaces this screen with OrderFillerAndParts.
 */
package de.fraunhofer.ambos_3d.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.Component;
import de.fraunhofer.ambos_3d.model.FillerSlide;
import de.fraunhofer.ambos_3d.model.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrderNameAndNumber extends AppCompatActivity {

    public static final String EXTRA_ORDER = "de.fraunhofer.ambos_3d.ORDER";

    private ArrayAdapter<String> displayOrderDetails;
    private List<String> displaySelectedOrder;
    private ListView localListView;

    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Starts as an empty Order, so the summary list and step 2 have an order even when none was
     * passed or decoding fails.
     */
    private Order newOrder = new Order();

    private EditText orderName;
    private EditText orderIDNumber;
    private EditText orderClient;
    /**
     * Stays true unless at least one received field was prefilled. In editNewOrderStep2 it decides
     * whether the received order's filler slide and components are kept.
     */
    private boolean orderWasEmpty = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_name_and_number);

        displaySelectedOrder = new ArrayList<>();
        displayOrderDetails = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displaySelectedOrder);
        localListView = (ListView) findViewById(R.id.ordeils_list);
        localListView.setAdapter(displayOrderDetails);

        //übergebene Daten aus der vorherigen Activity extrahieren
        if (getIntent().hasExtra(EXTRA_ORDER)) {
            String newOrderString = getIntent().getStringExtra(EXTRA_ORDER);
            try {
                newOrder = mapper.readValue(newOrderString, Order.class);
            } catch (IOException e) {
                // After a decode failure, newOrder keeps its previous value and the checks below
                // run on it.
                Log.e("Exception", "mapper.readValue fail: " + e.toString());
            }

            // A missing value or the not-set placeholder leaves its field blank.
            if ((newOrder.getOrderName() != null) && (!newOrder.getOrderName().equals(getString(R.string.name_not_set)))) {
                orderName = (EditText) findViewById(R.id.editep1_txt_ordername);
                orderName.setText(newOrder.getOrderName());
                // One prefilled field is enough to keep the received order.
                orderWasEmpty = false;

            } else {
                orderName = (EditText) findViewById(R.id.editep1_txt_ordername);
            }

            if ((newOrder.getOrderIDNumber() != null) && (!newOrder.getOrderIDNumber().equals(getString(R.string.client_not_set)))) {
                orderIDNumber = (EditText) findViewById(R.id.editep1_txt_ordernumber);
                orderIDNumber.setText(newOrder.getOrderIDNumber());
                orderWasEmpty = false;
            } else {
                orderIDNumber = (EditText) findViewById(R.id.editep1_txt_ordernumber);
            }

            if ((newOrder.getOrderClient() != null) && (!newOrder.getOrderClient().equals(getString(R.string.client_not_set)))) {
                orderClient = (EditText) findViewById(R.id.editep1_txt_orderauthor);
                orderClient.setText(newOrder.getOrderClient());
                orderWasEmpty = false;
            } else {
                orderClient = (EditText) findViewById(R.id.editep1_txt_orderauthor);
            }
        } else {//keine Order übergeben

            // With no order passed, the fields start empty and orderWasEmpty stays true.
            orderName = (EditText) findViewById(R.id.editep1_txt_ordername);
            orderIDNumber = (EditText) findViewById(R.id.editep1_txt_ordernumber);
            orderClient = (EditText) findViewById(R.id.editep1_txt_orderauthor);
        }
        // The list shows the received order, not the field contents. Typing in the fields does not
        // update it.
        makeStringForList(newOrder);
    }
    //-------------------------------------------------------------------
    //------------------------listView updaten---------------------------
    private void makeStringForList(Order order) {
        // Same row layout as in OrderFillerAndParts: name, ID number, client, a filler slide row,
        // then one row per component.
        displaySelectedOrder.clear();
        displaySelectedOrder.add(getString(R.string.order_name) + ": " +order.orderName);
        displaySelectedOrder.add(getString(R.string.id_number) + ": " +order.orderIDNumber);
        displaySelectedOrder.add(getString(R.string.client) + ": " +order.orderClient);
        if (order.getFillerSlide() != null && order.getFillerSlide().getFillerSlideID() != -1) {
            // Unlike step 2, this row shows the FillerSlide object's string form rather than its
            // ID.
            displayOrderDetails.add(getString(R.string.fillerslide) + ": " + order.getFillerSlide());
        } else {
            displayOrderDetails.add(getString(R.string.filler_slide_not_set));
        }
        if (order.components.size() != 0) {
            for (Component component : order.components) {
                displaySelectedOrder.add(getString(R.string.component) + ": " + component.getName() + ", "
                        + getString(R.string.quantity) + ": " +component.getQuantity() + ", "
                        + getString(R.string.fillerslide) + ": " + component.isWithinFillerSlideString() + ", "
                        + getString(R.string.in_box) + ": " + component.isWithinBoxString() + ", "
                        + getString(R.string.pack_order) + ": " + component.getPackingOrder());
            }
        }
        displayOrderDetails.notifyDataSetChanged();
    }

    //-------------------------------------------------------------------
    //----------------------weiter zu Schritt 2--------------------------
    public void editNewOrderStep2(View view) {
        Intent intent = new Intent(this, OrderFillerAndParts.class);

        // A brand-new Order is built from the three fields and a fresh FillerSlide. A received
        // order whose three fields were all blank or placeholders therefore loses its filler slide
        // and components here.
        if (orderWasEmpty) {
            String id = "nicht gesetzt";
            try {
                id = orderIDNumber.getText().toString();
            } catch (NumberFormatException ignored) {
            }
            newOrder = new Order(orderName.getText().toString(), id, orderClient.getText().toString(), new FillerSlide());

        } else {
            // Only the three text fields are overwritten, so the filler slide and components
            // chosen in later steps survive a trip back to step 1.
            newOrder.orderName = orderName.getText().toString();
            newOrder.orderIDNumber = orderIDNumber.getText().toString();
            newOrder.orderClient = orderClient.getText().toString();
        }
        try {
            String newOrderString = mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            // Finishing first keeps step 1 off the back stack, so going back from step 2 does not
            // return here.
            finish();
            startActivity(intent);
        } catch (JsonProcessingException e) {
            Log.e("Exception", "mapper.write fail: " + e.toString());
        }
    }

    //-------------------------------------------------------------------
    //------------------------Navigation Buttons-------------------------

    public void backToMainActivity(View view) {
        // Leaves without passing anything on, so typed values are discarded.
        finish();

    }
}

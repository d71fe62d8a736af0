/*
 * Second step of the order editor: it shows the order received as JSON as a summary list and
 * branches from it. selectFillerSlide and assigningPartsToOrder send the current order to the
 * filler slide and component screens, backToStep1 sends it back to OrderNameAndNumber, and done
 * writes it as JSON to a file named after the order. Saving needs the storage permission. Without
 * it, done only asks, and the permission callbacks call done again once it is granted. The order
 * travels only as the JSON extra, so each screen works on its own decoded copy.
 */
package de.fraunhofer.ambos_3d.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Component;
import de.fraunhofer.ambos_3d.model.Order;
import de.fraunhofer.ambos_3d.model.SavingString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrderFillerAndParts extends AppCompatActivity {

    /**
     * Must stay equal to the key used by the other order screens, since each one reads and writes
     * the extra under its own constant.
     */
    public static final String EXTRA_ORDER = "de.fraunhofer.ambos_3d.ORDER";
    private static final String TAG = OrderFillerAndParts.class.getSimpleName();
    /**
     * Backed by displaySelectedOrder, so changes to that list show after notifyDataSetChanged.
     */
    private ArrayAdapter<String> displayOrderDetails;
    private List<String> displaySelectedOrder;
    private ListView localListView;

    private ObjectMapper mapper = new ObjectMapper();
    Order newOrder = new Order();

    private CheckAndSetPermission checkAndSetPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_filler_and_parts);

        // The list must exist before the adapter is built on it.
        displaySelectedOrder = new ArrayList<>();
        displayOrderDetails = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, displaySelectedOrder);
        localListView = (ListView) findViewById(R.id.ordeils_list);
        localListView.setAdapter(displayOrderDetails);

        //Hilfsobjekt zum Prüfen und Anfordern der Permissions
        checkAndSetPermission = new CheckAndSetPermission(OrderFillerAndParts.this);

        //übergebene Daten aus Bestandsteileingabe extrahieren
        if (getIntent().hasExtra(EXTRA_ORDER)) {
            String newOrderString = getIntent().getStringExtra(EXTRA_ORDER);
            Log.d(TAG, newOrderString);
            try {
                // On a decode failure the warning is logged and the empty default Order is shown.
                newOrder = mapper.readValue(newOrderString, Order.class);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        makeStringForList(newOrder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for the storage permission request retries the save once permission is
        // granted. done ignores its View, so null is accepted.
        if (requestCode == CheckAndSetPermission.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && checkAndSetPermission.hasPermission()) {
            done(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer to the request made in done comes here and runs the retry above.
        onActivityResult(requestCode, RESULT_OK, null);
    }

    //Button für Bestandsteile----------------------------------------------

    public void selectFillerSlide(View view) {
        Intent intent = new Intent(this, FillerSlideChoice.class);
        try {
            // The order is encoded at click time. This screen is not finished, so it stays on the
            // back stack under the chooser.
            String newOrderString = mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            startActivity(intent);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
    public void assigningPartsToOrder(View view) {
        Intent intent = new Intent(this, ComponentsToPick.class);
        try {
            String newOrderString = mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            startActivity(intent);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    //-------------------------------------------------------------------
    //------------------------listView updaten---------------------------
    private void makeStringForList(Order order) {
        // Rows are rebuilt from scratch: name, ID number, client, one filler slide row, then one
        // row per component. Example: an order with two components yields six rows.
        displaySelectedOrder.clear();
        displaySelectedOrder.add(getString(R.string.order_name) + ": " +order.orderName);
        displaySelectedOrder.add(getString(R.string.id_number) + ": " +order.orderIDNumber);
        displaySelectedOrder.add(getString(R.string.client) + ": " +order.orderClient);
        // A filler slide ID of -1 counts as not set, the same as a missing slide. Adding through
        // the adapter appends to displaySelectedOrder, so this row still lands after the client
        // row.
        if (order.getFillerSlide() != null && order.getFillerSlide().getFillerSlideID() != -1) {
            displayOrderDetails.add(getString(R.string.fillerslide) + ": " + order.fillerSlide.getFillerSlideID());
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
    //------------------------in Datei speichern-------------------------

    public void done(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // fordert permissions an, falls noch nicht gesetzt
        if (!checkAndSetPermission.hasPermission()) {
            // Nothing is saved on this click. The save is retried once the permission is granted.
            checkAndSetPermission.requestPermission();
            // es sind permissions gesetzt
        } else {
            // The order name becomes the file name through SavingString, and the file content is
            // the full order JSON.
            String saveNameForOrder = newOrder.getOrderName();
            SavingString newFileSave = new SavingString();
            newFileSave.setFileNameForOrder(saveNameForOrder);
            try {
                String newOrderString = mapper.writeValueAsString(newOrder);
                newFileSave.writeToFile(newOrderString);
                // Only a successful write leaves the screen. On an encoding or I/O error the stack
                // trace is printed and the user stays here with the order unchanged.
                finish();
                startActivity(intent);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    //-------------------------------------------------------------------
    //------------------------Navigation Buttons-------------------------

    public void backToStep1(View view) {
        Intent intent = new Intent(this, OrderNameAndNumber.class);
        try {
            // Passing the order back lets step 1 prefill its fields instead of starting a new
            // order.
            String newOrderString = mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            finish();
            startActivity(intent);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void backToMainActivity(View view) {
        // Nothing is saved, and the order as held on this screen is dropped.
        finish();

    }
}

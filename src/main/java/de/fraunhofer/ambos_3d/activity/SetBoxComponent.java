package de.fraunhofer.ambos_3d.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.activity.ui.MySurfaceView;
import de.fraunhofer.ambos_3d.model.Box;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Component;
import de.fraunhofer.ambos_3d.model.SavingString;
import de.fraunhofer.ambos_3d.model.Server;
import de.fraunhofer.ambos_3d.model.Workplace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 *This Activity assignes components to the boxes
 *before its rendering everything is inited.
 */
public class SetBoxComponent extends AppCompatActivity {
    public static final String EXTRA_WORKPLACE = "de.fraunhofer.ambos_3d.WORKPLACE";
    public static final String BITMAP = "de.fraunhofer.ambos_3d.BITMAP";
    public static final String SERVER = "de.fraunhofer.ambos_3d.SERVER";

    private static final String TAG = SetBoxComponent.class.getSimpleName();

    private ObjectMapper mapper = new ObjectMapper();
    private SavingString newFileSave;

    private Server currentServer;
    private Workplace myWorkplace = new Workplace();
    private MySurfaceView mySurfaceView;
    private CheckAndSetPermission checkAndSetPermission;

    /**
     * -1 means nothing selected yet.
     */
    private int currentBoxPosition = -1;
    private int currentComponentPosition = -1;

    private List<String> displayBoxes = new ArrayList<>();
    private List<String> displayComponents = new ArrayList<>();
    private ArrayAdapter<String> adapter_box;
    private ArrayAdapter<String> adapter_component;
    /**
     * Kept so the upload callback can build an Intent, where "this" would be the callback object.
     */
    private Context currentContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_box_component);

        //Check if storage access is allowed, if not then ask the user to allow it
        checkAndSetPermission = new CheckAndSetPermission(this);

        //retrieve the surface view
        mySurfaceView = (MySurfaceView) findViewById(R.id.setboxcomp_surfaceView);

        //get the server an the workplace of the previous activity
        Intent intent = getIntent();
        String newWorkplaceString = intent.getStringExtra(EXTRA_WORKPLACE);
        currentServer = new Server(intent.getStringExtra(SERVER), this);
        currentServer.addBitmap(loadBitmap(intent.getStringExtra(BITMAP)));

        //assignments and inits:
        try {
            // If parsing fails, myWorkplace keeps the empty Workplace it was initialised with.
            myWorkplace = mapper.readValue(newWorkplaceString,Workplace.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //init the Surface view:
        mySurfaceView.activateSetComponent();
        mySurfaceView.setOriginalDimensions(currentServer.preview.getWidth(), currentServer.preview.getHeight());
        mySurfaceView.setWorkplace(myWorkplace);
        mySurfaceView.setBackground(currentServer.preview);

        //render as soon as the precondition is complete
        mySurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Set again once layout has run and the view has its size; the listener is never
                // removed, so this repeats on every layout pass.
                mySurfaceView.setWorkplace(myWorkplace);
            }
        });

        FillBoxAndComponentList();

        InitSpinners();
    }

    private void InitSpinners(){
        //add the spinner as listener
        Spinner spinner_boxes = (Spinner) findViewById(R.id.setboxcomp_boxselect);
        Spinner spinner_components = (Spinner) findViewById(R.id.setboxcomp_compselect);

        adapter_box = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, displayBoxes);
        adapter_component = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, displayComponents);

        spinner_boxes.setAdapter(adapter_box);
        spinner_components.setAdapter(adapter_component);

        spinner_boxes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position in the displayed list, which shrinks with each assignment, not an index
                // into the workplace boxes; -1 until the spinner reports a selection.
                currentBoxPosition = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // the list is empty: nothing to assign
                currentBoxPosition = -1;
            }
        });

        spinner_components.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                currentComponentPosition = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                currentComponentPosition = -1;
            }
        });

        spinner_boxes.setSelection(0);
        spinner_components.setSelection(0);
    }

    /*
     * insert all existing boxes or components id to the list.
     * This is done to be able to fill the spinner
     */
    private void FillBoxAndComponentList(){
        for(Box box : myWorkplace.getBoxes()) {
            displayBoxes.add(box.getName());
        }
        for(Component component : myWorkplace.getOrder().getComponents()) {
            displayComponents.add(component.getName());
        }
    }

    /*
     * this is called when the user has finished to assign components. It generates the
     * orderJson and send it to the server.
     */
    public void done(View view) {
        // Writing the file needs storage access; without it nothing is saved or sent on this
        // click.
        if(!checkAndSetPermission.hasPermission()){
            //request again permission and wait for the next click
            checkAndSetPermission.requestPermission();
            return;
        }
        // set up the string for saving the file.
        newFileSave = new SavingString();
        try {
            //write current workplace to file
            newFileSave.setFileNameForOrder("currentWorkplace");
            // This drops unassigned boxes from myWorkplace itself, so they are gone from the
            // workplace for the rest of this activity.
            for(int i = 0; i < myWorkplace.getBoxes().size(); i++){ //remove non-filled boxes
                if(myWorkplace.getBoxes().get(i).getComponentID() == -1){
                    myWorkplace.getBoxes().remove(i);
                    myWorkplace.setNumBoxes();
                    // Removing an element shifts the later boxes down one index, so i is set to -1
                    // and the loop's i++ restarts the scan at 0; stepping on would skip the box
                    // that moved into slot i.
                    i = -1;              //restart loop -> ensures that all boxes will be found
                }
            }
            String workplaceString = mapper.writeValueAsString(myWorkplace);
            Log.d("COMP_ID", workplaceString );
            newFileSave.writeToFile(workplaceString);

            // Ion takes a Gson JsonObject as body, so the Jackson output is parsed again into one.
            JsonObject robotPath = new JsonParser().parse(workplaceString).getAsJsonObject();

            String url = currentServer.url;
            url = url+":5000/api/updateOrder/1234";
            Ion.with(this).load(url)
                    .addHeader("Content-Type", "application/json")
                    .setJsonObjectBody(robotPath)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Runs on success and on failure alike; a failure is told to the user,
                            // and either way the user returns to MainActivity.
                            if (e != null) Toast.makeText(currentContext, "Der Arbeitsplatz konnte nicht an den Server gesendet werden.", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(currentContext, MainActivity.class);
                            finish();
                            startActivity(intent);
                        }
                    });

        } catch (IOException e) {
            e.printStackTrace();
            // On failure the error text goes to a file named "GeneralError" and no upload is
            // started.
            newFileSave.setFileNameForOrder("GeneralError");
            newFileSave.writeToFile(e.toString());
        }
    }

    /*
     * assigns the current component to the current box
     */
    public void onAssignComponent(View view) {
        int pos_box = currentBoxPosition;
        int foundBoxID = -1;
        int foundCompID = -1;

        Log.d("COMP_ID", "pos box is "+pos_box );
        Log.d("COMP_ID", "adapter size: "+adapter_box.getCount());
        Log.d("COMP_ID", "Size of BOX is "+ Integer.toString(myWorkplace.getBoxes().size()) );

        //not allowed to select -1 as we would modify the ID but not delete the entry
        if(currentComponentPosition == -1 || currentBoxPosition == -1){
            Log.d("COMP_ID","return because something is -1");
            return;
        }

        //TODO - search can go over whole boxes. if boxes are removed than there might be problems
        //search on which position the boxID is
        for(int i = 0; i < myWorkplace.getBoxes().size(); i++ ){
            // Match by name because the spinner list no longer lines up with the box list.
            if(myWorkplace.getBoxes().get(i).getName().compareTo(adapter_box.getItem(pos_box)) == 0){
                foundBoxID =  myWorkplace.getBoxes().get(i).getBoxID();
            }
        }
        int pos_comp = currentComponentPosition;

        //as above search through the components
        for(int i = 0; i < myWorkplace.getOrder().getComponents().size(); i++ ){
            if(myWorkplace.getOrder().getComponents().get(i).getName().compareTo(adapter_component.getItem(pos_comp)) == 0){
                foundCompID =  i;
            }
        }

        myWorkplace.getBoxes().get(foundBoxID).setComponentID(foundCompID);

        //initial data sets contain box info. now remove box from dataset
        displayComponents.remove(pos_comp);
        displayBoxes.remove(pos_box);

        //re-set spinner
        adapter_component.notifyDataSetChanged();
        adapter_box.notifyDataSetChanged();
    }

    public void resetAll(View view) {
        Log.d("COMP_ID","RESETING");

        for (Box box : myWorkplace.getBoxes()) {
            box.setComponentID(-1);
        }
        // The adapters hold these same list objects, so they are cleared and refilled in place;
        // assigning new lists would leave the spinners showing stale data.
        displayBoxes.clear();
        displayComponents.clear();
        FillBoxAndComponentList();

        //re-set spinner
        adapter_component.notifyDataSetChanged();
        adapter_box.notifyDataSetChanged();
    }
    public void backToMainActivity(View view) {
        finish();
    }

    /**
     * Returns null when the file cannot be opened; decodeStream also yields null for data it
     * cannot decode.
     */
    private Bitmap loadBitmap(String filename){
        Bitmap bitmap = null;
        try (InputStream is = openFileInput(filename)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
        }
        return bitmap;
    }
}

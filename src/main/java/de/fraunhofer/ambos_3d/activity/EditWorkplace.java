/*
 * Lets the user pick a stored order and a saved workplace server, shows each server's preview
 * image, and hands both on to EditWorkplaceBoxSetup. onCreate runs OrderInit, which reads the
 * .json files in the AMBOS3D storage directory into Order objects for the order spinner. It then
 * runs ServerInit, which builds Server objects from the URL set in the "SERVERS" shared
 * preferences and starts one asynchronous image download per server. The download callbacks and
 * the workplace spinner listener share the Servers array: each callback sets unreachable,
 * imageCached and preview for its index, and the listener picks the error, preview or loading
 * image from those flags. WorkplaceSelection serializes the selected order and workplace name to
 * JSON, writes the chosen preview to a private file and starts the next activity with these as
 * extras.
 */
package de.fraunhofer.ambos_3d.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Order;
import de.fraunhofer.ambos_3d.model.SavingString;
import de.fraunhofer.ambos_3d.model.Server;
import de.fraunhofer.ambos_3d.model.Workplace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class EditWorkplace extends AppCompatActivity {

    /**
     * Intent extra keys; EditWorkplaceBoxSetup declares the same strings and reads the extras back
     * with them.
     */
    public static final String EXTRA_ORDER = "de.fraunhofer.ambos_3d.ORDER";
    public static final String SERVER = "de.fraunhofer.ambos_3d.SERVER";
    public static final String BITMAP = "de.fraunhofer.ambos_3d.BITMAP";

    private ObjectMapper mapper = new ObjectMapper(); //JackSon ObjektMapper
    /**
     * Order chosen in the order spinner; SetOrder replaces it, and it stays a blank Order if no
     * order file was parsed.
     */
    private Order selectedOrder = new Order();
    /**
     * One entry per stored URL, indexed in the same order as the workplace spinner entries and the
     * image callbacks' finalId; stays null when no URL is stored.
     */
    public Server[] Servers = null; //Server-Objekte der gespeicherten Arbeitsplätze
    private List<Order> orderList; //Liste für die beladenen Aufträge
    private Spinner spinnerWorkPlaceSelect; //Für Auswahl der Server im Spinner
    /**
     * Only its name is set, in WorkplaceSelection, just before it is serialized for the next
     * activity.
     */
    private Workplace workPlaceSelect = new Workplace(); //Ausgewählter Workplace

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_workplace);

        // Orders load before servers, and each step opens its own error dialog, so with neither
        // orders nor servers stored two dialogs are shown.
        OrderInit();
        ServerInit();
    }

    //lade alle Aufträge und parse in JSON
    private void OrderInit(){
        // Files that cannot be read or parsed are skipped, so the lists hold only parsed orders,
        // with orderList and orderNameListForSpinner at matching positions; orderMap keeps one
        // entry per name, a later file replacing an earlier one of the same name, while both lists
        // keep every parsed order.
        String tempOrderString;//temorärer JSON String
        HashMap<String, Order> orderMap = new HashMap<>();//Temporäre Map für den Auftrag
        List<String> orderNameListForSpinner = new ArrayList<>();
        orderList = new ArrayList<>(); //Liste für den Aufträge
        SavingString savingString = new SavingString();
        File baseDir = savingString.getStorageDir("AMBOS3D");

        //Sicherheitsabfrage Permission wegen Android ab version 6
        CheckAndSetPermission oCheckAndSetPermission = new CheckAndSetPermission(this);
        // The code does not wait for the answer to the request; the directory is read next in
        // either case.
        if (!oCheckAndSetPermission.hasPermission()) {
            oCheckAndSetPermission.requestPermission();
        }

            if (baseDir.isDirectory()) {
                // Only names passing JSON_FILTER are visited, in the order listFiles returns them,
                // and that order becomes the spinner order.
                for (File file : baseDir.listFiles(JSON_FILTER)) {
                    try {
                        tempOrderString = FileUtils.readFileToString(file,"UTF-8");
                    } catch (IOException e) {
                        continue;
                    }
                    Order tempOrder;
                    try {
                        tempOrder = mapper.readValue(tempOrderString, Order.class);
                    } catch (Exception e) {continue;}
                    String tempOrderName = tempOrder.getOrderName();
                    orderMap.put(tempOrderName,tempOrder);
                    orderNameListForSpinner.add(tempOrderName);
                    orderList.add(tempOrder);
                }
            }

            // With no parsed order the dialog's OK button returns to MainActivity through the
            // backToMain flag; the spinner below is still built, with an empty list.
            if (orderList.size() == 0) {
                showMyDialog("Fehler","Es wurden keine Aufträge gefunden. Bitte fügen Sie zuerst über das Menü 'Neuer Auftrag' mindestens einen gültigen Auftrag hinzu.",true);
            }

        //Auswahl des zu Bearbeitenden Auftrags
        Spinner spinnerOrderSelect = (Spinner) findViewById(R.id.editace_spinner_order);
        // Adapter positions equal orderList indices because both lists were filled in the same
        // loop, which lets the listener call orderList.get(position).
        ArrayAdapter<CharSequence> adapterOrderSelect = new ArrayAdapter(this, android.R.layout.simple_spinner_item, orderNameListForSpinner);
        adapterOrderSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOrderSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SetOrder(orderList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        spinnerOrderSelect.setAdapter(adapterOrderSelect);
        // Selecting position 0 lets the listener set the first loaded order as selectedOrder
        // without user action.
        spinnerOrderSelect.setSelection(0);
    }

    /**
     * Fills Servers from the stored URLs, sets up the workplace spinner, then requests every
     * server's preview; when no URL is stored it returns early after the dialog back to
     * MainActivity.
     */
    private void ServerInit(){
        //Erstelle und befülle ein String Array aus dem SharedPreferences

        //Sicherheitsabfrage Permission wegen Android ab version 6
        CheckAndSetPermission oCheckAndSetPermission = new CheckAndSetPermission(this);
        if (!oCheckAndSetPermission.hasPermission()) {
            oCheckAndSetPermission.requestPermission();
        }

        SharedPreferences ReadServerSharedPrefs = getSharedPreferences("SERVERS", Context.MODE_PRIVATE);
        // The null default stands for a key that was never written; a null set and an empty set
        // both lead to the dialog below.
        Set<String> ServerPreferenceSet = ReadServerSharedPrefs.getStringSet("url", null);
        if (ServerPreferenceSet == null || ServerPreferenceSet.size() == 0) {
            showMyDialog("Fehler","Es wurden keine Arbeitsplätze gefunden. Bitte fügen Sie zuerst über das Menü 'Arbeitsplätze verwalten' mindestens einen gültigen Arbeitsplatz hinzu.",true);
            return;
        }
        try {
            Servers = new Server[ServerPreferenceSet.size()];
        } catch(NullPointerException e) {
            showMyDialog("Fehler","Fehler beim Laden der Arbeitsplätze",true);
            return;
        }

        //Erstelle Serverobjekte aus URLs
        String[] ServerNames = new String[Servers.length];

        try {
            int k = 0;
            // The set's iteration order decides which index each server gets; the image loop below
            // walks Servers in the same order, so ids line up.
            for (String url : ServerPreferenceSet) {
                Servers[k] = new Server(url,this);
                ServerNames[k] = Servers[k].name;
                k++;
            }
        } catch (NullPointerException e)  {
            showMyDialog("Fehler","Fehler beim Initialisieren der Arbeitsplätze",true);
        }

        spinnerWorkPlaceSelect = (Spinner) findViewById(R.id.editace_spinner_choose_workplace);
        ArrayAdapter<String> adapter_workPlaceSelect = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ServerNames);
        adapter_workPlaceSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWorkPlaceSelect.setAdapter(adapter_workPlaceSelect);
        spinnerWorkPlaceSelect.setSelection(0);

        // Ion answers from its memory cache at once, inside setCallback, so the view must be known here.
        imageView = (ImageView) findViewById(R.id.editace_imagepreview);
        //Lade die Vorschaubilder aller Server
        Ion.getDefault(this).getCache().clear(); //erst den Cache räumen
        // id is both the Servers index used by the callback and the number in the image path.
        int id = 0;
        for (Server currentServer : Servers) {
            String imageUrl = currentServer.url;
            // For a stored URL u and index 2 the request goes to u + ":5000/api/Image/2.jpg".
            imageUrl = imageUrl + ":5000/api/Image/";
            imageUrl = imageUrl + id;
            imageUrl = imageUrl + ".jpg";
            // A final copy is needed because the anonymous callback can only capture effectively
            // final locals, while id keeps changing.
            final int finalId = id;
            Ion.with(this)
                    .load(imageUrl)
                    .withBitmap()
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() { //Bitmap wird geladen und im Preview Feld eingetragen
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // Any failure (timeout, refused connection, no image) marks the server
                            // unreachable; only a delivered image is stored.
                            if (e != null) { //Server auf Arbeitsplatz nicht erreichbar und kein Zwischenspeicher vorhanden
                                // The preview is only replaced when this server is the one shown;
                                // otherwise the spinner listener reads these flags once the server
                                // is selected.
                                Servers[finalId].unreachable = true;
                                Servers[finalId].imageCached = false;
                                if (spinnerWorkPlaceSelect.getSelectedItemPosition() == finalId) imageView.setImageResource(R.drawable.error);
                            }else { //es steht ein zwischengespeichertes oder frisch geladenes Bild bereit
                                Servers[finalId].unreachable = false;
                                Servers[finalId].imageCached = true;
                                Servers[finalId].preview = result;
                                if (spinnerWorkPlaceSelect.getSelectedItemPosition() == finalId) imageView.setImageBitmap(Servers[finalId].preview);
                            }
                        }
                    });
            id++;
        }

        //Bild anzeigen Item Selection Listener
        spinnerWorkPlaceSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The callbacks always set unreachable and imageCached to opposite values, so at
                // most one of the first two branches applies; before a server's callback has run
                // both are false and the loading image shows.
                imageView = (ImageView) findViewById(R.id.editace_imagepreview);

                //Setup bild wenn server nicht erreichbar
                if (Servers[position].unreachable) imageView.setImageResource(R.drawable.error);
                //Setup preview wenn Bild in Cache gelanden
                if (Servers[position].imageCached) imageView.setImageBitmap(Servers[position].preview);
                //Setup Loading Bild, wenn Bild noch gerade geladen wird
                if (!Servers[position].unreachable && !Servers[position].imageCached) imageView.setImageResource(R.drawable.loading);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

    }

    /**
     * Called from the order spinner listener; the order stored here is the one WorkplaceSelection
     * serializes.
     */
    public void SetOrder(Order selection) {
        this.selectedOrder = selection;
    }

    /**
     * Reads both spinners at call time, so the workplace name, server and preview sent are those
     * of the entry currently shown.
     */
    public void WorkplaceSelection(View v){
        //Setze aus ausgewählten Objekten den Neuen Workplace zusammen
        Intent  intent = new Intent(this, EditWorkplaceBoxSetup.class); //intent für EditWorkplaceBoxSetup

        //der Name des Workplace ist der name aus dem Spinner
        workPlaceSelect.setName(spinnerWorkPlaceSelect.getSelectedItem().toString());

        try {
            String newOrderString = mapper.writeValueAsString(selectedOrder);//Die Auftragsobjekt wird in String umgewandelt
            intent.putExtra(EXTRA_ORDER, newOrderString);//String wird an nächste Activity gesendet
            intent.putExtra(EditWorkplaceBoxSetup.EXTRA_WORKPLACE, mapper.writeValueAsString(workPlaceSelect));
            // The server goes out as its toString() text; EditWorkplaceBoxSetup builds a new
            // Server from that string.
            intent.putExtra(SERVER, Servers[spinnerWorkPlaceSelect.getSelectedItemPosition()].toString());
            // The image is passed as a file name rather than as bytes; EditWorkplaceBoxSetup opens
            // that file with openFileInput.
            intent.putExtra(BITMAP, storeImage(Servers[spinnerWorkPlaceSelect.getSelectedItemPosition()].preview));
            startActivity(intent);//starte die nächste Activity
        } catch (JsonProcessingException e) {
            // On a serialization failure the next activity is not started and only the stack trace
            // is printed.
            e.printStackTrace();//Fehlermeldungen ausgeben
        }
    }

    public void BackToMainActivity(View v){
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //speichere Bitmap im internen Speicher und gib den Dateinamen zurück
    private String storeImage(Bitmap image) {

        // A fixed name, so each call overwrites the previous preview file; EditWorkplaceBoxSetup
        // writes to the same name.
        String filename = "currentPreview2.jpg";
        try (FileOutputStream outStream = openFileOutput(filename, Context.MODE_PRIVATE)) {
                image.compress(Bitmap.CompressFormat.PNG, 95, outStream);
        } catch (IOException e) {
            // On a write failure the name is still returned, and the dialog leaves the user on
            // this screen because backToMain is false.
            showMyDialog("Fehler","Bilder konnten nicht zwischengespeichert werden.",false);
        }

        return filename;

    }

    /**
     * With backToMain true the OK button starts MainActivity and finishes this activity; with
     * false it only dismisses the dialog.
     */
    private void showMyDialog(String title, String text, final boolean backToMain) {
        //Create AlertDialog
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(text);

        // The outer instance is kept because inside the listener "this" refers to the
        // OnClickListener.
        final EditWorkplace workplace = this;

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (backToMain) {
                    Intent intent = new Intent(workplace, MainActivity.class);
                    startActivity(intent);
                    workplace.finish();
                }
            }
        });
        dialog.show();
    }

    //Filter, um nur json Dateien zu akzeptieren.
    private static final FilenameFilter JSON_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // The suffix test is case-sensitive: "a.json" passes, "a.JSON" does not.
            if (name.endsWith(".json")) {
                return true;
            } else {
                return false;
            }
        }
    };
}

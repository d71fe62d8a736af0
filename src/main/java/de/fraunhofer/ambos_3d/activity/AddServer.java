/*
 * Lets the user keep a list of servers, each with a name and an address, in the private
 * preferences file "SERVERS" under the key "url" as a set of strings. onCreate reads that set into
 * Server objects and fills a spinner with their names. Picking a spinner entry loads it into the
 * name and address fields and records its name. The add, edit and delete buttons change the
 * in-memory list, write all entries back as strings, then reload everything from the preferences.
 * readPreferences must run before initSpinner, because the spinner listener reads Servers by
 * position.
 */
package de.fraunhofer.ambos_3d.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddServer extends AppCompatActivity {

    /**
     * Private "SERVERS" preferences, opened in onCreate before the first readPreferences call.
     */
    private SharedPreferences prefs;
    private EditText nameEdit;
    private EditText addressEdit;
    /**
     * Name of the server picked last in the spinner; deleteServer and editServer find their target
     * by comparing against it, and it stays null until a selection fires.
     */
    private String selectedServerName;
    /**
     * Parallel to Servers: index i holds the name of Servers.get(i). readPreferences replaces this
     * list with a new object, so any adapter built on the old list goes stale.
     */
    private ArrayList<String> ServerNames = new ArrayList<String>();
    /**
     * Stays null until readPreferences gets past its first try block.
     */
    private List<Server> Servers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the permission only when it is not already held; the layout is set up right
        // after in either case.
        CheckAndSetPermission checkAndSetPermission = new CheckAndSetPermission(this);
        if (!checkAndSetPermission.hasPermission()) {
            checkAndSetPermission.requestPermission();
        }
        setContentView(R.layout.activity_add_server);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        addressEdit = (EditText) findViewById(R.id.address_edit);

        // readPreferences fills Servers and ServerNames before initSpinner wraps ServerNames in an
        // adapter and installs a listener that indexes Servers.
        prefs = getSharedPreferences("SERVERS", Context.MODE_PRIVATE);
        readPreferences();
        initSpinner();
    }

    /**
     *  Listener für Spinner erstellen. Bei Selektion eines Eintrages
     *  werden die Werte für Name und Url der Auswahl angepasst.
     */
    private void initSpinner() {
        // The adapter shows ServerNames and the listener reads Servers at the same position, so
        // both lists must stay filled in the same order.
        Spinner spinnerServers = (Spinner) findViewById(R.id.add_server_spinner);
        ArrayAdapter<String> adapter_workPlaceSelect = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ServerNames);
        adapter_workPlaceSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServers.setAdapter(adapter_workPlaceSelect);
        spinnerServers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position indexes both parallel lists, so the name shown and the Server read
                // are the same entry.
                selectedServerName = Servers.get(position).name;
                nameEdit.setText(Servers.get(position).name);
                String url = Servers.get(position).url;
                // Schneide das Protokoll ab, da http:// beim Speichern immer davor eingefügt wird.
                String address;
                if (url.contains("https")) {
                    address = url.substring(8);
                } else {
                    // Ist das Protokoll nicht https, so wird http verwendet
                    address = url.substring(7);
                }
                addressEdit.setText(address);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Selecting entry 0 makes the listener fill the fields and selectedServerName with the
        // first server.
        spinnerServers.setSelection(0);
    }
    /**
     * Liest Servereinträge aus Preferences und stellt Inhalte bereit
     * Dazu zählt auch die Erstellung der Server Objekte
     */
    private void readPreferences() {
        Set<String> ServerPreferenceSet;
        // Lies gespeicherte Daten über Server aus
        try {
            // getStringSet returns the given default null when the key is absent, which leaves
            // both new lists empty below.
            ServerPreferenceSet = prefs.getStringSet("url", null);
        } catch (NullPointerException e) {
            return;
        }
        // Fresh lists on every call, so the reload from updateSpinner does not duplicate entries.
        Servers = new ArrayList<Server>();
        ServerNames = new ArrayList<String>();

        if (ServerPreferenceSet != null) {
            // k tracks the index of the Server just added, always Servers.size() - 1, so its name
            // lands at the same index in ServerNames. Entries come in the set's iteration order,
            // which need not match the order they were saved in.
            int k = 0;
            try {
                for(String currentString : ServerPreferenceSet) {
                    Servers.add(new Server(currentString, this));
                    ServerNames.add(Servers.get(k).name);
                    k += 1;
                }
            } catch (NullPointerException e) {
                // Servers parsed before the exception stay in the lists. With backToMain true, the
                // dialog opens MainActivity once OK is pressed.
                showMyDialog("Fehler","Zugriff auf App-Einstellungen verweigert.",true);
            }
        }
    }

    /**
     * Speicherung der Preferences
     */
    private void writePreferences () {
        // Erstellt einen leeres Stringset
        Set<String> ServerStrings = new HashSet<String>();
        // Speicherung der Daten über Server
        // Erstelle Editor für Preferences
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        // Kopiere aktualisierte Serverliste in Stringset
        for (int i = 0; i < Servers.size(); i += 1) {
            // Each Server is stored as its toString() form, which readPreferences turns back into
            // a Server with the Server(String, Context) constructor. Being a set, two entries with
            // equal strings collapse into one.
            ServerStrings.add(Servers.get(i).toString());
        }
        // Speichere Serverliste in Preferences
        preferenceEditor.putStringSet("url", ServerStrings);
        // commit() writes synchronously, so the readPreferences inside updateSpinner sees the new
        // set.
        preferenceEditor.commit();
    }

    /**
     * Spinner wird aktualisiert
     */
    private void updateSpinner () {
        // Rebuilds both lists from the stored strings. A new adapter is needed because ServerNames
        // is now a different object. The listener from initSpinner stays, and it reads the Servers
        // field at selection time.
        readPreferences();
        // Aktualisiere die Spinneranzeige für Server
        // erstelle Spinner
        Spinner spinnerServers = (Spinner) findViewById(R.id.add_server_spinner);
        // erstelle Adapter für Spinner
        ArrayAdapter<String> adapter_workPlaceSelect = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ServerNames);
        // füge Anzeigevariante für diesen Adapter hinzu
        adapter_workPlaceSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // aktualisiere den Spinner
        spinnerServers.setAdapter(adapter_workPlaceSelect);
    }

    /**
     * Zurück in das HauptMenü
     *
     * @param view
     */
    public void backToMainMenu (View view) {
      finish();
    }

    /**
     * The address field must match Patterns.IP_ADDRESS in full, since matches() is used rather
     * than find().
     */
    public void addServer (View view) {
        String name = nameEdit.getText().toString();
        if (!Patterns.IP_ADDRESS.matcher(addressEdit.getText()).matches()) {
            // Wähle Fehlermeldung aus
            showMyDialog("Fehler","Bitte gebe eine gültige IP-Addresse ein.",false);
        } else {
            String ip = "http://" + addressEdit.getText().toString();
            // Names are compared exactly and case-sensitively against the loaded names.
            if (!ServerNames.contains(name)) {
                Servers.add(new Server(name, ip, this));
                writePreferences();
                updateSpinner();
            } else {
                // Wähle Fehlermeldung aus
                showMyDialog("Fehler", "Der Name wird bereits für einen anderen Server verwendet. Bitte benenne ihn anders.", false);
            }
        }
    }

    /**
     * Deletes the first server whose name equals selectedServerName, then saves and reloads. If
     * none matches, only an error dialog appears.
     */
    public void deleteServer (View view) {
        boolean serverDeleted = false;
        // Lösche Eintrag vom Stack Servers
        for (int i = 0; i < Servers.size(); i += 1) {
            if (selectedServerName.equals(Servers.get(i).name)) {
                Servers.remove(i);
                serverDeleted = true;
                break;
            }
        }
        if (serverDeleted) {
            writePreferences();
            updateSpinner();
        } else {
            showMyDialog("Fehler","Der Server zum Löschen wurde nicht gefunden.",false);
        }
    }

    public void editServer (View view) {
        String name = nameEdit.getText().toString();
        if (!Patterns.IP_ADDRESS.matcher(addressEdit.getText()).matches()) {
            showMyDialog("Fehler","Bitte gebe eine gültige IP-Addresse ein.",false);
        } else {
            String ip = "http://" + addressEdit.getText().toString();
            // The new name is accepted when it is unused or equal to the selected name ignoring
            // case. Example: with "Lab" selected, entering "lab" passes the check.
            if (!ServerNames.contains(name) || name.compareToIgnoreCase(selectedServerName) == 0) {
                for (int i = 0; i < Servers.size(); i += 1) {
                    if (selectedServerName.equals(Servers.get(i).name)) {
                        // The old entry is removed and the new one appended, so the edited server
                        // moves to the end before saving. If no name matches, nothing is saved and
                        // no message is shown.
                        Servers.remove(i);
                        Servers.add(new Server(name, ip, this));
                        writePreferences();
                        updateSpinner();
                        // Beende Schleife, da Element gelöscht wurde
                        break;
                    }
                }
            } else {
                // Wähle Fehlermeldung aus
                showMyDialog("Fehler", "Der Name wird bereits für einen anderen Server verwendet. Bitte benenne ihn anders.", false);
            }
        }
    }

    /**
     * Builds a one-button dialog. When backToMain is true, OK dismisses it and starts MainActivity
     * without finishing this activity.
     */
    private void showMyDialog (String title, String text, boolean backToMain) {
        AlertDialog errorDialog = new AlertDialog
                .Builder(AddServer.this).create();
        errorDialog.setTitle(title);
        errorDialog.setMessage(text);
        errorDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (backToMain) {
                            Intent intent = new Intent(AddServer.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                });
        errorDialog.show();
    }
}

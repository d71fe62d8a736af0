/*
 * Start screen: it asks for the permission CheckAndSetPermission handles when it is missing, reads
 * saved servers from preferences, and offers four buttons that each open another screen. The
 * buttons start their targets without finishing, so this screen stays below them on the back
 * stack.
 */
package de.fraunhofer.ambos_3d.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final Map<String, Integer> androidIds = new HashMap<>();
    private ObjectMapper mapper = new ObjectMapper();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckAndSetPermission checkAndSetPermission = new CheckAndSetPermission(MainActivity.this);
        // The request is made each time this screen is created while the permission is missing,
        // and the layout is set up without waiting for the answer.
        if (!checkAndSetPermission.hasPermission()) {
            checkAndSetPermission.requestPermission();
        }

        setContentView(R.layout.activity_main);
        ArrayList<Server> Servers = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Servers are stored as a string set under "SERVERS". When the key is absent, the empty
        // default set makes the loop do nothing.
        Set<String> ServerStrings = preferences.getStringSet("SERVERS", new HashSet<String>());
        for (String server : ServerStrings) {
            // Each stored string plus this context builds one Server. The list lives only inside
            // onCreate.
            Servers.add(new Server(server,this));
        }
    }

    //buttons for navigation on this activity--------------------------


    public void openNewOrder(View view) {
        Intent intent = new Intent(this, OrderNameAndNumber.class);
        startActivity(intent);
    }

    public void openOrder(View view) {
        Intent intent = new Intent(this, ExistingOrderChoice.class);
        startActivity(intent);
    }

    public void manageWorkplace(View view) {
        Intent intent = new Intent(this, AddServer.class);
        startActivity(intent);
    }

    public void openWorkplace(View view) {
        Intent intent = new Intent(this, EditWorkplace.class);
        startActivity(intent);
    }
}

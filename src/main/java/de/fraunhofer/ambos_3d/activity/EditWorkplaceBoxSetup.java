package de.fraunhofer.ambos_3d.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.activity.ui.MySurfaceView;
import de.fraunhofer.ambos_3d.model.CheckAndSetPermission;
import de.fraunhofer.ambos_3d.model.Order;
import de.fraunhofer.ambos_3d.model.Server;
import de.fraunhofer.ambos_3d.model.Workplace;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the workplace preview as the background of MySurfaceView, where boxes are placed for the
 * order. The result is passed on to SetBoxComponent.
 */
public class EditWorkplaceBoxSetup extends AppCompatActivity {
    private MySurfaceView mySurfaceView;
    private ObjectMapper mapper = new ObjectMapper();
    private Workplace newWorkplace = new Workplace();
    private Server selectedServer;

    /**
     * These keys must equal those used by EditWorkplace, which sends the extras.
     */
    public static final String SERVER = "de.fraunhofer.ambos_3d.SERVER";
    public static final String BITMAP = "de.fraunhofer.ambos_3d.BITMAP";
    public static final String EXTRA_ORDER = "de.fraunhofer.ambos_3d.ORDER";
    public static final String EXTRA_WORKPLACE = "de.fraunhofer.ambos_3d.WORKPLACE";



    private CheckAndSetPermission checkAndSetPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_workplace_box_setup);
        checkAndSetPermission = new CheckAndSetPermission(this);

        mySurfaceView = (MySurfaceView) findViewById(R.id.edittup_surfaceView);

        final Intent intent = getIntent();

        String newOrderString = intent.getStringExtra(EXTRA_ORDER);
        // Rebuilds the server from the string form sent by EditWorkplace and attaches the preview
        // decoded from the stored file.
        selectedServer = new Server(intent.getStringExtra(SERVER),this);
        selectedServer.addBitmap(loadBitmap(intent.getStringExtra(BITMAP)));

        Order currentOrder = new Order();
        try {
            // If the JSON cannot be parsed, the empty Order created above is used.
            currentOrder = mapper.readValue(newOrderString, Order.class);
            // The workplace chosen in EditWorkplace carries the server's name.
            newWorkplace = mapper.readValue(intent.getStringExtra(EXTRA_WORKPLACE), Workplace.class);
        } catch (IOException e) { e.printStackTrace();}

        newWorkplace.setOrder(currentOrder);
        mySurfaceView.setWorkplace(newWorkplace);
        mySurfaceView.setBackground(selectedServer.preview);
        // The preview is dereferenced here, so the stored image file must decode to a bitmap. Its
        // pixel size is passed to the view.
        mySurfaceView.setOriginalDimensions(selectedServer.preview.getWidth(), selectedServer.preview.getHeight());
    }

    /**
     * Activates moving boxes in the MySurfaceView.
     * @param v Is View who called this
     */
    public void activateMoveBox(View v){
        mySurfaceView.activateMoveBox();
    }

    /**
     * Activates deleting boxes in the MySurfaceView.
     * @param v Is View who called this
     */
    public void activateDeleteBox(View v){
        mySurfaceView.activateDeleteBox();
    }

    /**
     * Activates creating new boxes in the MySurfaceView.
     * @param v Is View who called this
     */
    public void activateNewBox(View v){
        mySurfaceView.activateNewBox();
    }

    /**
     * Deletes all boxes currently in the MySurfaceView.
     * @param v Is View who called this
     */
    public void deleteAllBox(View v){
        mySurfaceView.deleteAllBox();
    }

    /**
     * Gives the workplace, the server and the stored preview image
     * with an intent to the next activity.
     * @param v is View who called this function.
     */
    public void done(View v){

        Intent intent = new Intent(this, SetBoxComponent.class);
        String result;

        try {
            // The workplace comes from the view, so it includes the boxes edited there.
            result = mapper.writeValueAsString(mySurfaceView.getWorkplace());
            intent.putExtra(EXTRA_WORKPLACE, result);
            intent.putExtra(SERVER,selectedServer.toString());
            // Writes the preview again under the same fixed file name, replacing the copy written
            // by EditWorkplace.
            intent.putExtra(BITMAP, storeImage(selectedServer.preview));
            startActivity(intent);
        } catch (IOException e) { e.printStackTrace();}
    }

    /**
     * Finishes this activity.
     * @param v Is View who called this
     */
    public void backToMainActivity(View v){
        finish();
    }
    /**
     * Loads a Bitmap with a given filename from the internal storage.
     * @param imageFileName Name of the file from which the Bitmap will be loaded.
     */
    private Bitmap loadBitmap(String imageFileName) {
        // Returns null if the file cannot be opened or decodeStream cannot decode it.
        Bitmap b = null;
        try (InputStream is = openFileInput(imageFileName)) {
            b = BitmapFactory.decodeStream(is);
        } catch (IOException e) { }
        return b;
    }
    /**
     * Stores an given Bitmap in the internal storage.
     * @param image The Bitmap that will be stored.
     */
    private String storeImage(Bitmap image) {

        // Same fixed file name as in EditWorkplace. Write errors are ignored, and the name is
        // returned anyway.
        String filename = "currentPreview2.jpg";
        try (FileOutputStream outStream = openFileOutput(filename, Context.MODE_PRIVATE)) {
            image.compress(Bitmap.CompressFormat.PNG, 95, outStream);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {}
        return filename;
    }
}

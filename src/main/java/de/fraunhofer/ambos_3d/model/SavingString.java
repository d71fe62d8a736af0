package de.fraunhofer.ambos_3d.model;

import android.os.Environment;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Writes text files into the AMBOS3D folder on external storage.
 */
public class SavingString {
    private static final String TAG = SavingString.class.getSimpleName();

    private File file;

    /**
     * The folder of that name on external storage, created when missing.
     */
    public File getStorageDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Directory not created: " + dir);
        }
        return dir;
    }

    /**
     * The next writeToFile goes to "<name>.json" in the AMBOS3D folder.
     */
    public void setFileNameForOrder(String name) {
        file = new File(getStorageDir("AMBOS3D"), name + ".json");
    }

    public void writeToFile(String text) {
        try {
            FileUtils.writeStringToFile(file, text, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Could not write file.", e);
        }
    }
}

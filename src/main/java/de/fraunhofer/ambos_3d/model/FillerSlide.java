/*
 * Describes a filler slide by numeric ID, name and preview image URI. An ID of -1 and an empty
 * name mean the slide has not been set. The array constructor fills all three from name, ID and
 * path entries, while toString prints only the ID.
 */
package de.fraunhofer.ambos_3d.model;

import android.net.Uri;

public class FillerSlide {

    private int fillerSlideID   = -1;
    private String fillerSlideName = "";

    private Uri previewImagePath;

    public FillerSlide(){}

    public FillerSlide(int fillerSlideID)
    {
        this.fillerSlideID = fillerSlideID;
    }

    /**
     * Reads name, ID and URI string from indices 0, 1 and 2; with fewer than three entries the
     * defaults stay. Integer.parseInt throws NumberFormatException when index 1 is not an integer,
     * e.g. {"A","x","p"}.
     */
    public FillerSlide(String[] strarray)
    {
        if(strarray.length > 2)
        {
            this.fillerSlideName = strarray[0];
            this.fillerSlideID   = Integer.parseInt(strarray[1]);
            this.previewImagePath   = Uri.parse(strarray[2]);
        }
    }

    public int getFillerSlideID() {
        return fillerSlideID;
    }

    public void setFillerSlideID(int fillerSlideID) {
        this.fillerSlideID = fillerSlideID;
    }

    public String getFillerSlideName() { return fillerSlideName; }

    public void setFillerSlideName(String fillerSlideName) { this.fillerSlideName = fillerSlideName; }

    public Uri GetPreviewImagePath()
    {
        return previewImagePath;
    }

    public void SetPreviewImagePath(Uri path)
    {
        this.previewImagePath = path;
    }

    /**
     * Parses the text with Uri.parse instead of keeping the raw string.
     */
    public void SetPreviewImagePath(String path)
    {
        this.previewImagePath = Uri.parse(path);
    }

    public String toString()
    {
        return "fillerSlideID:" + fillerSlideID + "\n";
    }

}

package de.fraunhofer.ambos_3d.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A box drawn on the workplace preview, in image coordinates, and the index of the order
 * component assigned to it (-1 for none).
 */
@JsonIgnoreProperties(ignoreUnknown = true) // the label written by getName() is not read back

public class Box {

    private int boxID;
    private int x1;
    private int y1;
    private int width;
    private int height;

    private int componentID = -1;

    @JsonCreator
    public Box(@JsonProperty("boxID")  int boxID,
               @JsonProperty("x1")     int x1,
               @JsonProperty("width")  int width,
               @JsonProperty("y1")     int y1,
               @JsonProperty("height") int height)
    {
        this.boxID  = boxID;
        this.x1     = x1;
        this.width  = width;
        this.y1     = y1;
        this.height = height;
    }

    public int getBoxID() {
        return boxID;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getComponentID() {
        return componentID;
    }

    public void setComponentID(int componentID) {
        this.componentID = componentID;
    }

    // The label MySurfaceView.loadBoxes draws for this box.
    public String getName() {
        return "Box" + boxID;
    }
}

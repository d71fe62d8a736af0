/*
 * Plain record of a named rectangle given by its corner (x1, y1) plus width and height. All fields
 * are public, and setName is its only method.
 */
package de.fraunhofer.ambos_3d.model;

public class RectangleArea {

    public String name;
    public int x1;
    public int y1;
    public int width;
    public int height;

    public RectangleArea(String name, int x1, int y1, int width, int height)
    {
        this.name   = name;
        this.x1     = x1;
        this.y1     = y1;
        this.width  = width;
        this.height = height;
    }

    public void setName(String name)
    {
        this.name = name;
    }

}

/*
 * Base model for a packing component, mapped to and from JSON by Jackson, whose CompGrp property
 * picks the subclass (Hose, Manual, Hosenipple or Screw) when reading. The fields hold name,
 * count, whether and where the part sits in the filler slide, its position in the packing order
 * and whether it is in the box. The subclasses only supply their own toString.
 */
package de.fraunhofer.ambos_3d.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The CompGrp value in the JSON, for example "Screw", selects which subclass Jackson instantiates
 * for each element of an order's component list.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "CompGrp")
@JsonSubTypes({
                @JsonSubTypes.Type(value = Hose       .class, name = "Hose"),
                @JsonSubTypes.Type(value = Manual     .class, name = "Manual"),
                @JsonSubTypes.Type(value = Hosenipple .class, name = "Hosenipple"),
                @JsonSubTypes.Type(value = Screw      .class, name = "Screw"),
               })

public class Component {

    @JsonProperty("name")
    private String name;

    @JsonProperty("quantity")
    private int quantity;

    @JsonProperty("withinFillerSlide")
    private boolean withinFillerSlide;

    @JsonProperty("fillerSlidePlace")
    private int fillerSlidePlace;

    @JsonProperty("packingOrder")
    private int packingOrder;

    // Unlike the fields above this carries no JsonProperty annotation; it is reached through
    // isWithinBox and setWithinBox.
    private boolean withinBox;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isWithinFillerSlide() {
        return withinFillerSlide;
    }

    // Same value as isWithinFillerSlide; the subclasses' toString methods read the flag through
    // this getter.
    public boolean getWithinFillerSlide() {
        return withinFillerSlide;
    }

    public void setWithinFillerSlide(boolean withinFillerSlide) {
        this.withinFillerSlide = withinFillerSlide;
    }

    // Display text for the flag: "ja" when true, "nein" otherwise, German for yes and no.
    public String isWithinFillerSlideString() {
        if(withinFillerSlide) return "ja";
        else                  return "nein";
    }

    public int getFillerSlidePlace() {
        return fillerSlidePlace;
    }

    public void setFillerSlidePlace(int fillerSlidePlace) {
        this.fillerSlidePlace = fillerSlidePlace;
    }

    public int getPackingOrder() {
        return packingOrder;
    }

    public void setPackingOrder(int packingOrder) {
        this.packingOrder = packingOrder;
    }

    public boolean isWithinBox() { return withinBox; }

    // Same "ja"/"nein" display form as isWithinFillerSlideString, for the box flag.
    public String isWithinBoxString() {
        if(withinBox) return "ja";
        else          return "nein";
    }

    public void setWithinBox(boolean withinBox) { this.withinBox = withinBox; }
}

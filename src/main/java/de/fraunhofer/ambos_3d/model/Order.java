/*
 * Holds one order: name, ID number, client, its component list and the filler slide they go into.
 * Jackson builds it through the annotated creator, and each list element is resolved to its
 * subclass by Component's CompGrp property. numComponents is a stored count, not a live one:
 * setComponents refreshes it, but direct edits to the public components list do not. toString
 * nests each component's and the filler slide's own toString output.
 */
package de.fraunhofer.ambos_3d.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@class")
@JsonSubTypes({
                @JsonSubTypes.Type(value = Order.class, name = "Order"),
              })

public class Order {

    public String orderName;
    public String orderIDNumber;

    @JsonProperty("orderClient")
    public String orderClient;

    // Kept in step only by setComponents and the JSON creator; the no-argument and four-argument
    // constructors leave it at 0.
    private int numComponents;

    public List<Component> components = new ArrayList<>();

    public FillerSlide fillerSlide;

    // Placeholder text "nicht gesetzt" (German for not set) and a slide with ID -1 stand in for
    // missing data.
    public Order(){
        this.orderName     = "nicht gesetzt";
        this.orderIDNumber = "nicht gesetzt";
        this.orderClient   = "nicht gesetzt";
        this.fillerSlide = new FillerSlide(-1);
    }

    // Leaves components as an empty list and numComponents at 0; fillerSlide is stored as passed,
    // so it can be null.
    public Order(String orderName, String orderIDNumber, String orderClient, FillerSlide fillerSlide){
        this.orderName     = orderName;
        this.orderIDNumber = orderIDNumber;
        this.orderClient   = orderClient;
        this.fillerSlide   = fillerSlide;
    }

    // Takes numComponents as given in the JSON; it is not checked against the size of the
    // components list.
    @JsonCreator
    public Order(@JsonProperty("orderName")     String orderName,
                 @JsonProperty("orderIDNumber") String orderIDNumber,
                 @JsonProperty("OrderClient")  String orderClient,
                 @JsonProperty("fillerSlide")  FillerSlide fillerSlide,
                 @JsonProperty("numComponents") int numComponents,
                 @JsonProperty("components")   List<Component> components)
    {
        this.orderName     = orderName;
        this.orderIDNumber = orderIDNumber;
        this.orderClient   = orderClient;
        this.components    = components;
        this.numComponents = numComponents;
        this.fillerSlide   = fillerSlide;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public String getOrderIDNumber() {
        return orderIDNumber;
    }

    public void setOrderIDNumber(String orderIDNumber) {
        this.orderIDNumber = orderIDNumber;
    }

    public String getOrderClient() {
        return orderClient;
    }

    public void setOrderClient(String orderClient) {
        this.orderClient = orderClient;
    }

    public List<Component> getComponents() {
        return components;
    }

    public void setComponents(List<Component> components) {
        this.components = components;
        // components.size() throws NullPointerException on a null list, so pass an empty list to
        // clear it.
        this.numComponents = components.size();
    }

    public FillerSlide getFillerSlide() { return fillerSlide; }

    public void setFillerSlide(FillerSlide fillerSlide) { this.fillerSlide = fillerSlide; }

    public int getNumComponents() {
        return numComponents;
    }

    public String toString()
    {
        String temp = "{\n" +
                      "class:order{\n" +
                      "orderName:" + this.orderName + ",\n" +
                      "orderIDNumber:" + this.orderIDNumber + ",\n" +
                      "client:" + this.orderClient + ",\n" +
                      "numComponents:" + this.numComponents + ",\n" +
                      "components:[\n";

        // Puts ",\n" only between components, so the last has no trailing separator; an empty list
        // yields "components:[\n\n]\n".
        for(int i = 0; i < this.components.size(); i++)
        {
            temp += components.get(i).toString();
            if(i < this.components.size() -1)
                temp += ",\n";
        }
        temp += "\n" + "]\n";
        // A null fillerSlide makes this line throw NullPointerException.
        temp += ",\n" + fillerSlide.toString() +"\n}";
        return temp;
    }
}

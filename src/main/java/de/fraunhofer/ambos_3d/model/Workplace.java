/*
 * Top-level model for one workplace, tying a name and an Order to a list of Box objects read from
 * JSON by Jackson. Unknown JSON properties are skipped rather than failing the read. numBoxes
 * starts at -1 and is a stored count, not the list size. setBoxes, setNumBoxes and deleteBoxes
 * bring it in line with the list, and toString prints the name, the nested order, the count and
 * each box.
 */
package de.fraunhofer.ambos_3d.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY,
        property = "@class",
        use = JsonTypeInfo.Id.CLASS)

@JsonSubTypes({
                @JsonSubTypes.Type(value = Workplace.class, name = "Workplace"),
              })

@JsonIgnoreProperties(ignoreUnknown = true) // tell jackson to ignore unknown properties

public class Workplace {

    @JsonProperty("Name")
    private String WorkplaceName;

    @JsonProperty("Order")
    private Order order;

    @JsonProperty("numBoxes")
    private int numBoxes = -1;

    @JsonProperty("BoxList")
    private List<Box> boxes = new ArrayList<>();

    public String getName() {
        return WorkplaceName;
    }

    public void setName(String name) {
        WorkplaceName = name;
    }

    public List<Box> getBoxes() {
        return boxes;
    }

    public void setBoxes(List<Box> boxes) {
        this.boxes = boxes;
        // A null list throws NullPointerException at size(); use deleteBoxes to empty the list.
        this.numBoxes = boxes.size();
    }

    public int getNumBoxes() {
        return numBoxes;
    }

    // Recomputes the count from the current list; call it after adding to or removing from the
    // list returned by getBoxes.
    public void setNumBoxes() {
        this.numBoxes = this.getBoxes().size();
    }

    public void deleteBoxes() {
        // Replaces the list rather than clearing it, so a list obtained earlier from getBoxes
        // keeps its boxes; the count then becomes 0.
        this.boxes = new ArrayList<Box>();
        setNumBoxes();
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String toString()
    {
        String temp = "{\n" +
                "class:workplace{\n" +
                "name:" + this.WorkplaceName + ",\n";

        // order must be set before toString is called; a null order throws NullPointerException
        // here.
        temp += order.toString();

        temp += "\n" +
               "numBoxes:" + this.numBoxes + ",\n" +
               "boxes:[\n";

        // Joins boxes with ",\n" between them only, as Order does for components; no boxes gives
        // "boxes:[\n\n]\n}".
        for(int i = 0; i < this.boxes.size(); i++)
        {
            temp += this.boxes.get(i).toString();
            if(i < this.boxes.size() -1)
                temp += ",\n";
        }
        temp += "\n" + "]\n}";
        return temp;
    }
}

/*
 * Hose nipple component; toString renders the inherited fields in the same key:value layout as the
 * other groups, tagged hoseNipple.
 */
package de.fraunhofer.ambos_3d.model;

public class Hosenipple extends Component{

    @Override
    public String toString()
    {

        return "{\n" +
                "componentGroup:hoseNipple,\n" +
                "name:" + getName() + ",\n" +
                "quantity:" + getQuantity() + ",\n" +
                "withinFillerSlide:" + getWithinFillerSlide() + ",\n" +
                "fillerSlidePlace:" + getFillerSlidePlace() + ",\n" +
                "withinBox:" + isWithinBox() + ",\n" +
                "packingOrder:" + getPackingOrder() + "\n"+
                "}";
    }
}

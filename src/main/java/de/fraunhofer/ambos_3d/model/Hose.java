/*
 * Hose component; toString lists the inherited fields as brace-delimited key:value lines with the
 * group fixed to hose, for logging or display.
 */
package de.fraunhofer.ambos_3d.model;

public class Hose extends Component{

    private static final String CompGrp = "Hose";

    @Override
    public String toString()
    {
        return "{\n" +
                "componentGroup:hose,\n" +
                "name:" + getName() + ",\n" +
                "quantity:" + getQuantity() + ",\n" +
                "withinFillerSlide:" + getWithinFillerSlide() + ",\n" +
                "fillerSlidePlace:" + getFillerSlidePlace() + ",\n" +
                "withinBox:" + isWithinBox() + ",\n" +
                "packingOrder:" + getPackingOrder() + "\n"+
                "}";
    }
}

/*
 * Manual component; toString renders the inherited fields in the shared key:value layout, tagged
 * manual.
 */
package de.fraunhofer.ambos_3d.model;

public class Manual extends Component {
    @Override
    public String toString() {
        return "{\n" +
                "componentGroup:manual,\n" +
                "name:" + getName() + ",\n" +
                "quantity:" + getQuantity() + ",\n" +
                "withinFillerSlide:" + getWithinFillerSlide() + ",\n" +
                "fillerSlidePlace:" + getFillerSlidePlace() + ",\n" +
                "withinBox:" + isWithinBox() + ",\n" +
                "packingOrder:" + getPackingOrder() + "\n"+
                "}";
    }
}

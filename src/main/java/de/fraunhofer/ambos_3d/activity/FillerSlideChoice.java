/*
 * Lets the user pick a filler slide for an order received as JSON, then hands the updated order on
 * to OrderFillerAndParts. onCreate decodes the order and builds a FillerSlide list parallel to the
 * spinner's names. confirmFillerSlideFromSpinner maps the selected position into that list, stores
 * the slide in the order, re-encodes it and replaces this screen with the next one.
 */
package de.fraunhofer.ambos_3d.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.FillerSlide;
import de.fraunhofer.ambos_3d.model.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FillerSlideChoice extends AppCompatActivity {
    /**
     * Same key string as in the other order screens, which is what lets them read each other's
     * order extra.
     */
    public static final String EXTRA_ORDER = "de.fraunhofer.ambos_3d.ORDER";

    private Spinner spinner_choice_fillerslide;
    private ObjectMapper mapper = new ObjectMapper();
    Order newOrder = new Order();
    private List<FillerSlide> fillerSlides = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filler_slide_choice);
        spinner_choice_fillerslide = (Spinner) findViewById(R.id.editide_spinner_fillerslide);

        if (getIntent().hasExtra(EXTRA_ORDER)) {
            String newOrderString = getIntent().getStringExtra(EXTRA_ORDER);
            try {
                // If decoding fails, the empty Order from the field initializer stays in use.
                newOrder = mapper.readValue(newOrderString, Order.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each resource entry is split on semicolons into the FillerSlide constructor arguments.
        // This list must follow the order of fillerslide_names, because the spinner position is
        // used as its index.
        for (String par : getResources().getStringArray(R.array.fillerslide_objects)) {
            fillerSlides.add(new FillerSlide(par.split(";")));
        }

        ArrayAdapter<CharSequence> adapter_choice_fillerslide = ArrayAdapter.createFromResource(this, R.array.fillerslide_names, android.R.layout.simple_spinner_item);
        adapter_choice_fillerslide.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_choice_fillerslide.setAdapter(adapter_choice_fillerslide);
        spinner_choice_fillerslide.setSelection(0);
    }

    public void confirmFillerSlideFromSpinner(View view) {
        Intent intent = new Intent(this, OrderFillerAndParts.class);
        // Example: choosing the third spinner name picks fillerSlides.get(2).
        newOrder.setFillerSlide(fillerSlides.get(spinner_choice_fillerslide.getSelectedItemPosition()));
        try {
            String newOrderString = mapper.writeValueAsString(newOrder);
            intent.putExtra(EXTRA_ORDER, newOrderString);
            // finish runs before startActivity, so this chooser is not left on the back stack.
            finish();
            startActivity(intent);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
}

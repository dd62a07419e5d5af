/*
 * RecyclerView adapter for the saved readings in UserDefaults. Each stored line is split into a
 * name, a reading type in the range 1 to 3, and information text. Taps on a row and on its delete
 * icon pass the row index to MainScreenFragment, which tracks the selection in savedSelection.
 * Call update() after the list changes so every row is rebound. Text and outline sizes come from
 * Globals.viewWidth and viewHeight, so these must be set before the adapter is built.
 */
package com.prirovia.msom333oracleheartwisdom;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One drawable is shared by whichever row is selected.
     */
    GradientDrawable selectedDrawable = new GradientDrawable();

    float textSize;

    /**
     * A weak reference keeps the adapter from holding the fragment alive.
     */
    private WeakReference<MainScreenFragment> fragmentRef;
    ArrayList<String>savedReadings;

    public SaveAdapter(MainScreenFragment fragment) {

        fragmentRef = new WeakReference<>(fragment);
        savedReadings = UserDefaults.INSTANCE.getSavedReadings();

        selectedDrawable.setShape(GradientDrawable.RECTANGLE);

        // The stroke scales with screen height: 8 px at a height of 2464, so 4 px at 1232.
        float boxWidth = (float) 8 * Globals.viewHeight / 2464;

        selectedDrawable.setStroke((int) (boxWidth), Color.RED); // set stroke width and stroke color

        selectedDrawable.setColor(Color.WHITE);

        // The text size is 45 px at a width of 1440, so 33.75 px at 1080.
        float desiredWidth = (float) Globals.viewWidth * 45 / 1440;

        textSize = desiredWidth;

    }

    /**
     * The fields of a saved line "name|count|time|dailyData". split() takes a regex: only the last
     * three pipes split, so the name may contain a '|' and the data may not.
     */
    static String[] savedFields(String line) {
        // For example, "a|b|2|x|y" gives ["a|b", "2", "x", "y"].
        return line.split("\\|(?=([^|]*\\|){0,2}[^|]*$)");
    }

    public void update() {

        savedReadings = UserDefaults.INSTANCE.getSavedReadings();
        // Rebinding every row also moves the selection outline to match savedSelection.
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Passing false leaves attaching the view to the RecyclerView.
        View itemView = inflater.inflate(R.layout.saved_reading, viewGroup, false);
        return new ReadingViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {

        ReadingViewHolder rvh = (ReadingViewHolder)holder;

        // Entries with fewer than three fields throw at data[2].
        String[] data = savedFields(savedReadings.get(i));

        rvh.name.setText(data[0]);
        rvh.information.setText(data[2]);

        // gets the resource image ID based on reading type

        int resId = 0;

        // The type field must parse as an integer or this throws; values other than 1 to 3 leave
        // resId at 0.
        switch (Integer.valueOf(data[1])){
            case 1:
                resId = R.drawable.saveslot_heart1;
                break;

            case 2:
                resId = R.drawable.saveslot_heart2;
                break;

            case 3:
                resId = R.drawable.saveslot_heart3;
                break;

        }

        rvh.indicatorImage.setImageResource(resId);

        // The index is captured at bind time, which is why update() rebinds all rows after the
        // list changes.
        final int idx = i;

        rvh.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (fragmentRef != null && fragmentRef.get() != null) {

                    // let fragment handle selection of this reading

                    fragmentRef.get().selectReading(idx);

                }

            }

        });

        // Recycled holders may still carry the outline, so rows that are not selected are cleared
        // and filled white.
        if (i == fragmentRef.get().savedSelection){
            rvh.background.setBackground(selectedDrawable);
        } else {
            rvh.background.setBackground(null);
            rvh.background.setBackgroundColor(Color.WHITE);
        }

        rvh.deleteImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (fragmentRef != null && fragmentRef.get() != null) {

                    // let fragment handle deletion of this reading

                    fragmentRef.get().deleteReading(idx);

                }

            }

        });

    }

    @Override
    public int getItemCount() {

        // A null list shows no rows.
        return savedReadings == null ? 0 : savedReadings.size();

    }

    /**
     * This is an inner class so it can read the adapter's textSize.
     */
    class ReadingViewHolder extends RecyclerView.ViewHolder {

        ImageView indicatorImage;
        TextView name;
        TextView information;
        ImageView deleteImage;
        PercentRelativeLayout background;

        public ReadingViewHolder(View itemView) {

            super(itemView);

            name = itemView.findViewById(R.id.name);
            // Pixel units apply the size computed in the constructor exactly, with no density
            // scaling.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            information = itemView.findViewById(R.id.information);
            information.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            deleteImage = itemView.findViewById(R.id.deleteImage);
            indicatorImage = itemView.findViewById(R.id.indicatorImage);
            background = itemView.findViewById(R.id.background);

        }

    }

}

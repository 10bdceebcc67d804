/*
 * Shows trainings as an expandable list: each group row is one Training with its date, unit, best
 * value and measurement count, and its children are that training's measurements. setInflater must
 * supply the inflater and activity before any row is drawn, since both row builders inflate
 * through the inflater and load drawables and fonts through the activity. notifyDataSetChanged
 * sorts the trainings newest first by their date text before refreshing. Rows are recycled, so
 * every bind sets each icon, visibility and text again.
 */
package com.torledor.misa.core.client.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;
import com.torledor.misa.core.data.Measurement;
import com.torledor.misa.core.data.Training;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TrainingWithMeasurementAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the same list the caller passed in, so sorting here reorders the caller's list too.
     */
    private final ArrayList<Training> groupItem;
    private LayoutInflater minflater;
    private Activity activity;
    /**
     * A scratch reference reassigned by getChildrenCount and getChildView; it carries nothing from
     * one call to the next.
     */
    private ArrayList<Measurement> tempChild;


    public TrainingWithMeasurementAdapter(ArrayList<Training> grList) {
        groupItem = grList;
    }

    public void setInflater(LayoutInflater mInflater, Activity act) {
        this.minflater = mInflater;
        activity = act;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts in place before the refresh, so the group order shown always follows this
        // comparator after a refresh.
        Collections.sort(groupItem, new Comparator<Training>() {
            @Override
            public int compare(Training o1, Training o2) {
                int comparison = 0;
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d\nE", Locale.US);
                try {
                    Date d1 = sdf.parse(o1.getDate());
                    Date d2 = sdf.parse(o2.getDate());
                    // Comparing d2 against d1 reverses the natural order, putting later dates
                    // first.
                    comparison = d2.compareTo(d1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return comparison;
            }
        });
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groupItem.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the training's measurement list; an empty list gives a
        // group with no children.
        tempChild = groupItem.get(groupPosition).getMeasurementArrayList();
        return tempChild.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Reuses the recycled row when one is given; the lookups below work on whichever row is
        // returned.
        if (convertView == null) {
            convertView = minflater.inflate(R.layout.statistics_group_row, null);
        }
        final Training training = groupItem.get(groupPosition);

        TextView calendar_text = convertView.findViewById(R.id.calendar_text);
        TextView speed_unit = convertView.findViewById(R.id.speed_unit);
        TextView best = convertView.findViewById(R.id.best_value);
        TextView count = convertView.findViewById(R.id.count_value);

        RelativeLayout main = convertView.findViewById(R.id.main);
        setUpFontsGroup(convertView);

        ImageView plus = convertView.findViewById(R.id.plus);
        // Both branches set the icon and the background, so a recycled row never keeps the other
        // state's look.
        if (isExpanded) {
            plus.setImageDrawable(activity.getResources().getDrawable(R.drawable.minus));
            main.setBackground(activity.getResources().getDrawable(R.drawable.rounded_bottom_button_statistics_background));
        } else {
            plus.setImageDrawable(activity.getResources().getDrawable(R.drawable.plus));
            main.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_statistics_background));
        }

        setColor(plus);

        calendar_text.setText(training.getDate());
        speed_unit.setText(training.getUnit());
        best.setText(training.getBest());
        // The count shown is the number of measurements in this training, the same value
        // getChildrenCount returns.
        count.setText(String.valueOf(groupItem.get(groupPosition).getMeasurementArrayList().size()));
        return convertView;
    }

    private void setUpFontsGroup(View convertView) {
        int[] ids_bold = {R.id.calendar_text, R.id.count_txt, R.id.best_txt,
                R.id.speed_unit, R.id.count_value, R.id.best_value};

        // Without an activity, the fonts are skipped and the row keeps its layout fonts.
        if (activity != null) {
            Typeface typeFace = Typeface.createFromAsset(activity.getAssets(),
                    "fonts/TitilliumWeb-Bold.ttf");
            for (int id_bold : ids_bold) {
                TextView textView = convertView.findViewById(id_bold);
                textView.setTypeface(typeFace);
            }
        }
    }

    private void setColor(ImageView imageView) {
        // White when Constants.GeneralApp is true and black otherwise; the group's plus icon and
        // the child's video icon both use this.
        if (Constants.GeneralApp) {
            imageView.setColorFilter(Color.WHITE);
        } else {
            imageView.setColorFilter(Color.BLACK);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        tempChild = groupItem.get(groupPosition).getMeasurementArrayList();
        final Measurement measurement = tempChild.get(childPosition);
        if (convertView == null) convertView = minflater.inflate(R.layout.statistics_child_row, null);

        TextView pitch_type_text = convertView.findViewById(R.id.pitch_type_text);
        ImageView throw_type_available = convertView.findViewById(R.id.throw_type_available);
        ImageView video_available = convertView.findViewById(R.id.video_available);
        TextView speed_unit = convertView.findViewById(R.id.speed_unit);
        TextView speed = convertView.findViewById(R.id.speed);
        TextView count = convertView.findViewById(R.id.count);

        setUpFontsChild(convertView);

        // Each indicator is set both ways because the row may be recycled from another
        // measurement; INVISIBLE rather than GONE keeps the slot's space in the layout.
        if (measurement.isPitch_type_available()) {
            pitch_type_text.setVisibility(View.VISIBLE);
            pitch_type_text.setText(measurement.getPitch_type());
        } else {
            pitch_type_text.setVisibility(View.INVISIBLE);
        }

        if (measurement.isThrow_type_available()) {
            throw_type_available.setVisibility(View.VISIBLE);
            // getThrow_type_drawable gives a drawable resource id, loaded through the activity.
            throw_type_available.setImageDrawable(ContextCompat.getDrawable(activity, measurement.getThrow_type_drawable()));
        } else {
            throw_type_available.setVisibility(View.INVISIBLE);
        }

        if (measurement.isVideo_available()) {
            setColor(video_available);
            video_available.setVisibility(View.VISIBLE);
        } else {
            video_available.setVisibility(View.INVISIBLE);
        }

        speed_unit.setText(measurement.getSpeed_unit());
        speed.setText(measurement.getSpeed());
        count.setText(measurement.getCount());

        return convertView;
    }


    /**
     * Semi-bold for pitch type and count, bold for speed and unit; nothing changes when no
     * activity was set.
     */
    private void setUpFontsChild(View convertView) {
        int[] ids_semi = {R.id.pitch_type_text, R.id.count};
        int[] ids_bold = {R.id.speed, R.id.speed_unit};

        if (activity != null) {
            Typeface typeFace = Typeface.createFromAsset(activity.getAssets(),
                    "fonts/TitilliumWeb-SemiBold.ttf");
            for (int id_semi : ids_semi) {
                TextView textView = convertView.findViewById(id_semi);
                textView.setTypeface(typeFace);
            }

            typeFace = Typeface.createFromAsset(activity.getAssets(),
                    "fonts/TitilliumWeb-Bold.ttf");
            for (int id_bold : ids_bold) {
                TextView textView = convertView.findViewById(id_bold);
                textView.setTypeface(typeFace);
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report themselves selectable, so the list can deliver clicks on them.
        return true;
    }
}

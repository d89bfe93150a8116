/*
 * Filter panel with a checkbox for each category and a radio group for sort order; the host reads
 * the choices back through its getters. setCategoryNames has to be called before onCreateView,
 * because addCategoryCheckBoxes builds the checkboxes only at creation time. Each checkbox is
 * tagged with its index as a string. categoryListener keeps selectedCategories in step with the
 * checked tags, and sortListener maps the two sort buttons to sortOrder. MangaListFragment reads
 * both values when it closes the panel.
 */
package com.obdarix.manga.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.lordalia.mangahere.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter and sort options for the manga list
 */
public class MangaFilterFragment extends SherlockFragment
{
    public static MangaFilterFragment newInstance()
    {
        return new MangaFilterFragment();
    }

    /**
     * Kontext
     */
    private Context context;
    private Activity activity;

    private GridLayout categoriesGrid;
    private String[] categoryNames;
    /**
     * Holds the index tags, not the names, in the order they were checked; it is null until the
     * first checkbox changes, and getSelectedCategoriesText returns an empty string while it is
     * null.
     */
    List<String> selectedCategories;

    RadioGroup sortGroup;
    // 0 = sort by name, 1 = sort by rank
    int sortOrder = 1;

    /**
     * Returns the sort order
     */
    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * Returns the current selected categories separated by comma
     */
    public String getSelectedCategoriesText()
    {
        // Example: with tags "2" and "5" checked, the loop builds "2,5,", which is 4 characters,
        // so the trailing comma is cut to give "2,5".
        String ret = "";
        if (selectedCategories != null) {
            for (String string : selectedCategories) {
                ret += string + ",";
            }
        } else {
            return ret;
        }
        if (ret.length() > 2) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * checkbox click handler
     */
    CheckBox.OnCheckedChangeListener categoryListener = new CheckBox.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            String tag = (String) buttonView.getTag();
            // The list is created lazily on the first change.
            if (selectedCategories == null) {
                selectedCategories = new ArrayList<String>();
            }
            if (isChecked) {
                selectedCategories.add(tag);
            } else {
                // A tag appears at most once, because a box reports checked and unchecked in turn,
                // so remove drops its single entry.
                selectedCategories.remove(tag);
            }
        }
    };

    /**
     * sort radio click handler
     */
    RadioGroup.OnCheckedChangeListener sortListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // Any other id leaves sortOrder as it was; the initial value, 1, means sort by rank.
            switch (checkedId) {
            case R.id.sort_by_name:
                sortOrder = 0;
                break;
            case R.id.sort_by_rank:
                sortOrder = 1;
                break;

            default:
                break;
            }
        }
    };

    /**
     * creates the checkboxes for the categories
     */
    private void addCategoryCheckBoxes()
    {
        if (categoryNames != null) {
            // Tags count up from 0 in array order: names {"Action","Comedy"} get tags "0" and "1".
            int tagInt = 0;
            for (String name : categoryNames) {
                CheckBox cb = new CheckBox(activity);
                cb.setText(name);
                cb.setTextColor(Color.WHITE);
                cb.setTextSize(16.5f);
                cb.setButtonDrawable(R.drawable.btn_check_holo_light);
                // Keeps the checkbox's own left padding and sets the other three sides to 10.
                cb.setPadding(cb.getPaddingLeft(), 10, 10, 10);
                cb.setTag(String.valueOf(tagInt++));
                cb.setOnCheckedChangeListener(categoryListener);
                categoriesGrid.addView(cb);
            }
        }
    }

    public void setCategoryNames(String[] names)
    {
        this.categoryNames = names;
    }

    /**
     * View Bind
     */
    public void bindViews(ViewGroup v)
    {
        categoriesGrid = (GridLayout) v.findViewById(R.id.categories_grid);
        sortGroup = (RadioGroup) v.findViewById(R.id.sort_by_radiogroup);
        // Sort changes take effect through sortListener; categoriesGrid stays empty until
        // addCategoryCheckBoxes fills it.
        sortGroup.setOnCheckedChangeListener(sortListener);
    }

    /**
     * Inflates the filter layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.manga_filter_fragment, null);

        context = rootView.getContext();
        activity = getActivity();

        // Bindings
        bindViews(rootView);
        addCategoryCheckBoxes();

        return rootView;
    }
}

/*
 * A CheckBoxPreference whose title text can wrap over several lines instead of being cut to one;
 * the four constructors only pass their arguments to the base class.
 */
package com.RalriVia;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs after the base binding so the single-line setting is undone each time a row is
        // bound; the null check covers layouts without a title view.
        super.onBindViewHolder(holder);
        // Allow the title to wrap onto several lines
        TextView view = (TextView) holder.findViewById(android.R.id.title);
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}

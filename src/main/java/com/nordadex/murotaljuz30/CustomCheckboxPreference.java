/*
 * Checkbox preference whose title may wrap onto several lines. After the standard binding, the
 * title view is taken out of single-line mode, so long titles show in full instead of being cut
 * off.
 */
package com.nordadex.murotaljuz30;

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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        TextView view = (TextView)viewHolder.findViewById(android.R.id.title);
        if (view != null) {
            // The null check covers layouts without a title view under the standard android id.
            view.setSingleLine(false);
        }
    }
}

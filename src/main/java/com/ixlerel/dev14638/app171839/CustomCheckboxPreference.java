/*
 * Checkbox preference whose title can wrap over several lines; the constructors only forward to
 * CheckBoxPreference, and binding turns single-line mode off on the title view.
 */
package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    //*****************************************************************************************************************

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    //*****************************************************************************************************************

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //*****************************************************************************************************************

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    //*****************************************************************************************************************

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //*****************************************************************************************************************

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The superclass binds first, so the multi-line setting applied afterwards is the one
        // shown; the override is final, so subclasses cannot replace this binding.
        super.onBindViewHolder(holder);

        // allow multi-line titles
        TextView title = (TextView)holder.findViewById(android.R.id.title);
        // Layouts without a title view are left unchanged.
        if(title != null)
        {
            title.setSingleLine(false);
        }
    }

    //*****************************************************************************************************************
}

/*
 * Inflates settings_theme.xml and exposes its radio group with the dark, light and system radio
 * buttons; bind must find all four or it throws, so a partly built binding never exists.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import net.syronix.economiccalendar.R;

/**
 * View binding of layout settings_theme.xml, in the shape of a generated binding.
 */
public final class SettingsThemeBinding {
    private final LinearLayout rootView;

    /**
     * Found by id theme_dark_setter; lightRadio and systemRadio likewise use theme_light_setter
     * and theme_system_setter, so renaming a field does not touch the layout.
     */
    public final RadioButton darkRadio;

    public final RadioButton lightRadio;

    public final RadioButton systemRadio;

    public final RadioGroup themeGroup;

    /**
     * Arguments are positional and three of them are RadioButtons, so swapping two still compiles
     * and silently swaps the buttons.
     */
    private SettingsThemeBinding(LinearLayout rootView, RadioButton darkRadio, RadioButton lightRadio, RadioButton systemRadio, RadioGroup themeGroup) {
        this.rootView = rootView;
        this.darkRadio = darkRadio;
        this.lightRadio = lightRadio;
        this.systemRadio = systemRadio;
        this.themeGroup = themeGroup;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SettingsThemeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflated with attachToParent false so the root, not parent, comes back; with true, parent
     * must be non-null.
     */
    public static SettingsThemeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_theme, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsThemeBinding bind(View rootView) {
        RadioButton darkRadio = rootView.findViewById(R.id.theme_dark_setter);
        RadioButton lightRadio = rootView.findViewById(R.id.theme_light_setter);
        RadioButton systemRadio = rootView.findViewById(R.id.theme_system_setter);
        RadioGroup themeGroup = rootView.findViewById(R.id.theme_group);
        for (Object view : new Object[]{darkRadio, lightRadio, systemRadio, themeGroup}) {
            if (view == null) {
                throw new NullPointerException("Missing required view in settings_theme.xml");
            }
        }
        // Throws ClassCastException if the layout root is not a LinearLayout.
        return new SettingsThemeBinding((LinearLayout) rootView, darkRadio, lightRadio, systemRadio, themeGroup);
    }
}

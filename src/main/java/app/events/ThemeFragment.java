/*
 * Lets the user pick light, dark or system night mode with three radio buttons, storing the choice
 * under "SETTINGS_THEME" and applying it through AppCompatDelegate. onViewCreated checks the saved
 * mode's button before attaching the listeners, so restoring the saved choice starts no restart.
 * Each new choice is saved, applied, and followed by restartApp, which relaunches the package's
 * launch activity in a fresh task and exits the process.
 */
package app.events;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import net.syronix.economiccalendar.R;

import app.analytics.CalendarPreferences;
import app.databinding.SettingsThemeBinding;

public final class ThemeFragment extends ToolbarFragment {

    private SettingsThemeBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here because setTitleRes reads strings through the activity's resources.
        setTitleRes(R.string.theme, R.drawable.action_bar_background_other);
        binding = SettingsThemeBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any stored value other than the light or dark constants falls to the default branch and
        // checks the system button.
        int theme = CalendarPreferences.INSTANCE.getInt("SETTINGS_THEME", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        switch (theme) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                binding.themeGroup.check(R.id.theme_light_setter);
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                binding.themeGroup.check(R.id.theme_dark_setter);
                break;
            default:
                binding.themeGroup.check(R.id.theme_system_setter);
                break;
        }

        // Only isChecked true acts; unchecking the previous button also fires its listener, and
        // that call must not save anything.
        binding.systemRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                CalendarPreferences.INSTANCE.putInt("SETTINGS_THEME", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                restartApp();
            }
        });

        binding.lightRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                CalendarPreferences.INSTANCE.putInt("SETTINGS_THEME", AppCompatDelegate.MODE_NIGHT_NO);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                restartApp();
            }
        });

        binding.darkRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                CalendarPreferences.INSTANCE.putInt("SETTINGS_THEME", AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                restartApp();
            }
        });
    }

    /**
     * The launch intent's component goes into makeRestartActivityTask, which starts the activity
     * as the root of a new task. exit(0) then ends the process, so the relaunch reads the saved
     * theme from a fresh start.
     */
    public final void restartApp() {
        Context context = getActivity();
        PackageManager pm = context != null ? context.getPackageManager() : null;
        Intent intent = null;
        if (pm != null) {
            Context current = getActivity();
            String packageName = current != null ? current.getPackageName() : null;
            intent = pm.getLaunchIntentForPackage(String.valueOf(packageName));
        }
        intent = Intent.makeRestartActivityTask(intent.getComponent());
        Context activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
        Runtime.getRuntime().exit(0);
    }
}

/*
 * Writes a check box's state to its touch setting as the string "true" or "false", which
 * addCheckBox reads back to set the box.
 */
package com.brinonex;

import android.widget.CompoundButton;

public final class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final String settingKey;

    public SettingCheckListener(String settingKey) {
        this.settingKey = settingKey;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        TouchSettings.putSetting(settingKey, Boolean.toString(checked));
    }
}

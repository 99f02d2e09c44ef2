/*
 * Turns slider moves into touch-setting values in 0.05 steps above minValue, stores them and
 * refreshes the slider's label.
 */
package com.brinonex;

import app.launcher.SliderLabelConsumer;

import android.widget.SeekBar;

public final class SettingSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final String settingKey;
    public final float minValue;
    public final SliderLabelConsumer valueConsumer;

    public SettingSeekListener(float minValue, String settingKey, SliderLabelConsumer valueConsumer) {
        this.minValue = minValue;
        this.settingKey = settingKey;
        this.valueConsumer = valueConsumer;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Programmatic setProgress calls are ignored, so the initial value is not written back.
        if (fromUser) {
            // This inverts addSlider's mapping: for Button size, min 0.65 and progress 7 give 0.65
            // + 7 × 0.05 = 1.0.
            float value = progress * 0.05f + minValue;
            TouchSettings.putSetting(settingKey, Float.toString(value));
            valueConsumer.accept(value);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}

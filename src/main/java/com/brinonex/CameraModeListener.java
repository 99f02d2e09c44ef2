/*
 * Stores the chosen camera mode under the "camera_mode" touch setting.
 */
package com.brinonex;

import java.util.function.Consumer;

public final class CameraModeListener implements Consumer<String> {

    @Override
    public final void accept(String value) {
        TouchSettings.putSetting("camera_mode", value);
    }
}

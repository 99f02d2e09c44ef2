/*
 * Static helpers that create LightState and LightsRequest builders and add a light with its state
 * to a request builder, each making a single platform call.
 */
package app.launcher;

import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsRequest;

/** Thin wrappers around the android.hardware.lights builders. */
public abstract class LightRequests {

    public static void addLight(LightsRequest.Builder builder, Light light, LightState state) {
        builder.addLight(light, state);
    }

    public static LightState.Builder newLightStateBuilder() {
        return new LightState.Builder();
    }

    public static LightsRequest.Builder newLightsRequestBuilder() {
        return new LightsRequest.Builder();
    }
}

/*
 * Immutable button description read from one JSON object. action, x, y, r (the radius) and label
 * are required and throw JSONException when missing or of the wrong type; icon defaults to an
 * empty string.
 */
package app.launcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class OverlayButton {
   public final int action;
   public final float x;
   public final float y;
   public final float radius;
   public final String label;
   public final String icon;

   public OverlayButton(JSONObject button) throws JSONException {
      this.action = button.getInt("action");
      this.x = (float)button.getDouble("x");
      this.y = (float)button.getDouble("y");
      this.radius = (float)button.getDouble("r");
      this.label = button.getString("label");
      this.icon = button.optString("icon", "");
   }
}

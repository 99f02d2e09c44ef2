/*
 * Function that casts its argument to String and returns LibertyActivity.lookupResource's result
 * for it.
 */
package app.launcher;

import com.brinonex.LibertyActivity;

import java.util.function.Function;

public final class ResourceLookup implements Function {
   @Override
   public final Object apply(Object value) {
      return LibertyActivity.lookupResource((String)value);
   }
}

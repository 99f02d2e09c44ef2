/*
 * One-method interface for writing a chosen setting value; CycleClickListener calls it before
 * refreshing the rows.
 */
package app.launcher;

public interface ValueSink {
   void setValue(String value);
}

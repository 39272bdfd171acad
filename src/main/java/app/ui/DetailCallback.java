package app.ui;

/** Callback sub-interface. 
 */
public interface DetailCallback extends Callback 
{
  // all methods inherited
}

package app.ui;

/** Interface for callbacks from a form lookup item or a picker field.
 */
public interface Callback
{
  /** Called for every byte downloaded.
   */
  void onByteReceived();

  /** This method notifies the item of a selected result
   * @param selection item selection value
   */
  void onResult(String selection);
}

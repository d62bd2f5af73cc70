package centrally;

/**
 * A view that sets its texts from the language file.
 */
public interface SetTextCall {
  /**
   * Sets every text of the view from the current values of the language file.
   */
  public void setText();
}

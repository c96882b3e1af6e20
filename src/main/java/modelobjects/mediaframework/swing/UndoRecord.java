package modelobjects.mediaframework.swing;

/**
 * Class to represent one change in a text buffer: at a given offset, the
 * original text was replaced by the new text.
 */
class UndoRecord
{
  UndoRecord()
  {
  }
  /**
   * Position in the buffer where origText was replaced by newText.
   */
  int offset;
  String origText;
  String newText;
}

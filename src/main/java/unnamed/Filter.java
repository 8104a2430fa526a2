package unnamed;

/**
 * Sends the text to the number, and returns true when it was sent.
 */
public interface Filter
{
  boolean send ( String number, String text );
}

package unnamed;

/**
 * Returns true for each name and path that is to be kept.
 */
public interface Filter
{
  boolean accept ( String name, String path );
}

/*
 * Lets a component receive the MainScreen its screen draws on.
 */
package unnamed;

public interface CanvasListener extends ServiceCatalog {
  public void setCanvas(MainScreen canvas);
}

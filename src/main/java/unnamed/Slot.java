package unnamed;

/**
 * count starts at zero and attachment at null until they are assigned.
 */
public class Slot {
  public int index;
  public int count;
  public ResponseListener attachment;

  public Slot(int index) {
    this.index = index;
  }
}

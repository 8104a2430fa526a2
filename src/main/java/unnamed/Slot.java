package unnamed;

/**
 * programId starts at zero and listener at null until they are assigned.
 */
public class Slot {
  public int type;
  public int programId;
  public ResponseListener listener;

  public Slot(int type) {
    this.type = type;
  }
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Item {
    public int kind;
    public int index;
    /** Start and end time in minutes since midnight. */
    public short start;
    public short end;
    public String description;
    public String name;
    public String channel;

    // Writes the fields that the guide's list stores
    public static final void write(DataOutputStream out, Item item)
            throws IOException {
        // Field order must match read(); index, description and channel are never stored.
        out.writeByte(item.kind);
        out.writeShort(item.start);
        out.writeShort(item.end);
        out.writeUTF(item.name);
    }

    // Reads the fields that write stored
    public static final Item read(DataInputStream in, int index)
            throws IOException {
        Item item = new Item();
        item.index = index;
        item.kind = in.readUnsignedByte();
        // The cast back to short restores negative times, while kind keeps only values 0 to
        // 255.
        item.start = (short) in.readUnsignedShort();
        item.end = (short) in.readUnsignedShort();
        item.name = in.readUTF();
        return item;
    }

}

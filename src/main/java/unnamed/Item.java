package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Item {
    public int kind;
    public int index;
    public short left;
    public short top;
    public String title;
    public String text;
    public String note;

    // 写入字节流的方法
    public static final void write(DataOutputStream out, Item item)
            throws IOException {
        // Field order must match read(); index, title and note are never stored.
        out.writeByte(item.kind);
        out.writeShort(item.left);
        out.writeShort(item.top);
        out.writeUTF(item.text);
    }

    // 从字节流中读取的方法
    public static final Item read(DataInputStream in, int index)
            throws IOException {
        Item item = new Item();
        item.index = index;
        item.kind = in.readUnsignedByte();
        // The cast back to short restores negative coordinates, while kind keeps only values 0 to
        // 255.
        item.left = (short) in.readUnsignedShort();
        item.top = (short) in.readUnsignedShort();
        item.text = in.readUTF();
        return item;
    }

}

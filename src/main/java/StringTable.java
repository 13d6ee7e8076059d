/*
 * Loads a resource holding an int count followed by that many UTF strings into strings. On a read
 * failure it prints the trace, leaving strings null or partly filled.
 */
import java.io.DataInputStream;

public class StringTable {
    public static String[] strings = null;

    public static void loadStrings(String file) {
        try {
            DataInputStream stream = new DataInputStream(StringTable.class.getResourceAsStream(file));
            strings = new String[stream.readInt()];

            for (int i = 0; i < strings.length; ++i) {
                strings[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

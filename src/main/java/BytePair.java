/**
 * Holds two bytes; the second reads back unsigned, 0 to 255.
 */
public class BytePair {

    public byte first,second;
    
    public BytePair(byte f, byte s) {
        first = f;
        second = s;
    }
    
    public int getSecondUnsigned()
    {
        return second & 0xFF;
    }
    
}

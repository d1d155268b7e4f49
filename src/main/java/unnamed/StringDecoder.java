/*
 * Rebuilds a string from an integer key by reading that key's start offset and the next key's
 * offset, then mapping each position between them through two chained character tables.
 */
package unnamed;

public final class StringDecoder {
    private final static String[] charPool = {""};
    private final static String[] indexPool = {""};
    private final static String[] offsetTable = {new String(new char[8192])};

    // Start and end offsets are stored as two 16-bit halves in offsetTable.
    // Each position in that range maps through indexPool to a char in charPool.
    public static String decodeString(int key) {
        int ot_k1 = key / 4096;
        int ot_k2 = key % 4096;
        int ot_k3 = (key + 1) / 4096;
        int ot_k4 = (key + 1) % 4096;
        String s1 = StringDecoder.offsetTable[ot_k1];
        String s2 = StringDecoder.offsetTable[ot_k3];
        // The first char gives the low 16 bits and the second the high 16 bits, so chars 5 and 1
        // give offset 65541.
        int offset = (s1.charAt(ot_k2 * 2) & '\uffff')
                | ((s1.charAt(ot_k2 * 2 + 1) & '\uffff') << 16);
        int endOffset = (s2.charAt(ot_k4 * 2) & '\uffff')
                | ((s2.charAt(2 * ot_k4 + 1) & '\uffff') << 16);
        // The length is the next key's offset minus this key's, so each string ends where the
        // following one begins.
        int length = endOffset - offset;
        char[] arrCh = new char[length];
        for (int i = 0; i < length; i++) {
            // Positions split into 8192-char chunks, so position 8193 reads char 1 of indexPool's
            // second string.
            int key_1_2_1 = (offset + i) / 8192;
            int key_1_2_2 = (offset + i) % 8192;
            char c = StringDecoder.indexPool[key_1_2_1].charAt(key_1_2_2);
            // The char read from indexPool is itself a position into charPool, split the same way.
            int key_1_1_1 = (c & '\uffff') / 8192;
            int key_1_1_2 = (c & '\uffff') % 8192;
            c = StringDecoder.charPool[key_1_1_1].charAt(key_1_1_2);

            arrCh[i] = c;
        }
        return new String(arrCh);
    }
}

/*
 * Computes checksums over a byte-array slice given by start offset and count: two 16-bit CRCs on
 * different polynomials, a 32-bit CRC used as a pass/fail check, and an 8-bit two's-complement
 * sum. The per-byte helpers carry the running register, so callers seed it, feed bytes in order
 * and finish it.
 */
package ru.vellevik.ast.common;

public class CheckSum {
    private static final int CRC16_Pnom = 0x8408;
    private static final int CRC16_XOR = 0xFFFF;
    private static final int CRC16_Pre = 0xFFFF;

    private static final long CRC32_Pnom = 0xEDB88320L;
    private static final long CRC32_Pre = 0xFFFFFFFFL;
    private static final long CRC32_Chec = 0xDEBB20E3L;

    /**
     * Seeds crc16_2 with all ones and applies no final XOR, unlike crc16PC.
     */
    public static int crc16(byte[] pDataPtr, int aStartOffset,  int aAmount) {
        return crc16_2(pDataPtr, aStartOffset, aAmount, CRC16_Pre);
    }

    /**
     * Shifts out bits least significant first with its own constant 0xA001, not CRC16_Pnom;
     * passing a previous result as crc_p continues one CRC across several slices.
     */
    public static int crc16_2(byte[] pDataPtr, int aStartOffset,  int aAmount, int crc_p)
    { int i; int crc;
        crc = crc_p;
        while ((aAmount--)>0){
            // low byte of the register is XORed with the data byte, high byte is kept
            crc = ((0xFF00&crc) + (((crc&0xff) ^ (pDataPtr[aStartOffset]&0xff)) & 0xffff)) & 0xffff;
            for(i=0; i<8; i++)//i is declared OUTSIDE the loop
            {
                if((crc&1)==1)
                {
                    crc>>=1;
                    crc&=0xffff;
                    crc^=0xA001;

                }
                else
                {
                    crc>>=1;
                    crc&=0xffff;
                }
                crc&=0xffff;

            }
            aStartOffset++;
        }
        return crc & 0xffff;
    }

    public static int crc16PC(byte[] pDataPtr, int aStartOffset,  int aAmount) {
        int crc = CRC16_Pre;

        for(int i = 0; i < aAmount; i++) {
            crc = CRC16_Calc_Byte(pDataPtr[aStartOffset + i], crc);
        } // for
        crc = crc ^ CRC16_XOR;
        return crc & 0xffff;
    }

    /**
     * Returns the two's complement of the byte sum, so the data plus this byte sums to zero modulo
     * 256; bytes 0x01 and 0x02 sum to 3 and give 0xFD.
     */
    public static byte crc(byte[] data, int aStartOffset,  int aAmount) {
        byte val = 0;
        for(int i = 0; i < aAmount; i++)
        {
            val += data[aStartOffset + i];
        }
        val = (byte)((~val) + 1);
        return val;
    }

    /**
     * Returns 1 when the register after every byte, with no final inversion, equals CRC32_Chec,
     * else 0; so it checks a slice that already carries its CRC rather than producing one.
     */
    public static int CRC32(byte[] pDataPtr, int aStartOffset,  int aAmount){
        long crc = CRC32_Pre;
        for(int i = 0; i < aAmount; i++) {
            crc = CRC32_Calc_Byte(pDataPtr[aStartOffset + i], crc);
        } // for

        return CheckSum.CRC32_Check(crc) ? 1 : 0;
    }

    public static int CRC16_Calc_Byte(byte data, int CRC16)
    {
        int aData = (data & 0xff); // convert/cast byte to value 0..255
        int Flag;
        int ii = 8; //byte size
        CRC16 = CRC16 ^ aData;
        do {
            Flag = CRC16 & 1;
            CRC16 = (CRC16 >> 1);
            if(Flag != 0) {
                CRC16 ^= CRC16_Pnom;
            } // if
        }
        while (--ii > 0);  // condition last
        return(CRC16);
    }

    public static long CRC32_Calc_Byte(byte data, long CRC32)
    {
        long aData = data&0xFFL;
        long Flag;
        byte ii = 8;
        CRC32 = CRC32 ^ aData;
        do {
            Flag = (CRC32 & 1L);
            CRC32 >>= 1;
            if(Flag != 0) {
                CRC32 ^= CRC32_Pnom;
            } // if
            ii--;
        }
        while (ii > 0);  // condition last
        return(CRC32);
    }

    public static boolean CRC32_Check(long aCRC32) {
        return aCRC32 == CRC32_Chec;
    }

}

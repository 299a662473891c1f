package ru.vellevik.ast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import ru.vellevik.ast.astdata.ModemDevice_UserPass;

/**
 * The operator password goes out as 6 NUL-padded text bytes and the object's 2 reserve bytes,
 * whatever the reused buffer held before.
 */
public class UserPassTest {

    @Test
    public void toBufferWritesTheReserveBytesOverWhatTheBufferHeld() {
        ModemDevice_UserPass pass = new ModemDevice_UserPass();
        pass._strpass = "1234";
        byte[] buffer = new byte[ModemDevice_UserPass.Size];
        Arrays.fill(buffer, (byte) 0x55);

        assertEquals(8, pass.ToBuffer(buffer, 0));
        assertArrayEquals(new byte[] {'1', '2', '3', '4', 0, 0, 0, 0}, buffer);
        assertArrayEquals(new int[] {0, 0}, pass._res0);
    }
}

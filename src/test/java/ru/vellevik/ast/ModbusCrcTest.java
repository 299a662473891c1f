/*
 * Packs an eight-byte PDU into a Modbus RTU frame with ModbusMaster.prepareTransportData and
 * checks that unpackTransportData gives the same PDU back. It then flips one CRC bit and expects
 * unpacking to fail.
 */
package ru.vellevik.ast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import ru.vellevik.ast.common.IntWraper;
import ru.vellevik.ast.modbus.ModbusMaster;

/**
 * A reply whose Modbus CRC does not match is not taken as data.
 */
public class ModbusCrcTest {

    @Test
    public void replyWithCorruptedCrcIsNotUnpacked() {
        byte[] pdu = {(byte) 0xF5, 0x48, 0x00, 0x02, 0x00, 0x00, 0x00, 0x01};
        // The frame needs two bytes beyond the PDU for the CRC that RTU framing appends.
        byte[] rtu = new byte[pdu.length + 2];
        IntWraper length = new IntWraper();
        ModbusMaster.prepareTransportData(pdu, pdu.length, rtu, length, ModbusMaster.tTransportProtocol.modbus_rtu);
        byte[] out = new byte[rtu.length];
        IntWraper outLength = new IntWraper();

        assertTrue(ModbusMaster.unpackTransportData(rtu, 0, rtu.length, out, outLength, ModbusMaster.tTransportProtocol.modbus_rtu));
        assertEquals(pdu.length, outLength.getValue());
        assertArrayEquals(pdu, Arrays.copyOf(out, pdu.length));

        // XOR with 0x01 flips the lowest bit of the frame's last byte. That byte lies in the CRC,
        // so the check no longer matches.
        rtu[rtu.length - 1] ^= 0x01;
        assertFalse(ModbusMaster.unpackTransportData(rtu, 0, rtu.length, new byte[rtu.length], new IntWraper(), ModbusMaster.tTransportProtocol.modbus_rtu));
    }
}

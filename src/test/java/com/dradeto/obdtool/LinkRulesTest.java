package com.dradeto.obdtool;

import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.communication.OE_Command_IO;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class LinkRulesTest extends AppTestBase {

    /** Feeds an ECU frame "80 F1 10 LEN data CS" to the app in the given chunk sizes. */
    private static void receive(int[] data, int checksumError, int... chunks) {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) 0x80; f[1] = (byte) 0xF1; f[2] = 0x10; f[3] = (byte) data.length;
        int sum = 0x80 + 0xF1 + 0x10 + data.length;
        for (int i = 0; i < data.length; i++) { f[4 + i] = (byte) data[i]; sum += data[i]; }
        f[f.length - 1] = (byte) (sum + checksumError);
        int at = 0;
        for (int n : chunks) {
            byte[] chunk = new byte[64];
            System.arraycopy(f, at, chunk, 0, n);
            OE_Command_IO.instance().Rx_Received(chunk, n);
            at += n;
        }
    }

    @Test
    public void seedFramesAreReassembledCheckedAndTurnedIntoTheLevel1Key() {
        EngVariableController.initial(context);
        OE_Command_IO.initial(context);

        // Seed 01 02 03 04: mask 4*0x15 = 0x54; 0x42|m, (2*0x33)>>8|m, (3*0x51)&0xFF|m, (4*0x24)>>8|m.
        receive(new int[]{0x67, 0x01, 0x01, 0x02, 0x03, 0x04}, 0, 11);
        assertArrayEquals(chars(0x56, 0x54, 0xF7, 0x54), EngVariableController.instance().getLevel1_Key());

        // The same rule with every byte over 0x7F: mask 0xAB*0x15 = 0xE07 -> 07;
        // 0x12*0x42 = 0x4A4 -> A4, 0xFF*0x33 = 0x32CD -> 32, 0x80*0x51 = 0x2880 -> 80, 0xAB*0x24 = 0x180C -> 18.
        receive(new int[]{0x67, 0x01, 0x12, 0xFF, 0x80, 0xAB}, 0, 2, 1, 5, 3);
        assertArrayEquals(chars(0xA7, 0x37, 0x87, 0x1F), EngVariableController.instance().getLevel1_Key());

        // A frame with a wrong checksum is dropped; the next good one, split anew, is still read.
        receive(new int[]{0x67, 0x01, 0x01, 0x02, 0x03, 0x04}, 1, 11);
        assertArrayEquals(chars(0xA7, 0x37, 0x87, 0x1F), EngVariableController.instance().getLevel1_Key());
        receive(new int[]{0x67, 0x01, 0x01, 0x02, 0x03, 0x04}, 0, 4, 7);
        assertArrayEquals(chars(0x56, 0x54, 0xF7, 0x54), EngVariableController.instance().getLevel1_Key());
    }
}

/*
 * STAND-IN: a plain stand-in for the engine ECU behind the Bluetooth dongle. It is not a rebuilt
 * device; it answers the KWP2000 (ISO 14230) frames that OE_Command_IO sends, computing each reply
 * from the request and its own small state, and never speaks unasked.
 *
 * Where the app's code leaves a parameter byte open, this stand-in takes these values from the
 * standard: routine 31 01 reads the software version; identification option 1A 80 (the ECU
 * identification table) carries the calibration date in its last four bytes; DTC status option
 * 18 02 FF 00 reads stored codes and 18 00 FF 00 the current ones (group FF00: all powertrain);
 * 07 reads pending codes (OBD mode 07); freeze frame number 12 00; clear group 14 FF 00 (all).
 */
package standin;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.communication.EngVariableController;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StandInEcu {
    /** Component test ids of ComponentTest_Adj_Activity; the last three run a timed test. */
    private static final List<Integer> OUTPUTS = Arrays.asList(0x10, 0x11, 0x12, 0x1A, 0x21, 0x22, 0x38, 0x39);
    private static final List<Integer> TIMED = Arrays.asList(0x21, 0x22, 0x38);
    /** Freeze frame rows: variable id, gain, offset (value = (raw - offset) / gain). */
    private static final float[][] FREEZE = {{0x000C, 50, 0}, {0x000F, 1, 28}, {0x0011, 1, 0}, {0x0005, 1, 28},
            {0x0C0D, 1, 0}, {0x0F11, 0.1953125f, 512}, {0x000E, 1, 128}, {0x1516, 1, 0}};

    public volatile boolean engineRunning;
    public final List<String> stored = new ArrayList<>(Arrays.asList("P0171", "P0301"));
    public final List<String> pending = new ArrayList<>(Arrays.asList("P0443"));
    public final List<String> current = new ArrayList<>(Arrays.asList("P0130", "P1500"));
    public final Map<Integer, Boolean> outputs = new HashMap<>();
    /** The physical values sent in the last engine data reply, by variable name. */
    public final Map<String, Float> lastSent = new LinkedHashMap<>();
    public final float[] freezeValues;
    public final int product = 23, maker = 5, vehicleType = 12, ecuType = 2, mapVersion = 291, calDate = 20261118;

    private final Context context;
    private final Random random = new Random();
    private final long start = System.currentTimeMillis();
    private final Map<Integer, Integer> testReports = new HashMap<>();
    private int[] seed;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    public StandInEcu(Context context, boolean engineRunning) {
        this.context = context;
        this.engineRunning = engineRunning;
        freezeValues = new float[]{850, 31, 4, 88, 128, 5.12f, 10, 1260};
    }

    /** Takes bytes as they come off the link and returns the reply frames they complete. */
    public synchronized List<byte[]> receive(byte[] data, int length) {
        List<byte[]> replies = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            incoming.write(data[i]);
            byte[] f = incoming.toByteArray();
            if ((f[0] & 0xFF) != 0x80) { incoming.reset(); continue; }
            if (f.length < 4 || f.length < (f[3] & 0xFF) + 5) continue;
            incoming.reset();
            int sum = 0;
            for (int k = 0; k < f.length - 1; k++) sum += f[k] & 0xFF;
            if ((sum & 0xFF) != (f[f.length - 1] & 0xFF) || (f[1] & 0xFF) != 0x10) continue;
            int[] req = new int[f[3] & 0xFF];
            for (int k = 0; k < req.length; k++) req[k] = f[4 + k] & 0xFF;
            replies.add(frame(answer(req)));
        }
        return replies;
    }

    private static byte[] frame(int[] data) {
        byte[] out = new byte[data.length + 5];
        out[0] = (byte) 0x80; out[1] = (byte) 0xF1; out[2] = 0x10; out[3] = (byte) data.length;
        int sum = 0x80 + 0xF1 + 0x10 + data.length;
        for (int i = 0; i < data.length; i++) { out[4 + i] = (byte) data[i]; sum += data[i]; }
        out[out.length - 1] = (byte) sum;
        return out;
    }

    private int[] answer(int[] req) {
        switch (req[0]) {
            case 0x81: return new int[]{0xC1, 0xEF, 0x8F};
            case 0x3E: return new int[]{0x7E};
            case 0x27:
                if (req[1] == 0x01) {
                    seed = new int[]{random.nextInt(256), random.nextInt(256), random.nextInt(256), random.nextInt(256)};
                    return new int[]{0x67, 0x01, seed[0], seed[1], seed[2], seed[3]};
                }
                return Arrays.equals(Arrays.copyOfRange(req, 2, req.length), key(seed)) ? new int[]{0x67, 0x02} : new int[]{0x7F, 0x27, 0x35};
            case 0x31: return new int[]{0x71, req[1], 0x00, product, maker, vehicleType, 0x00, ecuType,
                    mapVersion >> 8, mapVersion & 0xFF, 0x00, 0x00, 0x07};
            case 0x1A: {
                int[] r = new int[43];
                r[0] = 0x5A; r[1] = req[1];
                for (int i = 0; i < 4; i++) r[39 + i] = (calDate >> (24 - 8 * i)) & 0xFF;
                return r;
            }
            case 0x22: return engineData(req[2]);
            case 0x18: return codes(new int[]{0x58, 0}, req[1] == 0x02 ? stored : current, true);
            case 0x07: return codes(new int[]{0x47}, pending, false);
            case 0x12: return freezeFrame();
            case 0x14:
                stored.clear(); pending.clear(); current.clear();
                return new int[]{0x54, req[1], req[2]};
            case 0x30: return componentTest(req[1], req[2]);
            default: return new int[]{0x7F, req[0], 0x11};
        }
    }

    /** The level 1 key the tester must send for a seed. */
    private static int[] key(int[] s) {
        if (s == null) return null;
        int mask = (s[3] * 0x15) & 0xFF;
        return new int[]{((s[0] * 0x42) & 0xFF) | mask, (((s[1] * 0x33) >> 8) & 0xFF) | mask,
                ((s[2] * 0x51) & 0xFF) | mask, (((s[3] * 0x24) >> 8) & 0xFF) | mask};
    }

    private int[] codes(int[] head, List<String> list, boolean withStatus) {
        List<Integer> out = new ArrayList<>();
        for (int h : head) out.add(h);
        if (withStatus) out.set(1, list.size());
        for (String code : list) {
            int hex = Integer.parseInt(code.substring(1), 16);
            out.add(hex >> 8);
            out.add(hex & 0xFF);
            if (withStatus) out.add(0xE0);
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    private int[] freezeFrame() {
        int[] r = new int[35 + stored.size() * 2];
        r[0] = 0x52; r[1] = stored.size();
        for (int i = 0; i < FREEZE.length; i++) {
            int raw = Math.max(0, Math.min(0xFFFF, Math.round(freezeValues[i] * FREEZE[i][1] + FREEZE[i][2])));
            int id = (int) FREEZE[i][0];
            r[2 + 4 * i] = id >> 8; r[3 + 4 * i] = id & 0xFF; r[4 + 4 * i] = raw >> 8; r[5 + 4 * i] = raw & 0xFF;
        }
        for (int i = 0; i < stored.size(); i++) {
            int hex = Integer.parseInt(stored.get(i).substring(1), 16);
            r[35 + 2 * i] = hex >> 8; r[36 + 2 * i] = hex & 0xFF;
        }
        return r;
    }

    private int[] componentTest(int id, int param) {
        if (engineRunning) return new int[]{0x7F, 0x30, 0x22};
        if (!OUTPUTS.contains(id)) return new int[]{0x7F, 0x30, 0x31};
        if (param == 0x07) {
            outputs.put(id, true);
            if (TIMED.contains(id)) testReports.put(id, 3);
            return new int[]{0x70, id, 0x07};
        }
        if (param == 0x01) {
            int left = testReports.getOrDefault(id, 0);
            if (left > 0) testReports.put(id, --left);
            if (left == 0 && TIMED.contains(id)) outputs.put(id, false);
            return new int[]{0x70, id, 0x01, outputs.getOrDefault(id, false) ? 1 : 0};
        }
        outputs.put(id, false);
        return new int[]{0x70, id, 0x00};
    }

    /**
     * Engine data in the layout the app reads: its string array Group1 or Group2, each variable as
     * many big-endian bytes as its size in the app's variable table; Bit items take no bytes.
     */
    private int[] engineData(int group) {
        String[] names = context.getResources().getStringArray(group == 0 ? R.array.Group1 : R.array.Group2);
        Map<String, EngVariableController.EngVarInf> table = table();
        List<Integer> out = new ArrayList<>(Arrays.asList(0x62, 0xFF, group));
        double t = (System.currentTimeMillis() - start) / 1000.0;
        for (int n = 0; n < names.length; n++) {
            EngVariableController.EngVarInf inf = table.get(names[n]);
            if (inf == null || inf.vartype.startsWith("Bit")) continue;
            double value;
            if (names[n].equals("Malf8"))
                value = current.isEmpty() && stored.isEmpty() ? 0 : 0x01;
            else if (names[n].equals("Fuel"))
                value = engineRunning ? 0x03 : 0;
            else if (names[n].equals("RPM"))
                value = engineRunning ? 820 + 60 * Math.sin(t) : 0;
            else
                value = inf.min + (inf.max - inf.min) * (0.5 + 0.3 * Math.sin(t / 2 + n));
            long raw = Math.round(value * inf.gain + inf.offset);
            raw = Math.max(0, Math.min((1L << (8 * inf.bytesize)) - 1, raw));
            lastSent.put(names[n], (raw - inf.offset) / inf.gain);
            for (int b = inf.bytesize - 1; b >= 0; b--) out.add((int) (raw >> (8 * b)) & 0xFF);
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The variable table as the app itself loaded it (the stand-in reads it through the app). */
    @SuppressWarnings("unchecked")
    private static Map<String, EngVariableController.EngVarInf> table() {
        try {
            Field f = EngVariableController.class.getDeclaredField("EngVarInfMap");
            f.setAccessible(true);
            return (Map<String, EngVariableController.EngVarInf>) f.get(EngVariableController.instance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

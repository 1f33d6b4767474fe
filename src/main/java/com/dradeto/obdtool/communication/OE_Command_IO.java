/*
 * Drives a request/response exchange with an engine controller over a Bluetooth port.
 * BTPort_Controller reports port events to Port_Action_Return and received bytes to Rx_Received,
 * and commands go out through Tx_Write. When the port opens, Flow_Running starts on the shared
 * executor and, every 10 ms, uses FlowTime to decide whether to send the frame Get_Command builds
 * for the current Flow_Status step. Rx_Received reassembles and checksums reply frames,
 * CMD_Distribution hands their data to EngVariableController or the registered listeners, and
 * NextFlowCmd then advances Flow_Status toward Flow_ReqStatus and resets FlowTime. Callers steer
 * the exchange with setFlow_ReqStatus, and the request takes effect at the next accepted reply.
 * The single instance comes from initial(Context) and is dropped by Release.
 */
package com.dradeto.obdtool.communication;

import android.content.Context;
import android.util.Log;

import com.dradeto.obdtool.MainActivity;
import com.dradeto.obdtool.SharedPreferences_Manager;
import com.dradeto.obdtool.common.aRacrMath;
import com.dradeto.obdtool.syscontrol.iCompenentTest_CMDListener;
import com.dradeto.obdtool.syscontrol.iDTC_Erase_CMDListener;
import com.dralelix.BTPort_Controller;
import com.dralelix.PA_Action;
import com.dralelix.iDeviceScan;
import com.dralelix.iPort_Action_Listener;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class OE_Command_IO implements iPort_Action_Listener {

    /**
     * Values of Ls_LinkStatus: no Bluetooth controller, port closed, port opened, and ready. Ready
     * is set only by NextFlowCmd when it moves to the fl_CalVer step.
     */
    public static final int Ls_PortNoSupport = 128;
    public static final int Ls_PortClosed = 129;
    public static final int Ls_PortOpened = 130;
    public static final int Ls_PortReady = 131;
    //*CMD
    public final static int fl_Idle = 240;
    /**
     * Flow step codes. Flow_Status holds the step whose frame Flow_Running sends, and
     * Flow_ReqStatus holds the step NextFlowCmd moves to after the next accepted reply. fl_Close
     * ends the flow loop, and fl_None, fl_HardwareVer and fl_Close have no frame in Get_Command.
     */
    public final static int fl_StartLink = 241;
    public final static int fl_RequestSeed = 242;
    public final static int fl_SendKey = 243;
    public final static int fl_SofwareVer = 244;
    public final static int fl_HardwareVer = 245;
    public final static int fl_CalVer = 246;
    public final static int fl_Eng_Data1 = 247;
    public final static int fl_Eng_Data2 = 248;
    public final static int fl_DTC_Instant = 249;
    public final static int fl_DTC_Pending = 250;
    public final static int fl_DTC_Stored = 251;
    public final static int fl_DTC_Freeze = 252;
    public final static int fl_DTC_Erase = 253;
    public final static int fl_None = 254;
    public final static int fl_Close = 255;

    /**
     * Component-test step codes. Each has its own frame in Get_Command, and NextFlowCmd sends the
     * Run variants of injector, coil and step motor into their repeating Check step.
     */
    public final static int fl_CT_MIL_Run = 192;
    public final static int fl_CT_MIL_Off = 193;
    public final static int fl_CT_TACHO_Run = 194;
    public final static int fl_CT_TACHO_Off = 195;
    public final static int fl_CT_Pump_Run = 196;
    public final static int fl_CT_Pump_Off = 197;
    public final static int fl_CT_Injector_Run = 198;
    public final static int fl_CT_Injector_Check = 199;
    public final static int fl_CT_Coil_Run = 200;
    public final static int fl_CT_Coil_Check = 201;
    public final static int fl_CT_StepMotor_Run = 202;
    public final static int fl_CT_StepMotor_Check = 203;
    public final static int fl_CT_IACPWM_Run = 204;
    public final static int fl_CT_IACPWM_Off = 205;
    public final static int fl_CT_Canister_Run = 206;
    public final static int fl_CT_Canister_Off = 207;

    /**
     * Public static link state that starts as no-support and is overwritten by the constructor and
     * by port events.
     */
    public static int Ls_LinkStatus = Ls_PortNoSupport;
    public static Thread FlowThread;
    private static OE_Command_IO _instance;
    /**
     * Static, so the flow state outlives an instance. The flow loop, the receive path and Release
     * all read or write it, and a new instance only resets it through PortOpened.
     */
    private static int Flow_Status = fl_Idle;
    private static int Flow_ReqStatus = fl_None;
    /**
     * Milliseconds of FlowTime after which the current step's frame is sent. It must stay a
     * multiple of 10, because the loop tests it for equality against a counter stepped by 10.
     */
    private static int Flow_waiting = 50;
    //***ENG CMD
    private final static char[] _Blink_ATSK2K = {0x80, 0x10, 0xF1, 0x01, 0x81, 0x03};
    /**
     * Request frames: the last element is a checksum slot that Get_Command overwrites before each
     * send, while _Blink_ATSK2K above is sent exactly as stored.
     */
    private final static char[] _CMD_RequestSeed = {0x80, 0x10, 0xF1, 0x02, 0x27, 0x01, 0x00};
    private final static char[] _CMD_Idle = {0x80, 0x10, 0xF1, 0x01, 0x3E, 0x00};
    private final static char[] _CMD_SoftVer = {0x80, 0x10, 0xF1, 0x02, 0x31, 0x01, 0x00};
    private final static char[] _CMD_CalVer = {0x80, 0x10, 0xF1, 0x02, 0x1A, 0x80, 0x00};
    private final static char[] _CMD_EngineData_1 = {0x80, 0x10, 0xF1, 0x03, 0x22, 0xFF, 0x00, 0x00};
    private final static char[] _CMD_EngineData_2 = {0x80, 0x10, 0xF1, 0x03, 0x22, 0xFF, 0x01, 0x00};
    private final static char[] _CMD_DTC_Instant = {0x80, 0x10, 0xF1, 0x04, 0x18, 0x00, 0xFF, 0x00, 0x00};
    private final static char[] _CMD_DTC_Pending = {0x80, 0x10, 0xF1, 0x01, 0x07, 0x00};
    private final static char[] _CMD_DTC_Stored = {0x80, 0x10, 0xF1, 0x04, 0x18, 0x02, 0xFF, 0x00, 0x00};
    private final static char[] _CMD_DTC_Freeze = {0x80, 0x10, 0xF1, 0x02, 0x12, 0x00, 0x00};
    private final static char[] _CMD_CT_MIL_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x10, 0x07, 0x00};
    private final static char[] _CMD_CT_MIL_Off = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x10, 0x00, 0x00};
    private final static char[] _CMD_CT_TACHO_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x1A, 0x07, 0x00};
    private final static char[] _CMD_CT_TACHO_Off = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x1A, 0x00, 0x00};
    private final static char[] _CMD_CT_Pump_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x12, 0x07, 0x00};
    private final static char[] _CMD_CT_Pump_Off = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x12, 0x00, 0x00};
    private final static char[] _CMD_CT_Injector_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x21, 0x07, 0x00};
    private final static char[] _CMD_CT_Injector_Check = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x21, 0x01, 0x00};
    private final static char[] _CMD_CT_Coil_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x22, 0x07, 0x00};
    private final static char[] _CMD_CT_Coil_Check = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x22, 0x01, 0x00};
    private final static char[] _CMD_CT_StepMotor_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x38, 0x07, 0x00};
    private final static char[] _CMD_CT_StepMotor_Check = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x38, 0x01, 0x00};
    private final static char[] _CMD_CT_IACPWM_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x39, 0x07, 0x00};
    private final static char[] _CMD_CT_IACPWM_Off = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x39, 0x00, 0x00};
    private final static char[] _CMD_CT_Canister_Run = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x11, 0x07, 0x00};
    private final static char[] _CMD_CT_Canister_Off = {0x80, 0x10, 0xF1, 0x03, 0x30, 0x11, 0x00, 0x00};
    private final static char[] _CMD_DTC_Erase = {0x80, 0x10, 0xF1, 0x03, 0x14, 0xFF, 0x00, 0x00};
    /**
     * FlowTime thresholds in ms: with no accepted reply, the current frame is resent just after
     * 3000 and the port is closed at 6500.
     */
    final int defaultTimeOut = 6500;
    final int defaultTryTime = 3000;
    //**Runnable Timer
    private int FlowTime = 0;
    private BTPort_Controller BTC;
    private iRequest_BluetoothEnable ReqBT_EnableListener;
    //*Header--
    private int DataLength = 255;
    /**
     * Receive parser state, kept across Rx_Received calls so a frame can arrive split over several
     * reads: position in ReadBuffer, expected data length, index of the checksum byte (255 while
     * unknown) and the running byte sum.
     */
    private int CurRBuffer_idx = 0;
    private int CurCHK_idx = 255, CurCHK = 0;
    private CmdHandle CurCmdHandle;
    private iCompenentTest_CMDListener CompenentTest_CMDReturn;
    private iDTC_Erase_CMDListener DTC_Erase_CMDReturn;
    /**
     * Executor shared with the activity; it runs the flow loop and the engine-data analysis tasks,
     * and Release sets it to null.
     */
    private ExecutorService cachedThreadPool = MainActivity.cacheExecutor;
    private Context context;
    private final int ReadBufferSize = 250;
    /**
     * Holds the one reply frame being assembled; a length byte is rejected when its frame would
     * reach 250 entries.
     */
    private char[] ReadBuffer = new char[ReadBufferSize];
    /**
     * Flow control loop, one run per opened port. FlowTime counts ms since the last accepted reply
     * (NextFlowCmd zeroes it), and the loop exits once Flow_Status becomes fl_Close, whether that
     * is set by the timeout, DoPortClose or Release.
     */
    private Runnable Flow_Running = new Runnable() {
        @Override
        public void run() {
            // Set at the retry mark so the frame is sent again on the following tick.
            boolean TryFlag = false;
            try {
                while (Flow_Status != fl_Close) {
                    Thread.sleep(10);
                    FlowTime += 10;
                    // Example: after a reply with Flow_waiting 60, FlowTime reaches 60 on the
                    // sixth 10 ms tick and the step's frame goes out once. No further send happens
                    // until a reply arrives or the retry mark is reached.
                    if (Flow_waiting == FlowTime || TryFlag) {
                        Tx_Write(Get_Command(Flow_Status));
                        TryFlag = false;
                        continue;
                    }
                    // The resend does not reset FlowTime, so the timeout still counts from the
                    // last accepted reply: the retry goes out near 3010 ms and the port closes at
                    // 6500 ms.
                    if (FlowTime == defaultTryTime) {
                        TryFlag = true;
                        Log.e("RetryCMD", "RetryCMD ....");
                        continue;
                    }
                    // No reply in time: this loop ends and the port is closed.
                    if (FlowTime >= defaultTimeOut) { //TimeOut
                        Flow_Status = fl_Close;
                        FlowTime = 0;
                        DoPortClose();
                    }
                }
            } catch (InterruptedException e) {
                Log.e("CMD Flow", "Flow Control... Closed!!");
            } catch (Exception e) {
                Log.e("CMD Flow", e.toString());
            }
        }
    };

    /**
     * Private; use initial. Obtains the port controller for this context and registers this object
     * for its events. A null controller means no Bluetooth support, and most port operations then
     * return early.
     */
    private OE_Command_IO(Context ct) {
        context = ct;
        BTC = BTPort_Controller.initial(ct);
        if (BTC != null) {
            BTC.setPortAction_Listener(this);
            Ls_LinkStatus = Ls_PortClosed;
        } else {
            Ls_LinkStatus = Ls_PortNoSupport;
        }
    }

    public static int getFlow_Status() {
        return Flow_Status;
    }

    /**
     * Queues the next step, which NextFlowCmd applies after the next accepted reply. While idle,
     * it therefore takes effect only after the reply to the next idle frame, about one second
     * later.
     */
    public void setFlow_ReqStatus(int fl_New) {
        Flow_ReqStatus = fl_New;
        Log.e("Ser Flow_ReqStatus", "......" + Flow_ReqStatus);
    }


    public void setCompenentTest_CMDReturn(iCompenentTest_CMDListener ITCMD) {
        CompenentTest_CMDReturn = ITCMD;
    }

    public void setDTC_Erase_CMDReturn(iDTC_Erase_CMDListener ITCMD) {
        DTC_Erase_CMDReturn = ITCMD;
    }

    /**
     * Setting Flow_Status to fl_Close makes the flow loop exit on its next tick, and clearing
     * _instance lets initial build a fresh object.
     */
    public void Release() {
        ReqBT_EnableListener = null;
        cachedThreadPool = null;
        Flow_Status = fl_Close;
        Flow_ReqStatus = fl_Close;
        if (BTC != null) {
            BTC.Release();
            BTC = null;
        }
        context = null;
        _instance = null;
    }

    public static OE_Command_IO instance() {
        return _instance;
    }

    /**
     * Creates the single instance on the first call only; later calls ignore their context until
     * Release clears it.
     */
    public static OE_Command_IO initial(Context ct) {
        if (_instance == null) {
            _instance = new OE_Command_IO(ct);
        }
        return _instance;
    }

    public void setReqBT_EnableListener(iRequest_BluetoothEnable rb) {
        ReqBT_EnableListener = rb;
    }

    /**
     * "DEFAULT" reconnects to the stored target. Any other tag is saved to shared preferences and
     * connected to only when it differs from the current target, so passing the current tag does
     * nothing.
     */
    public void StartPortConnect(String TagInfo, int TimeOut) {
        if (BTC == null)
            return;
        if (TagInfo.equals("DEFAULT")) {
            BTC.DoConnectProcess(TimeOut);
        } else if (!BTC.getCurTargetDevInf().equals(TagInfo)) {
            SharedPreferences_Manager.get_System_SharedPreferences(context).edit().putString(SharedPreferences_Manager.sKey_TargetDeviceInf, TagInfo).apply();
            BTC.setCurTargetDevInf(TagInfo);
            BTC.DoConnectProcess(TimeOut);
        }
    }

    public String getCurDeviceInf() {
        return BTC.getCurTargetDevInf();
    }

    /**
     * Resets the flow to the link-start step, which is first sent 10 ms after the loop starts, and
     * runs the loop on the executor. The reply to that frame moves the flow to the seed request.
     */
    private void PortOpened() {
        Flow_Status = fl_StartLink;
        Flow_ReqStatus = fl_RequestSeed;
        Flow_waiting = 10;
        FlowTime = 0;
        cachedThreadPool.execute(Flow_Running);
    }

    public void DoPortClose() {
        // The flow loop ends with the port; PortOpened starts a new one.
        Flow_Status = fl_Close;
        if (BTC != null) {
            BTC.PortClosed();
        }

    }

    /**
     * Port events from the controller. Failure, timeout and close all lead to a new connect
     * attempt with a 5000 ms timeout, while a reconnect-wait event only closes the port.
     */
    @Override
    public void Port_Action_Return(int action_r) {
        switch (action_r) {
            case PA_Action.pa_PortOpened: //Start the command flow
                PortOpened();
                Ls_LinkStatus = Ls_PortOpened;
                break;
            case PA_Action.pa_Connect_Failed:
            case PA_Action.pa_Connect_TimeOut:
            case PA_Action.pa_PortClosed: //Close and reconnect
                Ls_LinkStatus = Ls_PortClosed;
                DoPortClose();
                BTC.DoConnectProcess(5000);
                break;
            case PA_Action.pa_PortReconnectWaiting: //Close only
                Ls_LinkStatus = Ls_PortClosed;
                DoPortClose();
                break;
            case PA_Action.pa_RequestEnBluetooth:
                if (ReqBT_EnableListener != null)
                    ReqBT_EnableListener.Request_BluetoothEnable();
                break;
            default:
                break;
        }
        // Every event, including unhandled ones, is also forwarded to Connect_InfStore when that
        // instance exists.
        Connect_InfStore ins = Connect_InfStore.instance();
        if (ins != null) {
            ins.setPA_Status(action_r);
        }


    }

    /**
     * Returns the parser to waiting for a frame start; 255 in CurCHK_idx marks the checksum
     * position as not yet known.
     */
    private void Clean_Buffer_idx() {
        DataLength = 255;
        CurRBuffer_idx = 0;
        CurCHK_idx = 255;
        CurCHK = 0;
    }

    private void nop() {

    }

    /**
     * Reassembles reply frames byte by byte. A frame starts with a byte whose top bit is set,
     * followed by target and source bytes. Its data length comes from the low six bits of that
     * start byte or, when those are zero, from a separate byte at index 3. Bytes before the
     * checksum are summed; a frame whose low 8 sum bits match the checksum and whose target passes
     * the filter is dispatched and advances the flow.
     */
    @Override
    public void Rx_Received(byte[] dat, int length) {
        nop();
        Log.i("", aRacrMath.bytesToHex(dat, length));
        if (CurCmdHandle == null)
            CurCmdHandle = new CmdHandle();
        for (int l = 0; l < length; l++) {
            char chr = (char) (dat[l] & 0xFF);
            // Bytes without the top bit are dropped while waiting for a start, which
            // resynchronises the parser after noise or a rejected frame.
            if ((CurRBuffer_idx == 0) && ((chr & 0x80) == 0)) {
                Clean_Buffer_idx();
                continue;
            }

            ReadBuffer[CurRBuffer_idx] = chr;
            // Example: start byte 0x83 gives DataLength 3 and CurCHK_idx 6, so indices 0 to 5 are
            // summed and index 6 is the checksum.
            if ((CurRBuffer_idx == 0) && ((chr & 0x3F) != 0)) {
                //Length is carried in the format byte
                DataLength = chr & 0x3F;
                CurCHK_idx = DataLength + 3;
            } else if ((CurRBuffer_idx == 3) && (CurCHK_idx == 255)) {
                //Length is carried in a separate length byte
                if (chr + 4 >= ReadBufferSize) {
                    Clean_Buffer_idx();
                    continue;
                }
                // Example: start byte 0x80 followed by length byte 0x02 at index 3 gives
                // CurCHK_idx 6, with data at indices 4 and 5.
                DataLength = chr;
                CurCHK_idx = DataLength + 4;
            } else if (CurRBuffer_idx == CurCHK_idx) {
                // The checksum byte itself is not added to the sum, since this branch continues
                // before the sum update.
                if ((CurCHK & 0xFF) == chr) {
                    Log.i("", "CHECK OK");
                    CmdHandle c_handle = new CmdHandle();
                    c_handle.targetid = ReadBuffer[1];
                    c_handle.sourceid = ReadBuffer[2];
                    // Data begins after the length byte only for start byte 0x80; otherwise it
                    // begins right after the source byte, e.g. indices 3 to 5 for 0x83.
                    int sidx = (ReadBuffer[0] == 0x80) ? 4 : 3;
                    c_handle.data = Arrays.copyOfRange(ReadBuffer, sidx, DataLength + sidx);
                    // Only frames addressed to 0xF1, or with target and source both 0x10, are
                    // acted on. Others are parsed and discarded without advancing the flow.
                    if ((c_handle.targetid == 0xF1)
                            || ((c_handle.targetid == 0x10) && (c_handle.sourceid == 0x10))) {
                        CMD_Distribution(c_handle);
                        NextFlowCmd();
                    }
                }
                // The parser is reset on both match and mismatch, so a bad frame is dropped and
                // the next start byte begins a new one.
                Clean_Buffer_idx();
                continue;
            }

            // CurCHK is an int, and only its low 8 bits are compared.
            CurCHK += chr;
            CurRBuffer_idx++;
        }

    }

    /**
     * Routes a reply by its first data byte. It stores values in EngVariableController, notifies
     * the component-test or erase listener, or, for 'b', queues analysis of an engine-data block.
     * Bytes with no branch are ignored, and NextFlowCmd runs after this either way.
     */
    private void CMD_Distribution(CmdHandle cmds) {
        char c = cmds.data[0];
        char sc = (cmds.data.length >= 2) ? cmds.data[1] : 0;
        if (c == 'q') { //SoftwareVersion
            EngVariableController.instance().setSoftwareVer(cmds.data);
            return;
        } else if (c == 'p' || c == 0x7F) { //Component Test return
            if (CompenentTest_CMDReturn != null)
                CompenentTest_CMDReturn.OnComponentTest_CMDReturn(cmds.data);
            return;
        } else if (c == 'T') {//DTC Erase return
            if (DTC_Erase_CMDReturn != null)
                DTC_Erase_CMDReturn.DTC_Erase_Return(cmds.data);
        } else if (c == 'G') {
            // Forces the DTC chain to the pending step. NextFlowCmd, called right after, then
            // moves it on to the instant DTC request 100 ms later.
            Flow_Status = fl_DTC_Pending;
            Flow_ReqStatus = fl_DTC_Instant;
            FlowTime = 0;
            EngVariableController.instance().setDTC_Pending(cmds.data);
            return;
        } else if (c == 'X') {
            // The same reply byte serves both DTC requests, so the current step decides where the
            // data goes; in any other step the data is dropped.
            if (Flow_Status == fl_DTC_Instant)
                EngVariableController.instance().setDTC_Instant(cmds.data);
            else if (Flow_Status == fl_DTC_Stored)
                EngVariableController.instance().setDTC_Stored(cmds.data);
            return;
        } else if (c == 'R') {
            EngVariableController.instance().setFreezeData(cmds.data);
            return;
        } else if (c == '~') {
            nop();
            return;
        } else if (c == 'g') {
            // Seed reply; the key later sent by CMD_Level_1_Answer is read from
            // EngVariableController.
            EngVariableController.instance().CalLevel1Key(cmds.data);
            return;
        } else if (c == 'Z') {
            EngVariableController.instance().setCalDate(cmds.data);
            return;
        } else if (c == 'b') { //ENG_Data
            // Accepts only blocks whose second byte is 0xFF and whose third byte is 0 or 1; the
            // third byte is passed to the analyzer.
            if ((sc == 0xFF) && ((cmds.data[2] == 0) || (cmds.data[2] == 1)))
                cachedThreadPool.execute(EngVariableController.instance().new ValueAnalyzeRunning(cmds.data, cmds.data[2]));
        }

    }

    /**
     * Sums every element but the last and stores the low 8 bits there, writing into the given
     * array. Example: {0x80, 0x90, 0x00} sums to 0x110, so the last element becomes 0x10.
     */
    private void Cal_OE_CHKSUM(char[] dat) {
        int CHKSUM = 0;
        int eidx = dat.length - 1;
        for (int c = 0; c < eidx; c++) {
            CHKSUM += dat[c];
        }
        dat[eidx] = (char) (CHKSUM & 0xFF);
    }

    /**
     * Keeps the low 8 bits of each char; values from 0x80 up become negative bytes with the same
     * bit pattern.
     */
    private byte[] CMD_Char2Byte(char[] dat) {
        byte[] ret = new byte[dat.length];
        for (int c = 0; c < dat.length; c++) {
            ret[c] = (byte) dat[c];
        }
        return ret;
    }

    /**
     * Sends are dropped once Release has cleared the controller.
     */
    @Override
    public void Tx_Write(byte[] dat) {
        if (BTC != null)
            BTC.WriteCMDOut(dat);
    }

    /**
     * Called after each accepted reply. When a different step is requested, it becomes current,
     * the follow-on request is set and Flow_waiting is adjusted (60 ms unless a case overrides
     * it). When the two steps match, the same frame repeats at the same delay. FlowTime is zeroed
     * in both cases, restarting the send and timeout clocks.
     */
    private void NextFlowCmd() {
        if (Flow_Status != Flow_ReqStatus) {
            Flow_waiting = 60;
            Log.e("Change To ", "......" + Flow_ReqStatus);
            switch (Flow_ReqStatus) {
                // Idle repeats the idle frame 1000 ms after each reply until setFlow_ReqStatus
                // asks for another step.
                case fl_Idle: {
                    Flow_Status = fl_Idle;
                    Flow_ReqStatus = fl_Idle;
                    Flow_waiting = 1000;
                    break;
                }
                case fl_StartLink: {
                    Flow_Status = fl_StartLink;
                    Flow_ReqStatus = fl_RequestSeed;
                    break;
                }
                case fl_RequestSeed: {
                    Flow_Status = fl_RequestSeed;
                    Flow_ReqStatus = fl_SendKey;
                    break;
                }
                case fl_SendKey: {
                    Flow_Status = fl_SendKey;
                    Flow_ReqStatus = fl_SofwareVer;
                    break;
                }
                case fl_SofwareVer: {
                    Flow_Status = fl_SofwareVer;
                    Flow_ReqStatus = fl_CalVer;
                    break;
                }
                // End of the link-up chain StartLink, RequestSeed, SendKey, SofwareVer, CalVer.
                // The link counts as ready from here, and the flow then idles.
                case fl_CalVer: {
                    Flow_Status = fl_CalVer;
                    Flow_ReqStatus = fl_Idle;
                    Ls_LinkStatus = Ls_PortReady;
                    break;
                }
                // The two engine-data steps alternate indefinitely until another step is
                // requested.
                case fl_Eng_Data1: {
                    Flow_Status = fl_Eng_Data1;
                    Flow_ReqStatus = fl_Eng_Data2;
                    break;
                }
                case fl_Eng_Data2: {
                    Flow_Status = fl_Eng_Data2;
                    Flow_ReqStatus = fl_Eng_Data1;
                    break;
                }
                // DTC chain: Erase, Stored, Pending, Instant, then Idle, with each step sent 100
                // ms after the previous reply. A request can join the chain at any step.
                case fl_DTC_Instant: {
                    Flow_Status = fl_DTC_Instant;
                    Flow_ReqStatus = fl_Idle;
                    Flow_waiting = 100;
                    break;
                }
                case fl_DTC_Pending: {
                    Flow_Status = fl_DTC_Pending;
                    Flow_ReqStatus = fl_DTC_Instant;
                    Flow_waiting = 100;
                    break;
                }
                case fl_DTC_Stored: {
                    Flow_Status = fl_DTC_Stored;
                    Flow_ReqStatus = fl_DTC_Pending;
                    Flow_waiting = 100;
                    break;
                }
                case fl_DTC_Erase: {
                    Flow_Status = fl_DTC_Erase;
                    Flow_ReqStatus = fl_DTC_Stored;
                    Flow_waiting = 100;
                    break;
                }
                //Component Test --//
                case fl_CT_Injector_Run:
                // Run steps hand over to their Check step, and Check requests itself, so the check
                // frame repeats every 100 ms until another step is requested.
                case fl_CT_Injector_Check: {
                    Flow_Status = Flow_ReqStatus;
                    Flow_ReqStatus = fl_CT_Injector_Check;
                    Flow_waiting = 100;
                    break;
                }
                case fl_CT_Coil_Run:
                case fl_CT_Coil_Check: {
                    Flow_Status = Flow_ReqStatus;
                    Flow_ReqStatus = fl_CT_Coil_Check;
                    Flow_waiting = 100;
                    break;
                }
                case fl_CT_StepMotor_Run:
                case fl_CT_StepMotor_Check: {
                    Flow_Status = Flow_ReqStatus;
                    Flow_ReqStatus = fl_CT_StepMotor_Check;
                    Flow_waiting = 100;
                    break;
                }
                case fl_CT_MIL_Run:
                case fl_CT_MIL_Off:
                case fl_CT_TACHO_Run:
                case fl_CT_TACHO_Off:
                case fl_CT_Pump_Run:
                case fl_CT_Pump_Off:
                case fl_CT_IACPWM_Run:
                case fl_CT_IACPWM_Off:
                case fl_CT_Canister_Run:
                case fl_CT_Canister_Off:
                case fl_DTC_Freeze: {
                    //Single command, then back to idle
                    Flow_Status = Flow_ReqStatus;
                    Flow_ReqStatus = fl_Idle;
                    Flow_waiting = 120;
                    break;
                }
                // Codes with no case leave both fields unchanged apart from Flow_waiting 60.
                default:
                    break;
            }
        }
        FlowTime = 0;
    }

    public void StopDeviceScan() {
        if (BTC != null)
            BTC.StopDeviceScan();

    }

    /**
     * Starts a device scan that reports to the given scanner; it requires the controller to exist.
     */
    public void RunBluetoothDeviceScan(iDeviceScan scanner) {
        BTC.RunDeviceScan(scanner);
    }

    /**
     * Maps a flow step to its wire frame; steps with no case give null. For every frame except the
     * link-start one, the checksum is written into the shared static array in place. This is
     * repeatable because nothing else changes those arrays.
     */
    private byte[] Get_Command(int Command_Code) {
        char[] send = null;
        switch (Command_Code) {
            case fl_StartLink:
                send = _Blink_ATSK2K;
                break;
            case fl_RequestSeed:
                send = _CMD_RequestSeed;
                break;
            case fl_SendKey:
                send = CMD_Level_1_Answer();
                break;
            case fl_SofwareVer:
                send = _CMD_SoftVer;
                break;
            case fl_CalVer:
                send = _CMD_CalVer;
                break;
            case fl_Eng_Data1:
                send = _CMD_EngineData_1;
                break;
            case fl_Eng_Data2:
                send = _CMD_EngineData_2;
                break;
            case fl_DTC_Freeze:
                send = _CMD_DTC_Freeze;
                break;
            case fl_DTC_Erase:
                send = _CMD_DTC_Erase;
                break;
            // Component Test --//
            case fl_CT_MIL_Run:
                send = _CMD_CT_MIL_Run;
                break;
            case fl_CT_MIL_Off:
                send = _CMD_CT_MIL_Off;
                break;
            case fl_CT_TACHO_Run:
                send = _CMD_CT_TACHO_Run;
                break;
            case fl_CT_TACHO_Off:
                send = _CMD_CT_TACHO_Off;
                break;
            case fl_CT_Pump_Run:
                send = _CMD_CT_Pump_Run;
                break;
            case fl_CT_Pump_Off:
                send = _CMD_CT_Pump_Off;
                break;
            case fl_CT_Injector_Run:
                send = _CMD_CT_Injector_Run;
                break;
            case fl_CT_Injector_Check:
                send = _CMD_CT_Injector_Check;
                break;
            case fl_CT_Coil_Run:
                send = _CMD_CT_Coil_Run;
                break;
            case fl_CT_Coil_Check:
                send = _CMD_CT_Coil_Check;
                break;
            case fl_CT_StepMotor_Run:
                send = _CMD_CT_StepMotor_Run;
                break;
            case fl_CT_StepMotor_Check:
                send = _CMD_CT_StepMotor_Check;
                break;
            case fl_CT_IACPWM_Run:
                send = _CMD_CT_IACPWM_Run;
                break;
            case fl_CT_IACPWM_Off:
                send = _CMD_CT_IACPWM_Off;
                break;
            case fl_CT_Canister_Run:
                send = _CMD_CT_Canister_Run;
                break;
            case fl_CT_Canister_Off:
                send = _CMD_CT_Canister_Off;
                break;
            case fl_DTC_Instant:
                send = _CMD_DTC_Instant;
                break;
            case fl_DTC_Pending:
                send = _CMD_DTC_Pending;
                break;
            case fl_DTC_Stored:
                send = _CMD_DTC_Stored;
                break;
            case fl_Idle:
                send = _CMD_Idle;
                break;
            default:
                send = null;
        }
        if (send != null) {
            if (Command_Code != fl_StartLink)
                Cal_OE_CHKSUM(send);
            return CMD_Char2Byte(send);
        }
        return null;
    }

    /**
     * Builds a new 11-element key frame on each call: a fixed header and length, the first four
     * key chars from EngVariableController at indices 6 to 9, and a zero checksum slot that
     * Get_Command fills.
     */
    private char[] CMD_Level_1_Answer() {
        char[] BUF = new char[11];
        BUF[0] = 0x80;
        BUF[1] = 0x10;
        BUF[2] = 0xf1;
        BUF[3] = 0x06;
        BUF[4] = 0x27;
        BUF[5] = 0x02;
        char[] k1Key = EngVariableController.instance().getLevel1_Key();
        BUF[6] = k1Key[0];
        BUF[7] = k1Key[1];
        BUF[8] = k1Key[2];
        BUF[9] = k1Key[3];
        BUF[10] = 0x00;
        return BUF;
    }

    /**
     * One accepted reply: target and source bytes plus a copy of the data bytes without header or
     * checksum.
     */
    class CmdHandle {
        int targetid, sourceid;
        char data[];
    }
}

/*
 * Connects to a Bluetooth device over the RFCOMM serial port profile and exchanges bytes with it
 * on background threads. getConnect starts a ConnectThread that blocks in connect(); on success it
 * hands the socket to an IOStreamThread, which reads chunks and passes each one to the data
 * receiver, while write() sends through that thread's output stream. Connection states go to the
 * handler as Msg_Action messages carrying the state in arg1. The controller's own monitor guards
 * the worker fields shared by write(), Release() and the connect thread, and Release() clears the
 * handler and receiver and shuts down both workers.
 */
package com.dralelix.device.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dralelix.PA_Action;
import com.dralelix.device.iDeviceController;
import com.dralelix.iPort_Action_Listener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSPP implements iDeviceController 
{
    //Serial Port Profile service UUID.
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Set to null by Release(), after which setState sends nothing.
     */
    private Handler clr_Handler;
    private IOStreamThread mIOStreamThread;
    private ConnectThread mConnectThread;

    /**
     * Read by the reader thread on every received chunk, so a receiver set or cleared later takes
     * effect from the next read.
     */
    private iPort_Action_Listener DataReceiver = null;  

    private Context context;
    
    public BluetoothSPP(Handler handler, Context context)
    {
        clr_Handler = handler;
        this.context = context;
    }
    
    @Override
    public void setDataReceiver(iPort_Action_Listener receiver)
    {
        DataReceiver = receiver;
    }
    
    @Override
    public void setState(int state)
    {
        //Reply the communication state to the handler.
        Handler handler = clr_Handler;
        // The field is copied to a local first so a concurrent Release() nulling it cannot cause a
        // null dereference between the check and the send.
        if(handler != null)
            handler.obtainMessage(PA_Action.Msg_Action, state, -1).sendToTarget();
    }
    
    @Override
    public void getConnect(BluetoothDevice device)
    {
        //Get the default adapter.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        
        //Make connect start, we cancel device discovery
        if(btAdapter.isDiscovering())
            btAdapter.cancelDiscovery();
        
        // Each call builds a new ConnectThread and replaces the reference held here.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    @Override
    public void Reset_Connect() {

    }

    @Override
    public void write(byte[] buffer)
    {
        synchronized (this)
        {
            // Before a connection is established, or after Release(), there is no IO thread and
            // the bytes are silently dropped.
            if (mIOStreamThread != null)
                mIOStreamThread.write(buffer);
        }
    }
    
    @Override
    public void Release()
    {
        synchronized (this)
        {
            //Release the workers and exit.
            clr_Handler.removeCallbacks(null);
            // From here on, state reports from worker threads that are still finishing are
            // discarded.
            clr_Handler = null;
            DataReceiver = null;
            
            if(mConnectThread != null)
            {
                mConnectThread.interrupt();
                // Interrupting does not unblock a socket call; closing the socket in cancel() is
                // what makes a pending connect() or read() fail and the thread end.
                mConnectThread.cancel();
                mConnectThread = null;
            }
            
            if(mIOStreamThread != null)
            {
                mIOStreamThread.interrupt();
                mIOStreamThread.cancel();
                mIOStreamThread = null;
            }
            context = null;
            Log.i("BluetoothSPP", "Release().....");
        }
    }
    
    private class ConnectThread extends Thread 
    {
        private BluetoothSocket mmSocket;
        private BluetoothDevice mdevice;
        
        public ConnectThread(BluetoothDevice device)
        {
            BluetoothSocket temp = null;
            try 
            {
                // On failure the socket stays null, and run() then reports pa_Connect_Failed without
                // trying to connect.
                temp = device.createRfcommSocketToServiceRecord(UUID_SPP);
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
            mmSocket = temp;
            mdevice = device;
        }
        
        public void run()
        {
            try 
            {
                if(mmSocket != null)
                    mmSocket.connect();
                
            } catch (IOException connectException) 
            {
                connectException.printStackTrace();
            }
            
            // Reports pa_Connect_Failed when the socket could not be created, connect() failed, or
            // cancel() cleared the fields from another thread during the connect.
            if(mdevice == null || mmSocket == null || mmSocket.isConnected() == false)
            {
                cancel();
                setState(PA_Action.pa_Connect_Failed);
            }else
            {
                // Clearing the field under the controller's monitor means a later Release() no
                // longer cancels this thread, whose socket now belongs to the IOStreamThread.
                synchronized(BluetoothSPP.this)
            	{
                    mConnectThread = null;
            	}
                Get_IO_Stream(mmSocket);
            }
        }
        
        /**
         * Closing the socket aborts a blocked connect(); nulling mdevice makes run() take the
         * failure branch. If close() throws, the socket field is left as it was.
         */
        public void cancel() 
        {
            try 
            {
                if(mmSocket != null)
                {
                    mmSocket.close();
                    mmSocket = null;
                }
                mdevice = null;
            } catch (IOException e) 
            {}
        }
    }
    
    private class IOStreamThread extends Thread
    {
        /**
         * True only when both streams were obtained; cancel() sets it false so the loop stops
         * after the current read returns.
         */
        private boolean bRun = false;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final BluetoothSocket mmSocket;
        
        public IOStreamThread(BluetoothSocket socket)
        {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            
            try 
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) 
            {
                 e.printStackTrace();
            }
            
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            
            // If either stream could not be obtained, the socket is closed at once and
            // pa_Connect_Failed is reported; bRun stays false so run() exits without reading.
            if(mmInStream == null || mmOutStream == null)
            {
                cancel();
                setState(PA_Action.pa_Connect_Failed);
            }else
            {
                setState(PA_Action.pa_PortOpened);
                bRun = true;
            }
        }
        
        public void run()
        {
            // The same 512-byte array is reused for every read, so the receiver sees only the
            // first count bytes as valid and must use or copy them before returning. At end of
            // stream read() returns -1, and that count is passed on as is.
            byte[] buffer = new byte[512];
            int bytes;
            
            while(bRun)
            {
                try 
                {
                    bytes = mmInStream.read(buffer);
                    if (DataReceiver != null)
                    {
                        DataReceiver.Rx_Received(buffer, bytes);
                    }
                    
                } 
                catch (IOException e) 
                {
                    // Reached on read failure, including the close done by Release(), so the
                    // handler can receive pa_Connect_Failed after a release request unless it was
                    // already cleared.
                    setState(PA_Action.pa_Connect_Failed);
                    break;
                }
            }
        }
        
        /**
         * Reached only through the controller's write(), which holds the controller's monitor, so
         * writes from different threads do not interleave.
         */
        public void write(byte[] buffer)
        {
            try 
            {
                // Write errors are swallowed; a broken link shows up through the reader reporting
                // pa_Connect_Failed.
                mmOutStream.write(buffer);
            } catch (IOException e) 
            {}
        }
        
        /**
         * The socket is closed first so a blocked read() throws and the loop ends; each close
         * swallows its own exception so a failure in one does not skip the rest.
         */
        public void cancel()
        {
            bRun = false;

            if(mmSocket != null)
            {
                try 
                {
                    mmSocket.close();
                } catch (IOException e) {}
            }
            
            if(mmInStream != null)
            {
                try 
                {
                    mmInStream.close();
                } catch (IOException e) {}
            }
            
            if(mmOutStream != null)
            {
                try 
                {
                    mmOutStream.close();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Runs on the connect thread after a successful connect(); the new IO thread takes ownership
     * of the socket from here on.
     */
    private void Get_IO_Stream(BluetoothSocket socket)
    {
        Log.i("BluetoothSPP", "Socket connect..^_^");
        // Called on the connect thread; pa_PortOpened is sent from the IOStreamThread
        // constructor before start().
        mIOStreamThread = new IOStreamThread(socket);
        mIOStreamThread.start();
    }


}

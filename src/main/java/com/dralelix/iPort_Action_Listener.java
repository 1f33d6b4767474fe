/*
 * Receives incoming bytes, port state codes, and outgoing data from the Bluetooth port.
 */
package com.dralelix;

public interface iPort_Action_Listener {
    /*---------------------- Get Rx_Received Data -----------------------*/
    void Rx_Received(byte[] Rx_Buffer,int Rx_Len);
    /*---------------------- Get PortAction Interface Return -----------------------*/
    void Port_Action_Return(int portaction);
    /*---------------------- Get Tx_Write_Out Data -----------------------*/
    void Tx_Write(byte[] Tx_Buffer);
}

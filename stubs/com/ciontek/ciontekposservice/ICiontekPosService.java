// Stand-in for the Ciontek POS service interface (com.ciontek.ciontekposservice.ICiontekPosService),
// the "posmanager" system service of Ciontek devices. Stub is a plain device: a test registers one
// as the posmanager binder, e.g.
//   ShadowServiceManager.addBinderService("posmanager", ICiontekPosService.class, new ICiontekPosService.Stub());
// and reads what was printed (getPrintedItems: the texts and bitmaps of every Lib_PrnStart).
// Every call answers 0 (success) except the printer status a test set with setPrinterStatus.
package com.ciontek.ciontekposservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface ICiontekPosService extends IInterface {
    int Lib_PrnInit() throws RemoteException;

    int Lib_PrnCheckStatus() throws RemoteException;

    int Lib_PrnSetGray(int grayLevel) throws RemoteException;

    int Lib_PrnSetFont(byte fontHeight, byte fontWidth, byte fontStyle) throws RemoteException;

    int Lib_PrnStr(String str) throws RemoteException;

    int Lib_PrnBmp(Bitmap bitmap) throws RemoteException;

    int Lib_PrnStart() throws RemoteException;

    String getDeviceId() throws RemoteException;

    String getOSVersion() throws RemoteException;

    class Stub extends Binder implements ICiontekPosService {
        private static final String DESCRIPTOR = "com.ciontek.ciontekposservice.ICiontekPosService";

        private final List<Object> pendingItems = new ArrayList<>();
        private final List<Object> printedItems = new ArrayList<>();
        private int printerStatus = 0;
        private int gray;
        private String deviceId = "";
        private String osVersion = "";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null unless the binder carries this interface locally.
         */
        public static ICiontekPosService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICiontekPosService) {
                return (ICiontekPosService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Clears what was queued since the last print.
         */
        @Override
        public synchronized int Lib_PrnInit() {
            pendingItems.clear();
            return 0;
        }

        @Override
        public synchronized int Lib_PrnCheckStatus() {
            return printerStatus;
        }

        @Override
        public synchronized int Lib_PrnSetGray(int grayLevel) {
            gray = grayLevel;
            return 0;
        }

        @Override
        public synchronized int Lib_PrnSetFont(byte fontHeight, byte fontWidth, byte fontStyle) {
            return 0;
        }

        @Override
        public synchronized int Lib_PrnStr(String str) {
            pendingItems.add(str);
            return 0;
        }

        /**
         * Keeps a copy: callers may recycle the bitmap right after.
         */
        @Override
        public synchronized int Lib_PrnBmp(Bitmap bitmap) {
            pendingItems.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            return 0;
        }

        /**
         * Prints what was queued, unless the printer status is not ready.
         */
        @Override
        public synchronized int Lib_PrnStart() {
            if (printerStatus != 0) {
                return printerStatus;
            }
            printedItems.addAll(pendingItems);
            pendingItems.clear();
            return 0;
        }

        @Override
        public synchronized String getDeviceId() {
            return deviceId;
        }

        @Override
        public synchronized String getOSVersion() {
            return osVersion;
        }

        // What a test reads and sets.

        /**
         * The printed texts (String) and bitmaps (Bitmap), in order.
         */
        public synchronized List<Object> getPrintedItems() {
            return new ArrayList<>(printedItems);
        }

        public synchronized int getGray() {
            return gray;
        }

        /**
         * 0 ready, -1 out of paper, -2 overheated, any other value an error.
         */
        public synchronized void setPrinterStatus(int printerStatus) {
            this.printerStatus = printerStatus;
        }

        public synchronized void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public synchronized void setOSVersion(String osVersion) {
            this.osVersion = osVersion;
        }
    }
}

/*
 * Runs an Android bound service whose AIDL binder lets a caller register a callback and request a
 * second binder for eSIM device info and profile downloads. onCreate binds the local LPA service
 * and builds the logger, and onDestroy unbinds it. getServiceBinder hands out openMultiSim only
 * after checking the package name and the calling uid. The device-info and download work runs on
 * RxJava io threads, which poll the connection's isBound flag before touching mLpaService.
 * Download outcomes come back as local broadcasts that NotifyReceiver turns into callback results.
 */
package com.evlevio.multisimservice

import android.annotation.SuppressLint
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.RemoteException
import android.support.annotation.Keep
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.evlevio.multisimservice.aidl.MultiSimStub
import com.evlevio.multisimservice.model.MultiSimCallback
import com.evlevio.multisimservice.model.MultiSimDeviceInfo
import com.evlevio.multisimservice.model.ServiceInfoCallback
import com.evlevio.multisimservice.model.SmartWearServiceInfo
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.service.LpaService
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

@Keep
@SuppressLint("CheckResult")
class ICTRemoteService : Service() {
    /**
     * Set in onCreate, which Android runs before onBind, so binder methods can use it.
     */
    private lateinit var logger: Logger

    /**
     * Lazy, so the private "LPA" preferences are first opened on the io thread when device info is
     * read; the product name comes from key "product", defaulting to "".
     */
    private val sp by lazy { getSharedPreferences("LPA", Context.MODE_PRIVATE) }

    /**
     * Assigned only in LpaConnection.onServiceConnected, so the readers wait for isBound before
     * using it.
     */
    private lateinit var mLpaService: LpaService
    private val mLpaConnection = LpaConnection()

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        // BIND_AUTO_CREATE starts the LPA service if needed, but the connection arrives later
        // through a callback, which is why the workers poll isBound.
        bindService(Intent(this, LpaService::class.java), mLpaConnection, Context.BIND_AUTO_CREATE)
        // If tagging throws, XLog is initialized and the tag is retried.
        logger = try { XLog.tag("CTService") } catch (e: Exception) {
            XLog.init()
            XLog.tag("CTService")
        }.apply {
            // Logs go to logcat and to date-named files under external files logs/lpa/, with files
            // cleaned after 10*24*60*60*1000 = 864,000,000 ms (ten days) since last modification,
            // at DEBUG level and above.
            this.t().st(1).printers(
                AndroidPrinter(2048),
                FilePrinter.Builder("${application.getExternalFilesDir(null)!!.path}/logs/lpa/")
                    .fileNameGenerator(DateFileNameGenerator())
                    .cleanStrategy(FileLastModifiedCleanStrategy((10 * 24 * 60 * 60 * 1000).toLong()))
                    .flattener(ClassicFlattener())
                    .build()
            ).b().logLevel(Log.DEBUG)
        }.build()
    }

    override fun onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(mLpaConnection)
        super.onDestroy()
    }

    @Keep
    private inner class LpaConnection : ServiceConnection {
        /**
         * Volatile because connection callbacks write it while io threads read it in their polling
         * loops.
         */
        @Volatile var isBound = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast only works with LpaService's in-process LocalBinder.
            this@ICTRemoteService.mLpaService = (service as LpaService.LocalBinder).service
            isBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the flag is cleared, so new work keeps polling until a reconnect sets it again.
            isBound = false
        }
    }

    private val mBinder = object : ServiceAidl.ServiceAidlStub() {
        // Holds one callback: registering replaces the previous one, and passing null clears it.
        private var callback: ServiceInfoCallback? = null

        @Throws(RemoteException::class)
        override fun requestServiceInfo() {
            // Replies only through the registered callback and does nothing if none is set; the
            // version name is fixed at "1.0".
            callback?.onServiceInfo(SmartWearServiceInfo().apply { setPackageName(this@ICTRemoteService.packageName); setVersionName("1.0") })
        }

        override fun unregisterCallback(callback: ServiceInfoCallback?) {
            // Clears the slot only when the given callback equals the registered one.
            if (this.callback == callback) this.callback = null
        }

        override fun registerCallback(callback: ServiceInfoCallback?) {
            this.callback = callback
        }

        override fun getServiceBinder(packageName: String, versionCode: String): IBinder? {
            logger.i("getServiceBinder(${packageName}, ${versionCode})")
            // Binder.getCallingUid gives the remote caller's uid during this transaction;
            // openMultiSim is returned only if that uid's packages include the expected client
            // package, otherwise null.
            return if (packageName == this@ICTRemoteService.packageName
                && packageManager.getPackagesForUid(Binder.getCallingUid())!!.contains("com.ct.client")) {
                openMultiSim
            } else null
        }
    }

    private val openMultiSim = object : MultiSimStub() {
        // A callback slot separate from the outer binder's, with the same replace-on-register
        // rule.
        private var callback: MultiSimCallback? = null

        override fun unregisterCallback(callback: MultiSimCallback?) {
            if (this.callback == callback) this.callback = null
        }

        override fun registerCallback(callback: MultiSimCallback?) {
            this.callback = callback
        }

        @Throws(RemoteException::class)
        override fun getAttachedDeviceMultiSimInfo() {
            logger.i("getAttachedDeviceMultiSimInfo")
            // With no callback registered the request is dropped.
            callback?.also { callback ->
                if (!LpaInterface.getInstance().initialized) {
                    // Code -2 is sent synchronously when the LPA interface is not initialized.
                    callback.onDeviceInfo(MultiSimDeviceInfo().apply { setResultCode(-2) })
                } else {
                    // Device info is built off the binder thread; blockingGet waits for the EID,
                    // and success carries result code 1 with device type 2.
                    Single.just(Unit)
                        .subscribeOn(Schedulers.io())
                        .map {
                            // wait until the LPA service is bound
                            while (!mLpaConnection.isBound) Thread.sleep(100)
                            return@map MultiSimDeviceInfo().apply {
                                setResultCode(1)
                                setDeviceIMEI(mLpaService.getImei())
                                setDeviceType(2)
                                setEID(mLpaService.getEid().blockingGet())
                                setProductName(sp.getString("product", ""))
                            }
                        }
                        .subscribe(ResultConsumer(callback), Consumer {
                            // Any exception in the map, including a failed EID lookup, yields
                            // result code 0 and is logged.
                            callback.onDeviceInfo(MultiSimDeviceInfo().apply { setResultCode(0) })
                            logger.e(LogUtils.formatThrowable(it))
                        })
                }
            }
        }

        override fun downloadESimProfile(activationCode: String?) {
            logger.i("downloadESimProfile")
            callback?.also { callback ->
                if (activationCode == null) {
                    logger.e("activation code shall not be null")
                    callback.onDownloadResult(0)
                } else if (!LpaInterface.getInstance().initialized) { callback.onDownloadResult(-2) }
                else IntentFilter().apply {
                    // Listens for the three LPA notify actions that NotifyReceiver handles.
                    addAction("com.bravonor.lpa.NOTIFY_ERROR")
                    addAction("com.bravonor.lpa.NOTIFY_FINISH")
                    addAction("com.bravonor.lpa.NOTIFY_PROGRESS")
                }.run { NotifyReceiver(callback).also { receiver ->
                    LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, this)
                    // The receiver is registered before this chain starts, so it can catch the
                    // download's broadcasts.
                    Single.just(Unit)
                        .map {
                            // wait until the LPA service is bound
                            while (!mLpaConnection.isBound) Thread.sleep(100)
                            // Only the first "LPA:" is removed, so "LPA:abc" becomes "abc".
                            mLpaService.downloadProfile(activationCode.replaceFirst("LPA:", ""))
                            return@map
                        }
                        .subscribeOn(Schedulers.io())
                        // the receiver stays for the download's FINISH or ERROR, which unregisters it
                        .subscribe(Consumer {}, Consumer {
                            // If the chain throws, the receiver is removed here, because otherwise
                            // only a FINISH or ERROR broadcast removes it.
                            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
                            callback.onDownloadResult(0)
                            logger.e(LogUtils.formatThrowable(it))
                        })
                } }
            }
        }
    }
}

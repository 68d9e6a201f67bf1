/*
 * Runs a bound Android service that hands a second binder to one allowed caller package and relays
 * eUICC requests to a locally bound LpaService. onBind returns a gatekeeping binder, and its
 * getServiceBinder returns mBinder only to a verified caller. Through mBinder a client registers
 * one callback, asks for device eUICC info, or starts a profile download. The info and download
 * requests run on an RxJava io thread that polls every 100 ms until the LpaService connection
 * reports bound. onCreate must build the logger and start the binding before any request arrives,
 * and onDestroy unbinds.
 */
package com.welrania.server

import android.annotation.SuppressLint
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.support.annotation.Keep
import android.text.format.DateUtils
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.welrania.server.model.EUICCDeviceInfo
import com.welrania.server.model.IOpenEUICCCalbcak
import com.google.gson.Gson
import com.bravonor.lpa.LpaInterface
import com.bravonor.lpa.service.LpaService
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

@SuppressLint("CheckResult")
@Keep
class IRemoteService : Service() {
    /**
     * Holds only the most recently registered callback, and getAttachedDeviceEUICCInfo does
     * nothing while it is null.
     */
    private var simCallback: IOpenEUICCCalbcak? = null
    private val sp by lazy {
        getSharedPreferences(
            "LPA",
            Context.MODE_PRIVATE
        )
    }
    private lateinit var logger : Logger
    private inner class LpaConnection: ServiceConnection {
        /**
         * Volatile because onServiceConnected writes it while the io-thread polling loops read it.
         */
        @Volatile
        private var bound: Boolean = false
        fun isBound() : Boolean {
            return bound
        }
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Assigned before bound is set, so a poller that sees bound as true also finds
            // mLpaService initialized.
            mLpaService = (service as LpaService.LocalBinder).service
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only clears the flag, so mLpaService still holds the earlier reference.
            bound = false
        }
    }
    private val mLpaConnection = LpaConnection()
    private val iServiceBinder =object : ServiceBinder.Stub() {
        override fun getServiceBinder(packageName: String): IBinder? {
            logger.i("IServiceBinder: getServiceBinder(${packageName})")
            val callerPackages = this@IRemoteService.packageManager.getPackagesForUid(Binder.getCallingUid())
            // Returns the real binder only when the name equals the fixed package and that package
            // is among those owning the calling UID, so a caller cannot borrow another package's
            // name. Any other case gets null.
            return if ("com.sinovatech.unicom.ui" == packageName && callerPackages?.contains(packageName) == true) mBinder else null
        }
    }
    private lateinit var mLpaService: LpaService
    private val mBinder: RemoteBinder.RemoteServiceStub = object : RemoteBinder.RemoteServiceStub(){
        override fun getAttachedDeviceEUICCInfo() {
            logger.i("getAttachedDeviceEUICCInfo")
            simCallback?.run {
                // When LpaInterface is not initialized, it replies at once with resultCode -2
                // instead of waiting for the service.
                if (!LpaInterface.getInstance().initialized) {
                    val info = EUICCDeviceInfo().apply {
                        resultCode = -2
                    }
                    getDeviceEUICCInfo(info)
                } else {
                    val rxChain = Single.just(Unit)
                        .subscribeOn(Schedulers.io())
                        .map {
                            // wait until LpaService is connected
                            while (!mLpaConnection.isBound()){
                                Thread.sleep(100)
                            }
                            val deviceEuiccInfo = EUICCDeviceInfo().apply {
                                deviceIMEI = mLpaService.getImei()
                                // Reads the product name from the "LPA" preferences and falls back
                                // to a built-in default when the key is absent.
                                productName = sp.getString("product", "果通")
                                // blockingGet holds the io thread until the EID Single emits, and
                                // an error it throws reaches the subscribe error handler.
                                eid = mLpaService.getEid().blockingGet()
                                deviceType = 2
                                resultCode = 1 //0:失败     1:成功
                            }
                            logger.i("deviceEuiccInfo: ${Gson().toJson(deviceEuiccInfo)}")
                            getDeviceEUICCInfo(deviceEuiccInfo)
                        }
                    // A failure from the IMEI, the EID or the callback itself ends here and is
                    // reported with resultCode 0. The report goes to the callback captured when
                    // the request started, even if another one has been registered since.
                    rxChain.subscribe({ }) { e ->
                        val eUICCDeviceInfo = EUICCDeviceInfo().apply {
                            resultCode = 0
                        }
                        getDeviceEUICCInfo(eUICCDeviceInfo)
                        logger.e(LogUtils.formatThrowable(e))
                    }

                }
            }
        }

        override fun registerCallback(callback: IOpenEUICCCalbcak) {
            logger.i("registerCallback")
            simCallback = callback
        }

        override fun startActivation(activationCode: String) {
            logger.i("activationCode received")
            val rxChain = Single.just(Unit)
                .subscribeOn(Schedulers.io())
                .map {
                    // wait until LpaService is connected
                    while (!mLpaConnection.isBound()){
                        Thread.sleep(100)
                    }
                    // Drops the first "LPA:" prefix, so "LPA:1$host$code" becomes "1$host$code".
                    // Failures here are only logged, and no callback is told.
                    mLpaService.downloadProfile(activationCode.replaceFirst("LPA:",""))
                }
            rxChain.subscribe({ }) { e ->
                logger.e(LogUtils.formatThrowable(e))
            }
        }

        override fun unRegisterCallback(callback: IOpenEUICCCalbcak) {
            logger.i("unRegisterCallback")
            // Clears the stored callback whichever callback is passed in.
            simCallback = null
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        logger.i("IRemoteService: onBind")
        return iServiceBinder
    }

    override fun onCreate() {
        super.onCreate()
        // XLog.tag throws when XLog is not initialized yet, so the catch initializes it and asks
        // for the tag again.
        val logBuilder = try {
            XLog.tag("RemoteService")
        } catch (e: Exception) {
            XLog.init()
            XLog.tag("RemoteService")
        }
        // Logs to logcat and to dated files under the app's external files directory, deleting log
        // files older than ten days. The !! throws if that directory is unavailable.
        logBuilder.t()
            .st(1)
            .printers(
                AndroidPrinter(1024*2),
                FilePrinter.Builder("${application.getExternalFilesDir(null)!!.path}/logs/lpa/")
                    .fileNameGenerator(DateFileNameGenerator())
                    .cleanStrategy(FileLastModifiedCleanStrategy(10 * DateUtils.DAY_IN_MILLIS.toLong()))
                    .flattener(ClassicFlattener())
                    .build()
            )
            .b()
            .logLevel(LogLevel.DEBUG)
        logger = logBuilder.build()
        // BIND_AUTO_CREATE starts LpaService if needed, and the polling loops wait for this
        // connection.
        bindService(Intent(this, LpaService::class.java),
            mLpaConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        unbindService(mLpaConnection)
        super.onDestroy()
    }
}

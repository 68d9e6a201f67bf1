/*
 * Singleton front end that runs profile operations on the eUICC (delete, disable, enable, reading
 * the EID, listing, renaming and downloading) and reports each result through an AsyncCallback.
 * init binds LpaService, builds the logger and registers downloadReceiver. Each operation first
 * checks initialized and the shared lpaBusy flag under mLpaLock, so only one task runs at a time.
 * The work then moves to an RxJava io thread, which waits for LpaConnection.isBound before it
 * touches mLpaService. An activation-code download reports through local broadcasts that
 * downloadReceiver passes to the last download callback, while the carrier types hand off to an
 * external app found by its URI scheme.
 */
package com.bravonor.lpa

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.support.annotation.Keep
import android.support.v4.content.LocalBroadcastManager
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.LogUtils
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.ClassicFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.google.gson.Gson
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.bravonor.lpa.ErrorCode.*
import com.bravonor.lpa.euicc.EuiccClient
import com.bravonor.lpa.model.AppInfo
import com.bravonor.lpa.model.ProfileInfo
import com.bravonor.lpa.service.LpaService
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeoutException

@SuppressLint("CheckResult")
@Keep
class LpaInterface private constructor() {

  /**
   * The lazy getter reads mApplication, so the first use must come after init has assigned it.
   * Only downloadProfile writes here, storing the caller's product string under the key "product".
   */
  private val sp by lazy { mApplication.getSharedPreferences("LPA", Context.MODE_PRIVATE) }
  private val mLpaConnection = LpaConnection()
  /**
   * Lists the three actions that downloadReceiver handles. The filter is filled in the init block
   * and registered in init.
   */
  private val downloadFilter = IntentFilter()
  /**
   * Holds the callback from the most recent downloadProfile call. Broadcasts are routed to
   * whichever callback was stored last.
   */
  private var downloadCallback: AsyncCallback<String>? = null
  private lateinit var mApplication: Application
  private lateinit var mDataTransmitter: DataTransmitter
  private lateinit var mLpaService: LpaService
  private lateinit var transmitter: SecureChannel
  var initialized = false
  private val mLpaLock = Any()
  /**
   * Allows one LPA task at a time. Read and written only inside synchronized(mLpaLock), it is set
   * before work starts and cleared on both the success and error paths of each pipeline.
   */
  private var lpaBusy = false

  init {
    downloadFilter.addAction("com.bravonor.lpa.NOTIFY_ERROR")
    downloadFilter.addAction("com.bravonor.lpa.NOTIFY_FINISH")
    downloadFilter.addAction("com.bravonor.lpa.NOTIFY_PROGRESS")
  }

  private fun hasUriHandler(uri: Uri): Boolean {
    // Resolves to true when at least one activity can handle ACTION_VIEW for the URI. A null list
    // from the query counts as zero matches.
    return (mApplication.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, uri), PackageManager.GET_META_DATA)?.size ?: 0) > 0
  }

  fun delete(iccid: String, callback: AsyncCallback<Void>) {
    // The check and the set of lpaBusy happen in one synchronized block. Two callers therefore
    // cannot both pass the busy test and start work on the same card.
    synchronized(mLpaLock) {
      if (!initialized) {
        callback.onError(SDK_NOT_INITAILIZED.code, "SDK 未初始化")
        return
      }
      if (lpaBusy) {
        callback.onError(LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 5")
        return
      }
      lpaBusy = true
    }
    // Polls every 200 ms on an io thread until onServiceConnected sets isBound. There is no time
    // limit, so the rest of the chain waits until the service connects.
    Single.create<Unit> { emitter ->
      while (!mLpaConnection.isBound) {
        Thread.sleep(200)
      }
      emitter.onSuccess(Unit)
    }
        .subscribeOn(Schedulers.io())
        .flatMap { mLpaService.deleteProfile(iccid) }
        .doOnSuccess { callback.onProgress(1, 2, "deleted") }
        .doOnError {
          // A failed delete is reported to the caller here. The flatMap below is then skipped, and
          // the error reaches the second subscribe lambda, which only clears lpaBusy.
          logger.e(LogUtils.formatThrowable(it))
          if (it is LpaException) {
            callback.onError(it.error.code, it.message)
          } else {
            callback.onError(UNDEFINED_ERROR.code, it.message)
          }
        }
        .flatMap {
          // Notifications go out after the delete succeeds. The predicate retries only on card
          // errors or a timeout, for at most six attempts after the first failure. Before retry n
          // it sleeps n × 5 s, so six retries wait 5+10+15+20+25+30 = 105 s in total.
          mLpaService.processPendingNotifications(8)
              .retry { times, tr ->
                logger.i("retry")
                if (times <= 6 && (tr is LpaException && (tr.error == UNDEFINED_CARD_ERROR || tr.error == INVALID_CARD) ||
                                   tr is TimeoutException)) {
                  Thread.sleep(times * 5L * 1000)
                  true
                } else {
                  false
                }
              }
              .onErrorReturn { logger.e(LogUtils.formatThrowable(it)) }
        }
        .subscribe({
                     synchronized(mLpaLock) {
                       lpaBusy = false
                     }
                     callback.onProgress(2, 2, "notification sent")
                     callback.onFinish(null)
                   }, {
          synchronized(mLpaLock) {
            lpaBusy = false
          }
                   })
  }

  /**
   * Uses the same pipeline as delete: wait for the binding, run the operation, report progress
   * 1/2, send pending notifications with the same retry rule, then report 2/2 and finish. Only the
   * operation, the notification argument and the busy message differ.
   */
  fun disable(iccid: String, callback: AsyncCallback<Void>) {
    synchronized(mLpaLock) {
      if (!initialized) {
        callback.onError(SDK_NOT_INITAILIZED.code, "SDK 未初始化")
        return
      }
      if (lpaBusy) {
        callback.onError(LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 4")
        return
      }
      lpaBusy = true
    }
    Single.create<Unit> { emitter ->
      while (!mLpaConnection.isBound) {
        Thread.sleep(200)
      }
      emitter.onSuccess(Unit)
    }
        .subscribeOn(Schedulers.io())
        .flatMap { mLpaService.disableProfile(iccid) }
        .doOnSuccess { callback.onProgress(1, 2, "disabled") }
        .doOnError {
          logger.e(LogUtils.formatThrowable(it))
          if (it is LpaException) {
            callback.onError(it.error.code, it.message)
          } else {
            callback.onError(UNDEFINED_ERROR.code, it.message)
          }
        }
        .flatMap {
          // The retry predicate matches the one in delete, and it sleeps n × 5 s before retry n,
          // up to six retries.
          mLpaService.processPendingNotifications(4)
              .retry { times, tr ->
                if (times <= 6 && (tr is LpaException && (tr.error == UNDEFINED_CARD_ERROR || tr.error == INVALID_CARD) ||
                                   tr is TimeoutException)) {
                  Thread.sleep(times * 5L * 1000)
                  true
                } else {
                  false
                }
              }
              .onErrorReturn { logger.e(LogUtils.formatThrowable(it)) }
        }
        .subscribe({
                     synchronized(mLpaLock) {
                       lpaBusy = false
                     }
                     callback.onProgress(2, 2, "notification sent")
                     callback.onFinish(null)
                   }, {
          synchronized(mLpaLock) {
            lpaBusy = false
          }
                   })
  }

  /**
   * Unlike the other operations, this method checks lpaBusy but never sets it here. For an
   * activation code, the flag is driven by the NOTIFY_* broadcasts that downloadReceiver handles.
   */
  fun downloadProfile(activeType: ActiveType, params: Bundle, callback: AsyncCallback<String>) {
    synchronized(mLpaLock) {
      if (!initialized) {
        callback.onError(SDK_NOT_INITAILIZED.code, "SDK 未初始化")
        return
      }
      if (lpaBusy) {
        callback.onError(LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 6")
        return
      }
    }
    // This is stored before the type is examined, so any later download broadcast goes to this
    // callback, whichever branch runs.
    downloadCallback = callback
    when (activeType) {
      ActiveType.ACTIVATION_CODE -> {
        // A missing activationCode ends the call with INVALID_AC, and no work is scheduled.
        val ac = params.getString(PARAM_ACTIVATION_CODE)
        if (ac == null) {
          callback.onError(INVALID_AC.code, "无效的activationCode")
        } else {
          Single.create<Unit> { emitter ->
            while (!mLpaConnection.isBound) {
              Thread.sleep(200)
            }
            emitter.onSuccess(Unit)
          }.subscribeOn(Schedulers.io())
              .subscribe({
                           // The result of the service call is not used here. Progress and
                           // completion reach the caller only through the broadcasts that
                           // downloadReceiver forwards to downloadCallback.
                           mLpaService.downloadProfile(ac)
                         }, {
                           // This error lambda handles a failure of the binding wait Single.
                           if (it is LpaException) {
                             callback.onError(it.error.code, it.message)
                           } else {
                             callback.onError(UNDEFINED_ERROR.code, it.message)
                           }
                         })
        }
      }
      ActiveType.CHINA_UNICOM -> {
        val uri = Uri.parse("chinaunicom://")
        if (hasUriHandler(uri)) {
          // setCreateNewTask lets the permission request start from the Application context, which
          // has no activity task of its own.
          val options = Permissions.Options()
          options.setCreateNewTask(true)
          Permissions.check(mApplication, arrayOf(WRITE_EXTERNAL_STORAGE), null, options, object : PermissionHandler() {
            override fun onGranted() {
              // If oemName is missing, the default string is placed in the AppInfo that is written
              // to the file below.
              val oemName = params.getString(PARAM_OEM_NAME, "示例测试")
              val productId = params.getString(PARAM_PRODUCT)
              sp.edit().putString("product", productId).apply()
              val filePath = Environment.getExternalStorageDirectory().absolutePath
              // Creates the directory under external storage root if it is missing. The file
              // inside it is named after this package and receives AppInfo(packageName, "1.0",
              // oemName) as JSON, which writeText overwrites on each call.
              val dir = File(filePath, "/com.cu.rsp/")
              logger.i("dirPath: " + dir.absolutePath)
              if (!dir.exists()) { //不存在文件夹
                val b = dir.mkdir() //新建文件夹
                logger.i(b)
              }
              val file = File(dir, "${mApplication.packageName}.txt")
              val appInfo = AppInfo(mApplication.packageName, "1.0", oemName)
              file.createNewFile()
              val json = Gson().toJson(appInfo)
              file.writeText(json)
              val intent = Intent(Intent.ACTION_VIEW, uri)
              // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
              // Application context rather than from an Activity.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              mApplication.startActivity(intent)
            }
          })
        } else {
          callback.onError(APP_NOT_INSTALLED.code, "未安装联通掌厅")
        }
      }
      ActiveType.CHINA_MOBILE -> {
        val uri = Uri.parse("heduohao://")
        if (hasUriHandler(uri)) {
          // Like the other carrier branches, this records the caller's product value in sp before
          // it launches the external app.
          val ac = params.getString(PARAM_PRODUCT)
          sp.edit().putString("product", ac).apply()

          val intent = Intent(Intent.ACTION_VIEW, uri)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          mApplication.startActivity(intent)
        } else {
          callback.onError(APP_NOT_INSTALLED.code, "未安装和多号")
        }
      }
      ActiveType.CHINA_TELECOM -> {
        val uri = Uri.parse("ctclient://startapp")
        if (hasUriHandler(uri)) {
          val ac = params.getString(PARAM_PRODUCT)
          sp.edit().putString("product", ac).apply()
          val intent = Intent(Intent.ACTION_VIEW, uri)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          mApplication.startActivity(intent)
        } else {
          callback.onError(APP_NOT_INSTALLED.code, "未安装电信掌厅")
        }
      }
      ActiveType.GOTELL -> {
        // This type is rejected immediately with UNDEFINED_ERROR.
        callback.onError(UNDEFINED_ERROR.code, "暂不支持该方式")
      }
    }
  }

  /**
   * Follows the same pattern as delete and disable. The one difference is that a notification
   * failure is logged as a warning rather than as an error.
   */
  fun enable(iccid: String, callback: AsyncCallback<Void>) {
    synchronized(mLpaLock) {
      if (!initialized) {
        callback.onError(SDK_NOT_INITAILIZED.code, "SDK 未初始化")
        return
      }
      if (lpaBusy) {
        callback.onError(LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 3")
        return
      }
      lpaBusy = true
    }
    Single.create<Unit> { emitter ->
      while (!mLpaConnection.isBound) {
        Thread.sleep(200)
      }
      emitter.onSuccess(Unit)
    }
        .subscribeOn(Schedulers.io())
        .flatMap { mLpaService.enableProfile(iccid) }
        .doOnSuccess { callback.onProgress(1, 2, "enabled") }
        .doOnError {
          logger.e(LogUtils.formatThrowable(it))
          if (it is LpaException) {
            callback.onError(it.error.code, it.message)
          } else {
            callback.onError(UNDEFINED_ERROR.code, it.message)
          }
        }
        .flatMap {
          mLpaService.processPendingNotifications(2)
              .retry { times, tr ->
                if (times <= 6 && (tr is LpaException && (tr.error == UNDEFINED_CARD_ERROR || tr.error == INVALID_CARD) ||
                                   tr is TimeoutException)) {
                  Thread.sleep(times * 5L * 1000)
                  true
                } else {
                  false
                }
              }
              .onErrorReturn { logger.w("failed to processNotification\n" + LogUtils.formatThrowable(it)) }
        }
        .subscribe({
                     synchronized(mLpaLock) {
                       lpaBusy = false
                     }
                     callback.onProgress(2, 2, "notification sent")
                     callback.onFinish(null)
                   }, {
          synchronized(mLpaLock) {
            lpaBusy = false
          }
                   })
  }

  /**
   * A single-step read. The EID goes straight to onFinish, lpaBusy is cleared on both paths, and
   * errors are mapped as in the other operations.
   */
  fun getEid(callback: AsyncCallback<String>) {
    synchronized(mLpaLock) {
      if (!initialized) {
        callback.onError(SDK_NOT_INITAILIZED.code, "SDK 未初始化")
        return
      }
      if (lpaBusy) {
        callback.onError(LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 1")
        return
      }
      lpaBusy = true
    }
    Single.create<Unit> { emitter ->
      while (!mLpaConnection.isBound) {
        Thread.sleep(200)
      }
      emitter.onSuccess(Unit)
    }
        .subscribeOn(Schedulers.io())
        .flatMap { mLpaService.getEid() }
        .subscribe({
                     synchronized(mLpaLock) {
                       lpaBusy = false
                     }
                     callback.onFinish(it)
                   }, {
                     synchronized(mLpaLock) {
                       lpaBusy = false
                     }
                     logger.e(LogUtils.formatThrowable(it))
                     if (it is LpaException) {
                       callback.onError(it.error.code, it.message)
                     } else {
                       callback.onError(UNDEFINED_ERROR.code, it.message)
                     }
                   })
  }

  /**
   * Same pattern as getEid, except that the result is the list from mLpaService.listProfiles().
   */
  fun getProfilesInfo(callback: AsyncCallback<List<ProfileInfo>>) {
    synchronized(mLpaLock) {
      if (!initialized) {
        callback.onError(SDK_NOT_INITAILIZED.code, "SDK 未初始化")
        return
      }
      if (lpaBusy) {
        callback.onError(LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 2")
        return
      }
      lpaBusy = true
    }
    Single.create<Unit> { emitter ->
      while (!mLpaConnection.isBound) {
        Thread.sleep(200)
      }
      emitter.onSuccess(Unit)
    }
        .subscribeOn(Schedulers.io())
        .flatMap { mLpaService.listProfiles() }
        .subscribe({
                     synchronized(mLpaLock) {
                       lpaBusy = false
                     }
                     callback.onFinish(it)
                   }, {
                     synchronized(mLpaLock) {
                       lpaBusy = false
                     }
                     logger.e(LogUtils.formatThrowable(it))
                     if (it is LpaException) {
                       callback.onError(it.error.code, it.message)
                     } else {
                       callback.onError(UNDEFINED_ERROR.code, it.message)
                     }
                   })
  }

  /**
   * The application and the transmitters are reassigned even when initialized is already true. The
   * logger, the binding and the receiver, however, are set up only on the first call, or after
   * reset.
   */
  fun init(application: Application, dataTransmitter: DataTransmitter) {
    mApplication = application
    mDataTransmitter = dataTransmitter
    transmitter = SecureChannel(dataTransmitter)
    if (initialized) {
      logger.w("already initialized")
    } else {
      // Logs go to logcat and to files under the app's external files dir at /logs/lpa/. Files
      // last modified more than 10 days ago are cleaned up (10 × 24 × 60 × 60 × 1000 = 864,000,000
      // ms).
      val logBuilder = XLog.tag("Demo-LPA").t().st(1)
          .printers(AndroidPrinter(1024 * 2),
                    FilePrinter.Builder(application.getExternalFilesDir(null)!!.path + "/logs/lpa/")
                        .fileNameGenerator(DateFileNameGenerator())
                        .cleanStrategy(FileLastModifiedCleanStrategy(10 * 24 * 60 * 60 * 1000L))
                        .flattener(ClassicFlattener())
                        .build())
      logBuilder.b()
      // This replaces the logger that the companion sets up, so messages from here on use the tag,
      // printers and DEBUG level above.
      logger = logBuilder.logLevel(LogLevel.DEBUG).build()

      // BIND_AUTO_CREATE starts the service if it is not running. mLpaService becomes usable only
      // once LpaConnection.onServiceConnected runs.
      mApplication.bindService(Intent(mApplication, LpaService::class.java),
                               mLpaConnection,
                               Context.BIND_AUTO_CREATE)
      logger.i("SDK version: 2.1.6")
      LocalBroadcastManager.getInstance(mApplication).registerReceiver(downloadReceiver, downloadFilter)
      initialized = true
    }
  }

  fun reset() {
    // Undoes init: it unbinds, unregisters the receiver and clears isBound, so new operations wait
    // for the next bind. Clearing initialized lets a later init run the full setup again.
    mApplication.unbindService(mLpaConnection)
    LocalBroadcastManager.getInstance(mApplication).unregisterReceiver(downloadReceiver)
    mLpaConnection.isBound = false
    initialized = false
  }

  /**
   * Here the busy check, the flag set and the subscription all happen inside the lock. The work
   * itself runs on an io thread, so the lock is held only briefly.
   */
  fun setNickname(iccid: String, nickname: String, callback: AsyncCallback<Void>) {
    synchronized(mLpaLock) {
    if (!initialized) {
      callback.onError(SDK_NOT_INITAILIZED.code, "SDK 未初始化")
    } else if (lpaBusy) {
      callback.onError(LPA_BUSY.code, "LPA有进行中的任务，请稍后再试 7")
    } else {
      lpaBusy = true
      Single.create<Unit> { emitter ->
        while (!mLpaConnection.isBound) {
          Thread.sleep(200)
        }
        emitter.onSuccess(Unit)
      }.subscribeOn(Schedulers.io())
          .flatMap { mLpaService.renameProfile(iccid, nickname) }
          .subscribe({
                       synchronized(mLpaLock) {
                         lpaBusy = false
                       }
                       callback.onFinish(null)
                     }, {
                       synchronized(mLpaLock) {
                         lpaBusy = false
                       }
                       if (it is LpaException) {
                         callback.onError(it.error.code, it.message)
                       } else {
                         callback.onError(UNDEFINED_ERROR.code, it.message)
                       }
                     })
    }
    }
  }

  /**
   * Receives the local broadcasts registered in init and forwards them to downloadCallback. A null
   * callback means the broadcast is ignored.
   */
  private val downloadReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        "com.bravonor.lpa.NOTIFY_ERROR" -> {
          synchronized(mLpaLock) {
            // An error ends the download, so the busy flag is cleared before the caller is
            // notified.
            lpaBusy = false
          }
          val errorCode = intent.getIntExtra("error code", ErrorCode.UNDEFINED_ERROR.code)
          val msg = intent.getStringExtra("error msg")
          downloadCallback?.onError(errorCode, msg)
        }
        "com.bravonor.lpa.NOTIFY_PROGRESS" -> {
          synchronized(mLpaLock) {
            // Progress marks the LPA as busy, which blocks other operations while a download is
            // under way.
            lpaBusy = true
          }
          val msg = intent.getStringExtra("message")
          // A missing progress or total extra arrives as 0.
          val p = intent.getIntExtra("progress", 0)
          val t = intent.getIntExtra("total", 0)
          downloadCallback?.onProgress(p, t, msg)
        }
        "com.bravonor.lpa.NOTIFY_FINISH" -> {
          synchronized(mLpaLock) {
            lpaBusy = false
          }
          val iccid = intent.getStringExtra("iccid")
          downloadCallback?.onFinish(iccid)
        }
      }
    }
  }

  @Keep
  private inner class LpaConnection : ServiceConnection {

    /**
     * Volatile so that the polling io threads see the update made on the main thread in
     * onServiceConnected.
     */
    @Volatile var isBound = false

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
      logger.i("LpaConnection onServiceConnected")
      // Casting to LpaService.LocalBinder gives a direct reference to the service, so calls stay
      // in-process.
      mLpaService = (service as LpaService.LocalBinder).service
      mLpaService.setEuiccCard(EuiccClient(transmitter))
      mLpaService.deviceInfoProvider = transmitter
      // Set last: the polling io threads use mLpaService as soon as they see it.
      isBound = true
    }

    override fun onServiceDisconnected(name: ComponentName) {
      logger.i("LpaConnection onServiceDisconnected")

      // mLpaService is left assigned. New operations will wait in the polling loop until the next
      // onServiceConnected.
      isBound = false
    }
  }

  companion object {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private var instance: LpaInterface? = null

    /**
     * Assigned either here by the caller or in init. It must be set before any code that logs,
     * including LpaConnection and the pipelines.
     */
    lateinit var logger: Logger

    fun logger(): Logger = logger

    @JvmStatic
    fun getInstance(): LpaInterface {
      // The check-and-create is not guarded by a lock, so the first call should come from a single
      // thread.
      if (instance == null) {
        instance = LpaInterface()
        // XLog throws when it has not been initialized yet
        try {
          XLog.tag("Demo-LPA")
        } catch (th: IllegalStateException) {
          XLog.init()
        }
      }
      return instance!!
    }

    /**
     * These are the Bundle keys that downloadProfile reads from its params argument.
     */
    const val PARAM_ACTIVATION_CODE = "activationCode"
    const val PARAM_PRODUCT = "product"
    const val PARAM_OEM_NAME = "oemName"
  }
}

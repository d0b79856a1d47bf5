/*
 * Keeps the set of camera ids the app may open and builds camera instances by id. The first
 * constructor wires the app and camera components, reads the initial device ids and passes them to
 * updateAvailableCameras. That method filters the ids by the optional selector and by backward
 * compatibility, then replaces the stored set under stateLock. getAvailableCameraIds returns a
 * copy of that set, and getCamera builds a camera for an id; after the isShutdown flag is set,
 * reads return empty, getCamera throws and updates are ignored. The second constructor fills the
 * same Any-typed fields from other factory objects, but the methods cast the fields to the types
 * the first constructor stores.
 */
package app.camera

import android.content.Context
import android.util.Log
import app.codecs.DebugLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * 相机 ID 管理器。
 * 维护可用 cameraId 列表，并按 ID 提供相机实例。
 * 两个构造函数共用同一组字段，因此字段都声明为 Any，使用时再转换。
 */
class CameraIdManager {
    /**
     * Holds the Lazy pipe from the first constructor or the host from the second.
     */
    private val appComponent: Any
    /**
     * Optional camera selector; filterBackwardCompatibleCameras casts it to J.CameraSelector? and
     * skips selector filtering when it is null.
     */
    private val cameraSettings: Any?
    private val cameraConfig: Any
    /**
     * Receives the CameraXConfig from the first constructor or the registry from the second.
     */
    private val factoryConfig: Any?
    private val cameraInfoProvider: Any
    /**
     * Holds the CameraPresenceSource built from the initial ids, or the result of registry.a in
     * the second constructor.
     */
    private val cameraCoordinatorUseCase: Any
    /**
     * In the first constructor this is a Kotlin Lazy; methods cast it back and read value, which
     * builds the app component on first access and reuses it afterwards.
     */
    private val cameraAppComponentHolder: Any
    /**
     * Starts as an empty set and is replaced as a whole by updateAvailableCameras while stateLock
     * is held.
     */
    private var availableCameraIds: Any
    /**
     * Monitor for reads and writes of availableCameraIds.
     */
    private val stateLock: Any
    /**
     * An AtomicBoolean that is read without the lock in getCamera and before filtering, and read
     * again under the lock.
     */
    private val isShutdown: Any

    /**
     * 构造函数：创建相机组件，并按当前相机列表初始化可用 ID。
     */
    @Throws(J.InitializationException::class)
    constructor(
        appComponent: Lazy<C.CameraPipe>,
        context: Context,
        cameraDeviceManager: P.CameraThreadConfig,
        camera2InteropCallbacks: u.Camera2InteropCallbacks,
        cameraCoordinator: J.CameraSelector?,
        cameraSettings: p3.StreamSpecsCalculator,
        cameraConfig: J.CameraXConfig?,
    ) {
        this.appComponent = appComponent
        // The selector argument is stored as cameraSettings, the stream-spec calculator as
        // cameraConfig and the CameraXConfig as factoryConfig; the methods cast the fields with
        // those types.
        this.cameraSettings = cameraCoordinator
        this.cameraConfig = cameraSettings
        this.factoryConfig = cameraConfig
        this.cameraInfoProvider = u.CameraCoordinatorAdapter(appComponent.value, appComponent.value.component())
        // lazy defers the factory until value is first read just below, and the factory receives
        // this while the constructor is still running.
        this.cameraAppComponentHolder = lazy(u.CameraAppComponentFactory(context, cameraDeviceManager, this, camera2InteropCallbacks))
        this.availableCameraIds = emptySet<String>()
        this.stateLock = Any()
        this.isShutdown = AtomicBoolean(false)

        // 获取初始可用的摄像头列表
        val cameraAppComponent = (cameraAppComponentHolder as Lazy<*>).value as y.CameraAppComponent
        // A null result from awaitCameraIds becomes an empty list, so the manager starts with no
        // camera ids.
        val initialCameraIds: List<String> = H.CameraIdLookup.awaitCameraIds(cameraAppComponent.cameraDevices())?.map { it.value } ?: emptyList()

        val cameraAvailability = appComponent.value.component().cameraBackends().default.cameraAvailability
        // Coroutine scope that dispatches on the camera executor; it is passed to
        // CameraPresenceSource with the initial ids.
        val cameraScope = CoroutineScope(cameraDeviceManager.cameraExecutor.asCoroutineDispatcher())
        cameraCoordinatorUseCase = N3.CameraPresenceSource(cameraAvailability, cameraScope, initialCameraIds, context)

        // This may throw J.InitializationException, which is why the constructor declares it.
        updateAvailableCameras(initialCameraIds)
    }

    /**
     * 构造函数：创建各回调对象，并把监听器注册到 host。
     */
    constructor(
        host: w1.C_2,
        model: w1.x_2,
        registry: s1.z_2,
        holderKind: Int,
        idsKind: Int,
        lockKind: Int,
        shutdownKind: Int,
    ) {
        this.appComponent = host
        this.cameraConfig = model
        this.factoryConfig = registry
        this.cameraInfoProvider = p1.M_2()
        // The objects built from this in this constructor receive it before the later fields are
        // assigned.
        this.cameraCoordinatorUseCase = registry.a(host.u_3, s1.i_2(this, 1))
        this.cameraAppComponentHolder = s1.t_2(this, holderKind)
        this.availableCameraIds = s1.u_2(this, idsKind)
        this.stateLock = s1.v_2(this, lockKind)
        this.isShutdown = s1.w_2(this, shutdownKind)
        this.cameraSettings = s1.s_2(this)
        // cameraSettings is assigned first, so the object handed to host.n.a is the same one the
        // field holds.
        host.n.a(cameraSettings)
    }

    /**
     * 按选择器和向后兼容能力过滤摄像头列表。
     */
    @Throws(J.InitializationException::class)
    fun filterBackwardCompatibleCameras(cameraIdList: List<String>): LinkedHashSet<String> {
        val componentHolder = cameraAppComponentHolder as Lazy<*>
        val cameraAppComponent = componentHolder.value as y.CameraAppComponent
        val cameraSelector = cameraSettings as J.CameraSelector?
        var candidateIds: List<String> = cameraIdList.toList()
        val streamConfig = cameraConfig as p3.StreamSpecsCalculator

        try {
            val selectedIds = ArrayList<String>()
            val cameraDevices = cameraAppComponent.cameraDevices()
            if (cameraSelector != null) {
                // 按启发式规则可跳过的 cameraId，获取失败时不跳过
                val skippedCameraId: String? = try {
                    J.CameraSelectionOptimizer.skippedCameraId(cameraDevices, cameraSelector.lensFacing)
                } catch (e: IllegalStateException) {
                    if (DebugLogger.isDebugEnabled("CXCP")) {
                        Log.d("CXCP", "Unable to get Metadata for cameraID 0 and/or 1", e)
                    }
                    null
                }

                // Each candidate gets its CameraInfoInternal from a new CameraComponent, built the
                // same way getCamera builds one.
                val cameraInfos = ArrayList<P.CameraInfoInternal>()
                for (cameraId in candidateIds) {
                    // cameraId is never null, so when no id is skipped every candidate is kept.
                    if (cameraId == skippedCameraId) {
                        continue
                    }
                    val componentBuilder = cameraAppComponent.cameraBuilder
                    C.CameraId.of(cameraId)
                    val cameraInfo =
                        (y.CameraComponent(componentBuilder, Ua.CameraConfig(cameraId), streamConfig).cameraInternal.get() as P.CameraInternal).cameraInfoInternal
                    cameraInfos.add(cameraInfo)
                }

                for (cameraInfo in cameraSelector.filter(cameraInfos)) {
                    selectedIds.add((cameraInfo as P.CameraInfoInternal).cameraId)
                }
                candidateIds = selectedIds
            }
        } catch (e: IllegalStateException) {
            if (DebugLogger.isErrorEnabled()) {
                Log.e("CXCP", "Error while accessing info about cameras.", e)
            }
            // An IllegalStateException from device queries or camera construction surfaces as
            // InitializationException, the type declared by this method, updateAvailableCameras
            // and the constructor.
            throw J.InitializationException(e)
        }

        // This lookup and the filter below sit outside the try, so exceptions from them are not
        // wrapped.
        val cameraDevices = (componentHolder.value as y.CameraAppComponent).cameraDevices()

        return candidateIds
            .filter { cameraId ->
                val shouldIncludeDynamicCid =
                    cameraId == "0" || cameraId == "1" || F.CameraCompatibility.isBackwardCompatible(cameraDevices, cameraId)

                if (!shouldIncludeDynamicCid && DebugLogger.isDebugEnabled("CXCP")) {
                    Log.d(
                        "CXCP",
                        "Camera $cameraId is filtered out because its capabilities do not contain " +
                            "REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE.",
                    )
                }
                shouldIncludeDynamicCid
            }.toCollection(LinkedHashSet())
    }

    /**
     * 获取当前可用摄像头 ID 的集合。
     */
    fun getAvailableCameraIds(): Set<String> {
        // The copy is made under the lock, so callers never share the stored set or see a later
        // replacement of it.
        synchronized(stateLock) {
            if ((isShutdown as AtomicBoolean).get()) return emptySet()
            @Suppress("UNCHECKED_CAST")
            return LinkedHashSet(availableCameraIds as Collection<String>)
        }
    }

    /**
     * 根据 ID 获取摄像头实例。
     */
    fun getCamera(cameraId: String): P.CameraInternal {
        // The flag is read without the lock, and the id is not checked against availableCameraIds.
        if ((isShutdown as AtomicBoolean).get()) {
            throw P.CameraUnavailableException("CameraFactory has been shut down.")
        }

        val componentBuilder = ((cameraAppComponentHolder as Lazy<*>).value as y.CameraAppComponent).cameraBuilder
        C.CameraId.of(cameraId)
        // Each call builds a new CameraComponent from the id and the stream-spec calculator.
        return y.CameraComponent(componentBuilder, Ua.CameraConfig(cameraId), cameraConfig as p3.StreamSpecsCalculator).cameraInternal.get() as P.CameraInternal
    }

    /**
     * 根据最新的摄像头列表更新可用摄像头 ID。
     */
    @Throws(J.InitializationException::class)
    fun updateAvailableCameras(cameraIds: List<String>) {
        // Returning early skips the camera queries once shutdown is set.
        if ((isShutdown as AtomicBoolean).get()) return
        // Filtering runs outside the lock, so slow device queries do not block
        // getAvailableCameraIds; an InitializationException propagates and leaves the stored set
        // unchanged.
        val newCameraIds = filterBackwardCompatibleCameras(cameraIds)
        synchronized(stateLock) {
            // Checked again because shutdown may have been set while filtering ran.
            if ((isShutdown as AtomicBoolean).get()) return
            // Set equality ignores order: the initial emptySet equals an empty result, and
            // {"1","0"} after {"0","1"} counts as unchanged, so the old order stays.
            if (availableCameraIds != newCameraIds) {
                if (DebugLogger.isDebugEnabled("CXCP")) {
                    Log.d("CXCP", "Updated available camera list: $availableCameraIds -> $newCameraIds")
                }
                availableCameraIds = newCameraIds
            }
        }
    }
}

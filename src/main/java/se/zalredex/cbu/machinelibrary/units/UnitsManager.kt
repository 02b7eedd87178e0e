package se.zalredex.cbu.machinelibrary.units

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.net.toUri
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Singleton manager for unit system state and changes.
 * Provides centralized access to unit system preferences with reactive updates.
 *
 * ## AUTHORITY CONTRACT
 * - The units content provider holds the unit setting
 * - Write operations (`setUnitSystem()`) go through the ContentResolver
 * - Read operations (`unitSystem`) return locally cached state, synchronised via ContentObserver
 *
 * ## SYNCHRONIZATION MODEL
 * - A single ContentObserver is created once per UnitsManager instance (in constructor)
 * - The observer is registered on creation and when listeners are added, and unregistered
 *   when all listeners are removed
 * - The isObserverRegistered flag prevents duplicate registrations
 *
 * ## THREADING MODEL
 * - Main thread: Handler for ContentObserver callbacks
 * - IO thread (Dispatchers.IO): All ContentResolver queries and updates
 * - Change notifications are delivered to listeners on the main thread
 *
 * ## Example Usage
 * ```kotlin
 * class MyActivity : AppCompatActivity(), UnitChangeListener {
 *     private lateinit var unitsManager: UnitsManager
 *
 *     override fun onCreate(savedInstanceState: Bundle?) {
 *         super.onCreate(savedInstanceState)
 *         unitsManager = UnitsManager.getInstance(this)
 *     }
 *
 *     override fun onResume() {
 *         super.onResume()
 *         unitsManager.addUnitChangeListener(this)
 *     }
 *
 *     override fun onPause() {
 *         super.onPause()
 *         unitsManager.removeUnitChangeListener(this)
 *     }
 *
 *     override fun onUnitSystemChanged(unitSystem: UnitSystem) {
 *         updateMeasurementDisplays(unitSystem)
 *     }
 * }
 * ```
 */
class UnitsManager private constructor(private val context: Context) {

    private val unitsUri: Uri = "content://${UnitConstants.AUTHORITY}/${UnitConstants.PATH}".toUri()

    /**
     * Volatile because IO coroutines write it while the main thread and callers read it. It stays
     * METRIC until the first query completes.
     */
    @Volatile
    var unitSystem: UnitSystem = UnitSystem.METRIC
        private set
    private val listeners = CopyOnWriteArrayList<UnitChangeListener>()
    private val contentObserver: ContentObserver

    // Track if observer is currently registered to avoid duplicate registrations
    @Volatile
    private var isObserverRegistered = false

    companion object {
        @Volatile
        private var instance: UnitsManager? = null

        @JvmStatic
        fun getInstance(context: Context): UnitsManager {
            // Only the application context is kept, so this long-lived singleton does not hold an
            // Activity alive.
            val appContext = context.applicationContext
            // The volatile read skips the lock once an instance exists. The second check inside
            // the lock stops two racing threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: UnitsManager(appContext).also { instance = it }
            }
        }

        /**
         * Check if the units feature is available by verifying
         * that the content provider is installed on the device.
         */
        fun isFeatureAvailable(context: Context): Boolean {
            return context.packageManager.resolveContentProvider(UnitConstants.AUTHORITY, 0) != null
        }
    }

    init {
        // Single ContentObserver instance created once per UnitsManager
        val handler = Handler(Looper.getMainLooper())
        contentObserver = object : ContentObserver(handler) {
            // Runs on the main looper; refreshUnitSystem moves the actual query onto IO.
            override fun onChange(selfChange: Boolean) {
                refreshUnitSystem()
            }
        }
        // Asynchronous: getInstance returns before this completes, so unitSystem may briefly read
        // METRIC.
        refreshUnitSystem()

        // Register observer immediately so changes are detected from the moment
        // the manager is created.
        registerObserver()
    }

    /**
     * Register the ContentObserver (private helper).
     * Called from init() and from addUnitChangeListener().
     */
    private fun registerObserver() {
        if (!isObserverRegistered) {
            // true also reports changes to URIs beneath unitsUri.
            context.contentResolver.registerContentObserver(unitsUri, true, contentObserver)
            isObserverRegistered = true
        }
    }

    /**
     * Unregister the ContentObserver (private helper).
     * Called when listener list becomes empty.
     */
    private fun unregisterObserver() {
        if (isObserverRegistered) {
            context.contentResolver.unregisterContentObserver(contentObserver)
            isObserverRegistered = false
        }
    }

    private fun refreshUnitSystem() {
        // Query the provider on Dispatchers.IO
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null cursor skips every branch below, leaving the cached value unchanged.
                context.contentResolver.query(unitsUri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(UnitConstants.COLUMN_UNIT)
                        val unitString = if (columnIndex != -1) {
                            cursor.getString(columnIndex)
                        } else null

                        // Only a null column value or a missing column reaches the METRIC
                        // fallback; fromString already turns unrecognised strings into METRIC.
                        val newUnitSystem = unitString?.let { UnitSystem.fromString(it) }
                        // Listeners are notified only when the value differs from the cached one.
                        if (newUnitSystem != null && newUnitSystem != unitSystem) {
                            Log.d("UnitsManager", "Unit system changed to: $newUnitSystem")
                            unitSystem = newUnitSystem
                            notifyListeners()
                        } else if (newUnitSystem == null) {
                            // Missing unit value — default to METRIC
                            Log.w("UnitsManager", "Unknown or missing unit value, defaulting to METRIC")
                            setMetricIfNeeded()
                        }
                    } else {
                        // Empty cursor — provider returned no data, default to METRIC
                        Log.w("UnitsManager", "Provider returned empty cursor, defaulting to METRIC")
                        setMetricIfNeeded()
                    }
                }
            } catch (e: Exception) {
                // Query failed — default to METRIC
                Log.e("UnitsManager", "Content provider query failed", e)
                // Any query exception resets to METRIC rather than keeping the previous value.
                setMetricIfNeeded()
            }
        }
    }

    /**
     * Sets unit system to METRIC if not already set.
     * Does NOT trigger listener callbacks if already METRIC.
     */
    private fun setMetricIfNeeded() {
        if (unitSystem != UnitSystem.METRIC) {
            unitSystem = UnitSystem.METRIC
            notifyListeners()
        }
    }

    /**
     * Attempts to set the unit system via provider and updates in-memory state.
     * If the update throws, in-memory state is **not** updated and listeners are not notified.
     */
    fun setUnitSystem(newUnitSystem: UnitSystem) {
        // Perform UPDATE on Dispatchers.IO
        CoroutineScope(Dispatchers.IO).launch {
            val values = ContentValues().apply {
                put(UnitConstants.COLUMN_UNIT, UnitSystem.toString(newUnitSystem))
            }
            try {
                // The row count is not checked; the cache updates whenever update returns without
                // throwing, and listeners are notified even if the value is unchanged.
                context.contentResolver.update(unitsUri, values, null, null)
                unitSystem = newUnitSystem
                notifyListeners()
            } catch (e: Exception) {
                Log.e("UnitsManager", "Content provider update failed", e)
            }
        }
    }

    /**
     * Add listener, deliver the current unit system to it if newly added,
     * and ensure the ContentObserver is active.
     */
    fun addUnitChangeListener(listener: UnitChangeListener) {
        if (listeners.addIfAbsent(listener)) {
            // This call runs synchronously on the caller's thread, while later notifications are
            // posted to the main thread. A listener that is already present is not called again.
            listener.onUnitSystemChanged(unitSystem)
        }
        // Ensure the observer is registered while listeners exist
        registerObserver()
    }

    /**
     * Remove listener and unregister ContentObserver if listener list becomes empty.
     */
    fun removeUnitChangeListener(listener: UnitChangeListener) {
        listeners.remove(listener)

        // Unregister ContentObserver when listener list becomes empty
        if (listeners.isEmpty()) {
            // From here on, unitSystem is not refreshed until a listener is added again.
            unregisterObserver()
        }
    }

    /**
     * Notify all listeners on the main thread.
     */
    private fun notifyListeners() {
        // unitSystem is read when the post runs, so listeners get the latest value, which may
        // differ from the one that triggered this call.
        Handler(Looper.getMainLooper()).post {
            // Iterates a snapshot, so listeners added or removed during a callback do not disturb
            // the loop.
            for (listener in listeners) {
                try {
                    listener.onUnitSystemChanged(unitSystem)
                } catch (e: Exception) {
                    Log.e("UnitsManager", "Listener threw exception", e)
                }
            }
        }
    }
}

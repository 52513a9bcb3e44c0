// Stand-in for Google Play services location (a host service that can't run under Robolectric): a Robolectric
// shadow of LocationServices whose FusedLocationProviderClient, GeofencingClient and SettingsClient answer the calls
// LocationTracker makes, fed by Robolectric's LocationManager (tests feed fixes with ShadowLocationManager).
package dev.lanvafen.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = fused(context)

        @JvmStatic @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient =
            standIn { name, _ -> if (name == "addGeofences" || name == "removeGeofences") Tasks.forResult<Void>(null) else null }

        @JvmStatic @Implementation
        fun getSettingsClient(context: Context): SettingsClient = standIn { name, _ ->
            if (name != "checkLocationSettings") return@standIn null
            // The LocationSettingsRequest is ignored: success needs only the GPS or network
            // provider to be on.
            val manager = context.getSystemService(LocationManager::class.java)!!
            val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (gps || network) {
                val states = LocationSettingsStates(gps, network, false, true, true, false)
                Tasks.forResult(LocationSettingsResponse(LocationSettingsResult(Status.RESULT_SUCCESS, states)))
            } else {
                val resolution = PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
                Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location off", resolution)))
            }
        }

        private fun fused(context: Context): FusedLocationProviderClient {
            val manager = context.getSystemService(LocationManager::class.java)!!
            val listeners = mutableMapOf<Any, LocationListener>()
            return standIn { name, args ->
                when (name) {
                    "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    "getCurrentLocation" -> {
                        val source = TaskCompletionSource<Location?>()
                        // Any last known GPS fix is returned at once, whatever priority args[0]
                        // asks for.
                        val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        if (last != null) source.setResult(last) else {
                            val once = object : LocationListener {
                                override fun onLocationChanged(location: Location) {
                                    manager.removeUpdates(this)
                                    source.trySetResult(location)
                                }
                            }
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, once, Looper.getMainLooper())
                            (args[1] as CancellationToken).onCanceledRequested { manager.removeUpdates(once) }
                        }
                        source.task
                    }
                    "requestLocationUpdates" -> {
                        val callback = args[1] as LocationCallback
                        listeners.remove(callback)?.let { manager.removeUpdates(it) }
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        // The LocationRequest's interval and priority are ignored: every GPS fix
                        // from LocationManager reaches the callback, with no fused or network
                        // positions.
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, args[2] as Looper)
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> {
                        // A callback that was never registered gives success here.
                        listeners.remove(args[0])?.let { manager.removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    else -> null
                }
            }
        }

        /** An implementation of interface T answering only the calls [answer] knows; others fail. */
        private inline fun <reified T> standIn(crossinline answer: (String, Array<Any?>) -> Any?): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    "toString" -> "${T::class.java.simpleName} stand-in"
                    else -> answer(method.name, args ?: emptyArray())
                        ?: throw UnsupportedOperationException("${method.name} is not part of the stand-in")
                }
            } as T
    }
}
